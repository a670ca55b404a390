/*
 * Abstract base for interpretation intervals bounded by a top and a base Sample, each with an IGD
 * type code, an audit record, a status colour and a conflict reason. It holds the IGD type
 * constants and the tables that translate them to and from data type codes and display names. One
 * constructor copies a db interval into a workspace by looking up sample ids in a Well. Another
 * goes the other way through each sample's link. A third takes a subclass Builder. Shared output
 * helpers write the interval depths as a DEX header line or as the opening XML element.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpItem;

import util.SB;
import util.SBException;
import util.status.SbugsStatus;

/**
 * The UNKNOWN and CONFLICT colours used for status are not declared here and are inherited through
 * SbugsStatus.
 */
public abstract class IGDInterval implements SbugsStatus, InterpItem {

        /**
         * May be null; the user-abbreviation getters then fall back to the raw user id.
         */
        final SBdb sbdb;
        int igdType;
        Sample topSample = null;
        Sample baseSample = null;
        /**
         * Set only by checkDepthBracketing, together with the CONFLICT status.
         */
        String conflictReason;
        Color status = UNKNOWN;
        Audit audit = new Audit();

        /**
         * Display names, with the matching IGD_ constant in each trailing comment; the order is by
         * display, not by code.
         */
        public static final String[] igdTypes = {
                "Lithostratigraphy",       //2
                "Chronostratigraphy",      //3
                "Biozone",                 //4
                "Sequence",                //10
                "Interpreted Lithology",   //12
                "Lithology qualifiers",    //13
                "Palaeoenvironment",       //5
                "Biostratigraphic Comments",//19
                "Events",                  //20
                "Interval Comments",       //22
                "LOC",                     //23
                "Faults"                   //24
        };

        /**
         * The first four names: Lithostratigraphy, Chronostratigraphy, Biozone and Sequence.
         */
        static final String[] IGDIntervalTypes = {
                igdTypes[0], igdTypes[1], igdTypes[2], igdTypes[3]
        };

        /**
         * Codes are not contiguous, and 21, 25 and 26 have no entry in igdTypes.
         */
        public static final int IGD_LITHOSTRAT = 2;
        public static final int IGD_CHRONOSTRAT = 3;
        public static final int IGD_BIOZONE = 4;
        public static final int IGD_SEQUENCE = 10;
        public static final int IGD_INTLITHOLOGY = 12;
        public static final int IGD_QUALLITHOLOGY = 13;
        public static final int IGD_ENVIRONMENT = 5;
        public static final int IGD_ALLBSCOMMENTS = 19;
        public static final int IGD_EVENT = 20;
        public static final int IGD_SQPICK = 21;
        public static final int IGD_INTCOMMENTS = 22;
        public static final int IGD_LOC = 23;
        public static final int IGD_FAULTS = 24;
        public static final int IGD_AGECURVE = 25;
        public static final int IGD_CHRON = 26;

        public int getIGDType() {
                return igdType;
        }

        public Sample getTopSample() {
                return topSample;

        }

        @Override
        public Sample getBaseSample() {
                return baseSample;
        }

        /**
         * Requires topSample to be set; the same holds for baseSample in getBaseID.
         */
        public int getTopID() {
                return topSample.getSampID();
        }

        public int getBaseID() {
                return baseSample.getSampID();
        }

        /**
         * For InterpItem the interval is represented by its top sample.
         */
        @Override
        public Sample getSample() {
                return topSample;
        }

        @Override
        public Discipline getDiscipline() {
                return null;
        }

        /**
         * Returns a new Date so callers cannot change the audit's own value; audit.created must
         * not be null.
         */
        public Date getCreated() {
                return new Date(audit.created.getTime());
        }

        public int getCreator() {
                return audit.creator;
        }

        /**
         * Falls back to the numeric id when there is no database, and to "Not found: id" when the
         * lookup throws anything.
         */
        public String getCreatorAbr() {
                if (sbdb == null)
                        return "" + audit.creator;
                else try {
                        return sbdb.getUser(audit.creator).getAbr();
                } catch (Exception e) {
                        return "Not found: " + audit.creator;
                }
        }

        public Date getModified() {
                return new Date(audit.modified.getTime());
        }

        public int getModifier() {
                return audit.modifier;
        }

        public String getModifierAbr() {
                if (sbdb == null)
                        return "" + audit.modifier;
                else try {
                        return sbdb.getUser(audit.modifier).getAbr();
                } catch (Exception e) {
                        return "Not found: " + audit.modifier;
                }
        }

