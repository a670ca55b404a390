package com.valdetix.model3.slidestore;

/**
 * A slide cabinet (table CABINET).
 */
public record Cabinet(int cabinetID, String name, String comments) {
}
