/*
 * Reads a line-based GeoSci text file into wells, samples and taxon occurrences in the workspace;
 * everything happens in the constructor. The first line must start with '*', and its second
 * space-separated token is the number of taxa expected. Each later line starts with a record
 * letter, matched without regard to case. W starts a well, A adds an abundance-scheme entry, D
 * adds a sample with an analysis detail, E adds occurrences to that detail, and F registers a
 * taxon. The current well, sample and detail carry over from line to line, so D needs an earlier W
 * and E needs an earlier D. Read errors are shown in a dialog, not thrown.
 */
package model3;

import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.sample.SampleType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

 public final class GeoSciReader {

    /**
     * Caller-owned set that addDataType fills with the data types read from the file.
     */
    private final Set<Integer> dataTypes;
    private final char units;
    SBdb ws;
	int specID=0;
    AbundanceSchemeImpl abnScheme;
    /**
     * Abundance number that marks a reworked occurrence; set by an A record with abbreviation "^".
     * It stays -1 until then.
     */
    int reworkedAbundanceClass=-1;
    
    /**
     * Created once per reader; only analystID is filled in by the constructor shown.
     */
    private static class SourceDetails{
        
        String analystName;
        String sourceName;
        Date analysisDate;
        int analystID;
    }
    private SourceDetails sourceDetails=new SourceDetails();  
       
	public GeoSciReader(SBdb ws,String fileName, Set<Integer> dataTypes,
                char discID, char units, Userdef analyst, boolean useSampleTops) 
            throws SBException,SQLException{
            
        Sample sample=null;
        Smpdtl smpdtl = null;
        WsWell well=null;
        AnalystHeader analyHdr=null;
    
        this.dataTypes=dataTypes;
        this.units=units;
 
        // Links the workspace user found for the analyst's abbreviation to the passed Userdef.
        // Exceptions from this step are thrown by the constructor, because they happen before the
        // reading try block.
        sourceDetails.analystID=ws.getAddUserID(analyst.getAbr());   
        Userdef wsAnalyst = ws.getUser(sourceDetails.analystID);
        wsAnalyst.setLink(analyst);
       
        this.ws=ws;

        try (BufferedReader in=new BufferedReader(new FileReader(fileName))){

            try{
                String buff,prependWith=null;
                char recordType;
                int nTaxa;
        
      
                buff=in.readLine();
                // An empty file or a first line without '*' is rejected before any record is
                // processed.
                if (buff==null || buff.length()<1 || buff.charAt(0)!='*'){
                    throw new SBException("Expecting first character as a '*': is this a GeoSci file?");
                }
                String[] fileHeader=buff.split(" ");
                nTaxa=Integer.parseInt(fileHeader[1]);
                        
                while ((buff=in.readLine())!=null){
                    
                    // join lines continued with a trailing '=' and
                    // strip a trailing "=0A=" marker
                    if(prependWith!=null){
                        buff=prependWith+buff;
                    }
                    // This test runs before the plain '=' test, so a line ending in "=0A=" ends a
                    // continuation. For example, "ab=" followed by "cd=0A=" gives "abcd".
                    if(buff.endsWith("=0A=")){
                        buff=buff.substring(0,buff.length()-4);
                    }else if(buff.endsWith("=")){
                        prependWith=buff.substring(0,buff.length()-1);
                        continue;
                    }
                    prependWith=null;
                    // Lines shorter than two characters are skipped because the record letter and
                    // the separator after it are cut off next.
                    if (buff.isEmpty() || buff.length() < 2){
                        continue;
                    }
                    recordType=Character.toUpperCase(buff.charAt(0));
                    buff=buff.substring(2).trim();
       
                    switch (recordType){
			
                        case 'W':// well record
                            // Each new W record finalizes the previous well. The last well is
                            // finalized after the loop.
                            if (well!=null){
                                well.updateStatus(dataTypes);
                                System.out.println("For well: "+well.toString()
                                    +" Read: "+well.getAnalyses(
                                        '\0',null,0).size()+" analyses.");
                            }
                            // The text after the record letter is split once at the first space;
                            // the rest is split on '|'. Before the bar is the well name; after it,
                            // the second space-separated token is the depth unit.
                            String[] t=buff.split(" ",2);
                            String[] t2=t[1].split("[|]");

                            well=ws.addWellToWorkspace(0,fileName);
                            sample=null;
                            smpdtl=null;
                            well.loadInterps();

                            well.getHeader().setWellName(t2[0]);
                            well.getHeader().setWellCode(Well.makeCode(t2[0]));
                            String[] t3=t2[1].split(" ");
                            // Resets the unit to the constructor's default for every well, so an
                            // 'F' set for one well does not carry over to the next.
                            units=this.units;
                            if (t3[1].toUpperCase().contains("F")){
                                units='F';
                                well.getHeader().setWellUnits(units);
                            }
                            well.getHeader().setWellUnits(units);
                            analyHdr=well.getAnalystHeader(analyst.getAbr(),discID,1,true);
                            // The scheme id is attached only when an A record came before this W
                            // record.
                            if (abnScheme!=null){
                                analyHdr.setAbnScheme(abnScheme.getAbnSchID());
                            }
                            well.getSamples();
                            break;
                        case 'A':
                            // abundance scheme line
                            parseAbnScheme(buff);
                            break;
                        case 'D':
                            // test for duplicate depth here
                            if(well==null){
                                throw new SBException("no well record for depth record: "+buff);
                            }
                            try{
                                try{
                                    // A numeric depth below -9998 clears the current sample and
                                    // detail, so E records up to the next D are ignored.
                                    // Non-numeric text is printed and then still passed to the
                                    // depth/type/label parser below.
                                    double d=Double.parseDouble(buff);
                                    if(d<-9998.0){
                                        sample=null;
                                        smpdtl=null;
                                        continue;
                                    }
                                }catch(NumberFormatException ne){
                                    System.out.println("Can't parse depth: "+buff);
                                }
                                Sample.Builder builder = Sample.parseDepthTypeLabelString(buff,units,
                                        false,useSampleTops,SectionType.WELL,SampleType.CU);
                                // Only the sample just before is compared. On a duplicate, the
                                // previous sample and detail stay current, so the E records that
                                // follow are added to them.
                                if(sample!=null && sample.isEquivalent(builder)){
                                    System.out.println("Duplicate sample at depth: "+buff);
                                    continue;
                                }
                                sample=well.addSample(builder,0,null);
                                sample.displayUnits=units;
                                Audit audit=new Audit(analyHdr.getAnalystUsrid(),null,analyHdr.getAnalystUsrid(),new java.util.Date());
                                // Each new sample gets one analysis detail, marked as analysed and
                                // audited under the analyst header's user; E records add
                                // occurrences to this detail.
                                smpdtl=new Smpdtl(ws,sample,analyHdr,
                                    null,"",null,
                                    null,0,0,0,0f,0f,0f,0f,audit,
                                    Smpdtl.AnalysisType.ANALYSED);
                                sample.insert(smpdtl);
                                // Raises the well's total depth whenever a sample's base, in
                                // metres, lies deeper.
                                if(sample.getBaseDepth('M')>well.getTD()){
                                    well.getHeader().setTD(sample.getBaseDepth('M'));
                                }
                            }catch(NumberFormatException ne){
                                System.out.println("Error parsing depth string: "+buff);
                                continue;
                            }
                            addDataType(SBdb.DTSAMPLES);
                            break;
                        case 'E':{                                   
                            // pairs of species id and abundance class
                            if(smpdtl==null){
                                break;
                            }
                            // Tokens are taken in pairs of species id and abundance number; an odd
                            // last token is ignored. Abundance 0 marks the occurrence as
                            // questionable. A value equal to the reworked class gives situation
                            // RW. Any other value is looked up in the abundance scheme, and the
                            // subjective abundance becomes null when there is no scheme or no
                            // matching entry.
                            String[] ftoks=buff.split(" ");
                            int nPairs = ftoks.length/2;
                            for(int i=0;i<nPairs;i++){
                                int specID = Integer.parseInt(ftoks[i*2]);
                                int abund = Integer.parseInt(ftoks[i*2+1]);
                                String subjAbund=null;
                                boolean questionable=false;
                                boolean reworked=false;
                                if(abund==0){
                                    questionable=true;
                                }else if(abund==reworkedAbundanceClass){
                                    reworked=true;
                                }else if(abnScheme!=null){
                                    subjAbund = abnScheme.findEntryByCount(abund)
                                        .map(e -> e.abr())
                                        .orElse(null);
                                }
                                Taxon taxon=ws.getTaxon(specID);
                                TaxonOcc.Builder occBuilder = new TaxonOcc.Builder(ws,taxon,
                                    reworked?Situation.RW:Situation.INSITU, questionable, 0);
                                occBuilder = occBuilder.subjAbund(subjAbund);
                                smpdtl.insertOccurrence(occBuilder,well.getWellID(),false);
                            }
                            // The sample's status is merged with its detail's once per E line,
                            // after all pairs are added.
                            sample.status=MergeStatus.merge(sample.status,smpdtl.status);
                            addDataType(SBdb.did2dtype(smpdtl.getDiscID())); 
                            break;
                        }
                        case 'F':{
                            int nTaxon;
                            // An F record whose species number is larger than the header's count
                            // aborts reading through the catch below.
                            if((nTaxon=parseTaxon(buff))>nTaxa){
                                throw new SBException("Taxon number: "+nTaxon+
                                    " exceeds expected total of: "+nTaxa);
                            }
                            break;
                        }
                        default:
                            break;

                    }
                }
                // Only the last well is finalized here, since W records finalize only the well
                // before them.
                if(well==null){
                    throw new SBException("No well record in file: "+fileName);
                }
                System.out.println("For well: "+well.toString()+" Read: "+well.getAnalyses(
                    '\0',null,0).size()+" analyses.");
                well.updateStatus(dataTypes);
            
                // The abundance scheme is saved once, after every A record has been read.
                if(abnScheme!=null){
                    ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme);
                }
            
            
            }catch(IOException | SQLException | SBException | SBPermissionException eio){
                // Any reading error ends processing. Records already read stay in the workspace,
                // and the constructor returns normally.
                eio.printStackTrace();
                JOptionPane.showMessageDialog(null,"Problem reading file: " +eio.getMessage());
            }
        }catch(IOException ioe){
            JOptionPane.showMessageDialog(null,"Cannot open file: " +ioe.getMessage());
        }
    }
    /**
     * The record is "abbreviation number class name", and the class name may contain spaces. For
     * example, "R 3 Rare" adds the entry Rare/R with 3 as both bounds. "^" only sets the reworked
     * number. "? 0" is ignored, because 0 already means questionable in E records. Any other entry
     * with 0 throws.
     */
    private void parseAbnScheme(String buff) 
            throws SBException, SQLException{
        if(abnScheme==null){
            // The scheme is created on the first A record and reused by later ones.
            abnScheme = new AbundanceSchemeImpl(1);
            abnScheme.setName("GeoSci Scheme");
        }
        String[] toks=buff.split(" ",3);
        String className = toks[2].trim();
        String abr = toks[0].trim();
        int lowBound = Integer.parseInt(toks[1]);
        if(abr.equals("^")){
            reworkedAbundanceClass=lowBound;
            return;
        }else 
        if(lowBound==0 && abr.equals("?")){
            return;
        }else if(lowBound==0){
           throw new SBException("Abundance scheme entry invalid: "+buff); 
        }
        abnScheme.addEntry(new AbundanceScheme.AbundanceSchemeEntry(className,
                                                    abr,
                                                    lowBound,
                                                    lowBound));
    }
	
	/**
	 * Registers the taxon under its species number in the workspace and returns that number for
	 * the header-count check. The middle field is ignored, and the name keeps any spaces because
	 * the split stops at three parts.
	 */
	int parseTaxon(String strg){
		String[] fields=strg.split(" ",3);
		//fields[0] species code, fields[2] taxon name
		int specID=Integer.parseInt(fields[0]);
		ws.getTaxon(fields[2],specID,true);
		return specID;
	}

	
    /**
     * Adds the type to the caller's set; a type already present is left as it is.
     */
    void addDataType(int dType){
        if (!dataTypes.contains(dType)){
            dataTypes.add(dType);
        }
    }

}
