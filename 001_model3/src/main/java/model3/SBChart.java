/*
 * Loads chart records and their panels from the chart tables, and turns each panel's
 * pipe-separated attribute string into typed fields. load() finds the charts that match a project
 * pattern and that the current user can see, either public or owned by that user, and resolves
 * each chart's well name. loadData() then reads that chart's panels in panel-number order.
 * hasGroup and hasSet reload the panels and test whether a taxon group or group set is referenced,
 * looking up group sets through the database object. delete removes the chart together with its
 * panel, line and log-trace rows, all keyed by chart_id.
 */
package model3;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import util.SB;
import util.SBException;

public class SBChart {


    SBdb db;

    public int getChartID() {
        return chartID;
    }


    /**
     * One panel row of a chart. attributes holds the raw stored string, and decodeAttributes fills
     * the typed fields from it.
     */
    public static class Panel {
        public static final int PTYPE_DEPTHKEY       = 1;
        public static final int PTYPE_BLANK          = 2;
        public static final int PTYPE_SAMPLEKEY      = 3;  //CO column
        public static final int PTYPE_INT_LITHOLOGY  = 4;  //LI column
        public static final int PTYPE_QUA_LITHOLOGY  = 5;  //QL column
        public static final int PTYPE_CHRONOSTRAT    = 6;
        public static final int PTYPE_LITHOSTRAT     = 7;
        public static final int PTYPE_SEQUENCE       = 8;  //SC column
        public static final int PTYPE_BIOZONE        = 9;
        public static final int PTYPE_ENVIRONMENT    = 10;  //DE column
        public static final int PTYPE_WELLNAMES      = 11;
        public static final int PTYPE_TITLE          = 12;
        public static final int PTYPE_CHARTKEY       = 13;
        public static final int PTYPE_TAXON          = 14;
        public static final int PTYPE_BIOS_COMMENT   = 15;
        public static final int PTYPE_CORE           = 16;
        public static final int PTYPE_CASING         = 17;
        public static final int PTYPE_WLOG           = 18;
        public static final int PTYPE_SMARK          = 19;
        public static final int PTYPE_SRAGE          = 20;
        public static final int PTYPE_SAMPLES        = 21;
        public static final int PTYPE_EVENTS         = 22;
        public static final int PTYPE_STRIPLOG       = 23;
        public static final int PTYPE_VERTSCALE      = 24;
        public static final int PTYPE_SAMPLITH       = 25;

        private final SBdb db;
        /**
         * chartID together with number identifies the stored row, and delete does nothing while
         * either is zero.
         */
        int chartID;
        int number;
        String attributes;

        String name;
        int panelType;
        public int wellID;
        public int groupID;
        public int filterGroup;
        public int highlightGroup;
        public int setID;
        public int sumGroupSet;
        public int cmpStdID;

        String logFileName = null;

        
        Panel(SBdb db) {
            this.db = db;
        }


        @Override
        public String toString() {
            return name;
        }

