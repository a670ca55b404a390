/*
 * Implemented by types that can give back a Sample through getSample.
 */
package model2_1;

public interface SbugsSampleObject {
  public Sample getSample();
}
