/*
 * Wraps a taxon Category (mnemonic, name, colour, discipline) and keeps it in step with the
 * category, genus, species, TAXONOCC and EVENTDIC tables. update either edits the category row in
 * place or, when the mnemonic changes, inserts a new row, moves genera across and drops the old
 * row. When no connection is open, update changes only the in-memory object. Registered listeners
 * hear about every update with the mnemonic it had before. delete cascades from species up to the
 * category row itself.
 */
package model3;

import com.valdetix.model3.Discipline;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import util.ColourUtils;
import util.SB;
import util.listener.WeakListenerList;

public class Category implements Comparable<Category> {

	/**
	 * Replaced by a fresh object when the mnemonic changes, so callers holding the old wrapped
	 * object do not see later changes.
	 */
	private com.valdetix.model3.taxon.Category category;

	public Discipline getDisc() {
		return category.getDiscipline();
	}

	public String getMnem() {
		return category.getMnemonic();
	}
	public String getName() {
		return category.getName();
	}

	public Category(Discipline discID, String mnemonic, String name, Color colour) {
		category = new com.valdetix.model3.taxon.Category(mnemonic);
		category.setName(name);
		category.setColour(colour);
		category.setDiscipline(discID);
	}

	public Category(com.valdetix.model3.taxon.Category category) {
		this.category = category;
	}

	/**
	 * Receives the mnemonic from before the change so listeners can find entries they keyed under
	 * the old value.
	 */
	interface CategoryListener {
		void onCategoryDetailsUpdated(String originalMnemonic, com.valdetix.model3.taxon.Category category);
	}

	private final WeakListenerList<CategoryListener> listeners = new WeakListenerList<>();

	public void registerListener(CategoryListener listener) {
		listeners.addListener(listener);
	}

	public void deleteListener(CategoryListener listener) {
		listeners.deleteListener(listener);
	}
	
	public String toString() {
		return category.getMnemonic();
	}

	public Color getColour() {
		return category.getColour();
	}

	public void update(SBdb sbdb, String mnem, Discipline discID, String name, Color colour) throws SQLException {
		// Captured before any change because both branches may replace the wrapped object.
		String originalMnemonic = getMnem();
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement();) {

				String sql;

				// A new mnemonic is handled as insert, repoint, delete, in that order, so genus
				// rows are never left pointing at a mnemonic with no category row.
				if (!mnem.equals(getMnem())) {
					sql = "INSERT INTO " + sbdb.DBTableName("category")
							+ " (disc_id, cat_mnem, cat_name, colour) " + "VALUES (";
					sql += SB.DBChar(Discipline.getChar(discID)) + "," + SB.DBString(mnem) + "," + SB.DBString(name)
							+ "," + ColourUtils.DBColourString(colour, false, true) + ")";

					stmt.executeUpdate(sbdb.modQuery(sql));

					sql = "UPDATE " + sbdb.DBTableName("genus") + " SET cat_mnem=" + SB.DBString(mnem)
							+ " WHERE cat_mnem=" + SB.DBString(category.getMnemonic());

					stmt.executeUpdate(sbdb.modQuery(sql));

					sql = "DELETE FROM " + sbdb.DBTableName("category") + " WHERE cat_mnem="
							+ SB.DBString(category.getMnemonic());

					stmt.executeUpdate(sbdb.modQuery(sql));

					// The new object starts with only the mnemonic; the shared lines after the
					// branches fill in discipline, name and colour.
					category = new com.valdetix.model3.taxon.Category(mnem);
				} else {
					sql = "UPDATE " + sbdb.DBTableName("category") + " SET disc_id="
							+ SB.DBChar(Discipline.getChar(discID)) + ", cat_name=" + SB.DBString(name) + ", colour="
							+ ColourUtils.DBColourString(colour, false, true) + " WHERE cat_mnem=" + SB.DBString(mnem);

					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
		} else {
			if (!mnem.equals(originalMnemonic)) {
				category = new com.valdetix.model3.taxon.Category(mnem);
			}
		}
		// Runs after both branches, including the offline one, so the in-memory object matches the
		// requested values even when nothing was written.
		category.setDiscipline(discID);
		category.setName(name);
		category.setColour(colour);
		listeners.notify(listener -> listener.onCategoryDetailsUpdated(originalMnemonic, category));
	}

	public void delete(SBdb sbdb) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement();) {

			// find all affected species, and delete their taxonocc etc
			String sql = "SELECT spec_id FROM " + sbdb.DBTableName("genus") + " g, " + sbdb.DBTableName("species")
					+ " s WHERE g.cat_mnem="
					+ SB.DBString(getMnem()) + " AND g.gen_id=s.gen_id";
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			List<Integer> specIDs = new LinkedList<>();
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				specIDs.add(specID);
			}
			// With no species found, the cascade is skipped and only the genus and category rows
			// are removed.
			if (specIDs.size() > 0) {
				Taxon.deleteSpecies(sbdb, specIDs, true, null);

				Iterator<Integer> it = specIDs.iterator();
				sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=?";
				try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));) {
					while (it.hasNext()) {
						pStmt.setInt(1, it.next());
						pStmt.executeUpdate();
					}
				}

				// update event dictionary
				it = specIDs.iterator();
				// Dictionary events are kept but unlinked from the species and marked not to
				// generate.
				sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET spec_id=0, generate='N' WHERE spec_id=?";
				try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));) {
					while (it.hasNext()) {
						pStmt.setInt(1, it.next());
						pStmt.executeUpdate();
					}
				}

			}

			// Genera go before the category row they reference.
			sql = "DELETE FROM " + sbdb.DBTableName("genus") + " WHERE cat_mnem=" + SB.DBString(getMnem());
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "DELETE FROM " + sbdb.DBTableName("category") + " WHERE cat_mnem=" + SB.DBString(getMnem());
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	public int getNGenera() {return nGenera;	}
	public void setNGenera(int nGenera) { this.nGenera = nGenera;	}
	/**
	 * A plain count set from outside; nothing in this class computes or updates it.
	 */
	private int nGenera;

	@Override
	public int compareTo(Category c) {
		// Ordering is whatever the wrapped taxon category defines.
		return category.compareTo(c.category);
	}
	
	public com.valdetix.model3.taxon.Category getCategoryCopy() {
		return com.valdetix.model3.taxon.Category.copy(category);
	}
}
