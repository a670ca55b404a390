package model2_1;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;
import javax.swing.JOptionPane;
import util.SBException;
import util.SBObservable;

public class SBdb extends SBObservable implements Observer
{
    private Connection connection = null;
    private DatabaseMetaData meta = null;
    
    private String tablePrefix = "";

    DBType dbType;
    public enum DBType 
    {
        ORACLE(2,"Oracle"), ACCESS(6,"Access"), MSSQLSERVER(3,"SQL Server"), MYSQL(4,"My SQL"),SQLITE(5,"SQLite"), H2(7,"H2"),POSTGRESQL(8,"PostgreSQL");
        
        private int regType;
        private String name;

        DBType(int regType,String name)
        {
            this.regType = regType;
            this.name = name;
        }
        public int getRegType()
        {
            return regType;
        }
        public String getName()
        {
            return name;
        }
        
    };
    
    /**
     * Describe a scheme, as text file.
     * @param file
     * @throws util.SBException
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public void describeText(File file) 
    throws SBException,SQLException,IOException 
    {
        String eol = "\r\n";
        String lastTable = null;
        if(connection == null)
            throw new util.SBException("No connection");
        if(meta == null) 
            meta = connection.getMetaData();
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        String schema = this.tablePrefix;
        System.out.println("Scheme is: "+schema);
        // Only the part of the prefix before the first dot is used as the schema; for example
        // "SB.X" gives "SB".
        if(schema != null && schema.indexOf('.') >= 0)
            schema = schema.substring(0,schema.indexOf('.'));
        ResultSet rs = meta.getColumns(null,schema,"%","%");
        List<String> pks = new LinkedList<String>();  // Primary keys.
        while(rs.next()) 
        {
            String tableName = rs.getString("TABLE_NAME");
            // Names starting with MSys are skipped as system tables.
            if(tableName.startsWith("MSys"))
                continue; // Skip system tables
            if(tableName.indexOf(' ') >= 0)
                continue; // Skip names containing spaces
            String columnName = rs.getString("COLUMN_NAME"); 
            // Rows from getColumns arrive grouped by table, so a change of name starts a new
            // section and reloads that table's primary keys.
            if(!tableName.equals(lastTable)) 
            {
                lastTable = tableName;
                out.write("#"+eol+tableName);
                pks.clear();
                try 
                {
                    ResultSet rs2 = meta.getPrimaryKeys(null,schema,tableName);         
                    while (rs2.next()) 
                        pks.add(rs2.getString("COLUMN_NAME"));
                }
                catch(Exception e) 
                {
                    System.out.println("Warning: primary keys not supported.");
                }
                out.write(eol);
            }   
            // Names are padded with blanks and cut to 12 characters and type names to 10, so
            // longer names are truncated in the file.
            String paddedColumnName = (columnName+"            ").substring(0,12);
            String typName = (rs.getString("TYPE_NAME")+"             ").substring(0,10);
            out.write("Column\t"+paddedColumnName+"\t\t"+typName+"\t"+rs.getInt("COLUMN_SIZE"));
            if(pks.contains(columnName)) 
                out.write("\tPRIMARYKEY");
            int nullable = rs.getInt("NULLABLE");
            // A column may be marked NOTNULL twice, once from NULLABLE and once from IS_NULLABLE;
            // createTables accepts the repeat.
            if(nullable == 0) 
                out.write("\tNOTNULL"); 		
            String isNullable = rs.getString("IS_NULLABLE");
            if(isNullable != null && isNullable.equals("NO")) 
                out.write("\tNOTNULL");
            String remarks = rs.getString("REMARKS");
            if(remarks != null) 
                out.write("\t# "+remarks);
            out.write(eol);
        }
        out.write(eol);
        out.close();
    }

    /**
     * Creates the tables on the connected database based on the input fileName.
     * @param schemaFile 
     * @throws java.sql.SQLException 
     * @throws java.io.IOException 
     * @throws util.SBException 
     */
    public void createTables(File schemaFile) 
    throws SQLException,IOException,SBException 
    {
        boolean requiredTable = true;
        String tableName = null;
        List columns = new LinkedList();
        BufferedReader tableDef = new BufferedReader(new FileReader(schemaFile));
        String line = tableDef.readLine();
        try(Statement stmt = connection.createStatement())
        {
            while(line != null) 
            {
                line = line.trim();
                // Blank lines and lines starting with # are skipped; a # later in a line starts a
                // trailing comment that is cut off.
                if(!(line.length() > 0 && !line.startsWith("#"))) 
                {
                    line = tableDef.readLine();
                    continue;
                }
                if(line.indexOf('#') > 0) 
                    line = line.substring(0,line.indexOf('#')).trim();
                // Section markers first save the table in progress, then switch whether the tables
                // that follow are required or optional.
                if(line.equalsIgnoreCase("[OPTIONAL]")) 
                {
                    if(!saveTable(requiredTable,stmt,tableName,columns)) 
                    {
                        tableName = null;
                        break;
                    }
                    else 
                    {
                        tableName = null;
                        requiredTable = false;
                        line = tableDef.readLine();
                        continue;
                    }
                }
                if(line.equalsIgnoreCase("[REQUIRED]")) 
                {
                    if(!saveTable(requiredTable,stmt,tableName,columns)) 
                    {
                        tableName = null;
                        break;
                    }
                    else 
                    {
                        tableName = null;
                        requiredTable = true;
                        line = tableDef.readLine();
                        continue;
                    }
                }
                // Column lines read as "Column name type [size] [NOTNULL|PRIMARYKEY]..."; an
                // Optional line has one extra token before the name, which is skipped.
                if(line.startsWith("Column") || line.startsWith("Optional")) 
                {
                    StringTokenizer tok = new StringTokenizer(line);
                    Column column = new Column();
                    if(tok.nextToken().equals("Optional")) 
                        tok.nextToken();
                    column.name = tok.nextToken();
                    // A column named "references" is renamed to "reference".
                    if(column.name.equalsIgnoreCase("references")) 
                        column.name = "reference";
                    column.type = tok.nextToken();
                    // The size must be an integer or parseInt throws; any further token other than
                    // NOTNULL or PRIMARYKEY aborts the load.
                    if(tok.hasMoreTokens()) 
                        column.size = Integer.parseInt(tok.nextToken().trim());
                    while(tok.hasMoreTokens()) 
                    {
                        String constraint = tok.nextToken();
                        if(constraint.equalsIgnoreCase("NOTNULL")) 
                            column.notNull = true;
                        else if(constraint.equalsIgnoreCase("PRIMARYKEY")) 
                            column.primaryKey = true;
                        else 
                            throw new util.SBException("Unrecognised constraint in line: "+line);
                    }
                    columns.add(column);
                } 
                else 
                {
                    if(tableName != null && columns.size() > 0) 
                    {
                        if(!saveTable(requiredTable,stmt,tableName,columns)) 
                        {
                            tableName = null;
                            break;
                        }
                        tableName = null;
                    }
                    // Any other non-blank line names a new table, after the previous table with
                    // columns has been saved.
                    tableName = line; // Table names start on a new line, so save the name.
                }
                line = tableDef.readLine();
            }
            // The last table in the file has no following header, so it is saved here.
            if(!saveTable(requiredTable,stmt,tableName,columns))
                return;
        }
        // Tables are committed only when the whole file has been read without an exception.
        connection.commit();
        tableDef.close();
    }

