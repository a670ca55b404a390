/*
 * Reads a slide storage hierarchy of cabinets, drawers, slide boxes, slide cells and the specimens
 * placed in them from database tables reached through an SBdb. Each method builds its SQL with
 * db.DBTableName for every table, runs it, maps each row to a new value object in a LinkedList,
 * and rethrows any SQLException as SuppressedSQLException.withoutRollback. Callers can walk down
 * the hierarchy by passing an ID from one result into the next finder. The methods that return
 * SpecimenSlide objects also prepare a second statement once and reuse it per row to count each
 * specimen's images.
 */
package com.valdetix.model3.slidestore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import model3.SBdb;
import model3.exception.SuppressedSQLException;

/**
 * Stateless apart from the injected SBdb, so every call opens and closes its own statements on the
 * database connection that SBdb provides.
 */
public class SlideStoreServiceDbImpl implements SlideStoreService {
	
	/**
	 * The single source of the connection and of table names; it is fixed at construction.
	 */
	private final SBdb db;

	public SlideStoreServiceDbImpl (SBdb db) {
		this.db = db;
	}
	
	@Override
	public List<Cabinet> getCabinets() {
		// Cabinets sorted by name; an empty table yields an empty list, not null.
		String sql = "SELECT cabinet_id, name, comments FROM " + db.DBTableName("cabinet") + " ORDER by NAME";
		
		List<Cabinet> list = new LinkedList<Cabinet>();
		
		// Closing the Statement in try-with-resources also closes its open ResultSet under JDBC.
		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int cabinetID = rs.getInt("cabinet_id");
				String name = rs.getString("name");
				String comments = rs.getString("comments");
				
				list.add(new Cabinet(cabinetID, name, comments));
			}
		} catch (SQLException e) {
			// SuppressedSQLException can be thrown here without a throws clause, so it is
			// unchecked and callers of the interface need not handle SQLException.
			throw SuppressedSQLException.withoutRollback(e);
		}
		
		return list;
	}

	@Override
	public List<Drawer> findDrawers(int cabinetID) {
		// The cabinetID argument is copied into each Drawer rather than read back from the row; an
		// ID with no drawers gives an empty list.
		String sql = "SELECT drawer_id, drawer_number FROM " + db.DBTableName("drawer") + 
				" WHERE cabinet_id = " + cabinetID + " ORDER by drawer_number";
		
		List<Drawer> list = new LinkedList<Drawer>();
		
		try (Statement stmt = db.getDatabase().createStatement()) {
			// Unlike getCabinets, the SQL passes through db.modQuery before it runs.
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int drawerID = rs.getInt("drawer_id");
				int drawerNo = rs.getInt("drawer_number");
				
				list.add(new Drawer(drawerID, cabinetID, drawerNo));
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}
		
		return list;
	}

	@Override
	public List<SlideBox> findSlideBoxes(int drawerID) {
		// Slide boxes of one drawer, ordered by name; the drawerID argument is stored in each
		// SlideBox.
		String sql = "SELECT slidebox_id, celltype, name, collection FROM " + db.DBTableName("slidebox") + 
				" WHERE drawer_id = " + drawerID + " ORDER by name";
		
		List<SlideBox> list = new LinkedList<SlideBox>();
		
		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int slideboxID = rs.getInt("slidebox_id");
				String celltype = rs.getString("celltype");
				String name = rs.getString("name");
				String collection = rs.getString("collection");
				
				list.add(new SlideBox (slideboxID, drawerID, celltype, name, collection));
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}	
		
		return list;
	}


	@Override
	public List<SlideCell> findSlideCells(int slideBoxID) {
		// Because of the LEFT JOIN, a cell holding several specimens yields one row per specimen,
		// so consecutive rows of the same cell are added to the list only once. A cell with no
		// specimen still yields one row.
		String sql = "SELECT c.slideCell_id, c.cell_number, s.specimen_id, s.spec_id, s.comments, s.author FROM " + 
				db.DBTableName("slidecell") + " c " +
				"LEFT JOIN " + db.DBTableName("specimen") + " s " + 
				"ON s.slidecell_id=c.slidecell_id " + 
				"WHERE c.slideBox_id=" + slideBoxID + " ORDER BY cell_number, c.slidecell_id";
		
		List<SlideCell> list = new LinkedList<SlideCell>();
		SlideCell slideCell = null;
		// Because of the slideCell == null test, the first row always starts a new cell, even if
		// its ID equals the initial 0.
		int lastSlideCellID = 0;
		
		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int slideCellID = rs.getInt("slidecell_id");
				int cellNumber = rs.getInt("cell_number");
				int specimenID = rs.getInt("specimen_id");
				int specID = rs.getInt("spec_id");
				String comments = rs.getString("comments");
				String author = rs.getString("author");
				
				// Sorting by cell_number and then slidecell_id keeps the rows of one cell adjacent
				// even when two cells share a number. Example: rows (cell 5, specimen A), (cell 5,
				// specimen B), (cell 7, no specimen) produce two SlideCells, 5 and 7.
				if (slideCell == null || slideCellID != lastSlideCellID) {
					slideCell = new SlideCell (slideBoxID, slideCellID, cellNumber);
					list.add(slideCell);
					lastSlideCellID = slideCellID;
				}
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}	
		
		return list;
	}
	
	/**
	 * Returns one SpecimenSlide per joined row, so a cell with three specimens appears three times
	 * and an empty cell appears once with a null specimen and 0 images. Only slideBox's ID goes
	 * into the query; cabinet and drawer are passed through into each result as given, and
	 * slideBox must not be null.
	 */
	public List<SpecimenSlide> findSlideCellSpecimens(Cabinet cabinet, Drawer drawer, SlideBox slideBox) {
		String sql = "SELECT c.slideCell_id, c.cell_number, s.specimen_id, s.spec_id, s.comments, s.author FROM " + 
				db.DBTableName("slidecell") + " c " +
				"LEFT JOIN " + db.DBTableName("specimen") + " s " + 
				"ON s.slidecell_id=c.slidecell_id " + 
				"WHERE c.slideBox_id=" + slideBox.getSlideBoxID() + " ORDER BY cell_number";
		
		List<SpecimenSlide> list = new LinkedList<SpecimenSlide>();
		
		// The count statement is prepared once here and re-bound for each specimen row, instead of
		// being prepared per row.
		try (
				Statement stmt = db.getDatabase().createStatement();
				PreparedStatement pStmt = db.getDatabase()
						.prepareStatement("SELECT count(specimen_image_id) AS nImages FROM " +
								db.DBTableName("specimen_image") + " WHERE specimen_id=?");
				) 
		{
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int slideCellID = rs.getInt("slidecell_id");
				int cellNumber = rs.getInt("cell_number");
				int specimenID = rs.getInt("specimen_id");
				int specID = rs.getInt("spec_id");
				String comments = rs.getString("comments");
				String author = rs.getString("author");
				
				Specimen specimen = null;
				int nImages = 0;
				
				// ResultSet.getInt returns 0 for SQL NULL, so when the LEFT JOIN finds no specimen
				// the ID reads as 0 and this test leaves specimen null and nImages 0.
				if (specimenID > 0) {
					specimen = new Specimen(specimenID, slideCellID, comments, author, specID);
					pStmt.setInt(1, specimen.getSpecimenID());
					ResultSet rs2 = pStmt.executeQuery();
					// An aggregate COUNT with no GROUP BY returns one row, giving 0 when the
					// specimen has no images.
					if (rs2.next()) {
						nImages = rs2.getInt("nImages");
					}
				}
				
				list.add (new SpecimenSlide (cabinet, drawer, slideBox, new SlideCell (slideBox.getSlideBoxID(), slideCellID, cellNumber), specimen, nImages));
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}
		
		return list;
	}

	@Override
	public List<SpecimenSlide> findSlideCellSpecimens(String searchString) {
		// Search using slidebox.collection
		String sql = "SELECT cb.cabinet_id, cb.name, cb.comments, d.drawer_id, d.drawer_number, b.slidebox_id, b.celltype, b.name, b.collection, c.slideCell_id, c.cell_number, s.specimen_id, s.spec_id, s.comments, s.author FROM " + 
				db.DBTableName("cabinet") +  " cb " +
				"JOIN " + db.DBTableName("drawer") + " d ON cb.cabinet_id=d.cabinet_id " +
				"JOIN " + db.DBTableName("slidebox") + " b ON d.drawer_id=b.drawer_id " +
				"JOIN " + db.DBTableName("slidecell") + " c ON b.slidebox_id=c.slidebox_id " +
				"LEFT JOIN " + db.DBTableName("specimen") + " s ON s.slidecell_id=c.slidecell_id " +
				"WHERE "
				+ " upper(b.collection) like ? "
				+ " ORDER BY cell_number";
		
		List<SpecimenSlide> list = new LinkedList<SpecimenSlide>();
		String pattern = searchString.toUpperCase();
		
		try (
				PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
				PreparedStatement pStmt = db.getDatabase()
						.prepareStatement("SELECT count(specimen_image_id) AS nImages FROM " +
								db.DBTableName("specimen_image") + " WHERE specimen_id=?");
				) {
			// The single ? placeholder in the modQuery result receives the upper-cased pattern.
			stmt.setString(1, pattern);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				int cabinetID = rs.getInt("cabinet_id");
				String name = rs.getString("name");
				String comments = rs.getString("comments");
				// Cabinet, Drawer and SlideBox objects are built anew for every row, so rows from
				// the same box do not share instances.
				Cabinet cabinet = new Cabinet(cabinetID, name, comments);
				
				int drawerID = rs.getInt("drawer_id");
				int drawerNo = rs.getInt("drawer_number");
				Drawer drawer = new Drawer(drawerID, cabinetID, drawerNo);
				
				int slideBoxID = rs.getInt("slidebox_id");
				String celltype = rs.getString("celltype");
				name = rs.getString(8); // b.name; the label "name" finds cb.name first
				String collection = rs.getString("collection");
				SlideBox slideBox = new SlideBox(slideBoxID, drawerID, celltype, name, collection);
				
				int slideCellID = rs.getInt("slidecell_id");
				int cellNumber = rs.getInt("cell_number");
				int specimenID = rs.getInt("specimen_id");
				int specID = rs.getInt("spec_id");
				comments = rs.getString(14); // s.comments; the label finds cb.comments first
				String author = rs.getString("author");
				
				Specimen specimen = null;
				int nImages = 0;
				
				if (specimenID > 0) {
					specimen = new Specimen(specimenID, slideCellID, comments, author, specID);
					pStmt.setInt(1, specimen.getSpecimenID());
					ResultSet rs2 = pStmt.executeQuery();
					if (rs2.next()) {
						nImages = rs2.getInt("nImages");
					}
				}
				
				list.add (new SpecimenSlide (cabinet, drawer, slideBox, new SlideCell (slideBox.getSlideBoxID(), slideCellID, cellNumber), specimen, nImages));
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}
		
		return list;
	}

	@Override
	public List<SpecimenSlide> findSpecimenSlides(int specID) {
	
		List<SpecimenSlide> list = new LinkedList<SpecimenSlide>();
		// Inner joins keep only specimens of the given species that sit in an existing cell,
		// ordered by cabinet name, drawer number, box name and cell number.
		String sql = "SELECT cb.cabinet_id, cb.name, cb.comments, d.drawer_id, d.drawer_number, b.slidebox_id, b.celltype, b.name, b.collection, c.slideCell_id, c.cell_number, s.specimen_id, s.spec_id, s.comments, s.author FROM " + 
				db.DBTableName("cabinet") +  " cb," +
				db.DBTableName("drawer") + " d," +
				db.DBTableName("slidebox") + " b," +
				db.DBTableName("slidecell") + " c, " +
				db.DBTableName("specimen") + " s " +
				"WHERE cb.cabinet_id=d.cabinet_id AND d.drawer_id=b.drawer_id AND b.slidebox_id=c.slidebox_id AND c.slidecell_id=s.slidecell_id " +
				"AND " + "s.spec_id=" + specID +
				" ORDER BY cb.name, d.drawer_number, b.name, c.cell_number"
				;
		try (	Statement stmt = db.getDatabase().createStatement();
			PreparedStatement pStmt = db.getDatabase()
					.prepareStatement("SELECT count(specimen_image_id) AS nImages FROM " +
			db.DBTableName("specimen_image") + " WHERE specimen_id=?");) 
			{
			
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int cabinetID = rs.getInt("cabinet_id");
				String name = rs.getString("name");
				String comments = rs.getString("comments");
				Cabinet cabinet = new Cabinet(cabinetID, name, comments);
				
				int drawerID = rs.getInt("drawer_id");
				int drawerNo = rs.getInt("drawer_number");
				Drawer drawer = new Drawer(drawerID, cabinetID, drawerNo);
				
				int slideBoxID = rs.getInt("slidebox_id");
				String celltype = rs.getString("celltype");
				name = rs.getString(8); // b.name; the label "name" finds cb.name first
				String collection = rs.getString("collection");
				SlideBox slideBox = new SlideBox(slideBoxID, drawerID, celltype, name, collection);
				
				int slideCellID = rs.getInt("slidecell_id");
				int cellNumber = rs.getInt("cell_number");
				int specimenID = rs.getInt("specimen_id");
				comments = rs.getString(14); // s.comments; the label finds cb.comments first
				String author = rs.getString("author");
				
				SlideCell slideCell = new SlideCell (slideBoxID, slideCellID, cellNumber);
				// The specID argument is stored directly, which matches the row because the WHERE
				// clause filters on s.spec_id.
				Specimen specimen = new Specimen (specimenID, slideCellID, comments, author, specID);
				int nImages = 0;
				
				// Every row here has a specimen, so unlike the search methods no specimenID > 0
				// test precedes the image count.
				pStmt.setInt(1, specimen.getSpecimenID());
				ResultSet rs2 = pStmt.executeQuery();
				if (rs2.next()) {
					nImages = rs2.getInt("nImages");
				}
						
				list.add (new SpecimenSlide (cabinet, drawer, slideBox, slideCell, specimen, nImages));
			}
			
			// Second pass over the same species: specimens whose slidecell_id is 0 or NULL, which
			// the inner join above cannot return. They are appended after all placed specimens.
			sql = "SELECT s.specimen_id, s.spec_id, s.comments, s.author FROM " + 
					db.DBTableName("specimen") + " s " + "WHERE s.spec_id=" + specID + " AND (s.slidecell_id=0 OR s.slidecell_id is null)";
			
			// Running a new query on the same Statement closes the first ResultSet under JDBC,
			// which is fine because the first loop has already finished.
			rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
				int specimenID = rs.getInt("specimen_id");
				String comments = rs.getString("comments");
				String author = rs.getString("author");
				
				Specimen specimen = new Specimen (specimenID, 0, comments, author, specID);
				System.out.println("Querying specimen_image for  specimenID: " + specimen.getSpecimenID());
				int nImages = 0;
				
				pStmt.setInt(1, specimen.getSpecimenID());
				ResultSet rs2 = pStmt.executeQuery();
				if (rs2.next()) {
					nImages = rs2.getInt("nImages");
				}
						
				// Null cabinet, drawer, box and cell mark a specimen with no storage location, so
				// consumers of the list must handle these nulls.
				list.add (new SpecimenSlide (null, null, null, null, specimen, nImages));
			}
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}
		
		return list;
	}

	@Override
	public List<Integer> getAllSlideStoreSpecies() {
		// Distinct species IDs that have at least one placed specimen; slidecell_id > 0 excludes
		// both 0 and NULL, since a comparison with NULL is not true. Without ORDER BY, the order
		// of the IDs is left to the database.
		String sql = "SELECT distinct(spec_id) FROM " + db.DBTableName("SPECIMEN") + " WHERE spec_id is not null AND slidecell_id > 0";
		
		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			// Built inside the try so the list is returned only if the whole result set was read
			// without error.
			List<Integer> specIDs = new LinkedList<>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				specIDs.add(specID);
			}
			return specIDs;
		} catch (SQLException e) {
			throw SuppressedSQLException.withoutRollback(e);
		}
	}

	

}
