/*
 * Keeps an in-memory map of abundance schemes keyed by scheme ID, filled lazily by one query that
 * joins the scheme header table with its member table, and writes changes back with SQL built as
 * strings. Public reads and writes call initList first, so the full load happens once, and the map
 * is only changed after a write has committed. SQL failures are rethrown unchecked through
 * SuppressedSQLException, with a rollback for writes. refreshAbundanceSchemes compares stored
 * update times with the cached audits to reload changed or new schemes and drop removed ones.
 */
package com.valdetix.model3.well.analysis.hdr;

import com.valdetix.model3.audit.AuditImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import model3.Audit;
import model3.SBRestrictable;
import model3.SBdb;
import model3.exception.SuppressedSQLException;

import util.SB;

public class AbundanceSchemeServiceDbImpl implements AbundanceSchemeService {
	private final SBdb sbdb;
	/**
	 * Null until the first initList; afterwards holds one scheme per ID.
	 */
	private HashMap<Integer, AbundanceScheme> abundanceSchemes;
	
	/**
	 * The sbdb object supplies the connection, table names, query rewriting, write permission
	 * checks and commits used by every method.
	 */
	public AbundanceSchemeServiceDbImpl( SBdb sbdb ) {
		this.sbdb = sbdb;
	}

	@Override
	public List<AbundanceScheme> getAllAbundanceSchemes() {
		initList();
		// Copies the values so sorting by the scheme's natural order leaves the map untouched.
		ArrayList<AbundanceScheme> ss = new ArrayList<AbundanceScheme>( abundanceSchemes.values() );
		Collections.sort( ss );
		return ss;
	}
	
	private void initList() {
		// Loads only while the map is null; a failed load leaves it null, so the next call
		// retries.
		if( abundanceSchemes == null ) {
			try {
				loadAll();
			} catch( SQLException e ) {
				throw SuppressedSQLException.withoutRollback( e );
			}
		}
	}
	
	private void  loadAll() throws SQLException {
		// LEFT JOIN keeps schemes with no entries as one row with null entry columns, and ordering
		// by scheme then entry number keeps each scheme's rows adjacent, which the loop below
		// depends on.
		final String sql = "SELECT s.SCHEME_ID as SCH_ID, s.NAME as SCH_NAME,"+Audit.sqlFieldStringNoAlias("s")+
				         ", m.ENTRY_NO, m.ENTRY_NAME, m.ABR, m.MIN, m.OUTPUT_VAL FROM "+sbdb.DBTableName("ABNSCHME")+
				         " s LEFT JOIN "+sbdb.DBTableName("ABNSCHMBR")+
				         " m on s.SCHEME_ID = m.SCHEME_ID ORDER BY s.SCHEME_ID, m.ENTRY_NO";
		List<AbundanceScheme> schemes = new ArrayList<>();
		try(Statement stmt = sbdb.getDatabase().createStatement() ) {
			ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
			
			AbundanceSchemeImpl abundanceScheme = null;
			while( rs.next() ) {
				final int abnSchID = rs.getInt( "SCH_ID" );
				// A new scheme starts whenever the ID changes; rows (1,1), (1,2), (2,null) give
				// scheme 1 with two entries and scheme 2 with none. Name and audit come from the
				// scheme's first row only.
				if( abundanceScheme == null || abnSchID != abundanceScheme.getAbnSchID() ) {
					final AuditImpl a = Audit.getAuditFromResultSet( rs );
					abundanceScheme = new AbundanceSchemeImpl(abnSchID, a, Collections.emptyList());
					abundanceScheme.setName(rs.getString( "SCH_NAME" ));
					schemes.add( abundanceScheme );
				}
				// Read as Integer so the null from the outer join is seen; getInt would return 0.
				final Integer entryNo = rs.getObject( "ENTRY_NO", Integer.class );
				if( entryNo != null ) {
					final var entry = new AbundanceScheme.AbundanceSchemeEntry( 
							rs.getString( "ENTRY_NAME" ),rs.getString("ABR"), rs.getInt("MIN"), rs.getInt("OUTPUT_VAL"));
					abundanceScheme.addEntry(entry);
				}
					
			}
			Collections.sort( schemes );
			// Assigned only after every row is read.
			abundanceSchemes = new HashMap<>();
			schemes.forEach(s ->abundanceSchemes.put(s.getAbnSchID(), s));
		}
	}

	@Override
	public int getAbundanceSchemeCount() {
		initList();
		return abundanceSchemes.size();
	}

