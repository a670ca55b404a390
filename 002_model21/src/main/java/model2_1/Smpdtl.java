package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.swing.undo.AbstractUndoableEdit;

import model2_1.api.Discipline;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPrivilegeException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.SortEntry;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/** sampling details
 * There are four levels of elements in a dataset: Data => Sample => Smpdtl => TaxonOcc
 */
public class Smpdtl extends SBObservable implements SbugsStatus, SortEntry
{
	private final SBdb sbdb; // reference to SBdb for database access

	private Sample sample;
	Smpdtl link=null;
	Color status=NOTSTORED;
	private AnalystHeader header;
	private String picker;
	private String source;
	private String notes;
	private float weight=0, coarse=0, medium=0, fine=0;
	private int fov;
	private int proximal, distal;	// environment data
	private Audit audit=new Audit();
	private boolean isLoaded=false;
	boolean isStored=false;
	private AnalysisType analysisType;
	private final List<TaxonOcc> occur=new CopyOnWriteArrayList<>();
	
	public Iterator<TaxonOcc> getOccurIterator() { return occur.iterator(); }
	/** returns unsorted copy of occur list. Use this method if iterating through list and calling methods that may add or remove taxon occurrences */
	public List<TaxonOcc> getOccurUnsorted() { return new ArrayList<>(occur); }	
	/** returns sorted copy of occur list */
	public List<TaxonOcc> getOccurSorted() {
		ArrayList<TaxonOcc> sorted=new ArrayList<>(occur);
		Collections.sort(sorted, new TaxonOccCompare());
		return sorted;
	}
	public TaxonOcc getOccur(final int n) { if (n>=0&&n<occur.size()) return occur.get(n); else return null; }
	/** only used in occurrence table model */
	public int getIndexOfOccur(final TaxonOcc occ) { return occur.indexOf(occ); }
	
	public int getNOccs() { return occur.size(); }
	/** get number of occurrences excluding cave and rework occurrences 
	 * @param excludeRwCv  if true then exclude reworked and cave occurrences otherwise same as getNOccs()
	 * overloaded method to return number of species in count excluding spp. and sp.
	 **/
	public int getNOccs(boolean excludeRwCv) {
		if (!excludeRwCv) return getNOccs();
		int n=0;
		/* individual spp and sp occurrences shouldn't be counted. However, 'spp.' & 'sp.' occurrences of
		 * genera that are not otherwise identified to species should be included as individual species */
		HashSet<Integer> sppGenera=new HashSet<>();
		// Questionable IDs are counted once per species, and only if no firm (non-questionable) ID
		// of that species exists in the list.
		HashSet<Integer> questionable=new HashSet<>();
		for (TaxonOcc occ:occur) {
			// Caved and reworked occurrences never contribute to this count.
			if (occ.getCaved()||occ.getReworked()) continue;
			if (occ.getTaxon().getSpecies().equalsIgnoreCase("spp."))
				sppGenera.add(occ.getTaxon().getGenID());
			else if (occ.getTaxon().getSpecies().equalsIgnoreCase("sp."))
				sppGenera.add(occ.getTaxon().getGenID());
			else if (occ.getQuestionable()) questionable.add(occ.getTaxon().getSpecID()) ;
			else n++;
		}
		/* now we need to remove singular count for which a separate species-level ID
		 * has already been made. */

		// remove those genera with species-level IDs
		for (TaxonOcc occ:occur)
			if (!occ.getCaved()&&!occ.getReworked()) {
				// Second pass: any species-level occurrence removes its genus from sppGenera, so a
				// genus with e.g. G. bulloides plus G. spp. adds only the one firm species.
				if (!(occ.getTaxon().getSpecies().equalsIgnoreCase("spp.")||occ.getTaxon().getSpecies().equalsIgnoreCase("sp.")))
				{
					sppGenera.remove(occ.getTaxon().getGenID());
					// A firm ID removes the questionable entry for the same species so it is not
					// counted twice; a questionable ID never removes anything.
					if (!occ.getQuestionable()) questionable.remove(occ.getTaxon().getSpecID());
				}
			}
		n+=sppGenera.size();
		n+=questionable.size();
		return n;
	}

	private List<TaxonOcc> getOccur(Comparator comp) {
		List<TaxonOcc> occs=getOccurUnsorted();
		// A null comparator selects abundance order, which needs the analyst header's abundance
		// scheme; on SQL failure the unsorted copy is returned.
		if (comp==null)
			try {
				Collections.sort(occs, new TaxonOccCompareAbund(
						sbdb.getAbnScheme(getHeader().getAbnSchID(),true),
						new TaxonCompareCategory(
								new TaxonCompareGenus(
										new TaxonCompareSpecies()))));
			} catch (SQLException sqle) { sqle.printStackTrace(); }
		else Collections.sort(occs, new TaxonOccCompare(comp));
		return occs;
	}

	/** removes occurrences whose keys match those in list, for exclude taxa option on import dialog */
	public void excludeOccur(List<Taxon> taxaToExclude) {
		// Exclusion only edits the in-memory list, so it is refused on a connected database where
		// occurrences are also persisted.
		if (sbdb.isConnected())
			throw new IllegalStateException("Attempt to remove taxa from database.");
		List<TaxonOcc> occsToExclude=new LinkedList<>();
		for (TaxonOcc occ:occur)
			if (taxaToExclude.contains(occ.getTaxon()))
				occsToExclude.add(occ);
		occur.removeAll(occsToExclude);
	}

	/** removes occurrences whose keys don't match any taxon in the database */
	public void excludeUnmatchedTaxa() {
		if (sbdb.isConnected())
			throw new IllegalStateException("Attempt to remove taxa from database.");
		List<TaxonOcc> occsToExclude=new LinkedList<>();
		for (TaxonOcc occ:occur)
			if (occ.getTaxon().getLink()==null)
				occsToExclude.add(occ);
		occur.removeAll(occsToExclude);
	}

	public AnalystHeader getHeader() { return header; }
	public SBdb getDatabase() { return sbdb; }
	public int getProximal() { return proximal; }
	public int getDistal() { return distal; }

	public enum SortOrder { SORT_GENUS, SORT_CATEGORY, SORT_ALPHACODE, 	SORT_ABUND }

	/** return a sorted copy of occur list */
	public List<TaxonOcc> getOccurSorted(SortOrder order) {
		switch (order) {
			case SORT_GENUS: return getOccur(new TaxonCompareGenus(new TaxonCompareSpecies()));
			case SORT_CATEGORY: return getOccur(new TaxonCompareCategory(new TaxonCompareGenus(new TaxonCompareSpecies())));
			case SORT_ALPHACODE: return getOccur(new TaxonCompareAlphaCode(new TaxonCompareGenus(new TaxonCompareSpecies())));
			case SORT_ABUND: return getOccur(null);
			default: return getOccurSorted();
		}
	}

	/** human readable types returned by getAnalysisType */
	public enum AnalysisType {
		/** initial type allows analyst header to be stored without occurrence to which
		 * fossils can be added without having to update analyst header database.
		 */
		PREPARED(null,"Prepared"),
		/** analysed data */
		ANALYSED("N","Analysed"),
		/** barren sample */
		BARREN("Y","Barren");
		private final String type, description;

		AnalysisType(String dbType, String d) {
			type=dbType;
			description=d;
		}

		public String getString() { return description; }
		/**
		 * Matches on the human-readable description ("Analysed", "Barren", "Prepared"),
		 * case-insensitive; unknown text falls back to PREPARED.
		 */
		public static AnalysisType parseType(final String type) {
			for (AnalysisType t: values())
				if (t.description.equalsIgnoreCase(type))
					return t;
			return PREPARED;
		}
		/**
		 * Maps the barren column: "N" gives ANALYSED, "Y" gives BARREN; null or any other value
		 * gives PREPARED, whose db code is null.
		 */
		public static AnalysisType getTypeFromDB(String barrenField) {
			if (barrenField==null) return PREPARED;
			for (AnalysisType t: values()) {
				if (t.type!=null&&t.type.equalsIgnoreCase(barrenField))
					return t;
			}
			return PREPARED;
		}
		/** returns string for writing to sample details table */
		public String getDBString() {
			switch (this) {
			case ANALYSED:	case BARREN: return SB.DBString(type);
			default:
				return type;
			}
		}
		public boolean isAnalysed() {
			switch (this) {
			case ANALYSED: case BARREN: return true;
			default: return false;
			}
		}
	}
	/** true if type is {@link AnalysisType.ANALYSED} or {@link AnalysisType.BARREN}*/
	public boolean isAnalysed() { return analysisType.isAnalysed(); }

	/** Fills the taxonList of occurrences */
	@SuppressWarnings("unchecked")
	void fillTaxonList(HashMap<Integer,Taxon> taxa)	{
		for (TaxonOcc occ:occur) occ.fillTaxonList(taxa);
	}

	/**
	 * Throws explicitly rather than letting the dereference fail, so the message names the class;
	 * the other header accessors below do not guard.
	 */
	public int getAnalyID()	{
		if (header==null)
			throw new NullPointerException("Analyst header null in Smpdtl");
		return header.getAnalyID();
	}
	public char getDiscID() { return header.getDiscID(); }
	public Discipline getDiscipline() { return header.getDiscipline();	}
	public String getAnalyst() throws SQLException, SBException { return header.getAnalyst(); }
	public int getAnalyNo() { return header.getAnalyNumber(); }
	public Date getModified() { return audit.modified; }
	public int getModifier() { return audit.modifier; }
	public Date getCreated() { return audit.created; }
	public int getCreator() { return audit.creator; }
	/** @return parent sample */
	public Sample getSample() { return sample; }
	public boolean getBarren() { return analysisType==AnalysisType.BARREN; }
	/** @return analysis type with implication for barren status and whether analysis has ever had occurrences */
	public AnalysisType getAnalysisType() { return analysisType; }
	public float getWeight() { return weight; }
	public float getCoarse() { return coarse; }
	public float getMedium() { return medium; }
	public float getFine() { return fine; }
	public int getFOV() { return fov; }
	public String getPicker()	{ return picker; }
	public String getSource() { return source;	}
	public String getNotes() { return notes; }

	public boolean hasSplitCountData() {
		for (TaxonOcc fss:occur)
			if (fss.getCoarse()>0||fss.getFine()>0)
				return true;
		return false;
	}

	/** get number of individuals indicated by semi-quant and/or count data */
	public int getDerivedCount() throws SQLException
	{
		int n=0;
		for (TaxonOcc occ:occur)
			n+=occ.getDerivedCount(getDatabase().getAbnScheme(getHeader().getAbnSchID(),false));
		return n;
	}
	/** get total count data */
	public int getTotalCount() {
		int n=0;
		for (TaxonOcc occ:occur) n+=occ.getTotalCount();
		return n;
	}

	/* same as {@code getTotalCount()} but excludes caved and reworked taxa if {@code excludeRwCv} */
	public int getTotalCount(boolean excludeRwCv) {
		int n=0;
		for (TaxonOcc occ:occur) {
			if (excludeRwCv&&(occ.getCaved()||occ.getReworked()))
				continue;
			n+=occ.getTotalCount();
		}
		return n;
	}

	/** get directly updated date - i.e. not cascaded from taxon reference. */
	public Date getUpdated() { return audit.updated; }

	/** get 'updated' date cascaded from taxon reference */
	public Date getUpdatedCascaded() {
		// Returns the later of this record's own update date and the newest update date among
		// referenced taxa; either may be null.
		Date updated=getTaxonRefsUpdated();
		if (updated!=null)  {
			if (audit.updated!=null) {
				if (updated.after(audit.updated))
					return updated;
				else return audit.updated ;
			} else return updated;
		} else return audit.updated ;
	}

