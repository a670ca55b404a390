/*
 * Models a sequence pick, which ties one surface of a scheme to one sample of a well, with a
 * boundary code, a questionable flag, an observed flag, an optional informal name and an audit
 * record. Picks are made through the nested Builder, which checks the required fields and sets the
 * status colour. They are also made by the static load from the SQPICK and SURFACE tables, by
 * copying between the database and a workspace, or by reading an XML element. store, move and
 * delete run SQL against the sqpick table, keyed by well, interpretation, sample and surface, and
 * then set the status. updateStatus compares a pick with a list of others and marks it STORED,
 * NOTSTORED or CONFLICT.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.valdetix.model3.Discipline;
import model3.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;
import com.valdetix.model3.user.Userdef;

/** The SQPick class represents a sequence pick,
 * i.e., a pick defined by a surface associated with a particular sample (depth). */
public class SQPick implements SortEntry, SbugsStatus, SbugsSampleObject, InterpItem
{
  /**
   * Handle that every SQL call goes through; setInfName and setAnalyst refuse changes while it is
   * connected.
   */
  private final SBdb sbdb;
  private Surface surface;
  
  /**
   * Empty or null means getName and writeXML fall back to the surface; store writes null when this
   * equals the surface name.
   */
  private String informalName = "";
  private Sample sample;
  /**
   * Boundary code, turned into text by IGDIntervalZone.getBoundary; the Builder replaces 0 with
   * the surface default.
   */
  private int bnd;
  private boolean questionable;
  /**
   * Persisted as 'Y' or 'N'; a missing value reads back as observed.
   */
  private boolean observed = true;
  private Audit audit = new Audit();
  
  /**
   * STORED after a load or store, NOTSTORED after a delete or a fresh build, CONFLICT from
   * updateStatus; the XML constructor leaves it UNKNOWN.
   */
  Color status = UNKNOWN;
  
/** Loads a single sequence pick for the given IDs using the given database handle.
 *  If p is given, its fields are updated from the loaded pick and p is returned. */
  public static SQPick load(SBdb sbdb, Well well, int interpID, int sampID, int surfaceID, SQPick p)
                                                           throws SQLException, SBException
  {
    // Joining with the surface table supplies the scheme ID; the audit columns are read with the
    // "p" prefix.
    String sql = "SELECT s.sch_id,bnd,qualifier,inf,observed,"+Audit.sqlFieldString("p");
    sql += " FROM "+sbdb.DBTableName("SQPICK")+" p, "+sbdb.DBTableName("SURFACE")+" s WHERE interp_id="+
      interpID+ " AND well_id="+well.getWellID()+" AND samp_id="+sampID+" AND p.surface_id="+surfaceID + " AND p.surface_id=s.surface_id";
    // Stays null when no row matches, so the method then returns null and p is not touched.
    Builder builder=null;
    try(Statement stmt = sbdb.getDatabase().createStatement())
    {    
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      // Only the first matching row is used.
      if (rs.next())
      {
        int schID = rs.getInt("sch_id");
        IGDScheme scheme = sbdb.getIGDScheme(schID);
        int bnd = rs.getInt("bnd");

        // A stored bnd of 0 makes the Builder use the surface's default boundary.
        builder = new Builder(sbdb,scheme.getSurface(surfaceID),well.getSample(sampID), bnd );
        String strg = rs.getString("qualifier");
        if ((strg != null)&&(strg.length()>0))
        {
          // Only a qualifier of exactly "?" marks the pick questionable; any other text leaves it
          // false.
          if (strg.equals("?"))
            builder.questionable(true);
        }
        String infName = rs.getString("inf");
        // The Builder ignores a null or empty name, keeping "".
        builder.informalName(infName);
        
        // Observed flag, defaults to observed
        String observedString = rs.getString("observed");
        boolean  observed = true;
        // Only "N" means not observed; null, empty or any other value counts as observed.
        if ((observedString != null) && (observedString.length()>0))
        {
          observed = ! observedString.equals("N");
        }
        builder.observed(observed);
        
        // Audit info
        builder.audit(new Audit(rs,"p"));
        // audit() has already set STORED; this assignment repeats it directly.
        builder.status = STORED;
      }
    }
    if (builder == null)
      return null;
    if (p == null)
    {
       return builder.build();
    }
    else
    {
      // Reference comparison: p must already point at the same Surface and Sample objects that
      // were resolved from the row.
      if ((p.surface != builder.surface) || (p.sample != builder.sample))
      {
        throw new IllegalArgumentException("Attempt to copy fields to unequivalent Sequence Pick object");
      }
      // Copies these four fields into p; the rest of p is left as it was.
      p.bnd = builder.bnd;
      p.informalName = builder.informalName;
      p.questionable = builder.questionable;
      p.audit = builder.audit;
    }
    return p;
  }
  
