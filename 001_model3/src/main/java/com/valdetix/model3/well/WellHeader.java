/*
 * Keeps the header of a well or outcrop section as plain fields with getters and setters, and
 * derives coordinate forms and datum-relative depths from them. Latitude and longitude are stored
 * as decimal degrees; the coordinate getters either format them with six decimals or convert them
 * through DegreesMinutesSecondsCoordinate. getRTDepth, getSLDepth and getSBDepth read the datum
 * field to decide which reference level is zero. equals compares every instance field, while
 * hashCode uses only ID, code, name and country, and compareTo orders by text fields before the
 * ID.
 */
package com.valdetix.model3.well;

import com.valdetix.util.depth.DepthUnits;

import java.awt.Color;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The header details of a well or outcrop section. Depths and elevations are held in metres;
 * nullable measurements are null when not set.
 */
public class WellHeader implements Serializable, Comparable<WellHeader> {

    /**
     * Used by compareTo; nullsFirst is needed because the string setters store whatever they are
     * given, null included, and it places a null before any string.
     */
    private static final Comparator<String> TEXT_ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /**
     * Fixed at construction; the no-argument constructor gives 0.
     */
    private final int wellID;
    /**
     * The string fields start as "", but a setter can replace that with null, so readers of these
     * getters cannot rely on a non-null value.
     */
    private String wellCode = "";
    private String wellName = "";
    private String wellAltName = "";
    private String country = "";
    private String description = "";
    private double terminalDepth;
    /**
     * Defaults for a new header: rotary table datum, well section, metres.
     */
    private WellDatum datum = WellDatum.ROTARY_TABLE;
    private Integer parentWellID;
    private SectionType sectionType = SectionType.WELL;
    private DepthUnits units = DepthUnits.M;
    private String operator = "";
    private String client = "";
    private String locState = "";
    private String field = "";
    private String area = "";
    private String basin = "";
    private String county = "";
    private String ocs = "";
    /**
     * Unlike the other Double measurements these start at 0 rather than null, and their setters
     * take a primitive double, so they are never null.
     */
    private Double gridX = 0d;
    private Double gridY = 0d;
    private String utmZone = "";
    private LocalDate spudDate;
    private LocalDate completionDate;
    /**
     * Null when not set; the datum depth getters read a null here as 0.
     */
    private Double seaLevel;
    private Double seaBed;
    private Double rotaryTableElevation;
    private Double kickOff;
    private float defaultChartScale;
    /**
     * Null when the section has no position; the latitude and longitude getters then return null
     * or "".
     */
    private Double lat_dec;
    private Double long_dec;
    private String geoDatum = "";
    private Color colour;
    private int acm;
    private boolean lithologyDepthsAreDrilled;

    public WellHeader() {
        // Delegates so that both constructors go through the single place that sets the final
        // wellID.
        this(0);
    }

    public WellHeader(int wellID) {
        this.wellID = wellID;
    }

    public int getWellID() {
        return wellID;
    }

    public String getWellCode() {
        return wellCode;
    }

    public void setWellCode(String wellCode) {
        this.wellCode = wellCode;
    }

    public String getWellName() {
        return wellName;
    }

    public void setWellName(String wellName) {
        this.wellName = wellName;
    }

    public String getWellAltName() {
        return wellAltName;
    }

