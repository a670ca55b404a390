/*
 * Carries a message and the Sample kept in clash, which may be null.
 */
package model3;

import util.SBException;

public class SampleInsertException extends SBException {

    Sample clash = null;

    SampleInsertException(String message, Sample sample) {
        super(message);
        clash = sample;

    }
}
