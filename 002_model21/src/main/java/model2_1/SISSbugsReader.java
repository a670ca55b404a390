/*
 * Reads a line-based text file, with fixed-column and tab-separated fields, into a well in the
 * workspace `ws`. The constructor checks two header lines, adds a well, then loops over header
 * lines, using `decodeRecordType` to send each one to a parse method. Each parse method reads the
 * lines it needs and returns the first line it did not handle, so the loop can dispatch on that
 * line without reading again. FSSABND sections may hold an abundance scheme, a taxa list and
 * sample records. Together these build schemes, taxa, samples, analyst details and occurrences on
 * the shared well, and add data type ids to the caller's set.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import model2_1.api.Discipline;

import util.SBException;
import util.SBPermissionException;

/**
 *  Reads a SIS "StrataBugs" format file into a workspace.
 *
 *
 */


public final class SISSbugsReader{
    /**
     * The caller's set, filled in place by `addDataType` and passed to `well.updateStatus` once
     * parsing ends.
     */
    Set<Integer> dataTypes;
    String dataSource;
    static final int WELL = 1;
    static final int FSSABND = 2;
    WsWell well = null;
    /**
     * The next scheme id. It starts at 1 and goes up by one for each scheme parsed; `abnSchemes`
     * maps a discipline key to the id it was given.
     */
    int abnSchID = 1;
    LinkedHashMap abnSchemes = new LinkedHashMap();
    SBdb ws;
    
    public SISSbugsReader(String fileName, SBdb ws, Set dataTypes, String analyst)
    throws SBException {
        this.dataTypes = dataTypes;
        this.ws = ws;
        
        try{
            BufferedReader in = new BufferedReader (new FileReader(fileName));
            
            try{
                String buff = in.readLine();
                // The first line must begin with "**"; the data source is the text from column 25
                // onward, trimmed.
                if(buff.length() < 2 || ! buff.substring(0,2).equals("**"))
                    throw new SBException("Not a SIS \"StrataBugs\" format file");
                dataSource = buff.substring(25).trim();
                
                buff = in.readLine();
                // The second line must begin with "*". It stays in `buff`, so it is the first line
                // the record loop dispatches.
                if(! buff.substring(0,1).equals("*"))
                    throw new SBException("Error reading line :" + buff);
                
                // The well is added with id 0 and the file name before any record is read, because
                // every parse method writes into it.
                well = ws.addWellToWorkspace(0, fileName);
                well.loadInterps();
                
                boolean hasWellDetails = false;

                // read file records
                // buff records the previous line read so we can start processing
                // without reading the next line on encountering a new header
                while (buff != null){
                    // The leading marker character is dropped before decoding, so "*WELL" decodes
                    // as "WELL" and gives WELL. An empty line maps to 0 and falls to the default
                    // branch, which skips it.
                    switch (buff.isEmpty() ? 0 : decodeRecordType(buff.substring(1))){
                        case -1: // 999 or EOF.
                            buff = null;
                            break; // end of file or EOF
                        case WELL:
                            // The WELL header carries no data; the details are on the following
                            // line.
                            buff = parseWell(in.readLine(), in);
                            hasWellDetails = true;
                            break;
                        case FSSABND:
                            // The header line itself is passed on because its tenth character
                            // holds the discipline.
                            buff = parseFssabnd(buff, analyst, in);
                            break;
                        default:
                            buff = in.readLine();
                            
                    }
                }
                // With no WELL record, the well name is the file name without its extension. A
                // stem longer than 25 characters keeps only its last 25.
                if(!hasWellDetails){
                    well.getHeader().setWellName(fileName.substring(0, fileName.lastIndexOf(".")));
                    if(well.getHeader().getWellName().length() > 25)
                        well.getHeader().setWellName(well.getWellName().substring(well.getWellName().length() -25));
                }
                // Runs once, after every record is read, so the status reflects all data types
                // collected.
                well.updateStatus(dataTypes);
            } // end try-loop: catch blocks below

            catch(SBException eio){
                
                // Format and SQL errors are shown in a dialog and printed, and construction still
                // completes; records stored before the error stay in the workspace.
                JOptionPane.showMessageDialog(null, "Problem processing file: " + eio.getMessage());
                eio.printStackTrace();
            }
            catch(SQLException eio){
                JOptionPane.showMessageDialog(null, "SQL Error: " + eio.getMessage());
                eio.printStackTrace();
                
            }
            in.close();
        } // end of  try loop starting with BufferedReader: catch blocks below
        
        catch (IOException fnf){
            // Covers failures to open, read or close the file.
            JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry");
            
        }
        
    }
    
    
    
    
    /**
     * The line holds name TAB code TAB and so on. For "Well A\tW1\tx", the name is "Well A" and
     * the code is "W1". The line after it is returned for the main loop.
     */
    String parseWell(String buff, BufferedReader in) throws IOException, SBException{
        well.getHeader().setWellName(buff.substring(0, buff.indexOf((char) 9)));
        buff = buff.substring(buff.indexOf((char)9) + 1);
        well.getHeader().setWellCode(buff.substring(0, buff.indexOf((char) 9)));
        return buff = in.readLine();
    }
    
    
    String parseFssabnd(String buff, String analyst,  BufferedReader in)
    throws IOException, SBException, SQLException{
        // Discipline 'P' is used when the header is shorter than 10 characters. Otherwise the
        // character at index 9 is used; in "*FSSABND M" that is 'M', and an unknown character is
        // rejected.
        char discID = 'P';
        Discipline disc = Discipline.getDisc(discID);
        if(buff.length() >= 10){
            discID = buff.charAt(9);
            disc = Discipline.getDisc(discID);
            if(disc == null){
                throw new SBException("Not a valid discipline in line: "+ buff);
            }
        }
        // look for ABNSSCHME indicator
        buff = in.readLine();
        // Sections are checked in a fixed order: an optional ABNSSCHME, then TAXA, then SAMPLES.
        // Each returns its next line, so the following check sees it. The spelling "ABNSCHME" is
        // refused as a different format.
        if(buff.trim().equals("ABNSSCHME")){
            buff = parseAbnscheme(disc, in);
        }
        else if(buff.trim().equals("ABNSCHME")){
            // StrataBugs format string spelling
            throw new SBException("This appears to be a genuine StrataBugs format file!");
        }
        
        if(buff.trim().startsWith("TAXA")){
            buff = parseTaxa(disc, buff, in);
        }
        
        if(buff.trim().equals("SAMPLES")){
            buff = parseSamples(discID, analyst, in);
        }
        
        
        // The line that stopped the last section goes back to the constructor loop for dispatch.
        return buff;
    }
    
