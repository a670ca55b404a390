/*
 * Holds one casing point of a well, a depth plus a normalised diameter string, and moves it
 * between a DEX section, an XML element, the CASING table and a status colour. Points are built
 * from parsed text, from values, or as a database copy of a working-set point. The database copy
 * sets the source's link to itself, so the source's getDbStatus and dbStatusString report the
 * stored copy. store, delete and updateStatus drive the status field: NOTSTORED, STORED or
 * CONFLICT. Sorting and equivalence use only the depth truncated to hundredths.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public class CasingPoint implements SbugsStatus, SortEntry  {

	/**
	 * Set only by the copying constructor, on the working-set point, to point at its stored copy;
	 * while null, getDbStatus and dbStatusString return null.
	 */
	CasingPoint	link = null;

	private double  depth;
	private String  diameter = "";

	private Audit audit = new Audit();

	Color status = UNKNOWN;
	
	public CasingPoint(double Dep, String Diam) {
		depth = Dep;
		setDiameter(Diam);
		status = NOTSTORED;
	}
	
	public CasingPoint(CasingPoint rhs) 
	{
		copy(rhs);
	}


	/**
	 * Takes the working point's values and status, so store inserts a row only when that status is
	 * NOTSTORED.
	 */
	CasingPoint(SBdb SB, SBdb wsDB, int wellID, CasingPoint ws) throws SQLException, SBException 
	{
		copy(ws);  
		audit = new Audit(SB, wsDB, ws.audit); 
		status = ws.status;
		store(SB,wellID);
		ws.link = this;
	}
	 
	@Override
	public String getSortEntry() {
		// Truncates to hundredths and left-pads to seven characters so string order follows depth
		// order, e.g. 123.456 gives 12345 and then "  12345".
		String entry = "" + (int) (depth*100);

		while(entry.length() < 7){ entry = " " + entry; }		

		return entry;
	}
	
	 
	
	/**
	 * Unrecognised labels are ignored, and status keeps its UNKNOWN initial value.
	 */
	CasingPoint(DEXFile.DEXsection section) throws SBException {

			for (int i = 0; i < section.label.size(); i++) {
				String label = section.label.get(i).toUpperCase();
				String value = section.value.get(i);				
				if (label.equalsIgnoreCase("Diameter")) {
					setDiameter(value);
				}
				else if(label.equalsIgnoreCase("Depth")){
					depth = DepthUtils.parseDepthString(value);
				}
			}

		
		
	}

	public CasingPoint(SBdb v2sbdb, int wellID, double Dep, String Diam) throws SQLException {
		depth = Dep;
		setDiameter(Diam);
		status = NOTSTORED;
		
		// Stamps creation and modification with the same time and user before the immediate
		// insert.
		audit.created = audit.modified = new Date();			
		audit.creator = audit.modifier = v2sbdb.getUser().getUsrID();		
		
		store(v2sbdb, wellID);
	}
 
	public void copy(CasingPoint rhs) 
	{
		depth = rhs.depth;
		diameter = rhs.diameter;
	}
	
	public double  getDepth() {	return depth; }
	public String getDiameter() { return diameter; }
	
	public String toString() {
		// Appends the unit only when the text does not already end in "in" or a double quote.
		if (!diameter.endsWith("in") && !diameter.endsWith("\""))
			return diameter + "in";
		else
			return diameter;
	}
	
	public String statusString() { return toString();	}
	public Color getDbStatus() { 
		return (link!=null) ? link.status : null; 
		}

	public String dbStatusString() {
		 return (link!=null) ? link.statusString() : null; 
		}
	
	public Color getStatus() { return status; }
	
	
	public void store(SBdb sbdb, int wellID) throws SQLException {
		// A point already STORED is not inserted again, so repeated calls add no duplicate rows.
		if(status == NOTSTORED){
			String sql;
			
			// Strips a trailing unit again here because diameter can also be set through copy,
			// which does not normalise.
			String diamString = diameter;
				if (diamString.endsWith("in")) {
					diamString = diamString.substring(0, diamString.length() - 2);
				}
				if (diamString.endsWith("\"")) {
					diamString = diamString.substring(0, diamString.length() - 1);
				}

			try(Statement stmt = sbdb.getDatabase().createStatement();){
				sql = "INSERT INTO " + sbdb.DBTableName("CASING") 
						+ " (well_id,depth,diam,"
						+ Audit.sqlFieldString()
						+ ") VALUES (" 
						+ wellID + "," 
						+ depth + ","
						+ SB.DBString(diamString) + ","
						+ audit.sqlInsert(sbdb, stmt) + ")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}

			// Reached only if the insert did not throw, so a failed insert leaves the status
			// NOTSTORED.
			status = STORED;
		}
	}

	public void delete(SBdb SB, int wellID) throws SQLException {
		// Matches by a window of just under 0.01 on each side, not by exact equality, so a stored
		// depth that picks up small floating-point drift is still removed.
		String sql = "DELETE FROM " + SB.DBTableName("CASING") + " WHERE well_id=" + wellID + " AND depth > " + (depth-0.01) + " AND depth < " + (depth+0.01);
		Statement stmt = SB.getDatabase().createStatement();
		stmt.executeUpdate(SB.modQuery(sql));
		status = NOTSTORED;
		stmt.close();
	}

	
	public void updateStatus( Casing oldData) {

        CasingPoint casingPoint;

		// Compares truncated hundredths, so 1500.004 and 1500.009 both become 150000 and count as
		// the same depth.
		int nzD = (int) (depth * 100);
		int cD = 0;
		status = NOTSTORED;
		for (int i = 0; i< oldData.getSize(); i++) {
			casingPoint = oldData.getCasingPoint(i);
			// Skips itself, so a point already in oldData is not matched against its own entry.
			if(casingPoint != this){
				cD = (int) (casingPoint.depth * 100);
				if(cD == nzD){
					status = STORED;
					if (!diameter.equalsIgnoreCase(casingPoint.diameter)) {
						// A matching depth with a different diameter, ignoring case, ends the scan
						// at once, so a later match cannot reset this to STORED.
						status = CONFLICT;
						return;
					}
				}
			}
		}
	}

	private void setDiameter(String diam) {
		// A null argument leaves the previous diameter, initially empty, unchanged.
		if (diam != null) {
			diam = diam.trim().toLowerCase();
			if (diam.endsWith("in"))
				diameter = diam.substring(0, diam.length() - 2);
			else if (diam.endsWith("\""))
				diameter = diam.substring(0, diam.length() - 1);
			else
				diameter = diam;

			// For example " 9-5/8\" " is trimmed and lower-cased, loses the quote to give "9-5/8",
			// and becomes "9 5/8".
			diameter = diameter.replace('-', ' '); // need to replace - as well
		}
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException {
				// The section header uses the trimmed depth text, while the Depth line keeps the
				// formatter's own padding.
				out.write("[CASING " + SB.getDepthString(depth, units, 2).trim() + "]" + eol);
				out.write("Depth = " + SB.getDepthString(depth, units, 2) + eol);
				out.write("Diameter = " + diameter);
				if ((diameter.indexOf("in") < 0) && (diameter.indexOf("\"") < 0))
					out.write("in");
				out.write(eol + eol);
	}

void writeXML(BufferedWriter out, int indent, char units) throws IOException {
    // The indent is applied only to the child elements; the opening and closing CasingPoint tags
    // are written with none.
    String ind = new String();
    while(ind.length() < indent) ind += " ";
    
    out.write("<CasingPoint Depth=\"" + SB.getDepthString(depth, units, 2).trim()+ "\">\n");
       
        if(SB.getDepthString(depth, units, 2) != null && SB.getDepthString(depth, units, 2).length() > 0){
            out.write(ind + "<Depth>" + SB.getDepthString(depth, units, 2) + "</Depth>\n");        
        }  
        if(diameter != null && diameter.length() > 0){

            out.write(ind + "<Diameter>" + diameter);
			if ((diameter.indexOf("in") < 0) && (diameter.indexOf("\"") < 0))
			out.write("in");
			out.write("</Diameter>\n");      
                }

     out.write("</CasingPoint>\n");
   
}

	// parsing XML create a single Casingpoint
	
	CasingPoint(SBdb db, Element xml) throws SBException	{
		// Missing Diameter or Depth children leave the defaults: an empty diameter and zero depth.
		String strg;

		if ((strg=xml.getChildTextNormalize("Diameter")) != null) setDiameter(strg);
		if ((strg=xml.getChildTextNormalize("Depth")) != null)  depth = DepthUtils.parseDepthString(strg);

	}

	@Override
	public boolean isFuncEquivalent(SortEntry e) {
		// Two points are equivalent when their depths agree to truncated hundredths, whatever
		// their diameters.
		if(this.getSortEntry().compareTo(e.getSortEntry()) == 0){return true;}
		return false;
	}
	

}
