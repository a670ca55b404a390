package com.valdetix.model3.well;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.ConnectionProvider;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;
import util.SB;

public class WellSearchService {

    private final ConnectionProvider conn;

    public WellSearchService(ConnectionProvider conn) {
        this.conn = conn;
    }

    /**
     * Find WellHeaders matching the specified search parameters.
     * @param params a partially filled WellHeader with search parameters.  At present, only Section Type and the
     * following strings:  Well Name (and Alt. Well Name), Well Code, Country, Field, Basin, Area, County, Location
     * State, Operator, and Client are used.  These string values can use % as a wildcard.
     * @return the Well Headers found in the search, sorted in their natural order.
     */
    public List<WellHeader> search(WellHeader params) throws SQLException {
        // The alias "w" is used only to qualify well_code, here and in the ORDER BY.
        String sql = "SELECT well_id,well_name,well_alt_name,well_code,country,field,basin,area,operator,client,"
                + "county,loc_state,type,acm FROM " + conn.DBTableName("WELLS") + " w ";
        List<String> sqlWhere = new LinkedList<>();
        // compareTo("%") > 0 admits only values that sort after "%": an empty string or a lone "%"
        // adds no clause, as does any value starting with a character that sorts at or below '%',
        // such as a space, '!', '"', '#' or '$'.
        if (params.getWellName().compareTo("%") > 0) {
            // Both name columns are matched with the same pattern, so a search by name also finds
            // wells whose alternate name matches.
            sqlWhere.add(" ( ucase(well_name) like " + SB.DBString(params.getWellName().toUpperCase()) +
                    " OR ucase(well_alt_name) like " + SB.DBString(params.getWellName().toUpperCase()) + " )");
        }
        if (params.getWellCode().compareTo("%") > 0) {
            sqlWhere.add("ucase(w.well_code) like " + SB.DBString(params.getWellCode().toUpperCase()));
        }
        if (params.getCountry().compareTo("%") > 0) {
            sqlWhere.add("ucase(country) like " + SB.DBString(params.getCountry().toUpperCase()));
        }
        if (params.getField().compareTo("%") > 0) {
            sqlWhere.add("ucase(field) like " + SB.DBString(params.getField().toUpperCase()));
        }
        if (params.getBasin().compareTo("%") > 0) {
            sqlWhere.add(" ucase(basin) like " + SB.DBString(params.getBasin().toUpperCase()));
        }
        if (params.getArea().compareTo("%") > 0) {
            sqlWhere.add(" ucase(area) like " + SB.DBString(params.getArea().toUpperCase()));
        }
        if (params.getLocState().compareTo("%") > 0) {
            sqlWhere.add(" ucase(loc_state) like " + SB.DBString(params.getLocState().toUpperCase()));
        }
        if (params.getCounty().compareTo("%") > 0) {
            sqlWhere.add(" ucase(county) like " + SB.DBString(params.getCounty().toUpperCase()));
        }
        if (params.getOperator().compareTo("%") > 0) {
            sqlWhere.add(" ucase(operator) like " + SB.DBString(params.getOperator().toUpperCase()));
        }
        if (params.getClient().compareTo("%") > 0) {
            sqlWhere.add(" ucase(client) like " + SB.DBString(params.getClient().toUpperCase()));
        }
        if (params.getSectionType() != null) {
            // The section type filter is the one exact, case-sensitive match; it compares the
            // stored type column with the enum's single charType.
            sqlWhere.add(" type='" + params.getSectionType().charType + "'");
        }
        // With no usable criteria the query has no WHERE clause and returns every well in the
        // table.
        if (!sqlWhere.isEmpty()) {
            sql += " WHERE " + StringUtils.join(sqlWhere, " AND ");
        }
        // The database order is case-insensitive, but the list is sorted again in natural order
        // below, so this order holds only if that sort fails.
        sql += " ORDER BY ucase(well_name),ucase(w.well_code),ucase(country),ucase(field)";
        List<WellHeader> results = new ArrayList<>();
        try (Statement stmt = conn.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(conn.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id");
                WellHeader result = new WellHeader(wellID);
                result.setWellName(rs.getString("well_name"));
                result.setWellAltName(rs.getString("well_alt_name"));
                result.setWellCode(rs.getString("well_code"));
                result.setCountry(rs.getString("country"));
                result.setField(rs.getString("field"));
                result.setBasin(rs.getString("basin"));
                result.setArea(rs.getString("area"));
                result.setOperator(rs.getString("operator"));
                result.setClient(rs.getString("client"));
                result.setCounty(rs.getString("county"));
                result.setLocState(rs.getString("loc_state"));
                result.setSectionType(SectionType.getSectionType(SB.getDBChar(rs, "type")));
                result.setAcm(rs.getInt("acm"));
                results.add(result);
            }
        }
        // A failing compareTo, for example on a null field read from the database, is logged and
        // the unsorted, database-ordered list is returned instead of an error.
        try {
            Collections.sort(results);
        } catch (RuntimeException ex) {
            Logger.getLogger(WellSearchService.class.getName()).log(Level.WARNING,
                    "Error sorting well search results", ex);
        }
        return results;
    }

    /**
     * Searches the WELLS_MASTER table for wells matching the specified criteria and returns their names, codes, and
     * countries.
     * @param wellName search string for well name, which may contain % as wildcard.
     * @param wellCode search string for well code, which may contain % as wildcard
     * @param country search string for country name, which may contain % as wildcard
     * @return a list of WellHeaders holding only well name, well code and country
     * @throws InvalidFieldException if no search term is specified
     */
    public List<WellHeader> searchMaster(String wellName, String wellCode, String country)
            throws SQLException, InvalidFieldException {
        boolean clauseAdded = false;
        // " WHERE " is written before any clause is known, so the exception below must stop the
        // query when no clause is added, or the SQL would end in "WHERE  ORDER BY".
        String sql = "SELECT well_name,well_code,country FROM " + conn.DBTableName("WELLS_MASTER") + " WHERE ";
        if (wellName.trim().compareTo("%") > 0) {
            clauseAdded = true;
            // Unlike search, the terms are trimmed, both for the compareTo test above and before
            // upper-casing.
            sql += " ucase(well_name) like " + SB.DBString(wellName.trim().toUpperCase());
        }
        if (wellCode.trim().compareTo("%") > 0) {
            if (clauseAdded) {
                sql += " AND ";
            }
            clauseAdded = true;
            sql += " ucase(well_code) like " + SB.DBString(wellCode.trim().toUpperCase());
        }
        if (country.trim().compareTo("%") > 0) {
            if (clauseAdded) {
                sql += " AND ";
            }
            clauseAdded = true;
            sql += " ucase(country) like " + SB.DBString(country.trim().toUpperCase());
        }
        if (!clauseAdded) {
            throw new InvalidFieldException("No search terms specified.");
        }
        sql += " ORDER BY ucase(well_name),ucase(well_code),ucase(country)";
        List<WellHeader> results = new ArrayList<>();
        try (Statement stmt = conn.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(conn.modQuery(sql));
            while (rs.next()) {
                // Master rows have no well id, so each header is built with id 0 and only name,
                // code and country set.
                WellHeader result = new WellHeader(0);
                result.setWellName(rs.getString("well_name"));
                result.setWellCode(rs.getString("well_code"));
                result.setCountry(rs.getString("country"));
                results.add(result);
            }
        }
        return results;
    }
}
