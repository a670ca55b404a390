package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.scheme.Boundary;
import com.valdetix.model3.scheme.Confidence;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.model3.wellinterp.DuplicateNodeException;
import com.valdetix.model3.wellinterp.LOCNode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;
import model3.wellinterp.InterpListObserver;
import model3.wellinterp.SQPickList;
import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * WellInterp represents the results of a stratigrapher's interpretation of events for a Well.
 * <p/>
 * WellInterp manages the relationships of {@link Well Well} objects with
 * {@link WellEvent WellEvent}, {@link LOCNode LOCNode}, Intcom and SQPick objects.
 * WellInterp works with the database to load data and
 * allows interaction with the database to store
 * data, such as new {@link SBEvent SBEvent} objects.
 * <p/>
 * Specific functions of WellInterp include:
 * <ul>
 * <li>Generating events based on existing data (sample analyses, sample comments, Composite Standard)
 * <li>Deriving LOC nodes from a Composite Standard.
 * </ul>
 * <p/>
 * WellInterp notifies observers of data changes.
 */
@SuppressWarnings("SuspiciousNameCombination")
public class WellInterp extends SBObservable implements InterpListObserver
{

  private static final Logger LOGGER;

  private final SBdb sbdb;
  final int interpID;

  private final List<Biocom> comments = new LinkedList<>();
  /**
   * list of WellEvents that belong to this interp.
   */
  private final List<WellEvent> events = new LinkedList<>();
  private LOC loc;
  private final HashMap<Integer, List<Intcom>> intcoms = new HashMap<>();
  public static final int[] intcomIgdTypes;
  private final SQPickList sqpickList;
  private boolean loaded = false;

  /**
   * Generates LOC nodes from a CompositeStandard
   */
  private void deriveLOCfromCompositeStandard(CompositeStandard cmpStd, Well well) throws SQLException
  {
    List<CompositeStandardEvent> list = cmpStd.getEventsByCSU(true, true);

    // Orders candidates by depth and then by age. compareTo returns 0 for any object that is not
    // an AddNode, so only AddNodes can be compared meaningfully.
    class AddNode implements Comparable
    {
      double depth, age;
      int style;

      AddNode(double d, double a, int s)
      {
        depth = d;
        age = a;
        style = s;
      }

      public int compareTo(Object o)
      {
        if (!(o instanceof AddNode))
        {
          return 0;
        }
        AddNode rhs = (AddNode) o;

        if (depth < rhs.depth)
        {
          return -1;
        }
        if (depth > rhs.depth)
        {
          return 1;
        }

        if (age < rhs.age)
        {
          return -1;
        }
        if (age > rhs.age)
        {
          return 1;
        }
        return 0;
      }
    }
    // Holds the candidate nodes before sorting. Only the first well event matching each standard
    // event's ID and type is used, and standard events with no matching well event produce no
    // node.
    List<AddNode> nodes = new LinkedList<>();

    for (CompositeStandardEvent cmpStdEv : list)
    {
      WellEvent wellEvent = null;
      for (WellEvent event : getEventsByDepth())
      {
        if (event.getEvent().getEvID() == cmpStdEv.getEvID() && event.getTypeObj().equals(cmpStdEv.getType()))
        {
          wellEvent = event;
          break;
        }
      }
      if (wellEvent == null)
      {
        continue;
      }

      double
          depth = wellEvent.getSample().getDepth(),
          age = cmpStd.getAge(cmpStdEv.getCSU());
      boolean exists = false;

      for (AddNode addNode : nodes)
      {
        // Two candidates closer than this tolerance in both depth and age count as the same point,
        // so only the first one seen is kept.
        if ((Math.abs(depth - addNode.depth) < 0.002899999963119626)
            && (Math.abs(age - addNode.age) < 0.002899999963119626))
        {
          exists = true;
          break;
        }
      }

      // The node style follows the composite standard event's confidence: POSSIBLE gives 1,
      // PROBABLE gives 2, and anything else gives 3.
      if (!exists)
      {
        int lineStyle;
        switch (cmpStdEv.getConfidence())
        {
          case PROBABLE:
            lineStyle = 2;
            break;
          case POSSIBLE:
            lineStyle = 1;
            break;
          default:
            lineStyle = 3;
            break;
        }
        nodes.add(new AddNode(depth, age, lineStyle));
      }
    }

    // We have a list of new nodes for this interp that we can sort.
    // However, we must check that our new nodes do not cross each other.
    // For instance, if age decreases as depth increases, there is a problem

    Collections.sort(nodes);
    {
      // After sorting by depth, a node whose age is lower than the last node kept is removed. The
      // nodes that remain have ages that never decrease with depth, so the line of correlation
      // cannot fold back. For example, with (10, 5), (20, 3) and (30, 7), the middle node is
      // dropped.
      Iterator<AddNode> it = nodes.iterator();
      AddNode lastNode = null;
      while (it.hasNext())
      {
        AddNode node = it.next();

        // If this node has a less age, discard
        if (lastNode != null && node.age < lastNode.age)
        {
          it.remove();
        }
        else
        {
          lastNode = node;
        }
      }
    }

    // Create the nodes
    for (AddNode addNode : nodes)
    {
      // If a node already exists in the LOC, it is logged and skipped, so the remaining nodes are
      // still added.
      try
      {
        loc.addNode(addNode.depth, addNode.age, addNode.style, well.getWellID(), interpID, false);
      }
      catch (DuplicateNodeException ex)
      {
        LOGGER.log(Level.WARNING, "Error adding node: duplicate node", ex);
      }
    }
  }

