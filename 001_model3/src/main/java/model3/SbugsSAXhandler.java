/*
 * Builds workspace wells, samples, analyses and lithology units from SAX events for a sample-data
 * XML file. startElement records the open tag in current and moves lastObject, an identity marker
 * for the object now being filled, down from well to sample to analysis or lithology. characters
 * gathers text, and endElement passes the trimmed text with the tag name to that object's
 * parseXML, then on closing tags commits the child and steps lastObject back up. Category and
 * Genus flags enforce nesting, and each data type found is added once to the caller's dataTypes
 * list.
 */
package model3;

import com.valdetix.model3.user.Userdef;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import util.SBException;

/**
 * This class is used as a handler for reading XML files the Content Handler
 * callbacks are translated into SBugs objects
 * parser.parse() -> Handler.startDocument()
 * -> Handler.startElement("Well",atts) this contains a List of attributes
 * -> Handler.characters() -> text of value
 * within the tags -> Handler.endElement("Well") -> Handler.endDocument()
 */
public class SbugsSAXhandler extends DefaultHandler {
    
    
    /**
     * Owned by the caller; entries are added only through addDataType, so each type appears at
     * most once.
     */
    List<Integer>dataTypes; // this tells the parent what data types were found.
    SBdb ws;        // This is the workspace SBdb
    
    String category; // this just records the current category
    boolean genus; //  true while inside a Genus element
    Taxon taxon,newTaxon;
    AbundanceScheme abn;
    Well well;
    Sample sample;
    Smpdtl smpdtl;
    SampleLithologyUnit sampLith;
    TaxonOcc taxonOcc;
    Userdef userdef;
    /**
     * Compared by identity (==) against the fields below, so it selects which object receives text
     * and which closing tag is acted on.
     */
    Object lastObject;
    int rowsParsed;
    /**
     * Text from several characters() calls is joined here; it is cleared only when endElement
     * finds non-blank text, so whitespace between elements stays and is trimmed away with the next
     * value.
     */
    StringBuffer lastChars;
    boolean foundChars;
    AttributesImpl myatts;
    String current;
    String genusString, subGenusString, gq1, gq2, gq3, gq4;
    String charString=null;
    
    /**
     * If the workspace has no loaded wells the caller's list is emptied, so it reports only types
     * from this read; otherwise new types are added to those already there.
     */
    public SbugsSAXhandler(SBdb ws, List<Integer>dataTypes)
    throws SQLException, SBException{
        
        lastChars = new StringBuffer();
        foundChars = false;
        this.dataTypes = dataTypes;
        this.ws=ws;
        if(ws.getnLoadedWells() == 0)
	  dataTypes.clear();
    }
    
    
    
    /**
     * Only category, the genus flag, the row count and lastObject are reset; well, sample and the
     * other object fields keep their values from any earlier document.
     */
    @Override
    public void startDocument() throws SAXException{
        category=null;
        genus=false;
        rowsParsed=0;
        lastObject=null;
    }
    
    public int getRowsParsed(){
        return rowsParsed;
    }
    
