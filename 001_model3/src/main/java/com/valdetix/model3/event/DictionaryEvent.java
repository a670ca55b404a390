package com.valdetix.model3.event;

import com.valdetix.model3.Discipline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An entry of the event dictionary: name, abbreviation, description, discipline, whether it
 * generates tops/bases, and for each event type whether it is permitted and its own well and
 * scheme prefixes. A null prefix means none is set (the default of the type applies); an empty
 * prefix means no prefix is shown.
 */
public class DictionaryEvent {

    private final int evID;
    /**
     * name is never null; setName turns null into "".
     */
    private String name = "";
    private String abr;
    private String description;
    private Discipline discipline;
    private boolean generate;
    /**
     * These arrays are indexed by EventType.ordinal(). Reordering or adding types shifts the
     * indices of every stored value.
     */
    private final boolean[] permitted = new boolean[EventType.values().length];
    private final String[] wellPrefix = new String[EventType.values().length];
    private final String[] schemePrefix = new String[EventType.values().length];

    public DictionaryEvent() {
        this(0);
    }

    public DictionaryEvent(int evID) {
        this.evID = evID;
        // a new event is paired (top and base), as in the old ev_type 'R'
        permitted[EventType.TOP.ordinal()] = permitted[EventType.BASE.ordinal()] = true;
    }

    public static DictionaryEvent copyOf(DictionaryEvent other) {
        // copyFrom leaves the ID alone, so the ID is given to the constructor instead.
        DictionaryEvent copy = new DictionaryEvent(other.evID);
        copy.copyFrom(other);
        return copy;
    }

    /**
     * Copies every field except the ID.
     */
    public void copyFrom(DictionaryEvent other) {
        name = other.name;
        abr = other.abr;
        description = other.description;
        discipline = other.discipline;
        generate = other.generate;
        // The arrays have the same length because all are sized from EventType.values().
        System.arraycopy(other.permitted, 0, permitted, 0, permitted.length);
        System.arraycopy(other.wellPrefix, 0, wellPrefix, 0, wellPrefix.length);
        System.arraycopy(other.schemePrefix, 0, schemePrefix, 0, schemePrefix.length);
    }

    public int getEvID() {
        return evID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public Optional<String> getAbr() {
        return Optional.ofNullable(abr);
    }

    public void setAbr(String abr) {
        this.abr = abr;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Discipline getDiscipline() {
        return discipline;
    }

    public void setDisc(Discipline discipline) {
        this.discipline = discipline;
    }

    public boolean isGenerate() {
        return generate;
    }

    public void setGenerate(boolean generate) {
        this.generate = generate;
    }

    public boolean isPermitted(EventType type) {
        return permitted[type.ordinal()];
    }

    public void setUpType(EventType type, boolean permitted, String wellPrefix, String schemePrefix) {
        this.permitted[type.ordinal()] = permitted;
        this.wellPrefix[type.ordinal()] = wellPrefix;
        this.schemePrefix[type.ordinal()] = schemePrefix;
    }

    /**
     * @param useDefault if true and the event has no prefix of its own, the default prefix of the
     *                   type is given
     * @return the prefix of the type in the context
     */
    public Optional<String> getPrefix(EventType type, EventContext context, boolean useDefault) {
        // Any context other than WELL, null included, reads the scheme prefix.
        String prefix = context == EventContext.WELL ? wellPrefix[type.ordinal()] : schemePrefix[type.ordinal()];
        // Only null falls back to the default prefix. An own prefix of "" is kept, which
        // suppresses the prefix.
        if (prefix == null && useDefault) {
            prefix = type.toString(context);
        }
        return Optional.ofNullable(prefix);
    }

    /**
     * @return the prefixes (own or default) of the permitted types in the context, joined by
     * "/"; empty prefixes are left out, so the result may be empty but never null
     */
    public String getPrefix(EventContext context) {
        List<String> prefixes = new ArrayList<>();
        for (EventType type : EventType.values()) {
            if (isPermitted(type)) {
                String prefix = getPrefix(type, context, true).orElse("");
                // Repeats are left out. With TOP's own prefix "FO" and BASE on its default "Base",
                // the result is "FO/Base"; if both have "X", it is just "X".
                if (!prefix.isEmpty() && !prefixes.contains(prefix)) {
                    prefixes.add(prefix);
                }
            }
        }
        return String.join("/", prefixes);
    }

    /**
     * Same name (ignoring case), discipline, generate flag and types with their prefixes.
     */
    public boolean isFunctionallyEquivalentTo(DictionaryEvent other) {
        return isFunctionallyEquivalentTo(other, false);
    }

    /**
     * @param asymmetricTypes if true, the types permitted by <code>other</code> need only be
     *                        permitted here, with the same prefixes; this event may permit more
     */
    public boolean isFunctionallyEquivalentTo(DictionaryEvent other, boolean asymmetricTypes) {
        // Both names are non-null, since setName never stores null.
        if (!name.trim().equalsIgnoreCase(other.name.trim())) {
            return false;
        }
        // A null discipline on either side matches any discipline.
        if (discipline != null && other.discipline != null && discipline != other.discipline) {
            return false;
        }
        if (generate != other.generate) {
            return false;
        }
        for (EventType type : EventType.values()) {
            int i = type.ordinal();
            // Types permitted by neither event are skipped. In asymmetric mode, every type not
            // permitted by other is skipped, so this event may permit extra types.
            if (!other.permitted[i] && (asymmetricTypes || !permitted[i])) {
                continue;
            }
            // A type permitted on only one side fails, and so does any difference in the well or
            // scheme prefix.
            if (permitted[i] != other.permitted[i]
                    || !Objects.equals(wellPrefix[i], other.wellPrefix[i])
                    || !Objects.equals(schemePrefix[i], other.schemePrefix[i])) {
                return false;
            }
        }
        return true;
    }

    private String getNameString(boolean abr, boolean useName) {
        if (abr && this.abr != null) {
            return useName ? name + " " + this.abr : this.abr;
        }
        return name;
    }

    /**
     * A null or empty prefix gives s with no leading space.
     */
    private static String prefixed(String prefix, String s) {
        return prefix == null || prefix.isEmpty() ? s : prefix + " " + s;
    }

    /**
     * @param usePrefix precede the name with the prefix of the context
     * @param abr       use the abbreviation if there is one
     * @param useName   with an abbreviation, give the name followed by the abbreviation
     */
    public String toString(boolean usePrefix, EventContext context, boolean abr, boolean useName) {
        String s = getNameString(abr, useName);
        // The context prefix may join several types, as in "Top/Base Name".
        return usePrefix ? prefixed(getPrefix(context), s) : s;
    }

    /**
     * @return the name preceded by the prefix (own or default) of the type in the context
     */
    public String toString(EventType type, EventContext context, boolean abr, boolean useNameWithAbr) {
        // With an abbreviation and useNameWithAbr true this gives, for example, "Top Name ABR".
        return prefixed(getPrefix(type, context, true).orElse(""), getNameString(abr, useNameWithAbr));
    }

    @Override
    public String toString() {
        return name;
    }
}
