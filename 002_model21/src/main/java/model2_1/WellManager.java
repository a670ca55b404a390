/*
 * Keeps one in-memory Well object per well ID and loads each Project once, so every caller shares
 * the same instances. When the database is connected, wells are read lazily through getWell and
 * project membership comes from the SBWLMB table; offline, only wells already in the map are used.
 * Workspace wells are created from files, XML or database wells, and getNextWellID numbers them.
 * Membership changes update both the table and each well header, then refresh the project's audit
 * and notify its observers.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class WellManager {
	/**
	 * isConnected on this decides throughout whether a method queries the database or works only
	 * from the wells already loaded.
	 */
	private final SBdb sbdb; 
	/**
	 * Keyed by well ID; addWell rejects ID 0 and a second instance for the same ID, so each ID
	 * maps to exactly one object.
	 */
	private final HashMap<Integer,Well> wells = new HashMap<>(); // map of all wells currently loaded
	/**
	 * Keyed by project ID, so iteration runs in ascending ID order. putProject, deleteProject and
	 * refreshProjects change it inside synchronized blocks.
	 */
	private final TreeMap<Integer,Project> projects = new TreeMap<>();
	/**
	 * Set after the first loadProjects call even when offline and nothing was read, so loading
	 * happens at most once; refreshProjects does nothing until it is set.
	 */
	private boolean projectsLoaded=false;


// constructor
	WellManager(SBdb sbdb) throws SQLException  {
		this.sbdb=sbdb;
	}
	
	/**
	 * Runs over every loaded well in HashMap order, unsorted.
	 */
	Iterator<Well> getWellIterator() { 
		return wells.values().iterator(); 
	}

// handle project wells
	public enum WELLSORT { 
		/**
		 * The stored number is returned by toInt but is not used by sortWells, which switches on
		 * the constant itself.
		 */
		NS(  0,"North - South"),
		SN(180,"South - North"),
		WE(270,"West - East"),
		EW( 90,"East - West");
		private final int origin;
		private final String desc;
		WELLSORT(int sort,String desc) { 
			this.origin=sort; 
			this.desc=desc; 
		}
		public int toInt() { 
			return this.origin;
		}
		@Override
		public String toString() {
			return desc;
		}
	};

	/**
	 * Latitude and longitude are nullable and are compared with < and >, so wells missing either
	 * value are removed first. Without this step the comparisons would throw on unboxing null. NS
	 * and EW put the larger value first (north before south, east before west); SN and WE put the
	 * smaller value first. Example with NS: latitudes 5 then 10 are swapped to 10 then 5.
	 */
	public static void sortWells(List<Well> list,WELLSORT direction) {
		// remove any projects wells w/o surface location and keep them to re-add later
		List<Well> removed=new LinkedList<>();
		{
			Iterator<Well> it=list.iterator();
			while(it.hasNext()) {
				Well w=it.next();
				if((w.getHeader().getLat_dec()==null)
					|| (w.getHeader().getLong_dec()==null)) {
					it.remove();
					removed.add(w);
				}
			}
		}
		// With fewer than two located wells there is nothing to order, but the removed wells are
		// still put back so the caller's list loses none.
		if(list.size()<2) {
			list.addAll(removed);
			return;
		}

		boolean sorted=false;
	// sort list in place 
		while (!sorted) { 
			sorted=true;
			for(int i=1;i<list.size();i++) {
				Well w1 = list.get(i-1);
				Well w2 = list.get(i);
				switch(direction) {
					case NS : if(w1.getHeader().getLat_dec()<w2.getHeader().getLat_dec()) sorted=false; break;
					case SN : if(w1.getHeader().getLat_dec()>w2.getHeader().getLat_dec()) sorted=false; break;
					case WE : if(w1.getHeader().getLong_dec()>w2.getHeader().getLong_dec()) sorted=false; break;
					case EW : if(w1.getHeader().getLong_dec()<w2.getHeader().getLong_dec()) sorted=false; break;
				}
				// Removing index i-1 shifts w2 there, then w1 is inserted at i. Example: [A,B,C]
				// at i=1 becomes [B,C] and then [B,A,C].
				if(!sorted) { 
					list.remove(i-1); 
					list.add(i, w1);
				}
			}
		}
		// Wells without a location always end up at the tail, in their original relative order.
		list.addAll(removed);
	}

	List<Well> getWells(int projID,WELLSORT order) throws SQLException, SBException {
		// getWells returns a new list, so sorting it in place leaves the map untouched.
		List<Well>list=getWells(projID);
		sortWells(list,order);
		return list;
	}
	

