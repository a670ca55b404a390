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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SortEntry;
import util.status.SbugsStatus;

public class IGDIntervalEnv extends IGDInterval implements SortEntry {

	// primitive fields
	private int schID; // environment scheme ID
	private int up; // upper proximal term index
	private int ud; // upper distal term index
	private int lp; // lower proximal term index
	private int ld; // lower distal term index
	private int qual; // qualifier term index


	/**
	 * Workspace Environment interval constructor
	 */
	IGDIntervalEnv(SBdb ws, IGDIntervalEnv dbEnv, Well wsWell) throws SQLException, SBException, SBPermissionException {
		super(ws, dbEnv, wsWell);
		// duplicate embedded primitives and fields
		copyPrimitives(dbEnv);
		// any copied fields will (should!) reference objects in the workspace
		schID = dbEnv.schID;
		// make sure scheme exists in workspace!
		EnvScheme scheme = ws.getEnvScheme(schID);
		// The workspace needs its own copy of the scheme because schID is copied unchanged. Later
		// lookups through ws.getEnvScheme(schID) must find it.
		if(scheme == null) {
			scheme = EnvScheme.createCopy(dbEnv.sbdb.getEnvScheme(dbEnv.schID), ws);
			ws.addEnvScheme(scheme);
		}
		status = STORED;
	}


	/**
	 * Workspace merge environment constructor
	 *
	 * @param db
	 * @param wsEnv
	 */
	IGDIntervalEnv(SBdb db, IGDIntervalEnv wsEnv) throws SBException, SQLException {
		super(db, wsEnv);
		igdType = wsEnv.igdType;
		// short check on scheme ID
		if(wsEnv.schID <= 0){
			throw new SBException("Workspace env has no scheme for: " + this);
		}
		// use the database scheme linked to the workspace scheme
		EnvScheme wsScheme = wsEnv.getScheme();
		// Merging stores the linked database scheme ID, not the workspace ID. An unlinked scheme
		// cannot be mapped to the database, so the merge fails here.
		if(wsScheme.getLink() == null) {
			throw new SBException("Palaeoenvironment scheme not matched for: " + this);
		}
		EnvScheme dbScheme = wsScheme.getLink();
		schID = dbScheme.getID();
		// copy primitive data
		up = wsEnv.up;
		ud = wsEnv.ud;
		lp = wsEnv.lp;
		ld = wsEnv.ld;
		qual = wsEnv.qual;
		status = NOTSTORED;
	}


	/**
	 * Parse from XML DEX file
	 *
	 * @param ws
	 * @param well
	 * @param xml
	 * @return
	 * @throws SBException
	 */
	static IGDIntervalEnv parse(SBdb ws, WsWell well, Element xml) throws SBException, SQLException, ParseException {
		Sample topSample = null;
		Sample baseSample = null;
		String strg;
		// Top and base sample IDs are optional here, but super.validate may still reject null
		// samples at build time.
		if((strg = xml.getChildTextNormalize("TopSampleID")) != null) {
			int sampID = Integer.parseInt(strg);
			topSample = well.getSample(sampID, true);
			if(topSample == null) {
				throw new SBException("Cannot find Top Sample in Biostrat Comment for ID: " + sampID);
			}
		}
		if((strg = xml.getChildTextNormalize("BaseSampleID")) != null) {
			int sampID = Integer.parseInt(strg);
			baseSample = well.getSample(sampID, true);
			if(baseSample == null) {
				throw new SBException("Cannot find Base Sample in Biostrat Comment for ID: " + sampID);
			}
		}
		// check scheme
		if((strg = xml.getChildTextNormalize("EnvironmentSchemeID"))== null) {
			throw new SBException("Cannot find Scheme ID for env interval: " + topSample + "-" + baseSample);
		}
		int schID = Integer.parseInt(strg);
		EnvScheme scheme = ws.getEnvScheme(schID);
		if(scheme == null) {
			throw new SBException("No Env Scheme found for ID: " + schID);
		}

		Builder builder = new Builder(ws, topSample, baseSample, schID);
		if((strg = xml.getChildTextNormalize("UpperProximalUnit")) != null) {
			builder.up(scheme.getTermIndex(strg));
		}
		if((strg = xml.getChildTextNormalize("UpperDistalUnit")) != null) {
			builder.ud(scheme.getTermIndex(strg));
		}
		if((strg = xml.getChildTextNormalize("LowerProximalUnit")) != null) {
			builder.lp(scheme.getTermIndex(strg));
		}
		if((strg = xml.getChildTextNormalize("LowerDistalUnit")) != null) {
			builder.ld(scheme.getTermIndex(strg));
		}
		if((strg = xml.getChildTextNormalize("EnvironmentQualifier")) != null) {
			builder.qual(scheme.getTermIndex(strg));
		}

		Element el;
		if((el = xml.getChild("Audit")) != null) {
			builder.audit(new Audit(ws, el));
		} else {
			// A missing audit element only triggers a warning. The builder keeps whatever default
			// audit it has.
			System.out.println("Warning: no audit info for IGDInterval: " + builder);
		}
		builder.status = NOTSTORED;
		return builder.build();
	}