	@Override
	public AbundanceScheme addAbundanceScheme(AbundanceScheme scheme) {
		initList();
		// Only unsaved schemes, with ID 0, are accepted here.
		if(scheme.getAbnSchID() != 0)
			throw new IllegalStateException("Attempt to store abnScheme for pre-existing ID");
		if(!SBRestrictable.canWrite(sbdb))
			throw new IllegalStateException(SBRestrictable.getDeniedReason(true));
		try {
			final int newID = sbdb.nextControl( "ABNSCHME", "SCHEME_ID" );
			try( Statement stmt = sbdb.getDatabase().createStatement() ) {
				// The audit is stamped with the date from Audit.getDatabaseServerDate on the same
				// statement.
				AuditImpl audit = AuditImpl.getAuditUpdate(scheme.getAudit(), sbdb.getUserService(), 
						Audit.getDatabaseServerDate( sbdb, stmt ).toInstant(), false );
				final String sql = "INSERT INTO "+sbdb.DBTableName("ABNSCHME")+" ( scheme_id, name, "+Audit.sqlFieldString()+" ) VALUES "+
						"("+newID+","+SB.DBString(scheme.getName())+"," + Audit.sqlInsert( audit )+")";
				stmt.executeUpdate( sbdb.modQuery( sql ) );
				// Header and entries are written before the single commit, so a failure rolls back
				// both.
				storeSchemeEntries(stmt, scheme.getEntries(), newID);
				sbdb.commit();
				// The cache gets a new object with the new ID and audit; the caller's scheme still
				// has ID 0, so callers should keep the returned one.
				AbundanceSchemeImpl storedScheme = new AbundanceSchemeImpl(newID, audit, scheme.getEntries());
				storedScheme.setName(scheme.getName());
				abundanceSchemes.put( storedScheme.getAbnSchID(), storedScheme );
				return storedScheme;
			}
		} catch( SQLException ex ) {
			throw SuppressedSQLException.withRollback( "Error storing abundance scheme", ex, sbdb );
		}
	}

	private void storeSchemeEntries(Statement stmt, List<AbundanceScheme.AbundanceSchemeEntry> entries, int abnSchID ) throws SQLException {
		// Entry numbers are rewritten as position plus one, so three entries get 1, 2, 3; loading
		// orders by ENTRY_NO, so list order survives a round trip.
		for(int i=0; i<entries.size(); i++) {
			final var entry = entries.get(i);
			final String sql = "INSERT INTO "+sbdb.DBTableName("ABNSCHMBR")+
					" (scheme_id, entry_no, entry_name, abr, min, output_val) VALUES "+
					"("+abnSchID+","+(i+1)+","+SB.DBString(entry.entryName())+","+SB.DBString(entry.abr())+","+entry.lowBound()+","+entry.outputVal()+")";
			stmt.executeUpdate( sbdb.modQuery( sql ) );			
		}
	}

	@Override
	public Optional<AbundanceScheme> findAbundanceScheme(int abnSchID) {
		initList();
		return Optional.ofNullable(abundanceSchemes.get(abnSchID));
	}

	public void updateAbundanceScheme(final AbundanceSchemeImpl updatedScheme) {
		// Permission is checked and entries validated before any SQL runs.
		if(!SBRestrictable.canWrite(sbdb))
			throw new IllegalStateException(SBRestrictable.getDeniedReason(true));
		initList();
		updatedScheme.validateEntries();
		updatedScheme.sortEntries();  // not required since we sort them when reading them back, but good form
		try( Statement stmt = sbdb.getDatabase().createStatement() ) {
			final AuditImpl tempAudit = AuditImpl.getAuditUpdate(updatedScheme.getAudit(), sbdb.getUserService(), 
					Audit.getDatabaseServerDate( sbdb, stmt ).toInstant(), false );
			String sql = "UPDATE "+sbdb.DBTableName("ABNSCHME")+" SET name="+ SB.DBString( updatedScheme.getName()) + 
					"," + Audit.sqlUpdate( tempAudit ) + " WHERE scheme_id="+updatedScheme.getAbnSchID();
			stmt.executeUpdate( sbdb.modQuery( sql ) );

			// nothing smart, just delete old entries and create new
			sql = "DELETE FROM "+sbdb.DBTableName("ABNSCHMBR")+" WHERE scheme_id="+updatedScheme.getAbnSchID();
			stmt.executeUpdate(sbdb.modQuery(sql));
			storeSchemeEntries(stmt, updatedScheme.getEntries(), updatedScheme.getAbnSchID());
			sbdb.commit();
		} catch( SQLException ex ) {
			throw SuppressedSQLException.withRollback( "Error updating abundance scheme", ex, sbdb );
		}
		// Reached only when the commit succeeded; the passed object itself becomes the cached
		// scheme.
		abundanceSchemes.put(updatedScheme.getAbnSchID(), updatedScheme);
	}


