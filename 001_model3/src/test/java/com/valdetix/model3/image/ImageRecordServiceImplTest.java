package com.valdetix.model3.image;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ImageRecordServiceImplTest
{
    @Test
    void storeImageSetAllocatesIDs()
    {
        ImageRecordServiceImpl service = new ImageRecordServiceImpl();

        // a new set without records is not stored
        assertEquals(0, service.storeImageSet(0, List.of(), null));

        // a set copied under its own ID keeps the ID and its record IDs
        assertEquals(7, service.storeImageSet(7, List.of(new ImageRecord(12, "a", "a.jpg")), null));

        // new sets and new records get IDs above those already used
        int first = service.storeImageSet(0, List.of(new ImageRecord(0, "b", "b.jpg"), new ImageRecord(-1, "c", null)), null);
        int second = service.storeImageSet(0, List.of(new ImageRecord(0, "d", "d.jpg")), null);
        assertEquals(8, first);
        assertEquals(9, second);
        assertEquals(List.of(new ImageRecord(13, "b", "b.jpg"), new ImageRecord(14, "c", null)), service.getImageRecords(first));
        assertEquals(List.of(new ImageRecord(12, "a", "a.jpg")), service.getImageRecords(7));

        service.deleteImageRecords(first);
        assertTrue(service.getImageRecords(first).isEmpty());
    }
}