        /**
         * The audit is copied and then filled for the workspace from dbInterval's database.
         * Samples are resolved by id in wsWell, so that well must already hold samples with those
         * ids. igdType is not set here and stays 0 unless the subclass assigns it.
         */
        IGDInterval(SBdb ws, IGDInterval dbInterval, Well wsWell)
                        throws SQLException, SBException {
                this.sbdb = ws;

                audit = new Audit(dbInterval.audit);
                audit.fillWorkspace(dbInterval.sbdb, ws);
                topSample = wsWell.getSample(dbInterval.topSample.getSampID());
                baseSample = wsWell.getSample(dbInterval.baseSample.getSampID());
        }

        /**
         * Each workspace sample must exist, and its link field gives the matching sample on the db
         * side; a null top or base throws SBException.
         */
        IGDInterval(SBdb db, IGDInterval wsInterval) throws SQLException, SBException {
                this.sbdb = db;
                audit = new Audit(sbdb, wsInterval.sbdb, wsInterval.audit);
                if (wsInterval.topSample == null)
                        throw new SBException("Interval top sample not linked: " + this);
                topSample = wsInterval.topSample.link;
                if (wsInterval.baseSample == null)
                        throw new SBException("Interval base sample not linked: " + this);
                baseSample = wsInterval.baseSample.link;
        }

        /**
         * Leaves samples null, igdType 0 and status UNKNOWN for the subclass to fill.
         */
        IGDInterval(SBdb sbdb) {
                this.sbdb = sbdb;
        }

        public Color getStatus() {
                return status;
        }

        // translate between data type constants and IGD type constants
        public static int dType2IGDtype(int dType) throws SBException {
                switch (dType) {
                        case 10:
                                return IGD_CHRONOSTRAT;
                        case 11:
                                return IGD_BIOZONE;
                        case 12:
                                return IGD_LITHOSTRAT;
                        case 13:
                                return IGD_SEQUENCE;
                        case 14:
                                return IGD_SQPICK;
                        case 16:
                                return IGD_EVENT;
                        case 27:
                                return IGD_FAULTS;
                        case 15:
                                return IGD_ENVIRONMENT;
                        default:
                                throw new SBException("Can't translate data type '" + dType + "' into IGDtype");
                }
        }

        public static int igdType2dType(int igdType) throws SBException {
                switch (igdType) {
                        case IGD_LITHOSTRAT:
                                return 12;
                        case IGD_CHRONOSTRAT:
                                return 10;
                        case IGD_BIOZONE:
                                return 11;
                        case IGD_INTCOMMENTS:
                                return 18;
                        case IGD_ENVIRONMENT:
                                return 15;
                        case IGD_SEQUENCE:
                                return 13;
                        default:
                                throw new SBException("Can't translate igd type '" + igdType + "' into Data type");
                }
        }

        /**
         * Matching ignores case and accepts singular or plural forms, plus a discipline adjective
         * from SBdb.getDiscAdj for M, N, P or A followed by " Biozone". Any other text, including
         * "Events", returns 0. A null argument throws.
         */
        public static int getIGDType(String type) {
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
                else if (type.equalsIgnoreCase(SBdb.getDiscAdj('M') + " Biozone"))
                        return IGD_BIOZONE;
                else if (type.equalsIgnoreCase(SBdb.getDiscAdj('N') + " Biozone"))
                        return IGD_BIOZONE;
                else if (type.equalsIgnoreCase(SBdb.getDiscAdj('P') + " Biozone"))
                        return IGD_BIOZONE;
                else if (type.equalsIgnoreCase(SBdb.getDiscAdj('A') + " Biozone"))
                        return IGD_BIOZONE;
                            else if (type.equalsIgnoreCase("Magnetostratigraphy"))
                                    return IGD_CHRON;
                else return 0;
        }

        /**
         * The names differ from igdTypes. getIGDName(IGD_BIOZONE) gives "Biozones", which
         * getIGDType maps back to 4, but IGD_EVENT gives "Events", which getIGDType maps to 0. An
         * unknown code returns a message string instead of throwing.
         */
        public static String getIGDName(int igdType) {
                switch (igdType) {
                        case IGD_LITHOSTRAT:
                                return "Lithostratigraphy";
                        case IGD_CHRONOSTRAT:
                                return "Chronostratigraphy";
                        case IGD_BIOZONE:
                                return "Biozones";
                        case IGD_SEQUENCE:
                                return "Sequences";
                        case IGD_ENVIRONMENT:
                                return "Palaeoenvironments";
                        case IGD_EVENT:
                                return "Events";
                        case IGD_SQPICK:
                                return "Sequence picks";
                        case IGD_INTCOMMENTS:
                                return "Interval Comments";
                        case IGD_ALLBSCOMMENTS:
                                return "Biostratigraphic Comments";
                        case IGD_LOC:
                                return "Depth/Age curve";
                            case IGD_CHRON:
                                    return "Magnetostratigraphy";
                        default:
                                return "Attempt to return string for type : " + igdType;
                }
        }

