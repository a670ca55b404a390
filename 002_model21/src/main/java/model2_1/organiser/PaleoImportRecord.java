package model2_1.organiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One line of a paleo import; at least one of top and base depth is set, and label, well name and
 * well code are never null.
 */
public class PaleoImportRecord {

    private final Double topDepth;
    private final Double baseDepth;
    private final String paleoLabel;
    private final String wellName;
    private final String wellCode;

    public PaleoImportRecord(Double topDepth, Double baseDepth, String paleoLabel, String wellName, String wellCode) {
        // One depth may be null, which getDepth covers by falling back to the other.
        if ((topDepth == null) && (baseDepth == null)) {
            throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null for both top and base depth.");
        }
        if (paleoLabel == null) {
            throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null for paleoLabel.");
        }
        if (wellCode == null) {
            throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null value for wellCode parameter.");
        }
        if (wellName == null) {
            throw new IllegalArgumentException("Can't contruct a PaleoImportRecord with null value for wellName parameter.");
        }
        this.wellName = wellName;
        this.wellCode = wellCode;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
        this.paleoLabel = paleoLabel;
    }

    public Double getTopDepth() {
        return topDepth;
    }

    public Double getBaseDepth() {
        return baseDepth;
    }

    public String getPaleoLabel() {
        return paleoLabel;
    }

    public String getWellName() {
        return wellName;
    }

    public String getWellCode() {
        return wellCode;
    }

    /**
     * Gets the key depth of this record. If useTopDepth is true, then top
     * depth is returned, unless it is null in which case base depth is
     * returned; otherwise base depth is preferred in the same way.
     *
     * @param useTopDepth Whether to return top or base depth.
     * @return top or base depth.
     */
    public Double getDepth(boolean useTopDepth) {
        // Never null, since the constructor rejects records with both depths null.
        if (useTopDepth) {
            if (getTopDepth() != null) {
                return getTopDepth();
            } else {
                return getBaseDepth();
            }
        }
        if (getBaseDepth() != null) {
            return getBaseDepth();
        } else {
            return getTopDepth();
        }
    }

    /**
     * Build a map of well codes to records, irrespective of top or base depth.
     *
     * @param records the records to group by well code
     */
    public static <T extends PaleoImportRecord> Map<String, List<T>> buildMapOfWellCodesToRecords(List<T> records) {
        // Records keep their input order within each well code's list.
        Map<String, List<T>> map = new HashMap<>();
        for (T record : records) {
            String code = record.getWellCode();
            if (!map.containsKey(code)) {
                map.put(code, new ArrayList<T>());
            }
            map.get(code).add(record);
        }
        return map;
    }
}
