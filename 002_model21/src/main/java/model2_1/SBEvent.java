package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.SbugsStatus;

import static util.SB.DBChar;
import static util.SB.DBString;
import static util.SB.equal;
import static util.SB.getDBChar;

public class SBEvent extends Observable implements SbugsStatus, SbugsLink, Comparable {

    public static class GenerateUniqueException extends SBException {
        public GenerateUniqueException(String msg) {
            super(msg);
        }
    }

    public static class Builder {
        Audit audit = new Audit();
        private String name = "";
        private String abr = null;
        private boolean isSingle = false;
        public Boolean updateSingleToTops = null;
        private boolean generate = false;
        private String evDesc = "";
        private char evExtent;
        private Taxon taxon = null;

        static Builder copyOf(SBEvent event) {
            Builder builder = new Builder();
            builder.name(event.name).isSingle(event.isSingle).isGenerate(event.generate);
            builder.desc(event.evDesc).evExtent(event.evExtent).abr(event.abr);
            return builder;
        }

        void validate(int evID, SBdb sbdb) {
            if (evID < 1)
                throw new IllegalArgumentException("Attempt to build SBEvent with illegal eventID: " + evID);
            if (sbdb == null)
                throw new IllegalArgumentException("Attempt to build SBEvent with null data model");
            if (name.isEmpty())
                throw new IllegalStateException("Attempt to build SBEvent with no name");
            if (equal(name, abr))
                abr = null;
            if (taxon == null || isSingle)
                generate = false;
        }

        SBEvent build(int evID, SBdb sbdb) {
            validate(evID, sbdb);
            return new SBEvent(this, evID, sbdb);
        }

        SBEvent store(SBdb sbdb) throws SQLException, SBPermissionException {
            int specID = sbdb.nextControl("EVENTDIC", "ev_id");
            SBEvent event = build(specID, sbdb);
            event.storeDB();
            return event;
        }

        public Builder isSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        public Builder isGenerate(boolean isGenerate) {
            this.generate = isGenerate;
            return this;
        }

        public Builder name(String name) {
            if (name != null)
                this.name = name.trim();
            else
                this.name = "";
            return this;
        }

        public Builder desc(String desc) {
            if (desc != null)
                this.evDesc = desc.trim();
            else
                this.evDesc = "";
            return this;
        }

        public Builder taxon(Taxon taxon) {
            this.taxon = taxon;
            return this;
        }

        public Builder audit(Audit audit) {
            if (audit != null)
                this.audit = audit;
            return this;
        }

        public Builder evExtent(char extent) {
            this.evExtent = extent;
            return this;
        }

        public Builder abr(String abr) {
            if (abr != null) {
                abr = abr.trim();
                if (abr.isEmpty() || abr.equals(name))
                    abr = null;
            }
            this.abr = abr;
            return this;
        }

        public String getName() {
            return this.name;
        }

        public Taxon getTaxon() {
            return this.taxon;
        }

        public boolean isSingle() {
            return isSingle;
        }

        boolean isGenerate() {
            return generate;
        }

        String getDesc() {
            return evDesc;
        }

        char getExtent() {
            return evExtent;
        }

        String getAbr() {
            return abr;
        }

    }

    public enum EventType {
        TOP('F', false, "Top"), BASE('L', false, "Base"), SINGLE('S', true, "Single");
        private final char charType;
        private final boolean isSingle;
        private final String displayName;
        private String prefixWell;
        private String prefixScheme;

        EventType(char charType, boolean isSingle, String displayName) {
            this.charType = charType;
            this.isSingle = isSingle;
            this.displayName = displayName;
        }

        public char getChar() {
            return charType;
        }

        public boolean isSingle() {
            return isSingle;
        }

        public static void setPrefix(boolean well, String f, String l, boolean s) {
            if (well) {
                TOP.prefixWell = f.isEmpty() ? null : f;
                BASE.prefixWell = l.isEmpty() ? null : l;
            } else {
                TOP.prefixScheme = f.isEmpty() ? null : f;
                BASE.prefixScheme = l.isEmpty() ? null : l;
            }
            SINGLE.prefixWell = s ? null : "";
            SINGLE.prefixScheme = s ? null : "";
        }

