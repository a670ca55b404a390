/*
 * Imports paleo interpretation records into a workspace database, turning each run of same-term
 * records in a well into an environment interval between two samples. Both public methods first
 * make sure the workspace holds a scheme with the chosen name and the same term set. They then
 * drop records whose label is not a scheme term, group the rest by well code and handle wells in
 * sorted code order. For each well the records are sorted by depth, samples are looked up before
 * being added, and intervals go into the interpretation at index 0. After each well its status is
 * updated with the set {15}.
 */
package model2_1.organiser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model2_1.EnvScheme;
import model2_1.IGDIntervalEnv;
import model2_1.SBdb;
import model2_1.Sample;
import model2_1.SampleInsertException;
import model2_1.SampleType;
import model2_1.Well;
import model2_1.WellInterp;
import model2_1.WsWell;

import util.SBException;
import util.SBPermissionException;

public class PaleoWorkspaceImporter {
	/**
	 * Sample type used when a caller passes no type to addOrGetWellSample, as range imports always
	 * do.
	 */
	private final SampleType defaultSampleType= SampleType.CU;

	/**
	 * Consecutive depth-sorted records with the same term index collapse into one interval. Its
	 * top sample comes from the first record of the run, and its base sample from the first record
	 * of the next run, or from the last record for the final run. For example, terms A, A, B at
	 * depths 10, 20, 30 give A from the 10 sample to the 30 sample and B from the 30 sample to
	 * itself.
	 */
	public void  addSampleRecords(SBdb ws,List<PaleoImporSampletRecord> records, EnvScheme selectedDBScheme, char units) throws SBException, SQLException, SBPermissionException {
		// Reuses the workspace scheme with the same name and copies in the database scheme when
		// none exists; a name clash with a different term set throws before any well is touched.
		EnvScheme scheme=ws.getEnvScheme(selectedDBScheme.getName());
		
		if(scheme==null){
			scheme=EnvScheme.createCopy(selectedDBScheme,ws);
			ws.addEnvScheme(scheme);
		}else if(!schemeTermsMatch(scheme,selectedDBScheme)){ 
			//TODO use typed exception so calling code can be more specific 
			throw new SBException("The scheme "+ selectedDBScheme.getName() +" already exists in the workspace, but has different terms to the database scheme. Can't continue with import.");
		}

		List<PaleoImporSampletRecord> validRecords=getRecordsThatMatchScheme(scheme, records);
		
		// Nothing matched the scheme, so no well is created or changed.
		if(validRecords.isEmpty()){ 
			return;
		}

		Map<String,List<PaleoImporSampletRecord>> codeRecordMap=PaleoImportRecord.buildMapOfWellCodesToRecords(validRecords);
		List<String> wellCodes=new ArrayList<String>(codeRecordMap.keySet());
		Collections.sort(wellCodes);
				
		for(final String wellCode:wellCodes){
			List<PaleoImporSampletRecord> recordsForWell=codeRecordMap.get(wellCode);
			// The well name is taken from the first record of the group only.
			WsWell well=findOrCreateWsWell(ws, recordsForWell.get(0).getWellName(), wellCode, units);
			
			well.loadInterps();
			WellInterp wi=well.getInterp(0);
			
			// Sorting must come before reading element 0, since the first record sets the first
			// run's term and top sample.
			sortSampleRecords(ws,recordsForWell);			

			int currentTermIndex=scheme.getTermIndex(recordsForWell.get(0).getPaleoLabel());
			PaleoImporSampletRecord firstRecord=recordsForWell.get(0);
			Sample topSample=addOrGetWellSample(well,firstRecord.getTopDepth(),firstRecord.getBaseDepth(),firstRecord.getType(),firstRecord.getLabel());
			
			// The loop starts at the first record again, whose term equals currentTermIndex, so
			// that record never closes an interval.
			for(PaleoImporSampletRecord record:recordsForWell){				
				int termIndex = scheme.getTermIndex(record.getPaleoLabel());
				if(termIndex != currentTermIndex){
					
					Sample baseSample=addOrGetWellSample(well,record.getTopDepth(),record.getBaseDepth(),record.getType(),record.getLabel());
					addPaleoRangeToInterp(ws,wi, scheme, topSample, baseSample, currentTermIndex);									
					
					topSample=baseSample;
					currentTermIndex=termIndex;
				}
			}
			
			//add last sample record 
			PaleoImporSampletRecord lastRecord=recordsForWell.get(recordsForWell.size()-1);
			// The final run is closed at the last record's sample, so a final run of one record
			// gets an interval whose top and base are the same sample.
			Sample baseSample=addOrGetWellSample(well,lastRecord.getTopDepth(),lastRecord.getBaseDepth(),lastRecord.getType(),lastRecord.getLabel());
			addPaleoRangeToInterp(ws,wi, scheme, topSample, baseSample, currentTermIndex);		
		
			Set<Integer> s = new HashSet<Integer>();
			s.add(15);
			well.updateStatus(s);
		}
	}
	
