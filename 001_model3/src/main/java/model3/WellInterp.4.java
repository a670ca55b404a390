package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.scheme.Boundary;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;
import model3.wellinterp.FaultList;
import model3.wellinterp.InterpEdit;
import model3.wellinterp.InterpListObserver;
import model3.wellinterp.SQPickList;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;
import util.SbugsCompoundEdit;

/**
 *
 * A WellInterp object is associated with a list of SQPick objects, a number of
 * Fault objects, a few Biocom objects, and a number of IGDIntervalZone
 * objects.
 *
 */
public class WellInterp extends SBObservable implements InterpListObserver {

  private final SBdb sbdb;
  final int interpID;

  /* ==========================  SEQUENCE PICKS ======================== */
  private final SQPickList sqpickList;

  public InterpEdit<SQPick> updateSQPick(SQPick sqpick, Well well,
      SQPick.Builder builder)
      throws InvalidFieldException, SQLException, SBException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "update sequence pick", "well", true));
    }
    InterpEdit<SQPick> edit = sqpickList.update(sqpick, well.getWellID(),
        builder, sbdb);
    setChanged();
    return edit;
  }

  public InterpEdit<SQPick> updateSQPick(Well well, Sample origSample,
      Sample newSample)
      throws InvalidFieldException, SQLException, SBException, SBPermissionException {
    if (origSample == newSample) {
      return null;
    }
    SQPick origPick = null;
    for (SQPick pick : getSQPicks()) {
      if (pick.getSample() == origSample) {
        origPick = pick;
        break;
      }
    }
    if (origPick == null) {
      throw new InvalidFieldException("No pick found at " + origSample);
    }
    SQPick.Builder pickBuilder = SQPick.Builder.copyOf(origPick, newSample);
    return updateSQPick(origPick, well, pickBuilder);
  }

  /* ==========================  BIOCOMS ======================= */

  private final List<Biocom> comments = new LinkedList<>();

  public BiocomEdit addBiocom(Biocom.Builder bc, int wellID)
      throws InvalidFieldException, SQLException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "add comment", "well", true));
    }
    for (Biocom b : comments) {
      if (b.getTopID() == bc.getTopSample().getSampID()
          && b.getDiscID() == bc.getDiscID() && b.getAnalyst() == bc.getAnalyst()) {
        throw new InvalidFieldException(
            "A comment of this discipline/depth/analyst already exists");
      }
    }
    BiocomEdit edit = new BiocomEdit(wellID, null, bc);
    edit.doEdit();
    return edit;
  }

  /**
   * Keeps comments in ascending compareTo order by inserting before the first greater element;
   * equal elements go after existing ones, and the comment goes at the end if none is greater.
   */
  final void insertBiocom(Biocom b) {
    int i = 0;
    for (Iterator en = comments.iterator(); en.hasNext(); ++i) {
      Biocom bc = (Biocom) en.next();
      if (bc.compareTo(b) > 0) {
        comments.add(i, b);
        return;
      }
    }
    comments.add(b);
  }

  /* ==========================  DISCONFORMITIES ========================== */
  private final FaultList faultList;

  public Fault addFault(Well well, Sample geoPos, Boundary bnd,
      double throwMeters, String label)
      throws SQLException, InvalidFieldException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "add disconformity", "well", true));
    }
    Fault newFault = faultList.add(well, geoPos, bnd, throwMeters, label, sbdb);
    setChanged();
    return newFault;
  }

  public Fault updateFault(Well well, Fault fault, Sample geoPos, Boundary bnd,
      double throwMeters, String label, boolean syncBnd)
      throws SQLException, InvalidFieldException, SBPermissionException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBPermissionException(
          well.getDeniedReason(sbdb, "update fault", "well", true));
    }
    Fault newFault = faultList.update(well.getWellID(), fault, geoPos, bnd,
        throwMeters, label, sbdb);
    setChanged();

    if (syncBnd) {
      // Update all intervals that are bounded by this fault
      HashSet<Integer> igdTypes = new HashSet<>();
      for (List<IGDIntervalZone> list : zones.values()) {
        for (IGDIntervalZone z : list) {
          // Samples are matched by identity, so geoPos must be the same Sample instance that the
          // intervals hold.
          if (z.getTopSample() == geoPos && z.getTopBndInt() != bnd.getBndInt()) {
            z.setTopBnd(sbdb, well.getWellID(), interpID, z.igdType,
                bnd.getBndInt());
            igdTypes.add(z.igdType);
          }
          if (z.getBaseSample() == geoPos
              && z.getBaseBndInt() != bnd.getBndInt()) {
            z.setBaseBnd(sbdb, well.getWellID(), interpID, z.igdType,
                bnd.getBndInt());
            igdTypes.add(z.igdType);
          }
        }
      }
      // Observers are notified once per interval type that changed, with the type as the argument;
      // setChanged is needed before each call because notifying clears the changed flag.
      for (Integer i : igdTypes) {
        setChanged();
        notifyObservers(i);
      }

    }

    return newFault;
  }

  /**
   * Returns true when changing the fault to newBnd would leave an interval bounded at its sample
   * with a different boundary, so callers can offer to sync.
   */
  public boolean checkUpdateDisconfBndType(Fault f, Boundary newBnd) {
    // True if an interval bounded at the fault's sample uses a different boundary
    for (List<IGDIntervalZone> list : zones.values()) {
      for (IGDIntervalZone z : list) {
        if (z.getTopSample() == f.getSample()
            && z.getTopBndInt() != newBnd.getBndInt()) {
          return true;
        }
        if (z.getBaseSample() == f.getSample()
            && z.getBaseBndInt() != newBnd.getBndInt()) {
          return true;
        }

      }
    }
    return false;
  }

  public Biocom updateBiocom(Biocom b, int wellID, Discipline disc, Sample s1,
      Sample s2, String analyst, String dataSource, String text)
      throws SQLException, InvalidFieldException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));
    }
    for (Biocom bc : comments) {
      // The analyst name is resolved to a user id for the duplicate check; the comment being
      // replaced is excluded so it is not counted as its own duplicate.
      if (bc != b && bc.getTopID() == s1.getSampID() && bc.getDiscipline() == disc
          && bc.getAnalyst() == sbdb.getUser(analyst).getUsrID()) {
        throw new InvalidFieldException(
            "A comment of this discipline/depth/analyst already exists");
      }
    }
    // The stored comment is deleted before the replacement is built; if the build fails, the old
    // comment is gone from the database but still in the list.
    b.delete(wellID, interpID);

    Biocom newBc = new Biocom.Builder(sbdb, disc, sbdb.getUser(analyst).getUsrID(), s1,
        text)
        .source(dataSource)
        .baseSample(s2).build(wellID, interpID);

    comments.remove(b);
    insertBiocom(newBc);
    setChanged();
    // The replaced comment b is returned, not newBc.
    return b;
  }

  public BiocomEdit updateBiocom(Biocom original, Biocom.Builder newComment,
      int wellID)
      throws SBException, SQLException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update comment", "well", true));
    }

    // Duplicates are checked only when analyst, top sample or discipline changes; an edit to text
    // or source alone cannot create a new clash.
    if (original != null && (original.getAnalyst() != newComment.getAnalyst()
        || original.getTopSample().getSampID() != newComment.getTopSample().
        getSampID() || original.getDiscID() != newComment.getDiscID())) {
      for (Biocom b : comments) {
        if (b.getTopID() == newComment.getTopSample().getSampID()
            && b.getDiscipline() == newComment.getDiscipline() && b.getAnalyst()
            == newComment.getAnalyst()) {
          throw new SBException(
              "A comment of this discipline/depth/analyst already exists");
        }
      }
    }

    BiocomEdit edit = new BiocomEdit(wellID, original, newComment);
    edit.doEdit();
    return edit;
  }

  public void deleteBiocoms(Collection<Biocom> biocoms, int wellID)
      throws SQLException, SBException {
    // When disconnected, only the in-memory list is changed, with no permission check or audit
    // entry.
    if (sbdb.isConnected()) {
      if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
        throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
            "delete biostratigraphic comment" + (biocoms.size() > 1 ? "s" : ""),
            "well", true));
      }
      for (Biocom b : biocoms) {
        b.delete(wellID, interpID);
      }
      sbdb.updateAuditTrail("BIOCOM",
          "DELETE " + biocoms.size() + " from " + sbdb.getWell(wellID) + " ("
          + sbdb.getInterp(interpID) + ")");
    }

    comments.removeAll(biocoms);
    setChanged();
  }

  public BiocomEdit deleteBiocom(Biocom b, int wellID)
      throws SBException, SQLException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb,
          "delete biostratigraphic comment", "well", true));
    }
    BiocomEdit edit = new BiocomEdit(wellID, b, null);
    edit.doEdit();

    // The audit text is cut to 77 characters plus "..." so it stays within 80; for example, 120
    // characters become 80.
    String auditComment = (b.getText().length() < 80) ? b.getText()
        : b.getText().substring(0, 77) + "...";
    sbdb.updateAuditTrail("BIOCOM",
        "DELETE '" + auditComment + "' from " + sbdb.getWell(wellID) + " ("
        + sbdb.getInterp(interpID) + ")");
    sbdb.commit();
    return edit;
  }

  /**
   * Removes every comment of one discipline for this well and interpretation, in the table and in
   * memory.
   */
  private void deleteBiocoms(int wellID, char discID) throws SQLException {
    String query = "DELETE FROM " + sbdb.DBTableName("BCMMNTS") + " WHERE interp_id="
        + interpID + " AND well_id=" + wellID + " AND disc_id='" + discID + "'";

    try (Statement st = sbdb.getDatabase().createStatement()) {
      st.executeUpdate(sbdb.modQuery(query));
    }
    // update in-memory collection of comments
    comments.removeIf(b -> b.getDiscID() == discID);
    setChanged();
  }

  /**
   * Interval boundaries of the given type take precedence over a fault at the same sample; -1
   * means no boundary is there.
   */
  public int getBoundaryAtSample(int igdType, Sample geoPos) {
    // Tests if a sample is a boundary of a defined interval of the specified type
    // If so, returns the boundary integer
    // If not, returns -1.
    for (IGDIntervalZone z : getIGDList(igdType)) {
      if (z.getBaseSample() == geoPos) {
        return z.getBaseBndInt();
      }
      if (z.getTopSample() == geoPos) {
        return z.getTopBndInt();
      }
    }
    // May also be a disconformity here
    for (Fault f : getFaults()) {
      if (f.getSample() == geoPos) {
        return f.getBnd().getBndInt();
      }
    }
    return -1; // No boundary encountered
  }

  /* ==================   IGDIntervalZones ================== */
  private final HashMap<Integer, List<IGDIntervalZone>> zones = new HashMap<>();

  public IGDIntervalZone addZone(IGDIntervalZone.Builder b, Well well)
      throws InvalidFieldException, SBException, SQLException {
    // The overlap check runs before the permission check and build, so a clashing interval is
    // rejected without being stored.
    checkOverlap(b, null, true);
    IGDIntervalZone newZone;
    // With no connection the zone is built in memory only, without well or interpretation ids.
    if (sbdb != null && sbdb.isConnected()) {
      if (!well.canWrite(sbdb, null)) {
        throw new SBException(well.getDeniedReason(sbdb, "add interval", "well", true));
      }
      newZone = b.build(well.getWellID(), interpID);
    } else {
      newZone = b.build();
    }
    // Update the Samples between top and base to reflect new interval
    insertZone(newZone);
    for (Sample sa : well.getSamples()) {
      // Only samples between top and base depth, inclusive, get their stratigraphy recomputed.
      if (sa.getDepth() >= b.topSample.getDepth()
          && sa.getDepth() <= b.baseSample.getDepth()) {
        sa.getStratigraphy(this, true);
      }
    }
    setChanged();
    return newZone;
  }

  /* ==================   Environment intervals ================== */
  private final List<IGDIntervalEnv> envs = new LinkedList<>();

  public IGDIntervalEnv addEnvInterval(IGDIntervalEnv.Builder envBldr,
      int wellID)
      throws InvalidFieldException, SBException, SQLException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "add environment", "well", true));
    }
    checkOverlap(envBldr.topSample, envBldr.baseSample, null);
    EnvEdit edit = new EnvEdit(wellID, null, envBldr);
    edit.doEdit();
    return edit.getEnv();
  }

  public EnvEdit updateEnvInterval(IGDIntervalEnv orig,
      IGDIntervalEnv.Builder updated, int wellID)
      throws SQLException, InvalidFieldException, SBException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
    }
    checkOverlap(updated.topSample, updated.baseSample, orig);
    EnvEdit edit = new EnvEdit(wellID, orig, updated);
    edit.doEdit();
    return edit;
  }

  /**
   * Moves an oldSample associated with two environment intervals to a newSample
   * location
   */
  public UndoableEdit updateEnvBoundary(Sample oldSample, Sample newSample,
      int wellID)
      throws SBException, SQLException, InvalidFieldException {
    if (!sbdb.getWell(wellID).canWrite(sbdb, null)) {
      throw new SBException(
          sbdb.getWell(wellID).getDeniedReason(sbdb, "update environment", "well", true));
    }

    // Find corresponding interval
    IGDIntervalEnv moveTop = null;
    IGDIntervalEnv moveBase = null;
    for (IGDIntervalEnv env : envs) {
      // A spot interval has the same sample as top and base; moving shallower moves its top,
      // moving deeper moves its base, so top never ends below base.
      if (env.getTopSample() == oldSample && env.getBaseSample() == oldSample) {
        // Special case! Spot sample.  Should only be one interval that contains this, which we
        // move up or down depending on whether we are moving up or down
        if (newSample.getDepth() < oldSample.getDepth()) {
          moveTop = env;
        } else {
          moveBase = env;
        }
        break;
      } else {
        // A sample that is the top of one interval and the base of another is a shared contact;
        // continue skips the base test for the interval just matched as the top.
        if (env.getTopSample() == oldSample) {
          moveTop = env;
          continue;
        }
        if (env.getBaseSample() == oldSample) {
          moveBase = env;
        }
        if (moveTop != null && moveBase != null) {
          break;
        }
      }
    }

    // No interval uses oldSample; null is returned and nothing is changed.
    if (moveTop == null && moveBase == null) {
      System.out.println("Cannot find env interval to update");
      return null;
    }

    UndoableEdit edit;
    // Exactly one interval found: only that one end moves. Both found: the two edits are made as
    // one compound edit so undo restores both.
    if (moveTop != null ^ moveBase != null) {
      if (moveTop != null) {
        edit = updateEnvInterval(moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample()),
            wellID);
      } else {
        edit = updateEnvInterval(moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample),
            wellID);
      }
    } else {
      SbugsCompoundEdit compound = new SbugsCompoundEdit("Update env boundary");
      edit = compound;
      // The order of the two edits depends on direction: moving down shrinks the lower interval
      // first, moving up shrinks the upper one first, so the two never overlap in between.
      boolean moveDown = newSample.getDepth() - oldSample.getDepth() > 0;
      if (moveDown) {
        // Moving down past the lower interval's base would invert it, so the move is refused
        // before any edit is made.
        if (newSample.getDepth() > moveTop.getBaseSample().getDepth()) {
          throw new InvalidFieldException("New top is below base");
        }
        compound.addEdit(new EnvEdit(wellID, moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample())));
        compound.addEdit(new EnvEdit(wellID, moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample)));
      } else {
        // Moving up past the upper interval's top would invert it in the same way.
        if (newSample.getDepth() < moveBase.getTopSample().getDepth()) {
          throw new InvalidFieldException("New base is above top");
        }
        compound.addEdit(new EnvEdit(wellID, moveBase,
            IGDIntervalEnv.Builder.copyOf(moveBase, moveBase.getTopSample(),
            newSample)));
        compound.addEdit(new EnvEdit(wellID, moveTop,
            IGDIntervalEnv.Builder.copyOf(moveTop, newSample, moveTop.
            getBaseSample())));
      }
      compound.doEdits();
    }
    return edit;
  }

  public IGDIntervalZone updateZone(IGDIntervalZone orig,
      IGDIntervalZone.Builder newZone, Well well,
      boolean syncBnd)
      throws InvalidFieldException, SBException, SQLException {
    return updateZone(orig, newZone, well, syncBnd, false);
  }

  public IGDIntervalZone updateZone(IGDIntervalZone orig,
      IGDIntervalZone.Builder newZone, Well well,
      boolean syncBnd, boolean keepLastModified)
      throws InvalidFieldException, SBException, SQLException {
    if (!well.canWrite(sbdb, null)) {
      throw new SBException(well.getDeniedReason(sbdb, "update interval boundary",
          "well", true));
    }

    // A boundary change is detected only by comparing boundary integers; moving the top or base
    // sample alone with unchanged boundaries never triggers syncing of neighbouring intervals.
    boolean boundaryChange = ((newZone.getTopBndInt() != orig.getTopBndInt())
        || (newZone.getBaseBndInt() != orig.getBaseBndInt()));
    if (boundaryChange) {
      // Do we have a spot sample? No sync if its boundaries differ
      if (newZone.topSample.getSampID() == newZone.baseSample.getSampID()) {
        if (newZone.getTopBndInt() != newZone.getBaseBndInt()) {
          boundaryChange = false;
        }
      }
    }
    checkOverlap(newZone, orig, false /*don't check boundary indices*/);

    // Creation audit fields are carried from the original so the rebuilt zone keeps its creator
    // and creation time; the modified fields are kept only when keepLastModified is set.
    newZone.audit.created = orig.getCreated();
    newZone.audit.creator = orig.getCreator();

    if (keepLastModified) {
      newZone.audit.modified = orig.getModified();
      newZone.audit.modifier = orig.getModifier();
    }

    // When connected, the stored row of the original is removed before the new zone is built and
    // committed together, so the database never holds both versions after the commit.
    if (sbdb.isConnected()) {
      orig.delete(well.getWellID(), interpID, null);
    }
    IGDIntervalZone zone = newZone.build(well.getWellID(), interpID);
    if (sbdb.isConnected()) {
      sbdb.commit();
    }
    // The in-memory list is updated only after the build succeeds, so an exception from build
    // leaves the original zone in the list.
    removeZone(orig);
    insertZone(zone);

    // Update the Samples between top and base to reflect new interval
    for (Sample sa : well.getSamples()) {
      // Samples in either the old or the new range are refreshed, so samples that fell out of the
      // interval lose it as well. Example: old 100-200 m moved to 150-250 m refreshes 100-250 m.
      if ((sa.getDepth() >= zone.getTopSample().getDepth()
          && sa.getDepth() <= zone.getBaseSample().getDepth())
          || (sa.getDepth() >= orig.getTopSample().getDepth()
          && sa.getDepth() <= orig.getBaseSample().getDepth())) {
        sa.getStratigraphy(this, true);
      }
    }
    // Unless we have a confidence scheme, update boundaries of other intervals
    // bound by the same samples.
    if (boundaryChange) {
      // Schemes whose name contains "confidence" (case-insensitive) take no part in boundary
      // syncing, neither as the source here nor as targets below.
      IGDScheme sch = sbdb.getIGDScheme(newZone.getSchID());
      if (sch != null && sch.toString().toLowerCase().contains("confidence")) {
        boundaryChange = false;
      }
    }
    if (boundaryChange) {
      List<IGDIntervalZone> list = getIGDList(newZone.igdType);
      for (IGDIntervalZone z : list) {
        //If this is a confidence level scheme, don't sync up boundaries
        if (z.getSchemeName().toLowerCase().contains("confidence")) {
          continue;
        }
        // Intervals of another scheme are only synced when syncBnd is set
        if (z.getSchID() == newZone.getSchID() || syncBnd) {
          if ((z.getTopID() == newZone.topSample.getSampID())
              && (z.getTopBndInt() != newZone.getTopBndInt())) {
            // A spot zone is changed only while its top and base boundaries agree, and then both
            // ends are set together so they stay equal.
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getTopBndInt());
              if (z.isSpotZone()) // If z is a spot zone
{
                z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getTopBndInt());
              }
            }
          }
          // The new top sample may be the base of the interval above, so that base takes the new
          // top boundary to keep the shared contact consistent.
          if ((z.getBaseID() == newZone.topSample.getSampID())
              && (z.getBaseBndInt() != newZone.getTopBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getTopBndInt());
              if (z.isSpotZone()) {
                z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getTopBndInt());
              }
            }
          }
          if ((z.getBaseID() == newZone.baseSample.getSampID())
              && (z.getBaseBndInt() != newZone.getBaseBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getBaseBndInt());
              if (z.isSpotZone()) {
                z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getBaseBndInt());
              }
            }
          }
          // Likewise the new base sample may be the top of the interval below, which takes the new
          // base boundary.
          if ((z.getTopID() == newZone.baseSample.getSampID())
              && (z.getTopBndInt() != newZone.getBaseBndInt())) {
            if (!z.isSpotZone() || (z.isSpotZone() && z.getTopBndInt() == z.
                getBaseBndInt())) {
              z.setTopBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                  newZone.getBaseBndInt());
              if (z.isSpotZone()) {
                z.setBaseBnd(sbdb, well.getWellID(), interpID, newZone.igdType,
                    newZone.getBaseBndInt());
              }
            }
          }
        }
      }
    }
    setChanged();
    return zone;
  }
}
