/*
 * Records a core image that covers a depth interval of a well and is keyed by image ID. The
 * package constructor inserts a COREIMAGE row before setting any fields. load and the copy
 * constructor build instances through a private constructor that never touches the database.
 * delete removes the row first and then asks the image record service to drop the image record.
 */
package model3;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import util.SB;

public
class CoreImage
	{
	private final SBdb db;
	private double topDepth;
	private double baseDepth;
	private int imageID;
	
	/**
	 * The INSERT runs before any field is set, so a SQLException means no object is created.
	 */
	CoreImage(SBdb db, int wellID, double topDepth, double baseDepth, int imageID) throws SQLException
		{
		String sql = "INSERT INTO " + db.DBTableName("COREIMAGE") + " (well_id,top_depth,base_depth,image_id) VALUES (" + wellID + "," + topDepth + "," + baseDepth+ "," + imageID + ")";
		Statement stmt = db.getDatabase().createStatement();
		stmt.executeUpdate(db.modQuery(sql));
		stmt.close();
		this.db = db;
		this.topDepth = topDepth;
		this.baseDepth= baseDepth;
		this.imageID = imageID;
		}

	 /**
	  * No row is inserted; the copy carries rhs's depths and image ID into another database
	  * object.
	  */
	 CoreImage(SBdb db, CoreImage rhs)
	 	{ this(db, rhs.topDepth, rhs.baseDepth, rhs.imageID); }
	 
	 private
	CoreImage(SBdb db, double topDepth, double baseDepth, int imageID)
		{
		this.db = db;
		this.topDepth = topDepth;
		this.baseDepth= baseDepth;
		this.imageID = imageID;
		}

	public double getTopDepth() {
		return topDepth;
	}

	public double getBaseDepth() {
		return baseDepth;
	}

	public int getImageID() {
		return imageID;
	}
	static
	void load(int wellID, SBdb sbdb, List<CoreImage> coreImages) throws SQLException
		{
		// Rows for the well are appended to the caller's list, which is not cleared first.
		String sql = "SELECT top_depth,base_depth,image_id FROM " + sbdb.DBTableName("COREIMAGE") + " WHERE well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		while(rs.next())
			{
			double topDepth = rs.getDouble("top_depth");
			double baseDepth = rs.getDouble("base_depth");
			int imageID = rs.getInt("image_id");
			CoreImage coreImage = new CoreImage(sbdb, topDepth, baseDepth, imageID);
			coreImages.add(coreImage);
			}
		stmt.close();
		}
	void delete(int wellID) throws SQLException
		{
		String sql = "DELETE FROM " + db.DBTableName("COREIMAGE") + " WHERE well_id=" + wellID + " AND image_id=" + imageID;
		try(Statement stmt = db.getDatabase().createStatement() ) 
			{
			stmt.executeUpdate(db.modQuery(sql));
			}
		// Runs only after the row delete succeeds; a SQLException from the DELETE skips it.
		db.getImageRecordService().deleteImageRecord(imageID);
		}
	void writeXML(FileWriter out, int indent, char units) throws IOException
		{
		String ind = "";
		while(ind.length() < indent)
			ind += " ";
		out.write("<CoreImage>\n");
		// Depths of 0 or less are left out; the indent applies only to child elements, and the
		// image ID is not written.
		if(getTopDepth() > 0)
			out.write(ind+"<TopDepth>"+ SB.getDepthString(getTopDepth(), units, 2)+"</TopDepth>\n");
		if(getBaseDepth() > 0)
			out.write(ind+"<BaseDepth>"+SB.getDepthString(getBaseDepth(), units, 2)+"</BaseDepth>\n");
		out.write("</CoreImage>\n");
		}
	}
