/*
 * Holds one seismic marker of a well: a depth in metres, a name, a colour and audit data, plus a
 * storage status. A marker can be built from plain values, from a DEX section or from an XML
 * element, or copied from a workspace marker and written straight to another database. store
 * inserts a row only when the status is NOTSTORED, and delete removes rows at the same depth.
 * updateStatus compares the marker with another marker list at centimetre resolution. link points
 * to the marker this one was copied from, and the database status is read from it.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public class SeismicMarker implements SbugsStatus, SortEntry
{

		Color status=UNKNOWN;

		private double depth;  //metres
		private String name="";
		private Color colour;
		private Audit audit = new Audit();
    SeismicMarker link=null;

    /**
     * A marker made from plain values has no row yet, so it starts as NOTSTORED and store will
     * insert it.
     */
    public SeismicMarker(double depth, String name, Color colour)
    {
      this.depth = depth;
      this.name = name;
      this.colour = colour;
      status=NOTSTORED;
    }

    /**
     * Used for markers loaded with their audit data, which are marked STORED so that store does
     * not insert them again.
     */
    SeismicMarker(double depth, String name, Color colour, Audit audit)
    {
      this.depth = depth;
      this.name = name;
      this.colour = colour;
      this.audit = audit;
      status=STORED;
    }

    public SeismicMarker(SeismicMarker rhs)
    {
      copy(rhs);
    }

    /**
     * Labels are matched ignoring case, and unknown labels are skipped. The colour stays null and
     * the status stays UNKNOWN; a missing label leaves the name empty or the depth at 0.
     */
    SeismicMarker(DEXFile.DEXsection section) throws SBException
    {

      for(int i = 0; i < section.label.size(); ++i) {
        String label = ((String) section.label.get(i)).toUpperCase();
        String value   = (String) section.value.get(i);

         if (label.equalsIgnoreCase("Marker")) {
          name = value;
        } else if (label.equalsIgnoreCase("Depth")) {
          depth = DepthUtils.parseDepthString(value);
        }
      }
    }

    /**
     * Constructor for creating new seismic markers from the workspace
     * @param SB Database
     * @param ws workspace database
     * @param wellID wellID of well that the markers belong to in the current database
     * @param wsMarker marker to update
     * @throws SQLException
     * @throws SBException
     */
    SeismicMarker(SBdb SB, SBdb ws, int wellID, SeismicMarker wsMarker) throws SQLException, SBException
    {
      // The status is copied from the workspace marker, so the store call below inserts a row only
      // if that marker was NOTSTORED.
      copy(wsMarker);
      status=wsMarker.status;
      audit = new Audit(SB, ws, wsMarker.audit);
      store(SB, wellID);
    }

		/**
		 * A missing child leaves its default value. A missing Audit keeps the fresh Audit created
		 * at the field and prints a warning.
		 */
		SeismicMarker(SBdb ws, Element xml) throws SBException, ParseException, SQLException
    {
      String text;
      if((text = xml.getChildTextNormalize("Name")) != null) name = text;
      if((text = xml.getChildTextNormalize("Depth")) != null) depth = DepthUtils.parseDepthString(text);

      Element el = xml.getChild("Audit");
      if(el != null) audit = new Audit(ws, el);
      else System.out.println("Warning: no audit info for SeismicMarker: "+this);

      el = xml.getChild("Colour");
      if(el != null) colour = SB.parseColour(el);

    }


    public double getDepth(){ return depth; }

    public String getName(){ return name; }

    public String toString() { return name; }

    public String statusString() { return toString(); }

    /**
     * Gives null unless this marker was copied from another one.
     */
    public Color getDbStatus()
    {
      return link != null ? link.status : null;
    }

    public String dbStatusString()
    {
      return (link != null ? link.statusString() : null);
    }

    public Color getStatus() {return status;}

    /**
     * Markers that are STORED or CONFLICT are skipped. A null colour writes the word null for all
     * three colour parts, so the database gets SQL NULL.
     */
    public void store(SBdb SB, int wellID) throws SQLException {

      if(status==NOTSTORED) {

        // Quotes in the name are doubled so they stay inside the SQL string literal
        String sqlName = name == null ? null : name.replace("'", "''");
        Statement stmt = SB.getDatabase().createStatement();
        String sql = "INSERT INTO " + SB.DBTableName("WELLSMARK") +
                " (well_id,depth,name,red,green,blue," +
                Audit.sqlFieldString() + ") VALUES (" + wellID +
                ","+depth+",'"+sqlName+"',"+(colour == null ? null : colour.getRed())+","+(colour == null ? null : colour.getGreen())+
                ","+(colour == null ? null : colour.getBlue())+","+audit.sqlInsert(SB, stmt)+")";

        stmt.executeUpdate(SB.modQuery(sql));
        stmt.close();
        status=STORED;
      }
    }

    /**
     * Deletes by a depth window of 0.01 m each side, not by name: a depth of 1500.0 deletes rows
     * with depth between 1499.99 and 1500.01, both bounds excluded.
     */
    public void delete(SBdb SB, int wellID) throws SQLException {

      String sql = "DELETE FROM "+SB.DBTableName("WELLSMARK") +
              " WHERE well_id="+wellID+" AND depth > "+(depth-0.01)+
              " AND depth < "+(depth+0.01);

      Statement stmt = SB.getDatabase().createStatement();
      stmt.executeUpdate(SB.modQuery(sql));
      status=NOTSTORED;
      stmt.close();
    }

    /**
     * Depths are cut to whole centimetres, so 1234.567 m becomes 123456. A match with the same
     * name (ignoring case) and the same colour gives STORED. A match with a different name or
     * colour gives CONFLICT and stops the search. No match leaves NOTSTORED. The marker itself is
     * skipped if it is in the list.
     */
    public void updateStatus(Markers oldData){

      int nzD=(int)(depth*100);
      status=NOTSTORED;

      for(int i=0;i<oldData.getSize();i++) {
        SeismicMarker marker = oldData.get(i);


        if(marker != this) {
          int cD=(int)(marker.depth*100);
          if(cD==nzD) {
            status=SbugsStatus.STORED;
            if(!(name.equalsIgnoreCase(marker.name)) || !(colour == null ? marker.colour == null : colour.equals(marker.colour))){
              status = CONFLICT;
              return;
            }
          }
        }
      }
    }

    Date getUpdated()
    {
      return audit.updated;
    }

    /**
     * Writes the depth with two decimals in the given units, both in the section header and in the
     * Depth line; colour and audit data are not written.
     */
    void writeDEX(FileWriter out, String eol, char units) throws IOException
    {
      out.write("[MARKER "+SB.getDepthString(depth,units, 2).trim()+"]"+eol);
      out.write("Depth = "+SB.getDepthString(depth,units, 2).trim()+eol);
      out.write("Marker = "+name+eol);
      out.write(eol);
    }

    /**
     * indent spaces go before each child line, but the opening and closing SeismicMarker tags are
     * written without indentation.
     */
    void writeXML(BufferedWriter out, int indent, char units) throws IOException
    {
      String ind;
      for(ind="";ind.length()<indent;ind += " ");

      out.write("<SeismicMarker>\n");
      String depthString = SB.getDepthString(depth, units, 2);
      out.write(ind + "<Depth>" + depthString + "</Depth>\n");
      out.write(ind + "<Name>" + name + "</Name>\n");

      if(colour != null) SB.writeXMLColour(colour, out, ind);

      audit.writeXML(out, indent);
      out.write("</SeismicMarker>\n");
    }

    public Color getColour(){ return colour; }
    public Date getCreated(){ return audit.created; }
    public int getCreator(){ return audit.creator; }
    public Date getModified(){ return audit.modified; }
    public int getModifier(){ return audit.modifier; }

    /**
     * Shares the same Audit object with rhs rather than making a new one, and sets link so that
     * getDbStatus reports the status of rhs.
     */
    void copy(SeismicMarker rhs)
    {
      depth=rhs.depth;
      name=rhs.name;
      colour=rhs.colour;
      audit=rhs.audit;

      link=rhs;
    }
    
    /**
     * Depth in whole centimetres, padded on the left with spaces to seven characters, so 12.34 m
     * gives "   1234"; longer values are not cut.
     */
    public String getSortEntry()
    {
      String entry = ""+(int)(depth*100);
      for(;entry.length() < 7; entry = " "+entry);
      return entry;
    }

    /**
     * Two markers are treated as equal when their depths cut to whole centimetres are the same,
     * whatever their names.
     */
    public boolean isFuncEquivalent(SortEntry e)
    {
      if(getSortEntry().compareTo(e.getSortEntry()) == 0) return true;
      return false;
    }

    void setAnalyst(Userdef analyst)
    {
      audit.setAnalyst(analyst.getUsrID());
    }
}