        @Override
        public String toString() {
            String w = toString(true);
            String s = toString(false);
            if (w.isEmpty() && s.isEmpty())
                return displayName;
            else if (w.equals(s))
                return w;
            else
                return w + "/" + s;
        }

        public String toString(boolean well) {
            if (well)
                return prefixWell != null ? prefixWell : displayName;
            else
                return prefixScheme != null ? prefixScheme : displayName;
        }

        public String toString(boolean well, boolean standalone) {
            String s = toString(well);
            if (standalone && s.isEmpty())
                s = displayName;
            return s;
        }

        public static EventType getType(String value) {
            if (value == null
                    || value.trim().isEmpty()
                    || value.equalsIgnoreCase("Single")
                    || value.equals("0")
                    || value.equals("S"))
                return SINGLE;
            else if (value.equalsIgnoreCase("LDO")
                    || value.equalsIgnoreCase("FAD")
                    || value.equalsIgnoreCase("Base"))
                return BASE;
            else if (value.equalsIgnoreCase("FDO")
                    || value.equalsIgnoreCase("LAD")
                    || value.equalsIgnoreCase("Top"))
                return TOP;
            else if (value.charAt(0) == 'L')
                return BASE;
            else if (value.charAt(0) == 'F')
                return TOP;
            else {
                assert false;
                return TOP;
            }
        }

        public static EventType parseType(String value) {
            if (value == null)
                return null;
            switch (value.trim().toUpperCase()) {
                case "LDO":
                case "LO":
                case "FAD":
                case "BASE":
                    return BASE;
                case "FDO":
                case "FO":
                case "LAD":
                case "TOP":
                    return TOP;
                default:
                    return null;
            }
        }
    }

    private final SBdb sbdb;
    private final int evID;
    private String name = "";
    private String abr = null;
    private Taxon taxon = null;
    private boolean isSingle = false;
    private boolean generate = false;
    private char evExtent;
    private String evDesc;
    private Audit audit;

    private SBEvent link = null;
    private Color status = UNKNOWN;
    private int nOccs = -1;

    public static final float SMALL = 0.00001f;

    void writeDEX(FileWriter out, String eol, SimpleDateFormat df, boolean includeCompositeInfo) throws IOException {
        out.write("Event = " + toString() + eol);
        out.write("   ID : " + evID + eol);
        if (taxon != null)
            out.write("Species id : " + taxon.getSpecID() + eol);
        out.write("Paired : " + (isSingle ? "false" : "true") + eol);
        if (generate)
            out.write("   Use as top or base : true" + eol);
        if (evExtent != ' ' && evExtent > '\u0000')
            out.write("   Extent : " + evExtent + eol);
        if (evDesc != null && evDesc.length() > 0)
            out.write("   Description : " + evDesc + eol);
        out.write("   Created : " + df.format(audit.created) + eol);
        out.write("   Creator : " + audit.creator + eol);
        out.write(eol);
    }

    public void writeXML(BufferedWriter out, int indent) throws IOException {
        String ind = new String();
        while (ind.length() < indent)
            ind += " ";

        out.write("<Event Name=\"" + SB.getXMLstring(getName()) + "\">\n");

        out.write(ind + "<Name>" + SB.getXMLstring(getName()) + "</Name>\n");
        if (abr != null)
            out.write(ind + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
        out.write(ind + "<ID>" + evID + "</ID>\n");
        if (taxon != null)
            out.write(ind + "<SpeciesID>" + taxon.getSpecID() + "</SpeciesID>\n");
        out.write(ind + "<Paired>" + Boolean.toString(!isSingle) + "</Paired>\n");
        out.write(ind + "<Generate>" + Boolean.toString(generate) + "</Generate>\n");
        if (evExtent != ' ' && evExtent > '\u0000')
            out.write(ind + "<Extent>" + evExtent + "</Extent>\n");
        if (evDesc != null && evDesc.length() > 0)
            out.write(ind + "<Description>" + SB.getXMLstring(evDesc) + "</Description>\n");

        audit.writeXML(out, indent);

        out.write("</Event>\n");

    }

    static void loadAll(SBdb sbdb, List list, int projectID) throws SQLException {
        String sql = "SELECT e.ev_id,e.name,e.spec_id,e.ev_type,e.generate,e.ev_extent,e.ev_desc,e.abr," + Audit.sqlFieldString("e");
        sql += " FROM " + sbdb.DBTableName("EVENTDIC") + " e";
        if (projectID > 0) {
            sql += " WHERE e.ev_id IN (SELECT we.ev_id FROM " + sbdb.DBTableName("EVENTS") + " we, "
                    + sbdb.DBTableName("SBWLMB") + " p WHERE p.well_id=we.well_id AND p.ID=" + projectID + ")";
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                Builder builder = new Builder();
                int ID = rs.getInt("ev_id");
                builder.name(rs.getString("name"));
                int specID = rs.getInt("spec_id");
                if (specID > 0) {
                    builder.taxon(sbdb.getTaxon(specID));
                }
                String type = rs.getString("ev_type").trim();
                builder.isSingle(!type.isEmpty() && type.charAt(0) == 'S');
                String generate = rs.getString("generate");
                builder.isGenerate(generate != null && !generate.trim().isEmpty() && generate.trim().charAt(0) == 'Y');
                builder.evExtent(getDBChar(rs, "ev_extent"));
                builder.desc(rs.getString("ev_desc"));
                builder.abr(rs.getString("abr"));
                builder.audit(new Audit(rs, "e"));
                SBEvent event = builder.build(ID, sbdb);
                event.status = STORED;
                list.add(event);
            }
        }
    }