// get wells for project - if offline and project ID is 0 then get all loaded wells
// NOTE: if offline db connection, only return wells currently loaded
	
	List<Well> getWells(int projID) throws SQLException, SBException  {
		// Each call builds a new list. When connected, wells go through getWell, so this also
		// fills the map. At the end the list is put in Well's natural order.
		ArrayList<Well> list=new ArrayList<>();
		if(sbdb.isConnected()) {
			String sql="SELECT well_id FROM " + sbdb.DBTableName("SBWLMB") + " WHERE ID=" + projID;
			try(Statement stmt=sbdb.getDatabase().createStatement()) {
				ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
				while(rs.next()) {
					try {
						Well well=this.getWell(rs.getInt("well_id"));
						// Checked only with assertions enabled; it checks that the header agrees
						// with the membership table.
						assert well.getHeader().isProjectMember(projID);
						list.add(well);
					}
					catch(SBException e) {
						// getWell wraps permission and illegal-state failures as the cause of an
						// SBException. Those wells are logged and skipped so one unreadable well
						// does not abort the list; any other SBException ends the whole listing.
						if(e.getCause()!=null && (e.getCause() instanceof SBPermissionException || e.getCause() instanceof IllegalStateException)) {
							System.out.println("Did not add well to project list: " + e.getMessage());
						}
						else {
							throw e;
						}
					}
				}
			}
		}
		else {
			for(Well well:wells.values()) {
				if(projID!=0) {
					if(!well.getHeader().isProjectMember(projID)) {
						continue;
					}
				}
				list.add(well);
			}
		}
		Collections.sort(list);
		return list;
	}	

	Iterator<Well> getWellIterator(int projectID) throws SQLException, SBException {
		return getWells(projectID).iterator();
	}

	Iterator<Well> getWellIterator(int projectID,WELLSORT order) throws SQLException, SBException {
		return getWells(projectID,order).iterator();
	}
	/**
	 * Builds the full list just to count it, so when connected this runs the query and may load
	 * wells.
	 */
	int getnWells(int projID) throws SQLException, SBException {
		return getWells(projID).size();
	}
	
	/**
	 * nWell indexes the loaded wells in natural order. The list is rebuilt and sorted on every
	 * call. An index outside 0 to size-1 throws IndexOutOfBoundsException.
	 */
	Well getWellAt(int nWell) {
		ArrayList<Well> list=new ArrayList<>(wells.values());
		Collections.sort(list);
		return list.get(nWell);
	}

	Well getWell(int wellID) throws SQLException, SBException {
		// A cached well is returned without touching the database. Offline, an uncached ID returns
		// null.
		Well well=wells.get(wellID);
		if(well==null && sbdb.isConnected()) {
			try {
				well=new Well(sbdb,wellID);
				wells.put(wellID, well);
			} 
			catch(IllegalStateException | SBPermissionException pe) {
				// Keeps the original exception as the cause; getWells relies on this to tell
				// skippable wells from real errors.
				throw new SBException(pe.getMessage(),pe);
			}
		}
		return well; 
	}

	
	void addWell(Well well) {
		// Adding the same instance again is a no-op, though it trips the assertion when assertions
		// are enabled. A different instance with an existing ID throws.
		if(well.getWellID()==0)  throw new IllegalArgumentException("Attempt to add well with ID 0"); 
		if(wells.get(well.getWellID())!=null) {
			if(wells.get(well.getWellID())==well) {
				assert false;
				return;
			}
			throw new IllegalArgumentException("Attempt to add duplicate well");
		}
		wells.put(well.getWellID(), well);
	}

	
// create new well in database 
	Well addWell(String wellCode,WellHeader header) throws SQLException, SBException {
		// The code check, country check and default description all run before nextControl, so a
		// rejected well does not use up a new ID.
		String sql="SELECT well_code FROM " + sbdb.DBTableName("WELL_IDENT") + " WHERE well_code=?";
		try(PreparedStatement stmt=sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			stmt.setString(1, wellCode);
			ResultSet rs=stmt.executeQuery();
			if(rs.next()) {
				throw new SBException("Well code: '" + wellCode + "' Already exists. Well not saved");
			}
			if( (header.getCountry()==null) || (header.getCountry().isEmpty()) ) {
				throw new SBException("Cannot add well '" + wellCode + "': country name missing");
			}
			if(header.getDescrip()==null || header.getDescrip().trim().isEmpty()) {
				header.setDescrip("Created: " + SB.DBdf.format(new Date()));
			}
		}
		// Allocates the next ID for WELL_IDENT.WELL_ID. The well is then cached before loadAcm
		// runs on a fresh statement.
		int wellID=sbdb.nextControl("WELL_IDENT","WELL_ID");
		Well well=new Well(sbdb,wellID,wellCode,header);
		addWell(well);     // add to wellManager wells list
		try(Statement stmt=sbdb.getDatabase().createStatement()) {
			well.loadAcm(sbdb, stmt);   // add ACM stuff
		}
		return well; 
	}

