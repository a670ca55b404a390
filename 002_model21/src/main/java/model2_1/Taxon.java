/*
 * Represents one species row and the database work around it: the genus, the species and
 * subspecies names, four species-level qualifiers, author, year and alpha code, with notes,
 * references and URLs loaded lazily from side tables. New instances come from the nested Builder:
 * build checks the fields and calls the private constructor, which subscribes the taxon to its
 * genus, while store first takes a new id and then inserts the row. Instance mutators write SQL
 * first when a database applies, then change the fields and flag a detail change on the update
 * publisher. Static methods work across the whole table: bulk loading, the search overloads,
 * merging one species into another, multi-table deletion and finding unused ids. The display
 * methods assemble names from genus, qualifiers and author, recording italic start/end offsets for
 * AttributedString; per-instance caches (SIPM codes, image-set counts, type images) are filled on
 * first use and kept in step by later calls.
 */
package model2_1;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.AttributedString;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import model2_1.api.Discipline;
import model2_1.taxa.GenusListener;
import model2_1.taxa.TaxonListener;
import model2_1.taxa.TaxonUpdatePublisher;

import util.InvalidFieldException;
import util.ProgressBarMonitor;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;
import util.exception.StackError;
import util.listener.Observable;
import util.listener.Publisher;
import util.status.SbugsStatus;

/**
* An instance of this class generally represents a unique species in the database.
*/

