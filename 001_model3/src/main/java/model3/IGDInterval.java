/*
 * Base type for an interpreted depth interval between a top and a base sample, with a type code,
 * confidence, status colour and audit record. Instances are built three ways: from a database
 * interval into a workspace, with samples looked up by ID in the workspace well and audit users
 * mapped; from a workspace interval into the database through each sample's link; or from a
 * Builder whose validate checks the required fields. Static methods translate between SBdb data
 * type codes, IGD type codes and display names. checkDepthBracketing marks the interval as a
 * conflict and records the reason when depth ranges fail SB.checkOverlap.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.scheme.Confidence;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;

import model3.wellinterp.InterpItem;

import util.SB;
import util.SBException;
import util.status.SbugsStatus;

public abstract class IGDInterval implements SbugsStatus, InterpItem {
	final SBdb sbdb; // reference to database for links and audit conversion
	int igdType;
	Sample topSample, baseSample;
	/**
	 * Defaults hold unless a constructor or copy replaces them; the sample-based constructors
	 * leave confidence and status at these values.
	 */
	Confidence confidence = Confidence.CONFIDENT;
	String conflictReason;
	Color status = UNKNOWN;
	Audit audit = new Audit();

	public int getIGDType(){return igdType;}
	public Sample getTopSample(){return topSample;}
	@Override
	public Sample getBaseSample(){return baseSample;}
	/**
	 * Needs topSample to be set; getBaseID likewise needs baseSample.
	 */
	public int getTopID(){return topSample.getSampID();}
	public int getBaseID(){return baseSample.getSampID();}

	@Override
	public Sample getSample(){return topSample;}

	@Override
	public Discipline getDiscipline() {
		return null;
	}

	public Confidence getConfidence(){return confidence;}
	/**
	 * Returns a new Date so callers cannot change the audit's stored time.
	 */
	public Date getCreated(){return audit.created==null ? null : new Date(audit.created.getTime());}
	public int getCreator(){return audit.creator;}
	public String getCreatorAbr() {
		// Without a database the raw creator ID is returned as text; any lookup failure returns
		// "Not found: " plus the ID rather than throwing.
		if (sbdb == null) return ""+audit.creator;
		try {
			return sbdb.getUser(audit.creator).getAbr();
		}
		catch (Exception e) {
			return "Not found: " + audit.creator;
		}
	}
	public Date getModified(){return audit.modified==null ? null : new Date(audit.modified.getTime());}
	public int getModifier(){return audit.modifier;}
	public String getModifierAbr(){
		if (sbdb==null)return ""+audit.modifier;
		try {
			return sbdb.getUser(audit.modifier).getAbr();
		}
		catch (Exception e){
			return "Not found: " + audit.modifier;
		}
	}


	IGDInterval(SBdb ws, IGDInterval dbInterval, Well wsWell) throws SQLException, SBException {
		this.sbdb = ws;
		// The audit is rebuilt and its user references are mapped from the source database to the
		// workspace; igdType is not set here and stays 0 unless a subclass sets it.
		audit = new Audit(dbInterval.audit);
		audit.fillWorkspace(dbInterval.sbdb, ws);
		// Samples are matched by sample ID in the workspace well, not shared with the source
		// interval.
		topSample = wsWell.getSample(dbInterval.topSample.getSampID());
		baseSample = wsWell.getSample(dbInterval.baseSample.getSampID());
	}
