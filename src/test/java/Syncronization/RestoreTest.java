/*
 * Tests the three restore actions. setUp syncs two mails, with B2 a reply to A1 filed in Sent and
 * a nested folder, and two contacts. Each test therefore starts with Google in step with Notes,
 * removes something on one side and then calls a restore.
 */
package Syncronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import notes.NotesDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestoreTest {
	private Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)", "X-Notes-Read: no");
		f.mail("B2", "<b@x>", "References: <a@x>", "X-Notes-Folders: ($Sent); Projects\\2026");
		f.contacts("U1;Ann Lee;ann@example.com;", "U2;Bob Roe;bob@example.com;");
		f.sync();
	}

	@After
	public void tearDown() {
		f.google.stop();
	}

	/**
	 * Starts the action through restore instead of run, as from the tray, and returns what restore
	 * reports. Clearing the recorded calls first keeps the counts to this restore alone.
	 */
	private int restore(Synchronizer.Action action) throws Exception {
		f.calls.clear();
		Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.TrayItem, null);
		synchronizer.setListener(f.listener());
		return synchronizer.restore(action);
	}

	@Test
	public void restoreGoogleSendsEveryDocumentAgainWithoutDuplicates() throws Exception {
		// The first key of the server's insertion-ordered map, so the message sent first; deleting
		// it leaves one of the two in Gmail.
		String lost = f.google.getMessages().keySet().iterator().next();
		f.account().getService().users().messages().delete("me", lost).execute();
		assertEquals(2, restore(Synchronizer.Action.RestoreEmailToGoogle));
		assertEquals(2, f.count("incrementGoogleAdded"));
		ArrayList<String> unids = new ArrayList<String>();
		for (Message m : f.google.getMessages().values()) {
			unids.add(SyncHelper.getHeader(m.getPayload().getHeaders(), "X-Lotus-UniversalID", String.class));
		}
		Collections.sort(unids);
		// Exactly two messages, with unids A1 and B2, show that the copy still in Gmail was not
		// duplicated although both documents were sent.
		assertEquals("[A1, B2]", unids.toString());
	}

	@Test
	public void restoreNotesWritesBackADeletedDocumentFromTrash() throws Exception {
		File b2 = new File(f.notes, "B2.eml");
		b2.delete();
		// Syncing after the file is gone moves B2 to Trash, counted once as deleted; restore then
		// rebuilds B2.eml from that Gmail copy.
		f.sync();
		assertEquals(1, f.count("incrementMessagesDeleted"));
		assertEquals(1, restore(Synchronizer.Action.RestoreEmailToLotus));
		assertEquals(1, f.count("incrementIbmNotesAdded"));
		NotesDatabase.Document doc = new NotesDatabase(f.notes.getPath()).getDocuments().get(1);
		assertEquals("B2", doc.getUniversalID());
		assertEquals("[($Sent), Projects\\2026]", java.util.Arrays.toString(doc.getFolders()));
		// B2 had no X-Notes-Read header and is expected back as read, with both its folders.
		assertTrue(doc.isRead());
		String restored = new String(Files.readAllBytes(b2.toPath()));
		assertTrue(restored.contains("References: <a@x>\r\n") && restored.endsWith("\r\n\r\nBody of B2\r\n"));
		// nothing more to restore
		assertEquals(0, restore(Synchronizer.Action.RestoreEmailToLotus));
	}

	@Test
	public void restoreContactsCreatesAgainTheOnesMissingInGoogle() throws Exception {
		String lost = f.google.getPeople().keySet().iterator().next();
		// Only the deleted contact is created again; the next sync finds both matching Notes and
		// changes neither.
		f.account().getPeopleService().people().deleteContact(lost).execute();
		assertEquals(1, restore(Synchronizer.Action.RestoreContacts));
		assertEquals(2, f.google.getPeople().size());
		f.sync();
		assertEquals(2, f.count("incrementContactsUnchanged"));
	}
}
