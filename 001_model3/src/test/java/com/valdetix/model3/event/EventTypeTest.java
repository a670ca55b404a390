package com.valdetix.model3.event;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EventTypeTest {

    @AfterEach
    void resetPrefixes() {
        EventType.setPrefixes(null, null, null, null, true);
    }

    @Test
    void getTypeIsLenientParseTypeIsStrict() {
        assertEquals(EventType.SINGLE, EventType.getType(""));
        assertEquals(EventType.SINGLE, EventType.getType("S"));
        assertEquals(EventType.BASE, EventType.getType("LDO"));
        assertEquals(EventType.BASE, EventType.getType("fad"));
        assertEquals(EventType.BASE, EventType.getType("LCO"));
        assertEquals(EventType.TOP, EventType.getType("Top"));
        assertEquals(EventType.TOP, EventType.getType("FCO"));

        assertEquals(EventType.BASE, EventType.parseType(" lo "));
        assertEquals(EventType.TOP, EventType.parseType("LAD"));
        assertNull(EventType.parseType("S"));
        assertNull(EventType.parseType(null));
    }

    @Test
    void setPrefixesGivesPrefixPerContext() {
        EventType.setPrefixes("FDO", "LDO", "LAD", "", false);
        assertEquals("FDO", EventType.TOP.toString(EventContext.WELL));
        assertEquals("LAD", EventType.TOP.toString(EventContext.SCHEME));
        // an empty prefix falls back to the name of the type
        assertEquals("Base", EventType.BASE.toString(EventContext.SCHEME));
        assertEquals("", EventType.SINGLE.toString(EventContext.WELL));

        EventType.setPrefixes("FDO", "LDO", "FDO", "LDO", true);
        assertEquals("Single", EventType.SINGLE.toString(EventContext.SCHEME));

        DictionaryEvent event = new DictionaryEvent(1);
        event.setName("G. bulloides");
        event.setUpType(EventType.TOP, true, null, "LCO");
        assertEquals("FDO G. bulloides", event.toString(EventType.TOP, EventContext.WELL, false, false));
        assertEquals("LCO G. bulloides", event.toString(EventType.TOP, EventContext.SCHEME, false, false));
        assertTrue(event.getPrefix(EventType.TOP, EventContext.WELL, false).isEmpty());
    }
}
