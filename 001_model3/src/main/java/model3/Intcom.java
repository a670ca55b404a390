/*
 * Models one interval comment, a row of the INTCMMNTS table identified by well, interpretation,
 * IGD type and a top depth matched within a small window. Static load methods read rows through
 * the Builder, while store, delete, move and deleteAll write SQL against the same table through
 * the owning SBdb. The status colour records how the object relates to the database: build, store
 * and delete set NOTSTORED or STORED, and updateStatus sets NOTSTORED, STORED or CONFLICT by
 * comparing the comment with the others in a session list. Comments also round-trip through XML
 * via writeXML and the Element constructor, and two copy constructors move them between databases.
 */
package model3;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;
import com.valdetix.model3.user.Userdef;

/**
 * <h2>Intcom</h2>Interval comment, possibly uniquely defined by IGD Type and Top Depth
 */
public class Intcom implements SbugsStatus, SortEntry
{
    /**
     * Database this comment belongs to; it supplies table names and connections, and setComments
     * and setAnalyst refuse to run while it is connected.
     */
    private final SBdb sbdb;
    private double topDepth;
    private double baseDepth;
    private String comments;
    // set during update based on comparison of the data with the database
    private Color status = SbugsStatus.UNKNOWN;
    private Audit audit = new Audit();
    /**
     * Fixed for the object's lifetime; every query filters on it, and insert rejects a list
     * holding a different type.
     */
    private final int igdType;
    
    /**
     * Try to load this interval comment from database. Only the first
     * matching row (well_id, interp_id, igd_type, top_depth within
     * tolerance) is used.
     * @param sbdb
     * @param wellID
     * @param interpID
     * @param igdType
     * @param topDepth
     * @param existing object to copy the loaded fields into, or null
     * @return null if no instance exists in the database, else instance
     * @throws SQLException
     * @throws SBException 
     */
    static Intcom load(SBdb sbdb, int wellID, int interpID, int igdType, 
            double topDepth, Intcom existing)
            throws SQLException, SBException
    {
        // The top depth is matched within plus or minus 0.0029, so a request for 4139.00 matches
        // stored values from 4138.9971 to 4139.0029.
        String sql = "SELECT base_depth,comments,"
                + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("INTCMMNTS")
                + " WHERE well_id=" + wellID + " AND interp_id=" + interpID
                + " AND igd_type=" + igdType 
                + " AND top_depth >= " + (topDepth-0.002899999963119626)
                + " AND top_depth <=" + (topDepth+0.002899999963119626);

        Builder builder;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Only the first matching row is read; any further rows in the window are ignored.
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // A builder left null after the query means no row matched, and the method returns
            // null.
            builder = null;
            if (rs.next()) {
                builder = new Builder(sbdb,igdType,topDepth);
                builder.baseDepth(rs.getDouble("base_depth"));
                builder.comments(rs.getString("comments"));
                builder.audit(new Audit(rs));
            }
        }

