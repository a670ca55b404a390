/*
 * Holds pending detail and delete flags for one taxon. On notifyListeners, each listener hears
 * about the set flags, details first, and then both flags are cleared.
 */
package model2_1.taxa;

import java.util.List;

import model2_1.Taxon;

import util.listener.AbstractPublisher;

public final class TaxonUpdatePublisher extends AbstractPublisher<Taxon,TaxonListener> {
	public TaxonUpdatePublisher(Taxon edited){
		super(edited);
	}

	private boolean taxonDetailsChanged,taxonDeleted;
		
	public void setTaxonDetailsChanged(){ 
		taxonDetailsChanged=true;
	}
	
	public void setTaxonDeleted(){ 
		taxonDeleted=true;
	}
	
	public void notifyListeners(){ 
			List<TaxonListener> listeners=getListeners();
			// A null listener list returns early and leaves both flags set for the next call.
			if(listeners==null) return;
			
			Taxon taxon=getSubject();
			for(TaxonListener l:listeners){
				if(taxonDetailsChanged) l.onTaxonDetailsUpdated(taxon);
				if(taxonDeleted) l.onTaxonDelete(taxon);
			}
			taxonDeleted=false;
			taxonDetailsChanged=false;
	}
}