// create well in workspace from file
	WsWell addWellToWorkspace(int wellID,String filePath) { 
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to add workspace well to connected database");
		}
		// A wellID of zero or less means the next free workspace ID is used.
		if(wellID<=0) wellID=getNextWellID();
		
		try {
			WsWell well=new WsWell(sbdb,wellID,filePath);
			addWell(well);     // add to wellManager wells list
			well.getSamples(); 
			return well;
		}
		catch(SQLException | SBException | SBPermissionException e) {
			// Checked exceptions from building the well or loading its samples come out unchecked.
			throw new RuntimeException(e);
		} 
	}

	
	private int getNextWellID() {
		// One more than the highest loaded ID, or 1 when nothing is loaded. Gaps are not reused:
		// loaded IDs 3 and 7 give 8.
		int wellID=1;
		for(Well well:wells.values()) {
			if(well.getWellID()>=wellID) wellID=well.getWellID()+1;
		}
		return wellID;
	}

// create workspace well copying data from db well 	
	WsWell addWellToWorkspace(Well dbWell) { 
		if(sbdb.isConnected()) {
			throw new IllegalStateException("Attempt to add workspace well to connected database");
		}
		// The source must come from a connected data model; copying one workspace well into
		// another is refused.
		if(!dbWell.getDataModel().isConnected()) {
			throw new IllegalArgumentException("Attempt to copy workspace well to workspace");
		}
		// The copy keeps the database well's ID, so a well already cached under that ID is
		// returned instead of being copied again. The cast throws ClassCastException if that entry
		// is not a WsWell.
		if(wells.get(dbWell.getWellID())!=null) {
			return (WsWell) wells.get(dbWell.getWellID());
		}
		try {
			WsWell well=new WsWell(sbdb,dbWell);
			addWell(well);     // add to wellManager wells list
			well.getSamples(); 
			return well;
		}
		catch(SQLException | SBException | SBPermissionException e) {
			throw new RuntimeException(e);
		} 
	}

	void parseWell(Element xml,Set<Integer> dataTypes,ZipFile zip,String fileName) throws SQLException, SBException, ParseException, SBPermissionException {
		// A fresh ID from getNextWellID keeps the parsed well from colliding with any loaded well.
		int wellID=getNextWellID();
		WsWell well=new WsWell(sbdb,xml,dataTypes,zip,fileName,wellID);
		addWell(well);
	}
	

	void deleteWell(Well well) throws SQLException,SBException, SBPermissionException {
		// Identity, not equality: a copy with the same ID is refused, because only the cached
		// object may be removed.
		if(wells.get(well.getWellID())!=well) { // if we copied the well....
			throw new IllegalStateException("Attempt to delete well which was not loaded"); 
		}
		if(sbdb.isConnected()) {
			// Checks write permission before deleting by well code and writing the audit trail.
			// Offline, only the in-memory removal below happens.
			if(!well.canWrite(sbdb,null)) throw new SBPermissionException(well.getDeniedReason(sbdb,"well",true));
			Well.deleteWell(sbdb,well.getWellCode());
			sbdb.updateAuditTrail("WELL","DELETE " + well.toString() + " [" + well.getWellID() + "]");
		}
		wells.remove(well.getWellID());
		for(Integer projID:well.getHeader().getProjIDs()) {
			Project project=getProject(projID);
			// Project IDs in the header with no loaded project are skipped.
			if(project==null) continue;
			project.updateAudit(sbdb);
			project.notifyObservers(well);
		}
	}

	int size() {
		return wells.size();
	}


