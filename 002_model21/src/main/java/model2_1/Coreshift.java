/*
 * Keeps one well's list of depth/shift pairs, read from the CORESHIFT table or an XML template,
 * edited in memory and written back. It turns a depth into a shifted depth by linear interpolation
 * between neighbouring entries. Every editing method sets isDirty, and store rewrites the well's
 * rows only while that flag is set, by deleting them all and inserting the list again. add,
 * getCorrectedDepth and updateFromCoredInterval assume the list is sorted by ascending depth; load
 * gets that order from ORDER BY depth, and the XML constructor and update get it from
 * Collections.sort.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.exception.StackError;

public class Coreshift {
	private final SBdb db;
	private boolean isDirty = false;
	/**
	 * Depth/shift entries. The list is null only until load runs, and after that load never reads
	 * the database again for this object.
	 */
	private List<CoreShiftDepth> list;

	/**
	 * Reads the well's entries straight away; without a connected db the list stays empty.
	 */
	Coreshift(SBdb db, int wellID) throws SQLException {
		this.db = db;

		load(wellID);
	}

	/**
	 * With no db, load(0) only creates an empty list and returns before any SQL is built.
	 */
	public Coreshift() {
		db = null;

		try {
			load(0);
		} catch (SQLException e) {
			StackError.showStackError(e.toString(), e);
		}
	}

	/**
	 * Create from XML template
	 * 
	 * @throws SBException
	 */
	Coreshift(SBdb db, Element xml) throws SBException {
		this.db = db;
		this.list = new LinkedList<CoreShiftDepth>();
		for (Iterator<Element> it = xml
				.getDescendants(new ElementFilter("CoreShiftDepth")); it
				.hasNext();) {
			this.list.add(new CoreShiftDepth((Element) it.next()));
		}

		// Sorting first lets the next loop compare each entry only with its predecessor.
		Collections.sort(this.list);

		CoreShiftDepth last = null;
		for (Iterator<CoreShiftDepth> dit = list.iterator(); dit.hasNext();) {
			CoreShiftDepth d = (CoreShiftDepth) dit.next();

			// An exact repeat of depth and shift is dropped. The same depth with a different shift
			// is kept but moved 0.001 deeper, e.g. 100.0/1.0 and 100.0/2.0 become 100.0 and
			// 100.001. The list is not sorted again after this nudge.
			if ((last != null) && (last.depth == d.depth)) {
				if (last.shift == d.shift)
					dit.remove();
				else
					d.depth += 0.001;
			}

			last = d;
		}
	}

	/**
	 * Deep copy that keeps the source's db and starts clean, so store writes nothing until an
	 * edit.
	 */
	public Coreshift(Coreshift rhs) {
		db = rhs.db;
		list = new LinkedList<CoreShiftDepth>();
		for (CoreShiftDepth shift : rhs.list)
			list.add(new CoreShiftDepth(shift));
		isDirty = false;
	}

	/**
	 * Copy bound to another db and marked dirty, so the first store writes every entry to that db.
	 */
	public Coreshift(SBdb db, Coreshift rhs) {
		this.db = db;
		list = new LinkedList<CoreShiftDepth>();
		for (CoreShiftDepth shift : rhs.list)
			list.add(new CoreShiftDepth(shift));
		isDirty = true;
	}

	/**
	 * Finds d by identity, not equals, and puts a zero depth/shift entry at the index d held,
	 * which moves d one place later. With d null the loop runs to the end and the entry is
	 * appended; both branches below do the same add. If d is not in the list nothing is added, but
	 * the object is still marked dirty.
	 */
	public void insertAfter(CoreShiftDepth d) {
		int pos = 0;
		for (Iterator<CoreShiftDepth> it = list.iterator(); it.hasNext(); ++pos) {
			CoreShiftDepth depth = (CoreShiftDepth) it.next();
			if (depth != d)
				continue;
			list.add(pos, new CoreShiftDepth(0.0D, 0.0F));
			break;
		}
		if (d == null) {
			if (pos == 0)
				list.add(pos, new CoreShiftDepth(0.0D, 0.0F));
			else
				list.add(pos, new CoreShiftDepth(0.0D, 0.0F));
		}
		isDirty = true;
	}
	
	public void remove(CoreShiftDepth d) {
		list.remove(d);
		isDirty = true;
	}
	
	/**
	 * Writes the other object's entries for wellID first, which happens only if that object is
	 * dirty. It then takes sorted copies of them, so this object matches what is stored and is
	 * clean.
	 */
	void update(int wellID, Coreshift coreshift) throws SQLException {
		coreshift.store(wellID);
		this.list.clear();
		for (CoreShiftDepth d : coreshift.list)
			this.list.add(new CoreShiftDepth(d));
		Collections.sort(this.list);
		this.isDirty = false;
	}

	/**
	 * Compares each entry with every entry, itself included, so a count above one means another
	 * depth lies within 0.0029. For example, 50.000 and 50.002 count as duplicates, but 50.000 and
	 * 50.003 do not.
	 */
	public static boolean hasDuplicateDepths(Coreshift coreshift) {
		for (CoreShiftDepth csd : coreshift.list) {
			double depth = csd.getDepth();
			int i = 0;
			for (CoreShiftDepth csd2 : coreshift.list) {
				double depth2 = csd2.getDepth();
				if (Math.abs(depth2 - depth) < 0.0029F)
					i++;
			}
			if (i > 1)
				return true;
		}
		return false;
	}
	
	/**
	 * Edits the entry in place and does not sort the list again, so keeping depth order is up to
	 * the caller.
	 */
	public void setDepth(int row, double depth) {
		CoreShiftDepth core = get(row);
		core.setDepth(depth);
		isDirty = true;
	}
	
	public void setShift(int row, float shift) {
		CoreShiftDepth core = get(row);
		core.setShift(shift);
		isDirty = true;
	}

	/**
	 * One depth/shift pair. The outer class reads and writes depth and shift directly as well as
	 * through the accessors.
	 */
	public class CoreShiftDepth implements Comparable {
		double depth;
		float shift;

		CoreShiftDepth(double depth, float shift) {
			this.depth = depth;
			this.shift = shift;
		}

		/**
		 * A missing Depth or Shift child leaves that field at 0. The shift goes through the same
		 * depth-string parser as the depth and is then narrowed to float.
		 */
		CoreShiftDepth(Element xml) throws SBException {
			String strg;
			if ((strg = xml.getChildTextNormalize("Depth")) != null)
				this.depth = DepthUtils.parseDepthString(strg);
			if ((strg = xml.getChildTextNormalize("Shift")) != null) {
				this.shift = (float) DepthUtils.parseDepthString(strg);
			}

		}

		public String toString() {
			return this.depth + "/" + this.shift;
		}

		/**
		 * Orders by depth truncated to whole thousandths, so 1.2341 and 1.2349 compare equal. Any
		 * object of another type also compares as equal.
		 */
		public int compareTo(Object o) {
			if ((o instanceof Coreshift.CoreShiftDepth)) {
				int val1 = (int) (this.depth * 1000.0D);
				int val2 = (int) (((CoreShiftDepth) o).depth * 1000.0D);
				return val1 - val2;
			}

			return 0;
		}

		private CoreShiftDepth(CoreShiftDepth rhs) {
			depth = rhs.depth;
			shift = rhs.shift;
		}


		public double getDepth() {
			return depth;
		
		}

		public float getShift() {
			return shift;
		
		}

		void setDepth(double depth) {
			this.depth = depth;
		}

		void setShift(float shift) {
			this.shift = shift;
		}
	}

	/**
	 * Runs only while the list is null, so a second call does nothing, even for another wellID.
	 */
	private void load(int wellID) throws SQLException {
		if (this.list == null) {
			this.list = new LinkedList<CoreShiftDepth>();
			if ((this.db == null) || (!this.db.isConnected()))
				return;
			String sql = "SELECT depth, shift FROM " + this.db.DBTableName("CORESHIFT") + " WHERE well_id="
					+ wellID + " ORDER BY depth";

			try (Statement stmt = this.db.getDatabase().createStatement();) {
				ResultSet rs = stmt.executeQuery(this.db.modQuery(sql));

				while (rs.next()) {
					double depth = rs.getDouble("depth");
					float shift = rs.getFloat("shift");
					this.list.add(new CoreShiftDepth(depth, shift));
				}
			}
			this.isDirty = false;
		}
	}
	
	public CoreShiftDepth get(int index) {
		if (this.list == null)
			return null;
		return (CoreShiftDepth) this.list.get(index);
	}

	/**
	 * Walks the sorted list. An entry within 0.0029 of depth gets the new shift; otherwise a new
	 * entry goes before the first deeper entry, or at the end. With depths 10 and 20, adding 15
	 * lands at index 1, and adding 20.001 only changes the shift stored at 20.
	 */
	public void add(int wellID, double depth, float shift) throws SQLException {
		if (this.list == null) {
			load(wellID);
		}

		boolean found = false;
		int pos = 0;
		for (CoreShiftDepth shiftDepth : this.list) {
			if (Math.abs(shiftDepth.depth - depth) < 0.0029F) {
				shiftDepth.shift = shift;
				this.isDirty = true;
				found = true;
				break;
			}
			if (depth < shiftDepth.depth)
				break;
			pos++;
		}

		if (!found) {
			CoreShiftDepth d = new CoreShiftDepth(depth, shift);
			this.list.add(pos, d);
			this.isDirty = true;
		}
	}

	/**
	 * Replaces all of the well's rows: it deletes first, then runs one insert per entry in list
	 * order. It needs a db, and a clean object writes nothing.
	 */
	public void store(int wellID) throws SQLException {
		if (this.isDirty) {
			deleteAll(wellID);

			String sql = "INSERT INTO " + this.db.DBTableName("CORESHIFT")
					+ "(well_id,depth,shift) VALUES (" + wellID + ",?,?)";
			try (PreparedStatement pstmt = this.db.getDatabase()
					.prepareStatement(this.db.modQuery(sql));) {
				for (CoreShiftDepth shiftDepth : this.list) {
					System.out.println("Inserting: " + shiftDepth.depth + ", "
							+ shiftDepth.shift);
					pstmt.setDouble(1, shiftDepth.depth);
					pstmt.setFloat(2, shiftDepth.shift);
					pstmt.executeUpdate();
				}
			}
			this.isDirty = false;
		}
	}

	private void deleteAll(int wellID) throws SQLException {
		String sql = "DELETE FROM " + this.db.DBTableName("CORESHIFT") + " WHERE well_id="
				+ wellID;
		try (Statement stmt = this.db.getDatabase().createStatement();) {
			stmt.executeUpdate(this.db.modQuery(sql));
		}
	}

	/**
	 * In the loop, lower ends as the last entry not deeper than depth, or as the first entry when
	 * depth lies above them all. upper becomes the entry after it. When there is no upper, or
	 * depth lies above the first entry, the nearest entry's shift is added unchanged.
	 */
	double getCorrectedDepth(double depth) {
		if (list == null) {
			throw new IllegalStateException("Attempt to get core shift when not loaded");
		}

		if (list.isEmpty()) {
			return depth;
		}

		CoreShiftDepth lower = null;
		CoreShiftDepth upper = null;
		for (ListIterator<CoreShiftDepth> it = list.listIterator(); it.hasNext();) {
			CoreShiftDepth csd = (CoreShiftDepth) it.next();

			if ((lower == null) || (depth >= csd.depth)) {
				lower = csd;
			} else {
				upper = csd;
				break;
			}
		}

		if (upper == null) {
			upper = lower;
		}

		if (upper.depth < lower.depth) {
			upper = lower;
		}

		if (lower == upper) {
			return depth + lower.shift;
		}

		if (depth < lower.depth) {
			return depth + lower.shift;
		}
		if (depth > upper.depth) {
			return depth + upper.shift;
		}

		// Linear interpolation between the two entries. With lower 10/1.0, upper 20/3.0 and depth
		// 12, proportion is (12-20)/(10-20) = 0.8 and the shift is 3.0 + 0.8*(1.0-3.0) = 1.4,
		// giving 13.4.
		double proportion = (depth - upper.depth) / (lower.depth - upper.depth);
		double deltaSample = upper.shift + proportion * (lower.shift - upper.shift);
		depth += deltaSample;

		return depth;
	}

	/**
	 * Returns only the shift amount at depth, and throws like getCorrectedDepth if the list was
	 * never loaded.
	 */
	public double getShift(double depth) {
		double correctedDepth = getCorrectedDepth(depth);
		return correctedDepth - depth;
	}

	/**
	 * Writes nothing for an empty list. The CoreShift tag is not indented, entries get one indent
	 * and their children two. Depth and shift are both formatted in the given units to two
	 * decimals.
	 */
	void writeXML(BufferedWriter out, int indent, char units)
			throws IOException {
		String ind;
		for (ind = new String(); ind.length() < indent; ind += " ")
			;
		if (this.list.size() > 0) {
			Iterator<CoreShiftDepth> it = this.list.iterator();

			out.write("<CoreShift>\n");
			while (it.hasNext()) {
				out.write(ind + "<CoreShiftDepth>\n");
				CoreShiftDepth coreShiftDepth = (CoreShiftDepth) it
						.next();

				String ddepth = SB.getDepthString(coreShiftDepth.depth, units, 2).trim();
				String shift = SB.getDepthString(coreShiftDepth.shift, units, 2).trim();
				if ((ddepth != null) && (ddepth.length() > 0)) {
					out.write(ind + ind + "<Depth>" + ddepth + "</Depth>\n");
				}

				if ((shift != null) && (shift.length() > 0)) {
					out.write(ind + ind + "<Shift>" + shift + "</Shift>\n");
				}

				out.write(ind + "</CoreShiftDepth>\n");
			}
			out.write("</CoreShift>\n");
		}
	}

	public int getSize() {
		if (this.list == null)
			return 0;
		return this.list.size();
	}

	/**
	 * Returns 0 for an empty list; the boxed Float stays null until the first entry is seen.
	 */
	public float getMinShift() {
		Float min = null;
		for (CoreShiftDepth i : this.list) {
			if (min == null) {
				min = Float.valueOf(i.shift);
			} else if (i.shift < min.floatValue()) {
				min = Float.valueOf(i.shift);
			}
		}
		if (min == null) {
			return 0.0F;
		}
		return min.floatValue();
	}

	/**
	 * Same scan as getMinShift, but for the largest shift; it also returns 0 for an empty list.
	 */
	public float getMaxShift() {
		Float max = null;
		for (CoreShiftDepth i : this.list) {
			if (max == null) {
				max = Float.valueOf(i.shift);
			} else if (i.shift > max.floatValue()) {
				max = Float.valueOf(i.shift);
			}
		}
		if (max == null) {
			return 0.0F;
		}
		return max.floatValue();
	}
	
	/**
	 * Keeps two markers for a cored interval: the base marker at baseDepth - 0.01 and the top
	 * marker at topDepth, each matched within 0.0099. A null shift removes a matching marker, and
	 * a shift that differs by more than 0.001 replaces it. A missing marker is inserted in depth
	 * order, and any change is stored at once.
	 */
	public void updateFromCoredInterval(int wellID, double topDepth, double baseDepth, Float topShift, Float baseShift)
			throws SQLException {
		for (CoreShiftDepth csd : this.list) {
			System.out.println("CoreShift before: " + csd.depth + " / " + csd.shift);
		}

		ListIterator<CoreShiftDepth> it = this.list.listIterator();
		boolean found = false;
		while (it.hasNext()) {
			CoreShiftDepth csd = (CoreShiftDepth) it.next();
			// The 0.01 offset keeps a base marker apart from a top marker at the same depth. A
			// base of 110 gives 109.99, and a top at 110 is 0.01 away, outside the 0.0099 window.
			if (!(Math.abs(baseDepth - 0.01D - csd.depth) < 0.0099D))
				continue;
			found = true;
			if (baseShift == null) {
				it.remove();
				this.isDirty = true;
				break;
			}
			// An equal shift neither breaks the loop nor marks the object dirty, so the scan goes
			// on to later entries.
			if (Math.abs(baseShift.floatValue() - csd.shift) > 0.001D) {
				csd.shift = baseShift.floatValue();
				this.isDirty = true;
				break;
			}
		}

		if ((!found) && (baseShift != null)) {
			it = this.list.listIterator();
			int insertPos = 0;
			while (it.hasNext()) {
				CoreShiftDepth csd = (CoreShiftDepth) it.next();
				if (baseDepth - 0.01D < csd.depth)
					break;
				insertPos++;
			}
			this.list.add(insertPos, new CoreShiftDepth(baseDepth - 0.01D, baseShift.floatValue()));

			this.isDirty = true;
		}

		found = false;
		// Top markers are searched from the deepest entry upward.
		for (it = this.list.listIterator(this.list.size()); it.hasPrevious();) {
			CoreShiftDepth csd = (CoreShiftDepth) it.previous();
			if (!(Math.abs(topDepth - csd.depth) < 0.0099D))
				continue;
			found = true;
			if (topShift == null) {
				it.remove();
				this.isDirty = true;
				break;
			}
			if (Math.abs(topShift.floatValue() - csd.shift) > 0.001D) {
				csd.shift = topShift.floatValue();
				this.isDirty = true;
				break;
			}
		}

		if ((!found) && (topShift != null)) {
			it = this.list.listIterator();
			int insertPos = 0;
			while (it.hasNext()) {
				CoreShiftDepth csd = (CoreShiftDepth) it.next();
				if (topDepth < csd.depth)
					break;
				insertPos++;
			}
			this.list.add(insertPos, new CoreShiftDepth(topDepth, topShift.floatValue()));

			this.isDirty = true;
		}

		for (CoreShiftDepth csd : this.list) {
			System.out.println("CoreShift after: " + csd.depth + " / " + csd.shift);
		}

		// When nothing changed, store is skipped and no rows are deleted or rewritten.
		if (this.isDirty)
			store(wellID);
	}

}
