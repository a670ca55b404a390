/*
 * Collects pending changes to one Genus and delivers them to its listeners in one batch. Callers
 * mark changes through setGenusDetailsUpdated, speciesAdded, speciesRemoved and setGenusDeleted,
 * then call notifyListeners. That call sends each pending event to every listener in the order
 * details, species list, delete, then clears all pending state.
 */
package model3.taxa;

import java.util.HashSet;
import java.util.List;

import model3.Genus;

import util.listener.AbstractPublisher;

/** Publishes changes to the contents of a Genus to listeners
 * 
 */
public class GenusUpdatePublisher extends AbstractPublisher<Genus, GenusListener>
{

    private boolean genusDetailsUpdated;
    private boolean genusDeleted;

    public GenusUpdatePublisher(Genus subject)
    {
        super(subject);
    }
    
    /**
     * Species IDs are kept in sets, so an ID marked twice in one batch is reported once.
     */
    private final HashSet<Integer> speciesAdded = new HashSet<>();
    private final HashSet<Integer> speciesRemoved = new HashSet<>();
    
    public void setGenusDetailsUpdated()
    {
        genusDetailsUpdated = true;
    }
    
    public void speciesAdded(int specID)
    {
        speciesAdded.add(specID);
    }
    
    public void speciesRemoved(int specID)
    {
        speciesRemoved.add(specID);
    }
            
    public void setGenusDeleted()
    {
        genusDeleted = true;
    }

    /**
     * Notify listeners of any outstanding Genus updates
     */
    public void notifyListeners()
    {
        List<GenusListener> listeners = getListeners();
        // With no listener list the method returns before the reset, so pending changes stay
        // queued for a later call.
        if (listeners == null)
            return;
        Genus genus = getSubject();
        for (GenusListener l : listeners)
        {
            if (genusDetailsUpdated)
                l.onGenusDetailsUpdated(genus);
            if (!speciesAdded.isEmpty() || !speciesRemoved.isEmpty())
                l.onGenusSpeciesListUpdated(genus, speciesAdded, speciesRemoved);
            if (genusDeleted)
                l.onGenusDelete(genus);
        }
        // reset the notification booleans
        genusDetailsUpdated = false;
        genusDeleted = false;
        speciesAdded.clear();
        speciesRemoved.clear();
    }
    
}
