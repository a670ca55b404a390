/*
 * Reads lithology intervals from a grid file into the caller's lithology list and well map,
 * grouping consecutive rows by well name into new workspace wells. Each row's lithology text is
 * matched to an existing WsLithology or a new one. Intervals at this stage point only at these
 * import lithologies. addIntervals later inserts only those whose lithology has been given a link,
 * so links must be set between the two calls.
 */
package model2_1.organiser;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import model2_1.LithBase;
import model2_1.LithInterval;
import model2_1.LithQualifier;
import model2_1.SBdb;
import model2_1.WsLithology;
import model2_1.WsWell;

import util.DepthParseException;
import util.DepthUnits;
import util.DepthUtils;
import util.SBException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class LithologyImporter {

    public LithologyImporter(File file, SBdb ws, SBdb db, LinkedList<WsLithology> wsLithology, Map<WsWell, LinkedList<LithBase>> wells) throws GridReaderException, DepthParseException, SBException, SQLException {
        // Depths are read as metres unless a "#" header line naming Units says feet.
        DepthUnits units = DepthUnits.M;
        boolean header = true;
        WsWell well = null;
        GridReader reader = GridReader.getGridReader(file.getPath(), null);

        while (reader.nextRow()) {

            //check header; header rows are never read as data
            if (header) {
                // Only the first cell of a header row is inspected, and blank rows are skipped.
                String value = reader.getNextCell();
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }
                value = value.trim();
                if (value.startsWith("#")) {
                    // "# Units: feet" switches to feet; a Units line naming neither unit leaves
                    // the current units unchanged.
                    if (value.contains("Units")) {
                        if (value.contains("metres")) {
                            units = DepthUnits.M;
                        } else if (value.contains("feet")) {
                            units = DepthUnits.F;
                        }
                    }
                    continue;
                } else if (value.startsWith("Well")) {
                    header = false;
                }
                continue;
            }

            // Any missing cell drops the whole row without a message.
            String wellName = reader.getNextCell();
            if (wellName == null) {
                continue;
            }

            //skip two columns
            if (reader.getNextCell() == null) {
                continue;
            }
            if (reader.getNextCell() == null) {
                continue;
            }

            String topDepth = reader.getNextCell();
            if (topDepth == null) {
                continue;
            }

            String baseDepth = reader.getNextCell();
            if (baseDepth == null) {
                continue;
            }

            String lithology = reader.getNextCell();
            if (lithology == null) {
                continue;
            }

            //check depth
            Double top = DepthUtils.parseDepthString(topDepth, units.getChar());
            Double base = DepthUtils.parseDepthString(baseDepth, units.getChar());
            // Drops inverted intervals and those thinner than about 0.0029 units. For example, top
            // 100.000 and base 100.002 differ by 0.002 and are skipped.
            if (base - top < 0.0029f) {
                continue;
            }

            //check well name
            wellName = wellName.trim();
            if (wellName.isEmpty()) {
                continue;
            }
            // A new well starts only when the name differs from the previous row's well. If a name
            // reappears after another well, a second, separate well is created.
            if (well == null || !wellName.equals(well.getWellName())) {
                well = ws.addWellToWorkspace(0, null);
                well.loadInterps();
                well.getHeader().setWellName(wellName);
                // The well code is set to the same text as the name.
                well.getHeader().setWellCode(wellName);
                wells.put(well, new LinkedList<LithBase>());
            }
            LinkedList<LithBase> lithIntervals = wells.get(well);
            if (lithIntervals == null) {
                System.out.println("Lith Interval list null for well: " + well);
                continue;
            }

            //create the interval
            addInterval(ws, wsLithology, lithIntervals, top, base, lithology, 0);
        }
    }

    /**
     * With a positive code it takes the first lithology with that code; otherwise it takes the
     * first with an identical, case-sensitive description. An unmatched value is appended to the
     * shared list, so later rows reuse the same object.
     */
    private void addInterval(SBdb ws, LinkedList<WsLithology> wsLiths, LinkedList<LithBase> intervals, double topDepth, double baseDepth, String mnem, int code) throws SBException, SQLException {
        WsLithology lith = null;

        for (WsLithology wsl : wsLiths) {
            if (code > 0) {
                if (wsl.getCode() == code) {
                    lith = wsl;
                } else {
                    continue;
                }
            } else {
                if (!wsl.getDescription().equals(mnem)) {
                    continue;
                }
                lith = wsl;
            }
            break;
        }

        if (lith == null) {
            wsLiths.add(lith = new WsLithology(mnem, code));
        }

        intervals.add(new LithInterval(ws, topDepth, baseDepth, lith));
    }

    /**
     * Add the lithology intervals to the given wells.
     *
     * @param wells map of wells to the intervals to insert into them
     */
    public void addIntervals(Map<WsWell, LinkedList<LithBase>> wells) throws SBException, SQLException {
        for (WsWell well : wells.keySet()) {
            List<LithBase> lithIntervals = wells.get(well);

            if (lithIntervals == null) {
                continue;
            }

            for (LithBase lithInterval : lithIntervals) {
                // The cast relies on every interval holding a WsLithology, as addInterval builds
                // them.
                WsLithology wslith = (WsLithology) lithInterval.getLithology();

                // Unlinked lithologies are left out, so their intervals are never inserted.
                if (wslith.getLink() == null) {
                    continue;
                } else {
                    lithInterval.setLithology(lithInterval.getLithology());
                }

                // add qual
                if (wslith.getLink().isQual()) {
                    lithInterval = new LithQualifier(well.getDataModel(), (lithInterval.getTopDepth() + ((LithInterval) lithInterval).getBaseDepth()) / 2.0, wslith, 'C', 0.0f);
                }

                well.insertLithInterval(lithInterval);
            }
        }
    }
}
