package model3;
import com.valdetix.model3.db.DBType;
import com.valdetix.model3.well.curve.Curve;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import util.SBException;
import util.status.DTMonitor;
import util.status.MergeStatus;

/** representation of a Well in Strata
 */
public class Well extends SBRestrictable
     implements  Comparable, com.valdetix.model3.well.Well {
	final SBdb db;
	private final int wellID;

    // synchronize on the sample list to load the samples
	private final SampleList samples = new SampleList();
    WellHeader header = new WellHeader();
    List<WellInterp> interps;
    List<LithBase> lithIntervals;
    Cores cores;
    Casing casing;
    Markers markers;
    TVDList TVD;
    TWTList TWT;

	void writeDEX( FileWriter out, 
				   String eol,
			       boolean fullHeader,
			       SimpleDateFormat df,
			       Set dataTypes,
			       char units )
		throws IOException, SQLException, SBException {
		boolean wantCores=false;
		boolean wantCasing=false;
		boolean wantLithology=false;
		Iterator itra;
	    boolean wantMarkers=false;
		boolean wantTVD = false;
		boolean wantTWT = false;
		int i;

		header.writeDEX(out,eol,fullHeader,units);

	    // write an abundance scheme header row for each discipline,
	    // all analysts of a discipline must share one scheme
	    for( Iterator types=dataTypes.iterator(); types.hasNext(); ) {
            final int dType= (Integer) types.next();
            char discID = 0;

            // Types 2, 4, 6 and 8 set a discipline for the scheme header; the other listed types
            // only flag sections written after the header; unlisted types are ignored.
            switch (dType) {
                case 2:
                case 4:
                case 6:
                case 8:
                    discID = SBdb.dt2discID(dType);
                    break;
                case 19:
                    wantCores = true;
                    break;
                case 20:
                    wantCasing = true;
                    break;
                case 21:
                    wantLithology = true;
                    break;
                case 24:
                    wantMarkers = true;
                    break;
                case 25:
                    wantTVD = true;
                    break;
                case 26:
                    wantTWT = true;
                    break;
            }

            itra=null;
            if (discID > 0)
                itra = getAnalystHeaderIterator();

            // Reset per data type, so the one-scheme rule is checked within each discipline only.
            int abnDiscID[] = {0,0,0,0};
            for( i=0; i < 4; i++ ) {
                abnDiscID[i] = 0;
            }
            while( itra != null && itra.hasNext() ) {
                AnalystHeader h = (AnalystHeader) itra.next();
                // Analysts with no abundance scheme (ID 0) or another discipline are ignored; a
                // repeat of the scheme already written is skipped, so each scheme is written once
                // per discipline.
                if (h.getAbnSchID() > 0 &&
                    h.getDiscID() == discID &&
                    abnDiscID[SBdb.did2i(discID)] !=
                    h.getAbnSchID() ) {
                    // A second, different scheme within one discipline stops the export, since the
                    // DEX header holds one scheme per discipline.
                    if (abnDiscID[SBdb.did2i(discID)] > 0) {
                        throw new SBException(
                                "Cannot export multiple analysts with " +
                                "different Abundance Schemes to DEX file");
                    }
                    out.write( "Abundance scheme ID = " );
                    out.write( "" + h.getAbnSchID() );
                    out.write(eol + "  Discipline : "
                            + discID
                            + eol);
                    abnDiscID[SBdb.did2i(discID)] = h.getAbnSchID();
                }
            }

        }
        
		// The blank line ends the header block; sections are then written in a fixed order
		// whatever the order of dataTypes.
		out.write( eol );
		
		if( wantCores) {
		    cores.writeDEX(out,eol,units,this);
		}

		if( wantCasing) {
		    casing.writeDEX(out,eol,units);
		}

	    if( wantMarkers ) {
		    markers.writeDEX(out,eol,units);
		}

		// TVD and TWT are written only when loaded; cores, casing, markers and lithology are
		// expected to be loaded when asked for.
		if( wantTVD && this.TVD != null ) {
			TVD.writeDEX(out, eol, units);
	    }
	    
	    if(wantTWT && this.TWT != null ) {
			TWT.writeDEX(out, eol, units);
	    }
		
		if( wantLithology ) {
		    Iterator i1=lithIntervals.iterator();
		    while( i1.hasNext()) {
				LithBase zone = (LithBase) i1.next();
				zone.writeDEX(out,eol,units);
		    }
		}
	}
	
	void writeText( FileWriter out, int dType, char delim, char units )
		throws IOException,SBException {
		int i;
		Iterator i1;
		final DecimalFormat nFormat = 
		    new DecimalFormat("#####0.0##");
		List vect;
		
		switch( dType ) {
		case 3:
		case 5:
		case 7:
		case 9:
		    i1=interps.iterator();
		    while( i1.hasNext()) {
				WellInterp in = (WellInterp) i1.next();
				List<Biocom> comments = in.getComments();
				
				i= 0;
				while( i < comments.size()) {
				    Biocom comm = comments.get(i);
				    // Only comments for the discipline of this data type are written; a comment
				    // with no base sample uses its top depth for both ends.
				    if( comm.getDiscID()==SBdb.dt2discID(dType) ) { 
						out.write( 
						    (header.getWellName()
						     + delim 
						     + nFormat.format( 
						     comm.getTopSample().getDepth(units) )
						     + delim + "-" + delim
						     + nFormat.format( (comm.getBaseSample() != null
						     ? 
						     comm.getBaseSample().getDepth(units) : 
						     comm.getTopSample().getDepth(units) ))
						     + delim + "-" + delim
						     + comm.getText().replace('\n',delim).replace('\r',' ') + "\r\n") );
					
				    }
				    i++;
				}
			    }
		    break;
		case 10:
		case 11:
		case 12:
		case 13:
		    i1=interps.iterator();
		    while( i1.hasNext()) {
				WellInterp in = (WellInterp) i1.next();
				vect = in.getIGDList(
						     IGDInterval.dType2IGDtype(dType),0);
				i=0;
				while( i < vect.size()) {
				    IGDIntervalZone zone = (IGDIntervalZone) vect.get(i);
				    out.write( header.getWellName() + delim
					       + nFormat.format(zone.getTopSample().getDepth(
								  units)) + delim
					       + zone.getTopBnd() + delim
					       + nFormat.format(
								zone.getBaseSample().getDepth(units)) + delim
					       + zone.getBaseBnd() + delim
					       + zone.toString() + "\r\n");
				    i++;
				}
		    }
		    break;
		// Only the comment types 3, 5, 7, 9 and interval types 10 to 13 can be written as text.
		default:
		    throw new SBException("Export for data type: " +
					  SBdb.dTypeNames[dType] +
					  " is not currently supported");
		}
}

	void refreshDataRange(int dType, DTMonitor monitor)
			throws SQLException, SBException {

		monitor.setStatus(DTMonitor.UNKNOWN);
		String sql=null;
		List <Double> depths = new ArrayList<>();
		boolean fourDepths = false;
		switch(dType) {
			case 1 :
			case 2 :
			case 4 :
			case 6 :
			case 8 :
			case 22 : {
				// gather the depths of the loaded samples for this well
				synchronized (samples) {
					if (samples.samples != null) {
						Iterator samps = samples.iterator();
						while (samps.hasNext()) {
							Sample sample = (Sample) samps.next();
							boolean skip = false;
							// For discipline types a sample counts only if it has data for that
							// discipline; for type 22 only if it has non-empty lithology. Type 1
							// takes every sample.
							switch(dType) {
								case 2 :
								case 4 :
								case 6 :
								case 8 : {
									if (!sample.hasDisciplineData(
											SBdb.dt2discID(dType))) {
										skip = true;
									}
									break;
								}
								case 22 : {
									if (sample.getLithology() == null) {
										skip = true;
									} else if (sample.getLithology().
											getLithology().isEmpty()) {
										skip = true;
									}
									break;
								}
							}
							if (skip) {
								continue;
							}
					        // Both depths are added when present, so the range covers the full
					        // extent of each sample; null depths are left out.
					        if (sample.getBaseDepth() != null)
						    	depths.add(sample.getBaseDepth());
	    				    if (sample.getTopDepth() != null)
					    	    depths.add(sample.getTopDepth());
						}
					}
				}
				break;
			}
			default :
				break;
		}
		switch(dType) {
                    case 1:
			sql =
				"SELECT max(top_depth) as maxtop, max(base_depth) " +
					"as maxbot, min(top_depth) as mintop, min(base_depth) " +
					"as minbot FROM " + db.DBTableName("samples") + " WHERE " +
					"well_id=" + wellID + "";
			fourDepths = true;
			break;
    	    case 2:
    	    case 4:
    	    case 6:
    	    case 8:
    	    	sql =
    	    			"SELECT max(s.top_depth) as maxtop, " +
						"max(s.base_depth) as maxbot, " + 
						"min(s.top_depth) as mintop, min(s.base_depth)" +
						" as minbot FROM " + db.DBTableName("samples") + " s," +
						db.DBTableName("smpdtl") + " d, " +
						db.DBTableName("analy_hdr") + " h  " +
						"WHERE s.well_id=" + wellID + " " +
						"AND s.samp_id=d.samp_id AND s.well_id=d.well_id " +
						"AND h.disc_id='" + SBdb.dt2discID(dType) + "' " +
						"AND h.analy_id=d.analy_id AND h.well_id=s.well_id";
				fourDepths = true;
    	    	break;
            case 22:
                sql =
                        "SELECT max(s.top_depth) as maxtop,"+
                                "max(s.base_depth) as maxbot, "+
                                "min(s.top_depth) as mintop, "+
                                "min(s.base_depth) as minbot FROM " + 
                                db.DBTableName("samples") + " s," +
                                db.DBTableName("sbslith") + " l " +
                                " WHERE s.well_id=" + wellID + " " +
                                "AND s.well_id=l.well_id "+
                                "AND s.samp_id=l.samp_id";
                fourDepths = true;
                break;
            case 19:
            	// The status of each loaded item is merged into the monitor so the monitor ends
            	// with the combined status of all of them.
            	for( CoredInterval core : getCores().getList() ) {
            		depths.add(core.getTopDepth());
            		depths.add(core.getBaseDepth());
            		monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
            				core.status));
            	}
            	sql =
            		"SELECT min(top_depth) as mintop, max(base_depth) as maxbot" +
            		" FROM " + db.DBTableName("CORES") + " WHERE well_id=" + 
            		wellID;
            	break;
		case 20 :
			for (CasingPoint casing : getCasing().getList()) {
				depths.add(casing.getDepth());
				monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
					casing.status));
			}
            sql =
                    "SELECT min(depth) as mintop," +
                            "max(depth) as maxbot FROM " + 
                            db.DBTableName("casing")
                            + " WHERE well_id=" + wellID;
            break;
		case 24 :
			for( SeismicMarker marker : getMarkers().getList() ) {
                depths.add(marker.getDepth());
                monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
				    marker.status));
            }
            sql =
                "SELECT min(depth) as mintop," +
                    "max(depth) as maxbot FROM " + 
                    db.DBTableName("wellsmark") + " WHERE well_id=" + wellID;
            break;
		case 25 :
           for( TVDepth tvd : getTVDlist(false).getList() ) {
                depths.add(tvd.getDDepth());
            }
			// TVD is read directly here, so getTVDlist is expected to have loaded it; a null TVD
			// would fail at this call.
			monitor.setStatus(TVD.getStatus());
            sql =
                "SELECT min(ddepth) as mintop," +
                    "max(ddepth) as maxbot FROM " + 
                    db.DBTableName("welltvd") + " WHERE well_id=" + wellID;
            break;
		case 26 :
			for (int i=0;i<getTWTlist().getSize();i++) {
				TWTDepth twt = TWT.get(i);
				depths.add(twt.getDepth());
			}
            sql =
                "SELECT min(ddepth) as mintop," +
                    "max(ddepth) as maxbot FROM " + 
                    db.DBTableName("welltwt") + " WHERE well_id=" + wellID;
			break;
		case 21 :
			refreshLithologyRange(monitor);
			break;
		case 23:
			for (Curve curve : getCurves().getCurves()) {
				depths.add(curve.getTopDepth());
				depths.add(curve.getBaseDepth());
			}
            sql =
                "SELECT min(depth) as mintop," +
                    "max(depth) as maxbot FROM " + 
                    db.DBTableName("log_trace") + " WHERE curve_id " +
				"in(SELECT curve_id FROM " + db.DBTableName("LOG_CURVE") + 
					" WHERE well_id=" + wellID + ")";
            break;
		default:
			throw new SBException("No status for data type: "+dType);
		}

		// Type 21 sets its range itself through refreshLithologyRange and leaves sql null, so
		// refreshRange is skipped for it.
		if (sql != null)
			refreshRange(db,monitor,depths,fourDepths,sql);
		// Only the sentinel pair set by the range helpers, From near 99999 and To near -99999,
		// counts as empty; it is turned into a 0..0 range with hasData false so callers never see
		// the sentinels.
		if (monitor.getDepthFrom() > 99990.0 &&
			monitor.getDepthTo() < -99990.0) {
			monitor.setDepthFrom(0.0);
			monitor.setDepthTo(0.0);
			monitor.setHasData(false);
		}
	}

	static void refreshRange(SBdb db, DTMonitor monitor,
			List<Double> depths, boolean hasFourDepths, String sql)
			throws SQLException {
		// From starts at 99999 and To at 0, so loaded depths can only narrow From and widen To; if
		// the list holds no non-null depth, the monitor keeps 99999..0 with hasData unchanged.
		monitor.setDepthFrom(99999.0);
		monitor.setDepthTo(0.0);
		boolean hasDataLoaded = false;
		for (Double depth : depths) {
			if (depth != null) {
				hasDataLoaded = true;
				if (depth < monitor.getDepthFrom())
					monitor.setDepthFrom(depth.doubleValue());
				if (depth > monitor.getDepthTo())
					monitor.setDepthTo(depth.doubleValue());
				monitor.setHasData(true);
			}
		}

		// Did not get data from application, need to get range from database
		if (!hasDataLoaded && db.isConnected()) {
			// The database branch resets To to -99999 so that a query giving no usable range
			// leaves the 99999/-99999 pair that refreshDataRange treats as "no data" and clears to
			// 0..0.
			monitor.setDepthFrom(99999.0);
			monitor.setDepthTo(-99999.0);
			monitor.setStatus(DTMonitor.UNKNOWN);
			try (Statement stmt = db.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				if (rs.next()) {
					if (hasFourDepths) {
						// With four columns the monitor works out the range from max and min of
						// both top and base; the SQLite flag is passed because column handling
						// differs for that database type.
						monitor.setDataRanges(rs, "maxtop", "maxbot", "mintop", "minbot",
								db.getDBType() == DBType.SQLITE);
					} else {
                        monitor.setDepthFrom(rs.getDouble("mintop"));
                        monitor.setDepthTo(rs.getDouble("maxbot"));
                        monitor.setHasData(true);
                        // A 0..0 result is read as no data, since getDouble returns 0 for a SQL
                        // NULL aggregate over no rows; a real range lying exactly at depth 0 is
                        // reported the same way.
                        if (monitor.getDepthFrom() == 0 &&
                                monitor.getDepthTo() == 0)
                            monitor.setHasData(false);
                    }
                } else {
                    monitor.setHasData(false);
                }
            }
        }
    }

    private void refreshLithologyRange(DTMonitor monitor) throws
            SQLException, SBException {
        monitor.setDepthFrom(99999.0);
        monitor.setDepthTo(-99999.0);
        boolean hasDataLoaded = false;
        getLithIntervals();
        // A plain LithBase has only a top depth, so its base is taken to equal its top; each
        // interval's status is merged into the monitor.
        for (LithBase lithInt: lithIntervals) {
            hasDataLoaded = true;
            final double topDepth = lithInt.topDepth;
            final double baseDepth =
                    (lithInt instanceof LithInterval)?
                            ((LithInterval)lithInt).baseDepth:topDepth;
            if (topDepth < monitor.getDepthFrom())
                monitor.setDepthFrom(topDepth);
            if (baseDepth > monitor.getDepthTo())
                monitor.setDepthTo(baseDepth);
            monitor.setHasData(true);
            monitor.setStatus(MergeStatus.merge(monitor.getStatus(),
                    lithInt.status));
        }

        // Did not get data from application, need to get range from database
        if( !hasDataLoaded && db.isConnected()) {
            monitor.setHasData(false);
            String sql = "SELECT min(top_depth) as mintop,"+
                    "max(base_depth) as maxbot"+
                    " FROM "+ db.DBTableName("sbilith") +
                    " b WHERE well_id="+wellID;
            try (Statement stmt = db.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    monitor.setDepthFrom(rs.getDouble("mintop"));
                    monitor.setDepthTo(rs.getDouble("maxbot"));
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0 &&
                            monitor.getDepthTo() == 0)
                        monitor.setHasData(false);
                }
                
                // The second lithology table only adds single top depths, so its minimum may lower
                // From or, if beyond the current To, raise To; e.g. a range of 100..500 with
                // mintop 50 becomes 50..500.
                sql = "SELECT min(top_depth) as mintop"+
                        " FROM "+ db.DBTableName("sbqlith") +
                        " b WHERE well_id="+wellID;
                rs = stmt.executeQuery(db.modQuery(sql));
                if (rs.next()) {
                    double mintop = rs.getDouble("mintop");
                    if (mintop < monitor.getDepthFrom())
                        monitor.setDepthFrom(mintop);
                    if (mintop > monitor.getDepthTo())
                        monitor.setDepthTo(mintop);
                    monitor.setHasData(true);
                    if (monitor.getDepthFrom() == 0 &&
                            monitor.getDepthTo() == 0)
                        monitor.setHasData(false);
                }
            }
        }
    }

}