        /**
         * Splits on "|" with delimiters returned, so the field index i moves on once per delimiter
         * and empty fields keep their position. For "4||x", index 0 is 4, index 1 is empty and
         * becomes null, and index 2 is "x". The array has 50 slots, so at most 50 fields are
         * expected.
         */
        void decodeAttributes() {
            StringTokenizer tok;
            String strg;
            String pAtts[];
            int i;
            pAtts = new String[50];    //flatten into array of attributes
            tok = new StringTokenizer(attributes, "|", true);
            i = 0;
            while(tok.hasMoreTokens()) {
                strg = tok.nextToken();
                if(!strg.equals("|")) {
                    switch(i) {
                    case 0:
                        // The panel type must be numeric, because a non-numeric value makes
                        // parseInt throw NumberFormatException.
                        panelType = Integer.parseInt(strg.trim());
                        break;
                    case 11:
                        name = strg;
                        break;
                    default:
                    }
                    pAtts[i] = strg.trim();
                    // Blank fields are stored as null so that the checks below treat them as
                    // absent.
                    if(pAtts[i].length() == 0)
                        pAtts[i] = null;
                }
                else
                    i++;
            }

                        //get SB linked wellID
            int wellIDattNo = getWellAttNo(panelType);
            // wellID stays as it was when the type has no well field (-1) or the field is blank.
            // For example, type 6 reads field 16.
            if(wellIDattNo >= 0 && pAtts[wellIDattNo] != null)
                wellID = Integer.parseInt(pAtts[wellIDattNo]);

                        //if events panel get cmpStdID
            if(panelType == PTYPE_EVENTS && pAtts[16] != null)
                cmpStdID = Integer.parseInt(pAtts[16]);

            // Taxon panels take the group ID from field 15 and the set ID from field 21, and field
            // 12 is a comma-separated property list.
            if(panelType == PTYPE_TAXON) {
              if (pAtts[15] != null)
                groupID = Integer.parseInt(pAtts[15]);
              if (pAtts[21] != null)
                setID = Integer.parseInt(pAtts[21]);
              if (pAtts[12] != null)
                decodeTProp(pAtts[12]);
              }
                        //if log panel get logFileName
            if(panelType == PTYPE_WLOG && pAtts[12] != null)
                logFileName = pAtts[12];
        }


        /**
         * Counts commas the same way decodeAttributes counts pipes. Fields 26, 27 and 35 become
         * filterGroup, highlightGroup and sumGroupSet, parsed without trimming. Fields absent from
         * a short list leave those values unchanged.
         */
        void decodeTProp(String prop) {
            StringTokenizer tok;
            tok = new StringTokenizer(prop, ",", true);
            String strg;
            int i = 0;
            while(tok.hasMoreTokens()) {
                strg = tok.nextToken();
                if(!strg.equals(",")) {
                    switch(i) {
                    case 26:
                      filterGroup = Integer.parseInt(strg);
                      break;
                    case 27:
                      highlightGroup = Integer.parseInt(strg);
                      break;
                    case 35:
                      sumGroupSet = Integer.parseInt(strg);
                      break;
                    }

                }
                else
                    i++;
            }

        }

        /**
         * Removes only this panel's row, then zeroes the key so that a second call does nothing.
         */
        void delete() throws SQLException {
            if(chartID > 0 && number > 0) {
                Statement stmt = db.getDatabase().createStatement();
                String sql = "DELETE FROM " + db.DBTableName("SBCHPANL") + " WHERE chart_id="
                             + chartID + " AND panel_no=" + number;
                stmt.executeUpdate(db.modQuery(sql));
                stmt.close();
                chartID = 0;
                number = 0;
            }
        }

        /**
         * Maps a panel type to the index of its well-ID field in the decoded attribute array.
         * Types 2, 3, 5, 11, 13 and any unknown type return -1. For example, type 18 (logs)
         * returns 13.
         */
        public static int getWellAttNo(int SBPanelType) {
          int wellIDattNo = -1;
          switch(SBPanelType) {
            case 1:   //lith depth panel
            case 4:   // PTYPE_INT_LITHOLOGY:
            case 10:  //environment
              wellIDattNo = 15;
              break;
            case 6:       //chronostrat
              wellIDattNo = 16;
              break;
            case 7:      //lithostrat
              wellIDattNo = 18;
              break;
            case 8:  //sequence stratigraphy
            case 16:   //  column with colored blocks and text
            case 17:    // well casing  column
            case 19:  //sampling mark column
            case 23:          //striplog
              wellIDattNo = 14;
              break;
            case 9: //mega or  zone
            case 15:
              wellIDattNo = 19;
              break;
            case 12:                     //header panel
              wellIDattNo = 21;
              break;
            case 14:  //taxon
              wellIDattNo = 17;
              break;
            case 18:          //logs
            case 20:
            case 21:
            case 22:           //events
              wellIDattNo = 13;
              break;
            case 24:            //vertical scale
            case 25:          //vertical scale and inter lith
              wellIDattNo = 12;
              break;
          }
          return wellIDattNo;
        }
    }

