package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

import javax.swing.undo.UndoableEdit;

import model2_1.api.Discipline;
import model2_1.wellinterp.InterpEdit;
import model2_1.wellinterp.InterpListObserver;
import model2_1.wellinterp.SQPickList;

import util.InvalidFieldException;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

public class WellInterp extends SBObservable implements InterpListObserver{
    private final SBdb sbdb;

    final int interpID;

    private final List<Biocom> comments;
    private final List<WellEvent> events;

    //holds and interacts with LOCNodes
    private LOC loc;

    //concerns intcoms
    private final HashMap<Integer, List<Intcom>> intcoms;
    public static final int[] intcomIgdTypes;

    private final SQPickList sqpickList;


    private boolean loaded;

    public UndoableEdit updateLOCDisconf(double oldDepth, double newDepth, int wellID)
            throws SQLException, InvalidFieldException, SBException{
        
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node","well",true));            
        }
        UndoableEdit edit = null;
        // A failure in the LOC update is printed and swallowed, so observers are still notified
        // and the caller gets a null edit.
        try{
            edit = loc.updateDisconf(oldDepth, newDepth, wellID, interpID);
        }catch(SBException sbe){
            sbe.printStackTrace();
        }
        setChanged();
        notifyObservers(loc);
        return edit;
    }
    
    public UndoableEdit updateLOCNodeBnd(LOCNode node, IGDIntervalZone.Boundary boundary, int wellID) throws SBException, SQLException, InvalidFieldException {
        if (getLOC() == null) {
            throw new InvalidFieldException("No LOC");
        }
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "update depth/age node boundary","well",true));
        }
        int bnd = boundary.getBndInt();
        // Setting the same boundary again does nothing and returns no edit.
        if (node.getBnd() == bnd) {
            return null;
        } else {
            Iterator<LOCNode> nodeIt = loc.getNodeIterator();
            while(nodeIt.hasNext()){
                LOCNode locNode = nodeIt.next();
                if (locNode == node) {
                    if (IGDIntervalZone.isDisconformableBnd(bnd)) {
                        // An unconformity needs a following node to pair with, so the last node
                        // cannot take one.
                        if (!nodeIt.hasNext()) {
                            throw new InvalidFieldException("Cannot set disconfirmity at last node");
                        }
                        LOCNode nextNode = nodeIt.next();   
                        // A depth difference over 2 is refused; differences up to 0.001 count as
                        // equal depths, and anything between moves the node to the next node's
                        // depth.
                        if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 2) {
                            throw new InvalidFieldException("Unconformity can only be set between horizontal nodes");
                        }
                        if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > .001f) {
                            return updateLOCNode(locNode, nextNode.getDepth(), locNode.getAge(), bnd, wellID);
                        }
                    }
                    return updateLOCNode(locNode, locNode.getDepth(), locNode.getAge(), bnd, wellID);
                }
            }
        }
        return null;
    }

    public int generateEvents(Well well, List<AnalystHeader> suites, boolean inFDO, boolean inLDO, Set<SampleType> sampleTypes, Double depthFrom,
            Double depthTo, Set<Discipline> discs, boolean incRW, boolean incCV, boolean incQuestionable, CompositeStandard std, boolean useSynonym, int synSch,
            List<SBEvent.Builder> nonInserts, boolean insertComments)
            throws SQLException, SBException, SBPermissionException {
        if (!well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "generate events","well",true));
        }

        well.loadAnalyses();
        if (std != null) {
            std.loadEvents();
        }
        HashMap<Integer, Smpdtl> bases = new HashMap<Integer, Smpdtl>();
        LinkedList<WellEvent> stored = new LinkedList<WellEvent>();
        stored.addAll(events);

        List<Smpdtl> smpdtls = new LinkedList<Smpdtl>();
        for (Sample sample : well.getSamples()) {
            // Samples whose type is not selected, or that lie outside the optional depth range,
            // are skipped; a null bound leaves that side open.
            if (!(sampleTypes.contains(sample.getType()) && !(depthFrom != null && sample.getDepth() < depthFrom)
                    && !(depthTo != null && sample.getDepth() > depthTo))) {
                continue;
            }
            for (Object sd : sample.analyses) {
                Smpdtl smpdtl = (Smpdtl) sd;
                if ((suites != null && !suites.contains(smpdtl.getHeader())) || !discs.contains(smpdtl.getDiscipline())) {
                    continue;
                }
                smpdtls.add(smpdtl);
            }
        }
        EnumMap<Discipline, Sample> firstAnalysedSampleForDiscipline = new EnumMap<Discipline, Sample>(Discipline.class);
        EnumMap<Discipline, Sample> lastAnalysedSampleForDiscipline = new EnumMap<Discipline, Sample>(Discipline.class);
        for (Discipline disc : discs) {
            for (Smpdtl dtl : smpdtls) {
                if (dtl.getDiscipline() == disc) {
                    firstAnalysedSampleForDiscipline.put(disc, dtl.getSample());
                    break;
                }
            }
            // The list is walked from the end to find the last analysed sample of each discipline
            // in well order.
            ListIterator<Smpdtl> it = smpdtls.listIterator(smpdtls.size());
            while (it.hasPrevious()) {
                Smpdtl dtl = it.previous();
                if (dtl.getDiscipline() == disc) {
                    lastAnalysedSampleForDiscipline.put(disc, dtl.getSample());
                    break;
                }
            }
        }

        for (Smpdtl smpdtl : smpdtls) {
            smpdtl.load(well.getWellID());
            Iterator<TaxonOcc> it = smpdtl.getOccurIterator();

            while (it.hasNext()) {
                TaxonOcc fss = it.next();
                if (((fss.getReworked()) && !incRW) || ((fss.getCaved()) && !incCV) || (fss.getQuestionable() && !incQuestionable)) {
                    continue;
                }
                // Without a standard, tops and bases are generated for every occurrence, as
                // allowed by inFDO and inLDO. With a standard, only events the standard marks for
                // generation are made.
                boolean genTop = std == null;
                if (!inFDO) {
                    genTop = false;
                }
                boolean genBase = std == null;
                if (!inLDO) {
                    genBase = false;
                }

                SBEvent topEvent = null;
                SBEvent baseEvent = null;

                if (std != null) {
                    for (CompositeStandardEvent evt : std.getEvents()) {
                        Taxon taxon = evt.getEvent().getTaxon();
                        if (taxon != null && evt.getEvent().isGenerate()
                                && (taxon.getSpecID() == fss.getSpecID() || (useSynonym && taxon == sbdb.getPreferredTerm(synSch, fss.getSpecID())))) {
                            if (evt.getEvType() == 'F' && inFDO) {
                                genTop = true;
                                topEvent = evt.getEvent();
                            } else if (evt.getEvType() == 'L' && inLDO) {
                                genBase = true;
                                baseEvent = evt.getEvent();
                            }
                        }
                    }
                }
                // An existing top or base for the same taxon, or its preferred synonym, stops
                // generating another one of that type.
                for (WellEvent wellEvent : stored) {
                    if (wellEvent.getEvent().getSpecID() == fss.getSpecID()
                            || (useSynonym && wellEvent.getEvent().getTaxon() != null && wellEvent.getEvent().getTaxon() == sbdb.getPreferredTerm(synSch,
                                    fss.getSpecID()))) {
                        if (wellEvent.getCharType() == 'F') {
                            genTop = false;
                        } else if (wellEvent.getCharType() == 'L') {
                            genBase = false;
                        }
                    }
                }

                String eventName = fss.getTaxon().toString(false, false);
                if (genTop) {
                    if (topEvent == null) {
                        topEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
                        if (topEvent == null) {
                            SBEvent.Builder builder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                            if (insertComments) {
                                builder.desc("Generated from well data");
                            }
                            builder.isGenerate(true).isSingle(false);
                            // If an event with this name already exists but is not linked to the
                            // taxon for generation, the builder is handed back in nonInserts and
                            // this occurrence is skipped.
                            SBEvent event = sbdb.getSBEvent(eventName);
                            if (event != null) {
                                nonInserts.add(builder);
                                continue;
                            }
                            topEvent = sbdb.addSBEvent(builder);
                        }
                    }
                    WellEvent.Builder builder = new WellEvent.Builder().event(topEvent).sample(smpdtl.getSample()).type(SBEvent.EventType.TOP)
                            .discID(Discipline.getDisc(smpdtl.getDiscID())).analyst(sbdb.getUserID(smpdtl.getAnalyst()));
                    if (insertComments) {
                        builder.comments((std != null) ? "Generated using: " + std : "");
                    }
                    // A top placed at the first analysed sample of its discipline only gets
                    // POSSIBLE confidence, since an occurrence may continue above it.
                    if (firstAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample()) {
                        builder.confidence(AgeConfidence.POSSIBLE);
                    }

                    stored.add(builder.build(sbdb, well.getWellID(), interpID));

                }
                if (genBase) {
                    if (baseEvent == null) {
                        baseEvent = sbdb.getSBEventGenerate(fss.getTaxon().getSpecID());
                        if (baseEvent == null) {
                            SBEvent.Builder builder = new SBEvent.Builder().name(eventName).taxon(fss.getTaxon());
                            if (insertComments) {
                                builder.desc("Generated from well data");
                            }
                            builder.isGenerate(true).isSingle(false);
                            SBEvent event = sbdb.getSBEvent(eventName);
                            if (event != null) {
                                nonInserts.add(builder);
                                continue;
                            }
                            baseEvent = sbdb.addSBEvent(builder);
                        }
                    }

                    // Only the last sample in analysis order is kept for each base event, so a
                    // base is placed at the deepest occurrence found.
                    if (bases.get(baseEvent.getEvID()) != null) {
                        bases.remove(baseEvent.getEvID());
                    }
                    bases.put(baseEvent.getEvID(), smpdtl);
                }
            }
        }
        Set<Map.Entry<Integer, Smpdtl>> baseSet = bases.entrySet();
        for (Map.Entry entry : baseSet) {
            Smpdtl smpdtl = (Smpdtl) entry.getValue();
            WellEvent.Builder builder = new WellEvent.Builder().event(sbdb.getSBEvent(((Integer) entry.getKey()).intValue())).sample(smpdtl.getSample())
                    .type(SBEvent.EventType.BASE).discID(Discipline.getDisc(smpdtl.getDiscID())).analyst(sbdb.getUserID(smpdtl.getAnalyst()));
            if (insertComments) {
                builder.comments((std != null) ? "Generated using: " + std : "");
            }
            // Likewise, a base at the last analysed sample of its discipline only gets POSSIBLE
            // confidence.
            if (lastAnalysedSampleForDiscipline.get(smpdtl.getDiscipline()) == smpdtl.getSample()) {
                builder.confidence(AgeConfidence.POSSIBLE);
            }
            stored.add(builder.build(sbdb, well.getWellID(), interpID));
        }

        // The count is taken before events is cleared, because the stored list started as a copy
        // of the existing events plus the new ones.
        int nAdded = stored.size() - events.size();

        // All events are reinserted through insertEvent, so the existing and the generated ones
        // end up in its ordering.
        events.clear();
        for (WellEvent event : stored) {
            insertEvent(event);
        }

        return nAdded;

    }

    public void generateEventsFromComments(List<Biocom> toUse, CompositeStandard cmpStd, Well well) throws SBException, SQLException, InvalidFieldException{
        if (toUse.isEmpty()) {
            return;
        }
        // Every comment must belong to this interp, otherwise the events would be attached to the
        // wrong interp set.
        if (!comments.containsAll(toUse)) {
            throw new IllegalStateException("Using wrong interp to parse events");
        }
        HashMap<String, CompositeStandardEvent> map = new HashMap<String, CompositeStandardEvent>();
        HashMap<String, CompositeStandardEvent> abrMap = new HashMap<String, CompositeStandardEvent>();
        cmpStd.loadEvents();
        for (CompositeStandardEvent e : cmpStd.getEvents()) {
            String name = e.getEvent().getName().toUpperCase();
            map.put(name, e);
            String[] split = name.split(" ");
            // Only two-word names get an abbreviation, which is the first initial, a dot and a
            // space, then the second word.
            if (split.length == 2) {
                abrMap.put(split[0].charAt(0) + ". " + split[1], e);
            }
        }

        WellEvent notifier = null;
        for (Biocom biocom : toUse) {
            String[] tokens = biocom.getText().split(",");
            for (String token : tokens) {
                token = token.trim();
                String[] smallTokens = token.split(" ");
                if (smallTokens.length >= 2) {
                    SBEvent.EventType type = SBEvent.EventType.parseType(smallTokens[0]);
                    if (type != null) {
                        // The leading word is the event type, so the rest is upper-cased to match
                        // the upper-cased keys of both maps.
                        token = token.substring(smallTokens[0].length()).trim().toUpperCase();
                        CompositeStandardEvent e = map.get(token.trim());
                        if (e == null) {
                            e = abrMap.get(token);
                        }
                        if (e == null) {
                            // Prefix matching takes the first hit in HashMap order, so an
                            // ambiguous prefix can resolve to any matching event.
                            for (String key : map.keySet()) {
                                if (key.startsWith(token)) {
                                    e = map.get(key);
                                    break;
                                }
                            }
                        }
                        if (e == null) {
                            for (String key : abrMap.keySet()) {
                                if (key.startsWith(token)) {
                                    e = abrMap.get(key);
                                    break;
                                }
                            }
                        }
                        if (e == null) {
                            //Try stripping everything after the first occurrence of (, [ or {
                            char[] brackets = { '(', '[', '{' };
                            boolean wasStripped = false;
                            for (char bracket : brackets) {
                                // A bracket is stripped only when it is not the first character
                                // and at least five characters follow it; for "ABC (XX)" the
                                // bracket sits at 4, the length is 8, and 4 < 3 fails, so nothing
                                // is stripped.
                                if (token.indexOf(bracket) > 0 && token.indexOf(bracket) < token.length() - 5) {
                                    token = token.substring(0, token.indexOf(bracket)).trim();
                                    wasStripped = true;
                                }
                            }
                            // A token with no strippable bracket is skipped, since every lookup
                            // above has already failed for it.
                            if (!wasStripped) {
                                continue;
                            }
                            // After stripping, only an exact full-name match is tried;
                            // abbreviations and prefixes are not retried.
                            e = map.get(token);
                        }
                        if (e != null) {
                            notifier = addEvent(well, biocom.getSample(), e.getEvent(), type, null, null, "Generated from comments", null, null, null,
                                    AgeConfidence.CONFIDENT, null, null);
                            System.out.println("Added event: " + notifier);
                        }
                    }
                }
            }
        }
        // Observers are told once, with the last event added, after all comments are parsed.
        if (notifier != null) {
            notifyObservers(notifier);
        }
    }

    /**
     * Gets the interp comments of igd type 0 from the intcoms map
     * 
     * @return the intcoms of igd type 0 attached to this interp set
     */
    public List<Intcom> getIntcoms() {
        return getIntcoms(0);
    }
    
    public int getInterpId(){
        return interpID;
    }

    public List<Intcom> getAllIntcoms() {
        List<Intcom> list = new LinkedList<Intcom>();
        for (int i : intcoms.keySet()) {
            list.addAll(intcoms.get(i));
        }
        return list;
    }

    /**
     * A list is created lazily for each igd type, but only for types listed in intcomIgdTypes;
     * others throw.
     */
    public List<Intcom> getIntcoms(int igdType) {
        if (intcoms.get(igdType) != null) {
            return intcoms.get(igdType);
        }
        // The exception is thrown while checking the last index, so the type must match an earlier
        // entry or the last one. An empty intcomIgdTypes array lets any type through.
        for (int i = 0; i < intcomIgdTypes.length; i++) {
            if (igdType == intcomIgdTypes[i]) {
                break;
            }
            if (i == intcomIgdTypes.length - 1) {
                throw new IllegalArgumentException("Illegal Intcom type: " + igdType);
            }
        }
        List<Intcom> list = new LinkedList<Intcom>();
        intcoms.put(igdType, list);
        return list;
    }

    public List<SQPick> getSQPicks() {
        return sqpickList.getItems();
    }

    public List<SQPick> getSQPicks(int schID) {
        LinkedList<SQPick> p = new LinkedList<SQPick>();
        for (SQPick pick : sqpickList.getItems()) {
            if (pick.getSurface().getSchID() == schID) {
                p.add(pick);
            }
        }
        return p;
    }

    /**
     * Refreshes the collection of interpretation comments for this interp set
     * 
     * @param stmt
     *            Statement: An already open Statement
     * @param well
     *            Well: the well to which this interp set belongs
     * @throws SQLException
     */

    synchronized void refreshIntcoms(Statement stmt, Well well) throws SQLException, SBException {
        // Nothing is refreshed before the interp set has been loaded.
        if (!loaded) {
            return;
        }
        for (Map.Entry<Integer, List<Intcom>> entry : intcoms.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }

            List<Intcom> intcomList = entry.getValue();
            int igdType = entry.getKey();

            String sql = "SELECT top_depth,updated FROM " + sbdb.DBTableName("INTCMMNTS") + " WHERE well_id=" + well.getWellID() + " AND interp_id=" + interpID
                    + " AND igd_type=" + igdType;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            Intcom notifier = null;
            HashSet<String> keys = new HashSet<String>();
            while (rs.next()) {
                double topDepth = rs.getDouble("top_depth");

                // Depths are keyed at hundredth precision, so 12.345 and 12.349 both round to 1235
                // and count as the same comment row.
                String key = "" + Math.round(topDepth * 100); //the change will be a integer change in the last decimal place and so the key will just need to
                                                              // be an integer
                keys.add(key);
                Date time = rs.getTimestamp("updated");
                boolean found = false;
                for (Intcom o : intcomList) {
                    String oKey = "" + Math.round(o.getTopDepth() * 100);
                    if (!oKey.equals(key)) {
                        continue;
                    }
                    found = true;
                    // A newer database timestamp reloads the comment into the existing object, so
                    // observers holding that instance see the change.
                    if (time != null && time.after(o.getUpdated())) {
                        o = Intcom.load(sbdb, well.getWellID(), interpID, igdType, topDepth, o);
                        notifier = o;
                    }
                    break;
                }
                if (!found) {
                    notifier = Intcom.load(sbdb, well.getWellID(), interpID, igdType, topDepth, null);
                    Intcom.insert(intcomList, notifier);
                }
            }

            //Make sure none have been deleted
            if (keys.size() < intcomList.size()) {
                Iterator<Intcom> it = intcomList.iterator();
                while (it.hasNext()) {
                    Intcom o = it.next();
                    String oKey = "" + Math.round(o.getTopDepth() * 100);
                    if (!keys.contains(oKey)) {
                        it.remove();
                        // Only the first change found in a type is reported, and a reload or
                        // insert from the query loop takes precedence over a removal.
                        if (notifier == null) {
                            notifier = o;
                        }
                    }
                }
            }

            // Observers are notified once per igd type that changed, with one representative
            // intcom rather than every change.
            if (notifier != null) {
                setChanged();
                notifyObservers(notifier);
            }
        }
    }

    /**
     * Loads the collection of intepretation comments for this interp set.
     * 
     * @param well
     *            Well: the well to which this interp set belongs
     * @throws SQLException
     */
    private void loadIntcoms(Well well) throws SQLException {
        for (Integer igdType : intcomIgdTypes) {
            if (intcoms.get(igdType) == null) {
                intcoms.put(igdType, new LinkedList<Intcom>());
            } else {
                // Loading expects no list for this type to exist yet.
                assert false;
            }
            synchronized (intcoms.get(igdType)) {
                intcoms.get(igdType).clear();
                Intcom.load(intcoms.get(igdType), sbdb, well.getWellID(), interpID, igdType);
            }
        }
    }

    private void insertPick(SQPick pick) {
        sqpickList.insert(pick);
    }

    public SQPick addSQPick(Well well, Sample sample, Surface surface, String informal, boolean questionable, int bndInt) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException {

        SQPick.Builder pickBuilder  = new SQPick.Builder(sbdb, surface, sample, bndInt).informalName(informal).questionable(questionable).observed(true);
        return addSQPick(well, pickBuilder);
    }

    public SQPick addSQPick(Well well, SQPick.Builder builder) throws InvalidFieldException,
    SQLException, SBPermissionException, SBException {

        // The permission check only runs while connected, so picks can be added offline.
        if (sbdb.isConnected() && !well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "add sequence pick","well",true));
        }
        SQPick newPick = sqpickList.add(well, builder, sbdb);
        setChanged();
        return newPick;
    }
    
    public InterpEdit<SQPick> updateSQPick(SQPick original, Well well, SQPick.Builder builder) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException{
        if (!well.canWrite(sbdb, null)){
            throw new SBPermissionException(well.getDeniedReason(sbdb, "update sequence pick","well",true));
        }

        InterpEdit<SQPick> edit= sqpickList.update(original, well.getWellID(), builder, sbdb);
        
        setChanged();
        return edit;
    }
    
    public InterpEdit<SQPick> updateSQPick(Well well, Sample originalSample, Sample newSample) throws InvalidFieldException,
            SQLException, SBException, SBPermissionException{
        // Moving a pick to the same sample is a no-op and returns no edit.
        if (originalSample == newSample) {
            return null;
        }
        SQPick original = null;
        // The first pick on the original sample is the one moved.
        for (SQPick pick : getSQPicks()) {
            if (pick.getSample() == originalSample) {
                original = pick;
                break;
            }
        }
        if (original == null) {
            throw new InvalidFieldException("No pick found at " + originalSample);
        }
        
        SQPick.Builder pickBuilder = SQPick.Builder.copyOf(original, newSample);
        
        return updateSQPick(original, well, pickBuilder);
    }
    
    public BiocomEdit addBiocom(Biocom.Builder builder, int wellID)
    throws InvalidFieldException, SQLException, SBException {
        if (!sbdb.getWell(wellID).canWrite(sbdb, null)){
            throw new SBException(sbdb.getWell(wellID).getDeniedReason(sbdb, "add comment","well",true));
        }

        // Only one comment is allowed per top sample, discipline and analyst.
        for (Biocom bc : comments) {
            if (bc.getTopID() == builder.getTopSample().getSampID() && bc.getDiscID() == builder.getDiscID()
                    && bc.getAnalyst() == builder.getAnalyst()) {
                throw new InvalidFieldException("A comment of this discipline/depth/analyst already exists");
            }
        }
        
        BiocomEdit edit = new BiocomEdit(wellID,null , builder);
        edit.doEdit();
        return edit;
    }

    /**
     * The comments list is kept sorted: each new one goes before the first existing comment that
     * compares greater, so equal ones keep their insertion order.
     */
    final void insertBiocom(Biocom biocom) {
        Iterator<Biocom> en = comments.iterator();
        int i = 0;
        while (en.hasNext()) {
            Biocom current = en.next();

            if (current.compareTo(biocom) > 0) {
                comments.add(i, biocom);
                return;
            }
            i++;
        }
        comments.add(biocom);

    }

    

}