// Project methods 
	
	private void loadProjects() throws SQLException {
		// Offline nothing is read, so the project map stays empty until projects are put into it.
		if(projectsLoaded) return;
		if(sbdb.isConnected()) {
			String sql="SELECT id,name," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("SBWLLST");
			try(Statement stmt=sbdb.getDatabase().createStatement()) {
				ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
				while(rs.next()) {
					int projID=rs.getInt("id");
					String name=rs.getString("name");
					Audit audit=new Audit(rs);
					Project project=new Project(projID,name,audit);
					projects.put(projID,project);
				}
			}
		}
		projectsLoaded=true;
	}
	
	private void putProject(Project project) {
		if(project==null) throw new IllegalArgumentException("Attempt to put null project");
		// Storing before loading still goes ahead after the warning; the assertion fails only when
		// assertions are enabled.
		if(!projectsLoaded) { 
			assert false;
			System.out.println("WARNING: projects not loaded!");
		}
		synchronized(projects) {
			projects.put(project.getID(), project);
		}
	}

	Project addProject(String name) throws SQLException, SBPermissionException, InvalidFieldException { 
		if(name==null || name.isEmpty()) throw new IllegalStateException("Attempt to add project with no name");
		name=name.trim();
		loadProjects(); 
		// Names are compared case-insensitively against the trimmed new name, so duplicates
		// differing only in case or surrounding spaces are refused.
		for(Project project:projects.values()) {
			if(project.getName().equalsIgnoreCase(name)) {
				throw new InvalidFieldException("That name is already in use.");
			}
		}
		// The ID is taken only after the name check passes, and the project is stored before it is
		// cached.
		int projID=sbdb.nextControl("SBWLLST","ID");
		Project project=new Project(projID,name,new Audit());
		project.store(sbdb);
		putProject(project);
		return project;
	}
	
	
	void deleteProject(int projID) throws SQLException, SBPermissionException { // delete project - not the wells in it
		loadProjects();
		Project project=projects.get(projID);
		if(project==null) throw new IllegalStateException("Attempt to delete project which did not exist");
		project.delete(sbdb);
		// Only loaded wells have the project removed from their headers.
		for(Well well:wells.values()) {
			well.getHeader().removeFromProject(projID);
		}
		synchronized(projects) {
			projects.remove(projID);
		}
		sbdb.updateAuditTrail("PROJECT","DELETE " + project.getName() + " [" + projID +"]");
	}

	void loadList(DefaultListModel model) throws SQLException {
		loadProjects();
		ArrayList<Project> list=new ArrayList<>();
		for(Project p:projects.values()) {
			list.add(p);
		}
		// Sorted by Project's natural order and appended; the model is not cleared first.
		Collections.sort(list);
		for(Project p:list) {
			model.addElement(p);
		}
	}

	void loadCombo(DefaultComboBoxModel model,boolean includeDefault) throws SQLException {
		loadProjects();
		if(includeDefault) model.addElement("<none>");
		List<Project> list=new ArrayList<>(projects.values());
		Collections.sort(list);
		for(Project p:list) {
			model.addElement(p);
		}
	}

	Iterator<Well> getWellIterator(String projectName) throws SQLException, SBException {
		loadProjects();
		Project project=null;
		// Matches are case-insensitive; the first match in ascending ID order wins. An unknown
		// name returns null, not an empty iterator.
		for(Project p:projects.values()) {
			if(p.getName().equalsIgnoreCase(projectName)) {
				project=p;
				break;
			}
		}
		if(project!=null) {
			return getWells(project.getID()).iterator();
		}
		else {
			return null;
		}
	}

	Project getProject(int projID) throws SQLException {
		loadProjects();
		return projects.get(projID);
	}
	
	Project getProject(String projectName) throws SQLException {
		loadProjects();
		Project project=null;
		for(Project p:projects.values()) {
			if(p.getName().equalsIgnoreCase(projectName)) {
				project=p;
				break;
			}
		}
		return project;
	}

	int getnProjects() throws SQLException {
		loadProjects();
		return projects.size();
	}

	void addWells(List<Well> wells,int projID) throws SQLException, SBPermissionException {
		if(!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		Project project=getProject(projID); 
		// The caller's list is changed here: wells already in the project are removed, so
		// afterwards it holds only the newly added wells.
		ListIterator<Well> it=wells.listIterator();
		try(Statement stmt=sbdb.getDatabase().createStatement()) {
			while(it.hasNext()) {
				Well well=it.next();
				if(!well.getHeader().isProjectMember(projID)) {
					// One membership row is inserted per new well, all on one statement.
					String sql="INSERT INTO " + sbdb.DBTableName("SBWLMB") 
							+ " (id,well_id) VALUES (" + projID + "," + well.getWellID() + ")";
					stmt.executeUpdate(sbdb.modQuery(sql));
				}
				else {
					it.remove();
				}
			}
		}
		// Audit and notification happen only when at least one well was added; observers get the
		// first such well.
		if(!wells.isEmpty()) {
			for(Well well:wells) {
				if(!well.getHeader().isProjectMember(projID)) {
					well.getHeader().addToProject(projID);
				}
			}
			project.updateAudit(sbdb);
			project.notifyObservers(wells.get(0));
		}
	}
	
	void removeWellFromProject(Well well,int projID) throws SQLException, SBPermissionException {
		assert wells.get(well.getWellID())!=null;
		// Permission is checked before anything else. A well that is not a member leaves the table
		// and the project untouched.
		if(!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		Project project=getProject(projID); 
		if(well.getHeader().isProjectMember(projID)) {
			try(Statement stmt=sbdb.getDatabase().createStatement()) {
				String sql="DELETE FROM " + sbdb.DBTableName("SBWLMB") 
							+ " WHERE ID=" + projID + " AND WELL_ID=" + well.getWellID();
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			well.getHeader().removeFromProject(projID);
			project.updateAudit(sbdb);
			project.notifyObservers(well);
		}
	}

	public boolean projectEquals(List<Well> list,int projID) throws SQLException, SBException {
		// List.equals is order-sensitive, so the caller's list must hold the same wells in the
		// same sorted order.
		return getWells(projID).equals(list);
	}

	void refreshProjects(Statement stmt) throws SQLException, SBException { 
		if(!projectsLoaded) return; // shouldn't get here but just in case
		synchronized(projects) {
			// Only the id and updated columns are read; full project data is loaded only for
			// projects that are new or changed.
			String sql="SELECT id,updated FROM " + sbdb.DBTableName("SBWLLST"); // just get id and update time
			ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
			Project notifier=null;
			HashSet<Integer> keys=new HashSet<>();
			while(rs.next()) {
				int key=rs.getInt("id");
				keys.add(key);
				Timestamp time=rs.getTimestamp("updated");
				boolean found=false;
				for(Project o:projects.values()) {
					if(o.getID()!=key) continue;
					found=true;
		// check for out of time stamp & replace existing project with one from server
					if(time!=null && (o.getUpdated()==null || time.after(o.getUpdated()))) {
						Project project=new Project(sbdb,key);
						o.copy(project); // copy new to old
						notifier=o;
					}
					break;
				}
				if(!found) {
					notifier=new Project(sbdb,key);
					projects.put(notifier.getID(), notifier);
				}
			}
			// New projects were already added above, so a size gap means some local IDs are gone
			// from the server. Example: server {1,2}, local {1,3} becomes {1,2,3} after the loop;
			// 2 < 3, so project 3 is removed.
			if(keys.size()<projects.size()) {
				Iterator<Project>it=projects.values().iterator();
				while(it.hasNext()) { 
					Project o=it.next(); 
					if(!keys.contains(o.getID())) { 
						it.remove(); 
						if(notifier==null) notifier=o; 
					} 
				}
			}
		}
	}
	
	void refreshWells(Statement stmt) throws SQLException, SBException {
		// Iterates a snapshot, so changes to the map during a refresh do not affect this loop.
		List<Well> list=new LinkedList<>(this.wells.values());
		for(Well well:list) {
			well.refresh(stmt);
		}
	}

	void writeWellLocations(Project project,BufferedWriter out,String eol) throws IOException, SQLException, SBException {
		if(project!=null) {
			out.write("<name>" + project.getName() + "</name>" + eol);
		}
		String br="<br/>";
		// A null project means every loaded well; otherwise the project's wells are fetched, which
		// may load them from the database.
		List<Well> sortedWells=new LinkedList<Well>(project!=null ? this.getWells(project.getID()) : this.wells.values());
		Collections.sort(sortedWells);
		for(Well w:sortedWells) {
				WellHeader h=w.getHeader();
				// Only wells with both coordinates present and non-zero are written, so a well
				// exactly on the equator or prime meridian is also left out.
				if((h.getLat_dec()!=null)
						&& (h.getLong_dec()!=null) 
						&& (Math.abs(h.getLat_dec())>0.0)  // do not include data at (0,0) 
						&& (Math.abs(h.getLong_dec())>0.0)
					) {
					out.write("<Placemark>" +eol);
					out.write("<name>" + w.getWellName() + "</name>" +eol);
					out.write("<description>");
					String descrip="";
					descrip+="Well code: " + w.getWellCode() + br;
					if((w.getHeader().getDescrip()!=null)) {
						// A fixed phrase in the description is replaced before the text is escaped
						// as part of the description.
						String desc=h.getDescrip().replace("Version created at", "StrataBugs");
						descrip+=desc + br;
					}
					descrip+=h.getCountry() + br;
					if(!h.getField().isEmpty()) descrip+=h.getField() + br;
					if(!h.getOper().isEmpty()) descrip+=h.getOper() + br; 
					descrip+="TD: " + SB.getDepthString(w.getTD(), h.getWellUnits(), 2) + br; 
					out.write(SB.getXMLstring(descrip)+"</description>" +eol);
					out.write("<Point>" +eol);
					// KML order: longitude, latitude, then RTE plus SL as the third value.
					out.write("<coordinates>" + h.getLong_dec() + "," + h.getLat_dec() + "," + (h.getRTE()+h.getSL()) + "</coordinates>" +eol);
		        	out.write("</Point>" +eol);
		        	out.write("</Placemark>" +eol);
					}
				}
	}


	// merge occurrences
	void mergeOcc(CoOccurrence coOcc,boolean mergeAbundance) throws SQLException, SBException {
		// A well not yet cached is fetched by getWell without loading its samples, and the
		// in-memory update at the end is skipped. A cached well has its samples loaded first so
		// that update can find them.
		boolean loaded=true;
		Well well; 
		if(wells.get(coOcc.getWellID())==null) {
			well=getWell(coOcc.getWellID());
			loaded=false;
		}
		else {
			well=getWell(coOcc.getWellID());
			well.loadSamples();
		}
		// Uses the analyst's abundance scheme, or the default scheme when that lookup returns
		// null.
		AbnScheme abn=sbdb.getAbnScheme(well.getAnalystHeader(coOcc.analyID,true).getAbnSchID(), true);
		if(abn==null) {
			abn=sbdb.getDefaultAbnScheme();
		}
		if(mergeAbundance) {
			// The donor is merged into the target before the donor rows are deleted. The target
			// rows are then deleted and stored again with the merged values.
			coOcc.target.merge(coOcc.donor,abn);
		}
		coOcc.donor.delete(coOcc.wellID, coOcc.sampID, coOcc.analyID);
		if(mergeAbundance) {
			coOcc.target.delete(coOcc.wellID, coOcc.sampID, coOcc.analyID);
			coOcc.target.store(null, coOcc.wellID, coOcc.sampID, coOcc.analyID, abn);
		}
		if(loaded) { // replace in sample
			Sample sample=well.getSample(coOcc.sampID);
			if(sample!=null) {
				Smpdtl smpdtl=sample.getSmpdtl(coOcc.analyID);
				if(smpdtl!=null) {
					if(mergeAbundance) smpdtl.replaceOcc(coOcc.wellID,coOcc.target);
					smpdtl.removeOcc(coOcc.donor);
					smpdtl.notifyObservers(); 
				}
			}
		}
	}

	Well getProjectTopDepth(int projID) throws SBException, SQLException{	
		return getProjectDepth(true,false,projID);
	}
	Well getProjectBaseDepth(boolean useTVD,int projID) throws SBException, SQLException{	
		return getProjectDepth(false,useTVD,projID);
	}
	private Well getProjectDepth(boolean top,boolean useTVD,int projID) throws SBException, SQLException{	
		// Returns the well itself, or null for a project with no wells. Comparisons are strict, so
		// ties keep the first well in sorted order: tops 100, 50, 50 give the second well.
		Double depth=null; 
		Well w=null;
		Iterator<Well>wellIterator=getWellIterator(projID);
		while(wellIterator.hasNext()) { 
			Well well=wellIterator.next();
			if(top) { // minimum top sample
				double topDepth=well.getTopSampleDepth();
				if(depth==null || topDepth<depth) { 
					depth=topDepth;
					w=well;
				}
			}
			else { 
				double baseDepth=0;
				// The TVD base is used only when requested and non-zero; otherwise the base sample
				// depth is used.
				if(useTVD) baseDepth=well.getTVDlist(false).getBaseTVD();
				if(baseDepth==0) baseDepth=well.getBaseSampleDepth();
				if(depth==null || baseDepth>depth) { 
					depth=baseDepth;
					w=well;
				}
			}
		}
		return w;
	}

	
// end of class
}
