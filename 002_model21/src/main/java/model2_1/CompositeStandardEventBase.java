/*
 * Common read access to the event, type and CSU range of both built events and builders.
 */
package model2_1;

interface CompositeStandardEventBase {
    SBEvent getEvent();
    SBEvent.EventType getType();
    double getCSU();
    double getMinCSU();
    double getMaxCSU();
    Double getErrPlus();
    Double getErrMinus();
}
