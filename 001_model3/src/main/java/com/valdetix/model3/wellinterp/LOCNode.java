package com.valdetix.model3.wellinterp;

import model3.IGDIntervalZone;

/**
 * One depth/age point on a depth/age curve. Nodes are ordered by depth, and ties are broken using
 * the boundary type and then age.
 */
public class LOCNode implements Comparable {
    double depth, age;
    int bnd;
    /**
     * The key as stored in the database. Deletion uses this key, because getKey may give a
     * different value after rounding or after the node has moved.
     */
    private String databaseKey = null; /* used for deletions for nodes read from database */
    
   public LOCNode(double depth, double csu, int bnd) {
        this.depth = depth;
        this.age = csu;
        this.bnd = bnd;
    }
    
    /**
     * The databaseKey is not copied, so a copied node is deleted by its computed key.
     */
    LOCNode(LOCNode rhs) { /* copy constructor */
        this.depth = rhs.depth;
        this.age = rhs.age;
        this.bnd = rhs.bnd;
    }
        
    public double getDepth() { return this.depth; }
    public double getAge() { return this.age; }
    
    public String getKey() {
        return getNodeKey(this.depth, this.age);
    }
    
    public int getBnd() { return this.bnd; }
    
    public void setDatabaseKey(String key) { /* used for nodes read from database */
        this.databaseKey = key;
    }
    
    public String getDeletionKey() { /* used for nodes read from database */
        if(databaseKey == null || databaseKey.isEmpty()) return getKey();
        else return databaseKey;
    }
    
    
    
    public String getBoundaryType() {
        return IGDIntervalZone.getBoundary(this.bnd);
    }
    
    @Override
    public int compareTo(Object o) {
        LOCNode node = (LOCNode)o;
        if(this.depth < node.depth) { return -1; }
        if(this.depth > node.depth) { return 1; }
        if(node.getKey().equals(this.getKey())) return 0;
        // Depths within the same thousandth count as a tie. A disconformable node sorts before a
        // node that is not. Otherwise the older node sorts later. Two nodes with different keys never
        // compare as 0.
        if((int)(node.getDepth()*1000) == (int)(this.depth*1000)) {
            if(IGDIntervalZone.isDisconformableBnd(this.bnd) != IGDIntervalZone.isDisconformableBnd(node.bnd)) {
                if(IGDIntervalZone.isDisconformableBnd(node.bnd)) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                if(this.age > node.getAge()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
                return -1;
        }
    }
    
    /**
     * Depth is given in thousandths with 10000 added, and age in thousandths padded to six digits.
     * For example, depth 1.5 and age 2.25 give "11500-002250".
     */
    public static String getNodeKey(double depth, double age) {
    	String ageSuffix = String.format("%06d", Math.round(age*1000));
        return Math.round(depth*1000+10000)+"-"+ageSuffix;
    }


}
