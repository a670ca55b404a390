/*
 * Reports where an abundance scheme is used, from the database tables or from the Well object
 * graph. getOccs turns grouped per-code counts into one Usage per well analysis and resolves
 * analysts through UserService. getUpdatedClassOccurrences compares two versions of a scheme and
 * uses getAbrOccs to count the occurrences of each code the new version drops. hasAbnSchemeOccs
 * walks every well's samples looking for a sub-abundance recorded under the scheme.
 */
package com.valdetix.model3.well.analysis.hdr;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.User;
import com.valdetix.model3.user.UserService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model3.AnalystHeader;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.TaxonOcc;
import model3.Well;

import org.apache.commons.lang3.StringUtils;

import util.SB;

public class AbundanceSchemeInformationService {

    private final SBdb db;
    private final UserService userService;

    public AbundanceSchemeInformationService(SBdb db, UserService userService) {
        this.db = db;
        this.userService = userService;
    }

    /**
     * One analysis of a well (discipline, analyst, analysis number) with an occurrence count for
     * each abundance code it used; usages must be a mutable list because getOccs appends later
     * rows to it.
     */
    public record Usage(int wellID, String wellName, String wellCode, Discipline discipline, User analyst, int analyNo,
                        List<Usage.AbrUsage> usages) {
        public record AbrUsage(String abr, int nOccs) {
            @Override
            public String toString() {
                return abr;
            }
        }

        @Override
        public String toString() {
            // AbrUsage.toString prints only the code, so counts are not shown: a Usage for
            // analysis 2 with codes R and C ends in "/2 (R, C)".
            return wellName + "/" + wellCode + ": " + discipline.getAbr(false)
                    + "/" + analyst.getAbr() + "/" + analyNo + " ("
                    + (usages.isEmpty() ? "no usages" : StringUtils.join(usages, ", ")) + ")";
        }
    }

