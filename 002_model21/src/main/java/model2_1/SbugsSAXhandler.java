/*
 * Turns an XML document into workspace objects through SAX callbacks. characters collects text
 * into lastChars. startElement picks the active object, held in lastObject, from the tag name and
 * the current state. endElement passes the trimmed text and the current tag name to that object's
 * parseXML, then on closing tags moves lastObject back up: Analyses to sample, Lithology to
 * sample, Sample to well, Well to null. Data type codes for the kinds of data met are added to the
 * caller's dataTypes list. startDocument must run first, since it resets category, genus, the row
 * count and lastObject.
 */
package model2_1;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import util.SBException;

public class SbugsSAXhandler extends DefaultHandler
{
List<Integer> dataTypes;

  SBdb ws;

  /**
   * Set from the cat_mnem attribute of a Category tag, and cleared when that Category closes.
   */
  String category; //ID pul category (string)
  boolean genus;   //Set to true if we are reading species data
  Taxon taxon;
  Taxon newTaxon;
  AbnScheme abn;
  Well well;      //Keep track of well for sample insertion and smpdtl updates
  Sample sample;
  Smpdtl smpdtl;
  SampleLithologyUnit sampLith;
  TaxonOcc taxonOcc;
  Userdef userdef;
  /**
   * Compared by reference with well, sample, smpdtl, sampLith, taxonOcc and abn to decide which of
   * them gets the text of the next end tag.
   */
  Object lastObject; //This is the last object that we were working on!
  int rowsParsed;
  AttributesImpl myatts;
  String current;
  String charString=null;
/**
 * characters can deliver one text node in several pieces, so they are appended here until an end
 * tag reads them.
 */
StringBuffer lastChars =new StringBuffer(); //This is the buffer for collecting character data between tags
boolean foundChars=false;  //Flag set to true when character data has been found
String genusString;
String subGenusString;
String gq1;
String gq2;
String gq3;
String gq4;


  /**
   * To load XML data into the workspace, we must already have the wells loaded.
   * If we then wipe the wells, we also should wipe the xml data from the list
   * of loaded data.
   */
  public SbugsSAXhandler(SBdb ws, List<Integer> dataTypes) throws SQLException, SBException
  {
    super();
    this.dataTypes = dataTypes;
    this.ws = ws;
    // The list belongs to the caller and is changed in place, so clearing it here also empties the
    // caller's record of loaded data.
    if(ws.getnLoadedWells() == 0) dataTypes.clear();
  }

  public void startDocument() throws SAXException
  {
    category = null;
    genus = false;
    rowsParsed = 0;
    lastObject=null;
  }
  
  public int getRowsParsed()
  {
    return rowsParsed;
  }

  public void startElement(String namespaceURI, String localName,
                           String rawName, Attributes atts)
      throws SAXException
  {
    current = rawName;

    // current is set before this return, so endElement still gives abn.parseXML the name of the
    // inner tag.
    if(lastObject != null && lastObject == abn) return;  //If we are parsing an abn, the amp parser can handle the details

    if(current.compareToIgnoreCase("Category") == 0)
    {
      // The tag name is matched ignoring case, but a cat_mnem equal to the current category is
      // matched exactly and leaves category unchanged.
      if(category == null || category.compareTo(atts.getValue("cat_mnem")) != 0)
      {
        category = atts.getValue("cat_mnem");
      }
    }
    else if(current.compareTo("Genus") == 0)
    {
      // Genus needs an enclosing Category and Species needs an open Genus; otherwise the
      // SAXException stops the whole parse.
      if(category == null)
      {
        String message = "No category specified for genus";
        throw new SAXException(message);
      }
      genus = true;
    }
    else if(current.compareTo("Species") == 0)
    {
      if(!genus)
      {
        String message = "No genus specified for species";
        throw new SAXException(message);
      }

      atts.getValue("ID");
    }
    else if(lastObject == null && current.compareTo("Well") == 0)
    {
      well=ws.addWellToWorkspace(0, null); //Create a new well
      lastObject=well;
    }
    else if(well != null && lastObject == well && current.compareTo("AbundanceScheme") == 0)
    {
      atts.getValue("Discipline");
    }

    else if(well != null && lastObject == well && current.compareTo("Sample") == 0)
    {
      lastObject=sample;
    }
    else if(sample != null && lastObject == sample && current.compareTo("Analyses") == 0)
    {
      lastObject=smpdtl;
    }
    else if(lastObject == sample && current.compareTo("Lithology") == 0)
    {
      sampLith=null;
      lastObject=sampLith;
    }
    else if(lastObject == smpdtl && current.compareTo("Occurrence") == 0)
    {
      taxonOcc=null;
      lastObject = taxonOcc;
    }
    else if(lastObject == null && current.compareTo("AbundanceScheme") == 0)
    {
      abn=new AbnScheme(0);
      lastObject=abn;
    }
    else if(current.compareTo("TaxonDictionary") == 0)
    {
      lastObject=null;
    }
  }


