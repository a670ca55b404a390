package com.valdetix.model3.image;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaxonImageServiceImplTest
{
    @Test
    void typeImageSetID()
    {
        TaxonImageServiceImpl service = new TaxonImageServiceImpl();
        assertEquals(0, service.getTypeImageSetID(5));

        service.addTaxonImageSet(5, new TaxonImageSet(3, 5, false));
        assertEquals(0, service.getTypeImageSetID(5));
        assertFalse(service.hasTypeImage(5));

        TaxonImageSet typeSet = new TaxonImageSet(4, 5, true);
        service.addTaxonImageSet(5, typeSet);
        assertEquals(4, service.getTypeImageSetID(5));
        assertTrue(service.hasTypeImage(5));
        assertEquals(0, service.getTypeImageSetID(6));
        assertSame(typeSet, service.getImages(5).get(0));

        service.deleteTaxonImageSet(5, typeSet);
        assertEquals(0, service.getTypeImageSetID(5));
        assertNull(service.getTaxonImageSet(4));
    }
}
