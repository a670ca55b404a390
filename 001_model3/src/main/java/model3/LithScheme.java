/*
 * Groups lithologies under a numbered scheme that displays itself by its description.
 */
package model3;

import java.util.ArrayList;
import java.util.List;

public class LithScheme
{
    String descr;       // Description
    int ID;             // ID 
    List<Lithology> lithologies = new ArrayList<>();

    @Override
    public String toString()
    {
        // Null until descr is assigned.
        return descr;
    }
}