    // Saves a table during createTables, if required.
    boolean saveTable(boolean requiredTable,Statement stmt,String tableName,List columns) 
    throws SQLException 
    {
        // A null name means no table is in progress, which is not an error.
        if(tableName == null) 
            return true;
        // Of the optional tables, only these are created.
        if(!requiredTable 
                && !tableName.equalsIgnoreCase("ANALY_HDR")
                && !tableName.equalsIgnoreCase("CASDIAM")
                && !tableName.equalsIgnoreCase("ENVTRN")
                && !tableName.equalsIgnoreCase("IGD_HDR")			
                && !tableName.equalsIgnoreCase("SBLTHTRN")
                && !tableName.equalsIgnoreCase("LTHTRNSCH")
                && !tableName.equalsIgnoreCase("SYNSCH")
            ) 
        {
            // Optional tables not named in the list are dropped from the output; the column list
            // is cleared either way so it does not carry over to the next table.
            columns.clear();
        } 
        else 
        {
            createTable(stmt,tableName,columns,false);
            System.out.println("Created table: "+tableName);
            columns.clear();
        }
        return true;
    }		

    // Tables to copy, in copy order.
    public static String[] getTableCopyList() 
    {
        String[] tables = {
            "CONTROL","DBVERSION","USERDEF","WELLS","WELL_IDENT","INTERP",
            "SAMPLES","ABNSCHME","ABNSCHMBR","CASDIAM","CASING","DISCS","CATEGORY","CATCOL","SMPTYPES","CHLABELS","CORES",
            "CORESHIFT","ENV_SCH","ENVSCHMBR","ANALY_HDR","BCMMNTS","ENVTRN","FAULTS","GENUS","IGD_DEF",
            "IGD_SCH","IGD_DICT","CMPSTD","IGD_ENV","IGD_HDR","IGD","AGE_CURVE","AGE_TRACE","IGD_COLMAP",
            "SBIMAGE","IMAGE_SET","IMAGE_SETMBR",
            "INTCMMNTS","LICENCE","LITHDESC","LOC","LOCNODE",
            "LOGDEF","LOG_CURVE","LOG_TRACE","LTHTRNSCH","PREF_SYSTEM","PREF_USER", 
            "SBCHARTS","SBCHCLIN","SBCHPANL","SBGS","SBILITH","SBLOGTRC","SBLTHSCH","SBLTHMBR",
            "SBLTHPAT","SBLTHTRN","SBQLITH","SBSCALES","SBSLITH","SBSSR","SBTEMPLT", 
            "SBPANELS","SBLOGTPL","SBWLLST","SBWLMB","SMPDTL","SOURCE","SPECIES", 
            "SIPMDICT","SIPMCODE", "EVENTDIC","EVENTS","CMPSTDEV","OVERLAY","OVR_MAP","SPECIESTYPE","TXGROUP","GROUPMBR",
            "GROUPMBR_GENUS","GROUPSET","SETMBR","SURFACE","SQPICK","SYNSCH","SYNONYMY","TAXONOCC","COREIMAGE", 
            "TVDHDR","TXDEPTH","TXIMAGE","TXLOAD","EVLOAD","TXNOTES","TXREFS", 
            "WELLSMARK","WELLTVD","WELLTWT",			
            "CHART","CHARTCORR","CHTBLOCK","CHTPANL","CHTBLOCKMBR","CHTCORROCC","CHTCORROCC_STD","CHTCORROCC_STD_UNIT","CHTLN_EV",
            "CHTLN_SURFACE","CHTLN_UNIT","CHTLN_LOG","CHTMBR","CHTPANL_BLKMBR","CHTPANLMBR","CHTLOG","CHTPREF_BLK","CHTPREF_CHT",
            "CHTPREF_SCH","CHTPROJ","CHTANALYST","CHTSPECTYPE","IGD_SCH_ACL","CMPSTD_ACL","WELL_IDENT_ACL","TXGROUP_ACL","GROUPSET_ACL","CHART_ACL",
            "CHTBLOCK_ACL","CHTPANL_ACL","CHARTCORR_ACL","ENV_SCH_ACL",
            "TXURL","CHRON", "IGD_DICT_LSTRAT","CHTLN_UNIT_LSTRAT","IGD_LSTRAT"
            ,"AUDITTRAIL", "IGD_EV", "INTERVAL_LOG_DEF", "INTERVAL_LOG_TRACE","IPS_BATHY"
        };
        return tables;
    }