    /**
     * Holds one chart line's properties; nothing shown here fills it.
     */
    class Cline {
        int chartID;
        int lineNumber;
        Color colour;
        boolean datum = false;
        int style;
        int ID;
        int interpID;
        char surface;
        float width;
    }

    boolean isPublic = false;
    int chartID;
    int wellID;
    String wellName;
    String project;
    String name;
    float topDepth;
    float baseDepth;
    float scale;
    /**
     * Defaults to 'M'; load switches it to 'F' only when the stored units start with F.
     */
    char units = 'M';
    int hdrHeight;
    boolean monoLithology;
    int interpID;


    int synScheme;
    int additionalSynScheme;

    /**
     * Filled by loadData, which clears the list before each reload.
     */
    List<Panel> panels = new LinkedList<>();
    List<Cline> clines = new LinkedList<>();
    String owner;


    SBChart(SBdb db) {
        this.db = db;
    }


    @Override
    public String toString() {
        return name;
    }


    /**
     * Appends to the caller's list in chart_id order. The project is matched with LIKE, so
     * wildcard characters in it take effect. Only public charts and charts owned by the current
     * user's abbreviation are returned.
     */
    public static void load(SBdb SB, List charts, String project) throws SQLException {
        SBChart chart;
        String sql;
        Statement stmt;
        ResultSet rs;
        String strg;

        sql = "SELECT chart_id,owner,global,well_id,name,top_depth,base_depth,scale,units,hdr_height,mono_lith";

        sql += ",interp_id";

        // quotes in the project pattern are doubled so they stay inside the literal
        String projectPattern = project == null ? null : project.replace("'", "''");
        sql += " FROM " + SB.DBTableName("SBCHARTS") +
            " WHERE project like '" + projectPattern + "' AND (global='Y' OR owner='" + SB.getUser().getAbr() + "') ORDER BY chart_id";
        stmt = SB.getDatabase().createStatement();
        rs = stmt.executeQuery(SB.modQuery(sql));
        while(rs.next()) {
            chart = new SBChart(SB);
            chart.chartID = rs.getInt("chart_id");
            chart.owner = rs.getString("owner");
            strg = rs.getString("global");
            // A global value that does not start with N marks the chart public, while a null value
            // leaves it private.
            if(strg != null && strg.charAt(0) != 'N') chart.isPublic = true;
            chart.wellID = rs.getInt("well_id");
            chart.name = rs.getString("name");
            chart.topDepth = rs.getFloat("top_depth");
            chart.baseDepth = rs.getFloat("base_depth");
            chart.scale = rs.getFloat("scale");
            strg = rs.getString("units");
            if (strg!= null && strg.charAt(0) == 'F') chart.units = 'F';
            chart.hdrHeight = rs.getInt("hdr_height");
            chart.monoLithology = rs.getInt("mono_lith") > 0;
            chart.interpID = rs.getInt("interp_id");

            // Resolves the well name now, which costs one lookup per chart row.
            chart.loadWell();
            charts.add(chart);
        }
        stmt.close();
    }


    /**
     * Computes the name only once; later calls keep it. A wellID of 0 means the chart has no
     * single well, and a well that can no longer be found is shown as deleted.
     */
    public void loadWell() throws SQLException {

        if(wellName == null) {
            if(wellID == 0)
                wellName = "(multi-well)";
            else {
                wellName = Well.getName(db, wellID);
                if(wellName == null) wellName = "(deleted)";
            }
        }
    }


