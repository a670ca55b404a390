package model3;

import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.wellinterp.DepthAgeCurve;
import com.valdetix.model3.wellinterp.DuplicateNodeException;
import com.valdetix.model3.wellinterp.LOCNode;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;

import org.jdom2.Element;

import util.AgeFormat;
import util.ColourUtils;
import util.DepthUnits;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.status.SbugsStatus;

/**
 * The LOC class represents the line of correlation for a well.
 * It is effectively a list of depth-age pairs with some other information
 * required for displaying the data. The LOC can be thought of as a function
 * that returns the age of the sediments for any given depth in the well.
 * This can be seen as a mapping between the vertical depth axis and the
 * horizontal time axis.
 */
public class LOC extends SBObservable implements SbugsStatus{

    private final SBdb sbdb;

    Color status=UNKNOWN;               // Status of LOC
    String conflictReason; // Conflict message for the above
    private Color colour = Color.BLACK; // Display colour of this LOC
    private float lineWidth = 0.5F;     // Display line width of this LOC
    private String comments;    //Optional user comments for this LOC
    private Audit audit=new Audit(); // User and date updated info
    private Integer prefStdID = null; // Preferred Composites

    private final DepthAgeCurve curve;// List containing nodes

    private static final Logger LOGGER = Logger.getLogger(LOC.class.getName());

    public static class Disconformity {
        private final double[] ages;
        private final double depth;
        private final boolean normal;
        private final int bnd;
        Disconformity( final double[] ages, final double depth, final boolean normal, final int bnd ) {
            this.depth = depth;
            this.ages = ages;
            this.normal = normal;
            this.bnd = bnd;
        }

        /**
         * @return the ages
         */
        public double[] getAges() {
            return ages;
        }

        /**
         * @return the depth
         */
        public double getDepth() {
            return depth;
        }

        /**
         *
         * @return if this is a normal disconformity
         */
        public boolean getNormal() {
            return normal;
        }

        /**
         * @return the bnd
         */
        public int getBnd() {
            return bnd;
        }

    }

    /* The following are just passthroughs to DepthAgeCurve */
    public LOCNode getNode( final int index ) {
        return this.curve.getNode( index );
    }

    public int getSize() {
        return this.curve.getSize();
    }

    public DepthAgeCurve getDepthAgeCurve() {
        // Returns a new curve, so callers cannot change this LOC's nodes through it. The nodes
        // themselves are whatever addNodes holds.
        final DepthAgeCurve copyCurve = new DepthAgeCurve();
        copyCurve.addNodes( this.curve.getNodes() );
        return copyCurve;
    }

    public SBdb getDatabase() {
        return this.sbdb;
    }

    LOC( final LOC loc, final SBdb db ) throws SQLException, SBException {
        this.curve = new DepthAgeCurve();
        this.sbdb = db;
        copyPrimitives( loc );
        // The audit is rebuilt against the target database from the source database's audit.
        this.audit = new Audit( this.sbdb, loc.sbdb, loc.audit );
        this.curve.addNodes( loc.curve.getNodes() );
        status = NOTSTORED;
    }

    LOC( final LOC loc ) { //Copy constructor
        this.curve = new DepthAgeCurve();
        this.colour = loc.colour;
        this.lineWidth = loc.lineWidth;
        this.comments = loc.comments;
        this.sbdb = loc.sbdb;
        this.audit = new Audit( loc.audit );
        this.curve.addNodes( loc.curve.getNodes() );
        status = NOTSTORED;
    }

    LOC( final SBdb ws, final LOC rhs ) throws SQLException, SBException {
        this.curve = new DepthAgeCurve();
        this.sbdb = ws;
        copyPrimitives( rhs );
        this.curve.addNodes( rhs.curve.getNodes() );
        // Copies the audit and then resolves it into the target workspace. The result counts as
        // already stored.
        this.audit = new Audit( rhs.audit );
        this.audit.fillWorkspace( rhs.sbdb, ws );
        status = STORED;
    }

    private void copyPrimitives( final LOC rhs ) {
        // The colour is rebuilt from RGB only, so any alpha is dropped.
        this.colour = new Color( rhs.getColour().getRed(), rhs.getColour().getGreen(),
                rhs.getColour().getBlue() );
        this.lineWidth = rhs.lineWidth;
        this.comments = rhs.comments;
    }

