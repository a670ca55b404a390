/*
 * Holds who created, modified and last updated a database row and when, as three user-ID and date
 * pairs. Instances are read from a JDBC ResultSet (optionally with an alias prefix on column
 * labels), copied, rebuilt from an XML element, or remapped from workspace user IDs to
 * main-database user IDs. sqlInsert and sqlUpdate fill unset values with the current user and
 * time, change this object, and return SQL fragments. AuditUpdate computes the same update values
 * but leaves this object unchanged until doUpdate is called. The static serverDate, set through
 * setServerDate, lets sqlInsert reuse one server timestamp instead of querying the server for each
 * row.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.jdom2.Element;

import util.SB;
import util.SBException;

public class Audit implements Comparable<Audit> {

	public static final String CREATOR = "creator";
	public static final String CREATED = "created";
	public static final String MODIFIER = "modifier";
	public static final String MODIFIED = "modified";
	public static final String UPDATER = "updater";
	public static final String UPDATED = "updated";

	int creator;
	Date created;
	int modifier;
	Date modified;
	int updater;
	Date updated;

	public static final String AUDIT_TABLES[] = {"ABNSCHME", "ANALY_HDR", "BCMMNTS", "CASING", "CMPSTD", "CORES", "ENV_SCH", "EVENTDIC", "EVENTS", "GENUS", "GROUPSET", "IGD", "IGD_DICT", "IGD_ENV", "IGD_HDR", "IGD_SCH", "INTCMMNTS", "INTERP", "LOC", "LOG_CURVE", "OVERLAY", "SAMPLES", "SBCHARTS", "SBSLITH", "SBSSR", "SBWLLST", "SMPDTL", "SPECIES", "SQPICK", "SURFACE", "TAXONOCC", "TXGROUP", "WELLS", "WELLSMARK", "CHART", "CHARTCORR", "CHTBLOCK", "CHTPANL", "CHRON", "IGD_DICT_LSTRAT", "IGD_LSTRAT"};

	/**
	 * Reads the unprefixed audit columns; JDBC getInt yields 0 for SQL NULL IDs. When the updated
	 * column is NULL it is replaced by the current local time, so rows read here never carry a
	 * null updated.
	 */
	public Audit(ResultSet rs) throws SQLException {
		creator = rs.getInt(CREATOR);
		created = rs.getTimestamp(CREATED);
		modifier = rs.getInt(MODIFIER);
		modified = rs.getTimestamp(MODIFIED);
                updater = rs.getInt(UPDATER);
                updated = rs.getTimestamp(UPDATED);
                if ( updated == null ) { 
                    updated = Calendar.getInstance().getTime();
                }
	}

    /**
     * Expects the column labels produced by sqlFieldString(alias), e.g. alias "s" reads "screator"
     * and "supdated". Unlike the other ResultSet constructor, a NULL updated stays null here.
     */
    public Audit( ResultSet rs, String alias ) throws SQLException {
        creator = rs.getInt( alias + CREATOR );
        created = rs.getTimestamp( alias + CREATED );
        modifier = rs.getInt( alias + MODIFIER );
        modified = rs.getTimestamp(alias + MODIFIED );
        updater = rs.getInt( alias + UPDATER );
        updated = rs.getTimestamp( alias + UPDATED );
    }

	/**
	 * Dates are copied into new Date objects, so later changes to rhs do not reach this copy; a
	 * null rhs leaves every ID 0 and every date null.
	 */
	public Audit( Audit rhs ) {
		if ( rhs == null ) return;
		creator = rhs.creator;
		if ( rhs.created != null ) {
			created = new Date( rhs.created.getTime() );
		}
		modifier = rhs.modifier;
		if ( rhs.modified != null ) {
			modified = new Date( rhs.modified.getTime() );
		}
                updater = rhs.updater;
                if ( rhs.updated != null ) { 
                    updated = new Date( rhs.updated.getTime() );
                }
	}

	/**
	 * updater stays 0 and updated stays null; sqlInsert or sqlUpdate fills them later.
	 */
	public Audit(int creator, Date created, int modifier, Date modified ) {
		this.creator = creator;
		this.created = created;
		this.modifier = modifier;
		this.modified = modified;
	}

	public Audit() {}

	public static String sqlFieldString() {
		return CREATOR + "," + CREATED + "," + MODIFIER + "," + MODIFIED + "," + UPDATER + "," + UPDATED;
	}
        
        /**
         * Aliases each qualified column to a prefixed label, e.g. alias "s" gives "s.creator AS
         * screator,s.created AS screated,...", which the (ResultSet, String) constructor reads
         * back.
         */
        public static String sqlFieldString( String alias ) {
            return alias + "." + CREATOR + " AS " + alias + CREATOR + "," +
                   alias + "." + CREATED + " AS " + alias + CREATED + "," +
                   alias + "." + MODIFIER + " AS " + alias + MODIFIER + "," +
                   alias + "." + MODIFIED + " AS " + alias + MODIFIED + "," +
                   alias + "." + UPDATER + " AS " + alias + UPDATER + "," +
                   alias + "." + UPDATED + " AS " + alias + UPDATED;
        }

	/**
	 * Translates workspace user IDs into main-database IDs through getDBUserID; an ID of zero or
	 * less stays 0. The dates are assigned by reference, not copied, and updater and updated are
	 * not carried over.
	 */
	public Audit(SBdb db, SBdb ws, Audit rhs) throws SQLException, SBException {
		if ( rhs.creator > 0 ) {
			creator = getDBUserID( db, ws, rhs.creator );
		}
		created = rhs.created;
		if ( rhs.modifier > 0 ) {
			modifier = getDBUserID( db, ws, rhs.modifier );
		}
		modified = rhs.modified;
	}

	/**
	 * A workspace user linked to a main-database user gives the linked user's ID; an unlinked one
	 * is looked up in db by its abbreviation. The result is 0 when that lookup finds nobody, and
	 * an exception is thrown when wsID is absent from the workspace.
	 */
	static int getDBUserID( SBdb db, SBdb ws, int wsID ) throws SBException, SQLException {
            int userID = 0;
		Userdef user = ws.getUser( wsID );
		if ( user == null ) {
			throw new SBException( "No user found in workspace for user ID : " + wsID );
		}
		if ( user.getLink() == null ) {
			user = db.getUser( user.getAbr() );
			if ( user != null ) {
				userID = user.getUsrID();
			}
		} else {
			userID = user.getLink().getUsrID();
		}
                return userID;
	}

    /**
     * Shared by every instance; while non-null, sqlInsert uses it as the updated time instead of
     * querying the server.
     */
    static Date serverDate;

    /**
     * A null stmt clears the cached date, so each later sqlInsert queries the server again.
     */
    public static void setServerDate( SBdb db, Statement stmt ) throws SQLException {
        if ( stmt != null ) {
            serverDate = getDatabaseServerDate( db, stmt );
        } else {
            serverDate = null;
        }
    }

	/**
	 * Unset creator and modifier become the current user and unset dates the local time, while
	 * updater is always overwritten; the returned values follow the column order of
	 * sqlFieldString(), e.g. "7,'<created>',7,'<modified>',7,'<updated>'". created and modified
	 * use SB.DBdf, updated uses SB.DBdtf.
	 */
	public String sqlInsert( SBdb db, Statement stmt ) throws SQLException {
            
            if ( creator == 0 ) {
                creator = db.getUserID();
            }
            if ( created == null ) {
                created = new Date();
            }
            if ( modifier == 0 ) {
                modifier = db.getUserID();
            }
            if ( modified == null ) {
                modified = new Date();
            }
            updater = db.getUserID(); 
            if ( serverDate == null ) { 
                updated = getDatabaseServerDate( db, stmt );
            } else { 
                updated = serverDate;
            }
		return creator + ",'" + SB.DBdf.format( created )  + "'," + modifier + ",'" + SB.DBdf.format( modified ) + "'" + 
                        "," + updater + ",'" + SB.DBdtf.format( updated ) + "'";
	}

    /**
     * SQLite gets the local time without a query; other types run a server-specific query. A
     * statement is opened here only when stmt is null and is then closed in the finally block, so
     * a caller's statement stays open. With no result row the local time is returned.
     */
    static Date getDatabaseServerDate( SBdb db, Statement stmt ) throws SQLException {
        if ( db.dbType == SBdb.DBType.SQLITE ) {
            return new Date();
        }
        String sql = "SELECT ";
        if ( db.dbType == SBdb.DBType.ORACLE ) {
            sql += "SYSDATE AS DT FROM DUAL";
        } else if (db.dbType == SBdb.DBType.MSSQLSERVER) {
            sql += "getdate() as DT";
        } else {
            sql += "now() AS DT";
        }
        boolean createStatement = false;
        if ( stmt == null ) {
            stmt = db.getDatabase().createStatement();
            createStatement = true;
        }
        try {
            ResultSet rs = stmt.executeQuery( db.modQuery( sql ) );
            Date date = new Date();
            if ( rs.next() ) {
                date = rs.getTimestamp( "dt" );
            }
            return date;
        } finally {
            if ( createStatement ) {
                stmt.close();
            }
        }
    }

    /**
     * With preserveModification true the existing modifier and modified are kept unless unset;
     * with false both are overwritten. The updated time is always queried from the server,
     * ignoring the cached serverDate, and the fields change before the fragment is returned.
     */
    public String sqlUpdate( SBdb db, Statement stmt, boolean preserveModification ) throws SQLException {
        if ( modifier == 0 || !preserveModification ) {
            modifier = db.getUserID();
        }
        if ( modified == null || !preserveModification ) {
            modified = new Date();
        }
        updater = db.getUserID();
        updated = getDatabaseServerDate( db, stmt );
        return MODIFIER + "=" + modifier + "," + MODIFIED + "='" + SB.DBdf.format( modified ) + "'," + 
                UPDATER + "=" + db.getUserID() + "," + UPDATED + "='" + SB.DBdtf.format(updated) + "'";
    }
	
	/**
	 * Unlike sqlUpdate, this leaves the Audit unchanged until doUpdate is called on the result.
	 */
	public AuditUpdate createUpdate( SBdb db, Statement stmt, boolean preserveModification ) throws SQLException { 
		return new AuditUpdate( db, stmt, preserveModification );
	}
	
	/**
	 * Captures the new modifier, modified, updater and updated at construction, using the same
	 * preserveModification rules as sqlUpdate. getSql renders them and doUpdate copies them into
	 * the enclosing Audit, so a caller can apply them only once the statement has run.
	 */
	public class AuditUpdate { 
		private final int uModifier;
                private final int uUpdater;
		private final Date uModified;
                private final Date uUpdated;
		private AuditUpdate( SBdb db, Statement stmt, boolean preserveModification ) throws SQLException {
			if ( modifier != 0 && preserveModification ) {
				uModifier = modifier;
			} else {
				uModifier = db.getUserID();
			}
			if ( modified != null && preserveModification ) {
				uModified = modified;
			} else {
				uModified = new Date();
			}
                        uUpdater = db.getUserID();
                        uUpdated = getDatabaseServerDate( db, stmt );
		}
		public String getSql() { 
			return MODIFIER + "=" + uModifier + "," + MODIFIED + "='" + SB.DBdf.format( uModified ) + "'," + 
                                UPDATER + "=" + uUpdater + "," + UPDATED + "=" + "'" + SB.DBdtf.format( uUpdated ) + "'";
		}
		public void doUpdate() { 
			modified = uModified;
			modifier = uModifier;
                        updated = uUpdated;
                        updater = uUpdater;
		}
	}

	public LinkedList<Integer> writeXML(BufferedWriter out, int indent) throws IOException { 
		return writeXML( out, indent, 0 );
	}
	
	/**
	 * When created, creator, modifier and modified are all unset an empty Audit element is
	 * written; updater and updated are never written. A positive singleUserID replaces the written
	 * IDs, but the returned list still holds the real creator and modifier, once each, so the same
	 * ID can appear twice.
	 */
	public LinkedList<Integer> writeXML(BufferedWriter out, int indent, int singleUserID) throws IOException { 
		LinkedList<Integer> userIDList = new LinkedList<Integer>();
		String ind1 = SB.getXMLIndent(indent);
                out.write(ind1 + "<Audit>");
                if ( created == null && creator == 0 && modifier == 0 && modified == null ) { 
                    out.write("</Audit>\n");
                    return userIDList;
                }  
                out.write("\n");
		String ind2 = SB.getXMLIndent(indent + 3 );
		if ( created != null ) { 
			out.write(ind2 + "<Created>" + SB.DBdf.format( created ) + "</Created>\n");
		}
		if ( creator > 0 ) { 
			out.write(ind2 + "<Creator>" + (singleUserID>0?singleUserID:creator) + "</Creator>\n");
			userIDList.add( creator );
		}
		if ( modified != null ) { 
			out.write(ind2 + "<Modified>" + SB.DBdf.format( modified ) + "</Modified>\n");
		}
		if ( modifier > 0 ) { 
			out.write(ind2 + "<Modifier>" + (singleUserID>0?singleUserID:modifier) + "</Modifier>\n");
			userIDList.add( modifier );
		}
		out.write(ind1 + "</Audit>\n");
		return userIDList;
	}
	
	/**
	 * Missing child elements leave the defaults, and a date that fails to parse throws
	 * ParseException. A user ID unknown to db only prints a warning and is still kept.
	 */
	public Audit(SBdb db,  Element xml) throws ParseException, SQLException, SBException {
		String text;
		if ( (text = xml.getChildTextNormalize("Created")) != null ) 
			created = SB.DBdf.parse( text );
		if ( (text = xml.getChildTextNormalize("Creator")) != null ) {
			creator = Integer.parseInt( text );
			if ( db.getUser( creator ) == null ) {
				System.out.println( "Warning: user not found for userID: " + creator + " in Audit 'creator' entry" );
			}
		}
		if ( (text = xml.getChildTextNormalize("Modified")) != null ) 
			modified = SB.DBdf.parse( text );
		if ( (text = xml.getChildTextNormalize("Modifier")) != null ) {
			modifier = Integer.parseInt( text );
			if ( db.getUser( modifier ) == null ) {
				System.out.println( "Warning: user not found for userID: " + modifier + " in Audit 'modifier' entry" );
			}
		}
	}

	/**
	 * The assertion requires db connected and ws not connected; the creator and modifier user
	 * records are copied from db into the workspace.
	 */
	public void fillWorkspace(SBdb db, SBdb ws) throws SQLException, SBException {
		assert db.isConnected() && !ws.isConnected(); 
		if ( creator > 0 ) {
			ws.fillUser( db, creator );
		}
		if ( modifier > 0 ) {
			ws.fillUser( db, modifier );
		}
	}

	/**
	 * Sets all three user IDs; the dates are left as they are.
	 */
	void setAnalyst(int analyst) {
		creator = analyst;
		modifier = analyst;
                updater = analyst;
	}

    /**
     * Builds text such as "Created <date> by ABC; Modified <date> by XYZ". The modified part is
     * left out when it equals created, and a failed user lookup prints the stack trace and drops
     * only the "by" part.
     */
    public String toString( SBdb sbdb, boolean includeCreated ) {
        String label = "";
        if ( includeCreated && created != null ) { 
            label += "Created " + SB.df.format( created );
            if ( creator > 0 ) { 
                try { 
                    Userdef user = sbdb.getUser( creator );
                    if ( user != null ) label += " by " + user.getAbr();
                } catch( SQLException sql ) { 
                    sql.printStackTrace();
                }
            }      
        }
        if ( modified != null && (created==null || !modified.equals(created)) ) { 
            if ( !label.isEmpty() ) label += "; ";
            label += "Modified " + SB.df.format(modified );
            if ( modifier > 0 ) {    
                try { 
                    Userdef user = sbdb.getUser( modifier );
                    if ( user != null ) label += " by " + user.getAbr();
                } catch( SQLException sql ) { 
                    sql.printStackTrace();
                }
            } 
        }
        return label;
    }

    /**
     * Returns a copy, so callers cannot change the stored date.
     */
    public Date getCreated() { 
        if ( created != null ) { 
            return new Date( created.getTime() );
        }
        return null;
    }

    public int getCreator() { 
        return creator;
    }

    public Date getModified() { 
        if ( modified != null ) { 
            return new Date( modified.getTime() );
        }
        return null;
    }

    public Date getUpdated() { 
        if ( updated != null ) 
            return new Date( updated.getTime() );
        return null;
    }

    public int getModifier() { 
        return modifier;
    }
    
    /**
     * Orders by updated, newest first, because the arguments are reversed; an Audit with null
     * updated sorts before any with a date.
     */
    @Override
    public int compareTo(Audit comp) {
        if ( comp.updated == null && updated == null ) return 0;
        if ( comp.updated == null ) return 1;
        if ( updated == null ) return -1;
        return comp.updated.compareTo(updated);
    }

}