 /**
 * Copy constructor for database load, source is database.
 * Copies the scheme of the pick to the workspace if it is not there yet.
 * @param ws The workspace.
 * @param dbPick The sequence pick to be copied to the workspace.
 * @param wsWell The workspace well.
 */
  public SQPick(SBdb ws, SQPick dbPick, Well wsWell)
                                                           throws SQLException, SBException
  {
    sbdb=ws;
    copyPrimitives(dbPick);
    // The audit is copied and then adjusted from the source handle to the workspace handle.
    audit = new Audit(dbPick.audit);
    audit.fillWorkspace(dbPick.sbdb, ws);
    // This tries to make sure database pick's scheme is present and mapped...
    IGDScheme dbScheme = dbPick.surface.getScheme();
    // The scheme is copied only when the workspace has none with this ID; loadUnits runs first so
    // the copy carries its units.
    if (ws.getIGDScheme(dbScheme.getSchID()) == null)
    {
      dbScheme.loadUnits();
      IGDScheme wsScheme = IGDScheme.copyToWorkspace(ws, dbScheme);
      ws.addIGDScheme(wsScheme);
    }
    // The surface is looked up again by ID in the workspace scheme, so the pick refers to
    // workspace objects and not database ones.
    surface = ws.getIGDScheme(dbScheme.getSchID()).getSurface(dbPick.getSurfaceID());
    // Workspace now has the scheme, including surfaces.
    sample = wsWell.getSample(dbPick.getSample().getSampID());
    status = STORED;
  }  

  /** Creates a copy of a sequence pick for the database from a workspace pick,
     the workspace pick's sample represents the sample in the database. */
  public static SQPick copyToDatabase(SBdb db, SQPick wsPick)
                                                  throws SBException, SQLException
  {
    // Finds the workspace surface by name and type in its workspace scheme, then follows its link
    // to the database surface.
    Surface dbSurface = wsPick.sbdb.getIGDScheme(wsPick.getSurface().getSchID()).
      getSurface(wsPick.getSurface().getName(), wsPick.getSurfaceType()).getLink();
      
    if (dbSurface == null)
      throw new SBException("No linked surface for sequence pick");

    // Both the surface link and the sample link must be set, otherwise SBException is thrown.
    Sample dbSample = wsPick.sample.link;
    if (dbSample == null)
      throw new SBException("Pick sample not linked");
    // A bnd of 0 is replaced by the database surface's default in the Builder.
    Builder builder = new Builder(db, dbSurface, dbSample, wsPick.getBndInt()).informalName(wsPick.informalName).
            questionable(wsPick.questionable).observed(wsPick.observed);
    builder.audit(new Audit(db,wsPick.sbdb,wsPick.audit));
    // The returned pick is only built; the caller must store it.
    return builder.build();
  }
  