    @Override
    public void startElement(
                             String namespaceURI,
                             String localName,   // local name
                             String rawName,     // qualified name
                             Attributes atts)
    throws SAXException {

// the element characters are used to remember the tag stored in current!

        // convenience bit
        current=rawName;

        // these should all return if aborting this bit of data
        if(lastObject != null && lastObject == abn)
	    return;
        
        // now start the logic
        if(current.compareToIgnoreCase("Category") == 0){ //record the category
            // The category is replaced only when cat_mnem differs from the one held.
            if(category == null ||   // never found one
            category.compareTo(atts.getValue("cat_mnem")) != 0){
                // this is the first or it's different from the last
                category = atts.getValue("cat_mnem");
            }
        }else if(current.compareTo("Genus") == 0){
            // since the genus always follows a category element then there should always be one there
            if(category == null){
                // A Genus element must come after a Category, which sets category, and a Species
                // must come inside a Genus, which sets genus.
                String message = "No category specified for genus";
                throw new SAXException(message);
            }else{
                genus=true;
            }
        }else if(current.compareTo("Species") == 0){
            if(!genus){
                String message = "No genus specified for species";
                throw new SAXException(message);
            }
                
        }else if(lastObject == null && current.compareTo("Well") == 0){
            // A Well element starts a new workspace well only at top level (lastObject null), and
            // later leaf text goes to its header.
            well = ws.addWellToWorkspace(0,null);
	    lastObject=well;
        }else if(well != null && lastObject == well && current.compareTo("AbundanceScheme") == 0){
            String discipline = atts.getValue("Discipline");
        }else if(well != null && lastObject == well && current.compareTo("Sample") == 0){
          lastObject=sample;
        }else if(sample != null && lastObject == sample && current.compareTo("Analyses") == 0){
          lastObject=smpdtl;
        }else if(lastObject == sample && current.compareTo("Lithology") == 0){
          sampLith=null;
                lastObject=sampLith;
        }else if(lastObject == smpdtl && current.compareTo("Occurrence") == 0){
                taxonOcc=null;
                lastObject=taxonOcc;
        }else if(lastObject == null && current.compareTo("AbundanceScheme") == 0){
                lastObject=abn;
        }else if(current.compareTo("TaxonDictionary")==0){
              lastObject=null; // we've found a new element type so reset
        }

        }
        
        @Override
        public void endElement(String namespaceURI,
                               String localName,
                               String rawName)
        throws SAXException{
            // Leaf values are trimmed, so "\n  12.5 " is parsed as "12.5".
            String chars = lastChars.toString().trim();
            if(foundChars && chars.length() > 0){
                // found some chars!  // lastObject is set in startElement
                lastChars.delete(0, lastChars.length());
                if(lastObject != null && lastObject == abn)
		    return;
		
                if(lastObject != null && lastObject == well)
                {
                    try
                    {
                        // current still holds the name of the leaf element just closed, which
                        // tells the header which field the text belongs to.
                        well.getHeader().parseXML(chars, current);
                    }
                    catch (ParseException ex)
                    {
                        throw new SAXException("Error parsing well date : "+chars);
                    }
                }
		if(lastObject != null && lastObject == smpdtl)
                {
                    try {
                        // Parse failures are wrapped in SAXException, which stops the whole parse.
                        smpdtl.parseXML(chars, current);
                    } catch (SQLException ex){
                        throw new SAXException("SQL Error parsing sanmple : "+ex.getMessage());
                    } catch(SBException ex){
                        throw new SAXException("Error parsing sample : "+ex.getMessage());
                    }catch (ParseException ex){
		      throw new SAXException ("Error parsing analysis date : "+chars);
		    }
                }
                if(lastObject != null && lastObject == sampLith)
                {
                    try {
                        sampLith.parseXML(chars, current);
                        // Returning here skips the closing-tag steps, the row count and the reset
                        // of current for this leaf element.
                        return;
                    } catch (SQLException ex) {
                        throw new SAXException("Error parsing sample lithology : "+chars);
                    } catch (ParseException ex) {
                        throw new SAXException("Error parsing sample lithology : "+chars);
                    }
                }
                if(lastObject != null && lastObject == taxonOcc)
                {
                    try {
                        // The occurrence gets newTaxon along with the text and tag name.
                        taxonOcc.parseXML(chars, current, newTaxon);
                        return;
                    } catch (SQLException ex)
                    {
                        throw new SAXException("SQL Error parsing TaxonOcc field : "+chars);
                    } catch (ParseException ex)
                    {
                        throw new SAXException("Error parsing TaxonOcc field : "+chars);
                    }
                }
            }
            // Cleared on every close, so text is handled only when characters() ran after the last
            // endElement.
            foundChars = false;
            if(rawName == null){
                current=null;
                return;
            }
            try{
            // Going back to null lets the next Well element start a new well.
            if(lastObject == well && rawName.compareTo("Well")==0){
                lastObject=null; // since there are no more  to add
            }else if(taxonOcc != null && lastObject == taxonOcc && rawName.compareTo("Occurrence")==0){
                throw new UnsupportedOperationException("Attempt to use redundant method from Smpdtl in sbugsSAXHandler");
            }else if(smpdtl != null && lastObject == smpdtl && rawName.compareTo("Analyses")==0){
                // we've finished with this value so insert it.
                // record the data type for the analysis discipline
                switch(smpdtl.getDiscID()){
                    // The discipline code picks the data type recorded; any other code records
                    // none, but the analysis is still inserted.
                    case 'A':
                        addDataType(SBdb.DTMACRO);
                        break;
                    case 'M':
                        addDataType(SBdb.DTMICRO);
                        break;
                    case 'N':
                        addDataType(SBdb.DTNANNO);
                        break;
                    case 'P':
                        addDataType(SBdb.DTPALY);
                        break;
                    default:
                        break;
                }
                // An analysis is inserted into its sample only when its Analyses element closes,
                // after all its fields are parsed; control then returns to the sample.
                sample.insert(smpdtl);
                lastObject=sample;
            }else if(sampLith != null && lastObject == sampLith && rawName.compareTo("Lithology")==0){
                // The lithology unit joins the sample's lithology list, and control returns to the
                // sample.
                sample.sampleLithology.lithology.add(sampLith);
                addDataType(SBdb.DTLITHOLOGY); // lithology data
                lastObject=sample;
            }else if (lastObject==sample && rawName.compareTo("Sample") == 0){
                addDataType(SBdb.DTSAMPLES); // at least one sample loaded
                lastObject=well;
            }
            // Counted for each closing tag that reaches this point without an exception.
            rowsParsed++;
            }catch(SBException se){
                // The sample's display units are set from the well before it is written into the
                // error message.
                sample.displayUnits=well.getWellUnits();
                throw new SAXException(se.getMessage()+" Sample: "+sample.toString());
            }
            if(lastObject == abn && rawName.compareTo("AbundanceScheme") == 0)
                lastObject=null;
            // Leaving a Genus clears the genus flag and all genus and qualifier strings, so a
            // Species after it throws.
            if(rawName.compareTo("Genus") == 0){
                // leaving the genus so reset the genus details
                genus=false;
                genusString=null;
                subGenusString=null;
                gq1=null;
                gq2=null;
                gq3=null;
                gq4=null;
            }else if(rawName.compareToIgnoreCase("Category") == 0){
                category=null;
            }
            current=null;
        }