    /**
     * Replaces the in-memory panel list with the stored rows and decodes each one as it is read.
     */
    public void loadData() throws SQLException {
        ResultSet rs;
        String sql;
        Statement stmt;
        Panel panel;

        //-----CHART_PANELS-----
        panels.clear();
        sql = "SELECT chart_id,panel_no,attributes FROM " + db.DBTableName("SBCHPANL") +
            " WHERE chart_id=" + chartID + " ORDER BY panel_no";
        stmt = db.getDatabase().createStatement();
        rs = stmt.executeQuery(db.modQuery(sql));
        while(rs.next()) {
            panel = new Panel(db);
            panel.chartID = chartID;
            panel.number = rs.getInt("panel_no");
            panel.attributes = rs.getString("attributes");
            panel.decodeAttributes();
            panels.add(panel);
        }
        stmt.close();


    }

    String getWellName() {
        return wellName;
    }



    /**
     * Deletes the chart row and its dependent rows from the panel, line and log-trace tables with
     * one reused statement. chartID is then zeroed so that a repeat call does nothing, but panels
     * already in memory keep their old chartID.
     */
    void delete() throws SQLException {
        String sql;
        Statement stmt;

        if(chartID > 0) {
            sql = "DELETE FROM " + db.DBTableName("SBCHARTS") + " WHERE chart_id=" + chartID;
            stmt = db.getDatabase().createStatement();
            stmt.executeUpdate(db.modQuery(sql));
            sql = "DELETE FROM " + db.DBTableName("SBCHPANL") + " WHERE chart_id=" + chartID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "DELETE FROM " + db.DBTableName("SBCHCLIN") + " WHERE chart_id=" + chartID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "DELETE FROM " + db.DBTableName("SBLOGTRC") + " WHERE chart_id=" + chartID;
            stmt.executeUpdate(db.modQuery(sql));
            chartID = 0;
            stmt.close();
        }
    }

                        //change project code
    void setProject(String project) throws SQLException {
        String sql;
        Statement stmt;

        // The in-memory project changes even when the chart has no stored row (chartID 0).
        this.project = project;
        if(chartID > 0) {
            sql = "UPDATE " + db.DBTableName("SBCHARTS") + " SET project=" +
                SB.DBString(project) + " WHERE chart_id=" + chartID;
            stmt = db.getDatabase().createStatement();
            stmt.executeUpdate(db.modQuery(sql));
            stmt.executeUpdate(db.modQuery(sql));
            stmt.close();
        }
    }



    /**
     * Reloads the panels from the database on every call. For each panel it checks the direct
     * group fields first, then membership in the panel's group set and summary group set, and
     * returns on the first match. A grpID of 0 matches any panel whose group fields were left at
     * their default of 0.
     */
    public boolean hasGroup(int grpID) throws SQLException, SBException {
        TxGroupSet set = null;        
        loadData();
        for(Panel panel : panels) {
            panel.decodeAttributes();
            if (panel.highlightGroup == grpID) return true;
            if (panel.groupID == grpID) return true;
            if (panel.filterGroup == grpID) return true;
            if (panel.setID > 0) {
                // A set the database object cannot supply (null) is skipped. A set that is found
                // has its groups loaded before the membership test.
                if ((set = db.getTxGroupSet(panel.setID)) != null) {
                  set.loadGroups();
                  if (set.isGroupMember(grpID)) return true;
                }
            }
            
            if (panel.sumGroupSet > 0) {
                if ((set = db.getTxGroupSet(panel.sumGroupSet)) != null) {
                  set.loadGroups();
                  if (set.isGroupMember(grpID)) return true;
                }                
            }
        }        
                
        return false;
    }

    /**
     * Reloads the panels, then compares setID with each panel's set ID and summary group set.
     */
    public boolean hasSet(int setID) throws SQLException, SBException {        
        loadData();
        for(Panel panel : panels) {
            panel.decodeAttributes();
            if (panel.setID == setID) return true;
            if (panel.sumGroupSet == setID) return true;
        }        
                
        return false;
    }


  /**
   * Returns the live list, so changes the caller makes are seen by this chart.
   */
  public List getPanels() {
      return panels;
  }
}
