/*
 * Represents one unit of a scheme with a polarity and upper and lower ages, kept as a row of the
 * CHRON table and also readable from and writable to XML. The static loaders fill a caller's list
 * from the database. refresh keeps such a list in step with the rows of one scheme by comparing
 * update timestamps. The nested Builder collects edited values and either updates the unit it was
 * made from or allocates a new ID and inserts a row. Each database action ends by setting the
 * inherited status to STORED or NOTSTORED, so status shows whether the object matches a row.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.exception.StackError;
import util.status.MergeStatus;
import util.status.SbugsStatus;

public class Chron extends IGDUnitBase {
    /**
     * Each value pairs a display name, the single character stored in the polarity column and the
     * colour used for drawing.
     */
    public enum Polarity {
        NORMAL("Normal",'N',Color.BLACK),
        REVERSED("Reversed",'R',Color.WHITE),
        UNCERTAIN("Uncertain",'U',Color.LIGHT_GRAY);
        private final String name;
        private final char dbChar;
        private final Color colour;
        Polarity(String name,char dbChar,Color colour){
            this.name = name;
            this.dbChar = dbChar;
            this.colour = colour;
        }
        public char getChar(){return dbChar;}
        public Color getColour(){return colour;}
        @Override
        public String toString(){return name;}
        /**
         * Matches case-sensitively on the stored character, so 'R' gives REVERSED while 'r' or any
         * unlisted character throws IllegalArgumentException.
         */
        static Polarity parse(char c){
            for(Polarity p:Polarity.values()){
                if(p.getChar() == c) return p;
            }
            throw new IllegalArgumentException("Unable to parse Polarity from char: " + c);
        }
    }
    /**
     * Polarity and both ages are assigned directly by the loaders, the XML constructor, update and
     * the Builder constructor, not through setters.
     */
    private Polarity polarity;
    private double u_age;
    private double l_age;
    /**
     * Leaves polarity and ages unset; the loaders in this class fill them from the result set
     * right after construction.
     */
    Chron(SBdb sbdb,int schID,int chronID){
        super(sbdb,schID,chronID);
    }
    public Polarity getPolarity(){return polarity;}
    @Override
    public double getUage(){return u_age;}
    @Override
    public double getLage(){return l_age;}
    @Override
    public String getAbr(){
        return getName();
    }
    @Override
    void writeDEX(FileWriter out, String eol, int igdType) throws IOException {
        //nothing to write
    }
    @Override
    void writeXML(BufferedWriter out, int indent, int igdType, List<IGDUnitBase> units) throws IOException {
        /* Template ...
<Chron>
	<UnitName></UnitName>
	<Type></Type>
	<Youngest></Youngest>
	<Oldest></Oldest>
	<DictionaryID></DictionaryID>
	<Polarity></Polarity>
    <Audit></Audit>
</Chron>
         */
        String ind1 = new String();
        // Pads with spaces up to indent; zero or a negative indent leaves it empty.
        while(ind1.length() < indent){
            ind1 = ind1 + " ";
        }
        out.write(ind1 + "<Chron>\n");
        String ind = ind1 + ind1;
        out.write(ind + "<UnitName>" + SB.getXMLstring(this.getName()) + "</UnitName>\n");
        out.write(ind + "<Type>" + IGDIntervalZone.getDefaultHierName(igdType,this.getHier(),true) + "</Type>\n");
        out.write(ind + "<Youngest>" + this.getUage() + "</Youngest>\n");
        out.write(ind + "<Oldest>" + this.getLage() + "</Oldest>\n");
        out.write(ind + "<DictionaryID>" + this.getUnitID() + "</DictionaryID>\n");
        // Writes the display name, for example "Reversed"; the XML constructor reads back only its
        // first letter, uppercased.
        out.write(ind + "<Polarity>" + polarity.toString() + "</Polarity>\n");
        this.getAudit().writeXML(out,indent+indent);
        out.write(ind1 + "</Chron>\n");
    }
    /*
     * Constructor from XML record.
     */
    Chron(SBdb ws,int schID,Element xml) throws ParseException, SQLException, SBException {
        // DictionaryID is required: if the child is absent, JDOM returns null and Integer.parseInt
        // throws NumberFormatException.
        super(ws,schID,Integer.parseInt(xml.getChildTextNormalize("DictionaryID")));
        //read attributes
        String strg;
        // Every other element is optional; a missing one leaves the field at its default (name
        // unset, ages 0.0, polarity null).
        if((strg=xml.getChildTextNormalize("UnitName"))!=null){
            this.setName(strg);
        }
        if((strg=xml.getChildTextNormalize("Type"))!=null){
            // The hierarchy name is mapped back with the fixed type code 26, not with a
            // caller-supplied type as writeXML uses.
            this.setHier(IGDIntervalZone.getHierNumber(26,strg,true));
        }
        if((strg=xml.getChildTextNormalize("Youngest"))!=null){
            u_age = Double.parseDouble(strg);
        }
        if((strg=xml.getChildTextNormalize("Oldest"))!=null){
            l_age = Double.parseDouble(strg);
        }
        //Audit
        Element el = xml.getChild("Audit");
        if(el != null){
            this.setAudit(new Audit(ws,el));
        }else{
            System.out.println("Warning: no audit info for IGDUnit: " + this);
        }
        if((strg=xml.getChildTextNormalize("Polarity"))!=null){
            // Uppercasing the first character lets "Reversed", "reversed" or "R" all parse as
            // REVERSED; an empty element throws StringIndexOutOfBoundsException.
            polarity = Polarity.parse(strg.toUpperCase().charAt(0));
        }
        // The object was built from XML, so no database row is assumed to exist yet.
        status = NOTSTORED;
    }
    @Override
    public void copyLink() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    @Override
    void delete(Statement statement) throws SQLException {
        // A null statement means this method opens its own and closes it in finally; a caller's
        // statement is left open for reuse.
        Statement stmt;
        if(statement == null){
            stmt = sbdb.getDatabase().createStatement();
        }else{
            stmt = statement;
        }
        String sql = "DELETE FROM " + sbdb.DBTableName("CHRON") + " WHERE chron_id=" + getUnitID();
        try{
            stmt.executeUpdate(sbdb.modQuery(sql));
        }finally{
            if(statement == null) stmt.close();
        }
        // Reached only if the delete did not throw.
        status = NOTSTORED;
    }
    @Override
    void storeDB(int igdType,Statement statement) throws SQLException {
        Statement stmt;
        if(statement == null){
            stmt = sbdb.getDatabase().createStatement();
        }else{
            stmt = statement;
        }
        //store Chron
        String sql = "INSERT INTO " + sbdb.DBTableName("CHRON")
                + " (chron_id,sch_id,hier,name,u_age,l_age,polarity,"
                + Audit.sqlFieldString()+ ") VALUES ("
                + getUnitID()
                + "," + getSchID()
                + "," + getHier()
                + "," + SB.DBString(getName())
                + "," + getUage()
                + "," + getLage()
                + "," + SB.DBChar(polarity.getChar())
                + "," + getAudit().sqlInsert(sbdb,stmt)
                + ")";
        try{
            stmt.executeUpdate(sbdb.modQuery(sql));
        }finally{
            if(statement == null) stmt.close();
        }
        // Set only after executeUpdate returns without an exception.
        status = STORED;
        
    }
    /**
     * Writes the builder's values over this unit's row and requires exactly one affected row,
     * otherwise it prints the SQL and throws SBException. The in-memory fields are copied from the
     * builder only after that check, so a failed update leaves this object as it was.
     */
    private void update(Chron.Builder builder) throws SQLException, SBException {
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE " + sbdb.DBTableName("chron") + " set"
                + " name=" + SB.DBString(builder.getName())
                + ",u_age=" + builder.getUage()
                + ",l_age=" + builder.getLage()
                + ",hier=" + builder.getHier()
                + ",polarity=" + SB.DBChar(builder.polarity.getChar())
                + "," + this.getAudit().sqlUpdate(sbdb,stmt,false)
                + " WHERE chron_id=" + getUnitID();
        try{
            int i = stmt.executeUpdate(sbdb.modQuery(sql));
            if(i!=1){
                System.out.println(sql);
                throw new SBException("Could not update unit: " + toString());
            }
        }finally{
            // This method always opens its own statement, so it always closes it.
            stmt.close();
        }
        setHier(builder.getHier());
        setName(builder.getName());
        u_age = builder.u_age;
        l_age = builder.l_age;
        polarity = builder.polarity;
        this.status = STORED;
    }
    @Override
    public Color getColour(){
        // Hierarchy level 1 is drawn white whatever its polarity; other levels use the polarity
        // colour, so hier 2 NORMAL is black and hier 2 REVERSED is white.
        if(getHier()==1) return Color.WHITE;
        else return polarity.getColour();
    }
    /**
     * Synchronises units with the rows of scheme schID. A listed unit whose row has a newer
     * timestamp is reloaded in place, and a row with no listed unit is loaded and passed to
     * insert. Listed units whose ID has no row are then removed. Returns the last unit reloaded or
     * added, otherwise the first unit removed, or null when nothing changed.
     */
    static Chron refresh(SBdb sbdb,int schID,List<IGDUnitBase> units,Statement stmt) throws SQLException, SBException{
        ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT chron_id,updated FROM "
                + sbdb.DBTableName("CHRON") + " WHERE sch_id=" + schID));
        Chron notifier = null;
        HashSet<Integer> keys = new HashSet<>();
        while(rs.next()){
            int key = rs.getInt("chron_id");
            keys.add(key);
            Date time=rs.getTimestamp("updated");
            boolean found = false;
            for(IGDUnitBase base:units){
                // Entries other than Chron are skipped, with an assertion failure when assertions
                // are enabled.
                if(!(base instanceof Chron)){
                    assert false;
                    continue;
                }
                Chron o = (Chron)base;                
                if(o.getUnitID() != key) continue;
                found = true;
                // A null row timestamp never triggers a reload; a unit with no timestamp of its
                // own is always reloaded. Example: row updated at 10:05 and unit at 10:00 reloads,
                // equal times do not.
                if(time!=null && (o.getUpdated() == null || time.after(o.getUpdated()))){
                    notifier = load(sbdb,key,o);
                }
                break;
            }
            if(!found){
                notifier = load(sbdb,key,null);
                insert(notifier,units);
            }
        }
        // The removal scan runs only when the list holds more entries than there are row IDs.
        if(keys.size() < units.size()){
            Iterator<IGDUnitBase> it = units.iterator();
            while(it.hasNext()){
                IGDUnitBase base = it.next();
                if(!(base instanceof Chron)){
                    assert false;
                    continue;
                }
                Chron o = (Chron)base;
                if(!keys.contains(o.getUnitID())){
                    // Removing through the iterator lets the list shrink during the scan without a
                    // ConcurrentModificationException.
                    it.remove();
                    if(notifier == null) notifier = o;
                }
            }
        }
        return notifier;
    }
    private static Chron load(SBdb sbdb,int unitID,Chron chron) throws SQLException, SBException{
        // Loads a fresh copy by ID. When an existing unit is given, its fields are overwritten
        // from that copy so every reference to it sees the new values; otherwise the fresh copy
        // itself is returned.
        if(chron!=null && chron.getUnitID() != unitID) throw new IllegalArgumentException("Attempt to refresh unit with incorrect ID");
        Chron temp = loadChron(sbdb,unitID);
        if(chron!=null){
            chron.setHier(temp.getHier());
            chron.setName(temp.getName());
            chron.u_age = temp.getUage();
            chron.l_age = temp.getLage();
            chron.setAudit(temp.getAudit());
            chron.status = STORED;
            chron.polarity = temp.polarity;
        }else{
            chron = temp;
        }
        return chron;
    }
    /**
     * Rows come sorted by u_age, then hier, then l_age and are handed to insert in that order. A
     * RuntimeException from one insert is shown and the remaining rows still load.
     */
    static void loadAll(SBdb sbdb,int schID,int igdType,List<IGDUnitBase> list) throws SQLException{
        String sql = "SELECT chron_id,hier,name,u_age,l_age,polarity," 
                + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName("CHRON") + " WHERE sch_id="
                + schID + " ORDER BY u_age,hier,l_age";
        Statement stmt = sbdb.getDatabase().createStatement();
        try{
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()){
                int chronID = rs.getInt("chron_id");
                Chron chron = new Chron(sbdb,schID,chronID);
                chron.setHier(rs.getInt("hier"));
                chron.setName(rs.getString("name"));
                chron.u_age = rs.getDouble("u_age");
                chron.l_age = rs.getDouble("l_age");
                chron.polarity = Polarity.parse(rs.getString("polarity").charAt(0));
                chron.setAudit(new Audit(rs));
                chron.status = STORED;
                try{
                    insert(chron,list);
                }catch(RuntimeException re){
                    StackError.showStackError("",re);
                }
            }
            rs.close();
        }finally{
            stmt.close();
        }
    }
    /**
     * Takes the scheme ID from the row itself; when no row has chronID it throws SBException, and
     * the statement is closed on both paths.
     */
    private static Chron loadChron(SBdb sbdb,int chronID) throws SQLException, SBException{
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT sch_id,hier,name,u_age,l_age,polarity," 
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("CHRON")
                + " WHERE chron_id=" + chronID;
        try{
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if(rs.next()){		
                int schID = rs.getInt("sch_id"); 
                Chron chron = new Chron(sbdb,schID,chronID);
                chron.setHier(rs.getInt("hier"));
                chron.setName(rs.getString("name"));
                chron.u_age = rs.getDouble("u_age");
                chron.l_age = rs.getDouble("l_age");
                chron.polarity = Polarity.parse(rs.getString("polarity").charAt(0));
                chron.setAudit(new Audit(rs));
                chron.status = STORED;
                return chron;
            }
            throw new SBException("No unit found with ID: " + chronID);
        }finally{
            stmt.close();
        }
    }
    @Override
    public Chron getLink(){
        return (Chron)link;
    }
    @Override
    void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits) {
        // A polarity that differs from the linked unit's polarity merges CONFLICT into the current
        // status instead of replacing it.
        if(polarity != getLink().polarity) status = MergeStatus.merge(status, CONFLICT);
    }
    /*
     * Constructor from Builder.
     */
    private Chron(Chron.Builder builder,int schID,int chronID){
        super(builder,schID,chronID);
        polarity = builder.polarity;
        u_age = builder.u_age;
        l_age = builder.l_age;
    }
    /**
     * Starts with NORMAL polarity and both ages at 0.0. original is the unit being edited, kept
     * only when it belongs to the same SBdb; otherwise it is null and store inserts a new unit.
     */
    public static class Builder extends IGDUnitBase.Builder {
        private Polarity polarity = Polarity.NORMAL;
        private double u_age;
        private double l_age;
        private final Chron original;
        public Builder(SBdb sbdb){
            super(sbdb);
            original = null;
        }
        Builder(SBdb sbdb,Chron chron){
            super(sbdb);
            this.original = chron.sbdb == sbdb ? chron : null;
        }
        /**
         * A negative age is silently ignored and the previous value kept, so uAge(-1) after
         * uAge(5) leaves 5.
         */
        public Chron.Builder uAge(double u_age){
            if(u_age >= 0.0){
                this.u_age = u_age;
            }
            return this;
        }
        /**
         * Same rule as uAge: only zero or positive values are accepted.
         */
        public Chron.Builder lAge(double l_age){
            if(l_age >= 0.0){
                this.l_age = l_age;
            }
            return this;
        }
        /**
         * A null polarity is ignored, so the current one, NORMAL by default, stays.
         */
        public Chron.Builder polarity(Polarity polarity){
            if(polarity != null){
                this.polarity = polarity;
            }
            return this;
        }
        @Override
        IGDUnitBase buildThis(int ID,int schID) {
            return new Chron(this,schID,ID);
        }
        @Override
        Chron store(int igdType,int schID) throws SQLException, SBException {
            if(!sbdb.isConnected()) throw new IllegalStateException("Attempt to store Chron in workspace");
            Chron chron;
            if(original!=null){
                super.validateFields(); //throws SBException
                if(!getName().equals(original.getName()) 
                        || Math.abs(u_age-original.getUage())>.001 
                        || Math.abs(l_age-original.getLage())>.001
                        || polarity != original.getPolarity()
                        || getHier() != original.getHier()){
                    original.update(this);
                }
                chron = original;
            }else{
                // Set on the builder before building the new unit.
                this.status = SbugsStatus.NOTSTORED;
                int ID = sbdb.nextControl("CHRON","CHRON_ID");
                chron = (Chron)super.build(ID,schID);
                chron.storeDB(schID,null);
            }
            return chron;
        }
        @Override
        public int getOriginalID() {
            // Returns -1 when the builder is not editing an existing unit.
            if(original!=null) return original.getUnitID();
            return -1;
        }
        @Override
        public Color getColour() {
            // Unlike Chron.getColour, this ignores the hierarchy level, so a level 1 builder shows
            // its polarity colour.
            return polarity.getColour();
        }
        @Override
        public double getUage() {
            return u_age;
        }
        @Override
        public double getLage() {
            return l_age;
        }
        public Polarity getPolarity(){
            return polarity;
        }
    }
}
