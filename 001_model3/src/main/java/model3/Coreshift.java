/*
 * Keeps a well's core-shift list, pairs of depth and shift in ascending depth order, and saves it
 * in the database's CORESHIFT table. An instance is filled from the table by load, from
 * CoreShiftDepth elements of an XML tree, or from another instance. The methods add, update and
 * updateFromCoredInterval edit the list and set isDirty. store writes only while isDirty is set
 * and replaces every row for the well, so edits made through add stay in memory until store is
 * called. writeXML emits the element names the XML constructor reads.
 */
package model3;

import com.valdetix.model3.well.CoreShift;
import com.valdetix.model3.well.CoreShiftDepth;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.exception.StackError;

public class Coreshift
{
	private final SBdb db;
	/**
	 * Set by edits and by the copy made for another database; cleared by a database load and after
	 * store.
	 */
	private boolean isDirty = false;
	private CoreShift list;
	
	/**
	 * The list is still null here, which load needs in order to run.
	 */
	Coreshift(SBdb db, int wellID) throws SQLException
	{
		this.db = db;
		load(wellID);
	}
	
	/**
	 * With no database, load leaves an empty list; a SQLException is caught and passed to
	 * StackError rather than thrown.
	 */
	public Coreshift()
	{
		this.db = null;
		try
		{
			load(0);
		}
		catch (SQLException e)
		{
			StackError.showStackError(e.toString(), e);
		}
	}
	
	Coreshift(SBdb db, Element xml) throws SBException
	{
		this.db = db;
		list = new CoreShift();
		Iterator<Element> it = xml.getDescendants(new ElementFilter("CoreShiftDepth"));
		while (it.hasNext())
		{
			Element shiftEl = it.next();
			// A missing Depth or Shift child leaves 0 for that value.
			double depth = 0;
			String strg;
			if ((strg = shiftEl.getChildTextNormalize("Depth")) != null)
				depth = DepthUtils.parseDepthString(strg);
			float shift = 0f;
			if ((strg = shiftEl.getChildTextNormalize("Shift")) != null)
				shift = (float)DepthUtils.parseDepthString(strg);
			list.add(new CoreShiftDepth(depth, shift));
		}
		// Sorting puts equal depths next to each other, which the duplicate pass below relies on.
		list.sort();
		
		// check for multiple shifts at same depth
		CoreShiftDepth last = null;
		for (Iterator<CoreShiftDepth> dit = list.iterator(); dit.hasNext();)
		{
			CoreShiftDepth d = dit.next();
			// Example: two entries at 1200.0 with shifts 2 and 2 keep only one; with shifts 2 and
			// 3, the second moves to 1200.001.
			if (last != null && last.getDepth() == d.getDepth())
			{
				if (last.getShift() == d.getShift()) // same shift
					dit.remove();
				else
					d.setDepth(d.getDepth() + .001);
			}
			last = d;
		}
	}
	
		
	/**
	 * Creates a copy of rhs.
	 * @param rhs
	 */
	public Coreshift(Coreshift rhs)
	{
		this.db = rhs.db;
		this.list = new CoreShift(rhs.list);
		this.isDirty = false;
	}
	
	/**
	 * Creates a copy of rhs for use with different database.
	 * @param db
	 * @param rhs
	 */
	public Coreshift(SBdb db, Coreshift rhs)
	{
		this.db = db;
		this.list = new CoreShift(rhs.list);
		// Marked dirty so the first store writes all rows to the new database even without edits.
		this.isDirty = true;
	}
	
	public CoreShift getCoreShiftCopy()
	{
		// Returns a new CoreShift built from the list rather than the list itself.
		return new CoreShift(list);
	}

