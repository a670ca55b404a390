package com.valdetix.util.process;

/** Receives the progress of a long task and tells it whether the user asked to stop. */
public interface ProgressMonitor {

    /**
     * Long tasks poll this to stop early.
     */
    boolean isInterrupted();

    void setValue(int v);
}
