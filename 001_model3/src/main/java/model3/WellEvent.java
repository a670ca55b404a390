package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventContext;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.sample.SampleType;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import model3.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * WellEvent
 * A WellEvent instance is uniquely identified by its sample ID, event ID, interp ID and well ID
 * To update a WellEvent:<ul>
 *   <li>or an unloaded WellEvent:<ol>
 *     <li>call builder and build WellEvent. Unloading occurs on build</li>
 *   </ul>
 *   <li>or a loaded WellEvent:<ol>
 *     <li>call WellEvent.load(sbdb, Well, interpID, evID, sampID, EventType, null)</li>
 *     <li>make changes to WE</li>
 *     <li>call setUpdated(userID, date);</li>
 *     <li>store WellEvent to database</li>
 *     <li>if db is connected, call load(), delete(), or move() (i.e. Interps and Workspace SBDb)</li>
 *   </ul>
 * </ul>
 */
public class WellEvent implements SbugsStatus, SortEntry, SbugsSampleObject, InterpItem
{

  private final SBdb sbdb;
  private SBEvent sbEvent;
  private Sample sample;
  private Double errPlus = null, errMinus = null;
  private EventType type = EventType.TOP;
  private Discipline discID;
  private int analyst;
  private String qualifier, comments, source, company;
  private Confidence confidence;
  Color status = UNKNOWN;
  private Audit audit = new Audit();

  /**
   * load()
   * Either returns new WellEvent or updates an existing, equivalent instance
   * A WellEvent is equivalent if it has the same sample, event and type
   *
   * @param sbdb
   * @param interpID
   * @param well
   * @param evID
   * @param sampID     - ID (not number) of sample.
   * @param type
   * @param e0         -- optional existing WellEvent to fill fields of. Can be null
   * @return
   * @throws SBException
   */
  static WellEvent load(SBdb sbdb, Well well, int interpID, int evID, int sampID, EventType type, WellEvent e0) throws
          SQLException, SBException
  {

    Builder builder = new Builder()
            .event( sbdb.getSBEvent( evID ) )
            .sample( well.getSample( sampID ) ).type( type );

    String sql0 = "SELECT disc_id,analyst,qualifier,comments,source,company,confidence,depthplus,depthminus,";

    String sql = sql0 + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName( "EVENTS" ) + " WHERE interp_id=" +
            interpID + " AND well_id=" + well.getWellID() + " AND samp_id=" + sampID + " AND ev_id=" + evID +
            " AND ev_type=" + SB.DBChar( type.getChar() );

    try ( Statement stmt = sbdb.getDatabase().createStatement() )
    {
      ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );

      if ( rs.next() )
      {

        String strg = rs.getString( "disc_id" );
        // A null disc_id leaves the discipline null. Only the first char of the column is used.
        if ( strg != null )
        {
          builder.discID( Discipline.getDisc(strg.charAt( 0 ) ) );
        }
        builder.analyst( rs.getInt( "analyst" ) );
        builder.qualifier( rs.getString( "qualifier" ) );
        builder.comments( rs.getString( "comments" ) );
        builder.source( rs.getString( "source" ) );
        builder.company( rs.getString( "company" ) );
        builder.confidence( Confidence.getConfidence( rs.getInt( "confidence" ) ) );

        // The depth errors are nullable columns. wasNull() tells a stored 0.0 apart from SQL NULL,
        // and only non-null values are passed on, so an absent error stays null.
        double depth = rs.getDouble( "depthplus" );
        if ( !rs.wasNull() )
        {
          builder.errPlus( depth );
        }

        depth = rs.getDouble( "depthminus" );
        if ( !rs.wasNull() )
        {
          builder.errMinus( depth );
        }

        builder.audit( new Audit( rs ) );

        // This is set only when a matching row exists. Otherwise build() turns the UNKNOWN status
        // into NOTSTORED.
        builder.status = STORED;

      }

    }

    if ( e0 == null ) // if no existing well event, return new well event.
    {
      return builder.build(sbdb);
    }

