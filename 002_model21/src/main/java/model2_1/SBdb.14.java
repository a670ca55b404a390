package model2_1;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.JOptionPane;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.TextUtils;

/**
 * The SBdb class is a front end to the database. Its central role is to present a uniform
 * access method to the database.
 */

public class SBdb extends SBObservable implements Observer {

	/**
	 * Maps project id to interpretation version ids. It is filled lazily and cleared only by
	 * clearVersionsInProjectCache, so callers must clear it once wells or interpretations in a
	 * project change.
	 */
	private Map<Integer, Set<Integer>> versionsInProjectCache = null;

    private boolean auditTrail = true;

	public void updateAuditTrail(String dataType,
                                 String... actions) throws SQLException {

		if (auditTrail && isConnected()) {
			String sql;
			try (Statement stmt = getDatabase().createStatement()) {
                // The date comes from the database server rather than the client clock, so every
                // row is stamped on one time base.
                String trackDate = SB.DBdtf.format(Audit.getDatabaseServerDate(this,stmt));
                String userAbr = getUser().getAbr();
                sql = "INSERT INTO " + DBTableName("AUDITTRAIL") + "(track_date,user_id," +
                        "data_type,descrip) VALUES (?,?,?,";
                // With several actions the statement is prepared once and run once per action, all
                // sharing the same date, user and data type. With a single action the text goes
                // straight into the SQL, quoted by SB.DBString.
                if (actions.length > 1) {
                    sql += "?)";
                    try (PreparedStatement pStmt = getDatabase()
                            .prepareStatement(modQuery(sql))) {
                        pStmt.setString(1, trackDate);
                        pStmt.setString(2, userAbr);
                        pStmt.setString(3, dataType);
                        for (String action : actions) {
                            pStmt.setString(4, action);
                            pStmt.execute();
                        }
                    }
                } else {
                    // Also reached with zero actions, where actions[0] throws
                    // ArrayIndexOutOfBoundsException.
                    sql += SB.DBString(actions[0]) + ")";
                    try (PreparedStatement pStmt = getDatabase()
                            .prepareStatement(modQuery(sql))) {
                        pStmt.setString(1, trackDate);
                        pStmt.setString(2, userAbr);
                        pStmt.setString(3, dataType);
                        pStmt.execute();
                    }

                }
            }

		}
	}

	public void clearVersionsInProjectCache() {
		versionsInProjectCache = null;
	}

	/**
	 * Returns the headers of every interpretation version used by any well in the project, or null
	 * when projID is 0 or there are none.
	 */
	public Set<InterpHdr> getVersionsInProject(int projID) throws SQLException,
			SBException {

		if (projID == 0)
			return null;

		if (versionsInProjectCache == null) {
			versionsInProjectCache = new HashMap<Integer, Set<Integer>>();
		}
		if (!versionsInProjectCache.containsKey(projID)) {
			versionsInProjectCache.put(projID, getVersionIdsInProject(projID));
		}

		Set<Integer> versionIds = versionsInProjectCache.get(projID);
		Set<InterpHdr> hdrs = new HashSet<InterpHdr>();
		// Each id is resolved through getInterp on every call; only the ids are cached, not the
		// headers.
		for (int interp_id : versionIds) {
			InterpHdr hdr = getInterp(interp_id);
			hdrs.add(hdr);

		}
		if (hdrs.isEmpty())
			hdrs = null;

		return hdrs;

	}