	public Date getTaxonRefsUpdated() {
		Date updated=null;
		// The first occurrence always seeds the result, even if its taxon date is null; later ones
		// replace it only when newer.
		for (TaxonOcc occ:occur)
			if ((updated==null||(occ.getTaxon().getAudit().updated!=null&&
				occ.getTaxon().getAudit().updated.after(updated))))
				updated=occ.getTaxon().getAudit().updated;
		return updated;
	}

	/** returns timestamp string */
	@Override
	public String toString() {
		if (audit.modified==null) return "";
		else return SB.df.format(audit.modified);
	}

	/** Gets occurrence string for taxon */
	public String getOccurString(Taxon t) {
		String strg="";
		for (TaxonOcc occ:occur)
			if (occ.getTaxon().getSpecID()==t.getSpecID()) {
				if (!strg.isEmpty())
					strg+="; ";
				strg+=occ.toAbnString();
			}
		return strg;
	}

	/** returns a list of unique semi-quant abundance values
	 * @param semiQuant ensures same list is passed recursively
	 */
	String hasSemiQuantData(String semiQuant) {
		for (TaxonOcc fss:occur)
			if (fss.getSubAbund()!=null&&fss.getSubAbund().length()>0){
				if (semiQuant==null) semiQuant=fss.getSubAbund();
				else if (!semiQuant.contains(fss.getSubAbund())) {
					semiQuant+=","+fss.getSubAbund();
				}
			}
		return semiQuant;
	}

	/** @return boolean value for existance of a semi-quant value */
	public boolean hasSemiQuantData() {
		for (TaxonOcc fss:occur)
			if (!fss.getSubAbund().isEmpty()&&fss.getTotalCount()==0)
				return true;
		return false;
	}

	boolean hasEnvData() { return proximal>0||distal>0 ; }

	public boolean hasSpecies(int specID) {
		for (TaxonOcc fss:occur)
			if (fss.getTaxon().getSpecID()==specID)
				return true;
		return false;
	}

