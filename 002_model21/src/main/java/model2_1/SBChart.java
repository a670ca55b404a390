/*
 * Loads chart definitions and their panels from the chart tables, and answers whether a chart
 * refers to a given transaction group or group set. The static load method reads the chart header
 * rows the current user may see into a list the caller supplies. loadData then fills panels from
 * the panel table, and each panel decodes its pipe-delimited attributes string into type, name,
 * well and group fields. hasGroup and hasSet call loadData first, so each check re-reads the
 * panels. delete and setProject write straight to the database, and delete acts only when chartID
 * is above zero.
 */
package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import util.SB;
import util.SBException;

public class SBChart{
	SBdb db;
	int chartID;
	String owner;
	public int getChartID(){return chartID;}
	/**
	 * Reloads the panels, then checks each panel's highlight, group and filter IDs, and then
	 * membership in its set and sum group set as loaded through db; the first match returns true.
	 * A set ID of 0, or a set that db cannot find, is skipped.
	 */
	public boolean hasGroup(int grpID)throws SQLException,SBException{
		loadData();
		for(Panel panel:panels){
			panel.decodeAttributes();
			if(panel.highlightGroup==grpID)return true;
			if(panel.groupID==grpID)return true;
			if(panel.filterGroup==grpID)return true;
			if(panel.setID>0){
				TxGroupSet set = null;
				if((set=db.getTxGroupSet(panel.setID))!=null){
					set.loadGroups();
					if(set.isGroupMember(grpID))return true;
				}
			}
			if(panel.sumGroupSet>0){
				TxGroupSet set = null;
				if((set=db.getTxGroupSet(panel.sumGroupSet))!=null){
					set.loadGroups();
					if(set.isGroupMember(grpID))return true;
				}
			}
		}
		return false;
	}
	/**
	 * After reloading, compares setID only with each panel's set and sum group set fields; unlike
	 * hasGroup, it does not open the sets to look at their groups.
	 */
	public boolean hasSet(int setID)throws SQLException,SBException{
		loadData();
		for(Panel panel:panels){
			panel.decodeAttributes();
			if(panel.setID==setID)return true;
			if(panel.sumGroupSet==setID)return true;
		}
		return false;
	}
	public String toString(){return name;}
	/**
	 * Panel is one row of the panel table; the PTYPE constants are the values held in the first
	 * attribute field.
	 */
	public static class Panel{
		public static final int PTYPE_DEPTHKEY			= 1;	
		public static final int PTYPE_BLANK				= 2;	
		public static final int PTYPE_SAMPLEKEY			= 3;	
		public static final int PTYPE_INT_LITHOLOGY		= 4;	
		public static final int PTYPE_QUA_LITHOLOGY		= 5;	
		public static final int PTYPE_CHRONOSTRAT		= 6;	
		public static final int PTYPE_LITHOSTRAT		= 7;	
		public static final int PTYPE_SEQUENCE			= 8;	
		public static final int PTYPE_BIOZONE			= 9;	
		public static final int PTYPE_ENVIRONMENT		= 10;	
		public static final int PTYPE_WELLNAMES			= 11;	
		public static final int PTYPE_TITLE				= 12;	
		public static final int PTYPE_CHARTKEY			= 13;	
		public static final int PTYPE_TAXON				= 14;	
		public static final int PTYPE_BIOS_COMMENT		= 15;	
		public static final int PTYPE_CORE				= 16;	
		public static final int PTYPE_CASING			= 17;	
		public static final int PTYPE_WLOG				= 18;	
		public static final int PTYPE_SMARK				= 19;	
		public static final int PTYPE_SRAGE				= 20;	
		public static final int PTYPE_SAMPLES			= 21;	
		public static final int PTYPE_EVENTS			= 22;	
		public static final int PTYPE_STRIPLOG			= 23;	
		public static final int PTYPE_VERTSCALE			= 24;	
		public static final int PTYPE_SAMPLITH			= 25;	
		private final SBdb db;
		int chartID,number;
		String attributes;
		String name;
		int panelType;
		public int wellID;
		public int groupID;
		public int filterGroup;
		public int highlightGroup;
		public int setID;
		public int sumGroupSet;
		public int cmpStdID;

