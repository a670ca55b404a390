/*
 * Serves taxon image sets from the database and a file folder. Type and plain sets come from
 * TXIMAGE, occurrence images from TAXONOCC rows joined to loaded well, sample and analyst detail
 * objects, slide images from SPECIMEN_IMAGE joined to SPECIMEN, and unreferenced images from files
 * in the configured image folder named after the taxon. An in-memory map caches per-taxon type
 * image counts: hasTypeImage fills it, and setTaxonImageSetType and deleteTaxonImageSet adjust it.
 * Writes commit through the shared SBdb and roll back on SQLException, and every change ends by
 * notifying listeners with the taxon ID.
 */
package com.valdetix.model3.image;

import com.valdetix.model3.taxon.Taxon;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;
import model3.WellHeader;
import model3.exception.SuppressedSQLException;

import util.SB;
import util.SBException;
import util.listener.WeakListenerList;

public class TaxonImageServiceDbImpl implements TaxonImageService {
    private static final Logger LOGGER = Logger.getLogger(TaxonImageServiceDbImpl.class.getName());

    /**
     * Supplies the connection, table names, query adjustment through modQuery, commits, wells and
     * the taxon service that every method here relies on.
     */
    private final SBdb sbdb;

    /* Used to store info about whether taxon has a type image (stored in table txImage).
     * 0 = no type image,  otherwise number of type images.
     * Won't get changes made with other SBdb instances during session. */
    private final HashMap<Integer, Integer> hasTypeImage = new HashMap<>();

    public TaxonImageServiceDbImpl(SBdb sbdb) {
        this.sbdb = sbdb;
    }

