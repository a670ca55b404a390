/*
 * Reads a grid file of lithology rows into per-well lists of intervals, then writes some of them
 * to the wells. The constructor parses the header for depth units, creates a workspace well for
 * each new well name and adds intervals to the caller's map. Lithologies come from the caller's
 * shared list, which grows as new ones appear. addIntervals is called afterwards with that map and
 * inserts only intervals whose lithology has a link.
 */
package model3.organiser;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import model3.LithBase;
import model3.LithInterval;
import model3.LithQualifier;
import model3.SBdb;
import model3.WsLithology;
import model3.WsWell;

import util.DepthParseException;
import util.DepthUnits;
import util.DepthUtils;
import util.SBException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class LithologyImporter 
{
	public LithologyImporter(File file, SBdb ws, SBdb db, LinkedList<WsLithology> wsLithology, Map<WsWell, LinkedList<LithBase>> wells) throws GridReaderException, DepthParseException, SBException, SQLException
	{
		// Depths default to metres; a header line starting with "#" that mentions Units and feet
		// switches them to feet.
		DepthUnits units=DepthUnits.M;
		String value;
		boolean header= true;	
		WsWell well = null;
		
		LinkedList<LithBase> lithIntervals = null;
		String wellName, topDepth, baseDepth, lithology;
		Double top, base;
		
		GridReader reader = GridReader.getGridReader(file.getPath(), null);
		while (reader.nextRow())
		{
			if (header)
			{
				if ((value = reader.getNextCell()) != null)
					if (!value.trim().isEmpty())
					{
						value = value.trim();
						if (value.startsWith("#"))
						{
							if (value.contains("Units"))
								if(value.contains("metres"))
									units=DepthUnits.M;
								else if(value.contains("feet"))
									units=DepthUnits.F;

							continue;
						}
						// The row whose first cell starts with "Well" ends the header but is
						// itself skipped, so data starts on the next row.
						if (value.startsWith("Well"))
							header = false;
					}
				continue;
			}
			// The first cell is the well name and the next three cells are read and ignored; a row
			// with fewer than seven cells is skipped.
			if ((wellName = reader.getNextCell()) == null || reader.getNextCell() == null || reader.getNextCell() == null
					|| reader.getNextCell() == null)
				continue;
			
			if ((topDepth = reader.getNextCell()) == null || (baseDepth = reader.getNextCell()) == null 
												|| (lithology = reader.getNextCell()) == null)
				continue;
			
			// Inverted intervals and those thinner than 0.0029 are dropped below, e.g. 100.000 to
			// 100.002 gives 0.002.
			top = DepthUtils.parseDepthString(topDepth, units.getChar());
			base = DepthUtils.parseDepthString(baseDepth, units.getChar());
			
			//skip intervals that are too thin
			if (base - top < 0.0029f)
				continue;
			
			wellName = wellName.trim();
			if(wellName.isEmpty())continue;
			// A new well is created whenever the name differs from the previous row's well, so
			// rows for one well must be consecutive or it gets a second entry.
			if ( well==null || !wellName.equals(well.getWellName()))
			{
				well = ws.addWellToWorkspace(0, null);
				well.loadInterps();
				well.getHeader().setWellName(wellName);
				well.getHeader().setWellCode(wellName);
				wells.put(well, lithIntervals = new LinkedList<>());
			}
			else
				lithIntervals=wells.get(well);
			if(lithIntervals==null)
				System.out.println("Lith Interval list null for well: "+well);
			else {				
				addInterval(ws, wsLithology, lithIntervals, top, base, lithology, 0);
			}
		}
	}
	
	/**
	 * With code above zero the match is by code, otherwise by description equal to mnem; the first
	 * match wins, else a new lithology is appended so later rows reuse it.
	 */
	private void addInterval(SBdb ws, LinkedList<WsLithology> wsLiths, LinkedList<LithBase> intervals, double topDepth, double baseDepth, String mnem, int code) throws SBException, SQLException
	{
		WsLithology lith = null;
		for (WsLithology wsl : wsLiths)
			if (code > 0)
			{
				if (wsl.getCode() != code)
					continue;
				lith = wsl;
				break;
			}
			else
			{
				if (!wsl.getDescription().equals(mnem))
					continue;
				lith = wsl;
				break;
			}
		if (lith == null)
			wsLiths.add(lith = new WsLithology(mnem, code));
		intervals.add(new LithInterval(ws, topDepth, baseDepth, lith));
	}
	
	/**
	 * An interval whose linked lithology is a qualifier is replaced by a LithQualifier at its
	 * midpoint, e.g. 100 and 110 give 105.
	 */
	public void addIntervals(Map<WsWell, LinkedList<LithBase>> wells) throws SBException, SQLException
	{
		WsWell well;
		List<LithBase> lithIntervals;
		WsLithology wslith;
		for(Entry<WsWell, LinkedList<LithBase>> kvPair : wells.entrySet())
		{
			well=kvPair.getKey();
			lithIntervals=kvPair.getValue();
		
			if(lithIntervals==null)
				continue;
			for (LithBase lithInterval : lithIntervals)
				if ((wslith=(WsLithology)lithInterval.getLithology()).getLink()==null)
					continue;
				else
				{
					lithInterval.setLithology(lithInterval.getLithology());
					if (wslith.getLink().isQual())
						lithInterval=new LithQualifier(well.getDataModel(), (lithInterval.getTopDepth()+((LithInterval)lithInterval).getBaseDepth())/2, wslith, 'C', 0);
					well.insertLithInterval(lithInterval);
				}
		}
	}
}
