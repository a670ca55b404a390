/*
 * Keeps the disconformities of one well interpretation and maps them to the FAULTS table. load
 * reads every row for the well and interpretation into Fault items. add and update first check
 * that no other item sits at the same sample and that the boundary is disconformable. update
 * replaces the stored row and restores the old one if the new store fails. The rest copies faults
 * between workspace and database, parses them from XML and keys refresh rows by sample ID alone.
 */
package model3.wellinterp;

import com.valdetix.model3.scheme.Boundary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Set;

import model3.Audit;
import model3.Fault;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WsWell;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;
import util.status.SbugsStatus;

public class FaultList extends InterpList<Fault>
{
    public FaultList(int interpID, InterpListObserver observer)
    {
        super(interpID, observer);
    }

    /**
     * Synchronized so concurrent loads do not interleave inserts into the list; initLoad supplies
     * the database handle used for the query.
     */
    @Override
    public synchronized void load(Well well) throws SQLException
    {
        SBdb sbdb = super.initLoad(well);
        String sql = "SELECT samp_id,bnd,throw,label,"
                + Audit.sqlFieldString() + " FROM "
                + sbdb.DBTableName(getTableName()) + " WHERE interp_id=" + interpID
                + " AND well_id=" + well.getWellID();
        // Closing the statement at the end of the block also closes its result set.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next())
            {
                int sampID = rs.getInt("samp_id");
                int bndInt = rs.getInt("bnd");
                Boundary bnd = Boundary.getBnd(bndInt);
                // boundaries that are not disconformable are loaded as faults
                if (!bnd.isDisconformable()) {
                    bnd = Boundary.FAULT;
                }
                double faultThrow = rs.getDouble("throw");
                String strg = rs.getString("label");
                // The sample is looked up in the well by its ID, and the audit fields are read
                // from the same row.
                Fault fault = new Fault(sbdb, well.getSample(sampID), bnd, faultThrow,
                        strg, new Audit(rs));
                insert(fault);
            }
        }
    }
    
    /**
     * Validates first, so a duplicate sample or a non-disconformable boundary throws before
     * anything is built; a throw is kept only for fault boundaries, e.g. a non-fault boundary
     * given 25.0 gets throw 0.
     */
    public Fault add(Well well, Sample sample, Boundary bnd, double faultThrow,
            String label, SBdb sbdb) throws SQLException, InvalidFieldException
    {
        validate(null, sample, bnd);
        if (!bnd.isFault())
            faultThrow = 0;
        Fault fault = new Fault(sbdb, sample, bnd, well.getWellID(), faultThrow, label,
            interpID);
        insert(fault);
        return fault;
    }

    @Override
    public InterpEdit<Fault> add()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public Fault update(int wellID, Fault original, Sample sample, Boundary bnd,
            double faultThrow, String label, SBdb sbdb)
            throws SQLException, InvalidFieldException
    {
        // Validation skips the original itself, so keeping its sample does not count as a clash.
        validate(original, sample, bnd);
        if (!bnd.isFault())
            faultThrow = 0;
        // The old row is deleted before the new one is stored; if storing fails, the original is
        // stored again, the error is rethrown, and the list is left unchanged.
        original.delete(wellID, interpID, null);
        Fault newFault = new Fault(sbdb, sample, bnd, faultThrow, label,
            new Audit(original.getAudit()));
        try {
            newFault.store(wellID, interpID);
        } catch (SQLException e) {
            original.store(wellID, interpID);
            throw e;
        }
        // The list is swapped only after the new row is stored.
        remove(original);
        insert(newFault);
        return newFault;
    }
    
    private void validate(Fault original, Sample sample, Boundary bnd)
            throws InvalidFieldException
    {
        for (Fault ft : getItems())
        {
            if (original != null && ft == original)
                continue;       // don't check the current being edited item
            // Samples are compared by identity, so only one item may sit at a given Sample object.
            if (ft.getSample() == sample)
                throw new InvalidFieldException("There is already a " + getItemDescriptor()
                        + " at sample: " + sample.toString());
        }
        // The sample check runs before the boundary check, so a clash is reported even when the
        // boundary is also invalid.
        if (!bnd.isDisconformable())
        {
            throw new InvalidFieldException("Boundary type must be disconformable");
        }
    }

    @Override
    public void insertStoredCopy(Fault itemToCopy, int wellID, SBdb sbdb)
            throws SQLException, SBException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    Fault copyToDatabase(Fault wsFault, int wellID, SBdb db)
            throws SQLException, SBException
    {
        // The workspace fault is marked STORED only after its copy is stored; a failed store
        // leaves its status unchanged.
        Fault dbFault = Fault.copyToDatabase(wsFault, db);
        dbFault.store(wellID, interpID);
        wsFault.setStatus(SbugsStatus.STORED);
        return dbFault;
    }

    @Override
    public String getItemDescriptor()
    {
        return "disconformity";
    }

    @Override
    String getAuditType()
    {
        return "FAULT";
    }

    @Override
    String getTableName()
    {
        return "FAULTS";
    }

    @Override
    String getRefreshQueryString(SBdb sbdb, int wellID, int interpID)
    {
        return "SELECT samp_id,updated FROM "
            + sbdb.DBTableName(getTableName()) + " WHERE well_id="
            + wellID + " AND interp_id=" + interpID;
    }

    @Override
    RefreshKey<Fault> getRefreshKey(ResultSet rs) throws SQLException
    {
        // The key is the sample ID alone, which validate keeps unique among items;
        // getRefreshKeyString builds the same string from an item.
        final int sampID = rs.getInt("samp_id");
        
        return new RefreshKey<Fault>()
        {
            @Override
            public String getKey()
            {
                return "" + sampID;
            }

            @Override
            public boolean matches(Fault t)
            {
                return t.getSample().getSampID() == sampID;
            }
            
            @Override
            public int getSampID()
            {
                return sampID;
            }
        };
    }

    @Override
    String getRefreshKeyString(Fault t)
    {
        return "" + t.getSample().getSampID();
    }

    @Override
    Fault load(RefreshKey<Fault> refreshKey, Fault t, SBdb sbdb, Well well, int interpID)
            throws SQLException, SBException
    {
        return Fault.load(sbdb, well, interpID, refreshKey.getSampID(), t);
    }

    /**
     * The workspace sample is found by the database sample's ID, and the audit is copied and then
     * filled for the workspace data model.
     */
    @Override
    Fault copyToWorkspace(Fault dbFault, SBdb db, WsWell wsWell)
            throws SQLException, SBException
    {
        Sample wsSample = wsWell.getSample(dbFault.getSample().getSampID());
        Audit wsAudit = new Audit(dbFault.getAudit());
        wsAudit.fillWorkspace(wsWell.getLink().getDataModel(), db);
        return new Fault(db, wsSample, dbFault.getBnd(), dbFault.getThrow(),
                dbFault.getLabel(), wsAudit);
    }

    @Override
    int getDataType(Fault t)
    {
        // Every fault reports the same data type, whatever its boundary.
        return SBdb.DTFAULTS;
    }

    @Override
    String getXmlElementFilterName()
    {
        return "Disconformity";
    }

    @Override
    Fault parseXmlItem(SBdb sbdb, WsWell well, Element xml, Set<Integer> dataTypes)
            throws SQLException, SBException, ParseException
    {
        return new Fault(sbdb, well, xml);
    }
}
