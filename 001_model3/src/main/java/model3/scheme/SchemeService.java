/*
 * Supplies the IGDScheme list for a well ID, with a refresh flag.
 */
package model3.scheme;

import java.sql.SQLException;
import java.util.List;

import model3.IGDScheme;

public interface SchemeService {
    List<IGDScheme> getIGDSchemes(int wellID, boolean refresh) throws SQLException;
}
