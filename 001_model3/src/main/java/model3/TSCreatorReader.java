/*
 * Reads a TSCreator-style tab-separated data file and builds in-memory columns from it: event
 * lists, block and chron columns, sequences and point curves. The file is either plain text or the
 * default_data.txt entry of a jar, and that jar may first be pulled out of a zip whose path
 * contains "himem". The constructor parses in a single pass as a state machine: unindented lines
 * are headers or section markers that set the current record type, and tab-indented lines are
 * entries routed to the parse helpers. Scheme header lines (type ":") list column names, and a
 * later column whose name matches is attached to that scheme, so a scheme must appear before its
 * columns. Callers then read getLists and getCurves, resolve database events with getEvents before
 * getCompositeStandard, and call setIGDType before getScheme.
 */
package model3;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Confidence;

public class TSCreatorReader {
	
	/**
	 * One named event from a FAD, LAD or EVENT section of an event column; wsEvent stays null
	 * until getEvents resolves or creates the database event.
	 */
	public static class TSCEvent {
		String name;
		double age;
		SBEvent wsEvent;
		String comment;
		
		@Override
		public String toString() {
			return name+" - "+age;
		}
		
		/**
		 * True when the name holds both square brackets, or holds an asterisk after position 0
		 * with another asterisk later; for example "A*b*" gives i=1, and the rest "b*" contains
		 * "*".
		 */
		private boolean needsFilter() {
			if (name.contains("[") && name.contains("]"))
				return true;
			int i = name.indexOf("*");
			if (i>0 && i<name.length() && name.substring(i+1).contains("*"))
				return true;
			return false;
		}
		
		/**
		 * Cuts the text from the first '[' through the first ']', then drops up to two asterisks
		 * and one '#' that are not at position 0; for example "Foo [x] *bar*" becomes "Foo
		 * *bar*", then "Foo  bar*", then "Foo  bar".
		 */
		private void filter() {
			int i1 = name.indexOf("[");
			if (i1>=0 && name.substring(i1+1).contains("]")) {
				name = name.substring(0, i1) + name.substring(name.indexOf(']')+1);
			}
			i1 = name.indexOf("*");
			if (i1>0)
				name = name.substring(0, i1)+ name.substring(i1+1);
			i1 = name.indexOf("*");
			if (i1>0)
				name = name.substring(0, i1)+ name.substring(i1+1);
			i1 = name.indexOf("#");
			if (i1>0)
				name = name.substring(0, i1)+ name.substring(i1+1);
		}


	}
	
	/**
	 * One entry of a block column; its age is the base of a unit whose top is the previous entry's
	 * age, and conf is lowered from CONFIDENT by the line style read in parseBlockEntry.
	 */
	private static class TSCBlockEntry {
		String name;
		double age;
		String comment;
		Color colour;
		Confidence conf= Confidence.CONFIDENT;

		@Override
		public String toString() {
			return name+" - "+age;
		}
	}
	
	/**
	 * One chron line. primary starts as "" so that entries which never set it (TOP lines) pass the
	 * isEmpty checks in getScheme; series comes from the most recent series line.
	 */
	private static class TSCChronEntry {
		String series;
		char polarity;
		String primary = "";
		String name;
		double age;

	}
	
	private static class TSCSurface {
		String name;
		String type;
		String magnitude;
		double age;
		String comment;
		Color colour;

		@Override
		public String toString() {
			return name+" - "+age;
		}
	}
	
	/**
	 * Common base of the columns that can be attached to a scheme; name is compared against the
	 * scheme's columnNames.
	 */
	abstract public static class TSCColumn {
		String name;
		float width;
	}
	
	public static class TSCBlockBase extends TSCColumn {
		String title;
		/**
		 * Hierarchy level used by getScheme; with the default of 0 a block column is skipped there
		 * until a level of 1 or more is set.
		 */
		int hier = 0;
		
		public int getHier() {
			return hier;
		}
		
