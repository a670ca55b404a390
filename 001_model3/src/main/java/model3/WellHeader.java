/*
 * Wraps a well or outcrop header record, kept in `details` as a private deep copy, and adds
 * storage, import and export around it. Values come in from a WELLS row (load), from a master
 * table (updateFromMaster), from DEX sections (parseDEX) and from XML (the two parseXML methods).
 * Values go out through update, writeDEX and writeXML. Stored changes go through update, which
 * writes every column plus audit fields, rewrites the parent link in WELL_TRACK when it changed,
 * and only then swaps in a clone of the new record. Well list membership lives in an in-memory set
 * that storeWellListMembership writes back by deleting and reinserting rows. getStatus and
 * updateFromLink compare two header records field by field through MergeStatus.
 */
package model3;

import com.valdetix.model3.db.DBType;
import com.valdetix.model3.well.DegreesMinutesSecondsCoordinate;
import com.valdetix.model3.well.GeoDatum;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.WellDatum;
import com.valdetix.util.DateUtils;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

import util.ColourUtils;
import util.RSUtils;
import util.SB;
import util.SBException;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Instances order by the wrapped record's own compareTo, so sorting a list of headers follows
 * whatever that record defines.
 */
public class WellHeader implements Comparable<WellHeader> {
    private static final Logger LOGGER = Logger.getLogger(WellHeader.class.getName());

    /**
     * Held as an independent copy: the constructor, update and load build or clone it, and
     * getWellHeaderCopy hands out clones. Callers therefore cannot change it except through the
     * setters and update methods here.
     */
    private com.valdetix.model3.well.WellHeader details;

    /**
     * The guarded setters throw SBException on a changed value while this is false. Both
     * constructors set it to true, and nothing in this class sets it back to false.
     */
    private boolean isUpdateable = false;
    /**
     * Replaced by load with an Audit built from the same row. refresh reads its updated time,
     * update binds it into the UPDATE statement, and writeXML emits it.
     */
    Audit audit = new Audit();
    /**
     * IDs of the well lists this well belongs to; a Set, so adding an ID twice keeps one entry.
     * load fills it from WELLIST_MBR, add and remove change only memory, and
     * storeWellListMembership writes it back.
     */
    private final Set<Integer> wellLists = new HashSet<>();

    /**
     * Starts from an empty record, so fields keep the defaults of the record's no-argument
     * constructor until set or loaded.
     */
    public WellHeader() {
        isUpdateable = true;
        details = new com.valdetix.model3.well.WellHeader();
    }

    /**
     * Serialization cloning gives a deep copy, so later edits to the caller's object do not reach
     * this header.
     */
    public WellHeader(com.valdetix.model3.well.WellHeader details) {
        this.details = SerializationUtils.clone(details);
        isUpdateable = true;
    }

    /**
     * Edits to the returned copy stay private until the copy is passed to update,
     * updateInWorkspace or a similar method.
     */
    public com.valdetix.model3.well.WellHeader getWellHeaderCopy() {
        return SerializationUtils.clone(details);
    }

    @Override
    public String toString() {
        return details.toString();
    }

    public String getWellName() {
        return details.getWellName();
    }

    public String getWellAltName(boolean defaultToWellName) {
        return details.getWellAltName(defaultToWellName);
    }

    public String getWellAltName() {
        return details.getWellAltName();
    }

    public String getWellCode() {
        return details.getWellCode();
    }

    /**
     * Returns the one-character code of the section type; getSectionType gives the enum itself.
     */
    @Deprecated
    public char getType() {
        return details.getSectionType().getCharType();
    }

    public SectionType getSectionType() {
        return details.getSectionType();
    }

    /**
     * Returns the one-character code of the depth units; getDepthUnits gives the enum.
     */
    @Deprecated
    public char getWellUnits() { return details.getUnits().getChar(); }

    public DepthUnits getDepthUnits() { return details.getUnits(); }

    public String getOperator() {
        return details.getOperator();
    }

    public String getClient() {
        return details.getClient();
    }

    public String getCountry() {
        return details.getCountry();
    }

    public String getLocState() {
        return details.getLocState();
    }

    public String getField() {
        return details.getField();
    }

    public String getArea() {
        return details.getArea();
    }

    public String getBasin() {
        return details.getBasin();
    }

    public double getGridX() {
        return details.getGridX();
    }

    public double getGridY() {
        return details.getGridY();
    }

    public String getUtmZone() {
        return details.getUtmZone();
    }

    public LocalDate getSpudDate() {
        return details.getSpudDate();
    }

    public LocalDate getCompletionDate() {
        return details.getCompletionDate();
    }

    /**
     * Terminal depth is a primitive double, so an absent value reads as 0 rather than null, unlike
     * the sea level, sea bed, RTE and kick-off values below.
     */
    public double getTD() {
        return details.getTerminalDepth();
    }

    /**
     * May return null when no sea level is recorded; getSLValue gives 0 in that case.
     */
    public Double getSL() {
        return details.getSeaLevel();
    }

    public Double getSB() {
        return details.getSeaBed();
    }

     public Double getRTE() {
        return details.getRotaryTableElevation();
    }

    public Double getKicko() {
        return details.getKickOff();
    }

    /**
     * A null parent ID is reported as 0, so 0 here means the well has no parent in WELL_TRACK.
     */
    public int getParentWellID() {
        return details.getParentWellID() != null ? details.getParentWellID() : 0;
    }

    public float getDefaultScale() {
        return details.getDefaultChartScale();
    }

    /**
     * Null-safe reading of the sea level: a header with no sea level gives 0.0. Use getSL to tell
     * "absent" apart from a real zero.
     */
    public double getSLValue() {
        return Optional.ofNullable(details.getSeaLevel()).orElse(0d);
    }

    public double getSBValue() {
        return Optional.ofNullable(details.getSeaBed()).orElse(0d);
    }

    public double getRTEValue() {
        return Optional.ofNullable(details.getRotaryTableElevation()).orElse(0d);
    }

    public double getKickoValue() {
        return Optional.ofNullable(details.getKickOff()).orElse(0d);
    }

    public String getOcs() {
        return details.getOcs();
    }

    public String getCounty() {
        return details.getCounty();
    }

    /**
     * The audit getters read whatever Audit object is current, and load replaces that object on
     * every reload.
     */
    public Date getCreated() {
        return audit.created;
    }

    public int getCreator() {
        return audit.creator;
    }

    public Date getModified() {
        return audit.modified;
    }

    public int getModifier() {
        return audit.modifier;
    }

    public WellDatum getDepthDatum() {
        return details.getDatum();
    }

    public Double getLat_dec() {
        return details.getLat_dec();
    }

    public Double getLong_dec() {
        return details.getLong_dec();
    }

    public boolean lithologyDepthsAreDrilled() {
        return details.lithologyDepthsAreDrilled();
    }

    public Color getColour() { return details.getColour(); }

    public DegreesMinutesSecondsCoordinate getLatitudeCoordinate() {
        return details.getLatitudeCoordinate();
    }

    public DegreesMinutesSecondsCoordinate getLongitudeCoordinate() { return details.getLongitudeCoordinate(); }

    public String getLatString(boolean decimal) {
        return details.getLatitudeString(decimal);
    }

    public String getLongString(boolean decimal) {
        return details.getLongitudeString(decimal);
    }

    /**
     * Both coordinates must be non-null. A latitude of 0.0 still counts as a location, because
     * only null is tested.
     */
    public boolean hasLocation() {
        return (getLat_dec()!=null)&&(getLong_dec()!=null);
    }

    public String getGeoDatum() {
        return details.getGeoDatum();
    }

    /**
     * The geodetic datum text and the useDefault flag are handed unchanged to
     * GeoDatum.parseEpsgCode, which chooses the result.
     */
    public String getEpsgCode(boolean useDefault) {
        return GeoDatum.parseEpsgCode(getGeoDatum(), useDefault);
    }

    public String getDescription() { return details.getDescription(); }

    /**
     * An unchanged name is a no-op even when the header is locked. wellName must not be null,
     * because equals is called on it.
     */
    public void setWellName(String wellName) throws SBException {
        if (!wellName.equals(details.getWellName())) {
            if (!isUpdateable) throw new SBException("Attempt to update well name");
            details.setWellName(wellName);
        }
    }

