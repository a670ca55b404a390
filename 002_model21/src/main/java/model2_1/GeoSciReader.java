/*
 * Reads a line-based GeoSci text file of wells, samples, abundance classes, taxa and occurrences
 * into the workspace. The constructor does all the work. It checks that the first line starts with
 * '*' and joins lines ending in '=' to the next line. It then dispatches each record on its first
 * character, with the body starting at the third character. W opens a well, D adds a sample and
 * analysis, A builds the abundance scheme, F registers taxa and E adds occurrences to the latest
 * analysis, so W must precede D and D must precede E. Read errors are printed and shown in a
 * dialog, not thrown.
 */
package model2_1;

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

/**Reader for GeoSci files. 
 * 
 */
public final class GeoSciReader {
    /**
     * The caller's set, filled by addDataType and passed to each well's updateStatus.
     */
    private final Set<Integer> dataTypes;
    private final char units;
    SBdb ws;
    int specID = 0;
    /**
     * Built by the first A record. W records read after it attach its ID to their analyst header,
     * E records look abundance names up in it, and it is added to the workspace at the end.
     */
    AbnScheme abnScheme;
    /**
     * Abundance class marking a reworked occurrence; stays -1 until an A record with abbreviation
     * ^ sets it.
     */
    int reworkedAbundanceClass = -1;
    
    private static class SourceDetails{
        String analystName;
        String sourceName;
        Date analysisDate;
        int analystID;
    }

    private SourceDetails sourceDetails = new SourceDetails();
    
    /**
     * The analyst is registered by abbreviation, and the workspace's user record is linked to the
     * passed Userdef. units is the default depth unit; a W record whose unit token contains F
     * switches it to 'F' for the records that follow.
     */
    public GeoSciReader(SBdb ws, String fileName, Set<Integer> dataTypes, 
          char discID, char units, Userdef analyst, boolean useSampleTops )
            throws SBException, SQLException {
        
        this.dataTypes = dataTypes;
        this.units = units;
        sourceDetails.analystID = ws.getAddUserID(analyst.getAbr() );
        Userdef wsAnalyst = ws.getUser( sourceDetails.analystID );
        wsAnalyst.setLink( analyst );
        this.ws = ws;
        WsWell well = null;
        AnalystHeader analyHdr = null;
        // check first line and read the number of taxa
        try(BufferedReader in = new BufferedReader( new FileReader( fileName))){
            // Latest sample and its analysis; E records write into them, so they carry state
            // between records.
            Sample sample = null;
            Smpdtl smpdtl = null;
            try {
                String buff = in.readLine();
                if( buff == null || buff.length() < 1
                        || buff.charAt(0) != '*' ){
                    throw new SBException("Expecting first character as a '*': is this a GeoSci file?");
                }
                String[] fileHeader = buff.split( " " );
                // The header's second space-separated token bounds taxon numbers in F records: "*
                // 120" allows up to 120.
                int nTaxa = Integer.parseInt( fileHeader[1] );    
                String prependWith = null;
                while( (buff = in.readLine()) != null){
                    // A line ending in '=' is held without the '=' and prefixed to the next line,
                    // so "D 10=" then "0.5" reads "D 100.5". A line ending in "=0A=" just loses
                    // those four characters.
                    if( prependWith != null ){
                        buff = prependWith+buff;
                    }
                    if( buff.endsWith( "=0A=" )){
                        buff = buff.substring( 0, buff.length()-4);
                    }else if( buff.endsWith( "=" ) ){
                        prependWith = buff.substring(0, buff.length() - 1 );
                        continue;
                    }
                    prependWith = null;
                    if( !buff.isEmpty() && buff.length() >= 2 ){
                        char recordType = Character.toUpperCase(buff.charAt(0));
                        buff = buff.substring(2).trim();
                        switch (recordType) {
                            case 'W':
                                if( well != null ){
                                    well.updateStatus( dataTypes );
                                    System.out.println("For well: "+well.toString()+" Read: "+well.getAnalyses('\0', null, 0).size()+" analyses.");
                                }
                                // Example body "1 Well A|0 ft": the name is "Well A", and the
                                // second token of "0 ft" contains F once uppercased, so the well
                                // is in feet.
                                String[] t = buff.split( " ", 2 );
                                String[] t2 = t[1].split( "[|]" );
                                well = ws.addWellToWorkspace( 0, fileName );
                                sample = null;
                                well.loadInterps();
                                well.getHeader().setWellName( t2[0] );
                                well.getHeader().setWellCode( Well.makeCode( t2[0] ) );
                                String[] t3 = t2[1].split( " " );
                                if( t3[1].toUpperCase().contains( "F" ) ){
                                    // Assigns the constructor parameter, not the final field, so
                                    // later D records also parse in feet.
                                    units = 'F';
                                    well.getHeader().setWellUnits( units );
                                }
                                well.getHeader().setWellUnits( units );
                                analyHdr = well.getAnalystHeader( analyst.getAbr(), discID, 1, true );
                                if( abnScheme != null ){
                                    analyHdr.setAbnScheme( abnScheme.getID() );
                                }
                                well.getSamples(); 
                                break;
                                
                            case 'D':
                                if( well == null ){
                                    throw new SBException("no well record for depth record: "+buff);
                                }
                                try{
                                    try{
                                        // Depths below -9998 skip the record. A non-numeric string
                                        // is only reported, then still parsed with the current
                                        // units.
                                        if( Double.parseDouble(buff) < -9998.){
                                            break;
                                        }
                                    }catch(NumberFormatException ne){
                                        System.out.println("Can't parse depth: "+buff);
                                    }
                                    Sample.Builder builder = Sample.parseDepthTypeLabelString(buff, units,
                                            false,useSampleTops,WellHeader.SectionType.WELL, SampleType.CU );
                                    // A sample equivalent to the previous one is skipped with
                                    // sample and smpdtl unchanged, so following E records add to
                                    // the previous analysis.
                                    if( sample == null || !sample.isEquivalent( builder )  ){
                                        sample = well.addSample(builder,0,null );
                                        sample.displayUnits = units;
                                    }else{
                                        System.out.println("Duplicate sample at depth: "+buff);
                                        break;
                                    }
                                    Audit audit = new Audit(analyHdr.getAnalystUsrid(), null, analyHdr.getAnalystUsrid(), new Date() );
                                    smpdtl = new Smpdtl(ws,sample,analyHdr,"",null,null,0,0,0,0.f,0.f,
                                            0.f,0.f,audit, Smpdtl.AnalysisType.ANALYSED);
                                    sample.insert(smpdtl );
                                    // TD grows to the deepest sample base in metres.
                                    if( sample.getBaseDepth( 'M' ) > well.getTD() ){
                                        well.getHeader().setTD(sample.getBaseDepth( 'M' ) );
                                    }
                                    addDataType( 1 );
                                }catch(NumberFormatException ne){
                                    System.out.println("Error parsing depth string: "+buff);
                                }
                                break;
                            case 'A':
                                parseAbnScheme( buff );
                                break;
                            case 'F':
                                int nTaxon;
                                if( (nTaxon = parseTaxon( buff )) > nTaxa ){
                                    throw new SBException("Taxon number: "+nTaxon+" exceeds expected total of: "+nTaxa);
                                }
                                break;
                            case 'E':
                                String[] ftoks = buff.split( " " );
                                // The body holds pairs of taxon number and abundance class, and an
                                // odd last token is ignored. Example: "12 3 15 0" adds taxon 12
                                // with class 3 and taxon 15 as questionable.
                                int nPairs = ftoks.length/2;
                                for( int i = 0; i < nPairs; i++ ){
                                    int specID = Integer.parseInt( ftoks[i*2] );
                                    int abund = Integer.parseInt( ftoks[i*2+1] );
                                    String subjAbund = null;
                                    boolean questionable = false;
                                    boolean reworked = false;
                                    // Abundance class 0 marks a questionable occurrence and the
                                    // reworked class marks reworked; only other classes are looked
                                    // up in the scheme, and only when an 'A' record has been read
                                    // first.
                                    if( abund == 0 ){
                                        questionable = true;
                                    }else if( abund == reworkedAbundanceClass ){
                                        reworked = true;
                                    }else if( abnScheme != null ){
                                        subjAbund = abnScheme.getAbr( abund );
                                    }
                                    Taxon taxon = ws.getTaxon(specID);

                                    TaxonOcc.Builder occBuilder = new TaxonOcc.Builder(ws,taxon,reworked,questionable,0);
                                    occBuilder = occBuilder.subjAbund( subjAbund );
                                    smpdtl.insertOccurrence( occBuilder, well.getWellID(),false );
                                }
                                // After all pairs, the analysis status is merged into the sample's
                                // and the analysis discipline's data type is recorded.
                                sample.status = MergeStatus.merge(sample.status, smpdtl.status) ;
                                addDataType( SBdb.did2dtype(smpdtl.getDiscID()));
                        }
                    }
                }
                // The well is still null when the file holds no 'W' record.
                if( well != null ){
                    // The last well has no following W record, so it is reported and its status
                    // updated here.
                    System.out.println("For well: "+well.toString()+" Read: "+well.getAnalyses('\0', null, 0).size()+" analyses.");
                    well.updateStatus( dataTypes );
                }
                ws.addAbnScheme(abnScheme);
            } catch (IOException | SQLException | SBException | SBPermissionException eio ) {
                eio.printStackTrace();
                JOptionPane.showMessageDialog( null, "Problem reading file: "+eio.getMessage());
            }
        }catch(IOException ioe){
            JOptionPane.showMessageDialog( null, "Cannot open file: "+ioe.getMessage());
        }
    }
    