	void update(int wellID, CoreShift coreshift) throws SQLException
	{
		// Sorts the caller's CoreShift, adopts that object as the list and writes it to the
		// database at once.
		coreshift.sort();
		list = coreshift;
		isDirty = true;
		store(wellID);
	}
	
	
	/**
	 * Allows the coreshift values for a cored interval to be modified from elsewhere in the program
	 * without the need to reload or to have direct access to the underlying coreshift list.
	 * If top or base depth is not in the coreshift list, and they are not null, they will be inserted.
	 * If top or base depth is in the coreshift list, but the input value differs from the value in the list,
	 * the list value is updated. In either case, if the new value is null, the shift is deleted.
	 * @param wellID
	 * @param topDepth
	 * @param baseDepth
	 * @param topShift
	 * @param baseShift
	 */
	public void updateFromCoredInterval(int wellID, double topDepth, double baseDepth, Float topShift, Float baseShift) throws SQLException
	{
		// Edits go to the list returned by getListCopy; the CoreShift is rebuilt from it at the
		// end only when isDirty is set.
		List<CoreShiftDepth> listCopy = list.getListCopy();
		for (CoreShiftDepth csd : listCopy)
			System.out.println("CoreShift before: " + csd.getDepth() + " / " + csd.getShift());
		ListIterator<CoreShiftDepth> it = listCopy.listIterator();
		boolean found = false;
		while (it.hasNext())
		{
			CoreShiftDepth csd = it.next();
			// The base shift sits 0.01 above baseDepth and is matched within 0.0099. Example:
			// baseDepth 1250.00 targets 1249.99, so an entry at 1249.995 matches and one at
			// 1250.00 does not. A matching entry is removed for a null shift, or given the new
			// shift when it differs by more than 0.001.
			if (Math.abs(baseDepth - 0.01 - csd.getDepth()) < 0.0099)
			{
				found = true;
				if (baseShift == null)
				{
					it.remove();
					isDirty = true;
					break;
				}
				if (Math.abs(baseShift - csd.getShift()) > 0.001)
				{
					csd.setShift(baseShift);
					isDirty = true;
					break;
				}
			}
		}
		if (!found && baseShift != null)
		{
			// Inserts before the first deeper entry, which keeps ascending depth order.
			it = listCopy.listIterator();
			int insertPos = 0;
			while (it.hasNext())
			{
				CoreShiftDepth csd = it.next();
				if (baseDepth - 0.01 < csd.getDepth())
					break;
				insertPos++;
			}
			listCopy.add(insertPos, new CoreShiftDepth(baseDepth - 0.01, baseShift));
			isDirty = true;
		}
		
		found = false;
		// The top is searched from the deepest entry upward and matched at topDepth itself within
		// 0.0099, with the same null and change rules as the base.
		it = listCopy.listIterator(listCopy.size());
		while (it.hasPrevious())
		{
			CoreShiftDepth csd = it.previous();
			if (Math.abs(topDepth - csd.getDepth()) < 0.0099)
			{
				found = true;
				if (topShift == null)
				{
					it.remove();
					isDirty = true;
					break;
				}
				if (Math.abs(topShift - csd.getShift()) > 0.001)
				{
					csd.setShift(topShift);
					isDirty = true;
					break;
				}
			}
		}
		if (!found && topShift != null)
		{
			it = listCopy.listIterator();
			int insertPos = 0;
			while (it.hasNext())
			{
				CoreShiftDepth csd = it.next();
				if (topDepth < csd.getDepth())
					break;
				insertPos++;
			}
			listCopy.add(insertPos, new CoreShiftDepth(topDepth, topShift));
			isDirty = true;
		}
		listCopy.forEach((csd) -> System.out.println("CoreShift after: " + csd.getDepth() + " / " + csd.getShift()));
		// isDirty may also be set by earlier edits, in which case those are written too.
		if (isDirty)
		{
			list = new CoreShift();
			listCopy.forEach((csd) -> list.add(csd));
			store(wellID);
		}
	}		
		