    // Equivalence is object identity of the sample and event, not an ID comparison. The caller
    // must pass the same Sample and SBEvent instances held by the well and database.
    if ( e0.sample == builder.sample && e0.sbEvent == builder.sbEvent && e0.type == type )
    {
      // yes, we are updating the existing well event
      e0.errPlus = builder.errPlus;
      e0.errMinus = builder.errMinus;
      e0.analyst = builder.analyst;
      e0.qualifier = builder.qualifier;
      e0.comments = builder.comments;
      e0.company = builder.company;
      e0.source = builder.source;
      e0.discID = builder.discID;

      // If no row was found, the builder status is still UNKNOWN and the other fields keep the
      // builder defaults. Those are copied into e0 as they are.
      e0.status = builder.status;
      e0.confidence = builder.confidence;

      return e0;
    }
    else
    {
      throw new IllegalArgumentException( "Attempt to copy fields to unequivalent Well Event object" );
    }
  }

  /**
   * parse()
   * This method provides the field values for a builder. It does not build the object.
   *
   * @param section
   * @param db
   * @param well
   * @return
   * @throws SQLException
   * @throws SBException
   */
  static Builder parse(DEXFile.DEXsection section, SBdb db, Well well) throws SQLException, SBException
  {

    // The builder returned here has no event set. The caller must call event() before build(), or
    // build() throws.
    Builder builder = new Builder();

    for ( int i = 0;i < section.label.size();i++ )
    {
      // The label is upper-cased, and the tests below also ignore case, so any capitalisation of a
      // label is accepted.
      String label = section.label.get( i ).toUpperCase();
      String value = section.value.get( i );

      if ( label.equalsIgnoreCase( "Type" ) )
      {
        builder.type( EventType.getType( value ) );
      }
      else if ( label.equalsIgnoreCase( "Event ID" ) )
      {
        //nop
      }
      else if ( label.equalsIgnoreCase( "Sample ID" ) )
      {
        // A non-numeric Sample ID throws NumberFormatException, which is not caught.
        builder.sample( well.getSample( Integer.parseInt( value ) ) );
      }
      else if ( label.equalsIgnoreCase( "Discipline" ) )
      {
        builder.discID( Discipline.getDisc( value ) );
      }
      else if ( label.equalsIgnoreCase( "Analyst" ) )
      {
        // Here the analyst is looked up by name and may be added to the database. The XML parse
        // instead takes a numeric user ID.
        builder.analyst( db.getAddUserID( value ) );
      }
      else if ( label.equalsIgnoreCase( "Qualifier" ) )
      {
        builder.qualifier( value );
      }
      else if ( label.equalsIgnoreCase( "Comments" ) )
      {
        builder.comments( value );
      }
      else if ( label.equalsIgnoreCase( "Source" ) )
      {
        builder.source( value );
      }
      else if ( label.equalsIgnoreCase( "Company" ) )
      {
        builder.company( value );
      }
      else if ( label.equalsIgnoreCase( "Modified" ) )
      {
        // An unparseable Modified value is ignored and leaves the audit's modified date as it was.
        try
        {
          builder.audit.modified = SB.df.parse( value );
        }
        catch ( Exception e )
        {
          //nop
        }
      }

    }

    return builder;
  }

  public Date getModified()
  {
    return audit.modified;
  }

  public String getComments()
  {
    return comments;
  }

  public String getModifierAbr()
  {

    // Without a database only the numeric modifier ID is returned. A failed lookup is reported in
    // the text instead of being thrown.
    if ( sbdb == null )
    {
      return "" + audit.modifier;
    }

    try
    {
      return sbdb.getUser( audit.modifier ).getAbr();
    }
    catch ( Exception e )
    {
      return "Not found: " + audit.modifier;
    }

  }

  public String getQualifier()
  {
    return qualifier;
  }

  @Override
  public Sample getSample()
  {
    return sample;
  }

  public Double getErrPlus()
  {
    return errPlus;
  }

  public Double getErrMinus()
  {
    return errMinus;
  }

  /*-------------------------------------------- Data access methods ----------------------------------------------*/
  public SBEvent getEvent()
  {
    return sbEvent;
  }

  public int getAnalyst()
  {
    return analyst;
  }

  /**
   * Get the discipline ID set in the WellEvent record as a char.
   *
   * @return
   */
  public char getDiscID()
  {
    return Discipline.getChar( discID );
  }

  @Override
  public Discipline getDiscipline()
  {
    return discID;
  }

  /**
   * If WellEvent does not specify a discipline for an event, return the taxon's discipline instead
   *
   * @return
   */
  public Discipline getDiscIDTaxon()
  {
    // The discipline stored on the event takes priority. Otherwise the taxon's discipline is used,
    // or null when the event has no taxon.
    if ( discID != null )
    {
      return discID;
    }

    if ( sbEvent.getTaxon() == null )
    {
      return null;
    }

    return sbEvent.getTaxon().getDisc();
  }

  public Color getStatus()
  {
    return status;
  }

  public String statusString()
  {
    return toString();
  }

  @Override
  public String toString()
  {
    return toString( true, false, true );
  }

  public String toString( boolean type, boolean qual, boolean depth )
  {
    return toString( type, qual, depth, sample.displayUnits, false, false, true );
  }

  /**
   * Returns string describing a WellEvent.
   * Elements of string added depending on provided flags.
   *
   * @param type
   * @param qual
   * @param depth
   * @param units
   * @param confidence
   * @param abr
   */
  public String toString( boolean type, boolean qual, boolean depth, char units, boolean confidence, boolean abr )
  {
    return toString( type, qual, depth, units, confidence, abr, false );
  }

  public String toString( boolean type, boolean qual, boolean depth, char units, boolean confidence, boolean abr,
                          boolean eventName )
  {

    String string = "";

    if ( depth )
    {
      string += sample.toString( units );
    }

    if ( qual && qualifier != null && !qualifier.isEmpty() )
    {
      if ( !string.isEmpty() )
      {
        string += " ";
      }
      string += qualifier;
    }

    //Prefix
    String pfx = sbEvent.getPrefix( this.type, EventContext.WELL, type );
    // A null prefix adds nothing. Every part is separated from earlier text by a single space, so
    // no leading space appears.
    if ( pfx != null )
    {
      if ( !string.isEmpty() )
      {
        string += " ";
      }
      string += pfx;
    }

    if ( !string.isEmpty() )
    {
      string += " ";
    }

    string += sbEvent.toString( false, abr, eventName, true );

    //Confidence
    if ( confidence && this.confidence != Confidence.CONFIDENT )
    {
      string += " (" + this.confidence + ")";
    }

    return string;
  }

  public char getCharType()
  {
    return type.getChar();
  }

  public EventType getTypeObj()
  {
    return type;
  }

  public String getType()
  {
    return getType( type );
  }

  public static String getType( char type )
  {
    return getType( EventType.getType( "" + type ) );
  }

  public static String getType( EventType type )
  {
    return type.toString(EventContext.WELL);
  }

  public Confidence getConfidence()
  {
    return confidence;
  }

  public Boundary getConfidenceAsBoundary()
  {
    switch ( confidence )
    {
      case CONFIDENT:
        return Boundary.CONF;
      case PROBABLE:
        return Boundary.PROB;
      case POSSIBLE:
        return Boundary.POSS;
      // Any other confidence is reported as a confident boundary.
      default:
        return Boundary.CONF;
    }

  }

  /*-------------------------------------------- Update database methods ----------------------------------------------*/
  /**
   * Delete a WE from the database
   * The SBdb must previously have been loadEvents() loaded.
   *
   * @param wellID
   * @param interpID
   * @param stmt
   * @throws SQLException
   */
  @Override
  public void delete( int wellID, int interpID, Statement stmt ) throws SQLException, SBException
  {

    if ( wellID < 1 || interpID < 0 )
    {
      throw new IllegalArgumentException( "Illegal arguments to event deletion from well: " + wellID + ", "
              + "interp: " + interpID );
    }

    String sql = "DELETE FROM " + sbdb.DBTableName( "EVENTS" ) + " WHERE interp_id=" + interpID +
            " AND samp_id=" + sample.getSampID() + " AND well_id=" + wellID + " AND ev_id=" + sbEvent.getEvID() +
            " AND (ev_type";

    // This falls through on purpose. For SINGLE the clause becomes "(ev_type is NULL or ev_type='
    // ' or ev_type='S')", so a single event is matched whether its type was stored as null, blank
    // or the SINGLE char. TOP and BASE match only their own char.
    switch ( type )
    {
      case SINGLE:
        sql += " is NULL or ev_type=' ' or ev_type";
      case TOP:
      case BASE:
        sql += "=" + SB.DBChar( type.getChar() ) + ")";
    }

    int nRows = stmt.executeUpdate( sbdb.modQuery( sql ) );
    // The key columns should identify one row. Zero or several deleted rows are reported as an
    // error, but this is checked only after the statement has already run.
    if ( nRows != 1 )
    {
      throw new SBException( "Unexpected number of rows updated: " + nRows );
    }

    // After a successful delete the object is marked NOTSTORED, so a following store() will insert
    // it again.
    status = NOTSTORED;
  }

  /**
   * store event to database; WellEvent must first have been deleted
   *
   * @param wellID
   * @param interpID
   * @throws SBException
   * @throws SQLException
   */
   final void store( int wellID, int interpID ) throws SBException, SQLException
  {
    store(wellID, interpID, sample.getSampID());
  }

  final void store( int wellID, int interpID, int sampID ) throws SBException, SQLException
  {
    if ( wellID < 1 || interpID < 0 )
    {
      throw new IllegalArgumentException( "Illegal argument to WellEvent.store: wellID is " + wellID + ", interpID is " +
              interpID );
    }

    // Only NOTSTORED rows are inserted. A STORED event is left alone without error, and PARTSTORED
    // is refused. The row must not already exist, so it has to be deleted first when rewriting.
    if ( status == NOTSTORED )
    {
      Statement stmt = sbdb.getDatabase().createStatement();

      String sql0 = "INSERT INTO " + sbdb.DBTableName( "EVENTS" ) +
              " (interp_id,ev_id,ev_type,well_id,samp_id,disc_id,analyst,qualifier,comments,source,company,confidence,";
      if ( errPlus != null )
      {
        sql0 += "depthplus,";
      }
      if ( errMinus != null )
      {
        sql0 += "depthminus,";
      }
      sql0 += Audit.sqlFieldString() + ") VALUES (" +
              interpID + "," + sbEvent.getEvID() + "," + SB.DBChar( type.getChar() ) + "," +
              wellID + "," + sampID;
      sql0 += "," + SB.DBChar( Discipline.getChar( discID ) ) + "," + ( analyst > 0 ? analyst : "NULL" ) + "," +
              SB.DBString( qualifier ) + "," +
              SB.DBString( comments ) + "," + SB.DBString( source ) + "," + SB.DBString( company ) +
              "," + confidence.getDBint() + ",";
      if ( errPlus != null )
      {
        sql0 += errPlus + ",";
      }
      if ( errMinus != null )
      {
        sql0 += errMinus + ",";
      }

      sql0 += audit.sqlInsert( sbdb, stmt ) + ")";


      try
      {
        int nRows = stmt.executeUpdate( sbdb.modQuery( sql0 ) );
        if ( nRows != 1 )
        {
          throw new SBException( "Unexpected number of rows updated: " + nRows );
        }
      }
      finally
      {
        stmt.close();
      }
      // The status is set only after exactly one row is inserted, so a failed insert leaves the
      // event NOTSTORED and it can be retried.
      status = STORED;
    }
    else if ( status == PARTSTORED )
    {
      throw new SBException( "Attempt to update SBEvent" );
    }

  }

  public String getSource()
  {
    return source;
  }

  public String getCompany()
  {
    return company;
  }

  public Date getCreated()
  {
    return audit.created;
  }

  @Override
  public Date getUpdated()
  {
    return audit.updated;
  }

  public SBEvent getSbEvent()
  {
    return sbEvent;
  }

  public int getSampID()
  {
    return sample.getSampID();
  }

  public int getCreator()
  {
    return audit.creator;
  }

  public int getModifier()
  {
    return audit.modifier;
  }

  public int getUpdater()
  {
    return audit.updater;
  }

  @Override
  public String getSortEntry()
  {
    // The name is upper-cased so that sorting and comparing ignore case.
    return sample.getSortEntry() + "-" + sbEvent.getPrefix( type, EventContext.WELL, true ) + "-" + sbEvent.getName()
            .toUpperCase();
  }

  public Audit getAudit()
  {
    return audit;
  }

  void updateStatus( List<WellEvent> events ) throws SBException, SQLException
  {
    status = NOTSTORED;
    for ( WellEvent event : events )
      if ( event != this && isFuncEquivalent( event ) )
      {
        MergeStatus merge = new MergeStatus( STORED );
        merge.compareStringField( "Analyst", event.getAnalystString(), getAnalystString(), false );
        merge.compareStringField( "Comments", event.comments, comments, false );
        merge.compareStringField( "Company", event.company, company, false );
        merge.compareCharField( "DiscID", Discipline.getChar( event.discID ), Discipline.getChar( discID ) );
        merge.compareStringField( "Qualifier", event.qualifier, qualifier, false );
        merge.compareStringField( "Source", event.source, source, false );
        merge.compareIntField( "Confidence", event.confidence.getDBint(), confidence.getDBint() );
        merge.compareDoubleField( "ErrPlus", ( event.errPlus != null ? event.errPlus : 0 ), ( errPlus != null ? errPlus : 0 ) );
        merge.compareDoubleField( "ErrMinus", ( event.errMinus != null ? event.errMinus : 0 ), ( errMinus != null ? errMinus : 0 ) );
        status = merge.getStatus();
        break;
      }
  }

  public String getAnalystString()
  {
    if ( analyst > 0 )
    {
      try
      {
        return sbdb.getUser( analyst ).getAbr();
      }
      catch ( Exception ex )
      {
        // A failed user lookup returns the exception message instead of throwing.
        return "" + ex.getMessage();
      }

    }
    else
    {
      return "";
    }
  }

  /**
   * Expects an element named "WellEvent", i.e. a WellEvent XML element
   *
   * @param ws
   * @param well
   * @param xml  - XML element from which to extract WellEvent
   * @return Builder holding the field values of the WellEvent
   * @throws SQLException
   * @throws ParseException
   */
   static Builder parse(SBdb ws, WsWell well, Element xml) throws SQLException, SBException, ParseException
  {
    // Each element that is absent leaves the builder default: empty strings, null errors,
    // CONFIDENT and no discipline. This matches writeXML(), which omits empty values.
    Builder builder = new Builder();

    SBEvent sbEvent = null;
    String strg;
    int eventID;

    if ( ( strg = xml.getChildTextNormalize( "EventID" ) ) != null )
    {
      eventID = Integer.parseInt( strg );

      sbEvent = ws.getSBEvent( eventID );
      if ( sbEvent == null )
      {
        throw new SBException( "Event null for ID: " + eventID + " in WellEvent constructor." );
      }
      builder.event( sbEvent );
    }

    int sampID;
    if ( ( strg = xml.getChildTextNormalize( "SampleID" ) ) != null )
    {
      sampID = Integer.parseInt( strg );
      // The sample is fetched from the well by ID. The second argument is passed through to the
      // well lookup.
      var sample = well.getSample( sampID, true );

      builder.sample( sample );
    }

    if ( ( strg = xml.getChildTextNormalize( "DepthPlus" ) ) != null )
    {
      var depthPlus = Double.parseDouble( strg );

      builder.errPlus( depthPlus );
    }

    if ( ( strg = xml.getChildTextNormalize( "DepthMinus" ) ) != null )
    {
      Double depthMinus = Double.parseDouble( strg );

      builder.errMinus( depthMinus );
    }

    // An empty Type element is skipped and leaves the type unset, in which case build() rejects
    // the builder.
    if ( ( strg = xml.getChildTextNormalize( "Type" ) ) != null && strg.length() > 0 )
    {
      builder.type( EventType.getType( strg ) );
    }

    if ( ( strg = xml.getChildTextNormalize( "Qualifier" ) ) != null )
    {
      builder.qualifier( strg );
    }

    if ( ( strg = xml.getChildTextNormalize( "Analyst" ) ) != null )
    {
      builder.analyst( Integer.parseInt( strg ) );
    }

    if ( ( strg = xml.getChildTextNormalize( "Source" ) ) != null )
    {
      builder.source( strg );
    }

    if ( ( strg = xml.getChildTextNormalize( "Comments" ) ) != null )
    {
      builder.comments( strg );
    }

    if ( ( strg = xml.getChildTextNormalize( "Company" ) ) != null )
    {
      builder.company( strg );
    }

    if ( ( strg = xml.getChildTextNormalize( "Uncertainty" ) ) != null && strg.length() > 0 )
    {
      builder.confidence( Confidence.getConfidence( Integer.parseInt( strg ) ) );
    }

    if ( ( strg = xml.getChildTextNormalize( "DisciplineID" ) ) != null && strg.length() > 0 )
    {
      builder.discID( Discipline.getDisc( strg.charAt( 0 ) ) );
    }

    Element el;
    if ( ( el = xml.getChild( "Audit" ) ) != null )
    {
      builder.audit( new Audit( ws, el ) );
    }

    // An event read from XML is treated as new, so store() will insert it.
    builder.status = NOTSTORED;

    return builder;
  }

  /**
   * Write the XML element for this WellEvent.
   *
   * @param out
   * @param indent - whitespace indentation
   * @param depthUnits
   * @return
   * @throws IOException
   */
  @Override
  public List<Integer> writeXML(BufferedWriter out, int indent, char depthUnits ) throws IOException
  {
    //Event tag, attributes, audit trail
    String ind1 = SB.getXMLIndent( indent );
    // The Event attribute is only a readable label built from toString(). parse() ignores it.
    out.write( ind1 + "<" + "WellEvent Event=\"" + SB.getXMLstring( this.toString() ) + "\">\n" );

    // SBEvent/eventID of SBEvent
    String ind2 = SB.getXMLIndent( indent + 3 );
    out.write( ind2 + "<EventID>" + sbEvent.getEvID() + "</EventID>\n" );
    out.write( ind2 + "<SampleID>" + sample.getSampID() + "</SampleID>\n" );
    if ( errPlus != null )
    {
      out.write( ind2 + "<DepthPlus>" + errPlus + "</DepthPlus>\n" );
    }
    if ( errMinus != null )
    {
      out.write( ind2 + "<DepthMinus>" + errMinus + "</DepthMinus>\n" );
    }
    out.write( ind2 + "<Type>" + getTypeObj().name() + "</Type>\n" );
    if ( qualifier != null && qualifier.length() > 0 )
    {
      out.write( ind2 + "<Qualifier>" + SB.getXMLstring( qualifier ) + "</Qualifier>\n" );
    }
    if ( analyst > 0 )
    {
      out.write( ind2 + "<Analyst>" + analyst + "</Analyst>\n" );
    }
    if ( source != null && source.length() > 0 )
    {
      out.write( ind2 + "<Source>" + SB.getXMLstring( source ) + "</Source>\n" );
    }
    if ( comments != null && comments.length() > 0 )
    {
      out.write( ind2 + "<Comments>" + SB.getXMLstring( comments ) + "</Comments>\n" );
    }
    if ( company != null && company.length() > 0 )
    {
      out.write( ind2 + "<Company>" + SB.getXMLstring( company ) + "</Company>\n" );
    }
    // The Uncertainty element is written only when the confidence maps to a positive DB integer.
    // When it is absent, parse() falls back to CONFIDENT.
    if ( confidence.getDBint() > 0 )
    {
      out.write( ind2 + "<Uncertainty>" + confidence.getDBint() + "</Uncertainty>\n" );
    }
    if ( discID != null )
    {
      out.write( ind2 + "<DisciplineID>" + discID.getChar() + "</DisciplineID>\n" );
    }

    // Returns the user IDs that the audit wrote, so the caller can emit their definitions.
    LinkedList<Integer> users = audit.writeXML( out, ind2.length() );

    out.write( ind1 + "</WellEvent>\n" );
    return users;
  }

  /**
   * Move a WellEvent to a different interpretation
   * Change the interpID key in the database but leave the well object unmodified with respect to the old interpID
   *
   * @param wellID
   * @param interpID
   * @param newInterpID
   * @throws SQLException
   */
  @Override
  public void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException
  {

    if ( wellID < 1 || interpID < 0 || newInterpID < 0 )
    {
      throw new IllegalArgumentException( "Illegal argument to WellEvent.move: wellID is " + wellID + ", interpID is "
              + interpID + ", newInterpID is " + newInterpID );
    }
    Statement stmt = sbdb.getDatabase().createStatement();
    // The audit change is made on a copy and assigned back only after exactly one row is updated.
    // If the update throws, this object keeps its previous audit.
    Audit tempAudit = new Audit( audit );

    String sql = "UPDATE " + sbdb.DBTableName( "events" ) + " SET interp_id=" + newInterpID + "," +
            tempAudit.sqlUpdate( sbdb, stmt, false ) + " WHERE well_id=" + wellID + " AND samp_id=" + sample.getSampID()
            + " AND ev_id=" + sbEvent.getEvID() + " AND interp_id=" + interpID +
            " AND (ev_type";
    // This falls through like the switch in delete(). SINGLE here matches a null ev_type or the
    // SINGLE char, and TOP and BASE match only their own char.
    switch ( type )
    {
      case SINGLE:
        sql += " is NULL or ev_type";
      case TOP:
      case BASE:
        sql += "=" + SB.DBChar( type.getChar() ) + ")";
    }

    try
    {
      int nRow = stmt.executeUpdate( sbdb.modQuery( sql ) );

      if ( nRow != 1 )
      {
        throw new SBException( "Error moving event: " + this + ". Number returned from update: " + nRow );
      }
    }
    finally
    {
      stmt.close();
    }

    // Only the audit is replaced. The in-memory object still reflects the old interpretation, as
    // the method contract states.
    this.audit = tempAudit;
  }

  @Override
  public boolean mergeSamples(Sample donor, Sample target)
  {
    // The sample is compared by identity. It is replaced only when this event points at the donor
    // sample.
    if ( sample == donor )
    {
      sample = target;
      return true;
    }
    return false;
  }

  void setEvent(SBEvent event)
  {
    this.sbEvent = event;
  }

  void setType(EventType type)
  {
    this.type = type;
  }

  void setUpdated(int updater, Date updated)
  {
    this.audit.updater = updater;
    this.audit.updated = updated;
  }

  /**
   * Returns true if other is a WellEvent which describes a function equivalent object. See criteria below
   * <p>
   * Function-equivalence criteria are:<ul>
   * <li>equality of the sort entries of the two objects, which incorporate the
   * sample, event prefix and event name. See getSortEntry()</li>
   * <p>
   * <li>or function-equivalence of the samples and equality of the event name and type. A more
   * approximate test with implications to be considered by user.</li></ul>
   *
   * @param e
   * @return
   * @throws SBException
   */
  @Override
  public boolean isFuncEquivalent(SortEntry e) throws SBException
  {
    if ( !( e instanceof WellEvent ) )
    {
      return false;
    }

    // The sort entries combine sample, prefix and upper-cased event name. Equal entries are
    // accepted first, before the looser comparison below.
    if ( this.getSortEntry().compareTo( e.getSortEntry() ) == 0 )
    {
      return true;
    }

    //Compare as WellEvent objects avoiding superclass explosion
    WellEvent comp = (WellEvent) e;

    // This is a weaker match: functionally equivalent samples, the same type and the same event
    // name ignoring case. The prefix is not compared.
    if ( sample.isFuncEquivalent( comp.sample ) &&
            this.type == comp.type &&
            sbEvent.getName().toUpperCase().equals( comp.sbEvent.getName().toUpperCase() ) )
    {
      return true;
    }

    return false;
  }

  void setAnalyst(Userdef analyst) throws SQLException, SBException
  {
    // Changes to the analyst are refused while the database is connected.
    if ( sbdb != null && sbdb.isConnected())
    {
      throw new SBException( "Attempt to set analyst on connected database for event: " + this );
    }

    if ( this.analyst > 0 )
    {
      this.analyst = analyst.getUsrID();
    }

    this.audit.setAnalyst( analyst.getUsrID() );
  }

  /**
   * Returns the depth gap to the nearest neighbouring sample in the well's sample list, skipping
   * LOG samples. When discID is given, only samples that have data for that discipline count. For
   * example, a TOP at 1200 whose nearest earlier qualifying sample is at 1150 gives 50. A BASE at
   * 1200 whose next qualifying sample is at 1260 gives 60. Returns null when no qualifying
   * neighbour exists or the type is neither TOP nor BASE.
   */
  public static Double getEventError(Well well, Sample sample, Discipline discID, EventType eventType)
          throws SQLException
  {

    Double error = null;

    if ( eventType == EventType.TOP )
    {
      Sample prevSample = null;
      int index = well.getSamples().indexOf( sample ) - 1;
      while ( index >= 0 )
      {
        prevSample = well.getSamples().get( index );

        if ( prevSample.getType() == SampleType.LOG )
        {
          index--;
          continue;
        }

        if ( discID == null || prevSample.hasDisciplineData( discID.getChar() ) )
        {
          break;
        }
        index--;
      }

      // When the loop runs out of samples, prevSample holds the last one examined, so the
      // discipline test is repeated here to reject it.
      if ( prevSample != null && ( discID == null || prevSample.hasDisciplineData( discID.getChar() ) ) )
      {
        error = sample.getDepth() - prevSample.getDepth();
      }
    }
    if ( eventType == EventType.BASE )
    {
      Sample nextSample = null;
      int index = well.getSamples().indexOf( sample ) + 1;

      while ( index >= 0 && index < well.getSamples().size() )
      {
        nextSample = well.getSamples().get( index );

        if ( nextSample.getType() == SampleType.LOG )
        {
          index++;
          continue;
        }

        if ( discID == null || nextSample.hasDisciplineData( discID.getChar() ) )
        {
          break;
        }
        index++;
      }

      // This repeats the discipline test, for the same reason as the TOP branch.
      if ( nextSample != null && ( discID == null || nextSample.hasDisciplineData( discID.getChar() ) ) )
      {
        error = nextSample.getDepth() - sample.getDepth();
      }

      return error;
    }

    return error;
  }

  /**
   * Updates the type of all EVENTS records of an event to SINGLE, FLOATING or LOG.
   * <p>
   * The object data should have been sync'ed on the update so no object update is made here.
   *
   * @param db
   * @param evID
   * @param single - if true, update to SINGLE, otherwise LOG/FLOATING
   * @param updateSingleToTops - if true, update to FLOATING, otherwise LOG.
   *                           Not required if single is true.
   * @return
   */
  static boolean updateType(SBdb db, int evID, boolean single, Boolean updateSingleToTops) throws SQLException
  {
    // The updateSingleToTops flag is read only when single is false, so it may be null only in
    // that case.
    assert ( single || updateSingleToTops != null );

    try ( Statement stmt = db.getDatabase().createStatement() )
    {
      Audit audit = new Audit(); //This refreshes audit info
      // 'S' means SINGLE, 'F' means FLOATING and 'L' means LOG. Every EVENTS row with this ev_id
      // is changed, across all wells and interpretations.
      String sql = "UPDATE " + db.DBTableName( "EVENTS" ) + " SET ev_type=" +
              SB.DBChar( ( single ? 'S' : ( updateSingleToTops ? 'F' : 'L' ) ) ) + "," +
              audit.sqlUpdate( db, stmt, false ) + " WHERE ev_id=" + evID;

      //Update EVENTS record
      int nRows = stmt.executeUpdate( db.modQuery( sql ) );
      // Returns false when no record of the event exists. This is not treated as an error.
      return nRows > 0;
    }
  }

  private WellEvent(Builder builder, SBdb sbdb)
  {
    this.sbdb = sbdb;
    sbEvent = builder.sbEvent;
    sample = builder.sample;
    errPlus = builder.errPlus;
    errMinus = builder.errMinus;
    type = builder.type;
    discID = builder.discID;
    analyst = builder.analyst;
    qualifier = builder.qualifier;
    comments = builder.comments;
    source = builder.source;
    company = builder.company;
    audit = builder.audit;
    status = builder.status;
    confidence = builder.confidence;
  }

   public static class Builder
   {
    private SBEvent sbEvent;
    private Sample sample;
    private Double errPlus = null, errMinus = null;
    private EventType type;
    private Discipline discID = null;
    private int analyst = 0;
    private String qualifier = "", comments = "", source = "", company = "";
    Color status = UNKNOWN;
    private Audit audit = new Audit();
    private Confidence confidence = Confidence.CONFIDENT;

     /**
      * Build WellEvent from Builder instance.
      * The WellEvent status is either set to (1) the value in the builder, or (2) set to NOTSTORED.
      * A null sbdb is rejected.
      *
      * @return
      */
    WellEvent build(SBdb sbdb)
    {
      // The build is rejected unless the database, event, sample and a type registered on the
      // event are all present.
      if ( sbdb == null )
      {
        throw new IllegalArgumentException( "Attempt to build WellEvent with null data model" );
      }

      if ( sbEvent == null )
      {
        throw new IllegalStateException( "Attempt to build WellEvent with null event" );
      }

      if ( sample == null )
      {
        throw new IllegalStateException( "Attempt to build WellEvent with null sample" );
      }

      if ( type == null )
      {
        throw new IllegalStateException( "Attempt to build WellEvent with invalid event type. Ev_id=" + sbEvent.getEvID() +
                "\nName: " + sbEvent.getName() );
      }

      if ( !sbEvent.hasEvType( type ) )
      {
        throw new IllegalStateException( "Attempt to build WellEvent with unregistered event type. Ev_id=" +
                sbEvent.getEvID() + ", type=" + type +
                "\nName: " + sbEvent.getName() );
      }

      //Set status of the object or, if already loaded, the object status
      if ( status == UNKNOWN )
      {
        status = NOTSTORED;
      }

      //Call back to constructor
      return new WellEvent(this, sbdb);
    }

     /**
      * Build WellEvent from Builder instance and store the record.
      *
      * @param sbdb
      * @param wellID
      * @param interpID
      * @return the WellEvent.
      * @throws SBException
      * @throws SQLException
      */
    WellEvent build(SBdb sbdb, int wellID, int interpID) throws SBException, SQLException
    {
      WellEvent event = build(sbdb);

      if ( status == UNKNOWN )
      {
        status = NOTSTORED;
      }

      // The store inserts only when the built event is NOTSTORED. An event built with STORED
      // status is not written.
      event.store( wellID, interpID );
      return event;
    }
    
    public Builder type(EventType type)
    {
      this.type = type;
      return this;
    }
    
    /**
     * A null argument is ignored and the field keeps its "" default. Non-null values are trimmed.
     * The same applies to the three setters below.
     */
    public Builder qualifier(String q)
    {
      if ( q != null )
        qualifier = q.trim();
      return this;
    }
    
    public Builder comments(String q)
    {
      if ( q != null )
        comments = q.trim();
      return this;
    }
    
    public Builder source(String q)
    {
      if ( q != null )
        source = q.trim();
      return this;
    }
    
    public Builder company(String q)
    {
      if ( q != null )
        company = q.trim();
      return this;
    }
    
    public Builder discID(Discipline discID)
    {
      this.discID = discID;
      return this;
    }
    
    public Builder analyst(int analyst)
    {
      // Negative IDs are ignored. 0 means no analyst, which store() writes as NULL and writeXML()
      // omits.
      if ( analyst >= 0 )
        this.analyst = analyst;
      return this;
    }
    
    public Builder audit(Audit audit)
    {
      // The audit is copied, so later changes to the argument do not reach the builder.
      if ( audit != null )
        this.audit = new Audit( audit );
      return this;
    }
    
    public Builder event(SBEvent event)
    {
      this.sbEvent = event;
      return this;
    }
    
    public Builder sample(Sample sample)
    {
      this.sample = sample;
      return this;
    }

    public Builder errPlus(Double errPlus)
    {
      this.errPlus = errPlus;
      return this;
    }
    
    /**
     * Has no effect.
     */
    public Builder errDefault(boolean errDefault)
    {
      return this;
    }
    
    public Builder errMinus(Double errMinus)
    {
      this.errMinus = errMinus;
      return this;
    }
    
    public Builder confidence(Confidence confidence)
    {
      this.confidence = confidence;
      return this;
    }

     /**
      * The event, sample and analyst are not copied and must be set on the returned builder. The
      * status is left UNKNOWN, so the built copy is NOTSTORED.
      */
     public static Builder copyOf(WellEvent rhs)
     {
      var builder = new Builder()
       .type(rhs.getTypeObj())
       ;
      
      builder.discID(rhs.discID)
       .audit( new Audit(rhs.audit) )
      ;
      
      builder.source(rhs.source)
       .comments(rhs.comments)
       .company(rhs.company)
       .qualifier(rhs.qualifier)
       .confidence(rhs.confidence)
      ;
      
      builder.errPlus(rhs.errPlus)
       .errMinus(rhs.errMinus)
       ;
      
      return builder;
    }

     public Sample getSample()
     {
      return sample;
    }

     public SBEvent getSBEvent()
     {
      return sbEvent;
    }

     public char getType()
     {
      return type.getChar();
    }

  }

   /**
    * A WellEvent has no base sample.
    *
    * @return null
    */
  @Override
  public Sample getBaseSample()
  {
    return null;
  }

   /**
    * A WellEvent has no scheme ID.
    *
    * @return 0
    */
  @Override
  public int getSchID()
  {
    return 0;
  }

   @Override
   public void writeDEX( FileWriter out, String eol, char uDepth, SimpleDateFormat df ) throws
           IOException, SBException, SQLException
   {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

   @Override
   public String getItemDesc()
   {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

   @Override
   public String getItemDescPlural()
   {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

}