    String parseAbnscheme(Discipline discID, BufferedReader in)
    throws IOException, SBException, SQLException{
        // Rows have fixed columns: code 0–4, label 4–29 and an integer from column 29. Rows are
        // read until a line starts with "TAXA", which is returned.
        String buff = in.readLine();
        AbnScheme abnScheme = new AbnScheme(abnSchID);
        // read the table:
        while (true){
            if(buff.startsWith("TAXA")){ // taxa records start
                break;
            }
            abnScheme.addClass(buff.substring(0,4).trim(), buff.substring(4, 29).trim(), Integer.parseInt(buff.substring(29).trim()), 0);
            buff = in.readLine();
        }
        
        abnScheme.setName("SISSbugsReader "+ discID.getNoun()+ " Scheme");
        // The current id is stored for the discipline before the counter goes up, so the next
        // scheme gets the next id. A permission failure when adding the scheme is rethrown as
        // SBException.
        abnSchemes.put(discID.getChar(), abnSchID);
        abnSchID++;
        try {
            ws.addAbnScheme(abnScheme);
        } catch (SBPermissionException pe) {
            throw new SBException("PermissionException parsing AbnScheme: " + pe.getMessage(), pe);
        }
        
        return buff;
    }
    
    String parseTaxa(Discipline discID, String buff, BufferedReader in)
    throws IOException, SBException{
        // The count follows "TAXA " at column 5, so "TAXA 12" means 12 taxa. Each taxon takes two
        // lines: the donor id in columns 0–8 with the name after it, then the category mnemonic in
        // columns 0–8.
        int nTaxa = Integer.parseInt(buff.substring(5));
        String donorString;
        
        for(int i = 0; i < nTaxa; i++){
            buff = in.readLine();
            int donorID = Integer.parseInt(buff.substring(0,8).trim());
            donorString = buff.substring(8).trim();
            buff = in.readLine();
            String cat_mnem = buff.substring(0, 8).trim();
            ws.getTaxon(donorString, donorID, true);
            ws.setTaxonCat(donorID, cat_mnem);
            
            
        }
        // Reads the line after the last taxon pair, so the caller can test it for SAMPLES.
        buff = in.readLine(); // get a line ready for next parse method
        return buff;
    }
    
    
    
    
    