    @Override
    public boolean hasTypeImage(int specID) {
        // A cached entry answers without touching the database; a cached 0 means an earlier check
        // found neither a type row nor matching folder files.
        if (hasTypeImage.containsKey(specID)) {
            return hasTypeImage.get(specID) > 0;
        }
        String sql = "SELECT count(image_set_id) AS nset FROM " + sbdb.DBTableName("tximage") +
                " WHERE spec_id=" + specID + " AND image_set_id > 0 and type='Y'";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nSet = 0;
            // The count query yields one row, so the loop just keeps its value; nSet stays 0 if no
            // row comes back.
            while (rs.next())
                nSet = rs.getInt("nset");
            if (nSet > 0) {
                hasTypeImage.put(specID, nSet);
                return true;
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        // With no type row, files in the image folder named after the taxon also count as a type
        // image, and since the taxon was not cached the merge records 1.
        TaxonImageSet unreferencedImageSet = getUnreferencedImageSet(specID);
        if (unreferencedImageSet != null) {
            hasTypeImage.merge(specID, 1, Integer::sum);
            return true;
        }
        // Caching 0 lets later calls skip both the query and the folder scan until
        // setTaxonImageSetType or deleteTaxonImageSet changes the entry.
        hasTypeImage.put(specID, 0);
        return false;
    }

    @Override
    public int getTypeImageSetID(int specID) {
        String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TXIMAGE") +
                " WHERE spec_id=" + specID + " AND type='Y'";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Returns the first positive image_set_id among the taxon's type rows, skipping 0 or
            // negative IDs; 0 is returned when none is found.
            while (rs.next()) {
                int imageSetID = rs.getInt("image_set_id");
                if (imageSetID > 0)
                    return imageSetID;
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return 0;
    }

    @Override
    public List<TaxonImageSet> getImages(int specID) {
        // The list is built in order: TXIMAGE rows with 'Y' first (type DESC), then occurrence
        // images replacing any TXIMAGE entry with the same set ID, then the unreferenced folder
        // set, then the slide store set.
        LinkedList<TaxonImageSet> list = new LinkedList<>();

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT image_set_id, type FROM " + sbdb.DBTableName("TXIMAGE") +
                    " WHERE spec_id=" + specID + " ORDER BY type DESC";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int imageSetID = rs.getInt("image_set_id");
                boolean isType = SB.getDBChar(rs, "type") == 'Y';
                TaxonImageSet item = new TaxonImageSet(imageSetID, specID, isType);
                list.add(item);
            }

            // create ImageSet objects for occurrence images
            sql = "SELECT well_id,samp_id,analy_id,image_set_id FROM " + sbdb.DBTableName("TAXONOCC") +
                    " WHERE spec_id=" + specID + " AND image_set_id IS NOT NULL";
            // Executing again on the same statement closes the first result set, which is fully
            // read by this point.
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                int sampID = rs.getInt("samp_id");
                int analyID = rs.getInt("analy_id");
                int imageSetID = rs.getInt("image_set_id");

                boolean isType = false;
                // A row whose well, sample or analyst detail cannot be loaded is skipped, so one
                // bad occurrence does not stop the rest of the list.
                try {
                    Well well = sbdb.getWell(wellID);
                    Sample sample;
                    // Uses the well's already loaded samples when present, otherwise loads just
                    // this one sample.
                    if (well.hasSamplesLoaded())
                        sample = well.getSample(sampID);
                    else
                        sample = Sample.load(sbdb, wellID, sampID, well.getSectionType(), null);
                    Smpdtl smpdtl = sample.getSmpdtl(analyID);
                    // An analyst detail missing from the sample is built from the well's analyst
                    // header so the occurrence image still gets one.
                    if (smpdtl == null) {
                        smpdtl = new Smpdtl(sbdb, wellID, sample, well.getAnalystHeader(analyID, true));
                    }

                    // A TXIMAGE entry with the same set ID is removed and its type flag carried
                    // over, so the set appears once, as an OccurrenceImage; the break right after
                    // remove stops iteration over the changed list.
                    for (TaxonImageSet twi : list) {
                        if (twi.getImageSetID() != imageSetID) continue;
                        if (twi.isType()) isType = true;
                        list.remove(twi);
                        break;
                    }
                    list.add(new OccurrenceImage(imageSetID, specID, well, sample, smpdtl, isType));
                } catch (SBException sbe) {
                    LOGGER.log(Level.FINE, "Error getting taxon image: ", sbe);
                } catch (WellHeader.MissingWellException ignored) {
                    ;
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }

        // Unreferenced and slide images are each added as at most one set covering all their
        // images.
        TaxonImageSet unreferencedImages = getUnreferencedImageSet(specID);
        if (unreferencedImages != null)
            list.add(unreferencedImages);

        // slide images
        TaxonImageSet slideStoreImageSet = null;
        try {
            slideStoreImageSet = getSlideStoreImageSet(specID);
            if (slideStoreImageSet != null) {
                list.add(slideStoreImageSet);
            }
            return list;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }


    @Override
    public TaxonImageSet getTaxonImageSet(int imageSetID) {

        //todo Need to deal with unreferenced images and slide images
        TaxonImageSet taxonImageSet = null;
        // The TXIMAGE row, if any, is built first; an occurrence row for the same set ID then
        // replaces it. With neither kind of row, null is returned.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT spec_id,type FROM " + sbdb.DBTableName("TXIMAGE") +
                    " WHERE image_set_id=" + imageSetID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                boolean isType = SB.getDBChar(rs, "type") == 'Y';
                taxonImageSet = new TaxonImageSet(imageSetID, specID, isType);
            }

            // check for occurrence image
            sql = "SELECT well_id,samp_id,analy_id,spec_id FROM " + sbdb.DBTableName("TAXONOCC") +
                    " WHERE image_set_id=" + imageSetID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
                int wellID = rs2.getInt("well_id");
                int sampID = rs2.getInt("samp_id");
                int analyID = rs2.getInt("analy_id");
                int specID = rs2.getInt("spec_id");

                boolean isType = false;
                try {
                    Well well = sbdb.getWell(wellID);
                    Sample sample;
                    if (well.hasSamplesLoaded())
                        sample = well.getSample(sampID);
                    else
                        sample = Sample.load(sbdb, wellID, sampID, well.getSectionType(), null);
                    Smpdtl smpdtl = sample.getSmpdtl(analyID);
                    if (smpdtl == null) {
                        smpdtl = new Smpdtl(sbdb, wellID, sample, well.getAnalystHeader(analyID, true));
                    }
                    // Any set built before this row, from TXIMAGE or an earlier occurrence row,
                    // makes this occurrence image a type image.
                    if (taxonImageSet != null) isType = true;
                    taxonImageSet = new OccurrenceImage(imageSetID, specID, well, sample, smpdtl, isType);
                } catch (SBException sbe) {
                    LOGGER.log(Level.FINE, "Error getting taxon image: ", sbe);
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return taxonImageSet;
    }

    /**
     * Gathers every specimen image of the taxon's specimens into one SlideStoreImageSet, created
     * on the first row, so a taxon with no rows yields null.
     */
    private TaxonImageSet getSlideStoreImageSet(int specID) throws SQLException {
        TaxonImageSet.SlideStoreImageSet imageSet = null;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT i.specimen_image_id, i.comments, s.specimen_id, s.slidecell_id FROM " +
                    sbdb.DBTableName("SPECIMEN_IMAGE") + " i LEFT JOIN " +
                    sbdb.DBTableName("SPECIMEN") +
                    " s ON i.specimen_id = s.specimen_id WHERE s.spec_id=" + specID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                if (imageSet == null) imageSet = new TaxonImageSet.SlideStoreImageSet(specID);
                int specimenImageID = rs.getInt("specimen_image_id");
                String caption = rs.getString("comments");
                int specimenID = rs.getInt("specimen_id");
                int slideCellID = rs.getInt("slidecell_id");
                imageSet.addSlideStoreImageRecord(new TaxonImageSet.SlideStoreImageSet.SlideStoreImageRecord(specimenImageID, caption, specimenID, slideCellID));
            }
        }
        return imageSet;
    }

