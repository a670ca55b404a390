package model3.organiser;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.taxon.Taxon;
import com.valdetix.model3.taxon.TaxonFactory;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import model3.AnalystHeader;
import model3.Audit;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.TaxonOcc;
import model3.WsWell;

import org.apache.commons.lang3.StringUtils;

import util.DepthUnits;
import util.SBException;
import util.SBPermissionException;
import util.gridreader.GridReader;
import util.gridreader.GridReaderException;

public class AnnotationReader 
{
	private final static Logger LOGGER=Logger.getLogger(AnnotationReader.class.getName());
	private final SBdb ws;
	private final WsWell well;
	/**
	 * Next specID to hand out for a taxon not yet in the workspace; it starts at 1 and is shared
	 * across every analysis and CSV file of this well.
	 */
	private int specID=1;
	
	public AnnotationReader(SBdb ws, File wellDir) throws IOException, SQLException, SBPermissionException, GridReaderException, SBException
	{
		this.ws=ws;
		//load the well.
		well=ws.addWellToWorkspace(0, wellDir.getPath());		
		well.getHeader().setWellCode(wellDir.getName());
		well.getHeader().setWellName(wellDir.getName());
		well.loadInterps();
		//pre-load samples
		well.getSamples();
		
		//find analyses and load them in.
		try(Stream<Path> entries=Files.list(wellDir.toPath()))
		{
			// Only real subdirectories are parsed; symbolic links are not followed and plain files
			// are ignored.
			for(Path analysis:entries.filter((p) -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList())
			{
				parseAnalysis(analysis);
			}
		}
	}
	
	
	public WsWell getWell()
	{
		return well;
	}
	
	private void parseAnalysis(Path analyPath) throws IOException, GridReaderException, SQLException, SBException, SBPermissionException
	{
		/* Directory name
		directoryName = top_depthUnits_sampleType_discipline_analyst_analysisNumber
		*/
		String analyFileName=analyPath.getFileName().toString();
		String[] parts=analyFileName.split("_");
		
		// Names with fewer than six underscore-separated parts are skipped silently, and any parts
		// after the sixth are ignored.
		if(parts.length<6)
			return;//not an analysis directory
		
		try
		{
			DepthUnits depthUnits=DepthUnits.parseDepthUnitsFromString(parts[1]);
			well.getHeader().setWellUnits(depthUnits.getChar());
			// Depth units must be set on the header first because the depth string is parsed in
			// those units.
			Sample.Builder sb=Sample.parseDepthString(parts[0],depthUnits.getChar(), true, ws.useSampleTops());
			sb.type(SampleType.parseType(parts[2]));
			Sample sample=well.getSample(sb);
			if(sample==null)
			{
				sample=well.addSample(sb,0,null);
			}		
			Discipline disc=Discipline.parseDisc(parts[3]);
			String analyst=parts[4];
			// A non-numeric analysis number throws NumberFormatException, which drops the whole
			// analysis through the catch below.
			int analyNo=Integer.parseInt(parts[5]);
			AnalystHeader analystHeader=well.getAnalystHeader(analyst,disc.getChar(),analyNo,true);
			Smpdtl smpdtl=new Smpdtl(ws,
					sample, analystHeader,
					null,"",
					null,null,
					0,0,0,
					0f,0f,
					0f,0f,
					new Audit(),Smpdtl.AnalysisType.PREPARED);
			
				//load the csvs.
			try(Stream<Path> list=Files.list(analyPath))
			{
				List<Path> csv=list.filter((p)-> p.toString().endsWith("csv")).toList();		

				// Keyed by specID so that counts for the same taxon are summed across every CSV
				// file in this analysis.
				HashMap<Integer, TaxonOcc.Builder> occs=new HashMap<>();
						
				for(Path csvFile:csv)
				{
					parseCounts(csvFile,occs);
				}
						
				for(TaxonOcc.Builder b:occs.values())
				{
					try 
					{
						// A failed insert is logged and the loop goes on, so one bad occurrence
						// does not drop the rest.
						smpdtl.insertOccurrence(b,well.getWellID(),false);
					} 
					catch (SQLException | SBException e) 
					{
						LOGGER.log(Level.WARNING,"Unexpected error in workspace", e);
					}
				}
				//mark the analysis as analysed once it has occurrences.
				if(!smpdtl.getOccurUnsorted().isEmpty())
					smpdtl.updateBarren(well.getWellID(),Smpdtl.AnalysisType.ANALYSED,false);

				sample.addDtl(smpdtl);
			}
		}
		catch(NumberFormatException nfe)
		{
			LOGGER.log(Level.WARNING, "Exception parsing analysis file - ignoring this analysis", nfe);
		}
	}
	
	private void parseCounts(Path csvFile, HashMap<Integer, TaxonOcc.Builder> occs) throws GridReaderException
	{
		GridReader reader=GridReader.getGridReader(csvFile.toString(),null);
		Integer valueColumn=null;
		int row=0;
		while(reader.nextRow())
		{
			// The first row of every file is treated as a header whatever it contains.
			if(row++==0)
				continue;//skip the header row
			int col=0;
			String cellContents;
			while((cellContents=reader.getNextCell())!=null)
			{
				try
				{
					// The taxon column is fixed by the first non-blank, non-annotation cell that
					// parses as a taxon, and it stays fixed for the rest of this file.
					if(valueColumn==null)//we haven't figured out which column holds the taxa yet
					{
						if((cellContents.isEmpty())||//skip blanks and the annotation column
							cellContents.toLowerCase().startsWith("annotation"))
							continue;
							
						//see whether this cell parses as a taxon name:
						Taxon taxon=TaxonFactory.parse(cellContents);
						if(taxon != null)
						{
							//we have a taxon
							valueColumn=col;		
						}
						else
						{
							//not a taxon, so this is not the column we want, move along.
							continue;
						}
					}
					//if we got this far, then we identified at least one taxon in at least one column and this is it
					if(col==valueColumn)
					{
						if(StringUtils.isBlank(cellContents))
							continue;//empty cells are allowed in the taxon column
						//look up the taxon in the workspace, allocating the next specID if it is new
						model3.Taxon taxon=ws.getTaxon(cellContents,specID,true);
						// Only when the workspace returned a new taxon carrying the offered specID
						// is the counter advanced; for an existing taxon it keeps its own ID and
						// the counter is not changed.
						if(taxon.getSpecID()==specID)//did we allocate a new specID to this Taxon?
							specID++;
								
						TaxonOcc.Builder occ=occs.get(taxon.getSpecID());
						// The first sighting gets a count of 1, and each later one adds 1 to the
						// medium count.
						if(occs.get(taxon.getSpecID())==null)
						{
							try
							{
								occ = new TaxonOcc.Builder(ws, ws.getTaxon(taxon.getSpecID()),Situation.INSITU, false,0);
								occ.count(1);
								occs.put(taxon.getSpecID(),occ);
							}
							catch (SQLException e)
							{
								LOGGER.log(Level.WARNING, "Unexpected error in workspace", e);
							}							
						}
						else
						{
							occ.count(occ.getMedium()+1);
						}							
					}							
				}
				finally
				{
					// This runs on every continue too, so col always matches the position of the
					// cell.
					col++;//progress to the next column on error or success
				}
			}
		}
		
	}
}
