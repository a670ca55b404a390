package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import util.InvalidFieldException;

/**
 * Class to hold information about a well that matches the search criteria.
 *
 */
public class WellSearchResult implements Comparable {

    /**
     * Fields are filled directly by the search methods; searchMaster sets only name, code and
     * country, so the rest stay null and units stays '\0'.
     */
    String wellName;
    String wellCode;
    String country;
    String field;
    String oper;
    String county;
    String location;
    String permisson;
    char units;
    int wellID;

    /**
     * Get well name from the object.
     *
     * @return Well name.
     */
    public String getWellName() {
        return wellName;
    }

    /**
     * Get wellbore code from the object.
     *
     * @return Wellbore code.
     */
    public String getWellCode() {
        return wellCode;
    }

    /**
     * Get country name from the object.
     *
     * @return Country name.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Get county name from the object.
     *
     * @return County name.
     */
    public String getCounty() {
        return county;
    }

    /**
     * Get field name from the object.
     *
     * @return Field name.
     */
    public String getField() {
        return field;
    }

    /**
     * Get operator company name from the object.
     *
     * @return Operator company name.
     */
    public String getOperator() {
        return oper;
    }

    /**
     * Get well ID from the object.
     *
     * @return Well ID.
     */
    public int getWellID() {
        return wellID;
    }

    /**
     * Get unit character (M or F) from the object.
     *
     * @return Unit character (M or F).
     */
    public char getUnits() {
        return units;
    }

    /**
     * Get permission string.
     *
     * @return Permission string.
     */
    public String getPermission() {
        return permisson;
    }

    @Override
    public int compareTo(Object rhs) {
        // Raw Comparable bridge; a non-WellSearchResult argument throws ClassCastException.
        return compareTo((WellSearchResult) rhs);
    }

    public int compareTo(WellSearchResult rhs) {
        // Same name ignoring case falls back to the wellbore code, so wells sharing a name still
        // get a stable order.
        if (wellName.equalsIgnoreCase(rhs.wellName)) {
            return wellCode.compareToIgnoreCase(rhs.wellCode);
        }

        return compareTo(wellName, rhs.wellName);
    }

    /**
     * Deal with the situation where well names have different delimiters and
     * may contain numbers.
     *
     * @param lhs Left Hand String.
     * @param rhs Right Hand String.
     * @return Integer describing how lhs compares with rhs.
     */
    public static int compareTo(String lhs, String rhs) {
        // Names are split on space, slash, hyphen and underscore, so "A-10" and "A 10" line up
        // component by component.
        String splitParams = "[\\ \\/\\-\\_]";
        String[] s1 = lhs.split(splitParams);
        String[] s2 = rhs.split(splitParams);

        for (int i = 0; i < Math.min(s1.length, s2.length); i++) {
            // Only components that differ need the numeric comparison; equal ones move on to the
            // next pair.
            int c = s1[i].compareTo(s2[i]);
            if (c != 0) {
                int r = compareNameComponent(s1[i], s2[i]);
                if (r != 0) {
                    return r;
                }
            }
        }
        // All shared components tied, so the raw strings decide; this also orders a shorter name
        // that is a prefix of a longer one.
        return lhs.compareTo(rhs);
    }

    /**
     * Compares the leading digit run numerically, then the remaining suffix as text, e.g. "9B" vs
     * "10A" gives 9 - 10 = -1, and "12A" vs "12B" compares "A" with "B".
     */
    private static int compareNameComponent(String s1, String s2) {
        try {
            if (s1.length() > 0 && s2.length() > 0) {
                String s1Suffix = "";
                String s2Suffix = "";

                int i = 0;
                for (i = 0; i < s1.length() && Character.isDigit(s1.charAt(i)); i++) {
                }
                if (i < s1.length()) {
                    s1Suffix = s1.substring(i);
                }
                s1 = s1.substring(0, i);

                for (i = 0; i < s2.length() && Character.isDigit(s2.charAt(i)); i++) {
                }
                if (i < s2.length()) {
                    s2Suffix = s2.substring(i);
                }
                s2 = s2.substring(0, i);

                // A component with no leading digits counts as 0, so "A" and "0A" compare by
                // suffix alone.
                int number1 = (s1.isEmpty() ? 0 : Integer.parseInt(s1));
                int number2 = (s2.isEmpty() ? 0 : Integer.parseInt(s2));

                if (number1 == number2) {
                    return s1Suffix.compareTo(s2Suffix);
                }
                // Digit runs too long for an int throw NumberFormatException, which drops through
                // to plain string comparison.
                return number1 - number2;
            }
        } catch (NumberFormatException e) {
            System.out.println("message from NFE: " + e.getMessage());
        }

        // Reached for an empty component or an oversized number; by then s1 and s2 may already
        // hold only their digit prefixes.
        return s1.compareTo(s2);
    }

    /**
     * Doubles single quotes so the value can be used inside an SQL string
     * literal.
     */
    private static String escapeQuotes(String value) {
        // Applied to every user value placed inside a quoted LIKE literal so an embedded quote
        // cannot end the literal.
        return value.replace("'", "''");
    }

