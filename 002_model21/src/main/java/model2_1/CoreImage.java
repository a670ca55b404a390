/*
 * Links a depth interval of a well to a stored image, one row per image in the COREIMAGE table.
 * The public constructor stores the image and inserts its row; load rebuilds objects from the rows
 * of a well; delete removes the row and then the image. writeXML writes depths in the chosen
 * units.
 */
package model2_1;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;

public class CoreImage extends Observable {
	SBdb db;
	private double topDepth = 0, baseDepth = 0;
	private SBImage image = null;
	static final int IMAGE_ROW_HEIGHT = 150;

	/**
	 * The image is stored before the INSERT because its image ID only exists after storing and is
	 * needed as the row's image_id.
	 */
	CoreImage(SBdb db, int wellID, double topDepth, double baseDepth, SBImage image) throws SQLException, SBException, FileNotFoundException, IOException {
		image.store(db.storeImage());
		String sql = "INSERT INTO " + db.DBTableName("COREIMAGE") + " (well_id,top_depth,base_depth,image_id) "
					+ "VALUES ("
						+ wellID + ","
						+ topDepth + ","
						+ baseDepth + ","
						+ image.getImageID()
						+ ")";
		Statement stmt = db.getDatabase().createStatement();
		stmt.executeUpdate(db.modQuery(sql));
		stmt.close();
		this.db = db;
		this.topDepth = topDepth;
		this.baseDepth = baseDepth;
		this.image = image;
	}
	private CoreImage(SBdb db, double topDepth, double baseDepth, SBImage image) {
		this.db = db;
		this.topDepth = topDepth;
		this.baseDepth = baseDepth;
		this.image = image;
	}
	CoreImage(SBdb db, CoreImage coreImage) {
		this.db = db;
		copy(coreImage);
	}
	public double getTopDepth() {
		return topDepth;
	}
	public double getBaseDepth() {
		return baseDepth;
	}
	public SBImage getImage() {
		return image;
	}
	/**
	 * Adds to the given list without clearing it, so a caller that reloads must empty the list
	 * first.
	 */
	static void load(int wellID, SBdb db, List<CoreImage> coreImages) throws SQLException {
		String sql = "SELECT top_depth,base_depth,image_id FROM " + db.DBTableName("COREIMAGE") + " WHERE well_id=" + wellID;
		Statement stmt = db.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while (rs.next()) {
			double topDepth = rs.getDouble("top_depth");
			double baseDepth = rs.getDouble("base_depth");
			int imageID = rs.getInt("image_id");
			CoreImage coreImage = new CoreImage(db,topDepth,baseDepth,db.getImage(imageID));
			coreImages.add(coreImage);
		}
		stmt.close();
	}
	/**
	 * Removes the link row first, then deletes the image record by the same ID.
	 */
	void delete(int wellID) throws SQLException, SBException {
		String sql = "DELETE FROM " + db.DBTableName("COREIMAGE") + " WHERE well_id=" + wellID + " AND image_id=" + image.getImageID();
		Statement stmt = db.getDatabase().createStatement();
		stmt.executeUpdate(db.modQuery(sql));
		stmt.close();
		db.deleteImage(image.getImageID());
	}
	/**
	 * The SBImage reference is shared with rhs, not duplicated.
	 */
	void copy(CoreImage rhs) {
		baseDepth = rhs.baseDepth;
		topDepth = rhs.topDepth;
		image = rhs.image;
	}
	/**
	 * A depth of 0 or less is left out, as is a null image. Only child elements get the indent
	 * made from spaces; the CoreImage tags do not.
	 */
	void writeXML(FileWriter out, int indent, char units) throws IOException {
		String ind = new String();
		while (ind.length() < indent) ind += " ";
		out.write("<CoreImage>\n");
		if (getTopDepth() > 0) {
			out.write(ind + "<TopDepth>" + SB.getDepthString(getTopDepth(), units, 2) + "</TopDepth>\n");
		}
		if (getBaseDepth() > 0) {
			out.write(ind + "<BaseDepth>" + SB.getDepthString(getBaseDepth(), units, 2) + "</BaseDepth>\n");
		}
		if (getImage() != null) {
			out.write(ind + "<CoreImageID>" + getImage().getImageID() + "</CoreImageID>\n");
		}
		out.write("</CoreImage>\n");
	}
}
