/*
 * Supplies named report queries as DBQuery objects held in a static two-slot array. Each DBQuery
 * builds its SQL only when getQuery is called with an SBdb, which resolves the physical table
 * names through DBTableName. The age-at-formation query is rebuilt on every request, replacing its
 * slot with the latest project and unit. The TD query is built once and then reused. getQueries
 * returns a copy of the slots, so a query that has never been requested appears as null.
 */
package model3;

import model3.project.Project;

public class Queries {
    private final static int nQueries = 2;
    /**
     * Shared by all callers. Slots are indexed by the constants below, and the constant values
     * must stay below nQueries.
     */
    private static DBQuery[] queries = new DBQuery[nQueries];
    private final static int AGE_AT_FORMATION = 0;
    private final static int TD = 1;

    // Note: this is a two-tier query-retrieval mechanism. Each DBQuery knows how to return, and how to
    // create, the correct String text for an instance of the given query.
    private Queries() {
        // a utility class: can't instantiate this
    }
    
    public abstract static class DBQuery {
        abstract String getName();
        /**
         * The SBdb is passed in so that table names are resolved for the database the query will
         * run against.
         */
        abstract String getQuery(SBdb sbdb);

        /**
         * A DBQuery shows as its name wherever it is turned into a string.
         */
        @Override
        public String toString() {return getName();}
    }
    
    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    public static DBQuery getAgeAtFormationQuery(Project proj, String unit) {
        // A null or empty unit is rejected before the slot is replaced.
        if (unit == null || unit.isEmpty())
            throw new IllegalArgumentException("Illegal unit name to Age at Formation query: " + unit);
        final Project project = proj;
        final String unitName = unit;
        
        // The anonymous query captures this call's project and unit. The next call replaces the
        // slot, so getQueries reports only the most recent one.
        queries[AGE_AT_FORMATION] = new DBQuery() {
            @Override
            String getName() {
                return "Chronostrat/age at formation";
            }

            @Override
            String getQuery(SBdb sbdb) {
                // nvl(base_depth, top_depth) uses a sample's base depth and falls back to its top
                // depth. nvl and the (+) outer-join marker are Oracle SQL.
                String sql = "SELECT ip.DESCRIP as Version,w.well_name,nvl(s1.base_depth,s1.top_depth) as top,nvl(s2.base_depth,s2.top_depth) as base," +
                        "ic.upp_inf as InformalUpper, ic.low_inf as InformalLower," +
                        "dc.u_age, dc.L_AGE, dc.NAME " +
                        "\nFROM " + sbdb.DBTableName("samples") + " s1, " +
                        sbdb.DBTableName("samples") + " s2, " +
                        sbdb.DBTableName("igd") + " ic, " +
                        sbdb.DBTableName("wells") + " w, " +
                        sbdb.DBTableName("igd_dict") + " dc, " +
                        sbdb.DBTableName("interp") + " ip ";
                // With a project, the wells are restricted to members of the well list whose name
                // equals the project name; without one, every well is included.
                if (project != null)
                    sql += ", " + sbdb.DBTableName("sbwllst") + " wl, " + sbdb.DBTableName("sbwlmb") + " wb ";
                sql += "\nWHERE ic.igd_type=3 and ip.INTERP_ID=ic.INTERP_ID \nAND ic.TOP_ID=s1.SAMP_ID and " +
                        "ic.BASE_ID=s2.SAMP_ID " +
                "";
                if (project != null)
                    sql += "\nAND wl.ID=wb.ID and wl.NAME='" + escapeSql(project.getName()) + "' AND w.WELL_ID=wb.WELL_ID ";
                // Each subquery finds the depth of the named unit's top sample in the same well.
                // An interval is kept when its top is at or above that depth and its base is at or
                // below it. For example, with the unit at 5000, 4800–5200 is kept and 5100–5300 is
                // dropped.
                sql += "\nAND  s1.well_id=ic.well_id and s2.well_id=ic.well_id and " +
                        "ic.well_id=w.well_id  \n" +
                "AND ic.UPP_ZONE(+)=dc.IGD_ID \n" +
                "AND nvl(s1.base_depth,s1.top_depth)<= (SELECT nvl(s3.base_depth,s3.top_depth) FROM " + sbdb.DBTableName("samples") + " s3, " +
                        sbdb.DBTableName("igd") + " il, " + sbdb.DBTableName("igd_dict") + " d where il.upp_zone=d.IGD_ID \n" +
                        "AND d.name='" + escapeSql(unitName) + "' AND il.well_id=w.WELL_ID " +
                        "and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID) and " +
                        "nvl(s2.base_depth,s2.top_depth)>=" +
                        "(SELECT nvl(s3.base_depth,s3.top_depth) from " + sbdb.DBTableName("samples") + " s3, " +
                        sbdb.DBTableName("igd") + " il, " + sbdb.DBTableName("igd_dict") + " d where il.upp_zone=d.IGD_ID \n" +
                        "AND d.name='" + escapeSql(unitName) + "' and il.well_id=w.WELL_ID " +
                        "and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID ) \nORDER BY well_name, top, base";
                return sql;
            }
        };
        return queries[AGE_AT_FORMATION];
    }
    
    // TODO: add filtering by Project
    public static DBQuery getTDQuery() {
        // Created on first request. The query captures no arguments, so the cached instance serves
        // every caller.
        if (queries[TD] == null) {
            queries[TD] = new DBQuery() {
                @Override
                String getName() {
                    return "TD";
                }

                @Override
                String getQuery(SBdb sbdb) {
                    // Keeps intervals whose top or base sample depth is no more than 30 units
                    // shallower than TD, or deeper. For example, with TD 10000, a base_depth of
                    // 9975 qualifies and 9960 does not.
                    return "select w.well_name as Well_Name, " +
                                                        "w.td as TD, " +
                                                        "i.upp_inf AS Interval_Upper, " +
                                                        "i.low_inf AS Interval_Lower, " +
                                                        "s1.base_depth as Top_Depth, " +
                                                        "s2.base_depth as Base_Depth \n" +
                    "FROM " + sbdb.DBTableName("wells") + " w, " +
                            sbdb.DBTableName("igd") + " i, " +
                            sbdb.DBTableName("samples") + " s1, " +
                            sbdb.DBTableName("samples") + " s2 \n" +
                            "WHERE w.well_id=i.well_id and " +
                                "s1.well_id=w.well_id and \n" +
                                "s2.well_id=w.well_id and i.top_id=s1.samp_id and " +
                                "i.base_id=s2.samp_id and " +
                                "(s1.base_depth >= w.td-30 or s2.base_depth >= w.td-30)";
                }
            };
        }
        return queries[TD];
    }
    
    public static DBQuery[] getQueries() {
        if (queries == null)
            queries = new DBQuery[nQueries];
        for (int i = 0; i < nQueries; i++)
            if (queries[i] == null)
                switch(i) {
                    default:
                        break;
                }
        // Copies the array so callers cannot replace slots; the DBQuery objects themselves are
        // shared.
        DBQuery[] retval = new DBQuery[nQueries];
        System.arraycopy(queries, 0, retval, 0, nQueries);
        return retval;
    }
}
