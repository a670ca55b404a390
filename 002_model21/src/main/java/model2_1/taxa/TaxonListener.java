/*
 * Callbacks fired when a taxon's details change or it is deleted.
 */
package model2_1.taxa;

import model2_1.Taxon;

public interface TaxonListener {
	public void onTaxonDetailsUpdated(Taxon t);
	public void onTaxonDelete(Taxon t);
}