        if (builder == null) {
            return null;
        }
        else if (existing == null) {
            return builder.build();
        }
        else if (Math.abs(builder.topDepth-existing.topDepth) > 0.001) {
            // The builder holds the requested top depth rather than the stored one, so this
            // compares the request with the existing object and rejects a difference over 0.001.
            throw new SBException("Attempt to copy fields to unequivalent "
                    + "Intcom object" );
        }
        else { // copy what's in the database into the existing object
            // Only base depth, comments and audit are overwritten; the existing object's top
            // depth, type and status stay as they were.
            existing.baseDepth = builder.baseDepth;
            existing.comments = builder.comments;
            existing.audit = builder.audit;
            return existing;
        }
    }
    
    /**
     * Construct from database.
     * @param ws
     * @param dbIntcom
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    Intcom( SBdb ws, Intcom dbIntcom )
            throws SQLException, SBException
    {
        // Copies a database comment into workspace ws; the audit is duplicated and then filled
        // using both the source and the workspace databases, and the result counts as STORED.
        this.sbdb = ws;
        this.igdType = dbIntcom.igdType;
        this.copyPrimitives(dbIntcom);
        this.audit = new Audit(dbIntcom.audit);
        this.audit.fillWorkspace(dbIntcom.sbdb, ws);
        status = STORED;
    }
    
    /**
     * Construct from workspace.
     * @param w
     * @param wsIntcom
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    Intcom( Intcom wsIntcom, SBdb w )
            throws SQLException, SBException
    {
        this.sbdb = w; // destination database
        this.igdType = wsIntcom.igdType;
        this.copyPrimitives(wsIntcom);
        // The audit is built for the destination from the source's audit and the
        // source's database.
        this.audit = new Audit(w,wsIntcom.sbdb,wsIntcom.audit);
        // NOTSTORED makes a later store() insert this copy into the destination database.
        status = NOTSTORED;
    }

    // Does the object simple primitive copy, leaving igdType and sbdb final
    private void copyPrimitives( Intcom rhs )
    {
        this.topDepth = rhs.topDepth;
        this.baseDepth = rhs.baseDepth;
        this.comments = rhs.comments;
    }    

    /**
     * Sort entry is as follows:
     * ::"(int)igdType"-
     * ::"top depth in hundredths" padded to at least 8 characters total
     * ::"-"
     * ::"base depth in hundredths" padded to at least 8 characters total
     * Example, igdType=6, topDepth = 4139.00, baseDepth = 4339.00
     * "6-413900-  433900"
     * @return 
     */
    @Override
    public String getSortEntry()
    {
        // The type prefix and the top depth are padded together to 8 characters, and the base is
        // padded on its own. Example: type 6, top 4139.00 and base 4339.00 give "6-413900"
        // (already 8 characters) and "  433900", so the result is "6-413900-  433900". A top of
        // 950.00 gives " 6-95000", which sorts first because a space is less than a digit.
        String entry = igdType + "-";
        // Rounds to the nearest hundredth, so 4139.004 becomes 413900.
        int top = (int)Math.round(getTopDepth()*100.);
        entry += top; 
        while ( entry.length() < 8 ) {
            entry = " "+entry;
        }
        int base = (int)Math.round(getBaseDepth()*100.);
        String sbase = base+"";
        while ( sbase.length() < 8 ) {
            sbase = " "+sbase;
        }
        entry += "-"+sbase;
        return entry;        
    }
    
    public Color getStatus()
    {
        return status;
    }

    public String statusString()
    {
        return this.toString();
    }
    
    @Override
    public String toString()
    {
        // Returns the raw comment text, which is also used by statusString and in error messages;
        // it is null for an XML-built comment that had no Comment element.
        return comments;
    }

    public double getTopDepth()
    {
        return topDepth;
    }
    
    public double getBaseDepth()
    {
        return baseDepth;
    }

    public int getIGDType()
    {
        return igdType;
    }
    
    // override for common performance of DEX export
    void writeDEX( FileWriter out, String eol, char units )
            throws SBException
    {
        // Always throws, so DEX export of interval comments fails.
        throw new SBException("Interval comments cannot be exported to DEX files.");
    }
    
    void writeXML( BufferedWriter out, int indent,
            char units )
            throws IOException
    {
        // Builds the indent as a run of spaces; the opening and closing tags are written
        // unindented, and only the child elements are indented.
        String ind = new String();
        while( ind.length()< indent ) ind += " ";
        
        out.write("<IntervalComment>\n");
        
        // Type is written only for positive types; the XML constructor reads a missing Type back
        // as 0.
        if ( igdType > 0 ) {
            out.write(ind+"<Type>"+IGDInterval.getIGDName(igdType)
                    +"</Type>\n");
        }
        // Depths are formatted in the given units with two decimals, and an element is skipped
        // when its formatted text is empty.
        String tdepth = SB.getDepthString(topDepth,units,2).trim();
        if ( tdepth != null && tdepth.length() > 0 ) {
            out.write(ind+"<TopDepth>"+tdepth
                    +"</TopDepth>\n");
        }
        String bdepth = SB.getDepthString(baseDepth,units,2).trim();
        if ( bdepth != null && bdepth.length() > 0 ) {
            out.write(ind+"<BaseDepth>"+bdepth
                    +"</BaseDepth>\n");
        }
        
        // The comment text is escaped with SB.getXMLstring before writing.
        out.write(ind+"<Comment>"+SB.getXMLstring(comments)+"</Comment>\n");
        
        // TODO: include more sorting info
        
        audit.writeXML(out,indent);
        
        out.write("</IntervalComment>\n");
    }
    
    /**
     * Builds directly from an IntervalComment element without the Builder's checks. Missing
     * elements leave the defaults: depths 0, comments null, a fresh Audit and UNKNOWN status. With
     * UNKNOWN status, store() writes nothing until updateStatus has run.
     */
    Intcom(SBdb db, Element xml) throws SBException, ParseException, SQLException
    {
        String strg;

        this.sbdb = db;

        // handle the interval or zone name
        if ( (strg=xml.getChildTextNormalize("Type")) != null ) {
            this.igdType = IGDInterval.getIGDType(strg);
        } else {
            this.igdType = 0;
        }

        // get top and base depth
        if ( (strg=xml.getChildTextNormalize("TopDepth")) != null ) {
            // Depth text is parsed by DepthUtils, so it should be in the form writeXML produces.
            this.topDepth = DepthUtils.parseDepthString(strg);
        }

        if ( (strg=xml.getChildTextNormalize("BaseDepth")) != null ) {
            this.baseDepth = DepthUtils.parseDepthString(strg);
        }
        
        // Unlike the other children, Comment is read without whitespace normalisation, so its
        // spacing and line breaks are kept.
        if ( (strg=xml.getChildText("Comment")) != null ) {
            this.comments = strg;
        }
        
        // TODO - add other sorting elements as necessary / available
        
        // audit is optional
        Element el = xml.getChild("Audit");
        // Without an Audit element the default Audit from the field initialiser is kept and only a
        // warning is printed.
        if ( el != null ) {
            this.audit = new Audit(db,el);
        } else {
            System.out.println("Warning: no audit info for interval comment: "
                    +this);
        }
    }
    
    void store( int wellID, int interpID ) throws SQLException
    {
        // Only NOTSTORED comments are inserted; STORED, CONFLICT and UNKNOWN comments are left
        // alone, so calling store twice does not duplicate the row.
        if ( status == NOTSTORED ) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                String sql = "INSERT INTO "+sbdb.DBTableName("INTCMMNTS")
                        +" (well_id,interp_id,igd_type,top_depth,base_depth,"
                        + "comments,"+Audit.sqlFieldString()+") VALUES ("
                        +wellID+","+interpID+","+igdType+","+topDepth+","+baseDepth+","
                        +SB.DBString(comments)
                        +","+audit.sqlInsert(sbdb,stmt)
                        +")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // Marking STORED after the insert makes later calls a no-op.
            status = STORED;
        }
    }

    /**
     * Removes the interval zone from the well, assuming the interval is 
     * part of the well
     * @param wellID
     * @param interpID
     * @throws SQLException 
     */
    void delete( int wellID, int interpID ) throws SQLException
    {
        // Rejects well IDs below 1 and negative interpretation IDs before any SQL runs.
        if ( wellID < 1 || interpID < 0 ) {
            throw new IllegalArgumentException(
                    "Illegal arguments to interval comment deletion"
                            + " from well: "+wellID+", interp: "+interpID);
        }
        else {
            // Deletion is by well, interpretation, IGD type and top depth window.
            String sql = "DELETE FROM "+sbdb.DBTableName("INTCMMNTS")
                    +" WHERE well_id="+wellID
                    +" AND interp_id="+interpID
                    +" AND igd_type="+igdType
                    +" AND top_depth >="+(topDepth-0.002899999963119626)
                    +" AND top_depth <="+(topDepth+0.002899999963119626);
                    
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // After deletion the object can be inserted again by store().
            status = NOTSTORED;
        }
    }


    /**
     * Loads every comment of one IGD type for a well and interpretation, in SQL result order, into
     * the caller's list while keeping it sorted. A row whose base lies above its top fails build
     * and is skipped with a printed stack trace rather than aborting the load.
     */
    static void load( List<Intcom> list, SBdb db, int wellID, int interpID, 
            int igdType )
            throws SQLException
    {
        String sql = "SELECT top_depth, base_depth,comments,"
                + Audit.sqlFieldString()+" FROM "
                +db.DBTableName("INTCMMNTS")
                +" WHERE well_id="+wellID+" AND interp_id="+interpID
                +" AND igd_type="+igdType;
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            Builder builder;
            Intcom intcom;
            while (rs.next()) {
                builder = new Builder(db,igdType,rs.getDouble("top_depth"));
                builder.baseDepth(rs.getDouble("base_depth"));
                builder.comments(rs.getString("comments"));
                // Presetting STORED stops build() from turning the UNKNOWN default into NOTSTORED.
                builder.audit(new Audit(rs)).status(STORED);
                try {
                    intcom = builder.build();
                } catch (IllegalStateException e) {
                    System.out.println("Did not build illegal intcom: "+builder.comments);
                    e.printStackTrace();
                    continue;
                }
                Intcom.insert(list, intcom);
            }
        }
    }
    
    /**
     * Scans for the first element whose sort entry is greater than the new one and inserts there,
     * so equal entries keep insertion order. Example: with entries for tops 4139.00 and 5000.00, a
     * new top of 4500.00 goes to index 1. A type mismatch throws before the list is changed.
     */
    static void insert( List<Intcom> list, Intcom intcom ) 
    {
        int insertPos = 0;
        
        Iterator<Intcom> it = list.iterator();
        Intcom ic;
        while( it.hasNext() ) {
            ic = it.next();
            if ( intcom.getIGDType() != ic.getIGDType() ) {
                throw new IllegalArgumentException(
                        "Mismatch in Intcom IGD type");
            }
            else if ( intcom.getSortEntry().compareTo(ic.getSortEntry()) < 0 ) {
                break;
            }
            insertPos++;
        }
        list.add(insertPos,intcom);
    }

    // entire interval set is tied to well_id / interp_id
    static void deleteAll( SBdb SB, int wellID, int interpID )
            throws SQLException, SBException
    {
        // Only a well ID of 0 is rejected here; this removes comments of every IGD type for the
        // well and interpretation.
        if ( wellID == 0 ) {
            throw new SBException("Attempt to delete null "
                    + "well_id comment interval from well");
        }
        else {
            String sql = "DELETE FROM "+SB.DBTableName("INTCMMNTS")
                    +" WHERE well_id="+wellID
                    +" AND interp_id="+interpID;
                    
            try (Statement stmt = SB.getDatabase().createStatement()) {
                stmt.executeUpdate(SB.modQuery(sql));
            }
        }
    }

    public String getComments()
    {
        return comments;
    }

    public int getCreator()
    {
        return audit.creator;
    }    
    
    public int getModifier()
    {
        return audit.modifier;
    }
    
    public String getModifierString()
            throws SQLException, SBException {
        // Looks up the modifier's user record in this comment's database and returns its
        // abbreviation.
        return sbdb.getUser(audit.modifier).getAbr();
    }
    
    public int getUpdater()
    {
        return audit.updater;
    }
    
    public Date getCreated()
    {
        return audit.created;
    }

    public Date getModified()
    {
        return audit.modified;
    }
    
    public Date getUpdated()
    {
        return audit.updated;
    }

    /**
     * Sets this comment's status against a session list. It starts as NOTSTORED. An entry with the
     * same sort entry gives STORED, or CONFLICT if the comment text differs ignoring case. A
     * same-type entry whose interval overlaps gives CONFLICT. Entries of other types are ignored,
     * and the scan stops at the first match or conflict.
     */
    void updateStatus( List<Intcom> intcoms )
            throws SQLException, SBException
    {

        status = NOTSTORED;
        // Depths are truncated to hundredths here, while getSortEntry rounds: 4139.008 becomes
        // 413900 here but 413901 in the sort entry.
        int nzTD = (int)(100.*topDepth);
        int nzBD = (int)(100.*baseDepth);
        
        // Check all values within this session
        Iterator<Intcom> en = intcoms.iterator();
        while( en.hasNext() ) {
            Intcom zone = en.next();
            // Compares by identity, so the comment does not match itself when it is already in the
            // list.
            if ( zone == this ) continue;
            if ( zone.getSortEntry().equals( getSortEntry() ) ) {
                status = STORED;
                // Even if interval intervals agree, values must also agree
                if ( !comments.equalsIgnoreCase(zone.comments)  ) {
                    status = CONFLICT;
                }
                break;
            }
            else     if ( zone.getIGDType() != igdType ) {
                continue; // can't conflict unless  both are the same type
            }
            // to have any conflicts, the interval must overlap the current
            int cTD = (int)(100.*zone.topDepth);
            int cBD = (int)(100.*zone.baseDepth);
            try {
                // checkOverlap signals an overlap by throwing SBException, which is treated as a
                // conflict.
                SB.checkOverlap(cTD,cBD, nzTD, nzBD);
            } catch ( SBException sbe ) {
                status = CONFLICT;
                break;
            }
        }
    }
    

    /**
     * Equivalent when the sort entries are equal.
     * @param e
     * @return 
     */
    @Override
    public boolean isFuncEquivalent( SortEntry e )
    {
        // Equivalence covers type, top and base in hundredths only; comment text and audit are
        // ignored.
        return getSortEntry().compareTo(e.getSortEntry()) == 0;
    }

    void move( int wellID, int interpID, int newInterpID )
            throws SQLException, SBException
    {
        if ( wellID < 1 || interpID < 0 || newInterpID < 0 ) {
            throw new IllegalArgumentException(
                    "Illegal argument to Intcom.move: "
                    + "wellID is "+wellID
                    +", interpID is "+interpID
                    +", newInterpID is "+newInterpID);
        }
        // The audit changes are made on a copy and written into the UPDATE, so a failed update
        // leaves this object's audit as it was.
        Audit tempAudit = new Audit(audit);
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "UPDATE "+sbdb.DBTableName("INTCMMNTS")+" SET"
                +" interp_id="+newInterpID+","
                +tempAudit.sqlUpdate(sbdb,stmt, true)
                +" WHERE well_id="+wellID
                +" AND igd_type="+igdType
                +" AND top_depth >="+(this.topDepth-0.002899999963119626)
                +" AND top_depth <="+(this.topDepth+0.002899999963119626)
                +" AND interp_id="+interpID;

        try {
            int nRow = stmt.executeUpdate(sbdb.modQuery(sql));
            // Zero updated rows means no stored comment of this type sits at this top depth under
            // the old interpretation.
            if ( nRow < 1 ) {
                // Zero updated rows means no matching stored comment of this type at this top
                // depth and interpretation.
                throw new SBException("Cannot update interval comment: "+this);
            }
        }
        finally {
            stmt.close();
        }
        // The new audit is adopted only after the update succeeds and the statement is closed.
        audit = tempAudit;
    }

    void setAnalyst( Userdef analyst )
            throws SQLException, SBException
    {
        // Changes are allowed only when there is no database or it is not connected; connected
        // data must change through the database methods.
        if ( sbdb != null && sbdb.isConnected() ) {
            throw new SBException("Attempt to set analyst on"
                    + " connected database for interval comment: "+this);
        }
        audit.setAnalyst(analyst.getUsrID());
    }


    /**
     * Warning: call is not made to setCreatedForModified(),
     * nor is the modifier set.
     * @param comments
     * @throws SQLException
     * @throws SBException 
     */   
    void setComments( String comments ) throws SQLException, SBException
    {
        if ( sbdb != null && sbdb.isConnected() ) {
            throw new SBException("Attempt to set comments on"
                    + " connected database for interval comment: "+this);
        }
        this.comments = comments;
    }

    // PRIVATE CONSTRUCTOR FOR BUILDER
    private Intcom( Builder builder )
    {
        // No validation happens here; Builder.build() checks the fields before calling this.
        sbdb = builder.sbdb;
        igdType = builder.igdType;
        topDepth = builder.topDepth;
        baseDepth = builder.baseDepth;
        comments = builder.comments;
        audit = builder.audit;
        status = builder.status;
    }
    
    /**
     * Collects the fields for a new Intcom; the database, IGD type and top depth are fixed at
     * construction, and the rest have defaults: an empty comment, a fresh Audit and UNKNOWN
     * status.
     */
    public static class Builder
    {
        private final double topDepth; // required
        private final SBdb sbdb; // might be offline
        
        final int igdType;
        
        private double baseDepth;
        private String comments = "";
        private Audit audit = new Audit();
        private Color status = UNKNOWN;
        

        public Builder(SBdb sbdb, int igdType, double topDepth)
        {
            this.sbdb = sbdb;
            this.topDepth = topDepth;
            this.igdType = igdType;
        }
        
        public Builder baseDepth( double depth )
        {
            if ( baseDepth >= 0. ) {
                this.baseDepth = depth;
                return this;
            }
            throw new IllegalStateException(
                    "Attempt to set intcom base depth to "+depth);
        }
        
        public Builder comments( String comments )
        {
            // A null comment is ignored, so the empty-string default stays and build() never sees
            // a null comment.
            if ( comments != null ) {
                this.comments = comments;
            }
            return this;
        }
        
        Builder audit( Audit audit )
        {
            if ( audit != null ) {
                this.audit = audit;
            }
            return this;
        }
        
        Builder status( Color status )
        {
            if ( status != null ) {
                this.status = status;
            }
            return this;
        }

        public static Builder copyOf( Intcom intcom )
        {
            // The copy shares the source's audit object and does not take its status, so build()
            // marks the copy NOTSTORED.
            Builder builder = new Builder(intcom.sbdb, intcom.igdType, intcom.topDepth)
                    .baseDepth(intcom.baseDepth)
                    .comments(intcom.comments);
            builder.audit = intcom.audit;   
            return builder;
        }
        
        Intcom build()
        {
            // Building requires a database and a base at or below the top's depth value or deeper
            // (base not less than top); an empty comment only prints a warning. An UNKNOWN status
            // becomes NOTSTORED.
            if ( sbdb == null ) {
                throw new IllegalStateException(
                        "Attempt to build Intcom with no data model");
            }
            else if ( baseDepth < topDepth ) {
                throw new IllegalStateException(
                        "Attempt to build Intcom with illegal base depth"
                                + " less than top depth");
            }
            else if ( comments.isEmpty() ) {
                System.out.println( "WARNING: building Intcom with empty comment");
            }
            if ( status == UNKNOWN ) status = NOTSTORED;
            return new Intcom(this);
        }
        
        Intcom build( int wellID, int interpID ) throws SQLException
        {
            // Unless the status was preset to STORED, the new comment is NOTSTORED, so store()
            // inserts it right away.
            Intcom intcom = this.build();
            intcom.store(wellID, interpID);
            return intcom;
        }
        
        public double getTopDepth()
        {
            return topDepth;
        }
        
        public double getBaseDepth()
        {
            return baseDepth;
        }
        
        public String getComment()
        {
            return comments;
        }

    }

}
