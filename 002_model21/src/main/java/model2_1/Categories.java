package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.TreeMap;

import javax.swing.JComboBox;

import model2_1.api.Discipline;

import util.SB;
import util.SBException;

/**
 * <p>
 * This class maintains a list of all of the categories held in the current database.
 * </p>
 * <p>
 * The main list is held in a TreeMap where the get method performs in O(log n) time.
 * </p>
 *
 */
public class Categories extends Observable {

	/**
	 * Main list of all of the categories in the database held ordered by mnemonic.
	 */
	private final TreeMap<String, Category> cats = new TreeMap<>();

	/**
	 * Loads the categories and their viewing colours from the database.
	 */
	Categories(SBdb sbdb) throws SQLException {
		if (sbdb != null && sbdb.isConnected()) {
			String sql = "SELECT disc_id, cat_mnem, cat_name from " + sbdb.DBTableName("category") + " ORDER BY cat_mnem";
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					Discipline discID = Discipline.getDisc(SB.getDBChar(rs, "disc_id"));
					String mnem = rs.getString("cat_mnem");
					// Rows with a null mnemonic are skipped; the mnemonic is trimmed, so map keys
					// carry no padding.
					if (mnem != null) {
						mnem = mnem.trim();
						String name = rs.getString("cat_name");
						//
						// Format the name: all upper case names keep only the first letter in upper case
						//
						if (name.length() > 1) {
							boolean hasMixedCase = false;
							for (char c : name.toCharArray()) {
								if (Character.isLowerCase(c)) {
									hasMixedCase = true;
									break;
								}
							}
							if (!hasMixedCase) {
								String temp = "";
								temp += name.charAt(0);
								name = name.toLowerCase();
								temp += name.substring(1).trim();
								name = temp;
							}
						}
						// now create a category object and add it to the list
						Category cat = new Category(discID, mnem, name);
						// A later row with the same trimmed mnemonic replaces the earlier
						// category.
						cats.put(cat.getMnem(), cat);
					}// end if mnem!=null
				} // end while
			} // end try
			// Initialise category viewing colours from the database
			loadColours(sbdb);
		} // end if
	} // end Categories function

	/**
	 * Loads the viewing colours for each category. Categories without a colour in the database are left unchanged.
	 */
	private void loadColours(SBdb sbdb) throws SQLException {
		// One prepared statement is reused for every category; it must be closed in finally
		// because each query runs inside the loop.
		PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(	sbdb.modQuery("SELECT red,green,blue FROM " + sbdb.DBTableName("CATCOL") + " WHERE ABR=?"));

		// Load the colours for each category from the database
		Iterator it = cats.values().iterator();
		try {
			while (it.hasNext()) {
				Category cat = (Category) it.next();
				pStmt.setString(1, cat.getMnem());
				ResultSet rs = pStmt.executeQuery();
				if (rs.next()) {
					// ok the value is in the database
					cat.setColour(new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue")));
				}
			}
		} finally {
			pStmt.close();
		}
	}

	/**
	 * Returns a new Category belonging to the database represented by <i>sbdb</i> and having the mnemonic <i>mnem</i> & also set the colour
	 *
	 * @param sbdb
	 *            database
	 * @param mnem
	 *            mnemonic of the Category
	 * @param discID
	 *            discipline id
	 * @param name
	 *            category name
	 * @param colour
	 *            set the colour of the category
	 */
	Category add(SBdb sbdb, String mnem, Discipline discID, String name, Color colour) throws SQLException {

		// Without a connection the category is still created and added to the map, only in memory.
		if (sbdb != null && sbdb.isConnected()) {
			String sql = "INSERT INTO " + sbdb.DBTableName("category") + " (disc_id, cat_mnem, cat_name) VALUES (";
			sql += SB.DBChar(Discipline.getChar(discID)) + "," + SB.DBString(mnem) + "," + SB.DBString(name) + ")";

			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}

		// Create a new category for storage in the map
		Category cat = new Category(discID, mnem, name);
		// The colour is stored only after the category row exists, and only when a colour is
		// given.
		if (colour != null) {
			cat.setColour(colour);
			if (sbdb != null && sbdb.isConnected()) {
				cat.storeColour(sbdb);
			}
		}

		cats.put(cat.getMnem(), cat);

		// Mark that data has changed
		setChanged();
		return cat;
	}

	/**
	 * Delete the category from the sbugs database. This method throws an exception if there are genera occurrences in the database belonging to the category.
	 *
	 * @param db
	 *            the sbugs database to remove the category from.
	 * @param cat
	 *            the category to remove.
	 * @exception SQLException
	 * @exception SBException
	 *                if the category contains any genera
	 */
	void delete(SBdb db, Category cat) throws SBException, SQLException {
		// Ensure that the category is unused.
		if (cat.getNGenera() > 0) {
			throw new SBException("Attempt to delete category containing genera");
		}

		// Remove the category from the database
		cat.delete(db);

		cats.remove(cat.getMnem());
		setChanged();
		notifyObservers();
		db.updateAuditTrail("CATEGORY", "DELETE " + cat.getName() + " [" + cat.getMnem() + "]");
	}

	/**
	 * Returns the category for a category mnemonic, or null if it does not exist in the list of categories.
	 *
	 * @param mnem
	 *            the category mnemonic to retrieve
	 * @return the category corresponding to the given mnemonic or null if no such category exists
	 */
	Category getCategory(String mnem) {
		return cats.get(mnem);
	}

	/**
	 * Get the category of a mnemonic or, if it does not exist, of the longest prefix of the mnemonic that does.
	 *
	 * @param mnem
	 *            the category mnemonic to retrieve
	 * @return the category corresponding to the given mnemonic or null if no such category exists
	 */
	Category getSuperCat(String mnem) {
		// Get the category
		Category supercat = cats.get(mnem);

		// If it doesn't exist, keep looking
		while ((supercat == null) && (mnem.length() > 1)) {
			// Drops one trailing character at a time, e.g. "ABCD" tries "ABC" then "AB"; a
			// one-character mnemonic is never shortened, and a null mnemonic throws.
			mnem = mnem.substring(0, mnem.length() - 1);
			supercat = cats.get(mnem);
		}

		return supercat;
	}

	/**
	 * Load the occupancy information for each category (i.e., number of genera in each category).
	 *
	 * @param sbdb
	 *            sbugs database with category table
	 * @throws SQLException
	 */
	void loadGenOcc(SBdb sbdb) throws SQLException {

		for (Category cat : cats.values()) {
			// Counts are reset first so categories with no genera end at zero instead of keeping
			// an old count.
			cat.nGenera = 0;
		}

		String sql = "SELECT cat_mnem, count(cat_mnem) AS genera FROM " + sbdb.DBTableName("genus") + " GROUP BY (cat_mnem) ORDER BY (cat_mnem)";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				String mnem = rs.getString("cat_mnem");
				int genera = rs.getInt("genera");
				Category cat = getCategory(mnem);
				if (cat == null) {
					// A genus refers to an unknown category: create a placeholder category for it
					cat = add(sbdb, mnem, Discipline.PALY, "NO NAME category " + mnem, null);
				}
				cat.nGenera = genera;
			}
		}
	}

	/**
	 * adds the all categories' name to a comboBox
	 */
	void fillCombo(JComboBox combo, boolean mnemOnly, Discipline discID) {
		Iterator it = cats.values().iterator();
		while (it.hasNext()) {
			Category cat = (Category) it.next();
			if (discID == null || cat.getDisc() == discID) {
				String item = cat.getMnem();
				if (!mnemOnly) {
					// Mnemonics are padded to 10 characters so names line up; getCatmnem and
					// getCategory rely on the first space to recover the mnemonic.
					while (item.length() < 10) {
						item += " ";
					}
					item += cat.getName();
				}
				combo.addItem(item);
			}
		}
		// The blank entry is inserted at index 0, which setSelection relies on by adding 1 to the
		// map position.
		combo.insertItemAt("", 0);
	}

	/**
	 * Sets the selected item in a category combo-box filled with all categories. The match with the category mnemonic is case sensitive. If no category matches, the
	 * empty first entry is selected.
	 *
	 * @param combo
	 * @param cat_mnem
	 */
	void setSelection(JComboBox combo, String cat_mnem) {
		// Index counts over all categories, so it lines up with the combo only when fillCombo used
		// no discipline filter.
		int index = 0;
		for (Category cat : cats.values()) {
			if (cat.getMnem().equals(cat_mnem)) {
				combo.setSelectedIndex(index + 1);
				return;
			}
			index++;
		}
		combo.setSelectedIndex(0);
	}

	/**
	 * Converts a combo box list entry into a category mnemonic for use in a program.
	 *
	 * @param combo
	 *            combo box with a list of category names
	 * @return mnemonic for the category
	 */
	public static String getCatmnem(JComboBox combo) {
		String cat_mnem = "";
		Object object = combo.getSelectedItem();
		if (object instanceof String) {
			cat_mnem = (String) object;
		} else if (object instanceof Category) {
			cat_mnem = ((Category) object).getMnem();
		}
		cat_mnem = cat_mnem.trim();
		// A mnemonic starting with a space was trimmed, so indexOf(' ') is above zero only when a
		// name follows.
		if (cat_mnem.length() > 0 && cat_mnem.indexOf(' ') > 0) {
			cat_mnem = cat_mnem.substring(0, cat_mnem.indexOf(' '));
		}
		return cat_mnem;
	}

	/**
	 * Returns the category corresponding to the selected mnemonic in the combo box. If no category is selected null is returned.
	 *
	 * @return the corresponding category or null if does not exist.
	 */
	public Category getCategory(JComboBox combo) {
		Object object = combo.getSelectedItem();
		if (object instanceof String) {
			String cat_mnem = ((String) object).trim();
			if (cat_mnem.length() > 0 && cat_mnem.indexOf(' ') > 0) {
				cat_mnem = cat_mnem.substring(0, cat_mnem.indexOf(' '));
			}
			return cats.get(cat_mnem);
		} else if (object instanceof Category) {
			return (Category) object;
		}
		return null;
	}

	String getName(String cat_mnem) {
		Category cat;
		if ((cat = cats.get(cat_mnem)) == null) {
			return "";
		}
		return cat.getName();
	}

	/**
	 * Tests whether a category mnemonic exists in the database
	 *
	 * @param cat_mnem
	 *            the category mnemonic to test for
	 * @return true if the mnemonic exists in the database, otherwise false.
	 */
	boolean exists(String cat_mnem) {
		return cats.get(cat_mnem) != null;
	}

	/**
	 * Returns a non-observable list of categories in alphabetical sequence.
	 *
	 * @return the list of categories in alphabetical sequence
	 */
	public List<Category> getList() {
		return new LinkedList<>(cats.values());
	}

	/**
	 * Update a category, and store the update to a database.
	 * 
	 * @param db
	 *            the database to store the updates to
	 * @param original
	 *            the original category to modify
	 * @param abr
	 *            the new abbreviation or the current abbreviation
	 * @param discID
	 *            the new discipline id, or the original disc id
	 * @param description
	 *            the new or the old description of the category
	 * @param colour
	 *            the new or the old colour of the category
	 * @throws SQLException
	 */
	public void updateCat(SBdb db, Category original, String abr, Discipline discID, String description, Color colour) throws SQLException {

		// The abbreviation has changed so remove the entry with the old abbreviation from the list
		if (!abr.equals(original.getMnem())) {
			// The mnemonic comparison is case-sensitive, like the map keys, so a change only in
			// case also removes the old key.
			cats.remove(original.getMnem());
		}

		// Update the original category's name and store in the database
		original.update(db, abr, discID, description);

		// Update the category's colour
		if (original.getColour() != colour) {
			original.setColour(colour);
			original.storeColour(db);
		}

		// If another category already uses the new abbreviation, the updated category replaces
		// it in the map, as a later row with the same mnemonic does when loading.
		if (cats.get(abr) != original) {
			cats.put(abr, original);
		}

		setChanged();
	}
}
