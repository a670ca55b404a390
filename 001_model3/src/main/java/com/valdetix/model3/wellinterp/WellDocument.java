package com.valdetix.model3.wellinterp;

/**
 * A document (file) attached to a well, optionally to one of its interpretations.
 */
public class WellDocument {

    private int docID;
    private final int primaryWellID;
    /**
     * This is an Integer so that a document tied to no interpretation can hold null.
     */
    private final Integer interpID;
    private final String descr;
    private final String path;

    /**
     * @param interpID the interpretation the document belongs to, or null
     */
    public WellDocument(int docID, int primaryWellID, Integer interpID, String descr, String path) {
        this.docID = docID;
        this.primaryWellID = primaryWellID;
        this.interpID = interpID;
        this.descr = descr;
        this.path = path;
    }

    public int getDocID() {
        return docID;
    }

    /**
     * The document ID is the only field that can change after construction.
     */
    protected void setDocID(int docID) {
        this.docID = docID;
    }

    public int getPrimaryWellID() {
        return primaryWellID;
    }

    public Integer getInterpID() {
        return interpID;
    }

    public String getDescr() {
        return descr;
    }

    public String getPath() {
        return path;
    }

    /**
     * Only the description is shown, so two documents with the same description print alike.
     */
    @Override
    public String toString() {
        return descr;
    }
}