	/**
	 * Each record carries a top and base depth, so runs of consecutive same-term records, sorted
	 * by top, merge into one interval from the first record's top to the last record's base.
	 * Samples are then looked up or added at those two depths. For example, A 100-110, A 110-130,
	 * B 130-150 give A 100-130 and B 130-150.
	 */
	public void  addRangeRecords(SBdb ws,List<PaleoRangeImportRecord> records, EnvScheme selectedDBScheme, char units) throws SBException, SQLException, SBPermissionException {
		EnvScheme scheme=ws.getEnvScheme(selectedDBScheme.getName());
		
		if(scheme==null){
			scheme=EnvScheme.createCopy(selectedDBScheme,ws);
			ws.addEnvScheme(scheme);
		}else if(!schemeTermsMatch(scheme,selectedDBScheme)){ 
			//TODO use typed exception so calling code can be more specific 
			throw new SBException("The scheme "+ selectedDBScheme.getName() +" already exists in the workspace, but has different terms to the database scheme. Can't continue with import.");
		}		
		
		List<PaleoRangeImportRecord> validRecords=getRecordsThatMatchScheme(scheme, records);
		
		if(validRecords.isEmpty()){ 
			return;
		}
		
		Map<String,List<PaleoRangeImportRecord>> codeRecordMap=PaleoImportRecord.buildMapOfWellCodesToRecords(validRecords);
		List<String> wellCodes=new ArrayList<String>(codeRecordMap.keySet());
		Collections.sort(wellCodes);
		
		for(final String wellCode:wellCodes){
			List<PaleoRangeImportRecord> recordsForWell=codeRecordMap.get(wellCode);
			WsWell well=findOrCreateWsWell(ws, recordsForWell.get(0).getWellName(), wellCode, units);
			
			well.loadInterps();
			WellInterp wi=well.getInterp(0);
			
			sortRangeRecords(recordsForWell);

			// -1 means no run is open yet, so the first record starts a run instead of closing
			// one.
			int currentTermIndex=-1;
			double rangeTop=0, rangeBase=0;
			
			for(PaleoRangeImportRecord record:recordsForWell){							
				int termIndex=scheme.getTermIndex(record.getPaleoLabel());
				if(termIndex != currentTermIndex){
					if(currentTermIndex!=-1){
						createPaleoRangeAndSamplesInWs(ws,wi, scheme, well, rangeTop, rangeBase, currentTermIndex);
					}
					currentTermIndex=termIndex;
					rangeTop=record.getTopDepth();
				}
				// Set on every record, so a run's base is the base of its last record, even if an
				// earlier record in the run reached deeper.
				rangeBase=record.getBaseDepth();				
			}
			
			//add last range
			if(currentTermIndex!=-1){
				createPaleoRangeAndSamplesInWs(ws,wi, scheme, well, rangeTop, rangeBase, currentTermIndex);
			}
						
			Set<Integer> s = new HashSet<Integer>();
			s.add(15);
			well.updateStatus(s);
		}
	}


	/**
	 * The depth goes in the top or the base slot according to the workspace setting, with the
	 * other slot null. A boundary shared by adjacent intervals is looked up before another sample
	 * is added.
	 */
	private void createPaleoRangeAndSamplesInWs(SBdb ws, WellInterp wi, EnvScheme scheme, Well well, 
			double topDepth, double baseDepth, int termIndex) throws SQLException, SampleInsertException, SBPermissionException{
		Sample top,base;
		if(ws.useSampleTops()){
			top=addOrGetWellSample(well,topDepth,null,null,null);
			base=addOrGetWellSample(well,baseDepth,null,null,null);
		}else{
			top=addOrGetWellSample(well,null,topDepth,null,null);
			base=addOrGetWellSample(well,null,baseDepth,null,null);
		}
		addPaleoRangeToInterp(ws,wi, scheme, top, base, termIndex);	
	}
	
