package util.status;

import java.awt.Color;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import util.SB;

/**
 * Depth range and storage status of one data type of a well, with the monitor of the linked
 * database well.
 */
public class DTMonitor implements SbugsStatus {

    /**
     * Until set, the monitor is UNKNOWN with no data and a range of 0 to 0.
     */
    private Color status = UNKNOWN;
    private String statusString = "";
    private boolean hasData = false;
    private double depthFrom = 0;
    private double depthTo = 0;
    private DTMonitor link = null;

    @Override
    public Color getStatus() {
        return status;
    }

    public void setStatus(Color status) {
        this.status = status;
    }

    @Override
    public String statusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public double getDepthFrom() {
        return depthFrom;
    }

    public void setDepthFrom(double depthFrom) {
        this.depthFrom = depthFrom;
    }

    public double getDepthTo() {
        return depthTo;
    }

    public void setDepthTo(double depthTo) {
        this.depthTo = depthTo;
    }

    public DTMonitor getLink() {
        return link;
    }

    public void setLink(DTMonitor link) {
        this.link = link;
    }

    /**
     * Sets the range from the aggregate columns of a query row: from is the smallest and to the
     * largest of the four values that are not NULL. Without any value the monitor has no data and
     * its range is left as it was.
     */
    public void setDataRanges(ResultSet rs, String maxTopCol, String maxBotCol, String minTopCol, String minBotCol,
            boolean isSqlite) throws SQLException {
        BigDecimal maxTop = SB.getBigDecimal(rs, maxTopCol, isSqlite);
        BigDecimal maxBot = SB.getBigDecimal(rs, maxBotCol, isSqlite);
        BigDecimal minTop = SB.getBigDecimal(rs, minTopCol, isSqlite);
        BigDecimal minBot = SB.getBigDecimal(rs, minBotCol, isSqlite);
        Double from = null, to = null;
        // The four columns are pooled, so it does not matter which column holds the extreme.
        // Example: 1200, 1500, 800 and NULL give from 800 and to 1500.
        for (BigDecimal v : new BigDecimal[]{maxTop, maxBot, minTop, minBot}) {
            if (v != null) {
                // Converting to double can round values with many significant digits.
                double d = v.doubleValue();
                if (from == null || d < from) {
                    from = d;
                }
                if (to == null || d > to) {
                    to = d;
                }
            }
        }
        hasData = from != null;
        // Without data the previous range stays, so only hasData tells whether depthFrom and
        // depthTo come from this row.
        if (hasData) {
            depthFrom = from;
            depthTo = to;
        }
    }
}
