package com.valdetix.model3.slidestore;

/**
 * A drawer of a slide cabinet (table DRAWER).
 */
public record Drawer(int drawerID, int cabinetID, int drawerNo) {
}
