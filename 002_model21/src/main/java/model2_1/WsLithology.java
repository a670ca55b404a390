/*
 * Holds a lithology read from an import file by description and code. Once setLink is given a
 * known Lithology, its ID, sort order and text are taken from that link instead.
 */
package model2_1;

/**
 * Lithology read from an import file, optionally linked to a known lithology.
 *
 */
public class WsLithology extends Lithology {

    private String description;
    private int code;
    Lithology link = null;

    public WsLithology(String descr, int code) {
        // Built with ID -1; getLithID still reports -1 until a link is set.
        super(-1);
        this.description = descr;
        this.code = code;
    }

    @Override
    public String toString() {
        if (link != null) {
            return link.toString();
        } else {
            // Unlinked text joins the code and description. Code 12 with "Sand" gives
            // "Unlinked12/Sand", and code 0 gives "UnlinkedSand".
            return "Unlinked" + (code > 0 ? code + "/" : "") + description;
        }
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Lithology getLink() {
        return link;
    }

    @Override
    public int getLithID() {
        if (link != null) {
            return link.getLithID();
        }
        return -1;
    }

    @Override
    public int getSortOrder() {
        if (link != null) {
            return link.getSortOrder();
        }
        return 0;
    }

    /**
     * Keeps the stored lith ID in step with the link. Clearing the link stores 0, while getLithID
     * then returns -1.
     */
    public void setLink(Lithology link) {
        this.link = link;
        if (link != null) {
            setLithID(link.getLithID());
        } else {
            setLithID(0);
        }
    }
}
