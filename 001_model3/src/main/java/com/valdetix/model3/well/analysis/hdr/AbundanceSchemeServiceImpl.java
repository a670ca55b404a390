package com.valdetix.model3.well.analysis.hdr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Abundance schemes of a workspace, held in memory, with the link from each workspace scheme to
 * the database scheme it was copied from.
 */
public class AbundanceSchemeServiceImpl implements AbundanceSchemeService {

    /**
     * Keyed by each scheme's own ID. The map has no order, so getAllAbundanceSchemes sorts a copy.
     */
    private final Map<Integer, AbundanceScheme> schemes = new HashMap<>();
    /**
     * Workspace scheme ID to the database scheme it is linked to.
     */
    private final Map<Integer, AbundanceScheme> links = new HashMap<>();

    public AbundanceSchemeServiceImpl() {
    }

    @Override
    public List<AbundanceScheme> getAllAbundanceSchemes() {
        List<AbundanceScheme> list = new ArrayList<>(schemes.values());
        Collections.sort(list);
        // A new list on every call; changing it does not touch the stored schemes.
        return list;
    }

    /**
     * Stores the scheme under its own ID (the caller chooses it), replacing any scheme with that ID.
     */
    @Override
    public AbundanceScheme addAbundanceScheme(AbundanceScheme scheme) {
        // Links are left as they are, so a replacing scheme with the same ID inherits the old
        // scheme's link.
        schemes.put(scheme.getAbnSchID(), scheme);
        return scheme;
    }

    @Override
    public Optional<AbundanceScheme> findAbundanceScheme(int abnSchID) {
        return Optional.ofNullable(schemes.get(abnSchID));
    }

    @Override
    public int getAbundanceSchemeCount() {
        return schemes.size();
    }

    @Override
    public void deleteAbundanceScheme(int abnSchID) {
        schemes.remove(abnSchID);
        // The link goes with the scheme, so a later scheme that reuses the ID starts unlinked.
        links.remove(abnSchID);
    }

    public void setLink(int wsAbnSchID, AbundanceScheme dbScheme) {
        // Replaces any earlier link; the ID is not checked against the stored schemes.
        links.put(wsAbnSchID, dbScheme);
    }

    /**
     * @return the database scheme linked to this workspace scheme, or null when unlinked.
     */
    public AbundanceScheme getLinkObject(int wsAbnSchID) {
        return links.get(wsAbnSchID);
    }

    /**
     * @return the ID of the database scheme linked to this workspace scheme, or null when unlinked.
     */
    public Integer getLink(int wsAbnSchID) {
        AbundanceScheme link = links.get(wsAbnSchID);
        return link == null ? null : link.getAbnSchID();
    }
}