	/**
	 * Copy all primitive values only
	 *
	 * @param rhs
	 */
	final void copyPrimitives(IGDIntervalEnv rhs) {
		igdType = rhs.igdType;
		up = rhs.up;
		ud = rhs.ud;
		lp = rhs.lp;
		ld = rhs.ld;
		qual = rhs.qual;
	}


	@Override
	public String getSortEntry() {
		return topSample.getSortEntry() + "-" + baseSample.getSortEntry();
	}

	@Override
	public String getItemDesc() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getItemDescPlural() {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	public EnvScheme getScheme() {
		if (sbdb != null) {
			try {
				return sbdb.getEnvScheme(schID);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}


	/**
	 * Load data from SBdb. May be passed a null object for e, in which
	 * case the new object is constructed.
	 *
	 * @param sbdb
	 * @param topID
	 * @param interpID
	 * @param well
	 * @param e
	 * @return
	 */
	static IGDIntervalEnv load(final SBdb sbdb, int topID, int interpID, Well well, IGDIntervalEnv e) throws SQLException,
			SBException {
		String sql = "SELECT base_id,envsch_id,up,ud,lp,ld,qual," + Audit.sqlFieldString()
				+ " FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE "
				+ " interp_id=" + interpID + " AND well_id=" + well.getWellID() + " AND top_id=" + topID;
		Builder builder = null;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			// Only the first row is read. Any further rows with the same key are ignored.
			if (rs.next()) {
				int baseID = rs.getInt("base_id");
				int schID = rs.getInt("envsch_id");
				builder = new Builder(sbdb, well.getSample(topID), well.getSample(baseID), schID);
				builder.up(rs.getInt("up"));
				builder.ud(rs.getInt("ud"));
				builder.lp(rs.getInt("lp"));
				builder.ld(rs.getInt("ld"));
				builder.qual(rs.getInt("qual"));
				builder.audit(new Audit(rs));
			}
		}
		// No row was found for this top sample, well and interpretation, so null is returned
		// whatever was passed in as e.
		if (builder == null) {
			return null;
		}
		// check if the builder has to produce a new object or can copy to an existing matching object
		if (e == null) {
			return builder.build();
		} else {
			// Reloading into an existing object is only allowed when it has the same top sample
			// (by identity) and the same scheme, because those fields are not overwritten here.
			// The call to validate below may also adjust ud and ld before they are copied.
			if (e.getTopSample() != builder.getTopSample() || e.getSchID() != builder.schID) {
				throw new SBException("Attempt to copy fields to unequivalent env interval object");
			}
			builder.validate();
			e.baseSample = builder.baseSample;
			e.up = builder.up;
			e.lp = builder.lp;
			e.ud = builder.ud;
			e.ld = builder.ld;
			e.qual = builder.qual;
			e.audit = builder.audit;
			return e;
		}
	}


	/**
	 * DEX file parse constructor
	 *
	 * @param section
	 * @param ws
	 * @param well
	 * @param dups
	 * @throws SBException
	 */
	static IGDIntervalEnv parse(DEXFile.DEXsection section, final SBdb ws, final Well well, HashMap<Integer, Sample> dups) throws SQLException, SBException {
		EnvScheme scheme= null;
		int topID = 0;
		int baseID = 0;
		int up = 0;
		int ud = 0;
		int lp = 0;
		int ld = 0;
		int qual = 0;
		Audit audit = new Audit();

		for (int i = 0; i < section.label.size(); i++) {
			String label = ((String) section.label.get(i)).toUpperCase();
			String value = (String) section.value.get(i);
			if(label.equalsIgnoreCase("Top sample ID")) {
				topID = Integer.parseInt(value);
			} else if(label.equalsIgnoreCase("Base sample ID")) {
				baseID = Integer.parseInt(value);
			} else if(label.equalsIgnoreCase("Environment Scheme ID")) {
				int schID = Integer.parseInt(value);
				scheme = ws.getEnvScheme(schID);
				// search for a match for schID = 1
				if(scheme == null && schID == 1) {
					scheme = ws.getEnvScheme(1);
				}
			} else if(label.equalsIgnoreCase("Upper proximal unit")) {
				// The scheme label must come before any unit labels in the section, because each
				// term is looked up through the scheme found so far.
				if(scheme == null) {
					throw new SBException("Scheme missing from palaeoenvironment interval");
				}
				up = scheme.getTermIndex(value);
			} else if(label.equalsIgnoreCase("Upper distal unit")) {
				if(scheme == null) {
					throw new SBException("Scheme missing from palaeoenvironment interval");
				}
				ud = scheme.getTermIndex(value);
			} else if(label.equalsIgnoreCase("Lower proximal unit")) {
				if(scheme == null) {
					throw new SBException("Scheme missing from palaeoenvironment interval");
				}
				lp = scheme.getTermIndex(value);
			} else if(label.equalsIgnoreCase("Lower distal unit")) {
				if(scheme == null) {
					throw new SBException("Scheme missing from palaeoenvironment interval");
				}
				ld = scheme.getTermIndex(value);
			} else if(label.equalsIgnoreCase("Environment qualifier")) {
				if(scheme == null) {
					throw new SBException("Scheme missing from palaeoenvironment interval");
				}
				qual = scheme.getTermIndex(value);
			} else if (label.equalsIgnoreCase("Modified")) {
				// An unparseable Modified date is replaced by the current time, not rejected.
				try {
					audit.modified = SB.df.parse(value);
				} catch (ParseException ex) {
					audit.modified = new Date();
				}
			} else if(label.equalsIgnoreCase("Modifier")) {
				audit.modifier = ws.getAddUserID(value);
			}
		}
		// search for samples
		Sample topSample = well.getSample(topID);
		if (topSample == null) {
			topSample = dups.get(topID);
		}
		Sample baseSample = well.getSample(baseID);
		if (baseSample == null) {
			baseSample = dups.get(baseID);
		}
		// put values into IGDInterval object
		Builder builder = new Builder(ws, topSample, baseSample, scheme.getID());
		builder.up(up).lp(lp).ud(ud).ld(ld).qual(qual);
		// fill in audit values not parsed (defaults)
		if (audit.modified == null) {
			audit.modified = new Date();
		}
		if (audit.modifier == 0) {
		}
		builder.audit(audit);

		return builder.build();
	}


	/**
	 * @return the schID
	 */
	@Override
	public int getSchID() {
		return schID;
	}


	/**
	 * @return the colour
	 */
	public Color getColour() {
		try {
			return sbdb.getEnvScheme(schID).getColour(up);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * @return the lower distal colour
	 */
	public Color getColourDistal() {
		try {
			return sbdb.getEnvScheme(schID).getColour(ld);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * @return the up
	 */
	public int getUp() {
		return up;
	}


	/**
	 * @return the ud
	 */
	public int getUd() {
		return ud;
	}


	/**
	 * @return the ld
	 */
	public int getLd() {
		return ld;
	}


	/**
	 * @return the lp
	 */
	public int getLp() {
		return lp;
	}


	/**
	 * @return the qual
	 */
	public int getQual() {
		return qual;
	}


	void store(Statement stmt, int wellID, int interpID) throws SQLException, SBException {
		// calling overloaded method with sample IDs specified
		store(stmt, wellID, interpID, topSample.getSampID(), baseSample.getSampID());
	}

	private void store(Statement stmt, int wellID, int interpID, int topID, int baseID) throws SQLException, SBException {
		// Only NOTSTORED intervals are inserted. Intervals that are already STORED are silently
		// skipped, and PARTSTORED ones throw, because no update path exists here.
		if(status == NOTSTORED) {
			boolean createStatement = false;

            if (stmt == null) { // only create a statement when one's not supplied from above
				stmt = sbdb.getDatabase().createStatement();
				createStatement = true;
			}

			// insert data
			String sql = "INSERT INTO " + sbdb.DBTableName("IGD_ENV")
					+ " (well_id,top_id,base_id,interp_id,envsch_id,up,ud,lp,ld,qual," + Audit.sqlFieldString()
					+") VALUES ("
					+ wellID + "," + topID + "," + baseID + "," + interpID + "," + schID+ ","
					+ up + "," + ud + "," + lp + "," + ld + "," + qual
					+ "," + audit.sqlInsert(sbdb, stmt) + ")";

			try {
				stmt.executeUpdate(sbdb.modQuery(sql));
			} finally {
				// clean up if we created the statement here
				if (createStatement) {
					stmt.close();
				}
			}
			// The status changes only after the insert succeeds. A failed insert leaves the
			// interval NOTSTORED so it can be retried.
			status = STORED;
		} else if(status == PARTSTORED) {
			// but this would require a database record update - not anticipated!
			throw new SBException("Attempt to update IGDEnv");
		}
	}


	void delete(int wellID, int interpID) throws SQLException {
		if(wellID < 1 || interpID < 0) {
			throw new IllegalArgumentException("Illegal arguments to environment interval deletion from well: " + wellID + ", interp: " + interpID);
		}
		String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE well_id=" + wellID
				+ " AND top_id=" + topSample.getSampID() + " AND base_id=" + baseSample.getSampID()
				+ " AND interp_id=" + interpID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		status = NOTSTORED;
	}


	@Override
	public void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	@Override
	public String toString() {
		EnvScheme scheme = null;
		try {
			scheme = sbdb.getEnvScheme(schID);
		} catch (Exception e) {
		}
		if (scheme == null) {
			return up + "," + ud + "," + lp + "," + ld;
		}
		String strg = scheme.getTerm(up);
		// The label folds equal values together. For example up=ud=3 and lp=ld=3 gives just term
		// 3, while up=2, ud=4, lp=ld=5 gives "t2/t4 - t5".
		if (up != ud) {
			strg += "/" + scheme.getTerm(ud);
		}
		if (lp != up || ld != ud) {
			strg += " - " + scheme.getTerm(lp);
			if (ld != lp) {
				strg += "/" + scheme.getTerm(ld);
			}
		}
		return strg;
	}


	public String getConflictReason() {
		if(conflictReason == null){
			return "";
		}
		return conflictReason;
	}


	void updateStatus(List igdList) throws SQLException, SBException {
		status = NOTSTORED;
		conflictReason = "";
		// Depths are scaled to hundredths and truncated to ints for bracketing. For example
		// 1234.567 becomes 123456. Intervals whose depths differ by less than 0.01 can therefore
		// compare as equal.
		int nzTD = (int)(100.0 * topSample.getDepth('M'));
		int nzBD = (int)(100.0 * baseSample.getDepth('M'));
		Iterator en = igdList.iterator();
		while(en.hasNext()) {
			IGDIntervalEnv zone = (IGDIntervalEnv)en.next();
			// Skipping self is needed because a list that contains this interval would otherwise
			// match it as its own equivalent.
			if(zone == this) continue;
			// The first functionally equivalent interval decides the status. Later checks
			// overwrite conflictReason, so only the last mismatch found (scheme, then qualifier,
			// and so on) is reported.
			if(isFuncEquivalent(zone)) {
				status = IGDIntervalEnv.STORED;
				// check attribute equivalence, i.e. expect conflicts
				if(up != zone.up) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Upper proximal conflict";
				}
				if(ud != zone.ud) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Upper distal conflict";
				}
				if(lp != zone.lp) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Lower proximal conflict";
				}
				if(ld != zone.ld) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Lower distal conflict";
				}
				if(qual != zone.qual) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Qualifier conflict: " + qual + ", existing: " + zone.qual;
				}
				// The scheme is compared through its link. If this interval's scheme has no linked
				// scheme, the pair is always marked as a conflict, even when every term index
				// matches.
				if(sbdb.getEnvScheme(schID).getLink() == null || (sbdb.getEnvScheme(schID).getLink().getID()
						!= zone.schID)) {
					status = IGDIntervalEnv.CONFLICT;
					conflictReason = "Scheme conflict";
				}
				if(status != CONFLICT) {

				}
				break; // quit after first equivalence match
			}
			// check relative depths
			int cTD = (int)(100.0 * zone.topSample.getDepth('M'));
			int cBD = (int)(100.0 * zone.baseSample.getDepth('M'));
			// The loop stops as soon as the depth bracketing check fails. This relies on igdList
			// being ordered so that no later entry can still match.
			if(!checkDepthBracketing(cTD, cBD, nzTD, nzBD)) {
				break;
			}
		}
	}


	@Deprecated
	int getAnySchID() {
		return schID;
	}


	@Override
	public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
		out.write("[INTERVAL "+topSample.getDepth(units)+" - "+baseSample.getDepth(units)+"]"+eol);
		out.write("Palaeoenvironment = "+ toString() + eol);
		if(getSchID() > 0) {
			out.write("Environment scheme ID : "+getSchID()+eol);
		}
		EnvScheme scheme = sbdb.getEnvScheme(schID);
		out.write("Top sample : "+topSample.toString()+eol);
		out.write("Base sample : "+baseSample.toString()+eol);
		out.write("Top sample ID : "+topSample.getSampID()+eol);
		out.write("Base sample ID : "+baseSample.getSampID()+eol);
		out.write("Upper proximal unit : "+scheme.getTerm(up)+eol);
		out.write("Upper distal unit : "+scheme.getTerm(ud)+eol);
		out.write("Lower proximal unit : "+scheme.getTerm(lp)+eol);
		out.write("Lower distal unit : "+scheme.getTerm(ld)+eol);
		// A qualifier of 0 means none, so the element is left out. parse then leaves qual at 0 on
		// read-back.
		if(qual > 0) {
			out.write("Environment qualifier : "+scheme.getTerm(qual)+eol);
		}
		if (audit.modified != null) {
			out.write("Modified = " +  df.format(audit.modified) + eol);
		}
		if (audit.modifier > 0) {
			out.write("Modifier = " + sbdb.getUser(audit.modifier).getAbr() + eol);
		}
		out.write(eol);
	}