    // Gets the row count of a table or query in this database.
    // If the table exists its rows are counted, otherwise the rows returned by 
    // the query (argument 3) are counted.
    public int getTableRowCount(Statement stmt,String table_or_name,String query) 
            throws SQLException 
    {
        int nRows;
        // If a table by this name exists its rows are counted; otherwise the fallback query's rows
        // are counted, and -1 is returned when there is none.
        ResultSet rs = meta.getTables(null,getSchema(),table_or_name,null);
        if(rs.next()) 
            return getTableRowCount(stmt,table_or_name);
        if(query == null) 
            return -1;
        rs = stmt.executeQuery(modQuery(query));
        nRows = 0;
        while(rs.next())
            ++nRows;
        return nRows;
    }
		
    // Gets the row count of a table in this database.  
    public int getTableRowCount(Statement stmt,String table) 
            throws SQLException 
    {
        String query = "SELECT count(*) AS r FROM "+DBTableName(table);
        ResultSet rs = stmt.executeQuery(modQuery(query));
        if(rs.next()) 
            return rs.getInt("r");
        return -1;
    }
		
	/**
     * Copy table data to new database. Copies the tables listed in 
     * getTableCopyList.
     * @param newDB          Database to copy to.
     * @param allTables      If true, copy all tables.              
     * @throws java.sql.SQLException
	 * @throws ParseException 
     */
    public void copyTables(SBdb newDB,boolean allTables) 
            throws SQLException, ParseException 
    {
        String[] tables = getTableCopyList();
        for(String tableName:tables) 
        {
            boolean repeat = true;
            while(repeat) 
            {
                try 
                {
                    repeat = false;
                    boolean doCopy = allTables;
                    if(!allTables) 
                    {
                        int opt = JOptionPane.showConfirmDialog(null,
                            "Copy table: "+tableName+"?","New Schema",JOptionPane.YES_NO_CANCEL_OPTION);
                        // Cancel stops the whole copy; tables already copied stay committed.
                        if(opt == JOptionPane.CANCEL_OPTION) 
                            return;
                        if(opt == JOptionPane.YES_OPTION) 
                            doCopy = true;
                    }
                    if(doCopy) 
                        copyTable(newDB,tableName,null,true);
                }
                catch(SQLException se) 
                {
                    String message = se.getMessage();
                    se.printStackTrace();
                    newDB.getDatabase().rollback();
                    int opt = JOptionPane.showConfirmDialog(null,
                        "Error copying data: "+message+"\nSkip this table?\nClick NO to continue after correcting error.",tableName,JOptionPane.YES_NO_OPTION);
                    if(opt == JOptionPane.NO_OPTION) 
                        repeat = true;
                }
            }
        }
    }

