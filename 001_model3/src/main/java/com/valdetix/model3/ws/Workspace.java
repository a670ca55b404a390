/*
 * Holds a workspace in service objects created with the instance and overrides the database
 * model's service getters to return them. A single TaxonServiceImpl answers as category, genus and
 * taxon service, so categories, genera and taxa share one store. writeXML exports only a header,
 * the taxon list and the synonymy.
 */
package com.valdetix.model3.ws;

import com.valdetix.model3.image.ImageRecordService;
import com.valdetix.model3.image.ImageRecordServiceImpl;
import com.valdetix.model3.image.TaxonImageService;
import com.valdetix.model3.image.TaxonImageServiceImpl;
import com.valdetix.model3.taxon.CategoryService;
import com.valdetix.model3.taxon.GenusService;
import com.valdetix.model3.taxon.SynonymScheme;
import com.valdetix.model3.taxon.SynonymService;
import com.valdetix.model3.taxon.SynonymServiceImpl;
import com.valdetix.model3.taxon.TaxonService;
import com.valdetix.model3.taxon.TaxonServiceImpl;
import com.valdetix.model3.user.UserService;
import com.valdetix.model3.user.UserServiceImpl;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeService;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeServiceImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import model3.SBdb;

import util.SBException;

public class Workspace extends SBdb {

    private UserService userService = new UserServiceImpl();
    private TaxonServiceImpl taxonService = new TaxonServiceImpl();

    private SynonymServiceImpl synonymService = new SynonymServiceImpl();
    /**
     * Schemes keyed by scheme ID; addSynonymScheme also gives the synonym service the scheme name.
     */
    private HashMap<Integer, SynonymScheme> synonymSchemes = new HashMap<>();

    private ImageRecordService imageRecordService = new ImageRecordServiceImpl();
    private TaxonImageService taxonImageService = new TaxonImageServiceImpl();
    private AbundanceSchemeService abundanceSchemeService = new AbundanceSchemeServiceImpl();

    @Override
    public UserService getUserService() {
        return userService;
    }

    /**
     * Returns the same object as getTaxonService and getGenusService.
     */
    @Override
    public CategoryService getCategoryService() {
        return taxonService;
    }

    @Override
    public GenusService getGenusService() {
        return taxonService;
    }

    @Override
    public TaxonService getTaxonService() {
        return taxonService;
    }

    @Override
    public SynonymService getSynonymService() {
        return synonymService;
    }

    /**
     * A scheme whose ID is already present replaces the earlier scheme and its name.
     */
    public void addSynonymScheme(SynonymScheme scheme) {
        synonymSchemes.put(scheme.getSchID(), scheme);
        synonymService.setSchemeName(scheme.getSchID(), scheme.getName());
    }

    @Override
    public AbundanceSchemeService getAbundanceSchemeService() {
        return abundanceSchemeService;
    }

    @Override
    public ImageRecordService getImageRecordService() {
        return imageRecordService;
    }

    @Override
    public TaxonImageService getTaxonImageService() {
        return taxonImageService;
    }

    @Override
    public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean closeFile,
            boolean includeTaxonReferences) throws IOException, SQLException, SBException {
        
        // write files and output xml record to out
        Logger.getLogger(Workspace.class.getName()).info("Exporting using domain workspace");


        // The licence customer comes from the db argument, not from this workspace.
        XmlWriter.writeXMLHeader(out, db.getLicenceCustomer());

        // The taxon list is skipped when there are no taxa, but the synonymy section is always
        // written.
        if (taxonService.getTaxonCount() > 0) {
            XmlWriter.writeTaxonList(out, 1, taxonService.getAllTaxa(), Collections.emptyList(), taxonImageService, imageRecordService, getImageLoader(), files);

        }

        XmlWriter.writeSynonymy(out, 1, synonymService, taxonService);

        // Without closeFile the root element stays open and the writer is neither flushed nor
        // closed, so the caller can append more and must close it.
        if (closeFile) {
            out.write("</StrataBugs>\n");
            out.flush();
            out.close();
        }
    }
}
