/*
 * Names the data-model versions, each with a display string from toString and a preferences node
 * key; v2.1.1 shares the "v2.1" key with v2.1, and isV2_1 treats both as one family.
 */
package com.valdetix.model3.db;

public enum ModelVersion {
    V3_0_0("v3.0"),
    v2_1_1("v2.1.1", "v2.1"),
    v2_1("v2.1");

    private final String description;
    private final String prefKey;

    private ModelVersion(String description) {
        this.description = description;
        this.prefKey = description;
    }

    private ModelVersion(String description, String prefKey) {
        this.description = description;
        this.prefKey = prefKey;
    }

    public static boolean isV2_1(ModelVersion version) {
        return version == v2_1 || version == v2_1_1;
    }

    public String getRegistryNodeKey() {
        return prefKey;
    }

    public String toString() {
        return description;
    }
}
