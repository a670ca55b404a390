/*
 * Batches detail-change and delete flags for one Taxon. On notifyListeners it tells every
 * listener, details first and delete second, then clears both flags.
 */
package model3.taxa;

import java.util.List;

import model3.Taxon;

import util.listener.AbstractPublisher;

/** Publishes changes to the contents of a Taxon to listeners
 * 
 */
public final class TaxonUpdatePublisher extends AbstractPublisher<Taxon, TaxonListener>
{

    /**
     * Both flags stay set until notifyListeners runs with a listener list, so repeated set calls
     * collapse into one event.
     */
    private boolean taxonDetailsChanged;
    private boolean taxonDeleted;


    public TaxonUpdatePublisher(Taxon base)
    {
        super(base);
    }
    
    public void setTaxonDetailsChanged()
    {
        taxonDetailsChanged = true;
    }
    
    public void setTaxonDeleted()
    {
        taxonDeleted = true;
    }

    /**
     * Notify listeners of any outstanding taxon updates
     */
    public void notifyListeners()
    {
        List<TaxonListener> listeners = getListeners();
        // A null listener list returns before the flags are cleared, leaving the pending updates
        // for the next call.
        if (listeners == null)
            return;
        Taxon taxon = getSubject();
        for (TaxonListener l : listeners)
        {
            if (taxonDetailsChanged)
                l.onTaxonDetailsUpdated(taxon);
            if (taxonDeleted)
                l.onTaxonDelete(taxon);
        }
        // reset the notification booleans
        taxonDeleted = false;
        taxonDetailsChanged = false;
    }
    
}
