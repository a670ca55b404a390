/*
 * Exercises species types and abundance schemes against a new database. Species types are found or
 * added without regard to case. Usage of a scheme is reported through analyst headers and the
 * abundances their occurrences record. Merging a scheme into a matching one moves its headers over
 * and removes it. Reopening the database shows the merge and the species types were stored. A last
 * reopen checks a delete made as the first use of a new scheme service.
 */
package model3;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.valdetix.model3.well.WellHeader;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.SpeciesType;
import com.valdetix.model3.well.analysis.SpeciesTypeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeInformationService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Species types with their usage, abundance schemes with usage reports and merging. */
class AbundanceJobTest {

    @TempDir
    Path dir;

    /**
     * The scheme is built with ID 0. Entry i is named after its abbreviation plus " class" and
     * gets the numbers i*5+1 and i+1, so "R", "C", "A" give 1/1, 6/2 and 11/3.
     */
    static AbundanceScheme scheme(String name, String... abrs) {
        AbundanceSchemeImpl s = new AbundanceSchemeImpl(0);
        s.setName(name);
        for (int i = 0; i < abrs.length; i++) {
            s.addEntry(new AbundanceScheme.AbundanceSchemeEntry(abrs[i] + " class", abrs[i], i * 5 + 1, i + 1));
        }
        return s;
    }

    @Test
    void speciesTypesAndSchemesReportUsageAndMerge() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        TaxaJobTest.addCategory(db, "FORAM");
        Taxon a = db.getTaxon(TaxaJobTest.addOk(db, "Globigerina bulloides", "FORAM"));
        Taxon b = db.getTaxon(TaxaJobTest.addOk(db, "Orbulina universa", "FORAM"));

        SpeciesTypeService types = db.getSpeciesTypeService();
        SpeciesType juv = types.getAddSpeciesType("Juvenile");
        // Asking again with only the case changed returns the existing ID instead of adding a
        // second type.
        assertEquals(juv.specTypeID(), types.getAddSpeciesType("JUVENILE").specTypeID());
        assertEquals("Entire/Juvenile", types.getAddLegacySpeciesType('E', 'J', null).description());
        // The letter pair E, J becomes the combined description "Entire/Juvenile", while the pair
        // C, A with empty text gives ID 0.
        assertEquals(0, types.getAddLegacySpeciesType('C', 'A', "").specTypeID());

        AbundanceSchemeService schemes = db.getAbundanceSchemeService();
        AbundanceScheme target = schemes.addAbundanceScheme(scheme("Std", "R", "C", "A"));
        // The donor uses the target's abbreviations in lower case. The "Other" scheme has an F
        // class that the target lacks.
        AbundanceScheme donor = schemes.addAbundanceScheme(scheme("Std old", "r", "c", "a"));
        AbundanceScheme other = schemes.addAbundanceScheme(scheme("Other", "F", "C"));

        WellHeader h = new WellHeader();
        h.setWellCode("W-1");
        h.setWellName("Alpha");
        h.setCountry("Norway");
        Well w = db.addWell(h);
        // This analyst header points at the donor scheme, which the merge later has to repoint.
        AnalystHeader hdr = w.addAnalystHeader(TestDb.ADMIN, 'M', 1, null, null, null, null, "", 0,
                donor.getAbnSchID(), Color.BLUE);
        w.getSamples();
        Sample s = w.addSample(1000.0, null, "DC", "S1");
        Smpdtl dtl = s.addDtl(w.getWellID(), hdr, Smpdtl.AnalysisType.ANALYSED, "", "", "", "", 0, 0, 0, 0, 0, 0, 0);
        // Both occurrences record abundance "r" from the donor scheme, and only the first carries
        // the Juvenile type.
        dtl.insertOccurrence(new TaxonOcc.Builder(db, a, Situation.INSITU, false, juv.specTypeID()).subjAbund("r"),
                w.getWellID(), true);
        dtl.insertOccurrence(new TaxonOcc.Builder(db, b, Situation.INSITU, false, 0).subjAbund("r"), w.getWellID(),
                true);
        db.commit();

        // Juvenile reports 1 in its first count, for its one occurrence. Type 0, although the
        // second occurrence uses it, reports zeros.
        assertArrayEquals(new int[]{1, 0}, db.getSpecTypeUsage(juv.specTypeID()));
        assertArrayEquals(new int[]{0, 0}, db.getSpecTypeUsage(0));

        AbundanceSchemeInformationService info = db.getAbundanceSchemeInformationService();
        assertEquals(1, info.countAnalystHeaderUsages(donor.getAbnSchID()));
        List<AbundanceSchemeInformationService.Usage> usages = info.getOccs(donor.getAbnSchID());
        assertEquals(1, usages.size());
        assertEquals("Alpha", usages.get(0).wellName());
        assertEquals(TestDb.ADMIN, usages.get(0).analyst().getAbr());
        // The donor has one usage row, with the well name, the analyst and "r" counted twice. A
        // replacement scheme with no "r" class maps "r" to those 2 occurrences.
        assertEquals(List.of(new AbundanceSchemeInformationService.Usage.AbrUsage("r", 2)), usages.get(0).usages());
        assertEquals(Map.of("r", 2), info.getUpdatedClassOccurrences(donor, scheme("New", "C", "A")));
        assertTrue(info.hasAbnSchemeOccs(donor.getAbnSchID()));
        assertFalse(info.hasAbnSchemeOccs(target.getAbnSchID()));

        // "Other" differs in its classes and is refused. The donor matches the target's R, C, A
        // apart from case and merges.
        assertThrows(IllegalArgumentException.class, () -> db.mergeAbnScheme(target, other));
        db.mergeAbnScheme(target, donor);
        db.commit();
        // The header object already held in memory now carries the target's ID.
        assertEquals(target.getAbnSchID(), hdr.getAbnSchID());
        assertTrue(schemes.findAbundanceScheme(donor.getAbnSchID()).isEmpty());
        db.close();

        // After reopening, only "Other" and "Std" remain, and the header count and the Juvenile
        // type survive.
        SBdb again = TestDb.reopen(dir);
        assertEquals(List.of("Other", "Std"), again.getAbundanceSchemeService().getAllAbundanceSchemes().stream()
                .map(AbundanceScheme::getName).sorted().toList());
        assertEquals(1, again.getAbundanceSchemeInformationService().countAnalystHeaderUsages(target.getAbnSchID()));
        assertEquals("Juvenile", again.getSpeciesTypeService().getSpeciesType(juv.specTypeID()).orElseThrow().description());
        again.close();

        // a scheme deleted as the first use of a fresh scheme service
        SBdb fresh = TestDb.reopen(dir);
        // The delete is the first call on this service, before any list is read. The list that
        // follows shows "Other" gone.
        fresh.getAbundanceSchemeService().deleteAbundanceScheme(other.getAbnSchID());
        assertEquals(List.of("Std"), fresh.getAbundanceSchemeService().getAllAbundanceSchemes().stream()
                .map(AbundanceScheme::getName).toList());
        fresh.close();
    }
}