    /**
     * contains uses Integer equality on the boxed value, so the list never holds a type twice.
     */
    void addDataType(int dType) {
	if(!dataTypes.contains(dType))
	    dataTypes.add(dType);
    }
    
    
    
    @Override
    public void characters(char ch[], int start, int length)
    throws SAXException {
        // SAX may split one element's text over several calls, so each piece is appended instead
        // of replacing the last.
        charString = new String(ch,start,length);
        lastChars.append(charString);
        foundChars = true;
    }
    
    
    @Override
    public void endDocument()
    throws SAXException {
    }
    
    
    /**
     * Turns a file name into a file: URL; on Windows "C:\d\a.xml" becomes "C:/d/a.xml", then
     * "/C:/d/a.xml", giving "file:/C:/d/a.xml", and on Unix "/tmp/a.xml" gives "file:/tmp/a.xml".
     */
    public static String convertToFileURL(String filename){
// Useful method to transform a filename string to a URL string
        String path = new File(filename).getAbsolutePath();
        if (File.separatorChar != '/'){
            path = path.replace(File.separatorChar, '/');
        }
        if (!path.startsWith("/")){
            path = "/" + path;
        }
        return "file:" + path;
    }
    
    /**
     * Genus "A" with subgenus "B" gives "A (B)", a null subgenus gives "A", and both null give an
     * empty string.
     */
    String getGenusString(){
        String string=new String();
        if(genusString != null)
            string+=genusString;
        if(subGenusString != null)
            string+=" ("+subGenusString+")";
        return string;
    }
    
}