    /**
     * Matches files whose full path, ignoring case, starts with folder + separator + the cleaned
     * taxon name + '_'. For a taxon rendered 'A/b' the prefix is 'A-b', so 'A-b_1.jpg' matches but
     * 'A-bc.jpg' does not. Returns null on a preference error, no folder setting, unknown taxon or
     * no match, but throws IllegalStateException when the folder itself is missing.
     */
    private TaxonImageSet getUnreferencedImageSet(int specID) {
        String imageFolder;
        try {
            imageFolder = sbdb.getImageFolder();
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Error getting preference for unreferenced images folder", ex);
            return null;
        }

        if (imageFolder == null) return null;

        Taxon taxon = sbdb.getTaxonService().findTaxon(specID).orElse(null);
        if (taxon == null) {
            LOGGER.log(Level.WARNING, "Can't get unreferenced images, no taxon found with ID " + specID);
            return null;
        }


        String imgPrefix = subsFileNameChars(taxon.toString(false, false));

        List<ImageRecord> imageRecords;
        File dir = new File(imageFolder);
        if (!dir.exists()) {
            throw new IllegalStateException("Specified image folder '" + dir.getPath() + "' does not exist.\nSet image storage option in Control Panel config menu.");
        }
        File[] files = dir.listFiles();

        imageRecords = new ArrayList<>();
        // The loop index becomes each record's image ID, so IDs follow position in the directory
        // listing; both path arguments are the same full file path.
        for (int i = 0; i < files.length; i++) {
            //Check to see if image path begins with name of taxon which suggests there is a possible match to the taxon.
            if (files[i].getPath().toLowerCase().startsWith((imageFolder + File.separator + imgPrefix + "_").toLowerCase())) {
                imageRecords.add(new ImageRecord(i, files[i].getPath(), files[i].getPath()));
            }

        }

        if (!imageRecords.isEmpty())
            return new TaxonImageSet.Unreferenced(specID, imageRecords);

        return null;
    }

    /**
     * Replaces each of the ten listed characters with '-', except the double quote, which becomes
     * a single quote; for example 'sp. "x"/y' becomes 'sp. 'x'-y'.
     */
    private static String subsFileNameChars(String name) {
        final char[] ILLEGAL_CHARACTERS = { '/', '`', '?', '*', '\\', '<', '>', '|', '"', ':' };
        String newName = "";
        for (char c : name.toCharArray()) {
            for (char ill : ILLEGAL_CHARACTERS)
                if (ill == c) {
                    c = ill == '"' ? '\'' : '-';
                    break;
                }
            newName = newName + c;
        }
        return newName;
    }

