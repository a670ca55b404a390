/*
 * Models one sample: its depth interval in metres, type, label, lithology, ages per interpretation
 * and its discipline analyses, kept in step with the SAMPLES table and its dependent tables
 * through hand-built SQL. Samples are made through the nested Builder, which validates type and
 * depths and either wraps an existing row or allocates the next ID and inserts one. The
 * depth-string, DEX and XML parsers all fill a Builder first. The database's useSampleTops setting
 * picks top or base as the primary depth for getDepth, ordering, sort keys and display, and export
 * writes sbugs, DEX and XML text.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import model2_1.api.Discipline;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.DepthUnits;
import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class Sample 
	extends SBObservable 
	implements SbugsStatus, SortEntry, Comparable<Sample>, ISampleProps {

	/**
	 * Database this sample belongs to. Its isConnected() result separates database samples from
	 * workspace samples throughout the class, and its useSampleTops() picks the primary depth.
	 */
	private final SBdb sbdb;
	/**
	 * Identifier within the well. A value of 0 marks a sample not yet stored, which makes the
	 * load, delete and age methods return early; it is also the sole basis of equals and hashCode.
	 */
	private final int sampID;
	/**
	 * IDs of imported samples folded into this one when an XML import clashed with it; the set is
	 * created on the first addMergedID.
	 */
	private HashSet<Integer> mergedIDs;
	private final int wellID;
	/**
	 * Top and base in metres, either of which may be null. Methods that read it assume the object
	 * itself is non-null unless clearDepths was called.
	 */
	private SampleDepth depth;
	
	private SampleType type;
	private double gridX;
	private double gridY;
	private String textLabel = "";
	/**
	 * Changing the section type negates both depths; see setSectionType.
	 */
	private WellHeader.SectionType sectionType = WellHeader.SectionType.WELL;
	private Audit audit = new Audit();
	/**
	 * Cached result of the last interpretation lookup. getStratigraphy refreshes it only on
	 * request or while it is still null.
	 */
	private String stratigraphyString = null;

	String donorAnalyst = "";
	String donorSampleType = null;
	/**
	 * While true, loadAges keeps the in-memory ages instead of reloading them; storeAge clears it.
	 */
	boolean hasImportedAgeData = false;
	/**
	 * Starts as UNKNOWN and is resolved lazily by getStatus from the ID. store, the DEX parser and
	 * updateStatus also set it directly.
	 */
	Color status = UNKNOWN;
	/**
	 * Units used by toString(). writeDEX overwrites it with the export units, and the DEX parser
	 * with the units found in the file.
	 */
	public char displayUnits = 'M';

	final SampleLithology sampleLithology;
	/**
	 * Analyses in insertion order. insert rejects a second entry with the same analysis ID, but
	 * the XML parser and mergeDEX add to the list directly.
	 */
	List<Smpdtl> analyses = new LinkedList<Smpdtl>();
	/**
	 * Ages keyed by interpretation ID. Key 0 holds the age read from a DEX file or the default
	 * age.
	 */
	private HashMap<Integer, SampleAge> ages = new HashMap<Integer, SampleAge>();
	boolean[] detailsLoaded = new boolean[4];

	/**
	 * Counterpart sample used for comparison; setLink pairs each analysis with the matching
	 * analysis of that sample.
	 */
	Sample link = null;
	public Sample getLink() {
		return link;
	}
	/**
	 * Clears every analysis link first, so passing null unlinks them all. An analysis is paired
	 * with the counterpart's analysis that has the same discipline, analyst and analysis number;
	 * if several match, the last one in the counterpart's list wins.
	 */
	void setLink(Sample comp) throws SQLException, SBException {
		link = comp;
		for (Smpdtl dtl : analyses) {
			dtl.link = null;
			if (comp != null) {
				int analyNo = dtl.getAnalyNo();
				for (Smpdtl compDtl : comp.analyses) {
					if (compDtl.getDiscID() == dtl.getDiscID() && compDtl.getAnalyst().equals(dtl.getAnalyst()) && 
							compDtl.getAnalyNo() == analyNo) {
						dtl.link = compDtl;
					}
				}
			}
		}
	}
	public String getStratigraphy(WellInterp wellInterp, boolean refresh) 
			throws SBException {
		// A null interpretation leaves the cache untouched and returns whatever was cached, which
		// may be null.
		if (wellInterp != null && (refresh || stratigraphyString == null)) {
			stratigraphyString = wellInterp.getStratigraphy(getDepth());
		}
		return stratigraphyString;
	}
	
	public void moveDtl(int wellID, AnalystHeader hdr, AnalystHeader newHdr) 
			throws SBException, SQLException {
		// This check runs before the source is looked up, so moving onto an analyst header already
		// present on this sample fails without changing anything.
		if (getSmpdtl(newHdr.getAnalyID()) != null) {
			throw new SBException("New Analyst already exists for Sample: " + this);
		}
		Smpdtl dtl = getSmpdtl(hdr.getAnalyID());
		if (dtl == null) {
			throw new SBException("Can't relocate analysis for moving in sample: " + this);
		}
		dtl.move(wellID, newHdr);
		setChanged();
	}
	
	public void mergeDtl(int wellID, Smpdtl dtl, AnalystHeader newHdr) 
			throws SBException, SQLException {
		Smpdtl target = getSmpdtl(newHdr.getAnalyID());
		if (target == null) {
			throw new SBException("Cannot find target analysis for Sample: " + this);
		}
		// One statement serves both the occurrence merge and the delete. The source analysis is
		// deleted only after mergeOcc returns, so a failure there leaves it in place.
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			target.mergeOcc(dtl, stmt, wellID, sampID);
			deleteDtl(wellID, dtl.getHeader().getAnalyID(), dtl);
		}
	}
	
	boolean hasEnvData(AnalystHeader hdr) {
		for (Smpdtl smpdtl : analyses) {
			// A null header means every analysis counts; otherwise only analyses whose header is
			// that same object are checked.
			if (hdr != null && smpdtl.getHeader() != hdr) {
				continue;
			}
			if (smpdtl.hasEnvData()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each donor analysis is re-parented before insert. insert throws on a duplicate analysis ID,
	 * which stops the loop with the earlier analyses already moved.
	 */
	void mergeAnalyses(Sample donor) throws SBException {
		if (donor.analyses != null) {
			for (Smpdtl smpdtl : donor.analyses) {
				smpdtl.setSample(this, true);
				insert(smpdtl);
			}
		}
	}
	
	/**
	 * Tolerance for depth equality in metres, used by the SampleDepth comparisons, the range tests
	 * and display.
	 */
	public static final float SMALL = 0.0029f;
	/**
	 * Pair of nullable depths in metres. Comparisons treat two values within SMALL of each other
	 * as equal.
	 */
	private static class SampleDepth {
		Double top = null;
		Double base = null;
		SampleDepth() {
		}
		SampleDepth(Double top, Double base) {
			this.top = top;
			this.base = base;
		}
		
		/**
		 * Compares received value with current base.
		 * @param base 
		 * @return negative integer if this base is less than (includes null) given; positive integer if
		 * this base is greater than (includes null) given; 0 if (both null or) equals.
		 */
		private int compareBase(Double base) {
			if (this.base == null && base == null) {
				return 0;
			}
			if (this.base == null) {
				return -1;
			}
			if (base == null) {
				return 1;
			}
			// Example: this base 1200.0 against 1200.002 gives 0 because the gap is below SMALL,
			// while against 1200.01 it gives -1.
			if (Math.abs(this.base.doubleValue() - base.doubleValue()) < SMALL) {
				return 0;
			}
			return this.base.doubleValue() < base.doubleValue() ? -1 : 1;
		}
		
		/**
		 * Compares received value with current top.
		 * @param top 
		 * @return negative integer if this top is less than given; positive integer if
		 * this top is greater than given; 0 if either is null or they are equal.
		 */
		private int compareTop(Double top) {
			if (this.top == null || top == null) {
				return 0;
			}
			if (Math.abs(this.top.doubleValue() - top.doubleValue()) < SMALL) {
				return 0;
			}
			return this.top.doubleValue() < top.doubleValue() ? -1 : 1;
		}
		
		/**
		 * Picks the primary depth: top first when sample tops are used, otherwise base first,
		 * falling back to the other side, and 0 when both are null. Example: top 1200 and base
		 * 1210 give 1200 with tops and 1210 without.
		 */
		double getDepth(boolean useSampleTops) {
			if (useSampleTops) {
				if (top != null) {
					return top;
				}
				if (base != null) {
					return base;
				}
			} else {
				if (base != null) {
					return base;
				}
				if (top != null) {
					return top;
				}
			}
			return 0d;
		}
	}
	
	/**
	 * Lazily creates the age under key 0, so callers always get a non-null object that is already
	 * in the map.
	 */
	private SampleAge getDefaultSampleAge() {
		SampleAge age = ages.get(0);
		if (age == null) {
			age = new SampleAge();
			ages.put(0, age);
		}
		return age;
	}
	
	public SampleLithology getLithology() {
		return sampleLithology;
	}
	
	public Date getCreated() {
		return audit.created;
	}
	
	public int getCreator() {
		return audit.creator;
	}
	
	public int getModifier() {
		return audit.modifier;
	}
	
	SampleAge getSampleAge(int interpID) {
		return ages.get(interpID);
	}
	
	/**
	 * The age getters in this group return null, not zero, when the interpretation has no age.
	 */
	public Double getAge(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.age;
		}
		return null;
	}
	
	public Double getRatio(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.ratio;
		}
		return null;
	}
	
	public Float getAgeErrorPlus(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.ageErrorPlus;
		}
		return null;
	}
	
	public Float getAgeErrorMinus(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.ageErrorMinus;
		}
		return null;
	}
	
	public Double getAgeBelow(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.ageBelow;
		}
		return null;
	}
	
	public Double getAge(WellInterp interp) {
		return getAge(interp.interpID);
	}
	
	public Double getAgeBelow(WellInterp interp) {
		return getAgeBelow(interp.interpID);
	}
	
	/**
	 * Collects depth, type, label, audit and lithology before a Sample exists. validate runs in
	 * both build methods, so no Sample is built without a type and at least one depth.
	 */
	public static final class Builder {
		
		private SampleDepth depth;
		private SampleType type;
		private String textLabel = "";
		private Audit audit;
		/**
		 * Handed to the built sample as the same object, so units added here become that sample's
		 * lithology.
		 */
		public final SampleLithology sampleLithology = new SampleLithology();
		
		/**
		 * Rejects a missing depth object or type, a depth object with both sides null, and a base
		 * above the top. Example: top 1210 with base 1200 throws, while top 1200 with a null base
		 * passes.
		 */
		private void validate() {
			if (depth == null || type == null) {
				throw new IllegalStateException("Illegal attempt to build Sample - no depth or type " + (
						depth != null ? " at " + depth.getDepth(false) + "m" : ""));
			}
			if (depth.base == null && depth.top == null) {
				throw new IllegalStateException("Illegal attempt to build Sample: no depth");
			}
			if (depth.top != null && depth.base != null && depth.base < depth.top) {
				throw new IllegalStateException("Base depth is less than top depth in Sample builder at " 
						+ depth.top + "m /" + depth.base + "m");				
			}
		}
		
		/**
		 * Wraps a row that already exists. Only positive IDs are accepted, and nothing is written.
		 */
		Sample buildExisting(SBdb sbdb, int wellID, int sampID, WellHeader.SectionType sectionType) {
			if (sampID <= 0) {
				throw new IllegalArgumentException("Attempt to build sample with illegal ID: " + sampID);
			}
			validate();
			return new Sample(this, sbdb, wellID, sampID, sectionType);
		}
		/**
		 * Allocates the next ID as one more than the largest samp_id in the well, then inserts the
		 * row. When the well has no samples, max() returns SQL NULL, which getInt reads as 0, so
		 * the first sample gets ID 1. A caller-supplied statement is reused and left open; one
		 * created here is closed in finally.
		 */
		Sample buildStore(SBdb sbdb, int wellID, WellHeader.SectionType sectionType, Statement reuseStatement) throws SQLException {
			validate();
			String sql = "SELECT max(samp_id) AS noof_samp FROM " + sbdb.DBTableName("samples") + " WHERE well_id=" + wellID;
			int sampID = 0;
			Statement stmt = reuseStatement;
			if (stmt == null) {
				stmt = sbdb.getDatabase().createStatement();
			}
			try {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					sampID = rs.getInt("noof_samp");
				}
				Sample sample = new Sample(this, sbdb, wellID, ++sampID, sectionType);
				sample.store(stmt, wellID);
				return sample;
			} finally {
				if (reuseStatement == null) {
					stmt.close();
				}
			}
		}
		/**
		 * Convenience method to facilitate building from existing sample
		 */
		public static Builder copyOf(Sample sample) {
			// Passes the source sample's own SampleDepth object, so topDepth or baseDepth on the
			// returned builder also change that sample's depths.
			return new Builder()
			.type(sample.type)
			.depth(sample.depth)
			.label(sample.textLabel);
		}
		/**
		 * Null becomes an empty string, so store can call isEmpty on a built sample's label.
		 */
		public Builder label(String label) {
			if (label == null) {
				this.textLabel = "";
			} else {
				this.textLabel = label.trim();
			}
			return this;
		}
		public Builder type(SampleType type) {
			this.type = type;
			return this;
		}
		/**
		 * Puts a single depth on the primary side: top when the database uses sample tops, base
		 * otherwise, with the other side null. It replaces any depth set earlier.
		 */
		public Builder depth(SBdb sbdb, double depth) {
			this.depth = new SampleDepth(
					sbdb.useSampleTops() ? (Double) depth : null, 
							sbdb.useSampleTops() ? null : (Double) depth);
			return this;
		}
		/**
		 * These setters create the depth object on first use, so top and base can be set in either
		 * order.
		 */
		public Builder topDepth(Double topDepth) {
			if (depth == null) {
				depth = new SampleDepth();
			}
			depth.top = topDepth;
			return this;
		}
		public Builder baseDepth(Double baseDepth) {
			if (depth == null) {
				depth = new SampleDepth();
			}
			depth.base = baseDepth;
			return this;
		}
		Builder depth(SampleDepth depth) {
			this.depth = depth;
			return this;
		}
		Builder audit(Audit audit) {
			this.audit = audit;
			return this;
		}
		/**
		 * Requires a depth to have been set. It lets a builder be compared with existing samples
		 * by sort key.
		 */
		String getSortEntry(boolean useSampleTops) {
			return Sample.getSortEntry(depth.top, depth.base, type, useSampleTops);
		}
		double getDepth(boolean useSampleTops) {
			return depth.getDepth(useSampleTops);
		}
	}
	
	/**
	 * Keeps the default empty Audit when the builder carries none.
	 */
	private Sample(Builder builder, SBdb sbdb, int wellID, 
			int sampID, WellHeader.SectionType sectionType) {
		this.sbdb = sbdb;
		this.wellID = wellID;
		this.sampID = sampID;
		this.sectionType = sectionType;
		depth = builder.depth;
		type = builder.type;
		textLabel = builder.textLabel;
		if (builder.audit != null) {
			audit = builder.audit;
		}
		sampleLithology = builder.sampleLithology;
	}
	
	/**
	 * Depths are negated only when the section type actually changes. For example, a well depth of
	 * 120.0 becomes -120.0 when the section becomes an outcrop, and returns to 120.0 on the
	 * reverse change.
	 */
	void setSectionType(char newType) {
		WellHeader.SectionType newSectionType = WellHeader.SectionType.getSectionType(newType);
		if (sectionType != newSectionType) {
			if (depth != null) {
				if (depth.top != null) {
					depth.top = -depth.top;
				}
				if (depth.base != null) {
					depth.base = -depth.base;
				}
			}
			sectionType = newSectionType;
		}
	}
	
	@Override
	public SampleType getType() {
		return type;
	}
	/**
	 * Returns an empty string for a missing type so that compareTo can still order such samples.
	 */
	public String getTypeString() {
		if (type == null) {
			return "";
		}
		return type.name();
	}
	
	Date getAgeUpdated(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age != null) {
			return age.audit.updated;
		}
		return null;
	}
	
	Date getUpdated() {
		return audit.updated;
	}
	
	/**
	 * Doubles single quotes so a value can be embedded in an SQL string literal.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Copies only the label from a workspace sample into this database sample. Both conditions are
	 * enforced: this sample must be connected and the source must not be. The new audit is built
	 * on a copy and assigned, together with the label, only after the UPDATE succeeds.
	 */
	public void update(Well well, Sample sample) throws SQLException {
		if (!sbdb.isConnected() || sample.sbdb.isConnected()) {
			throw new IllegalStateException("Illegal attempt to update workspace sample");
		}
		Audit temp = new Audit(audit);
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "UPDATE " + sbdb.DBTableName("samples") + 
					" SET label='" + escapeSql(sample.textLabel) + "'," + 
					temp.sqlUpdate(sbdb, stmt, false) +
					" WHERE samp_id=" + sampID +
					" AND well_id=" + well.getWellID();
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		textLabel = sample.textLabel;
		audit = temp;
	}
	
	/**
	 * Returns false without writing when the type, the depths to the millimetre and the label are
	 * unchanged. Otherwise the row is updated only when connected, while the in-memory fields
	 * change in both cases. setDepth receives 'M' because builder depths are already in metres,
	 * and it applies the top-above-base and 99999 limits.
	 */
	boolean update(Builder builder) throws SQLException, SBException {
		builder.validate();
		if (isEquivalent(builder) 
				&& ((builder.textLabel == null && textLabel == null) || builder.textLabel.equals(textLabel))) {
			return false;
		}
		Audit temp = new Audit(audit);
		if (sbdb.isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				String sql = "UPDATE " + sbdb.DBTableName("samples") + 
						" SET top_depth=" + builder.depth.top +
						",base_depth=" + builder.depth.base + 
						",type='" + builder.type.name() + "',label='" + escapeSql(builder.textLabel) + "'," +  
						temp.sqlUpdate(sbdb, stmt, false) +
						" WHERE samp_id=" + sampID +
						" AND well_id=" + wellID;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}
		setDepth(builder.depth.top, builder.depth.base, 'M');
		type = builder.type;
		textLabel = builder.textLabel;
		audit = temp;
		return true;
	}
	
	@Override
	public String getLabel() {
		if (textLabel != null && textLabel.length() > 0) {
			return textLabel;
		}
		return "";
	}
	
	public Date getModified() {
		return audit.modified;
	}
	
	/**
	 * With no database, the base-first rule applies.
	 */
	public double getDepth() {
		return depth.getDepth(sbdb != null ? sbdb.useSampleTops() : false);
	}
	/**
	 * Converts from the metre value; unlike getTopDepth(char), it passes no section type.
	 */
	public double getDepth(char units) {
		return DepthUtils.convFromM(getDepth(), units);
	}

	
	/**
	 * A range needs both depths and a gap above SMALL, so 1200.0 to 1200.002 counts as a single
	 * depth.
	 */
	public boolean hasDepthRange() {
		if (depth == null) {
			return false;
		}
		return (depth.top != null && depth.base != null 
				&& Math.abs(depth.top - depth.base) > SMALL);
	}
	
	/**
	 * Replaces both depths with a single converted value on the chosen side. When useSectionType
	 * is false, the conversion uses 'W' instead of this sample's section type.
	 */
	public void setDepth(double d, char units, boolean useSampleTops, boolean useSectionType) {
		if (useSampleTops) {
			depth = new SampleDepth(
					DepthUtils.convToM(d, units, useSectionType ? sectionType.charType : 'W'), null);
		} else {
			depth = new SampleDepth(
					null, DepthUtils.convToM(d, units, useSectionType ? sectionType.charType : 'W'));
		}
	}
	
	public boolean hasTopDepth() {
		if (depth == null) {
			return false;
		}
		return (depth.top != null);
	}

	public boolean hasBaseDepth() {
		if (depth == null) {
			return false;
		}
		return (depth.base != null);
	}

	/**
	 * Throws when the depth object is missing but returns 0 for a missing top, so callers need
	 * hasTopDepth to tell 0 from absent.
	 */
	public double getTopDepth(char units) throws SBException {
		if (depth == null) 
			throw new SBException("Null depth requested for sample, ID no: " + sampID);
		if (depth.top == null) 
			return 0d;
		return DepthUtils.convFromM(depth.top, units, sectionType.charType);
	}
	
	public double getBaseDepth(char units) throws SBException {
		if (depth == null) 
			throw new SBException("Null depth requested for sample, ID no: " + sampID);
		if (depth.base == null)
			return 0d;
		return DepthUtils.convFromM(depth.base, units, sectionType.charType);
	}

	@Override
	public Double getTopDepth() {
		if (depth == null) 
			throw new IllegalStateException("Null depth requested for sample, ID: " + sampID);
		return depth.top;
	}
	
	@Override
	public Double getBaseDepth() {
		if (depth == null) 
			throw new IllegalStateException("Null depth requested for sample, ID: " + sampID);
		return depth.base;
	}
	
	@Override
	public boolean hasDepth() {
		if (depth == null) 
			return false;
		return true;
	}
	
	/**
	 * Stores the converted base, then checks its order against an existing top: a well requires
	 * the top not to exceed the base, and an outcrop requires the base not to exceed the top. The
	 * checks run after assignment, so a failing call leaves the new base in place. Only an upper
	 * bound of 99999 m is enforced here.
	 */
	public void setBaseDepth(double d, char units) throws SBException {
		if (depth == null) {
			depth = new SampleDepth(null, DepthUtils.convToM(d, units, sectionType.charType));
		} else {
			depth.base = DepthUtils.convToM(d, units, sectionType.charType);
		}
		if (depth.top != null) {
			switch (sectionType) {
			case WELL:
				if (depth.top > depth.base)
					throw new SBException("Top depth larger than base depth: " + 
							DepthUtils.convFromM(depth.top, units) + " - " + DepthUtils.convFromM(depth.base, units));
				break;
			case OUTCROP:
				if (depth.base > depth.top)
					throw new SBException("Base depth larger than top depth: " + 
							DepthUtils.convFromM(depth.top, units) + " - " + DepthUtils.convFromM(depth.base, units));
				break;
			default:
				break;
			}
		}
		if (depth.base > 99999d)
			throw new SBException("Base depth set to unreasonably high value: " +
					DepthUtils.convFromM(depth.base, units));
	}
	void clearDepths() {
		depth = null;
	}
	
	/**
	 * Mirrors setBaseDepth and also rejects values below -99999 m. The same ordering rules apply
	 * and are checked after the value is stored.
	 */
	public final void setTopDepth(double d, char units) throws SBException {
		if (depth == null) {
			depth = new SampleDepth(DepthUtils.convToM(d, units, sectionType.charType), null);
		} else {
			depth.top = DepthUtils.convToM(d, units, sectionType.charType);
		}
		if (depth.base != null) {
			switch (sectionType) {
			case WELL:
				if (depth.top > depth.base)
					throw new SBException("Top depth larger than base depth");
				break;
			case OUTCROP:
				if (depth.base > depth.top)
					throw new SBException("Base depth larger than top depth");
				break;
			default:
				break;
			}
		}
		
		if (depth.top > 99999d || depth.top < -99999d)
			throw new SBException("Top depth set to unreasonably high value");
	}
	
	/**
	 * Validates in the given units before converting: the top must not exceed the base, and
	 * neither may exceed 99999. No section type rule applies here, and both old depths are
	 * replaced. Example: top 1200 with base 1190 throws.
	 */
	public void setDepth(Double top, Double base, char units) throws SBException {
		if (top != null && base != null && top > base) {
			throw new SBException("Top depth larger than base depth in sample: " + top + " - " + base);
		}
		if (top != null && top > 99999d || base != null && base > 99999d) {
			throw new SBException("Top or base depth unreasonably high value in sample: " + top + " - " + base);
		}
		depth = new SampleDepth(top == null ? null : DepthUtils.convToM(top, units), 
				base == null ? null : DepthUtils.convToM(base, units));
	}
	
	/**
	 * Orders by base first, then by top, and a missing depth object on either side yields 1.
	 * Because compareTop ignores missing tops, a sample with only a base compares equal to a range
	 * sample with the same base.
	 */
	int compareDepth(Sample s) {
		if (depth == null || s.depth == null) {
			return 1;
		}
		int compareBase = depth.compareBase(s.depth.base);
		if (compareBase == 0) {
			return depth.compareTop(s.depth.top);
		}
		return compareBase;
	}

	/**
	 * Returns true when the bases match within SMALL, with both null counting as a match, and the
	 * tops match, with a null on either side counting as a match. Example: a stored 1200/1210
	 * against null/1210.001 is true.
	 */
	boolean compareDepth(Double topDepth, Double baseDepth) throws SBException {
		if (depth == null) {
			throw new SBException("Attempt to compare null sample depth for sample: " + this);
		}
		if (topDepth == null && baseDepth == null) {
			throw new SBException("Attempt to compare top & base sample depths with sample: " + this);
		}
		return depth.compareBase(baseDepth) == 0 && depth.compareTop(topDepth) == 0;
	}

	/**
	 * Parses strings such as '1200-1210 m SWC3', splitting tokens on spaces and hyphens. A first
	 * pass only looks for unit tokens. The second pass gives the first numeric token to the top,
	 * the second to the base and later ones to the label; the first word goes to the type and
	 * later words to the label. A lone number is stored as the top depth.
	 */
	static Builder parseDepthTypeLabelString(String buff, char units, boolean decideUnits, boolean useSampleTops,
			WellHeader.SectionType sectionType, SampleType defaultSampleType) 
			throws SBException, NumberFormatException {
		Builder builder = new Builder();
		StringTokenizer tok = new StringTokenizer(buff, " -");
		boolean hasTopDepth = false;
		boolean hasBaseDepth = false;
		boolean hasType = false;
		boolean hasUnits = false;
		// first pass: look for explicit unit tokens
		while (tok.hasMoreTokens()) {
			String strg = tok.nextToken();
			if (strg.equalsIgnoreCase("m")) {
				units = 'M';
				hasUnits = true;
			} else if (strg.equalsIgnoreCase("f") || strg.equalsIgnoreCase("ft")) {
				units = 'F';
				hasUnits = true;
			}
		}
		// Without an explicit unit token, any m or M anywhere in the text, even inside a word,
		// selects metres. Any f, F or apostrophe then selects feet, and because the later checks
		// win, a string holding both letters ends up in feet.
		if (!hasUnits && decideUnits) {
			if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
				units = 'M';
			}
			if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
				units = 'F';
			}
			if (buff.indexOf('\'') >= 0) {
				units = 'F';
			}
		}
		tok = new StringTokenizer(buff, " -");
		while (tok.hasMoreTokens()) {
			String strg = tok.nextToken();
			// Only the first unit token is skipped, since the flag is cleared on it; a second unit
			// token is handled like any other word.
			if (hasUnits && (strg.equalsIgnoreCase("m") || strg.equalsIgnoreCase("f") || strg.equalsIgnoreCase("ft"))) {
				hasUnits = false;
				continue;
			}
			// Depth tokens may carry units or commas, which stripUnitsFromDepth removes before
			// parsing. Conversion to metres uses the units chosen above and the section type.
			if (Character.isDigit(strg.charAt(0))) {
				if (!hasTopDepth) {
					builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(strg)), units, 
							sectionType.charType));
					hasTopDepth = true;
					continue;
				}
				if (!hasBaseDepth) {
					builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(strg)), units, 
							sectionType.charType));
					hasBaseDepth = true;
					continue;
				}
				// A third numeric token replaces the label through label(), which trims it, unless
				// the token is the word SAMPLE.
				if (!strg.toUpperCase().trim().equals("SAMPLE")) {
					builder.label(strg);
				}
				if (hasTopDepth) {
					hasBaseDepth = true;
				}
				continue;
			}
			// Once a top is set, any word closes the depth part, so numbers after it go to the
			// label.
			if (hasTopDepth) {
				hasBaseDepth = true;
			}
			// Only the first word is tried as a type. When it is not recognised, it is appended to
			// the label and the default type is used.
			if (!hasType) {
				parseType(strg, builder);
				if (builder.type == null) {
					builder.textLabel = builder.textLabel + strg;
					builder.type(defaultSampleType);
				}
				hasType = true;
				continue;
			}
			// Later words are appended with no separator, so 'core top' becomes 'coretop'.
			if (!strg.toUpperCase().trim().equals("SAMPLE")) {
				builder.textLabel = builder.textLabel + strg;
			}
		}
		// Ensures the builder always leaves with a type, even for a string with no words.
		if (builder.type == null) {
			builder.type(defaultSampleType);
		}
		return builder;
	}
	
	/**
	 * For words starting with SWC or SC, the remainder is appended to the label, so 'SWC12' adds
	 * '12'. The assertions expect either prefix to parse as SC.
	 */
	private static void parseType(String buff, Builder builder) {
		builder.type(SampleType.parseType(buff));
		if (buff.startsWith("SWC")) {
			builder.label(builder.textLabel + buff.substring(3));
			assert builder.type == SampleType.SC;
		} else if (buff.startsWith("SC")) {
			builder.label(builder.textLabel + buff.substring(2));
			assert builder.type == SampleType.SC;
		}
	}
	
	public String getDonorSampleType() {
		return donorSampleType;
	}
	
	/**
	 * Parses depth-only strings. A single token becomes the top or the base depending on
	 * useSampleTops; otherwise the first two tokens become top and base. An empty string reaches
	 * the two-token branch, where nextToken throws NoSuchElementException. Example: '1200-1210ft'
	 * with decideUnits selects feet and parses 1200 and 1210.
	 */
	static Builder parseDepthString(String buff, char units, boolean decideUnits, boolean useSampleTops) 
			throws SBException, NumberFormatException {
		if (decideUnits) {
			buff = buff.trim();
			if (buff.indexOf('m') >= 0 || buff.indexOf('M') >= 0) {
				units = 'M';
			}
			if (buff.indexOf('f') >= 0 || buff.indexOf('F') >= 0) {
				units = 'F';
			}
			if (buff.indexOf('\'') >= 0) {
				units = 'F';
			}
		}
		Builder builder = new Builder();
		StringTokenizer tok = new StringTokenizer(buff, " -");
		if (tok.countTokens() == 1) {
			String depthString = tok.nextToken();
			if (useSampleTops) {
				builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(depthString)), units));
			} else {
				builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(depthString)), units));
			}
		} else {
			String topDepthString = tok.nextToken();
			String baseDepthString = tok.nextToken();
			// If the top parses but the base does not, the top stays set and the base stays unset.
			try {
				builder.topDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(topDepthString)), units));
				builder.baseDepth(DepthUtils.convToM(Double.parseDouble(stripUnitsFromDepth(baseDepthString)), units));
			} catch (NumberFormatException e) {
				// leave unparseable depths unset
			}
		}
		return builder;
	}
	
	/**
	 * Strips unit suffixes and thousands separators from a depth string, truncating at the
	 * first character that is not part of a number.
	 */
	public static String stripUnitsFromDepth(String buff) {
		// Unit letters are cut only when they are not the first character. The loop then truncates
		// at the first other character, printing a warning, and deletes commas. Example:
		// '1,234.5m' becomes '1234.5', and '12a4' becomes '12' with a warning.
		buff = buff.trim();
		buff = buff.toLowerCase();
		if (buff.indexOf('m') > 0) {
			buff = buff.substring(0, buff.indexOf('m'));
		}
		if (buff.indexOf('f') > 0) {
			buff = buff.substring(0, buff.indexOf('f'));
		}
		if (buff.indexOf('\'') > 0) {
			buff = buff.substring(0, buff.indexOf('\''));
		}
		for (int i = 0; i < buff.length(); i++) {
			char ch = buff.charAt(i);
			if (!Character.isDigit(ch) && ch != '.' && ch != ',') {
				System.out.println("Warning: truncating string: " + buff);
				buff = buff.substring(0, i);
			} else if (ch == ',') {
				if (buff.length() > i + 1) {
					buff = buff.substring(0, i) + buff.substring(i + 1);
				} else {
					buff = buff.substring(0, i);
				}
			}
		}
		return buff;
	}
	
	/**
	 * Turns a workspace sample into a builder for the database side, rebuilding the audit against
	 * the target database. The source sample must have a non-null depth object.
	 */
	static Builder copyToDatabase(SBdb db, Sample wsSample) 
			throws SQLException, SBException {
		if (wsSample.sbdb.isConnected()) {
			throw new IllegalArgumentException("Illegal attempt to copy database sample");
		}
		Sample.Builder builder = new Builder()
		.type(wsSample.type)
		.label(wsSample.textLabel)
		.topDepth(wsSample.depth.top)
		.baseDepth(wsSample.depth.base);
		builder.audit(new Audit(db, wsSample.sbdb, wsSample.audit));
		return builder;
	}
	
	/**
	 * Works in the reverse direction. fillWorkspace runs on the source audit before the audit copy
	 * is built for the workspace.
	 */
	static Builder copyToWorkspace(SBdb ws, Sample dbSample) 
			throws SQLException, SBException {
		if (!dbSample.sbdb.isConnected()) {
			throw new IllegalArgumentException("Illegal attempt to copy workspace sample");
		}
		Sample.Builder builder = new Builder();
		builder.type(dbSample.type)
		.label(dbSample.textLabel)
		.topDepth(dbSample.depth.top)
		.baseDepth(dbSample.depth.base);
		dbSample.audit.fillWorkspace(dbSample.sbdb, ws);
		builder.audit(new Audit(ws, dbSample.sbdb, dbSample.audit));
		return builder;
	}

	
	/**
	 * Reads one DEX sample section in two passes over its label/value lines. The first pass
	 * gathers sample-level keys into a builder, an age and lithology units, then finds or adds the
	 * sample in the well. The second pass walks the analysis keys: each DISCIPLINE line closes the
	 * analysis before it, and each SPECIES= line closes the taxon before it. The last taxon and
	 * analysis are closed after the loop.
	 */
	static Sample parseSample(SBdb db, Lithdesc lithdesc, DEXFile.DEXsection section, char sectionType, 
			Well well, Set dataTypes, int [] wellAbn, 
			boolean setWellHeaderUnits, HashMap<Integer, Sample> dups) 
			throws SBException, SQLException {
		
		Builder builder = new Builder();
		char displayUnits = 'M';
		int sampID = 0;
		String donorAnalyst = null;

		SampleAge age = null;
		List<SampleLithologyUnit> liths = new LinkedList<SampleLithologyUnit>();
		Audit audit = new Audit();
		
		char discID = 0;
		int lithCode = 0;
		int lithPercent = 0;
		
		String analyst = null;
		String picker = null;
		String source = null;
		String notes = null;
		Date smpdtlModified = null;
		String smpdtlModifier = null;
		float coarse = 0f;
		float medium = 0f;
		float fine = 0f;
		float weight = 0f;
		Smpdtl.AnalysisType analysisType = Smpdtl.AnalysisType.ANALYSED;
		
		String taxonDonorString = null;
		int counts = 0;
		int fssCoarse = 0;
		int fssFine = 0;
		boolean reworked = false;
		boolean caved = false;
		boolean marker = false;
		char identType = 'P';
		char form = 'C';
		char growth = 'A';
		String preservation = null;
		String comment = null;
		String colour = null;
		String subjAbund = null;
		String speciesType = null;
		LinkedList<TaxonOcc.Builder> occs = new LinkedList<TaxonOcc.Builder>();
		
		int specID = 0;
		String label;
		String value;
		char sepChar;
		
		// first pass: sample level properties
		for (int i = 0; i < section.label.size(); i++) {
			label = ((String) section.label.get(i)).toUpperCase();
			value = (String) section.value.get(i);
			sepChar = (Character) section.sepChar.get(i);
			
		    // Depths parse through DepthUtils with the outcrop flag. The units found in the value
		    // may also replace the well's units when the caller allows it.
		    if (label.equalsIgnoreCase("TOP DEPTH")) {
				builder.topDepth(DepthUtils.parseDepthString(value, sectionType == 'O'));
				displayUnits = DepthUnits.parseDepthUnitsFromString(value).getChar();
				if (well.getWellUnits() != displayUnits && displayUnits > 0) {
					if (setWellHeaderUnits) {
						well.getHeader().setWellUnits(displayUnits);
					}
				}
			} else if (label.equalsIgnoreCase("BASE DEPTH")) {
				builder.baseDepth(DepthUtils.parseDepthString(value, sectionType == 'O'));
				displayUnits = DepthUnits.parseDepthUnitsFromString(value).getChar();
				if (well.getWellUnits() != displayUnits && displayUnits > 0) {
					if (setWellHeaderUnits) {
						well.getHeader().setWellUnits(displayUnits);
					}
				}
			} else if (label.equalsIgnoreCase("TYPE")) {
				builder.type(SampleType.parseType(value));		
			} else if (label.equalsIgnoreCase("SAMPLE ID")) {
				sampID = Integer.parseInt(value);
				System.out.println("Parsing sample, ID=" + sampID);
			} else if (label.equalsIgnoreCase("ANALYST") && sepChar == '=') {
				// The '=' separator marks the sample-level analyst, as opposed to the per-analysis
				// 'Analyst:' read in the second pass. An unknown name is added as a user.
				donorAnalyst = value;
				if (db.getUser(donorAnalyst) == null) {
					db.getAddUserID(donorAnalyst);
				}
			} else if (!label.equalsIgnoreCase("GRID X") &&
					   !label.equalsIgnoreCase("GRID Y")) {
				if (label.equalsIgnoreCase("LABEL")) {
					builder.label(value);
				} else if (label.equalsIgnoreCase("AGE")) {
					// An AGE line always starts a fresh age object, so error, ratio or
					// below-unconformity values read before it are dropped, while those read after
					// it are kept.
					age = new SampleAge();
					age.age = Double.parseDouble(value);										
				} else if (label.equalsIgnoreCase("AGE BELOW UNCONFORMITY")) {
					if (age == null) {
						age = new SampleAge();
					}
					age.ageBelow = Double.parseDouble(value);
				} else if (label.equalsIgnoreCase("AGE ERROR PLUS")) {
					if (age == null) {
						age = new SampleAge();
					}
					age.ageErrorPlus = Float.parseFloat(value);
				} else if (label.equalsIgnoreCase("AGE ERROR MINUS")) {
					if (age == null) {
						age = new SampleAge();
					}
					age.ageErrorMinus = Float.parseFloat(value);
				} else if (label.equalsIgnoreCase("RATIO")) {
					if (age == null) {
						age = new SampleAge();
					}
					age.ratio = Double.parseDouble(value);
				} else if (label.equalsIgnoreCase("LITHOLOGY CODE")) {
					// A lithology code is recorded only when the next code arrives or the pass
					// ends, using the last percent read. Example: code 10, percent 60, code 20,
					// percent 40 stores 10 at 60 when code 20 arrives and 20 at 40 after the loop.
					// Data type 22 is added for each.
					if (lithCode != 0) {
						addSampleLithComponent(lithdesc, liths, lithCode, lithPercent);
						dataTypes.add(22);
					}
					lithCode = Integer.parseInt(value);
				} else if (label.equalsIgnoreCase("LITHOLOGY PERCENT")) {
					lithPercent = Integer.parseInt(value);
				} else if (label.equalsIgnoreCase("CREATED")) {
					// Unparseable audit dates are skipped, leaving the field null.
					try {
						audit.created = SB.df.parse(value);
					} catch (ParseException e) {
						// ignore unparseable audit date
					}
				} else if (label.equalsIgnoreCase("MODIFIED") && sepChar == '=') {
					try {
						audit.modified = SB.df.parse(value);
					} catch (ParseException e) {
						// ignore unparseable audit date
					}
				}
			}
		    
		}
		if (lithCode != 0) {
			addSampleLithComponent(lithdesc, liths, lithCode, lithPercent);
			dataTypes.add(22);
		}
		// An ID is mandatory because the sample is added to the well under that exact ID.
		if (sampID <= 0) {
			throw new SBException("Sample from DEX file has no ID");
		}
		builder.audit(audit);
		// An existing equivalent sample with the same ID is reused as it is. One with a different
		// ID triggers a second add under the file's ID; if that clashes, the clashing sample is
		// used and recorded in dups under the file's ID.
		Sample sample = well.getSample(builder);
		if (sample == null) {
			try {
				sample = well.addSample(builder, sampID, null);
			} catch (SBPermissionException pe) {
				throw new IllegalStateException("Unexpected permission exception in workspace", pe);
			}
		} else if (sample.getSampID() != sampID){
			System.out.println("WARNING: potential sample duplicates (ID " + sampID + ")");
			try {
				sample = well.addSample(builder, sampID, null);
				if (sample == null) {
					throw new SBException("Can't add sample: " + sampID);
				}
			} catch (SBPermissionException pe) {
				throw new IllegalStateException("Unexpected permission exception in workspace", pe);
			} catch (SampleInsertException se) {
				sample = se.clash;
				dups.put(sampID, sample);
			}
		}
		// The age is stored under key 0 even when it is null, which happens when the section had
		// no age keys.
		sample.ages.put(0, age);
		for (SampleLithologyUnit u : liths) {
			sample.sampleLithology.add(u);
		}
		
		sample.donorAnalyst = donorAnalyst;
		sample.displayUnits = displayUnits;
		// Marks the sample as not yet written to the database.
		sample.status = NOTSTORED;
		
		// second pass: analyses and their taxon occurrences
		for (int i = 0; i < section.label.size(); i++) {
			label = ((String) section.label.get(i)).toUpperCase();
			value = (String) section.value.get(i);
			sepChar = (Character) section.sepChar.get(i);
			if (label.equalsIgnoreCase("DISCIPLINE")) {
				// A new DISCIPLINE line first stores the analysis collected for the previous
				// discipline.
				if (discID != 0) {
					// store the previous discipline's analysis
					try {
						// Without an 'Analyst:' line, the current user's abbreviation is used.
						if (analyst == null) {
							analyst = db.getUser().getAbr();
						}
						AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
						// The analysis audit copies the sample audit unless both a modifier and a
						// modified date were read. In that case, creator and modifier both become
						// that user, with that date.
						Audit smpdtlAudit = new Audit(audit);
						if (smpdtlModifier != null && smpdtlModified != null) {
							smpdtlAudit = new Audit(db.getAddUserID(smpdtlModifier), smpdtlModified, 
									db.getAddUserID(smpdtlModifier), smpdtlModified);
						}
						Smpdtl smpdtl = new Smpdtl(db, sample, header, picker, source, notes, 0, 0, 0, weight, coarse, medium, fine, 
								smpdtlAudit, analysisType);
						sample.insert(smpdtl);
						dataTypes.add(SBdb.did2dtype(discID));

						// The pending taxon belongs to this analysis, so it is flushed into occs
						// before the occurrences are inserted. When no taxon matches specID, the
						// lookup by donor name is called before the ID lookup is repeated.
						if (taxonDonorString != null) {
							if (db.getTaxon(specID) == null) {
								db.getTaxon(taxonDonorString, specID, true);
							}
							TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked, 
									identType == '?', db.getAddSpecType(form, growth, speciesType));
							tbuilder.caved(caved)
							.marker(marker)
							.count(fssCoarse, counts, fssFine)
							.subjAbund(subjAbund);
							tbuilder.preservation(preservation);
							tbuilder.colour(colour);
							tbuilder.comment(comment);
							occs.add(tbuilder);
							
							counts = 0;
							fssCoarse = 0;
							fssFine = 0;
							reworked = false;
							caved = false;
							marker = false;
							identType = 'P';
							form = 'C';
							growth = 'A';
							preservation = null;
							comment = null;
							colour = null;
							subjAbund = null;
							speciesType = null;
							weight = 0;
						}
						// Any occurrence with a subjective abundance makes the header take an
						// abundance scheme. It uses the well's scheme for this discipline, or the
						// first positive scheme of any discipline when that one is 0; nothing is
						// set when all are 0.
						boolean hasSemiQuant = false;
						for (TaxonOcc.Builder occ : occs) {
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
								hasSemiQuant = true; 
							}
							smpdtl.insertOccurrence(occ, well.getWellID(), false);
						}
						if (hasSemiQuant) {
							int abnSchID = wellAbn[SBdb.did2i(discID)];
							if (abnSchID == 0) {
								for (int aID : wellAbn) {
									if (aID > 0) {
										abnSchID = aID;
										break;
									}
								}
							}
							if (abnSchID > 0) {
								header.setAbnScheme(abnSchID);
							}
						}
						// Occurrences and the pending taxon are cleared for the next discipline.
						// Picker, source, notes, fractions, analyst and modifier are not reset, so
						// a later discipline keeps them unless its own lines set them again.
						occs = new LinkedList<TaxonOcc.Builder>();
						taxonDonorString = null;
					} catch (Exception ex) {
				    	// Any failure is printed and parsing carries on with the next line, so one
				    	// bad analysis does not stop the sample.
				    	ex.printStackTrace();
				    }
				}
				// Only the first character of the value is used as the discipline ID.
				discID = value.charAt(0);
			} else if (label.equalsIgnoreCase("MODIFIED") && sepChar == ':') {
				// Per-analysis audit keys use ':' as their separator, unlike the sample-level
				// 'Modified =' read in the first pass.
				try {
					smpdtlModified = SB.df.parse(value);
				} catch (ParseException e) {
					// ignore unparseable audit date
				}
			} else if (label.equalsIgnoreCase("MODIFIER") && sepChar == ':') {
				smpdtlModifier = value;
			} else if (label.equalsIgnoreCase("ANALYST") && sepChar == ':') {
				analyst = value;
			} else if (label.equalsIgnoreCase("PICKER")) {
				picker = value;
			} else if (label.equalsIgnoreCase("SOURCE")) {
				source = value;
			} else if (label.equalsIgnoreCase("NOTES")) {
				notes = value;
			} else if (label.equalsIgnoreCase("COARSE FRACTION")) {
				coarse = Float.parseFloat(value);
			} else if (label.equalsIgnoreCase("MEDIUM FRACTION")) {
				medium = Float.parseFloat(value);
			} else if (label.equalsIgnoreCase("FINE FRACTION")) {
				fine = Float.parseFloat(value);
			} else if (label.equalsIgnoreCase("WEIGHT")) {
				weight = Float.parseFloat(value);
			} else if (label.equalsIgnoreCase("ANALYSIS")) {
				// Only 'Barren' changes the type, and the next SPECIES= flush sets it back to
				// ANALYSED.
				if (value.equalsIgnoreCase("Barren")) {
					analysisType = Smpdtl.AnalysisType.BARREN;
				}
			} else if (label.equalsIgnoreCase("SPECIES") && sepChar == '=') {
				// Starting a new species closes the previous one with the flags and counts read
				// since its own SPECIES= line, then resets them to their defaults.
				if (taxonDonorString != null) {
					if (db.getTaxon(specID) == null) {
						db.getTaxon(taxonDonorString, specID, true);
					}
					TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked, 
							identType == '?', db.getAddSpecType(form, growth, speciesType));
					tbuilder.caved(caved)
					.marker(marker)
					.count(fssCoarse, counts, fssFine)
					.subjAbund(subjAbund);
					tbuilder.preservation(preservation);
					tbuilder.colour(colour);
					tbuilder.comment(comment);
					occs.add(tbuilder);
					
					counts = 0;
					fssCoarse = 0;
					fssFine = 0;
					reworked = false;
					caved = false;
					marker = false;
					identType = 'P';
					form = 'C';
					growth = 'A';
					preservation = null;
					comment = null;
					colour = null;
					subjAbund = null;
					speciesType = null;
					analysisType = Smpdtl.AnalysisType.ANALYSED;
				}
				taxonDonorString = value;				
			} else if (label.equalsIgnoreCase("SPECIES ID")) {
				specID = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("SPECIES COUNT")) {
				counts = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("SPECIES COUNT COARSE")) {
				fssCoarse = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("SPECIES COUNT FINE")) {
				fssFine = Integer.parseInt(value);
			} else if (label.equalsIgnoreCase("QUALIFIER")) {
				// Only the first character matters here: R marks reworked and ? marks an uncertain
				// identification.
				if (value.charAt(0) == 'R') {
					reworked = true;
				}
				if (value.charAt(0) == '?') {
					identType = '?';
				}
			} else if (label.equalsIgnoreCase("FLAG")) {
				// C marks caved and M marks a marker.
				if (value.charAt(0) == 'C') {
					caved = true;
				}
				if (value.charAt(0) == 'M') {
					marker = true;
				}
			} else if (label.equalsIgnoreCase("FORM")) {
				form = value.charAt(0);
			} else if (label.equalsIgnoreCase("GROWTH STAGE")) {
				growth = value.charAt(0);
			} else if (label.equalsIgnoreCase("SPECIES TYPE")) {
				speciesType = value;
			} else if (label.equalsIgnoreCase("PRESERVATION")) {
				preservation = value;
			} else if (label.equalsIgnoreCase("SP COMMENT")) {
				comment = value;
			} else if (label.equalsIgnoreCase("COLOUR")) {
				colour = value;
			} else if (label.equalsIgnoreCase("ABUNDANCE")) {
				subjAbund = value;
			}
		}
		// After the loop, the last pending taxon is flushed and the last analysis is stored as
		// inside the loop. The one difference is that the abundance scheme comes straight from the
		// discipline's entry, without falling back to another discipline.
		if (taxonDonorString != null) {
			if (db.getTaxon(specID) == null) {
				db.getTaxon(taxonDonorString, specID, true);
			}
			TaxonOcc.Builder tbuilder = new TaxonOcc.Builder(db, db.getTaxon(specID), reworked, 
					identType == '?', db.getAddSpecType(form, growth, speciesType));
			tbuilder.caved(caved)
			.marker(marker)
			.count(fssCoarse, counts, fssFine)
			.subjAbund(subjAbund);
			tbuilder.preservation(preservation);
			tbuilder.colour(colour);
			tbuilder.comment(comment);
			occs.add(tbuilder);
		}
		if (discID != 0) {
			try {
				if (analyst == null) {
					analyst = db.getUser().getAbr();
				}
				AnalystHeader header = well.getAnalystHeader(analyst, discID, 1, true);
				Audit smpdtlAudit = new Audit(audit);
				if (smpdtlModifier != null && smpdtlModified != null) {
					smpdtlAudit = new Audit(db.getAddUserID(smpdtlModifier), smpdtlModified, 
							db.getAddUserID(smpdtlModifier), smpdtlModified);
				}
				Smpdtl smpdtl = new Smpdtl(db, sample, header, picker, source, notes, 0, 0, 0, weight, coarse, medium, fine, 
						smpdtlAudit, analysisType);
				sample.insert(smpdtl);
				dataTypes.add(SBdb.did2dtype(discID));

				boolean hasSemiQuant = false;
				for (TaxonOcc.Builder occ : occs) {
					if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0) {
						hasSemiQuant = true; 
					}
					smpdtl.insertOccurrence(occ, well.getWellID(), false);
				}
				if (hasSemiQuant) {
					header.setAbnScheme(wellAbn[SBdb.did2i(discID)]);
				}
			} catch (Exception ex) {
		    	ex.printStackTrace();
		    }
		}
		
		return sample;
	}

	/*
	 * Scan through sampleLithology unit and add new unit or append existing
	 */
	private static void addSampleLithComponent(Lithdesc lithdesc, List<SampleLithologyUnit> liths,
			int lithCode, int lithPercent) throws SBException {
		// Units with the same lithology description are merged by adding their percents, so code
		// 10 at 30 and code 10 at 20 give one unit at 50.
		boolean lithAlreadyExists = false;
		for (SampleLithologyUnit unit : liths) {
			if (unit.getDescription().equals(lithdesc.getLithology(lithCode))) {
				unit.setPercent(unit.getPercent() + lithPercent);
				lithAlreadyExists = true;
				break;
			}
		}
		if (!lithAlreadyExists) {
			SampleLithologyUnit lith = new SampleLithologyUnit(lithdesc.getLithology(lithCode), lithPercent);
			liths.add(lith);
		}
	}
	
	/**
	 * Lazily creates the age for any interpretation, in the same way getDefaultSampleAge does for
	 * key 0.
	 */
	private SampleAge getAddAge(int interpID) {
		SampleAge age = ages.get(interpID);
		if (age == null) {
			age = new SampleAge();
			ages.put(interpID, age);
		}
		return age;
	}
	
	/**
	 * Clears the current lithology and adds a new unit built from each of the given units.
	 */
	public void copyLithology(SampleLithology rhs) {
        sampleLithology.getLithology().clear();
        for (SampleLithologyUnit lith : rhs.getLithology()) {
        	sampleLithology.add(new SampleLithologyUnit(lith));
        }	
	}
	
	@Deprecated
	public List<Smpdtl> getAnalyses() {
		return analyses;
	}
	/**
	 * Returns a new list, so callers can iterate while analyses are added or removed; the Smpdtl
	 * objects themselves are shared.
	 */
	public List<Smpdtl> getAnalysesCopy() {
		return new LinkedList<>(analyses);
	}

	/**
	 * Builds an unstored sample with ID 0 and well 0. setDepth runs first and throws when the top
	 * exceeds the base. One placeholder analysis, with a null header and fixed text, is always
	 * added.
	 */
	public Sample(SBdb SB, char sectionType, Double topDepth, Double baseDepth, SampleType sampleType, 
			String label, SampleLithologyUnit... lithology) throws SBException {
		sbdb = SB;
		this.sectionType = WellHeader.SectionType.getSectionType(sectionType);
		setDepth(topDepth, baseDepth, 'M');
		type = sampleType;
		textLabel = label;
		sampleLithology = new SampleLithology();
		sampID = 0;
		wellID = 0;
		if (lithology != null) {
			for (SampleLithologyUnit lu : lithology) {
				sampleLithology.add(lu);
			}
		}

		analyses.add(new Smpdtl(SB, this, null, "PICK", "SOURCE", "Notes", 0, 0, 0, 0, 0, 0, 0f, null, Smpdtl.AnalysisType.ANALYSED));
	}
	
	/**
	 * Reads one row. With a null sample, a new one is built through buildExisting. Otherwise the
	 * given instance, which must have the same ID, well and database, is refreshed in place, and
	 * its depth object must already exist. A missing row returns null when assertions are
	 * disabled.
	 */
	public static Sample load(SBdb sbdb, int wellID, int sampID, WellHeader.SectionType sectionType, Sample sample) 
			throws SQLException, SBException {
		if (sample != null) {
			if (sample.sampID != sampID || sample.wellID != wellID || sample.sbdb != sbdb) {
				throw new IllegalArgumentException("Illegal attempt to update sample");
			}
		}
		Builder builder = new Builder();
		String sql = "SELECT top_depth,base_depth,type,grid_x,grid_y,label," + Audit.sqlFieldString() + 
				" FROM " + sbdb.DBTableName("SAMPLES") + " WHERE well_id=" +wellID + " AND samp_id =" + sampID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (!rs.next()) {
				assert false;
				return null;
			}
			// The last argument is true only for SQLite databases, and a null column leaves that
			// side unset.
			BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
			BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth", sbdb.getDBType() == SBdb.DBType.SQLITE);
			if (topDepth != null) {
				builder.topDepth(topDepth.doubleValue());
			}
			if (baseDepth != null) {
				builder.baseDepth(baseDepth.doubleValue());
			}
			builder.type(SampleType.parseType(rs.getString("type")));
			builder.label(rs.getString("label"));
			builder.audit(new Audit(rs));
		}
		if (sample == null) {
			sample = builder.buildExisting(sbdb, wellID, sampID, sectionType);
		} else {
			sample.depth.top = builder.depth.top;
			sample.depth.base = builder.depth.base;
			sample.type = builder.type;
			sample.textLabel = builder.textLabel;
			sample.audit = builder.audit;
		}
		return sample;
	}

	/**
	 * Replaces the in-memory lithology with the rows stored for this sample, while unstored
	 * samples keep what they have. Descriptions are looked up through sbdb.getLithdesc().
	 */
	void loadLithology(int wellID, Lithdesc lith) throws SQLException, SBException {

		if (sampID <= 0) {
			// sample to be inserted - nothing to load from database
			return;
		}
		sampleLithology.getLithology().clear();
		String sql = "SELECT lith_id,percnt FROM " + sbdb.DBTableName("SBSLITH") + 
				" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int lithID = rs.getInt("lith_id");
				SampleLithologyUnit lithToAdd = new SampleLithologyUnit(sbdb, sbdb.getLithdesc().getLithology(lithID), rs.getInt("percnt"));
				sampleLithology.add(lithToAdd);
			}
		}
	}
	public Color getDbStatus() {
		return null;
	}
	public String dbStatusString() {
		return null;
	}

	
	/**
	 * Resolves UNKNOWN once: a non-zero ID means stored.
	 */
	public Color getStatus() {
		if (status == UNKNOWN) {
			if (sampID != 0) {
				status = STORED;
			} else {
				status = NOTSTORED;
			}
		}
		return status;
	}
	
	/**
	 * Loads the stored age for the given interpretation, unless imported age data is pending.
	 * @param wellID
	 * @param interpID 
	 * @throws SQLException
	 */
	void loadAges(int wellID, int interpID) throws SQLException {
		if (sampID == 0) {
			// sample to be inserted - nothing to load from database
			return;
		}
		if (hasImportedAgeData) {
			return;
		}
		// The old entry is removed before reading, so an interpretation with no stored data ends
		// up with no entry rather than an empty one.
		ages.remove(interpID);
		SampleAge age = new SampleAge(sbdb, sampID, wellID, interpID);
		if (age.hasData()) {
			ages.put(interpID, age);
		}
	}
	
	/**
	 * Adds taxa stored against specified arguments and accumulates against given hashtable. 
	 * @param taxa
	 * @param discID
	 * @param analyst
	 * @param analyNo
	 */
	void fillTaxa(HashMap<Integer, Taxon> taxa, char discID, int analyst, int analyNo) {
		// A zero discipline, analyst or analysis number matches everything, and each matching
		// analysis adds its taxa to the shared map.
		for (Smpdtl smpdtl : analyses) {
			if (discID == 0 || discID == smpdtl.getDiscID()) {
				if (analyst == 0 || smpdtl.getHeader().getAnalystUsrid() == analyst) {
					if (analyNo == 0 || smpdtl.getHeader().getAnalyNumber() == analyNo) {
						smpdtl.fillTaxonList(taxa);						
					}
				}
			}
		}
	}
	
	public boolean hasDisciplineData(char discID) {
		for (Smpdtl smpdtl : analyses) {
			if (smpdtl.getDiscID() == discID) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Threads the string through each matching analysis in list order, so each can replace the
	 * value returned by the one before. A null header matches all analyses.
	 */
	String hasSemiQuantData(AnalystHeader hdr, String origSemiQuant) {
		String semiQuant = origSemiQuant;
		for (Smpdtl smpdtl : analyses) {
			if (hdr == null || smpdtl.getHeader() == hdr) {

				semiQuant = smpdtl.hasSemiQuantData(semiQuant);
			}
		}
		return semiQuant;
	}
	
	/**
	 * Removes dependent rows before the sample row. Image set IDs are read from TAXONOCC before
	 * those occurrences are deleted, because the IDs go with the rows; the image sets are then
	 * deleted one by one. Unstored samples are skipped.
	 */
	void delete(int wellID) throws SQLException {
		if (sampID == 0) {
			return;
		}
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "DELETE FROM " + sbdb.DBTableName("SBSLITH") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("SBSSR") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "DELETE FROM " + sbdb.DBTableName("FAULTS") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE samp_id=" + 
					sampID + " AND well_id=" + wellID;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

			List<Integer> imgIDs = new LinkedList<Integer>();
			while (rs.next()) {
				imgIDs.add(rs.getInt("image_set_id"));
			}
			sql = "DELETE FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			for (Integer i : imgIDs) {
				ImageSet.deleteWithTypeCheck(sbdb, i, wellID);
			}
			
			sql = "DELETE FROM " + sbdb.DBTableName("SMPDTL") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	public int getWellID() {
		return wellID;
	}

	/**
	 * Builds a summary of stored data that refers to this sample, counting interval zones where it
	 * is either the top or the base. Example: 2 IGD rows and 1 event give '2 Intervals, 1 Event',
	 * after the final trim and comma strip remove the trailing separator.
	 */
	public String getIGDOccurrences(int wellID) throws SQLException {
		String strg = "";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String table = sbdb.DBTableName("IGD");
			String sql = "SELECT count(d1.top_id) AS n FROM " + table + " d1 WHERE (d1.top_id=" + sampID + 
					" OR d1.base_id=" + sampID + ") AND d1.well_id=" + wellID;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Interval" + (n > 1 ? "s, " : ", ");					
				}
			}
			table = sbdb.DBTableName("IGD_ENV");
			sql = "SELECT count(d1.top_id) AS n FROM " + table + " d1 WHERE (d1.top_id=" + sampID + 
					" OR d1.base_id=" + sampID + ") AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Env" + (n > 1 ? "s, " : ", ");						
				}
			}
			table = sbdb.DBTableName("BCMMNTS");
			sql = "SELECT count(d1.usamp_id) AS n FROM " + table + " d1 WHERE (d1.usamp_id=" + sampID + 
					" OR d1.lsamp_id=" + sampID + ")  AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Comment" + (n > 1 ? "s, " : ", ");						
				}
			}
			table = sbdb.DBTableName("EVENTS");
			sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1 WHERE d1.samp_id=" + sampID + 
					" AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Event" + (n > 1 ? "s, " : ", ");						
				}
			}
			table = sbdb.DBTableName("FAULTS");
			sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1 WHERE d1.samp_id=" + sampID + 
					" AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Fault" + (n > 1 ? "s, " : ", ");									
				}
			}
			table = sbdb.DBTableName("SBSLITH");
			sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1 WHERE d1.samp_id=" + sampID + 
					" AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Liths, ";									
				}
			}
			table = sbdb.DBTableName("SBSSR");
			sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1 WHERE d1.samp_id=" + sampID + 
					" AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Age, ";									
				}
			}
			table = sbdb.DBTableName("SQPICK");
			sql = "SELECT count(d1.samp_id) AS n FROM " + table + " d1 WHERE d1.samp_id=" + sampID + 
					" AND d1.well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n > 0) {
					strg += n + " Sequence Pick" + (n > 1 ? "s" : "");									
				}
			}
			strg = strg.trim();
			if (strg.endsWith(",")) {
				strg = strg.substring(0, strg.length() - 1);
			}
		}
		return strg;
	}

	/**
	 * Redirects all database references of this sample to the given sample ID and 
	 * deletes this sample's record.
	 * @param wellID
	 * @param newSampID
	 * @throws SQLException
	 */
	void replace(int wellID, int newSampID) throws SQLException {
		// Points every reference in the dependent tables at newSampID, then deletes this sample's
		// own row. The top and base of intervals, and the upper and lower ends of comments, are
		// updated separately. In-memory fields, including sampID, stay as they are.
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "UPDATE " + sbdb.DBTableName("SBSLITH") + " SET samp_id=" + newSampID + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "UPDATE " + sbdb.DBTableName("SBSSR") + " SET samp_id=" + newSampID + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "UPDATE " + sbdb.DBTableName("TAXONOCC") + " SET samp_id=" + newSampID + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "UPDATE " + sbdb.DBTableName("SMPDTL") + " SET samp_id=" + newSampID + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET samp_id=" + newSampID +
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));

			sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET top_id=" + newSampID + 
					" WHERE top_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET top_id=" + newSampID + 
					" WHERE top_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
	
			sql = "UPDATE " + sbdb.DBTableName("IGD") + " SET base_id=" + newSampID + 
					" WHERE base_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET base_id=" + newSampID + 
					" WHERE base_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
	
			sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET usamp_id=" + newSampID + 
					" WHERE usamp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			sql = "UPDATE " + sbdb.DBTableName("BCMMNTS") + " SET lsamp_id=" + newSampID + 
					" WHERE lsamp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
	
			sql = "DELETE FROM " + sbdb.DBTableName("SAMPLES") + " WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	/*
	 * Check database for existing IGD
	 */
	int hasIGDdataInDB(int wellID) throws SQLException, SBException {
		
		// Returns a data type code for the first kind of dependent data found, checking in a fixed
		// order: interval zones by top then by base, sequence picks, lithology, comments, events
		// and finally age rows. A result of 0 means none, and the order decides which code is
		// returned when a sample has several kinds.
		if (sampID == 0) {
			// no sample in database - can't have IGD data
			return 0;
		}
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {

			String sql = "SELECT igd_type FROM " + sbdb.DBTableName("IGD") + 
					" WHERE top_id=" + sampID + " AND well_id=" + wellID;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				// Interval rows report the type converted from their own igd_type column.
				return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
			}
			sql = "SELECT top_id FROM " + sbdb.DBTableName("IGD_ENV") + 
					" WHERE top_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return 15; // Env type
			}
			
			sql = "SELECT igd_type FROM " + sbdb.DBTableName("IGD") + 
					" WHERE base_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return IGDIntervalZone.igdType2dType(rs.getInt("igd_type"));
			}
			sql = "SELECT base_id FROM " + sbdb.DBTableName("IGD_ENV") + 
					" WHERE base_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return 15; // Env type
			}
			
			sql = "SELECT samp_id FROM " + sbdb.DBTableName("SQPICK") + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return 14; // Sequences type
			}
			sql = "SELECT samp_id FROM " + sbdb.DBTableName("SBSLITH") + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return 21; // Lithology type
			}
			sql = "SELECT disc_id FROM " + sbdb.DBTableName("BCMMNTS") +
					" WHERE usamp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
			}
			sql = "SELECT disc_id FROM " + sbdb.DBTableName("BCMMNTS") +
					" WHERE lsamp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return SBdb.did2comType(SB.getDBChar(rs, "disc_id"));
			}
			sql = "SELECT samp_id FROM " + sbdb.DBTableName("EVENTS") +
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				return 16; // Event type
			}
			sql = "SELECT samp_id FROM " + sbdb.DBTableName("SBSSR") +
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (!rs.next()) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * An empty analyst matches any, and the first analysis of the discipline in list order is
	 * returned. A null analyst throws NullPointerException.
	 */
	public Smpdtl getAnySmpdtl(char discID, String analyst) throws SQLException, SBException {
		for (int i = 0; i < analyses.size(); i++) {
			Smpdtl smpdtl = analyses.get(i);
			if (smpdtl.getDiscID() == discID) {
				if (analyst.length() == 0 || smpdtl.getAnalyst().equals(analyst)) {
					return smpdtl;
				}
			}
		}
		return null;
	}
	/**
	 * Uses the same matching as getAnySmpdtl and also requires the analysis number.
	 */
	public Smpdtl getSmpdtl(char discID, String analyst, int suiteNo) throws SQLException, SBException {
		for (int i = 0; i < analyses.size(); i++) {
			Smpdtl smpdtl = analyses.get(i);
			if (smpdtl.getDiscID() == discID) {
				if (analyst.length() == 0 || smpdtl.getAnalyst().equals(analyst)) {
					if (smpdtl.getAnalyNo() == suiteNo) {
						return smpdtl;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Combines the distinct analysts stored in SMPDTL with those of the in-memory analyses,
	 * without repeats; a zero discipline means all disciplines. Unstored samples use memory only.
	 */
	public LinkedList getAnalysts(int wellID, char discID) throws SQLException, SBException {
		LinkedList analysts = new LinkedList();
		if (sampID > 0) {
			String sql = "SELECT distinct analyst FROM " + sbdb.DBTableName("SMPDTL") + 
					" WHERE samp_id=" + sampID + " AND well_id=" + wellID;
			if (discID > 0) {
				sql += " AND disc_id='" + discID + "'";
			}
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					analysts.add(rs.getString("analyst"));
				}
			}
		}
		for (Smpdtl dtl : analyses) {
			if (discID == 0 || discID == dtl.getDiscID()) {
				if (!analysts.contains(dtl.getAnalyst())) {
					analysts.add(dtl.getAnalyst());
				}
			}
		}
		return analysts;
	}
	
	/**
	 * Matches by analysis ID and returns null when none matches.
	 */
	Smpdtl getSmpdtl(int analyID) throws SBException {
		for (Smpdtl smpdtl : analyses) {
			if (smpdtl.getAnalyID() == analyID) {
				return smpdtl;
			}
		}
		return null;
	}
	
	/**
	 * Removes specified detail record from this sample, without attempting to delete
	 * any database records.
	 * @param discID
	 */
	void removeSmpdtl(char discID) {
		// Removes only the first analysis of the discipline.
		for (int i = 0; i < analyses.size(); i++) {
			Smpdtl smpdtl = analyses.get(i);
			if (smpdtl.getDiscID() == discID) {
				analyses.remove(i);
				break;
			}
		}
	}
	/**
	 * Removes specified detail record from this sample, without attempting to delete
	 * any database records.
	 * @param discID
	 * @param analyst
	 */
	void removeSmpdtl(char discID, String analyst) throws SQLException, SBException {
		for (int i = 0; i < analyses.size(); i++) {
			Smpdtl smpdtl = analyses.get(i);
			if (smpdtl.getDiscID() == discID) {
				if (smpdtl.getAnalyst().equals(analyst)) {
					analyses.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Calls getStatus on this lithology with the lithology of each listed sample that this sample
	 * sorts after.
	 */
	void updateLithologyStatus(List<Sample> list) {
		for (Sample sample : list) {
			if (compareTo(sample) > 0) {
				getLithology().getStatus(sample.getLithology());
			}
		}
	}
	/**
	 * Compares the grid coordinates and label with the other sample. It keeps the grid values
	 * chosen by MergeStatus and the combined status.
	 */
	Color updateStatus(Sample sample) throws SQLException, SBException {
		MergeStatus m = new MergeStatus(status);
		gridX = m.compareDoubleField("grid x", gridX, sample.gridX);
		gridY = m.compareDoubleField("grid y", gridY, sample.gridY);

		m.compareStringField("Label", textLabel, sample.textLabel, true);
		status = m.getStatus();
		return status;
	}

	/**
	 * Returns true if this sample has data for specified discipline & specID. 
	 * If null discipline is given, then the query is for all disciplines.
	 * @param discID
	 * @param specID
	 * @return
	 */
	boolean hasSpecies(Discipline discID, int specID) {
		for (Smpdtl smpdtl : analyses) {
			if (discID == null || smpdtl.getDiscID() == discID.getChar()) {
				if (smpdtl.hasSpecies(specID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Applies the same discipline filter as hasSpecies and passes the flag through to each
	 * analysis.
	 */
	boolean hasInSituSpecies(Discipline discID, int specID, char flag) {
		for (Smpdtl smpdtl : analyses) {
			if (discID == null || smpdtl.getDiscID() == discID.getChar()) {
				if (smpdtl.hasInSituSpecies(specID, flag)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Writes the analyses of the given discipline in sbugs format.
	 * @param out
	 * @param discID
	 */
	void writeSbugs(FileWriter out, char discID) throws IOException, SQLException, SBException {
		// Writes one header line for each analysis of the discipline, followed by that analysis's
		// own lines. The depth column is the top when it is non-zero, otherwise the base, and the
		// base is appended only for a real range. The type is right-aligned in six columns, so
		// type names must be at most six characters long.
		String blanks = "                        ";
		Smpdtl smpdtl;
		for (int i = 0; i < analyses.size(); i++) {
			smpdtl = (Smpdtl) analyses.get(i);
			if (smpdtl.getDiscID() == discID) {
				out.write("S ");
				if (depth.top != null && Math.abs(depth.top) > SMALL) {
					out.write(padDouble(9,3,depth.top));
				} else {
					out.write(padDouble(9,3,depth.base));
				}
				out.write((blanks.substring(0, 6 - type.name().length()) + type.name() + "\t"));
				out.write(padInt(6, (int) gridX) + "\t");
				out.write(padInt(6, (int) gridY) + "\t");
				if (depth.top != null && depth.base != null && Math.abs(depth.top) > SMALL && Math.abs(depth.top - depth.base) > SMALL) 
					out.write(padDouble(9, 3, depth.base));
				out.write(10);	// newline
				smpdtl.writeSbugs(out);
			}
		}
	}
	

	/**
	 * Writes a string representation of the input float of total width 'width'.
	 * If 'width' has already been reached between the pre-comma & post-comma digits by 
	 * the float's string conversion, then no truncation of either digit set is done.
	 * Else adds spaces to get back (if necessary) to min width.
	 * @param width 			min field width (not observed for post-comma digits)
	 * @param reqdPrecision
	 * @param number
	 */
	public String padFloat(int width, int reqdPrecision, float number) {
		// Truncates rather than rounds, keeping reqdPrecision minus one decimals. Example:
		// 12.34567f with width 9 and precision 3 gives '12.34', padded to '    12.34'.
		String result = String.valueOf(number);
		if (result.length() - result.indexOf(46) > reqdPrecision) {
			result = result.substring(0, result.indexOf(46) + reqdPrecision);
		}
		while (result.length() < width)
			result = " " + result;
		return result;
	}

	/**
	 * Writes a string representation of the input double of total width 'width'.
	 * If 'width' has already been reached between the pre-comma & post-comma digits by 
	 * the double's string conversion, then no truncation of either digit set is done.
	 * Else adds spaces to get back (if necessary) to min width.
	 * @param width 			min field width (not observed for post-comma digits)
	 * @param reqdPrecision
	 * @param number
	 */
	public String padDouble(int width, int reqdPrecision, double number) {
		// Example: for 1234.5678 with width 9 and precision 3, the dot is at index 4 and nine
		// minus four exceeds three. The text is therefore cut to '1234.56' and padded to '
		// 1234.56'.
		String result = String.valueOf(number);
		if (result.length() - result.indexOf(46) > reqdPrecision) {
			result = result.substring(0, result.indexOf(46) + reqdPrecision);
		}
		while (result.length() < width)
			result = " " + result;
		return result;
	}

	/**
	 * Writes a string representation of the input integer, left padded with spaces 
	 * to at least 'width' characters.
	 * @param width 			min field width
	 * @param number
	 */
	public String padInt(int width, int number) {
		// Numbers longer than the width are returned whole.
		String endVal = String.valueOf(number);
		while (endVal.length() < width)
			endVal = " " + endVal;
		return endVal;
	}
	
	public String statusString() {
		String strg = toString();
		return strg;		
	}
	@Override
	public String toString() {
		return toString(displayUnits);
	}
	
	public String toString(char units) {
		return toString(units, true, true);
	}

	public String toString(char units, boolean showUnits, boolean showLabel) {
		return toString(units, showUnits, showLabel, true, true, null, null);
	}

	/**
	 * Pads on the left so the first dot or space lands at index 5. Example: '12.5m CU' has its dot
	 * at 2 and gains three spaces. Strings whose first dot or space is already at 5 or later, or
	 * that have neither, are left as they are.
	 */
	public String toString(char units, boolean showUnits, boolean showLabel, boolean pad) {
		String string = toString(units, showUnits, showLabel, true, true, null, null);
		if (pad) {
			int dotIndex = string.indexOf('.');
			int spIndex = string.indexOf(' ');
			int index = 0;
			if (dotIndex > 0 && spIndex > 0) {
				index = Math.min(dotIndex, spIndex);
			} else if (dotIndex > 0) {
				index = dotIndex;
			} else {
				index = spIndex;
			}
			while (index > 0 && index < 5) {
				string = " " + string;
				index++;
			}
		}
		return string;
	}

	public String toString(char units, boolean showUnits, boolean showLabel, boolean showType, boolean showRange,
			Double correctedDepthTop, Double correctedDepthBase) {
		
		// Corrected depths, when given, replace the stored ones for display, but the presence
		// checks below still use the stored top and base.
		double displayTop;
		if (correctedDepthTop != null) {
			displayTop = DepthUtils.convFromM(correctedDepthTop, units, sectionType.charType);			
		} else {
			displayTop = depth.top != null ? DepthUtils.convFromM(depth.top, units, sectionType.charType) : 0d;
		}
		double displayBase;
		if (correctedDepthBase != null) {
			displayBase = DepthUtils.convFromM(correctedDepthBase, units, sectionType.charType);			
		} else {
			displayBase = depth.base != null ? DepthUtils.convFromM(depth.base, units, sectionType.charType) : 0d;
		}
		// Both values are rounded by the sample type before they are compared, so a range that
		// rounds to one value is shown as a single depth.
		displayTop = type.getRoundedDepth(displayTop);
		displayBase = type.getRoundedDepth(displayBase);
		String s = new String();
		// A range joins top and base with ' - ' when both exist, each formatted with the type's
		// precision.
		if (Math.abs(displayTop - displayBase) > SMALL && showRange) {
				if (depth.top != null) {
					s = SB.floatString(displayTop, type.getPrecision());
					if (depth.base != null) {
						s += " - ";
					}
				}
				if (depth.base != null) {
					s += SB.floatString(displayBase, type.getPrecision()).trim();
				}
		} else {
			// For a single value, the top is shown when tops are used or when no base exists.
			boolean useSampleTops = sbdb != null ? sbdb.useSampleTops() : false;
			if (useSampleTops || depth.base == null) {
					s = SB.floatString(displayTop, type.getPrecision());
			} else {
				s = SB.floatString(displayBase, type.getPrecision());
			}
		}
		if (showUnits) {
			if (units == 'F') {
				s += "'";
			} else {
				s += "m";
			}
		}
		if (showType) {
			// With hideCommonSampleTypes set, the CU and OC types are left out.
			if (sbdb != null && sbdb.hideCommonSampleTypes) {
				if (type != SampleType.CU && type != SampleType.OC) {
					s += " " + type.name();
				}
			} else {
				s += " " + type.name();
			}
		}
		if (showLabel && textLabel != null && textLabel.length() > 0) {
			s += " ";
			s += textLabel;
		}

		return s;
	}

	/**
	 * Requires write permission on the well and rejects a header whose analysis ID already exists
	 * on this sample. It then constructs the analysis, inserts it and marks the sample changed.
	 */
	public Smpdtl addDtl(int wellID, AnalystHeader hdr, Smpdtl.AnalysisType analysisType, String picker, String source, String notes, 
			float weight, float coarse, float medium, float fine, int proximal, int distal, int fov) 
			throws SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add analysis", "well", true));
		}
		for (Smpdtl d : analyses) {
			if (d.getAnalyID() == hdr.getAnalyID()) {
				throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID() + " for sample: " + 
						toString(sbdb.getWell(wellID).getWellUnits()));
			}
		}
		Smpdtl smpdtl = new Smpdtl(sbdb, this, hdr, picker, source, notes, analysisType, 
				proximal, distal, fov, weight, coarse, medium, fine, wellID);
		insert(smpdtl);
		setChanged();
		return smpdtl;
	}
	/**
	 * Runs the same duplicate check without the permission test, for an analysis built elsewhere.
	 */
	public void addDtl(Smpdtl smpdtl) throws SBException {
		AnalystHeader hdr = smpdtl.getHeader();
		for (Object o : analyses) {
			Smpdtl d = (Smpdtl) o;
			if (d.getAnalyID() == hdr.getAnalyID()) {
				throw new SBException("Duplicate analyst ID: " + hdr.getAnalyID() + " for sample: " + toString());
			}
		}
		insert(smpdtl);
		setChanged();
	}
	
	/**
	 * In a connected database, the permission is checked and the stored analysis is deleted. In a
	 * workspace, only the list entry is removed.
	 */
	public void deleteDtl(int wellID, int analyID, Smpdtl smpdtl) throws SQLException, SBException {
		if (sbdb != null && sbdb.isConnected()) {
			if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
				throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "delete analysis", "well", true));
			}
			Smpdtl.delete(sbdb, wellID, sampID, analyID);
		}
		analyses.remove(smpdtl);
		setChanged();
	}
	
	/**
	 * Removes the analysis with the given ID from memory only, without touching the database.
	 * @param analyID
	 */
	void removeDtl(int analyID) {
		// Iterator removal keeps the scan valid while the list changes, and only the first match
		// is removed.
		for (Iterator<Smpdtl> it = analyses.iterator(); it.hasNext();) {
			Smpdtl dtl = it.next();
			if (analyID == dtl.getAnalyID()) {
				it.remove();
				setChanged();
				break;
			}
		}
	}
	
	public Smpdtl getAnalysis(int analyID) {
		for (Smpdtl dtl : analyses) {
			if (dtl.getHeader().getAnalyID() == analyID) {
				return dtl;
			}
		}
		return null;
	}
	
	/**
	 * The duplicate check skips the analysis being updated, so keeping its own header passes.
	 * setChanged is called only when the header object changes.
	 */
	public void updateDtl(int wellID, Smpdtl smpdtl, AnalystHeader hdr, Smpdtl.AnalysisType analysisType,
			boolean clearOccs, String picker, String source, String notes, 
			float weight, float coarse, float medium, float fine, int proximal, int distal, int fov) 
			throws SBException, SQLException {
		for (Smpdtl d : analyses) {
			if (d != smpdtl && d.getAnalyID() == hdr.getAnalyID()) {
				throw new SBException("Duplicate analyst & discipline for sample: " + toString());
			}
		}
		if (hdr != smpdtl.getHeader()) {
			setChanged();
		}
		smpdtl.update(wellID, hdr, analysisType, clearOccs, picker, source, notes, 
				weight, coarse, medium, fine, proximal, distal, fov);
	}
	
	/**
	 * The duplicate check always runs before the add, so this method never adds an analysis whose
	 * ID is already present.
	 */
	void insert(Smpdtl smpdtl) throws SBException {
		checkDtl(smpdtl);
		analyses.add(smpdtl);
	}
	
	/**
	 * Throws if an analysis with the same ID is already attached to this sample.
	 * @param smpdtl
	 * @throws SBException
	 */
	void checkDtl(Smpdtl smpdtl) throws SBException {
		for (int i = 0; i < analyses.size(); i++) {
			Smpdtl dtl = analyses.get(i);
			if (dtl.getAnalyID() == smpdtl.getAnalyID()) {
				throw new SBException("Duplicate analyst,discipline & no for sample: " + toString());
			}
		}
	}
	
	/**
	 * Builds the column list and the value list side by side, so optional columns appear only when
	 * set: depths when non-null, the label when non-empty and grid values when positive. The label
	 * must be non-null, which Builder.label guarantees. The sample is marked STORED after the
	 * insert succeeds.
	 */
	private void store(Statement stmt, int wellID) throws SQLException {
		assert sampID > 0;
		String sql = "INSERT INTO " + sbdb.DBTableName("SAMPLES") +
				" (well_id,samp_id,type," + Audit.sqlFieldString();

		String suffix = "";
		if (depth.top != null) {
			sql += ",top_depth";
			suffix += "," + depth.top;
		}
		if (depth.base != null) {
			sql += ",base_depth";
			suffix += "," + depth.base;
		}
		if (!textLabel.isEmpty()) {
			sql += ",label";
			suffix += "," + SB.DBString(textLabel);
		}
		if (gridX > 0) {
			sql += ",grid_x";
			suffix += "," + gridX;
		}
		if (gridY > 0) {
			sql += ",grid_y";
			suffix += "," + gridY;
		}
		
		sql += ") VALUES (" + wellID + "," + sampID + ",'" + type.name() + "'," + audit.sqlInsert(sbdb, stmt) + suffix + ")"; 
		stmt.executeUpdate(sbdb.modQuery(sql));
		status = STORED;
	}

	/**
	 * Replaces this sample's lithology with the given units.
	 * 
	 * @param liths
	 *            -- list of liths to be added to the sampleLithology
	 * @param wellID
	 * @throws SQLException
	 * @throws SBException
	 */
	public void updateLithology(List<SampleLithologyUnit> liths, int wellID) throws SQLException, SBException {
		// Lithology storage is delegated with this sample's ID, and the sample is then marked
		// changed.
		sampleLithology.updateLithology(liths, wellID, sampID, sbdb);
		setChanged();
	}

	/**
	 * Stores the sample age for the given interpretation.
	 * 
	 * @throws SQLException
	 */
	public void storeAge(int wellID, int interpID) throws SQLException {
		if (sampID == 0) {
			// sample does not exist in database
			return;
		}

		SampleAge age = ages.get(interpID);
		if (age != null) {
			age.store(sbdb, sampID, wellID, interpID);
		}
		// Cleared after storing so that later loadAges calls reload from the database.
		hasImportedAgeData = false;
		
	}

	/**
	 * Writes nothing and returns an empty list when the interpretation has no age. Optional values
	 * within a small tolerance of zero are omitted, so an ageBelow of 0.0 is not written.
	 */
	LinkedList<Integer> writeXMLAges(BufferedWriter out, int indent, int interpID) throws IOException {
		LinkedList<Integer> userIDs = new LinkedList<Integer>();
		String ind = new String();
		while (ind.length() < indent) {
			ind += " ";
		}
		SampleAge age = ages.get(interpID);
		if (age == null) {
			return userIDs;
		}
		out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
		out.write(ind + "<Age>" + age.age + "</Age>\n");
		// Null values of ageBelow, the error fields and the ratio are not written.
		if (age.ageBelow != null && Math.abs(age.ageBelow) > 0.000001d) {
			out.write(ind + "<AgeBelowUnconformity>" + age.ageBelow + "</AgeBelowUnconformity>\n");			
		}
		if (age.ageErrorPlus != null && Math.abs(age.ageErrorPlus) > 0.0001f) {
			out.write(ind + "<AgeErrorPlus>" + age.ageErrorPlus + "</AgeErrorPlus>\n");
		}
		if (age.ageErrorMinus != null && Math.abs(age.ageErrorMinus) > 0.0001f) {
			out.write(ind + "<AgeErrorMinus>" + age.ageErrorMinus + "</AgeErrorMinus>\n");
		}
		if (age.ratio != null && Math.abs(age.ratio) > 0.0001d) {
			out.write(ind + "<Ratio>" + age.ratio + "</Ratio>\n");
		}
		// The audit block appears only when an age is held under key 0; its content comes from the
		// age of the requested interpretation.
		if (ages.get(0) != null) {
			out.write(ind + "<AgeAudit>\n");
			out.write(ind);
			userIDs.addAll(age.audit.writeXML(out, indent + 3));
			out.write(ind + "</AgeAudit>\n");
		}
		return userIDs;
	}
	
	/*
	 * Write sample data to XML
	 */
	LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units, List<File> files) 
			throws IOException, SQLException, SBException {
		// Writes the elements at the given indentation and returns the user IDs gathered from the
		// sample audit and from every analysis.
		LinkedList<Integer> userIDs = new LinkedList<Integer>();
		String ind = new String();
		while (ind.length() < indent) {
			ind += " ";
		}
		if (sampID > 0) {
			out.write(ind + "<SampleID>" + sampID + "</SampleID>\n");
		}

		if (depth != null) {
			// Both depths are written when both exist or when the type is CU; otherwise a single
			// Depth element holds the primary depth. Values are converted from metres into the
			// export units.
			if ((depth.top != null && depth.base != null) || type == SampleType.CU) {
				if (depth.top != null) {
					out.write(ind + "<TopDepth>" + DepthUtils.convFromM(depth.top, units) + "</TopDepth>\n");
				}
				if (depth.base != null) {
					out.write(ind + "<BaseDepth>" + DepthUtils.convFromM(depth.base, units) + "</BaseDepth>\n");
				}
			} else {
				out.write(ind + "<Depth>" + DepthUtils.convFromM(getDepth(), units) + "</Depth>\n");
			}
		}
		out.write(ind + "<Type>" + type + "</Type>\n");
		if (gridX != 0) {
			out.write(ind + "<GridX>" + gridX + "</GridX>\n");
		}
		if (gridY != 0) {
			out.write(ind + "<GridY>" + gridY + "</GridY>\n");
		}
		if (textLabel != null && textLabel.length() > 0) {
			out.write(ind + "<Label>" + SB.getXMLstring(textLabel) + "</Label>\n");
		}

		if (audit != null) {
			// Assigned rather than added to, because the list is still empty at this point.
			userIDs = audit.writeXML(out, indent);
		}
		
		for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
			out.write(ind + "<Lithology>\n");
			SampleLithologyUnit lith = (SampleLithologyUnit) sampleLithology.getLithology().get(i);
			lith.writeXML(out, indent + 3);
			out.write(ind + "</Lithology>\n");
		}

		for (Smpdtl smpdtl : analyses) {
			out.write(ind + "<Analysis>\n");
			userIDs.addAll(smpdtl.writeXML(out, indent + 3, files));
			out.write(ind + "</Analysis>\n");
		}
		return userIDs;
	}
	
	/*
	 * Read & parse XML data into database
	 */
	static void parseSample(SBdb db, Well well, char sectionType, Element xml, 
			Set<Integer> dataTypes, ZipFile zip, Builder builder) 
			throws ParseException, SBException, SQLException, SampleInsertException, SBPermissionException {
		
		// Rebuilds a sample from an XML element, converting depths from the well's units to
		// metres. A Depth element replaces any TopDepth or BaseDepth read before it, placing the
		// value on the primary side. SampleID must be present, or Integer.parseInt throws
		// NumberFormatException on null. Grid values are only reported, not stored.
		String strg;
		Sample s = null;
        if ((strg = xml.getChildTextNormalize("TopDepth")) != null) {
			builder.topDepth(DepthUtils.convToM(new Double(strg).doubleValue(), well.getWellUnits()));	        	
        }
        if ((strg = xml.getChildTextNormalize("BaseDepth")) != null) {
			builder.baseDepth(DepthUtils.convToM(new Double(strg).doubleValue(), well.getWellUnits()));
		}
        if ((strg = xml.getChildTextNormalize("Depth")) != null) {
			builder.depth(db, DepthUtils.convToM(new Double(strg).doubleValue(), well.getWellUnits()));
		}
        if ((strg = xml.getChildTextNormalize("Type")) != null) {
			builder.type(SampleType.parseType(strg));
		}
        if ((strg = xml.getChildText("Label")) != null) {
        	builder.label(strg);
        }
        if ((strg = xml.getChildTextNormalize("GridX")) != null) {
			System.out.println("didn't parse sample gridx " + strg);
        }
        if ((strg = xml.getChildTextNormalize("GridY")) != null) {
			System.out.println("didn't parse sample gridy " + strg);
        }
		int sampID = Integer.parseInt(xml.getChildTextNormalize("SampleID"));
        
        Element el = xml.getChild("Audit");
        if (el != null) {
        	builder.audit(new Audit(db, el));
	    } else {
	    	System.out.println("Warning: no audit info for sample: " + sampID);	        	
	    }
        
        // On a clash, the equivalent sample found by getSample takes the imported data and records
        // the imported ID as merged. If no such sample is found, the exception is rethrown.
        try {
        	s = well.addSample(builder, sampID, null);
        } catch (SampleInsertException se) {
        	System.out.println("Error inserting sample, looking for duplicate ... " + se.toString());
        	s = well.getSample(builder);
	        if (s == null) {
	        	throw se;
	        }
	        s.addMergedID(sampID);
        }
        
        // Analyses are appended directly, without the duplicate check in insert. Each adds its
        // discipline's data type, lithology adds 22 and the sample itself adds 1.
        Iterator it = xml.getDescendants(new ElementFilter("Analysis"));
        while (it.hasNext()) {
	        Smpdtl smpdtl = new Smpdtl(db, well, s, (Element) it.next(), dataTypes, zip);
			dataTypes.add(SBdb.getDType(smpdtl.getDiscipline()));
	        s.analyses.add(smpdtl);
        }
        it = xml.getDescendants(new ElementFilter("Lithology"));
        while (it.hasNext()) {
        	s.sampleLithology.add(new SampleLithologyUnit(db, (Element) it.next()));
        	dataTypes.add(22);
        }
        
        dataTypes.add(1);
	}

	/*
	 * Accessor methods
	 */
	public int getSampID() {
		return sampID;
	}
	
	public boolean hasMergedID(int ID) {
		return mergedIDs == null ? false : mergedIDs.contains(ID);
	}
	
	public void addMergedID(int ID) {
		if (mergedIDs == null) {
			mergedIDs = new HashSet<Integer>();
		}
		mergedIDs.add(ID);
	}
	
	/**
	 * Set an age for this sample
	 * 
	 * @param age
	 * @param ageBelow
	 * @param ageErrorPlus
	 * @param ageErrorMinus
	 * @throws SQLException
	 */
	public void setAge(int interpID, Double age, Double ageBelow, Float ageErrorPlus, Float ageErrorMinus, Double ratio, int wellID) throws SQLException {
		// When every value is null, the age is removed from memory and deleted from the database.
		// Otherwise the values are set in memory only, with no database write, and the sample is
		// marked changed; a null argument overwrites the old value.
		SampleAge sampleAge = ages.get(interpID);
		if (age == null && ageBelow == null && ageErrorPlus == null && ageErrorMinus == null && ratio == null) {
			// clear age data on remove
			if (sampleAge != null) {
				ages.remove(interpID);
				sampleAge.delete(sbdb, sampID, wellID, interpID);
			}
			return;
		}
		if (sampleAge == null) {
			sampleAge = new SampleAge();
			ages.put(interpID, sampleAge);
		}
		sampleAge.age = age;
		sampleAge.ageBelow = ageBelow;
		sampleAge.ageErrorPlus = ageErrorPlus;
		sampleAge.ageErrorMinus = ageErrorMinus;
		sampleAge.ratio = ratio;
		setChanged();
	}
	
	/**
	 * Update the sample age value. The ageBelow value is not changed!
	 * 
	 * @param wellID
	 * @param age
	 * @param interp
	 */
	public void updateAge(int wellID, double age, WellInterp interp) throws SQLException {
		// Creates the age entry if needed and lets SampleAge write the single value with the
		// database context, leaving the other fields unchanged.
		SampleAge sage = ages.get(interp.interpID);
		if (sage == null) {
			sage = new SampleAge();
			ages.put(interp.interpID, sage);
		}
		sage.setAge(sbdb, sampID, wellID, interp.interpID, age);
		setChanged();
	}
	
	/**
	 * Update the age below unconformity value. The age value is not 
	 * changed!
	 * 
	 * @param wellID
	 * @param age
	 * @param interp
	 */
	public void updateAgeBelow(int wellID, double age, WellInterp interp) throws SQLException {
		// Works like updateAge but for the below-unconformity value.
		SampleAge sage = ages.get(interp.interpID);
		if (sage == null) {
			sage = new SampleAge();
			ages.put(interp.interpID, sage);
		}
		sage.setAgeBelow(sbdb, sampID, wellID, interp.interpID, age);
		setChanged();
	}

	/**
	 * Writes this sample and its analyses for the given data types in DEX format.
	 * @param out
	 * @param dataTypes
	 * @param useAges
	 * @param useLithology
	 */
	void writeDEX(FileWriter out, Set dataTypes, boolean useAges, boolean useLithology,
			LinkedList taxa, char units, String eol, SimpleDateFormat df) throws IOException, SBException, SQLException {
		
		// As a side effect, the sample keeps these units for later toString calls, and the header
		// line below already uses them.
		displayUnits = units;
		
		out.write("[SAMPLE " + toString().trim() + "]" + eol);
		if (depth != null) {
			if (depth.top != null) {
				out.write("Top Depth = " + SB.getDepthString(depth.top, units, 3, sectionType.charType).trim() + eol);
			}
			if (depth.base != null) {
				out.write("Base Depth = " + SB.getDepthString(depth.base, units, 3, sectionType.charType).trim() + eol);
			}
		}
		out.write("Type = " + type + eol);

		if (gridX > 0) {
			out.write("Grid X = " + gridX + eol);
		}
		if (gridY > 0) {
			out.write("Grid Y = " + gridY + eol);
		}
		if (audit.created != null) {
			out.write("Created = " + df.format(audit.created) + eol);
		}
		if (audit.modified != null) {
			out.write("Modified = " + df.format(audit.modified) + eol);
		}

		out.write("Sample id = " + getSampID() + eol);
		
		if (textLabel != null && textLabel.length() > 0) {
			out.write("Label = " + textLabel + eol);
		}

		// Only the key 0 age is exported. The age and its errors are written whenever that age
		// exists, even when they are null, while ageBelow and ratio are written only when
		// positive.
		SampleAge sampleAge = ages.get(0);
		if (useAges && sampleAge != null) {
			out.write("Age = " + sampleAge.age + eol);
			out.write("Age error plus : " + sampleAge.ageErrorPlus + eol);
			out.write("Age error minus : " + sampleAge.ageErrorMinus + eol);
		}
		// A null ageBelow or ratio is not written.
		if (useAges && sampleAge != null && sampleAge.ageBelow != null && sampleAge.ageBelow > 0) {
			out.write("Age below unconformity = " + sampleAge.ageBelow + eol);
		}
		if (useAges && sampleAge != null && sampleAge.ratio != null && sampleAge.ratio > 0) {
			out.write("Ratio : " + sampleAge.ratio + eol);
		}

		if (useLithology) {
			for (int i = 0; i < sampleLithology.getLithology().size(); i++) {
				SampleLithologyUnit lith = (SampleLithologyUnit) sampleLithology.getLithology().get(i);
				out.write("Lithology = " + lith.getDescription().getDescr() + eol);
				out.write("  Lithology code : " + lith.getDescription().getLithID() + eol);
				out.write("  Lithology percent : " + lith.getPercent() + eol);
			}
		}
		
		
		// Only data types 8, 2, 6 and 4 export analyses, each mapped to its discipline and taken
		// in the set's iteration order. A blank line precedes each discipline that has data.
		for (Iterator it = dataTypes.iterator(); it.hasNext();) {
			int columnType = (Integer) it.next();
			if ((columnType == 8 || columnType == 2 || columnType == 6 || columnType == 4) && (hasDisciplineData(SBdb.dt2discID(columnType)))) {
				out.write(eol);
				for (Smpdtl smpdtl : analyses) {
					if (smpdtl.getDiscID() == SBdb.dt2discID(columnType)) {
						smpdtl.writeDEX(out, taxa, df, eol);
					}
				}
			}
		}
		out.write(eol);
	}

	
	void removeAgeData(int interpID) {
		ages.remove(interpID);
	}
	
	public boolean hasAgeData(WellInterp interp) {
		return hasAgeData(interp.interpID);
	}
	
	public boolean hasAgeData(int interpID) {
		SampleAge age = ages.get(interpID);
		return age != null && age.hasData();
	}

	/**
	 * Folds a workspace sample with the same sort key into this one, refusing analyses that share
	 * a header object before anything moves. Lithology, ages and grid values are taken only when
	 * this sample has none. The ages map is taken by reference, so both samples then share it.
	 */
	void mergeDEX(Sample sample) throws SBException, SQLException {
		if (sbdb.isConnected()) {
			throw new SBException("Attempt to merge samples in database instance.");
		}
		if (!getSortEntry().equals(sample.getSortEntry())) {
			throw new SBException("Attempt to merge unequal.");
		}
		for (Smpdtl smpdtl : analyses) {
			for (Smpdtl mergeAnaly : sample.analyses) {
				if (smpdtl.getHeader() == mergeAnaly.getHeader()) {
					throw new SBException("Attempt to read/merge sample with duplicate analyses:  " + this + " : " + smpdtl.getHeader());
				}
			}
		}
		for (Smpdtl mergeAnaly : sample.analyses) {
			mergeAnaly.setSample(this);
		}
		analyses.addAll(sample.analyses);
		textLabel = SB.mergeString(textLabel, sample.textLabel, true);
		if (sampleLithology.getLithology().isEmpty() && sample.getLithology().getLithology().size() > 0) {
			sampleLithology.lithology.addAll(sample.getLithology().getLithology());
		}
		if (ages.isEmpty() && sample.ages.size() > 0) {
			ages = sample.ages;
		}
		if (Math.abs(gridX) < SMALL && Math.abs(sample.gridX) > SMALL) {
			gridX = sample.gridX;
		}
		if (Math.abs(gridY) < SMALL && Math.abs(sample.gridY) > SMALL) {
			gridY = sample.gridY;
		}
	}
	
	/**
	 * Inserts at the first position whose sample sorts after the new one, keeping the list
	 * ordered. compareTo returns 0 only for the same object, or for the same ID at the same depths
	 * and type. Any such match throws SampleInsertException carrying the existing sample, after
	 * setting display units to the well's so that the message shows them.
	 */
	public static void insert(List samples, Sample sample, char wellUnits) 
			throws SampleInsertException {
		int i;
		for (i = 0; i < samples.size(); i++) {
			Sample existing = (Sample) samples.get(i);
			int compare;
			if ((compare = sample.compareTo(existing)) == 0) {
				if (sample.sampID <= 0 || existing.sampID != 0) {
					if (sample.sampID <= 0 || existing.sampID <= 0 || sample.sampID == existing.sampID) {
						sample.displayUnits = wellUnits;
						throw new SampleInsertException(
							"Duplicate sample at depth: " + sample.toString() + ". Sample ID: " + sample.sampID, existing);
					}
					// distinct stored samples at the same depth are both kept
					break;
				}
				assert false;
			}
			if (compare < 0) {
				break;
			}
		}
		samples.add(i, sample);
	}
	
	/**
	 * Depths compare as rounded thousandths, so 1200.0004 and 1200.0 are equal. The primary side
	 * follows useSampleTops, then the other side decides, then the type name and finally the ID
	 * difference. A missing side falls back to the other one.
	 */
	@Override
	public int compareTo(Sample o) {
		if (sbdb.useSampleTops()) {
			if (getTopDepthForCompareTo() != o.getTopDepthForCompareTo()) {
                return Integer.compare(getTopDepthForCompareTo(), o.getTopDepthForCompareTo());
            } else if (getBaseDepthForComparison() != o.getBaseDepthForComparison()) {
                return Integer.compare(getBaseDepthForComparison(), o.getBaseDepthForComparison());
            }		
		} else {
			if (getBaseDepthForComparison() != o.getBaseDepthForComparison()) {
                return Integer.compare(getBaseDepthForComparison(), o.getBaseDepthForComparison());
            } else if (getTopDepthForCompareTo() != o.getTopDepthForCompareTo()) {
                return Integer.compare(getTopDepthForCompareTo(), o.getTopDepthForCompareTo());
            }
		}
		if (!getTypeString().equals(o.getTypeString())) {
            return getTypeString().compareTo(o.getTypeString());
        }
		return o == this ? 0 : sampID - o.sampID;
	}

	/**
	 * Math.round gives a long that is narrowed to int, which holds depths up to about 2,147,483 m.
	 */
	private int getTopDepthForCompareTo() {
		if (getTopDepth() != null) {
			return (int) Math.round(getTopDepth() * 1000d);
		}
		return (int) Math.round(getBaseDepth() * 1000d);
	}
	
	private int getBaseDepthForComparison() {
		if (getBaseDepth() != null) {
			return (int) Math.round(getBaseDepth() * 1000d);
		}
		return (int) Math.round(getTopDepth() * 1000d);
	}
	
	/**
	 * Unstored samples all have ID 0, so they share a hash and are equal to one another under
	 * equals.
	 */
	@Override
	public int hashCode() {
		return sampID;
	}
	 
	@Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sample other = (Sample) obj;
        return sampID == other.sampID;
    }
	
	public void setType(SampleType type) throws SBException {
		if (type == null) {
			throw new SBException("Can't set sample type to null");
		}
		this.type = type;
	}
	
	/**
	 * A null label is ignored rather than clearing the label.
	 */
	void setLabel(String label) {
		if (label != null) {
			textLabel = label;
		}
	}
	
	/**
	 * Database rows are cleared only for a connected database and a positive well ID, while the
	 * in-memory units are always cleared.
	 */
	public void deleteLithology(int wellID) throws SQLException {
		if (sbdb != null && sbdb.isConnected() && wellID > 0) {
			SampleLithology.clear(sbdb, wellID, sampID);
		}
		sampleLithology.lithology.clear();
	}
	
	@Override
	public String getSortEntry() {
		return getSortEntry(getTopDepth(), getBaseDepth(), type, sbdb.useSampleTops());
	}
	/**
	 * Builds a fixed-width key whose text order matches depth order. Each depth is taken in
	 * thousandths, has 10,000,000 added and is left-padded to eight characters, primary side
	 * first, followed by the type name. Example: base 1234.5 and top 1230.0 without tops give
	 * '11234500' + '11230000' + type. A missing side repeats the other. A negative outcrop depth
	 * such as -500 gives ' 9500000', and the leading space sorts before any digit.
	 */
	private static String getSortEntry(Double topDepth, Double baseDepth, SampleType type, boolean useSampleTops) {
		final int SLFACT = 10000000;
		int top, base, first, second;
		if (topDepth == null) {
			top = (int) Math.round(baseDepth * 1000f);
		} else {
			top = (int) Math.round(topDepth * 1000f);
		}
		if (baseDepth == null) {
			base = (int) Math.round(topDepth * 1000f);
		} else {
			base = (int) Math.round(baseDepth * 1000f);
		}
		if (useSampleTops) {
			first = top;
			second = base;
		} else {
			first = base;
			second = top;
		}

		String entry = (first + SLFACT) + "";
		while (entry.length() < 8) {
			entry = " " + entry;
		}

		String baseString = (second + SLFACT) + "";
		while (baseString.length() < 8) {
			baseString = " " + baseString;
		}
		entry += baseString;
		
		entry += type.name();
		return entry;	
	}

	/**
	 * Returns true if the given entry has the same sort entry, or if this single-depth sample 
	 * matches the top or base depth of the given interval sample of the same type.
	 * @see	Sample#getSortEntry
	 * @param e
	 * @return
	 */
	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException {
		
		// After an exact key match, only a single-depth sample can still match. The other entry
		// must be a Sample of the same type with both depths, and this sample's depth must equal
		// its top or its base within SMALL.
		if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
			return true;
		} else if (getTopDepth() != null && getBaseDepth() != null) {
			return false;
		}
		Sample sample = (Sample) e;
		if (!sample.type.equals(type) || sample.getTopDepth() == null || sample.getBaseDepth() == null) {
			return false;
		}
		if (getTopDepth() != null) {
			if (depth.compareTop(sample.getTopDepth()) == 0) {
				return true;
			}
		} 
		if (getBaseDepth() != null) {
			if (depth.compareBase(sample.getBaseDepth()) == 0) {
				return true;										
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if the builder has the same type and the same depths to the nearest millimetre.
	 */
	boolean isEquivalent(Builder builder) {
		// Depths compare as truncated thousandths, so 1.2341 and 1.2349 are equivalent while
		// 1.2339 and 1.2341 are not. The builder must have a depth.
		if (builder.type != type) {
			return false;
		}
		if ((builder.depth.top == null) != (depth.top == null)) {
			return false;
		}
		if (depth.top != null && (int) (builder.depth.top * 1000d) != (int) (depth.top * 1000d)) {
			return false;
		}
		if ((builder.depth.base == null) != (depth.base == null)) {
			return false;
		}
		if (depth.base != null && (int) (builder.depth.base * 1000d) != (int) (depth.base * 1000d)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Formats the primary depth in metres with the type's precision.
	 */
	public static String roundSampleDepth(Sample sample) throws SBException {
		return SB.floatString(sample.getDepth(), sample.getType().getPrecision());
	}
	
	public static String roundSampleDepth(double corrDepth, SampleType type) {
		return SB.floatString(corrDepth, type.getPrecision());
	}

	/**
	 * Sets the given analyst on this sample's audit and on all of its analyses.
	 * Only allowed for workspace samples.
	 * @param analyst
	 * @throws SQLException
	 */
	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// Refused on a connected database. It changes the sample audit and every analysis in
		// memory.
		if (sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for sample: " + this);
		}
		audit.setAnalyst(analyst.getUsrID());
		for (Smpdtl dtl : getAnalyses()) {
			dtl.setAnalyst(analyst);
		}
	}

	/**
	 * Pairs a sample with a separately computed depth so that the pairs can be ordered by that
	 * depth.
	 */
	public static class CorrectedSample implements Comparable {
		public final double correctedDepth;
		public final Sample sample;
		public CorrectedSample(double correctedDepth, Sample sample) {
			this.correctedDepth = correctedDepth;
			this.sample = sample;
		}
		
		@Override
		public int compareTo(Object o) {
			// Orders by truncated thousandths of the corrected depth. Any other kind of object
			// gets -1, so this entry sorts before it.
			if (o instanceof CorrectedSample) {
				CorrectedSample cs = (CorrectedSample) o;
				int depth = (int) (correctedDepth * 1000f);
				int comp = (int) (cs.correctedDepth * 1000f);
				return depth - comp;
			}
			return -1;
		}
		
	}
}