	private void load(int wellID) throws SQLException
	{
		// Runs only while list is null, so it never overwrites edits; without a connected database
		// the list stays empty and isDirty is unchanged.
		if (list == null)
		{
			list = new CoreShift();
			if (db != null && db.isConnected())
			{
				String sql = "SELECT depth, shift FROM " + db.DBTableName("CORESHIFT") +
						" WHERE well_id=" + wellID +
						" ORDER BY depth";
				try (Statement stmt = db.getDatabase().createStatement())
				{
					// ORDER BY depth gives the ascending order that add and the insertion searches
					// assume.
					ResultSet rs = stmt.executeQuery(db.modQuery(sql));
					while (rs.next())
					{
						double depth = rs.getDouble("depth");
						float shift = rs.getFloat("shift");
						list.add(new CoreShiftDepth(depth, shift));
					}
				}
				isDirty = false;
			}
		}
	}
	
	
	public Iterator<CoreShiftDepth> iterator()
	{
		return list.iterator();
	}
	
	
	/**
	 * Nothing is saved here; store must be called to persist the change.
	 */
	public void add(int wellID, double depth, float shift) throws SQLException
	{
		if (list == null)
			load(wellID);
		boolean found = false;
		int pos = 0;
		for (Iterator<CoreShiftDepth> it = list.iterator(); it.hasNext();)
		{
			CoreShiftDepth shiftDepth = it.next();
			// An entry within 0.0029 of depth counts as the same depth and only its shift is
			// replaced. Otherwise the scan stops at the first deeper entry, and pos is where the
			// new entry goes. Example: with entries at 100 and 200, depth 150 stops at 200 with
			// pos 1.
			if (Math.abs(shiftDepth.getDepth() - depth) < .0029f)
			{
				shiftDepth.setShift(shift);
				isDirty = true;
				found = true;
				break;
			}
			if (depth < shiftDepth.getDepth())
				break;
			pos++;
		}
		if (!found)
		{
			CoreShiftDepth d = new CoreShiftDepth(depth, shift);
			list.add(pos, d);
			isDirty = true;
		}
	}
	
	
	public void store(int wellID) throws SQLException
	{
		// Deletes the well's rows, then inserts each list entry in order with one prepared
		// statement.
		if (isDirty)
		{
			deleteAll(wellID);
			String sql = "INSERT INTO " + db.DBTableName("CORESHIFT") +
					"(well_id,depth,shift) VALUES (" + wellID + ",?,?)";
			try (PreparedStatement pstmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
			{
				for (Iterator<CoreShiftDepth> it = list.iterator(); it.hasNext();)
				{
					CoreShiftDepth shiftDepth = it.next();
					pstmt.setDouble(1, shiftDepth.getDepth());
					pstmt.setFloat(2, shiftDepth.getShift());
					pstmt.executeUpdate();
				}
			}
			isDirty = false;
		}
	}
	
	
	private void deleteAll(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + db.DBTableName("CORESHIFT") +
						" WHERE well_id=" + wellID;
		try (Statement stmt = db.getDatabase().createStatement())
		{
			stmt.executeUpdate(db.modQuery(sql));
		}
	}

	
	double getCorrectedDepth(double depth)
	{
		return list.getCorrectedDepth(depth);
	}

	
	public double getShift(double depth)
	{
		return list.getShift(depth);
	}


	void writeXML(BufferedWriter out, int indent, char units) throws IOException
	{
		// The indent is a run of indent spaces; child elements get it twice.
		String ind = new String();
		while (ind.length() < indent)
			ind += " ";
		// The inner loop consumes the whole iterator, so the outer body runs once for a non-empty
		// list and an empty list writes nothing.
		for (Iterator<CoreShiftDepth> it = list.iterator(); it.hasNext();)
		{
			out.write(ind + "<CoreShift>\n");
			while (it.hasNext())
			{
				out.write(ind + "<CoreShiftDepth>\n");
				CoreShiftDepth coreShiftDepth = it.next();
				// Depth and shift are formatted in the given units with two decimals.
				String ddepth = SB.getDepthString(coreShiftDepth.getDepth(), units, 2).trim();
				String shift = SB.getDepthString(coreShiftDepth.getShift(), units, 2).trim();
				if (ddepth != null && ddepth.length() > 0)
				{
					out.write(ind + ind + "<Depth>" + ddepth + "</Depth>\n");
				}
				if (shift != null && shift.length() > 0)
				{
					out.write(ind + ind + "<Shift>" + shift + "</Shift>\n");
				}
				out.write(ind + "</CoreShiftDepth>\n");
			}
			out.write("</CoreShift>\n");
		}
	}
	
	public boolean hasShifts()
	{
		// Returns false both when no list exists and when it is empty.
		if (list == null)
			return false;
		return list.size() > 0;
	}


 }
