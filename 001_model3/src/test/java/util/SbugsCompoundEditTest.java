package util;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SbugsCompoundEditTest {

    /** Appends its name to a log when done, removes it when undone. */
    private static class LogEdit extends SbugsEdit {
        private final List<String> log;
        private final String name;

        LogEdit(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public void doEdit() {
            log.add(name);
        }

        @Override
        public void undo() {
            super.undo();
            log.remove(log.size() - 1);
        }
    }

    @Test
    void doEditsRunsInOrderAndUndoWorksWhileInProgress() throws Exception {
        List<String> log = new ArrayList<>();
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Move");
        SbugsCompoundEdit inner = new SbugsCompoundEdit("Inner");
        edit.addEdit(new LogEdit(log, "a"));
        inner.addEdit(new LogEdit(log, "b"));
        edit.addEdit(inner);
        edit.addEdit(new LogEdit(log, "c"));
        edit.doEdits();
        assertEquals(List.of("a", "b", "c"), log);

        // rollback before end(), as callers do after a failure
        assertTrue(edit.canRedo());
        edit.undo();
        assertEquals(List.of(), log);
        assertEquals("Move", edit.getPresentationName());
    }
}
