/*
 * Keeps an in-memory cache of web service descriptions from the WS_SERVERS table, grouped by
 * service type, and keeps it in step with the table as entries are added, updated and deleted. The
 * constructor fills the cache with one query. After that, reads are answered from the cache. Add,
 * update and delete commit to the database first and change the cache only after that succeeds.
 * Login credentials are kept outside the database, in one preferences node per service keyed by
 * the service name, so renaming or deleting a service also moves or removes its stored
 * credentials.
 */
package com.valdetix.model3.external;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import model3.ConnectionProvider;
import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

public class WebServices implements WebServiceDescriptionService {

    /**
     * Source of the JDBC connection, qualified table names, new IDs and commits.
     */
    private final ConnectionProvider conn;

    /**
     * A type with no services may have no entry at all, or may hold an empty list after its last
     * entry is removed, so readers must handle both cases.
     */
    private final Map<WebServiceType, List<WebServiceDescription>> services = new HashMap<>();

    public WebServices(ConnectionProvider conn) throws SQLException {
        this.conn = conn;
        loadAllServices();
    }

    /**
     * The type column text must match a WebServiceType constant name exactly, as written by name()
     * on insert, or valueOf fails and construction fails with it.
     */
    private void loadAllServices() throws SQLException {
        try (Statement stmt = conn.getDatabase().createStatement()) {
            String sql = "SELECT id, type, name, URL, credentials, proxy FROM " + conn.DBTableName("WS_SERVERS");
            ResultSet rs = stmt.executeQuery(conn.modQuery(sql));

            while (rs.next()) {
                String type = rs.getString("type");
                WebServiceType wsType = WebServiceType.valueOf(type);

                WebServiceDescription serviceDescription = new WebServiceDescription(
                    rs.getInt("id"),
                    wsType,
                    rs.getString("name"),
                    rs.getString("URL"),
                    rs.getBoolean("credentials"),
                    rs.getBoolean("proxy"));

                if (services.get(wsType) == null) {
                    services.put(wsType, new LinkedList<>());
                }
                services.get(wsType).add(serviceDescription);
            }
        }
    }

    /**
     * Returns a fresh copy, so callers can iterate or modify it without touching the cache; a type
     * with no entry yields an empty list rather than null.
     */
    public List<WebServiceDescription> getServiceDescriptions(WebServiceType type) {
        List<WebServiceDescription> servicesForType = services.get(type);
        if (servicesForType == null) {
            return Collections.EMPTY_LIST;
        }
        return new ArrayList<>(servicesForType);
    }