        public String statusString() {
                return toString();
        }

        /**
         * The Sample references are shared, not copied; sbdb, status and conflictReason keep this
         * object's values.
         */
        void copy(IGDInterval i) {
                igdType = i.igdType;
                topSample = i.topSample;
                baseSample = i.baseSample;
                audit = new Audit(i.audit);
        }

        @Override
        public Date getUpdated() {
                return audit.updated;
        }

        /**
         * Depths are read in 'M' and formatted in the requested units to 2 decimals, giving for
         * example "[INTERVAL 1200.00 - 1250.00]" followed by eol.
         */
        void writeDEX(FileWriter out, String eol, char units) throws IOException, SBException {
                out.write("[INTERVAL " +
                        SB.getDepthString(topSample.getDepth('M'), units, 2).trim() +
                        " - " +
                        SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() +
                        "]" + eol);
        }

        /**
         * Writes the opening IGDInterval element and two depth children, and returns an empty list
         * of user ids.
         */
        @Override
        public LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units)
                throws IOException, SBException, SQLException {
                LinkedList<Integer> userIDs = new LinkedList<Integer>();
                String ind1 = SB.getXMLIndent(indent);
                // Child elements are indented three more than the parent element.
                String ind2 = SB.getXMLIndent(indent + 3);
                out.write(ind1 + "<IGDInterval Depth=\"" +
                        SB.getDepthString(topSample.getDepth('M'), units, 2).trim() +
                        " - " +
                        SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() +
                        "\">\n");
                out.write(ind2 + "<TopSampleDepth>" +
                        SB.getDepthString(topSample.getDepth('M'), units, 2).trim() +
                        "</TopSampleDepth>\n");
                out.write(ind2 + "<BaseSampleDepth>" +
                        SB.getDepthString(baseSample.getDepth('M'), units, 2).trim() +
                        "</BaseSampleDepth>\n");
                return userIDs;
        }

        /**
         * Passes the nz depths first and the c depths second to SB.checkOverlap. Only a thrown
         * SBException changes state, setting CONFLICT and keeping its message. A success returns
         * true and leaves any earlier status as it was.
         */
        public boolean checkDepthBracketing(int cTD, int cBD, int nzTD, int nzBD) {
                try {
                        SB.checkOverlap(nzTD, nzBD, cTD, cBD, true);
                } catch (SBException e) {
                        status = CONFLICT;
                        conflictReason = e.getMessage();
                        return false;
                }
                return true;
        }

        /**
         * Takes every field from the builder, including its Audit object itself.
         */
        IGDInterval(Builder builder) {
                sbdb = builder.sbdb;
                igdType = builder.igdType;
                topSample = builder.topSample;
                baseSample = builder.baseSample;
                status = builder.status;
                audit = builder.audit;
        }

        /**
         * The type and the two samples are fixed when the builder is made, while status and audit
         * start as UNKNOWN and a new Audit and can be changed before building.
         */
        abstract static class Builder {

                final SBdb sbdb;
                final int igdType;
                final Sample topSample;
                final Sample baseSample;
                Color status = UNKNOWN;
                Audit audit = new Audit();

                Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample) {
                        this.sbdb = sbdb;
                        this.igdType = igdType;
                        this.topSample = topSample;
                        this.baseSample = baseSample;
                }

                /**
                 * Checks run in order and throw unchecked IllegalStateException at the first
                 * failure; an igdType of 0 is the same value getIGDType returns for unknown text.
                 */
                void validate() {
                        if (igdType == 0)
                                throw new IllegalStateException("Attempt to build interval with no IGDType");
                        if (topSample == null)
                                throw new IllegalStateException("Attempt to build interval with no top sample");
                        if (baseSample == null)
                                throw new IllegalStateException("Attempt to build interval with no base sample");
                }

                public Sample getBaseSample() {
                        return baseSample;
                }

                public Sample getTopSample() {
                        return topSample;
                }
        }
}
