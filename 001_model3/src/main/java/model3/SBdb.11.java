package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.scheme.StratigraphicUnitService;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.ws.SBdm;
import com.valdetix.model3.ws.XmlWriter;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements SBdm, Observer, ConnectionProvider, UserService, StratigraphicUnitService {

    private ConnectionManager connectionManager;
    private final TaxaMap taxa;
    private final EventDictionary events;
    private final WellManager wells;
    private HashMap<Integer,Overlay>	overlays = null;
    private HashMap<String,LogDef> logDef;
    private TreeMap<Integer, TxGroupSet>  sets  = null;
    private HashMap<Integer,TxGroup>	txGroups  = null;
    private SynSch						synSch;
    private TreeMap<Integer,Userdef>	users = null;
    private HashMap<Integer,EnvScheme>	envSchemes = null;
    private HashMap<Integer,IGDScheme>	chronoSchemes = null;
    private HashMap<Integer,IGDScheme>	lstratSchemes = null;
    private HashMap<Integer,IGDScheme>	sequenceSchemes = null;
    private HashMap<Integer,IGDScheme>	biozoneSchemes = null;
    private HashMap<Integer,IGDScheme>	magnetoSchemes = null;
    private HashMap<Integer,CompositeStandard>	compositeStandards = null;

    List<AgeCurve> ageCurves = null;
    LinkedList<LithTrnScheme> lithTrnSchemes = null;

    private static boolean EXPORT_SINGLE_USER = false;
    static String EXPORT_SINGLE_USER_ABR;
    
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int addWsSynonymScheme(SBdb ws, SynonymScheme wsScheme) throws  SQLException, InvalidFieldException, SBPermissionException, SBException {
		       
		// Scheme names are matched case-insensitively, so "Default" and "default" map to the same
		// database scheme.
		Collection<SynonymScheme> c = getSynSchemes(); //Get Collection of SynonymSchemes
		SynonymScheme dbScheme = null;
		int nUpdated = 0;
		
		for (SynonymScheme s : c){//Iterate Through To Check For A Match
			if (s.getName().equalsIgnoreCase(wsScheme.getName())){ dbScheme = s; break; }//Found The Match			
		}
		if (dbScheme==null) {//Did not find the scheme, so let's add it
			dbScheme = this.addSynonymScheme(wsScheme.getName());
		}
		
		// Each entry maps a workspace synonym specID to its workspace preferred specID. Both are
		// translated through Taxon.getLink to database taxa. Entries that cannot be translated are
		// logged and skipped, not thrown.
		Iterator<Map.Entry<Integer, Integer>> it = wsScheme.getSynonyms().entrySet().iterator();

	    while (it.hasNext()) {
		        Map.Entry<Integer, Integer> entry = it.next();
		        		        
		        Taxon wsTaxon = ws.getTaxon(entry.getKey());
		        if (wsTaxon!=null) {
		        	if (wsTaxon.getLink()!=null) {
		        		Taxon dbTaxon = wsTaxon.getLink(); //Database taxon counterpart
		        		Taxon wsPref = ws.getTaxon(entry.getValue());
		        		if (wsPref!=null) {
		        			Taxon dbPref = wsPref.getLink();
		        			if (dbPref!=null) {
		        				List<Integer> existingDbSyns = dbScheme.getSyn(dbPref.getSpecID());
		        				// The cast to Integer makes contains compare by value rather than
		        				// calling a list's remove(int) style overload. A taxon that is
		        				// already present is not counted.
		        				if (!existingDbSyns.contains((Integer) dbTaxon.getSpecID())) {
		        					existingDbSyns.add(dbTaxon.getSpecID());
		        					try {
										dbScheme.updateSyn(dbPref.getSpecID(), existingDbSyns);
		        						++nUpdated;
									} catch (SBException e) {
										// A failed update is logged and the loop continues, so the
										// returned count covers only successful additions.
										System.out.println("Error adding synonym for: " + wsTaxon + ". " + e.getMessage());
									}
		        				} else {
		        					System.out.println("Synonym already exists for: " + dbTaxon);
		        				}
		        			} else {
		        				System.out.println("Workspace preferred term " + wsPref + " is unmatched in database");
		        			}
		        		} else {
		        			System.out.println("Can't find workspace taxon for ws preferred term specID: " + entry.getValue());
		        		}
		        	} else {
		        		System.out.println("Workspace taxon: " + wsTaxon + " is unmatched.");
		        	}
		        } else {
		        	System.out.println("Can't find workspace taxon for ws specID: " + entry.getKey());
		        }		        
		    }
	
		return nUpdated; //Number of synonyms added
	}
	
    public void mergeOcc( CoOccurrence coOcc, boolean mergeAbundance ) throws SQLException, SBException {
    	wells.mergeOcc( coOcc, mergeAbundance );
    }

 
    public void mergeTaxa( Taxon donor, Taxon target, int targetSpecType, int retainJuniorSynonym ) throws SQLException, SBException, SBPermissionException {
    	// Taxon events are merged before the taxa themselves are merged.
    	events.mergeTaxonEvents( donor.getSpecID(), target.getSpecID() );
    	taxa.merge( donor, target, targetSpecType, retainJuniorSynonym );
    	/* replace donor references in all wells */
    	Iterator<Well> it = wells.getWellIterator();
    	while( it.hasNext() ) {
    		Well well = it.next();
    		well.updateTaxonRef( donor, target );
    	}
    	/* replace donor with target in all groups */
    	if( txGroups != null ) {
    		for( TxGroup group : txGroups.values() ) {
    			// A group holding the donor gets the target instead. Whether a duplicate can arise
    			// depends on insertSpecies.
    			if( group.removeSpecies( donor.getSpecID() ) ) group.insertSpecies( target.getSpecID() );
    			if( group.hasChanged() ) group.notifyObservers();
    		}
    	}
    	/* update overlays */
    	if( overlays != null ) {
    		for( Overlay overlay : overlays.values() ) {
    			if( overlay.isLoaded() && overlay.hasSpecID( donor.getSpecID() ) ) {
    				// When the overlay already has the target, the donor's entry is cleared rather
    				// than renamed, so the target is not held twice. Only loaded overlays are
    				// touched.
    				if( overlay.hasSpecID( target.getSpecID() ) ) overlay.clearTaxon( donor.getSpecID() );
    				else {
    					overlay.replaceSpecID( donor.getSpecID(), target.getSpecID() );
    					overlay.notifyObservers();
    				}
    			}
    		}
    	}
    	// A positive value is treated as the synonym scheme ID to reload after the merge; 0 or
    	// less skips the reload.
    	if( retainJuniorSynonym > 0 ) getSynSch( retainJuniorSynonym ).load(); 
    	this.setChanged();
    	this.notifyObservers( donor );
    }
    
	public List<AgeCurve> getAgeCurves() throws SQLException {
		if( ageCurves == null ) {
			ageCurves = new LinkedList<AgeCurve>();
			// A disconnected workspace starts with an empty list and is filled only through
			// addAgeCurve or fillAgeCurve.
			if( isConnected() ) {
				AgeCurve.loadAll( this, ageCurves );
				Collections.sort( ageCurves );
			}
		}
		return ageCurves;
	}


	public AgeCurve getAgeCurve( int curveID ) throws SQLException {
		for( AgeCurve curve : getAgeCurves() ) {
			if( curve.getCurveID() == curveID ) return curve;
		}
		return null;
	}

	/**
	 * Add a fully configured AgeCurve to this workspace
	 * @param ageCurve the age curve to add
	 * @throws SQLException if there is a SQLException whilst adding to the db
	 */
	public void addAgeCurve( AgeCurve ageCurve ) throws SQLException, SBPermissionException {
		// A disconnected workspace cannot assign IDs, so the curve must already carry a positive
		// database ID.
		if( isConnected() ) ageCurve.store( this );
		else if( ageCurve.getCurveID() < 1 ) throw new IllegalStateException( "Attempt to add age curve to workspace with ID " + ageCurve.getCurveID() );
		if( ageCurves ==null ) ageCurves = new LinkedList<AgeCurve>();
		ageCurves.add( ageCurve );
		Collections.sort( ageCurves );
	}
	
	public void deleteAgeCurve( int curveID ) throws SQLException, SBPermissionException {
		AgeCurve curve = getAgeCurve( curveID );
		// An unknown curveID makes curve null, which throws NullPointerException here before
		// anything is removed.
		curve.delete( this );
		ageCurves.remove( curve );
		updateAuditTrail( "AGECURVE", "DELETE " + curve.getTitle() + " [" + curve.getCurveID() + "]" );
	}
	
	/** 
	 * Return the workspace age curve with the given ID. If this workspace does not hold it yet,
	 * a copy of the curve is taken from the given database and added to this workspace.
	 * @param db the database holding the age curve
	 * @param curveID the id of the age curve
	 * @return the existing or added workspace curve
	 * @throws SQLException
	 */
	public AgeCurve fillAgeCurve( SBdb db, int curveID ) throws SQLException, SBException {
		if( isConnected() ) throw new IllegalStateException( "Attempt to fill AgeCurve into connected workspace" );
		AgeCurve wsCurve = getAgeCurve( curveID );
		if( wsCurve == null ) {
			// The curve must exist in db, because a null dbCurve throws NullPointerException.
			// getAgeCurve above guarantees that ageCurves is non-null for the add.
			AgeCurve dbCurve = db.getAgeCurve( curveID );
			wsCurve = dbCurve.copyToWorkspace( this, db );
			ageCurves.add( wsCurve );
		}
		return wsCurve;
	}

	
    	/**
    	 * Write an XML file containing workspace data required by the incoming Set<Integer> dataTypes. 
    	 * Setting closeFile to false allows this method to be called sequentially to write to the same file.
    	 * @param out	BufferedWriter the XML is written to
    	 * @param dataTypes Set<Integer> The data types to write to the file
    	 * @param db database holding the export settings and licence customer
    	 * @param files a list of files collected while writing
    	 * @param closeFile boolean write the closing tag and close the writer if true
    	 * @param includeTaxonReferences not used here
    	 * @throws IOException
    	 * @throws SQLException 
     * @throws SBException 
    	 */
        public void writeXML( BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean closeFile, boolean includeTaxonReferences ) throws IOException, SQLException, SBException {
        			
    		// This reads the cached static settings without loading them, so they must already
    		// have been loaded from db by an earlier call with load true. If the abbreviation was
    		// never loaded it is null and isEmpty() throws before the null check on the next line.
    		if (db.getExportSingleUser(false) && !db.getExportSingleUserAbr(false).isEmpty()) {
    			String abr = db.getExportSingleUserAbr(false);
    			if (abr!=null && !abr.isEmpty()) this.setWorkspaceUserID(abr, dataTypes);
    		}
    		
    		final int INDENT = 3;
    		String ind = SB.getXMLIndent( INDENT );
    		String ind2 = SB.getXMLIndent( INDENT * 2 );
    
    		// This is static shared state that is cleared per call. When writeXML is called
    		// several times on one file, records from earlier calls are dropped.
    		TaxonOcc.SPECIESRECORD.clear();
    
    		XmlWriter.writeXMLHeader( out, db.getLicenceCustomer() );
    		
    		if( chronoSchemes != null ) for( IGDScheme scheme : chronoSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( lstratSchemes != null ) for( IGDScheme scheme : lstratSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( biozoneSchemes != null ) for( IGDScheme scheme : biozoneSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( sequenceSchemes != null ) for( IGDScheme scheme : sequenceSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( magnetoSchemes != null ) for( IGDScheme scheme : magnetoSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( envSchemes != null ) for( EnvScheme scheme : envSchemes.values() ) scheme.writeXML( out, INDENT );
    		if( ageCurves != null ) for( AgeCurve curve : ageCurves ) curve.writeXML( out, INDENT );
    		
    		// Only abundance schemes referenced by at least one well are exported. Every well must
    		// be a WsWell, otherwise the cast throws ClassCastException.
    		Set<Integer> abundanceSchemesInUse = new HashSet<Integer>();
    		Iterator<Well> itWell = this.getWellIterator();
    		while (itWell.hasNext()) {
    			WsWell well = (WsWell) itWell.next();
    			abundanceSchemesInUse.addAll(well.getAbnSchemeList());
    		}
    		for( AbundanceScheme abn : getAbundanceSchemeService().getAllAbundanceSchemes() ) {
    			if (abundanceSchemesInUse.contains(abn.getAbnSchID()))
    				XmlWriter.writeAbundanceScheme( out, INDENT / 3 , abn);
    		}
    
    		// Both static image caches are reset before writing, so images from a previous export
    		// are not reused.
    		Taxon.exportImages = null;
    		if( taxa.getSize() > 0 || (txGroups != null && !txGroups.isEmpty()) ) {
    			out.write( ind + "<TaxonList>\n" );
    			for( Taxon taxon : taxa.getTaxa() ) {
    				out.write( ind2 + "<Taxon Species=\"" + SB.getXMLstring(taxon.toString()) + "\">\n" );
    				taxon.writeXML( out, INDENT, files );
    				out.write( ind2 + "</Taxon>\n" );
    			}
    			/* write genera of all taxon groups */
    			Set<Genus> wsGenera = new HashSet<Genus>();
    			if(txGroups != null && !txGroups.isEmpty()) for( TxGroup group : txGroups.values() ) wsGenera.addAll( getTxGroupGenera(group) );
    			for( Genus genus : wsGenera ) {
    				out.write( ind2 + "<Genus Genus=\"" + SB.getXMLstring(genus.toString()) + "\">\n" );
    				List<String> genusLines = XmlWriter.getGenusLines( genus.getGenusCopy() );
    				XmlWriter.writeLines( out, XmlWriter.getIndentString( INDENT ), genusLines );
    				out.write( ind2 + "</Genus>\n" );
    			}
    				
    			out.write( ind + "</TaxonList>\n" );
    		}
    		if (txGroups != null && !txGroups.isEmpty()) for( TxGroup group : txGroups.values() ) group.writeXML( out, INDENT, files );
    		if (sets != null && !sets.isEmpty()) for( TxGroupSet set : sets.values() ) set.writeXML( out, INDENT, files );
    		
    		if (synSch!=null && !synSch.isEmpty()) for (SynonymScheme synScheme : synSch.values()){//Iterate through synonym schemes and write the XML
    			if (synScheme.hasSynonyms()){
    				out.write(ind + "<SynonymScheme Name=\"" + SB.getXMLstring(synScheme.getName()) + "\">\n");
    				synScheme.writeXML(out, INDENT);
    				out.write(ind + "</SynonymScheme>\n");
    			}
    		}
    		
    		out.write( ind + "<UserList>\n" );
    		for( Userdef userdef : this.getUsers() ) userdef.writeXML( out, INDENT * 2 );
    		out.write( ind + "</UserList>\n" );
    		for( SBEvent event : getSBEvents( false, null ) ) event.writeXML( out, INDENT );
    		if( compositeStandards != null ) for( CompositeStandard std : compositeStandards.values() ) std.writeXML( out, INDENT );
    		if( logDef != null ) for( LogDef ld : logDef.values() ) ld.writeXML( out, INDENT );
    		itWell = this.getWellIterator();
    		TaxonOcc.exportImages = null;
    		while( itWell.hasNext() ) {
    			WsWell well = (WsWell) itWell.next();
    			out.write( ind + "<Well Name=\"" + SB.getXMLstring(well.getWellName()) + "\">\n" );
    			// The user IDs the well reports while writing are collected into this workspace.
    			this.putUserIDs( well.writeXML( out, INDENT * 2, well.getWellUnits(), dataTypes, files ) );
    			out.write( ind + "</Well>\n" );
    		}
    
    		// The caller owns the writer when closeFile is false, and the root closing tag is
    		// written only on the final call.
    		if( closeFile ) {
    			out.write( "</StrataBugs>\n" );
    			out.flush();
    			out.close();
    		}
    	}

    	public LinkedList<LithTrnScheme> getLithTrnSchemes() throws SBException, SQLException {
    		if (this.lithTrnSchemes==null)this.lithTrnSchemes = LithTrnScheme.loadSchemes(this);
    		
    		return this.lithTrnSchemes;
    	}
    	
    	public void addLithTrnScheme(LithTrnScheme scheme) throws SBException, SQLException{
    		// This call ensures the list is loaded before scanning; a scheme whose ID is already
    		// present is silently ignored.
    		this.getLithTrnSchemes();
    		for (LithTrnScheme sch : this.lithTrnSchemes){
    			if (sch.getID()==scheme.getID()) return;
    		}
    		this.lithTrnSchemes.add(scheme);
    	}
    	
    	public void deleteLithTrnScheme(int schID) throws SBException, SQLException {
    		
    		LithTrnScheme scheme = null;
    		for (LithTrnScheme sch : this.getLithTrnSchemes()){
    			if (sch.getID()==schID){
    				scheme = sch;
    				break;
    			}
    		}
    		
    		if (scheme==null) throw new SBException("Cannot delete LithTrnScheme: No scheme with ID: " + schID + " found.");
    		
    		// The row is deleted and committed before the in-memory list is changed, so a database
    		// failure leaves the list intact.
    		LithTrnScheme.delete(this, schID);
    		this.commit();
    		this.lithTrnSchemes.remove(scheme);
    	}
    	
    	/**
    	 * Decodes the chart printing preferences.
    	 * Currently only the first, global print preference is read.
     * @return the first stored print preference value, or 0 if none is stored or the database cannot be read.
     */
    	public int decodeChartPrintPrefs(){
    		int fit = 0;
    		try {
    			String params = Lastval.getString( this, "CHPRNTPREF" );
    			// This assumes getString returns a non-null value for a missing key; a null would
    			// throw here.
    			if( params.isEmpty() ) {
    				System.out.println( "No chart print parameters to decode" );
    				return fit;
    			}
    			StringTokenizer tok = new StringTokenizer( params, "|" );
    			if( tok.hasMoreTokens() ) {
    				int token = Integer.parseInt( tok.nextToken() );
    				fit = token;
    			}
    		}
    		catch( SQLException e ) {
    			// the default is returned on a database error
    		}
    		return fit;
    	}
    	
    	public String getDBDateSQLString(long date){
    		if (this.connectionManager.getDBType()==DBType.ACCESS){
    			Date utilDate = new Date(date);
    			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			return "#" + df.format(utilDate) + "#";
    		} else if (this.connectionManager.getDBType()==DBType.H2){
    			Date utilDate = new Date(date);
    			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			return "'" + df.format(utilDate) + "'";
		} else {
    			Timestamp stamp = new Timestamp(date);
    			// For other database types, Timestamp.toString gives "yyyy-mm-dd
    			// hh:mm:ss.fffffffff", which matches the FF fractional format. Access and H2 get
    			// second precision only, delimited by # and ' respectively.
    			return "to_timestamp('" + stamp + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
    		}
    	}
    	
    	public boolean getExportSingleUser(boolean load) throws SQLException{
    		// The flag is static, so it is shared by every SBdb instance, including the workspace
    		// and the database.
    		if (load) EXPORT_SINGLE_USER = Lastval.getInt(this, "EXPSGLUSR")==1;

    		return EXPORT_SINGLE_USER;
    	}
    	
    	public void setExportSingleUser(boolean exportSingle) throws SQLException{
    		// The value is written to storage only when it differs from the cached flag. If the
    		// flag was never loaded, its default of false can hide a stored 1.
    		if (exportSingle!=EXPORT_SINGLE_USER) Lastval.putInt(this, "EXPSGLUSR", exportSingle? 1 : 0);
    		EXPORT_SINGLE_USER = exportSingle;
    	}
    	
    	public String getExportSingleUserAbr(boolean load) throws SQLException{
    		if (load) EXPORT_SINGLE_USER_ABR = this.getDatabasePref("expsglusr");
    		return EXPORT_SINGLE_USER_ABR;
    	}
    	
    	/**
    	 * The static cache is not updated here; a getExportSingleUserAbr(true) call is needed to
    	 * see the new value.
    	 */
    	public void setExportSingleUserAbr(String abr) throws SQLException{
    		this.putDatabasePref("expsglusr", abr);
    	}
    	
    	/**
    	 * Support method for writeXML which sets the user ID's of most data in the project to that of the selected user.
    	 * This should only be run on non-connected db's, i.e. in project passed to the exporter, not the server db
    	 * @param abr abbreviation of the user to assign
    	 * @param dTypes the data types whose analyst is changed
    	 * @throws SBException 
    	 */
    	void setWorkspaceUserID(String abr, Set<Integer> dTypes) throws SBException, SQLException{
    		// Every analyst reference is overwritten in memory and the user list is replaced
    		// below, so this must only run on a disconnected workspace copy and never on the
    		// server database.
    		if (this.isConnected()) throw new SBException("Attempt to change user ID on connected database");
    		
    		
    		// First, refuse to continue if a discipline has more than one comment at the same sample.
    		Iterator <Well> it = this.getWellIterator();
    		while (it.hasNext()){
    			Well well = it.next();
    			Iterator<WellInterp> interpIt = well.getInterpIterator();
    			while (interpIt.hasNext()){
    				WellInterp interp = interpIt.next();
    				for (Biocom b : interp.getComments()){
    					for (Biocom comp : interp.getComments()){
    						// The check uses reference inequality, so each pair is found twice and
    						// a comment is never compared with itself. It is quadratic in the
    						// number of comments per interpretation. Any match aborts the whole
    						// export before any analyst has been changed.
    						if (b!=comp && b.getDiscID()==comp.getDiscID() && b.getTopSample().equals(comp.getTopSample())){
    							throw new SBException("Cannot export with single user ID due to duplicated comments.\n" +
    												  "Ensure you export only one comment per discipline/depth.");
    						}
    					}
    				}
    			}
    		}

		// Now, scan for duplicate analysis numbers in the well analysis headers
		it = this.getWellIterator();
		while( it.hasNext() ) {
			Well well = it.next();
			for( Discipline discID : Discipline.values() ) {
				/* build a list of analysis headers for this discipline */
				List<AnalystHeader> discHeaders = new LinkedList<>();
				for( AnalystHeader hdr : well.getAnalystHeaders() ) {
					if( hdr.getDiscipline() == discID ) discHeaders.add( hdr );
				}

				/* if there are less than 2 headers we don't need to worry */
				if( discHeaders.size() <= 1 ) {
					continue;
				}

				/* renumber duplicate analysis numbers */
				Set<Integer> used = new HashSet<>();
				int newNo = 1;

				for( AnalystHeader h : discHeaders ) {
					if( used.contains( h.getAnalyNumber() ) ) {
						while( used.contains( newNo ) ) newNo ++;
						h.setAnalyNo( newNo );
					}
					// This records the number the header ends up with, renumbered or not, so a
					// later duplicate cannot be given it.
					used.add( h.getAnalyNumber() );
				}

			}
		}

    		//We need to find user by properties
    		Userdef newUser = this.getUser(abr);
    		
    		if (newUser==null){//User doesn't exist so make him
    			// The new user's ID is one above the highest existing key, e.g. keys {1, 4, 7}
    			// give 8. This throws if the user map is null or empty.
    			int ID = users.lastKey() + 1;
    			newUser = new Userdef( this, ID, abr, abr, "", Discipline.MICRO, Color.BLACK, null, 0, null );
    			putUser(newUser);
    		}
    		
    		System.out.println("Setting all workspace data to user: " + newUser.getAbr()); //Log

	    	List <Integer> schTypes = new LinkedList<Integer>();
	    	
	    	it = this.getWellIterator();
	    	while (it.hasNext()){
	    		Well well = it.next();
	    		//Do set analyst for samples, analyst headers and interpretations
	    		for (Integer i : dTypes){
	    			if (isInterpDataType(i)){
	    				Iterator <WellInterp> interpIt = well.getInterpIterator();
	    				while (interpIt.hasNext()){
	    					WellInterp interp = interpIt.next();
	    					switch(i){
	    					// Data type codes map to the kind of interpretation record each one
	    					// audits. Codes not listed still have the interpretation header
	    					// reassigned below.
	    					case 3: case 5: case 7: case 9://Biocom has audit object
	    						for (Biocom comment : interp.getComments(dt2discID(i))) comment.setAnalyst(newUser);
	    						break;
	    					case 10: case 11: case 12://IGD zones have audit
	    						List<IGDIntervalZone> igdList = interp.getIGDList(IGDInterval.dType2IGDtype(i));
	    						for (IGDIntervalZone zone : igdList) zone.setAnalyst(newUser);
	    						break;
	    					case 14://Sequence pick has audit
	    						for (SQPick pick : interp.getSQPicks()) pick.setAnalyst(newUser);
	    						break;
	    					case 15:
	    						for (IGDIntervalEnv env : interp.getEnvs()) env.audit.setAnalyst(newUser.getUsrID());
	    						break;
	    					case 16:
	    						for (WellEvent event: interp.getEvents()) event.setAnalyst( newUser );
		    					break;
	    					case 17:
	    						if (interp.getLOC()!=null) interp.getLOC().setAnalyst(newUser);
	    						break;
	    					case 18:
	    						for (Intcom intcom : interp.getIntcoms()) intcom.setAnalyst(newUser);
	    						break;
	    					default:
	    						break;
	    					}
	    					interp.getHeader().setAnalyst(newUser); //All interps
	    				}
	    			} else {//Data is not Well Interp Data -> Just need to switch the entries
	    				switch(i){
	    				case 1://Samples
	    					for (Sample sample : well.getSamples()) sample.setAnalyst(newUser);
	    					break;
	    				case 2: case 4: case 6: case 8://Analyst headers of the matching discipline
	    					for (AnalystHeader hdr : well.getAnalystHeaders()) if (hdr.getDiscID()== dt2discID(i)) hdr.setAnalyst(newUser);
	    					break;
	    				case 24://Markers
	    					well.getMarkers().setAnalyst(newUser);
	    					break;
	    				default:
	    					break;
    					}  
	    			}
	    		}
	    		well.setAnalyst(newUser);//Well set to user
	    	}
	    	//Time to take care of other lists
	    	if (this.chronoSchemes!=null) schTypes.add(3);
	    	if (this.lstratSchemes!=null) schTypes.add(2);
	    	if (this.biozoneSchemes!=null) schTypes.add(4);
	    	if (this.sequenceSchemes!=null) schTypes.add(10);
	    									  
	    	for (Integer i : schTypes){
	    		for (IGDScheme s : this.getIGDSchemes(i, true)) s.setAnalyst(newUser);
	    	}
	    	
	    	for (EnvScheme es : this.getEnvSchemes()) es.setAnalyst(newUser);
    	
	    	for (SBEvent e : this.getSBEvents(false, null)) e.setAnalyst(newUser);
	    	
	    	if (this.compositeStandards!=null) for (CompositeStandard cmpStd : this.compositeStandards.values()) cmpStd.setAnalyst(newUser);
	    	
	    	if (this.ageCurves!=null) for (AgeCurve ageCurve : this.ageCurves) ageCurve.setAnalyst(newUser);
	    	
	    	if (this.txGroups!=null) for (TxGroup g : this.txGroups.values()) g.setAnalyst(newUser);
	    	
	    	if (this.sets!=null) for (TxGroupSet s : this.sets.values()) s.setAnalyst(newUser);
	    	
	    	// After this the workspace holds exactly one user, so the UserList written later by
	    	// writeXML contains only this user.
	    	this.users = new TreeMap<Integer, Userdef>();
	    	this.users.put(newUser.getUsrID(), newUser);

    	}

    public String DBDate(Date date) {
        String string = SB.DBdf.format( date );
        // Access dates are delimited by '#'
        if( this.connectionManager.getDBType() == DBType.ACCESS) string = "#" + string + "#";
        else string = SB.DBString( string );
        return string;
    }

}
