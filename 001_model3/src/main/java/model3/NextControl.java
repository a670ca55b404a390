package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hands out the next id for a table. It uses a CONTROL row when that table exists, and otherwise
 * max(id)+1.
 */
public class NextControl {

    private final boolean hasControlTable;
    final static String CONTROL_TABLE_NAME = "CONTROL";
    private final static String CONTROL_TABLE_COL_TABLENAME = "table_name";
    private final static String CONTROL_TABLE_COL_CONVAL = "next_id";

    public NextControl(boolean hasControlTable) {
        this.hasControlTable = hasControlTable;
    }

    public int nextControl(SBdb db, String tableName, String columnName, Statement statement) throws SQLException {
        if (hasControlTable) {
            return getNextControlFromControlTable(db, tableName, columnName, statement);
        } else {
            return getNextControlAsMaxId(db, tableName, columnName, statement);
        }
    }
    
    /*
        Get the next available control as max ID + 1
    */

    private static int getNextControlAsMaxId(SBdb db, String tableName, String columnName, Statement stmt) throws SQLException {
        // An empty table gives max NULL, which getInt reads as 0, so the first id is 1.
        int maxId = 0;
        String sql = "SELECT max(" + columnName + ") as conval FROM " + db.DBTableName(tableName);
        ResultSet rs = stmt.executeQuery(sql);

        if (rs.next()) {
            maxId = rs.getInt("conval");
        }
        maxId++;
        
        return maxId;
    }
    
    private static int getNextControlFromControlTable(SBdb db, String tableName, String columnName, Statement stmt) throws SQLException{
        Integer conval = null;
        
        // Get the control value from the control table
        String findRowQuery = "SELECT next_id as conval FROM " + 
                               db.DBTableName(CONTROL_TABLE_NAME) + 
                               " WHERE table_name="+"\'"+tableName+"\'"; 
        ResultSet rs = stmt.executeQuery(findRowQuery);
        if (rs.next()) {
            conval = rs.getInt("conval"); 
        }
        
        // The max-id value is always computed, so ids written without the control table are never
        // handed out again.
        int nextControlAsMaxID = getNextControlAsMaxId(db, tableName, columnName, stmt);
        
        if(conval == null){//no control value found in control table
            //insert the row with next control value
            String insertConvalQuery = "INSERT INTO " + db.DBTableName(CONTROL_TABLE_NAME) + 
                                        " (table_name,next_id) VALUES ('"+
                                        tableName+"',"+(nextControlAsMaxID+1)+")";
            stmt.executeUpdate(insertConvalQuery);
            // The CONTROL row holds the id after the one returned. For example, with max 7, 8 is
            // returned and next_id is set to 9.
            return nextControlAsMaxID;
        } else {
            //test whether max id + 1 is larger than the control value
            int nextID = conval;
            if(nextControlAsMaxID>conval){
                nextID = nextControlAsMaxID;
                //try to update the control value as if control value = max id
                String updateConvalQuery = "UPDATE " + db.DBTableName(CONTROL_TABLE_NAME) + 
                                        " SET next_id="+(nextID+1)+
                                        " WHERE table_name="+"\'"+tableName+"\'"; 
                stmt.executeUpdate(updateConvalQuery);
                return nextID;
            } else {
                //get the next con val and incrementally try to update with a loop
                int timesToTry = 10;
                // Compare-and-set on next_id. A claim that fails because another writer moved the
                // value tries the next id. After 10 misses, nextID is returned without being
                // claimed.
                for(int i=0; i<timesToTry; i++){
                    //try to claim nextID; if no row was updated, try the next value
                    String updateConvalQuery = "UPDATE " + db.DBTableName(CONTROL_TABLE_NAME) + 
                                        " SET next_id="+(nextID+1)+
                                        " WHERE table_name="+"\'"+tableName+"\'"+ 
                                        " AND next_id="+nextID; 
                    int nRows = stmt.executeUpdate(updateConvalQuery);
                    if(nRows==1)
                        break;
                    else
                        nextID++;
                }
            }
            return nextID;
        }
    }
}
