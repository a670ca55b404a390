/*
 * Callbacks fired when a Taxon's details change or it is deleted.
 */
package model3.taxa;

import model3.Taxon;

public interface TaxonListener
{
    public void onTaxonDetailsUpdated(Taxon source);

    public void onTaxonDelete(Taxon source);
}