public class Taxon implements Comparable, SortEntry, SbugsStatus, SbugsLink,
		GenusListener, Observable<TaxonListener>, Publisher {
	
	/**
	 * The data model this taxon belongs to. equals compares it by identity, and almost every query
	 * goes through its DBTableName and modQuery.
	 */
	private final SBdb sbdb;

/** Primary key identifier of this species */
	private final int specID;
/** The genus of which this species is a member.*/ 
	private Genus genus;
/** The species designation*/
	private String species = "";
/**Sub-species designator*/
	private String subSpecies = "";
/** The qualifiers for the species fields.*/
	private final Qualifier[] qualifiers;
/** Author of the species designation.*/
	private String author = "";
/** Year in which taxon defined. May be zero*/
	private int year;
/** Alphanumeric code for species*/
	private String alphaCode = "";
/** Notes about the species.*/
	private String notes = null;	// May be null
/** References about the species.*/
	private String reference = null;
/**URL */
	private String url = null;
/** Used internally for auditing */
	private Audit audit = new Audit();
/** String representing occurrence qualification used for loading/mapping*/
	String donorString = "", noAuthorDonorString = null;
/** Qualifier used for loading/mapping */
	String donorOccType = INSITU_OCC;
/** Reference link for populating SPECIES table */
	private Taxon link;

	  /**
	   * Cache of SIPM codes keyed by dictionary (ccode). It stays null until getSipmCode or
	   * storeSipmCode first runs, and a dictionary missing from the map has either not been
	   * queried or has no code.
	   */
	  private HashMap<Integer,Integer> sipmCode = null;
	  
	/**
	 * Occurrence-type labels. setFssOccType compares donorOccType against them ignoring case and
	 * treats any other text as a specimen-type name, and OccType wraps the same strings.
	 */
	public static final String INSITU_OCC = "In-situ";//For loading app
	public static final String REWORKED_OCC = "Reworked";
	public static final String CAVED_OCC = "Caved";
	public static final String QUESTIONABLE_OCC = "Questionable";
	
	/**
	 * Set by isHighlight and never reset, so once true it stays true for this instance.
	 */
	boolean highlight = false;
	
	/**
	 * Three-state flag shared by all taxa. It is null until the first writeXML that has a type
	 * image asks the user, and that answer is then reused for every later export in the same run.
	 */
	static Boolean exportImages = null;
	
	static SimpleDateFormat databaseDate = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * These flags drive the no-argument toString for every Taxon at once, so changing them changes
	 * how all taxa print, including in getPrefString output.
	 */
	public static boolean includeAuthorInString = false;
	public static boolean includeCategoryInString = true;
	public static boolean includeAlphaInString = false;

	// Observable fields and methods
			private final TaxonUpdatePublisher updatePublisher =
				new TaxonUpdatePublisher (this);		
			
			/**
			 * Returns true when the species name contains "ium" (for example "dentium"), and also
			 * when the flag was set by an earlier call.
			 */
			public boolean isHighlight() {
				if (species.contains("ium")){
					highlight = true;
				}
				return highlight;
			}
	
	public void registerListener(TaxonListener listener) { 
		updatePublisher.registerListener (listener);
	}
	
	public void deleteListener (TaxonListener listener) {
		updatePublisher.deleteListener (listener);
	}

	/**
	 * The genus listeners are called before this taxon's own listeners, so a change is announced
	 * at genus level first.
	 */
	public void notifyListeners () {
		genus.notifyListeners();
		updatePublisher.notifyListeners();
	}
	
	/**
	 * Puts the publisher into its deleted state so that listeners see a deletion rather than a
	 * detail change.
	 */
	public void setNotifyDeleted() {
		updatePublisher.setTaxonDeleted();
	}

	public SBdb getDatabase() {return this.sbdb;}
	
	public Taxon getLink() { return link; }
	
	/**
	 * STORED once a link taxon has been attached with setLink (the matched database species during
	 * loading), NOTSTORED while link is null.
	 */
	@Override
	public Color getStatus() { return (link != null) ? STORED : NOTSTORED; }
	
	public void setLink (Taxon link) { this.link = link; }

	public int getSpecID () {	return specID; }
	
	/**
	 * Name without author but with category. isFuncEquivalent compares these strings, so two taxa
	 * with identical display names count as equivalent whatever their ids.
	 */
	public String getSortEntry() { return this.toString(false, true) ; }
	
	public int getGenID() { return genus.getGenID(); }

	public String getDonorString() { return donorString; }

	public String getDonorOccType() { return donorOccType; }

	public void setDonorOccType( String occType) {donorOccType = occType; }

	public String getCatMnem() {return genus.getCategory().getMnem(); }
	
	public String getGenusName() { return genus.getGenus(); }

	public String getSubGenus() { return genus.getSubGenus(); }

	public String getSpecies() { return species; }

	public String getSubSpecies() { return subSpecies; }

	public String getAuthor() { return author; }

	public int getYear() { return year; }	

	public String getAlphaCode() { return alphaCode; }
	
	public Genus getGenus() { return genus; }

	/**
	 * Returns a new Audit built through its copy constructor, so callers work on that object and
	 * not on this taxon's field.
	 */
	public Audit getAudit() {
		return new Audit(audit);
	}
	
	/**
	 * Hands back a fresh Date so callers can't change the stored timestamp; null when no
	 * modification time is recorded.
	 */
	public Date getModified() { return (audit.modified != null ? new Date(audit.modified.getTime()) : null); }

	/**
	 * Returns an empty string when the modifier id is below 1 or the user is unknown. A failed
	 * user lookup returns an error text instead of throwing, so display code never has to handle
	 * SQLException here.
	 */
	public String getModifier() { 
		if (audit.modifier<1) 
			return "";
		try {
			Userdef user = sbdb.getUser(audit.modifier);
			if (user==null) return "";
			return user.getAbr();
		} catch (SQLException sql) {
			return "Error loading users";
		}
	}
	
	/**
	 * 
	 * @param field index of qualifier 0-7
	 * @return Qualifier
	 */
	public Qualifier getQualifier( int field ) {
		// Indices 0-3 go to the genus qualifiers, and 4-7 go to this taxon's own array at field-4.
		// For example, field 6 reads qualifiers[2], the one writeDEX labels pre-subspecies.
		if (field<0 || field >7)
			throw new IllegalArgumentException("Attempt to get taxon qualifier "+field);
		if (field < 4)
			return genus.getQualifier(field);
		return qualifiers[field-4];
	}
	
	/**
	 * Indexes the species-level array directly, so 0 here is the same qualifier as
	 * getQualifier(4).
	 */
	public Qualifier getQualifierSpecies(int field) {
		if (field<0 || field>3)
			throw new IllegalArgumentException("Attempt to get taxon qualifier "+field);
		return qualifiers[field];
	}
	
	/**
	 * The four species-level qualifiers in array order: before species, after species, before
	 * subspecies, after subspecies.
	 */
	public Qualifier getQ1() { return qualifiers[0]; }
	
	public Qualifier getQ2() { return qualifiers[1]; }

	public Qualifier getQ3() { return qualifiers[2]; }
	
	public Qualifier getQ4() { return qualifiers[3]; }
	
	/**
	 * Triggers the lazy load of notes, reference and URL together. After a load the value is an
	 * empty string, not null, when no row exists or the workspace is disconnected.
	 */
	public String getNotes() throws SQLException { 
		loadNotesAndRefs(null);
		return notes; 
	}
	
	public String getReference() throws SQLException { 
		loadNotesAndRefs(null);
		return reference; 
	}
	
	/**
	 * With load false this returns whatever is in memory, which may still be null if nothing has
	 * been loaded or set.
	 */
	public String getReference(boolean load) throws SQLException { 
		if (load) loadNotesAndRefs(null);
		return reference; 
	}
	
	/**
	 * Changes only the in-memory URL; updateNoteRefs is the method that writes URLs to TXURL.
	 */
	public void setURL(String url, boolean storeInDatabase) {
		if (storeInDatabase) 
			assert false;
		this.url = url;
	}
	
	public String getURL(boolean load) throws SQLException { 
		if (load) loadNotesAndRefs(null);
		return url; 
	}
	
	static int NQUAL = 8;
	
	static int[] preqal = { 1, 0, 1, 0, 1, 0, 1, 0};
	
	static int NSYM = 9;
	static int MAXSYM = 6;
	
	static String[] qulsym = {
		"\"",
		"?",
		"cf.",
		"aff.",
		"ss.",
		"sl.",
		"grp.",	
		"sensu",
		"var." };
	
	static int[][] symord = {
		{1, 2, 3, 0,-1,-1,},
		{1, 0, 6, 4, 5,-1,},
		{2, 3, 0,-1,-1,-1,},
		{1, 0, 6, 4, 5,-1,},
		{2, 3, 0,-1,-1,-1,},
		{1, 0, 6, 4, 5, 7,},
		{2, 3, 0, 8,-1,-1,},
		{1, 0, 4, 5, 7,-1,},
	};
	
	static int[][] mutexc = {
		{1, 1, 2, 2, 0, 0, 0, 0, 0, },
		{1, 1, 0, 0, 2, 2, 2, 0, 0, },
		{1, 0, 2, 2, 0, 0, 0, 0, 0, },
		{1, 1, 0, 0, 2, 2, 2, 0, 0, },
		{1, 0, 2, 2, 0, 0, 0, 0, 0, },
		{1, 1, 0, 0, 2, 2, 2, 2, 0, },
		{1, 0, 2, 2, 0, 0, 0, 0, 2, },
		{1, 1, 0, 0, 2, 2, 0, 2, 0, },
	};

	/**
	 * Plain substring test against every symbol in qulsym, so a symbol anywhere in the text
	 * counts. For example "Xus aff. yus" returns true because of "aff.".
	 */
	private static boolean containsQualifier(String s) {
		for (int i = 0; i < qulsym.length; i++) {
			if (s.contains(qulsym[i])) 
				return true;
		}
		return false;
	}
	
	/**
	 * Read once when the class loads. The explicit "if (!assertionsOff && ...) throw new
	 * AssertionError()" checks therefore follow the JVM's assertion setting for this class, just
	 * like assert statements.
	 */
	static final boolean assertionsOff = !Taxon.class.desiredAssertionStatus();
	
	/**
	 * validateFields runs first, so a builder with no genus or an empty species throws before any
	 * field is overwritten. The qualifiers are copied element by element into the existing final
	 * array, so the array keeps its identity while holding the builder's Qualifier objects; url
	 * and the database reference are left as they are.
	 */
	void copyFields(Builder storeTaxon) {
		storeTaxon.validateFields();
		species = storeTaxon.species;
		subSpecies = storeTaxon.subSpecies;
		genus = storeTaxon.genus;
		System.arraycopy(storeTaxon.qualifiers, 0, qualifiers, 0, qualifiers.length);
		author = storeTaxon.author;
		year = storeTaxon.year;
		alphaCode= storeTaxon.alphaCode;	
		audit = storeTaxon.audit;
		notes = storeTaxon.notes;
		reference = storeTaxon.reference;
		updatePublisher.setTaxonDetailsChanged();
	}
	
	/**
	 * Only acts for a linked taxon that has no type image yet. It requires this taxon's database
	 * to be disconnected (a workspace) and the link's to be connected, then copies the link's type
	 * image set into this workspace; an IOException from ImageSet is rethrown as SBException.
	 */
	void copyLinkImageSet() throws SQLException, SBException { 
		if (link==null) return;
		if (imageType!=null) return;
		if (!assertionsOff && sbdb.isConnected()) throw new AssertionError();
		if (!assertionsOff && !link.sbdb.isConnected()) throw new AssertionError();
		try {
			if (link.getImageType()!=null)
				imageType = new ImageSet(sbdb, link.imageType);
		} catch (IOException ioe) {
			throw new SBException("Unexpected IO Exception", ioe);
		}
	}
	
	/**
	 * The database is written only when a db is given and the taxon has a real id (specID>0);
	 * otherwise only memory changes. The audit is changed on a copy and assigned after
	 * executeUpdate succeeds, so a failed update leaves the in-memory audit as it was.
	 */
	public void setAuthor(SBdb db, String auth, int year) throws SQLException {
		if (db!=null && specID>0) {
			Audit tempAudit = new Audit(audit);
			Statement stmt = db.getDatabase().createStatement();
			String sql = "UPDATE "+db.DBTableName("species")+" SET author="+SB.DBString(auth);
			// A year of 0 or less is stored as NULL, matching Builder.year, which turns
			// out-of-range years into 0.
			if (year>0)
				sql += ",year="+year;
			else
				sql += ",year=NULL";
			sql += ","+tempAudit.sqlUpdate(db, stmt,false)+" WHERE spec_id="+specID;
			sql = db.modQuery(sql);
			stmt.executeUpdate(sql);
			stmt.close();
			audit = tempAudit;
		}
		author=auth;
		this.year=year;
		updatePublisher.setTaxonDetailsChanged();
	}
	
	/**
	 * Same pattern as setAuthor, but keyed on whether sbdb is connected. The finally block closes
	 * the statement even when the update fails, and the audit copy replaces the field only after
	 * success.
	 */
	public void setAlphaCode(String s) throws SQLException {
		if (sbdb.isConnected()) {
			Audit tempAudit = new Audit(audit);
			Statement stmt = sbdb.getDatabase().createStatement();
			String sql = "UPDATE "+sbdb.DBTableName("species")+" SET alphacode="+
					SB.DBString(s)+","+tempAudit.sqlUpdate(sbdb, stmt, false)+
					" WHERE spec_id="+specID;
			try {
				stmt.executeUpdate(sbdb.modQuery(sql));
			} finally {
				stmt.close();
			}
			audit = tempAudit;
		}
		alphaCode = s;
		updatePublisher.setTaxonDetailsChanged();
	}
	
	Date getSpeciesUpdated() { return audit.updated; }
	
	/**
	 * Builds a single-row lookup by spec_id that fillSpecies can run again and again with new ids;
	 * the caller owns the statement and closes it.
	 */
	static PreparedStatement getFillSpeciesStatement(SBdb db) throws SQLException {
		String sql = "SELECT gen_id,q1,species,q2,q3,sub_spec,q4,author,year,alphaCode,"+Audit.sqlFieldString();
		sql += " FROM " + db.DBTableName("species") + " s WHERE spec_id=?";
		sql = db.modQuery(sql);
		PreparedStatement pStmt = db.getDatabase().prepareStatement(sql);
		return pStmt;
	}
	
	/**
	 * Self-fills using a PreparedStatement
	 * @param specID
	 * @param pStmt
	 * @return genID
	 * @throws SQLException
	 */
	static int fillSpecies(int specID, PreparedStatement pStmt, Builder storeTaxon) throws SQLException {
		pStmt.setInt(1, specID);
		// genID stays 0 when no row matches. In that case the builder is left untouched, and
		// callers can tell from the 0 that the species is missing.
		int genID=0;
		ResultSet rs = pStmt.executeQuery(); 
		if (rs.next()) {
			genID = rs.getInt("gen_id");
			// Database columns q1..q4 go to builder qualifier indices 4..7, the same mapping used
			// by loadAll and load.
			storeTaxon.qual(4,rs.getString("q1"));
			storeTaxon.species(rs.getString("species"));
			storeTaxon.qual(5, rs.getString("q2"));
			storeTaxon.qual(6, rs.getString("q3"));
			storeTaxon.subSpecies(rs.getString("sub_spec"));
			storeTaxon.qual(7, rs.getString("q4"));
			storeTaxon.author(rs.getString("author"));
			storeTaxon.year(rs.getInt("year"));
			storeTaxon.alphaCode(rs.getString("alphacode"));
			storeTaxon.audit(new Audit(rs));			
		}
		return genID;
	}
	
	/**
	 * The first call loads every dictionary's code for this species in one query and fills the
	 * cache. After that, a request for a dictionary not yet cached runs a single-row query. For
	 * example, with rows (1,100) and (3,250), a first call for dictionary 3 caches {1:100, 3:250}
	 * and returns 250. A dictionary with no row returns null, and on later calls it is queried
	 * again each time.
	 */
	public Integer getSipmCode(int dictionary) throws SQLException {
		if (sipmCode == null) {
			sipmCode = new HashMap<Integer,Integer>();
			String sql = "SELECT ccode,sipm_code FROM "+sbdb.DBTableName("SIPMCODE")+
				" WHERE spec_id="+specID;
			Statement stmt = sbdb.getDatabase().createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					int ccode = rs.getInt("ccode");
					int code = rs.getInt("sipm_code");
					sipmCode.put(ccode, code);
				}
			} finally {
				stmt.close();
			}
		}
		else {
			if (sipmCode.get(dictionary)==null) {
				String sql = "SELECT sipm_code FROM "+sbdb.DBTableName("SIPMCODE")+
				" WHERE spec_id="+specID+" AND ccode="+dictionary;
				Statement stmt = sbdb.getDatabase().createStatement();
				try {
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) {
						int code = rs.getInt("SIPM_CODE");
						sipmCode.put(dictionary, code);
					}
				} finally {
					stmt.close();
				}
			}
		}
		return sipmCode.get(dictionary);
	}
	
	/**
	 * Self-joins TAXONOCC to find samples where the donor and the target already occur with the
	 * same analysis, status (two NULLs count as equal), identification type, specimen type and
	 * well. Those rows would become duplicates if the donor were renumbered to the target. The
	 * optional well-list join and single-well filter narrow the search and cannot be combined. Any
	 * hit throws an SBException whose data is the list of CoOccurrence records.
	 */
	public static void checkCoOccurrences(SBdb sbdb, int donor, int target, int targetSpecType,
			int wellListID, int restrictToWellID) throws SBException, SQLException {
		if (wellListID>0 && restrictToWellID>0) throw new IllegalArgumentException("Error in call to checkOccOccurrences - can't specify both well list and wellID");
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "SELECT w.well_name,w.units,v.well_id,v.well_code,s.top_depth,s.base_depth,s.type,f1.samp_id,f1.analy_id," +
				"f1.ident_type,f1.status,f1.spec_type_id FROM "+sbdb.DBTableName("TAXONOCC")+" f1, "+
												 sbdb.DBTableName("TAXONOCC")+" f2,"+
				sbdb.DBTableName("WELLS")+" w,"+sbdb.DBTableName("WELL_IDENT")+" v,"+
				sbdb.DBTableName("SAMPLES")+" s ";
		if (wellListID>0)
			sql += ", "+sbdb.DBTableName("SBWLMB")+" l ";
		sql += " WHERE  f1.samp_id=f2.samp_id AND " +
			"f1.analy_id=f2.analy_id AND f1.spec_id="+donor+
			" AND f2.spec_id="+target+
			" AND ((f1.status=f2.status) or (f1.status is null and f2.status is null)) "+ //handle null status
			" AND f1.ident_type=f2.ident_type "+
			" AND f1.spec_type_id=f2.spec_type_id "+
			" AND f1.well_id=f2.well_id "+
			" AND f1.samp_id=s.samp_id AND f1.well_id=v.well_id AND v.well_id=s.well_id AND w.well_code=v.well_code";
		if (wellListID>0) {
			sql += " AND s.well_id = l.well_id AND l.id="+wellListID;
		}
		if (restrictToWellID>0)
			sql += " AND s.well_id="+restrictToWellID;
		
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			List coOccurrences = new LinkedList();
			// The well name and code are written only when the well code differs from the previous
			// row's. Following rows from the same well start with "  ..." instead, which gives a
			// reason like "Name(CODE), <depths>, <type> (SampID=5)" and then "  ...<depths>,
			// <type> (SampID=6)".
			String lastCode = "";
			while (rs.next()) {
				String wellName = rs.getString("well_name");
				char units = SB.getDBChar(rs, "units");
				int wellID = rs.getInt("well_id");
				String wellCode = rs.getString("well_code");
				String item = "";
				if (!wellCode.equals(lastCode)) {
					item = wellName;
					item += "(";
					item += wellCode;
					item += ")";
					item += ", ";
					lastCode = wellCode;
				}
				else
					item += "  ...";
				BigDecimal topDepth = SB.getBigDecimal(rs, "top_depth",
						sbdb.getDBType() == SBdb.DBType.SQLITE);
				BigDecimal baseDepth = SB.getBigDecimal(rs, "base_depth",
						sbdb.getDBType() == SBdb.DBType.SQLITE);
				// The depth part shows top-base when both depths exist, and only the one present
				// otherwise; the units character from the well is passed to SB.getDepthString.
				if (topDepth!=null) {
					item += SB.getDepthString(topDepth.doubleValue(), units, 2);
				}
				if (baseDepth!=null) {
					if (topDepth!=null)
						item += "-";
					item += SB.getDepthString(baseDepth.doubleValue(), units, 2);
				}
				item += ", ";
				item += rs.getString("type");
				item += " (SampID=";
				int sampID = rs.getInt("samp_id");
				item += sampID;
				item += ")";
				int analyID = rs.getInt("analy_id");
				char identType = SB.getDBChar(rs, "ident_type");
				// Only status 'R' counts as reworked; NULL or any other status loads the
				// occurrence as not reworked.
				boolean reworked = SB.getDBChar(rs, "status")=='R'?true:false;
				int specType = rs.getInt("spec_type_id");
				CoOccurrence coOcc = new CoOccurrence();
				coOcc.wellID = wellID;
				coOcc.sampID = sampID;
				coOcc.analyID = analyID;
				coOcc.reason = item;
				// Both sides are loaded as TaxonOcc objects, so the caller receiving the exception
				// can show or resolve each conflicting pair.
				coOcc.target = TaxonOcc.load(sbdb, wellID, sampID, analyID, 
						sbdb.getTaxon(target), reworked, identType, specType);
				coOcc.donor = TaxonOcc.load(sbdb, wellID, sampID, analyID,
						sbdb.getTaxon(donor), reworked, identType, specType);
				coOccurrences.add(coOcc);
			}
				
				// The exception is thrown only after the whole result set has been read, so it
				// carries every conflict and not just the first.
				if (coOccurrences.size()>0) {
					SBException e = new SBException("Cannot update/merge taxon (ID="+donor+", to ID="+target+") because it would " +
							"create co-occurring data\nThe samples in which this happens are listed");
					e.setData(coOccurrences);
					throw e;
				}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Refuses to set one specimen type on all of this species' occurrences when that would make
	 * two occurrences in the same well, sample, analysis, status and identification type
	 * identical. The self-join returns rows only where two such occurrences differ in
	 * spec_type_id, and each pair appears from both sides under the same key. For example, types 1
	 * and 2 in the same sample give two rows with one key, and the second one throws.
	 */
	public void updateOccSpecType(int newSpecType) throws SQLException, SBException, SBPermissionException {
		if (!SBRestrictable.canWrite(sbdb))
    		throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		
		String sql = "SELECT w.well_name,f1.well_id,f1.samp_id,f1.analy_id,"+
			"f1.ident_type,f1.status,f1.spec_type_id FROM "+sbdb.DBTableName("TAXONOCC")+" f1, "+
												 sbdb.DBTableName("TAXONOCC")+" f2,"+
				sbdb.DBTableName("WELLS")+" w,"+sbdb.DBTableName("WELL_IDENT")+" v"+
			" WHERE  f1.well_id=f2.well_id AND f1.samp_id=f2.samp_id AND "+
				"f1.analy_id=f2.analy_id AND f1.spec_id="+specID+
			" AND f2.spec_id="+specID+
			" AND ((f1.status=f2.status) or (f1.status is null and f2.status is null)) "+ //handle null status
			" AND f1.ident_type=f2.ident_type "+
			" AND f1.spec_type_id<>f2.spec_type_id"+
			" AND f1.well_id=v.well_id AND w.well_code=v.well_code";
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			HashMap<String,Integer> occs = new HashMap<String,Integer>();
			while (rs.next()) {			
				int wellID = rs.getInt("well_id");
				int sampID = rs.getInt("samp_id");
				int analyID = rs.getInt("analy_id");
				char identType = rs.getString("ident_type").charAt(0);
				char status = SB.getDBChar(rs, "status");
				int specType = rs.getInt("spec_type_id");
				String wellName = rs.getString("well_name");
				
				// The key leaves out spec_type_id on purpose: the types are what differ, and after
				// the update they would all be equal.
				String key = ""+wellID+sampID+analyID+identType+status; 
				if (occs.get(key)!=null) {
					throw new SBException("Cannot update sub-type for '"+this+"' because it would cause conflicting occurrences in well "+
							wellName+".");
				}
				occs.put(key,specType);
			}
			
			//proceed with update
			sql = "UPDATE "+sbdb.DBTableName("TAXONOCC")+" SET spec_type_id="+newSpecType+" WHERE spec_id="+specID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
	
	/**
	 * Reads the whole species table in one pass, ordered by id. Ids already in the map are
	 * skipped, so existing Taxon objects and their listener registrations are kept. The genus
	 * comes from the supplied map; when it is missing, build's validateFields throws
	 * IllegalStateException, which is caught and shown, and only that row is skipped.
	 */
	static void loadAll(SBdb sbdb, Map<Integer, Taxon> set, Map<Integer,Genus> genera)
		throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "SELECT gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,"+Audit.sqlFieldString() +
			" FROM " +  sbdb.DBTableName("species")+" ORDER BY spec_id";
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int genID = rs.getInt("gen_id");
				int specID = rs.getInt("spec_id");
				if (set.get(specID) == null) {
					Builder storeTaxon = new Builder();
					storeTaxon.genus(genera.get(genID));
					storeTaxon.qual(4,rs.getString("q1"));
					storeTaxon.species(SB.getDBString(rs, "species"));
					storeTaxon.qual(5, rs.getString("q2"));
					storeTaxon.qual(6, rs.getString("q3"));
					storeTaxon.subSpecies(rs.getString("sub_spec"));
					storeTaxon.qual(7, rs.getString("q4"));
					storeTaxon.author(rs.getString("author"));
					storeTaxon.year(rs.getInt("year"));
					storeTaxon.alphaCode(rs.getString("alphaCode"));
					storeTaxon.audit(new Audit(rs));
					try {
						// build needs specID>=1 and a non-null sbdb. Any RuntimeException from it
						// is reported through StackError instead of stopping the load of the
						// remaining rows.
						Taxon t = storeTaxon.build(specID, sbdb);
						set.put(t.specID, t);
					} catch (RuntimeException re) {
						//should't happen at this stage
						StackError.showStackError(
								"", re);
					}
				}
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * @param sbdb
	 * @param checkCoOccurrences
	 * @param donor
	 * @param target
	 * @param targetSpecType
	 * @param retainJuniorSynonym if >0, the synonymy scheme in which the donor is kept as a synonym of the target
	 * @return true if the donor's genus was deleted
	 * @throws SBException
	 * @throws SQLException
	 * @throws SBPermissionException 
	 */
	static boolean merge(SBdb sbdb, boolean checkCoOccurrences, int donor, int target, int targetSpecType,
			int retainJuniorSynonym) throws SBException, SQLException, SBPermissionException {
		// The co-occurrence check runs before any table is touched, so when it throws, nothing has
		// changed.
		if (checkCoOccurrences)
			checkCoOccurrences(sbdb, donor, target, targetSpecType, 0, 0);
		String sql = "";
		// Two statements are needed because stmt keeps the outer ResultSet open while stmt2 runs
		// the per-row updates. Running an update on stmt inside those loops would close the result
		// set being read.
		try (Statement stmt = sbdb.getDatabase().createStatement();
				Statement stmt2 = sbdb.getDatabase().createStatement()) {

			//groups
			sql = "SELECT grp_id FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE spec_id="+target;
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int grpID = rs.getInt("grp_id");
				//remove all before adding
				sql = "DELETE FROM ";
				sql += sbdb.DBTableName("GROUPMBR");
				sql += " WHERE spec_id=" + donor;
				sql += " AND grp_id=" + grpID;
				stmt2.executeUpdate(sbdb.modQuery(sql));
				
				TxGroup g = sbdb.getTxGroup(grpID);
				g.updateAudit();
			}
			// Groups that still hold the donor also get an audit stamp, because their member
			// changes to the target in the next UPDATE.
			sql = "SELECT grp_id FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE spec_id="+donor;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int grpID = rs.getInt("grp_id");
				
				TxGroup g = sbdb.getTxGroup(grpID);
				g.updateAudit();
			}
			sql = "UPDATE "+sbdb.DBTableName("GROUPMBR")+" SET spec_id="+target+" WHERE spec_id="+donor;	
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			//groups (genus)
			int donorGenID = 0;
			// spec_id identifies a single species row, so this loop keeps that row's genus id; it
			// stays 0 if the donor doesn't exist.
			sql = "SELECT gen_id FROM " + sbdb.DBTableName("species") 
					+ " WHERE spec_id=" + donor;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				donorGenID = rs.getInt("gen_id");
			}
			// The genus can be removed only if no other species uses it. For example, if genus 12
			// holds donor 40 and species 41, the next query finds 41 and deleteGenus becomes
			// false.
			boolean deleteGenus = true;
			// check if donor genus in use after transfer
			sql = "SELECT gen_id FROM "+sbdb.DBTableName("species")+" WHERE gen_id="+
				donorGenID + " AND spec_id <>" + donor;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next())
				deleteGenus = false;
			
			// Genus-level group memberships are removed through TxGroup.deleteGenera, so group
			// objects stay consistent. This happens only when the donor species will really be
			// deleted (no junior synonym kept) and its genus would be left empty.
			if (retainJuniorSynonym==0 && deleteGenus) {
				//remove groups
				Genus genus = sbdb.getGenus(donorGenID);
				List<Genus> genera = new ArrayList<Genus>();
				genera.add(genus);
				sql = "SELECT grp_id FROM "+sbdb.DBTableName("GROUPMBR_GENUS")+
					" WHERE gen_id=" + donorGenID;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					int grpID = rs.getInt("grp_id");
					TxGroup g = sbdb.getTxGroup(grpID);
					g.deleteGenera(genera);
					g.updateAudit();
				}
			}
			
			//overview
			sql = "SELECT ovr_id FROM ";
			sql += sbdb.DBTableName("OVR_MAP");
			sql += " WHERE spec_id="+target;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int ovrID = rs.getInt("ovr_id");
				//remove all before adding
				sql = "DELETE FROM ";
				sql += sbdb.DBTableName("OVR_MAP");
				sql += " WHERE spec_id="+donor;
				sql += " AND ovr_id="+ovrID;
				stmt2.executeUpdate(sbdb.modQuery(sql));
			}
			//ovr_map
			try {
				sql = "UPDATE "+sbdb.DBTableName("OVR_MAP")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("OVR_MAP")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			//synonymy
			//remove existing synonym of donor to target unless it is retained
			if (retainJuniorSynonym==0){
				sql = "DELETE FROM "+sbdb.DBTableName("SYNONYMY")+" WHERE spec_id="+donor+
				" AND pref="+target;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			//remove synonym of target to donor
			sql = "DELETE FROM "+sbdb.DBTableName("SYNONYMY")+" WHERE spec_id="+
				target+" AND pref="+donor;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			// In retention mode the donor species row survives and is recorded as a junior synonym
			// of the target in the given scheme. The SELECT stops a duplicate insert when the
			// record already exists.
			if (retainJuniorSynonym>0) { //retain synonym scheme
				sql = "SELECT pref FROM ";
				sql += sbdb.DBTableName("SYNONYMY");
				sql += " WHERE pref="+target+" AND spec_id="+donor+" AND sch_id="+
					retainJuniorSynonym;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				//only add if doesn't already exist
				if (!rs.next()) {
					sql = "INSERT INTO ";
					sql += sbdb.DBTableName("SYNONYMY");
					sql += " (sch_id, pref, spec_id) VALUES (" +
						retainJuniorSynonym+","+target+","+donor+")";
					stmt2.executeUpdate(sbdb.modQuery(sql));
				}
			}
			// change over previous synonym refs 
			else {
				//remove donor synonym records that duplicate the target's
				sql = "SELECT pref,sch_id FROM ";
				sql += sbdb.DBTableName("SYNONYMY");
				sql += " WHERE spec_id="+target;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					int prefID = rs.getInt("pref");
					int schID = rs.getInt("sch_id");
					//remove all before adding
					sql = "DELETE FROM ";
					sql += sbdb.DBTableName("SYNONYMY");
					sql += " WHERE spec_id="+donor;
					sql += " AND pref="+prefID;
					sql += " AND sch_id="+schID;
					stmt2.executeUpdate(sbdb.modQuery(sql));
				}
				
				sql = "UPDATE "+sbdb.DBTableName("SYNONYMY")+" SET spec_id="+
					target+" WHERE spec_id="+donor;	
				stmt.executeUpdate(sbdb.modQuery(sql));
				
				sql = "UPDATE "+sbdb.DBTableName("SYNONYMY")+" SET pref="+
					target+" WHERE pref="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));

			}
			
			try {
				sql = "UPDATE " + sbdb.DBTableName("SIPMCODE") + " SET spec_id="
						+ target + " WHERE spec_id=" + donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { // handle unique constraint violation
				sql = "DELETE FROM " + sbdb.DBTableName("SIPMCODE")
						+ " WHERE spec_id=" + donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}

			// find wellID,sampID,analyID for updating samples hdr
			Audit.setServerDate(sbdb, stmt);
			sql = "SELECT well_id, samp_id, analy_id FROM "+
				sbdb.DBTableName("TAXONOCC")+" WHERE spec_id="+donor;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int wellID = rs.getInt("well_id");
				int sampID = rs.getInt("samp_id");
				int analyID = rs.getInt("analy_id");
											
				//audit list
				sql = "UPDATE "+sbdb.DBTableName("SMPDTL")+" SET updater="+sbdb.getUser().getUsrID()+
				",updated='"+SB.DBdtf.format(Audit.serverDate)+"' WHERE "+
				" well_id="+wellID+" AND samp_id="+sampID+" AND analy_id="+analyID;
				stmt2.executeUpdate(sbdb.modQuery(sql)); 
			}
			// Closing stmt2 early is allowed; the try-with-resources close at the end then has no
			// effect on it, as JDBC defines close on an already closed statement.
			stmt2.close();
			
												
			//occurrences
			sql = "UPDATE "+sbdb.DBTableName("TAXONOCC")+" SET spec_id="+target;
			if (targetSpecType>-1) {
				sql += ",spec_type_id="+targetSpecType;
			}
			sql += " WHERE spec_id="+donor;
			System.out.println("SQL: "+sbdb.modQuery(sql));
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			//load matches
			try {
				sql = "UPDATE "+sbdb.DBTableName("TXLOAD")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("TXLOAD")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			//depth limits
			try {
				sql = "UPDATE "+sbdb.DBTableName("TXDEPTH")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("TXDEPTH")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
				
			//notes
			try {
				sql = "UPDATE "+sbdb.DBTableName("TXNOTES")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("TXNOTES")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			//refs
			try {
				sql = "UPDATE "+sbdb.DBTableName("TXREFS")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("TXREFS")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			//images
			sql = "UPDATE "+sbdb.DBTableName("TXIMAGE")+" SET spec_id="+
				target+" WHERE spec_id="+donor;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			//urls
			try {
				sql = "UPDATE "+sbdb.DBTableName("TXURL")+" SET spec_id="+
					target+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			} catch (SQLException ex) { //handle unique constraint violation
				sql = "DELETE FROM "+sbdb.DBTableName("TXURL")+" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			
			
			//finally delete transferred species and genus
			if (retainJuniorSynonym==0) {
				sql = "DELETE FROM "+sbdb.DBTableName("SPECIES")+
				" WHERE spec_id="+donor;
				stmt.executeUpdate(sbdb.modQuery(sql));
				
				if (deleteGenus) {
					sql = "DELETE FROM " + sbdb.DBTableName("groupmbr_genus") + 
						" WHERE gen_id=" + donorGenID;
					sql = "DELETE FROM " + sbdb.DBTableName("genus") + 
						" WHERE gen_id=" + donorGenID;
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
			
			// True only when the genus row was actually deleted, so the caller can drop the
			// matching Genus from memory.
			return deleteGenus && retainJuniorSynonym==0; // deleted genus
		}	
	}
	
	/**
	 * Delegates the count to the genus and needs both the database reference and the genus to be
	 * set.
	 */
	public int checkNSpeciesOfGenus() throws SQLException {
		if (sbdb == null) 
			throw new IllegalStateException("database reference null in checkNspecies");
		if (genus == null) 
			throw new IllegalStateException("Genus ID zero in checkNspecies");
		return genus.checkNSpecies(sbdb);
	}
	
	/**
	 * In a connected database a write permission is required and the full row is rewritten from
	 * the builder, with qualifiers saved through toString(null) and a year of 0 or less saved as
	 * NULL. copyFields runs only after the UPDATE returns, so a failed write leaves memory
	 * unchanged; a disconnected workspace only updates memory.
	 */
	void update(SBdb sbdb, Builder updateTaxon) throws SQLException, SBPermissionException {
		if (sbdb.isConnected() && !SBRestrictable.canWrite(sbdb))
			throw new SBPermissionException("No permission to edit taxon");
		if (sbdb.isConnected()) {
			Statement stmt = sbdb.getDatabase().createStatement();
			String sql = "UPDATE "+sbdb.DBTableName("species")+" SET "+
			"gen_id="+updateTaxon.genus.getGenID()+
			",q1="+SB.DBString(updateTaxon.qualifiers[0].toString(null))+
			",q2="+SB.DBString(updateTaxon.qualifiers[1].toString(null))+
			",q3="+SB.DBString(updateTaxon.qualifiers[2].toString(null))+
			",q4="+SB.DBString(updateTaxon.qualifiers[3].toString(null))+
			",species="+SB.DBString(updateTaxon.species)+
			",sub_spec="+SB.DBString(updateTaxon.subSpecies)+
			",author="+SB.DBString(updateTaxon.author);
			if (updateTaxon.year>0)
				sql += ",year="+updateTaxon.year;
			else
				sql += ",year=NULL";
			sql += ",alphacode="+SB.DBString(updateTaxon.alphaCode)+","+
				updateTaxon.audit.sqlUpdate(this.sbdb,stmt,false)+" WHERE spec_id="+specID;
			try {
				stmt.executeUpdate(this.sbdb.modQuery(sql));
			} finally {
				stmt.close();
			}
		}
		copyFields(updateTaxon);
	}
	
		/**
		 * Counts this species' occurrences; withSpecType limits the count to those with
		 * spec_type_id>0. A taxon without a stored id (specID<1) returns 0 without querying.
		 */
		public int checkOcc(boolean withSpecType) throws SQLException {
			if (specID<1) return 0;
			if (sbdb==null) throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
			int nSpecies = 0; 
			String sql = "SELECT count(spec_id) as nspecies FROM ";
			sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + specID;
			if (withSpecType)
				sql += " AND spec_type_id > 0";
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					nSpecies += rs.getInt("nspecies");
				}
			}
		return nSpecies;
	}
	
	/**
	 * Counts occurrences with exactly the given specimen type; like the overload above, it returns
	 * 0 for an unsaved taxon.
	 */
	public int checkOcc(int specTypeID) throws SQLException {
		if (specID<1) return 0;
		if (sbdb==null) throw new IllegalStateException("Database reference not initialised in taxon.checkOcc()");
		int nSpecies = 0; 
		String sql = "SELECT count(spec_id) as nspecies FROM ";
		sql += sbdb.DBTableName("TAXONOCC") + " WHERE spec_id=" + specID +
				" AND spec_type_id="+specTypeID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				nSpecies += rs.getInt("nspecies");
			}
		}
		return nSpecies;
	}
	
	/**
	 * Counts only species-level group memberships (GROUPMBR); groups that hold the taxon through
	 * its genus are not counted here.
	 */
	public int checkGroupOcc() throws SQLException {
		if (sbdb==null) throw new IllegalStateException("Database reference not initialised in taxon.checkGroupOcc()");
		int nGroups = 0; 
		String sql = "SELECT count(grp_id) as ngroup FROM ";
		sql += sbdb.DBTableName("GROUPMBR") + " WHERE spec_id=" + specID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				nGroups += rs.getInt("ngroup");
			}
		}
		return nGroups;
	}

	/**
	 * Optional columns go into the INSERT only when they have a value, leaving them NULL or
	 * defaulted otherwise. The column list and the VALUES list are built under the same conditions
	 * in the same order and must stay in step. For example, with only subspecies "b" and year 1900
	 * set, the columns are gen_id, species, spec_id, sub_spec, year and the audit fields.
	 */
	private void storeDB(SBdb sbdb) throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "INSERT INTO "+sbdb.DBTableName("species")+
			" ( gen_id, species, spec_id ";
		if (qualifiers[0].hasQuals()) sql += ",q1";
		if (qualifiers[1].hasQuals()) sql += ",q2";
		if (qualifiers[2].hasQuals()) sql += ",q3";
		if (!subSpecies.isEmpty()) sql += ",sub_spec";
		if (qualifiers[3].hasQuals()) sql += ",q4";
		if (!author.isEmpty()) sql += ",author";
		if (year>0) sql += ",year";
		if (!alphaCode.isEmpty()) sql += ",alphacode";
		sql += ","+Audit.sqlFieldString();
		sql += ") VALUES (" + genus.getGenID() + ","+
			SB.DBString(species) + ","+ specID;
		if (qualifiers[0].hasQuals()) sql += ","+SB.DBString(qualifiers[0].toString(null));
		if (qualifiers[1].hasQuals()) sql += ","+SB.DBString(qualifiers[1].toString(null));
		if (qualifiers[2].hasQuals()) sql += ","+SB.DBString(qualifiers[2].toString(null));
		if (!subSpecies.isEmpty()) sql += ","+SB.DBString(subSpecies);
		if (qualifiers[3].hasQuals()) sql += ","+SB.DBString(qualifiers[3].toString(null));
		if (!author.isEmpty()) sql += ","+SB.DBString(author);
		if (year>0) sql += ","+year;
		if (!alphaCode.isEmpty()) sql += ","+SB.DBString(alphaCode);
		sql += ","+audit.sqlInsert(sbdb, stmt)+")";		
		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally {
			stmt.close();
		}
	}

	/**
	 * Rewrites notes, reference and URL by deleting each table's row and inserting a new one only
	 * for a non-empty value, so an empty string means no row. The arguments must be non-null
	 * because isEmpty is called on each. The in-memory fields change only after all six statements
	 * succeed.
	 */
	void updateNoteRefs(String notes, String reference, String url) throws SQLException {
		Statement stmt = sbdb.getDatabase().createStatement();
		String sql = "DELETE FROM "+sbdb.DBTableName("TXNOTES")+
			" WHERE spec_id="+specID;
		try {
			stmt.executeUpdate(sbdb.modQuery(sql));
			if (!notes.isEmpty()) {
				sql = "INSERT INTO "+sbdb.DBTableName("TXNOTES")+
					" (spec_id,notes) VALUES ("+specID+","+SB.DBString(notes)+")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			sql = "DELETE FROM "+sbdb.DBTableName("TXREFS")+
				" WHERE spec_id="+specID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			if (!reference.isEmpty()) {
				sql = "INSERT INTO "+sbdb.DBTableName("TXREFS")+
					" (spec_id,reference) VALUES ("+specID+","+SB.DBString(reference)+")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			sql = "DELETE FROM "+sbdb.DBTableName("TXURL")+
				" WHERE spec_id="+specID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			if (!url.isEmpty()) {
				sql = "INSERT INTO "+sbdb.DBTableName("TXURL")+
					" (spec_id,url) VALUES ("+specID+","+SB.DBString(url)+")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		} finally {
			stmt.close();
		}
		this.notes = notes;
		this.reference = reference;
		this.url = url;
	}
	
	/**
	 * Fills the reference only when none is present, and only in memory. When a source is given,
	 * the text is wrapped as HTML with the source in bold, e.g. "Atlas" and "p. 12" become
	 * "<html><strong>Atlas</strong>: p. 12</html>".
	 */
	public void setReference(String source, String reference) {
		if (this.reference==null || this.reference.isEmpty()) {
			if (source != null)
				this.reference ="<html><strong>"+source+ "</strong>: " + reference + "</html>";
			else
				this.reference = reference;
		}
	}
	
	/**
	 * Normalises the species placeholder after optional case conversion; spSpp must be non-null
	 * because it is unboxed. With spSpp true, "sp" or "sp." without a subspecies becomes "spp.";
	 * with false, only a bare "sp" without a subspecies becomes "sp.". In both modes "spp" becomes
	 * "spp.".
	 */
	void clean(boolean convertSpeciesCase, Boolean spSpp) {
		if (convertSpeciesCase) {
			species = toSpeciesCase(species);
			subSpecies = toSpeciesCase(subSpecies);
		}
		if(spSpp) {
			if ((species.equals("sp") || species.equals("sp.")) && subSpecies.isEmpty()) {
				species = "spp.";
			}
			if (species.equals("spp")) {
				species = "spp.";
			}
		} else {
			if (species.equals("sp") && subSpecies.isEmpty()) {
				species = "sp.";
			}
			if (species.equals("spp")) {
				species = "spp.";
			}
		}
	}
	
	/**
	 * 
	 * @return A list of distinct species names for a particular category, genus and species
	 * @throws SQLException
	 */
	public static List lookupSpecies(SBdb sbdb, String catMnem, String genus, String species) throws SQLException {
		// An empty filter string skips that filter. Each filter clause ends in AND, and the final
		// gen_id join closes the chain. Quotes are doubled for SQL, and the species filter is a
		// case-insensitive prefix match.
		LinkedList list = new LinkedList();
		String sql = "SELECT s.species, s.sub_spec FROM "+
			sbdb.DBTableName("GENUS")+" g,"+sbdb.DBTableName("SPECIES")+" s WHERE ";
		if (!catMnem.isEmpty())
			sql+= "g.cat_mnem='" + catMnem.replace("'", "''") + "' AND ";
		if (!genus.isEmpty())
			sql += " ucase(g.genus)='" + genus.toUpperCase().replace("'", "''") + "' AND ";
		if (!species.isEmpty())
			sql += " ucase(s.species) like '"+species.toUpperCase().replace("'", "''") + "%' AND";
		sql += " g.gen_id=s.gen_id ORDER by species";
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				String item = rs.getString("species");
				String subSpec = rs.getString("sub_spec");
				// A subspecies is added to the returned name, e.g. "yus subsp. zus".
				if (subSpec!=null && subSpec.length()>0)
					item += " subsp. "+subSpec;
				list.add(item);
			}
		} finally {
			stmt.close();
		}
		return list;
	}
	

	/**
	 * A reload is skipped only when all three values are already in memory; after a load, each
	 * missing row becomes "", so later calls don't query again. A caller-supplied statement is
	 * used but not closed, so several taxa can share one statement. When disconnected, all three
	 * values are set to empty strings.
	 */
	void loadNotesAndRefs(Statement dbStmt) throws SQLException {
		//if exist in memory then don't reload from DB
		if (notes!=null && reference!=null && url!=null)
			return;
		
		if (sbdb.isConnected()) {
			Statement stmt = null;
			try {
				if (dbStmt!=null)
					stmt = dbStmt; //use passed in Statement object
				else
					stmt = sbdb.getDatabase().createStatement();
				String sql = "SELECT notes FROM "+sbdb.DBTableName("TXNOTES")+
				" WHERE spec_id="+specID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				notes = rs.next() ? rs.getString("notes") : "";
				sql = "SELECT reference FROM "+sbdb.DBTableName("TXREFS")+
				" WHERE spec_id="+specID;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				reference = rs.next() ? rs.getString("reference") : "";
				sql = "SELECT url FROM "+sbdb.DBTableName("TXURL")+
				" WHERE spec_id="+specID;
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				url = rs.next() ? rs.getString("url") : "";
			} finally {
				// if passed in Statement object is null, close stmt.
				if (dbStmt==null) {
					stmt.close();
				}
			}
		} else {
			notes = "";
			reference = "";
			url = "";
		}
	}
	
	public Discipline getDisc() { return genus.getDisc(); }
	
	/**
	 * Finds species rows in genus g whose name matches exactly or ignoring case. For each
	 * qualifier and for the subspecies, null means no filter, an empty value means the column must
	 * be NULL or '', and anything else is compared with the lower-cased column. Built taxa keep a
	 * default Audit because the audit columns aren't passed to the builder. The result is null,
	 * not an empty array, when nothing matches, and the caller owns the statement.
	 */
	static Taxon[] load(SBdb sbdb, Statement stmt, Genus g, String species, String subSpecies, 
			Qualifier sq1, Qualifier sq2, Qualifier sq3, Qualifier sq4) throws SQLException {
		String sql = "SELECT spec_id, species, q1, q2, q3, sub_spec, q4, author, year, alphacode,"+
			Audit.sqlFieldString()+" FROM " + sbdb.DBTableName("SPECIES");
		sql += " WHERE (species="+SB.DBString(species)+" OR ucase(species)="+
			SB.DBString(species.toUpperCase())+") AND gen_id="+g.getGenID();
		if (sq1!=null) {
			if (sq1.hasQuals())
				sql += " AND lcase(q1)='"+sq1+"'";
			else
				sql += " AND (q1 IS NULL or q1='')";
		}
		if (sq2!=null) {
			if (sq2.hasQuals())
				sql += " AND lcase(q2)='"+sq2+"'";
			else 
				sql += " AND (q2 IS NULL or q2='')";
		}
		if (sq3!=null) {
			if (sq3.hasQuals())
				sql += " AND lcase(q3)='"+sq3+"'";
			else
				sql += " AND (q3 IS NULL or q3='')";
		}
		if (subSpecies!=null) {
			if (!subSpecies.isEmpty())
				sql += " AND ucase(sub_spec)="+SB.DBString(subSpecies.toUpperCase());
			else
				sql += " AND (sub_spec IS NULL or sub_spec='')";
		}
		if (sq4!=null) {
			if (sq4.hasQuals())
				sql += " AND lcase(q4)='"+sq4+"'";
			else 
				sql += " AND (q4 IS NULL or q4='')";
		}
		LinkedList<Taxon> results = new LinkedList<Taxon>();
		ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
		while (rs.next()) {
			Builder storeTaxon = new Builder();
			int specID = rs.getInt("spec_id");
			storeTaxon.genus(g);
			storeTaxon.species(rs.getString("species"));
			storeTaxon.qual(4,rs.getString("q1"));
			storeTaxon.qual(5, rs.getString("q2"));
			storeTaxon.qual(6, rs.getString("q3"));
			storeTaxon.subSpecies(rs.getString("sub_spec"));
			storeTaxon.qual(7, rs.getString("q4"));
			storeTaxon.author(rs.getString("author"));
			storeTaxon.year(rs.getInt("year"));
			storeTaxon.alphaCode(rs.getString("alphacode"));
			results.add(storeTaxon.build(specID,sbdb));
		}
		if (!results.isEmpty())
			return results.toArray(new Taxon[results.size()]);
		return null;
	}
	
	/**
	 * Full form for status display: author and alpha code included, plus category.
	 */
	public String statusString() {
		return toString(true,false,true);
	}

	public String toString() {
		return toString (includeAuthorInString, includeAlphaInString, includeCategoryInString);
	}
	
	public AttributedString toAttributedString( boolean useAuthor, boolean includeCat ) {
		return toAttributedString(true, useAuthor, includeCat, null, null);
	}
	
	public AttributedString toAttributedString( boolean useItalics, boolean useAuthor, boolean includeCat, Integer synschID ) {
		return toAttributedString(useItalics, useAuthor, includeCat, null, synschID);
	}

	/**
	 * italicsPos holds start/end offset pairs, and the loop reads them two at a time, so the list
	 * must always be even in length. The preferred term's offsets are shifted by the length of the
	 * string after "  (" is added; for example, "Xus yus" is 7 characters, "  (" makes it 10, and
	 * a preferred italic span (0,3) becomes (10,13). A failed synonym lookup is printed, and the
	 * name is returned without the preferred term.
	 */
	public AttributedString toAttributedString(boolean useItalics,
			boolean useAuthor, boolean includeCat, String suffix,
			Integer synschID) {
		LinkedList<Integer> italicsPos = new LinkedList<Integer>();
		String string = toString(useAuthor, includeCat, useItalics?italicsPos:null, false);
		if (suffix!=null) string += suffix;
		if (synschID!=null) {
			try {
				Taxon pref = getPreferred(synschID);
				if (pref != null) {
					LinkedList<Integer> italicsPos2 = new LinkedList<Integer>();
					String prefString = pref.toString(useAuthor, includeCat, 
							useItalics?italicsPos2:null, false);
					string += "  (";
					for (Integer i : italicsPos2)
						italicsPos.add(i+string.length());
					string += prefString + ")";

				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		AttributedString ats = new AttributedString( string );
		for (Iterator<Integer> it=italicsPos.iterator(); it.hasNext(); )
			ats.addAttribute(TextAttribute.POSTURE, 
					TextAttribute.POSTURE_OBLIQUE, 
					it.next(), it.next());
		return ats;
	}
	
	/**
	 * Uses the preferred term only when synonymy is requested, a scheme is given and it has a
	 * preferred id above 0. A name containing a comma is wrapped CSV-style after its double quotes
	 * are turned into single quotes, e.g. Xus yus Smith, 1900 becomes "Xus yus Smith, 1900".
	 */
	public String toQuotedString(boolean useAuthor, boolean useSynonymy, SynonymScheme sch) throws SQLException, SBException {
		String strg = null;
		if (!useSynonymy || sch == null || sch.getPref(specID) <= 0) {
			strg = this.toString(useAuthor, false, null, true);
		} else {
			Taxon pref = sbdb.getTaxon(sch.getPref(specID));
			if (pref != null) {
				strg = pref.toString(useAuthor, false, null, true);
			} else {
				System.out.println("Problem getting preferred taxon term for: "+this);
				strg = this.toString(useAuthor, false, null, true);
			}
		}
		if (strg.indexOf(',')>=0) {
			if (strg.indexOf('"')>=0)
				strg = strg.replace('"', '\'');
			strg = "\"" + strg + "\"";
		}
		return strg;
	}
	
	/**
	 * Same choice of name as toQuotedString, including the fallback to this taxon's own name when
	 * the preferred id doesn't resolve, but without the comma quoting.
	 */
	public String toStringWithSynonym(boolean useAuthor, 
			boolean useSynonymy, SynonymScheme sch) throws SQLException, SBException {
		String strg = null;
		if (!useSynonymy || sch == null || sch.getPref(specID) <= 0) {
			strg = this.toString(useAuthor, false, null, true);
		} else {
			Taxon pref = sbdb.getTaxon(sch.getPref(specID));
			if (pref != null) {
				strg = pref.toString(useAuthor, false, null, true);
			} else {
				System.out.println("Problem getting preferred taxon term for: "+this);
				strg = this.toString(useAuthor, false, null, true);
			}
		}
		return strg;
	}

/**
 * A non-empty alpha code is appended in brackets, e.g. "Xus yus (XY1)".
 */
public String toString (boolean useAuthor, boolean useAlphaCode, boolean includeCat) {
	String name = toString( useAuthor, includeCat, null, false );
	//append alpha code in brackets if exists
	if (useAlphaCode && alphaCode!=null && alphaCode.length()>0)
		name = name + " (" + alphaCode + ")";
	return name;
}

public String toString(boolean useAuthor) { return toString(useAuthor, false, true); }

public String toString (boolean useAuthor, boolean includeCat) { return toString(useAuthor, false, includeCat); }

/**
 * With abr set, the category mnemonic is padded to 6 characters and the genus is shortened to its
 * initial and a dot, e.g. "X. yus". The full genus name is kept when it starts with a character
 * that isn't upper case, or when the species is undifferentiated, so "spp." still shows the whole
 * genus.
 */
public String toGenString(boolean abr, boolean includeCat) {
	if (!abr) return this.toString(false, includeCat, null, false);
	String strg = "";
	if (includeCat) {
		strg = getCatMnem();
		while (strg.length()<6)
			strg += " ";
	}
	String genString;
	if (!genus.getGenus().isEmpty() && !Character.isUpperCase(genus.getGenus().charAt(0)) ||
			isUndifferentiated() == 1)
		genString = getGenusName();
	else
		genString = getGenusName().charAt(0)+".";
	strg += genString+" "+this.toSpeciesString(false, null, false);
	return strg;
}

	/**
	 * Checks whether taxon is undifferentiated
	 * @return 1 if undifferentiated, otherwise 0
	 */
	int isUndifferentiated() {
		// Names such as "spp.", "sp. ..." (with a space), "fragments", "group", ".", or ones
		// starting with "indet" or "undiff" count as undifferentiated; "sp." alone does not,
		// because of the trailing space in the startsWith test.
		if (species.equals("spp.") || species.startsWith("sp. ") || species.equals("fragments") 
				|| species.equals("group") || species.equals(".")
				|| species.startsWith("indet") || species.startsWith("undiff"))
			return 1;
		return 0;
	}

	/**
	 * The genus part adds its own italic offsets. The species part's offsets are measured from 0
	 * in a separate list and then shifted by the genus text length plus one for the joining space.
	 */
	private String toString(boolean useAuthor, boolean includeCat, List<Integer> italics,
			boolean includeDotSpecName) {

		String name = genus.toString(includeCat, italics);
		
		List<Integer> spItalics = null;
		if (italics!=null)
			spItalics = new LinkedList<Integer>();
		
		int genusNameLen = name.length()+1;
		name += " "+toSpeciesString(useAuthor, spItalics, includeDotSpecName);
		
		if (spItalics!=null)
			for (Integer i : spItalics)
				italics.add(i+genusNameLen);
		
		return name;
	}

	/**
	 * Builds the species name string.
	 */
	private String toSpeciesString (boolean useAuthor, List<Integer> italics, boolean includeDotSpecName)
	{
		// italicsFlag is set only when the species name itself was italicised. It decides whether
		// the subspecies is italicised too, and a sensu qualifier after the species switches that
		// off.
		boolean italicsFlag = false;
		String name = "";
		// An empty species prints nothing here, and the "." placeholder is hidden unless
		// includeDotSpecName is set; the subspecies, q3/q4 and author parts are still added below.
		if ( !species.isEmpty() && (includeDotSpecName || !species.equals("."))){
			if ( qualifiers [0].hasQuals() ) 
				name += qualifiers[0].toString(true);
			// Names starting with "sp." or "spp." are placeholders and are not italicised.
			if (!(species.startsWith("sp.") || species.startsWith("spp.")) 
					&& italics!=null) {
					italics.add(name.length());
				italicsFlag = true;
			}
			name += species;
			if (italicsFlag && italics!=null)
				italics.add(name.length());
			if ( qualifiers [1].hasQuals() )
				name += qualifiers[1].toString(false);
		}
		name = name.trim();
		if ( qualifiers [2].hasQuals() ) 
			name += " "+qualifiers[2].toString(true);
		if (subSpecies!=null && subSpecies.length()>0) {
			if (italicsFlag && qualifiers[1].hasQual(TaxonQual.SENSU))
				italicsFlag=false;
			if(italicsFlag && italics!=null) italics.add(name.length()); 
			//check not already space (from sp. parsing for example)
			if(!qualifiers[2].hasQuals()) name += " ";
			name += subSpecies;
			if(italicsFlag && italics!=null) italics.add(name.length());
		}
		if ( qualifiers [3].hasQuals() ) 
			name += qualifiers[3].toString(false);
		name += getAuthorString(useAuthor);
		
		//fall back to donor string (species = '.' excluded)
		if (name.isEmpty() && !species.equals(".") && donorString!=null && donorString.length() > 0) { 
			name = donorString; //e.g. sp. 1
		}
		return name.trim();
	}
	
/** Called to get formatted author + date string including spaces.*/
public String getAuthorString (boolean useAuthor)
{
	// A sensu qualifier forces the author, either after the species when there is no subspecies or
	// after the subspecies. For example, author "Smith" and year 1900 give " Smith, 1900", a year
	// of 0 is left out, and an empty author with a year gives ", 1900".
	String name = "";
	if (useAuthor ||
			(qualifiers[1].hasQual(TaxonQual.SENSU) && subSpecies.isEmpty()) ||
			qualifiers[3].hasQual(TaxonQual.SENSU))  //a sensu qualifier forces the author
	{
		if (author != null && !author.isEmpty())
			name += " "+author;
		if (year != 0)
			name += ", "+year;
	}
	return name;
}
	
	/**
	 * Equality means the same spec id in the same SBdb instance. The exact class test rejects
	 * subclasses, and hashCode returns specID, which fits this definition.
	 */
	public boolean equals(Object o) {
		if (o==this) return true;
		if (o==null) return false;
		if (o.getClass() != Taxon.class) return false;
		if (((Taxon)o).specID==this.specID &&
				((Taxon)o).sbdb == this.sbdb) return true;
		return false;
	}
	
	public int compareTo(Object rhs) {
		return compareTo((Taxon)rhs);
	}
	
	/**
	 * Compares genus, subgenus (only when this taxon has one), species and subspecies ignoring
	 * case, then the genus qualifiers and the species qualifiers case-sensitively, and finally the
	 * category. Two taxa with different ids but identical names and qualifiers compare as 0 even
	 * though equals is false.
	 */
	public int compareTo(Taxon rhs) {
		int result = 0;
		result = getGenusName().compareToIgnoreCase(rhs.getGenusName());
		if (result != 0) return result;

		if (!getSubGenus().isEmpty()){
			result = getSubGenus().compareToIgnoreCase(rhs.getSubGenus());
			if (result != 0) return result;
		}
		
		result = species.compareToIgnoreCase(rhs.species);
		if (result != 0) return result;
		
		result = subSpecies.compareToIgnoreCase(rhs.subSpecies);
		if (result != 0) return result;
		
		result = genus.getQ1().toString().compareTo(rhs.genus.getQ1().toString());
		if (result != 0) return result;
		
		result = genus.getQ2().toString().compareTo(rhs.genus.getQ2().toString());
		if (result != 0) return result;
		
		result = genus.getQ3().toString().compareTo(rhs.genus.getQ3().toString());
		if (result != 0) return result;
		
		result = genus.getQ4().toString().compareTo(rhs.genus.getQ4().toString());
		if (result != 0) return result;
		
		result = getQ1().toString().compareTo(rhs.getQ1().toString());
		if (result != 0) return result;
		
		result = getQ2().toString().compareTo(rhs.getQ2().toString());
		if (result != 0) return result;
		
		result = getQ3().toString().compareTo(rhs.getQ3().toString());
		if (result != 0) return result;
		
		result = getQ4().toString().compareTo(rhs.getQ4().toString());
		if (result != 0) return result;
		
		result = getCatMnem().compareToIgnoreCase(rhs.getCatMnem());
		return result;
	}
	
	public int hashCode() {
		return specID;
	}
	
	/**
	 * Allowed only in a disconnected workspace. The three known labels set the reworked, caved or
	 * questionable flag on the occurrence. Any other label is treated as a specimen type appended
	 * to the existing one with "/", e.g. existing "Juvenile" plus "Fragment" looks up or adds
	 * "Juvenile/Fragment".
	 */
	public void setFssOccType(TaxonOcc fss) {
		if (sbdb.isConnected())
			throw new IllegalStateException("Attempt to set occurrence type in connected workspace");
		if (donorOccType != null && !donorOccType.isEmpty()) {
			if (donorOccType.equalsIgnoreCase(REWORKED_OCC))
				fss.setReworked(true,false);
			else if (donorOccType.equalsIgnoreCase(CAVED_OCC))
				fss.setCaved(true,false);
			else if (donorOccType.equalsIgnoreCase(QUESTIONABLE_OCC))
				fss.setIdentType('?',false);
			else {// specimen type
				try {
					String existing = "";
					if (fss.getSpecType() > 0) {
						existing += fss.getSpecTypeString();
						if (!existing.isEmpty())
							existing += "/";
					}
					int specType = sbdb.getAddSpecType(existing+donorOccType);
					fss.setSpecType(specType);
				} catch (SQLException sql) {
					//shouldn't happen in workspace
					throw new RuntimeException("Unexpected SQLException in workspace", sql);
				}
			}
		}
	}
	
 	public void writeDEX(FileWriter out, String eol, boolean usePreferredTerm, int synScheme) throws 
 	IOException, SQLException, SBException {
 		// With usePreferredTerm, a taxon that has a preferred term writes that term's record in
 		// place of its own, through the same method.
 		if (usePreferredTerm) {
 			Taxon taxon = getPreferred(synScheme);
 			if (taxon!=null) {
 				taxon.writeDEX(out, eol, usePreferredTerm, synScheme);
 				return;
 			}
 		}
		// The record is a "Species = name" line followed by indented field lines, the genus block,
		// each optional field only when set, and a blank line at the end.
		out.write("Species = "+this.toString(true,false, false)+eol);
		out.write("   ID : "+this.getSpecID()+eol);
		genus.writeDEX(out, eol);
		if (this.getQ1().hasQuals())
			out.write("   Pre-Species qualifier : "+this.getQ1()+eol);
		out.write("   Species : "+this.species+eol);
		if (this.getQ2().hasQuals())
			out.write("   Post-Species qualifier : "+this.getQ2()+eol);
		if (this.getQ3().hasQuals())
			out.write("   Pre-Subspecies qualifier : "+this.getQ3()+eol);
		if (this.subSpecies!=null && this.subSpecies.length()>0)
			out.write("   Subspecies : "+this.subSpecies+eol);
		if (this.getQ4().hasQuals())
			out.write("   Post-Subspecies qualifier : "+this.getQ4()+eol);
		if (this.author!=null && this.author.length()>0)
			out.write("   Author : "+this.author+eol);
		if (this.year>0)
			out.write("   Year : "+this.year+eol);
		if (this.alphaCode!=null && this.alphaCode.length()>0)
			out.write("   Alphanumeric Code : "+this.alphaCode+eol);
		out.write(eol);
	}
	
	@Deprecated
	public void writeSbugs(FileWriter out) throws IOException {
		out.write(String.valueOf(specID) + "\t"+toString()+"\n");
		out.write(getCatMnem() + "\t" + genus.getQ1().toString(true) + "\t" + 
				getGenusName() + "\t" + genus.getQ2().toString(false)+ "\t" + 
				genus.getQ3().toString(true)+"\t"+ getSubGenus() + "\t" +
				genus.getQ4().toString(false)+
				"\t"+getQ1().toString() + "\t" + species + "\t" + getQ2().toString()+
				"\t"+getQ3().toString() + "\t" + subSpecies + "\t" + getQ4().toString()+
				"\t" + author+"\t");
		if (year>0) out.write(String.valueOf(year));
		out.write("\t\n");
	}
	
	public void writeXMLSpecies(BufferedWriter out, int indent) throws IOException, SQLException {
		// The indent is padded with spaces up to the requested width. Qualifiers are written as
		// they are, while names, author, alpha code, reference and notes go through
		// SB.getXMLstring. Reference and notes are written from memory and are not loaded here.
		String ind=new String();
		while (ind.length()<indent) ind+=" ";
		if (specID>0) out.write(ind+"<SpeciesID>"+specID+"</SpeciesID>\n");
		if (getQ1().hasQuals()) {
			out.write(ind);
			out.write("<SQ1>");
			out.write(getQ1().toString());
			out.write("</SQ1>\n");
		}
		out.write(ind);
		out.write("<Species>");
		out.write(SB.getXMLstring(species));
		out.write("</Species>\n");
		if (getQ2().hasQuals()) {
			out.write(ind);
			out.write("<SQ2>");
			out.write(getQ2().toString());
			out.write("</SQ2>\n");
		}
		if (getQ3().hasQuals()) {
			out.write(ind);
			out.write("<SQ3>");
			out.write(getQ3().toString());
			out.write("</SQ3>\n");
		}
		if (subSpecies!=null && subSpecies.length()>0) {
			out.write(ind);
			out.write("<SubSpecies>");
			out.write(SB.getXMLstring(subSpecies));
			out.write("</SubSpecies>\n");
		}
		if (getQ4().hasQuals()) {
			out.write(ind);
			out.write("<SQ4>");
			out.write(getQ4().toString());
			out.write("</SQ4>\n");
		}
		if (author!=null && author.length()>0) {
			out.write(ind);
			out.write("<Author>");
			out.write(SB.getXMLstring(author));
			out.write("</Author>\n");
		}
		if (year>0) {
			out.write(ind);
			out.write("<Year>");
			out.write(String.valueOf(year));
			out.write("</Year>\n");
		}
		if (alphaCode!=null && alphaCode.length()>0) {
			out.write(ind);
			out.write("<Alphacode>");
			out.write(SB.getXMLstring(alphaCode));
			out.write("</Alphacode>\n");
		}
		if (reference!=null && reference.length()>0) {
			out.write(ind);
			out.write("<Reference>");
			out.write(SB.getXMLstring(reference));
			out.write("</Reference>\n");
		}
		if (notes!=null && notes.length()>0) {
			out.write(ind);
			out.write("<Notes>");
			out.write(SB.getXMLstring(notes));
			out.write("</Notes>\n");
		}
	}
	
	public void writeXML(BufferedWriter out, int indent, List<File> files) throws IOException,
	SQLException, SBException {
		// Only for a disconnected workspace. The genus elements are written before the species
		// elements, and the type image set is appended only when the user agreed to export images.
		if (!assertionsOff && sbdb.isConnected()) throw new AssertionError();
		genus.writeXML(out, indent, files);
		writeXMLSpecies(out, indent);
		
		//write images
		if (imageType!=null) {
			if (exportImages==null) {
				exportImages = JOptionPane.showConfirmDialog(null, 
						"Export taxon images for type specimens?", "Export Type Images",
						JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
			}
			if (exportImages) {
				String ind;
				ind = new String();
				while (ind.length() < indent) ind += " ";
				imageType.writeXML(out, ind, files, true);
			}
		}
	}
	
	 /**
	  * The code must be unique within the dictionary across other species. The old row is then
	  * deleted, and a new one is inserted only for a non-null code, so null removes the code.
	  * Afterwards the cache holds just this change when it was created here, so other dictionaries
	  * are still queried individually by getSipmCode.
	  */
	 public void storeSipmCode(int dictionary, Integer code) throws SQLException, SBException, SBPermissionException {
		 
		if (!SBRestrictable.canWrite(sbdb))
	    	throw new SBPermissionException("Insufficient privilege to update taxon numeric code");
		
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// check unique to dictionary
			String sql = "SELECT COUNT(*) FROM "+sbdb.DBTableName("sipmcode")+" WHERE ccode="
					  +dictionary+" AND sipm_code="+code+" AND spec_id<>"+specID;
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				int count = rs.getInt(1);
				if (count>0)
					throw new SBException("SIPM code is not unique to dictionary");
			}
			//delete existing rec
			sql = "DELETE FROM "+sbdb.DBTableName("sipmcode")+" WHERE ccode="+dictionary+
				  " AND spec_id="+specID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			
			//insert new/replacement rec
			if (code!=null) {
				sql = "INSERT INTO "+sbdb.DBTableName("sipmcode")+"(spec_ID,ccode,sipm_code) VALUES ("+
					specID +","+dictionary+","+code+")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}
		
		if (sipmCode!=null)
			sipmCode.remove(dictionary);
		else
			sipmCode = new HashMap<Integer,Integer>();
		
		if (code!=null)
			sipmCode.put(dictionary, code);
	 }
	 	

	 /**
	  * Returns the preferred term within the synonymy scheme specified by <i>synSch</i>
	  * @param synSch
	  * @throws SQLException 
	  * @throws SBException 
	  */
	 public Taxon getPreferred(int synSch) throws SQLException, SBException {
		 // An unsaved taxon (specID<1) has no synonymy and returns null.
		 if (specID>0)
			 return sbdb.getPreferredTerm(synSch, specID);
		 return null;
	 }
	 /**
	  * Returns the preferred term within the synonymy scheme specified by <i>synSch</i>
	  * as a string, or otherwise the bracketed list of its synonyms
	  * @param synSch
	  * @throws SQLException 
	  * @throws SBException 
	  */
		public String getPrefString(int synSch) throws SQLException, SBException {
			// When there is no preferred term, the synonyms are listed in brackets and joined by
			// commas, e.g. "(Xus yus,Xus zus)". The result is null when the loop adds nothing.
			if (specID > 0) {
				Taxon t = sbdb.getPreferredTerm(synSch, specID);
				if (t != null)
					return t.toString();
				else {
					List<Taxon> syns =  sbdb.getSynonymy(synSch, specID);
					String s = null;
					for (Taxon syn : syns) {
						s = (s==null?"(":s+",") + syn.toString();
					}
					if (s!=null) s += ")";
					return s;
				}
			}
			return null;
		}
	
		/**
		 * True when at least one EVENTDIC row refers to this species; getUnusedSpecies treats such
		 * species as in use.
		 */
		public boolean hasEvents() throws SQLException {
				 String sql="SELECT count(spec_id) AS total FROM "+
						sbdb.DBTableName("EVENTDIC")+" WHERE spec_id="+specID;
				 int nRows = 0;
				 try (Statement stmt=sbdb.getDatabase().createStatement()) {
					 ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					 if (rs.next())
						 nRows = rs.getInt("total");
				 }
				 return nRows>0;
		 }
		 /**
		  * stats must have room for indices 0-6 and is reset first. The slots hold: 0 total, 1 not
		  * reworked, 2 reworked ('R'), 3 certain, 4 questionable ('?'), 5 caved ('Y'), 6 not
		  * caved, so 1+2, 3+4 and 5+6 each add up to the total.
		  */
		 public void getStats(int[] stats) throws SQLException {
			 String sql = "SELECT status,ident_type,caved FROM "+
			 	sbdb.DBTableName("TAXONOCC")+" WHERE spec_id="+specID;
			 try (Statement stmt = sbdb.getDatabase().createStatement()) {
				 ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				 for (int i=0; i<stats.length; i++)
					 stats[i]=0; //init
				 while (rs.next()) {
					 char status = SB.getDBChar(rs, "status");
					 char identType = SB.getDBChar(rs, "ident_type");
					 char caved = SB.getDBChar(rs, "caved");
					 stats[0]++; //total
					 if (status=='R') stats[2]++;
					 else stats[1]++;
					 if (identType=='?') stats[4]++;
					 else stats[3]++;
					 if (caved=='Y') stats[5]++;
					 else stats[6]++;
				 }
			 }
		 }
		 
		 /**
		  * Sets one single-character column on all of this species' occurrences and returns the
		  * number of rows changed. field is inserted into the SQL as given, so it must be a
		  * TAXONOCC column name.
		  */
		 public int updateOcc(String field, char value) throws SQLException, SBPermissionException {
			 if (!SBRestrictable.canWrite(sbdb))
		    		throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
			 String sql = "UPDATE "+sbdb.DBTableName("TAXONOCC")+" SET "+field+"='"+value+"' WHERE "+
			 		"spec_id="+specID;
			 try (Statement stmt = sbdb.getDatabase().createStatement()) {
				 int nUpdated = stmt.executeUpdate(sbdb.modQuery(sql));
				 return nUpdated;
			 }
		 }

	/**
	 * First removes an earlier match for this source and text, trying a case-insensitive match and
	 * then an exact one if nothing was deleted. The upper-cased comparison text maps one character
	 * back to its original form so that case folding doesn't change it.
	 */
	void storeMatch(String sourceID, String donorString,
			String donorOccType, SBdb db) throws SQLException {
		try (Statement stmt = db.getDatabase().createStatement()) {
			String sourceIDLiteral = "'" + String.valueOf(sourceID).replace("'", "''") + "'";
			String sql = "DELETE FROM " + db.DBTableName("TXLOAD")
					+ " WHERE source_id=" + sourceIDLiteral + " AND ucase(txt)="
					+ SB.DBString(donorString.toUpperCase().replace(Character.toUpperCase('\u00B5'), '\u00B5')); 
			int nRows = stmt.executeUpdate(db.modQuery(sql));  // test both case sensitive and unsensitive
			if (nRows == 0) {
				sql = "DELETE FROM " + db.DBTableName("TXLOAD")
						+ " WHERE source_id=" + sourceIDLiteral + " AND txt=" + SB.DBString(donorString);
				stmt.executeUpdate(db.modQuery(sql));
			}
			// A new TXLOAD row pointing at the linked species is added only when the donor text
			// isn't simply the linked name. For example, donor "Xus yus" linked to "Xus yus" in
			// the same category adds nothing, while "Xus cf. yus", a category mismatch, a subgenus
			// or a subspecies on the link does add a row.
			if (link != null  // txt differs from the linked species name or carries extra detail
					&& (!donorString.equals(link.toString(false, false, null, true)) 
							|| !link.getCatMnem().equals(getCatMnem())
							|| containsQualifier(donorString) 
							|| !link.getSubGenus().isEmpty() 
							|| (link.subSpecies != null
							&& link.subSpecies.length() > 0))) { 
				sql = "INSERT INTO " + db.DBTableName("TXLOAD")
						+ " (source_id,spec_id,txt,occ_type";
				sql += ") VALUES(" + sourceIDLiteral + "," + link.specID + "," + SB.DBString(donorString);
				sql += "," + SB.DBString(donorOccType);
				sql += ")";
				stmt.executeUpdate(db.modQuery(sql));
			}
		}
	}

	/**
	 * One prepared DELETE per dependent table is built once and run for each id, with the SPECIES
	 * row last, after all its dependents. Synonym rows where the species is preferred are removed
	 * too. When delFss is false the loop starts at index 1 and skips TAXONOCC. The loops run over
	 * pStmt.length, so every slot of the 14-element array must be filled, and adding a table means
	 * enlarging the array.
	 */
	static void deleteSpecies(SBdb sbdb, Collection<Integer> specIDs, boolean delFss, ProgressBarMonitor prog)
			throws SQLException {

		PreparedStatement[] pStmt = null;
		int n = 0;
		String sql = "";
		
		sql = "DELETE FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE spec_id=?";
		pStmt = new PreparedStatement[14];
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		
		sql = "DELETE FROM "+sbdb.DBTableName("EVENTDIC")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 		
		sql = "DELETE FROM "+sbdb.DBTableName("GROUPMBR")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 		
		sql = "DELETE FROM "+sbdb.DBTableName("TXIMAGE")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("OVR_MAP")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("SIPMCODE")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("SYNONYMY")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("SYNONYMY")+" WHERE pref=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("TXDEPTH")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		
		sql = "DELETE FROM "+sbdb.DBTableName("TXLOAD")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("TXNOTES")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
		
		sql = "DELETE FROM "+sbdb.DBTableName("TXREFS")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 	 		
		sql = "DELETE FROM "+sbdb.DBTableName("TXURL")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
			
		
		sql = "DELETE FROM "+sbdb.DBTableName("SPECIES")+" WHERE spec_id=?";
		pStmt[n++] = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql));
 			
   	 		
		// The progress bar runs from 0 to the number of ids and moves once per species after all
		// its deletes have run.
		if (prog != null) {
			prog.getProgressBar().setMinimum(0);
			prog.getProgressBar().setMaximum(specIDs.size());
		}
		int i = 0;
		Iterator it = specIDs.iterator();
		try {
			while (it.hasNext()) {
				int specID = (Integer) (it.next());
				System.out.println("Deleting species: " + specID);
				for (n = (delFss ? 0 : 1); n < pStmt.length; n++) {

					pStmt[n].setInt(1, specID);
					pStmt[n].execute();

				}
				if (prog != null) {
					if (prog.getInterrupt())
						// aborting here leaves the deletion incomplete
						return;
					prog.getProgressBar().setValue(i++);
				}
			}
		} finally {
			for (n = 0; n < pStmt.length; n++)
				pStmt[n].close();
		}
		
	}

 	/**
 	 * The genus part comes from Genus.getSearchString. Species, subspecies and alpha code filters
 	 * are skipped when empty or exactly "%"; a '%' anywhere switches from equality to LIKE, and
 	 * comparisons ignore case. The qualifier filters are applied afterwards in Java: null means
 	 * any value, otherwise the qualifier's text must match ignoring case.
 	 */
 	public static List<Taxon> search(SBdb SB, Discipline disc, String catMnem, boolean includeSubCategories, 
 			String genus, String subGenus, String species, String subSpecies, String alphaCode,
 			String gq1, String gq2, String gq3, String gq4,
 			String sq1, String sq2, String sq3, String sq4)
 			throws SQLException, SBException {
		
		String sql = "SELECT spec_id FROM "+SB.DBTableName("genus")+" g,"+
			SB.DBTableName("species")+" s ";
		if (disc!=null) sql += ", " + SB.DBTableName("category") + " c ";
		sql += "WHERE s.gen_id=g.gen_id AND ";
		sql += Genus.getSearchString(SB, disc, catMnem, includeSubCategories, genus.trim(), subGenus.trim());
		
		String text;

		text = species.trim().toUpperCase().replace(Character.toUpperCase('\u00B5'), '\u00B5').replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			// An AND is added only when the SQL doesn't already end in "AND ", because
			// getSearchString's fragment may already end with one.
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			if (text.indexOf('%')>=0)
				sql += "(ucase(s.species) like '" + text + "' OR "+
					"ucase(s.species) like '(" + text + "')";
			else
				sql += "ucase(s.species)='" + text + "'";
		}

		text = subSpecies.toUpperCase().replace(Character.toUpperCase('\u00B5'), '\u00B5').replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			if (text.indexOf('%')>=0)
				sql += "(ucase(s.sub_spec) like '" + text + "' OR "+
				"ucase(s.sub_spec) like '(" + text + "')";
			else
				sql += "ucase(s.sub_spec)='" + text + "'";
		}

		text = alphaCode.toUpperCase().replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			if (text.indexOf('%') >= 0)
				sql += "ucase(s.alphaCode) like '" + text + "'";
			else
				sql += "ucase(s.alphaCode)='" + text + "'";
		}
		
		List<Taxon> resultList;
		sql = sql.trim();
		// Removes a dangling "AND" left when no filter after the genus fragment was added.
		if (sql.endsWith("AND"))
			sql = sql.substring(0,sql.length()-4);
		try (Statement stmt = SB.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
			resultList = new LinkedList();
			while (rs.next()) {
				Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
				boolean toAdd = true;
				if (gq1!=null && !taxon.getQualifier(0).toString().equalsIgnoreCase(gq1))
					toAdd=false;
				if (gq2!=null && !taxon.getQualifier(1).toString().equalsIgnoreCase(gq2))
					toAdd=false;
				if (gq3!=null && !taxon.getQualifier(2).toString().equalsIgnoreCase(gq3))
					toAdd=false;
				if (gq4!=null && !taxon.getQualifier(3).toString().equalsIgnoreCase(gq4))
					toAdd=false;
				if (sq1!=null && !taxon.getQualifier(4).toString().equalsIgnoreCase(sq1))
					toAdd=false;
				if (sq2!=null && !taxon.getQualifier(5).toString().equalsIgnoreCase(sq2))
					toAdd=false;
				if (sq3!=null && !taxon.getQualifier(6).toString().equalsIgnoreCase(sq3))
					toAdd=false;
				if (sq4!=null && !taxon.getQualifier(7).toString().equalsIgnoreCase(sq4))
					toAdd=false;
				if (toAdd)
					resultList.add(taxon);
			}
		
			// Results are ordered by category, then genus, then species, like the other static
			// searches.
			Collections.sort(resultList, new TaxonCompareCategory(
					new TaxonCompareGenus(new TaxonCompareSpecies())));
		}
		return resultList;
	}
	
 	/**
 	 * Phonetic search using the database's soundex function on genus, subgenus, species and
 	 * subspecies. '%' wildcards are removed because soundex compares sounds, not patterns, and
 	 * empty or "%" inputs add no clause.
 	 */
 	public static List<Taxon> searchSoundex(SBdb SB, String genus, String subGenus, String species, String subSpecies)
	throws SQLException, SBException {
		
		String text;
		String sql = "SELECT spec_id FROM "+SB.DBTableName("genus")+" g,"+
		SB.DBTableName("species")+" s WHERE s.gen_id=g.gen_id ";
		
		text = genus.toUpperCase().replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			text = text.replaceAll("%","");
			sql += "upper(soundex(g.genus))=soundex('"+text+"')";
		}

		
		text = subGenus.toUpperCase().replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			text = text.replaceAll("%","");
			sql += "upper(soundex(g.sub_genus))=soundex('"+text+"')";
		}
		

		text = species.toUpperCase().replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			text = text.replaceAll("%","");
			sql += "upper(soundex(s.species))=soundex('"+text+"')";
		}

	
		text = subSpecies.toUpperCase().replace("'", "''");
		if (text.length() > 0 && !text.equals("%")) {
			if (sql.lastIndexOf("AND ") != (sql.length() - 4))
				sql += " AND ";
			text = text.replaceAll("%","");
			sql += "upper(soundex(s.sub_spec))=soundex('"+text+"')";
		}
		
	
		Statement stmt = SB.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
		List<Taxon> resultList = new LinkedList();
		while (rs.next()) {
			Taxon taxon = SB.getTaxon(rs.getInt("spec_id"));
			resultList.add(taxon);
		}
	
		Collections.sort(resultList, new TaxonCompareCategory(
				new TaxonCompareGenus(new TaxonCompareSpecies())));
	
		stmt.close();
		return resultList;
	}
 	
		
	/**
	 * Fills the list with every species id and then removes those used by occurrences or events,
	 * leaving the unused ones. The Integer boxing makes remove(Object) remove the value; an int
	 * would call remove(int) and remove by position.
	 */
	public static void getUnusedSpecies(SBdb sbdb, List<Integer> taxaToDie) throws SQLException {
		String sql="SELECT spec_id FROM "+sbdb.DBTableName("species");
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()){
				taxaToDie.add(new Integer(rs.getInt("spec_id")));
			}
			// remove species recs in use from Death list
			sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("taxonocc");
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int specID = rs.getInt("spec_id"); 
				if (!taxaToDie.remove(new Integer(specID)))
					System.out.println("TAXONOCC SpecID with no corresponding species record: "+specID);
			}
			sql = "SELECT distinct(spec_id) FROM " + sbdb.DBTableName("eventdic");
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int specID = rs.getInt("spec_id");
				if (!taxaToDie.remove(new Integer(specID))) {} // specID was not in taxa table
			}
		} finally {
			stmt.close();
		}
	}
			
	/**
	 * One row of the per-well occurrence counts returned by the instance search method.
	 */
	public class TaxonWellOccTotal {
		int wellID;
		int nOcc;
		
		TaxonWellOccTotal(int w, int n) {
			wellID = w;
			nOcc = n;
		}
		
		public int getWellID() {
			return wellID;
		}
		
		public int getNOcc() {
			return nOcc;
		}
	}
	
	/**
	 * Counts this taxon's occurrences per well. abund requires any one of coarse, medium or fine
	 * to be strictly greater. Depth bounds fall back to the other depth when one is NULL, written
	 * with IIF/IsNull for Access and NVL elsewhere. addSql goes in raw just before GROUP BY, so it
	 * must start with " AND ".
	 */
	public List<TaxonWellOccTotal> search(SBdb db, Project project, Double upper, Double lower,
			int abund, String addSql) throws SQLException {
		String sql =  "SELECT f.well_id, count(f.spec_id) as Total FROM ";
		sql += sbdb.DBTableName("TAXONOCC");
		sql += " f, ";
		if (project!=null && project.getID()>0)
			sql += sbdb.DBTableName("SBWLMB") +" w, ";
		sql += sbdb.DBTableName("SAMPLES")+" s";
		sql += " WHERE f.well_id=s.well_id AND " +
				"f.samp_id=s.samp_id AND f.spec_id=" + specID;
		if (abund>0) sql += " AND (f.coarse>"+abund+" OR f.medium>"+abund+" OR f.fine>"+abund+")";
		if (upper!=null) {
			if (sbdb.dbType==SBdb.DBType.ACCESS)
				sql += " AND IIF(IsNull(s.top_depth),s.base_depth,s.top_depth)>=" + upper;
			else
				sql += " AND NVL(s.top_depth,s.base_depth)>=" + upper; 
		}
		if (lower!=null) {
			if (sbdb.dbType==SBdb.DBType.ACCESS)
				sql += " AND IIF(IsNull(s.base_depth),s.top_depth,s.base_depth)<=" + lower;
			else
				sql += " AND NVL(s.base_depth,s.top_depth)<=" + lower;
		}
		if (project!=null && project.getID()>0) 
			sql += " AND f.well_id=w.well_id AND w.id=" + project.getID();
		if (addSql!=null) sql += addSql;
		sql += " Group by f.well_id";
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			List<TaxonWellOccTotal> resultList = new LinkedList<TaxonWellOccTotal>();
			while (rs.next()) {
				resultList.add(new TaxonWellOccTotal(rs.getInt("well_id"), rs.getInt("total")));
			}
			return resultList;
		} finally {
			stmt.close();
		}
	}
	
	public static List<Taxon> search(SBdb db, int upperCode, int lowerCode, int dictID) throws SQLException {
		// The bounds are swapped when given in reverse, so their order doesn't matter. A negative
		// bound means an exact match on the other one; for example, (5,-1) and (-1,5) both give
		// sipm_code=5, and two non-negative bounds give an inclusive range.
		if (upperCode<lowerCode) {
			int temp = upperCode;
			upperCode = lowerCode;
			lowerCode = temp;
		}
		List<Taxon> resultList = new LinkedList<Taxon>();
		Statement stmt = db.getDatabase().createStatement();
		String sql = "SELECT DISTINCT spec_id FROM "+db.DBTableName("SIPMCODE")+" WHERE sipm_code"; 
		if (upperCode<0) {
			sql += "="+lowerCode;
		}
		else if (lowerCode<0) {
			sql += "="+upperCode;
		}
		else
			sql += ">="+lowerCode+ " AND sipm_code<="+upperCode;
		sql += " AND ccode="+dictID;
		try {
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()) {
					resultList.add(db.getTaxon(rs.getInt("spec_id")));
			}
			Collections.sort(resultList, new TaxonCompareCategory(
					new TaxonCompareGenus(new TaxonCompareSpecies())));
			return resultList;
		} finally {
			stmt.close();
		}

	}
	
	/**
	 * For each well with an interval row whose upper or lower zone is the given unit, the depth
	 * window runs from the shallowest top sample to the deepest base sample, using top or base
	 * depths according to useSampleTops. Wells with a missing depth are skipped. Each well is
	 * searched separately, with the project filter already applied in the outer query, and
	 * duplicates are dropped through equals before the final sort.
	 */
	public static List<Taxon> search(SBdb SB, String discs, TxGroup group, Project project, IGDUnit unit, int abund,
			String addSql) throws SQLException, SBException {
		
		Statement stmt = SB.getDatabase().createStatement();
		
		List<Taxon> resultList = new LinkedList<Taxon>();
		
		String sql = "SELECT i.well_id,min(s1."+(SB.useSampleTops()?"top_depth":"base_depth")+") AS upper,max(s2."+
		(SB.useSampleTops()?"top_depth":"base_depth")+") AS lower ";
		sql += "FROM "+SB.DBTableName("IGD")+" i, "+SB.DBTableName("SAMPLES")+" s1, "+SB.DBTableName("SAMPLES")+" s2";
		if (project!=null && project.getID()>0)
			sql += ","+SB.DBTableName("SBWLMB")+" w ";
		sql += " WHERE (i.upp_zone="+unit.getUnitID()+" OR i.low_zone="+unit.getUnitID()+")"+
			" AND s1.well_id=i.well_id AND s2.well_id=i.well_id AND s1.samp_id=i.top_id AND s2.samp_id=i.base_id ";
		if (project!=null && project.getID()>0)
			sql += " AND i.well_id=w.well_id AND w.id="+project.getID();
		sql += " GROUP BY i.well_id";
		System.out.println(sql);
		ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
		while (rs.next()) {
			int wellID = rs.getInt("well_id");
			BigDecimal upper = rs.getBigDecimal("upper");
			BigDecimal lower = rs.getBigDecimal("lower");
			if (upper==null || lower==null)
				continue;
			System.out.println("Executing query for wellID="+wellID+" upper="+
				upper+", lower="+lower);
			List<Taxon> wellResultList = search(SB, 
					discs, group, null, wellID, upper.doubleValue(), lower.doubleValue(), abund, addSql);
			//remove duplicates
			for (Taxon taxon : wellResultList)
				if (!resultList.contains(taxon))
					resultList.add(taxon);
		}
		
		stmt.close();
		
		Collections.sort(resultList, new TaxonCompareCategory(
				new TaxonCompareGenus(new TaxonCompareSpecies())));
		
		return resultList;
	}
	
		/**
		 * Each character of discs is a discipline id and they are joined with OR, so discs needs
		 * at least one character. A sample falls in the depth window when its top or its base lies
		 * strictly inside the given bound, so samples that only partly overlap the window still
		 * count.
		 */
		public static List<Taxon> search(SBdb SB, String discs, TxGroup group, Project project, int wellID, 
				Double upper, Double lower, int abund, String addSql) throws SQLException, SBException {
			String sql = "SELECT DISTINCT f.spec_id FROM ";
			sql += SB.DBTableName("TAXONOCC");
			sql += " f, ";
			sql += SB.DBTableName("ANALY_HDR");
			sql += " a, ";
			if (group!=null)
				sql += SB.DBTableName("GROUPMBR")+" g, ";
			if (project!=null && project.getID()>0)
				sql += SB.DBTableName("SBWLMB") +" w, ";
			sql += SB.DBTableName("SAMPLES")+" s";
			sql += " WHERE f.analy_id=a.analy_id AND a.well_id=f.well_id AND f.samp_id=s.samp_id AND f.well_id=s.well_id";
			sql += " AND (";
			for (int i=0; i<discs.length(); i++) {
				if (i>0) sql+=" OR ";
				sql += "a.disc_id='"+discs.charAt(i)+"'";
			}
			sql += ")";
			if (abund>0) sql += " AND (f.coarse>"+abund+" OR f.medium>"+abund+" OR f.fine>"+abund+")";
			if (upper!=null)
				sql += " AND (s.top_depth>" + upper + " OR s.base_depth > " + upper + ")";
			if (lower!=null)
				sql += " AND (s.base_depth<" + lower + " OR s.top_depth < " + lower + ")";
			if (group!=null) 
				sql += " AND f.spec_id=g.spec_id AND g.grp_id=" + group.getID();
			if (project!=null && project.getID()>0) 
				sql += " AND f.well_id=w.well_id AND w.id=" + project.getID();
			if (wellID>0)
				sql += " AND f.well_id=" + wellID;
			if (addSql!=null) sql += addSql;

			Statement stmt = SB.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(SB.modQuery(sql));
			List<Taxon> resultList = new LinkedList<Taxon>();
			while (rs.next()) {
				resultList.add(SB.getTaxon(rs.getInt("spec_id")));
			}
			
			Collections.sort(resultList, new TaxonCompareCategory(
					new TaxonCompareGenus(new TaxonCompareSpecies())));

			stmt.close();
			return resultList;
		}
		
		/**
		 * The start date is required. With an end date the search uses the database's inclusive
		 * BETWEEN; without one it matches modifications strictly after the start.
		 */
		public static List<Taxon> search(SBdb sbdb, Date dateFrom, Date dateTo) throws SQLException, SBException {
			
			if (dateFrom==null && dateTo==null)
				throw new SBException("No dates to search on");
			if (dateFrom==null && dateTo!=null)
				throw new SBException("Date from null in between date search");
			
			String sql="SELECT distinct spec_id from "+sbdb.DBTableName("SPECIES");
			if (dateTo!=null)
				sql += " WHERE modified BETWEEN "+sbdb.DBDate(dateFrom)+
						" AND "+sbdb.DBDate(dateTo);
			else
				sql += " WHERE modified > "+sbdb.DBDate(dateFrom);
			Statement stmt = sbdb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			List<Taxon> resultList = new LinkedList<Taxon>();
			while (rs.next()) {
				resultList.add(sbdb.getTaxon(rs.getInt("spec_id")));
			}
			Collections.sort(resultList, new TaxonCompareCategory(
					new TaxonCompareGenus(new TaxonCompareSpecies())));
			stmt.close();
			return resultList;
		}
		
		
		private boolean checkQualField(String field) {
			// checks whether field starts or ends with characters that should be in categories
			if (field==null||field.length()==0) return true;
			if (field.startsWith("?") || field.endsWith("?")) 
				return false;
			for (int i = 0; i < preqal.length; i++) {
				if (preqal[i]>0 && field.startsWith(qulsym[i]))
					return false;
				else if (preqal[i]==0 && field.endsWith(qulsym[i]))
					return false;
			}
			return true;
		}

		/**
		 * Clears the type image if it is the given image set
		 */
		void removeImageType(int imageSetID) {
			// Clears the cached type image only when it is the set being removed, so the next
			// getImageType looks it up again.
			if (imageType!=null && imageType.getID()==imageSetID)
				imageType=null;
		}
		
		/**
		 * -1 means not yet computed. imageSetCount counts linked image sets, while hasTypeImage
		 * counts type images and is changed by the increment and decrement methods and by folder
		 * images.
		 */
		private int imageSetCount=-1;
		private 	int hasTypeImage = -1;

		/** for use during session when adding new images to taxon */
		List<ImageSet> wsImages = null;
		private ImageSet imageType = null;
		
		/**
		 * Returns the number of images added in this session as text, or null when there are none,
		 * so that an empty cell shows instead of "0".
		 */
		public String getNwsImages() {
			if (wsImages!=null && wsImages.size()>0)
				return ""+wsImages.size();
			return null;
		}
		
		public List<ImageSet> getWsImageSets() {
			return wsImages;
		}
		
		public boolean isFuncEquivalent(SortEntry e) {
			return this.getSortEntry().compareTo(e.getSortEntry())==0;
		}
		
		/**
		 * A change to the genus changes this taxon's displayed name, so the taxon's own listeners
		 * are told as well.
		 */
		@Override
		public void onGenusDetailsUpdated(Genus genus) {
			updatePublisher.setTaxonDetailsChanged();
		}

		@Override
		public void onGenusSpeciesListUpdated(Genus genus,
				Collection<Integer> speciesAdded,
				Collection<Integer> speciesRemoved) {
		}

		@Override
		public void onGenusDelete(Genus genus) {
		}
		
		/**
		 * getType matches the label ignoring case and returns null for any text that isn't one of
		 * the four labels.
		 */
		public static enum OccType {
			INSITU(INSITU_OCC), 
			REWORKED(REWORKED_OCC), 
			CAVED(CAVED_OCC), QUESTIONABLE(QUESTIONABLE_OCC);

			String name;
			
			private OccType(String name) {
				this.name=name;
			}
			
			public String toString() {
				return name;
			}
			
			public static OccType getType(String type) {
				for (OccType val:values())
					if (val.toString().equalsIgnoreCase(type)) return val;
				return null;
			}
		}
		
		public static enum SortOrder {
			SORT_GENUS, SORT_SPECIES, SORT_CATEGORY, SORT_ALPHACODE, SORT_SIPMCODE
		}
		
		/**
		 * SORT_SIPMCODE has no case here because it needs a dictionary id; a call with it leaves
		 * the list in its order.
		 */
		public static void sort(List<Taxon> list, SortOrder order) {
			switch (order) {
			case SORT_GENUS:
				Collections.sort(list, new TaxonCompareGenus(new TaxonCompareSpecies()));
				break;
			case SORT_SPECIES:
				Collections.sort(list, new TaxonCompareSpecies());
				break;
			case SORT_CATEGORY:
				Collections.sort(list, new TaxonCompareCategory(
						new TaxonCompareGenus(new TaxonCompareSpecies())));
				break;
			case SORT_ALPHACODE:
				Collections.sort(list, new TaxonCompareAlphaCode(
						new TaxonCompareGenus(new TaxonCompareSpecies())));
				break;
			}
		}
		
		public static void sort(List<Taxon> list, SortOrder order, int sipmDictID) {
			switch (order) {
			case SORT_SIPMCODE:
				Collections.sort(list, new TaxonCompareSIPMCode(sipmDictID, 
						new TaxonCompareGenus(new TaxonCompareSpecies())));
				break;
			default:
				sort(list, order);
			}
		}
		
	//Static Functions
		
		/**
		 * 
		 * @param strg species name
		 * @return the name in lower case, with the designation after sp./var and some markers upper-cased
		 */
		public static String toSpeciesCase(String strg) {
			// Lower-cases the whole name and then upper-cases everything after the first three
			// characters of a "sp.", "sp " or "var " prefix. For example, "SP. ABC" becomes "sp.
			// ABC" and "var x" becomes "var X".
			strg = strg.toLowerCase();
			
			//upper-case the designation following sp./sp/var
			if (strg.startsWith("sp.")||strg.startsWith("sp ")||strg.startsWith("var ")) {
				String upper = strg.substring(3);
				upper = upper.toUpperCase();
				strg = strg.substring(0,3)+upper;
				}
			
			//capitalise these markers
			String[] replacers = {" spt", " rri",  " ms"};
			// Each marker is upper-cased at its first occurrence when a space follows it, and
			// again when it ends the name. For example, "abc ms" becomes "abc MS".
			for (int j=0; j<replacers.length; j++) {
				String replacer = replacers[j];
				int i;
				if ((i=strg.indexOf(replacer+" "))>=0) {
					strg = strg.substring(0,i)+replacer.toUpperCase()+" "+
						strg.substring(i+replacer.length(),strg.length());
				}
				if (strg.endsWith(replacer) && (i=strg.indexOf(replacer))>=0) {
					strg = strg.substring(0,i)+replacer.toUpperCase(); 
				}
			}
			return strg;
		}
		
		public static int getNSpecies(SBdb sbdb) throws SQLException {
			String sql = "SELECT count(spec_id) AS nspecies FROM "+sbdb.DBTableName("species");
			sql = sbdb.modQuery(sql);
			Statement stmt = sbdb.getDatabase().createStatement(); 
			int nSpecies = 0;
			try {
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next())
					nSpecies = rs.getInt("nspecies");
			} finally {
				stmt.close();
			}
				return nSpecies;
		}
		
		/**
		 * Species-level groups come first, then genus-level groups not already listed. A
		 * disconnected database throws instead of returning an empty list.
		 */
		public List<TxGroup> getGroups() throws SQLException, SBException {
			if (sbdb!=null && sbdb.isConnected()) {
				LinkedList<TxGroup> groups = new LinkedList<TxGroup>();
				Statement stmt = sbdb.getDatabase().createStatement();
				String sql = "SELECT grp_id FROM "+sbdb.DBTableName("groupmbr")+
						" WHERE spec_id="+specID;
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next())
					groups.add(sbdb.getTxGroup(rs.getInt("grp_id")));
				sql = "SELECT grp_id FROM "+sbdb.DBTableName("groupmbr_genus")+" WHERE gen_id="+genus.getGenID();
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					TxGroup g = sbdb.getTxGroup(rs.getInt("grp_id"));
					if (!groups.contains(g)) //when spp genus was assigned to was not in group - one should be wary of this configuration
						groups.add(g);
				}
				stmt.close();
				
				return groups;
			} else {
				throw new SBException("Taxon.getGroups(). Not connected to database."); 
			}
		}
		
	public int getImageSetCount(boolean refresh) throws SQLException {
		// Because of operator precedence, this reads (connected && refresh) || never computed, so
		// a workspace only computes the count once.
		if (sbdb.isConnected() && refresh || imageSetCount<0) {
			imageSetCount = 0;
			//get all unique image refs
			String sql = "SELECT image_set_id FROM "+sbdb.DBTableName("tximage")+" WHERE spec_id="+
				specID+" AND image_set_id > 0";
			try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				List<Integer> imageSets = new LinkedList<Integer>();
				while (rs.next()) {
					imageSets.add(rs.getInt("image_set_id"));
				}
				// Each occurrence row whose image set isn't among the taxon's own sets adds one,
				// and image files in the folder add one more.
				imageSetCount = imageSets.size();
				// also check occurrences for unique image refs
				sql = "SELECT image_set_id FROM "+sbdb.DBTableName("taxonocc")+" WHERE spec_id="+specID+
					" AND image_set_id IS NOT NULL";
				rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					if (!imageSets.contains(rs.getInt("image_set_id")))
						imageSetCount++;
				}
			}
			if (hasUnreferencedImages())
				imageSetCount++;
		}
		return imageSetCount;
	}
	
	/**
	 * Returns null if no other images than referenced in db
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	ImageSet getUnreferencedImages() throws SQLException, SBException {
		// Builds an image set from files in the image folder named after the taxon, with illegal
		// file-name characters replaced. Its size is added to the hasTypeImage count, which is
		// first loaded from the database when still unknown.
		if (sbdb.getImageFolder()!=null) {
			ImageSet unreferenced = new ImageSet(sbdb, subsFileNameChars(toString(false,  false)));
			if (unreferenced.getSize(false)>0) {
				if (hasTypeImage>0)
					hasTypeImage += unreferenced.getSize();
				else if (hasTypeImage()) {
					hasTypeImage += unreferenced.getSize();
				}
				else
					hasTypeImage = unreferenced.getSize();
				return unreferenced;
			}
		}
		return null;
	}
	
	/**
	 * Matches any file whose path, ignoring case, starts with "<folder>\<name>_". For example,
	 * folder "img" and taxon "Xus yus" match "img\Xus yus_1.jpg". A folder that can't be listed
	 * counts as having no such files.
	 */
	private boolean hasUnreferencedImages() throws SQLException {
		String imageFolder = sbdb.getImageFolder();
				if (imageFolder!=null && !imageFolder.isEmpty()) {
					File dir = new File(imageFolder);
					File[] files = dir.listFiles();
					if (files==null)
						return false;
					for (int i=0; i<files.length; i++) {
						if (files[i].getPath().toLowerCase().startsWith(
								(imageFolder+"\\"+subsFileNameChars(toString(false,  false))).toLowerCase()+
								"_"))
							return true;
					}
				}
				return false;
	}
	
	/**
	 * A double quote becomes a single quote and every other illegal character becomes '-', e.g.
	 * "Xus ? yus" becomes "Xus - yus".
	 */
	private String subsFileNameChars(String name) {
		char[] ILLEGAL_CHARACTERS = {'/','`','?','*','\\','<','>','|','\"',':'};
		String newName = "";
		for (char c : name.toCharArray()) {
			for (char ill : ILLEGAL_CHARACTERS) {
				if (ill==c) {
					c = ill=='\"'?'\'':'-';
					break;
				}
			}
			newName+=c;
		}
		return newName;
	}
	
	/**
	 * The count is loaded once from type-flagged image rows. If any folder images exist the value
	 * is forced to 1, because it can't be known which of them show the type specimen.
	 */
	public boolean hasTypeImage() throws SQLException {
		if (hasTypeImage<0) {
			String sql = "SELECT count(image_set_id) AS nset FROM "+sbdb.DBTableName("tximage")+
				" WHERE spec_id="+specID+" AND image_set_id > 0 and type='Y'";
			sql = sbdb.modQuery(sql);
			Statement stmt = sbdb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			hasTypeImage=0;
			while (rs.next())
				hasTypeImage = rs.getInt("nset");
			stmt.close();
			if (hasUnreferencedImages()) 
				//can't be sure which might be type specimen - just check folder is populated
				{hasTypeImage=1;return true;}
		}
		return hasTypeImage>0;
	}
	
	/**
	 * Keeps the cached count in step with images added or removed during the session without
	 * querying again.
	 */
	public void incrementTypeImage() {
		hasTypeImage++;
	}
	
	public void decrementTypeImage() {
		hasTypeImage--;
	}
	
	public ImageSet getImageType() throws SQLException, SBException {
		// Looks up only when connected and the image-set count isn't known to be zero; the first
		// type set found is cached.
		if (sbdb.isConnected() && imageSetCount!=0) {
			if (imageType==null) {
				getImageSetCount(true);
				List<ImageSet> sets = getImageTypes();
				if (sets!=null && sets.size()>0)
					imageType = sets.get(0);
			}
		}
		return imageType;	
	}
	
	/**
	 * Also flags a detail change, since listeners may show the image count.
	 */
	public void decrementImageSetCount() {
		imageSetCount--;
		updatePublisher.setTaxonDetailsChanged();
	}
	
	/**
	 * Returns the type image sets, falling back to unreferenced images in the image folder
	 * @return a List of ImageSets or null if none
	 */
	public List<ImageSet> getImageTypes() throws SQLException, SBException {
		// Type-flagged sets from the database take priority, and folder images are used only when
		// there are none. The result is null, not an empty list, when neither exists.
		List<ImageSet> sets = null;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			String sql = "SELECT image_set_id FROM "+sbdb.DBTableName("tximage")+ 
				" WHERE spec_id="+specID+" AND image_set_id > 0 AND type='Y'";
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int imageSetID = rs.getInt("image_set_id");
				if (sets==null)
					sets = new LinkedList<ImageSet>();
				sets.add(new ImageSet(sbdb, imageSetID));
			}
		}
				
		if (sets!=null)
			return sets;
		ImageSet unref = getUnreferencedImages();
		if (unref!=null) {
			sets = new LinkedList<ImageSet>();
			sets.add(unref);
		}
		return sets;
	}
	
	/**
	 * Stricter than the two-argument form: author, alpha code and year must also match.
	 */
	public boolean equalsBuilder(Builder builder) {
		//equals here means same species/genus and qualifiers for species fields
		
		if (!this.equalsBuilder(builder,true)) return false;
		
		//author
		if (!author.equals(builder.author)) return false;
		
		//alpha code
		if (!alphaCode.equals(builder.alphaCode)) return false;
		
		//year
		if (year!=builder.year) return false;
		
		return true;
	}
	
	/**
	 * Matches on genus identity (a builder with no genus matches any genus), species and
	 * subspecies exactly (case-sensitive), and the four species qualifiers through
	 * Qualifier.equals; the boolean argument isn't read.
	 */
	public boolean equalsBuilder(Builder builder, boolean uniqueFieldsOnly) {
		//check relevant fields for duplication

		//genus
		if (builder.genus!=null && genus!=builder.genus)
			return false;
		
		//species
		if (!species.equals(builder.species))
			return false;
		
		//subspecies
		if (!subSpecies.equals(builder.subSpecies))
			return false;
		
		for (int i=0; i<qualifiers.length; i++)
			if (!qualifiers[i].equals(builder.qualifiers[i]))
				return false;
		return true;
	}
	
	/**
	 * Takes the builder's qualifier array itself, not a copy, so later qual calls on the same
	 * builder change this taxon too. Registering with the genus means genus changes reach
	 * onGenusDetailsUpdated.
	 */
	private Taxon(Builder builder, int specID, SBdb sbdb) {
		this.specID = specID;
		this.sbdb = sbdb;
		genus = builder.genus;
		species = builder.species;
		subSpecies = builder.subSpecies;
		qualifiers = builder.qualifiers;
		alphaCode = builder.alphaCode;
		author = builder.author;
		year = builder.year;
		notes = builder.notes;
		reference = builder.reference;
		audit = builder.audit;
		genus.registerListener(this);
	}
	
	/**
	 * A Builder is used to create a Class instance paramaterised correctly. 
	 */
	public static class Builder {
		
		private Genus genus;
		private String species = "";
		private String subSpecies = "";
		/**
		 * The four species-level qualifier slots, which the global qualifier indices 4-7 map onto.
		 */
		private Qualifier[] qualifiers = new Qualifier[4];
		
		private String alphaCode = "";
		private String author = "";
		private int year;
		
		Audit audit = new Audit();
		String notes=null, reference=null;
		
		
		/**
		 * Each slot starts as an empty Qualifier, so hasQuals and toString can be called without
		 * null checks.
		 */
		public Builder() {
			for (int i=0; i<qualifiers.length; i++) 
				qualifiers[i] = new Qualifier(i+4);
		}
		
		/**
		 * Copies names, qualifiers (through copy), alpha code, author, year, notes and reference,
		 * but not the genus or the audit. The genus must be set before build, otherwise
		 * validateFields throws.
		 */
		static Builder copyOf(Taxon taxon) {
			Builder builder = new Builder();
			builder.species(taxon.species).subSpecies(taxon.subSpecies);
			for (int i=0; i<builder.qualifiers.length; i++) {
				Qualifier q = taxon.getQualifierSpecies(i);
				if (q!=null)
					builder.qualifiers[i] = q.copy();
			}
			builder.alphaCode(taxon.getAlphaCode()).author(taxon.author).year(taxon.year)
			.notes(taxon.notes).reference(taxon.reference);
			return builder;
		}
		
		/**
		 * A quote on either qualifier of a pair (species q1/q2, subspecies q3/q4) is spread to
		 * both. Sensu may appear only once and needs an author: after the species, either a
		 * subspecies or an author will do, but after the subspecies only an author.
		 */
		public void verify() throws InvalidFieldException {
			if (qualifiers[0].hasQual(TaxonQual.QUOTE) 
					|| qualifiers[1].hasQual(TaxonQual.QUOTE)) {
				qualifiers[0].addQual(TaxonQual.QUOTE);
				qualifiers[1].addQual(TaxonQual.QUOTE);
			}
			if (qualifiers[2].hasQual(TaxonQual.QUOTE) ||
					qualifiers[3].hasQual(TaxonQual.QUOTE)) {
				qualifiers[2].addQual(TaxonQual.QUOTE);
				qualifiers[3].addQual(TaxonQual.QUOTE);
			}
			
			if (qualifiers[1].hasQual(TaxonQual.SENSU) && qualifiers[3].hasQual(TaxonQual.SENSU)) 
				throw new InvalidFieldException("You may not use the 'sensu' qualifier twice.");
			if ((qualifiers[1].hasQual(TaxonQual.SENSU) && subSpecies.isEmpty() && author.isEmpty()))
				throw new InvalidFieldException("You must enter an author name in the sub-species or " +
						"author fields if you use the 'sensu' qualifier.");
			if (qualifiers[3].hasQual(TaxonQual.SENSU) && author.isEmpty())
				throw new InvalidFieldException("You must enter an author name if you use the 'sensu' qualifier.");
		}
		
		/**
		 * Called by both build and copyFields, so neither a new taxon nor an update can end up
		 * without a genus or a species name.
		 */
		private void validateFields() {
			if (genus==null )
				throw new IllegalStateException("Attempt to build Taxon with no Genus: "+species);
			if (species.isEmpty())
				throw new IllegalStateException("Attempt to build Taxon with no name: "+genus);
		}
		
		Taxon build(int specID, SBdb sbdb) {
			// Ids start at 1, and 0 is taken to mean not stored elsewhere in the class.
			if (specID<1)
				throw new IllegalArgumentException("Attempt to build Taxon with illegal specID: "+specID);
			if (sbdb==null)
				throw new IllegalArgumentException("Attempt to build Taxon with null data model");
			validateFields();
			
			return new Taxon(this, specID, sbdb);
		}
		
		Taxon store(SBdb sbdb) throws SQLException, SBPermissionException {
			if (!SBRestrictable.canWrite(sbdb)) 
	    		throw new SBPermissionException("No permission to create new taxon");
			// The id is taken from the control table before the INSERT, and build runs the same
			// checks before anything is written.
			int specID = sbdb.nextControl("SPECIES", "spec_id");
			Taxon taxon = this.build(specID, sbdb);
			taxon.storeDB(sbdb);
			
			return taxon;
		}

		public Builder genus( Genus g ) { genus = g; return this;}
		
		public Builder qual( int qual, String s) {
			// A null or empty string leaves the slot unchanged; an index outside 4-7 is silently
			// ignored.
			if (s!=null && !s.isEmpty() && qual >= 4 && qual <= 7)
				qualifiers[qual-4] = new Qualifier(s.trim(),qual);
			return this;
		}
		
		public Builder qual( int qual, Qualifier q) {
			if (qual >= 4 && qual <= 7) {
				// null resets the slot to an empty qualifier instead of storing null, so later
				// hasQuals calls still work.
				if (q==null)
					qualifiers[qual-4]=new Qualifier(qual-4);
				else
					qualifiers[qual-4]=q;
			}
			return this;
		}
		
		public Builder qual( int qual, TaxonQual q) {
			// Adds one qualifier type to the slot's existing ones rather than replacing them.
			if (q!=null && qual >= 4 && qual <= 7)
				qualifiers[qual-4].addQual(q);
			return this;
		}
		
		/**
		 * Appends a word separated by a space, e.g. "sp." and then "A" gives "sp. A"; null adds
		 * nothing.
		 */
		public Builder speciesAdd( String species ) {
			if (species!=null) {
				if (!this.species.isEmpty()) this.species += " ";
				this.species += species; 
			}
			return this;
		}
		
		public Builder species( String species ) {
			if (species!=null) this.species = species.trim();
			else this.species="";
			return this;
		}
		
		public Builder subSpecies( String subSpecies ) {
			if (subSpecies!=null) this.subSpecies = subSpecies.trim(); 
			else this.subSpecies="";
			return this;
		}

		public Builder author(String author) {
			if (author==null) author="";
			this.author = author.trim();
			return this;
		}
		
		public Builder alphaCode(String alphaCode) {
			if (alphaCode==null) alphaCode="";
			this.alphaCode = alphaCode.trim();
			return this;
		}
		
		public Builder year(int year) {
			// Years outside 1000-3000 become 0, which the rest of the class treats as no year
			// (stored as NULL, not printed); e.g. 95 becomes 0.
			if (year<1000 || year > 3000) year=0;
			this.year = year; 
			return this;
		}
		
		public boolean hasQual(TaxonQual qual) {
			for (Qualifier q: qualifiers)
				if (q.hasQual(qual))
					return true;
			return false;
		}
		
		public Builder audit (Audit audit) {
			// null is ignored, so the default Audit created with the builder stays in place.
			if (audit!=null)
				this.audit=audit;
			return this;
		}
		
		 Builder notes(String s) { notes = s; return this; }
		 
		 Builder reference(String s) { reference = s; return this; }

		Qualifier getQualifier(int i) {
			return qualifiers[i];
		}
		
		public String getName() {
			return species;
		}
			
			public String getSubSpecies() {
				return subSpecies;
			}
			
		public String getAlphaCode() {
			return alphaCode;
		}
		
		String getAuthor() {
			return author;
		}

		Genus getGenus() {
			return genus;
		}
	}
	
}