	/**
	 * The lookup is by well code only. A new well has its header filled with the code, the units
	 * and the name, and the name falls back to the code when null.
	 */
	private WsWell findOrCreateWsWell(SBdb ws, String wellName, String wellCode, char units) throws SQLException, SBException{
		WsWell well=(WsWell)ws.getWell(wellCode);//First try to find exact match				

		if(well==null){			
			well=ws.addWellToWorkspace(0, ""); //If no exact match found then create a new well
			if(wellName==null){
				wellName=wellCode;
			}
			well.getHeader().setWellName(wellName);
			well.getHeader().setWellCode(wellCode);				
			well.getHeader().setWellUnits(units);
		}	
		return well;
	}
	
	/**
	 * A sample with the given top, base and type is added only when none is found, so repeated
	 * depths share one sample; the label is used only when a sample is created.
	 */
	private Sample addOrGetWellSample(Well well, Double top, Double base, SampleType type, String label)throws SQLException, SampleInsertException, SBPermissionException{		
		if(type==null) type=defaultSampleType;
		
		Sample s = well.getSample(top,base,type);
		if(s==null){
			s=well.addSample(top,base,type.name(),label);
		}		
		return s;
	}
	
	
	/**
	 * Stores the term as a single-term environment: up, ud, lp and ld all get the same index, and
	 * the interval spans topSample to baseSample.
	 */
	private void addPaleoRangeToInterp(SBdb ws,WellInterp wi, EnvScheme scheme, Sample topSample, Sample baseSample, int termIndex){	
		IGDIntervalEnv.Builder b=new IGDIntervalEnv.Builder(ws, topSample, baseSample, scheme.getID());		
		b.up(termIndex).ud(termIndex).lp(termIndex).ld(termIndex);	
		wi.insertEnv(b);
	}
	

	/**
	 * Keeps input order and matches each paleo label against the scheme terms by exact string
	 * equality.
	 */
	private <T extends PaleoImportRecord> List<T> getRecordsThatMatchScheme(EnvScheme scheme, List<T> records){
		List<String> schemeTerms=buildTermList(scheme);
		List<T> validRecords=new ArrayList<T>();
		
		for(T record:records){ 
			if(schemeTerms.contains(record.getPaleoLabel())){ 
				validRecords.add(record);
			}
		}
		return validRecords;
	}
	
	/**
	 * Terms are read at indices 1 through getNClasses inclusive, so the list holds them in index
	 * order.
	 */
	private List<String> buildTermList(EnvScheme scheme){
		List<String> list=new ArrayList<String>();
		for(int i=1;i<=scheme.getNClasses();i++){
			list.add(scheme.getTerm(i));
		}
		return list;
	}

	/**
	 * Orders records by top or base depth, following the workspace setting. Collections.sort is
	 * stable, so records at equal depths keep their input order.
	 */
	private void sortSampleRecords(SBdb ws, List<PaleoImporSampletRecord> validRecords){
		final boolean useTops=ws.useSampleTops();
		Collections.sort(validRecords,new Comparator(){
			public int compare(Object first, Object second){
				PaleoImporSampletRecord recordA=(PaleoImporSampletRecord)first;
				PaleoImporSampletRecord recordB=(PaleoImporSampletRecord)second;
				return recordA.getDepth(useTops).compareTo(recordB.getDepth(useTops));
			}
		} );			
	}
	
	/**
	 * Orders range records by top depth only; records with equal tops keep their input order
	 * because the sort is stable.
	 */
	private void sortRangeRecords(List<PaleoRangeImportRecord> rangeReocrds){
		Collections.sort(rangeReocrds, new Comparator(){
			public int compare(Object first, Object second){
				PaleoRangeImportRecord recordA=(PaleoRangeImportRecord)first;
				PaleoRangeImportRecord recordB=(PaleoRangeImportRecord)second;
				return recordA.getTopDepth().compareTo(recordB.getTopDepth());
			}
		});
	}
	
	/**
	 * Compares the term sets, ignoring order and duplicates, so the same terms at different
	 * indices still count as matching.
	 */
	private boolean schemeTermsMatch(EnvScheme lhs, EnvScheme rhs){
		List<String> lhsTerms=buildTermList(lhs);
		List<String> rhsTerms=buildTermList(rhs);
		return (new HashSet<String>(lhsTerms)).equals(new HashSet<String>(rhsTerms));
	}
}
