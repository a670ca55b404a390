package model3.wellinterp;

import com.valdetix.model3.Discipline;

/**
 * a class to store properties of a well interp item which uniquely identify it
 * It can be used to get identifying ID's from an interp-list refresh query
 */
public abstract class RefreshKey<T> {
	
    /**
     * Must equal getRefreshKeyString of the matching item, since refresh uses both to decide which
     * items to remove.
     */
    public abstract String getKey();
    
    /** returns true if a in-workspace item matches the properties of a database refresh query
     * This is used to see new DB items are identical to an in-workspace item (created on analysis)
     * which has not been written to DB
     * @param t
     * @return
     */
    public abstract boolean matches(T t);
    /**
     * Optional properties default to null or zero, so subclasses override only those their key
     * uses.
     */
    public abstract int getSampID();
    public Discipline getDiscID() {return null;}
    public Integer getAnalystID() {return null;}
    public Integer getDictID() {return null;}
    /** get a string describing what this key-type is used for: e.g. "dstrb", "log" ...
     */
    public String getTypeString() {return null;}
    public int getHier() {return 0;}
}
