package com.valdetix.model3.well.analysis;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import util.listener.WeakListenerList;

/**
 * Access to the species sub-types (form, growth stage...) of occurrences. ID 0 is the default
 * "no sub-type".
 */
public interface SpeciesTypeService {

    /**
     * Called after a type is added or replaced.
     */
    interface Listener {
        void speciesTypesUpdated();
    }

    /**
     * Finds the type with this description (ignoring case) or creates it with a new ID.
     */
    SpeciesType getAddSpeciesType(String specType);

    Optional<SpeciesType> getSpeciesType(int specTypeID);

    Optional<SpeciesType> findSpeciesType(String specType);

    /**
     * Adds a type under its own ID (used to copy types between models).
     */
    void addSpeciesType(SpeciesType speciesType);

    /**
     * Finds or creates the type for the form and growth codes of legacy (v1.8) files, with an extra
     * sub-type appended after a "/". Form 'C' with growth 'A' and no sub-type is the default type
     * (ID 0). Example: 'E','J',"Pyritised" gives "Entire/Juvenile/Pyritised".
     */
    default SpeciesType getAddLegacySpeciesType(char form, char growth, String speciesType) {
        String type = legacySpeciesTypeString(form, growth);
        if (speciesType != null && !speciesType.isBlank()) {
            // The slash is added only when form or growth text comes first. Example:
            // 'X','J',"Pyritised" gives "Juvenile/Pyritised".
            if (!type.isEmpty()) type += "/";
            type += speciesType;
        }
        if (type.isEmpty()) {
            // When no type 0 exists, a detached SpeciesType(0, "") is returned and nothing is
            // added.
            return getSpeciesType(0).orElse(new SpeciesType(0, ""));
        }
        return getAddSpeciesType(type);
    }

    /**
     * Form B/C/E/F = Broken/Component/Entire/Fragment and growth A/J = Adult/Juvenile, joined by
     * "/"; form 'C' with growth 'A' gives "" and unknown codes add nothing.
     */
    static String legacySpeciesTypeString(char form, char growth) {
        // Only this exact pair is the default. 'C' with 'J' gives "Component/Juvenile".
        if (form == 'C' && growth == 'A') return "";
        String s = switch (form) {
            case 'B' -> "Broken";
            case 'C' -> "Component";
            case 'E' -> "Entire";
            case 'F' -> "Fragment";
            default -> "";
        };
        String g = switch (growth) {
            case 'A' -> "Adult";
            case 'J' -> "Juvenile";
            default -> "";
        };
        // Example: 'X','A' gives "Adult", and 'B','X' gives "Broken".
        if (!g.isEmpty()) s = s.isEmpty() ? g : s + "/" + g;
        return s;
    }

    default void addListener(Listener l) {
        // Each service gets its own list, created on first use.
        SpeciesTypeListeners.of(this).addListener(l);
    }

    default void deleteListener(Listener l) {
        SpeciesTypeListeners.of(this).deleteListener(l);
    }

    /**
     * The live listeners of this service.
     */
    default Collection<Listener> getListeners() {
        return SpeciesTypeListeners.of(this).getListeners();
    }
}

/**
 * Listener lists of the services, held weakly by service.
 */
final class SpeciesTypeListeners {
    /**
     * The services are held weakly, so a list goes away once its service is unreachable.
     * WeakHashMap is not thread-safe, hence the synchronized of().
     */
    private static final Map<SpeciesTypeService, WeakListenerList<SpeciesTypeService.Listener>> LISTENERS = new WeakHashMap<>();

    private SpeciesTypeListeners() {
    }

    static synchronized WeakListenerList<SpeciesTypeService.Listener> of(SpeciesTypeService service) {
        return LISTENERS.computeIfAbsent(service, s -> new WeakListenerList<>());
    }
}
