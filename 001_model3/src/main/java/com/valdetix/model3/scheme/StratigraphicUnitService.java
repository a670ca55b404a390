/*
 * Declares lookups of stratigraphic units and schemes, of events, and of the projects, well lists
 * and wells the units are used in. Unit lookups return an Optional or a list, while the event,
 * scheme and project calls may throw SQLException or SBException.
 */
package com.valdetix.model3.scheme;

import com.valdetix.model3.event.DictionaryEvent;
import com.valdetix.model3.project.WellListRepository;
import com.valdetix.model3.well.WellRepository;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import model3.IGDScheme;
import model3.SBEvent;
import model3.Well;
import model3.exception.SuppressedSQLException;
import model3.project.Project;
import model3.project.WellList;

import util.SBException;

/**
 * Stratigraphic units, schemes and events of a model.
 */
public interface StratigraphicUnitService {

    /**
     * Returns an Optional rather than null, so a caller must handle the empty case for a unit that
     * is not found.
     */
    Optional<StratigraphicUnit> findUnit(int schID, int unitID);

    List<StratigraphicUnit> getUnits(int schID);

    IGDScheme getIGDScheme(int schID, int igdType) throws SQLException, SBException;

    // events

    boolean hasEvents();

    SBEvent getSBEvent(int ev_id) throws SQLException;

    SBEvent getSBEvent(String evName) throws SQLException;

    SBEvent getSBEvent(DictionaryEvent parameters) throws SQLException;

    SBEvent getSBEvent(DictionaryEvent parameters, boolean asymmetricTypes) throws SQLException;

    List<SBEvent> getSBEvents(int spec_id, int synsch_id) throws SQLException, SBException;

    List<SBEvent> getSBEvents(boolean loadAll) throws SQLException;

    // the wells, well lists and projects the units are used in

    String getSchema();

    Project getProject(int projID) throws SQLException;

    Project getProject(String projectName) throws SQLException;

    /**
     * Unlike the other project lookups, this one declares SuppressedSQLException.
     */
    List<Project> getProjects() throws SuppressedSQLException;

    /**
     * Writes to the writer it is given, ending each line with eol, and can fail with an I/O, SQL
     * or SB exception.
     */
    void writeWellLocations(List<Well> wells, String title, BufferedWriter out, String eol)
            throws IOException, SQLException, SBException;

    /**
     * Typed with model3.Well, and the well list service with model3.project.WellList; both are
     * distinct from the com.valdetix.model3.project classes of the same name.
     */
    WellRepository<Well> getWellService();

    WellListRepository<WellList> getWellListService();
}
