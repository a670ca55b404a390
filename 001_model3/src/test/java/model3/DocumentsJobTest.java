/*
 * Stores well documents as blobs through WellDocumentService and checks listing, reading back,
 * cross-well references and deletion. One document is tied to well A and interpretation v1, and
 * another to well B with no interpretation. References set through storeReferences decide which
 * other wells list a document. Commits mark where the stored rows are made durable.
 */
package model3;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Well documents stored as blobs, with references to other wells. */
class DocumentsJobTest {

    @TempDir
    Path dir;

    @Test
    void storeListReadReferenceAndDelete() throws Exception {
        SBdb db = TestDb.newLoggedIn(dir);
        Well a = SamplesJobTest.well(db, "W-A");
        Well b = SamplesJobTest.well(db, "W-B");
        InterpHdr v1 = db.addInterp("v1", null);
        Path pdf = dir.resolve("report.pdf");
        // The file is seven bytes long, which is the document length asserted below.
        Files.write(pdf, new byte[] {'%', 'P', 'D', 'F', 1, 2, 3});
        Path txt = dir.resolve("notes.text");
        Files.writeString(txt, "hello");

        WellDocumentService docs = new WellDocumentService(db);
        try (FileInputStream in = new FileInputStream(pdf.toFile())) {
            docs.storeDocument(a.getWellID(), v1.getInterpID(), "Zeta report", pdf.toString(), in);
        }
        try (FileInputStream in = new FileInputStream(txt.toFile())) {
            // A null interpretation ID is allowed; the listing for B then returns a null interpID.
            docs.storeDocument(b.getWellID(), null, "Alpha notes", txt.toString(), in);
        }
        db.commit();

        List<WellDocument> ofA = docs.getDocumentList(a.getWellID());
        assertEquals(1, ofA.size());
        WellDocument rep = ofA.get(0);
        assertEquals(7, rep.getDocLength());
        assertEquals("v1", rep.getInterpDescr());
        assertEquals("W-A", rep.getPrimaryWellName());
        int notesID = docs.getDocumentList(b.getWellID()).get(0).getDocID();
        assertNull(docs.getDocumentList(b.getWellID()).get(0).getInterpID());

        // a document referenced from well A is listed after A's own documents
        docs.storeReferences(notesID, Set.of(a.getWellID()));
        assertEquals(Set.of(a.getWellID()), docs.getReferencedWellIDs(notesID));
        // A's own document comes first, then the document referenced from A, even though "Alpha"
        // sorts before "Zeta".
        assertEquals(List.of("Zeta report", "Alpha notes"),
                docs.getDocumentList(a.getWellID()).stream().map(WellDocument::getDescr).toList());

        File pdfCopy = docs.getDocumentContent(rep.getDocID());
        // The temporary copy keeps the extension of the stored file name, .pdf or .text.
        assertTrue(pdfCopy.getName().endsWith(".pdf"));
        assertArrayEquals(Files.readAllBytes(pdf), Files.readAllBytes(pdfCopy.toPath()));
        File txtCopy = docs.getDocumentContent(notesID);
        assertTrue(txtCopy.getName().endsWith(".text"));
        assertEquals("hello", Files.readString(txtCopy.toPath()));
        // An ID with no stored document gives null rather than an exception.
        assertNull(docs.getDocumentContent(999));

        // Passing an empty set removes all of the document's references.
        docs.storeReferences(notesID, Set.of());
        assertTrue(docs.getReferencedWellIDs(notesID).isEmpty());
        docs.storeReferences(notesID, Set.of(a.getWellID()));
        // The reference is stored again just before deletion, so the empty result below shows that
        // deleteDocument also removes references.
        docs.deleteDocument(notesID);
        db.commit();
        assertTrue(docs.getReferencedWellIDs(notesID).isEmpty());
        assertTrue(docs.getDocumentList(b.getWellID()).isEmpty());
        assertEquals(1, docs.getDocumentList(a.getWellID()).size());
        db.close();
    }
}