		public void setHier(int hier) {
			this.hier = hier;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	public static class TSCBlock extends TSCBlockBase {
		String author;
		Color colour;
		List<TSCBlockEntry> entry = new LinkedList<TSCBlockEntry>();
	}
	
	public static class TSCChronBlock extends TSCBlockBase {
		List<TSCChronEntry> entries = new LinkedList<TSCChronEntry>();
	}
	
	public static class TSCSequence extends TSCColumn {
		String author;
		Color colour;
		String title;
		List<TSCSurface> entry = new LinkedList<TSCSurface>();
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Non-static inner class, so getEvents and getCompositeStandard reach the enclosing reader's
	 * ws; events are kept in three lists by the section they were read from.
	 */
	public class TSCEventList extends TSCColumn {
		private String author;

		List<TSCEvent> FAD = new LinkedList<TSCEvent>();
		List<TSCEvent> LAD = new LinkedList<TSCEvent>();
		List<TSCEvent> EVENT = new LinkedList<TSCEvent>();

		@Override
		public String toString() {
			return getName()+( (getAuthor()!=null && getAuthor().trim().length()>0)? " - "+getAuthor() : "");
		}
		
		/**
		 * True as soon as any event in any of the three lists would be changed by TSCEvent.filter.
		 */
		public boolean needsFilter() {
			for (TSCEvent evt : FAD) {
				if (evt.needsFilter())
					return true;
			}
			for (TSCEvent evt : LAD) {
				if (evt.needsFilter())
					return true;
			}
			for (TSCEvent evt : EVENT) {
				if (evt.needsFilter())
					return true;
			}
			return false;
		}
		
		/**
		 * Rewrites every event name in place with TSCEvent.filter, so it has to run before
		 * getEvents if the filtered names are to be used for the database lookup.
		 */
		public void filterNames() {
			System.out.println("Filtering names....");
			for (TSCEvent evt : FAD)
				evt.filter();
			for (TSCEvent evt : LAD)
				evt.filter();
			for (TSCEvent evt : EVENT)
				evt.filter();
		}

		/**
		 * Drops events with a null or empty name, which filtering can produce; the iterator's
		 * remove is used so the lists can change while they are walked.
		 */
		public void removeBlankEvents() {
			Iterator<TSCEvent> it = FAD.iterator();
			while (it.hasNext()) {
				TSCEvent evt = it.next();
				if (evt.name==null || evt.name.isEmpty()) {
					it.remove();
				}
			}
			it = LAD.iterator();
			while (it.hasNext()) {
				TSCEvent evt = it.next();
				if (evt.name==null || evt.name.isEmpty()) {
					it.remove();
				}
			}
			it = EVENT.iterator();
			while (it.hasNext()) {
				TSCEvent evt = it.next();
				if (evt.name==null || evt.name.isEmpty()) {
					it.remove();
				}
			}
		}

		/**
		 * For each event that has no wsEvent yet, looks it up by name and stores the result
		 * through the assignment inside the condition; only when the lookup gives null is a
		 * generated event added. FAD and LAD events are created with TOP and BASE types, EVENT
		 * entries with SINGLE.
		 */
		public void getEvents(SBdb ws) throws SQLException, SBException {
			try {
				for (TSCEvent evt : FAD) {
					if (evt.wsEvent==null && (evt.wsEvent = ws.getSBEvent(evt.name))==null) {
						evt.wsEvent = ws.addSBEvent(new SBEvent.Builder().name(evt.name).isGenerate(true).setUpType(EventType.TOP, true, null, null)
								.setUpType(EventType.BASE, true, null, null));
					}
				}
				for (TSCEvent evt : LAD) {
					if (evt.wsEvent==null && (evt.wsEvent = ws.getSBEvent(evt.name))==null) {
						evt.wsEvent = ws.addSBEvent(new SBEvent.Builder().name(evt.name).isGenerate(true).setUpType(EventType.TOP, true, null, null)
								.setUpType(EventType.BASE, true, null, null));
					}
				}
				for (TSCEvent evt : EVENT) {
					if (evt.wsEvent==null && (evt.wsEvent = ws.getSBEvent(evt.name))==null) {
						evt.wsEvent = ws.addSBEvent(new SBEvent.Builder().name(evt.name).isGenerate(true).setUpType(EventType.SINGLE, true, null, null));
					}
				}
			} catch (SBPermissionException pe) {
				throw new SBException(pe.getMessage());
			}
		}
		
		/**
		 * Builds one composite standard from the events that have a wsEvent with a link, using
		 * each event's age as its csu value. FAD events are typed BASE when the database event has
		 * a BASE type, LAD events TOP when it has TOP, and single events SINGLE, or TOP when the
		 * database event lacks SINGLE. The age range is tracked along the way; for example ages
		 * 10.5, 3.2 and 7 give minAge 3.2 and maxAge 10.5.
		 */
		public CompositeStandard getCompositeStandard(List<SBException> exceptions) throws SBException, SQLException {
			LinkedList<CompositeStandardEvent.Builder> evtBuilders = new LinkedList<CompositeStandardEvent.Builder>();
			
			SBEvent dbEvt;
			CompositeStandardEvent.Builder evtBuilder;
			Double minAge = null, maxAge = null;
			
			for (TSCEvent csEvent : FAD) {
				if (csEvent.wsEvent==null || (dbEvt = csEvent.wsEvent.getLink())==null)
					continue;
				
				evtBuilder = new CompositeStandardEvent.Builder().event(csEvent.wsEvent).csu(csEvent.age);
				if (csEvent.wsEvent.hasType(EventType.BASE))
					evtBuilder.type(EventType.BASE);
				
				evtBuilders.add(evtBuilder);

				if (minAge==null || csEvent.age<minAge)
					minAge = csEvent.age;
				if (maxAge==null || csEvent.age>maxAge)
					maxAge = csEvent.age;
				
				if (csEvent.comment != null)
					evtBuilder.comment(csEvent.comment);
			}
			for (TSCEvent csEvent : LAD) {
				if (csEvent.wsEvent==null || (dbEvt = csEvent.wsEvent.getLink())==null)
					continue;
				
				evtBuilder = new CompositeStandardEvent.Builder().event(csEvent.wsEvent).csu(csEvent.age);
				if (csEvent.wsEvent.hasType(EventType.TOP))
					evtBuilder.type(EventType.TOP);
				
				evtBuilders.add(evtBuilder);

				if (minAge==null || csEvent.age<minAge)
					minAge = csEvent.age;
				if (maxAge==null || csEvent.age>maxAge)
					maxAge = csEvent.age;
				
				if (csEvent.comment != null)
					evtBuilder.comment(csEvent.comment);
			}
			for (TSCEvent csEvent : EVENT) {
				if (csEvent.wsEvent==null || (dbEvt = csEvent.wsEvent.getLink())==null)
					continue;
				
				// SINGLE is set first and replaced by TOP only when the database event has no
				// SINGLE type.
				evtBuilder = new CompositeStandardEvent.Builder().event(csEvent.wsEvent).csu(csEvent.age).type(EventType.SINGLE);
				if (!csEvent.wsEvent.hasType(EventType.SINGLE))
					evtBuilder.type(EventType.TOP);
				
				evtBuilders.add(evtBuilder);

				if (minAge==null || csEvent.age<minAge)
					minAge = csEvent.age;
				if (maxAge==null || csEvent.age>maxAge)
					maxAge = csEvent.age;
				
				if (csEvent.comment != null)
					evtBuilder.comment(csEvent.comment);
			}
			
			// With no qualifying event the range stays null, so both ends fall back to 0.
			if (minAge==null)
				minAge = 0.;
			if (maxAge==null)
				maxAge = 0.;
			
			CompositeStandard cs;
			try {
				cs = ws.addCompositeStandard(name, minAge, maxAge, maxAge, maxAge, true, evtBuilders, null, 0, null);
			} catch (InvalidFieldException | SBPermissionException e) {
				exceptions.add(new SBException(e.getMessage()));
				cs = null;
			}
			return cs;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the author
		 */
		public String getAuthor() {
			return author;
		}
	}
	
	/**
	 * A scheme declared by a ":" header line, listing column names; columns are added while later
	 * headers are read. The two counts start at -1, meaning not yet computed, and are cached on
	 * first use, so columns added after that call are not counted.
	 */
	public static class TSCScheme {
		String name;
		boolean hasColumns = false;
		List<String> columnNames = new LinkedList<String>();
		List<TSCColumn> columns = new LinkedList<TSCColumn>();
		
		int blockCount = -1, sequenceCount = -1;
		
		private int igdType = 0;


		@Override
		public String toString() {
			return name+" : "+columnNames;
		}
		
		/**
		 * Prints every column, then returns only the event lists in column order.
		 */
		public List<TSCEventList> getEventLists() {
			for (TSCColumn c : columns) {
				System.out.println("Column: "+c.name+" : "+ (c instanceof TSCBlock ? "block" : "events") );
			}
			List<TSCEventList> evtLists = new LinkedList<TSCEventList>();
			for (TSCColumn tc : columns) {
				if (tc instanceof TSCEventList) {
					evtLists.add((TSCEventList) tc);
				}
			}
			return evtLists;
		}
		


		/**
		 * Requires setIGDType to have been called; creates the scheme, loads its units, then turns
		 * each attached column into units or surfaces according to its class.
		 */
		public IGDScheme getScheme(SBdb ws) throws SBException, SQLException, InvalidFieldException {
			if (igdType==0)
				throw new SBException("No IGD type st for selected scheme");
			IGDScheme scheme = ws.addIGDScheme(igdType, name, "");
			scheme.loadUnits();

			String unitName;
			for (TSCColumn tc : columns) {
				if (tc instanceof TSCBlock) {
					TSCBlock tscBlock = (TSCBlock) tc;
					if (tscBlock.hier<=0)
						continue;
					
					// topAge carries the previous entry's age, so each entry becomes a unit from
					// topAge down to its own age.
					double topAge = 0.0;
					Confidence conf= Confidence.CONFIDENT;
					for (TSCBlockEntry blockItem : tscBlock.entry) {
						// A "TOP" entry only sets the starting age of the next unit.
						if (blockItem.name.equals("TOP")) {
							topAge = blockItem.age;
							continue;
						}
						
						unitName = blockItem.name.trim();
						
						// A blank name marks a gap: no unit is made, but the top age and
						// confidence move on.
						if (unitName == null || unitName.length()==0) {
							topAge = blockItem.age;
							conf = blockItem.conf;
							continue;
						}
						
						// When the name is already in use, the unit one hierarchy level up that
						// covers this interval is looked for. If one is found, the name is
						// prefixed onto the superior's name, with "Lt"/"Lt.", "M" and "E"
						// expanded, so "E" under "Jurassic" gives "Early Jurassic". If none is
						// found, a numbered name is made instead.
						IGDUnitBase u = scheme.findUnit(unitName);
						if (u != null) {
							IGDUnitBase superior = scheme.findUnit(topAge, blockItem.age, tscBlock.getHier()-1);
							if (superior==null) {
								unitName = makeUniqueName(scheme, unitName, topAge, blockItem);
							} else {
								switch(blockItem.name.toLowerCase()) {
								case "lt":
								case "lt.":
									blockItem.name="Late";
									break;
								case "m":
									blockItem.name="Middle";
									break;
								case "e":
									blockItem.name="Early";
									break;
								}
								unitName = blockItem.name + " " + superior.getName();
							}
							
							// When even the new name is already taken, the entry is skipped, but
							// the top age and confidence still advance.
							u = scheme.findUnit(unitName);
							if (u != null) {//still!!!
								System.out.println("Duplicate unit name found for: "+u.getName());
								topAge = blockItem.age;
								conf = blockItem.conf;
								continue;
							}
						}
						System.out.println("Inserting unit: "+unitName);
							try {
								// Lithostratigraphic schemes take a four-value age array, with the
								// top age in the first two slots and the base age in the last two.
								// Other schemes get a top confidence from the previous entry and a
								// base confidence from this one.
								if (scheme.getIGDType()==IGDInterval.IGD_LITHOSTRAT) {
									double[] units = new double[4];
									units[0] = units[1] = topAge;
									units[2] = units[3] = blockItem.age;
									scheme.addUnit(	new LithostratUnit.Builder(ws)
											.colour(tscBlock.colour)	
											.colour(blockItem.colour)
											.age(units)
											.hier(tscBlock.getHier())
											.name(unitName));
								} else {
									IGDUnitBase.Builder ub = new IGDUnit.Builder(ws)
											.colour(tscBlock.colour)
											.colour(blockItem.colour)
											.age(topAge, blockItem.age)
											.hier(tscBlock.getHier())
											.name(unitName);
									((IGDUnit.Builder) ub).getigdAge(true).setConfidence(conf);
									((IGDUnit.Builder) ub).getigdAge(false).setConfidence(blockItem.conf);
									((IGDUnit.Builder) ub).comments(blockItem.comment);
									scheme.addUnit(ub);
								}
							} catch (IllegalStateException | InvalidFieldException ils) {
								// Choosing No stops the whole read with an SBException; choosing
								// Yes drops this unit and goes on, with the top age still
								// advancing below.
								if (JOptionPane.showConfirmDialog(null, ils.toString()+"\nIgnore unit and continue reading?", "Error adding unit to scheme", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.NO_OPTION)
									throw new SBException("Reading cancelled");
							}
						topAge = blockItem.age;
						conf = blockItem.conf;
					}
				} else if (tc instanceof TSCChronBlock) {
					// Chron columns become three levels: a series unit at hier 1, a primary unit
					// at hier 2 and one unit per entry at hier 3.
					TSCChronBlock tscBlock = (TSCChronBlock) tc;
					if (tscBlock.hier<1)
						continue;
					
					double topAge = 0.0;
					
					Chron.Builder series, chronSub;
					series = chronSub = null;
					for (TSCChronEntry blockItem : tscBlock.entries) {
						// TOP lines, and entries without a name, only set the start age, and only
						// while it is still 0.
						if (blockItem.name==null || blockItem.name.equals("TOP")) {
							if (topAge==0.0)
								topAge = blockItem.age;
							continue;
						}
						
						// Consecutive entries with the same series extend one unit by moving its
						// lower age; a new series name adds the pending unit and starts another
						// one at topAge.
						if (!blockItem.series.isEmpty()) {
							if (series==null) {
								series = (Chron.Builder) new Chron.Builder(ws)
										.uAge(topAge)
										.lAge(blockItem.age)
										.name(blockItem.series)
										.hier(1);
							} else {
								if (series.getName().equals(blockItem.series))
									series.lAge(blockItem.age);
								else {
									scheme.addUnit(series);
									series = (Chron.Builder) new Chron.Builder(ws)
											.uAge(topAge)
											.lAge(blockItem.age)
											.name(blockItem.series)
											.hier(1);
								}
							}
						}

						// Primary units merge the same way, except that a unit named "No Data" is
						// never added; an entry with an empty primary closes the pending primary
						// unit.
						if (!blockItem.primary.isEmpty()) {
							if (chronSub == null) {
								chronSub = (Chron.Builder) new Chron.Builder(ws)
										.uAge(topAge)
										.lAge(blockItem.age)
										.name(blockItem.primary)
										.hier(2);
							} else {
								if (chronSub.getName().equals(blockItem.primary)) {
									chronSub.lAge(blockItem.age);
								} else {
									if (!chronSub.getName().equalsIgnoreCase("No Data")) {
										System.out.println("Adding: "+chronSub.getName()+","+chronSub.getLage());
										scheme.addUnit(chronSub);
									}
									chronSub = (Chron.Builder) new Chron.Builder(ws)
											.uAge(topAge)
											.lAge(blockItem.age)
											.name(blockItem.primary)
											.hier(2);
								}
							}
						} else {
							if (chronSub != null && !chronSub.getName().equalsIgnoreCase("No Data"))
								scheme.addUnit(chronSub);
							chronSub=null;
						}

						Chron.Polarity pol;
						try {
							// A polarity character that cannot be parsed falls back to NORMAL.
							pol = Chron.Polarity.parse(blockItem.polarity);
						} catch (Exception e) {
							pol = Chron.Polarity.NORMAL;
						}
						
						
						
						// "No Data" entries produce no hier 3 unit, but their age still becomes
						// the next top.
						if (!blockItem.name.equalsIgnoreCase("No Data")) {
							Chron.Builder schron = new Chron.Builder(ws)
								.polarity(pol);
							schron.uAge(topAge)
									.lAge(blockItem.age)
									.hier(3)
									.name(blockItem.name);
							
							scheme.addUnit(schron);
						}
						topAge = blockItem.age;
					}
					// The series and primary units still pending when the loop ends are added
					// here.
					if (series != null)
						scheme.addUnit(series);
					if (chronSub != null && !chronSub.getName().equalsIgnoreCase("No Data"))
						scheme.addUnit(chronSub);


				} else if (tc instanceof TSCSequence) {
					// Each surface is added with its surface type parsed from its name, defaulting
					// to SB; when the file's type text is not already in the name it is appended,
					// so "S1" with type "MFS" becomes "S1 MFS".
					TSCSequence sequence = (TSCSequence) tc;
					for (TSCSurface surface : sequence.entry) {
						Surface.Builder b = new Surface.Builder(ws)
								.name(surface.name).age(surface.age)
								.type(Surface.SurfaceType.parseType(surface.name, Surface.SurfaceType.SB));
						if (surface.type != null && !surface.name.contains(surface.type)) {
							b.name(surface.name + " "+ surface.type);
						}
						scheme.addSurface(b);
					}
				}
			}
			return scheme;
		}
		
		/**
		 * Tries "name (1)", "name (2)" and so on, built from the untrimmed entry name, while that
		 * name is found in the scheme. It gives up after "(99)" and returns the last name tried.
		 */
		String makeUniqueName(IGDScheme scheme, String unitName, double topAge, TSCBlockEntry blockItem) throws SQLException {
			System.out.println("Duplicate unit name, and no higher level entry found at: "+unitName+" ages(s): "+topAge+" & "+blockItem.age);
			int uid = 1;
			IGDUnit uu;
			while ((uu = scheme.findUnit(unitName)) != null && uid<100) {
				unitName = blockItem.name + " ("+uid++ +")";
			}
			return unitName;
		}

		public int getBlockCount() {
			if (blockCount<0)
				blockCount = initBlockCount();
			return blockCount;
		}

		public int getSequenceCount() {
			if (sequenceCount<0)
				sequenceCount = initSequenceCount();
			return sequenceCount;
		}
		
		/**
		 * Returns the i-th column that is a TSCBlockBase, counting chron blocks as well as plain
		 * blocks and skipping the other column kinds; gives null when i is out of range.
		 */
		public TSCBlockBase getBlock(int i) {
			int index = 0;
			for (TSCColumn tscc : columns) {
				if (tscc instanceof TSCBlockBase) {
					if (i == index)
						return (TSCBlockBase)tscc;
					index++;
				}
			}
			return null;
		}
		
		/**
		 * Counts plain blocks and chron blocks, since both extend TSCBlockBase.
		 */
		private int initBlockCount() {
			int c = 0;
			for (TSCColumn tc : columns) {
				if (tc instanceof TSCBlockBase)
					c++;
			}
			return c;
		}
		
		private int initSequenceCount() {
			int c = 0;
			for (TSCColumn tc : columns) {
				if (tc instanceof TSCSequence)
					c++;
			}
			return c;
		}
		
		public void setIGDType(int type) {
			igdType = type;
		}
	}
	
	/**
	 * A curve from a "point" column; curves are kept in their own list and never attached to
	 * schemes.
	 */
	public static class TSCCurve {
		String name;
		Color colour;
		float width;
		String title;
		List<TSCPoint> points = new LinkedList<TSCPoint>();
		
		@Override
		public String toString() {
			return name;
		}

		public List<TSCPoint> getPoints() {
			return points;
		}
	}
	
	public class TSCPoint {
		double age;
		double value;
		String comment;
	}
	
	/**
	 * Which kind of column the tab-indented lines that follow belong to.
	 */
	private enum RECORDTYPE {NONE,EVENTS,BLOCK,SEQUENCE,POINT,CHRON}
	
	private final List<TSCScheme> tscSchemes = new LinkedList<TSCScheme>();
	private final List<TSCCurve> tscCurves = new LinkedList<TSCCurve>();
	
	private final SBdb ws;
	
	public List<TSCScheme> getLists() {
		return tscSchemes;
	}
	
	public List<TSCCurve> getCurves() {
		return tscCurves;
	}

	/**
	 * Removes one pair of surrounding double quotes, then turns each doubled quote into a single
	 * one; for example "a ""b""" becomes a "b".
	 */
	private String stripQuotes(String s) {
		if (s != null) {
			if (s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length()-1);
			}
			s = s.replaceAll("\"\"", "\"");
		}
		return s;
	}
	
	/**
	 * Opens the input and parses it to the end in one pass; every entry line is attached to the
	 * column object created by the most recent header line.
	 */
	public TSCreatorReader(SBdb ws, String inputName) throws IOException, SBException {
		this.ws = ws;
		
		File f;
		// indexOf greater than 0 matches "himem" anywhere except at the very start of the path;
		// the loop stops at the first zip entry ending in "jar", which is then copied to a temp
		// file.
		if (inputName.indexOf("himem")>0) {
			ZipFile vZFile = new ZipFile(inputName); 
			System.out.println("Extracting zip file....");
			Enumeration<? extends ZipEntry> en = vZFile.entries();
			ZipEntry ze = null;
			while (en.hasMoreElements()) {
				ze = en.nextElement();
				if (ze.getName().toLowerCase().endsWith("jar"))
					break;
			}
			if (ze==null)
				throw new SBException("No jar file found in himem jar file");
			
			InputStream fis = vZFile.getInputStream(ze);
			f = File.createTempFile("TSCreator-2.1", "jar");
			FileOutputStream fos = new FileOutputStream(f);

			int nBytes;
			byte [] b = new byte[32767];
			// Copies in 32767-byte chunks until read returns 0 or -1.
			while((nBytes=fis.read(b,0,b.length))>0) {
				fos.write(b, 0, nBytes);
			}
			fos.close();
			System.out.println("...done");
		} else 
			f = new File(inputName);
		
		
		BufferedReader in;
		// A jar is read through its default_data.txt entry; any other file is read as plain text.
		if (f.getName().toLowerCase().endsWith("jar")) {
			ZipFile zipFile = new ZipFile(f);
			in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipFile.getEntry("default_data.txt"))));
		} else
			in = new BufferedReader(new FileReader(f));
		
		String buff = in.readLine();
		String[] tok;
		
		// An optional first line starting with "format version" is skipped.
		if (buff.startsWith("format version"))
			buff = in.readLine();//Skip format line

		RECORDTYPE readingRecord = RECORDTYPE.NONE;
		boolean readingFAD = false, readingLAD = false, readingSINGLEEVENT = false;
		TSCEventList tscEvent = null;
		TSCBlock tscBlock = null;
		TSCChronBlock tscChronBlock = null;
		TSCSequence tscSequence = null;
		TSCCurve tscCurve = null;
		String precedingSurfaceName = null;
		String chronSeries = "";
		while (buff != null) {
			if (buff.length()>0) {
				// Lines that do not start with a tab are headers or section markers.
				if (buff.charAt(0) != '\t') {//in column header, so parse column details
					tok = buff.split("\t", -1);
					// Lines with at most two fields, or starting with FAD, LAD or EVENT, are
					// markers. Inside an event column they switch the section, and any other
					// marker ends the column. Inside a chron column they name the current series,
					// with quotes stripped. Anywhere else they reset the state.
					if (tok.length <= 2 || tok[0].equals("FAD") || tok[0].equals("LAD") || tok[0].equals("EVENT")) {
						if (readingRecord == RECORDTYPE.EVENTS)  {
							if (buff.trim().equals("FAD")) {
								readingFAD = true;
								readingLAD = readingSINGLEEVENT = false;
							} else if (buff.trim().equals("LAD")) {
								readingLAD = true;
								readingFAD = readingSINGLEEVENT = false;
							} else if (buff.trim().equals("EVENT")) {
								readingSINGLEEVENT = true;
								readingFAD = readingLAD = false;
							} else //else assume we reached the end of the block
								readingRecord = RECORDTYPE.NONE;
						} else if (readingRecord == RECORDTYPE.CHRON) {
							// a non-indented line inside a chron column names the current series
							Chron.Builder b = new Chron.Builder(ws);
							b.name(stripQuotes(buff));
							chronSeries = b.getName();
							
						} else
							readingRecord = RECORDTYPE.NONE;
						
					} else {
						// A header line gives the column name, then its type, then fields that
						// depend on the type.
						int nTok = 0;
						String name = tok[nTok++];
						String dType = tok[nTok++];
						if (dType == null)
							continue;
						
						// A ":" line starts a scheme, unless it is the chart title or the date,
						// and collects column names up to the first empty field or a METACOLUMN
						// entry.
						if (dType.equals(":") && !name.equalsIgnoreCase("Chart Title") && !name.equalsIgnoreCase("date")) {
							TSCScheme tscScheme = new TSCScheme();
							tscScheme.name = name;
							while (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0) {
								String title = tok[nTok++];
								if (title.contains("METACOLUMN"))
									break;
								tscScheme.columnNames.add(title);
							}
							
							tscSchemes.add(tscScheme);
						}
						
						if (dType.equals("event")) {
							tscEvent = new TSCEventList();
							tscEvent.name = name;
							
							// With more than three fields, the third field is skipped and the
							// fourth is taken as the author.
							if (tok.length>3 && tok[nTok++] != null)
								tscEvent.author = tok[nTok];
							
							readingRecord = RECORDTYPE.EVENTS;
							
							// The column is added to every scheme that lists its name, once for
							// each matching title.
							for (TSCScheme ts : tscSchemes) {
								for (String title : ts.columnNames) {
									if (title.equals(tscEvent.name))
										ts.columns.add(tscEvent);
								}
							}
						} else if (dType.equals("block")) {
							// Fields three to five give width, an "r/g/b" colour and a title; a
							// colour that does not split into exactly three parts is ignored.
							readingRecord = RECORDTYPE.BLOCK;
							tscBlock = new TSCBlock();
							tscBlock.name = name;
							
							if (nTok<tok.length && tok[nTok] != null && tok[nTok].length()>0)
								tscBlock.width = Float.parseFloat(tok[nTok]);
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0) {
								String colourString = tok[nTok];
								if (colourString.contains("/")) {
									String[] rgb = colourString.split("/");
									if (rgb.length == 3)
										tscBlock.colour = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
								}
							}
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0)
								tscBlock.title = tok[nTok];

							for (TSCScheme ts : tscSchemes) {
								for (String title : ts.columnNames) {
									if (title.equals(tscBlock.name))
										ts.columns.add(tscBlock);
								}
							}
						} else if (dType.equals("chron")) {
							readingRecord = RECORDTYPE.CHRON;
							tscChronBlock = new TSCChronBlock();
							tscChronBlock.name = name;
							for (TSCScheme ts : tscSchemes) {
								for (String title : ts.columnNames) {
									if (title.equals(tscChronBlock.name))
										ts.columns.add(tscChronBlock);
								}
							}
						}
						else if (dType.equals("point")) {
							readingRecord = RECORDTYPE.POINT;
							tscCurve = new TSCCurve();
							tscCurve.name = name;
							
							if (nTok<tok.length && tok[nTok] != null && tok[nTok].length()>0)
								tscCurve.width = Float.parseFloat(tok[nTok]);
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0) {
								String colourString = tok[nTok];
								if (colourString.contains("/")) {
									String[] rgb = colourString.split("/");
									if (rgb.length == 3)
										tscCurve.colour = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
								}
							}
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0)
								tscCurve.title = tok[nTok];
							
							tscCurves.add(tscCurve);
						} else if (dType.equals("facies")) {
							// Facies columns are not read; switching to NONE makes their entry
							// lines be ignored.
							readingRecord = RECORDTYPE.NONE;
						} else if (dType.equals("sequence") || dType.equals("trend")) {
							// A sequence or trend column gets its own one-column scheme named
							// after it, instead of being matched to a declared scheme.
							precedingSurfaceName = null;
							readingRecord = RECORDTYPE.SEQUENCE;
							tscSequence = new TSCSequence();
							tscSequence.name = name;
							
							if (nTok<tok.length && tok[nTok] != null && tok[nTok].length()>0)
								tscSequence.width = Float.parseFloat(tok[nTok]);
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0) {
								String colourString = tok[nTok];
								if (colourString.contains("/")) {
									String[] rgb = colourString.split("/");
									if (rgb.length == 3)
										tscSequence.colour = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
								}
							}
							
							nTok++;
							if (nTok<tok.length && tok[nTok]!= null && tok[nTok].length()>0)
								tscSequence.title = tok[nTok];
							
							TSCScheme tscScheme = new TSCScheme();
							tscScheme.name = tscSequence.name;
							tscScheme.columnNames.add(tscSequence.name);
							tscScheme.columns.add(tscSequence);
							tscSchemes.add(tscScheme);
						}

					}
				} else {
					// Entry lines go to the parser for the current record type; in an event column
					// they are dropped until a FAD, LAD or EVENT marker has been seen.
					if (readingRecord == RECORDTYPE.EVENTS && readingFAD) {
						parseEvent(buff, tscEvent.FAD);
					} else if (readingRecord == RECORDTYPE.EVENTS && readingLAD) {
						parseEvent(buff, tscEvent.LAD);
					} else if (readingRecord == RECORDTYPE.EVENTS && readingSINGLEEVENT) {
						parseEvent(buff, tscEvent.EVENT);
					} else if (readingRecord == RECORDTYPE.BLOCK) {
						parseBlockEntry(buff, tscBlock);
					} else if (readingRecord == RECORDTYPE.SEQUENCE) {
						precedingSurfaceName = parseSurface(buff, tscSequence, precedingSurfaceName);
					} else if (readingRecord == RECORDTYPE.POINT) {
						parsePoint(buff, tscCurve);
					} else if (readingRecord == RECORDTYPE.CHRON) {
						parseChronEntry(buff, tscChronBlock, chronSeries);
					}
				}
			}
			buff = in.readLine();
		}
		in.close();
	}

	/**
	 * Field 0 is empty because of the leading tab; field 1 holds the name, field 2 the age (0 when
	 * blank) and field 5 the comment when more than four fields exist. The name is split on commas
	 * and semicolons into separate events that share the age and comment, so "\tA, B\t12.3" gives
	 * events A and B at 12.3.
	 */
	private void parseEvent(String buff, List fl) throws SBException {
		String[] toks = buff.split("\t", -1);//array of length nTokens to pull info from
		if (toks.length<3) {
			System.out.println("Cannot tokenize: "+buff);
			return;
		}
		System.out.println("Parsing: "+buff);
		int nTok = 1;
		String name = toks[nTok++];
		name = stripQuotes(name);
		double age = 0;
		if (toks[nTok] != null && toks[nTok].length()>0)
			age = Double.parseDouble(toks[nTok]);
		
		String comment = null;
		if (toks.length>4) {
			// skip two columns to reach the comment
			nTok++;
			nTok++;
			if (toks[nTok] != null && toks[nTok].length()>0) {
				comment = stripQuotes(toks[nTok]);
			}
		}
		
		String[] names = name.split("[,;]");
		TSCEvent evt;
		for (int i=0; i<names.length; i++) {
			if (names[i]!=null && names[i].trim().length()>0) {
				evt = new TSCEvent();
				evt.name = names[i].trim();
				evt.age = age;
				if (comment != null)
					evt.comment = comment;
				fl.add(evt);
			}
		}
	}
		
	/**
	 * Fields are 1 name, 2 age, 3 line style, 4 comment and 5 colour. Entries with a blank name
	 * are still stored, because getScheme treats them as gaps, and a blank age leaves 0.
	 */
	private void parseBlockEntry(String buff, TSCBlock tscBlock) throws SBException {
		String[] toks = buff.split("\t", -1);//array of tok.length to pull info from
		if (toks.length<2) {
			System.out.println("Cannot tokenize: "+buff);
			return;
		}
		System.out.println("Parsing block entry: "+buff);
		TSCBlockEntry entry = new TSCBlockEntry();
		int nTok = 1;
		String name = toks[nTok++];
		entry.name = stripQuotes(name);
		if (entry.name==null || entry.name.length()==0) {
			System.out.println("Skipping null entry in parseBlockEntry");
		}
		if (toks[nTok] != null && toks[nTok].length()>0)
			entry.age = Double.parseDouble(toks[nTok]);
		nTok++;
		
		if(toks.length>nTok) {
			String lineStyle = toks[nTok++];
			// "Dotted" maps to POSSIBLE and "Dashed" to PROBABLE; any other style keeps CONFIDENT.
			if(lineStyle.equalsIgnoreCase("Dotted"))
				entry.conf = Confidence.POSSIBLE;
			else if (lineStyle.equalsIgnoreCase("Dashed"))
				entry.conf = Confidence.PROBABLE;
				
		}
		if(toks.length>nTok)
			entry.comment = toks[nTok++];
		if(toks.length>nTok) {
			String rgb = toks[nTok++];
			if (rgb!=null && rgb.length()>0 && rgb.contains("/")) {
				String[] rgbs = rgb.trim().split("/");
				if (rgbs.length == 3)
					entry.colour = new Color(Integer.parseInt(rgbs[0]), Integer.parseInt(rgbs[1]), Integer.parseInt(rgbs[2]));
			}
		}
		tscBlock.entry.add(entry);
	}

	/**
	 * For an ordinary line the fields are 1 polarity (its first character), 2 primary, 3 age and 4
	 * name. A TOP line skips field 2 and is named "TOP" unless a fourth field replaces the name.
	 * An ordinary line without a fourth field keeps a null name, which getScheme treats like TOP.
	 */
	private void parseChronEntry(String buff, TSCChronBlock tscBlock, String series) throws SBException {
		String[] toks = buff.split("\t", -1);//array of tok.length to pull info from
		if (toks.length<2) {
			System.out.println("Cannot tokenize: "+buff);
			return;
		}
		System.out.println("Parsing chron entry: "+buff);
		TSCChronEntry entry = new TSCChronEntry();
		int nTok = 1;
		
		String v = toks[nTok++];//polarity
		if (!v.equalsIgnoreCase("TOP")) {
			entry.polarity = v.charAt(0);
			v = toks[nTok++];
			String primary = v;
			entry.primary = stripQuotes(primary);
		} else {
			entry.name = "TOP";
			nTok++;
		}

		if (toks[nTok] != null && toks[nTok].length()>0) {
			entry.age = Double.parseDouble(toks[nTok++]);
		}
		
		if(toks.length>nTok) {
			String name = toks[nTok++];
			entry.name = stripQuotes(name);
		}
		
		entry.series= series;
		tscBlock.entries.add(entry);
	}
	
	/**
	 * Fields are 1 name, 2 type, 3 age, 4 magnitude, 5 comment and 6 colour. A blank name takes
	 * the previous surface's name, or else "Surface @ " plus the age. The name is returned so the
	 * next call can inherit it, and a line too short to parse returns null, which clears that.
	 */
	private String parseSurface(String buff, TSCSequence tscSequence, String precedingName) throws SBException {
		String[] toks = buff.split("\t", -1);//array of tok.length to pull info from
		if (toks.length<2) {
			System.out.println("Cannot tokenize: "+buff);
			return null;
		}
		TSCSurface entry = new TSCSurface();
		int nTok = 1;
		String name = toks[nTok++];
		entry.name = stripQuotes(name);
		System.out.println("parsing: "+buff+", nTok="+toks.length);
		
		if (toks[nTok] != null && toks[nTok].length()>0)
			entry.type = toks[nTok];
		nTok++;
		
		if (toks[nTok] != null && toks[nTok].length()>0)
			entry.age = Double.parseDouble(toks[nTok]);
		nTok++;
		
		if (toks[nTok] != null && toks[nTok].length()>0)
			entry.magnitude = toks[nTok];
		nTok++;
		
		if(toks.length>nTok)
			entry.comment = toks[nTok++];
		if(toks.length>nTok) {
			String rgb = toks[nTok++];
			if (rgb != null && rgb.length()>0 && rgb.contains("/")) {
				String[] rgbs = rgb.split("/");
				if (rgbs.length == 3)
					entry.colour = new Color(Integer.parseInt(rgbs[0]), Integer.parseInt(rgbs[1]), Integer.parseInt(rgbs[2]));
			}
		}
		if (entry.name==null || entry.name.length()==0) {
			if (precedingName != null)
				entry.name = precedingName;
			else
				entry.name = "Surface @ "+entry.age;
		}
		tscSequence.entry.add(entry);
		return entry.name;
	}

	/**
	 * Fields are 1 age, 2 value and 3 comment, with blank numbers left at 0; a line whose numbers
	 * fail to parse is reported and skipped rather than ending the read.
	 */
	private void parsePoint(String buff, TSCCurve tscCurve) throws SBException {
		String[] toks = buff.split("\t", -1);//array of tok.length to pull info from

		if (toks.length<3) {
			System.out.println("Cannot tokenize: "+buff);
			return;
		}
		try {
			TSCPoint p = new TSCPoint();
			int nTok = 1;

			if (toks[nTok] != null && toks[nTok].length()>0)
				p.age = Double.parseDouble(toks[nTok]);
			nTok++;
			
			if (toks[nTok] != null && toks[nTok].length()>0)
				p.value = Double.parseDouble(toks[nTok]);
			nTok++;
			
			if(toks.length>nTok)
				p.comment = toks[nTok++];
			tscCurve.points.add(p);
		} catch (NumberFormatException ne) {
			System.out.println("Error parsing point in line: "+buff);
		}
	}


}
