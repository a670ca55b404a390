/*
 * Collects pending changes to one genus through its setter and species methods. notifyListeners
 * then reports them to each listener and resets the pending state. Species IDs build up in sets,
 * so an ID added twice is reported once.
 */
package model2_1.taxa;

import java.util.HashSet;
import java.util.List;

import model2_1.Genus;

import util.listener.AbstractPublisher;

public class GenusUpdatePublisher extends AbstractPublisher<Genus,GenusListener> {
	
	public GenusUpdatePublisher(Genus g){
		super(g);		
	}
	
	/**
	 * Pending flags, cleared only after every listener has been told.
	 */
	private boolean genusDetailsUpdated,genusDeleted;
	/**
	 * The same set instances go to every listener and are then cleared, so a listener that keeps
	 * the reference later finds it empty. An ID added and then removed before a notify sits in
	 * both sets.
	 */
	private final HashSet<Integer> speciesAdded=new HashSet<Integer>(),speciesRemoved=new HashSet<Integer>();
	
	public void setGenusDetailsUpdated(){ 
		genusDetailsUpdated=true;
	}
	
	public void speciesAdded(int specID){ 
		speciesAdded.add(specID);
	}
	
	public void speciesRemoved(int specID){ 
		speciesRemoved.add(specID);
	}
	
	public void setGenusDeleted(){ 
		genusDeleted=true;
	}
	
	public void notifyListeners(){ 
		List<GenusListener> listeners=getListeners();
		// With no listener list, the pending changes stay in place for the next call.
		if(listeners==null) return;
		
		Genus genus=getSubject();
		for(GenusListener l:listeners){
			if(genusDetailsUpdated) l.onGenusDetailsUpdated(genus);
			// Fires only when at least one of the species sets is non-empty.
			if(!speciesAdded.isEmpty() || !speciesRemoved.isEmpty()) l.onGenusSpeciesListUpdated(genus, speciesAdded, speciesRemoved);
			if(genusDeleted) l.onGenusDelete(genus);
		}
		genusDetailsUpdated=false;
		genusDeleted=false;
		speciesAdded.clear();
		speciesRemoved.clear();
	}
}
