/*
 * Tests mail synchronization and the ways a sync run ends. Each test writes Notes mail files, runs
 * the synchronizer against the local Google server, and reads the result from the server's
 * messages and labels and from the calls the recording listener saw. A message is found by the
 * X-Lotus-UniversalID header its upload carries. Some tests change Google between or during runs
 * through the server's delete method and its beforeUpload hook.
 */
package Syncronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Settings.Settings;
import Syncronization.changes.FolderChange;
import Xml.Index.EmailsIndex;

import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SynchronizerTest {
	private Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
	}

	@After
	public void tearDown() {
		f.google.stop();
	}

	/**
	 * Linear search over the server's messages; null when no message carries the unid, which tests
	 * use to show a document was not sent.
	 */
	private Message message(String unid) {
		for (Message m : f.google.getMessages().values()) {
			if (unid.equals(SyncHelper.getHeader(m.getPayload().getHeaders(), "X-Lotus-UniversalID", String.class))) {
				return m;
			}
		}
		return null;
	}

	/** The label names of the message, sorted. */
	private List<String> labels(String unid) {
		ArrayList<String> names = new ArrayList<String>();
		// Throws a NullPointerException if the message is absent, so call it only for unids known
		// to be in Gmail.
		for (String id : message(unid).getLabelIds()) {
			names.add(f.google.getLabels().get(id).getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void syncSendsNewMailThenMovesAndTrashes() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)", "X-Notes-Read: no");
		f.mail("B2", "<b@x>", "References: <a@x>", "X-Notes-Folders: ($Sent)");
		f.mail("C3", "<c@x>", "X-Notes-Folders: Projects\\2026");
		f.sync();
		assertEquals(3, f.count("incrementMessagesAdded"));
		assertTrue(f.calls.contains("onSyncFinished COMPLETED"));
		assertEquals(3, f.google.getMessages().size());
		// label mapping: the inbox label, UNREAD, and the folders under the prefix
		assertEquals("[INBOX, UNREAD]", labels("A1").toString());
		// The ($Sent) folder maps to a user label under the prefix, not to the SENT system label.
		assertEquals("[Notes/Sent]", labels("B2").toString());
		assertEquals("[Notes/Projects/2026]", labels("C3").toString());
		ArrayList<String> all = new ArrayList<String>();
		for (com.google.api.services.gmail.model.Label label : f.google.getLabels().values()) {
			all.add(label.getName());
		}
		assertTrue(all.contains("Notes/Projects"));
		// thread choice: a reply joins the thread of the message it references
		assertEquals(message("A1").getThreadId(), message("B2").getThreadId());
		assertNotEquals(message("A1").getThreadId(), message("C3").getThreadId());

		f.sync();
		assertEquals(0, f.count("incrementMessagesAdded") + f.count("incrementMessagesUpdated"));

		// Rewriting C3 with a new folder counts as one update; removing B2's file counts as one
		// deletion and adds TRASH to its labels.
		f.mail("C3", "<c@x>", "X-Notes-Folders: ($Inbox)");
		new File(f.notes, "B2.eml").delete();
		f.sync();
		assertEquals(1, f.count("incrementMessagesUpdated"));
		assertEquals(1, f.count("incrementMessagesDeleted"));
		assertEquals("[INBOX]", labels("C3").toString());
		assertTrue(labels("B2").contains("TRASH"));

		// a deleted document goes to Trash once
		f.sync();
		assertEquals(0, f.count("incrementMessagesDeleted") + f.count("incrementMessagesUpdated"));
		assertTrue(f.calls.contains("onSyncFinished COMPLETED"));
	}

	@Test
	public void resyncMissingSendsAgainOnlyWhatNotesStillHolds() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		f.mail("B2", "<b@x>", "X-Notes-Folders: ($Inbox)");
		// With resyncMissing on, a sync is expected to send again the documents that Notes holds
		// but Gmail lacks.
		f.settings.setProperty("resyncMissing", "true");
		f.saveSettings();
		f.sync();
		// an index from before holds C3 without a Gmail id, and Gmail has no copy of it
		f.mail("C3", "<c@x>", "X-Notes-Folders: ($Inbox)");
		EmailsIndex index = new EmailsIndex(Settings.getDataDir());
		// An index entry for C3 with no Gmail id, written as if left by an earlier run.
		index.add("C3", null, "<c@x>", null, null, null, new String[] { "($Inbox)" }, null, false, null);
		index.close();
		// A1 is deleted in Gmail and stays in Notes; B2 is deleted in both
		f.google.delete(message("A1").getId());
		f.google.delete(message("B2").getId());
		new File(f.notes, "B2.eml").delete();
		f.sync();
		assertTrue(f.calls.contains("onSyncFinished COMPLETED"));
		// A1 and C3 are sent again and B2 is not, so Gmail holds two messages.
		assertEquals(2, f.google.getMessages().size());
		assertEquals("[INBOX]", labels("A1").toString());
		assertEquals("[INBOX]", labels("C3").toString());
		assertNull(message("B2"));
		f.sync();
		assertTrue(f.calls.contains("onSyncFinished COMPLETED"));
	}

	@Test
	public void uploadRetriesWithoutAThreadThatGmailLost() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		f.sync();
		// The thread A1 was placed in; D4 references A1, so the sync tries to send D4 into this
		// thread.
		final String lost = message("A1").getThreadId();
		f.mail("D4", "<d@x>", "References: <a@x>", "X-Notes-Folders: ($Inbox)");
		// the thread is gone by the time the reply is sent into it
		f.google.beforeUpload = new Runnable() {
			public void run() {
				f.google.delete(message("A1").getId());
			}
		};
		f.sync();
		assertEquals(1, f.count("incrementMessagesAdded"));
		assertTrue(f.calls.contains("onSyncFinished COMPLETED"));
		assertNotEquals(lost, message("D4").getThreadId());
	}

	@Test
	public void folderChangeComparesFoldersAsSetsAndTheReadMark() {
		// Folder lists match as sets regardless of order and letter case, so ($Inbox) equals
		// ($INBOX) and A equals a.
		FolderChange same = new FolderChange(new String[] { "($Inbox)", "A" }, false, new String[] { "a", "($INBOX)" }, false, false);
		assertFalse(same.isFoldersChanged() || same.isNeedSyncUnread());
		FolderChange moved = new FolderChange(new String[] { "A" }, false, new String[] { "B" }, true, false);
		assertTrue(moved.isFoldersChanged() && moved.isNeedSyncUnread() && moved.isLotusUnread());
	}

	@Test
	public void expiredTrialOrKeyRefusesTheSync() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		// 1000 ms after the epoch is long past, so the trial has ended.
		f.settings.setProperty("trialEndDate", "1000");
		f.saveSettings();
		f.sync();
		assertTrue(f.calls.contains("onSyncFinished TRIAL_EXCEPTION"));

		// With the key expiry also past, the run reports the licence error instead of the trial
		// one.
		f.settings.setProperty("keyExpiryDate", "1000");
		f.saveSettings();
		f.sync();
		assertTrue(f.calls.contains("onSyncFinished LICENSE_EXPIRED_EXCEPTION"));
		assertEquals(0, f.google.getMessages().size());
	}

	@Test
	public void cancelStopsBeforeTheNextDocumentAndReportsNoEnd() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		f.mail("B2", "<b@x>", "X-Notes-Folders: ($Inbox)");
		// Built by hand rather than through f.sync so the hook below can cancel this very
		// instance.
		final Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
		// The cancel arrives as the first upload starts. That upload still finishes, giving one
		// message, and the second document is never sent.
		f.google.beforeUpload = new Runnable() {
			public void run() {
				synchronizer.cancel();
			}
		};
		synchronizer.setListener(f.listener());
		synchronizer.run();
		assertEquals(1, f.google.getMessages().size());
		assertFalse(f.calls.toString().contains("onSyncFinished"));
		assertFalse(f.calls.contains("setError"));
	}

	@Test
	public void unreachableGoogleEndsWithAnError() throws Exception {
		f.mail("A1", "<a@x>");
		// The server is stopped before the sync, so requests fail to connect.
		f.google.stop();
		f.sync();
		assertTrue(f.calls.contains("showErrorNotification"));
		assertTrue(f.calls.contains("onSyncFinished COMPLETED_WITH_ERROR"));
		// Must be null: the plain COMPLETED finish may not be reported along with the error.
		assertNull(f.calls.contains("onSyncFinished COMPLETED") ? "completed" : null);
	}
}