    @Override
    public Optional<WebServiceDescription> getServiceDescription(int serverID) {
        for (Collection<WebServiceDescription> list : services.values()) {
            for (WebServiceDescription d: list) {
                if (d.ID() == serverID) {
                    return Optional.of(d);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Rejects blank names and names equal, ignoring case, to another service of the same type; the
     * same name is allowed under a different type. Any ID in wsDetails is ignored in favour of a
     * newly allocated one, and the proxy flag is stored as false.
     */
    public WebServiceDescription addServiceDescription(WebServiceDescription wsDetails) {

        if (StringUtils.isBlank(wsDetails.name())) {
            throw new IllegalArgumentException("Web service name is blank");
        }

        // Check for duplicate names
        for (WebServiceDescription ws: getServiceDescriptions(wsDetails.type())) {
            if (ws.name().equalsIgnoreCase(wsDetails.name())) {
                throw new IllegalArgumentException("A web service of this name already exists");
            }
        }

        String sql = "INSERT INTO " + conn.DBTableName("WS_SERVERS") + " (id, type, name, URL, credentials, proxy) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {

            int id = conn.nextControl("WS_SERVERS", "ID");
            int col = 1;

            stmt.setInt(col++, id);
            stmt.setString(col++, wsDetails.type().name());
            stmt.setString(col++, wsDetails.name());
            stmt.setString(col++, wsDetails.URL());
            stmt.setBoolean(col++, wsDetails.requiresCredentials());
            stmt.setBoolean(col++, false);

            stmt.executeUpdate();
            conn.commit();

            // The cache is changed only after the commit, so a failed insert leaves it as it was.
            WebServiceDescription webServiceDescription = new WebServiceDescription(id,
                wsDetails.type(), wsDetails.name(), wsDetails.URL(), wsDetails.requiresCredentials(), false);

            if (services.get(wsDetails.type()) == null) {
                services.put(wsDetails.type(), new LinkedList<>());
            }

            services.get(wsDetails.type()).add(webServiceDescription);

            return webServiceDescription;

        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error storing new web service details", ex, conn);
        }
    }

    /**
     * Keeps the same ID and type but replaces name, URL and credential flag. The duplicate check
     * skips the entry being updated, so keeping its own name or changing only its case passes.
     */
    public WebServiceDescription updateServiceDescription(int id, WebServiceDescription newDetails) {

        if (StringUtils.isBlank(newDetails.name())) {
            throw new IllegalArgumentException("Web service name is blank");
        }

        // Check for duplicate names
        for (WebServiceDescription ws: getServiceDescriptions(newDetails.type())) {
            if (ws.ID() != id && ws.name().equalsIgnoreCase(newDetails.name())) {
                throw new IllegalArgumentException("Another web service of this name already exists");
            }
        }

        // This lookup runs after the duplicate check, so an unknown ID whose name clashes reports
        // the clash rather than the missing ID.
        WebServiceDescription original = getServiceDescription(id)
            .orElseThrow(() -> new IllegalArgumentException("No existing service with ID " + id + " to update"));

        if (original.type() != newDetails.type()) {
            throw new IllegalArgumentException("Cannot change web service type");
        }

        String sql = "UPDATE " + conn.DBTableName("WS_SERVERS") +
                " SET type=?, name=?, URL=?, credentials=?, proxy=? WHERE id=" + id;

        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {

            int col = 1;
            stmt.setString(col++, newDetails.type().name());
            stmt.setString(col++, newDetails.name());
            stmt.setString(col++, newDetails.URL());
            stmt.setBoolean(col++, newDetails.requiresCredentials());
            stmt.setBoolean(col++, false);

            stmt.executeUpdate();
            conn.commit();

        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error updating external service", ex, conn);
        }

        // The cache entry is replaced by removing the old description and adding the new one; the
        // type's list exists because the type cannot change and the original was in it.
        removeServiceDescription(id);

        WebServiceDescription ws = newDetails.withID(id);
        services.get(ws.type()).add(ws);

        // Credentials are read before the old node is removed because nodes are keyed by name. For
        // example, renaming Alpha to Beta copies the username and password from node alpha to beta
        // and deletes alpha. If the new details do not require credentials, or the original stored
        // none, nothing is carried over.
        SimpleLoginCredentials originalCredentials = getCredentials(original);
        putCredentials(original, null);

        if (newDetails.requiresCredentials()) {
            putCredentials(newDetails, originalCredentials);
        }

        return ws;
    }

    /**
     * Throws IllegalStateException before touching the database when no cached entry has this ID.
     */
    public void deleteServiceDescription(int serverID) {

        WebServiceDescription toDelete = services.values().stream()
            .flatMap(Collection::stream)
            .filter(d -> d.ID() == serverID)
            .findFirst()
            .orElseThrow(IllegalStateException::new);

        String sql = "DELETE FROM " + conn.DBTableName("WS_SERVERS") + " WHERE id=" + serverID;

        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {

            stmt.executeUpdate();
            conn.commit();

        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error deleting web service details", ex, conn);
        }

        removeServiceDescription(serverID);
        putCredentials(toDelete, null);
    }

    /**
     * Removes at most one matching entry and stops; an emptied list stays in the map.
     */
    private void removeServiceDescription(int id) {
        for (Collection<WebServiceDescription> list : services.values()) {
            WebServiceDescription webServiceDescription = list.stream()
                .filter(d -> d.ID() == id)
                .findFirst()
                .orElse(null);

            if (webServiceDescription != null) {
                list.remove(webServiceDescription);
                return;
            }
        }
    }

    /**
     * Returns null when the service does not need credentials or no username is stored; a missing
     * password reads as an empty string. Preferences.node creates the node if it is absent.
     */
    public static SimpleLoginCredentials getCredentials(WebServiceDescription serviceDescription) {

        if (serviceDescription.requiresCredentials()) {
            Preferences nodeForService = getPreferenceNode(serviceDescription);
            String username = nodeForService.get("username", null);
            String password = nodeForService.get("password", "");

            if (username != null) {
                return new SimpleLoginCredentials(username, password);
            }

        }
        return null;
    }

    /**
     * A null credentials object or an empty username deletes the whole node; a failed delete is
     * only logged, so callers never see it.
     */
    public static void putCredentials(WebServiceDescription serviceDescription, SimpleLoginCredentials credentials) {

        Preferences nodeForService = getPreferenceNode(serviceDescription);

        if (credentials == null || credentials.username().isEmpty()) {
            try {
                nodeForService.removeNode();
            } catch (BackingStoreException e) {
                Logger.getLogger(WebServices.class.getName())
                    .log(Level.WARNING, "Error deleting preference node for webservice", e);
            }

        } else {
            nodeForService.put("username", credentials.username());
            nodeForService.put("password", credentials.password());
        }
    }

    /**
     * The name is lower-cased and trimmed, so names differing only by case or surrounding
     * whitespace share one node under webservices.
     */
    private static Preferences getPreferenceNode(WebServiceDescription serviceDescription) {
        Preferences webServerPrefs = RegistryPreferencesHelper.getPreferences().node("webservices");
        return webServerPrefs.node(serviceDescription.name().toLowerCase().trim());
    }
}