    /**
     * Brings the TXIMAGE row in line with the requested flag: inserts a 'Y' row when none exists,
     * otherwise updates its type. A row being cleared of type is deleted instead when the set is
     * also an occurrence image, because getImages rebuilds those from TAXONOCC. Afterwards it
     * commits, sets the object's flag, adjusts the cached count and notifies listeners.
     */
    public void setTaxonImageSetType(int specID, TaxonImageSet imageSet, boolean isType) {
        if (imageSet.getImageSetID() == 0)
            return; // an unreferenced image not yet added to DB
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TXIMAGE") +
                    " WHERE image_set_id=" + imageSet.getImageSetID();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Only whether a row exists matters; the result set is not read further.
            boolean exists = rs.next();
            boolean update = false;
            if (!exists && isType) {
                sql = "INSERT INTO " + sbdb.DBTableName("TXIMAGE") +
                        " (spec_id, image_set_id, type) VALUES (" + specID + "," + imageSet.getImageSetID() + ",'Y')";
                stmt.executeUpdate(sbdb.modQuery(sql));
            } else if (exists && isType) {
                update = true;
            } else if (!exists && !isType) {
                update = true;
            } else if (exists && !isType) {
                // check if image is from occurrence -- if so, remove from txImages
                sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") +
                        " WHERE image_set_id=" + imageSet.getImageSetID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    sql = "DELETE FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSet.getImageSetID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                } else {
                    update = true;
                }
            }
            if (update) {
                sql = "UPDATE " + sbdb.DBTableName("TXIMAGE") + " SET type='" + (isType ? "Y" : "N") +
                        "' WHERE spec_id=" + specID + " AND image_set_id=" + imageSet.getImageSetID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error setting type image", e, sbdb);
        }
        imageSet.setType(isType);
        // A cached count rises by one when setting and falls by one when clearing, never below 0,
        // so a cached 2 cleared gives 1; an uncached taxon gets an entry of 1 only when setting.
        if (hasTypeImage.containsKey(specID)) {
            int previousValue = hasTypeImage.get(specID);
            hasTypeImage.put(specID, isType ? previousValue + 1 : previousValue > 0 ? previousValue - 1 : 0);
        } else if (isType) {
            hasTypeImage.put(specID, 1);
        }
        notifyListeners(specID);
    }

    @Override
    public void addTaxonImageSet(int specID, TaxonImageSet taxonImageSet) {
        // Inserts one TXIMAGE row carrying the set's own type flag and commits; the type count
        // cache is not touched here.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "INSERT INTO " + sbdb.DBTableName("TXIMAGE") +
                    " (spec_id,image_set_id,type) VALUES (" + specID + "," + taxonImageSet.getImageSetID() + "," +
                    (taxonImageSet.isType() ? "'Y'" : "'N'") + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error storing taxon image row", e, sbdb);
        }
        notifyListeners(specID);
    }

    @Override
    public void deleteTaxonImageSet(int specID, TaxonImageSet imageSet) {
        //todo delete from db if taxonImageSet.isUnreferencedImages() when link from image to taxon in DB is developed
        //todo Handle deletion of slide store images
        hasTypeImage.computeIfPresent(specID, (mapKey, previousValue) -> imageSet.isType() ? previousValue - 1 : previousValue);
        notifyListeners(specID);
    }

    private WeakListenerList<TaxonImageListener> listenerList = new WeakListenerList<>();

    public void addListener(TaxonImageListener l) {
        listenerList.addListener(l);
    }

    public void removeListener(TaxonImageListener l) {
        listenerList.deleteListener(l);
    }

    @Override
    public void notifyListeners(int specID) {
        // Each registered listener gets the taxon ID; every write method here calls this after its
        // change.
        listenerList.stream().forEach(l -> l.imagesForTaxonUpdated(specID));
    }
}
