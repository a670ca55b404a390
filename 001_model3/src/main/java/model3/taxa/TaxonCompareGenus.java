package model3.taxa;

import java.util.Comparator;

import model3.Taxon;

import util.SB;

/**
 * Compares two Taxon objects - entries in the genus list.
 * Ordering is by Genus, subgenus, Qualifiers 
 */
public class TaxonCompareGenus implements Comparator
{
    // a secondary object that is called if everything is the same. For
    // instance, putting this at the end of the primary chain would mean
    // that entries are compared by genus, then q's, then species...
    TaxonCompareSpecies cascade=null;

    public TaxonCompareGenus(TaxonCompareSpecies cascade)
    {
        this.cascade = cascade;
    }
    
    /**
     * Parameters are taken in reverse, so taxon2 is the first argument. Order is genus, then
     * undifferentiated (an int difference), then subgenus, then qualifiers 0 to 3, then the
     * cascade if present.
     */
    @Override
    public int compare(Object t2, Object t1)
    {
        Taxon taxon1 = (Taxon) t1;
        Taxon taxon2 = (Taxon) t2;
        int retval
                = SB.compareNullStrings(taxon2.getGenusName(),taxon1.getGenusName());
        if(retval!=0) return(retval);
        else if((retval = taxon1.isUndifferentiated()-taxon2.isUndifferentiated()) != 0) return(retval);
        else if((retval = SB.compareNullStrings(taxon2.getSubGenus(),taxon1.getSubGenus())) != 0) return(retval);
        else if((retval = SB.compareNullStrings(taxon2.getQualifier(0).toString(),
                                            taxon1.getQualifier(0).toString())) != 0) return(retval);
        else if((retval = SB.compareNullStrings(taxon2.getQualifier(1).toString(),
                                            taxon1.getQualifier(1).toString())) != 0) return(retval);
        else if((retval = SB.compareNullStrings(taxon2.getQualifier(2).toString(),
                                            taxon1.getQualifier(2).toString())) != 0) return(retval);
        else if((retval = SB.compareNullStrings(taxon2.getQualifier(3).toString(),
                                            taxon1.getQualifier(3).toString())) != 0) return(retval);
        else if(retval == 0 && cascade!=null) return(cascade.compare(t2,t1));
        return(retval);
    }
}
