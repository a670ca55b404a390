/*
 * Describes one table column: name, type, size, precision (3 by default) and key/null flags.
 * getType maps "text" to varchar2 on Oracle and varchar on MySQL, and passes other types through.
 */
package model3;

import com.valdetix.model3.db.DBType;

/**
 * A column definition for a database table.
 */
class Column {

    String name;
    String type;
    int size;
    int precision = 3;
    boolean notNull = false;
    boolean primaryKey = false;

    String getType(DBType dbType) {
        // The match ignores case, so "TEXT" maps too.
        if (dbType == DBType.ORACLE && type.equalsIgnoreCase("text")) {
            return "varchar2";
        }
        if (dbType == DBType.MYSQL && type.equalsIgnoreCase("text")) {
            return "varchar";
        }
        return type;
    }
}