    /**
     * Unlike the other setters, this one has no change or lock check, so the code is replaced
     * unconditionally.
     */
    public void setWellCode(String wellCode) {
        details.setWellCode(wellCode);
    }

    /**
     * A null type is rejected before any comparison. Setting the current type again does nothing,
     * so it never trips the lock check.
     */
    public void setType(SectionType type) throws SBException {
            if (type == null)
                throw new SBException("Unrecognised section type: " + type);
            if (type != details.getSectionType()) {
                if (!isUpdateable) throw new SBException("Attempt to update type");
                details.setSectionType(type);
        }
    }

    /**
     * Only upper-case 'F' and 'M' pass this check; 'f' or 'm' throw. Accepted codes are turned
     * into DepthUnits before being compared with the current units.
     */
    public void setWellUnits(char wellUnits) throws SBException {
        if ((wellUnits != 'F')&&(wellUnits != 'M'))
            throw new SBException("Unrecognised section wellUnits: " + wellUnits);
        DepthUnits depthUnits = DepthUnits.getUnits(wellUnits);
        if (depthUnits != details.getUnits()) {
            if (!isUpdateable) throw new SBException("Attempt to update wellUnits");
            details.setUnits(depthUnits);
        }
    }

    /**
     * Changes one WELLS column for the row whose well_code equals this header's code, which is
     * bound as a parameter. The field name goes into the SQL exactly as passed, and the value is
     * embedded via SB.DBString. No commit is issued here, and details is not touched; callers
     * update memory themselves.
     */
    void updateWellHeaderField(SBdb db, String field, String value) throws SQLException {
        String sql = "UPDATE " + db.DBTableName("WELLS") + " SET " + field + "=" + SB.DBString(value);
        sql += " WHERE well_code=?";
        try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            stmt.setString(1, getWellCode());
            stmt.executeUpdate();
        }
    }

    /**
     * Returns early when the flag already matches, so no SQL runs. The database is written first
     * and memory second, so a failing UPDATE leaves details unchanged. The stored codes are "D"
     * for drilled and "L" for logged, the same codes load and update use.
     */
    public void updateLithologyDepths(SBdb sbdb, boolean drilledDepths) throws SQLException {
        if (details.lithologyDepthsAreDrilled()==drilledDepths) return;
        updateWellHeaderField(sbdb, "lith_depth", drilledDepths?"D":"L");
        details.setLithologyDepthsAreDrilled(drilledDepths);
    }

    /**
     * country must not be null, since equals is called on it. An unchanged value is accepted even
     * when the header is locked.
     */
    public void setCountry(String country) throws SBException {
        if (!country.equals(getCountry())) {
            if (!isUpdateable) throw new SBException("Attempt to update country");
            details.setCountry(country);
        }
    }

    /**
     * Returns every distinct country in WELLS, ordered by the database. A row with a NULL country
     * gives a null entry, since getString returns null for SQL NULL.
     */
    public static List<String> getCountries(SBdb sbdb) throws SQLException {
        // get a list of the countries loaded for this database
        List<String> list = new LinkedList<>();
        String sql = "SELECT DISTINCT (country) FROM " + sbdb.DBTableName("WELLS") + " ORDER BY COUNTRY";
        Statement stmt = sbdb.getDatabase().createStatement();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
            list.add(rs.getString("country"));
        }
        stmt.close();
        return list;
    }

    /**
     * Doubles are compared with !=, so any difference, however small, counts as a change and
     * triggers the lock check.
     */
    public void setTD(double td) throws SBException {
        if (td!=getTD()) {
            if (!isUpdateable) throw new SBException("Attempt to update Termination Depth");
            details.setTerminalDepth(td);
        }
    }

    /**
     * Objects.equals treats null and null as equal, so clearing an already absent RTE is a no-op.
     * Passing null clears a present value.
     */
    public void setRTE(Double rte) throws SBException {
        if (!Objects.equals(rte, getRTE())) {
            if (!isUpdateable) throw new SBException("Attempt to update RTE");
            details.setRotaryTableElevation(rte);
        }
    }

    /**
     * Same rule as setRTE: null is allowed and means no kick-off depth.
     */
    public void setKicko(Double kicko) throws SBException {
        if (!Objects.equals(kicko, getKicko())) {
            if (!isUpdateable) throw new SBException("Attempt to update Kick off Depth");
            details.setKickOff(kicko);
        }
    }

    /**
     * The new code is compared with the stored code before parsing. The lock check runs before
     * WellDatum.parse, so on a locked header even an unknown code fails with the lock message;
     * otherwise an unknown code fails with "Unrecognised datum".
     */
    public void setDatum(int datum) throws SBException {
        if (datum!=details.getDatum().getDbInt()) {
            if (!isUpdateable) throw new SBException("Attempt to update datum");
            WellDatum wd = WellDatum.parse(datum);
            if (wd==null) throw new SBException("Unrecognised datum: "+datum);
            details.setDatum(wd);
        }
    }

    // update fields from the master well header with the same well code
    // returns true if the local database updated
    public boolean updateFromMaster(SBdb sbdb, boolean updateTableData, int wellID) throws SQLException {
        // Without a master table nothing is read and false is returned. Master values are applied
        // to a copy, and details changes only when update runs with that copy. If updateTableData
        // is false, master values are read and then discarded.
        if (!sbdb.hasWellsMaster) return false;
        com.valdetix.model3.well.WellHeader temp = getWellHeaderCopy();
        updateFromMaster(sbdb, temp);
        if (updateTableData && !temp.equals(details)) {
            update(sbdb, wellID, temp);
            return true;
        }
        return false;
    }

    /**
     * Fills temp from the WELLS_MASTER row with the same well code. With no such row, temp is left
     * unchanged. Text fields keep temp's value when the master value is null, empty or whitespace.
     * Numeric and date fields keep it on SQL NULL. Datum, type and units are overwritten with no
     * fallback. For example, a master basin of "  " leaves the local basin as it was.
     */
    public static void updateFromMaster(SBdb sbdb, com.valdetix.model3.well.WellHeader temp) throws SQLException {
        if (!sbdb.hasWellsMaster) return;
        // The select list and the loop below both come from sbdb.wellMasterFields. A configured
        // field that matches no branch is selected and then ignored.
        String sql = "SELECT " + StringUtils.join(sbdb.wellMasterFields, ", ");
        sql += " FROM " + sbdb.DBTableName("WELLS_MASTER") + " WHERE well_code=" + SB.DBString(temp.getWellCode());

        try (Statement stmt = sbdb.getDatabase().createStatement()) {

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Only the first matching master row is applied.
            if (rs.next()) {

                for (String fieldName : sbdb.wellMasterFields) {
                    if (fieldName.equalsIgnoreCase("well_name")) {
                        // defaultIfBlank returns the second argument when the master text is
                        // blank, so a master table can never blank out a local name.
                        temp.setWellName(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getWellName()));
                    } else if (fieldName.equalsIgnoreCase("well_alt_name")) {
                        temp.setWellAltName(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getWellAltName()));
                    } else if (fieldName.equalsIgnoreCase("operator")) {
                        temp.setOperator(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getOperator()));
                    } else if (fieldName.equalsIgnoreCase("country")) {
                        temp.setCountry(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getCountry()));
                   } else if (fieldName.equalsIgnoreCase("loc_state")) {
                        temp.setLocState(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getLocState()));
                    } else if (fieldName.equalsIgnoreCase("county")) {
                        temp.setCounty(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getCounty()));
                    } else if (fieldName.equalsIgnoreCase("ocs")) {
                        temp.setOcs(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getOcs()));
                    } else if (fieldName.equalsIgnoreCase("area")) {
                        temp.setArea(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getArea()));
                    } else if (fieldName.equalsIgnoreCase("basin")) {
                        temp.setBasin(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getBasin()));
                    } else if (fieldName.equalsIgnoreCase("field")) {
                        temp.setField(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getField()));
                    } else if (fieldName.equalsIgnoreCase("grid_x")) {
                        // Grid values are read as doubles, and SQL NULL keeps the local value.
                        temp.setGridX(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getGridX()));
                    } else if (fieldName.equalsIgnoreCase("grid_y")) {
                        temp.setGridY(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getGridY()));
                    } else if (fieldName.equalsIgnoreCase("utm_zone")) {
                        temp.setUtmZone(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getUtmZone()));
                    } else if (fieldName.equalsIgnoreCase("spud_date")) {
                        // Dates are read directly as LocalDate; a NULL master date keeps the local
                        // date.
                        temp.setSpudDate(ObjectUtils.defaultIfNull(rs.getObject(fieldName, LocalDate.class), temp.getSpudDate()));
                    } else if (fieldName.equalsIgnoreCase("comp_date")) {
                        temp.setCompletionDate(ObjectUtils.defaultIfNull(rs.getObject(fieldName, LocalDate.class), temp.getCompletionDate()));
                    } else if (fieldName.equalsIgnoreCase("lat_dec")) {
                        // Coordinates go through BigDecimal so SQL NULL is detected before
                        // converting to double. For example, 51.5 becomes 51.5d, while NULL keeps
                        // the local latitude.
                        BigDecimal bigDecimalLat = rs.getBigDecimal(fieldName);
                        Double fieldData = bigDecimalLat == null ? null : bigDecimalLat.doubleValue();
                        temp.setLat_dec(ObjectUtils.defaultIfNull(fieldData, temp.getLat_dec()));
                    } else if (fieldName.equalsIgnoreCase("long_dec")) {
                        BigDecimal bigDecimalLong = rs.getBigDecimal(fieldName);
                        Double fieldData = bigDecimalLong == null ? null : bigDecimalLong.doubleValue();
                        temp.setLong_dec(ObjectUtils.defaultIfNull(fieldData, temp.getLong_dec()));
                    } else if (fieldName.equalsIgnoreCase("td")) {
                        // SQL NULL is read as null, so the local value is kept. The same holds
                        // for sl, sb, rte and kicko.
                        temp.setTerminalDepth(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getTerminalDepth()));
                    } else if (fieldName.equalsIgnoreCase("sl")) {
                        temp.setSeaLevel(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getSeaLevel()));
                    } else if (fieldName.equalsIgnoreCase("sb")) {
                        temp.setSeaBed(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getSeaBed()));
                    } else if (fieldName.equalsIgnoreCase("rte")) {
                        temp.setRotaryTableElevation(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getRotaryTableElevation()));
                    } else if (fieldName.equalsIgnoreCase("kicko")) {
                        temp.setKickOff(ObjectUtils.defaultIfNull(RSUtils.getDoubleOrNull(rs, fieldName), temp.getKickOff()));
                    } else if (fieldName.equalsIgnoreCase("datum")) {
                        // getInt yields 0 for SQL NULL. Whatever WellDatum.parse returns for the
                        // stored code replaces the local datum, with no fallback.
                        int fieldData = rs.getInt(fieldName);
                        WellDatum datum = WellDatum.parse(fieldData);
                        temp.setDatum(datum);
                    } else if (fieldName.equalsIgnoreCase("type")) {
                        // Section type and units are read as a single character and replace the
                        // local values unconditionally.
                        char fieldData = SB.getDBChar(rs, fieldName);
                        temp.setSectionType(SectionType.getSectionType(fieldData));
                    } else if (fieldName.equalsIgnoreCase("units")) {
                        char fieldData = SB.getDBChar(rs, fieldName);
                        temp.setUnits(DepthUnits.getUnits(fieldData));
                    } else if (fieldName.equalsIgnoreCase("geodatum")) {
                        // Unlike the WELLS table, whose column load reads as utmzone, the master
                        // lookup above matches the name utm_zone.
                        temp.setGeoDatum(StringUtils.defaultIfBlank(rs.getString(fieldName), temp.getGeoDatum()));
                    }
                }
            }
        }
    }

    /**
     * One SET column of the UPDATE built in update, with its JDBC type and bound value. The
     * factory methods decide which values are stored as SQL NULL.
     */
    record Column(String fieldName, int sqlType, Object value) {
        static Column string(String fieldName, String value) {return new Column(fieldName, Types.VARCHAR, value);}

        /**
         * Null or zero becomes SQL NULL, and the sign is ignored by Math.abs. For example, 0.0 is
         * stored as NULL, while -12.5 is stored as -12.5. Reading back through getDoubleOrNull
         * then turns a zero sea level into null.
         */
        static Column doubleOrNull(String fieldName, Double value) {return new Column(fieldName, Types.DOUBLE,
                (value != null) && (Math.abs(value) > 0) ? value : null);}

        /**
         * Keeps zero as a real value and passes null through. It is used for latitude and
         * longitude, where 0.0 is a valid coordinate.
         */
        static Column doubleZeroOrNull(String fieldName, Double value) {return new Column(fieldName, Types.DOUBLE, value);}

        /**
         * Takes a primitive, so the bound value is never null.
         */
        static Column doubleNotNull(String fieldName, double value) {return new Column(fieldName, Types.DOUBLE, value);}

        static Column intNotNull(String fieldName, int value) {return new Column(fieldName, Types.INTEGER, value);}

        /**
         * Zero and negative values become SQL NULL. For example, scale 250 is stored as 250, while
         * scale 0 is stored as NULL.
         */
        static Column intOrNull(String fieldName, int value) {return new Column(fieldName, Types.INTEGER, (value > 0) ? value : null);}

        static Column date(String fieldName, LocalDate value) {return new Column(fieldName, Types.DATE, value);}

        /**
         * Binds the character as a one-character VARCHAR string, such as "D" for drilled lithology
         * depths.
         */
        static Column charCol(String fieldName, char value) {return new Column(fieldName, Types.VARCHAR, "" + value);}
    }

    // send well header changes to the database and update this object
    void update(SBdb conn, int wellID, com.valdetix.model3.well.WellHeader newDetails) throws SQLException {
        // An unconnected database gets no SQL at all; only the in-memory copy is replaced.
        // updateInWorkspace relies on this branch.
        if (!conn.isConnected()) {
            details = SerializationUtils.clone(newDetails);
            return;
        }
        // The SET clause and the binding loop both walk this one list in order. Adding a column
        // therefore takes a single add call here, and parameter indexes follow automatically.
        LinkedList<Column> columns = new LinkedList<>();
        columns.add(Column.string("well_name", newDetails.getWellName()));
        columns.add(Column.string("well_alt_name", newDetails.getWellAltName()));
        columns.add(Column.string("well_code", newDetails.getWellCode()));
        columns.add(Column.string("descrip", newDetails.getDescription()));
        columns.add(Column.string("operator", newDetails.getOperator()));
        columns.add(Column.string("client", newDetails.getClient()));
        columns.add(Column.string("country", newDetails.getCountry()));
        columns.add(Column.string("loc_state", newDetails.getLocState()));
        columns.add(Column.string("county", newDetails.getCounty()));
        columns.add(Column.string("ocs", newDetails.getOcs()));
        columns.add(Column.string("area", newDetails.getArea()));
        columns.add(Column.string("basin", newDetails.getBasin()));
        columns.add(Column.string("field", newDetails.getField()));
        columns.add(Column.doubleOrNull("grid_x", newDetails.getGridX()));
        columns.add(Column.doubleOrNull("grid_y", newDetails.getGridY()));
        // WELLS stores the UTM zone as utmzone, which load also reads.
        columns.add(Column.string("utmzone", newDetails.getUtmZone()));
        columns.add(Column.date("spud_date", newDetails.getSpudDate()));
        columns.add(Column.date("comp_date", newDetails.getCompletionDate()));
        columns.add(Column.doubleZeroOrNull("lat_dec", newDetails.getLat_dec()));
        columns.add(Column.doubleZeroOrNull("long_dec", newDetails.getLong_dec()));
        columns.add(Column.doubleNotNull("td", newDetails.getTerminalDepth()));
        columns.add(Column.doubleOrNull("sl", newDetails.getSeaLevel()));
        columns.add(Column.doubleOrNull("sb", newDetails.getSeaBed()));
        columns.add(Column.doubleOrNull("rte", newDetails.getRotaryTableElevation()));
        columns.add(Column.doubleOrNull("kicko", newDetails.getKickOff()));
        // newDetails must have a datum, section type and units. A null in any of them throws
        // NullPointerException before any SQL runs.
        columns.add(Column.intNotNull("datum", newDetails.getDatum().getDbInt()));
        columns.add(Column.charCol("type", newDetails.getSectionType().getCharType()));
        columns.add(Column.charCol("units", newDetails.getUnits().getChar()));
        columns.add(Column.string("geodatum", newDetails.getGeoDatum()));
        // Encoded as "D" or "L", the same form updateLithologyDepths writes and load decodes.
        columns.add(Column.charCol("lith_depth", newDetails.lithologyDepthsAreDrilled() ? 'D' : 'L'));
        columns.add(Column.string("colour", ColourUtils.DBColourString(newDetails.getColour(), false, false)));
        // The float scale is truncated by the int cast before the positivity test; for example,
        // 0.75 becomes 0 and is stored as NULL.
        columns.add(Column.intOrNull("scale", (int) newDetails.getDefaultChartScale()));

        // Each column adds "name=?," so the trailing comma is closed by the audit fragment
        // appended next. The WHERE clause selects by numeric well_id, not by well code.
        StringBuilder s = new StringBuilder("UPDATE ").append(conn.DBTableName("WELLS")).append(" SET ");
        columns.forEach(col -> s.append(col.fieldName).append("=?,"));
        s.append(Audit.sqlPreparedUpdateString());
        s.append(" WHERE well_id=").append(wellID);
        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(conn.modQuery(s.toString()))) {
            // n tracks the parameter index. After the 32 columns it is 32, so the next free index,
            // 33, is passed to audit.sqlPreparedUpdate.
            int n = 0;
            for (Column col : columns) stmt.setObject(++n, col.value, col.sqlType);
            audit.sqlPreparedUpdate(conn, stmt, ++n, false);
            stmt.executeUpdate();
            // This commit covers the column update. The WELL_TRACK statements below run after it,
            // and no commit follows them in this method.
            conn.commit();
        }
        // The parent link is rewritten only when the Integer IDs differ. For example, 5 to null
        // deletes the row only, null to 7 inserts (wellID,7), and 5 to 7 does both.
        if (!Objects.equals(details.getParentWellID(), newDetails.getParentWellID())) {
            String sql = "DELETE FROM " + conn.DBTableName("WELL_TRACK") + " WHERE WELL_ID=" + wellID;
            try (Statement stmt = conn.getDatabase().createStatement()) {
                stmt.executeUpdate(conn.modQuery(sql));
                if (newDetails.getParentWellID() != null) {
                    sql = "INSERT INTO " + conn.DBTableName("WELL_TRACK") + " (WELL_ID, PARENT_ID) VALUES "
                            + "(" + wellID + "," + newDetails.getParentWellID() + ")";
                    stmt.executeUpdate(conn.modQuery(sql));
                }
            }
        }
        // details is replaced only after all SQL succeeds, so an SQLException leaves the previous
        // record in memory.
        details = SerializationUtils.clone(newDetails);
    }

    // update well header in an unconnected workspace
    void updateInWorkspace(SBdb conn, com.valdetix.model3.well.WellHeader newDetails) {
        // The database must be unconnected, so update takes its early branch and the wellID of 0
        // is never used in SQL.
        if (conn.isConnected()) throw new IllegalArgumentException("Attempt to update workspace well header in connected database");
        try {
            update(conn, 0, newDetails);
        } catch(SQLException e) {
            // Turns the checked exception into an unchecked one via
            // SuppressedSQLException.withRollback, so callers need not declare SQLException. The
            // unconnected branch runs no SQL.
            throw SuppressedSQLException.withRollback("Unexcpected SQLException in workspace", e, conn);
        }
    }

    @Override
    public int compareTo(WellHeader o) {
        // Ordering is delegated entirely to the wrapped records, so it agrees with equals only as
        // far as that class makes it.
        return details.compareTo(o.details);
    }

    // updates well head from database if it's audit shows it to have been modified
    synchronized void  refresh(SBdb SB, int wellID, Statement stmt) throws SQLException, SBException {
        // Reads only the row's updated timestamp and reloads when it is later than the audit time
        // held in memory. A missing row or a NULL timestamp leaves the header as it is. The caller
        // owns the Statement. synchronized makes concurrent refresh calls on one header run one at
        // a time.
        String sql = "SELECT updated  FROM " + SB.DBTableName("WELLS") + " WHERE well_id=" + wellID;
        sql = SB.modQuery(sql);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
            Date time = rs.getTimestamp("updated");
            // audit.updated must be non-null here, since it is passed to after.
            if ((time != null)&&(time.after(audit.updated))) load(SB, wellID);
        }
    }

    /**
     * Unchecked, so load's callers are not forced to catch it; load throws it when no WELLS row
     * has the requested well_id.
     */
    public static class MissingWellException extends RuntimeException {
        public MissingWellException(String message) {
            super(message);
        }
    }

    // loads the well header from database wellID
    void load(SBdb sbdb, int wellID) throws SQLException, SBException, WellHeader.MissingWellException {
        // The LEFT JOIN keeps wells with no WELL_TRACK row, for which parent_id reads as NULL.
        // Audit columns are inserted with the alias w, so they come from the WELLS row.
        String sql = "SELECT well_name,well_alt_name,well_code,descrip,operator,client,country,loc_state,area,basin,"
                + "county,ocs,field,grid_x,grid_y,utmzone,spud_date,comp_date,td,sl,sb,rte,kicko,datum,type,units,"
                + Audit.sqlFieldString("w")
                + ",geodatum,lith_depth,colour,scale,lat_dec,long_dec,t.parent_id FROM "
                + sbdb.DBTableName("WELLS") + " w LEFT JOIN " + sbdb.DBTableName("WELL_TRACK") + " t ON t.well_id=w.well_id"
                + " WHERE w.well_id=" + wellID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                // A fresh record is built for each load. Any field skipped below keeps that
                // constructor's default, not the previous value.
                details = new com.valdetix.model3.well.WellHeader(0);

                details.setWellName(rs.getString("well_name"));
                details.setWellAltName(rs.getString("well_alt_name"));
                details.setWellCode(rs.getString("well_code"));
                details.setDescription(SB.getDBString(rs, "descrip"));
                details.setOperator(SB.getDBString(rs, "operator"));
                details.setClient(SB.getDBString(rs, "client"));
                details.setOcs(SB.getDBString(rs, "ocs"));
                details.setCountry(SB.getDBString(rs, "country"));
                details.setLocState(SB.getDBString(rs, "loc_state"));
                details.setArea(SB.getDBString(rs, "area"));
                details.setBasin(SB.getDBString(rs, "basin"));
                details.setCounty(SB.getDBString(rs, "county"));
                details.setField(SB.getDBString(rs, "field"));
                // getDouble returns 0 for SQL NULL, so grid values and terminal depth load as 0.
                // This matches update, which stores zero grid values as NULL.
                details.setGridX(rs.getDouble("grid_x"));
                details.setGridY(rs.getDouble("grid_y"));
                details.setUtmZone(SB.getDBString(rs, "utmzone"));
                details.setSpudDate(rs.getObject("spud_date", LocalDate.class));
                details.setCompletionDate(rs.getObject("comp_date", LocalDate.class));
                details.setTerminalDepth(rs.getDouble("td"));
                // The nullable depths use getDoubleOrNull, so NULL, which update writes for zero
                // or absent values, comes back as null.
                details.setSeaLevel(RSUtils.getDoubleOrNull(rs, "sl"));
                details.setSeaBed(RSUtils.getDoubleOrNull(rs, "sb"));
                details.setRotaryTableElevation(RSUtils.getDoubleOrNull(rs, "rte"));
                details.setKickOff(RSUtils.getDoubleOrNull(rs, "kicko"));
                details.setDatum(WellDatum.parse(rs.getInt("datum")));
                // Type and units are set only from a non-empty string; NULL or "" keeps the
                // constructor's default. Only the first character is used.
                String s = rs.getString("type");
                if ((s!= null) && (s.length() > 0)) details.setSectionType(SectionType.getSectionType(s.charAt(0)));
                s = rs.getString("units");
                if ((s!= null) && (s.length() > 0)) details.setUnits(DepthUnits.getUnits(s.charAt(0)));
                audit = new Audit(rs, "w");

                details.setGeoDatum(SB.getDBString(rs, "geodatum"));
                String lithString = SB.getDBString(rs, "lith_depth");
                // Only a first letter of 'D' or 'd' means drilled. An empty string, 'L' or any
                // other letter means logged.
                details.setLithologyDepthsAreDrilled(!lithString.isEmpty() && (lithString.toUpperCase().charAt(0)=='D'));

                details.setColour(ColourUtils.getDBColour(rs.getString("colour")));

                // A NULL scale keeps the default chart scale of the new record.
                Float scaleTemp = RSUtils.getFloatOrNull(rs, "scale");
                if (scaleTemp != null) details.setDefaultChartScale(scaleTemp);

                // The extra flag passed to SB.getBigDecimal is true only for SQLite databases. A
                // NULL coordinate leaves the new record's default.
                BigDecimal bdLatDec = SB.getBigDecimal(rs, "lat_dec", sbdb.getDBType()==DBType.SQLITE);
                if (bdLatDec != null) details.setLat_dec(bdLatDec.doubleValue());

                BigDecimal bdLongDec = SB.getBigDecimal(rs, "long_dec", sbdb.getDBType()==DBType.SQLITE);
                if (bdLongDec != null) details.setLong_dec(bdLongDec.doubleValue());

                // Read as Integer so the NULL from an unmatched LEFT JOIN stays null rather than
                // becoming 0.
                details.setParentWellID(rs.getObject("parent_id", Integer.class));

                // Loading can write to the database: when master values differ, update stores them
                // in WELLS and replaces details with the merged copy. The boolean result is not
                // used here.
                updateFromMaster(sbdb, true, wellID);

                // create a set of all the wellists that this well is a member of
                sql = "SELECT wellist_id FROM " + sbdb.DBTableName("WELLIST_MBR") + " WHERE well_id=" + wellID;
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) wellLists.add(rs.getInt("wellist_id"));
            } else
                throw new WellHeader.MissingWellException("Cannot create well with wellID: " + wellID);
        }
    }

    // writes all or part of this well details to a DEX file
    void writeDEX(Writer out, String eol, boolean fullHeader, char units) throws IOException {

        // Writes label = value lines ending in eol. With fullHeader false, only the section tag
        // and well name are written. Text fields are skipped when blank, and each getter must
        // return non-null because isBlank is called on it.
        out.write("[HEADER]"+eol);
        out.write("Well Name = " + getWellName()+eol);
        if (fullHeader) {
            out.write("Well Code = " + getWellCode()+eol);
            if (!getOperator().isBlank()) out.write("Operator = " + getOperator()+eol);
            if (!getField().isBlank()) out.write("Field = " + getField()+eol);
            if (!getCountry().isBlank()) out.write("Country = " + getCountry()+eol);
            if (!getCounty().isBlank()) out.write("County = " + getCounty()+eol);
            if (!getOcs().isBlank()) out.write("OCS number = " + getOcs()+eol);
            // Type and units are always written, so parseDEX can recover both even when every
            // optional field is absent.
            out.write("Type = " + details.getSectionType().getStringType()+eol);
            out.write("Units = " + details.getUnits().getFullName()+eol);
            if (getLong_dec() != null) out.write("Longitude = " + getLong_dec()+eol);
            if (getLat_dec() != null) out.write("Latitude = " + getLat_dec()+eol);
            // Grid values and terminal depth are written only when positive, so zero and negative
            // values are omitted.
            if (getGridX() > 0) out.write("Grid X = " + getGridX()+eol);
            if (getGridY() > 0) out.write("Grid Y = " + getGridY()+eol);
            // DISPLAY_FORMAT is the same formatter parseDEX uses, so dates written here parse
            // back.
            if (getSpudDate() != null) out.write("Spud Date = " + getSpudDate().format(DateUtils.DISPLAY_FORMAT) +eol);
            if (getCompletionDate() != null) out.write("Completion Date = " + getCompletionDate().format(DateUtils.DISPLAY_FORMAT) + eol);
            if (getTD() > 0) out.write("Terminal depth = " + DepthUtils.depthString(getTD(), details.getUnits(), 2, details.getSectionType())+eol);
            // Nullable depths are written only when present and formatted by
            // DepthUtils.depthString using the header's units and section type.
            if (getSL() != null) out.write("SL = " + DepthUtils.depthString(getSL(), details.getUnits(), 2, details.getSectionType())+eol);
            if (getSB() != null) out.write("SB = " + DepthUtils.depthString(getSB(), details.getUnits(), 2, details.getSectionType())+eol);
            if (getRTE() != null) out.write("RTE = " + DepthUtils.depthString(getRTE(), details.getUnits(), 2, details.getSectionType())+eol);
            if (getKicko() != null) out.write("Kick off depth = " + DepthUtils.depthString(getKicko(), details.getUnits(), 2, details.getSectionType())+eol);
            // The depth datum is always written as its short description.
            out.write("Depth Datum = " + details.getDatum().getShortDescr() +eol);
        }
    }

    // write this wellheader to a buffered writer using xml
    // indent is the number of space to add to the start of each line
    // returns the list of user IDs written by the audit
    LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws IOException {
        // Builds the indent by appending spaces until the length reaches indent; for example,
        // indent 4 gives four spaces, and 0 or a negative value gives none.
        String ind = new String();
        while (ind.length()<indent) ind += " ";
        out.write(ind+SB.getXMLfieldString("WellCode", details.getWellCode()));
        // Well code, country, type and units are always written; most other elements are written
        // only when they have a value.
        if (!details.getWellAltName().isBlank()) out.write(ind+SB.getXMLfieldString("WellAltName", details.getWellAltName()));
        out.write(ind+SB.getXMLfieldString("Country", getCountry()));
        out.write(ind+"<Type>"+details.getSectionType().getStringType()+"</Type>\n");
        out.write(ind+"<Units>"+details.getUnits().getFullName()+"</Units>\n");
        if (!getOperator().isBlank()) out.write(ind+SB.getXMLfieldString("Operator", getOperator()));
        if (!getOcs().isBlank()) out.write(ind+"<Ocs>"+getOcs()+"</Ocs>\n");
        if (!getField().isBlank()) out.write(ind+SB.getXMLfieldString("Field", getField()));
        if (!getCounty().isBlank()) out.write(ind+SB.getXMLfieldString("County", getCounty()));
        if (!getLocState().isBlank()) out.write(ind+SB.getXMLfieldString("LocState", getLocState()));
        if (!getArea().isBlank()) out.write(ind+SB.getXMLfieldString("Area", getArea()));
        if (!getBasin().isBlank()) out.write(ind+SB.getXMLfieldString("Basin", getBasin()));
        // Latitude and longitude are written whenever non-null, including 0.0, unlike the grid
        // values below, which need to be positive.
        if (getLat_dec() != null) out.write(ind+"<Latitude>"+getLat_dec()+"</Latitude>\n");
        if (getLong_dec() != null) out.write(ind+"<Longitude>"+getLong_dec()+"</Longitude>\n");
        if (!getGeoDatum().isBlank()) out.write(ind+SB.getXMLfieldString("GeodeticDatum", getGeoDatum()));
        if (getGridX() > 0) out.write(ind+"<GridX>"+getGridX()+"</GridX>\n");
        if (getGridY() > 0) out.write(ind+"<GridY>"+getGridY()+"</GridY>\n");
        if (!getUtmZone().isBlank()) out.write(ind+"<UTMZone>"+SB.getXMLstring(getUtmZone())+"</UTMZone>\n");
        // DB_DATE_FORMAT matches the formatter both parseXML methods use to read these dates back.
        if (getSpudDate() != null) out.write(ind+SB.getXMLfieldString("SpudDate", getSpudDate().format(DateUtils.DB_DATE_FORMAT)));
        if (getCompletionDate() != null)
            out.write(ind+SB.getXMLfieldString("CompletionDate", getCompletionDate().format(DateUtils.DB_DATE_FORMAT)));
        // Depths are converted from metres into the header's units with convFromM, and parseXML
        // converts back with convToM. Terminal depth is always written, even when it is 0.
        out.write(ind+"<TerminalDepth>"+DepthUtils.convFromM(getTD(), getDepthUnits(), details.getSectionType())+"</TerminalDepth>\n");
        out.write(ind+"<DepthDatum>"+details.getDatum().getShortDescr()+"</DepthDatum>\n");
        // Each nullable depth element appears only when the value is present, so parseXML leaves
        // the matching field untouched on import.
        if (getRTE() != null)
            out.write(ind+"<RotaryTableElevation>"+DepthUtils.convFromM(getRTE(), getDepthUnits(), details.getSectionType())+"</RotaryTableElevation>\n");
        if (getSL() != null)
            out.write(ind+"<SeaLevel>"+DepthUtils.convFromM(getSL(), getDepthUnits(), details.getSectionType())+"</SeaLevel>\n");
        if (getSB() != null) out.write(ind+"<SeaBed>"+DepthUtils.convFromM(getSB(), getDepthUnits(), details.getSectionType())+"</SeaBed>\n");
        if (getKicko() != null)
            out.write(ind+"<KickOffDepth>"+DepthUtils.convFromM(getKicko(), getDepthUnits(), details.getSectionType())+"</KickOffDepth>\n");
        // parseXML reads only the first letter: "Drilled" gives drilled, anything else gives
        // logged.
        out.write(ind+"<LithologyDepths>"+(details.lithologyDepthsAreDrilled()?"Drilled":"Logged")+"</LithologyDepths>\n");

        return audit.writeXML(out, indent);
    }

    // load the well header from a dex section - return true if the welldetails specify units
    boolean parseDEX(DEXFile.DEXsection section, int[] wellAbn) throws SBException {
        // label, value and sepChar are parallel lists read at the same index. abnSchemeID carries
        // an abundance scheme ID from one line to the next Discipline line. The loop is
        // order-sensitive: a later label overwrites an earlier one, and the datum rule depends on
        // Type having come first.
        int abnSchemeID = 0;
        boolean wellUnitsSet = false; // set true if we were able to determine units
        for (int i=0;i<section.label.size();i++) {
            String label = section.label.get(i).toUpperCase();
            String value = section.value.get(i);
            char sepChar = section.sepChar.get(i);

            // handle label/value pairs from well & outcrop headers
            if (label.equalsIgnoreCase("Operator")) details.setOperator(value);
            else if (label.equalsIgnoreCase("Well name")) details.setWellName(value);
            else if (label.equalsIgnoreCase("Well code")) details.setWellCode(value);
            else if (label.equalsIgnoreCase("Field")) details.setField(value);
            else if (label.equalsIgnoreCase("Country")) details.setCountry(value);
            else if (label.equalsIgnoreCase("County")) details.setCounty(value);
            else if (label.equalsIgnoreCase("OCS number")) details.setOcs(value);
            else if (label.equalsIgnoreCase("Type")) {
                // Any value other than "Outcrop", in any case, makes the section a well.
                if (value.equalsIgnoreCase("Outcrop")) details.setSectionType(SectionType.OUTCROP);
                else details.setSectionType(SectionType.WELL);
            } else if (label.equalsIgnoreCase("Units")) {
                // Only the first character of the value is used, upper-cased; for example,
                // "metres" gives 'M'. An empty value throws StringIndexOutOfBoundsException.
                details.setUnits(DepthUnits.getUnits(value.toUpperCase().charAt(0)));
                wellUnitsSet = true;
            }
            else if (label.equalsIgnoreCase("Longtitude") || label.equalsIgnoreCase("Longitude"))
                details.setLong_dec(Double.parseDouble(value));
            else if (label.equalsIgnoreCase("Latitude")) details.setLat_dec(Double.parseDouble(value));
            else if (label.equalsIgnoreCase("Grid X")) details.setGridX(Double.parseDouble(value));
            else if (label.equalsIgnoreCase("Grid Y")) details.setGridY(Double.parseDouble(value));
            else if (label.equalsIgnoreCase("Spud Date")) {
                try {
                    // A date that does not match DISPLAY_FORMAT is ignored, and the previous date
                    // stays.
                    details.setSpudDate(LocalDate.parse(value,DateUtils.DISPLAY_FORMAT));
                } catch (DateTimeParseException e) {
                    // eat this exception
                }
            }
            else if (label.equalsIgnoreCase("Completion Date")) {
                try {
                    details.setCompletionDate(LocalDate.parse(value, DateUtils.DISPLAY_FORMAT));
                } catch (DateTimeParseException e) {
                    // eat this exception
                }
            }
            else if (label.equalsIgnoreCase("Terminal depth")) {
                try {
                    // For "Terminal depth" a parse error is only printed. Under "Total depth", SL,
                    // SB, RTE and kick-off depth, the SBException propagates to the caller.
                    details.setTerminalDepth(util.DepthUtils.parseDepthString(value));
                } catch (SBException ue) {
                    System.out.println("Exception parsing td: "+ue);
                }
            }
            else if (label.equalsIgnoreCase("Total depth")) details.setTerminalDepth(util.DepthUtils.parseDepthString(value));
                // note that depths are expected to be in the depth WellUnits only
             else if (label.equalsIgnoreCase("SL")) details.setSeaLevel(util.DepthUtils.parseDepthString(value));
            else if (label.equalsIgnoreCase("SB")) details.setSeaBed(util.DepthUtils.parseDepthString(value));
            else if (label.equalsIgnoreCase("RTE")) details.setRotaryTableElevation(util.DepthUtils.parseDepthString(value));
            else if (label.equalsIgnoreCase("Kick off depth")) details.setKickOff(util.DepthUtils.parseDepthString(value));
            else if (label.equalsIgnoreCase("Depth Datum")) {
                // The section type at this point decides: when Type appears later in the section,
                // this check sees whatever type was set before it.
                if (details.getSectionType()== SectionType.OUTCROP)
                    details.setDatum(WellDatum.SEA_LEVEL); // force sea level datum for outcrop
                else details.setDatum(WellDatum.parse(value));
            } else if (label.equalsIgnoreCase("Abundance scheme ID")) {
                // Held until the next Discipline line with a ':' separator. For example,
                // "Abundance scheme ID = 7" followed by such a line stores 7 at the slot given by
                // SBdb.did2i of the discipline's first character. The ID is then reset, so a
                // second discipline without a new ID stores 0.
                abnSchemeID = Integer.parseInt(value);
            } else if (label.equalsIgnoreCase("Discipline") && (sepChar == ':')) {
                wellAbn[SBdb.did2i(value.charAt(0))] = abnSchemeID;
                abnSchemeID = 0;
            }
        }
        // True only when a Units line was seen, so callers can tell whether the units came from
        // the file or are the defaults.
        return wellUnitsSet;
    }

    // parse an XML tag representing a well
    @Deprecated // use parseXML(Element xml) instead
    void parseXML(String chars, String element) throws ParseException {
        // Element names are matched case-sensitively. Depths are converted with the units and
        // section type current when each element arrives, so Units and Type must come before the
        // depths for a correct conversion.
        if (element.compareTo("WellCode")==0) {
            details.setWellCode(chars);
        } else if (element.compareTo("Country")==0) {
            details.setCountry(chars);
        } else if (element.compareTo("County")==0) {
            details.setCounty(chars);
        } else if (element.compareTo("Field")==0) {
            details.setField(chars);
        } else if (element.compareTo("Type")==0) {
            // Any other type text leaves the section type as it was; this never switches back to a
            // well.
            if (chars.compareToIgnoreCase("Outcrop")==0) {
                details.setSectionType(SectionType.OUTCROP);
            }
        } else if (element.compareTo("Operator")==0) {
            details.setOperator(chars);
        } else if (element.compareTo("Ocs")==0) {
            details.setOcs(chars);
        } else if (element.compareTo("Longitude")==0) {
            details.setLong_dec(Double.parseDouble(chars));
        } else if (element.compareTo("Latitude")==0) {
            details.setLat_dec(Double.parseDouble(chars));
        } else if (element.compareTo("GeodeticDatum")==0) {
            details.setGeoDatum(chars);
        } else if (element.compareTo("GridX")==0) {
            details.setGridX(Double.parseDouble(chars));
        } else if (element.compareTo("GridY")==0) {
            details.setGridY(Double.parseDouble(chars));
        } else if (element.compareTo("SpudDate")==0) {
            // Parsed with the same DB_DATE_FORMAT that writeXML uses; unparseable text throws
            // DateTimeParseException.
            details.setSpudDate(LocalDate.from(DateUtils.DB_DATE_FORMAT.parse(chars)));
        } else if (element.compareTo("CompletionDate")==0) {
            details.setCompletionDate(LocalDate.from(DateUtils.DB_DATE_FORMAT.parse(chars)));
        } else if (element.compareTo("Units")==0) {
            // Only the upper-cased first character is used; empty text throws
            // StringIndexOutOfBoundsException.
            details.setUnits(DepthUnits.getUnits(chars.toUpperCase().charAt(0)));
        } else if (element.compareTo("TerminalDepth")==0) {
            // Values are parsed as float before conversion, so they carry float precision into the
            // double field.
            details.setTerminalDepth(DepthUtils.convToM(Float.parseFloat(chars), details.getUnits(), details.getSectionType()));
        } else if (element.compareTo("SeaLevel")==0) {
            details.setSeaLevel(DepthUtils.convToM(Float.parseFloat(chars), details.getUnits(), details.getSectionType()));
        } else if (element.compareTo("SeaBed")==0) {
            details.setSeaBed(DepthUtils.convToM(Float.parseFloat(chars), details.getUnits(), details.getSectionType()));
        } else if (element.compareTo("KickOffDepth")==0) {
            details.setKickOff(DepthUtils.convToM(Float.parseFloat(chars), details.getUnits(), details.getSectionType()));
        } else if (element.compareTo("RotaryTableElevation")==0) {
            details.setRotaryTableElevation(DepthUtils.convToM(Float.parseFloat(chars), details.getUnits(), details.getSectionType()));
        } else if (element.compareTo("DepthDatum")==0) {
            details.setDatum(WellDatum.parse(chars));
        }
    }

    /**
     * Compares a workspace header with its stored counterpart and returns a status colour. A
     * missing stored header means not stored. Otherwise MergeStatus starts at stored and each
     * comparison can change it. Well name, code, description, client, colour and scale are not
     * compared.
     */
    static Color getStatus(com.valdetix.model3.well.WellHeader wsH, com.valdetix.model3.well.WellHeader dbH) {
        if (dbH==null) return SbugsStatus.NOTSTORED;
        MergeStatus m = new MergeStatus(SbugsStatus.STORED);
        m.compareCharField("Well/outcrop", wsH.getSectionType().getCharType(), dbH.getSectionType().getCharType());
        m.compareCharField("Depth units", wsH.getUnits().getChar(), dbH.getUnits().getChar());
        m.compareStringField("Operator", wsH.getOperator(), dbH.getOperator(), true);
        m.compareStringField("OCS number", wsH.getOcs(), dbH.getOcs(), true);
        m.compareLocalDateField("Spud date", wsH.getSpudDate(), dbH.getSpudDate());
        m.compareLocalDateField("Completion date", wsH.getCompletionDate(), dbH.getCompletionDate());
        m.compareStringField("Country", wsH.getCountry(), dbH.getCountry(), true);
        m.compareStringField("County", wsH.getCounty(), dbH.getCounty(), true);
        m.compareStringField("State", wsH.getLocState(), dbH.getLocState(), true);
        m.compareStringField("Field", wsH.getField(), dbH.getField(), true);
        m.compareStringField("Basin", wsH.getBasin(), dbH.getBasin(), true);
        m.compareStringField("Area", wsH.getArea(), dbH.getArea(), true);
        m.compareStringField("Geodetic datum", wsH.getGeoDatum(), dbH.getGeoDatum(), true);
        m.compareDoubleField("Grid X", wsH.getGridX(), dbH.getGridX());
        m.compareDoubleField("Grid Y", wsH.getGridY(), dbH.getGridY());
        m.compareStringField("UTM Zone", wsH.getUtmZone(), dbH.getUtmZone(), true);
        m.compareNullableDoubleField("Latitude", wsH.getLat_dec(), dbH.getLat_dec());
        m.compareNullableDoubleField("Longitude", wsH.getLong_dec(), dbH.getLong_dec());
        m.compareIntField("Depth datum", wsH.getDatum().getDbInt(), dbH.getDatum().getDbInt());
        m.compareNullableDoubleField("RTE", wsH.getRotaryTableElevation(), dbH.getRotaryTableElevation());
        m.compareNullableDoubleField("Sea Level", wsH.getSeaLevel(), dbH.getSeaLevel());
        m.compareNullableDoubleField("Sea Bed", wsH.getSeaBed(), dbH.getSeaBed());
        m.compareNullableDoubleField("Kickoff depth", wsH.getKickOff(), dbH.getKickOff());
        m.compareDoubleField("Termination depth", wsH.getTerminalDepth(), dbH.getTerminalDepth());
        // The lithology flags are compared as 'D' or 'L' characters, the same codes used in the
        // database.
        m.compareCharField("Lithology depths",wsH.lithologyDepthsAreDrilled()?'D':'L',dbH.lithologyDepthsAreDrilled()?'D':'L');

        return m.getStatus();
    }

    /**
     * Merges a linked header into this one. Type and units are compared only to feed the status
     * and are never copied. For the other fields, each MergeStatus comparison returns the value to
     * keep, which is stored into a copy. The copy is written through update only when the final
     * status is part stored.
     */
    void updateFromLink(SBdb db, int wellID, com.valdetix.model3.well.WellHeader link) throws SQLException {
        MergeStatus m = new MergeStatus(SbugsStatus.NOTSTORED);
        m.compareCharField("Well/outcrop", details.getSectionType().getCharType(), link.getSectionType().getCharType());
        m.compareCharField("Depth units", details.getUnits().getChar(), link.getUnits().getChar());
        // Merging into a copy keeps details unchanged unless update succeeds.
        com.valdetix.model3.well.WellHeader headerCopy = getWellHeaderCopy();

        headerCopy.setOperator(m.compareStringField("Operator", link.getOperator(), getOperator(), true));
        headerCopy.setOcs(m.compareStringField("OCS number", link.getOcs(), getOcs(), true));
        headerCopy.setSpudDate(m.compareLocalDateField("Spud date", link.getSpudDate(), details.getSpudDate()));
        headerCopy.setCompletionDate(m.compareLocalDateField("Completion date", link.getCompletionDate(),
                details.getCompletionDate()));
        headerCopy.setCountry(m.compareStringField("Country", link.getCountry(), details.getCountry(), true));
        headerCopy.setCounty(m.compareStringField("County", link.getCounty(), details.getCounty(), true));
        headerCopy.setField(m.compareStringField("Field", link.getField(), details.getField(), true));
        headerCopy.setLocState(m.compareStringField("State", link.getLocState(), details.getLocState(), true));
        headerCopy.setBasin(m.compareStringField("Basin",link.getBasin(), details.getBasin(), true));
        headerCopy.setArea(m.compareStringField("Area", link.getArea(), details.getArea(), true));
        headerCopy.setGeoDatum(m.compareStringField("Geodetic datum", link.getGeoDatum(), details.getGeoDatum(), true));
        headerCopy.setGridX(m.compareDoubleField("Grid X", link.getGridX(), details.getGridX()));
        headerCopy.setGridY(m.compareDoubleField("Grid Y", link.getGridY(), details.getGridY()));
        headerCopy.setUtmZone(m.compareStringField("UTM zone", link.getUtmZone(), details.getUtmZone(), true));
        headerCopy.setLat_dec(m.compareNullableDoubleField("Latitude", link.getLat_dec(), details.getLat_dec()));
        headerCopy.setLong_dec(m.compareNullableDoubleField("Longitude", link.getLong_dec(), details.getLong_dec()));
        // The comparison yields a datum code, which is turned back into a WellDatum.
        headerCopy.setDatum(WellDatum.parse(
                m.compareIntField("Depth datum", link.getDatum().getDbInt(), details.getDatum().getDbInt())));
        headerCopy.setRotaryTableElevation(m.compareNullableDoubleField("RTE", link.getRotaryTableElevation(),
                details.getRotaryTableElevation()));
        headerCopy.setSeaLevel(m.compareNullableDoubleField("Sea Level", link.getSeaLevel(), details.getSeaLevel()));
        headerCopy.setSeaBed(m.compareNullableDoubleField("Sea Bed", link.getSeaBed(), details.getSeaBed()));
        headerCopy.setKickOff(m.compareNullableDoubleField("Kickoff depth", link.getKickOff(), details.getKickOff()));
        headerCopy.setTerminalDepth(m.compareDoubleField("Terminal depth", link.getTerminalDepth(), details.getTerminalDepth()));

        // update writes every column and then replaces details with the merged copy; any other
        // status leaves both the database and memory untouched.
        if (m.getStatus()==SbugsStatus.PARTSTORED) update(db, wellID, headerCopy);
    }

    // parse an XML tag representing a well
    void parseXML(Element xml) throws ParseException {
        // Each child element is optional: getChildTextNormalize returns null for a missing child,
        // which leaves the field as it was, and trims surrounding whitespace. Type and units are
        // read before any depth whatever their order in the XML, so depth conversion always uses
        // the file's units.
        String strg;

        if ((strg = xml.getChildTextNormalize("WellCode")) != null)
            details.setWellCode(strg);
        if ((strg = xml.getChildTextNormalize("WellAltName")) != null)
            details.setWellAltName(strg);
        if ((strg = xml.getChildTextNormalize("Country")) != null)
            details.setCountry(strg);
        // Only "Outcrop" changes the type; any other value keeps the current type.
        if (((strg = xml.getChildTextNormalize("Type")) != null)&&(strg.compareToIgnoreCase("Outcrop")==0))
             details.setSectionType(SectionType.OUTCROP);
        // Only the first character is used; an empty Units element throws
        // StringIndexOutOfBoundsException.
        if ((strg = xml.getChildTextNormalize("Units")) != null)
            details.setUnits(DepthUnits.getUnits(strg.toUpperCase().charAt(0)));
        if ((strg = xml.getChildTextNormalize("Operator")) != null)
            details.setOperator(strg);
        if ((strg = xml.getChildTextNormalize("Ocs")) != null)
            details.setOcs(strg);
        if ((strg = xml.getChildTextNormalize("Field")) != null)
            details.setField(strg);
        if ((strg = xml.getChildTextNormalize("County")) != null)
            details.setCounty(strg);
        if ((strg = xml.getChildTextNormalize("LocState")) != null)
            details.setLocState(strg);
        if ((strg = xml.getChildTextNormalize("Area")) != null)
            details.setArea(strg);
        if ((strg = xml.getChildTextNormalize("Basin")) != null)
            details.setBasin(strg);
        if ((strg = xml.getChildTextNormalize("Latitude")) != null)
            details.setLat_dec(Double.parseDouble(strg));
        if ((strg = xml.getChildTextNormalize("Longitude")) != null)
            details.setLong_dec(Double.parseDouble(strg));
        if ((strg = xml.getChildTextNormalize("GeodeticDatum")) != null)
            details.setGeoDatum(strg);
        if ((strg = xml.getChildTextNormalize("GridX")) != null)
            details.setGridX(Double.parseDouble(strg));
        if ((strg = xml.getChildTextNormalize("GridY")) != null)
            details.setGridY(Double.parseDouble(strg));
        if ((strg = xml.getChildTextNormalize("UTMZone")) != null)
            details.setUtmZone(strg);
        if ((strg = xml.getChildTextNormalize("SpudDate")) != null)
            details.setSpudDate(LocalDate.from(DateUtils.DB_DATE_FORMAT.parse(strg)));
        if ((strg = xml.getChildTextNormalize("CompletionDate")) != null)
            details.setCompletionDate(LocalDate.from(DateUtils.DB_DATE_FORMAT.parse(strg)));
        // Converted to metres using the units and section type set above, the reverse of
        // writeXML's convFromM.
        if ((strg = xml.getChildTextNormalize("TerminalDepth")) != null)
            details.setTerminalDepth(DepthUtils.convToM(Double.parseDouble(strg), details.getUnits(), details.getSectionType()));

        if ((strg = xml.getChildTextNormalize("DepthDatum")) != null)
            details.setDatum(WellDatum.parse(strg));
        if ((strg = xml.getChildTextNormalize("RotaryTableElevation")) != null)
            details.setRotaryTableElevation(DepthUtils.convToM(Double.parseDouble(strg), details.getUnits(), details.getSectionType()));
        if ((strg = xml.getChildTextNormalize("SeaLevel")) != null)
            details.setSeaLevel(DepthUtils.convToM(Double.parseDouble(strg), details.getUnits(), details.getSectionType()));
        if ((strg = xml.getChildTextNormalize("SeaBed")) != null)
            details.setSeaBed(DepthUtils.convToM(Double.parseDouble(strg), details.getUnits(), details.getSectionType()));
        if ((strg = xml.getChildTextNormalize("KickOffDepth")) != null)
            details.setKickOff(DepthUtils.convToM(Double.parseDouble(strg), details.getUnits(), details.getSectionType()));
        // A first letter of 'D' after upper-casing means drilled; "Logged" or any other text means
        // logged.
        if ((strg = xml.getChildTextNormalize("LithologyDepths")) != null)
            details.setLithologyDepthsAreDrilled(strg.toUpperCase().trim().charAt(0)=='D');
    }

    // removes wellListID from this wells list of lists
    void removeFromWellList(int wellListID) {
        // Changes memory only; the membership table changes when storeWellListMembership runs.
        wellLists.remove(Integer.valueOf(wellListID));
    }

    // returns true if this well is a member of wellListID
    public boolean isWellListMember(int wellListID) {
        // Checks the in-memory set, which reflects unsaved adds and removes.
        return wellLists.contains(wellListID);
    }

    // returns the list of well lists that this well is a member of
    public Set<Integer> getWellListIDs() {
        // Returns a copy, so changes to the result do not alter this well's membership.
        return new HashSet<>(wellLists);
    }

    // add this well to wellListID and returns true if it wasn't already in that list
    boolean addToWellList(int projID) throws SQLException {
        // Changes memory only and returns false when the ID is already present.
        return wellLists.add(projID);
    }

    // store this wells well list membership for wellID in the database
    // all well list members should have been stored in database and
    // allocated an ID
    void storeWellListMembership(SBdb sbdb, int wellID) throws SQLException {
        // delete the existing list memembership from the DB
        String sql = "DELETE FROM " + sbdb.DBTableName("WELLIST_MBR") + " WHERE well_id=" + wellID;
        // Deletes all membership rows for wellID and then inserts one row per ID in the set, so an
        // empty set leaves the well in no lists. No commit happens here; if an insert fails, the
        // earlier statements have already run.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));

            // re-write membership info
            for (Integer projID : wellLists) {
                sql = "INSERT INTO " + sbdb.DBTableName("WELLIST_MBR") + " (wellist_id,well_id) VALUES ";
                sql += "(" + projID + "," + wellID + ")";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
    }

    // copies the audit fields from database into the specified workspace
    public void fillAuditWorkspace(SBdb db, SBdb ws) throws SQLException, SBException {
        // Delegates to the current Audit object, which load replaces on each reload.
        audit.fillWorkspace(db, ws);
    }

    /**
     * These depths are computed by the wrapped record as doubles and narrowed to float, so they
     * lose precision beyond float range.
     */
    public float getRTDepth() { return (float) details.getRTDepth(); }

    public float getSLDepth() { return (float) details.getSLDepth(); }

    public float getSBDepth() { return (float) details.getSBDepth(); }

}
