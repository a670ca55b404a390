package model2_1;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom2.Element;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsLink;

/**
 * A curve is either loaded from the database (curveID > 0, with an audit) or held in memory from a
 * file or TSC source (curveID 0, no audit).
 */
public class AgeCurve extends SBObservable implements Comparable, SbugsLink
{

	/**
	 * Class for a single value on an ageCurve
	 */
	public static class AgeCurveValue
	{
		double age;
		double value;

		public double getAge() {
			return age;
		}

		public double getValue() {
			return value;
		}
	}

	public static String[] styles = {"Solid"};
	public static final int STYLE_SOLID = 0;

	private int curveID;//0 if new
	/**
	 * Several methods (getValue, the line display) assume the trace is sorted by ascending age,
	 * but the file constructor keeps the order in which lines appear in the file.
	 */
	private List<AgeCurveValue> trace = new LinkedList<AgeCurveValue>();
	private int schID;
	private String title;
	private String units;
	/**
	 * Null until it is set by a constructor or computed lazily by getOldest.
	 */
	private Double oldest;//the oldest element in the trace
	private Double youngest;//the youngest element in the trace
	private Color colour;
	private float lineWidth;
	private int style;
	private String fileName;//used for files loaded into memory
	private Audit audit;//not used for files loaded into memory
	private AgeCurve link;

	/**
	 * AgeCurve file constructor
	 * @param file File containing a trace, <Age, Value> per line
	 * @param title The title of the trace
	 * @param units The units of the trace
	 * @param colour The colour the trace should be
	 * @param style The style of the trace (line)
	 * @param lineWidth The width of the trace (line)
	 * @param schID The id of the schema the trace belongs to
	 * @throws IOException if there is a problem reading the file
	 */
	public AgeCurve(File file, String title, String units, Color colour,
					int style, float lineWidth, int schID) throws IOException
	{
		this.title = title;
		this.units = units;
		this.style = style;
		this.lineWidth = lineWidth;
		this.schID = schID;
		this.colour = colour;
		this.fileName = file.getPath();
		BufferedReader in = new BufferedReader(new FileReader(file));
		//---Read values
		String buff;
		try
		{	while ((buff = in.readLine()) != null)
			{	if(buff.trim().length() == 0)//ignore blank lines
					continue;
				// Each line may hold several age,value pairs. An odd trailing token is ignored.
				StringTokenizer tok = new StringTokenizer(buff, " ,;\t");
				if(tok.countTokens() < 2)//too few tokens
					continue;
				try
				{	while(tok.countTokens() >= 2)
					{	AgeCurveValue val = new AgeCurveValue();
						// A bad number drops the rest of the line. Pairs already added from that
						// line are kept.
						val.age = Double.parseDouble(tok.nextToken());
						val.value = Double.parseDouble(tok.nextToken());
						this.trace.add(val);
					} //---For each Age, Value pair on a line
				}
				catch(NumberFormatException e)//---Take no action, just ignore the rest of the line
				{	System.out.println("Number format exception in : " + buff);
				}
			} //---Iterate through lines in file
		}
		finally
		{	in.close();
		}
	}

	/**
	 * TSCReader constructor<br>
	 * Used to generate AgeCurve objects from a TSCreator style curve file.
	 * @param curve TSCCurve object parsed from a TSCreator style curve file
	 * @param units Units of the trace
	 * @param colour Colour of the trace
	 * @param style Style of the trace (line)
	 * @param lineWidth The width of the trace (line)
	 * @param schID ID of the schema the trace belongs to.
	 */
	public AgeCurve(TSCreatorReader.TSCCurve curve, String units, Color colour, int style,
					float lineWidth, int schID)
	{	this.schID = schID;
		this.title = curve.name;
		this.units = units;
		this.lineWidth = lineWidth;
		this.colour = colour;
		this.style = style;
		for(TSCreatorReader.TSCPoint point : curve.getPoints())
		{	AgeCurveValue value = new AgeCurveValue();
			value.age = point.age;
			if(this.youngest == null || value.age < this.youngest)
				this.youngest = value.age;
			if(this.oldest == null || value.age > this.oldest)
				this.oldest = value.age;
			value.value = point.value;
			this.trace.add(value);
		}
	}