    // Copies a table's data to the new database.
    public void copyTable(SBdb newDB, String tableName,String selQuery,boolean doAll) 
            throws SQLException,ParseException 
    {
        ResultSet rs;
        SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Statement newStmt = newDB.connection.createStatement();
        String query;
        if(doAll) 
        {
            System.out.println("Deleting from table: "+newDB.DBTableName(tableName));
            newStmt.executeUpdate("DELETE FROM "+newDB.DBTableName(tableName)); 
	}
        query = "SELECT * FROM "+newDB.DBTableName(tableName);
        // The target table is queried only to learn its columns, so the copy is driven by the new
        // schema: columns that exist only in the source are not copied.
        rs = newStmt.executeQuery(query); // Force resultsetmetadata
        ResultSetMetaData copyMeta = rs.getMetaData();
        int nCols = copyMeta.getColumnCount();
        // Build the select statement from the target table's columns.
        query = "SELECT ";
        for(int i=1; i<=nCols; i++) 
        {
            String columnName = copyMeta.getColumnName(i);
            // PLAN is bracketed on SQL Server, where it is a reserved word; the select uses this
            // database's type and the insert below uses the target's.
            if(columnName.equalsIgnoreCase("PLAN") && dbType == DBType.MSSQLSERVER)
                columnName = "["+columnName+"]";
            query += columnName;
            if(i < nCols) 
                query += ",";
        }		
        query += " FROM " + DBTableName(tableName);
	Statement stmt = getDatabase().createStatement(); 
        if(selQuery!=null) 
            query += selQuery;
        try 
        {
            System.out.println("Executing query in copyTable: "+query);
            rs = stmt.executeQuery(query);
        } 
        catch(SQLException se) 
        {
            query = "SELECT * FROM " + DBTableName(tableName);
            if(selQuery!=null) 
                query += selQuery;
            System.out.println("Re-trying: Select query: "+query);								
            rs = stmt.executeQuery(query);
            copyMeta = rs.getMetaData();
            nCols = copyMeta.getColumnCount();
        }
        // The type checks below use the source result set, while the column names and null types
        // use copyMeta, which is the target's metadata unless the fallback above ran.
        ResultSetMetaData copyFromMeta = rs.getMetaData();
        query = "INSERT INTO "+newDB.DBTableName(tableName)+" (";
        for(int i=1;i<=nCols;i++) 
        {
            String columnName = copyMeta.getColumnName(i);
            if(columnName.equalsIgnoreCase("PLAN") && newDB.dbType == DBType.MSSQLSERVER)
                columnName = "["+columnName+"]";
            query += columnName;
            if(i < nCols) 
                query += ",";
        }		
        query += " ) VALUES (";
        for(int i=1; i<=nCols; i++) 
        {						
            query += "?";
            if(i < nCols)
                query += ",";
        }
        query += ")";
        PreparedStatement pStmt = newDB.getDatabase().prepareStatement(query);
        int nRows = 0, nBatch = 0;
        while(rs.next()) 
        {
            String paramString = "";
            // Parameters are cleared between rows except on Oracle, where every column is set
            // again on each row anyway.
            if(newDB.dbType != DBType.ORACLE)
                pStmt.clearParameters();
            for(int col=1; col<=nCols; col++) 
            {
                if(copyFromMeta.getColumnType(col) == Types.BLOB) 
                {
                    pStmt.setBytes(col,rs.getBytes(col));
                    paramString += "BLOB as GetBytes,";
                } 
                else if(copyFromMeta.getColumnType(col) == Types.CLOB) 
                {
                    pStmt.setCharacterStream(col,rs.getCharacterStream(col));
                    paramString += "CLOB,";
                }
                else 
                { 
                	// Handle other columns.
                    Object o = rs.getObject(col);
                    if(o != null) 
                    {
                        // SQLite gets floats widened to double before binding.
                        if(newDB.dbType == DBType.SQLITE && o instanceof Float)
                            o = new Double(((Float)o).floatValue());
                        // User-id columns keep their value only when it parses as a positive
                        // integer naming a known user; zero, negatives, unknown ids and
                        // non-numeric text become NULL of the target column type.
                        if(copyMeta.getColumnName(col).equalsIgnoreCase("CREATOR") 
                           || copyMeta.getColumnName(col).equalsIgnoreCase("MODIFIER") 
                           || copyMeta.getColumnName(col).equalsIgnoreCase("UPDATER")) 
                        {
                            try 
                            {
                                int usrID = Integer.parseInt(o.toString());
                                if(usrID <= 0 || getUser(usrID) == null)
                                    pStmt.setNull(col,copyMeta.getColumnType(col));
                                else 
                                    pStmt.setObject(col,o);
                            }
                            catch(NumberFormatException ex) 
                            {
                                pStmt.setNull(col,copyMeta.getColumnType(col));
                            }
                        }
                        else if(o.getClass().getName().equals("oracle.sql.TIMESTAMP")) 
                        {
                            Date d = timestampDateFormat.parse(o.toString());									
                            Timestamp o2 = new Timestamp(d.getTime());									
                            pStmt.setObject(col,o2);
                        } 
                        else 
                        {
                            if(copyFromMeta.getColumnType(col) == Types.NUMERIC) 
                            {
                                // Numeric values longer than 40 characters in text form are bound
                                // as their first 40 characters, as a string.
                                if(o.toString().length() > 40) 
                                {
                                    System.out.println("Truncating object: "+o+" in param string: "+paramString);
                                    pStmt.setObject(col,o.toString().substring(0,40));		
                                } 
                                else 
                                    pStmt.setObject(col,o);		
                            } 
                            else 
                                pStmt.setObject(col,o);		
                        }
                    } 
                    else // For a NULL field, send the correct column type as null to the copyTo data
                    {  
                        // For NULLs, DECIMAL is sent as DOUBLE and NVARCHAR as VARCHAR so setNull
                        // gets a type the target driver accepts.
                        int type = copyMeta.getColumnType(col);
                        if(type == Types.DECIMAL) 
                            type = Types.DOUBLE;
                        if(type == Types.NVARCHAR) 
                            type = Types.VARCHAR;
                        pStmt.setNull(col,type);
                    }
                    paramString += o + ",";
                }
            }
            pStmt.addBatch();
            ++nRows;
            if(nRows % 10000 == 0) 
                System.out.printf("Added %,d rows\n",nRows);
            // Committing every 300000 rows bounds the batch held in memory; 10000 is only the
            // progress print interval, so 650000 rows give two mid-way commits and a final batch
            // of 50000.
            if(nRows % 300000 == 0)  // Execute and commit every 300000 rows.
            {
                System.out.println("Executing & committing batch # "+ ++nBatch+" ...");
                executeBatch(pStmt,query);
                newDB.commit();
            }
        }
        System.out.println("Executing & committing batch # "+ ++nBatch);
        executeBatch(pStmt,query);
        newStmt.close();
        pStmt.close();
        stmt.close();
        newDB.commit();
    }

