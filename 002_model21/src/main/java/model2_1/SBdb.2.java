package model2_1;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class SBdb extends SBObservable implements Observer {
		
	private Connection connection = null;
	private final TaxaMap taxa;
	private final EventDictionary events;
	private final WellManager wells;
	private HashMap<String, LogDef> logDef;
	private TreeMap<Integer, TxGroupSet> sets = null;
	private HashMap<Integer, TxGroup> txGroups = null;
	private HashMap<Integer, SynonymScheme> synSch = null;
	private TreeMap<Integer, Userdef> users = null;
	private List<AbnScheme> abnSchemes = null;
	private HashMap<Integer, InterpHdr> interpHdrs = null;
	private HashMap<Integer, CompositeStandard> compositeStandards = null;
   
 
	/**
	 * Marks an image set as the type image of a taxon, or clears that mark.
	 * If the image set has no link row yet and is to be the type, a row flagged 'Y' is inserted.
	 * When clearing the mark on an existing row, the row is deleted if the image set is also
	 * referenced by a taxon occurrence; otherwise the row's type flag is updated.
	 * The taxon's type image count is incremented or decremented accordingly.
	 * @param taxon Taxon whose type image is set or cleared.
	 * @param imageSet Image set to mark.
	 * @param pImage Whether the image set is to be the type for the taxon.
	 * @throws java.sql.SQLException Problem running query in database.
	 */
	public void setTaxonImageSetType(Taxon taxon, ImageSet imageSet, boolean pImage) throws SQLException{
		String sql;
		// The first SELECT filters on image set only, so any taxon's link row for this image set
		// counts as existing.
		try (Statement stmt = connection.createStatement()) {
			sql = "SELECT image_set_id FROM " + DBTableName("TXIMAGE") +
						" WHERE image_set_id=" + imageSet.getID();
			ResultSet rs = stmt.executeQuery(modQuery(sql));
			boolean exists = rs.next();
			boolean update = false;
			// The four cases: absent and wanted inserts a 'Y' row; present and wanted, or absent
			// and unwanted, go to the UPDATE; present and unwanted deletes or updates depending on
			// occurrence use.
			if (!exists && pImage){
				sql = "INSERT INTO " + DBTableName("TXIMAGE") +
						" (spec_id, image_set_id, type) VALUES (" + taxon.getSpecID() +
						"," + imageSet.getID() + ",'Y')";
				stmt.executeUpdate(modQuery(sql));
			}
			else if ((exists && pImage) || (!exists && !pImage)){
				update = true;
			}
			else if (exists && !pImage){
				// An image set still referenced by a taxon occurrence has its TXIMAGE row deleted;
				// otherwise the row is kept and flagged 'N'.
				sql = "SELECT image_set_id FROM " + DBTableName("TAXONOCC") + 
						" WHERE image_set_id=" + imageSet.getID();
				rs = stmt.executeQuery(modQuery(sql));
				if (rs.next()){
					// This DELETE removes every TXIMAGE row for the image set, whichever taxon it
					// belongs to.
					sql = "DELETE FROM " + DBTableName("TXIMAGE") + 
							" WHERE image_set_id=" + imageSet.getID();
					stmt.executeUpdate(modQuery(sql));
				}
				else{
					update = true;
				}
			}
			if (update){
				// The UPDATE is keyed on both taxon and image set, so a row owned by another taxon
				// is left untouched.
				sql = "UPDATE " + DBTableName("TXIMAGE") + 
						" SET type='" + (pImage ? "Y" : "N") + "'" +
						" WHERE spec_id=" + taxon.getSpecID() +
						" AND image_set_id=" + imageSet.getID();
				stmt.executeUpdate(modQuery(sql));
			}
		}
		// The count changes even when no row was inserted, updated or deleted, so calling twice
		// with the same flag changes it twice.
		if (pImage)
			taxon.incrementTypeImage();
		else
			taxon.decrementTypeImage();
    }


	
	/**
	 * Returns true when any occurrence, recorded under an analyst header using this scheme, has a
	 * subjective abundance other than empty or "+".
	 */
	public boolean hasAbnSchemeOccs(AbnScheme scheme) throws SQLException, SBException {
		Iterator<Well> wit = getWellIterator();
		while (wit.hasNext()) {
			Well well = wit.next();
			List<AnalystHeader> selectedAnalystHeaders = null;
			Iterator<AnalystHeader> ait = well.getAnalystHeaderIterator();
			while (ait.hasNext()) {
				AnalystHeader header = ait.next();
				// A scheme ID of zero or less means the header has no scheme, so it never matches.
				if (header.getAbnSchID() > 0 && header.getAbnSchID() == scheme.getID()) {
					if (selectedAnalystHeaders == null) {
						selectedAnalystHeaders = new LinkedList<>();
					}
					selectedAnalystHeaders.add(header);
				}			
			}
			Iterator <Sample> sit = well.getSamples().iterator();
			while (sit.hasNext()) {
				Sample sample = sit.next();
				Iterator <Smpdtl> dit = sample.getAnalyses().iterator();
				while (dit.hasNext()) {
					Smpdtl smpdtl = dit.next();
					boolean process = false;
					// Headers are compared by identity, so the analysis must hold the same header
					// object the well lists.
					if (selectedAnalystHeaders != null) {
						for (AnalystHeader header : selectedAnalystHeaders) {
							if (header == smpdtl.getHeader()) {
								process = true;
								break;
							}	
						}
					}
					if (process) {
						Iterator <TaxonOcc> oit = smpdtl.getOccurUnsorted().iterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								return true;
							}
						}
					}
				}
			}		
		}
		return false;
	}
	
	/**
	 * Builds a "Default" abundance scheme from the subjective abundances found on headers with no
	 * scheme, assigns it to them, and returns it, or null when none were found.
	 */
	public AbnScheme checkDefaultAbnScheme() throws SQLException, SBException, SBPermissionException {
		AbnScheme scheme = null;
		Iterator<Well> wit = getWellIterator();
		boolean done = false;
		int newSchID = 1;
		// Finds the smallest ID above every existing scheme ID; for example, with IDs 1 and 3 this
		// stops at 4. Each pass only raises the value, so the loop ends.
		while (!done) {
			done = true;
			for (AbnScheme sch : getAbnSchemes()) {
				if (newSchID <= sch.getID()) {
					newSchID++;
					done = false;
				}
			}			
		}
		try {
			while (wit.hasNext()) {
				Well well = wit.next();
				Iterator <Sample> sit = well.getSamples().iterator();
				while (sit.hasNext()) {
					Sample sample = sit.next();
					Iterator <Smpdtl> dit = sample.getAnalyses().iterator();
					while (dit.hasNext()) {
						Smpdtl smpdtl = dit.next();
						Iterator <TaxonOcc> oit = smpdtl.getOccurIterator();
						while (oit.hasNext()) {
							TaxonOcc occ = oit.next();
							if (occ.getSubAbund() != null && occ.getSubAbund().length() > 0 && !occ.getSubAbund().equals("+")) {
								String subjAbund = occ.getSubAbund();
								AnalystHeader header = smpdtl.getHeader();
								if (header == null) {
									throw new SBException("Analyst header null for Analysis: " + smpdtl);
								}
								// Headers already set to the new ID on an earlier occurrence still
								// match, so their further abundances are added as classes.
								if (header.getAbnSchID() == 0 || header.getAbnSchID() == newSchID) {
									if (scheme == null) {
										scheme = new AbnScheme(newSchID);
										scheme.setName("Default");
										try {
											scheme.addClass(subjAbund, null, 0, 0);
										}
										catch(SBException sbe) {
											// Only the letters-only class error is rewritten with
											// the occurrence and sample; any other error is
											// rethrown unchanged.
											if (sbe.getMessage().startsWith("Abundance scheme classes must consist of letters only")) {
												String newMessage = "Error creating class in Default Abundance Scheme using subjective abundance in occurrence: " + occ + 
													" in sample: " + sample.toString() + ".\n";
												newMessage += sbe.getMessage() + "\n";
												newMessage += "You should edit your source file and try the import again.";
												throw new SBException(newMessage);
											}
											else {
												throw sbe;
											}
										}
									}
									else if (scheme.getIndex(subjAbund) < 0) {
										scheme.addClass(subjAbund, null, 0, 0);
									}
									header.setAbnScheme(newSchID);
								}
							}
						}
					}
				}
			}
		}
		finally {
			if (scheme != null) {
				addAbnScheme(scheme);
			}
		}
		return scheme;
	}
	
	/**
	 * Returns the workspace copy of the header, copying it in on first use; it is only valid on a
	 * disconnected workspace.
	 */
	public InterpHdr fillInterp(InterpHdr hdr) {
		if (isConnected())
			throw new IllegalStateException("Attempt to copy InterpHdr to connected workspace");
		if (interpHdrs == null) {
			try {
				loadInterps();
			} catch (SQLException sql) {
				throw new IllegalStateException("Unexpected SQL Exception", sql);
			}
		}
		if (interpHdrs.get(hdr.getInterpID()) == null) {
			InterpHdr wsHdr = InterpHdr.copyToWorkspace(this, hdr);
			interpHdrs.put(wsHdr.getInterpID(), wsHdr);
		}
		return interpHdrs.get(hdr.getInterpID());
	}
	
	public InterpHdr addInterp(String descrip, Integer interpID) throws InvalidFieldException, SQLException {
		if (interpHdrs == null) {
			loadInterps();
		}
		// An existing ID returns the header already held, and the description passed in is
		// ignored.
		if (interpID != null && interpHdrs.get(interpID) != null) {
			return interpHdrs.get(interpID);
		}
		InterpHdr interp = new InterpHdr(this, descrip, interpID);
		interpHdrs.put(interp.getInterpID(), interp);
		return interp;	
	}
	
	/**
	 * Throws NullPointerException if interps are not loaded or the ID is unknown; the header is
	 * deleted before it is dropped from the map.
	 */
	public void deleteInterp(int interpID) throws SQLException, SBException {
		interpHdrs.get(interpID).delete();
		interpHdrs.remove(interpID);
	}
	
	/**
	 * Copies a user from the connected database into this workspace unless a user with the same ID
	 * or abbreviation is already there.
	 */
	public void fillUser(SBdb db, int userID) throws SQLException, SBException {
		assert(!isConnected() && db.isConnected());
		if (getUser(userID) != null) {
			return;
		}
		Userdef dbUser = db.getUser(userID);
		if (dbUser == null) {
			throw new SBException("User not found for user ID: " + userID  + " in SBdb.fillUser");
		}
		if (getUser(dbUser.getAbr()) == null) {
			users.put(userID, Userdef.copyToWorkspace(this, dbUser));		
		}
	}
	
	/**
	 * Parses a passed JDOM representation of a StrataBugs XML document, adding the parsed data to the 
	 * database or workspace.
	 * @param pXMLDocument document to parse
	 * @param pDataTypes data types found in the document; parsed composite standards add type 16
	 * @param pZipFile archive holding files referenced by the document
	 * @param pFileName name of the file being imported
	 * @param pProjID project ID
	 * @param pExceptions collects exceptions raised while parsing stratigraphic schemes
	 * @throws SBException
	 * @throws SQLException
	 * @throws ParseException
	 * @throws FileNotFoundException
	 * @throws IOException 
	 */
	public void parseXMLDocument(Document pXMLDocument, Set<Integer> pDataTypes, java.util.zip.ZipFile pZipFile, String pFileName,
			int pProjID, List <SBException> pExceptions) throws SBException, SQLException, ParseException,
		FileNotFoundException, IOException {
		Iterator <Element> it;
		
		it = pXMLDocument.getDescendants(new ElementFilter("UserList"));
		// getUsers() is called to make sure the users map exists before it is filled.
		if (it.hasNext()) {
			getUsers();
			Element userList = it.next();
			for (Object aElement : userList.getChildren()) {
				Element xmlUser = (Element) aElement;
				Userdef us = new Userdef(this, xmlUser);
				users.put(us.getUsrID(), us);	
			}
		}
		// The iterator has already yielded the first list, so a second UserList element raises
		// this error.
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one user list");
		}
		it = pXMLDocument.getDescendants(new ElementFilter("StratigraphicScheme"));
		while (it.hasNext()) {
			addIGDScheme(new IGDScheme(this, it.next(), pExceptions));
		}
		it = pXMLDocument.getDescendants(new ElementFilter("EnvironmentScheme"));
		while (it.hasNext()) {
			try {
				addEnvScheme(new EnvScheme(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addEnvScheme: " + e.getMessage(), e);
			}
		}
		it = pXMLDocument.getDescendants(new ElementFilter("AgeCurve"));
		while (it.hasNext()) {
			try {
				addAgeCurve(AgeCurve.parseXML(this, it.next()));
			} catch (SBPermissionException e) {
				throw new SBException("PermissionException from addAgeCurve: " + e.getMessage(), e);
			}
		}
		it = pXMLDocument.getDescendants(new ElementFilter("AbundanceScheme"));
		while (it.hasNext()) {
			getAbnSchemes();
			Element xmlAbn = it.next();
			AbnScheme abnScheme = new AbnScheme (this, xmlAbn);
			abnSchemes.add(abnScheme);
		}
		// The loop above drains the iterator, so this check can never fire.
		if (it.hasNext()) {
			throw new SBException("Error - XML document contains more than one abundance scheme list");
		}
		// Parse taxa first...
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			Element txList = it.next();
			for (Object aElement : txList.getContent(new ElementFilter("Taxon"))) {
				Element xmlTx = (Element) aElement;
				taxa.parseTaxon(xmlTx, pZipFile);
			}
		}
		// ...then genera.
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonList"));
		while (it.hasNext()) {
			Element txList = it.next();
			for (Object aElement : txList.getContent(new ElementFilter("Genus"))) {
				Element el = (Element) aElement;
				taxa.parseGenus(el, pZipFile);
			}
		}

		// Taxon groups and group sets are parsed after taxa and genera because they look those up
		// by ID and throw when one is missing.
		it = pXMLDocument.getDescendants(new ElementFilter("TaxonGroup"));
		while (it.hasNext()) {
			Element xmlGs = it.next();
			TxGroup group = parseTxGroup(xmlGs, pZipFile);
			getTxGroups();
			txGroups.put(group.getID(), group);
		}
		it = pXMLDocument.getDescendants(new ElementFilter("GroupSet"));
		while (it.hasNext()) {
			Element xmlGs = it.next();
			TxGroupSet set = parseTxGroupSet(xmlGs, pZipFile);
			getTxGroupSets();
			sets.put(set.getID(), set);
		}
		it = pXMLDocument.getDescendants(new ElementFilter("SynonymScheme"));
		while (it.hasNext()) {
			Element xmlSS = it.next();
			SynonymScheme synScheme = parseSynonymScheme(xmlSS, pZipFile);
			if (synSch == null) {
				synSch = new HashMap<>();
			}
			synSch.put(synScheme.getSchID(), synScheme);
		}
		// Parse event dictionary
		it = pXMLDocument.getDescendants(new ElementFilter("Event"));
		while (it.hasNext()) {
			Element element = it.next();
			events.parseEvent(element);
		}
		// Parse composite standards
		it = pXMLDocument.getDescendants(new ElementFilter("CompositeStandard"));
		while (it.hasNext()) {
			getCompositeStandards();
			Element element = it.next();
			CompositeStandard std = new CompositeStandard(this, element);
			// Standards without a name are dropped and do not add data type 16.
			if (std.getName() != null) {
				compositeStandards.put(std.getStdID(), std);
				if (!pDataTypes.contains(16))
					pDataTypes.add(16);
			}
		}
		// Parse logs
		it = pXMLDocument.getDescendants(new ElementFilter("WirelineLogHeader"));
		while (it.hasNext()) {
			Element element = it.next();
			// Only log headers that are direct children of the root StrataBugs element are taken
			// as definitions; others are left to the wells that contain them.
			if ("StrataBugs".equals(element.getParentElement().getName())) {
				getLogDefs();
				LogDef d = LogDef.parseXML(this, element);
				logDef.put(d.getAbr(), d);
			}
		}
		// Wells come last, since they may refer to every kind of item parsed above.
		it = pXMLDocument.getDescendants(new ElementFilter("Well"));
		while (it.hasNext()) {
			try {
				Element well = it.next();
				wells.parseWell(well, pDataTypes, pZipFile, pFileName);
			} catch (SBPermissionException sp) {
				throw new SBException(sp.getMessage(), sp);
			}
		}
	}
	
	/**
	 * Parses a passed XML element as a taxon group, adding its taxa and genera.
	 * @param xml element to parse
	 * @param pZipFile archive being imported
	 * @return the parsed group
	 * @throws SBException 
	 * @throws ParseException 
	 * @throws SQLException 
	 */
	private TxGroup parseTxGroup (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		TxGroup group = TxGroup.parseTxGroup(xml, this);
		Element taxonList = xml.getChild("TaxonList");
		LinkedList <Taxon> grpTaxa = new LinkedList<>();
		// Two layouts are read: a TaxonList child with SpeciesID elements, or direct Taxon
		// children with a SpeciesID attribute.
		if (taxonList != null) {
			for (Object o : taxonList.getContent(new ElementFilter("Taxon"))) {
				Element el = (Element) o;
				String strgID = el.getChildTextNormalize("SpeciesID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int specID = Integer.parseInt(strgID);
				Taxon taxon = taxa.getTaxon(specID);
				if (taxon == null) {
					throw new SBException("Unparsed taxon in group " + group.getName() + " (" + el.getChildTextNormalize("Species") + ")");
				}
				grpTaxa.add(taxon);
			}	
		} else {
			for  (Object o : xml.getChildren("Taxon")) {
				int specID = Integer.parseInt(((Element) o).getAttributeValue("SpeciesID"));
				// In the attribute layout an unknown ID only trips an assertion; with assertions
				// off a null taxon is added to the group.
				if (getTaxon(specID) == null) {
					assert(false);			// Make sure taxon has been parsed
				}
				grpTaxa.add(getTaxon(specID));
			}
		}
		try {
			group.addTaxa(grpTaxa);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		LinkedList <Genus> genera = new LinkedList<>();
		if (taxonList != null) {
			for (Object o : taxonList.getContent(new ElementFilter("Genus"))) {
				Element el = (Element) o;
				String strgID = el.getChildTextNormalize("GenusID");
				if (strgID == null) {
					throw new SBException("ID null in XML - invalid");
				}
				int genID = Integer.parseInt(strgID);
				Genus genus = taxa.getGenus(genID);
				if (genus == null) {
					throw new SBException("Unparsed genus in group " + group.getName() + " (" + el.getChildTextNormalize("Genus") + ")");
				}
				genera.add(genus);
			}	
		} else {
			// Unknown genus IDs here are skipped when assertions are off.
			for  (Object o : xml.getChildren("Genus")) {
				int genID = Integer.parseInt(((Element) o).getAttributeValue("GenusID"));
				Genus genus;
				if ((genus = getGenus(genID)) != null) {
					genera.add(genus);
				} else {
					assert(false);			// Make sure genus has been parsed
				}
			}
		}
		try {
			group.addGenera(genera);
		} catch (SBPermissionException sp) {
			throw new SBException(sp.getMessage(), sp);
		}
		return group;
	}

	/**
	 * Parses a passed XML element as a group set definition.
	 * @param xml element to parse
	 * @param pZipFile archive being imported
	 * @return the parsed group set
	 * @throws SBException 
	 * @throws ParseException 
	 * @throws SQLException 
	 */
	private TxGroupSet parseTxGroupSet (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		String name = xml.getChildText("SetName");
		String strgID = xml.getChildTextNormalize("SetID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int grpSetID = Integer.parseInt(strgID);
		Element ela = xml.getChild("Audit");
		Audit audit = null;
		// Problems with the audit are only printed; the set is built with a null audit.
		if (ela != null) {
		   try {
		      audit = new Audit(this, ela);
		   } catch (SBException sbe) {
		      System.out.println("Message from Audit in TxGroupSet (ignored): " + sbe.getMessage());
		   }
		} else {
		   System.out.println("Warning: no audit info for TxGroupSet: " + name);
		}
		String descr = xml.getChildTextNormalize("Description");
		boolean isOrdered = false;
		String ordered;
		if ((ordered = xml.getChildTextNormalize("Ordered")) != null) {
		   isOrdered = Boolean.parseBoolean(ordered);
		}
		TxGroupSet set = new TxGroupSet(this, grpSetID, name, 0, descr, audit, isOrdered);
		// Inline groups are stored here directly, so the map must exist even if no groups were
		// loaded.
		if (txGroups == null) {
			txGroups = new HashMap<>();
		}
		for (Object element : xml.getContent(new ElementFilter("TaxonGroup"))) {
			Element el = (Element) element;
			TxGroup group = parseTxGroup(el, pZipFile);
			txGroups.put(group.getID(), group);
			set.addGroupID(group.getID());
		}
		// Group references by ID must point to groups already parsed; this is only checked by
		// assertion.
		for (Object element : xml.getContent(new ElementFilter("Group"))) {
			Element el = (Element) element;
			int id = Integer.parseInt(el.getAttributeValue("GroupID"));
			assert(txGroups.get(id) != null);
			set.addGroupID(id);
		}
		return set;
	}
	
	private SynonymScheme parseSynonymScheme (Element xml, java.util.zip.ZipFile pZipFile) throws SBException, ParseException, SQLException {
		String name = xml.getChildText("SchemeName");
		String strgID = xml.getChildTextNormalize("SchemeID");
		if (strgID == null) {
			throw new SBException("ID null in XML - invalid");
		}
		int schemeID = Integer.parseInt(strgID);
		SynonymScheme scheme = new SynonymScheme(this, schemeID, name);
		// Each entry maps a species ID to its preferred ID; a missing ID in either one rejects the
		// whole scheme.
		for (Object element : xml.getContent(new ElementFilter("Entry"))) {
			Element el = (Element) element;
			strgID = el.getChildTextNormalize("SpeciesID");
			if (strgID == null) {
				throw new SBException("ID null in XML - invalid");
			}
			int specID = Integer.parseInt(strgID);
			strgID = el.getChildTextNormalize("PrefID");
			if (strgID == null) {
				throw new SBException("ID null in XML - invalid");
			}
			int prefID = Integer.parseInt(strgID);
			scheme.addSyn(specID, prefID);
		}
		return scheme;
	}
	
	public void parseTaxonList (File textFile) throws IOException, SQLException, SBException, SBPermissionException {
		// Only allowed on an empty, disconnected workspace, since species IDs are numbered from 1.
		if (isConnected() || taxa.getSize() > 0) {
			throw new IllegalStateException("Illegal use of taxon list parse in database");
		}
		String buff;
		try (BufferedReader in = new BufferedReader(new FileReader(textFile))) {
			buff = in.readLine();
			int specID = 1;
			while (buff != null) {
				// The ID only advances when a line yields a taxon, so skipped lines leave no gaps.
				if (taxa.parse(buff, specID, false) != null) {
					specID++;
				}
				buff = in.readLine();
			}
		}
		String fileName = textFile.getName();
		// Group is named after the file, without its extension
		int extStart = fileName.lastIndexOf('.');
		TxGroup grp = new TxGroup(this, extStart < 0 ? fileName : fileName.substring(0, extStart), "NEW", nextTxGroupID(), 0);
		grp.addTaxa(taxa.getTaxa());
		putTxGroup(grp);
	}	
	
	
}