	/**
	 * Construct from database
	 */
	AgeCurve(SBdb db, int curveID, int schID, String title, String units,
			 float lineWidth, Color colour, int style, Audit audit) throws SQLException
	{
		this.curveID = curveID;
		this.schID = schID;
		this.title = title;
		this.units = units;
		this.lineWidth = lineWidth;
		this.colour = colour;
		this.style = style;
		this.audit = audit;
		//---Load trace
		String sql = "SELECT age, trace_value FROM " + db.DBTableName("AGE_TRACE")
			+ " WHERE curve_id=" + curveID + " ORDER BY age";//order is critical for displaying line
		try(Statement stmt = db.getDatabase().createStatement())
		{	ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while(rs.next())
			{	AgeCurveValue value = new AgeCurveValue();
				double age = rs.getDouble("age");
				value.age = age;
				if(this.youngest == null || age < this.youngest)
					this.youngest = age;
				if(this.oldest == null || age > this.oldest)
					this.oldest = age;
				value.value = rs.getDouble("trace_value");
				this.trace.add(value);
			}
		}
	}

	/**
	 * Load all age curves in db schema into ageCurves List
	 * @param ageCurves List to load all age curves into, assumes pre-generated list.
	 */
	static void loadAll(SBdb db, List ageCurves) throws SQLException
	{
		String sql = "SELECT curve_id, sch_id, title, units, linewidth, red, green,"
				+ " blue, style," + Audit.sqlFieldString()
				+ " FROM " + db.DBTableName("AGE_CURVE");
		try(Statement stmt = db.getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while(rs.next())
			{
				int curveID = rs.getInt("curve_id");
				int schID = rs.getInt("sch_id");
				String title = rs.getString("title");
				String units = rs.getString("units");
				float lineWidth = rs.getFloat("linewidth");
				int red = rs.getInt("red");
				int green = rs.getInt("green");
				int blue = rs.getInt("blue");
				Color colour = new Color(red, green, blue);
				int style = rs.getInt("style");
				Audit audit = new Audit(rs);
				ageCurves.add(new AgeCurve(db, curveID, schID, title, units,
										   lineWidth, colour, style, audit));
			}
		}
	}

