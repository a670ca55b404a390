/*
 * Callbacks a Genus publisher fires when a genus's details change, its species ID lists change, or
 * it is deleted.
 */
package model3.taxa;

import java.util.Collection;

import model3.Genus;

public interface GenusListener
{
    public void onGenusDetailsUpdated(Genus source);
    
    public void onGenusSpeciesListUpdated(Genus genus, 
            Collection<Integer> speciesAdded, Collection<Integer> speciesRemoved);
    
    public void onGenusDelete(Genus source);
}
