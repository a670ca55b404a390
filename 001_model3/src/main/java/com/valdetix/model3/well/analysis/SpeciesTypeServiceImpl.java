package com.valdetix.model3.well.analysis;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Species types of a workspace, held in memory only.
 */
public class SpeciesTypeServiceImpl implements SpeciesTypeService {

    private final Map<Integer, String> specTypes = new HashMap<>();

    public SpeciesTypeServiceImpl() {
        // ID 0 is present from the start, so a new type never takes ID 0.
        specTypes.put(0, SpeciesTypeServiceDbImpl.specTypeDefault);
    }

    @Override
    public Optional<SpeciesType> getSpeciesType(int specTypeID) {
        String descr = specTypes.get(specTypeID);
        return descr == null ? Optional.empty() : Optional.of(new SpeciesType(specTypeID, descr));
    }

    @Override
    public Optional<SpeciesType> findSpeciesType(String specType) {
        if (StringUtils.isBlank(specType)) {
            return Optional.empty();
        }
        // The match ignores case. If two descriptions differ only in case, HashMap order decides
        // which is returned.
        return specTypes.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(specType))
                .map(e -> new SpeciesType(e.getKey(), e.getValue()))
                .findFirst();
    }

    /**
     * A new type gets the ID one above the highest in use.
     */
    @Override
    public SpeciesType getAddSpeciesType(String specType) {
        Optional<SpeciesType> found = findSpeciesType(specType);
        if (found.isPresent()) {
            return found.get();
        }
        // Example: with IDs 0, 3 and 7 in use, the new ID is 8. Gaps are never reused.
        int typeID = specTypes.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        specTypes.put(typeID, specType);
        // Listeners run after the put, so they already see the new type.
        getListeners().forEach(Listener::speciesTypesUpdated);
        return new SpeciesType(typeID, specType);
    }

    /**
     * Keeps the type's ID, so a type copied from the database has the same ID in the workspace.
     */
    @Override
    public void addSpeciesType(SpeciesType speciesType) {
        // This replaces any description already held under that ID, including ID 0.
        specTypes.put(speciesType.specTypeID(), speciesType.description());
        getListeners().forEach(Listener::speciesTypesUpdated);
    }
}
