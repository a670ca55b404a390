/*
 * Reads a tab-separated text file into a workspace database, creating one workspace well per
 * usable line and setting its code, name, country and TD, with units 'M' and type WELL. After each
 * well is created, its interpretations are loaded and its status is updated against the shared
 * dataTypes set, which the caller owns and which is cleared when the workspace has no loaded
 * wells. A static routine reads a fixed-column taxon dictionary into the workspace's taxa, then
 * builds a one-sample well and records an occurrence of every workspace taxon on it.
 */
package model3;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import util.SBException;
import util.SBPermissionException;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.model3.well.SectionType;

public class GenericReader {
    List nonInserts = new LinkedList();
    int donorSampleID = 1;
    /**
     * The caller's set is held by reference, so additions made here and clearing in the
     * constructor are visible to the caller.
     */
    Set dataTypes;
    boolean hasDonorSampleTypes = false;

    /**
     * Fields are read in the order well name, well code, country, TD, and any further fields on a
     * line are ignored. The "SYS" analyst is registered through getAddUserID before any well is
     * added.
     */
    public GenericReader(SBdb ws, String fileName, Set dataTypes) throws SBException, SQLException, IOException {
        String analyst = "SYS";
        char units = 'M';

        this.dataTypes = dataTypes;
        ws.getAddUserID(analyst);

        if (ws.getnLoadedWells() == 0)
            dataTypes.clear();

        BufferedReader in = new BufferedReader(new FileReader(fileName));
        String buff = in.readLine();

        while (buff != null) {

            StringTokenizer tok = new StringTokenizer(buff, "\t", false);

            // Lines with fewer than four tab-separated fields are skipped silently. Lines whose TD
            // is not numeric, such as a header row, are skipped as well.
            if (!tok.hasMoreTokens()) {
                buff = in.readLine();
                continue;
            }

            System.out.println("buff: " + buff);

            String wellName = tok.nextToken();

            if (!tok.hasMoreTokens()) {
                buff = in.readLine();
                continue;
            }

            String wellCode = tok.nextToken();

            if (!tok.hasMoreTokens()) {
                buff = in.readLine();
                continue;
            }

            String country = tok.nextToken();

            if (!tok.hasMoreTokens()) {
                buff = in.readLine();
                continue;
            }

            String tdString = tok.nextToken();
            double td;
            try {
                td = Double.parseDouble(tdString);
            } catch (NumberFormatException e) {
                buff = in.readLine();
                continue;
            }

            // Each accepted line adds a new workspace well, and its header is filled before
            // loadInterps and updateStatus run on it.
            WsWell well = ws.addWellToWorkspace(0, null);
            well.getHeader().setWellCode(wellCode);
            well.getHeader().setWellName(wellName);
            well.getHeader().setWellUnits(units);
            well.getHeader().setType(SectionType.WELL);
            well.getHeader().setCountry(country);
            well.getHeader().setTD(td);

            well.loadInterps();
            well.updateStatus(dataTypes);

            // Loop to next line
            buff = in.readLine();
        }
    }

    void addDataType(int dType) {
        // The contains check keeps each code in the set once.
        if (!dataTypes.contains(Integer.valueOf(dType)))
            dataTypes.add(Integer.valueOf(dType));
    }

    public static void ReadBugWareDictionary(SBdb ws, SBdb db) throws FileNotFoundException, IOException,
                                                                      SQLException, SBException,
                                                                      SampleInsertException, SBPermissionException
    {
        BufferedReader in = new BufferedReader(
            new FileReader("D:\\sbugs\\Clients\\Data\\ExampleClient\\Micro\\FORAM ALL.mas"));

        String buff;
        int specID = 0;
        int dictID = 0;

        HashMap<Taxon, Integer> numericCodes = new HashMap<>();

        while ((buff = in.readLine()) != null) {

            dictID++;

            if (buff.length() < 32)
                continue;

            String taxon = buff.substring(0, 32).trim();

            // An empty name or a lone "x" in the name columns is skipped after dictID has already
            // counted the line.
            if (taxon.length() <= 0 || taxon.equalsIgnoreCase("x"))
                continue;

            specID++;

            Taxon t = ws.getTaxon(taxon, specID, false);

            if (t == null)
                System.out.println("Can't parse: " + buff);
            else if (buff.length() > 32) {
                // A line between 33 and 43 characters long takes the alpha code from
                // column 32 to its end.
                String taxonCode = buff.substring(32, Math.min(44, buff.length())).trim();
                t.setAlphaCode(taxonCode);
            }

            numericCodes.put(t, dictID);
        }

        HashSet<String> occRejects = new HashSet<>();
        WsWell well = null;

        // The holding well "BW" gets one sample at depth 1, type CU, with a single detail of type
        // BARREN under an "ANON" analyst header, and every occurrence below is attached to that
        // detail.
        well = ws.addWellToWorkspace(0, "BW");
        well.getHeader().setWellCode("BW");
        well.getHeader().setWellName("BW");
        well.getHeader().setWellUnits('M');
        well.getHeader().setType(SectionType.WELL);
        well.getHeader().setCountry("USA");
        well.getSamples();

        AnalystHeader hdr = well.getAnalystHeader("ANON", 'M', 1, true);

        Sample sample = well.addSample(1d, SampleType.CU, "");

        Smpdtl smpdtl = new Smpdtl(
            ws, sample, hdr, null, null, null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(), Smpdtl.AnalysisType.BARREN);

        sample.addDtl(smpdtl);

        // Every workspace taxon gets an occurrence parsed from "1", with parse rejects collected
        // in occRejects. The printed code is null for a taxon not in numericCodes.
        for (Taxon taxon : ws.getTaxa())
        {
            TaxonOcc.Builder builder = TaxonOcc.Builder.parseOcc(ws, taxon, "1", occRejects);

            smpdtl.insertOccurrence(builder, well.getWellID(), false);

            System.out.println("Code for taxon: " + taxon + "\t\t" + numericCodes.get(taxon));
        }

        in.close();
    }
}