  /**
   * Mirrors the stored qualifier: "?" when questionable, else "".
   */
  public String getQualifier()
  { 
    if (questionable) 
      return "?"; 
    return ""; }
  @Override
  public Sample getSample()
  {
    return sample;
  }
  /**
   * A non-empty informal name wins; otherwise surface.toString(true) is used, so surface must be
   * set in that case.
   */
  public final String getName()
  {
    if ((informalName != null) && (informalName.length() > 0))
      return informalName;
    else
      return surface.toString(true);
  }
  @Override public String toString()
  {
    if (sample != null)
      return sample.toString()+" "+ getName();
    else
      return getName();
  }
  public String getInfName()
  {
    return informalName;
  }
  public int getBndInt()
  {
    return bnd;
  }
  public String getBnd()
  {
    return IGDIntervalZone.getBoundary(bnd);
  }
  public Surface getSurface()
  {
    return surface;
  }
  public Surface.SurfaceType getSurfaceType()
  {
    if (surface == null)
      return null;
    return surface.getType();
  }
  public String getTypeString()
  {
    if (surface == null)
      return null;
    else
      return surface.getTypeString();
  }
  public boolean isObserved()
  {
    return observed;
  }
  /**
   * Copies value fields only; surface, sample, audit and status are set by the caller.
   */
  private void copyPrimitives(SQPick rhs)
  {
        informalName = rhs.informalName;
        bnd = rhs.bnd;
        questionable = rhs.questionable;
        observed = rhs.observed;
  }
  @Override
  public void delete(int wellID, int interpID, Statement s)
                                  throws SQLException
  {
    // wellID must be at least 1 and interpID at least 0, so interpretation 0 is accepted.
    if ((wellID < 1)||(interpID < 0))
       throw new IllegalArgumentException("Illegal arguments to SQPick.delete: wellID is "+wellID+", interpID is: "+interpID);
    String sql = "DELETE FROM " + sbdb.DBTableName("sqpick")  + " WHERE well_id=" + wellID
                 + " AND samp_id=" + sample.getSampID() + " AND surface_id="+surface.getSurfaceID()+ " AND interp_id=" + interpID;
    try(Statement stmt = sbdb.getDatabase().createStatement())
    {
      stmt.executeUpdate(sbdb.modQuery(sql));
    }
    // Set only after executeUpdate returns; if it throws, the status is unchanged.
    status = NOTSTORED;
  }
  public final void store(int wellID, int interpID) throws SQLException
  {
    // Class cannot be saved until surface and sample are set.
    if (surface == null)
      throw new IllegalStateException("Attempt to store pick:"+toString()+" with no linked surface");
    if (sample == null)
      throw new IllegalStateException("Attempt to store pick: "+toString()+" with no linked sample");
    try(Statement stmt = sbdb.getDatabase().createStatement())
    {
        store(wellID, interpID, sample.getSampID(), surface.getSurfaceID(), stmt);
    }
  }
  private void store(int wellID, int interpID, int sampID, int surfaceID, Statement stmt)
                          throws SQLException
  {
    // IDs must be positive; 0 or less means the object has not been assigned an ID.
    if (surfaceID <= 0)
      throw new IllegalArgumentException("Attempt to store pick with no surface ID");
    if (sampID <= 0)
      throw new IllegalArgumentException("Attempt to store pick with no sample ID");
  
    // An informal name equal to the surface name is stored as null.
    if ((informalName != null) && (surface != null) && (informalName.equals(surface.getName())))
       informalName = null;

    // questionable is written as '?' or NULL and observed as 'Y' or 'N', the same encodings that
    // load parses back.
    String sql = "INSERT INTO " + sbdb.DBTableName("sqpick")  + " (well_id,interp_id,surface_id,inf,samp_id,bnd,qualifier,observed,"+
                  Audit.sqlFieldString()+") VALUES "+"("+wellID + "," +interpID + "," +surfaceID + "," +SB.DBString(informalName)+ "," +
                    sampID + "," + bnd + "," + (questionable ? "'?'" : "NULL")+ "," + SB.DBString(observed?"Y":"N") +"," +
                        audit.sqlInsert(sbdb, stmt) +
                  ")";
    stmt.executeUpdate(sbdb.modQuery(sql));
    // STORED is set only once the insert has succeeded.
    status = STORED;
  }
  @Override
  public void move(
    int wellID,         // The borehole ID.
    int interpID,       // The current interpretation ID.
    int newInterpID)    // The interpretation ID that will point to the interpreted item after the move.
                                       throws SQLException, SBException
  {
 
    if ((wellID < 1)||(interpID < 0)||(newInterpID < 0))
       throw new IllegalArgumentException("Illegal argument to SQPick.move: wellID is "+wellID+", interpID is "+interpID+", newInterpID is "+newInterpID);
    // The audit update is done on a copy, so the in-memory audit changes only when exactly one row
    // is updated.
    Audit tempAudit = new Audit(audit);
    try(Statement stmt = sbdb.getDatabase().createStatement())
    {    
      String sql = "UPDATE " + sbdb.DBTableName("sqpick")  + " SET interp_id=" + newInterpID + ","+
                 tempAudit.sqlUpdate(sbdb,stmt,false)+" WHERE well_id=" + wellID +
             " AND samp_id=" + sample.getSampID() + " AND surface_id="+surface.getSurfaceID()+ " AND interp_id=" + interpID;
      int nUpdated = stmt.executeUpdate(sbdb.modQuery(sql));
      // An update of zero rows, or of more than one, raises SBException; try-with-resources still
      // closes the statement.
      if (nUpdated != 1)
        throw new SBException("Cannot update sequence pick: "+this);
    }
    audit = tempAudit;
  }  
  public int getSurfaceID() {
    return surface.getSurfaceID();
  }
  public int getSampID() {
    return sample.getSampID();
  }
  public boolean isQuestionable() {
    return questionable;
  }
  public int getCreator()
  {
    return audit.creator;
  }
  public int getModifier()
  {
    return audit.modifier;
  }
  public String getModifierString() throws SQLException, SBException
  {
    // Resolves the modifier's user ID through the handle and returns that user's abbreviation.
    return sbdb.getUser(audit.modifier).getAbr();
  }
  public int getUpdater()
  {
    return audit.updater;
  }
  public Date getCreated() {
    return audit.created;
  }
  public Date getModified() {
    return audit.modified;
  }
  @Override
  public Date getUpdated() {
    return audit.updated;
  }

