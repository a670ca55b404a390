/*
 * Reads and writes well documents in the WELL_DOCS table and their links to extra wells in the
 * DOC_REFS table, using the SBdb connection. Table names go through DBTableName, and plain
 * statements go through modQuery before they run. Listing finds every document whose primary well
 * is the given well or that refers to it, and sorts them. Content is copied into a temp file.
 * Deleting removes the links before the document row.
 */
package model3;

import com.valdetix.model3.db.DBType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WellDocumentService {
	private final SBdb sbdb;

	public WellDocumentService(final SBdb sbdb) {
		this.sbdb = sbdb;
	}

	public List<WellDocument> getDocumentList(final int wellID) throws SQLException {
		final List<WellDocument> docs = new ArrayList<>();
		try (final Statement stmt = sbdb.getDatabase().createStatement()) {
			// Matches documents owned by the well or listed for it in DOC_REFS. The INNER JOIN
			// supplies the primary well name. The LEFT JOIN keeps documents with no interp, whose
			// interp_descrip is then null. The doc column is read only to measure its size.
			String sql = "SELECT wd.doc_id, wd.well_id, wd.interp_id, wd.descrip, wd.doc_path, wd.doc, "
					+ Audit.sqlFieldString("wd") //  audit.getCreated() and getCreator()
					+ ", i.descrip as interp_descrip, w.well_name as well_name FROM "
					+ sbdb.DBTableName("WELL_DOCS") + " wd INNER JOIN " 
					+ sbdb.DBTableName("wells") + " w ON wd.well_id = w.well_id " 
					+ "LEFT JOIN " + sbdb.DBTableName("interp") + " i ON wd.interp_id = i.interp_id "
					+ "WHERE wd.well_id=" + wellID
					+ " OR wd.doc_id IN(SELECT doc_id from " + sbdb.DBTableName("DOC_REFS")
					+ " WHERE well_id=" + wellID + ")";
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				final int docID = rs.getInt("doc_id"); 				
				final int primaryWellID = rs.getInt("well_id");
				// getInt returns 0 for SQL NULL, so wasNull tells a missing interp apart from an
				// interp id of 0.
				Integer interpID = rs.getInt("interp_id");
				if (rs.wasNull()) {
					interpID = null;
				}				
				final String descr = rs.getString("descrip");
				final String path = rs.getString("doc_path");
				final Audit audit = new Audit(rs, "wd"); // audit.getCreated() and getCreator()
				final WellDocument doc = new WellDocument(docID, primaryWellID, interpID, descr, path, audit);
				doc.setPrimaryWellName(rs.getString("well_name"));
				doc.setInterpDescr(rs.getString("interp_descrip"));
				// PostgreSQL content is read as bytes and other databases as a Blob; both give the
				// content size.
				if (sbdb.getDBType() == DBType.POSTGRESQL) {
					final byte[] docData = rs.getBytes("doc");
					doc.setDocLength(docData.length);
				} else {
					final Blob docData = rs.getBlob("doc");
					doc.setDocLength(docData.length());
				}
				docs.add(doc);
			}
		}
		// Documents whose primary well is the requested one come first. Ties fall through to
		// primary well name, then to description, compared in lower case. For example, with wellID
		// 7, a document owned by well 7 sorts before one owned by well 9 that only refers to 7.
		final Comparator<WellDocument> isPrimaryWell = (o1, o2) -> {
			if ((o1.getPrimaryWellID() == wellID) && (o2.getPrimaryWellID() == wellID)) {
				return 0;
			} else if (o1.getPrimaryWellID() == wellID) {
				return -1;
			} else if (o2.getPrimaryWellID() == wellID) {
				return 1;
			} else {
				return 0;
			}
		};
		docs.sort(isPrimaryWell.thenComparing(COMPARE_WELL_NAME).thenComparing(COMPARE_DOC_NAME));
		return docs;
	}

	private static final Comparator<WellDocument> COMPARE_WELL_NAME = Comparator
			.comparing(doc -> doc.getPrimaryWellName().toLowerCase(Locale.UK));
	private static final Comparator<WellDocument> COMPARE_DOC_NAME = Comparator
			.comparing(doc -> doc.getDescr().toLowerCase(Locale.UK));

	public File getDocumentContent(final int docID) throws SQLException, IOException {
		try (final Statement stmt = sbdb.getDatabase().createStatement()) {
			final String sql = "SELECT doc, doc_path FROM " + sbdb.DBTableName("WELL_DOCS") + " WHERE doc_id = " + docID;
			final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			// Returns null when no row has this id.
			if (!rs.next()) {
				return null;
			} 
			
			// The suffix stays .pdf unless doc_path is longer than 4 characters, contains a dot
			// and has fewer than 5 characters after its last dot. For example, "log.docx" gives
			// ".docx", while "notes.backup" keeps ".pdf".
			String fileType = ".pdf";
			final String docPath = rs.getString("doc_path");
			if (!StringUtils.isEmpty(docPath) && docPath.length() > 4 && docPath.contains(".")) {
				final String extension = docPath.substring(docPath.lastIndexOf(".")+1);
				if(extension.length() <5)
					fileType = "." + extension;
			}
			
			final InputStream inputStream = rs.getBinaryStream("doc");
			// createTempFile has already made an empty file, so the copy needs REPLACE_EXISTING.
			// deleteOnExit removes the file when the JVM exits.
			final Path tempFilename = Files.createTempFile(null, fileType);
			final File tempFile = new File(tempFilename.toString());
			Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			tempFile.deleteOnExit();
			return tempFile;
		}
	}

	public void deleteDocument(final int docID) throws SQLException {
		try (final Statement stmt = sbdb.getDatabase().createStatement()) {
			// Links are removed first so that no DOC_REFS row is left pointing at a deleted
			// document.
			String sql = "DELETE FROM " + sbdb.DBTableName("DOC_REFS") + " WHERE doc_id = " + docID;
			stmt.executeUpdate(sbdb.modQuery(sql));		
			sql = "DELETE FROM " + sbdb.DBTableName("WELL_DOCS") + " WHERE doc_id = " + docID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}

	public void storeDocument(final int wellId, final Integer interpId, 
			final String docDescrip, final String docPath, final FileInputStream pdfFile) throws SQLException {
		// The new id comes from the control counter for well_docs.doc_id. A null interpId is
		// stored as SQL NULL, created is the current date, and creator is the current user.
		final int docId = sbdb.nextControl("well_docs", "doc_id");

		final String sql = "INSERT INTO " + sbdb.DBTableName("WELL_DOCS")
				+ " (doc_id, well_id, interp_id, descrip, doc_path, doc, created, creator) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

		try (final PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sql)) {
			pstmt.setInt(1, docId);				
			pstmt.setInt(2, wellId);
			if (interpId != null) {
				pstmt.setInt(3, interpId);
			} else {
				pstmt.setNull(3, Types.NULL);
			}
			pstmt.setString(4, docDescrip);
			pstmt.setString(5, docPath);
			pstmt.setBinaryStream(6, pdfFile);
			pstmt.setDate(7, new Date(System.currentTimeMillis()));
			pstmt.setInt(8, sbdb.getUserID());
			pstmt.execute();
		}
	}

	public void storeReferences(final int docID, final Set<Integer> wellIDs) throws SQLException {
		// Replaces the whole link set: every existing link is deleted first, so an empty set
		// leaves the document with no links.
		String sql = "DELETE FROM " + sbdb.DBTableName("DOC_REFS") + " WHERE DOC_ID=" + docID;
		try (final PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sql)) {
			pstmt.execute();
		}
		if (wellIDs.isEmpty()) {
			return;
		}

		sql = "INSERT INTO " + sbdb.DBTableName("DOC_REFS") + " (doc_id, well_id) VALUES (?, ?)";
		try (final PreparedStatement pstmt = sbdb.getDatabase().prepareStatement(sql)) {
			// The document id stays bound while each well id is bound in turn, giving one insert
			// per well.
			pstmt.setInt(1, docID);
			for (final int wellID : wellIDs) {
				pstmt.setInt(2, wellID);
				pstmt.execute();
			}
		}
	}

	/**
	 * Returns only wells linked through DOC_REFS, not the primary well; the set is empty when
	 * there are none.
	 */
	public Set<Integer> getReferencedWellIDs(final int docID) throws SQLException {
		final Set<Integer> refs = new HashSet<>();
		try (final Statement stmt = sbdb.getDatabase().createStatement()) {
			final String sql = "SELECT WELL_ID FROM " + sbdb.DBTableName("DOC_REFS") + " WHERE DOC_ID=" + docID;
			final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				refs.add(rs.getInt("WELL_ID"));
			}
			return refs;
		}
	}
}
