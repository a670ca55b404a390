package com.valdetix.model3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DisciplineTest {

    @Test
    void parseDiscAcceptsNameNounCharOrContainedAbbreviation() {
        assertEquals(Discipline.MICRO, Discipline.parseDisc(" micro"));
        assertEquals(Discipline.PALY, Discipline.parseDisc("Palynology"));
        assertEquals(Discipline.MACRO, Discipline.parseDisc("macrofaunal"));
        assertEquals(Discipline.NANNO, Discipline.parseDisc("N"));
        assertEquals(Discipline.PALY, Discipline.parseDisc("Palynological slides"));
        // the char ID is case sensitive
        assertNull(Discipline.parseDisc("m"));
        assertNull(Discipline.parseDisc("Ostracods"));
    }
}