  @Override
  public String getSortEntry()
  {
    // The sample's sort key, "-", then the upper-cased surface text; isFuncEquivalent treats equal
    // keys as the same pick.
    return sample.getSortEntry()+"-"+surface.toString().toUpperCase();
  }
  public Color getStatus()
  {
    return status;
  }  
  public String statusString()
  {
    // Returns the surface name, so surface must be set.
    return surface.getName();
  }
  
  @Override
  public List<Integer> writeXML(BufferedWriter out, int indent, char units)
                                      throws IOException
  {
    // Writes the element names that the XML constructor reads; Questionable is written only when
    // true, and the user IDs collected from the audit are returned.
    String ind1 = SB.getXMLIndent( indent );
    out.write( ind1 + "<SequencePick>\n");
    String ind = SB.getXMLIndent( indent+3 );
    out.write(ind+"<SampleID>"+sample.getSampID()+"</SampleID>\n");
    out.write(ind+"<SurfaceID>"+ surface.getSurfaceID()+"</SurfaceID>\n");
    out.write(ind+"<SchemeID>"+ surface.getSchID()+"</SchemeID>\n");
    // The pick's informal name is its primary name
    out.write(ind+"<Name>"+ SB.getXMLstring((informalName != null)&&(informalName.length()>0) ? informalName : surface.getName())+"</Name>\n");
    if (questionable)
      out.write(ind+"<Questionable>"+ questionable+"</Questionable>\n");
    out.write(ind+"<Boundary>"+ getBnd()+"</Boundary>\n");
    
    out.write(ind+"<Observed>"+ observed+"</Observed>\n");
    LinkedList<Integer> users = audit.writeXML(out,indent+3);
    
    out.write( ind1 + "</SequencePick>\n");
    return users;
  }
  public SQPick(SBdb db, Well well, Element xml)
       throws SQLException, SBException, ParseException{
    sbdb = db;
    String strg;   
    // SampleID is optional; if it is absent, sample stays null.
    if ((strg = xml.getChildTextNormalize("SampleID")) != null) {
      int sampID = Integer.parseInt(strg);
      sample = well.getSample(sampID,true);
      if (sample==null) {
        throw new SBException("Cannot find Top Sample in Pick for ID: "+sampID);
      }
    }
    // A missing SurfaceID leaves 0, which is then looked up in the scheme.
    int surfaceID =0;
    if ((strg = xml.getChildTextNormalize("SurfaceID")) != null) 
      surfaceID = Integer.parseInt(strg);
    int schemeID=0;
    // SchemeID is required; without it SBException is thrown.
    if ((strg = xml.getChildTextNormalize("SchemeID")) != null) {
       schemeID = Integer.parseInt(strg);
       surface =db.getIGDScheme(schemeID).getSurface(surfaceID);
       if (surface==null) 
          throw new SBException("No surface specified for Pick: "+sample); 
    }
    else
      throw new SBException("No surface scheme specified for Pick: "+sample);
    if ((strg = xml.getChildTextNormalize("Name")) != null) 
      if ((strg.length() > 0)&&(!strg.equalsIgnoreCase(surface.getName())))
        informalName = strg;
    if ((strg = xml.getChildTextNormalize("Questionable")) != null) 
      questionable = Boolean.parseBoolean(strg);
    if ((strg = xml.getChildTextNormalize("Boundary")) != null) 
      bnd = IGDIntervalZone.getBoundaryTypeFromString(strg);
    if ((strg = xml.getChildTextNormalize("Observed")) != null) 
      observed = Boolean.parseBoolean(strg);
    else
      observed = true;
    // Without an Audit element the default Audit is kept and a warning is printed.
    Element el = xml.getChild("Audit");
    if (el != null)
      audit = new Audit(db, el);
    else
      System.out.println("Warning: no audit info for pick: "+this);
  }