    public void setWellAltName(String wellAltName) {
        this.wellAltName = wellAltName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getTerminalDepth() {
        return terminalDepth;
    }

    public void setTerminalDepth(double terminalDepth) {
        this.terminalDepth = terminalDepth;
    }

    public WellDatum getDatum() {
        return datum;
    }

    public void setDatum(WellDatum datum) {
        this.datum = datum;
    }

    public Integer getParentWellID() {
        return parentWellID;
    }

    public void setParentWellID(Integer parentWellID) {
        this.parentWellID = parentWellID;
    }

    public SectionType getSectionType() {
        return sectionType;
    }

    public void setSectionType(SectionType sectionType) {
        this.sectionType = sectionType;
    }

    public DepthUnits getUnits() {
        return units;
    }

    public void setUnits(DepthUnits units) {
        this.units = units;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLocState() {
        return locState;
    }

    public void setLocState(String locState) {
        this.locState = locState;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getBasin() {
        return basin;
    }

    public void setBasin(String basin) {
        this.basin = basin;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getOcs() {
        return ocs;
    }

    public void setOcs(String ocs) {
        this.ocs = ocs;
    }

    public Double getGridX() {
        return gridX;
    }

    public void setGridX(double gridX) {
        this.gridX = gridX;
    }

    public Double getGridY() {
        return gridY;
    }

    public void setGridY(double gridY) {
        this.gridY = gridY;
    }

    public String getUtmZone() {
        return utmZone;
    }

    public void setUtmZone(String utmZone) {
        this.utmZone = utmZone;
    }

    public LocalDate getSpudDate() {
        return spudDate;
    }

    public void setSpudDate(LocalDate spudDate) {
        this.spudDate = spudDate;
    }

    public LocalDate getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(LocalDate completionDate) {
        this.completionDate = completionDate;
    }

    public Double getSeaLevel() {
        return seaLevel;
    }

    public void setSeaLevel(Double seaLevel) {
        this.seaLevel = seaLevel;
    }

    public Double getSeaBed() {
        return seaBed;
    }

    public void setSeaBed(Double seaBed) {
        this.seaBed = seaBed;
    }

    public Double getRotaryTableElevation() {
        return rotaryTableElevation;
    }

    public void setRotaryTableElevation(Double rotaryTableElevation) {
        this.rotaryTableElevation = rotaryTableElevation;
    }

    public Double getKickOff() {
        return kickOff;
    }

    public void setKickOff(Double kickOff) {
        this.kickOff = kickOff;
    }

    public float getDefaultChartScale() {
        return defaultChartScale;
    }

    public void setDefaultChartScale(float defaultChartScale) {
        this.defaultChartScale = defaultChartScale;
    }

    public Double getLat_dec() {
        return lat_dec;
    }

    public void setLat_dec(Double lat_dec) {
        this.lat_dec = lat_dec;
    }

    public Double getLong_dec() {
        return long_dec;
    }

    public void setLong_dec(Double long_dec) {
        this.long_dec = long_dec;
    }

    public String getGeoDatum() {
        return geoDatum;
    }

    public void setGeoDatum(String geoDatum) {
        this.geoDatum = geoDatum;
    }

    public Color getColour() {
        return colour;
    }

    public void setColour(Color colour) {
        this.colour = colour;
    }

    public int getAcm() {
        return acm;
    }

    public void setAcm(int acm) {
        this.acm = acm;
    }

    /**
     * @param defaultToWellName when true a blank alternative name gives the well name instead
     */
    public String getWellAltName(boolean defaultToWellName) {
        // StringUtils.isBlank counts null, "" and whitespace-only as blank. Example: name "A-1"
        // and alternative name "  " give "A-1" when the flag is true and "  " when it is false.
        return defaultToWellName && StringUtils.isBlank(wellAltName) ? wellName : wellAltName;
    }

    public boolean lithologyDepthsAreDrilled() {
        return lithologyDepthsAreDrilled;
    }

    public void setLithologyDepthsAreDrilled(boolean lithologyDepthsAreDrilled) {
        this.lithologyDepthsAreDrilled = lithologyDepthsAreDrilled;
    }

    /**
     * @return the latitude in degrees, minutes and seconds, or null when no latitude is set.
     */
    public DegreesMinutesSecondsCoordinate getLatitudeCoordinate() {
        return lat_dec == null ? null : DegreesMinutesSecondsCoordinate.fromDecimalDegrees(lat_dec, true);
    }

    /**
     * Same as the latitude conversion but with E or W as hemisphere.
     */
    public DegreesMinutesSecondsCoordinate getLongitudeCoordinate() {
        return long_dec == null ? null : DegreesMinutesSecondsCoordinate.fromDecimalDegrees(long_dec, false);
    }

    /**
     * @param decimal true for decimal degrees (6 places), false for D°M'S"H
     * @return the formatted latitude, or "" when no latitude is set.
     */
    public String getLatitudeString(boolean decimal) {
        return coordinateString(lat_dec, decimal, true);
    }

    /**
     * Same as getLatitudeString, with E or W in the D°M'S"H form.
     */
    public String getLongitudeString(boolean decimal) {
        return coordinateString(long_dec, decimal, false);
    }

    private static String coordinateString(Double value, boolean decimal, boolean isLatitude) {
        if (value == null) return "";
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 51.51
        // gives "51.510000".
        if (decimal) return String.format(java.util.Locale.ROOT, "%.6f", value);
        // Example: a latitude of -0.5 gives 0°30'0.00"S.
        return DegreesMinutesSecondsCoordinate.fromDecimalDegrees(value, isLatitude).toString();
    }

    /**
     * Depth of the rotary table below the depth datum: 0 for a rotary table datum, otherwise minus
     * the rotary table elevation.
     */
    public double getRTDepth() {
        // Example: a sea level datum with a rotary table elevation of 25.0 gives -25.0; a missing
        // elevation gives zero.
        return datum == WellDatum.ROTARY_TABLE ? 0 : -valueOf(rotaryTableElevation);
    }

    /**
     * Depth of sea level below the depth datum: 0 for a sea level datum, otherwise the sea level
     * value.
     */
    public double getSLDepth() {
        // Example: a rotary table datum with seaLevel 30.0 gives 30.0.
        return datum == WellDatum.SEA_LEVEL ? 0 : valueOf(seaLevel);
    }

    /**
     * Depth of the sea bed below the depth datum: 0 for a sea bed datum, otherwise the sea bed
     * value.
     */
    public double getSBDepth() {
        // For any other datum a missing sea bed value gives 0, the same result as a sea bed lying
        // at the datum.
        return datum == WellDatum.SEA_BED ? 0 : valueOf(seaBed);
    }

    private static double valueOf(Double d) {
        // Unboxing a null Double would throw NullPointerException; this maps it to 0 instead.
        return d == null ? 0 : d;
    }

    /**
     * Natural order: well name, well code, country and field, each ignoring case, then well ID.
     */
    @Override
    public int compareTo(WellHeader o) {
        // Names that differ only in case, such as "Alpha" and "ALPHA", tie here and fall through
        // to the well code.
        int c = TEXT_ORDER.compare(wellName, o.wellName);
        if (c == 0) c = TEXT_ORDER.compare(wellCode, o.wellCode);
        if (c == 0) c = TEXT_ORDER.compare(country, o.country);
        if (c == 0) c = TEXT_ORDER.compare(field, o.field);
        // The ID comes last so headers with identical text fields still get a fixed order; only
        // headers that also share the ID compare as 0.
        if (c == 0) c = Integer.compare(wellID, o.wellID);
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The pattern form of instanceof also rejects null and binds the other header as o.
        if (!(obj instanceof WellHeader o)) return false;
        // Double.compare and Float.compare, like Double.equals behind Objects.equals for the boxed
        // values, treat NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return wellID == o.wellID
                && Objects.equals(wellCode, o.wellCode)
                && Objects.equals(wellName, o.wellName)
                && Objects.equals(wellAltName, o.wellAltName)
                && Objects.equals(country, o.country)
                && Objects.equals(description, o.description)
                && Double.compare(terminalDepth, o.terminalDepth) == 0
                && Objects.equals(datum, o.datum)
                && Objects.equals(parentWellID, o.parentWellID)
                && Objects.equals(sectionType, o.sectionType)
                && Objects.equals(units, o.units)
                && Objects.equals(operator, o.operator)
                && Objects.equals(client, o.client)
                && Objects.equals(locState, o.locState)
                && Objects.equals(field, o.field)
                && Objects.equals(area, o.area)
                && Objects.equals(basin, o.basin)
                && Objects.equals(county, o.county)
                && Objects.equals(ocs, o.ocs)
                && Objects.equals(gridX, o.gridX)
                && Objects.equals(gridY, o.gridY)
                && Objects.equals(utmZone, o.utmZone)
                && Objects.equals(spudDate, o.spudDate)
                && Objects.equals(completionDate, o.completionDate)
                && Objects.equals(seaLevel, o.seaLevel)
                && Objects.equals(seaBed, o.seaBed)
                && Objects.equals(rotaryTableElevation, o.rotaryTableElevation)
                && Objects.equals(kickOff, o.kickOff)
                && Float.compare(defaultChartScale, o.defaultChartScale) == 0
                && Objects.equals(lat_dec, o.lat_dec)
                && Objects.equals(long_dec, o.long_dec)
                && Objects.equals(geoDatum, o.geoDatum)
                && Objects.equals(colour, o.colour)
                && Integer.compare(acm, o.acm) == 0
                && lithologyDepthsAreDrilled == o.lithologyDepthsAreDrilled;
    }

    @Override
    public int hashCode() {
        // These four fields are all part of equals, so equal headers share a hash; changing any of
        // them while the header is a key in a hash-based set or map changes its hash.
        return Objects.hash(wellID, wellCode, wellName, country);
    }

    /**
     * The well name, as shown in lists of wells.
     */
    @Override
    public String toString() {
        // Can be "" or null, since setWellName stores its argument unchanged.
        return wellName;
    }
}