    /**
     * An entry reads "abbreviation bound name", where the name may contain spaces. The scheme is
     * created on the first call, even when that entry only sets the reworked class. Example: "R 5
     * Rare" adds class R with both bounds 5.
     */
    private void parseAbnScheme( String buff ) throws SBException, SQLException{

        if( abnScheme == null ){
            abnScheme = new AbnScheme( 1 );
            abnScheme.setName( "GeoSci Scheme" );
        }
        String[] toks = buff.split( " ", 3 );
        String className = toks[2].trim();
        String abr = toks[0].trim();
        int lowBound = Integer.parseInt( toks[1] );
        // Special case: '^' marks the reworked abundance class
        if( abr.equals( "^" ) ){
            reworkedAbundanceClass = lowBound;
            return;
        }else if( lowBound == 0 && abr.equals( "?" ) ){
            // Special case to catch '?' with a zero bound
            return;
        }else if( lowBound == 0 ){
            // Any other entry with bound 0 throws; E records treat class 0 as questionable.
            throw new SBException("Abundance scheme entry invalid: "+buff);
        }
        abnScheme.addClass(abr,className,lowBound,lowBound);
    }
    
    /**
     * An F body reads "number token name"; the second token is unused. The name and number go to
     * ws.getTaxon, and the number is returned for the caller's check against the header count.
     */
    int parseTaxon( String strg ){
        String[] fields = strg.split( " ", 3 );
        int specID = Integer.parseInt( fields[0] );
        ws.getTaxon( fields[2], specID,true );
        return specID;
    }
    
    void addDataType( int dType ){
        if( !dataTypes.contains(dType)){
            dataTypes.add(dType);
        }
    }
    
}