    public SBdb getDatabase() {
        return sbdb;
    }

    public static int getSBEventSQL(SBdb db, String name) throws SQLException {
        String sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC")
                + " WHERE ucase(name)=" + DBString(name.trim().toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));

        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (!rs.next())
                return 0;
            else
                return rs.getInt("ev_id");
        }
    }

    static SBEvent load(SBdb sbdb, int evID, Statement statement, SBEvent event) throws SQLException {
        if (event != null && event.getEvID() != evID)
            throw new IllegalArgumentException("Attempt to refresh sbEvent with incorrect ID");
        String sql = "SELECT name,spec_id,ev_type,generate,ev_extent,ev_desc,abr," + Audit.sqlFieldString();
        sql += " FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID;

        Statement stmt;
        if (statement == null)
            stmt = sbdb.getDatabase().createStatement();
        else
            stmt = statement;

        try {
            Builder builder = new Builder();

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (!rs.next())
                return null;

            builder.name(rs.getString("name"));
            int specID = rs.getInt("spec_id");
            if (specID > 0)
                builder.taxon(sbdb.getTaxon(specID));
            String type = rs.getString("ev_type").trim();
            builder.isSingle(!type.isEmpty() && type.charAt(0) == 'S');
            String generate = rs.getString("generate");
            builder.isGenerate(generate != null && !generate.trim().isEmpty() && generate.trim().charAt(0) == 'Y');
            builder.evExtent(getDBChar(rs, "ev_extent"));
            builder.desc(rs.getString("ev_desc"));
            builder.abr(rs.getString("abr"));
            builder.audit(new Audit(rs));

            if (event == null) {
                event = builder.build(evID, sbdb);
                event.status = STORED;
                return event;
            } else { // refresh
                event.name = builder.name;
                event.taxon = builder.taxon;
                event.isSingle = builder.isSingle;
                event.generate = builder.generate;
                event.evExtent = builder.evExtent;
                event.evDesc = builder.evDesc;
                event.abr = builder.abr;
                event.audit = builder.audit;
                event.setChanged();
                return event;
            }
        } finally {
            if (statement == null)
                stmt.close();
        }
    }

    public String statusString() {
        return toString(false, false);
    }

    @Override
    public String toString() {
        return toString(false, false);
    }

    public String toString(boolean abr) {
        return toString(abr, false);
    }

    public String toString(boolean abr, boolean useName) {
        if (abr && this.abr != null) {
            if (useName)
                return name + " " + this.abr;
            else
                return this.abr;
        }
        return name;
    }

    public Color getStatus() {
        if (link != null)
            status = STORED;
        return status;
    }

    Date getUpdated() {
        return new Date(audit.updated.getTime());
    }

    void updateName(String name) throws SQLException, SBPermissionException {
        if (name.equals(this.name))
            return;
        if (!SBRestrictable.canWrite(sbdb))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        SBEvent match = lookup(sbdb, name, 0, null);
        if (match != null && match.evID != evID)
            return;
        Audit temp = new Audit(audit);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET name=" + DBString(name)
                    + "," + temp.sqlUpdate(sbdb, stmt, false) + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.name = name;
        this.audit = temp;
        setChanged();
    }

    private void storeDB() throws SQLException, SBPermissionException {
        if (sbdb == null || !sbdb.isConnected())
            throw new IllegalStateException("Attempt to store SBEvent in unconnected data model");
        else if (evID <= 0)
            throw new IllegalStateException("Attempt to store SBEvent with illegal evID: " + evID);
        else if (!SBRestrictable.canWrite(sbdb))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + sbdb.DBTableName("EVENTDIC") + " (ev_id,";
            if (taxon != null)
                sql += "spec_id,";
            sql += "name,ev_type,generate,ev_extent,ev_desc,abr," + Audit.sqlFieldString()
                    + ") VALUES (" + evID + ",";
            if (taxon != null)
                sql += taxon.getSpecID() + ",";
            sql += DBString(name.trim()) + "," + (isSingle ? "'S'" : "'R'") + "," + (generate ? "'Y'" : "'N'")
                    + "," + DBChar(evExtent) + "," + DBString(evDesc) + "," + (abr != null ? DBString(abr) : "NULL")
                    + "," + audit.sqlInsert(sbdb, stmt);

            sql += ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        status = STORED;
    }

    static SBEvent lookup(SBdb sbdb, String name, int specID, Boolean generate) throws SQLException {
        if ((name != null && !name.isEmpty()) || specID > 0) {
            String sql = "SELECT ev_id,name,spec_id,ev_type,generate,ev_extent,ev_desc,abr," + Audit.sqlFieldString()
                    + " FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ";
            if (name != null && !name.isEmpty()) {
                sql += "(name=" + DBString(name.trim()) + " OR ucase(name)="
                        + DBString(name.trim().toUpperCase().replace(Character.toUpperCase('µ'), 'µ')) + ")";
                if (specID > 0)
                    sql += " AND ";
            }
            if (specID > 0) {
                sql += " spec_id=" + specID;
            }
            if (generate != null) {
                sql += " AND generate=" + (generate ? "'Y'" : "'N'");
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (!rs.next())
                    return null;
                Builder builder = new Builder();
                int ID = rs.getInt("ev_id");
                builder.name(rs.getString("name"));
                int speciesID = rs.getInt("spec_id");
                if (speciesID > 0) {
                    builder.taxon(sbdb.getTaxon(speciesID));
                }
                String type = rs.getString("ev_type").trim();
                builder.isSingle(!type.isEmpty() && type.charAt(0) == 'S');
                String gen = rs.getString("generate");
                builder.isGenerate(gen != null && !gen.trim().isEmpty() && gen.trim().charAt(0) == 'Y');
                builder.evExtent(getDBChar(rs, "ev_extent"));
                builder.desc(rs.getString("ev_desc"));
                builder.abr(rs.getString("abr"));
                builder.audit(new Audit(rs));
                SBEvent event = builder.build(ID, sbdb);
                event.status = STORED;
                return event;
            }
        } else {
            throw new IllegalArgumentException("Attempt to lookup event with no name or specID");
        }
    }

    public int getSingleUpdates(boolean changeToSingle) throws SQLException {
        int count = 0;
        if (!isSingle && changeToSingle) {
            String sql = "SELECT count(ev_id) as nOcc FROM " + sbdb.DBTableName("EVENTS")
                    + " WHERE ev_id=" + evID + " AND ev_type='L'";
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next())
                    count = rs.getInt("nOcc");
            }
        }
        return count;
    }

    public void updateSingle(boolean changeToSingle) throws SQLException {
        if ((isSingle && changeToSingle) || (!isSingle && !changeToSingle))
            return;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql;
            if (changeToSingle) { // delete base occurrences in EVENTS
                sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + " WHERE ev_id=" + evID + " AND ev_type='L'";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            sql = "UPDATE " + sbdb.DBTableName("EVENTS") + " SET ev_type='" + (changeToSingle ? " " : "F")
                    + "'," + audit.sqlUpdate(sbdb, stmt, false) + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET ev_type='" + (changeToSingle ? "S" : "R")
                    + "'," + audit.sqlUpdate(sbdb, stmt, false) + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "UPDATE " + sbdb.DBTableName("CMPSTDEV") + " SET ev_type='" + (changeToSingle ? " " : "F")
                    + "'," + audit.sqlUpdate(sbdb, stmt, false) + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        isSingle = changeToSingle;
        sbdb.getDatabase().commit();
        setChanged();
    }

    void checkGenerateUnique(Taxon taxon) throws GenerateUniqueException, SQLException {
        if (taxon == null)
            return;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT name FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id <> " + evID
                + " AND spec_id=" + taxon.getSpecID() + " AND generate='Y'";
        String existingName = null;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next())
                existingName = rs.getString("name").trim();
        } finally {
            stmt.close();
        }
        if (existingName != null)
            throw new GenerateUniqueException("Cannot set 'generate' attribute, currently set for event: "
                    + existingName);
    }

    void delete() throws SQLException, SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("EVLOAD") + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("EVENTS") + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            sql = "DELETE FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID;
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        setChanged();
    }

    @Override
    public int compareTo(Object rhsObj) {
        SBEvent rhs = (SBEvent) rhsObj;
        String s1 = this.name;
        String s2 = rhs.name;
        if (taxon != null)
            s1 = taxon.toString(false, false);
        if (rhs.taxon != null)
            s2 = rhs.taxon.toString(false, false);
        return s1.compareTo(s2);
    }

    public int getEvID() {
        return evID;
    }

    public Audit getAudit() {
        return new Audit(audit);
    }

    public int getSpecID() {
        if (taxon != null)
            return taxon.getSpecID();
        else
            return 0;
    }

    public String getName() {
        return name;
    }

    public String getDictionaryName() {
        if (taxon != null && taxon.toString().equals(name))
            return "";
        return name;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public boolean isGenerate() {
        return generate;
    }

    public int getCreator() {
        return audit.creator;
    }

    public String getEvDesc() {
        return evDesc;
    }

    public String getAbr() {
        return abr;
    }

    public Taxon getTaxon() {
        return taxon;
    }

    public String getCatMnem() {
        if (taxon == null)
            return null;
        else
            return taxon.getCatMnem();
    }

    public int getNoccs(boolean refresh) throws SQLException {
        if (nOccs < 0 || refresh) {
            nOccs = 0;
            Statement stmt = sbdb.getDatabase().createStatement();
            String sql = "SELECT count(samp_id) AS nOccs FROM " + sbdb.DBTableName("EVENTS") + " WHERE ev_id=" + evID;
            try {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next())
                    nOccs = rs.getInt("nOccs");
            } finally {
                stmt.close();
            }
        }
        return nOccs;
    }

    public int getNcmpStdOccs() throws SQLException {
        int n = 0;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(std_id) AS nOccs FROM " + sbdb.DBTableName("CMPSTDEV") + " WHERE ev_id=" + evID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next())
                n = rs.getInt("nOccs");
        } finally {
            stmt.close();
        }
        return n;
    }

    public int getNcorrOccs() throws SQLException {
        int n = 0;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + evID;
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next())
                n = rs.getInt("nOccs");
        } finally {
            stmt.close();
        }
        return n;
    }

    /**
     * Holds one well occurrence of this event, as returned by getWellOccs.
     */
    public class WellEventQueryResult {
        public final int wellID;
        public final int interpID;
        public String wellName;
        public String interpName;
        public final Sample sample;
        public final EventType type;

        WellEventQueryResult(int wellID, int interpID, char type, String wellName,
                             String interpName, Sample sample) {
            this.wellID = wellID;
            this.interpID = interpID;
            this.type = EventType.getType("" + type);
            this.wellName = wellName;
            this.interpName = interpName;
            this.sample = sample;
        }
    }


    /**
     * Loads the well occurrences of this event.
     *
     * @return holds basic data of wells, interpretations, and samples, for displaying, sorting, resolving etc.
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public List<WellEventQueryResult> getWellOccs() throws SQLException, SBException {
        List<WellEventQueryResult> results = new LinkedList<>();
        String sql = "SELECT e.well_id,e.interp_id,i.descrip,e.samp_id,e.ev_type,w.well_name,w.units,w.type FROM ";
        sql += sbdb.DBTableName("EVENTS") + " e," + sbdb.DBTableName("INTERP") + " i," + sbdb.DBTableName("WELLS")
                + " w," + sbdb.DBTableName("WELL_IDENT") + " wi";
        sql += " WHERE e.ev_id=" + evID
                + " AND e.interp_id=i.interp_id AND e.well_id=wi.well_id AND wi.well_code=w.well_code";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int interpID = rs.getInt("interp_id");
                String interpName = rs.getString("descrip");
                int sampID = rs.getInt("samp_id");
                char eventOccType = getDBChar(rs, "ev_type");
                String wellName = rs.getString("well_name");
                char units = getDBChar(rs, "units");
                char sectionType = getDBChar(rs, "type");
                Sample sample = Sample.load(sbdb, wellID, sampID, WellHeader.SectionType.getSectionType(sectionType), null);
                sample.displayUnits = units;
                WellEventQueryResult result = new WellEventQueryResult(wellID, interpID, eventOccType, wellName,
                        interpName, sample);
                results.add(result);
            }
        }
        return results;
    }

    public class CmpstdEventQueryResult {
        public String stdName;
        public EventType type;
        public double csu;
        public int stdID;

        CmpstdEventQueryResult(int stdID, EventType type, double csu, String name) {
            this.stdID = stdID;
            this.type = type;
            this.csu = csu;
            this.stdName = name;
        }
    }

    /**
     * Loads the composite standard occurrences of this event.
     *
     * @return holds basic data of the composite standards
     * @throws java.sql.SQLException
     */
    public List<CmpstdEventQueryResult> getCmpstdOccs() throws SQLException {
        List<CmpstdEventQueryResult> results = new LinkedList<>();
        String sql = "SELECT c.std_id, c.ev_type, c.csu, s.name FROM ";
        sql += sbdb.DBTableName("CMPSTDEV") + " c," + sbdb.DBTableName("CMPSTD") + " s";
        sql += " WHERE ev_id=" + evID + " AND c.std_id=s.std_id";

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int stdID = rs.getInt("std_id");
                EventType evType = EventType.getType(rs.getString("ev_type"));
                double csu = rs.getDouble("csu");
                String csname = rs.getString("name");
                CmpstdEventQueryResult result = new CmpstdEventQueryResult(stdID, evType, csu, csname);
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public SBEvent getLink() {
        return link;
    }

    public void setLink(SBEvent link) {
        this.link = link;
    }

    public void findLink(SBdb db) throws SQLException {
        if (sbdb.isConnected())
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert !(sbdb == db);
        link = db.getSBEvent(name, isSingle);
        if (link != null)
            this.status = STORED;
    }

    // try to match any event type in target
    // returns true if we changed from single to paired or vice versa
    public boolean findLinkAnyType(SBdb db) throws SQLException, SBException {
        if (sbdb.isConnected())
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert !(sbdb == db);
        if (link != null)
            return false;
        link = db.getSBEvent(name);
        if (link != null) {
            status = STORED;
            this.status = STORED;
            boolean switchedType = false;
            if (link.isSingle != isSingle) {
                isSingle = link.isSingle;
                switchedType = true;
            }
            return switchedType;
        }
        return false;
    }

    public void findLink(SBdb db, int evID) throws SQLException {
        if (sbdb.isConnected())
            throw new IllegalStateException("Attempt to match database SBEvent");
        assert !(sbdb == db);
        link = db.getSBEvent(evID);
        if (link != null)
            this.status = STORED;
    }

    void update(Builder builder) throws SQLException, GenerateUniqueException, SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        Audit temp = new Audit(builder.audit);

        GenerateUniqueException ex = null;

        if (sbdb.isConnected()) {
            builder.validate(evID, sbdb);

            if (builder.generate && !generate) {
                try {
                    checkGenerateUnique(builder.taxon);
                } catch (GenerateUniqueException e) {
                    builder.isGenerate(false);
                    ex = e;
                }
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET spec_id=" + (builder.getTaxon() == null ? "NULL" : builder.getTaxon().getSpecID())
                        + ",name=" + DBString(builder.name) + ",abr=" + DBString(builder.abr)
                        + ",ev_type=" + (builder.isSingle() ? "'S'" : "'R'") + ",generate=" + (builder.isGenerate() ? "'Y'" : "'N'")
                        + ",ev_extent=" + DBChar(builder.getExtent()) + ",ev_desc=" + DBString(builder.getDesc())
                        + "," + temp.sqlUpdate(sbdb, stmt, false);
                sql += " WHERE ev_id=" + evID;

                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        name = builder.name;
        taxon = builder.taxon;
        isSingle = builder.isSingle;
        generate = builder.generate;
        evExtent = builder.evExtent;
        evDesc = builder.evDesc;
        abr = builder.abr;
        audit = temp;
        status = STORED;

        if (ex != null)
            throw ex;
    }

    //  Update generate attribute
    //  check for uniqueness
    public void setGenerate(boolean newGenerate) throws GenerateUniqueException, SQLException {
        if (generate == newGenerate) {
            return;
        }
        if (newGenerate)
            checkGenerateUnique(taxon);

        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("EVENTDIC") + " SET generate=" + (newGenerate ? "'Y'" : "'N'")
                + "," + audit.sqlUpdate(sbdb, stmt, false);
        sql += " WHERE ev_id=" + evID;
        try {
            stmt.executeUpdate(sbdb.modQuery(sql));
        } finally {
            stmt.close();
        }
        generate = newGenerate;
    }

    public static List<SBEvent> search(SBdb sbdb, String name) throws SQLException, SBException {
        name = name.toUpperCase().replace(Character.toUpperCase('µ'), 'µ');
        // escape quotes for the SQL literal
        name = name.replace("'", "''");
        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC")
                + " WHERE ";
        if (name.indexOf('%') >= 0) {
            name = name.replace("[", "[[]");
            sql += "ucase(name) like '" + name + "'";
        } else
            sql += "ucase(name)='" + name + "'";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            List<SBEvent> resultList = new LinkedList<>();
            while (rs.next()) {
                SBEvent event = sbdb.getSBEvent(rs.getInt("ev_id"));
                resultList.add(event);
            }
            return resultList;
        }
    }

    public static List<SBEvent> search(SBdb sbdb, int[] specIDs) throws SQLException, SBException {

        String sql = "SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") + " WHERE spec_id=";

        for (int i = 0; i < specIDs.length; i++) {
            if (i > 0)
                sql += " OR spec_id=";
            sql += specIDs[i];
        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            List<SBEvent> resultList = new LinkedList<>();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                SBEvent event = sbdb.getSBEvent(rs.getInt("ev_id"));
                resultList.add(event);
            }
            return resultList;
        }
    }

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set analyst on connected database for dictionary event: " + this);
        audit.setAnalyst(analyst.getUsrID());
    }

    void setAbr(String abr) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set abr on connected database for dictionary event: " + this);
        if (this.abr == null)
            this.abr = abr;
    }

    void setEvDesc(String desc) throws SQLException, SBException {
        if (sbdb != null && sbdb.isConnected())
            throw new SBException("Attempt to set description on connected database for dictionary event: " + this);
        if (evDesc == null || evDesc.isEmpty() || !evDesc.contains(desc))
            evDesc = desc;
    }

    private SBEvent(Builder builder, int evID, SBdb sbdb) {
        this.sbdb = sbdb;
        this.evID = evID;
        this.name = builder.name;
        this.isSingle = builder.isSingle;
        this.generate = builder.generate;
        this.evDesc = builder.evDesc;
        this.evExtent = builder.evExtent;
        this.taxon = builder.taxon;
        this.abr = builder.abr;
        this.audit = builder.audit;
        this.status = NOTSTORED;
    }

    public static int autoMerge(SBdb db) throws SQLException, IOException {
        int nEvents = 0;
        String sql;
        int nRows;
        String fileName = "StrataBugs Event Merge Log.txt";
        File file = new File(fileName);
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            System.out.println("Opened output file: " + file.getPath());
            out.write("\nStrataBugs event merge log: " + new Date() + "\n");
            Statement stmt = db.getDatabase().createStatement();
            Statement stmt2 = db.getDatabase().createStatement();
            // only consider events created from well data
            sql = "SELECT ev_id, spec_id, name FROM " + db.DBTableName("EVENTDIC")
                    + " WHERE ev_desc='Generated from well data' AND generate='N'";
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int evID = rs.getInt("ev_id");
                int specID = rs.getInt("spec_id");
                String name = rs.getString("name");
                out.write("\nProcessing event: " + evID + " : " + name);
                //  check for well events
                sql = "SELECT count(*) AS nEvents FROM " + db
                        .DBTableName("EVENTS") + " WHERE ev_id=" + evID;
                ResultSet rs2 = stmt2.executeQuery(sql);
                int nWellEvents = 0;
                if (rs2.next())
                    nWellEvents = rs2.getInt("nEvents");
                rs2.close();
                //  and for composite standard events
                sql = "SELECT count(*) AS nEvents FROM " + db
                        .DBTableName("CMPSTDEV") + " WHERE ev_id=" + evID;
                rs2 = stmt2.executeQuery(sql);
                int nCmpStdEv = 0;
                if (rs2.next())
                    nCmpStdEv = rs2.getInt("nEvents");
                rs2.close();
                out.write("\nEvent occurs: " + nWellEvents + " in wells and " + nCmpStdEv + " in Composite Standards");
                if (nWellEvents + nCmpStdEv > 0) {
                    //  check whether there is a target
                    //  select the event with matching name and taxon
                    //  that is set to generate
                    sql = "SELECT ev_id FROM " + db.DBTableName("EVENTDIC") + " WHERE name=" + DBString(name)
                            + " AND spec_id=" + specID + " AND generate='Y'";
                    rs2 = stmt2.executeQuery(sql);
                    int targetID = 0;
                    if (rs2.next())
                        targetID = rs2.getInt("ev_id");
                    rs2.close();
                    if (targetID == 0) {
                        //  no target so can't do well event or composite standard events
                        out.write("\nNo target event found ******");
                        continue;
                    } else {
                        out.write("\nTarget event found is: " + targetID);
                        if (nWellEvents > 0) {
                            //  move all the well events to the target event
                            sql = "UPDATE " + db.DBTableName("EVENTS") + " SET ev_id="
                                    + targetID + " WHERE ev_id=" + evID;
                            try {
                                nRows = stmt2.executeUpdate(sql);
                                out.write("\nNumber of well events updated " + nRows);
                            } catch (SQLException sqlex) {
                                out.write("\nCan't update well events due to: " + sqlex.toString());
                                continue;
                            }
                        }
                        if (nCmpStdEv > 0) {
                            //  and all the composite standards events
                            sql = "UPDATE " + db.DBTableName("CMPSTDEV") + " SET ev_id="
                                    + targetID + " WHERE ev_id=" + evID;
                            try {
                                nRows = stmt2.executeUpdate(sql);
                                out.write("\nNumber of composite standard events updated " + nRows);
                            } catch (SQLException sqlex) {
                                out.write("\nCan't update composite standard events due to: " + sqlex.toString());
                                continue;
                            }
                        }
                    }
                }
                //  delete the event
                sql = "DELETE FROM " + db.DBTableName("EVENTDIC") + " WHERE ev_id=" + evID;
                nRows = stmt2.executeUpdate(sql);
                if (nRows > 0) {
                    out.write("\n..Deleted.");
                    nEvents++;
                }
            }
        }
        return nEvents;
    }

    void storeMatch(SBdb db, String sourceID) throws SQLException {
        assert this.sbdb.isConnected() == false && db.isConnected() == true;
        // escape quotes for the SQL literal
        String sourceLiteral = sourceID == null ? null : sourceID.replace("'", "''");
        try (Statement stmt = db.getDatabase().createStatement()) {
            String sql = "DELETE FROM " + db.DBTableName("EVLOAD") + " WHERE source_id='" + sourceLiteral
                    + "' AND ucase(txt)=" + DBString(name.toUpperCase().replace(Character.toUpperCase('µ'), 'µ'));
            int nRows = stmt.executeUpdate(db.modQuery(sql));
            if (nRows == 0) {
                // try strict case
                sql = "DELETE FROM " + db.DBTableName("EVLOAD") + " WHERE source_id='" + sourceLiteral
                        + "' AND txt=" + DBString(name);
                stmt.executeUpdate(db.modQuery(sql));
            }
            if (link != null && !name.equals(link.getName())) {
                sql = "INSERT INTO " + db.DBTableName("EVLOAD") + " (source_id,ev_id,txt) "
                        + "VALUES('" + sourceLiteral + "'," + link.getEvID() + "," + DBString(name) + ")";
                stmt.executeUpdate(db.modQuery(sql));
            }
        }
    }
}
