/*
 * Well identity record whose text form joins the name, an optional alternate name and the code.
 */
package model3;

public record WellOccRec(int wellID,
                         String wellName,
                         String wellAltName,
                         String wellCode,
                         int acm)
{
    @Override
    public String toString()
    {
        String strg = wellName;

        // A blank alternate name is dropped, so W1, X, C gives W1/X (C) while W1, blank, C gives
        // W1 (C).
        if (wellAltName != null && !wellAltName.isBlank())
            strg += "/" + wellAltName;
        strg += " (" + wellCode + ")";
        return strg;
    }
}