  void updateStatus(List<SQPick> picks) throws SBException
  {
    if (sample != null)
    {
    }
    SQPick pick;
    // Starts as NOTSTORED; the first functionally equivalent pick in the list, skipping this same
    // object, decides between STORED and CONFLICT.
    status = NOTSTORED;
    Iterator<SQPick> en = picks.iterator();
    while (en.hasNext())
    {
      pick = en.next();
      if (pick == this)
        continue;
      if (isFuncEquivalent(pick))
      {
        status = STORED;
        
        // Compare boundary info
        if (!pick.getSurface().getName().trim().equals(surface.getName().trim()))
          status = CONFLICT;
        else if (pick.getSurface().getType() != surface.getType())
          status = CONFLICT;
        else if (pick.getBndInt() != getBndInt())
          status = CONFLICT;
        else if (pick.questionable != questionable)
          status = CONFLICT;
        // Does informal name match for this pick object in both?
        else if ((pick.getInfName() != null) && (!pick.getInfName().equals(informalName))
                 && (!pick.getInfName().equals(pick.getSurface().getName()) || ((informalName != null) && !informalName.equals(surface.getName()))))
          status = CONFLICT;
        else if (pick.observed != observed)
          status = CONFLICT;
        // The loop stops after the first equivalent pick, so later matches are never compared.
        break;
      }
    }
  }
      
  @Override
  public boolean mergeSamples(Sample donor, Sample target) {
    boolean mergeStatus=false;
    // Reference comparison; returns true only when this pick's sample was the donor and has been
    // replaced.
    if (sample==donor) {
      sample = target;
      mergeStatus=true;
    }  
    return mergeStatus;
  } 
  
@Override public boolean isFuncEquivalent(SortEntry e) throws SBException
{
    // Any entry that is not an SQPick is never equivalent.
    if (e instanceof SQPick)
    {
      if (getSortEntry().compareTo(e.getSortEntry())==0)
        return true;
      else
      {
        SQPick comp = (SQPick) e;
        // Otherwise the samples must be functionally equivalent and the pick must use the very
        // same Surface object.
        if (sample.isFuncEquivalent(comp.getSample())&&(comp.getSurface() == surface))
          return true;
      }
    }
    return false;
}


  public void setInfName(String newInfName) throws SQLException, SBException
  {
    // Allowed only when the handle is null or not connected; a null name is stored as "".
    if (sbdb != null && sbdb.isConnected())
      throw new SBException("Attempt to set informal name on database pick: "+this);
    if (newInfName == null)
      newInfName = "";
    System.out.println("Changing informal name for pick: "+this+" to: "+newInfName);
    informalName = newInfName;
  }
  public String getSchemeName() throws SQLException
  {
    return getSchemeName(false);
  }
    public String getSchemeName(boolean useLink) throws SQLException
  {
    // Returns "Surface null" with no surface and "" when the scheme ID is 0 or less. It returns
    // the scheme text, or the linked scheme's when useLink is true and a link exists. If no scheme
    // is found it returns e.g. "Scheme ID = 7".
    if (surface == null)
      return "Surface null";
    if (surface.getSchID() > 0)
    {
      IGDScheme scheme;
        if (sbdb != null)
        {
          scheme = sbdb.getIGDScheme(surface.getSchID());
          if (scheme != null)
          {
            if (useLink && (scheme.getLink() != null))
               return scheme.getLink().toString();
            else
              return scheme.toString();
          }
        }
          return "Scheme ID = "+surface.getSchID();
    }
    else
    {
      return  "";
    }
  }  

  void setAnalyst(Userdef analyst) throws SQLException, SBException
  {
    // Same guard as setInfName; only the user ID of the analyst is passed to the audit.
    if (sbdb != null && sbdb.isConnected())
      throw new SBException("Attempt to set analyst on connected database for SQPick: "+this);
    audit.setAnalyst(analyst.getUsrID());
  }

  /** Builder that generates valid SQPick objects. */
  public static class Builder
  {
    /**
     * sbdb, surface and sample are fixed when the Builder is made; the other fields are set
     * through the chained setters.
     */
    private final SBdb sbdb;
    private final Surface surface;
    private final Sample sample;
    private String informalName = "";
    private boolean questionable = false;
    private Audit audit = new Audit();
    /**
     * Stays UNKNOWN until audit() gets a non-null value, which makes it STORED; build() turns
     * UNKNOWN into NOTSTORED.
     */
    private Color status = SbugsStatus.UNKNOWN;
    private int bnd = 0;
    private boolean observed = true;
    
