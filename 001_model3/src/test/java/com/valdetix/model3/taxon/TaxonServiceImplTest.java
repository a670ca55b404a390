package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TaxonServiceImplTest {

    private static Taxon taxon(int specID, int genID, String cat, String genus, String species, String subSpecies) {
        Category category = new Category(cat);
        category.setDiscipline(Discipline.MICRO);
        Genus g = new Genus(genID);
        g.setCategory(category);
        g.setGenusName(genus);
        Taxon t = new Taxon(specID);
        t.setGenus(g);
        t.setSpecies(species);
        t.setSubSpecies(subSpecies);
        return t;
    }

    @Test
    void addTaxonKeepsIdsAndRegistersGenusAndCategory() {
        TaxonServiceImpl service = new TaxonServiceImpl();
        service.addTaxon(taxon(410, 338, "FOR", "Globigerina", "bulloides", ""));
        Taxon second = service.addTaxon(taxon(411, 338, "FOR", "Globigerina", "falconensis", ""));

        assertEquals(2, service.getTaxonCount());
        assertEquals("bulloides", service.findTaxon(410).orElseThrow().getSpecies());
        assertTrue(service.findGenus(338).isPresent());
        assertTrue(service.findCategory("FOR").isPresent());
        // both taxa share the registered genus
        assertSame(service.findGenus(338).get(), second.getGenus());
        assertSame(service.findGenus(338).get(), service.findTaxon(410).get().getGenus());
        assertEquals(2, service.getTaxonCountForGenus(338));
        // an ID of 0 gets the next free one
        assertEquals(412, service.addTaxon(taxon(0, 338, "FOR", "Globigerina", "sp.", "")).getSpecID());

        service.deleteTaxa(List.of(410, 412));
        assertEquals(List.of(411), service.getAllTaxa().stream().map(Taxon::getSpecID).toList());
    }

    @Test
    void findMatchingTaxaByName() {
        TaxonServiceImpl service = new TaxonServiceImpl();
        service.addTaxon(taxon(1, 1, "FOR", "Globigerina", "bulloides", ""));
        service.addTaxon(taxon(2, 1, "FOR", "Globigerina", "bulloides", "alpha"));
        service.addTaxon(taxon(3, 2, "FOR", "Globorotalia", "menardii", ""));

        // lookup ignores case, and no subspecies asked means none allowed
        Taxon query = taxon(0, 0, "FOR", "GLOBIGERINA", "Bulloides", "");
        assertEquals(List.of(1), ids(service.findMatchingTaxa(query, null, SearchMode.LOOKUP)));
        // another category does not match, unless the category is left out
        Taxon otherCat = taxon(0, 0, "RAD", "Globigerina", "bulloides", "");
        assertTrue(service.findMatchingTaxa(otherCat, null, SearchMode.LOOKUP).isEmpty());
        otherCat.getGenus().setCategory(null);
        assertEquals(List.of(1), ids(service.findMatchingTaxa(otherCat, Discipline.MICRO, SearchMode.LOOKUP)));
        assertTrue(service.findMatchingTaxa(otherCat, Discipline.PALY, SearchMode.LOOKUP).isEmpty());
        // search takes wildcards and any subspecies
        Taxon search = taxon(0, 0, "FOR", "Glob%", "%", "");
        assertEquals(List.of(1, 2, 3), ids(service.findMatchingTaxa(search, null, SearchMode.SEARCH)));
        // a two-word species is matched against species and subspecies
        Taxon twoWords = taxon(0, 0, "FOR", "Globigerina", "bulloides alpha", "");
        assertEquals(List.of(2), ids(service.findMatchingTaxa(twoWords, null, SearchMode.SEARCH)));
        // soundex
        Taxon sounds = taxon(0, 0, "FOR", "Globorotalia", "menardi", "");
        assertEquals(List.of(3), ids(service.findMatchingTaxa(sounds, null, SearchMode.SOUNDEX)));
    }

    private static List<Integer> ids(List<Taxon> taxa) {
        return taxa.stream().map(Taxon::getSpecID).sorted().toList();
    }
}
