/*
 * Reads and writes per-user settings in a Java Preferences node under "jsbugs" and a model-version
 * key. It offers typed getters and setters for GUI resizing, help path, silent logins, look and
 * feel and proxy details. Every accessor goes through getPreferences, which on its first call in
 * the process seeds an empty user node from the matching system node. Proxy settings span four
 * keys that are written, cleared and read together. The password goes through SB.crypt in both
 * directions, using one shared key constant.
 */
package com.valdetix.util.preferences;

import com.valdetix.model3.db.ModelVersion;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import model3.SBdb;

import org.apache.commons.lang3.StringUtils;

import util.SB;

public class RegistryPreferencesHelper {

    public static final String PREFKEY_GUIRESIZE = "resizegui";
    public static final String PREFKEY_HELPPATH = "help_path";
    public static final String PREFKEY_SILENT = "silent";
    public static final String PREFKEY_SILENTSBLOGIN = "silentsblogin";
    public static final String PREFKEY_LOOKANDFEEL = "lookandfeel";

    private static final String PREFKEY_PROXYHOST = "proxyhost";
    private static final String PREFKEY_PROXYPORT = "proxyport";
    private static final String PREFKEY_PROXYLOGIN = "proxylogin";
    private static final String PREFKEY_PROXYPWD = "proxypwd";
    /**
     * The same constant is passed when storing and when reading. If it changes, values stored
     * under the old constant are later passed to SB.crypt with a different key.
     */
    private static final String CRYPTKEY_PROXY = "pRXYcRYPT";

    /**
     * Process-wide, not per version. The first getPreferences call clears it whatever version it
     * asks for, so only that version's user node is ever seeded from system preferences.
     */
    private static boolean initialiseFromSystem = true;

    public static Preferences getPreferences() {
        return getPreferences(SBdb.MODEL_VERSION);
    }

    public static Preferences getPreferences(ModelVersion version) {
        // Each call fetches the node again by path. The Preferences API resolves the same path to
        // the same logical node, so a value put through one call is seen by the next.
        Preferences prefs = Preferences.userRoot().node("jsbugs").node(version.getRegistryNodeKey());
        if (initialiseFromSystem) {
            // First we copy the system preferences to the user defaults - This is only done if no children are found
            initialiseFromSystem = false;
            try {
                // Only child nodes are checked, not keys. A user node that holds plain keys but no
                // sub-nodes is still seeded, and system values then overwrite user keys of the
                // same name.
                if (prefs.childrenNames().length == 0) {
                    Preferences systemPrefs = Preferences.systemRoot().node("jsbugs").node(version.getRegistryNodeKey());
                    copyChildren(systemPrefs, prefs);
                }
            } catch (BackingStoreException ex) {
                Logger.getLogger(RegistryPreferencesHelper.class.getName()).log(Level.WARNING, "Error getting preferences: {0} ", ex);
            }
        }
        return prefs;
    }

    /**
     * Copies depth-first: sub-nodes come before this node's own keys. Each value is read as a
     * string and written back with put, so boolean values keep the text form that getBoolean
     * parses.
     */
    private static void copyChildren(Preferences systemNode, Preferences userNode) throws BackingStoreException {
        for (String child : systemNode.childrenNames()) {
            copyChildren(systemNode.node(child), userNode.node(child));
        }
        for (String key : systemNode.keys()) {
            userNode.put(key, systemNode.get(key, null));
        }

    }

    public static boolean getGuiResizePreference(boolean def) {
        return getPreferences().getBoolean(PREFKEY_GUIRESIZE, def);
    }

    public static void putGuiResizePreferece(boolean resizegui) {
        getPreferences().putBoolean(PREFKEY_GUIRESIZE, resizegui);
    }

    public static String getHelpPathPreference() {
        return getPreferences().get(PREFKEY_HELPPATH, "");
    }

    public static void putHelpPathPreference(String helpPath) {
        getPreferences().put(PREFKEY_HELPPATH, helpPath);
    }

    public static void putSilent(boolean silent) {
        getPreferences().putBoolean(PREFKEY_SILENT, silent);
    }

    /**
     * Reads the key that putSilent writes. The SB login flag is kept apart under
     * PREFKEY_SILENTSBLOGIN.
     */
    public static boolean getSilentLogin() {
        return getPreferences().getBoolean(PREFKEY_SILENT, false);
    }

    public static void putSilentSBLogin(boolean silent) {
        getPreferences().putBoolean(PREFKEY_SILENTSBLOGIN, silent);
    }

    public static boolean getSilentSBLogin() {
        return getPreferences().getBoolean(PREFKEY_SILENTSBLOGIN, false);
    }

    public static void putLookAndFeel(String name) {
        getPreferences().put(PREFKEY_LOOKANDFEEL, name);
    }

    public static String getLookAndFeel(String defaultLAF) {
        return getPreferences().get(PREFKEY_LOOKANDFEEL, defaultLAF);
    }

    /**
     * A null argument removes all four proxy keys. A blank user removes only the login and
     * password and keeps host and port.
     */
    public static void putProxySettings(ProxySettings settings) {
        Preferences pref = RegistryPreferencesHelper.getPreferences();
        if (settings != null) {
            pref.put(PREFKEY_PROXYHOST, settings.getProxyHost());
            pref.put(PREFKEY_PROXYPORT, settings.getProxyPort());
            if (!StringUtils.isBlank(settings.getProxyUser())) {
                pref.put(PREFKEY_PROXYLOGIN, settings.getProxyUser());
                // The password is stored as the result of SB.crypt with true. getProxySettings
                // passes false with the same constant.
                pref.put(PREFKEY_PROXYPWD, SB.crypt(true, CRYPTKEY_PROXY, settings.getProxyPassword()));
            } else {
                pref.remove(PREFKEY_PROXYLOGIN);
                pref.remove(PREFKEY_PROXYPWD);
            }
        } else {
            pref.remove(PREFKEY_PROXYHOST);
            pref.remove(PREFKEY_PROXYPORT);
            pref.remove(PREFKEY_PROXYLOGIN);
            pref.remove(PREFKEY_PROXYPWD);
        }
    }

    public static ProxySettings getProxySettings() {
        Preferences pref = RegistryPreferencesHelper.getPreferences();
        final String host = pref.get(PREFKEY_PROXYHOST, null);
        final String port = pref.get(PREFKEY_PROXYPORT, null);
        ProxySettings settings = null;
        // Returns null unless both host and port are non-blank, so a saved host with no port reads
        // back as no proxy.
        if (!StringUtils.isBlank(host) && !StringUtils.isBlank(port)) {
            settings = new ProxySettings();
            settings.setProxyHost(host);
            settings.setProxyPort(port);
            // The user may come back null when only host and port were stored.
            settings.setProxyUser(pref.get(PREFKEY_PROXYLOGIN, null));
            // stripToNull maps an empty or all-whitespace result to null.
            settings.setProxyPassword(StringUtils.stripToNull(SB.crypt(false, CRYPTKEY_PROXY, pref.get(PREFKEY_PROXYPWD, null))));

        }
        return settings;
    }
}