	@Override
	public void deleteAbundanceScheme( final int abnSchID ) {
		// ID 0 marks an unsaved scheme, so there is nothing to delete and no permission check is
		// made.
		if(abnSchID == 0)
			return;
		if(!SBRestrictable.canWrite(sbdb))
			throw new IllegalStateException(SBRestrictable.getDeniedReason(true));
		initList();
		// Looked up only to name the scheme in the audit trail; falls back to the bare ID when not
		// cached.
		final AbundanceScheme scheme = abundanceSchemes.get( abnSchID );
		try( Statement stmt = sbdb.getDatabase().createStatement() ) {
			// Analysis headers referring to the scheme are cleared and its members deleted before
			// the header row goes, all in one transaction.
			final List<String> sql = List.of(
				"UPDATE " + sbdb.DBTableName( "ANALY_HDR" ) + " set abnsch_id=null WHERE abnsch_id=" + abnSchID,
				"DELETE FROM " + sbdb.DBTableName( "ABNSCHMBR" ) +" WHERE scheme_id="+abnSchID,
				"DELETE FROM " + sbdb.DBTableName( "ABNSCHME" ) + " WHERE scheme_id=" + abnSchID
			);
			for(String sqlq : sql)
				stmt.executeUpdate( sbdb.modQuery( sqlq ) );
			sbdb.updateAuditTrail( "ABNSCHEME", "DELETE "+
					(scheme != null ? scheme.getName() : abnSchID)+" ["+abnSchID+"]");
			sbdb.commit();
			// Removed from the cache only after the commit.
			abundanceSchemes.remove(abnSchID);
		} catch( SQLException ex ) {
			throw SuppressedSQLException.withRollback( "Error deleting abundance scheme", ex, sbdb );
		}
	}
	
	
	// Reloads schemes that are new or changed in the database and drops removed ones.
	public void refreshAbundanceSchemes() throws SQLException {
		// Nothing cached yet means the next initList will load everything fresh anyway.
		if( abundanceSchemes == null )
			return;  // didn't load yet
		try( Statement stmt = sbdb.getDatabase().createStatement() ) {
			final String sql = "SELECT scheme_id,updated FROM "+ sbdb.DBTableName("ABNSCHME");
			final ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
			HashSet<Integer> keys = new HashSet<>();
			while(rs.next()) {
				final int key = rs.getInt("scheme_id");
				keys.add( key );
				final Date time = rs.getTimestamp("updated");
				final AbundanceScheme abundanceScheme = abundanceSchemes.get(key);
				if(abundanceScheme != null) {
					// A null update time leaves the cached copy as is; otherwise the scheme is
					// reloaded only when the database time is later than the cached audit's.
					if(time != null) {
						if(abundanceScheme.getAudit().getUpdated().isBefore(time.toInstant())) {
							load( key );
						}
					} 
				} else
					load( key );
			}
			// if at least one was deleted, keep only the schemes still in the database.
			if(keys.size() < abundanceSchemes.size()) {
				abundanceSchemes.keySet().retainAll( keys );
			}
		}
	}
	
	// Reload a single scheme on change
	private void load( final int abnSchID ) throws SQLException {
		// Same join as loadAll but restricted to one ID, so the ID column is not selected.
		final String sql = "SELECT s.NAME as SCH_NAME,"+Audit.sqlFieldStringNoAlias("s")+
				", m.ENTRY_NO, m.ENTRY_NAME, m.ABR, m.MIN, m.OUTPUT_VAL FROM "+sbdb.DBTableName("ABNSCHME")+
				" s LEFT JOIN "+sbdb.DBTableName("ABNSCHMBR")+
				" m on s.SCHEME_ID = m.SCHEME_ID WHERE s.scheme_id="+abnSchID+
				" ORDER BY m.ENTRY_NO";
		
		try( Statement stmt = sbdb.getDatabase().createStatement() ) {
			final ResultSet rs = stmt.executeQuery( sbdb.modQuery( sql ) );
			
			AbundanceSchemeImpl abundanceScheme = null;
			while( rs.next() ) {
				if(abundanceScheme == null ) {
					final AuditImpl a = Audit.getAuditFromResultSet( rs );
					abundanceScheme = new AbundanceSchemeImpl(abnSchID, a, Collections.emptyList());
					abundanceScheme.setName(rs.getString("SCH_NAME"));
				}
				final Integer entryNo = rs.getObject( "ENTRY_NO", Integer.class );
				if( entryNo != null ) {
					final var entry = new AbundanceScheme.AbundanceSchemeEntry(
							rs.getString( "ENTRY_NAME" ), rs.getString( "ABR" ), rs.getInt( "MIN" ), rs.getInt( "OUTPUT_VAL" ) );
					abundanceScheme.addEntry( entry );
				}
			}
			// No rows means the scheme is not in the database, and the map is left unchanged for
			// that ID.
			if(abundanceScheme != null)
				abundanceSchemes.put(abnSchID,abundanceScheme);
		}
	}
	
}
