package com.valdetix.model3.taxon;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

/**
 *
 * Encapsulates a set of qualifiers
 */
public class Qualifier {

    private TaxonQual[] quals;
    private final int qual;

    public Qualifier(int qual) {
        this.qual = qual;
    }

    public Qualifier(int qual, TaxonQual tq) {
        this.qual = qual;
        quals = new TaxonQual[]{tq};
    }

    /**
     * A null string (an empty database column) gives a qualifier without entries.
     */
    public Qualifier(int qual, String s) {
        this.qual = qual;
        quals = s == null ? null : TaxonQual.parse(s, qual);
    }

    /**
     * Gets the string representation of the qualifier
     *
     * @param start null if pure toString, true if needs to be added to start
     * of other taxon, false if to be added to end of taxon
     * @return the toString, preceeded/postceeded by whitespace if needed
     */
    public String toString(Boolean start) {
        String s = "";
        if (quals == null || quals.length == 0) {
        } else {
            for (TaxonQual q : quals) {
                if (!s.isEmpty()) {
                    s += " ";
                }
                s += q.toString();
            }
            if (start == null) {
            } else if (start) {
                // The whitespace flag of the last qualifier gives the trailing space when the text
                // comes before the taxon. The flag of the first qualifier gives the leading space
                // when it comes after.
                s += quals[quals.length - 1].whitespace ? " " : "";
            } else {
                s = (quals[0].whitespace ? " " : "") + s;
            }
        }
        return s;
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public boolean hasQuals() {
        // Returns true once the array exists, even if it has a length of zero.
        return quals != null;
    }

    public boolean hasQual(TaxonQual qual) {
        if (quals == null) {
            return false;
        } else {
            for (TaxonQual q : quals) {
                // Compares by reference, not with equals().
                if (q == qual) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Equality is based on the rendered text. hashCode is not overridden to match.
     */
    @Override public boolean equals(Object q) {
        if(!(q instanceof Qualifier)) return false;
        return toString(null).equals(((Qualifier)q).toString(null));
    }

    public Qualifier copy() {
        Qualifier newQual =  new Qualifier(this.qual);
        if(quals!=null) {
            newQual.quals = new TaxonQual[quals.length];
            // A shallow copy: the new array holds the same TaxonQual objects.
            System.arraycopy(quals, 0, newQual.quals, 0, quals.length);
        }
        return newQual;
    }
    
    public TaxonQual getSingle() {
        if(quals == null) {
            return null;
        } else if(quals.length==1) {
            return quals[0];
        } else {
            return null;
        }
    }

    /**
     * Add a qualifier if it does not conflict with existing qualifiers
     *
     * @param toAdd
     * @return true iff qualifier added to list
     */
    public boolean addQual(TaxonQual toAdd) {
        // The qualifier is rejected if it is already present or has a negative position in this
        // slot.
        if (hasQual(toAdd) || toAdd.position[qual] < 0) {
        } else {
            if (quals == null) {
                quals = new TaxonQual[]{toAdd};
                return true;
            } else {
                for (int i = 0; i < quals.length; i++) {
                    // A mutually exclusive qualifier replaces the existing one in place. This
                    // returns false even though the list changed.
                    if (quals[i].isMutuallyExclusive(toAdd, qual)) {
                        quals[i] = toAdd;
                        return false;
                    }
                }
            }
            LinkedList<TaxonQual> list = new LinkedList<>();
            list.addAll(Arrays.asList(quals));
            list.add(toAdd);
            // After adding, the list is sorted again by this slot's position.
            Collections.sort(list, new QualComparator(qual));
            quals = list.toArray(new TaxonQual[list.size()]);
            return true;
        }
        return false;
    }
    
    int getPos() { return qual;}

    

}