//	Create database interval from workspace interval, using the linked samples
	IGDInterval(SBdb db, IGDInterval wsInterval) throws SQLException, SBException {
		this.sbdb = db;
		// The audit is converted before the sample checks, and the exception messages include this
		// partly built object's toString.
		this.audit = new Audit(sbdb, wsInterval.sbdb, wsInterval.audit);
		if (wsInterval.topSample==null) throw new SBException("Interval top sample not linked: " + this);
		// Each workspace sample's link gives its database counterpart, so samples must be linked
		// before this constructor runs.
		topSample = wsInterval.topSample.link;
		if (wsInterval.baseSample == null) throw new SBException("Interval base sample not linked: " + this);
		baseSample = wsInterval.baseSample.link;
	}
	IGDInterval(SBdb sbdb){
		this.sbdb=sbdb;
	}

	public Color getStatus(){return status;}
	/**
	 * Maps a data type code to its IGD code, e.g. SBdb.DTCHRONO gives IGD_CHRONOSTRAT (3); any
	 * other code throws.
	 */
	public static int dType2IGDtype (int dType) throws SBException {
		switch (dType) {
			case SBdb.DTCHRONO: return IGD_CHRONOSTRAT;
			case SBdb.DTBIOZONE: return IGD_BIOZONE;
			case SBdb.DTLITHOSTRAT: return IGD_LITHOSTRAT;
			case SBdb.DTENV: return IGD_ENVIRONMENT;
			case SBdb.DTSQPICK: return IGD_SQPICK;
			case SBdb.DTSEQUENCE: return IGD_SEQUENCE;
			case SBdb.DTEVENTS: return IGD_EVENT;
			case SBdb.DTFAULTS: return IGD_FAULTS;
		}
		throw new SBException ("Can't translate data type '" + dType + "' into IGDtype");
	}
	/**
	 * Not the inverse of dType2IGDtype: SQPICK, EVENT and FAULTS have no case here, and
	 * INTCOMMENTS maps only in this direction, so a round trip of IGD_EVENT throws.
	 */
	public static int igdType2dType (int igdType) throws SBException {
		switch (igdType) {
			case IGD_CHRONOSTRAT: return SBdb.DTCHRONO;
			case IGD_BIOZONE: return SBdb.DTBIOZONE;
			case IGD_ENVIRONMENT: return SBdb.DTENV;
			case IGD_SEQUENCE: return SBdb.DTSEQUENCE;
			case IGD_LITHOSTRAT: return SBdb.DTLITHOSTRAT;
			case IGD_INTCOMMENTS: return SBdb.DTINTCOM;
	}
		throw new SBException ("Can't translate igd type '" + igdType + "' into Data type");
	}

	/**
	 * Indexed by position, not by the IGD_* codes: index 0 is "Lithostratigraphy" while
	 * IGD_LITHOSTRAT is 2.
	 */
	public static final String[] igdTypes = {
		"Lithostratigraphy",
		"Chronostratigraphy",
		"Biozone",
		"Sequence",
		"Interpreted Lithology",
		"Lithology qualifiers",
		"Palaeoenvironment",
		"Biostratigraphic Comments",
		"Events",
		"Interval Comments",
		"LOC",
		"Faults",
                               };
	/**
	 * The first four display names only.
	 */
	final static String[] IGDIntervalTypes = { igdTypes[0], igdTypes[1], igdTypes[2], igdTypes[3] };
        public static final int IGD_LITHOSTRAT=2;
	public static final int IGD_CHRONOSTRAT=3;
	public static final int IGD_BIOZONE=4;
	public static final int IGD_SEQUENCE=10;
	public static final int IGD_INTLITHOLOGY=12;
	public static final int IGD_QUALLITHOLOGY=13;
	public static final int IGD_ENVIRONMENT=5;
	public static final int IGD_ALLBSCOMMENTS=19;
	public static final int IGD_EVENT=20;
	public static final int IGD_SQPICK=21;
	public static final int IGD_INTCOMMENTS=22;
	public static final int IGD_LOC=23;
	public static final int IGD_FAULTS=24;
	public static final int IGD_AGECURVE =  25;      //Code for Age/Depth curve
	public static final int IGD_CHRON = 26;			//Code for Magnetostratigraphy


	
	public static int getIGDType(String type) {
		// Matching ignores case; singular and plural are both accepted for biozone and sequence,
		// and discipline biozone names are built from SBdb.getDiscAdj. Unmatched text returns 0,
		// the same value Builder.validate rejects.
		if (type.compareToIgnoreCase("Lithostratigraphy") == 0)
			return IGD_LITHOSTRAT;
		else if (type.compareToIgnoreCase("Chronostratigraphy") == 0)
			return IGD_CHRONOSTRAT;
		else if (type.compareToIgnoreCase("Biozones") == 0)
			return IGD_BIOZONE;
		else if (type.compareToIgnoreCase("Biozone") == 0)
			return IGD_BIOZONE;
		else if (type.compareToIgnoreCase("Sequences") == 0)
			return IGD_SEQUENCE;
		else if (type.compareToIgnoreCase("Sequence") == 0)
			return IGD_SEQUENCE;

		else if (type.compareToIgnoreCase("Palaeoenvironments") == 0)
			return IGD_ENVIRONMENT;
		else if (type.equalsIgnoreCase("Palynoflaral Biozone"))
			return IGD_BIOZONE;
		else if (type.equalsIgnoreCase("Nanofloral Biozone"))
			return IGD_BIOZONE;
		else if (type.equalsIgnoreCase(SBdb.getDiscAdj('M')+" Biozone"))
			return IGD_BIOZONE;
		else if (type.equalsIgnoreCase(SBdb.getDiscAdj('N')+" Biozone"))
        	return IGD_BIOZONE;
        else if (type.equalsIgnoreCase(SBdb.getDiscAdj('P')+" Biozone"))
        	return IGD_BIOZONE;
        else if (type.equalsIgnoreCase(SBdb.getDiscAdj('A')+" Biozone"))
    	     return IGD_BIOZONE;
        else if (type.equalsIgnoreCase("Magnetostratigraphy"))
             return IGD_CHRON;
		else
			return 0;
	}

	public static String getIGDName(int igdType){
		// Most returned names are accepted again by getIGDType, e.g. "Biozones" maps back to 4,
		// but "Sequence picks" and "Events" map back to 0. Codes without a case get a message
		// string rather than an exception.
		switch (igdType){
			case IGD_SQPICK: return "Sequence picks";
			case IGD_SEQUENCE: return "Sequences";
			case IGD_ENVIRONMENT: return "Palaeoenvironments";
			case IGD_LITHOSTRAT: return "Lithostratigraphy";
			case IGD_CHRONOSTRAT: return "Chronostratigraphy";
			case IGD_BIOZONE: return "Biozones";
			case IGD_EVENT: return "Events";
			case IGD_INTCOMMENTS: return "Interval Comments";
			case IGD_ALLBSCOMMENTS: return "Biostratigraphic Comments";
			case IGD_AGECURVE: return "Depth/Age curve";
                        case IGD_CHRON: return "Magnetostratigraphy";
		}
		return "Attempt to return string for type : " + igdType;
	}

	public String statusString(){
		return toString();
	};
	void copy (IGDInterval i){
		igdType = i.igdType;
		// Sample references are shared with the source interval; confidence, status and
		// conflictReason are not copied.
		topSample = i.topSample;
		baseSample = i.baseSample;
		audit = new Audit(i.audit);
	}
	@Override
	public Date getUpdated(){return audit.updated;}
	void writeDEX (FileWriter out, String eol, char units) throws IOException, SBException {
		// Both depths are read in 'M' and formatted in the requested units to two decimals, then
		// trimmed.
		out.write ("[INTERVAL " + SB.getDepthString(topSample.getDepth('M'), units, 2).trim() + " - " + SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() + "]" + eol);
	}
	@Override
	public LinkedList<Integer> writeXML (BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		// The returned list is empty at this level; the opening IGDInterval element with the depth
		// range and two depth children is written, but not its closing tag.
		LinkedList<Integer> userIDs = new LinkedList<Integer>();
		String ind1 = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind1 + "<IGDInterval Depth=\"" + SB.getDepthString(topSample.getDepth('M'), units, 2).trim() + " - " + SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() + "\">\n");
		out.write(ind2 + "<TopSampleDepth>" + SB.getDepthString(topSample.getDepth('M'), units, 2).trim() + "</TopSampleDepth>\n");
		out.write(ind2 + "<BaseSampleDepth>" + SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() + "</BaseSampleDepth>\n");
		return userIDs;
	}

	public boolean checkDepthBracketing(int cTD, int cBD, int nzTD, int nzBD){
		try {
			// The candidate range goes in as the first pair and the c range as the second. Any
			// SBException sets CONFLICT and keeps its message; a passing check leaves status as it
			// was.
			SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
		}
		catch (SBException e){
			status = CONFLICT;
			conflictReason = e.getMessage();
			return false;
		}
		return true;
	}


	IGDInterval(Builder builder){
		this.sbdb = builder.sbdb;
		this.igdType = builder.igdType;
		this.topSample = builder.topSample;
		this.baseSample = builder.baseSample;
		this.status = builder.status;
		this.confidence = builder.confidence;
		// The builder's Audit reference is taken over directly; conflictReason stays null.
		this.audit = builder.audit;
	}
	/**
	 * Collects interval fields before construction; validate throws an unchecked
	 * IllegalStateException when the type is 0 or either sample is null.
	 */
	abstract static class Builder {
		final SBdb sbdb;
		public final int igdType;
		Sample topSample, baseSample;
		Confidence confidence = Confidence.CONFIDENT;
		Color status = UNKNOWN;
		Audit audit = new Audit();
		Builder (SBdb sbdb, int igdType, Sample topSample, Sample baseSample){
			this.sbdb = sbdb;
			this.igdType = igdType;
			this.topSample = topSample;
			this.baseSample = baseSample;
		}
		/**
		 * Leaves both samples null, so they must be set before validate passes.
		 */
		Builder (SBdb sbdb, int igdType) {
			this.sbdb = sbdb;
			this.igdType = igdType;
		}
		void validate(){
			if (igdType == 0) throw new IllegalStateException ("Attempt to build interval with no IGDType");
			if (topSample == null) throw new IllegalStateException ("Attempt to build interval with no top sample");
			if (baseSample == null) throw new IllegalStateException ("Attempt to build interval with no base sample");
		}
		public Sample getBaseSample() {
			return baseSample;
		}
	
		public Sample getTopSample() {
			return topSample;
		}
	
		public Confidence getConfidence() {
			return confidence;
		}
		
	}

}
