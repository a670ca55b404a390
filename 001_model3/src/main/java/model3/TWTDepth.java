/*
 * Stores an immutable pair of drilled depth and two-way travel time. It is built from values, from
 * a copy, or from XML, where both children are required.
 */
package model3;

import org.jdom2.Element;

import util.DepthUtils;
import util.SBException;

/**
 * Two-Way Travel Time and Depth pair
 *
 */
public class TWTDepth {

    private final double dDepth;
    private final double twt;

    public TWTDepth(double dDepth, double twt) {
        this.dDepth = dDepth;
        this.twt = twt;
    }

    /**
     * Create a copy
     *
     * @param rhs
     */
    TWTDepth(TWTDepth rhs) {
        this.dDepth = rhs.dDepth;
        this.twt = rhs.twt;
    }

    /**
     * Create from XML
     *
     * @param xml
     * @throws SBException
     */
    TWTDepth(Element xml) throws SBException {
        String string;

        // Each branch either assigns the final field or throws, so both fields are definitely
        // assigned. Non-numeric TWT text raises NumberFormatException rather than SBException.
        if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
            dDepth = DepthUtils.parseDepthString(string);
        } else {
            throw new SBException("Depth missing from TWT XML element");
        }
        if ((string = xml.getChildTextNormalize("TWT")) != null) {
            twt = Double.parseDouble(string);
        } else {
            throw new SBException("TWT value missing from TWT XML element");
        }
    }

    public double getDepth() {
        return this.dDepth;
    }

    public double getTWT() {
        return this.twt;
    }
}