	private Set<Integer> getVersionIdsInProject(int projID) throws SQLException {

		String sql;

        // UNION removes duplicates, so every version id comes back once even when it appears in
        // several tables.
        sql = "select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD")
                + " i on i.WELL_ID = S.WELL_ID where S.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD_LSTRAT")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("IGD_ENV")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("BCMMNTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("EVENTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("SQPICK")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("INTCMMNTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("LOC")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("FAULTS")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n"
                + "union select i.interp_id from " + DBTableName("SBWLMB")
                + " s inner join " + DBTableName("SBSSR")
                + " i on i.WELL_ID = s.WELL_ID where s.ID = ? \n";

		PreparedStatement stmt = getDatabase().prepareStatement(modQuery(sql));

		// The query contains one placeholder per UNION branch; the count of 10 must track the
		// number of branches in the SQL.
		for (int i = 1; i <= 10; i++) {
			stmt.setInt(i, projID);
		}
		Set<Integer> versions = new HashSet<Integer>();

		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			versions.add(rs.getInt("interp_id"));

		}

		return versions;

	}

	/**
	 * Return a list of analysts for a project for the discipline. If disc is
	 * null, return all analysts
	 *
	 * @return the analysts, or null if there are none
	 */
	public List<Userdef> getAnalystsInProject(int projID, Discipline disc)
			throws SQLException, SBException {
		// Project 0 is treated as no project. Users come through a set, so an analyst who works on
		// several wells is listed once, and the order of the returned list is not fixed.
		if (projID == 0)
			return null;

		Set<Userdef> list = new HashSet<Userdef>();
		Iterator<Well> wellIterator = getWellIterator(projID);
		while (wellIterator.hasNext()) {
			Well well = wellIterator.next();
			if (disc != null) {
				for (String abr : well.getAnalysts(disc)) {
					list.add(getUser(abr));
				}
			} else {
				for (AnalystHeader hdr : well.getAnalystHeaders()) {
					list.add(getUser(hdr.getAnalyst()));
				}

			}
		}
		if (list.isEmpty())
			return null;

		return new ArrayList<Userdef>(list);
	}

  public void DSCScript() {

    String sql = "";
    try {
      System.out.println("Modify events table for Ashgrove ....");
      Statement stmt = getDatabase().createStatement();
      Statement stmt2 = getDatabase().createStatement();
      Statement stmt3 = getDatabase().createStatement();

      // The index into this array also chooses the event kind: 0 and 1 make paired (top/base)
      // events written as 'F' and 'L', and 2, the empty prefix, makes single events written as
      // 'S'.
      String[] type = {"FDO", "LDO", ""};
      for (int i = 0; i < type.length; i++) {
        // Get the FDO, LDO or all surfaces in SURFACE where sch_id in (select sch_id from igd_sch_bioevents)
        sql = "SELECT surface_id, name, sch_id FROM SURFACE WHERE sch_id in " + "(select sch_id from igd_sch_bioevents) ";
        if (!type[i].isEmpty()) {
          sql += "AND name like '" + type[i] + "%'";
        }
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
          int surface_id = rs.getInt("surface_id");
          String evName = rs.getString("name");
          int sch_id = rs.getInt("sch_id");

          if (!type[i].isEmpty()) {
            // Strips the FDO/LDO prefix so both the first and the last occurrence map onto a
            // single global event name.
            evName = evName.substring(type[i].length());
          }
          System.out.println("Processing event name:" + evName);
          // Assume a global event name

          SBEvent event = getSBEvent(evName);
          if (event == null) {
            SBEvent.Builder b = new SBEvent.Builder().name(evName);
            if (i < 2) {
              b.isSingle(false);
            } else {
              b.isSingle(true);
            }
            event = addSBEvent(b);
          }

          // Copy the picks of this surface from SQPICK into the events table
          sql = "SELECT well_id, interp_id, samp_id FROM sqpick WHERE " + "surface_id=" + surface_id;

          ResultSet rs2 = stmt2.executeQuery(sql);
          while (rs2.next()) {
            int wellID = rs2.getInt("well_id");
            int interpID = rs2.getInt("interp_id");
            int samp_id = rs2.getInt("samp_id");

            sql = "INSERT INTO events (well_id, interp_id, samp_id, ev_id, ev_type, disc_id) VALUES (" + wellID + "," + interpID + "," + samp_id + "," + event.getEvID() + ",";

            switch (i) {
              case 0:
                sql += "'F'";
                break;
              case 1:
                sql += "'L'";
                break;
              case 2:
                sql += "'S'";
                break;
            }
            sql += ",'P')";
            stmt3.executeUpdate(sql);
        }

          // Add the event to the composite standard, found by sch_id
          sql = "SELECT name FROM igd_sch WHERE sch_id=" + sch_id;
          String schName = "";
          // Reusing stmt2 here closes the picks result set, which has already been fully read by
          // this point.
          rs2 = stmt2.executeQuery(sql);
          if (rs2.next()) {
            schName = rs2.getString("name");
          }

          CompositeStandard std = getCompositeStandard(schName);
          if (std == null) {
            System.out.println("Created composite: " + schName);
          } else {
            System.out.println("Found composite; " + schName);
          }

          CompositeStandardEvent.Builder cb = new CompositeStandardEvent.Builder().event(event);
          try {
            if (event.isSingle()) {
              cb.type(SBEvent.EventType.SINGLE);
              // A paired event is added twice from the same builder, first as TOP and then as
              // BASE.
              std.addEvent(cb);
            } else {
              cb.type(SBEvent.EventType.TOP);
              std.addEvent(cb);
              cb.type(SBEvent.EventType.BASE);
              std.addEvent(cb);
            }

          } catch (Exception ex) {
            System.out.println("Exception from adding event to composite: " + std.getName() + "\t" + ex.getMessage());
          }

          // Now remove the old picks and surface
          sql = "DELETE FROM sqpick where surface_id=" + surface_id;
          stmt2.executeUpdate(sql);
          sql = "DELETE FROM surface where surface_id=" + surface_id;
          stmt2.executeUpdate(sql);

        }

      }

      //Prompt for commit

      if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
        commit();
      } else {
        doRollback();
      }

    } catch (Exception ex) {
      // On any error everything done since the last commit is rolled back, including inserts made
      // before the failure.
      doRollback();
      System.out.println("SQL: " + sql);
      ex.printStackTrace();

    }
  }


    public void DSCScript2() {

        String sql = "";
        try {
            System.out.println("Modify events table for Ashgrove ....");
            Statement stmt = getDatabase().createStatement();
            Statement stmt2 = getDatabase().createStatement();

            // Move the events of interpretation version 5 to version 0
            sql = "SELECT interp_id, ev_id, samp_id, well_id, ev_type FROM events " + "WHERE interp_id=5";

            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {

                int interp_id = rs.getInt("interp_id");
                int ev_id = rs.getInt("ev_id");
                int well_id = rs.getInt("well_id");
                int samp_id = rs.getInt("samp_id");
                String evType = rs.getString("ev_type");

                // A failed row update is reported and skipped, so the remaining rows are still
                // processed and the commit prompt still appears.
                try {
                    sql = "UPDATE EVENTS SET interp_id=0" + " WHERE interp_id=" + interp_id + " AND well_id=" + well_id + " AND samp_id=" + samp_id + " AND ev_id=" + ev_id + " AND ev_type='" + evType + "'";
                    stmt2.executeUpdate(sql);
                    System.out.println("Row updated");

                } catch (SQLException se) {
                    System.out.println("Exception updating row: " + interp_id + "," + well_id + "," + samp_id + "," + ev_id + "," + evType);
                    System.out.println(se.getMessage());
                }
            }

            //Prompt for commit

            if (JOptionPane.showConfirmDialog(null, "Commit?") == JOptionPane.YES_OPTION) {
                commit();
            } else {
                doRollback();
            }

        } catch (Exception ex) {
            doRollback();
            System.out.println("SQL: " + sql);
            ex.printStackTrace();

        }
    }


	public boolean resequenceSpecIDs() throws SQLException {
		Statement stmt = getDatabase().createStatement();
		String sql;

		// Assumes at least one species row; with no rows the next query yields an empty list and
		// the loop ends at once, still returning true.
		sql = "select max(spec_id)/count(spec_id) as ratio from "
				+ DBTableName("species");
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next()) {
			double ratio = rs.getDouble("ratio");

			// A max/count ratio under 1.1 means the ids are close to dense (at most about 10%
			// gaps), so nothing is renumbered and false is returned. With 100 rows and max id 105
			// the ratio is 1.05.
			if (ratio < 1.1)
				return false;

		}
		sql = "select spec_id from " + DBTableName("species")
				+ " order by spec_id";
		LinkedList<Integer> specIDs = new LinkedList<Integer>();

		rs = stmt.executeQuery(sql);

		while (rs.next()) {

			specIDs.add(rs.getInt("spec_id"));

		}
		String[] specTables = new String[] { "TAXONOCC", "EVENTDIC", "GROUPMBR",
				"OVR_MAP", "SIPMCODE", "SYNONYMY", "TXDEPTH", "TXLOAD",
				"TXIMAGE", "TXREFS", "TXNOTES", "CHTPANLMBR", "TXURL" };

		boolean complete = false;
		// Restarts the scan after each single renumbering, because the list is changed in place
		// and the iterator is abandoned; ends only when no gap remains.
		while (!complete) {
			complete = true;
			Iterator<Integer> it = specIDs.iterator();
			int last = 0;
			while (it.hasNext()) {
				int specID = it.next();
				// A gap exists when an id is more than one above its predecessor; the first id is
				// compared with 0, so an id of 3 at the head becomes 1. Example: ids 1,2,5 turn 5
				// into 3.
				if (specID - last > 1) {
					complete = false;

					int newSpecID = last + 1;
					System.out.println("Changing: " + specID + " ==> "
							+ newSpecID);

					// copy species
					sql = "INSERT INTO "
							+ DBTableName("species")
							+ " (gen_id,spec_id,q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater) SELECT gen_id,"
							+ newSpecID
							+ ",q1,species,q2,q3,sub_spec,q4,author,year,alphacode,created,creator,modified,modifier,updated,updater FROM species WHERE spec_id="
							+ specID;
					stmt.executeUpdate(sql);

					for (String table : specTables) {
						sql = "UPDATE " + DBTableName(table)
								+ " SET spec_id=" + newSpecID
								+ " WHERE spec_id=" + specID;

						stmt.executeUpdate(sql);
					}

					// update synonymy
					sql = "UPDATE " + DBTableName("SYNONYMY") + " SET pref="
							+ newSpecID + " WHERE pref=" + specID;
					stmt.executeUpdate(sql);

					// delete original species
					sql = "DELETE FROM " + DBTableName("SPECIES")
							+ " WHERE spec_id=" + specID;
					stmt.executeUpdate(sql);
					// Each renumbered species is committed on its own, so an error part way leaves
					// the earlier renumberings in place.
					commit();

					// update specID list;
					it.remove();
					// The new id is inserted at index "last", which equals its sorted position
					// only while the ids before it run 1..last without gaps; the scan order
					// guarantees that.
					specIDs.add(last, newSpecID);
					break;
				}

				last = specID;
			}

		}

		return true;
	}

	/**
	 * Maps each discipline to an integer code; a discipline not listed trips the assertion when
	 * assertions are enabled and otherwise returns 0.
	 */
	public static int getBSint(Discipline disc) {

		switch (disc) {
		case MICRO: {
			return 3;
		}
		case NANNO: {
			return 5;

		}
		case PALY: {
			return 7;
		}
		case MACRO: {
			return 9;
		}

		default:
			assert false;
			return 0;

		}

	}

	/**
	 * Same mapping shape as getBSint, with the even codes.
	 */
	public static int getDType(Discipline disc) {
		switch (disc) {
		case MICRO: {
			return 2;
		}
		case NANNO: {
			return 4;

		}
		case PALY: {
			return 6;
		}
		case MACRO: {
			return 8;
		}

		default:
            assert false;
            return 0;

		}

	}

	/**
	 * An Interp hdr can not be deleted if it is used in a chart, column or
	 * block
	 */
	public boolean canDeleteInterp(int interpID) throws SQLException {
		boolean canDelete = true;

		try (Statement stmt = getDatabase().createStatement()) {
			String[] sqla = new String[3];
			sqla[0] = "SELECT * FROM " + DBTableName("CHTCORROCC")
					+ " WHERE INTERP_ID=" + interpID;
			sqla[1] = "SELECT * FROM " + DBTableName("CHTMBR")
					+ " WHERE INTERP_ID=" + interpID;
			sqla[2] = "SELECT * FROM " + DBTableName("CHTBLOCKMBR")
					+ " WHERE INTERP_ID=" + interpID;
			// The loop does not stop early: every table is queried even after a reference has been
			// found.
			for (String sql : sqla) {

				ResultSet rs = stmt.executeQuery(modQuery(sql));

				while (rs.next()) {
					canDelete = false;
				}

			}
		}

		return canDelete;
	}

	/**
	 * Create a message of the chart and block usage for the Interp version
	 */
	public String interpChartUsageMessage(int interpID) throws SQLException {

        // Collator ordering sorts the names by locale and removes duplicates, so a chart
        // referenced through both CHTCORROCC and CHTMBR is listed only once.
        Set<String> chartNames = new TreeSet<>(Collator.getInstance());
        Set<String> blockNames = new TreeSet<>(Collator.getInstance());

        try (Statement stmt = getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(
                    modQuery("SELECT c.DESCR FROM " + DBTableName("CHTCORROCC") + " cco, " +
                            DBTableName("CHART") + "  c WHERE cco.CHART_ID = c.CHART_ID AND cco.INTERP_ID =" + interpID));
            while (rs.next()) {
                chartNames.add(rs.getString("DESCR"));
            }
            rs = stmt.executeQuery(
                    modQuery("SELECT c.DESCR FROM " + DBTableName("CHTMBR") + " cm, " +
                            DBTableName("CHART") + " c WHERE cm.CHART_ID = c.CHART_ID AND cm.INTERP_ID =" + interpID));
            while (rs.next()) {
                chartNames.add(rs.getString("DESCR"));
            }

            rs = stmt.executeQuery(
                    modQuery("SELECT cb.DESCR FROM " + DBTableName("CHTBLOCKMBR") + " cbm, " +
                            DBTableName("CHTBLOCK") + " cb WHERE cbm.BLOCK_ID = cb.BLOCK_ID AND cbm.INTERP_ID = " + interpID));
            while (rs.next()) {
                blockNames.add(rs.getString("DESCR"));
            }

        }
		if (chartNames.size() == 0 && blockNames.size() == 0) {
			return "Interpretation version with ID " + interpID
					+ " is not used in any charts.";

		} else {
			StringBuilder sb = new StringBuilder(
					"The version is being used in the ");
            if (chartNames.size() > 0) {
                // Singular or plural wording follows the count, e.g. "chart A" but "charts A,B".
                sb.append(chartNames.size() == 1 ? "chart " : "charts ");
                sb.append(TextUtils.joinItems(chartNames, ","));
            }
            if (blockNames.size() > 0) {
                if (chartNames.size() > 0) {
                    sb.append(" and the ");
                }
                sb.append(blockNames.size() == 1 ? "block " : "blocks ");
                sb.append(TextUtils.joinItems(blockNames, ","));
            }
            sb.append(".");
            return sb.toString();
        }
    }

	public enum DBType {
        /**
         * regType is a numeric code attached to each database type and name is its display label;
         * the codes do not follow declaration order.
         */
        ORACLE(2, "Oracle"), ACCESS(6, "Access"), MSSQLSERVER(3, "SQL Server"), MYSQL(
                4, "My SQL"), SQLITE(5, "SQLite"), H2(7, "H2"), POSTGRESQL(8, "PostgreSQL");

		private int regType;

		private String name;

		private DBType(int regType, String name) {
			this.regType = regType;
			this.name = name;
		}

		public int getRegType() {
			return regType;

		}

		public String getName() {
			return name;
		}

	}


}
