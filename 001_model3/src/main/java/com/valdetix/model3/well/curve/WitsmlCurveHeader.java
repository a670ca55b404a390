/*
 * Immutable header naming the WITSML server, well, wellbore and log a curve is read from, with its
 * depth units.
 */
package com.valdetix.model3.well.curve;

import com.valdetix.util.depth.DepthUnits;

public record WitsmlCurveHeader(int curveID, int wellID, int serverID,
                                String well_UID, String wellBore_UID, String log_UID,
                                String mnemonic, String abr, DepthUnits units)
{
    @Override
    public String toString() {return mnemonic + " (" + abr + ")";}
}
