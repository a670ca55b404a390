/*
 * Callbacks fired when a genus's details, its species by integer ID, or its existence change.
 */
package model2_1.taxa;

import java.util.Collection;

import model2_1.Genus;

public interface GenusListener {
	public void onGenusDetailsUpdated(Genus g);
	public void onGenusSpeciesListUpdated(Genus g, Collection<Integer> speciesAdded, Collection<Integer> speciesRemove);
	public void onGenusDelete(Genus g); 
}