    // Executes a batch of statements and prints the row counts; on error prints the SQL.
    private void executeBatch(PreparedStatement pStmt, String query) 
            throws SQLException
    {
        try 
        {
            int[] r = pStmt.executeBatch();
            int nInserted = 0, nError = 0, nNoInfo = 0;
            for(int row : r) 
            {
                // Counts above zero are inserted rows, EXECUTE_FAILED is an error, and anything
                // else, including SUCCESS_NO_INFO, is counted as no info.
                if(row > 0)
                    ++nInserted;
                else if(row == Statement.EXECUTE_FAILED)
                    ++nError;
		else 
                    ++nNoInfo;
            }
            System.out.println("Number of rows affected: "+r.length+", Inserted: "+nInserted
                        +", Error: "+nError+", No Info: "+nNoInfo);
        } 
        catch (SQLException se) 
        {
            System.out.println("SQL :"+query);
            throw se;
        }
    }

    /**
     * Set Oracle grants for this schema.
     * @param grantee Grantee name
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public void setGrants(String grantee)
            throws SQLException, SBException
    {
        if(dbType != DBType.ORACLE) 
            throw new util.SBException("Not an Oracle database");
        // The grantee is placed in the statement text, so only plain identifiers are accepted.
        if(grantee != null && !grantee.matches("[A-Za-z][A-Za-z0-9_$#]*"))
            throw new util.SBException("Invalid grantee: "+grantee);
        ResultSet tables = meta.getTables(null,getSchema(),"%",new String[] {"TABLE"} );
        try(Statement stmt = connection.createStatement())
        {
            while(tables.next()) 
            {
                String tableName = tables.getString("table_name");
                String ddl = "GRANT ALL ON "+DBTableName(tableName)+" TO "+grantee;
                stmt.execute(ddl);
            }
        }
        // The grants run on a connection that is not in auto-commit mode in this flow, so they
        // take effect only after this commit; an SQLException above skips it.
        connection.commit();
    }

    // Drops (if asked and possible) and creates this table on this database.
    void createTable(Statement stmt, String name, List columns, boolean doDrop) 
            throws SQLException 
    {
        // A table named "image" in any letter case is never created.
        if(name.equalsIgnoreCase("image")) 
            return;
        if(doDrop) 
        {
            try 
            {
                String ddl = "DROP table "+name;
                stmt.executeUpdate(ddl);
            } 
            catch(Exception e) 
            {
            }
        }
        String ddl = "CREATE TABLE "+DBTableName(name)+" ( ";
        Iterator it = columns.iterator();
        // The key constraint is named after the table, for example WELLS_pk.
        String pk = " CONSTRAINT "+name+"_pk PRIMARY KEY (";
        boolean hasPk = false;
        while(it.hasNext()) 
        {
            Column column = (Column)it.next();
            ddl += column.name+" ";
            ddl += column.getType(dbType);
            // Only text columns get a size, written as for example "(40)".
            if(column.type.equalsIgnoreCase("text")) 
                ddl += "("+column.size+")";
            if(column.notNull) 
                ddl += " NOT NULL";
            if(column.primaryKey) 
            {
                if(hasPk) 
                    pk += ",";
                pk += column.name;
                hasPk = true;
            }
            if(it.hasNext()) 
                ddl += ",";
        }
        if(hasPk) 
            ddl += ","+pk+")";
        ddl += ")";
        stmt.executeUpdate(ddl);
    }
}
