/*
 * Checks a well interpretation's depth/age curve (LOC). Nodes are added, refused as duplicates,
 * deleted, copied to a second version, stored, and reloaded. Ages and depths are looked up by
 * linear interpolation, including exact node depths and a depth bracket. Accumulation rates are
 * taken per node pair, corrected by true vertical depth and converted by age unit, and averaged
 * over several wells by depth interval.
 */
package model3;

import java.nio.file.Path;
import java.util.List;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.wellinterp.LOCNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.AgeFormat;
import util.DepthUnits;
import util.InvalidFieldException;

import static org.junit.jupiter.api.Assertions.*;

class LOCJobTest {

    @TempDir
    Path dir;

    /**
     * Only the code, name and country are set, which is enough for addWell here.
     */
    static Well newWell(SBdb db, String code) throws Exception {
        WellHeader h = new WellHeader();
        h.setWellCode(code);
        h.setWellName(code + " name");
        h.setCountry("NO");
        return db.addWell(h);
    }

    /**
     * The well's interpretations are loaded first; a second call returns the same WellInterp for
     * hdr, as InterpJobTest checks.
     */
    static WellInterp interp(Well w, InterpHdr hdr) throws Exception {
        w.loadInterps();
        return w.getAddInterp(hdr);
    }

    /**
     * Depths are compared with ==, so the depth given must equal the stored double; null if no
     * node matches.
     */
    static LOCNode nodeAt(LOC loc, double depth) {
        return loc.getNodes().stream().filter(n -> n.getDepth() == depth).findFirst().orElse(null);
    }

    @Test
    void depthAgeCurveIsEditedStoredCopiedAndDeleted() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = newWell(db, "W1");
        InterpHdr v1 = db.addInterp("V1", null);
        InterpHdr v2 = db.addInterp("V2", null);
        WellInterp wi = interp(w, v1);
        // Arguments come as age, depth pairs: nodes 500 m at age 5 and 1000 m at age 10, then 1500
        // m at age 30.
        wi.addLOC(w, null, 10, 1000, 5, 500);
        wi.addLOCNode(3, 1500, 30, w.getWellID());
        // a node that duplicates another is refused, and the curve keeps three nodes
        assertThrows(InvalidFieldException.class, () -> wi.addLOCNode(3, 1500, 30, w.getWellID()));
        LOC loc = wi.getLOC();
        assertEquals(3, loc.getSize());
        // 750 is halfway between 500 and 1000, so the age is 7.5; 1250 is halfway between 1000
        // (age 10) and 1500 (age 30), so it is 20, and age 20 maps back to 1250.
        assertEquals(7.5, loc.getAge(750.0, true), 1e-9);
        assertEquals(20, loc.getAge(1250.0, true), 1e-9);
        assertEquals(1250, loc.getDepth(20, null, null, true), 1e-9);
        // The rate is depth over age for the pair around the depth: 500 m / 5 Ma = 100, and 500 m
        // / 20 Ma = 25.
        assertEquals(100f, loc.getSedimentationRate(750), 1e-4);
        assertEquals(25f, loc.getSedimentationRate(1250), 1e-4);
        // The 2000 m node is added and deleted again, so three nodes are stored.
        wi.addLOCNode(3, 2000, 40, w.getWellID());
        wi.deleteLOCNode(nodeAt(loc, 2000), w.getWellID());
        // The curve is copied into V2's interpretation of the same well.
        wi.copyLOC(w.getWellID(), interp(w, v2), false);
        db.commit();
        db.close();