	@Override
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
		LinkedList<Integer> userIDs = new LinkedList<>();
		String ind1 = SB.getXMLIndent(indent);
		String ind = SB.getXMLIndent(indent+3);
		out.write(ind1+"<EnvironmentInterval Depth=\""+SB.getDepthString((topSample.getDepth()),units,2)
				+" - "+SB.getDepthString((baseSample.getDepth()),units,2)+"\">\n");
		if ((toString() != null) && ((toString()).length() > 0)) {
			out.write(ind+"<"+IGDInterval.getIGDName(IGD_ENVIRONMENT)+">"+SB.getXMLstring((toString()))+"</"+IGDInterval.getIGDName(IGD_ENVIRONMENT)+">\n");
		}
		out.write(ind+"<EnvironmentSchemeID>"+schID+"</EnvironmentSchemeID>\n");
		out.write(ind+"<TopSampleID>"+topSample.getSampID()+"</TopSampleID>\n");
		out.write(ind+"<BaseSampleID>"+baseSample.getSampID()+"</BaseSampleID>\n");
		EnvScheme scheme = sbdb.getEnvScheme(schID);
		out.write(ind+"<UpperProximalUnit>"+SB.getXMLstring(scheme.getTerm(up))+"</UpperProximalUnit>\n");
		out.write(ind+"<UpperDistalUnit>"+SB.getXMLstring(scheme.getTerm(ud))+"</UpperDistalUnit>\n");
		out.write(ind+"<LowerProximalUnit>"+SB.getXMLstring(scheme.getTerm(lp))+"</LowerProximalUnit>\n");
		out.write(ind+"<LowerDistalUnit>"+SB.getXMLstring(scheme.getTerm(ld))+"</LowerDistalUnit>\n");
		if(qual > 0) {
			out.write(ind+"<EnvironmentQualifier>"+SB.getXMLstring(scheme.getTerm(qual))+"</EnvironmentQualifier>\n");
		}
		userIDs.addAll(audit.writeXML(out, indent + 3));
		out.write(ind1+"</EnvironmentInterval>\n");
		return userIDs;
	}


	/**
	 * Update values from link
	 */
	void updateFromLink(int linkUp, int linkUd, int linkLp, int linkLd, int linkQual) throws SQLException, SBException {
		// This method only changes fields in memory. It refuses to run on a connected database so
		// that a stored row is never left out of step with the object.
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Cannot update database Env interval from link");
		}
		// check legitimate PE interval - ensures env intervals are valid
		// in case we're updating fields independently
		if (linkUd == 0) {
			linkUd = linkUp;
		}
		if (linkLp == 0) {
			linkLp = linkUp;
		}
		if (linkLd == 0) {
			linkLd = linkLp;
		}
		// check if we need to swap interpretations around
		// i.e. swap proximal and distal if inverted
		if (linkUp > linkUd || linkLp > linkLd) {
			if (linkUp > linkUd) {
				int tmp = linkUd;
				linkUd = linkUp;
				linkUp = tmp;
			}
			if (linkLp > linkLd) {
				int tmp = linkLd;
				linkLd = linkLp;
				linkLp = tmp;
			}
		}
		// now set them
		up = linkUp;
		ud = linkUd;
		lp = linkLp;
		ld = linkLd;
		qual = linkQual;
	}


	void update(IGDIntervalEnv ws, int wellID, int interpID) throws SQLException, SBException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// modified and modifier fields in builder object are copied from ingested version
			// so we overwrite them with current ones
			audit.modified = ws.audit.modified;
			// The modifier is translated to the linked database user. This throws if the workspace
			// user has no link.
			audit.modifier = ws.sbdb.getUser(ws.audit.modifier).getLink().getUsrID();
			String sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET up=" + ws.up
					+ ",ud=" + ws.ud + ",lp=" + ws.lp + ",ld=" + ws.ld + ",qual=" + ws.qual
					+ "," + audit.sqlUpdate(sbdb, stmt, true)
					+ " WHERE well_id=" + wellID + " AND top_id=" + getTopID() + " AND interp_id=" + interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			// now copy values back
			up = ws.up;
			lp = ws.lp;
			ud = ws.ud;
			ld = ws.ld;
			qual = ws.qual;
			status = STORED;
		}
	}


	/**
	 * Moves this interval from interpID to newInterpID
	 * @param wellID
	 * @param interpID
	 * @param newInterpID
	 */
	@Override
	public void move(int wellID, int interpID, int newInterpID) throws SQLException {
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			// first save the audit
			Audit tempAudit = new Audit(audit); // so we don't set audit return info
			String sql = "UPDATE " + sbdb.DBTableName("IGD_ENV") + " SET interp_id=" + newInterpID + ","
					+ tempAudit.sqlUpdate(sbdb, stmt, true)
					+ " WHERE well_id=" + wellID + " AND top_id=" + getTopID() + " AND interp_id=" + interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
			audit = tempAudit;
		}
	}


	@Override
	public boolean mergeSamples(Sample donor, Sample target) {
		boolean hasChanged = false;
		// Samples are matched by reference, so only the exact donor object is replaced.
		if(topSample == donor) {
			topSample = target;
			hasChanged = true;
		}
		if(baseSample == donor) {
			baseSample = target;
			hasChanged = true;
		}
		return hasChanged;
	}


	@Override
	public boolean isFuncEquivalent(SortEntry e) throws SBException {
		if(e instanceof IGDIntervalEnv) {
			// A fast path compares the combined sort keys first, then falls back to per-sample
			// functional equivalence.
			if(getSortEntry().compareTo(e.getSortEntry()) == 0) {
				return true;
			}
			// otherwise compare individually
			IGDIntervalEnv comp = (IGDIntervalEnv)e;
			if (topSample.isFuncEquivalent(comp.topSample)
				&& baseSample.isFuncEquivalent(comp.baseSample)) {
				return true;
			}
		}
		return false;
	}


	 /////////////////////////////////////////////////// Builder ////////////////////////////////////////////////


	/**
	 * Constructor taking values from the builder
	 *
	 * @param builder the builder holding the validated values
	 */
	private IGDIntervalEnv(IGDIntervalEnv.Builder builder) {
		super(builder);
		schID = builder.schID;
		up = builder.up;
		ld = builder.ld;
		ud = builder.ud;
		lp = builder.lp;
		qual = builder.qual;
	}


	public static class Builder extends IGDInterval.Builder {

		public static final String EXCEPTION_PREFIX = "Attempt to build env interval";

		// primitive fields
		private final int schID;
		private int qual = 0;
		private int up;
		private int ud;
		private int lp;
		private int ld;

		/**
		 * Default constructor - parse parameters and then create object
		 * @param sbdb open connected database containing these objects
		 * @param topSample top sample object
		 * @param baseSample base sample object
		 * @param schID environmental scheme ID
		 */
		public Builder(SBdb sbdb, Sample topSample, Sample baseSample, int schID) {
			super(sbdb, IGD_ENVIRONMENT, topSample, baseSample);
			this.schID = schID;
		}


		/**
		 * Copy constructor
		 * @param env object to copy fields from
		 * @return
		 */
		public static IGDIntervalEnv.Builder copyOf(IGDIntervalEnv env) throws SBException {
			IGDIntervalEnv.Builder builder = new Builder(env.sbdb, env.topSample, env.baseSample, env.schID);
			builder.up(env.up).ud(env.ud).lp(env.lp).ld(env.ld).qual(env.qual);
			return builder;
		}


		/**
		 * Copy constructor that allows remapping of samples
		 * @param env object to copy fields from
		 * @param topSample top sample object
		 * @param baseSample base sample object
		 * @return
		 */
		public static IGDIntervalEnv.Builder copyOf(IGDIntervalEnv env, Sample topSample, Sample baseSample) throws SBException {
			IGDIntervalEnv.Builder builder = new Builder(env.sbdb, topSample, baseSample, env.schID);
			builder.up(env.up).ud(env.ud).lp(env.lp).ld(env.ld).qual(env.qual).audit(new Audit(env.audit));
			return builder;
		}


		/**
		 * Build the final IGDIntervalEnv object post validation
		 * @return
		 */
		public IGDIntervalEnv build() {
			validate();
			// An explicitly set status is kept. Only UNKNOWN is defaulted.
			if (status == SbugsStatus.UNKNOWN) {
				status = SbugsStatus.NOTSTORED;
			}
			return new IGDIntervalEnv(this);
		}


		/**
		 * Validate internal values
		 */
		@Override
		void validate() {
			super.validate();
			if (schID <= 0) {
				throw new IllegalStateException("Attempt to build IGDIntervalZone with illegal scheme ID: " + schID);
			}
			// A term index of 0 means "unset" throughout this class. Optional fields default to 0,
			// so omitting any of the four unit fields makes build throw. Only qual may stay 0.
			if (up == 0) {
				throw new IllegalStateException(EXCEPTION_PREFIX + " with no upper proximal");
			}
			if (ud == 0) {
				throw new IllegalStateException(EXCEPTION_PREFIX + " with no upper distal");
			}
			if (lp == 0) {
				throw new IllegalStateException(EXCEPTION_PREFIX + " with no lower proximal");
			}
			if (ld == 0) {
				throw new IllegalStateException(EXCEPTION_PREFIX + " with no lower distal");
			}
			// keep distal at or below proximal
			if (ud < up) {
				ud = up;
				System.out.println("Changed ud in IGDIntervalEnv.Builder");
			}
			if (ld < lp) {
				ld = lp;
				System.out.println("Changed ld in IGDIntervalEnv.Builder");
			}
		}


		/**
		 * Method for storing the object given the scope of determined values
		 * @param stmt
		 * @param wellID
		 * @param interpID
		 * @throws SQLException
		 * @throws SBException
		 */
		IGDIntervalEnv build(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
			IGDIntervalEnv env = build();
			boolean createdStatement= false;
			// A statement is created only if the caller did not supply one, and it is closed only
			// in that case, so shared statements stay open.
			if (stmt == null) {
				stmt = sbdb.getDatabase().createStatement();
				createdStatement = true;
			}
			try {
				env.store(stmt, wellID, interpID);
			} finally {
				if (createdStatement) {
					stmt.close();
				}
			}
			return env;
		}


		/**
		 * Attach audit object
		 * @param audit
		 * @return
		 */
		Builder audit(Audit audit) {
			this.audit = audit;
			return this;
		}


		/**
		 * @param up the up to set
		 */
		public IGDIntervalEnv.Builder up(int up) {
			this.up = up;
			return this;
		}


		/**
		 * @param ud the ud to set
		 */
		public IGDIntervalEnv.Builder ud(int ud) {
			this.ud = ud;
			return this;
		}


		/**
		 * @param lp the lp to set
		 */
		public IGDIntervalEnv.Builder lp(int lp) {
			this.lp = lp;
			return this;
		}


		/**
		 * @param ld the ld to set
		 */
		public IGDIntervalEnv.Builder ld(int ld) {
			this.ld = ld;
			return this;
		}


		/**
		 * @param qual the qual to set
		 */
		public IGDIntervalEnv.Builder qual(int qual) {
			this.qual = qual;
			return this;
		}

	}

}