  /**
   * Update LOC
   *
   * @return An UndoableEdit
   */
  public UndoableEdit updateLOCNode(LOCNode node,
                                    double depth, double age,
                                    int bnd, int wellID) throws SQLException, InvalidFieldException, SBException
  {
    // The write permission check comes before any change to the LOC, so a denied well leaves the
    // LOC unchanged.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node", "well", true));
    }

    UndoableEdit edit = null;
    // An SBException thrown by the LOC update is only printed. In that case the method returns
    // null but still notifies observers.
    try
    {
      edit = loc.updateNode(depth, age, bnd, node, wellID, interpID);
    }
    catch (SBException sbe)
    {
      sbe.printStackTrace();
    }

    setChanged();
    notifyObservers(loc);
    return edit;
  }

  public UndoableEdit updateLOCDisconf(double oldDepth,
                                       double newDepth,
                                       int wellID) throws SQLException, InvalidFieldException, SBException
  {
    // The write permission check comes before any change to the LOC, so a denied well leaves the
    // LOC unchanged.
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node", "well", true));
    }

    UndoableEdit edit = null;
    // An SBException thrown by the LOC update is only printed. In that case the method returns
    // null but still notifies observers.
    try
    {
      edit = loc.updateDisconf(oldDepth, newDepth, wellID, interpID);
    }
    catch (SBException sbe)
    {
      sbe.printStackTrace();
    }

    setChanged();
    notifyObservers(loc);
    return edit;
  }

  /**
   * Update a LOC node's boundary, possibly moving the node onto the next one for a disconformity
   *
   * @param node     the node to update
   * @param boundary the new boundary
   * @return An UndoableEdit
   */
  public UndoableEdit updateLOCNodeBnd(LOCNode node, Boundary boundary, int wellID) throws SBException, SQLException, InvalidFieldException
  {
    if (getLOC() == null)
    {
      throw new InvalidFieldException("No LOC");
    }
    if (!sbdb.getWell(wellID).canWrite(sbdb, null))
    {
      throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node boundary", "well", true));
    }

    int bnd = boundary.getBndInt();
    // Returns null when the boundary is unchanged, and observers are not notified.
    if (node.getBnd() == bnd)
    {
      return null; // nothing changes
    }

    Iterator<LOCNode> nodeIt = loc.getNodeIterator();
    while (nodeIt.hasNext())
    {
      LOCNode locNode = nodeIt.next();
      if (locNode == node)
      {
        // A disconformable boundary needs a following node. That node must lie within a depth of
        // 2. If the two depths differ by more than about 0.001, this node is moved to the next
        // node's depth, which makes the pair horizontal.
        if (IGDIntervalZone.isDisconformableBnd(bnd))
        {
          if (!nodeIt.hasNext())
          {
            throw new InvalidFieldException("Cannot set disconfirmity at last node");
          }
          LOCNode nextNode = nodeIt.next();
          if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 2)
          {
            throw new InvalidFieldException("Unconformity can only be set between horizontal nodes");
          }

          if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 0.0010000000474974513)
          {
            return updateLOCNode(locNode, nextNode.getDepth(), locNode.getAge(), bnd, wellID);
          }

        }

        // Normal node boundary change
        return updateLOCNode(locNode, locNode.getDepth(), locNode.getAge(), bnd, wellID);
      }

    }

    // Reached only when the node is not in this LOC; nothing is updated.
    return null;
  }

  /**
   * Generates top and base well events from the taxon occurrences of the well's sample analyses
   * and stores them in this interp.
   *
   * @return the number of events added
   * @see #generateEventsFromComments(List, CompositeStandard, Well)
   */
  public int generateEvents(
      Well well,
      List<AnalystHeader> suites,
      boolean inFDO, // 1st depo
      boolean inLDO, // last depo
      Set<SampleType> sampleTypes,
      Double depthFrom,
      Double depthTo,
      Set<Discipline> discs, // disipline
      boolean incRW,
      boolean incCV,
      boolean incQuestionable,
      CompositeStandard std,
      boolean useSynonym,
      int synSch,
      List<SBEvent.Builder> nonInserts,
      boolean insertComments) throws SQLException, SBException, SBPermissionException
  {
    // Permission is checked before analyses or standard events are loaded, so a refused call
    // touches nothing.
    if (!well.canWrite(sbdb, null))
    {
      throw new SBPermissionException(well.getDeniedReason(sbdb, "generate events", "well", true));
    }

    well.loadAnalyses();

    if (std != null)
    {
      std.loadEvents();
    }

    // base events by event id, with the analysis they were found in
    HashMap<Integer, Smpdtl> bases = new HashMap<>();

    // Works on a copy of the current events. New events are added to it, and the copy later
    // replaces the event list, so the return value is the growth in size.
    LinkedList<WellEvent> stored = new LinkedList<>();
    stored.addAll(events);

    List<Smpdtl> smpdtls = new LinkedList<>();

    // find relevant smpdtls
    for (Sample sample : well.getSamples())
    {
      if (!sampleTypes.contains(sample.getType()))
      {
        continue; // not relevant
      }
      if (((depthFrom != null) && sample.getDepth() < depthFrom) ||
          ((depthTo != null) && sample.getDepth() > depthTo))
      {
        continue; // out of depth range
      }

      for (Object sd : sample.analyses)
      {
        Smpdtl smpdtl = (Smpdtl) sd;
        // only smpdtls allowed for this suite
        if ((suites != null && !suites.contains(smpdtl.getHeader()))
            || !discs.contains(smpdtl.getDiscipline()))
        {
          continue; // not a "suite" we need
        }

        smpdtls.add(smpdtl);
      }
    }

    // Stores, for each discipline, the sample of its first and last relevant analysis in the order
    // of the analyses list. A top in the first sample or a base in the last is marked only
    // POSSIBLE, because the range may continue beyond the analysed interval.
    EnumMap<Discipline, Sample> firstAnalysedSampleForDiscipline = new EnumMap<>(Discipline.class);
    EnumMap<Discipline, Sample> lastAnalysedSampleForDiscipline = new EnumMap<>(Discipline.class);

    for (Discipline disc : discs)
    {
      for (Smpdtl dtl : smpdtls)
      {
        if (dtl.getDiscipline() == disc)
        {
          firstAnalysedSampleForDiscipline.put(disc, dtl.getSample());
          break;
        }
      }
      for (ListIterator<Smpdtl> it = smpdtls.listIterator(smpdtls.size()); it.hasPrevious(); )
      {
        Smpdtl dtl = it.previous();
        if (dtl.getDiscipline() == disc)
        {
          lastAnalysedSampleForDiscipline.put(disc, dtl.getSample());
          break;
        }
      }
    }

    for (Smpdtl smpdtl : smpdtls)
    {
      smpdtl.load(well.getWellID());

      // cycle through all taxon occurrences of the analysis
      for (Iterator<TaxonOcc> it = smpdtl.getOccurIterator(); it.hasNext(); )
      {

        TaxonOcc fss = it.next();

        // filter by rework, caving, questionable
        if ((fss.getReworked() && !incRW) ||
            (fss.getCaved() && !incCV) ||
            (fss.getQuestionable() && !incQuestionable))
        {
          continue; // skip this TaxonOcc!
        }

        // Without a composite standard, every occurrence can produce a top or base as the flags
        // allow. With a standard, only taxa that the standard can generate do so.
        boolean addTop =
            ((std == null)) &&
                inFDO;
        boolean addBase =
            ((std == null)) &&
                inLDO;

        // Search CompositeStandard for the generating events of this taxon first.
        SBEvent topEvent = null;
        SBEvent baseEvent = null;
        if (std != null)
        {
          for (CompositeStandardEvent evt : std.getEvents(true))
          {
            Taxon taxon = evt.getEvent().getTaxon();
            if (
                (taxon != null) &&
                evt.getEvent().isGenerate() &&
                (taxon.getSpecID() == fss.getSpecID() || (useSynonym && taxon == sbdb.getPreferredTerm(synSch, fss.getSpecID()))))
            {

              if (evt.getEvType() == 'F' && inFDO)
              {
                addTop = true;
                topEvent = evt.getEvent();
              }
              else if (evt.getEvType() == 'L' && inLDO)
              {
                addBase = true;
                baseEvent = evt.getEvent();
              }

            }

          }
        }

        // Double check against well events
        for (WellEvent wellEvent : stored)
        {

          // An existing well event for the same taxon, or its preferred synonym, suppresses
          // generating another top or base of the same kind.
          if ((wellEvent.getEvent().getSpecID() != fss.getSpecID()) &&
              (!useSynonym || !(wellEvent.getEvent().getTaxon() != null &&
                                wellEvent.getEvent().getTaxon() == sbdb.getPreferredTerm(synSch, fss.getSpecID()))))
          {
            continue;
          }

          if (wellEvent.getCharType() == 'F')
          {
            addTop = false;
          }
          else if (wellEvent.getCharType() == 'L')
          {
            addBase = false;
          }
        }

        final String eventName = fss.getTaxon().toString(false, false);

        // Add the top event
        if (addTop)
        {

          if (topEvent == null)
          {
            topEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
            if (topEvent == null)
            {
              SBEvent.Builder builder = new SBEvent.Builder()
                  .name(eventName)
                  .taxon(fss.getTaxon());
              if (insertComments)
              {
                builder.desc("Generated from well data");
              }
              builder.isGenerate(true);
              // An event of this name already exists: hand the builder back instead of inserting it
              SBEvent event = sbdb.getSBEvent(eventName);
              if (event != null)
              {
                nonInserts.add(builder);
                continue;
              }
              topEvent = sbdb.addSBEvent(builder);

            }
          }

          WellEvent.Builder weB = new WellEvent.Builder()
              .event(topEvent)
              .sample(smpdtl.getSample())
              .type(EventType.TOP)
              .discID(Discipline.getDisc(smpdtl.getDiscID()))
              .analyst(sbdb.getUserID(smpdtl.getAnalystAbr()));
          if (insertComments)
          {
            weB.comments(std != null ? "Generated using: " + std : "");
          }
          // a top in the first analysed sample of the discipline is only possible
          if (firstAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample())
          {
            weB.confidence(Confidence.POSSIBLE);
          }

          stored.add(weB.build(sbdb, well.getWellID(), interpID));
        }

        // bases go to a map, so a later occurrence replaces an earlier one
        if (addBase)
        {

          if (baseEvent == null)
          {
            baseEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
            if (baseEvent == null)
            {
              SBEvent.Builder builder = new SBEvent.Builder()
                  .name(eventName)
                  .taxon(fss.getTaxon());
              if (insertComments)
              {
                builder.desc("Generated from well data");
              }
              builder.isGenerate(true);

              SBEvent event = sbdb.getSBEvent(eventName);
              if (event != null)
              {
                nonInserts.add(builder);
                // The continue also skips any later handling for this occurrence.
                continue;
              }
              baseEvent = sbdb.addSBEvent(builder);

            }
          }

          // A later matching analysis overwrites the earlier one, so each base uses the last
          // analysis in list order.
          if (bases.get(baseEvent.getEvID()) != null)
          {
            bases.remove(baseEvent.getEvID());
          }

          bases.put(baseEvent.getEvID(), smpdtl);
        }

      }

    }

    // add the base events
    Set<Map.Entry<Integer, Smpdtl>> baseSet = bases.entrySet();
    for (Map.Entry<Integer, Smpdtl> entry : baseSet)
    {
      Smpdtl smpdtl = entry.getValue();

      WellEvent.Builder weB = new WellEvent.Builder()
          .event(sbdb.getSBEvent(entry.getKey()))
          .sample(smpdtl.getSample())
          .type(EventType.BASE)
          .discID(Discipline.getDisc(smpdtl.getDiscID()))
          .analyst(sbdb.getUserID(smpdtl.getAnalystAbr()));
      if (insertComments)
      {
        weB.comments(std != null ? "Generated using: " + std : "");
      }
      // a base in the last analysed sample of the discipline is only possible
      if (lastAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample())
      {
        weB.confidence(Confidence.POSSIBLE);
      }

      stored.add(weB.build(sbdb, well.getWellID(), interpID));
    }

    // This is counted before the events are inserted again, so it reflects only the generated
    // events.
    int nAdded = stored.size() - events.size();

    events.clear();
    for (WellEvent event : stored)
    {
      insertEvent(event);
    }
    return nAdded;
  }

  /**
   * Generates events from the given sample comments, matching the named events against the
   * events of a CompositeStandard.
   */
  public void generateEventsFromComments(List<Biocom> toUse,
                                         CompositeStandard cmpStd,
                                         Well well
  ) throws SBException, SQLException, InvalidFieldException
  {
    // An empty list returns at once. The check that each comment belongs to this interp comes
    // next, so nothing is added from comments of another interp.
    if (toUse.isEmpty())
    {
      return; // nothing changed
    }
    if (!comments.containsAll(toUse))
    {
      throw new IllegalStateException("Using wrong interp to parse events");
    }

    WellEvent wellEvent = null;

    HashMap<String, CompositeStandardEvent> map = new HashMap<>();

    // map for abreviated binomial nomenclature
    HashMap<String, CompositeStandardEvent> abrMap = new HashMap<>();

    cmpStd.loadEvents();
    for (CompositeStandardEvent e : cmpStd.getEvents(true))
    {
      String name = e.getEvent().getName().toUpperCase();
      map.put(name, e);

      // example: Thoracosphaera heimii
      String[] split = name.split(" ");
      if (split.length == 2)
      {
        // T. heimii
        abrMap.put(split[0].charAt(0) + ". " + split[1], e);
      }

    }

    for (Biocom biocom : toUse)
    {

      // Each comma-separated token is expected to start with an event type word followed by a
      // name. Tokens with fewer than two words, or with an unknown type, are skipped.
      String[] tokens = biocom.getText().split(",");
      for (String token : tokens)
      {
        token = token.trim();
        String[] smallTokens = token.split(" ");
        if (smallTokens.length < 2)
        {
          continue;
        }

        EventType type = EventType.parseType(smallTokens[0]);
        if (type == null)
        {
          continue;
        }
        // Matching is case-insensitive because both the map keys and the token are upper-cased.
        token = token.substring(smallTokens[0].length()).trim().toUpperCase();

        // We look for matches. First match the CompositeStandard event itself -- exact match
        CompositeStandardEvent e = map.get(token.trim());

        // exact match of the abbreviated binomial name
        if (e == null)
        {
          e = abrMap.get(token);
        }

        // startsWith match afterwards
        if (e == null)
        {
          for (String key : map.keySet())
          {
            if (key.startsWith(token))
            {
              e = map.get(key);
              break;
            }
          }
        }

        // startsWith match of the abbreviated binomial name
        if (e == null)
        {
          for (String key : abrMap.keySet())
          {
            if (key.startsWith(token))
            {
              e = abrMap.get(key);
              break;
            }
          }
        }

        if (e == null)
        {
          // strip any brackets (), [], {} blocks from token and try again
          char[] brackets = new char[]{'(', '[', '{'};
          boolean wasStripped = false;
          for (char bracket : brackets)
          {
            // The name is cut at a bracket only when the bracket is not first and sits more than 5
            // characters before the end. For "ABC (X)", no cut is made.
            if (
                (token.indexOf(bracket) > 0) &&
                    // only a bracket well before the end of the token
                    (token.indexOf(bracket) < token.length() - 5))
            {

              token = token.substring(0, token.indexOf(bracket)).trim();
              wasStripped = true;
            }
          }
          if (!wasStripped)
          {
            continue;
          }

          e = map.get(token);
        }
        if (e != null)
        {
          wellEvent = addEvent(well,
              biocom.getSample(),
              e.getEvent(),
              type,
              null,
              null,
              "Generated from comments",
              null, null, null, Confidence.CONFIDENT, null, null);
          System.out.println("Added event: " + wellEvent);
        }

      }
    }

    // Observers are notified only once, with the last event added, and setChanged is not called
    // here.
    if (wellEvent != null)
    {
      notifyObservers(wellEvent);
    }

  }

  public List<Intcom> getIntcoms()
  {
    return getIntcoms(0);
  }

  public int getInterpId()
  {
    return interpID;
  }

  public List<Intcom> getAllIntcoms()
  {
    List<Intcom> list = new LinkedList<>();
    for (int i : intcoms.keySet())
    {
      list.addAll(intcoms.get(i));
    }
    return list;
  }

  /**
   * Gets intcoms of type, creating an empty list for a valid type that has none yet.
   *
   * @param igdType IGDInterval type. Valid values are those in intcomIgdTypes
   */
  public List<Intcom> getIntcoms(int igdType)
  {
    if (intcoms.get(igdType) != null)
    {
      return intcoms.get(igdType);
    }

    // Validates a type that has no list yet. The exception is thrown only if the type is not among
    // intcomIgdTypes. If the array is empty, no exception is thrown and an entry is created.
    for (int i = 0; i < intcomIgdTypes.length && igdType != intcomIgdTypes[i]; ++i)
    {
      if (i == intcomIgdTypes.length - 1)
      {
        throw new IllegalArgumentException("Illegal Intcom type: " + igdType);
      }
    }

    // list not initialized yet? Lets do it.
    List<Intcom> list = new LinkedList<>();
    intcoms.put(igdType, list);
    return list;
  }
  
  public List<SQPick> getSQPicks()
  {
    return sqpickList.getItems();
  }
  
  public List<SQPick> getSQPicks(int schID)
  {
    LinkedList<SQPick> p = new LinkedList<>();
    for (SQPick pick : sqpickList.getItems())
    {
      if (pick.getSurface().getSchID() == schID)
      {
        p.add(pick);
      }
    }
    return p;
  }

  /**
   * refresh (intcoms loaded from database).
   *
   * @param stmt SQL Statement
   * @param well Well to refresh for. Belongs in same interp as this WellInterp
   * @throws java.sql.SQLException  SQL/db exceptions
   * @throws util.SBException other SBException
   */
  synchronized void refreshIntcoms(Statement stmt, Well well) throws SQLException, SBException
  {
    // Does nothing until the intcoms have been loaded, so the database is not queried for lists
    // that do not exist.
    if (!loaded)
    {
      return;
    }

    for (Map.Entry<Integer, List<Intcom>> entry : intcoms.entrySet())
    {
      if (entry.getValue() == null)
      {
        continue;
      }

      List<Intcom> intcomList = entry.getValue();
      int igdType = entry.getKey();
      String sql = "SELECT top_depth,updated FROM " + sbdb.DBTableName("INTCMMNTS") +
                   " WHERE well_id=" + well.getWellID() +
                   " AND interp_id=" + interpID +
                   " AND igd_type=" + igdType;

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

      Intcom notifier = null;

      /*
       * First, get the latest Intcom topdepth + updated date.
       * If an Intcom exists in the database and does not exist here,
       * make a new one.
       *      If that Intcom, with the same topdepth, exists here and is "older",
       * update Intcom.
       */

      HashSet<String> keys = new HashSet<>();

      while (rs.next())
      {
        double topDepth = rs.getDouble("top_depth");
        // Intcoms are matched by top depth rounded to hundredths. For example, 12.344 and 12.341
        // both give the key "1234".
        String key = "" + Math.round(topDepth * 100);
        keys.add(key);
        Date time = rs.getTimestamp("updated");

        boolean found = false;
        for (Iterator<Intcom> it = intcomList.iterator(); it.hasNext(); )
        {
          Intcom o = it.next();
          String oKey = "" + Math.round(o.getTopDepth() * 100);
          if (!oKey.equals(key))
          {
            continue;
          }
          found = true;

          // The local copy is reloaded only when the database timestamp is newer. A null timestamp
          // never triggers a reload.
          if (time != null && time.after(o.getUpdated()))
          {
            o = Intcom.load(
                sbdb,
                well.getWellID(),
                interpID,
                igdType,
                topDepth,
                o);
            notifier = o;
          }
          break;
        }

        // We do not have this intcom. Create a new one!
        if (!found)
        {
          notifier = Intcom.load(
              sbdb,
              well.getWellID(),
              interpID,
              igdType,
              topDepth,
              null);
          Intcom.insert(intcomList, notifier);

        }
      }

      /*
       * Somehow, we have more Intervals than there are in the database.
       * Remove all these extra Intervals.
       */

      if (keys.size() < intcomList.size())
      {

        for (Iterator<Intcom> it = intcomList.iterator(); it.hasNext(); )
        {
          Intcom o = it.next();
          String oKey = "" + Math.round(o.getTopDepth() * 100);

          if (!keys.contains(oKey))
          {
            it.remove();
            if (notifier == null)
              notifier = o;
          }
        }

      }

      // Observers are notified at most once per type, with the last intcom changed or added, or
      // else the first one removed.
      if (notifier != null)
      {
        setChanged();
        notifyObservers(notifier);

      }
    }

  }

  private void loadIntcoms(Well well) throws SQLException
  {
    for (Integer igdType : intcomIgdTypes)
    {
      // Each type list is created once. Loading the intcoms again when a list already exists trips
      // the assertion.
      if (intcoms.get(igdType) == null)
      {
        intcoms.put(igdType, new LinkedList<Intcom>());
      }
      else
      {
        assert false;
      }
      synchronized (intcoms.get(igdType))
      {
        intcoms.get(igdType).clear();
        Intcom.load(
            intcoms.get(igdType), sbdb,
            well.getWellID(),
            interpID,
            igdType);

      }
    }
  }
        
  private void insertPick(SQPick pick)
  {
    sqpickList.insert(pick);
  }

  public SQPick addSQPick(Well well, Sample sample, Surface surface, String informal, boolean questionable, int bndInt) throws InvalidFieldException, SQLException, SBException, SBPermissionException
  {
		SQPick.Builder pickBuilder = new SQPick.Builder(sbdb, surface, sample, bndInt)
            .informalName(informal)
            .questionable(questionable)
        .observed(true);
		return addSQPick(well, pickBuilder);
	}
  
  public SQPick addSQPick(Well well, SQPick.Builder builder) throws InvalidFieldException, SQLException, SBPermissionException, SBException
  {
    // The permission check applies only while connected to the database. Without a connection, the
    // pick is added without checking.
    if (sbdb.isConnected() && !well.canWrite(sbdb, null))
    {
      throw new SBPermissionException(well.getDeniedReason(sbdb, "add sequence pick", "well", true));
    }
		SQPick newPick = sqpickList.add(well, builder, sbdb);
		// This marks the interp as changed but does not notify observers.
		setChanged();
		return newPick;
	}
  
}
