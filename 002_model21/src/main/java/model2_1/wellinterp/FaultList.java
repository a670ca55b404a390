package model2_1.wellinterp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Set;

import model2_1.Audit;
import model2_1.Fault;
import model2_1.IGDIntervalZone;
import model2_1.SBdb;
import model2_1.Sample;
import model2_1.Well;
import model2_1.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;
import util.status.SbugsStatus;

/**
 * List of disconformities associated with an interpretation
 */
public class FaultList extends InterpList<Fault> {
	
	/**
	 * Creates a new FaultList
	 * @param interpID interpretation id associated with the list
	 * @param observer observer to be notified of changes to the list
	 */
	public FaultList(int interpID, InterpListObserver observer) {
		super(interpID, observer);
	}    
			
	@Override
	public synchronized void load(Well well) throws SQLException {
		SBdb sbdb = super.initLoad(well);
		String sql = "SELECT samp_id,bnd,throw,label," + Audit.sqlFieldString()
				+ " FROM " + sbdb.DBTableName(getTableName())
				+ " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int sampID = rs.getInt("samp_id");
				int bndInt = rs.getInt("bnd");
				IGDIntervalZone.Boundary bnd = IGDIntervalZone.Boundary.getBnd(bndInt);
				// Any stored boundary that is not disconformable is loaded as FAULT. This keeps
				// every loaded item valid under the rule that validate enforces.
				if (!bnd.isDisconformable())
					bnd = IGDIntervalZone.Boundary.FAULT;
				double faultThrow = rs.getDouble("throw");
				String strg = rs.getString("label");
				Fault fault = new Fault(sbdb, well.getSample(sampID), bnd, faultThrow, strg, 
						new Audit(rs));
				insert(fault);
			}
		}
	}

	/**
	 * Adds a new fault or disc
	 * @param well well to which fault/disconformity will be added
	 * @param sample top of fault/disconformity
	 * @param bnd boundary type; only fault or disconformable are valid
	 * @param faultThrow throw for fault (set to 0 if bnd is not a fault)
	 * @param label label
	 * @param sbdb database for new fault
	 * @return The new fault/disc
	 */
	public Fault add(Well well, Sample sample, IGDIntervalZone.Boundary bnd, 
			double faultThrow, String label, SBdb sbdb) 
			throws SQLException, InvalidFieldException {
		validate(null, sample, bnd);
		// The throw is forced to 0 for boundaries that are not faults, so only true faults carry a
		// nonzero throw.
		if (!bnd.isFault())
			faultThrow = 0;
		Fault fault = new Fault(sbdb, sample, bnd, well.getWellID(), faultThrow, label, 
							   interpID);
		insert(fault);
        return fault;
	}

	/**
	 * Not supported--user should use the add which takes parameters
	 */
	@Override
	public InterpEdit<Fault> add() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Update a fault
	 * @param original fault to update (it will be removed from model list 
	 * and replaced with new fault
	 * @param sample new fault sample
	 * @param bnd new bnd
	 * @param faultThrow new throw
	 * @param label new label
	 * @param sbdb database for new fault
	 */
	public Fault update(int wellID, Fault original, Sample sample, IGDIntervalZone.Boundary bnd, 
			double faultThrow, String label, SBdb sbdb) 
			throws SQLException, InvalidFieldException {
		validate(original, sample, bnd);
		if (!bnd.isFault())
			faultThrow = 0;
		// The original row is deleted before the new fault is stored, which allows the new fault
		// to reuse the same sample key. The model list is updated only after both database steps
		// succeed.
		original.delete(wellID, interpID, null);
		Fault newFault = new Fault(sbdb, sample, bnd, faultThrow, label,  
				new Audit(original.getAudit()));
		try {
			newFault.store(wellID, interpID);
		} catch (SQLException e) {
			original.store(wellID, interpID);
			throw e;
		}
		remove(original);
		insert(newFault);
		return newFault;
	}
	
	private void validate(Fault original, Sample sample, IGDIntervalZone.Boundary bnd) throws InvalidFieldException {
		for (Fault ft : getItems()) {
			// When original is given it is skipped, so an update may keep the same sample. Samples
			// are compared by identity, not by ID.
			if (original == null || ft != original) 
				if (ft.getSample() == sample)
					throw new InvalidFieldException("There is already a " + this.getItemDescriptor()
							 + " at sample: " + sample.toString());
		}
        // The boundary type is checked after the sample conflict, so a duplicate-sample error is
        // reported first.
        if (!bnd.isDisconformable())
			throw new InvalidFieldException("Boundary type must be disconformable");
	}

	@Override
	public void insertStoredCopy(Fault itemToCopy, int wellID, SBdb sbdb) throws SQLException, SBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	Fault copyToDatabase(Fault wsFault, int wellID, SBdb db) throws SQLException, SBException {
		Fault dbFault = Fault.copyToDatabase(wsFault, db);
        // The workspace fault is marked STORED only after the database copy returns. If the copy
        // throws, the status is left unchanged.
        wsFault.setStatus(SbugsStatus.STORED);
		return dbFault;
	}

	@Override
	public String getItemDescriptor() {
		return "disconformity";
	}

	@Override
	String getAuditType() {
		return "FAULT";
	}

	@Override
	String getTableName() {
		return "FAULTS";
	}

	@Override
	String getRefreshQueryString(SBdb sbdb, int wellID, int interpID) {
		return "SELECT samp_id,updated FROM " + sbdb.DBTableName(getTableName())
				+ " WHERE well_id=" + wellID + " AND interp_id=" + interpID;
	}

	@Override
	RefreshKey<Fault> getRefreshKey(ResultSet rs) throws SQLException {
		final int sampID = rs.getInt("samp_id");
		return new RefreshKey<Fault>() {
			@Override
			public String getKey() {
				// Faults are keyed by sample ID alone, so at most one fault per sample is
				// expected. This matches getRefreshKeyString.
				return "" + sampID;
			}

			@Override
			public boolean matches(Fault t) {
				return t.getSample().getSampID() == sampID;
			}

			@Override
			public int getSampID() {
				return sampID;
			}
		};
	}

	@Override
	String getRefreshKeyString(Fault t) {
		return "" + t.getSample().getSampID();
	}

	@Override
	Fault load(RefreshKey<Fault> refreshKey, Fault t, SBdb sbdb, Well well, int interpID)
			throws SQLException, SBException {
		return Fault.load(sbdb, well, interpID, refreshKey.getSampID(), t);
	}

	@Override
	Fault copyToWorkspace(Fault dbFault, SBdb db, WsWell wsWell) throws SQLException, SBException {
		// The workspace sample is looked up by the database sample's ID, so the two wells must
		// share sample IDs.
		Sample wsSample = wsWell.getSample(dbFault.getSample().getSampID());
		Audit wsAudit = new Audit(dbFault.getAudit());
		wsAudit.fillWorkspace(wsWell.getLink_2().getDataModel(), db);
		return new Fault(db, wsSample, dbFault.getBnd(), dbFault.getThrow(),
						dbFault.getLabel(), wsAudit);
	}

	@Override
	int getDataType(Fault t) {
		return 27;
	}

	@Override
	String getXmlElementFilterName() {
		return "Disconformity";
	}  
    
    @Override
    Fault parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes)
            throws SQLException, SBException, ParseException {
        return new Fault(sbdb, well, xml);
    }
}
