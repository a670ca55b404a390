/*
 * Read-only view of a parsed workspace, plus per-species display strings looked up by species ID
 * when recorded.
 */
package com.valdetix.model3.ws.reader;

import com.valdetix.model3.ws.Workspace;

import java.util.Optional;

public interface ParsedWorkspace {

    Workspace getWorkspace();

    Optional<ParsedTaxonInfo> getParsedTaxonInfo(int specID);

    record ParsedTaxonInfo(int specID, String donorString, String noAuthorDonorString) {}
}
