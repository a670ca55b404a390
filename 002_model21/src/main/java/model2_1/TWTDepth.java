/*
 * Pairs a drilled depth with a two-way time; instances come from plain values, a copy, or an XML
 * element, and never change afterwards.
 */
package model2_1;

import org.jdom2.Element;

import util.DepthUtils;
import util.SBException;

public class TWTDepth {
    private final double dDepth; // drilled depth
    private final double twt;    // two-way-time
    
    public TWTDepth(double dDepth, double twt) throws SBException {
        this.dDepth = dDepth;
        this.twt = twt;
    }

    TWTDepth(TWTDepth rhs) {
        this.dDepth = rhs.dDepth;
        this.twt = rhs.twt;
    }
    
    /**
     * Both children are required, so a missing one throws SBException. DrilledDepth goes through
     * the depth-string parser, while TWT must be a plain number, or parseDouble throws
     * NumberFormatException.
     */
    TWTDepth(Element xml) throws SBException {
        String string;
        if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
            this.dDepth = DepthUtils.parseDepthString(string);
        } else {
            throw new SBException("Depth missing from TWT XML element");
        }
        
        if ((string = xml.getChildTextNormalize("TWT")) != null) {
            this.twt = Double.parseDouble(string);
        } else {
            throw new SBException("TWT value missing from TWT XML element");
        }
    }
    
    public double getDepth() { return dDepth; }
    public double getTWT()   { return twt; }

}