		String logFileName=null;
		Panel(SBdb db){this.db=db;}
		public String toString(){return name;}
		/**
		 * Splits on "|" and keeps the separators as tokens, so i moves on at each separator and
		 * empty fields still count; for example "14||x" gives field 0 = "14", nothing in field 1
		 * and field 2 = "x". Trimmed empty fields become null. Field 0 sets panelType, and field
		 * 11 sets name without trimming. Only the fields that belong to the panel's type are then
		 * parsed, and a non-numeric value throws NumberFormatException.
		 */
		void decodeAttributes(){
			StringTokenizer tok = new StringTokenizer(attributes,"|",true);
			String pAtts[] = new String[50];
			int i=0;
			while(tok.hasMoreTokens()){
				String strg = tok.nextToken();
				if(!strg.equals("|")){
					switch(i){
					case 0:
						panelType = Integer.parseInt(strg.trim());
						break;
					case 11:
						name = strg;
					}
					pAtts[i]=strg.trim();
					if(pAtts[i].length()==0)pAtts[i]=null;
				}else{
					i++;
				}
			}			
			// getWellAttNo returns -1 for types that have no well field, which leaves wellID as it
			// was.
			int wellIDattNo = getWellAttNo(panelType);
			if(wellIDattNo>=0){
				if(pAtts[wellIDattNo]!=null)wellID=Integer.parseInt(pAtts[wellIDattNo]);
			}
			if(panelType==22){
				if(pAtts[16]!=null)cmpStdID=Integer.parseInt(pAtts[16]);  // Direct comparable std in Events Panel
			}
			if(panelType==14){
				if(pAtts[15]!=null)groupID=Integer.parseInt(pAtts[15]);	  // group ID in Taxon Panel
				if(pAtts[21]!=null)setID=Integer.parseInt(pAtts[21]);     // set ID in Taxon Panel
				if(pAtts[12]!=null)decodeTProp(pAtts[12]);				  // taxon properties separated by "," symbols
			}
			if(panelType==18){	// Log Panel, log file name in pAtts[12]
				if(pAtts[12]!=null)logFileName=pAtts[12];
			}
		}
		/**
		 * Counts comma-separated fields the same way as decodeAttributes: field 26 is the filter
		 * group, 27 the highlight group and 35 the sum group set, and every other field is
		 * ignored.
		 */
		void decodeTProp(String prop){
			StringTokenizer tok = new StringTokenizer(prop,",",true);
			int i=0;
			while(tok.hasMoreTokens()){
				String strg = tok.nextToken();
				if(strg.equals(","))i++;
				else{
					switch(i){
					case 26:
						filterGroup=Integer.parseInt(strg);
						break;
					case 27:
						highlightGroup=Integer.parseInt(strg);
						break;
					case 35:
						sumGroupSet=Integer.parseInt(strg);
						break;
					}					
				}
			}
		}
		/**
		 * Deletes this panel's row, then zeroes chartID and number so that a second call does
		 * nothing; a panel with either key at 0 is left alone.
		 */
		void delete()throws SQLException{
			if(chartID>0&&number>0){
				Statement stmt = db.getDatabase().createStatement();
				String sql = "DELETE FROM "+db.DBTableName("SBCHPANL")+
						" WHERE chart_id="+chartID+" AND panel_no="+number;
				stmt.executeUpdate(db.modQuery(sql));
				stmt.close();
				chartID=0;
				number=0;
			}
		}
		/**
		 * Maps a panel type to the index of the attribute field that holds its well ID; for
		 * example PTYPE_TAXON (14) maps to field 17, and unlisted types such as PTYPE_BLANK give
		 * -1.
		 */
		public static int getWellAttNo(int SBPanelType){
			int wellIDattNo=-1;
			switch(SBPanelType){
			case PTYPE_ENVIRONMENT:
			case PTYPE_INT_LITHOLOGY:
			case PTYPE_DEPTHKEY:
				wellIDattNo=15;
				break;
			case PTYPE_CHRONOSTRAT:
				wellIDattNo=16;
				break;
			case PTYPE_BIOZONE:
			case PTYPE_BIOS_COMMENT:
				wellIDattNo=19;
				break;
			case PTYPE_LITHOSTRAT:
				wellIDattNo=18;
				break;
			case PTYPE_CASING:
			case PTYPE_SEQUENCE:
			case PTYPE_CORE:
			case PTYPE_SMARK:
			case PTYPE_STRIPLOG:
				wellIDattNo=14;
				break;
			case PTYPE_TAXON:
				wellIDattNo=17;
				break;
			case PTYPE_TITLE:
				wellIDattNo=21;
				break;
			case PTYPE_WLOG:
				wellIDattNo=13;
				break;
			case PTYPE_EVENTS:
				wellIDattNo=13;
				break;
			case PTYPE_SRAGE:
			case PTYPE_SAMPLES:
				wellIDattNo=13;
				break;
			case PTYPE_VERTSCALE:
			case PTYPE_SAMPLITH:
				wellIDattNo=12;
				break;
			}
			return wellIDattNo;
		}
	}
	class Cline{
		// cross lines
		int chartID,lineNumber;
		Color colour;
		boolean datum=false;
		int style,ID,interpID;
		char surface;
		float width;
	}
	boolean isPublic=false;
	int wellID;
	String wellName;
	String project;
	String name;
	float topDepth,baseDepth,scale;
	char units='M';
	int hdrHeight;
	boolean monoLithology;
	int interpID,synScheme,additionalSynScheme;
	List<Panel> panels=new LinkedList<Panel>();
	List<Cline> clines=new LinkedList<Cline>();
	SBChart(SBdb db){this.db=db;}
	/**
	 * Returns charts in chart_id order, for projects that match the pattern through LIKE and where
	 * global is 'Y' or the owner is the current user's abbreviation. Panels are not loaded here,
	 * and loadWell is called for each row as it is read.
	 */
	public static void load(
			SBdb SB,
			List charts,
			String project
			)throws SQLException{
		String sql = "SELECT chart_id,owner,global,well_id,name,top_depth,base_depth,scale,units,hdr_height,mono_lith";
		sql+=",interp_id";
		sql+=
		" FROM "+SB.DBTableName("SBCHARTS")+" WHERE project like ?"+	
		" AND (global='Y' OR owner=?)";
		sql+=" ORDER BY chart_id";
		PreparedStatement stmt = SB.getDatabase().prepareStatement(SB.modQuery(sql));
		stmt.setString(1, project);
		stmt.setString(2, SB.getUser().getAbr());
		ResultSet rs = stmt.executeQuery();
		while(rs.next()){
			SBChart chart = new SBChart(SB);
			chart.chartID = rs.getInt("chart_id");
			chart.owner = rs.getString("owner");
			String strg = rs.getString("global");
			// A global value that does not start with 'N' marks the chart public; null leaves it
			// private.
			if(strg!=null&&strg.charAt(0)!='N')chart.isPublic=true;
			chart.wellID = rs.getInt("well_id");
			chart.name = rs.getString("name");
			chart.topDepth = rs.getFloat("top_depth");
			chart.baseDepth = rs.getFloat("base_depth");
			chart.scale = rs.getFloat("scale");
			strg =  rs.getString("units");
			// Only a units value starting with 'F' switches to feet; any other value, null
			// included, keeps the default 'M'.
			if(strg!=null&&strg.charAt(0)=='F')chart.units='F';
			chart.hdrHeight = rs.getInt("hdr_height");
			chart.monoLithology = rs.getInt("mono_lith")>0;
			chart.interpID = rs.getInt("interp_id");
			chart.loadWell();
			charts.add(chart);
		}
		stmt.close();
	}
	/**
	 * Caches the name, so once it is set later calls skip the lookup. A well ID of 0 marks a
	 * multi-well chart, and a lookup that returns null marks the well as deleted.
	 */
	public void loadWell()throws SQLException{
		if(wellName==null){
			if(wellID==0){
				wellName = "(multi-well)";
			}else{
				wellName = Well.getName(db,wellID);
				if(wellName==null)wellName="(deleted)";
			}
		}
	}
	public void loadData()throws SQLException{
		// Clearing first makes a repeated call replace the panels instead of appending to them;
		// rows arrive in panel_no order.
		panels.clear();
		String sql = "SELECT chart_id,panel_no,attributes"+
			" FROM "+db.DBTableName("SBCHPANL")+
			" WHERE chart_id="+chartID+" ORDER BY panel_no";
		Statement stmt = db.getDatabase().createStatement();
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		while(rs.next()){
			Panel panel = new Panel(db);
			panel.chartID=chartID;
			panel.number=rs.getInt("panel_no");
			panel.attributes = rs.getString("attributes");
			panel.decodeAttributes();
			panels.add(panel);
		}stmt.close();
	}
	String getWellName(){return wellName;} 
	/**
	 * Removes the chart row and its rows in the panel, cross line and log trace tables through one
	 * statement, then sets chartID to 0 so that later calls do nothing.
	 */
	void delete()throws SQLException{
		if(chartID>0){
			String sql = "DELETE FROM "+db.DBTableName("SBCHARTS")+" WHERE chart_id="+chartID;
			Statement stmt = db.getDatabase().createStatement();
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM "+db.DBTableName("SBCHPANL")+" WHERE chart_id="+chartID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM "+db.DBTableName("SBCHCLIN")+" WHERE chart_id="+chartID;
			stmt.executeUpdate(db.modQuery(sql));
			sql = "DELETE FROM "+db.DBTableName("SBLOGTRC")+" WHERE chart_id="+chartID;
			stmt.executeUpdate(db.modQuery(sql));
			chartID=0;
			stmt.close();
		}
	}
	/**
	 * The field is set even when the chart has no stored row yet (chartID 0); the project text is
	 * quoted with SB.DBString before it goes into the SQL.
	 */
	void setProject(String project)throws SQLException{
		this.project=project;
		if(chartID>0){
			String sql = "UPDATE "+db.DBTableName("SBCHARTS")+
			" SET project="+SB.DBString(project)+
			" WHERE chart_id="+chartID;					
			Statement stmt = db.getDatabase().createStatement();
			stmt.executeUpdate(db.modQuery(sql));
			stmt.executeUpdate(db.modQuery(sql));
			stmt.close();
		}
	}
	/**
	 * Returns the panels field itself, so callers see the replacement that a later loadData call
	 * makes.
	 */
	public List getPanels() {
		return panels;
	}
}