  public void endElement(String namespaceURI, String localName,
                         String rawName)
      throws SAXException
  {

    String chars=lastChars.toString().trim();
    // Text that is only whitespace is not sent to any object and is not cleared, but trim drops it
    // once real text follows.
    if(foundChars && chars.length()>0)
    {
      lastChars.delete(0, lastChars.length()); //empty the string buffer

      // Returns before the state changes below, so only an end tag with no pending text reaches
      // the check that closes the scheme.
      if(lastObject != null && lastObject == abn) {
        abn.parseXML(chars, current);
        return;
      }

      if(lastObject != null && lastObject == well)
      {
        try
        {
          well.getHeader().parseXML(chars, current);
        }
        catch(ParseException ex)
        {
          throw new SAXException("Error parsing well date : "+chars);
        }
      }


      if(lastObject != null && lastObject == sample)
      {
      }


      // SQLException, SBException and ParseException from the analysis parser are each wrapped in
      // a SAXException, which ends the parse.
      if(lastObject != null && lastObject == smpdtl)
      {
      try
        {
          smpdtl.parseXML(chars, current);
        }
        catch(SQLException ex)
        {
          throw new SAXException("SQL Error parsing sanmple : "+ex.getMessage());
        }
        catch(SBException ex)
        {
          throw new SAXException("Error parsing sample : "+ex.getMessage());
        }
        catch(ParseException ex)
        {
          throw new SAXException("Error parsing analysis date : "+chars);
        }
      }


      if(lastObject != null && lastObject == sampLith) {
        try
        {
          sampLith.parseXML(chars, current);
        }
        catch(SQLException ex)
        {
          throw new SAXException("Error parsing sample lithology : "+chars);
        }
        catch(ParseException ex)
        {
          throw new SAXException("Error parsing sample lithology : "+chars);
        }
        return;
      }

      if(lastObject != null && lastObject == taxonOcc) {
        try
        {
          taxonOcc.parseXML(chars, current, newTaxon);
        }
        catch(SQLException ex)
        {
          throw new SAXException("SQL Error parsing TaxonOcc field : "+chars);
        }
        catch(ParseException ex)
        {
          throw new SAXException("Error parsing TaxonOcc field : "+chars);
        }
        return;
      }
    }
    // Reset after every end tag so that text from one element is never taken as belonging to the
    // next.
    foundChars=false;

    if(rawName == null)
    {
      current=null;
      return;
    }

    try
    {
      if(lastObject == well && rawName.compareTo("Well") == 0) lastObject = null;
      else if(taxonOcc != null && lastObject == taxonOcc && rawName.compareTo("Occurrence") == 0)
      {
        throw new UnsupportedOperationException("Attempt to use redundant method from Smpdtl in sbugsSAXHandler");
      }
      else if(smpdtl != null && lastObject == smpdtl && rawName.compareTo("Analyses") == 0)
      {
        // The discipline character of the finished analysis chooses the data type to record: A
        // gives 8, P gives 6, M gives 2, N gives 4, and any other code records nothing.
        switch(smpdtl.getDiscID())
        {
          case 'A':
            addDataType(8);
            break;
          case 'P':
            addDataType(6);
            break;
          case 'M':
            addDataType(2);
            break;
          case 'N':
            addDataType(4);
            break;
        }

        // The analysis is added to its sample only once its closing tag has been seen, after all
        // its fields are parsed.
        sample.insert(smpdtl);
        lastObject = sample;
      }
      else if(sampLith != null && lastObject == sampLith && rawName.compareTo("Lithology") == 0)
      {
        sample.sampleLithology.lithology.add(sampLith);
        addDataType(21);
        lastObject = sample;
      }
      else if(lastObject == sample && rawName.compareTo("Sample") == 0)
      {
          addDataType(1);
        lastObject=well;
      }
      // Counts every end tag that gets through the transition chain without an exception, not only
      // closing tags of rows.
      rowsParsed++;
    }
    catch(SBException se)
    {
      // The sample's display units are taken from the well before the sample is formatted into the
      // error message.
      sample.displayUnits = well.getWellUnits();
      throw new SAXException(se.getMessage()+" Sample: "+sample.toString());
    }

    if(lastObject == abn && rawName.compareTo("AbundanceScheme") == 0) lastObject=null;

    if(rawName.compareTo("Species") == 0);

    // Closing a Genus clears the flag and all genus name parts, so the next Genus starts empty.
    if(rawName.compareTo("Genus") == 0)
    {
      genus = false;
      genusString = null;
      subGenusString = null;
      gq1 = null;
      gq2 = null;
      gq3 = null;
      gq4 = null;
    }
    else if(rawName.compareToIgnoreCase("Category") == 0) category = null;

    current=null;
  }

  /**
   * Adds each code at most once and keeps the order in which codes were first seen; adding 8 twice
   * leaves one 8 in the list.
   */
  void addDataType(int dType)
  {
    if(!dataTypes.contains(new Integer(dType))) dataTypes.add(new Integer(dType));
  }

  public void characters(char[] ch, int start, int length)
      throws SAXException
  {
    charString = new String(ch, start, length);
    lastChars.append(charString);
    foundChars=true;
  }

  public void endDocument() throws SAXException
  {
  }

  /**
   * Makes the path absolute, changes any native separator to '/' and adds a leading slash if
   * needed, so C:\d\f.xml becomes file:/C:/d/f.xml.
   */
  public static String convertToFileURL(String filename)
  {
    String path = new File(filename).getAbsolutePath();

    if (File.separatorChar != '/')
    {
      path = path.replace(File.separatorChar, '/');
    }

    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }
    return "file:" + path;
  }

  /**
   * Joins the genus and subgenus as genus (subgenus), so A and B give "A (B)"; a missing part is
   * left out, and both missing give an empty string.
   */
  String getGenusString()
  {
    String chars = new String();

    if(genusString != null) chars += genusString;
    if(subGenusString != null) chars += " (" + subGenusString + ")";

    return chars;
  }

}
