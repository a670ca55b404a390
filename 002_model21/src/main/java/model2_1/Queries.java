/*
 * Holds two SQL report queries as DBQuery objects in a static array indexed by the constants
 * below. The age-at-formation query is rebuilt on each call with that call's project and unit,
 * while the TD query is built once on first request. Each getQuery assembles its SQL from table
 * names supplied by SBdb.DBTableName, using nvl and the (+) outer-join mark. getQueries hands back
 * a copy of the array, whose slots stay null until their getter has run.
 */
package model2_1;

/**
 *
 * Encapsulates SBqueries in a singleton interface
 */
public class Queries {

    /**
     * nQueries must equal the number of index constants, 0 and 1 here.
     */
    private static final int nQueries = 2;
    private static DBQuery[] queries = new DBQuery[nQueries];
    private static final int AGE_AT_FORMATION = 0,
            TD = 1;

    private Queries() {
    }

    /**
     * toString returns getName, so a query's display text is its name.
     */
    public static abstract class DBQuery {

        abstract String getName();

        abstract String getQuery(SBdb sbdb);

        @Override
        public String toString() {
            return getName();
        }
    }

    public static DBQuery getAgeAtFormationQuery(Project p, String unit) {
        // A null project is allowed and means all wells, but the unit must be named.
        if (unit == null || unit.isEmpty()) {
            throw new IllegalArgumentException("Illegal unit name to Age at Formation query: " + unit);
        }
        final Project project = p;
        final String unitName = unit;
        // A new query object is created on each call, and its anonymous class captures
        // that call's project and unit.
        {
            // Each call overwrites slot 0, so getQueries reports the latest project and unit.
            queries[AGE_AT_FORMATION] = new DBQuery() {
                @Override
                String getName() {
                    return "Chronostrat/age at formation";
                }

                @Override
                String getQuery(SBdb sbdb) {
                    // quote characters are doubled so the names stay SQL literals
                    String safeUnit = unitName.replace("'", "''");
                    // Each interval's top and base use a sample's base depth, or its top depth
                    // when the base is null.
                    String sql = "SELECT ip.DESCRIP as Version,w.well_name,nvl(s1.base_depth,s1.top_depth) as top,nvl(s2.base_depth,s2.top_depth) as base,"
                            + "ic.upp_inf as InformalUpper, ic.low_inf as InformalLower,dc.u_age, dc.L_AGE, dc.NAME \nFROM "
                            + sbdb.DBTableName("samples") + " s1, "
                            + sbdb.DBTableName("samples") + " s2, "
                            + sbdb.DBTableName("igd") + " ic, "
                            + sbdb.DBTableName("wells") + " w, "
                            + sbdb.DBTableName("well_ident") + " v, "
                            + sbdb.DBTableName("igd_dict") + " dc, "
                            + sbdb.DBTableName("interp") + " ip ";
                    // With a project, wells are limited to members of the well list with that
                    // name, through SBWLMB, and the name is quote-doubled like the unit.
                    if (project != null) {
                        sql += ", " + sbdb.DBTableName("sbwllst") + " wl, " + sbdb.DBTableName("sbwlmb") + " wb ";
                    }
                    // Only interval rows of type 3 are read.
                    sql += "\nWHERE ic.igd_type=3 and ip.INTERP_ID=ic.INTERP_ID \nAND ic.TOP_ID=s1.SAMP_ID and ic.BASE_ID=s2.SAMP_ID ";
                    if (project != null) {
                        sql += "\nAND wl.ID=wb.ID and wl.NAME='" + project.getName().replace("'", "''") + "' AND v.WELL_ID=wb.WELL_ID ";
                    }
                    // Keeps intervals spanning the depth of the named unit's top sample in the
                    // same well; with that top at 2000, an interval from 1900 to 2100 is kept and
                    // one from 2100 to 2300 is dropped.
                    sql += "\nAND  s1.well_id=ic.well_id and s2.well_id=ic.well_id and ic.well_id=v.well_id  \nAND v.well_code=w.well_code and ic.UPP_ZONE(+)=dc.IGD_ID "
                            + "\nAND nvl(s1.base_depth,s1.top_depth)<= (SELECT nvl(s3.base_depth,s3.top_depth) FROM "
                            + sbdb.DBTableName("samples") + " s3, "
                            + sbdb.DBTableName("igd") + " il, "
                            + sbdb.DBTableName("igd_dict") + " d where il.upp_zone=d.IGD_ID "
                            + "\nAND d.name='" + safeUnit + "' AND il.well_id=v.WELL_ID and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID) and nvl(s2.base_depth,s2.top_depth)>=(SELECT nvl(s3.base_depth,s3.top_depth) from "
                            + sbdb.DBTableName("samples") + " s3, "
                            + sbdb.DBTableName("igd") + " il, "
                            + sbdb.DBTableName("igd_dict") + " d where il.upp_zone=d.IGD_ID "
                            + "\nAND d.name='" + safeUnit + "' and il.well_id=v.WELL_ID and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID ) \nORDER BY well_name, top, base";
                    return sql;
                }
            };
        }
        return queries[AGE_AT_FORMATION];
    }

    /**
     * Intervals whose top or base sample lies within 30 depth units of the well's TD
     */
    public static DBQuery getTDQuery() {

        // The TD query takes no arguments, so one instance is built and reused.
        if (queries[TD] == null) {
            queries[TD] = new DBQuery() {

                @Override
                String getName() {
                    throw new UnsupportedOperationException("Not supported yet.");
                }

                @Override
                String getQuery(SBdb sbdb) {
                    // Example: with TD 3000 the cut-off is 2970, so an interval whose top sample
                    // has base depth 2975 is kept, while one with sample base depths 2900 and 2965
                    // is dropped; only base_depth is compared.
                    return "select w.well_name as Well_Name, w.td as TD, i.upp_inf AS Interval_Upper, i.low_inf AS Interval_Lower, s1.base_depth as Top_Depth, s2.base_depth as Base_Depth \nFROM "
                            + sbdb.DBTableName("wells") + " w, "
                            + sbdb.DBTableName("igd") + " i, "
                            + sbdb.DBTableName("well_ident") + " v, "
                            + sbdb.DBTableName("samples") + " s1, "
                            + sbdb.DBTableName("samples") + " s2 \n"
                            + "WHERE v.well_id=i.well_id and v.well_code=w.well_code and s1.well_id=v.well_id and \n"
                            + "s2.well_id=v.well_id and i.top_id=s1.samp_id and i.base_id=s2.samp_id and (s1.base_depth >= w.td-30 or s2.base_depth >= w.td-30)";
                }

            };
        }
        return queries[TD];
    }

    /**
     * The array is allocated when the class is initialised. The loop fills nothing, so slots stay
     * null until their getter runs. A
     * copy of the array is returned.
     */
    public static DBQuery[] getQueries() {
        if (queries == null) {
            queries = new DBQuery[nQueries];
        }
        for (int i = 0; i < nQueries; i++) {
            if (queries[i] == null) {
                switch (i) {
                    case AGE_AT_FORMATION:
                        break;
                    case TD:
                        break;
                }
            }
        }
        DBQuery[] retval = new DBQuery[nQueries];
        // The copy stops callers from replacing slots, but the DBQuery objects themselves are
        // shared.
        System.arraycopy(queries, 0, retval, 0, nQueries);
        return retval;
    }
}
