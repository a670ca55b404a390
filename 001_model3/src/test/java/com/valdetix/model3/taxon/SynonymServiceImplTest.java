package com.valdetix.model3.taxon;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SynonymServiceImplTest {

    @Test
    void addSynonymCreatesSchemeAndPreferredTermIsLookedUp() {
        TaxonServiceImpl taxa = new TaxonServiceImpl();
        Genus genus = new Genus(1);
        genus.setGenusName("Globigerina");
        Taxon preferred = new Taxon(20);
        preferred.setGenus(genus);
        preferred.setSpecies("bulloides");
        taxa.addTaxon(preferred);

        SynonymServiceImpl synonyms = new SynonymServiceImpl();
        synonyms.addSynonym(3, 10, 20);

        assertEquals(List.of(3), synonyms.getAllSchemeIDs());
        assertEquals(Map.of(10, 20), synonyms.getSchemeEntries(3));
        assertNull(synonyms.getSchemeName(3));
        assertSame(preferred, synonyms.getPreferredTerm(3, 10, taxa).orElseThrow());
        // no entry, or an unknown scheme, has no preferred term
        assertTrue(synonyms.getPreferredTerm(3, 20, taxa).isEmpty());
        assertTrue(synonyms.getPreferredTerm(4, 10, taxa).isEmpty());

        synonyms.setSchemeName(5, "Default scheme");
        assertEquals("Default scheme", synonyms.getSchemeName(5));
        assertEquals(List.of(3, 5), synonyms.getAllSchemeIDs());
    }
}