    /**
     * Search the Well database for a Well that is already present.
     * <p>
     * Returns a List of WellSearchResult objects.
     * <p>
     * Searching is done using SQL LIKE so % and _ may be used in the search
     * strings.
     *
     * @param wellCode Wellbore code.
     * @param wellName Well name.
     * @param country Country name.
     * @param field Field name.
     * @param oper Operator company name.
     * @param county County name.
     * @return List of WellSearchResult objects.
     * @throws SQLException If error with database occurs.
     */
    public static List search(SBdb SB, String wellName, String wellCode, String country, String field, String oper,
            String county) throws SQLException {
        // LinkedList collects rows of unknown count; a fresh ArrayList is returned at the end.
        List results = new LinkedList();

        String sql = "SELECT well_name,w.well_code,country,field,operator,county,well_id,v.acm FROM "
                + SB.DBTableName("WELLS") + " w," + SB.DBTableName("WELL_IDENT") + " v WHERE w.well_code=v.well_code ";

        // Values sorting at or below "%" (empty or a bare "%") add no filter, so they match
        // everything.
        if (wellName.compareTo("%") > 0) {
            sql += " AND ucase(well_name) like '" + escapeQuotes(wellName.trim().toUpperCase()) + "'";
        }
        if (wellCode.compareTo("%") > 0) {
            sql += " AND ucase(w.well_code) like '" + escapeQuotes(wellCode.trim().toUpperCase()) + "'";
        }
        if (country.compareTo("%") > 0) {
            sql += " AND ucase(country) like '" + escapeQuotes(country.trim().toUpperCase()) + "'";
        }
        if (field.compareTo("%") > 0) {
            sql += " AND ucase(field) like '" + escapeQuotes(field.trim().toUpperCase()) + "'";
        }
        if (county.compareTo("%") > 0) {
            sql += " AND ucase(county) like '" + escapeQuotes(county.trim().toUpperCase()) + "'";
        }
        if (oper.compareTo("%") > 0) {
            sql += " AND ucase(operator) like '" + escapeQuotes(oper.trim().toUpperCase()) + "'";
        }

        // The database orders case-insensitively, but the list is re-sorted afterwards with the
        // name-aware comparator.
        sql += " ORDER BY ucase(well_name),ucase(w.well_code),ucase(country),ucase(field)";

        try (Statement stmt = SB.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(SB.modQuery(sql));

            while (rs.next()) {
                WellSearchResult result = new WellSearchResult();

                result.wellName = rs.getString("well_name");
                result.wellCode = rs.getString("well_code");
                result.country = rs.getString("country");
                result.field = rs.getString("field");
                result.oper = rs.getString("operator");
                result.county = rs.getString("county");

                result.wellID = rs.getInt("well_id");
                // The acm column is turned into the permission string held by each result.
                result.permisson = SBRestrictable.getPermissionString(rs.getInt("acm"));

                // Rows for which checkWellPerm returns 0 are left out of the results.
                if (WellHeader.checkWellPerm(SB, result.country, result.field, result.oper) != 0) {
                    results.add(result);
                }

            }
        }

        try {
            // The name-aware comparator is not guaranteed transitive, so the sort may throw; the
            // list is then left in database order.
            Collections.sort(results); //sort the results returned from the search.
        } catch (IllegalArgumentException ex) {
            //sorting can throw an illegal argument exception if the comparison is not transitive;
            //we just print this rather than deal with it explicitly.
            ex.printStackTrace();
        }

        return new ArrayList(results);
    }

    public static List searchMaster(SBdb SB, String wellName, String wellCode, String country) throws SQLException, InvalidFieldException {
        ResultSet res;
        String sql;

        List results = new LinkedList();
        boolean clauseAdded = false;

        // The WHERE is written here, so at least one clause must follow or the SQL is incomplete.
        sql = "SELECT well_name,well_code,country FROM " + SB.DBTableName("WELLS_MASTER") + " WHERE ";

        if (wellName.compareTo("%") > 0) {
            clauseAdded = true;
            sql += " ucase(well_name) like '" + escapeQuotes(wellName.trim().toUpperCase()) + "'";
        }

        if (wellCode.compareTo("%") > 0) {
            // clauseAdded decides whether AND is needed before the next condition.
            if (clauseAdded) {
                sql += " AND ";
            }
            clauseAdded = true;
            sql += " ucase(well_code) like '" + escapeQuotes(wellCode.trim().toUpperCase()) + "'";
        }

        if (country.compareTo("%") > 0) {
            if (clauseAdded) {
                sql += " AND ";
            }
            clauseAdded = true;
            sql += " ucase(country) like '" + escapeQuotes(country.trim().toUpperCase()) + "'";
        }

        // With no search terms the query would end in a bare WHERE, so it is refused instead.
        if (!clauseAdded) {
            throw new InvalidFieldException("No search terms specified.");
        }

        sql += " ORDER BY ucase(well_name),ucase(well_code),ucase(country)";
        Statement stmt = SB.getDatabase().createStatement();
        res = stmt.executeQuery(SB.modQuery(sql));

        while (res.next()) {
            WellSearchResult result = new WellSearchResult();

            result.wellName = res.getString("well_name");
            result.wellCode = res.getString("well_code");
            result.country = res.getString("country");
            results.add(result);
        }

        stmt.close();

        return new ArrayList(results);
    }
}