    String parseSamples(char discID, String analyst, BufferedReader in)
    throws IOException, SBException, SQLException{
        double baseDepth;
        String occType;
        String abund;
        
        Smpdtl smpdtl;
        
        SampleType sampleType;
        Sample sample = null;
        Taxon t;    // taxon
        TaxonOcc fss = null;  // for adding occurrence comments
        TaxonOcc.Builder builder;
        
        
        // we consider only: S, D, T and A records, reading them in sequence
        // until a record of another kind is encountered
        String buff = in.readLine();
        well.getSamples();
        
        boolean reworked;
        boolean questionable = false;
        
        // The loop ends on end of file or an empty line. A line with any other leading character
        // is returned to the caller unhandled.
        while(buff != null && buff.length() > 0){
            if(buff.charAt(0) == 'S'){
                // S record: depth in columns 1–8, type in 9–19. A matching sample is reused;
                // otherwise one is added and data type 1 is recorded.
                baseDepth = Float.parseFloat(buff.substring(1,8).trim());
                sampleType = SampleType.parseType(buff.substring(9, 19).trim());
                if((sample = well.getSample(null, baseDepth, sampleType, false)) == null){
                    sample = well.addSample(null, baseDepth, sampleType.getAbr(), "");
                    addDataType(1);
                }
                
            }
            else if(buff.charAt(0) == 'D'){
                if(sample == null){
                    throw new SBException("Sample record missing for line " + buff);
                }
                // see if we already have an analyst record for this discipline:
                smpdtl = sample.getSmpdtl(discID, analyst, 1);
                // D record: one analyst detail per sample, discipline and analyst. 'Y' at index 2
                // marks it barren, and a repeated D record is only logged. The abundance scheme is
                // set only when the workspace holds any schemes.
                if(smpdtl == null){
                    AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
                    if(ws.getAbnSchemes().size() > 0){
                        analyHdr.setAbnScheme((Integer) abnSchemes.get(discID));
                    }
                    smpdtl = new Smpdtl(ws, sample, analyHdr , "", null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(),
                            buff.charAt(2) == 'Y'? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
                    sample.insert(smpdtl);
                    
                    addDataType(SBdb.did2dtype(discID));
                }
                else {
                    System.out.println("Duplicate sample info for discipline: " + discID + " for sample: " + sample.toString());
                }
                
            }
            else if(buff.charAt(0) == 'T'){
                if(sample == null){
                    throw new SBException("Sample record missing for line " + buff);
                }
                // T record: donor id in columns 1–9, flags in 9–19 ('R' reworked, '?'
                // questionable). An id of zero or less is logged and skipped.
                int donorID = Integer.parseInt(buff.substring(1,9).trim());
                if(donorID > 0){
                    t = ws.getTaxon(donorID);
                    if(t == null){
                        throw new SBException("Cannot find taxon record for line: " + buff);
                    }
                    occType = buff.substring(9,19).trim();
                    reworked = false;
                    questionable = false;
                    if(occType.indexOf('R')  >= 0)
                        reworked = true;
                    if(occType.indexOf('?')  >= 0)
                        questionable = true;
                    
                    builder = new TaxonOcc.Builder(ws, t, reworked, questionable, 0);
                    // read the abundance:
                    if(buff.length() < 26)
                        System.out.println("Warning: null abundance for line: " + buff);
                    else {
                        // Columns 20–26 hold the abundance. "12" becomes a count of 12, while text
                        // that is not a number, such as "P", is kept as a subjective abundance. A
                        // 'C' at index 26 marks the taxon as caved.
                        abund = buff.substring(20,26).trim();
                        try{
                            builder.count(Integer.parseInt(abund));
                        }
                        catch(NumberFormatException ne){
                            builder.subjAbund(abund);
                        }
                        if(buff.length() >= 27)
                            if(buff.charAt(26) == 'C')
                                builder.caved(true);
                        // find an analyst record
                        // see if we already have an analyst record for this discipline:
                        smpdtl = sample.getSmpdtl(discID, analyst, 1);
                        // If no D record came first, a T record creates the analyst detail itself,
                        // always as ANALYSED.
                        if(smpdtl == null){
                            AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
                            if(ws.getAbnSchemes().size() > 0){
                                analyHdr.setAbnScheme((Integer) abnSchemes.get(discID));
                            }
                            smpdtl = new Smpdtl(ws, sample, analyHdr , "", null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtl);
                        }
                        // The last occurrence is kept so that the A records after it attach to it.
                        // It is not reset when a new sample starts.
                        fss = smpdtl.insertOccurrence(builder, well.getWellID(), false);

                    }  // end if-block for non-null abns
                }
                else {
                    System.out.println("Warning: blank taxon ID in line: " + buff);
                }   // gently ignore null tax records
            }
            else if (buff.charAt(0) == 'A'){
                if(fss == null)
                    throw new SBException("Taxon record null for occurrence detail record: " + buff);
                // Three tab-separated fields; the first character of the first (the record type) is skipped.
                fss.setPreservation(buff.substring(1, buff.indexOf((char)9)));
                // For "Agood\tbrown\tnote", preservation is "good", colour is "brown" and the
                // comment is "note".
                buff = buff.substring(buff.indexOf((char)9) + 1);
                fss.setColour(buff.substring(0, buff.indexOf((char)9)));
                fss.setComment(buff.substring(buff.indexOf((char)9) + 1));
                
            }
            else
                return buff;
            
            buff = in.readLine();
        }
        
        return buff;
    }
    
    /**
     * Gets the header text without its marker. An exact "WELL" or the prefix "FSSABND" selects a
     * section, any text containing "999" or "EOF" ends the file, and everything else gives 0 and
     * is skipped.
     */
    int decodeRecordType(String buff){
        if(buff.equals("WELL")){
            return WELL;
        }
        if(buff.startsWith("FSSABND")){
            return FSSABND;
        }
        if(buff.contains("999") || buff.contains("EOF"))
            return -1;
        
        else return 0;
        
    }
    
    
    /**
     * Adds each data type id at most once to the caller's set.
     */
    void addDataType(int dType){
        if(! dataTypes.contains((Integer) dType))
            dataTypes.add((Integer) dType);
    }
}