	/** copy occurrences to another sample in the current well - OK if newSample references the same analysis detail record */
	public void copyOccs(final int wellID, final Smpdtl newSmpdtl) throws SQLException, SBException {
		// Moves rows rather than copying: the occurrence records are re-keyed to the new sample
		// and the in-memory list is shared into newSmpdtl.
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"well",true));
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			String sql="UPDATE "+sbdb.DBTableName("TAXONOCC")+" SET samp_id="+newSmpdtl.sample.getSampID()+
				" WHERE well_id="+wellID+ " AND samp_id="+sample.getSampID()+" AND analy_id="+header.getAnalyID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			// newSmpdtl holds the same TaxonOcc objects as this one afterwards; this list is not
			// cleared.
			newSmpdtl.occur.clear();
			newSmpdtl.occur.addAll(occur);
			newSmpdtl.isLoaded=true;
			newSmpdtl.isStored=true;
		}
	}

	@SuppressWarnings("unchecked")
	public TaxonOcc getFss(Taxon taxon, boolean reworked, char identType, int specType)	{
		for (TaxonOcc f:occur)
			if ((f.getTaxon()==taxon||f.getTaxon().getSpecID()==taxon.getSpecID())&&f.getIdentType()==identType&&
					f.getReworked()==reworked&&f.getSpecType()==specType)
				return f;
		return null;
	}

	public void setProximal(int proximal)
	{
		// Environment, picker and source setters only edit memory, so they are refused while
		// connected; weight below is the reverse and writes through.
		if (sbdb.isConnected()) throw new IllegalStateException("Attempt to set env in connected workspace");
		this.proximal=proximal;
	}
	public void setDistal(int distal)
	{
		if (sbdb.isConnected()) throw new IllegalStateException("Attempt to set env in connected workspace");
		this.distal=distal;
	}
	public void setPicker(String picker) throws SQLException, SBException
	{
		if (sbdb.isConnected()) throw new SBException("Attempt to set smpdtl picker when connected to database");
		this.picker=picker;
	}
	public void setSource(String source) throws SQLException, SBException
	{
		if (sbdb.isConnected()) throw new SBException("Attempt to set smpdtl source when connected to database");
		this.source=source;
	}
	public void setWeight(SBdb sbdb, int wellID, float weight) throws SQLException, SBException
	{
		// Weight is written straight to the database, and the field is only changed after the
		// update succeeds.
		if (!sbdb.isConnected()) throw new SBException("Attempt to set smpdtl weight not connected to database");
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			if (!sbdb.getWell(wellID).canWrite(sbdb,stmt))
				throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"set analysis weight","well",true));
			String sql="UPDATE "+sbdb.DBTableName("SMPDTL")+" SET weight="+weight+
				" WHERE well_id="+wellID+" AND samp_id="+sample.getSampID()+" AND analy_id="+header.getAnalyID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			this.weight=weight;
		}
	}

	public AbstractUndoableEdit setBarren(final int wellID, final boolean barren, final boolean clearOcc)
	throws SBException, SQLException {
		// No-op when the requested state already holds; returns null, so callers must not add a
		// null edit to an undo stack.
		if (barren&&this.analysisType==AnalysisType.BARREN) return null;
		else if (!barren&&this.analysisType!=AnalysisType.BARREN) return null;
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"set barren flag","well",true));
		SbugsCompoundEdit edit = new SbugsCompoundEdit(((barren?"":"un")+"set barren"));
		// Occurrences are deleted through the undoable deleteOccs so undo restores them before the
		// barren flag is reverted.
		if (barren&&!occur.isEmpty()&&clearOcc) // clear occurrences, but allow undo
			edit.addEdit(deleteOccs(wellID, occur)); // undo for clrOcc done within this object so not separated in undo stack
		// set barren status, but store for redo within the same object (the one referenced by the undo stack)
		OccBarren occBarren = new OccBarren(wellID, barren, clearOcc);
		// The barren change is applied now; the compound edit is ended so it can only be undone or
		// redone as one unit.
		occBarren.doEdit();
		edit.addEdit(occBarren);
		edit.end();
		return edit;
	}

	/** wraps database calls for setting barren status of current analysis */
	public class OccBarren extends SbugsEdit {

		private final boolean barren;
		private final int wellID ;
		private final boolean clearOcc ;

		public OccBarren(final int wellID, final boolean barren, final boolean clearOcc) {
			this.barren=barren;
			this.wellID=wellID;
			this.clearOcc=clearOcc;
		}

		@Override
		public void undo() {
			barren(!barren);
		}

		@Override
		public void redo() {
			barren(barren);
		}

		/** sets or clears barren flag; when cleared, type depends on whether occurrences exist */
		private void barren(boolean b) {
			try {
				// Clearing barren chooses ANALYSED if any occurrences remain, otherwise PREPARED.
				Smpdtl.this.updateBarren(wellID,b?AnalysisType.BARREN:Smpdtl.this.occur!=null&&!Smpdtl.this.occur.isEmpty()?AnalysisType.ANALYSED:AnalysisType.PREPARED, clearOcc);
			} catch (Exception ex) {
				// Errors are reported rather than thrown because undo/redo cannot throw checked
				// exceptions.
				StackError.showStackError("Error "+(b==barren?"redoing":"undoing"),ex);
			}
		}

		public void doEdit() throws SBException, SQLException {
			barren(barren);
		}

	}

	void updateBarren(int wellID, AnalysisType analysisType, boolean clearBarren) throws SQLException, SBPrivilegeException {
		// Early return keeps repeated calls cheap and avoids touching the audit timestamp when
		// nothing changes.
		if (this.analysisType==analysisType) return; // no change
		// Setting barren with clearBarren removes both stored and in-memory occurrences before the
		// flag is written.
		if (analysisType==AnalysisType.BARREN&&clearBarren&&occur.size()>0)
			deleteOccs(wellID,true);
		// With no database connection only the in-memory type changes.
		if (sbdb.getDatabase()!=null)
		{
			// Audit is copied and only swapped in after the update succeeds, so a failed write
			// leaves the old audit intact. The same pattern is used in store, updateHeader,
			// updateTimestamp and move.
			Audit temp=new Audit(audit);
			try (Statement stmt=sbdb.getDatabase().createStatement()) {
				String sql="UPDATE "+sbdb.DBTableName("SMPDTL")+
					" SET barren="+analysisType.getDBString()+","+temp.sqlUpdate(sbdb,stmt,false)+
					" WHERE samp_id="+sample.getSampID()+" AND well_id="+wellID+ " AND analy_id="+header.getAnalyID();
				stmt.executeUpdate(sbdb.modQuery(sql));
				audit=temp;
			}
			setChanged();
		}
		this.analysisType=analysisType;
	}

	void setSample(Sample sample) throws SBException, SQLException
	{
		if (sbdb!=null&&sbdb.isConnected()) throw new SBException("Attempt to reset sample for smpdtl: "+this);
		this.sample=sample;
	}
	
	/** for unit test harness */
	void setSample(Sample sample, boolean override) { this.sample=sample; }
	
	void appendNote(String comment) throws SQLException, SBException
	{
		if (sbdb!=null&&sbdb.isConnected()) throw new SBException("Attempt to append note for smpdtl: "+this);
		if (notes!=null&&!notes.isEmpty())
			notes+=" "+comment;
		else notes=comment;
		// Notes are truncated to 240 characters, presumably the column width, after appending.
		if (notes.length()>240) notes=notes.substring(0,240);
	}

	/** used when loading all analyses: supply link to Sample and AnalystHeader
	 */
	Smpdtl(SBdb SB, Sample sample, AnalystHeader header, String picker, String source, String notes,
		int proximal, int distal, int fov, float weight, float coarse, float medium, float fine, Audit audit,
		AnalysisType analysisStatus) throws SBException
	{
		this.header=header;
		this.sbdb=SB;
		this.sample=sample;
		this.picker=picker;
		this.source=source;
		this.notes=notes;
		this.proximal=proximal;
		this.distal=distal;
		this.fov=fov;
		this.weight=weight;
		this.coarse=coarse;
		this.medium=medium;
		this.fine=fine;
		this.audit=audit;
		this.analysisType=analysisStatus;
	}

	/** Stores and inserts occurrence details into database for imports.
	 * NB: analyst header key has just been stored by well class */
	Smpdtl(SBdb SB, Sample sample, AnalystHeader header, String picker, String source, String notes, AnalysisType analysisStatus,
		int proximal, int distal, int fov, float weight, float coarse, float medium, float fine, int wellID) throws SQLException, SBException
	{
		this.header=header;
		this.sbdb=SB;
		this.sample=sample;
		this.picker=picker;
		this.source=source;
		this.notes=notes;
		audit.modified=new Date();
		audit.modifier=SB.user.getUsrID();
		this.proximal=proximal;
		this.distal=distal;
		this.weight=weight;
		this.coarse=coarse;
		this.medium=medium;
		this.fine=fine;
		this.fov=fov;
		analysisType=analysisStatus;
		// This import constructor writes the record at once; status starts NOTSTORED so store
		// performs an INSERT.
		store(null, wellID, sample.getSampID(),header.getAnalyID());
	}

	/** Constructor for loading details for one sample from database.
	 * @throws SBException
	 * @param wellID */
	Smpdtl(SBdb sbdb, int wellID, Sample sample, AnalystHeader header)
		throws SQLException, SBException
	{
		this.sbdb=sbdb;
		// Leaves sample, header and analysisType unset if no row matches, so callers get an object
		// that is not usable.
		String sql="SELECT picker,source,barren,notes,proximal,distal,weight,coarse,medium,fine,fov,"+Audit.sqlFieldString();
		sql+=" FROM "+sbdb.DBTableName("SMPDTL")+" WHERE well_id="+wellID+" AND samp_id="+sample.getSampID()+" AND analy_id="+header.getAnalyID();
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next())
			{
				this.sample=sample;
				this.header=header;
				picker=rs.getString("picker");
				source=rs.getString("source");
				analysisType=AnalysisType.getTypeFromDB(rs.getString("barren"));
				notes=rs.getString("notes");
				proximal=rs.getInt("proximal");
				distal=rs.getInt("distal");
				weight=rs.getFloat("weight");
				coarse=rs.getFloat("coarse");
				medium=rs.getFloat("medium");
				fine=rs.getFloat("fine");
				fov=rs.getInt("fov");
				audit=new Audit(rs);
				// Occurrences are loaded immediately after the header row, within the same
				// constructor.
				load(wellID);
			}
		}
	}

	/** constructor for odb import */
	Smpdtl(SBdb db, Well well, Sample sample, Element xml, Set<Integer> dataTypes, ZipFile zip) throws SBException, SQLException, ParseException {
		this.sbdb=db;
		this.sample=sample;
		String strgID=xml.getChildTextNormalize("AnalysisID");
		// AnalysisID is mandatory; every other element is optional and keeps its default when
		// absent.
		if (strgID==null) throw new SBException("ID null in XML - invalid");
		int analyID=Integer.parseInt(strgID);
		header=well.getAnalystHeader(analyID,false);
		if (header==null) throw new SBException("No analyst header for analysis: "+analyID+" In smpdtl constructor");
		// Records the data type of this analysis's discipline in the caller's set.
		dataTypes.add(SBdb.did2dtype(header.getDiscID()));

		String strg;
		// If AnalysisType is absent, analysisType stays null.
		if ((strg=xml.getChildTextNormalize("AnalysisType"))!=null) analysisType=AnalysisType.parseType(strg);
		if ((strg=xml.getChildTextNormalize("Picker"))!=null) picker=strg;
		if ((strg=xml.getChildTextNormalize("Source"))!=null) source=strg;
		if ((strg=xml.getChildTextNormalize("Notes"))!=null) notes=strg;
		if ((strg=xml.getChildTextNormalize("FieldsOfView"))!=null) fov=Integer.parseInt(strg);
		if ((strg=xml.getChildTextNormalize("Weight"))!=null) weight=Float.parseFloat(strg);
		if ((strg=xml.getChildTextNormalize("CoarseFraction"))!=null) coarse=Float.parseFloat(strg);
		if ((strg=xml.getChildTextNormalize("MediumFraction"))!=null) medium=Float.parseFloat(strg);
		if ((strg=xml.getChildTextNormalize("FineFraction"))!=null) fine=Float.parseFloat(strg);
		if ((strg=xml.getChildTextNormalize("Proximal"))!=null) proximal=Integer.parseInt(strg);
		if ((strg=xml.getChildTextNormalize("Distal"))!=null) distal=Integer.parseInt(strg);

		@SuppressWarnings("unchecked") Iterator<Element> it=(Iterator<Element>)xml.getDescendants(new ElementFilter("Occurrence"));
		while (it.hasNext())
			insertOcc(TaxonOcc.parse(db,it.next(),zip));
		@SuppressWarnings("unchecked") Element el =  xml.getChild("Audit");
		// Without an Audit element the default empty audit is kept.
		if (el!=null) audit=new Audit(db,el);
		else // insufficient info to ensure unique audit record
			System.out.println("Warning: no audit info for analysis: "+this);
	}

	/** constructor for user-defined records in workspace. */
	public Smpdtl(SBdb ws, Smpdtl smpdtl, Sample wsSample, AnalystHeader wsHeader) throws SBException, SQLException
	{
		copyPrimitives(smpdtl);
		this.sbdb=ws;
		this.header=wsHeader;
		this.audit=new Audit(smpdtl.audit);
		this.sample=wsSample;
		// Audit user IDs are translated from the source database to workspace users.
		audit.fillWorkspace(smpdtl.sbdb,sbdb); // convert user id to workspace
		// The link to the source analysis lets fillOccurrences copy occurrences lazily.
		link = smpdtl;
	}

	/** only to be called in workspace mode : copies occurrences from the linked analysis if none are present
	 * @param dbStmt db statement used when copying occurrences */
	void fillOccurrences(Statement dbStmt) throws SBException, SQLException
	{
		// Only fills an empty list, so repeated calls do not duplicate occurrences.
		if (!occur.isEmpty()) return;
		for (TaxonOcc occ:link.occur)
			occur.add(TaxonOcc.copyToWorkspace(sbdb,dbStmt, occ));
	}
	
	/** copy constructor : save from workspace to database
	 * */
	public Smpdtl(Statement stmt, SBdb db, SBdb ws, Smpdtl wsDtl, int wellID, int sampID, AnalystHeader hdr)
		throws SQLException, SBException, FileNotFoundException, IOException {
		// Copies from a disconnected workspace into a connected database.
		assert db.isConnected()&&!ws.isConnected();
		copyPrimitives(wsDtl);
		this.sbdb=db;
		this.header=hdr;
		sample=db.getWell(wellID).getSample(sampID);
		audit=new Audit(db, ws, wsDtl.audit); // takes new db and old ws audit
		boolean stmtCreated=false;
		// A statement is created only when none is supplied, and only a created one is closed
		// here.
		if (stmt==null) {
			stmt=db.getDatabase().createStatement();
			stmtCreated=true;
		}
		try {
			// The header record is written before occurrences, since status is NOTSTORED on a
			// fresh object.
			store(stmt, wellID, sampID, hdr.getAnalyID());
		} finally {
			if (stmtCreated) stmt.close();
		}
		analysisType=wsDtl.analysisType;
		// Any copied occurrence promotes PREPARED to ANALYSED; BARREN stays as copied.
		for (TaxonOcc occ:wsDtl.occur) {
			if (analysisType==AnalysisType.PREPARED)
				analysisType=AnalysisType.ANALYSED;
			// Spec types are re-mapped by name from workspace IDs to database IDs, adding missing
			// ones.
			occur.add(TaxonOcc.copyToDatabase(db,wellID,sampID,hdr.getAnalyID(), occ,
				db.getAddSpecType(ws.getSpecType(occ.getSpecType())),db.getAbnScheme(header.getAbnSchID(),false)));
		}				
		isLoaded=true; // all occurrences added, so mark as stored and loaded
		isStored=true;
	}

	/**
	 * Copies scalar fields only; sample, header, audit, link and occurrences are left to the
	 * caller.
	 */
	final void copyPrimitives(Smpdtl rhs) throws SBException, SQLException {
		picker=rhs.picker;
		source=rhs.source;
		notes=rhs.notes;
		analysisType=rhs.analysisType;
		proximal=rhs.proximal;
		distal=rhs.distal;
		weight=rhs.weight;
		coarse=rhs.coarse;
		medium=rhs.medium;
		fine=rhs.fine;
		fov=rhs.fov;
	}

	/** used by copy constructor for creating session level copy of analysis details */
	void copyAll(Smpdtl rhs) throws SBException, SQLException
	{
		copyPrimitives(rhs);
		header=rhs.header;
		sample=rhs.sample;
		// The audit object is shared, not copied, so changes through either object affect both.
		audit=rhs.audit;
	}

	/** to be called in workspace from copy : clears occurrence list and copies taxon
	 * references from donor - used by copy analysis details dialog */
	public void copyOccs(Smpdtl rhs) throws SBException, SQLException {
		occur.clear();
		// Shares the donor's TaxonOcc objects rather than copying them.
		occur.addAll(rhs.occur) ;
	}

	/** copy occurrences from list - used for undo/redo */
	public void copyOccs(List<TaxonOcc> occs) throws SBException, SQLException {
		occur.clear();
		occur.addAll(occs);
	}

	/**
	 * Parameter order is well_id, analy_id, samp_id; load(int, PreparedStatement) binds in that
	 * order.
	 */
	static PreparedStatement getLoadPrepStmt(SBdb db) throws SQLException {
		String sql="SELECT spec_id,status,ident_type,spec_type_id,abund,medium,coarse,fine,caved,marker,preserv,colour,comments,image_set_id";
		sql+=" FROM "+db.DBTableName("TAXONOCC")+" WHERE well_id=? AND analy_id=? AND samp_id=?";
		sql=db.modQuery(sql);
		PreparedStatement pStmt=db.getDatabase().prepareStatement(sql);
		return pStmt;
	}
	
	/** loads occurrence data for sample */
	public final void load(int wellID) throws SQLException, SBException {
		try (PreparedStatement pStmt=getLoadPrepStmt(sbdb)) {
			load(wellID,pStmt);
		}
	}
	/** from database - only to be called for database mode */
	void load(int wellID, PreparedStatement pStmt) throws SQLException, SBException
	{
		// Loading is once only; isLoaded is set at the end, so a failure part-way leaves it false
		// but the list partly filled.
		if (isLoaded) return;
		pStmt.setInt(1, wellID);
		pStmt.setInt(2, header.getAnalyID());
		pStmt.setInt(3, sample.getSampID());

		ResultSet rs = pStmt.executeQuery();
		while (rs.next()) {
			if (analysisType==AnalysisType.PREPARED)
				analysisType=AnalysisType.ANALYSED;
			int specID=rs.getInt("spec_id");
			String strg=rs.getString("status");
			// Status "R" (any case) means reworked; anything else, including null, means in situ.
			boolean reworked=false; if (strg!=null&&strg.compareToIgnoreCase("R")==0) reworked=true;
			// ident_type must be non-null and non-empty or this throws; '?' marks a questionable
			// identification.
			char identType = rs.getString("ident_type").charAt(0);
			int specType = rs.getInt("spec_type_id");

			String subjAbund=(strg=rs.getString("abund"))!=null?strg:"";
			// The medium column holds the total count when no split into coarse/fine is recorded.
			int counts = rs.getInt("medium"); // or all subsample counts

			int fsscoarse = rs.getInt("coarse");
			int fssfine = rs.getInt("fine");

			strg=rs.getString("caved");
			boolean caved=false;
			// Caved accepts both "C" and "Y".
			if (strg!=null&&(strg.equalsIgnoreCase("C")||strg.equalsIgnoreCase("Y"))) caved=true;
			strg=rs.getString("marker");
			boolean marker=false;
			if (strg!=null&&strg.compareToIgnoreCase("Y")==0) marker=true;
			String preservation=rs.getString("preserv");
			String colour=rs.getString("colour");
			String comment=rs.getString("comments");
			int imageSetID=rs.getInt("image_set_id");

			Taxon taxon=sbdb.getTaxon(specID);
			// A missing taxon aborts the whole load rather than skipping the row.
			if (taxon==null) {
				throw new SBException("Error loading sample: null taxon. "+
					"well_id="+wellID+", sample_id="+sample.getSampID()+", spec_id="+specID) ;
			} else {
				TaxonOcc.Builder builder=new TaxonOcc.Builder(sbdb, taxon,reworked, identType=='?',specType);
				builder.count(fsscoarse, counts, fssfine).subjAbund(subjAbund).caved(caved).marker(marker);
				builder.preservation(preservation).colour(colour).comment(comment).imageSet(
						new ImageSet(sbdb,imageSetID));
				// store=false: rows are added to memory only, with database duplicates flagged
				// CONFLICT.
				insertOccurrence(builder,wellID,false);
			}
		}
		isStored=true;
		isLoaded=true;
		status=STORED;
	}

	/** writes sample occurrence and analysis details records to database */
	final void store(Statement stmt, int wellID, int sampID, int analyID) throws SQLException, SBException {
		// NOTSTORED inserts a new header row; PARTSTORED updates the existing one; STORED skips
		// the header.
		if (status==NOTSTORED) {
			boolean createdStatement=false;
			if (stmt==null) {
				stmt=sbdb.getDatabase().createStatement();
				createdStatement=true;
			}
			Audit	tempAudit=new Audit(audit);
			String sql="INSERT INTO "+sbdb.DBTableName("SMPDTL")+" (well_id,samp_id,analy_id,barren,"+Audit.sqlFieldString();
			// Optional columns are added only when set, and the VALUES list below must follow
			// exactly the same conditions and order.
			if (picker!=null&&picker.length()>0) sql+=",picker"; if (source!=null&&source.length()>0) sql+=",source";
			// Floats within 0.001 of zero are treated as unset and left to the column default.
			if (Math.abs(weight)>0.001) sql+=",weight";
			if (Math.abs(coarse)>0.001) sql+=",coarse";
			if (Math.abs(medium)>0.001) sql+=",medium";
			if (Math.abs(fine)>0.001) sql+=",fine";
			if (Math.abs(fov)>0.001) sql+=",fov";
			if (notes!=null&&notes.length()>0) sql+=",notes";
			// Distal is written only together with proximal, so distal alone with proximal 0 is
			// not inserted.
			if (proximal>0) sql+=",proximal,distal";
			sql+=") VALUES ("+wellID+","+sampID+","+analyID+","+analysisType.getDBString()+","+tempAudit.sqlInsert(sbdb,stmt);
			if (picker!=null&&picker.length()>0) sql+=","+SB.DBString(picker);
			if (source!=null&&source.length()>0) sql+=","+SB.DBString(source);
			if (Math.abs(weight)>0.001) sql+=","+weight;
			if (Math.abs(coarse)>0.001) sql+=","+coarse;
			if (Math.abs(medium)>0.001) sql+=","+medium;
			if (Math.abs(fine)>0.001) sql+=","+fine;
			if (Math.abs(fov)>0.001) sql+=","+fov;
			if (notes!=null&&notes.length()>0) sql+=","+SB.DBString(notes);
			if (proximal>0) sql+=","+proximal+","+distal;
			sql+=")";
			try {
				stmt.executeUpdate(sbdb.modQuery(sql));
			} finally {
				if (createdStatement) stmt.close();
			}
			audit=tempAudit;
		} else if (status==PARTSTORED)
			updateHeader(wellID,analysisType,picker,source,notes,weight,coarse,medium,fine,proximal,distal,fov);
		boolean toStore=false;
		for (TaxonOcc fss:occur)
			if (fss.status==PARTSTORED||fss.status==NOTSTORED)
			{
				toStore=true;
				break;
			}
		// If any occurrence is unsaved, all stored rows are deleted and every occurrence
		// rewritten, keeping the table matching the list.
		if (toStore) {
			deleteOccs(wellID, false);
			for (TaxonOcc fss:occur) {
				fss.store(stmt, wellID, sample.getSampID(), analyID, sbdb.getAbnScheme(header.getAbnSchID(),false));
			}
		}
		isStored=true;
		status=STORED;
	}

	/** updates db with specified data. Called when saving analyst header and record for input from db dialog */
	void update(int wellID, AnalystHeader header, AnalysisType analysisType, boolean clearBarren, String picker, String source,
		String notes, float weight, float coarse, float medium, float fine, int proximal, int distal, int fov)
		throws SQLException, SBException
	{
		// update() checks well write rights and discipline restriction before any change.
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"update analysis","well",true));
		if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
			throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
		// A changed header ID re-keys occurrence and header rows first; a failure later leaves the
		// key change applied.
		if (this.header.getAnalyID()!=header.getAnalyID()) {
	// this isn't exception safe
			updateKey(wellID, header);
			this.header=header;
		}

		updateHeader(wellID, analysisType,picker,source,notes,weight,coarse,medium,fine,proximal,distal,fov);
		this.picker=picker;
		this.source=source;
		this.notes=notes;
		audit.modified=new Date();
		audit.modifier=sbdb.user.getUsrID();
		// Barren change goes through updateBarren so clearBarren can delete occurrences;
		// updateHeader has already written the new barren value, so only that clearing and the
		// in-memory type matter here.
		if (this.analysisType!=analysisType) {
			updateBarren(wellID, analysisType, clearBarren);
		}
		this.proximal=proximal;
		this.distal=distal;
		this.weight=weight;
		this.coarse=coarse;
		this.medium=medium;
		this.fine=fine;
		this.fov=fov;
	}

	/** updates analysis details record from workspace copy. */
	public void update(int wellID, Smpdtl ws) throws SBException, SQLException {
		// Requires equal occurrence counts; occurrences themselves are not updated here.
		if (occur.size()!=ws.occur.size()) throw new SBException("Attmept to update smpdtl from workspace when occurrence lists not equal");
		// A workspace copy cannot mark barren an analysis that still has occurrences.
		if (ws.analysisType==AnalysisType.BARREN&&occur.size()>0) throw new SBException("Attmept to set barren smpdtl from workspace when occurrences exist");
		updateHeader(wellID, ws.analysisType, ws.picker, ws.source, ws.notes, ws.weight, ws.coarse, ws.medium, ws.fine, ws.proximal, ws.distal, ws.fov);
		picker=ws.picker;
		source=ws.source;
		notes=ws.notes;
		audit.modified=ws.audit.modified;
		audit.modifier=sbdb.user.getUsrID();
		analysisType=ws.analysisType;
		proximal=ws.proximal;
		distal=ws.distal;
		weight=ws.weight;
		coarse=ws.coarse;
		medium=ws.medium;
		fine=ws.fine;
		fov=ws.fov;
	}

	/** sends update analysis details record statement to database */
	private void updateHeader(int wellID, AnalysisType analysisType,
		String picker, String source, String notes,
		float weight, float coarse, float medium,
		float fine, int proximal, int distal, int fov)
		throws SQLException, SBException {
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			Audit tempAudit=new Audit(audit);
			String sql="UPDATE "+sbdb.DBTableName("SMPDTL")+
				" SET "+tempAudit.sqlUpdate(sbdb,stmt,SBdb.preserveAudit)+
				",barren="+analysisType.getDBString()+
				",picker="+SB.DBString(picker!=null?picker:"")+",source="+SB.DBString(source!=null?source:"")+",weight="+weight+
				",coarse="+coarse+",medium="+medium+",fine="+fine+",fov="+fov+",notes="+SB.DBString(notes!=null?notes:"")+
				",proximal="+proximal+",distal="+distal+
				" WHERE samp_id="+sample.getSampID()+" AND well_id="+wellID+ " AND analy_id="+header.getAnalyID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			audit=tempAudit;
			setChanged();
		}
	}

	/** updates key for analysis details and taxon occurrence records in response to a user-initiated change to the header */
	private void updateKey(int wellID, AnalystHeader header) throws SQLException
	{
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
// called from update(), which already tests for wellID
			String sql="UPDATE "+sbdb.DBTableName("TAXONOCC")+" SET analy_id="+header.getAnalyID()+
				" WHERE samp_id="+sample.getSampID()+
				" AND well_id="+wellID+" AND analy_id="+this.header.getAnalyID();
			int nRows=stmt.executeUpdate(sbdb.modQuery(sql));
			System.out.println("Fss Rows updated: "+nRows);
			sql="UPDATE "+sbdb.DBTableName("SMPDTL")+" SET analy_id="+header.getAnalyID()+
				" WHERE samp_id="+sample.getSampID()+
				" AND well_id="+wellID+ " AND analy_id="+this.header.getAnalyID();
			nRows=stmt.executeUpdate(sbdb.modQuery(sql));
			System.out.println("Smpdtl Rows updated: "+nRows);
			setChanged();
		}
	}

	/** removes sample details record for current well_id, sample and analyst header combination */
	static void delete(SBdb SB, int wellID, int sampID, int analyID) throws SQLException {
		// Sample ID 0 marks an unsaved sample, for which there are no rows.
		if (sampID==0) return;
		try (Statement stmt=SB.getDatabase().createStatement()) {
			List<Integer> imgSetIDs=new LinkedList<>();
			// Image set IDs are read before the occurrence rows are deleted, since the rows are
			// the only source of them.
			String sql="SELECT image_set_id FROM "+SB.DBTableName("TAXONOCC")+" WHERE samp_id="+sampID+" AND well_id="+wellID+" AND analy_id="+analyID;
			ResultSet rs=stmt.executeQuery(SB.modQuery(sql));
			while (rs.next()) imgSetIDs.add(rs.getInt("image_set_id"));
			sql="DELETE FROM "+SB.DBTableName("TAXONOCC")+" WHERE samp_id="+sampID+" AND well_id="+wellID+" AND analy_id="+analyID;
			stmt.executeUpdate(SB.modQuery(sql));
			for (Integer i:imgSetIDs)
				ImageSet.deleteWithTypeCheck(SB,i,wellID);
			sql="DELETE FROM "+SB.DBTableName("SMPDTL")+" WHERE samp_id="+sampID+" AND well_id="+wellID+" AND analy_id="+analyID;
			stmt.executeUpdate(SB.modQuery(sql));
		}
	}

	/** moves sample analysis details from one analyst to another. To be called from well. */
	void move(int wellID, AnalystHeader newHdr) throws SQLException, SBPrivilegeException, SBException {
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"move analyses","well",true));
		if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
			throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
		Audit	tempAudit=new Audit(audit);
		AnalystHeader oldHeader=header;
		header=newHdr;
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			// Forcing NOTSTORED makes store insert a header row under the new analyst; marking
			// occurrences STORED stops store from rewriting them, as they are moved by the UPDATE
			// below.
			status=NOTSTORED;
			for (TaxonOcc occ:occur) occ.status=TaxonOcc.STORED;
			store(stmt, wellID, sample.getSampID(), header.getAnalyID());

			String sql="UPDATE "+sbdb.DBTableName("TAXONOCC")+
				" SET "+tempAudit.sqlUpdate(sbdb,stmt,false)+",analy_id="+newHdr.getAnalyID()+
				" WHERE samp_id="+sample.getSampID()+" AND well_id="+wellID+ " AND analy_id="+oldHeader.getAnalyID();
			sql=sbdb.modQuery(sql);
			stmt.executeUpdate(sql); // update occurrences
			sql="DELETE FROM "+sbdb.DBTableName("SMPDTL")+
				" WHERE samp_id="+sample.getSampID()+" AND well_id="+wellID+" AND analy_id="+oldHeader.getAnalyID();
			sql=sbdb.modQuery(sql);
			// The old header row is deleted only after the new row exists and occurrences point to
			// it.
			stmt.executeUpdate(sql); // clear existing sample details record
			stmt.close();
			audit=tempAudit;
			for (TaxonOcc occ:occur) occ.setMoved(tempAudit);
			setChanged();
		} catch (SQLException |SBException ex) {
			// On failure the in-memory header is restored; database changes already made are not
			// rolled back here.
			header=oldHeader;
			throw ex;
		}
	}

	private void updateTimestamp(int wellID) throws SQLException {
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			Audit temp=new Audit(audit);
			String sql="UPDATE "+sbdb.DBTableName("SMPDTL")+" SET "+temp.sqlUpdate(sbdb,stmt,false)+
				" WHERE samp_id="+sample.getSampID()+" AND well_id="+wellID+" AND analy_id="+header.getAnalyID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			audit=temp;
		}
	}

	/** @throws SBException Occurs if one or more samples loaded from the db contain null analysis header, sample or smpdtl
	 * pointer
	 * @throws SQLException */
	public static int loadAll(SBdb SB) throws SQLException, SBException
	{
		int nAnalyses=0;
		String sql="SELECT well_id,samp_id,analy_id,picker,source,barren,notes,proximal,distal,fov,weight,coarse,medium,fine,"+
			Audit.sqlFieldString();
		sql+=" FROM "+SB.DBTableName("SMPDTL");
		try (Statement stmt=SB.getDatabase().createStatement()) {
			ResultSet rs=stmt.executeQuery(SB.modQuery(sql));
			while (rs.next())
			{
				int wellID=rs.getInt("well_id");
				int sampID=rs.getInt("samp_id");
				int analyID=rs.getInt("analy_id");
				String picker=rs.getString("picker");
				String source=rs.getString("source");
				AnalysisType analysisType=AnalysisType.getTypeFromDB(rs.getString("barren"));
				String notes=rs.getString("notes");
				int proximal=rs.getInt("proximal");
				int distal=rs.getInt("distal");
				int fov=rs.getInt("fov");
				float weight=rs.getFloat("weight");
				float coarse=rs.getFloat("coarse");
				float medium=rs.getFloat("medium");
				float fine=rs.getFloat("fine");
				Well well = SB.getWell(wellID);
				// A header row is created even when its sample or analyst is missing, but only
				// inserted into a sample when both are present.
				Smpdtl dtl = new Smpdtl(SB,well.getSample(sampID),
						well.getAnalystHeader(analyID,true),
						picker,source,notes,proximal, distal,
						fov,weight,coarse,medium,fine,
						new Audit(rs),analysisType);
				dtl.status=STORED;
				if (analyID==0)
					System.out.println("Analyst null for sample : "+sampID);
				else if (dtl.sample==null)
					System.out.println("Sample null for sample ID : "+sampID);
				else {
					try {
						dtl.sample.insert(dtl);
						nAnalyses++;
					} catch (SBException sbe) {
						System.out.println("Exception inserting smpdtl for well: "+well.getWellName()+",wellID:"+well.getWellID()+
							", sample: "+dtl.sample+" : "+sbe.getMessage());
					}
				}
				// Marks the well's analyses as loaded for every row, including rows that were
				// skipped.
				well.setAnalysesLoaded();
			}
			return nAnalyses;
		}
	}

	/** inserts and stores new occurrence
	  * does not allow for batch insert - occurrences are stored immediately */
	public OccAddDelete insertOccurrence(final TaxonOcc.Builder builder, final int wellID) throws SBException, SQLException {
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"add occurrence","well",true));
		OccAddDelete edit = new OccAddDelete(builder,wellID) ;
		// The edit is applied before it is returned, so the caller only has to store it for undo.
		edit.doEdit();
		setChanged();
		return edit;
	}
	TaxonOcc insertOccurrence(final TaxonOcc.Builder builder, int wellID, boolean store) throws SBException, SQLException {
		// The builder reference is reassigned when a duplicate is found while loading, so the
		// conflicting occurrence is still kept but flagged CONFLICT instead of rejected.
		TaxonOcc.Builder b=builder; // not final since we might need to set builder to CONFLICT, so use copy
		for (TaxonOcc f:occur) {
			if (f.getTaxon()==b.taxonRef&&
					f.getIdentType()==b.identType&&
					f.getReworked()==b.reworked&&
					f.getSpecType()==b.specType) {
				// When storing to the database a duplicate (same taxon object, ident type,
				// reworked flag and spec type) is an error; when loading it is tolerated and
				// marked.
				if (store) {
					throw new SBException("Occurrence of: " +builder.taxonRef+" already exists in sample: "+	getSample().toString());
				} else b=b.status(CONFLICT);
			}
		}
		TaxonOcc occ;
		if (store) {
			if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
				throw new SBException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
			occ=b.build(null, wellID, getSample().getSampID(), getAnalyID(), sbdb.getAbnScheme(getHeader().getAbnSchID(),false));
			insert(occ, wellID);
			// Adding a stored occurrence moves a PREPARED or BARREN analysis to ANALYSED;
			// updateBarren returns early if it is already ANALYSED.
			updateBarren(wellID, AnalysisType.ANALYSED, false);
		} else {
			occ=b.build();
			insertOcc(occ);
			// In memory only, PREPARED is promoted but BARREN is left unchanged so loaded
			// conflicts stay visible.
			if (analysisType==AnalysisType.PREPARED)
				analysisType=AnalysisType.ANALYSED;
		}
		return occ;
	}

	/** adds occurrence to the list and updates the analysis timestamp */
	private TaxonOcc insert(TaxonOcc occ, int wellID) throws SQLException, SBPrivilegeException
	{
		insertOcc(occ);
		isStored=false;
		// Timestamp is written only for a connected database and a saved sample.
		if (sbdb!=null&&sbdb.isConnected()&&sample.getSampID()>0) updateTimestamp(wellID);
		// Status is merged with the new occurrence's status so the worst state is kept.
		status=MergeStatus.merge(status,occ.status);
		setChanged();
		return occ;
	}

	/** our simple comparison function means we can't use a binary search to get the insertion point */
	@SuppressWarnings("unchecked")
	private void insertOcc(TaxonOcc occ)
	{
		TaxonOccCompare cmp=new TaxonOccCompare();
		int pos=0;
		// Linear scan for the insertion point: stops at the first element that sorts after occ, so
		// equal keys keep insertion order (new one goes after existing equals). Cost is O(n) per
		// insert.
		for (Iterator<TaxonOcc> it=occur.iterator();it.hasNext()&&cmp.compare(it.next(),occ)<=0;pos++);
		occur.add(pos,occ);
	}

	/** delete all occurrences from the data file (including all subsamples sizes) */
	private void deleteOccs(int wellID, boolean clearFss) throws SQLException, SBPrivilegeException
	{
		if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
			throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
		// An unsaved sample has no rows to delete, and its timestamp is not touched.
		if (sample.getSampID()!=0) {
			String sql="DELETE FROM "+sbdb.DBTableName("TAXONOCC")+
				" WHERE well_id="+wellID+" AND analy_id="+header.getAnalyID()+" AND samp_id="+sample.getSampID();
			try (Statement stmt=sbdb.getDatabase().createStatement()) {
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			updateTimestamp(wellID);
		}
		// clearFss=false deletes stored rows only, for store() to rewrite from the list.
		if (clearFss)
		{
			occur.clear();
			setChanged();
		}
	}

	/** for public interface end-user initiated deletions of single and multiple occurrences
	 * remove occurrence and return edit for storing for undo/redo */
	public AbstractUndoableEdit deleteOccs(int wellID, List<TaxonOcc> occs) throws SBException, SQLException
	{
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"well",true));
		// occs must be non-empty: a single item's name is read from index 0.
		String presentationName = "delete"+(occs.size()>1?" "+occs.size()+" occurrences":(" occurrence: "+occs.get(0).toStringNoCat()));
		// Label marks the deletion as part of a barren change when the analysis is already barren.
		if (this.analysisType==AnalysisType.BARREN)
			presentationName = "set barren (" + presentationName + ")";
		SbugsCompoundEdit edit = new SbugsCompoundEdit(presentationName);
		for (TaxonOcc occ:occs)
			edit.addEdit(new OccAddDelete(occ,wellID));
		edit.end();
		// The compound edit is ended before the edits run, so it is complete even if one fails.
		edit.doEdits();
		return edit;
	}

	/** undoable addition or deletion of a single occurrence */
	public class OccAddDelete extends SbugsEdit {
		private final boolean isAddition;
		private final TaxonOcc.Builder builder;
		private final String presentationName;
		private final int wellID;
		private final AnalysisType origAnalysisType;
		private TaxonOcc occurrence;

		OccAddDelete(TaxonOcc.Builder builder, int wellID) throws SQLException {
			isAddition=true;
			this.builder=builder;
			this.wellID=wellID;
			presentationName="new occurrence: "+builder.taxonRef.toString(false,false)+(builder.reworked?" Rw":"")+
				(builder.identType=='P'?"":" ?"+(builder.specType>0?" "+Smpdtl.this.sbdb.getSpecType(builder.specType):""));
			origAnalysisType=Smpdtl.this.analysisType;
		}

		OccAddDelete(TaxonOcc occ, int wellID) {
			isAddition=false;
			occurrence=occ;
			builder=null;
			this.wellID=wellID;
			presentationName="delete occurrence: "+occurrence.toString();
			// A deletion remembers ANALYSED, so undoing it restores that type.
			origAnalysisType=AnalysisType.ANALYSED;
		}

		@Override
		public void undo() {
			try {
				if (isAddition) deleteAction();
				else insertAction();
			} catch (Exception e) {
				StackError.showStackError("Error undoing "+presentationName,e);
			}
		}

		@Override
		public void redo() {
			try {
				if (isAddition) insertAction();
				else deleteAction();
			} catch (Exception e) {
				StackError.showStackError("Error redoing "+presentationName,e);
			}
		}

		private void deleteAction() throws SQLException, SBException {
			Smpdtl.this.deleteOcc(wellID,occurrence);
			// Restores the type recorded when the edit was made, e.g. back to PREPARED after
			// undoing the first addition.
			if (origAnalysisType!=Smpdtl.this.analysisType)
				Smpdtl.this.updateBarren(wellID,origAnalysisType,false);
			occurrence.status=SbugsStatus.NOTSTORED;
		}

		private void insertAction() throws SBException, SQLException, FileNotFoundException, IOException {
			// A missing image file clears the image set instead of failing the re-insert.
			if (occurrence.hasImageSet()) {
				try {
					occurrence.getImageSet().store();
				} catch (FileNotFoundException nfe) {
					System.out.println("Failed to store SBImage - clearing image set for occurrence: "+occurrence.toString());
					occurrence.clearImageSet();
				}
			}
			// The occurrence row is stored before it is added to the list, with status set back to
			// NOTSTORED on delete so it is reinserted.
			occurrence.store(null, wellID, Smpdtl.this.getSample().getSampID(), Smpdtl.this.getAnalyID(),
				Smpdtl.this.sbdb.getAbnScheme(Smpdtl.this.getHeader().getAbnSchID(),false));
			Smpdtl.this.insert(occurrence,wellID);
			Smpdtl.this.updateBarren(wellID,AnalysisType.ANALYSED,false);
		}

		@Override
		public boolean canUndo() { return occurrence!=null; }

		@Override
		public boolean canRedo() { return occurrence!=null; }

		@Override
		public String getPresentationName() { return presentationName; }

		public void doEdit() throws SBException, SQLException {
			if (isAddition) occurrence=Smpdtl.this.insertOccurrence(builder,wellID,true);
			else deleteAction();
		}

		public TaxonOcc getOccurrence() { return occurrence; }
	}

	/** deletes occurrences by provision from Occurrence table model */
	public void deleteOcc(final int wellID, TaxonOcc fss) throws SQLException, SBException
	{
		// Membership is checked before any database call, so a wrong object never deletes rows.
		if (!occur.contains(fss)) throw new SBException("Fss not found in smpdtl.delete");
		// Without a connection only the in-memory list changes.
		if (sbdb!=null&&sbdb.isConnected()) {
			if (!sbdb.getWell(wellID).canWrite(sbdb,null))
				throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"well",true));
			if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
				throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
			fss.delete(wellID,sample.getSampID(), header.getAnalyID());
			updateTimestamp(wellID);
		}
		occur.remove(fss);
		setChanged();
	}
	/** updates occurrence in data table
	 * @param wellID 	*/
	public void updateOcc(final int wellID,TaxonOcc fss,boolean reworked,boolean questionable,int specType,boolean caved,boolean marker,
			int coarse,int medium,int fine,String subjAbund,String preserv,String colour,String comment,ImageSet image)
		throws SBException, SQLException, FileNotFoundException, IOException
	{
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update occurrence", "well",true));
		if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
			throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
		// The duplicate check only applies when the edited occurrence becomes questionable and
		// another matches with ident type '?'.
		for (TaxonOcc f:occur)
			if (f!=fss&&f.getSpecID()==fss.getSpecID()&&f.getReworked()==reworked&&f.getSpecType()==specType&&
					f.getIdentType()=='?'&&questionable)
				throw new SBException("An occurrence of this type already exists");
		fss.update(wellID,header.getAnalyID(),reworked,questionable,specType,caved,marker,
			coarse,medium,fine,subjAbund,preserv,colour,comment,image,sample.getSampID());
		updateTimestamp(wellID);
		setChanged();
	}
	@SuppressWarnings("unchecked")
	/** update all occurrences of a specified taxon where field is one of status, ident_type or caved (database field names)
	 *
	 * @return true if a change has occurred
	 * @param taxon
	 * @param field
	 * @param newValue
	 * @param newSpecType
	 */
	boolean updateOccs(Taxon taxon, String field, char newValue, int newSpecType) throws SBException
	{
		for (TaxonOcc fss:occur)
			if (fss.getSpecID()==taxon.getSpecID())
			{
				if (field!=null)
				{
					// Field names are database column names; 'R' marks reworked and 'Y' caved. An
					// unknown field changes nothing but spec type.
					if (field.equalsIgnoreCase("status")) fss.setReworked((newValue=='R'),true);
					else if (field.equalsIgnoreCase("ident_type")) fss.setIdentType(newValue,true);
					else if (field.equalsIgnoreCase("caved")) fss.setCaved((newValue=='Y'),true);
				}
				// newSpecType of -1 or below leaves the spec type unchanged.
				if (newSpecType>-1) fss.setSpecType(newSpecType);
				setChanged();
			}
		// Returns the observable changed flag, which may already be true from an earlier change.
		return (hasChanged());
	}

	public AbstractUndoableEdit incrementOcc(final int wellID, final int sampID, final TaxonOcc occ, final int field, final int factor, final boolean quant)
			throws SQLException, SBException {
			if (sbdb.restrictedToDiscID(getHeader().getDiscipline()))
				throw new SBPrivilegeException("You can only add/edit data within "+sbdb.getUser().getDiscipline().getNoun());
			if (!sbdb.getWell(wellID).canWrite(sbdb,null))
				throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "increment occurrence","well",true));
		SbugsCompoundEdit compoundEdit=new SbugsCompoundEdit((factor>0?"increment":"decrement")+" occurrence");
		if (quant) {
			// When switching to numeric counts, the semi-quant value is stepped down once per
			// scheme index plus one, e.g. index 2 gives three decrements, clearing it.
			if (!occ.getSubAbund().isEmpty()) {
				AbnScheme scheme = sbdb.getAbnScheme(getHeader().getAbnSchID(),false);
				int qFactor=scheme.getIndex(occ.getSubAbund()); // gets quantitative value
				for (;qFactor>-1;qFactor--)
					compoundEdit.addEdit(new OccIncrementSubjective(wellID,sampID,occ,-1));
			}
			compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,field,factor)); // original call increments value on undo
		} else {
			// When switching to semi-quant, coarse (1), medium (2) and fine (3) counts are each
			// reduced to zero by negated increments so undo restores them.
			if (occ.getCoarse()>0) // add undo/redo for attached low-level events
				compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,1,-occ.getCoarse()));
			if (occ.getMedium()>0)
				compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,2,-occ.getMedium()));
			if (occ.getFine()>0)
				compoundEdit.addEdit(new OccIncrementNumeric(wellID,sampID,occ,3,-occ.getFine()));

			compoundEdit.addEdit(new OccIncrementSubjective(wellID,sampID,occ,factor));
		}
		// All steps run as one compound edit, so undo reverses the whole conversion.
		compoundEdit.end();
		compoundEdit.doEdits();
		return compoundEdit;
	}

	public OccSubjAbundEdit setSubjAbund(final int wellID, final TaxonOcc occ, String subjAbund) throws SQLException, SBException {
		if (!occur.contains(occ)) throw new IllegalArgumentException("Attempt to edit occ in wrong analysis");
		if (!sbdb.getWell(wellID).canWrite(sbdb,null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"set semi-quant abundance","well",true));
		OccSubjAbundEdit edit = new OccSubjAbundEdit(occ,subjAbund,wellID) ;
		edit.doEdit();
		setChanged();
		return edit;
	}

	public class OccSubjAbundEdit extends SbugsEdit {
		private final TaxonOcc occ;
		private final String initialSubjAbund;
		private final String newSubjAbund; // for redo

		private final int wellID;
		private OccSubjAbundEdit(TaxonOcc occ, String newSubjAbund,int wellID) {
			this.occ= occ;
			this.newSubjAbund=newSubjAbund;
			initialSubjAbund=occ.getSubAbund();
			this.wellID=wellID;
		}
		@Override
		public void redo() {
			try {
				occ.setSubjAbund(wellID, Smpdtl.this, newSubjAbund);
				Smpdtl.this.updateTimestamp(wellID);
				super.redo();
			} catch (Exception e) {
				// The exception is wrapped as the cause; doEdit unwraps it back to the checked type.
				throw new RuntimeException(e);
			}
		}
		@Override
		public void undo() {
			try {
				occ.setSubjAbund(wellID, Smpdtl.this, initialSubjAbund);
				Smpdtl.this.updateTimestamp(wellID);
				super.undo();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Runs redo for the first application and converts wrapped SBException or SQLException
		 * back to checked exceptions.
		 */
		public void doEdit() throws SBException, SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				if (e.getCause() instanceof SBException)
					throw (SBException)e.getCause();
				else if (e.getCause() instanceof SQLException)
					throw (SQLException)e.getCause();
				else throw e;
			}
		}
	}

	private abstract class Incrementor extends SbugsEdit {
		final String presentationName;
		final int wellID;
		final int sampID;
		final TaxonOcc occ;
		Incrementor(final int wellID, final int sampID,final TaxonOcc occ, String presentationName) {
			this.wellID=wellID;
			this.sampID=sampID;
			this.occ= occ;
			this.presentationName=presentationName;
	}
	@Override
	public boolean canUndo() { return true; }
	@Override
	public boolean canRedo() { return true; }
	@Override
	public String getPresentationName() { return presentationName; }
	}

	public class OccIncrementNumeric extends Incrementor {
		final int field;
		final int factor;
		OccIncrementNumeric(final int wellID, final int sampID,final TaxonOcc occ, int field, int factor) {
			super(wellID,sampID,occ,occ.getTaxon().toString(false, false)+" "+(factor>0?"+":"")+factor);
			this.field=field;
			this.factor=factor;
		}

		@Override
		public void undo() {
			try {
				occ.incrementNumeric(field, -factor,wellID,sampID, Smpdtl.this.getAnalyID());
				Smpdtl.this.updateTimestamp(wellID);
				Smpdtl.this.setChanged();
			} catch (Exception e) {
				throw new RuntimeException("Error undoing", e);
			}
		}

		@Override
		public void redo() {
			try {
				occ.incrementNumeric(field, factor,wellID,sampID, Smpdtl.this.getAnalyID());
				Smpdtl.this.updateTimestamp(wellID);
				Smpdtl.this.setChanged();
			} catch (Exception e) {
				throw new RuntimeException("Error redoing", e);
			}

		}

		public void doEdit() throws SBException, SQLException {
			try {
				redo();
			} catch (RuntimeException e) {
				if (e.getCause() instanceof SBException)
					throw (SBException)e.getCause();
				else if (e.getCause() instanceof SQLException)
					throw (SQLException)e.getCause();
				else throw e;
			}
		}
	}
	public class OccIncrementSubjective extends Incrementor {
		final boolean incr;
		OccIncrementSubjective(final int wellID, final int sampID,final TaxonOcc occ, int factor) {
			super(wellID,sampID,occ,occ.getTaxon().toString(false, false)+(factor>0?" increment":" decrement"));
			// Only the sign of factor matters: each edit moves one step up or down the abundance
			// scheme.
			this.incr=factor>0;
		}

		@Override
		public void undo() {
			try {
				occ.incrementSubj(!incr, wellID,sampID, Smpdtl.this.getAnalyID(),Smpdtl.this.getHeader().getAbnSchID());
				Smpdtl.this.updateTimestamp(wellID);
				Smpdtl.this.setChanged();
			} catch (Exception e) {
				throw new RuntimeException("Error undoing", e);
			}
		}

		@Override
		public void redo() {
			try {
				doEdit();
			} catch (Exception e) {
				throw new RuntimeException("Error redoing", e);
			}
		}

		public void doEdit() throws SBException, SQLException {
				occ.incrementSubj(incr, wellID,sampID, Smpdtl.this.getAnalyID(),Smpdtl.this.getHeader().getAbnSchID());
				Smpdtl.this.updateTimestamp(wellID);
				Smpdtl.this.setChanged();
		}
	}
	/** removes all occurrences of species from the occurrence list
	 * @return true if a change has occurred */
	boolean removeSpecies(int specID) throws SBException
	{
		List<TaxonOcc> toRemove=new LinkedList<>();
		for (TaxonOcc fss:occur)
			if (fss.getSpecID()==specID)
				toRemove.add(fss);
		// setChanged is called only when something is removed; the return also reflects earlier
		// unsent changes.
		if (!toRemove.isEmpty())
		{
			setChanged();
			occur.removeAll(toRemove);
		}
		return hasChanged();
	} // end Smpdtl.removeSpecies()

	/** replace smpdtl occurrences with workspace copies : called from taxon import. Similar to addOccs() except all other occurrences are deleted */
	public void replaceOccs(final int wellID, List<TaxonOcc> occur ) throws SQLException, SBException, FileNotFoundException, IOException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "replace occurrences","well",true));
		// Clears both the stored rows and the list before copying, so the result holds only the
		// supplied occurrences.
		deleteOccs(wellID,true); // clears occurrence list
		// copy occurrences to database
		TaxonOcc dbOcc;
		for (TaxonOcc occ:occur) {
			dbOcc=TaxonOcc.copyToDatabase(sbdb,wellID,sample.getSampID(),header.getAnalyID(), occ,
				sbdb.getAddSpecType(occ.getSpecTypeString()),sbdb.getAbnScheme(header.getAbnSchID(),false));
			insertOcc(dbOcc);
		}
	}

	/** copy occurrences from workspace to sample in database : called from taxon import */
	public void addOccs(final int wellID, List<TaxonOcc> occur ) throws SBException, SQLException, IOException {
		if (!sbdb.getWell(wellID).canWrite(sbdb, null))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"well",true));
		for (TaxonOcc occ:occur ) {
			// Only unsaved occurrences are copied; colours are compared by RGB value.
			if (occ.status.getRGB()==NOTSTORED.getRGB()) {
				// copy occurrence to new sample
				TaxonOcc dbOcc=TaxonOcc.copyToDatabase(sbdb,wellID,sample.getSampID(),header.getAnalyID(), occ,
						sbdb.getAddSpecType(occ.getSpecTypeString()),sbdb.getAbnScheme(getHeader().getAbnSchID(),false));
				insertOcc(dbOcc); // now a stored occurrence on the editable database
			}
		}
	}
	/** deletes an image set and clears the occurrence reference to it */
	public void deleteImageSet(ImageSet imageSet)
			throws SQLException, SBException {
		for (TaxonOcc occ : occur) {
			ImageSet set = occ.getImageSet(true);
			if (set != null
					&& set.getID() == imageSet.getID()) {
				set.delete();
				occ.clearImageSet();
				setChanged();
				notifyObservers();
				// Stops at the first match, so other occurrences sharing the same set keep their
				// reference.
				break; // assume only one occurrence references the image set
			}
		}
	}
	/** returns true if species occurs in situ and is not flagged as reworked
	 * @param flag 'R' required reworked status, C caved status or redundant
	 */
	boolean hasInSituSpecies(int specID, char flag)
	{
		for (TaxonOcc fss:occur)
			if (fss.getTaxon().getSpecID()==specID)
				if (flag=='R'&&!fss.getReworked()) return true;
				else if (flag=='C'&&!fss.getCaved()) return true;
		return false;
	}

	/** replaces taxon reference donor with target in all occurrences
	 * @param donor
	 * @param target
	 */
	boolean updateTaxonRef(Taxon donor, Taxon target) throws SBException
	{
		for (TaxonOcc f1:occur)
			if (f1.getTaxon()==donor)
			{
				// Refuses the swap if target already has an occurrence of the same type, which
				// would create a duplicate.
				for (TaxonOcc f2:occur)
					if (f2.getTaxon()==target &&
							f2.getSpecType()==f1.getSpecType()&&
							f1.getIdentType()==f2.getIdentType()&&
							f1.getReworked()==f2.getReworked())
						throw new SBException("Error updating records: "+f1+" and "+f2);
				f1.setTaxon(target);
				setChanged();
			}
		return hasChanged();
	}

	/** remove occurrence from occurrence table : used by edit taxon occurrence dialog */
	@SuppressWarnings("unchecked")
	void removeOcc(final TaxonOcc fss ) throws SBException
	{
		// first delete existing record
		for (TaxonOcc f:occur)
		{
			// The replacement must be a new object; finding the same object means it is already in
			// the list.
			if (f==fss) throw new SBException("TaxonOcc object already exists in TaxonOcc.removeOcc");
			if (f.getSpecID()==fss.getSpecID()&&
					f.getReworked()==fss.getReworked()&&
					f.getSpecType()==fss.getSpecType()&&
					f.getIdentType()==fss.getIdentType())
			{
				// Removes only the first match and returns; setChanged is called only when nothing
				// is found.
				occur.remove(f);
				return;
			}
		}
		System.out.println("Fss record not found in TaxonOcc.removeOcc");
		setChanged();
	}

	/** replace occurrence in occurrence table : used by edit taxon occurrence dialog */
	@SuppressWarnings("unchecked")
	void replaceOcc(final int wellID, final TaxonOcc fss ) throws SBException, SQLException
	{
		// first delete existing record
		for (TaxonOcc f:occur)
		{
			if (f==fss) throw new SBException("TaxonOcc object already exists in TaxonOcc.replaceOcc");
			if (f.getSpecID()==fss.getSpecID()&&
					f.getReworked()==fss.getReworked()&&
					f.getSpecType()==fss.getSpecType()&&
					f.getIdentType()==fss.getIdentType())
			{
				occur.remove(f);
				insert(fss,wellID);
				return;
			}
		}
		System.out.println("Fss record not found in TaxonOcc.replaceOcc");
	}
	/** update all subjectivity records for donor to target.
	 * @param donor
	 * @param target
	 */
	void replaceSubjAbund(final String donor, final String target)
	{
		// Equal donor and target is a no-op and notifies no observers.
		if (donor.equals(target)) return;
		for (TaxonOcc f:occur)
			if (f.getSubAbund().equals(donor)) {
				f.setSubjAbund(target);
				setChanged();
			}
		notifyObservers();
	}
	/** merge occurrences from smpdtl into current smpdtl - OK if single action is merging database records */
	void mergeOcc(Smpdtl donor, Statement stmt, final int wellID, final int sampID) throws SQLException, SBException
	{
		if (!sbdb.getWell(wellID).canWrite(sbdb,stmt))
			throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,"merge occurrences","well",true));
		Audit tempAudit=new Audit(audit);
		// copy occurrences from donor to this if not already present
		LinkedList<TaxonOcc> donorOccur=new LinkedList<>(donor.occur);
		for (TaxonOcc fDonor:donorOccur) {
			boolean exists=false;
			for (TaxonOcc fTarget:occur)
				if (fTarget.getSortEntry().equals(fDonor.getSortEntry()))
				{
					exists=true;
					break;
				}
			if (!exists) { // copy occurrence to target - ignore database key
				// The donor object itself is moved into this list, not copied.
				fDonor.setMoved(tempAudit); // sets donor audit for subsequent persistent and memory storage
				fDonor.store(stmt, wellID, sampID, header.getAnalyID(), sbdb.getAbnScheme(header.getAbnSchID(),false)); // store->insert
				insertOcc(fDonor);
			}
		}
	}
	/** returns true if duplicate occurrences exist */
	public boolean hasDuplicateOccurrences() throws SBException
	{
		// Works by taxon link, which exists in workspace data, hence not allowed when connected.
		if (sbdb.isConnected()) throw new IllegalStateException("Attempt to merge duplicate occurrences in connected database");
		for (Iterator it1=occur.iterator();it1.hasNext();)
		{
			TaxonOcc fss1=(TaxonOcc)it1.next();
			if (fss1.getTaxon()==null) throw new SBException("Null TaxonOcc reference : "+fss1.toString());
			// Occurrences whose taxa have no link are not compared.
			if (fss1.getTaxon().getLink()==null) continue;
			for (Iterator it2=occur.iterator();it2.hasNext();)
			{
				TaxonOcc fss2=(TaxonOcc)it2.next();
				if (fss1==fss2) continue;
				if (fss2.getTaxon()==null) throw new SBException("Null TaxonOcc reference : "+fss2.toString());
				if (fss2.getTaxon().getLink()==null) continue;
				if (fss2.getTaxon().getLink().getSpecID()==fss1.getTaxon().getLink().getSpecID() &&
						fss2.getReworked()==fss1.getReworked()&&
						fss2.getIdentType()==fss1.getIdentType()&&
						fss2.getSpecType()==fss1.getSpecType())
				{
					return true;
				}
			}
		}
		return false;
	}
	/** use for workspace merging in import dialog - no saving to database */
	public void mergeDuplicateOccurrences(AbnScheme abn) throws SBException
	{
		if (sbdb.isConnected()) throw new IllegalStateException("Attempt to merge duplicate occurrences in connected database");
		boolean wasMerger=true;

		// we actually copy the list to prevent iterators from falling over
		List<TaxonOcc> occurrences=getOccurUnsorted();

		while (wasMerger)
		{
			// this method allows more than two occurrence records to be merged
			wasMerger=false;
			for (Iterator it1=occurrences.iterator();it1.hasNext();)
			{
				TaxonOcc fss1=(TaxonOcc)it1.next();
				if (fss1.getTaxon()==null) throw new SBException("Null TaxonOcc reference : "+fss1.toString());
				if (fss1.getTaxon().getLink()==null) continue;
				for (Iterator it2=occurrences.iterator();it2.hasNext();)
				{
					TaxonOcc fss2=(TaxonOcc)it2.next();
					if (fss1==fss2) continue;
					if (fss2.getTaxon()==null) throw new SBException("Null TaxonOcc reference : "+fss2.toString());
					if (fss2.getTaxon().getLink()==null) continue;
					if (fss2.getTaxon().getLink().getSpecID()==fss1.getTaxon().getLink().getSpecID() &&
							fss2.getReworked()==fss1.getReworked()&&
							fss2.getIdentType()==fss1.getIdentType()&&
							fss2.getSpecType()==fss1.getSpecType())
					{
						wasMerger=true;
						// two occurrence records for same species - merge them
						fss1.merge(fss2,abn);
						// next, remove fss2 from occurrence list
						it2.remove();
					}
				}
				// After a merge the scan restarts from the start, so three or more matching
				// records merge fully, e.g. A+B then A+C.
				if (wasMerger) break; // restart scan over the modified list
			}
		}
		if (wasMerger) isStored=false;
		// The shared list is replaced only if a merge removed entries.
		if (occurrences.size()!=occur.size()) {
			occur.clear();
			occur.addAll(occurrences);
		}
	} // end Smpdtl.mergeDuplicateOccurrences


	/** tag and sort key for analyst */
	@Override
	public String getSortEntry() {
		try {
			// Sort key is sample key followed by analyst name and number; an SQL error returns an
			// empty key.
			return sample.getSortEntry()+header.getAnalyst()+header.getAnalyNumber();
		} catch (SQLException ex) {
			System.out.println("Exception in Smpdtl.GetSortEntry: "+ex.getMessage());
			ex.printStackTrace();
			return "";
		}
	}
	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException {
		if (getSortEntry().compareTo(e.getSortEntry())==0) return true;
		if (e instanceof Smpdtl) {
			Smpdtl comp=(Smpdtl)e;
			if (sample.isFuncEquivalent(comp.getSample()))
				if (header.getAnalyst().equals(comp.getHeader().getAnalyst())
					&&header.getAnalyNumber()==comp.getHeader().getAnalyNumber())
					return true;
		}
		return false;
	}
	public String statusString()	{ return toString(); }
	/** returns smpdtl status
	 * WARNING: does not update child occurrence status
	 * WARNING : does not call updateStatus for changed subobjects
	 * MUST be followed by call to taxonOcc updateState - called from Sample.insert
	 */
	public Color getStatus()
	{
		// does not account for updated source object status
		if (status==UNKNOWN)
		{
			// UNKNOWN is resolved from the sample key and isStored; other statuses are returned as
			// set.
			if (sample.getSampID()!=0)
			{
				if (isStored) status=SbugsStatus.STORED;
				else status=SbugsStatus.PARTSTORED;
			}
			else status=SbugsStatus.NOTSTORED;
		}
        return status;
	}// end Smpdtl.getStatus()

	/** returns the type of most pronounced mismatch for tooltip display
	 * WARNING: call updateStatus to update detail record state : includes child occurrence status in loop test */
	Color updateStatus(int wellID, int iSampID) throws SQLException, SBException {
		status=NOTSTORED; // reset temp status
		for (TaxonOcc occ:occur) // gets correct record status
		{
			// Occurrences of an unsaved sample are always NOTSTORED.
			if (sample.getSampID()==0) occ.status=TaxonOcc.NOTSTORED;
			occ.updateStatus(occur); // now checks for duplicates internally
			status=MergeStatus.merge(status, occ.status);
		}
		// An unsaved sample has nothing in the database to compare against.
		if (iSampID==0) return status;
		String sql="SELECT picker,source,barren,notes,proximal,distal,"+Audit.sqlFieldString();
		sql+=" FROM "+sbdb.DBTableName("SMPDTL")+" WHERE well_id="+wellID+" AND analy_id="+header.getAnalyID()+
			" AND samp_id="+sample.getSampID();
		sql=sbdb.modQuery(sql);
		try (Statement stmt=sbdb.getDatabase().createStatement()) {
			ResultSet rs=stmt.executeQuery(sql);
			if (rs.next())
			{
				status=STORED;
				MergeStatus m=new MergeStatus(status);
				m.compareStringField("Picker",picker,rs.getString("picker"),true);
				m.compareStringField("Source",source,rs.getString("source"),true);
				// The barren column holds "Y"/"N", so it is mapped with getTypeFromDB.
				if (this.analysisType!=AnalysisType.getTypeFromDB(rs.getString("barren"))) status=CONFLICT;
				m.compareStringField("notes",notes,rs.getString("notes"),true);
				m.compareIntField("Proximal",proximal,rs.getInt("proximal"));
				m.compareIntField("Distal",distal,rs.getInt("distal"));
				status=MergeStatus.merge(status, m.getStatus());
				if (status!=CONFLICT) audit=new Audit(rs);
			} else status=NOTSTORED;
			if (!occur.isEmpty())
			{
				sql="SELECT spec_id,status,ident_type,spec_type_id,abund,medium,caved,marker";
				sql+=" FROM "+sbdb.DBTableName("TAXONOCC")+" WHERE well_id="+wellID+" AND analy_id="+header.getAnalyID()+
						" AND samp_id="+sample.getSampID();
				sql=sbdb.modQuery(sql);
				rs=stmt.executeQuery(sql);
				for (TaxonOcc occ:occur) occ.status=NOTSTORED;
				int numberInDatabase=0;
				// Each row marks the occurrence with the same species, identification, reworked
				// status and species type STORED, or CONFLICT where its abundance, count, caved or
				// marker value differs. A null ident_type reads as 'P', as in TaxonOcc.load.
				while (rs.next()) {
					++numberInDatabase;
					char rowIdent=SB.getDBChar(rs,"ident_type")=='?'?'?':'P';
					boolean rowReworked="R".equals(rs.getString("status"));
					for (TaxonOcc occ:occur) {
						if (occ.getSpecID()!=rs.getInt("spec_id")||occ.getIdentType()!=rowIdent
								||occ.getReworked()!=rowReworked||occ.getSpecType()!=rs.getInt("spec_type_id")) continue;
						MergeStatus om=new MergeStatus(STORED);
						om.compareStringField("subjAbund",occ.getSubAbund(),rs.getString("abund"),false);
						om.compareIntField("count",occ.getMedium(),rs.getInt("medium"));
						occ.status=om.getStatus();
						if (occ.getCaved()!=('C'==SB.getDBChar(rs,"caved"))||occ.isMarker()!=('Y'==SB.getDBChar(rs,"marker")))
							occ.status=CONFLICT;
					}
				}
				if (numberInDatabase<=occur.size())
					for (TaxonOcc occ:occur)
					{
						if (occ.status==CONFLICT)
						{
							status=CONFLICT;
							break;
						} else if (status==STORED&&occ.status==NOTSTORED)
							status=CONFLICT;
					}
				else status=CONFLICT;
			}
		}
		return status;
	}// end Smpdtl.updateStatus(int,int)


	/** returns the type of most pronounced mismatch for tooltip display
	 * WARNING: call updateStatus to update detail record state : includes child occurrence status in loop test */
	public Color updateStatus() {
		// With one occurrence no duplicate scan is needed.
		if (occur.size()==1) { // no point in searching for duplicates
			TaxonOcc occ=occur.get(0);
			if (status==NOTSTORED&&occ.getTaxon().getLink()!=null) occ.status=TaxonOcc.NOTSTORED;
			return status;
		}
		for (int i=0;i<occur.size();i++) {
			TaxonOcc fss=occur.get(i);
			for (int j=0;j<occur.size();j++) {
				if (i==j) continue;
				TaxonOcc fssCmp=occur.get(j);
				// Two occurrences with equal sort entries both become CONFLICT, as does the
				// analysis.
				if (fssCmp.getSortEntry().equals(fss.getSortEntry())) {
					fss.status=TaxonOcc.CONFLICT;
					status=CONFLICT;
				} else if (status==NOTSTORED&&fss.getTaxon()!=null&&fss.getTaxon().getLink()!=null) fss.status=TaxonOcc.NOTSTORED;
			}
		}
		return status;
	}

	/** update detail state following a comparison with a data file
	 * @param smpdtl corresponding detail record for comparison
	 * @return reference to current status colour */
	public Color updateStatus(Smpdtl smpdtl) throws SQLException, SBException
	{
		status=NOTSTORED;
		MergeStatus m=new MergeStatus(status);
		m.compareStringField("Picker",picker,smpdtl.picker,true);
		m.compareStringField("Source",source,smpdtl.source,true);
		m.compareStringField("Notes",notes,smpdtl.notes,true);
		m.compareIntField("Proximal",proximal,smpdtl.proximal);
		m.compareIntField("Distal",distal,smpdtl.distal);
		m.compareFloatField("Weight",weight,smpdtl.weight);
		m.compareFloatField("Coarse",coarse,smpdtl.coarse);
		m.compareFloatField("Medium",medium,smpdtl.medium);
		m.compareFloatField("Fine",fine,smpdtl.fine);
		m.compareFloatField("FOV",fov,smpdtl.fov);
		status=m.getStatus();
		// A difference in type is ignored when this record has no occurrences and the other is
		// barren.
		if (this.analysisType!=smpdtl.analysisType&&!(occur.isEmpty()&&smpdtl.analysisType==AnalysisType.BARREN))
			status=CONFLICT;
		if (occur.size()!=smpdtl.occur.size()) status=CONFLICT;
		for (TaxonOcc fss:occur)
		{
			fss.updateStatus(smpdtl.occur);
			if (fss.status==CONFLICT) status=CONFLICT;
			if (fss.status==NOTSTORED) status=CONFLICT;
		}
		// Anything not CONFLICT or PARTSTORED is reported as STORED.
		if (status!=CONFLICT&&status!=PARTSTORED) status=STORED;
		return status;
	} // end Smpdtl.updateStatus(Smpdtl)

	/** write specified analysis info to DEX interchange file
	 * @param out
	 * @param taxa list of taxa written, for checking for presence of duplicate taxon objects
	 * @param df
	 * @param eol
	 * @throws IOException */
	@SuppressWarnings("unchecked")
	void writeDEX(FileWriter out, LinkedList taxa, SimpleDateFormat df, String eol) throws IOException,	SBException, SQLException
	{
		out.write("Discipline = "+header.getDiscipline().getChar()+eol);
		if (audit.modified!=null) out.write("  Modified : "+df.format(audit.modified)+eol);
		if (audit.modifier>0) out.write("  Modifier : "+sbdb.getUser(audit.modifier).getAbr()+eol);
		if (header.getAnalyst().length()>0) out.write("  Analyst : "+header.getAnalystv18()+eol);
		if (picker!=null&&picker.length()>0) out.write("  Picker : "+picker+eol);
		if (source!=null&&source.length()>0) out.write("  Source : "+source+eol);
		if (notes!=null&&notes.length()>0) out.write("  Notes : "+notes+eol);
		if (weight>0) out.write("  Weight : "+weight+eol);
		if (coarse>0||medium>0||fine>0)
		{
			out.write("  Coarse fraction : "+coarse+eol);
			out.write("  Medium fraction : "+medium+eol);
			out.write("  Fine fraction : "+fine+eol);
		}
		if (fov>0) out.write(" Fields of View: "+fov+eol);
		if (analysisType==AnalysisType.BARREN) out.write("  Analysis : barren"+eol);
		Taxon newTaxon;
		for (TaxonOcc fss:occur)
		{
			// Occurrences with a spec type are written as a derived taxon whose subspecies carries
			// the spec type, and the occurrence is re-pointed to it.
			if (fss.getSpecType()>0)
			{
				Taxon.Builder builder=Taxon.Builder.copyOf(fss.getTaxon());
				String subSpec=fss.getTaxon().getSubSpecies();
				if (!subSpec.isEmpty()) subSpec+=" ";
				builder.subSpecies(subSpec+=fss.getSpecTypeString());
				builder.genus(fss.getTaxon().getGenus()).audit(fss.getTaxon().getAudit());
				newTaxon=sbdb.getTaxon(builder);
				newTaxon.setLink(fss.getTaxon());
				newTaxon.donorOccType=fss.getSpecTypeString();
				fss.setTaxon(newTaxon);
			}
			out.write("Species = "+fss.getTaxon().toString(true,false,false)+eol);
			// Each taxon is listed once so the caller can write taxon definitions without
			// duplicates.
			if (!taxa.contains(fss.getTaxon())) taxa.add(fss.getTaxon());
			out.write("  Code : "+fss.getTaxon().getCatMnem()+eol);
			fss.writeDEX(out,eol);
		} // end for occurrences
	}

	/** write specified analysis details / occurrences info to xml file
	 * returns set of user IDs so that calling code can query for all relevant user names only
	 * @param out
	 * @throws IOException */
	@SuppressWarnings("unchecked")
	LinkedList<Integer> writeXML(BufferedWriter out, int indent, List<File> files)
		throws IOException, SBException, SQLException {
		String ind=new String();
		while (ind.length()<indent) ind+=" ";

		// Analysis ID 0 is omitted, matching the import constructor which then refuses the record.
		if (header.getAnalyID()>0) out.write(ind+"<AnalysisID>"+header.getAnalyID()+"</AnalysisID>\n");
		// User IDs from audit and occurrences are collected so the caller can write each user name
		// once.
		LinkedList<Integer> userIDs=audit.writeXML(out,indent);
		if (picker!=null&&picker.length()>0) out.write(ind+"<Picker>"+SB.getXMLstring(picker)+"</Picker>\n");
		if (source!=null&&source.length()>0) out.write(ind+"<Source>"+SB.getXMLstring(source)+"</Source>\n");
		// The type is written by description, which is what parseType reads back.
		out.write(ind+"<AnalysisType>");	out.write(this.analysisType.getString());	out.write("</AnalysisType>\n");
		if (fov>0) out.write(ind+"<FieldsOfView>"+fov+"</FieldsOfView>\n");
		if (notes!=null&&notes.length()>0) out.write(ind+"<Notes>"+SB.getXMLstring(notes)+"</Notes>\n");
		if (Math.abs(weight)>0.001) out.write(ind+"<Weight>"+weight+"</Weight>\n");
		if (coarse>0) out.write(ind+"<CoarseFraction>"+coarse+"</CoarseFraction>\n");
		if (medium>0) out.write(ind+"<MediumFraction>"+medium+"</MediumFraction>\n");
		if (fine>0) out.write(ind+"<FineFraction>"+fine+"</FineFraction>\n");
		if (proximal>0) out.write(ind+"<Proximal>"+proximal+"</Proximal>\n");
		if (distal>0) out.write(ind+"<Distal>"+distal+"</Distal>\n");
			for (TaxonOcc fss:occur) {
				out.write(ind+"<Occurrence>\n");
				userIDs.addAll(fss.writeXML(out, indent+3,files));
				out.write(ind+"</Occurrence>\n");
			}
		return userIDs;
	}

	void writeSbugs(FileWriter out) throws IOException, SQLException, SBException {
		// discipline omitted, use one analysis for a given discipline
		out.write("D "+(analysisType==AnalysisType.BARREN?"Y":"N"));
		if (header.getAnalyst()!=null) out.write(header.getAnalyst());
		out.write('\t');
		if (picker!=null) out.write(picker);
		out.write('\t');
		if (source!=null) out.write(source);
		out.write('\t');
		if (notes!=null) out.write(notes);
		out.write('\t');
		if (audit.modified!=null) out.write(SB.df.format(audit.modified));
		out.write('\n');

		for (TaxonOcc fss:occur)
			fss.writeSbugs(out);
	} // end Smpdtl.writeSbugs()

	void setAnalyst(Userdef analyst) throws SQLException, SBException {
		// Analyst change only edits memory and is refused while connected.
		if (sbdb!=null&&sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for sample: "+this);
		audit.setAnalyst(analyst.getUsrID());
		for (TaxonOcc occ:occur)
			occ.setAnalyst(analyst);
	}

	@Deprecated
	void parseXML(String chars, String element) throws ParseException, SBException, SQLException
	{
		if (element.compareTo("Discipline")==0)
		{
			chars.charAt(0);
		} else if (element.compareTo("Modified")==0) audit.modified=SB.DBdf.parse(chars);
		else if (element.compareTo("Modifier")==0) audit.modifier=sbdb.getUser(chars).getUsrID();
		else if (element.compareTo("Analyst")==0) chars=chars; // handled separately
		else if (element.compareTo("Picker")==0) picker=chars;
		else if (element.compareTo("Source")==0) source=chars;
		else if (element.compareTo("Notes")==0) notes=chars;
		else if (element.compareTo("Weight")==0) weight=Float.parseFloat(chars);
		else if (element.compareTo("CoarseFraction")==0) coarse=Float.parseFloat(chars);
		else if (element.compareTo("MediumFraction")==0) medium=Float.parseFloat(chars);
		else if (element.compareTo("FineFraction")==0) fine=Float.parseFloat(chars);
	}
} // end class