    public void setColour( final Color locColour, final int wellID, final int interpID ) throws SQLException {
        final String sql = "UPDATE " +
                sbdb.DBTableName("LOC") +
                " SET  colour=" +
                ColourUtils.DBColourString(locColour, false, true) +
                " WHERE well_id=" + wellID +
                " AND interp_id=" + interpID;
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(this.sbdb.modQuery(sql));
        }
        this.colour = locColour;
        updateAudit(wellID, interpID);
    }

    public void setWeight(final float weight, final int wellID, final int interpID) throws SQLException {
        // Changes under 0.1 are ignored with no database write and no audit update. Example: 0.5
        // to 0.55 is ignored.
        if (Math.abs(this.lineWidth - weight) < 0.1) {
            return;
        }
        final String sql = "UPDATE " + sbdb.DBTableName("LOC") +
                " SET linewidth=" + weight +
                " WHERE well_id=" + wellID +
                " AND interp_id=" + interpID;
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.lineWidth = weight;
        updateAudit(wellID, interpID);
    }

    double getTopDepth() {
        return this.curve.getTopDepth();
    }

    double getBaseDepth() {
        return this.curve.getBaseDepth();
    }

    /**
     * @return A copy of the audit in this LOC.
     */
    public Audit getAudit() {
        return new Audit( this.audit );
    }

    LOC( final SBdb ws, final Element xml ) throws ParseException, SQLException, SBException {
        this.curve = new DepthAgeCurve();
        this.sbdb = ws;
        String strg;

        //Line width
        if((strg = xml.getChildTextNormalize("LineWidth"))!=null ) {
            // XML is read leniently. Missing elements keep the defaults, and nodes lacking Depth
            // or CSU are skipped. A missing Boundary means type 3.
            this.lineWidth = (Float.parseFloat( strg ));
        }

        //Colour
        final Element elc = xml.getChild( "Colour" );
        if ( elc != null ) {
            this.colour = SB.parseColour( elc );
        }

        //Comments (writeXML uses the "Comments" element)
        if((strg = xml.getChildTextNormalize("Comment"))!=null
                || (strg = xml.getChildTextNormalize("Comments"))!=null ) {
            this.comments = strg;
        }

        //Nodes
        final Iterator<Element> it = xml.getChildren( "Node" ).iterator();
        final List<LOCNode> nodes = new LinkedList<>();
        while ( it.hasNext() ) {
            final Element xmlNode = it.next();
            //Depth
            if((strg = xmlNode.getChildTextNormalize("Depth"))==null){
                continue;
            }
            final double depth = Double.parseDouble(strg);
            //CSU
            if((strg = xmlNode.getChildTextNormalize("CSU"))==null){
                continue;
            }
            final double csu = Double.parseDouble(strg);
            //Boundary
            int bnd = 3;
            if((strg = xmlNode.getChildTextNormalize("Boundary"))!=null ) {
                bnd = IGDIntervalZone.getBoundaryTypeFromString(strg);
            }
            nodes.add(new LOCNode(depth, csu, bnd));
        }
        this.curve.addNodes( nodes );
        //Audit
        final Element el = xml.getChild( "Audit" );
        if ( el != null ) {
            this.audit = new Audit( ws, el );
        }
        else {
            System.out.println( "Warning: no audit info for LOC: " + this );
        }
    }


    void writeXML( final BufferedWriter out, final int indent, final char units ) throws IOException, SQLException {
        final String ind1 = SB.getXMLIndent( indent );
        out.write( ind1 + "<LOC>\n" );
        final String ind2 = SB.getXMLIndent( indent + 3 );
        out.write( ind2 + "<LineWidth>" + this.lineWidth + "</LineWidth>\n" );
        SB.writeXMLColour( this.colour, out, ind2 );
        if ( this.comments != null && !this.comments.isEmpty() ) {
            // This element is written without a trailing newline, unlike the others.
            out.write( ind2 + "<Comments>" + escapeXML( this.comments ) + "</Comments>" );
        }

        final String ind3 = SB.getXMLIndent( indent + 3 + 3 );
        for ( final LOCNode node : curve.getNodes() ) {
            out.write( ind2 + "<Node>\n" );
            out.write( ind3 + "<Depth>" + node.getDepth() + "</Depth>\n" );
            out.write( ind3 + "<CSU>" + node.getAge() + "</CSU>\n" );
            out.write( ind3 + "<Boundary>" + node.getBoundaryType() + "</Boundary>\n" );
            out.write( ind2 + "</Node>\n" );
        }

        this.audit.writeXML( out, indent + 3 );
        out.write( ind1 + "</LOC>\n" );
    }

    private static String escapeXML( final String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    public int getBoundary( final double depth ) {
        return this.curve.getBoundary( depth );
    }

    public void setUncf( final int wellID, final int interpID ) throws SQLException {
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            for ( int i = 0; i < this.curve.getSize() - 1; i++ ) {
                final LOCNode node = this.curve.getNode( i );
                final LOCNode next = this.curve.getNode( i + 1 );
                // Adjacent nodes within 0.0029 depth units are marked disconformable (4), both in
                // the table and in the curve. The upper node of each pair is the one updated.
                if ( Math.abs( next.getDepth() - node.getDepth() ) < 0.0029f ) {
                    final int bnd = 4;
                    final String sql = "UPDATE " +
                            sbdb.DBTableName( "LOCNODE" ) +
                            " SET bnd=" + bnd +
                            " WHERE well_id=" + wellID +
                            " AND interp_id=" + interpID +
                            " AND node_key='" + node.getKey() + "'";
                    stmt.executeUpdate( sbdb.modQuery( sql ) );
                    this.curve.updateBnd( node, bnd );
                }
            }
        }
    }

    /**
     * Two nodes with type 3, and the whole LOC is inserted at once. If both points share a depth
     * and age the duplicate is dropped silently.
     */
    LOC( final SBdb sbdb, final CompositeStandard std, final int wellID, final int interpID, final double depth1, final double depth2, final double csu1, final double csu2 ) throws SQLException {
        this.curve = new DepthAgeCurve();
        this.sbdb = sbdb;
        try {
            addNode( depth1, csu1, 3 );
            addNode( depth2, csu2, 3 );
        } catch ( final DuplicateNodeException e ) {
        }

        if ( std != null ) {
            this.prefStdID = std.getStdID();
        }

        store( wellID, interpID );
    }

    /**
     * Constructor for a blank LOC.
     * @param SB database
     */
    public LOC( final SBdb SB, final int stdID, final int interpID, final int wellID, final Color colour, final float lineWidth ) {
        this.curve = new DepthAgeCurve();
        this.sbdb = SB;
        this.colour = colour;
        this.lineWidth = lineWidth;
        // A non-positive ID leaves no preferred standard, which store writes as NULL.
        if ( stdID > 0 ) {
            this.prefStdID = stdID;
        }
        status = NOTSTORED;
    }

    //TODO why is comment different to the others?
    LOC( final SBdb SB, final int stdID, final int interpID, final int wellID, final Color colour, final float lineWidth, final String comment, final Audit audit ) throws SBException, SQLException {
        this.curve = new DepthAgeCurve();
        this.sbdb = SB;
        this.colour = colour;
        this.lineWidth = lineWidth;
        this.audit = audit;
        this.comments = comment;
        loadNodes( wellID, interpID );
        // Unlike the blank constructor, every ID is kept here, 0 included.
        this.prefStdID = stdID;
        status = STORED;
    }

    LOC( final SBdb sbdb, final int wellID, final int interpID ) throws SQLException {
        this.curve = new DepthAgeCurve();
        this.sbdb = sbdb;

        String sql = "SELECT std_id,colour,linewidth,comments," + Audit.sqlFieldString() +
                " FROM " + sbdb.DBTableName( "LOC" ) + " WHERE interp_id=" + interpID +
                " AND well_id=" + wellID;

        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            final ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
            // When no LOC row matches, the defaults stay, no nodes are loaded and status is left
            // as initialised.
            if ( rs.next() ) {
                this.prefStdID = rs.getInt( "std_id" );
                this.colour = ColourUtils.getDBColour( rs.getString( "colour" ) );
                this.lineWidth = rs.getFloat( "linewidth" );
                this.comments = rs.getString( "comments" );
                this.audit = new Audit( rs );
                loadNodes(wellID, interpID);
            }
        }
    }

    /**
     * Sets the LOC's preferred composite standard.
     *
     * @param std The composite with which this LOC correlates to.
     */
    public void setPrefStd( final CompositeStandard std, final int wellID, final int interpID ) throws SQLException {
        // An ID of 0 or a null standard is stored as NULL. The database and the field are updated
        // only when the ID differs. Note that prefStdID becomes 0, not null, afterwards.
        if ( wellID >= 1 && interpID >= 0 ) {
            final int id = ( std != null ) ? std.getStdID() : 0;
            if ( ( this.prefStdID == null ) || ( id != this.prefStdID ) ) {
                try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
                    // UPDATE LOC SET std_id=null/std_id WHERE interp_id&well_id=id
                    final String sql ="UPDATE " +
                            sbdb.DBTableName("LOC") +
                            " SET std_id="+ ( id == 0 ? "NULL":id ) +
                            " WHERE well_id="+wellID+" AND interp_id="+interpID;

                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                setChanged();
                this.prefStdID = id;
            }
        }
        else {
            throw new IllegalArgumentException( "Illegal arguments to LOC.setCompositeStandard: wellID is " + wellID +
                ", interpID is " + interpID );
        }
    }

    /**
     * Loads nodes from the database for this LOC into the depth-age curve.
     * There is a separate table to hold the nodes, with the same primary key
     * as the LOC table.
     *
     * @throws  SQLException If there is a error accessing the database
     */
     private void loadNodes( final int wellID, final int interpID ) throws SQLException {
        // Well IDs start at 1 while interpretation IDs may be 0. The same check guards store,
        // delete and deleteNode.
        if (wellID < 1 || interpID < 0) {
            throw new IllegalArgumentException("Illegal arguments to method: wellID is " +
                    wellID + ", interpID is " + interpID );
        }
        final String sql =
                "SELECT depth,age,bnd,node_key FROM " + sbdb.DBTableName("LOCNODE") +
                " WHERE interp_id=" + interpID +
                " AND well_id=" + wellID;
         try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
             final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
             while ( rs.next() ) {
                 final double depth = rs.getDouble( "depth" );
                 final double age = rs.getDouble( "age" );
                 final int bnd = rs.getInt( "bnd" );
                 try {
                     final LOCNode node = this.curve.addNode( depth, age, bnd );
                     // A null node is skipped without a key. Duplicate rows are reported and
                     // skipped, not fatal.
                     if ( node != null ) {
                         node.setDatabaseKey( rs.getString( "node_key" ) );
                     }
                 }
                 catch ( final DuplicateNodeException ex ) {
                     System.out.println( "Tried to load duplicate node: " + ex.getMessage() );
                 }
             }
         }
    }


    /**
     * Attempts to add a node to a LOC data set.
     * Unlike addNode without the wellID and
     * interpID arguments storeNode is  called
     * to add the node to the database.
     *
     * @param depth The depth at which to put the node.
     * @param age The age associated with the node
     * @param bnd The type of boundary that connects the node to the previous node.
     * @param wellID The well this LOC represents
     * @param interpID The interpretation ID for this LOC
     * @param sort Not used
     * @throws SQLException If there is an error interacting with the database
     * @throws DuplicateNodeException If trying to add a node with the same depth
     * and age as an existing node
     */
    public final void addNode(final double depth, final double age, final int bnd, final int wellID, final int interpID, final boolean sort) throws SQLException, DuplicateNodeException {
        // The node is added to the curve before storing, and removed again if the insert fails, so
        // the model does not keep a node the database lacks. DuplicateNodeException leaves both
        // untouched.
        final LOCNode node = addNode(depth,  age,  bnd, sort);
        try {
            storeNode(node, wellID, interpID);
        } catch (final SQLException e) {
            //Unable to store node in database, remove from model
            this.curve.removeNode(node);
            throw e;
        }
        updateAudit(wellID, interpID);
    }

    /**
     * Stores a node in the database
     * @throws SQLException If there is an error interacting with the database
     */
    private void storeNode(final LOCNode node, final int wellID, final int interpID) throws SQLException {
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            final String sql = "INSERT INTO " +
                    sbdb.DBTableName("LOCNODE") +
                    " (well_id,interp_id,node_key,depth,age,bnd) VALUES " +
                    "(" + wellID + "," + interpID + ",'" + node.getKey() + "'," +
                    node.getDepth() + "," + node.getAge() + "," + node.getBnd() + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            // The database key is recorded only after the insert succeeds. deleteNode matches rows
            // by the deletion key, not the current key.
            node.setDatabaseKey(node.getKey());
        }
    }

    /**
     * Deletes a LOCNode from the database
     * @param node Node to be deleted
     * @param wellID The well this LOC represents
     * @param interpID The interpretation ID for this LOC
     * @throws SQLException If there is an error interacting with the database
     */
    final void deleteNode( final LOCNode node, final int wellID, final int interpID ) throws SQLException {
        if (wellID < 1 || interpID < 0) {
            throw new IllegalArgumentException("Illegal arguments to LOC.deleteNode: wellID is " +
                    wellID + ", interpID is: " + interpID );
        }

        // Delete node
        final String sql = "DELETE FROM " + sbdb.DBTableName( "LOCNODE" ) +
                " WHERE interp_id=" + interpID +
                " AND well_id=" + wellID +
                " AND node_key='" + node.getDeletionKey() + "'";
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate( sbdb.modQuery( sql ) );
        }
    }

    /**
     * Add a LOC node to the current model.
     * @param depth Depth of node
     * @param age Age of node
     * @param bnd Boundary type
     * @throws DuplicateNodeException If a node for that depth and age already exists
     */
    public final LOCNode addNode( final double depth, final double age, final int bnd ) throws DuplicateNodeException {
        return addNode( depth, age, bnd, true );
    }

    /**
     * Add a LOC node to the current model.
     * @param depth Depth of node
     * @param age Age of node
     * @param bnd Boundary type
     * @param sort Not used
     * @throws DuplicateNodeException If a node for that depth and age already exists
     */
    public final LOCNode addNode( final double depth, final double age, final int bnd, final boolean sort ) throws DuplicateNodeException {
        // The sort flag is ignored and false is always passed to the curve.
        final LOCNode node = this.curve.addNode( depth, age, bnd, false );
        setChanged();
        return node;
    }

    LOCNodeEdit addNode( final int bnd, final double depth, final double age, final int wellID, final int interpID ) throws InvalidFieldException, SQLException {
        try{
            // Duplicates are checked before building the edit. The edit's redo then writes the
            // database and the curve and commits.
            this.curve.checkNewNode(depth,age);
        }
        catch(final DuplicateNodeException ex){
            throw new InvalidFieldException("This node already exists");
        }
        final LOCNode node = new LOCNode( depth, age, bnd );
        final LOCNodeEdit edit = new LOCNodeEdit( wellID, interpID, null, node );
        edit.doEdit();
        return edit;
    }

    SbugsCompoundEdit deleteNode( final int wellID, final int interpID, final LOCNode node ) throws SQLException, InvalidFieldException, SBException {
        // Returns null when the node is not in this curve, so callers must handle no edit.
        if ( !this.curve.containsKey( node.getKey() ) ) {
            return null;
        }

        final SbugsCompoundEdit cEdit = new SbugsCompoundEdit( "delete node" );
        cEdit.addEdit( new LOCNodeEdit( wellID, interpID, node, null ) );
        LOCNode prevNode = null;
        LOCNode nextNode = null;
        for ( final Iterator<LOCNode> it = getNodeIterator(); it.hasNext(); ) {
            final LOCNode n = it.next();
            if ( n == node ) {
                if ( it.hasNext() ) {
                    nextNode = it.next();
                }
                break;
            }
            prevNode = n;
        }

        // Removing the lower node of a disconformable pair leaves the node above pointing at
        // nothing at its depth, so it is reset to type 3. If the next node lies deeper, or there
        // is no next node, the previous node keeps no partner.
        if ( ( prevNode != null ) && IGDIntervalZone.isDisconformableBnd( prevNode.getBnd() ) ) {
            if ( ( nextNode == null ) || ( nextNode.getDepth() > node.getDepth() ) ) {
                // Reset the boundary type of the previous node
                cEdit.addEdit( new LOCNodeEdit( wellID, interpID, prevNode, new LOCNode( prevNode.getDepth(), prevNode.getAge(), 3 ) ) );
            }
        }

        cEdit.doEdits();
        updateAudit( wellID, interpID );

        setChanged();
        notifyObservers();

        return cEdit;
    }

    /**
     * @return A description of this LOC's status
     */
    public String statusString() {
        return toString();
    }

    @Override
    public String toString() {
        return  "Line of Correlation";
    }

    /**
     * @return this curve's status
     */
    public Color getStatus() {
        return status;
    }

    private void updateAudit( final int wellID, final int interpID ) throws SQLException {
        // A copy is updated and written first. The field is replaced only after the SQL succeeds,
        // so a failure leaves the old audit in place.
        final Audit temp = new Audit( this.audit );
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            final String sql="UPDATE " +
                    sbdb.DBTableName("LOC")
                    + " SET " + temp.sqlUpdate( sbdb, stmt, false )
                    + " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
            stmt.executeUpdate( sbdb.modQuery( sql ) );
        }
        this.audit = temp;
    }

    UndoableEdit updateNode( final double depth, final double age, final int bnd, final LOCNode node,
                             final int wellID, final int interpID ) throws InvalidFieldException, SBException, SQLException {
        double _depth = depth;
        if ( bnd != node.getBnd() ) {
            // Depths are compared at millimetre resolution by truncating to int after multiplying
            // by 1000. Example: 12.3456 and 12.3459 both give 12345 and count as the same depth.
            if ( (int) ( node.getDepth() * 1000 ) == (int) ( _depth * 1000 ) ) {
                // At an unchanged depth the boundary may not switch between disconformable and
                // non-disconformable. Exactly one side being disconformable (XOR) is rejected,
                // with a message chosen by the old type.
                if ( IGDIntervalZone.isDisconformableBnd( node.getBnd() )
                        ^ IGDIntervalZone.isDisconformableBnd( bnd ) ) {
                    throw new InvalidFieldException( IGDIntervalZone.isDisconformableBnd( node.getBnd() ) ?
                            "New boundary must be disconformable type" :
                            "Only horizontal sections can be disconformable" );
                }
            }

        }

        // Moving shallower: the first node above the edited one (in list order) that lies deeper
        // than the target sets the limit. Within 0.0029 the depth snaps onto that node's depth,
        // which makes a zero-thickness pair. Any further off, the move is rejected.
        if ( _depth < node.getDepth() ) {
            for ( final LOCNode comp : this.curve.getNodes() ) {
                if ( comp == node ) {
                    break;
                }
                if ( comp.getDepth() > _depth ) {
                    if ( Math.abs( comp.getDepth() - _depth ) < 0.0029f ) {
                        _depth = comp.getDepth();
                    }
                    else {
                        throw new InvalidFieldException( "Cannot change node depth to above previous node." );
                    }
                    break;
                }
            }
        }
        else if ( _depth > node.getDepth() ) {
            boolean found = false;
            for ( final LOCNode n : this.curve.getNodes() ) {
                if ( n == node ) {
                    found = true;
                }
                else if ( found && n.getDepth() + 0.0029f < _depth ) {
                    System.out.println( "n.depth=" + n.getDepth() + ",depth=" + _depth );
                    throw new InvalidFieldException( "Cannot change node depth to below next node." );
                }
            }
        }

        // The key is derived from depth and age, so it is recomputed from the possibly snapped
        // depth. The change is refused if that key already belongs to another node.
        final String newKey = LOCNode.getNodeKey( _depth, age );
        if ( !node.getKey().equals( newKey ) ) {
            if ( this.curve.containsKey( newKey  ) ) {
                throw new InvalidFieldException( "Cannot change node, a node with that depth and age already exists." );
            }
        }

        final SbugsCompoundEdit edit = new SbugsCompoundEdit( "Update node" );
        // Neighbour boundary fixes are queued before the node replacement so that they run first
        // within the same compound edit.
        final int _bnd = updateUncnfs( node, _depth, bnd, wellID, interpID, edit );
        edit.addEdit( new LOCNodeEdit( wellID, interpID, node, new LOCNode( _depth, age, _bnd ) ) );
        edit.doEdits();
        updateAudit( wellID, interpID );

        setChanged();
        notifyObservers();
        return edit;
    }


    /**
     * Updates the Disconformity (boundary depth).
     * Checks for sensibility of the new depth ie check
     * for crossover if crossover is just a problem of
     * rounding the algorithm allows the lines to be
     * adjusted for it.
     * @param depth The current depth of the boundary
     * @param newDepth The new depth of the boundary
     */
    UndoableEdit updateDisconf( final double depth, double newDepth, final int wellID, final int interpID ) throws InvalidFieldException, SBException, SQLException {
        // Find boundary nodes
        LOCNode n1 = null;
        LOCNode n2 = null;

        for ( final LOCNode node : this.curve.getNodes() ) {
            if (n1 == null) {
                // n1 is the first disconformable node within 0.0029 of the given depth. n2 must be
                // the node directly after it at the same depth, otherwise nothing is found and
                // null is returned.
                if ( Math.abs( node.getDepth() - depth ) < 0.0029f
                        && IGDIntervalZone.isDisconformableBnd( node.getBnd() ) ) {
                            n1 = node;
                }
            }
            else if ( Math.abs( node.getDepth() - depth ) < 0.0029f ) {
                n2 = node;
                break;
            } else {
                break;
            }
        }

        if ( ( n1 != null ) && ( n2 != null ) ) {
            // Check for up crossovers
            SbugsCompoundEdit edit = null;
            final int indexOfN1 = this.curve.getIndexOfNode( n1 );
            // Moving the break up onto the node above (within tolerance) merges into it. That node
            // takes n1's boundary type, n1 is deleted and n2 moves up. A larger overshoot above
            // that node is rejected.
            if ( newDepth < depth && indexOfN1 > 0 ) {
                final LOCNode nodeBefore = this.curve.getNode( indexOfN1 - 1 );
                if ( Math.abs( nodeBefore.getDepth() - newDepth ) < 0.0029f ) {
                    // Move the node to the location of the node before
                    // but we will delete this node and move the bottom node
                    newDepth = nodeBefore.getDepth();
                    edit = new SbugsCompoundEdit( "Update disconformity" );
                    // Set the line style of the previous depth node
                    edit.addEdit( new LOCNodeEdit( wellID, interpID, nodeBefore, new LOCNode( nodeBefore.getDepth(), nodeBefore.getAge(), n1.getBnd() ) ) );
                    // delete this node
                    edit.addEdit( new LOCNodeEdit( wellID, interpID, n1, null ) );
                    // set new depth for the second node in the sequence
                    edit.addEdit( new LOCNodeEdit( wellID, interpID, n2, new LOCNode( newDepth, n2.getAge(), n2.getBnd() ) ) );
                }
                else {
                    if ( nodeBefore.getDepth() > newDepth ) {
                        throw new InvalidFieldException( "Cannot change node depth to above previous node." );
                    }
                }
            }
            else {
                final int indexOfN2;
                // The mirror case for moving down onto the node below n2: n1 moves down and n2 is
                // deleted. The index is only computed when moving deeper.
                if ( newDepth > depth && ( indexOfN2 = this.curve.getIndexOfNode( n2 ) ) < this.curve.getSize() - 1 ) {
                    final LOCNode nodeAfter = this.curve.getNode( indexOfN2 + 1 );
                    if ( Math.abs( nodeAfter.getDepth() - newDepth ) < 0.0029f ) {
                        // we will delete node at top of the boundary
                        // but we will move the node at the bottom down
                        newDepth = nodeAfter.getDepth();
                        edit = new SbugsCompoundEdit( "Update disconformity" );
                        // set new depth for the top node in the sequence
                        edit.addEdit( new LOCNodeEdit( wellID, interpID, n1, new LOCNode( newDepth, n1.getAge(), n1.getBnd() ) ) );
                        // delete this node
                        edit.addEdit( new LOCNodeEdit( wellID, interpID, n2, null ) );
                    }
                    else {
                        if ( nodeAfter.getDepth() < newDepth ) {
                            throw new InvalidFieldException( "Cannot change node depth to below next node." );
                        }
                    }
                }
            }
            // With no merge, both ends of the break move together so they keep sharing one depth.
            if ( edit == null ) {
                edit = new SbugsCompoundEdit( "Update disconformity" );
                edit.addEdit( new LOCNodeEdit( wellID, interpID, n1, new LOCNode( newDepth, n1.getAge(), n1.getBnd() ) ) );
                edit.addEdit( new LOCNodeEdit( wellID, interpID, n2, new LOCNode( newDepth, n2.getAge(), n2.getBnd() ) ) );
            }

            edit.doEdits();
            updateAudit( wellID, interpID );

            setChanged();
            notifyObservers();
            return edit;
        }
        return null;
    }

    /**
     * The rule is that only boundaries between depositional cycles
     * can be disconformable. Basically when a line of correlation
     * tries to draw a disconformity, it gets pushed into the hiatus.
     * Then this method should be called which ensures that the boundary
     * below the hiatus is higher than the one above it.
     */
    private int updateUncnfs( final LOCNode node, final double newDepth, final int newBnd, final int wellID, final int interpID, final SbugsCompoundEdit edit ) {
        // Keeps the rule that a disconformable boundary only joins two nodes at effectively the
        // same depth (within 0.001). The node above is queued as an edit, while this node's own
        // type is returned for the caller to apply. Type 3 is used for a plain boundary and 4 for
        // a disconformable one.
        int _bnd = newBnd;
        final int index = this.curve.getIndexOfNode( node );
        // A node that is not in the curve gets its requested boundary back unchanged.
        if ( index < 0 ) {
            return _bnd;
        }
        if ( index > 0 ) {
            // We are going to check the bnd of the node above this node
            // Should the node above be disconformable or the depths are getting too close
            final LOCNode previous = this.curve.getNode( index - 1 );
            final boolean sameDepth = Math.abs( previous.getDepth() - newDepth ) < 0.001;
            if ( IGDIntervalZone.isDisconformableBnd( previous.getBnd() ) && !sameDepth ) {
                // Too far above to be disconformable
                edit.addEdit( new LOCNodeEdit( wellID, interpID, previous,
                                               new LOCNode( previous.getDepth(), previous.getAge(),
                                                            3 ) ) );
            }
            else if ( !IGDIntervalZone.isDisconformableBnd( previous.getBnd() ) && sameDepth ) {
                //Near other node, set to disconf
                edit.addEdit( new LOCNodeEdit( wellID, interpID, previous,
                                               new LOCNode( previous.getDepth(), previous.getAge(),
                                               4 ) ) );
            }
        }

        if ( index < this.curve.getSize() - 1 ) {
            final LOCNode next = this.curve.getNode( index + 1 );
            final boolean sameDepth = Math.abs( next.getDepth() - newDepth ) < 0.001;
            if ( IGDIntervalZone.isDisconformableBnd( _bnd ) && !sameDepth ) {
                // Too far apart for disconformity
                _bnd = 3;
            }
            else if ( !IGDIntervalZone.isDisconformableBnd( _bnd ) && sameDepth ) {
                //Near other node, set to disconf
                _bnd = 4;
            }
        }
        return _bnd;
    }

    /**
     * This method compares two LOCs to see if they have the same nodes
     *
     * @param rhs The LOC to compare to
     * @return  True if equal, otherwise false
     * @throws SQLException If there is a error accessing the database
     */
    public boolean equals( final LOC rhs ) throws SQLException {
        if ( this.curve.getSize() != rhs.curve.getSize() ) {
            return false;
        }
        for ( int i = 0; i < this.curve.getSize(); i++ ) {
            if ( !this.curve.getNode( i ).getKey().equals( rhs.curve.getNode( i ).getKey() ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the edited line of correlation in the database.
     *
     * @param wellID ID of well to which the LOC belongs.
     * @param interpID ID of interp of the LOC.
     * @throws SQLException If there is a error accessing the database
     */
    public final void store( final int wellID, final int interpID ) throws SQLException {

        if ( wellID < 1 || interpID < 0 ) {
            throw new IllegalArgumentException( "Illegal arguments to LOC.store: wellID is " + wellID + ", interpID is " + interpID );
        }

        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            // Inserts the LOC row and then one row per node, all on the same statement. A failure
            // part way leaves status unchanged.
            String sql = "INSERT INTO " + sbdb.DBTableName("LOC") +
                    " (well_id,interp_id,std_id,colour,linewidth,comments," + Audit.sqlFieldString() + ") VALUES " +
                    "(" + wellID + "," + interpID + "," +
                    String.valueOf(this.prefStdID != null ? this.prefStdID : "NULL") + "," +
                    ColourUtils.DBColourString(this.colour, false, true) + "," + this.lineWidth + "," +
                    SB.DBString(this.comments) + "," + this.audit.sqlInsert(this.sbdb, stmt) + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            for (final LOCNode node : this.curve.getNodes()) {
                sql = "INSERT INTO " + sbdb.DBTableName("LOCNODE") +
                        " (well_id,interp_id,node_key,depth,age,bnd) VALUES " +
                        "(" + wellID + "," + interpID + ",'" + node.getKey() + "'," +
                        node.getDepth() + "," + node.getAge() + "," + node.getBnd() + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        this.status = STORED;
    }

    /**
     * Delete method for the a line of correlation.
     *
     * @param wellID ID of well to which the LOC belongs
     * @param interpID interpretation ID of the LOC
     * @throws SQLException If there is a error accessing the database
     */
    void delete( final int wellID, final int interpID ) throws SQLException {
        if ( wellID < 1 || interpID < 0 ) {
            throw new IllegalArgumentException( "Illegal arguments to LOC.delete: wellID is " + wellID + ", interpID is: " + interpID );
        }
        // Delete nodes
        final String sqlNodes = "DELETE FROM " + sbdb.DBTableName( "LOCNODE" ) +
                " WHERE well_id=" + wellID + " AND interp_id=" + interpID;

        final String sql = "DELETE FROM " +
                sbdb.DBTableName("LOC") +
                " WHERE well_id=" + wellID +
                " AND interp_id=" + interpID;
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            // Nodes are deleted before the LOC row that shares their key.
            stmt.executeUpdate( sbdb.modQuery( sqlNodes ) );
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
        this.status = NOTSTORED;
    }

    void updateStatus( final LOC loc ) throws SQLException {
        this.status = STORED;
        // A missing master or an empty curve counts as not stored rather than a conflict.
        if ( loc == null || getNodes().isEmpty() ) {
            this.status = NOTSTORED;
            this.conflictReason = "";
            return;
        }

        if ( !this.colour.equals( loc.colour ) ) {
            this.status = CONFLICT;
            this.conflictReason = "Colour different";
            return;
        }

        // Unlike the other checks, this one does not return, so a later size or node difference
        // overwrites the reason.
        if ( this.lineWidth != loc.lineWidth ) {
            this.status = CONFLICT;
            this.conflictReason = "Line width different";
        }

        if ( this.curve.getSize() != loc.curve.getSize() ) {
            this.status = CONFLICT;
            this.conflictReason = "Number of nodes different";
            return;
        }

        // Nodes are matched by key regardless of order. Only the first missing node is reported.
        for ( final LOCNode node : this.curve.getNodes() ) {
            boolean found = false;
            for ( final LOCNode cmpNode : loc.curve.getNodes() ) {
                if ( node.getKey().equals( cmpNode.getKey() ) ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                this.status = CONFLICT;
                this.conflictReason = "Node at: " + node.getDepth() + "m conflicts";
                break;
            }
        }
    }

    /**
     * Get reason for conflict for this LOC with the master list.
     * @return Conflict reason.
     */
    public String getConflictReason() {
        return this.conflictReason;
    }

    /**
     * Write LOC to a DEX file.
     *
     * @param out FileWriter to which the data is written.
     * @param nFormat NumberFormat for number conversions.
     * @param eol String for end of line based on platform.
     * @param units Char for the units in which data is written.
     * @param wellName The well with which this LOC is associated.
     * @exception IOException Can be thrown if a file cannot be read from or written to.
     */
    public void writeDEX( final FileWriter out, final DecimalFormat nFormat, final String eol, final char units, final String wellName ) throws IOException {
        out.write( "[LOC]" + eol );
        out.write( "Well = " + wellName + eol );
        out.write( "Line width = " + this.lineWidth + eol );
        out.write( "Colour = " + this.colour.getRed() + "," + this.colour.getGreen() + "," + this.colour.getBlue() + eol );
        out.write( eol );
    }

    /**
     * Check for over-worked bracketing between an
     * existing and a proposed LOC.Both LOC's depth
     * intervals must overlap in some way or conflicting
     * ages are assigned to their overlapping depths.
     *
     * @param cTD Current top depth.
     * @param cBD Current base depth.
     * @param nzTD New top depth.
     * @param nzBD New base depth.
     * @return if the bracketing is all ok.
     */
    public boolean checkDepthBracketing( final int cTD, final int cBD, final int nzTD, final int nzBD ) {
        //"rough and ready" sample depth check
        if ( nzTD == nzBD ) {
            if ( nzTD > cTD && nzTD < cBD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC lies inside existing data";
                return false;
            }
            if ( ( nzTD==cTD && nzTD==cBD ) ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depths same as existing data";
                return false;
            }
        }
        else { //Otherwise do a more rigorous check
            // Top is other is exclusive
            if ( nzTD < cTD && nzBD > cTD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depths overlap existing data";
                return false;
            }
            //Base other is exlcusive
            if ( nzTD < cBD && nzBD > cBD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depth overlap existing data";
                return false;
            }
            //Top and Base this are inside other
            if ( nzTD > cTD && nzBD < cBD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depths are overlapped by existing data";
                return false;
            }
            //Top and Base other are inside this
            if ( nzTD < cTD && nzBD > cBD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depths overlap existing data";
                return false;
            }
            //All the Same
            if ( nzTD == cTD && nzBD == cBD ) {
                this.status = CONFLICT;
                this.conflictReason = "New LOC depths are the same as existing data";
                return false;
            }
        }
        return true;
    }

    /**
     * Interpolates age from a given depth for all depths.
     * If depth is less than the shallowest node depth then
     * the age is extrapolated from the top two nodes.If the
     * depth is below the deepest node the age is extrapolated
     * from the bottom two nodes.If extrapolate is set false no
     * age is calculated for a depth above the shallowest node
     * or below the deepest node,-1 is returned.
    **/
    public double getAge(final double depth, final boolean extrapolate){
        return curve.getAge(depth, extrapolate, true);
    }

     /**
     * Interpolates age from a given depth.
     * If depth is less than the shallowest node depth then
     * the age is extrapolated from the top two nodes.If the
     * depth is below the deepest node the age is extrapolated
     * from the bottom two nodes.
    **/
    public double getAge( final float depth, final boolean minPref ) {
        return curve.getAge( depth, true, minPref );
    }

    /**
     * Returns the depth corresponding to the given age, or a negative value
     * if no such age.
     *
     * @param age - The age
     * @return Depth corresponding to given age
     */
    public double getDepth( final double age, final Double minDepth, final Double maxDepth, final boolean first ) {
        final Double d = curve.getDepthOfAge( age, minDepth, maxDepth, first );
        if(d==null) {
            return -1;
        }
        return d;
    }

    public Double getDepthOfAge(final double age, final Double minDepth, final Double maxDepth, final boolean first) {
        return curve.getDepthOfAge( age, minDepth, maxDepth, first );
    }

    public float[] getAgeLimits( final float fromDepth, final float toDepth ) {
        return curve.getAgeLimits( fromDepth, toDepth );
    }

    /******************************************************
     *  Return the depths (if any) for which this LOC
     *  takes on the given age.
     *
     *******************************************************/
    public double[] getDepths( final double age ){
        return curve.getDepths( age );
    }

    /**
     * Determines whether age is constant, increasing or decreasing at or around the given depth.
     * If there is a segment of zero sedimentation rate around the given depth, then it will
     * probably return true. If there are cases where it returns neither, please fix!
     *
     * @param depth The depth
     * @return {@code true} if age is increasing, {@code false} if age is decreasing, {@code null} if
     *         age is constant.
     */
    public Boolean isAgeIncreasing(final double depth) throws SBException {
        return curve.isAgeIncreasing( depth );
    }

    /**
     * @return the maximum depth range of this Well Log
     */
    public double getMaxDepth() {
        return curve.getMaxDepth();
    }

    /**
     * @return the minimum depth range of this Well Log
     */
    public double getMinDepth() {
        return curve.getMinDepth();
    }

    /**
     * The sedimentation rate at a given depth.
     *
     * @param depth a depth for which a sedimentation rate is required
     * @return sedimentation rate at argument depth
     */
    public float getSedimentationRate( final double depth ) {
      return curve.getSedimentationRate( depth );
    }

    /**
     * @return Preferred composite standard associated with this standard
     */
    public int getStdIDPref(){
        if (prefStdID!=null) {
            return prefStdID;
        }
        return 0;
    }


    /**
     * @return The Well preference colour of this LOC
     */
    public Color getColour(){
        return this.colour;
    }

    /**
     * @return The Well line width of this LOC
     */
    public float getLineWidth(){
        return this.lineWidth;
    }

    /**
     * @return The Well comments of this LOC
     */
    public String getComment(){
        return this.comments;
    }
    /**
     * Whitespace-only text is stored as NULL. An unchanged comment causes no database write or
     * audit update.
     */
    public void updateComment( String newComment, int wellID, int interpID ) throws SQLException {
        newComment = newComment.trim();
        if ( newComment.isEmpty() ) {
            newComment = null;
        }
        if ( SB.equal( newComment, this.comments ) ) {
            return;
        }

        final String sql = "UPDATE " + sbdb.DBTableName("LOC") +
            " SET comments=" + ( newComment == null ? "NULL" : SB.DBString( newComment ) ) + " WHERE well_id=" + wellID +
            " AND interp_id=" + interpID;
        try (Statement stmt = this.sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate( sbdb.modQuery( sql ) );
        }
        this.comments = newComment;
        updateAudit( wellID, interpID );
    }

    /**
     * @return The nodes in this Line of Correlation.
     */
    public List<LOCNode> getNodes() {
        return curve.getNodes();
    }

    Date getUpdated() {
        return this.audit.updated;
    }

    /**
     * Returns an iterator over the LOCNodes. LOCNodes are sorted in depth
     * order, ie start with that with minimum depth.
     *
     * @return An iterator through the LOCNodes
     */
    public Iterator<LOCNode> getNodeIterator() {
        return curve.getNodeIterator();
    }

    /** @return The minimum age of the nodes. */
    public double getMinAge() {
        return curve.getMinAge();
    }

    /** @return The maximum age of the nodes. */
    public double getMaxAge() {
        return curve.getMaxAge();
    }

    /**
     * Calculates maximum age for a given depth range
     * @param maxDepth
     * @return Maximum age
     */
    public double getMaxAge(final Double maxDepth) {
        return curve.getMaxAge(maxDepth);
    }

    /**
     * Gets the minimum age for a given depth
     */
    public double getMinAge( final double minDepth ) {
        return curve.getMinAge( minDepth );
    }


    /** Gets the minAge and maxAge between the specified depths.
     *  Note that nodes in a disconformity zone are outside the boundary!
     *  @param minDepth,maxDepth FIXME these better be inside the model's depth limits!
     *  @return A 2D Point with minAge(x) and maxAge(y)
     */
    public Point2D getAgeRange(final double minDepth, final double maxDepth) {
        // Only checked when assertions are enabled.
        assert minDepth<maxDepth;
        final double [] ageRange=curve.getAgeRange(minDepth, maxDepth);
        return new Point2D.Double(ageRange[0], ageRange[1]);
    }

    /** Gets the minDepth and maxDepth between the specified ages.
     *  Note that nodes in a disconformity zone are outside the boundary!
     *  @return A 2D Point with minDepth(x) and maxDepth(y)
     */
    public Point2D getDepthRange(final double minAge, final double maxAge) {
        assert minAge<maxAge;
        final double [] depthRange=curve.getDepthRange( minAge, maxAge );
        return new Point2D.Double(depthRange[0], depthRange[1]);
    }

    /**
     * @return This model's disconformity nodes
     */
    public Disconformity[] getDisconformities() {
        final LinkedList<Disconformity> discnfNodes = new LinkedList<>();
        final Iterator<LOCNode> it = curve.getNodeIterator();
        while ( it.hasNext() ) {
            final LOCNode node = it.next();
            if ( IGDIntervalZone.isDisconformableBnd( node.getBnd() ) ) {
                final double age1 = node.getAge();
                LOCNode node2 = null;
                // Skips forward over consecutive disconformable nodes to the first ordinary node.
                // Those skipped nodes are consumed by this iterator, so they never start a
                // disconformity of their own.
                while ( node2 == null || IGDIntervalZone.isDisconformableBnd( node2.getBnd() ) ) {
                    if ( it.hasNext() ) {
                        node2 = it.next();
                    }
                    else {
                        break;
                    }
                }

                // No non-disconformable node follows
                if ( node2 == null || IGDIntervalZone.isDisconformableBnd( node2.getBnd() ) ) {
                    break;
                }
                final double age2 = node2.getAge();
                final double[] ages = { Math.min( age1, age2 ), Math.max( age1, age2 ) };
                final double depth = node.getDepth();
                // The ages are stored as [min, max]. "normal" records whether age increases across
                // the break. Example: ages 10 then 12 give {10,12} and normal=true.
                discnfNodes.add( new Disconformity( ages, depth, age2 > age1, node.getBnd() ) );
            }
        }
        // Returns null rather than an empty array when no disconformity is found, so callers must
        // check for null.
        if ( discnfNodes.isEmpty() ) {
            return null;
        }
        return discnfNodes.toArray(new Disconformity[discnfNodes.size()]);
    }

    /**
     * Gets the depths of any age reversals in the model.
     * @return the depths of any age reversals in the model
     */
    public double[][] getReversals() {
        final Iterator<LOCNode> it = curve.getNodeIterator();
        LOCNode lastNode = null;
        final LinkedList<double[]> revs = new LinkedList<>();
        double[] rev = null;
        while ( it.hasNext() ) {
            final LOCNode node = it.next();
            if ( lastNode == null ) {
                lastNode = node;
            }
            else if ( node.getAge() < lastNode.getAge() ) {
                if ( rev == null ) {
                    rev = new double[2];
                    rev[0] = lastNode.getDepth();
                }
            }
            else if ( rev != null ) {
                rev[1] = lastNode.getDepth();
                revs.add( rev );
                rev = null;
            }
            lastNode = node;
        }
        // A reversal that runs to the deepest node is closed at that node.
        if ( rev != null ) {
            rev[1] = lastNode.getDepth();
            revs.add( rev );
        }
        // Returns null, not an empty array, when there are no reversals.
        if ( revs.isEmpty() ) {
            return null;
        }

        final double[][] depths = new double[revs.size()][];
        for ( int i = 0; i < revs.size(); i++ ) {
            depths[i] = revs.get(i);
        }
        return depths;
    }

    public void verifyNodes() {
    }

    /**
     * Setting the analyst is only allowed when there is no database or it is not connected.
     */
    void setAnalyst( final Userdef analyst ) throws SQLException, SBException {
        if ( this.sbdb != null && this.sbdb.isConnected() ) {
            throw new SBException( "Attempt to set analyst on connected database for LOC" );
        }
        this.audit.setAnalyst( analyst.getUsrID() );
    }

    public String getRateString(final LOCNode node, final char units, final AgeFormat af, final Well well ) {
        LOCNode n = null;
        for ( final Iterator<LOCNode> it = getNodeIterator(); it.hasNext(); ) {
            final LOCNode itNode = it.next();
            if ( itNode == node  ) {
                if ( it.hasNext() ) {
                    n = it.next();
                }
                break;
            }
        }
        if ( n == null ) {
            return "";
        }

        // A disconformable segment has no sedimentation rate, so the age gap to the next node is
        // reported instead, scaled to the age format.
        if ( IGDIntervalZone.isDisconformableBnd( node.getBnd() ) )  {
            return SB.roundToSignificantFigures( ( n.getAge() - node.getAge() ) * af.getMultiplyer(), 3 ) + " " + af.getDescr();
        }

        String sedRate = "";
        // Ages closer than 0.001 are treated as equal, which reports an infinite rate instead of
        // dividing by near zero.
        if ( Math.abs( n.getAge() - node.getAge() ) < 0.001 ) {
            sedRate += "\u221e";
        }
        else {
            // "Top" is the next, deeper node, so the numerator is deeper minus shallower. Depths
            // are replaced by true vertical depth when the well has a TVD entry for them. A lookup
            // failure is logged and the measured depths are used.
            double topDepth = n.getDepth();
            double baseDepth = node.getDepth();
            try {
                if ( well != null ) {
                    final TVDepth topTVD = well.getTVDlist( false ).getTVD( topDepth );
                    if ( topTVD != null && topTVD.getTVDepth() != null ) {
                        topDepth = topTVD.getTVDepth();
                    }
                    final TVDepth baseTVD = well.getTVDlist( false ).getTVD( baseDepth );
                    if ( baseTVD != null && baseTVD.getTVDepth() != null ) {
                        baseDepth = baseTVD.getTVDepth();
                    }
                }
            }
            catch ( final SQLException e ) {
               LOGGER.log(Level.WARNING, "Error getting TVD value in LOC: ", e);
            }

            // Rate per ageFormat unit
            double r = ( DepthUtils.convFromM( topDepth, units ) - DepthUtils.convFromM( baseDepth, units ) ) / ( n.getAge() - node.getAge() );
            r = r / af.getMultiplyer(); // scaled to ageFormat
            sedRate += SB.roundToSignificantFigures( r, 3 );
        }

        return sedRate + " " + DepthUnits.getUnits( units ).getAbr() + "/" + af.getDescr();
   }

    /** Deduces the ideal age units for this well log (Ma or Ka).
     * @return An AgeFormat with value either MA or KA, depending on
     * the maximum age in the well log.
     */
    public AgeFormat getAgeFormatIdeal() {
        // Below a maximum age of 5 the well is shown in the smaller unit; that covers an empty
        // curve too, whatever getMaxAge returns then.
        if ( getMaxAge() < 5 ) {
            return AgeFormat.KA;
        }
        return AgeFormat.MA;
    }

    /** UndoableEdit for changes to Well Logs.
     * These are of three possibilities:
     * Add a node: orig == null, new != null
     * Delete a node: orig != null, new == null
     * Change a node: orig != null, new != null
     */
    public class LOCNodeEdit extends SbugsEdit {

        private final String presentationName;
        private final int wellID;
        private final int interpID;
        private final LOCNode originalNode;
        private final LOCNode newNode;

        /**
         * An edit with both nodes null reads as "new node", and redo/undo then do nothing.
         */
        private LOCNodeEdit(final int wellID, final int interpID, final LOCNode originalNode, final LOCNode newNode) {
            this.wellID = wellID;
            this.interpID = interpID;
            this.originalNode = originalNode;     // could be null
            this.newNode = newNode;
            String s;
            if(originalNode!=null && newNode!=null) {
                // Changing a node
                s = "update node ";
                // The label gains "line style" only when the boundary type changes. A depth or age
                // change alone keeps the bare "update node " text.
                if(originalNode.getBnd()!=newNode.getBnd()) {
                    s += "line style";
                }
            }
            else if(originalNode!=null) {
                //delete
                s = "delete node";
            }
            else {
                //adding
                s = "new node";
            }
            this.presentationName = s;
        }

        public void doEdit() throws SQLException {
            // A RuntimeException that wraps an SQLException is unwrapped so callers see the
            // checked exception. A RuntimeException with no cause is swallowed here, and the edit
            // is still returned as if it had been applied.
            try {
                redo();
            }
            catch (final RuntimeException re) {
                if (re.getCause() != null) {
                    if (re.getCause() instanceof SQLException) {
                        throw (SQLException)re.getCause();
                    } else {
                        throw re;
                    }
                }
            }
        }

        private void insertActionDB( final LOCNode node ) throws SQLException {
            LOC.this.storeNode(node, wellID, interpID);
        }

        private void insertActionModel( final LOCNode node ) {
            try {
                LOC.this.curve.addNode( node );
            }
            catch ( final DuplicateNodeException duplicateNodeException ) {
                throw new RuntimeException("Error inserting node", duplicateNodeException);
            }
        }

        private void deleteActionDB( final LOCNode node ) throws SQLException {
            LOC.this.deleteNode( node, wellID, interpID );
        }

        private void deleteActionModel( final LOCNode node ) {
            LOC.this.curve.removeNode( node );
        }

        @Override
        public void undo() {
            try {
                if( newNode!=null ) {
                    deleteActionDB( newNode );       // To delete
                }
                if( originalNode!=null ) {
                    insertActionDB( originalNode );  // To insert
                }
                LOC.this.sbdb.commit();
            }
            catch(final SQLException e){
                LOC.this.sbdb.doRollback();
                throw new RuntimeException("SQL Error undoing LOCNode edit", e);
            }
            if( newNode!=null ) {
                deleteActionModel( newNode );
            }
            if( originalNode!=null ) {
                insertActionModel( originalNode );
            }
            LOC.this.setChanged();
            LOC.this.notifyObservers();
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if( originalNode!=null ) {
                    deleteActionDB( originalNode );
                }
                if( newNode!=null ) {
                    insertActionDB( newNode );
                }
                LOC.this.sbdb.commit();
            }
            catch(final SQLException e){
                LOC.this.sbdb.doRollback();
                throw new RuntimeException("SQL Error redoing LOCNode edit", e);
            }
            if( originalNode!=null ) {
                deleteActionModel( originalNode );
            }
            if( newNode!=null ) {
                insertActionModel( newNode );
            }
            LOC.this.setChanged();
            LOC.this.notifyObservers();
            super.redo();
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }
    }
}
