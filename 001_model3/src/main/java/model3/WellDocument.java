/*
 * Holds one well document row together with its audit record, display names filled in by the
 * loader, the stored content length and the path of a temp copy of the content. The document id is
 * set only through the constructor, and the temp copy is fetched once through the service and then
 * reused.
 */
package model3;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class WellDocument extends com.valdetix.model3.wellinterp.WellDocument {
	private Audit audit;
	private String primaryWellName = "";	
	private String interpDescr = "";
	private String creatorName = "";	
	private long docLength;
	private String tempFileName = null;

	public WellDocument(final int docID, final int primaryWellID, final Integer interpID, final String descr,
			final String path, final Audit audit) {
		super(docID, primaryWellID, interpID, descr, path);
		this.audit = audit;
	}

	@Override
	protected void setDocID(final int docID) {
		// Always throws, so the id passed to the constructor stays fixed for the life of the
		// object.
		throw new IllegalStateException("Don't set this!");
	}

	public Date getCreated() {
		// Builds a new Date from the audit time in milliseconds, so callers get their own object.
		return new Date(audit.getCreated().getTime());
	}

	public int getCreator() {
		return audit.getCreator();
	}	
	
	public void setPrimaryWellName(final String primaryWellName) {
		this.primaryWellName = primaryWellName;
	}

	public String getPrimaryWellName() {
		return primaryWellName;
	}
	
	public void setInterpDescr(final String interpDescr) {
		this.interpDescr = interpDescr;
	}

	public String getInterpDescr() {
		return interpDescr;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(final String creatorName) {
		this.creatorName = creatorName;
	}

	public void setTempFileName(final String tempFileName) {
		this.tempFileName = tempFileName;
	}
	
	public long getDocLength() {
		return docLength;
	}

	public void setDocLength(final long docLength) {
		this.docLength = docLength;
	}

	public File getTempPDF(final WellDocumentService sbdocs) throws SQLException, IOException {
		// A remembered path is returned as a File without asking the database again; it may have
		// been preset with setTempFileName.
		if (tempFileName != null) {
			return new File(tempFileName);
		}

		// The first call writes the content to a temp file and remembers its path for later calls.
		final File tempFile = sbdocs.getDocumentContent(getDocID());
		tempFileName = tempFile.toString();
		return tempFile;
	}


}