    /**
     * Returns the usages of specified abundance scheme, sorted by well name.
     */
    public List<Usage> getOccs(int abnSchID) throws SQLException {
        // The $ placeholders are replaced by qualified table names and the scheme id; each row is
        // one distinct well, analysis and abundance code, with COUNT the number of its non-null
        // occurrences.
        String sql = """
                SELECT t.WELL_ID, w.WELL_NAME, w.WELL_CODE, h.DISC_ID, h.ANALYST, h.ANALY_NO, t.ABUND, count(t.ABUND) as COUNT
                FROM $TAXONOCC t
                LEFT JOIN $ANALY_HDR h on (t.WELL_ID=h.WELL_ID AND t.ANALY_ID=h.ANALY_ID)
                LEFT JOIN $WELLS w on t.WELL_ID=w.WELL_ID
                WHERE h.ABNSCH_ID=$SCHID and t.ABUND is not null
                GROUP BY t.WELL_ID, w.WELL_NAME, w.WELL_CODE, h.DISC_ID, h.ANALYST, h.ANALY_NO, t.ABUND
                ORDER BY w.WELL_NAME"""
                .replace("$TAXONOCC", db.DBTableName("TAXONOCC"))
                .replace("$ANALY_HDR", db.DBTableName("ANALY_HDR"))
                .replace("$WELLS", db.DBTableName("WELLS"))
                .replace("$SCHID", "" + abnSchID);

        List<Usage> occs = new LinkedList<>();
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("WELL_ID");
                String wellName = rs.getString("WELL_NAME");
                String wellCode = rs.getString("WELL_CODE");
                Discipline disc = Discipline.parseDisc(rs.getString("DISC_ID"));
                int userID = rs.getInt("ANALYST");
                int analyNo = rs.getInt("ANALY_NO");
                String abund = rs.getString("ABUND");
                int count = rs.getInt("COUNT");
                Usage.AbrUsage abrUsage = new Usage.AbrUsage(abund, count);
                // A row starts a new Usage when the list is empty or its well id, analyst id,
                // analysis number or discipline differs from the last Usage; otherwise its code is
                // appended there, so grouping depends on rows of one analysis arriving in a run.
                if (occs.isEmpty() || occs.getLast().wellID != wellID || occs.getLast().analyst.getUserID() != userID
                        || occs.getLast().analyNo != analyNo || occs.getLast().discipline != disc) {
                    // An analyst id that UserService cannot find becomes new User(0), so toString
                    // and the comparison above still have a user; the ArrayList copy makes the
                    // list appendable, which List.of alone is not.
                    occs.add(new Usage(wellID, wellName, wellCode, disc,
                            userService.findUser(userID).orElse(new User(0)), analyNo,
                            new ArrayList<>(List.of(abrUsage))));
                } else {
                    occs.getLast().usages().add(abrUsage);
                }
            }
        }
        return occs;
    }

    public int countAnalystHeaderUsages(int abnSchID) throws SQLException {
        // Id 0 returns 0 without querying.
        if (abnSchID == 0) {
            return 0;
        }
        String sql = "SELECT count(analy_id) as nOcc FROM " + db.DBTableName("ANALY_HDR")
                + " WHERE abnsch_id=" + abnSchID;
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            int nOccs = 0;
            if (rs.next()) {
                nOccs = rs.getInt("nOcc");
            }
            return nOccs;
        }
    }

    /**
     * Returns a map of occurrence counts of removed abundance codes.
     *
     * @return HashMap&lt;abr, occurrence count&gt;, of abundance code counts that are removed in the new Scheme.
     */
    public HashMap<String, Integer> getUpdatedClassOccurrences(AbundanceScheme originalScheme,
                                                               AbundanceScheme newScheme) throws SQLException {
        HashMap<String, Integer> changedClassOccurrences = new HashMap<>();

        // Roll through old scheme codes for deletions in new scheme:
        for (AbundanceScheme.AbundanceSchemeEntry entry : originalScheme.getEntries()) {
            // Codes match case-insensitively, so changing R to r is not a removal; an original {R,
            // C, A} and a new {r, C} yield only A with its count.
            boolean existsInNewScheme = newScheme.getEntries().stream()
                    .anyMatch(e -> e.abr().equalsIgnoreCase(entry.abr()));
            if (!existsInNewScheme) {
                // Each removed code costs one count query, always under the original scheme's id.
                changedClassOccurrences.put(entry.abr(), getAbrOccs(originalScheme.getAbnSchID(), entry.abr()));
            }
        }
        return changedClassOccurrences;
    }

    private int getAbrOccs(int abnSchID, String abr) throws SQLException {
        int nOccs = 0;
        // Joins occurrences to headers on both analy_id and well_id, and counts those whose abund
        // equals abr as passed.
        String sql = "SELECT count(abund) AS nOccs FROM " + db.DBTableName("taxonocc") + " t, "
                + db.DBTableName("analy_hdr") + " h WHERE h.abnsch_id=" + abnSchID
                + " AND t.analy_id=h.analy_id AND h.well_id=t.well_id AND t.abund=" + SB.DBString(abr);
        try (Statement stmt = db.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(db.modQuery(sql));
            if (rs.next()) {
                nOccs = rs.getInt("nOccs");
            }
            return nOccs;
        }
    }

    public boolean hasAbnSchemeOccs(int abnSchID) throws SQLException {
        // Ids below 1 return false at once, without walking any wells.
        if (abnSchID < 1) {
            return false;
        }
        // Walks the Well, Sample and Smpdtl objects instead of building SQL here, returning at the
        // first match and false only after every well is checked.
        Iterator<Well> wit = db.getWellIterator();
        while (wit.hasNext()) {
            Well well = wit.next();
            // First make list of selected analyst headers for this well based on our AbnSchID:
            List<AnalystHeader> selectedAnalystHeaders = new LinkedList<>();
            Iterator<AnalystHeader> ait = well.getAnalystHeaderIterator();
            while (ait.hasNext()) {
                AnalystHeader header = ait.next();
                if (header.getAbnSchID() == abnSchID) {
                    selectedAnalystHeaders.add(header);
                }
            }
            // Now with our list ready, look for sub-abundances where the analyst header is found in the list:
            Iterator<Sample> sit = well.getSamples().iterator();
            while (sit.hasNext()) {
                Sample sample = sit.next();
                Iterator<Smpdtl> dit = sample.getSmpdtls().iterator();
                while (dit.hasNext()) {
                    Smpdtl smpdtl = dit.next();
                    // Search through our list of selected analyst headers for the header we want.
                    // If not found, don't process:
                    boolean process = false;
                    for (AnalystHeader header : selectedAnalystHeaders) {
                        // Identity comparison: a detail counts only if its header is the same
                        // object the well's header iterator returned for this scheme.
                        if (header == smpdtl.getHeader()) {
                            process = true;
                            break;
                        }
                    }
                    if (process) {
                        Iterator<TaxonOcc> oit = smpdtl.getOccurUnsorted().iterator();
                        while (oit.hasNext()) {
                            TaxonOcc occ = oit.next();
                            // A sub-abundance counts when it is non-null, non-empty and not "+",
                            // so details holding only "+" never mark the scheme as used.
                            if (occ.getSubAbund() != null
                                    && occ.getSubAbund().length() > 0
                                    && !occ.getSubAbund().equals("+")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