	/**
	 * Store this new AgeCurve into the db
	 */
	void store(SBdb db) throws SQLException, SBPermissionException
	{
		// The write permission check comes before the audit and the new ID are created, so a
		// denied store leaves this curve unchanged.
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		this.audit = new Audit();
		this.curveID = db.nextControl("AGE_CURVE", "CURVE_ID");
		try(Statement stmt = db.getDatabase().createStatement())
		{
			String sql = "INSERT INTO " + db.DBTableName("AGE_CURVE")
			+ " ( curve_id, sch_id, title, units, linewidth, red, green,"
				+ " blue, style," + Audit.sqlFieldString()
				+ ") VALUES ("; {
				sql += curveID + "," + schID + "," + SB.DBString(title)
				+ "," + SB.DBString(units) + ","
				+ lineWidth + "," + colour.getRed() + ","
				+ colour.getGreen() + "," + colour.getBlue() + ","
				+ style + "," + audit.sqlInsert(db, stmt) + ")";
			}
			stmt.executeUpdate(db.modQuery(sql));
		}
		String sql = "INSERT INTO " + db.DBTableName("AGE_TRACE")
				+ " (curve_id, age, trace_value) VALUES (" + curveID + ",?,?)";
		try(PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
		{
			//Will occasionally throw error for primary key constraint violation
			for(AgeCurveValue value : this.trace)
			{
				pStmt.setDouble(1, value.age);
				pStmt.setDouble(2, value.value);
				try
				{
					pStmt.executeUpdate();
				}
				catch(SQLException sqle)
				{	System.out.println("SQL Exception " + sqle.getMessage()
										+ " while inserting value: " + value.age
										+ "," + value.value);
				}
			}
		}
	}

	/**
	 * Update attributes of this age curve to the database
	 */
	public void updateAttributes(SBdb db) throws SBException, SQLException, SBPermissionException
	{	if(this.curveID <= 0)
			return;//only stored curves can be updated
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try(Statement stmt = db.getDatabase().createStatement())
		{	String sql = "UPDATE " + db.DBTableName("AGE_CURVE") + " SET sch_id=" + this.schID + ","
				+ "title=" + SB.DBString(this.title) + ","
				+ "units=" + SB.DBString(this.units) + ","
				+ "linewidth=" + this.lineWidth + ","
				+ "red=" + this.colour.getRed() + ","
				+ "green=" + this.colour.getGreen() + ","
				+ "blue=" + this.colour.getBlue() + ","
				+ "style=" + this.style + ","
				+ this.audit.sqlUpdate(db, stmt, false);
			sql += " WHERE curve_id=" + curveID;
			stmt.executeUpdate(db.modQuery(sql));
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Delete this AgeCurve from database
	 */
	void delete(SBdb db) throws SQLException, SBPermissionException
	{	
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try(Statement stmt = db.getDatabase().createStatement())
		{
			// Trace rows are deleted before the curve row, because they refer to it by curve_id.
			String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE") +
					" WHERE curve_id=" + this.curveID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM " + db.DBTableName("AGE_CURVE") +
				" WHERE curve_id=" + this.curveID;
			stmt.executeUpdate(db.modQuery(sql));
		}
	}

	/**
	 * Delete the given AgeCurvePoint row
	 */
	public void deleteRow(SBdb db, AgeCurveValue curveValue) throws SQLException, SBPermissionException
	{
		if(!SBRestrictable.canWrite(db))
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		try(Statement stmt = db.getDatabase().createStatement())
		{	String sql = "DELETE FROM " + db.DBTableName("AGE_TRACE") + " WHERE curve_id=" + this.curveID
						+ " AND age > " + (curveValue.age - 0.001) + " AND age < " + (curveValue.age + 0.001);
			stmt.executeUpdate(db.modQuery(sql));
		}
		this.trace.remove(curveValue);
		setChanged();
	}

	public String getTitle(){ return this.title; }

	public void setTitle(String title){ this.title = title; }

	public String getUnits(){ return this.units; }

	public void setUnits(String units){ this.units = units; }

	/**
	 * Get young end of ageCurve
	 * @return youngest value in the age curve, or close enough, null for no element yet
	 */
	public Double getYoungest()
	{
		if(this.youngest == null)
			this.setYoungest();
		return this.youngest;
	}

	/**
	 * Set youngest for this age curve, iterates through list, shouldn't be necessary
	 * because List should be created in order...but users do weird things.
	 */
	private void setYoungest()
	{
		for(AgeCurveValue val : this.trace)
		{
			// This is a linear scan for the minimum age. It leaves youngest null when the trace is
			// empty.
			if(this.youngest != null && !(val.age < this.youngest))
				continue;
			this.youngest = val.age;
		}
	}

	/**
	 * Get the oldest end of this age curve
	 * @return Oldest value in this age curve, possibly, null for no element yet
	 */
	public Double getOldest()
	{
		if(this.oldest == null)
			this.setOldest();
		return this.oldest;
	}

	/**
	 * Set the oldest value in this age curve, iterates through list, shouldn't be
	 * necessary, but users do weird things.
	 */
	private void setOldest()
	{
		for(AgeCurveValue val : this.trace)
		{
			if(this.oldest != null && !(val.age > this.oldest))
				continue;
			this.oldest = val.age;
		}
	}

	/**
	 * Derive and return the minimum value of this age curve. If minAge or maxAge
	 * is null the entire range will be used.
	 *
	 * @param minAge The min of range to use, inclusive, to find minimum in range,
	 * if null and maxAge is null, use the whole range.
	 * @param maxAge The max of range to use, inclusive, to find minimum in range,
	 * if null and minAge is null, use the whole range.
	 * @return The minimum value in the age curve based on the above parameters.
	 */
	public double getMin(Double minAge, Double maxAge)
	{
		// On an empty trace, or when no point falls in the range, min stays null and NaN is
		// returned.
		Double min = null;
		for(AgeCurveValue val : this.trace)
		{
			// The range filter applies only when both bounds are given; if either is null, the
			// whole trace is searched.
			if(minAge != null && maxAge != null &&
					(val.age < minAge || val.age > maxAge))
				continue;
			if(min != null && !(val.value < min))
				continue;
			min = val.value;
		}
		return min == null ? Double.NaN : min;
	}

	/**
	 * Derive and return the maximum value of this age curve. If minAge or maxAge
	 * is null the entire range will be used.
	 *
	 * @param minAge The min of range to use, inclusive, to find maximum in range,
	 * if null and maxAge is null, use the whole range.
	 * @param maxAge The max of range to use, inclusive, to find maximum in range,
	 * if null and minAge is null, use the whole range.
	 * @return The maximum value in the range selected, or if both minAge and maxAge
	 * are null, the maximum value of the entire trace
	 */
	public double getMax(Double minAge, Double maxAge)
	{
		// Same as getMin: if nothing matches, max stays null and NaN is returned.
		Double max = null;
		for(AgeCurveValue val : this.trace)
		{
			if(minAge != null && maxAge != null &&
					(val.age < minAge || val.age > maxAge))
				continue;
			if(max != null && !(val.value > max))
				continue;
			max = val.value;
		}
		return max == null ? Double.NaN : max;
	}

	public int getSchID(){ return this.schID; }

	public void setSchID(int schID){ this.schID = schID; }

	/**
	 * Get name of file this curve was loaded from or null
	 *
	 * @return Name of the file the trace was loaded from, or null if this was a strictly DB curve
	 */
	public String getFilename(){ return this.fileName; }

	public List<AgeCurveValue> getTrace(){ return this.trace; }

	public void setColour(Color colour){ this.colour = colour; }

	public Color getColour(){ return this.colour; }

	public float getLineWidth(){ return this.lineWidth; }

	public void setLineWidth(float lineWidth){ this.lineWidth = lineWidth; }

	public void setStyle(int style){ this.style = style; }

	public int getStyle(){ return this.style; }

	public int getCurveID(){ return this.curveID; }

	public String toString(){ return "" + this.title; }

	/**
	 * Get the approximate value at the age indicated, works by interpolating between nearest ages.
	 * If age is outside range we return 0.
	 *
	 * @param age The age to get the values for.
	 * @return The approximate value at the age indicated.
	 */
	public double getValue(double age)
	{
		AgeCurveValue n1 = null, n2 = null;
		for(Iterator<AgeCurveValue> it = this.trace.iterator(); it.hasNext();)
		{	AgeCurveValue n = it.next();
			// This walk assumes ascending ages. It stops at the first point above the target, and
			// a point within 0.01 of the target returns its value directly.
			if(n.age < age)
				n1 = n;
			else if(Math.abs(n.age - age) < 0.01)
				return n.value;
			else if(n.age > age)
			{	n2 = n;
				break;
			}
		}
		// Ages before the first point or after the last one give 0, and so does a trace with fewer
		// than two points around the age.
		if(n1 == null || n2 == null)//Given age is lower or higher than full range of trace
			return 0;
		// Linear interpolation. With points (10, 2) and (20, 6), age 15 gives 2 + 5 × 0.4 = 4.
		return n1.value + (age - n1.age) * ((n2.value - n1.value) / (n2.age - n1.age));
	}

	/**
	 * Compares an object to this AgeCurve, we do nothing bad if the object is not
	 * an AgeCurve, but it should be.
	 * @param rhs Object to compare against
	 * @return Needed to implement Comparable interface.
	 */
	@Override
	public int compareTo(Object rhs)
	{
		// The comparison goes by title text, so any object's toString works. A null title throws
		// NullPointerException.
		return this.title.compareToIgnoreCase(rhs.toString());
	}

	/**
	 * Copy constructor - copies the trace values so each copy can be edited separately
	 * @param rhs The AgeCurve being copied
	 */
	private AgeCurve(AgeCurve rhs)
	{
		// curveID, audit and fileName are not copied; callers set them afterwards as needed.
		this.schID = rhs.schID;
		this.title = rhs.title;
		this.units = rhs.units;
		this.style = rhs.style;
		this.lineWidth = rhs.lineWidth;
		this.colour = rhs.colour;
		//-------copy trace objects to allow for varied editing in multiple workspace models
		for(AgeCurveValue value : rhs.trace)
		{	AgeCurveValue valCopy = new AgeCurveValue();
			valCopy.age = value.age;
			valCopy.value = value.value;
			this.trace.add(valCopy);
		}
	}

	/**
	 * Basic internal constructor for reading XML files
	 */
	private AgeCurve()
	{	
	}

	/**
	 * Copy constructor, copying from database (link) to workspace (this pointer)
	 *
	 * @param ws The workspace we're copying to.
	 * @param db The database we're copying from
	 * @throws SQLException If problem getting sequence from workspace
	 */
	AgeCurve copyToWorkspace(SBdb ws, SBdb db) throws SQLException, SBException
	{
		// The copy is only allowed when this object is the one the database holds under its ID,
		// which guards against copying stale instances.
		if(db.getAgeCurve(this.curveID) != this)
			throw new IllegalArgumentException("Illegal AgeCurve copy");
		AgeCurve copy = new AgeCurve(this);
		// The workspace copy keeps the database ID so the two can be matched later; a copy made
		// for the database leaves the ID at 0.
		copy.curveID = this.curveID;
		// The audit's workspace data must be filled in before it is copied into the new Audit.
		this.audit.fillWorkspace(db, ws);
		copy.audit = new Audit(this.audit);
		return copy;
	}

	/**
	 * Copy constructor, copying from workspace (link) to database (this pointer)
	 *
	 * @param ws The workspace we're copying from
	 * @param db The database we're copying to.
	 * @throws SQLException If problem getting sequence from database
	 */
	public AgeCurve copyToDatabase(SBdb ws, SBdb db) throws SQLException, SBException
	{
		if(ws.getAgeCurve(this.curveID) != this)
			throw new IllegalArgumentException("Illegal AgeCurve copy");
		AgeCurve copy = new AgeCurve(this);
		copy.audit = new Audit(db, ws, this.audit);
		return copy;
	}

	/**
	 * Write as XML to an already created file
	 */
	void writeXML(BufferedWriter out, int indent) throws IOException
	{
		String ind1 = SB.getXMLIndent(indent);
		out.write(ind1 + "<" + AgeCurve.class.getSimpleName() + " Name=\"" + SB.getXMLstring(this.title) + "\">\n");
		String ind = SB.getXMLIndent(indent + 3);
		out.write(ind + "<CurveID>" + this.curveID + "</CurveID>\n");
		out.write(ind + "<Title>" + SB.getXMLstring(this.title) + "</Title>\n");
		out.write(ind + "<Units>" + SB.getXMLstring(this.units) + "</Units>\n");
		// The field order style|lineWidth|colour must match what parseXML splits on the '|'
		// delimiter.
		String propertiesString = this.style + "|" + this.lineWidth + "|" +
				ColourUtils.getColourString(this.colour);
		out.write(ind + "<Properties>" + SB.getXMLstring(propertiesString) + "</Properties>\n");
		this.audit.writeXML(out, indent + 3);
		String rowString = ind + "<Row Age=\"%s\" Value=\"%s\"/>\n";
		for(AgeCurveValue row : this.trace)
			out.write(String.format(rowString, row.age, row.value));
		out.write(ind1 + "</" + AgeCurve.class.getSimpleName() + ">\n");
	}

	/**
	 * Static method for parsing an XML AgeCurve from the given Element
	 *
	 * @param ws The workspace we're loading this curve into
	 * @param el The XML element holding (we hope) the AgeCurve XML
	 * @return The new AgeCurve specified by the given element
	 * @throws ParseException If there was a problem parsing a number out of the XML
	 * @throws SQLException If there was a problem storing the object in the database
	 */
	static AgeCurve parseXML(SBdb ws, Element el) throws ParseException, SQLException, SBException
	{	assert !ws.isConnected();
		AgeCurve curve = new AgeCurve();
		curve.title = el.getChildText("Title");
		curve.units = el.getChildText("Units");
		curve.curveID = Integer.parseInt(el.getChildText("CurveID"));
		String properties = el.getChildText("Properties");
		String[] props = properties.split("\\|");//DELIMITER
		// If the properties are malformed, style, lineWidth and colour keep their defaults; colour
		// then stays null.
		if(props.length == 3)//could throw exception, but let's stay on the safe side
		{	curve.style = Integer.parseInt(props[0]);
			curve.lineWidth = Float.parseFloat(props[1]);
			curve.colour = ColourUtils.getColour(props[2]);
		}
		curve.audit = new Audit(ws, el.getChild("Audit"));
		for(Element row : el.getChildren("Row"))
		{
			AgeCurveValue value = new AgeCurveValue();
			value.age = Double.parseDouble(row.getAttributeValue("Age"));
			if(curve.youngest == null || curve.youngest > value.age)
				curve.youngest = value.age;
			if(curve.oldest == null || curve.oldest < value.age)
				curve.oldest = value.age;
			value.value = Double.parseDouble(row.getAttributeValue("Value"));
			curve.trace.add(value);
		}
		return curve;
	}

	@Override
	public AgeCurve getLink() {
		return link;
	}

	public void setLink(AgeCurve link) {
		this.link = link;
	}

	/**
	 * This throws NullPointerException for file-loaded curves, because they have no audit.
	 */
	void setAnalyst(Userdef analyst) {
		this.audit.setAnalyst(analyst.getUsrID());
	}
}
