/*
 * Describes one database table column. getType turns a "text" type in any case into varchar2 for
 * Oracle or varchar for MySQL and returns every other type unchanged. Precision defaults to 3, and
 * notNull and primaryKey default to false.
 */
package model2_1;

/**
 * A DB table column
 */
class Column {
    String name;
    String type;
    int size;
    @SuppressWarnings("UnusedAssignment")
    int precision = 3;
    boolean notNull = false;
    @SuppressWarnings("UnusedAssignment")
    boolean primaryKey = false;
    String getType(SBdb.DBType dbType){
        if(dbType == SBdb.DBType.ORACLE && type.equalsIgnoreCase("text")){
            return "varchar2";
        }else if(dbType == SBdb.DBType.MYSQL && type.equalsIgnoreCase("text")){
            return "varchar";
        }else{
            return type;
        }
    }
}
