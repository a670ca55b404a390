/*
 * Keeps a well's grain-size readings as a list sorted by depth, with at most one reading for each
 * depth truncated to two decimal places. Both the copy constructor and load insert through the
 * overridden add, so their results come out sorted and de-duplicated too. store replaces the
 * well's rows in the sbgs table only when isDirty is set, and writeDEX writes the list as a text
 * section. isLoaded makes load read the database once; clear resets it so the next load reads
 * again.
 */
package model3;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import util.SB;
import util.SBException;

public class GrainSizeList extends ArrayList<GrainSizeDepth> {

	/**
	 * Set by add when it inserts and by setDirty; cleared by load, clear and store.
	 */
	boolean		isDirty=false;
	boolean isLoaded=false;
	
	/**
	 * Creates a new GrainSizeDepth for each entry and inserts it through add, so the copy keeps
	 * the same sort order.
	 */
	public GrainSizeList( GrainSizeList grainSize ) throws SBException {
		for( GrainSizeDepth d : grainSize )
			add( new GrainSizeDepth( d.getDepth(), d.getGrainSize()  ));
	}
	
	public GrainSizeList() {
		super();
	}
	
	public void setDirty() {
		isDirty=true;
	}
	
	/**
	 * Returns false only when this same object is already in the list; a different object at an
	 * equal truncated depth is not inserted, yet true is returned. Example: with depths 1.00 and
	 * 2.50, adding 2.004 gives 200 against 100 and 250, so it goes in at position 1; adding 2.509
	 * gives 250, matches, and is dropped.
	 */
	@Override
	public boolean add( GrainSizeDepth grainSize ) {
		Iterator<GrainSizeDepth> it = iterator();
		int insertPoint=0;
		int nzD = (int)(grainSize.depth*100);
		boolean ignore=false;
		
		while( it.hasNext()) {
			GrainSizeDepth compareWith = it.next();
			if (compareWith == grainSize)
				return false;
			
			int cD = (int)(compareWith.depth*100);
			if (nzD == cD)
				ignore=true;
			
			// The list is sorted, so the first deeper entry marks where the new one goes.
			if( nzD < cD)
				break;
			insertPoint++;
		}
		if( !ignore) {
			super.add(insertPoint, grainSize);
			isDirty=true;
		}
		return true;
	}

	public void load( SBdb sbdb, int wellID) throws SQLException
	{
		// When the database is not connected, nothing is read but the list is still marked loaded,
		// so later calls do nothing until clear runs.
		if( !isLoaded && sbdb.isConnected()) {
			clear();

			final String gsQuery =
				"SELECT depth, grain_size " +
				"FROM " + sbdb.DBTableName("sbgs") + "  " +
				"WHERE well_id=" + wellID;
			  
			try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
				final ResultSet rs = stmt.executeQuery(sbdb.modQuery(gsQuery));
				while (rs.next()) {
					double depth = rs.getDouble("depth");
					float grainSize = rs.getFloat("grain_size");
					GrainSizeDepth GrainSize =
							new GrainSizeDepth(depth, grainSize);
					add(GrainSize);
				}
			}
			// Each add above set the dirty flag, but the contents now match the database.
			isDirty=false;
		}
		isLoaded=true;
	}

	public void deleteAll(SBdb sbdb, int wellID) throws SQLException
	{
		final String deleteGrainSizeQuery =
			"DELETE FROM " + sbdb.DBTableName("sbgs") +
			" WHERE well_id=" + wellID;
		try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
			stmt.executeUpdate(sbdb.modQuery(deleteGrainSizeQuery));
		}
	}

	@Override public void clear() {
		isDirty=false;
		isLoaded=false;
		super.clear();
	}
	
	/**
	 * Deletes every row for the well and then inserts one row per entry; entries at depth exactly
	 * 0 are not written.
	 */
	public void store(SBdb sbdb, int wellID) throws SQLException {
		if (isDirty) {
			Iterator it = iterator();
			deleteAll(sbdb, wellID);
			it = iterator();
			String waterQuery =
				"INSERT INTO " + sbdb.DBTableName("sbgs") +
				"(well_id,depth,grain_size) " +
				"VALUES (?,?,?)";
			PreparedStatement stmt =
				sbdb.getDatabase().prepareStatement(sbdb.modQuery(waterQuery));
			while (it.hasNext()) {
				GrainSizeDepth grainSize = (GrainSizeDepth) it.next();
				if (Math.abs(grainSize.depth) > 0) {
					stmt.setInt(1, wellID);
					stmt.setDouble(2, grainSize.depth);
					stmt.setFloat(3, grainSize.grainSize);
					stmt.executeUpdate();
				}
			}
			stmt.close();
			isDirty = false;
			isLoaded=true;
		}
	}
	
	/**
	 * An empty list writes nothing, not even the header; each entry is written with its depth in
	 * the given units to 2 decimals and its grain size to 4 decimals.
	 */
	void writeDEX( java.io.FileWriter out, String eol, char units) throws IOException {
		if( size() > 0) {
			Iterator it = iterator();
			out.write("[GrainSize]"+eol);
			while( it.hasNext()) {
				GrainSizeDepth GrainSize = (GrainSizeDepth)it.next();
				out.write("Depth/GrainSize = "+
						SB.getDepthString( GrainSize.depth,units,2).trim()+" : "+
						SB.floatString( GrainSize.grainSize, 4)+eol);
			}
			out.write(eol);
		}
	}
	
}