        SBdb again = TestDb.connect(dir, false);
        again.login(TestDb.ADMIN, TestDb.PASSWORD);
        Well w2 = again.getWell(w.getWellID());
        WellInterp r1 = interp(w2, again.getInterp("V1"));
        r1.loadLOC(w2.getWellID());
        WellInterp r2 = interp(w2, again.getInterp("V2"));
        r2.loadLOC(w2.getWellID());
        for (WellInterp r : List.of(r1, r2)) {
            assertEquals(List.of(500.0, 1000.0, 1500.0),
                    r.getLOC().getNodes().stream().map(LOCNode::getDepth).toList());
            assertEquals(20, r.getLOC().getAge(1250.0, true), 1e-9);
        }
        r1.deleteLOC(w2.getWellID());
        again.commit();
        // A new WellInterp for the same version reads the stored curve, so null shows that the
        // delete was committed.
        WellInterp gone = new WellInterp(again, r1.getHeader().getInterpID(), again.getInterpHdrs(), w2.type(), false);
        gone.loadLOC(w2.getWellID());
        assertNull(gone.getLOC());
        again.close();
    }

    @Test
    void agesAtNodeDepthsAndDepthsOfAgeWithinABracket() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well w = newWell(db, "W1");
        WellInterp wi = interp(w, db.addInterp("V1", null));
        wi.addLOC(w, null, 20, 200.3, 10, 100.3);           // depths whose float value is larger
        wi.addLOCNode(3, 300.3, 10, w.getWellID());         // age 10 again below 200.3 m
        LOC loc = wi.getLOC();
        // The age at an exact node depth is the node's own age.
        assertEquals(10, loc.getAge(100.3, false), 1e-9);
        assertEquals(10, loc.getAge(300.3, true), 1e-9);
        // the node at 100.3 m has age 10 but lies outside the bracket
        assertEquals(300.3, loc.getDepth(10, 150.0, 350.0, true), 1e-9);
        db.close();
    }

    @Test
    void accumulationRatesAreAveragedOverWellsUsingTheirTVD() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        InterpHdr v1 = db.addInterp("V1", null);
        Well a = newWell(db, "A");
        // 100 m over 1 Ma is 100 m per Ma.
        interp(a, v1).addLOC(a, null, 1, 100, 2, 200);     // 100 m per Ma
        Well b = newWell(db, "B");
        // 100 m over 0.5 Ma is 200 m per Ma before correcting to true vertical depth.
        interp(b, v1).addLOC(b, null, 1, 100, 1.5, 200);   // 200 m per Ma measured depth
        Well c = newWell(db, "C");
        interp(c, v1).addLOC(c, null, 1, 300, 2, 400);     // 100 m per Ma, deeper
        // B is deviated: 100 m along hole is 50 m vertical
        b.getTVDlist(false).add(new TVDepth(100, 50), b.getWellID());
        // With these TVD points, 100 m to 200 m along hole becomes 50 m to 100 m vertical.
        b.getTVDlist(false).add(new TVDepth(200, 100), b.getWellID());

        LOC locB = b.getInterp(v1.getInterpID()).getLOC();
        LOCNodePair pair = new LOCNodePair(locB.getNode(0), locB.getNode(1));
        // Without TVD the rate is 100 m / 0.5 Ma = 200; with TVD it is 50 m / 0.5 Ma = 100. In ka
        // it is 100 m per 1000 ka = 0.1.
        assertEquals(200, pair.getAccumRate('m', AgeFormat.MA, null), 1e-9);
        assertEquals(100, pair.getAccumRate('m', AgeFormat.MA, b.getTVDlist(false)), 1e-9);
        assertEquals(0.1, pair.getAccumRate('m', AgeFormat.KA, b.getTVDlist(false)), 1e-9);
        // The rate string uses well b's TVD list, so it shows 100.0 and not 200.
        assertEquals("100.0 " + DepthUnits.getUnits('m').getAbr() + "/Ma",
                locB.getRateString(locB.getNode(0), 'm', AgeFormat.MA, b));

        // The intervals follow the node depths of all three wells: 100 to 200, 200 to 300 and 300
        // to 400.
        List<AccumulationRateInterval> avg = ProjectAccumulationRateSummary.calculateAveragedNodes(
                List.of(a, b, c), v1.getInterpID(), 'm', AgeFormat.MA);
        assertEquals(3, avg.size());
        assertEquals(100, avg.get(0).getAccumulationRate(), 1e-9);   // 100-200: A and B (TVD) averaged
        assertTrue(Double.isNaN(avg.get(1).getAccumulationRate()));   // 200-300: no well
        assertEquals(100, avg.get(2).getAccumulationRate(), 1e-9);   // 300-400: C
        // The third interval starts at C's top node, 300 m.
        assertEquals(300, avg.get(2).getDepthRange().getMin(), 1e-9);
    }
}
