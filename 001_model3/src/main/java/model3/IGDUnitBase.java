package model3;

import com.valdetix.model3.user.Userdef;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import util.AgeFormat;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Base for stratigraphic units of a scheme. Natural order and sort entry agree, so sorted unit
 * lists can be searched by either.
 */
public abstract class IGDUnitBase implements SortEntry, IGDUnitClass, SbugsStatus, Comparable,
        SbugsLink {
    
    final SBdb sbdb;

    /** ID of scheme to which this unit belongs */
    private final int schID;
    /** unique ID of this unit in active workspace **/
    private final int unitID;
    private int hier;
    private String name = "";

    private Audit audit = new Audit();
    /**
     * Starts as UNKNOWN; getStatus resolves it lazily from the scheme and unit IDs, and
     * updateStatusLink overwrites it.
     */
    Color status = UNKNOWN;
    IGDUnitBase link = null; //linked unit

    /** Ages are stored as integer multiples of 1/AGE_PRECISION */
    static final double AGE_PRECISION = 1E06;
    
    IGDUnitBase (SBdb sbdb, int schID, int unitID) {
        this.sbdb = sbdb;
        this.schID = schID;
        this.unitID = unitID;
    }

    
    /** Returns ID code for the stratigraphic scheme to which this unit belongs */
    public int getSchID() {
        return schID;
    }

     public int getUnitID() {
        return unitID;
    }


    /** Returns the hierarchical level of this unit within the scheme */
    @Override
    public int getHier() {
        return hier;
    }

    final void setHier(int hier) {
        this.hier = hier;
    }

    @Override
    public String getName() {
        return name;
    }

    final void setName(String name) {
        if (name==null) name = "";
        this.name = name;
    }

    /**
     * @param name
     * @throws SBException if attempt to update name within database connection or with empty name
     */
    public void updateWsName (String name) throws SBException{
        // Names may only be changed on a disconnected workspace copy; a connected database rejects
        // the update.
        if (sbdb.isConnected())
                throw new SBException("Attempt to update unit name outside workspace");
        if (name==null || name.isEmpty())
            throw new SBException("Attempt to update unit:"+getName()+ " with empty string");
        setName(name);
    }

     /**
      * Converts the upper age to whole 1/AGE_PRECISION steps, truncating; 65.5 gives 65500000. A
      * missing age gives 0.
      */
     int getUageInt() {
        if (getUage()==null) return 0;
        return (int) (getUage() * AGE_PRECISION);
    }

     int getLageInt() {
        if (getLage()==null) return 0;
        return (int) (getLage() * AGE_PRECISION);
    }


    @Override
    public String toString(){
        return getName();
    }

    public String toString(boolean useAge){
        return toString(useAge,AgeFormat.MA);
    }
   public String toString(boolean useAge,AgeFormat ageFormat){
        if (useAge && hasAges()) return getName() +" (" + ageFormat.toAgeString(getUage(),2)+ " - " +ageFormat.toAgeString(getLage(),2)+")";
        else return toString();
    }

   public abstract String getAbr();
    
    /** Tag for sorting by upper age, hierarchy, lower age and name; missing ages count as zero */
    @Override
    public String getSortEntry() {
        // Missing ages are treated as 0.0, so unaged units sort ahead of any aged unit at the same
        // hierarchy level.
        return getSortEntry(Optional.ofNullable(getUage()).orElse(0.0),Optional.ofNullable(getLage()).orElse(0.0),hier,name);
    }


    /** Returns object to which this is linked */
    @Override
    public abstract IGDUnitBase getLink();

    /** Returns colour indicating status of this unit */
    public Color getStatus() {
        // Only resolved once, while still UNKNOWN and the scheme ID is non-zero. A zero unit ID
        // means the unit has not been stored yet.
        if (status==UNKNOWN && getSchID()!=0){
            if(getUnitID()!=0) status = STORED;
            else status = NOTSTORED;
        }
        return status;
    }

   public String statusString() {
        return toString();
    }

    /** Returns true if this is functionally same unit as supplied object.
     * Functional equivalence is determined on the basis of sort entry, name and hierarchy level.
     * Does not require that this belongs to same database as supplied object.
     * @throws ClassCastException if argument is not an IGDUnitBase.
     */
     @Override
    public boolean isFuncEquivalent(SortEntry e) {
        //equivalence determined by sort entry, or by hierarchy level and name
        if(this.getSortEntry().compareTo(e.getSortEntry())==0) return true;

        // Only reached when sort entries differ; a SortEntry that is not an IGDUnitBase throws
        // ClassCastException here.
        IGDUnitBase unit = (IGDUnitBase)e;
        return name.toUpperCase().equals(unit.getName().toUpperCase())
                && hier == unit.getHier();
    }

    public Date getCreated() {
        // Returns a copy so callers cannot change the stored audit date.
        return new Date(audit.created.getTime());
    }

    public int getCreator() {
        return audit.creator;
    }

    Date getUpdated() {
        return new Date(audit.updated.getTime());
    }


    void setAudit (Audit audit){
        this.audit = audit;
    }

    /** Returns audit information on this unit. */
    final Audit getAudit() {
        return audit;
    }

    /**
     * Links this to supplied unit and updates status on basis of supplied
     * scheme units.
     */
    public void setLink(IGDUnitBase linkUnit,List<IGDUnitBase> schemeUnits){
        link = linkUnit;
        //update status
        updateStatusLink(schemeUnits);
    }

    /**
     * Returns sort entry for IGD Units.
     */
   static String getSortEntry(double u_age, double l_age,  int hier, String name) {
        // Entry is "uAge-hier-lAge-NAME". Example: ages 1.5 and 2.0, hier 3, name "Foo" give
        // "0001500000-3-0002000000-FOO". Upper age sorts first, and the name compares without
        // regard to case.
        String uAge = roundAndPadAge(u_age);
        String lAge = roundAndPadAge(l_age);

        String entry = uAge + "-" + hier + "-" + lAge + "-" + name.toUpperCase();

        return entry;
    }
    
    
     /** Rounds age to an integer number of 1/AGE_PRECISION units and left-pads it with zeros to ten digits. */
     static String roundAndPadAge(double age){
        
        // Rounds rather than truncates, unlike getUageInt, so the two can differ by one step.
        long ageInt = Math.round(age * AGE_PRECISION);
        
        String ageString = ""+ageInt;
       
        
        while (ageString.length() < 10) ageString = "0"+ageString; //force lexical sort by age
        
        return ageString;
    }
   
    
    
    /**
     * Required for binary search algorithms on DB lists of units (which are put in order of sortEntrys)
     */
    @Override
    public int compareTo(Object o) {

        if(o instanceof IGDUnitBase) {
            IGDUnitBase comp = (IGDUnitBase)o;
            return getSortEntry().compareTo(comp.getSortEntry());
        }

        // Any non-unit object sorts before this one, whatever its type.
        return  -1;

    }

    /** Inserts supplied unit into supplied list of units at position according to sort entry. */
     static synchronized void insert(IGDUnitBase unit, List<IGDUnitBase> units){

        boolean inserted = false;
        
        int i = 0;
        for (IGDUnitBase u:units){
            // Inserts ahead of the first strictly greater entry, so equal entries keep insertion
            // order. This assumes the list is already sorted by sort entry. It takes linear time
            // and is synchronized on the class, not on the list.
            if (u.getSortEntry().compareTo(unit.getSortEntry())>0){
                units.add(i, unit);
                inserted = true;
                break;
            }
            i++;
        }
        if (!inserted) units.add(unit);
    }

    /** Deletes this from database using specified database statement.
     * Does not close statement.
     */
    abstract void delete(Statement stmt) throws SQLException;

    /** Stores this unit in database with supplied scheme ID using supplied statement.
     * Does not close statement.     */
    abstract void storeDB(int schID, Statement stmt) throws SQLException;

    /** Returns colour of this unit */
    @Override
    public abstract Color getColour();

    abstract void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits);

    /** Copies attributes from linked unit to this unit. */
    public abstract void copyLink();

    /** Updates status by comparing name and ages with linked unit */
    void updateStatusLink(List<IGDUnitBase> schemeUnits) {
        // Without a link the unit is NOTSTORED. With a link, status starts as STORED and is merged
        // with CONFLICT or PARTSTORED when there are mismatches.
        if(link!=null){
            status = STORED;
            //check if names match
            if(!getName().toUpperCase().equals(link.getName().toUpperCase()))
                status = MergeStatus.merge(status, CONFLICT);
            else if(hasAges() && link.hasAges()){
                //check if ages match
                if(Math.abs(getUage() - (link.getUage()))> 0.001)
                    if(getUage() > 0.001) status = MergeStatus.merge(status, CONFLICT);
                    else status = MergeStatus.merge(status, PARTSTORED);
                else if(Math.abs(getLage() - (link.getLage())) >0.001)
                    if(getLage() > 0.001) status = MergeStatus.merge(status, CONFLICT);
                    else status = MergeStatus.merge(status, PARTSTORED);
            }
            else if((hasAges() && !link.hasAges()) || (!hasAges() && link.hasAges()))
                status = MergeStatus.merge(status, CONFLICT);
            else{
                // Subclass checks run only when names match and neither unit has ages.
                updateStatusLinkSubclass(schemeUnits);
            }
        }
        else status = NOTSTORED;
    }

    /** Sets analyst for this unit:
     * analyst ID is recorded in audit.
     */
    void setAnalyst(Userdef analyst) throws SQLException, SBException{
        // Analyst may only be set while disconnected. analyst must not be null.
        if(sbdb!=null && sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for scheme unit: " +this);
        audit.setAnalyst(analyst.getUsrID());
    }

    /**
     * -1 marks the count as not yet fetched; the getters then query on first use.
     */
    private int nOccs = -1;
    private int nCorrOccs = -1;


    /**
     * Gets number of occurrences: number of associated picks
     * @param refresh Whether to refresh internally cached values
     * @return number of occurrences
     * @throws SQLException
     */
    public int getNoccs(boolean refresh) throws SQLException {
        if(nOccs<0 || refresh) {
            // Reset before querying, so a disconnected database yields a cached 0 until refresh is
            // requested.
            nOccs = 0;
            if (sbdb!=null && sbdb.isConnected()) {
                try (final Statement stmt = sbdb.getDatabase().createStatement()) {
                    //query for number of occurrences
                    String sql = "SELECT count(top_id) AS nOccs FROM " + sbdb.DBTableName(this instanceof LithostratUnit? "IGD_LSTRAT" : "IGD") +
                                " WHERE sch_id=" + schID + " AND (upp_zone=" + getUnitID() +
                                       " OR low_zone=" + getUnitID() + ")";
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    if (rs.next())
                        nOccs = rs.getInt("nOccs");
                }
            }
        }
        return nOccs;
    }

    
      /**
     * Gets number of correlation lines associated with current unit from CHTLN_UNIT
     * @param refresh Whether to refresh internally cached values
     * @return number of correlation lines
     * @throws SQLException
     */
    public int getNCorrLines(boolean refresh) throws SQLException {
        if(nCorrOccs<0 || refresh) {
            nCorrOccs = 0;
            if (sbdb!=null && sbdb.isConnected()) {
                try (final Statement stmt = sbdb.getDatabase().createStatement()) {
                     // Unlike getNoccs, this filters by unit ID only, not by scheme ID.
                     String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM " + sbdb.DBTableName("CHTLN_UNIT") +
                                  " WHERE igd_id=" + getUnitID();
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    if (rs.next())
                        nCorrOccs = rs.getInt("nOccs");
                }
            }
        }
        return nCorrOccs;
    }
    /**
     * Gets names and codes of wells in which this unit occurs
     * @return list of "well_name(well_code)" entries
     * @throws SQLException
     * @throws SBException if database is not connected
     */
    public List<String> getOccs() throws SQLException, SBException{
        // Throws when disconnected, instead of returning an empty list like the count getters.
        if(sbdb!=null && sbdb.isConnected()){
            //query for wells with occurrences of this unit
            String sql =  "SELECT DISTINCT w.well_id,w.well_name,w.well_code FROM " +
                                                sbdb.DBTableName(this instanceof LithostratUnit? "IGD_LSTRAT" : "IGD") +
                                                " i," + sbdb.DBTableName("WELLS") + " w" +
                                                " WHERE (i.upp_zone="+getUnitID()+" OR i.low_zone="+getUnitID()+")" +
                                                " AND i.well_id=w.well_id" +
                                                " ORDER BY well_name";
                
            try (final Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

                List<String> occs = new ArrayList<>();

                while(rs.next()){
                    rs.getInt("well_id");

                    occs.add(rs.getString("well_name") + "(" + rs.getString("well_code")+")");
                }

                return occs;
            }

        }
        else throw new SBException("Attempt to get occurrences when connection is: " +sbdb);
    }

    public void setNoccs(int i){
        nOccs = i;
    }
    

    abstract void writeXML(BufferedWriter bw, int indent, int igdType, List<IGDUnitBase> units) throws IOException;

    abstract void writeDEX(FileWriter fw, String action, int expLevel) throws IOException;

    IGDUnitBase(Builder builder, int schID, int ID) {
        sbdb = builder.sbdb;
        unitID = ID;
        this.schID = schID;
        hier = builder.hier;
        name = builder.name;
        audit = builder.audit;
        status = builder.status;
    }

    /** public static abstract Builder for IGDUnit classes*/
    public static abstract class Builder implements IGDUnitClass{

        final SBdb sbdb;

        private int hier;
        private String name = "";

        private Audit audit = new Audit();
        Color status = SbugsStatus.UNKNOWN;

        private int nOccs;

        Builder(SBdb sbdb) {
            if(sbdb==null)throw new IllegalArgumentException("Illegal argument to IGDUnit.Builder: sbdb must not be null");
            this.sbdb = sbdb;
        }

        public Builder hier(int hier){
            // Non-positive levels are ignored and the previous value kept; validateFields then
            // rejects a level below 1.
            if(hier>0) this.hier = hier;
            return this;
        }

        public Builder name(String name){
            if(name!=null){
                // Cut to 80 characters before trimming and collapsing whitespace, so the final
                // name may be shorter than 80.
                if(name.length()>80) name = name.substring(0,80);
                //allow whitespace in name, but only allow single spaces
                this.name = name.trim().replaceAll("\\s+", " ");
            }else this.name="";

            return this;
        }

        public Builder audit(Audit audit){
            if(audit!=null) this.audit = audit;

            return this;
        }

        Builder status(Color status){
            if(status!=null) this.status = status;

            return this;
        }

        /**
         * Validates things which are required to properly construct IGDUnit. Sub-classes can override to do further checks,
         * but should always call superclass method, which throws IllegalStateException with appropriate message if validation
         * did not succeed */
        void validateFields(){

            if(name.isEmpty()) throw new IllegalStateException("Attempt to build IGD Unit with empty name");

            if (hier<1) throw new IllegalStateException("Attempt to build IGD Unit '"  + name+"' with illegal hierarchy: "+hier);
            if(hasAges()){
                // Upper age must not exceed lower age, meaning the top of a unit is the younger
                // end.
                if (getUage()>getLage()) throw new IllegalStateException("Attempt to build IGD Unit '"  + name+"' with upper age greater than lower age");
            }


        }

        public abstract int getOriginalID();
        
        /**
         * Builds specific subclass of IGDUnitBase fromm data of this builder.
         * Validates fields of builder before building instance of subclass.
         * Do not access any further from database.
         * @param ID IGD ID for specific subclass. Must be strictly positive.
         * @param schID ID of scheme to which unit belongs.
         * @return
         */
        IGDUnitBase build(int ID, int schID){
            // Both IDs must be positive, so built units never take the NOTSTORED path in
            // getStatus.
            if (ID <= 0) throw new IllegalArgumentException("Cannot build IGDUnit with ID " + ID);

            if (schID <= 0) throw new IllegalArgumentException("Cannot build IGDUnit with schID " + schID);

            try{
                validateFields();
            }catch(IllegalStateException e){
                // Rethrown with the scheme ID added so the message identifies the scheme.
                throw new IllegalStateException(e.getMessage()+ " (scheme ID: " + schID+")");
            }

            if(status == SbugsStatus.UNKNOWN) System.out.println("WARNING: building IGDUnit with unknown status...");

            return buildThis(ID, schID);
        }

        /**
         * Internally called by build(...) once fields are validated. Must be implemented by concrete IGDUnit
         * classes to construct from fields of Builder instance.
         * @param ID
         * @param schID
         * @return
         */
        abstract IGDUnitBase buildThis(int ID, int schID);

        /**
         * Stores IGDUnit of the corresponding type to database.
         * @param igdID
         * @param schID
         * @return
         * @throws java.sql.SQLException
         * @throws util.SBException
         */
        abstract IGDUnitBase store(int igdID, int schID) throws SQLException, SBException;

        /**
         * Create a new instance of the corresponding builder using supplied IGDUnitBase object and
         * connected SBdb instance. Populates all attributes with same as those of object.
         * Sets status to STORED. Copies audit from object, but populates audit with appropriate
         * user/country/unit IDs to the specified model.
         * @param base
         * @param sbdb
         * @return
         */
        public static Builder copyOf(IGDUnitBase base, SBdb sbdb) throws SQLException, SBException{
            Builder builder;
            if(base instanceof IGDUnit){
                IGDUnit unit = (IGDUnit)base;
                IGDUnit.Builder b = new IGDUnit.Builder(sbdb,unit);

                b.age(true, new IGDAge(unit.getUigdAge()));
                b.age(false, new IGDAge(unit.getLigdAge()));

                b.abr((unit.getAbr())).colour(unit.getColour());
                b.comments(unit.getComments());
                builder = b;
            } else if(base instanceof Chron){
                Chron chron = (Chron)base;
                builder = new Chron.Builder(sbdb, chron).polarity(chron.getPolarity()).uAge(chron.getUage()).lAge(chron.getLage());
            } else if(base instanceof LithostratUnit){
                LithostratUnit lu = (LithostratUnit)base;
                LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb, lu);

                b.age(lu.getAges()).x(lu.getXs()).colour(lu.getColour()).abr(lu.getAbr())
                        .lithology(lu.getLithology()).bnd(true, lu.getUBnd().getBndInt()).bnd(false, lu.getLBnd().getBndInt())
                        .WBnd(lu.getWBnd()).EBnd(lu.getEBnd());
                builder = b;
            } else throw new IllegalArgumentException("Can't copy IGDUnitBase: " + base);

            // Common fields are set after the subclass-specific ones. The audit is copied, not
            // shared.
            builder.hier(base.getHier()).name(base.getName()).audit(new Audit(base.getAudit()));
            builder.status = SbugsStatus.STORED;

            // When copying from a disconnected workspace into a connected database, the audit is
            // rebuilt against the target database in place of the plain copy.
            if(builder.sbdb!=base.sbdb && !base.sbdb.isConnected() && builder.sbdb.isConnected())
                builder.audit(new Audit(builder.sbdb,base.sbdb,base.getAudit()));

            return builder;
        }

        @Override
        public abstract Color getColour();

         @Override
        public String getSortEntry() {
            return IGDUnitBase.getSortEntry( Optional.ofNullable(getUage()).orElse(0.0),Optional.ofNullable(getLage()).orElse(0.0),hier,name);
        }

        public void setNOccs(int nOccs){
            this.nOccs = nOccs;
        };



        @Override
        public int getHier() {
            return hier;
        }

        @Override
        public String getName() {
            return name;
        }

        SBdb getModel(){
            return sbdb;
        }

        Audit getAudit(){
            return audit;
        }

        public Date getModified() {
            return audit.modified;
        }

        public String getModifier() {
            try{
                // Zero or negative modifier IDs mean no modifier and give an empty string. Lookup
                // failures are printed and also give an empty string.
                return audit.modifier<=0? "" : sbdb.getUser(audit.modifier).getAbr();
            }catch(SQLException e){
                e.printStackTrace();

                return "";
            }

        }

        @Override
        public String toString(){
            return name;
        }

        
        public int getNOccs() {
            return nOccs;
        }


    }

}
