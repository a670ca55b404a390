/*
 * Reads a tab-delimited text file whose first line starts with "**" into one well of the workspace
 * held by an SBdb, all inside the constructor. The constructor checks two header lines, adds a
 * blank well and then loops over records: a WELL record goes to parseWell, and a FSSABND record
 * goes to parseFssabnd, which chains to parseAbnscheme, parseTaxa and parseSamples in that order.
 * Each parse method takes the shared reader and returns the first line it did not consume, so the
 * next step continues from there. The methods share the well, the map from discipline character to
 * abundance scheme ID, and the caller's dataTypes set, which addDataType grows and updateStatus
 * receives at the end. Exceptions are caught in the constructor and shown in a message dialog, not
 * rethrown.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import model2_1.api.Discipline;

import util.SBException;

public class SbugsReader
{
    /**
     * The caller's set, changed in place: addDataType adds Integer data type codes to it as
     * samples and discipline details are inserted.
     */
    Set dataTypes; // types of data inserted
    String dataSource; // source program of data file
    /**
     * Codes returned by decodeRecordType; any other line decodes to 0 and is skipped by the main
     * loop.
     */
    final static int WELL = 1;
    final static int FSSABND = 2;

    SBdb ws;
    WsWell well;
    /**
     * The first scheme read gets ID 1, and each later scheme gets the next number.
     */
    int abnSchID = 1; // running count of abundance schemes
    /**
     * Keyed by a discipline's character, valued by the Integer scheme ID; a second scheme for the
     * same discipline replaces the earlier entry.
     */
    LinkedHashMap abnSchemes = new LinkedHashMap();

    /**
     * All parsing happens here, so the well, its samples, the taxa and the schemes are in the
     * workspace once construction returns.
     */
    public SbugsReader(String fileName, SBdb ws, Set dataTypes, String analyst) throws SBException
    { this.dataTypes = dataTypes;
      this.ws = ws;

      try
      { BufferedReader in = new BufferedReader(new FileReader(fileName));

        try
        { String buff = in.readLine(); // read 1st line of file
          // An empty file makes readLine return null, and a first line shorter than two characters
          // makes substring throw; both are caught below and reported.
          if (!buff.substring(0,2).equals("**")) throw new SBException("Not a StrataBugs format file");
          // The source program name is the text from column 25 on, so a first line shorter than 25
          // characters also fails here.
          dataSource = buff.substring(25).trim();  // record the source program name
          buff = in.readLine();
          if (!buff.substring(0,1).equals("*")) throw new SBException("Error reading line :" + buff);


          // we are ready to parse individual records or lines
          well = ws.addWellToWorkspace(0, fileName); // add a blank well to the workspace
          well.loadInterps();
          boolean hasWellDetails = false; // keep track of whether we read WELL record later on
          // Each parse method returns the next unread line, so the loop reads on its own only to
          // skip a line. A line that is neither WELL nor FSSABND, or an empty line, is skipped by
          // reading the next line.
          while (buff != null)
          { switch (decodeRecordType(buff.length() > 0 ? buff.substring(1) : buff))
            {
              // The line passed to decodeRecordType drops its first character, so "*WELL" decodes
              // as WELL; the WELL line itself carries no data and parseWell receives the line
              // after it.
              case WELL :  buff = parseWell(in.readLine(), in); hasWellDetails = true; break;
              // The FSSABND line itself is passed on because its discipline code is read from it.
              case FSSABND:  buff = parseFssabnd(buff, analyst, in); break;
              default: buff = in.readLine(); break;
            }
          }

          // Without a WELL record the name comes from the file name minus its extension; a name
          // longer than 25 characters keeps only its last 25, so a 30-character name keeps
          // characters 5 to 29.
          if (!hasWellDetails)
          { well.getHeader().setWellName(fileName.substring(0,fileName.lastIndexOf(".")));
            if (well.getHeader().getWellName().length() > 25) well.getHeader().setWellName(well.getWellName().substring(well.getWellName().length()-25));
          }
          well.updateStatus(dataTypes);
        }
        catch (Exception eio)
        { JOptionPane.showMessageDialog(null, "Problem reading file: "+eio.getMessage()); eio.printStackTrace(); }
          // Runs whether parsing succeeded or not, because the inner catch absorbs every
          // exception.
          in.close();

      }
      catch (Exception fnf)
      {JOptionPane.showMessageDialog(null,"Can't open file for some reason - sorry");}      
    }

    /**
     * Consumes one data line field by field, each step cutting off the text up to and including
     * the first tab. Every field except the last must be followed by a tab, since a missing tab
     * gives indexOf of -1 and substring throws.
     */
    String parseWell(String buff, BufferedReader in)  throws IOException, SBException
    {
      well.getHeader().setWellName( buff.substring(0, buff.indexOf((int) '\t')) );
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      well.getHeader().setWellCode( buff.substring(0, buff.indexOf((int) '\t')) );
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      well.getHeader().setOper( buff.substring(0, buff.indexOf((int) '\t')) );
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      well.getHeader().setCountry( buff.substring(0, buff.indexOf((int) '\t')) );
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      well.getHeader().setField( buff.substring(0, buff.indexOf((int) '\t')) );
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // The three fields after the field value are read past and dropped.
      buff = buff.substring( buff.indexOf((int) '\t') + 1 ); // skip unused field
      buff = buff.substring( buff.indexOf((int) '\t') + 1 ); // skip unused field
      buff = buff.substring( buff.indexOf((int) '\t') + 1 ); // skip unused field
      String strg = buff.substring(0, buff.indexOf((int) '\t')).trim(); // grid line
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // Both grid values start at 0, and the grid is set only when both parsed values are
      // non-zero.
      long gridX = 0L, gridY = 0L;
      if (strg.length() > 0) gridX = Long.parseLong(strg);
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim(); // grid line
      buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) gridY = Long.parseLong(strg);
      if (gridX != 0L && gridY != 0L) well.getHeader().setGrid(gridX, gridY);
      // Two-digit-year dates such as "05-Mar-99"; month names follow the default locale.
      SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
      String spudString = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      String compString = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // Both dates share one try, so a blank or bad spud date also leaves the completion date
      // unset.
      try
      { well.getHeader().setSpud(df.parse(spudString));
        well.getHeader().setComp(df.parse(compString));
      }
      catch (ParseException e){}
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim(); // lat
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // The decimal latitude is set when present, and the degree, minute and second form is set as
      // well below.
      if (strg.length() > 0) well.getHeader().setLat(new Double(strg));
      // The hemisphere indicator is the first character of its trimmed field, so an empty field
      // throws here.
      char lat_ind = buff.substring(0, buff.indexOf((int) '\t')).trim().charAt(0);
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // A value of -1 marks a blank degree, minute or second field when passed to setLat.
      short lat_deg = (short)-1;
      if (strg.length() > 0) lat_deg = Short.parseShort(strg);
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      short lat_min = (short)-1;
      if (strg.length() > 0) lat_min = Short.parseShort(strg);
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      float lat_sec = (float)-1;
      if (strg.length() > 0) lat_sec = Float.parseFloat(strg);
      well.getHeader().setLat(lat_deg, lat_min, lat_sec, lat_ind);
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim(); // long
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) well.getHeader().setLong(new Double(strg));
      char long_ind = buff.substring(0, buff.indexOf((int) '\t')).trim().charAt(0);
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // Longitude follows the same scheme as latitude, with -1 for each blank part.
      short long_deg = (short)-1;
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) long_deg = Short.parseShort(strg);
      short long_min = (short)-1;
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) long_min = Short.parseShort(strg);
      float long_sec = (float)-1;
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) long_sec = Float.parseFloat(strg);
      well.getHeader().setLong(long_deg, long_min, long_sec, long_ind);
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // Each of the next five numeric fields is set only when its text is not blank.
      if (strg.length() > 0) well.getHeader().setTD(Double.parseDouble(strg));
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) well.getHeader().setSL(Double.parseDouble(strg));
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) well.getHeader().setSB(Double.parseDouble(strg));
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) well.getHeader().setRTE(Double.parseDouble(strg));
      strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      if (strg.length() > 0) well.getHeader().setDatum( Integer.parseInt(strg) );
      well.getHeader().setType(buff.substring(0, buff.indexOf((int) '\t')).trim().charAt(0));
        buff = buff.substring( buff.indexOf((int) '\t') + 1 );
      // The units field is the rest of the line and needs no trailing tab; an empty remainder
      // throws on charAt.
      well.getHeader().setWellUnits(buff.substring(0).trim().charAt(0));

     // Returns the line after the data line.
     return buff = in.readLine();
     // buff  now points to a FSSABND record or an EOF
    }

    /**
     * The discipline code is the character at index 9 of the FSSABND line, the second character
     * after the eight-character "*FSSABND". The ABNSCHME, TAXA and SAMPLES sections are each
     * optional but are checked only in this order, each on the line the previous step returned.
     */
    String parseFssabnd(String buff, String analyst, BufferedReader in) throws IOException, SBException, Exception
    { char discID = buff.charAt(9);  // discipline code
      Discipline disc = Discipline.getDisc(discID);
      if (disc == null) throw new SBException("Not a valid discipline in line: "+buff);
      // At end of file this is null and the trim below throws.
      buff = in.readLine(); // read ABNSCHME or TAXA record
      if (buff.trim().equals("ABNSCHME")) buff = parseAbnscheme(disc, in); // Abundance Scheme
      if (buff.trim().startsWith("TAXA")) buff = parseTaxa(discID, buff, in);
      if (buff.trim().equals("SAMPLES")) buff = parseSamples(discID, analyst, in); // if we have the SAMPLES record

      return buff;
    }

    /**
     * Reads scheme class lines up to the next line starting with "TAXA": columns 0 to 3 give the
     * abbreviation, 4 to 28 the name and column 29 on an integer. A line with the abbreviation "+"
     * is skipped, and a line shorter than 29 characters throws.
     */
    String parseAbnscheme(Discipline discID, BufferedReader in) throws Exception
    { String buff = in.readLine();
      AbnScheme abnScheme = new AbnScheme(abnSchID);
      while (!buff.startsWith("TAXA"))
      { String abr = buff.substring(0, 4).trim();
        if (!abr.equals("+")) abnScheme.addClass(abr, buff.substring(4, 29).trim(), Integer.parseInt(buff.substring(29).trim()), 0);
        buff = in.readLine();
      }
      abnScheme.setName("SbugsReader " + discID.getNoun() + " Scheme");
      // Maps the discipline character to the scheme ID just used. parseSamples looks this ID up by
      // discipline and sets it only when the discipline is mapped here before its samples are
      // read.
      abnSchemes.put(discID.getChar(), abnSchID);
      // Incremented after the ID is stored, so the map and the scheme built above agree.
      ++abnSchID; // increment abundance scheme ID
      ws.addAbnScheme(abnScheme);
      return buff; // points to a TAXA record
    }

    String parseTaxa(char discID, String buff, BufferedReader in) throws IOException, SBException, SQLException
    {
      // The count follows the five characters "TAXA " or similar, so "TAXA 12" reads 12 taxa, each
      // taking two lines.
      int nTaxa = Integer.parseInt(buff.substring(5).trim());
      for (int i = 0; i < nTaxa; i++)
      { Genus.Builder genBuilder = new Genus.Builder();
        Taxon.Builder txBuilder = new Taxon.Builder();
        String cat_mnem = "";

        // The first line of a taxon holds its donor ID before the first tab, and the line must
        // contain a tab.
        buff = in.readLine();
        int donorID = Integer.parseInt(buff.substring(0, buff.indexOf((int) '\t')));
        buff = in.readLine();
        String donorString = buff;
        // The second line holds the category mnemonic followed by up to fourteen tab-separated
        // fields; the nesting stops at the first field that is missing, leaving the later builder
        // values unset.
        cat_mnem = buffField(buff);

        if ((buff = nextField(buff)) != null )
        { genBuilder.qual(0, buffField(buff));
          if ((buff = nextField(buff)) != null )
          { genBuilder.genusName(buffField(buff));
            if ((buff = nextField(buff)) != null )
            { genBuilder.qual(1, buffField(buff));
              if ((buff = nextField(buff)) != null )
              { genBuilder.qual(2, buffField(buff));
                if ((buff = nextField(buff)) != null )
                { genBuilder.subGenus(buffField(buff));
                  if ((buff = nextField(buff)) != null )
                  { genBuilder.qual(3, buffField(buff));
                    if ((buff = nextField(buff)) != null )
                    { txBuilder.qual(4, buffField(buff));
                      if ((buff = nextField(buff)) != null )
                      { txBuilder.species(buffField(buff));
                        if ((buff = nextField(buff)) != null )
                        { txBuilder.qual(5, buffField(buff));
                          if ((buff = nextField(buff)) != null )
                          { txBuilder.qual(6, buffField(buff));
                            if ((buff = nextField(buff)) != null )
                            { txBuilder.subSpecies(buffField(buff));
                              if ((buff = nextField(buff)) != null )
                              { txBuilder.qual(7, buffField(buff));
                                if ((buff = nextField(buff)) != null )
                                { txBuilder.author(buffField(buff));
                                  // A year written as "1905.00" goes through Float and is
                                  // truncated to 1905; other text must parse as an integer.
                                  if ((buff = nextField(buff)) != null && buff.length() > 0 )
                                  { if (buff.endsWith(".00")) txBuilder.year( (int)Float.parseFloat(buff) );
                                    else txBuilder.year(Integer.parseInt(buff));
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      // Called for each taxon even when the fields stopped early.
      ws.addTaxon(txBuilder, genBuilder, cat_mnem, donorID, donorString); // add the reference as well
      } // end of for loop

      // The line after the last taxon, returned as the next record.
      buff = in.readLine(); // read next record

      return buff;
    }

    /**
     * Returns the text after the first tab, or null when there is no tab; for "a\tb\tc" it returns
     * "b\tc", and on a null input it passes null along.
     */
    String nextField(String buff)
    { if (buff == null) return buff;
      int ind = buff.indexOf((int) '\t');
      if (ind >= 0) return buff.substring(buff.indexOf((int) '\t') + 1);
        else return null;  // reached end of field string
    }

    /**
     * Returns the trimmed text before the first tab, or the whole string untrimmed when there is
     * no tab; "a \tb" gives "a" but "c " gives "c ".
     */
    String buffField(String buff)
    { if (buff == null) return buff;
      int ind = buff.indexOf((int) '\t');
      if (ind >= 0) return buff.substring(0, buff.indexOf((int) '\t')).trim();
        else return buff;  // no more fields to parse
    }

    /**
     * Loops until end of file, an empty line or a line whose first character is not S, D, T or A,
     * and returns that line. The current sample and the last occurrence persist across lines, so D
     * and T lines need a preceding S line and A lines need a preceding T line.
     */
    String parseSamples(char discID, String analyst, BufferedReader in) throws IOException, SBException, SQLException
    { String buff = in.readLine(); // read first sample record
      int gridX = 0, gridY = 0;
      Sample sample = null;
      SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yy");
      TaxonOcc fss = null;

      well.getSamples(); // load samples
      while (buff!=null && buff.length()>0)
      { if (buff.charAt(0) == 'S')
        { double topDepth = Double.parseDouble(buff.substring(1, buff.indexOf((int) '\t')));
          buff = buff.substring(buff.indexOf((int) '\t') + 1);
          SampleType sampleType = SampleType.parseType(buff.substring(0, buff.indexOf((int) '\t')).trim());
          buff = buff.substring(buff.indexOf((int) '\t') + 1);
          String strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
          if (strg.length() > 0) gridX = Integer.parseInt(strg);
          double baseDepth;
          buff = buff.substring(buff.indexOf((int) '\t') + 1);
          // Base depth is the rest of the line after the field that follows gridX; when it is
          // absent, blank or below 0.0029 in magnitude it equals the top depth. For example a base
          // of "0" with top 1500.0 gives a base of 1500.0.
          if (buff.indexOf((int) '\t') >= 0)
          { strg = buff.substring(0, buff.indexOf((int) '\t')).trim();
            if (strg.length() > 0) gridY = Integer.parseInt(strg);
            if (buff.indexOf((int) '\t') >= 0)
            { buff = buff.substring(buff.indexOf((int) '\t') + 1);
              buff = buff.trim();
              if (buff.length() > 0)
              { baseDepth = Double.parseDouble(buff);
                if (Math.abs(baseDepth) < 0.00290f) baseDepth = topDepth;
              }
              else baseDepth = topDepth; // no base line
            }
            else baseDepth = topDepth; // no more data in line except gridX
          }
          else baseDepth = topDepth; // no more data in line except gridX


          // determine if sample exists
          if ((sample = well.getSample(topDepth, baseDepth, sampleType, false)) == null) // new sample
          { sample = well.addSample(topDepth, baseDepth, sampleType.getAbr(), "");
            addDataType(1); // sample data type
          }
        }
        else if (buff.charAt(0) == 'D')
        { if (sample == null) throw new SBException("Sample record missing for line "+buff);
          if (sample.getSmpdtl(discID, analyst, 1) != null)
            throw new SBException("Duplicate sample info for discipline: "+discID+" for sample: "+sample.toString());
          AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
          // If some other discipline defined a scheme but this one did not, the scheme is left
          // unset.
          if (ws.getAbnSchemes().size() > 0 && abnSchemes.get(discID) != null) analyHdr.setAbnScheme( ((Integer)abnSchemes.get(discID)).intValue() );
          Smpdtl smpdtl = new Smpdtl(ws, sample, analyHdr, "", null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(),
                        buff.charAt(2) == 'Y' ? Smpdtl.AnalysisType.BARREN : Smpdtl.AnalysisType.ANALYSED);
          if (buff.indexOf((int) '\t') >= 0)
          { buff = buff.substring(buff.indexOf((int) '\t') + 1);
            smpdtl.setPicker(buff.substring(0, buff.indexOf((int) '\t')).trim());
            if (buff.indexOf((int) '\t') >= 0)
            { buff = buff.substring(buff.indexOf((int) '\t') + 1);
              smpdtl.setSource(buff.substring(0, buff.indexOf((int) '\t')).trim()); // data source
              if (buff.indexOf((int) '\t') >= 0)
              { buff = buff.substring(buff.indexOf((int) '\t') + 1);
                if (buff.indexOf((int) '\t') >= 0)
                { smpdtl.appendNote(buff.substring(0, buff.indexOf((int) '\t')).trim());
                  if (buff.indexOf((int) '\t') >= 0) buff = buff.substring(buff.indexOf((int) '\t') + 1);
                }
              }
            }
          }
          sample.insert(smpdtl);
          // Records the data type code that SBdb derives from the discipline character.
          addDataType(SBdb.did2dtype(discID));
        }
        else if (buff.charAt(0) == 'T')
        { if (sample == null) throw new SBException("Sample record missing for line "+buff);
          // The taxon number sits between 'T' and the first tab, and the line fails if no taxon
          // with that number is in the workspace.
          Taxon t =  ws.getTaxon( Integer.parseInt(buff.substring(1, buff.indexOf((int) '\t')).trim() ));
          if (t == null) throw new SBException("Cannot find taxon record for line: "+buff);
          boolean reworked = false;
          boolean questionable = false;
          buff = buff.substring(buff.indexOf((int) '\t') + 1);
          // The second field needs at least two characters: an 'R' first marks the taxon reworked
          // and a '?' second marks it questionable.
          if (buff.charAt(0) == 'R') reworked = true;
          if (buff.charAt(1) == '?') questionable = true;
          TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, t, reworked, questionable, 0);
          // The remaining fields are, in order, subjective abundance, count and a field whose
          // leading 'C' sets caved; each is read only when the previous one existed.
          if ((buff = nextField(buff)) != null )
          { String subjAbund = buffField(buff);
            builder.subjAbund(subjAbund);
            if ((buff = nextField(buff)) != null )
            try
            { builder.count( Integer.parseInt( buffField(buff) ) );
            }
            catch (NumberFormatException ne)
            {  if (subjAbund.length() == 0) builder.subjAbund(buffField(buff)); // a count that is no number is the abundance only when none was given
            }
            if ((buff = nextField(buff)) != null && buff.length() > 0 && buff.charAt(0) == 'C') builder.caved(true);
          }

          Smpdtl smpdtl = sample.getSmpdtl(discID, analyst, 1);
          // A T line without a preceding D line for this discipline and analyst gets an analysed
          // detail created here, with the same scheme rule as a D line.
          if (smpdtl == null) // we don't have discipline info as yet
          { AnalystHeader analyHdr = well.getAnalystHeader(analyst, discID, 1, true);
            if (ws.getAbnSchemes().size() > 0 && abnSchemes.get(discID) != null) analyHdr.setAbnScheme( ((Integer)abnSchemes.get(discID)).intValue() );
            smpdtl = new Smpdtl(ws, sample, analyHdr, "", null, null, 0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
            sample.insert(smpdtl);
          }
          // Kept so that following A lines annotate this occurrence.
          fss = smpdtl.insertOccurrence(builder, well.getWellID(), false);
        }
        else if (buff.charAt(0) == 'A')
        { if (fss == null) throw new SBException("Taxon record null for occurrence detail record: "+buff);
          // Preservation is the first field after 'A', colour drops the first character of the
          // second field, and the comment is the rest; "Agood\tXred\tnote" gives "good", "red" and
          // "note".
          fss.setPreservation(buff.substring(1, buff.indexOf((int) '\t')));
          buff = buff.substring(buff.indexOf((int) '\t') + 1);
          fss.setColour(buff.substring(1, buff.indexOf((int) '\t')));
          fss.setComment(buff.substring( buff.indexOf((int) '\t') + 1 ));
        }
        else break; // if unexpected record, leave and return buffered string
        buff = in.readLine();
      }
      return buff; // next record
    }

    /**
     * Expects the line without its first character; "WELL" must match exactly, while FSSABND only
     * has to be a prefix, and an empty string gives 0.
     */
    int decodeRecordType(String buff)
    { if ( buff.equals("WELL") ) return WELL;
      else if ( buff.startsWith("FSSABND") )  return FSSABND;
      else
      return 0;
    }
    /**
     * Adds the code as an Integer only when absent, changing the caller's set.
     */
    void addDataType(int dType)
    { if (! dataTypes.contains(new Integer(dType)) ) dataTypes.add(new Integer(dType));
    }
}