    public Builder(SBdb sbdb, Surface surface, Sample sample, int bnd)
    {
      this.sbdb = sbdb;
      this.sample = sample;
      this.surface = surface;
      // Reads the surface's default boundary, so the surface must be non-null when bnd is 0.
      if (bnd == 0)
      {
        bnd = surface.getBndDefault();
      }
      this.bnd = bnd;
    }
    
    /** Returns a Builder that starts with values copied from another SQPick. */
    public static Builder copyOf(SQPick rhs)
    {
      Builder builder = new Builder(rhs.sbdb,rhs.surface,rhs.sample,rhs.bnd);
      // The same Audit object is passed to audit(), so a non-null audit gives the builder STORED
      // status.
      builder.informalName(rhs.informalName).
              questionable(rhs.questionable).
              audit(rhs.audit).
              observed(rhs.observed);
      return builder;
    }
    
    /** Returns a Builder that starts with values copied from another SQPick,
        but with a new sample. */
    public static Builder copyOf(SQPick rhs, Sample newSample)
    {
      Builder builder = new Builder(rhs.sbdb,rhs.surface,newSample,rhs.bnd);
      builder.informalName(rhs.informalName).
              questionable(rhs.questionable).
              observed(rhs.observed);
      // Assigned directly rather than through audit(), so the status stays UNKNOWN and build()
      // yields NOTSTORED.
      builder.audit = rhs.audit;
      return builder;
    }

    public Builder informalName(String informalName)
    {
      // A null or empty name is ignored and the previous value is kept.
      if ((informalName != null) && (! informalName.isEmpty()))
        this.informalName = informalName;
      return this;
    }
    
    public Builder questionable(boolean questionable)
    {
      this.questionable = questionable;
      return this;
    }
    
    public Builder observed(boolean observed)
    {
      this.observed = observed;
      return this;
    }
    
    public Builder bnd(int bnd)
    {
      // Negative values are ignored and the previous bnd is kept.
      if (bnd >= 0)
        this.bnd = bnd;
      return this;
    }
    
    public Builder audit(Audit audit)
    {
      if (audit != null)
      {
        this.audit = audit;
        status = SbugsStatus.STORED;
      }
      return this;
    }    

    /** Constructs a valid SQPick object. */
    public SQPick build()
    {
      // Rejects a missing handle, sample or surface, or a negative bnd, before any SQPick exists.
      if (sbdb == null)
        throw new IllegalStateException("Attempt to build SQPick with null data model");
      if (sample == null)
        throw new IllegalStateException("Attempt to build SQPick with null sample");
      if (surface == null)
        throw new IllegalStateException("Attempt to build SQPick with null surface");
      if (bnd < 0)
        throw new IllegalStateException("Attempt to build SQPick with illgal bnd: "+bnd);
      if (status == SbugsStatus.UNKNOWN)
        status = SbugsStatus.NOTSTORED;
      
      return new SQPick(this);
    }
    
    /** Constructs a valid SQPick object and stores it in the database. */
    public SQPick build(int wellID, int interpID) throws SQLException
    {
      // Only a warning is printed; the pick is still built and inserted, and store may throw
      // SQLException.
      if (status == SbugsStatus.STORED)
        System.out.println("WARNING: building SQPick with store, builder has stored status");
      SQPick pick = build();
      pick.store(wellID, interpID);
      return pick;
    }

    public Sample getSample()
    {
      return sample;
    }
    
    public boolean isObserved()
    {
      return observed;
    }
    
    public Surface getSurface()
    {
      return surface;
    }
  }
  
  /** Private constructor that generates valid SQPick objects; 
      called by the build() method in SQPick.Builder. */
  private SQPick(Builder builder)
  {
    // Copies every Builder field, including the status the Builder worked out.
    sbdb = builder.sbdb;
    surface = builder.surface;
    sample = builder.sample;
    bnd = builder.bnd;
    informalName = builder.informalName;
    questionable = builder.questionable;
    observed = builder.observed;
    audit = builder.audit;
    status = builder.status;
  }

  @Override
  public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Sample getBaseSample(){
    return null;
  }
  
  @Override
  public Discipline getDiscipline(){
    return null;
  }

  @Override
  public int getSchID() {
    // Needs the surface to be set.
    return surface.getSchID();
  }
  
  @Override
  public String getItemDesc(){
    return "sequence pick";
  }
  
  @Override
  public String getItemDescPlural(){
    return "sequence picks";
  }
}
