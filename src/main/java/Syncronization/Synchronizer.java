/*
 * Runs one synchronization or one restore against the Google account. run() checks the licence,
 * then runs syncMail and syncContacts in turn, saves the settings, always closes the EmailsIndex,
 * and reports the final status unless the work was cancelled. Mail work goes through short-lived
 * GmailSynchronizer objects built per task, which call back incrementCreated, incrementUpdated,
 * incrementUnchanged, isStepFailed and markMissing. The restoring and trashing flags decide what
 * those callbacks count. setListener must be called before run or restore, since every phase
 * reports to the listener.
 */
package Syncronization;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;
import Syncronization.changes.FolderChange;
import Syncronization.gmail.AbstractSynchronizer;
import Syncronization.gmail.GmailSynchronizer;

import Utils.ExceptionFormatter;
import Utils.QuotaExceededException;
import Utils.google.GmailServiceProvider;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.EmailAddress;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.PhoneNumber;

import interfaces.IMainFormListener;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import notes.NotesDatabase;

import org.apache.log4j.Logger;

/**
 * One synchronization of the IBM Notes mail file and address book with the Google account, or one
 * restore.
 */
public final class Synchronizer implements Runnable {
	static Logger log = Logger.getLogger("mainlogger");

	public enum SyncType {
		ContAndMail
	}

	public enum SyncInitiator {
		Button, TrayItem, Auto
	}

	public enum Action {
		SyncEmail, RestoreEmailToGoogle, RestoreEmailToLotus, RestoreContacts
	}

	/**
	 * The work handed to a GmailSynchronizer: one document, or folder changes, or index records.
	 */
	public static final class SyncTask {
		/**
		 * One constructor fills document and the other fills the maps. On a task built from maps,
		 * the document getters throw NullPointerException, except getUnid, which returns null.
		 */
		private final Action action;
		private final NotesDatabase.Document document;
		private final Map<String, FolderChange> folderChanges;
		private final Map<String, IndexRecord> indexRecords;

		SyncTask(Action action, NotesDatabase.Document document) {
			this(action, document, null, null);
		}

		SyncTask(Map<String, FolderChange> folderChanges, Map<String, IndexRecord> indexRecords) {
			// A map task always carries SyncEmail, and either map may be null. applyFolderChanges
			// passes no index records, and the remaining-records step passes no folder changes.
			this(Action.SyncEmail, null, folderChanges, indexRecords);
		}

		private SyncTask(Action action, NotesDatabase.Document document,
				Map<String, FolderChange> folderChanges, Map<String, IndexRecord> indexRecords) {
			this.action = action;
			this.document = document;
			this.folderChanges = folderChanges;
			this.indexRecords = indexRecords;
		}

		public Action getAction() {
			return action;
		}

		public String getUnid() {
			return document == null ? null : document.getUniversalID();
		}

		public String getNotesId() {
			return document.getNoteID();
		}

		public String getMessageId() {
			return document.getMessageId();
		}

		public String[] getReferences() {
			return document.getReferences();
		}

		public String[] getFolders() {
			return document.getFolders();
		}

		public boolean isRead() {
			return document.isRead();
		}

		public Map<String, FolderChange> getFolderChanges() {
			return folderChanges;
		}

		public Map<String, IndexRecord> getIndexRecords() {
			return indexRecords;
		}
	}

	private final SyncType type;
	private final SyncInitiator initiator;
	private final GoogleAccount account = new GoogleAccount();
	private IMainFormListener listener;
	/**
	 * cancel() is called from a thread other than the one doing the work; volatile makes the flag
	 * visible to the worker at its next check.
	 */
	private volatile boolean cancelled;

	// what the counters of the GmailSynchronizer mean now
	private boolean restoring;
	/**
	 * True only while the deletions pass runs, so incrementUpdated counts those updates as
	 * deletions.
	 */
	private boolean trashing;
	/**
	 * Counted across this object's life and logged once the synchronization completes.
	 */
	private int unchanged;
	/**
	 * Reset at the start of each restore; syncContacts and incrementCreated add to it.
	 */
	private int restored;
	/**
	 * Filled through markMissing during the mail steps, then read by syncMail to upload those
	 * messages again.
	 */
	private final ArrayList<String> missing = new ArrayList<String>();

	/**
	 * @param owner the window that starts the synchronization
	 */
	public Synchronizer(SyncType type, SyncInitiator initiator, Component owner) {
		this.type = type;
		this.initiator = initiator;
	}

	public void setListener(IMainFormListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the synchronization before its next document.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * @return null when the product key and the trial allow a synchronization, else why not.
	 */
	public static String checkLicense(Settings settings) {
		// The key is checked first, so when both the key and the trial have expired the key's
		// message wins. The trial ends only once the current time is strictly past the stored end.
		if (settings.isKeyExpired()) {
			return "Product key expired.";
		}
		if (new Date().getTime() > settings.getTrialEndDate().getTime()) {
			return "Trial period expired.";
		}
		return null;
	}

	@Override
	public void run() {
		log.info("Synchronization " + type + " started by " + initiator + ".");
		// Dereferences the listener straight away, so a Synchronizer without a listener fails
		// before any work starts.
		listener.clearError();
		IMainFormListener.SyncStatus status = IMainFormListener.SyncStatus.COMPLETED;
		EmailsIndex index = null;
		try {
			Settings settings = new Settings();
			String refusal = checkLicense(settings);
			if (refusal != null) {
				log.warn(refusal);
				// Calls isKeyExpired again to pick the status, in the same order as checkLicense,
				// so the status matches the logged refusal.
				status = settings.isKeyExpired() ? IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION
						: IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
			} else {
				index = new EmailsIndex(Settings.getDataDir());
				NotesDatabase db = new NotesDatabase(settings.getMailFile());
				syncMail(settings, index, db);
				syncContacts(settings, index, db, false);
				// The settings are saved only when both phases finish; any exception skips the
				// save.
				settings.save();
				log.info("Synchronization complete. Unchanged messages: " + unchanged + ".");
			}
		} catch (QuotaExceededException quota) {
			log.warn(ExceptionFormatter.format(quota), quota);
			status = IMainFormListener.SyncStatus.GOOGLE_IS_BUSY_SUSPEND;
		} catch (Throwable throwable) {
			// Cancellation reaches this point as the exception thrown by checkCancelled. It is
			// logged only as info, and the final report below is skipped.
			if (!cancelled) {
				log.error(ExceptionFormatter.format(throwable), throwable);
				listener.setError(ExceptionFormatter.format(throwable));
				listener.showErrorNotification();
			} else {
				log.info("Synchronization cancelled.");
			}
			status = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
		} finally {
			// The index is null when the licence was refused or its constructor failed; close()
			// allows for that.
			close(index);
		}
		// a cancelled synchronization is reported by the one who cancelled it
		if (!cancelled) {
			listener.onSyncFinished(status);
		}
	}

	/**
	 * Exceptions from closing are only logged, so they never replace the outcome of the
	 * synchronization.
	 */
	private static void close(EmailsIndex index) {
		try {
			if (index != null) {
				index.close();
			}
		} catch (Exception e) {
			log.warn(ExceptionFormatter.format(e), e);
		}
	}

	private GmailSynchronizer gmail(SyncTask task, EmailsIndex index, Settings settings) {
		// Each call builds a new GmailSynchronizer. All of them share this object's account, its
		// lock, the index and the settings, and report back to this object.
		return new GmailSynchronizer(task, account, this, index, settings, SettingsForm.VERSION);
	}

	private void checkCancelled() throws GmailServiceProvider {
		if (cancelled) {
			// The thrown object ends run() through its Throwable catch, where the cancelled flag
			// suppresses the error report.
			throw new GmailServiceProvider();
		}
	}

	private void syncMail(Settings settings, EmailsIndex index, NotesDatabase db) throws Exception {
		listener.setStatus(IMainFormListener.SyncStatus.PREPARING);
		// Folders are loaded before any message is sent or moved.
		gmail(null, index, settings).loadFolders();

		// new documents are sent, known ones are compared with the index
		listener.setStatus(IMainFormListener.SyncStatus.SYNCHRONIZING);
		List<NotesDatabase.Document> documents = db.getDocuments();
		HashMap<String, NotesDatabase.Document> byUnid = new HashMap<String, NotesDatabase.Document>();
		HashMap<String, FolderChange> changes = new HashMap<String, FolderChange>();
		for (NotesDatabase.Document doc : documents) {
			checkCancelled();
			// Each document is recorded before its lookup, so the later passes know which unids
			// Notes still holds. A document with no index record has never been sent and is
			// uploaded whole.
			byUnid.put(doc.getUniversalID(), doc);
			IndexRecord record = index.findByUnid(doc.getUniversalID());
			if (record == null) {
				upload(new SyncTask(Action.SyncEmail, doc), index, settings);
			} else {
				FolderChange change = new FolderChange(record.getFolders(), record.isUnread(),
						doc.getFolders(), !doc.isRead(), false);
				if (change.isFoldersChanged() || change.isNeedSyncUnread()) {
					changes.put(doc.getUniversalID(), change);
				}
			}
			// Progress is the number of distinct unids seen so far over the document count. For
			// example, the third of eight documents gives 3 * 100 / 8 = 37. The division runs only
			// inside the loop, so the count is never zero.
			listener.setProgress(byUnid.size() * 100 / documents.size());
		}

		// moved and deleted documents
		listener.setStatus(IMainFormListener.SyncStatus.SYNC_BY_REFS);
		HashMap<String, FolderChange> deletions = new HashMap<String, FolderChange>();
		HashMap<String, IndexRecord> remaining = new HashMap<String, IndexRecord>();
		// Index records whose unid has left Notes and that are not yet marked deleted become
		// deletions, with unchanged folders and the deletion flag set. Records still in Notes go
		// to remaining for the Gmail check.
		for (IndexRecord record : index.getAllRecords()) {
			if (!byUnid.containsKey(record.getUnid())) {
				if (!record.isDeleted()) {
					deletions.put(record.getUnid(), new FolderChange(record.getFolders(), record.isUnread(),
							record.getFolders(), record.isUnread(), true));
				}
			} else if (!record.isDeleted()) {
				remaining.put(record.getUnid(), record);
			}
		}
		checkCancelled();
		// Folder changes are applied before deletions. trashing is set only around the deletions
		// and is reset in finally, so an exception cannot leave later updates counted as
		// deletions.
		applyFolderChanges(changes, index, settings);
		trashing = true;
		try {
			applyFolderChanges(deletions, index, settings);
		} finally {
			trashing = false;
		}

		// messages that Gmail lost are sent again when the settings ask for it, if Notes still holds them
		listener.setStatus(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS);
		checkCancelled();
		if (!remaining.isEmpty()) {
			// The loop below sends again each unid collected through markMissing that Notes still
			// holds; unids that have left Notes are skipped.
			gmail(new SyncTask(null, remaining), index, settings).syncIndexRecords();
		}
		for (String unid : missing) {
			checkCancelled();
			if (byUnid.containsKey(unid)) {
				upload(new SyncTask(Action.SyncEmail, byUnid.get(unid)), index, settings);
			}
		}
	}

	private void applyFolderChanges(Map<String, FolderChange> changes, EmailsIndex index, Settings settings)
			throws Exception {
		// An empty map builds no GmailSynchronizer at all.
		if (!changes.isEmpty()) {
			gmail(new SyncTask(changes, null), index, settings).applyFolderChanges();
		}
	}

	private void upload(SyncTask task, EmailsIndex index, Settings settings) throws Exception {
		// Each message is exported to its own temporary file, which is deleted on every path,
		// including failures.
		File file = File.createTempFile("notes", ".eml");
		try {
			task.document.exportMime(file);
			gmail(task, index, settings).uploadMessage(file.getPath());
		} catch (AbstractSynchronizer.FileMissingException missingFile) {
			log.warn(ExceptionFormatter.format(missingFile));
			listener.showWarningNotification(ExceptionFormatter.format(missingFile));
		} finally {
			file.delete();
		}
	}

	/**
	 * A restore leaves the main window's status as it is.
	 */
	private void status(boolean restore, IMainFormListener.SyncStatus status) {
		// With restore set, the main window's status is left unchanged.
		if (!restore) {
			listener.setStatus(status);
		}
	}

	private static String contactData(NotesDatabase.Contact contact) {
		// Name, email and phone joined by newlines, stored in the index as record[1] to detect
		// changes. For example, a contact with no phone gives "Ann Lee\n<email>\n".
		return contact.getFullName() + "\n" + contact.getEmail() + "\n" + contact.getPhone();
	}

	private static Person toPerson(NotesDatabase.Contact contact) {
		Person person = new Person();
		person.setNames(Collections.singletonList(new Name().setUnstructuredName(contact.getFullName())));
		// An empty email or phone becomes an empty list rather than an entry with an empty value.
		person.setEmailAddresses(contact.getEmail().length() == 0 ? Collections.<EmailAddress>emptyList()
				: Collections.singletonList(new EmailAddress().setValue(contact.getEmail())));
		person.setPhoneNumbers(contact.getPhone().length() == 0 ? Collections.<PhoneNumber>emptyList()
				: Collections.singletonList(new PhoneNumber().setValue(contact.getPhone())));
		return person;
	}

	/**
	 * Sends the Notes contacts that are new or changed to Google and deletes there the ones deleted
	 * in Notes; a restore creates again only those missing in Google.
	 */
	private void syncContacts(Settings settings, EmailsIndex index, NotesDatabase db, boolean restore)
			throws Exception {
		status(restore, IMainFormListener.SyncStatus.CONT_SYNCHRONIZING);
		PeopleService.People people = account.getPeopleService().people();

		status(restore, IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS);
		HashMap<String, Person> inGoogle = new HashMap<String, Person>();
		String page = null;
		do {
			// Pages of up to 1000 connections are fetched until no next-page token comes back; the
			// first request passes a null token.
			ListConnectionsResponse response = people.connections().list("people/me")
					.setPersonFields("names,emailAddresses,phoneNumbers").setPageSize(1000).setPageToken(page)
					.execute();
			// getConnections returns null on a page that holds no contacts.
			if (response.getConnections() != null) {
				for (Person person : response.getConnections()) {
					inGoogle.put(person.getResourceName(), person);
				}
			}
			page = response.getNextPageToken();
		} while (page != null);
		// Maps each contact unid to its Google resource name and its stored contactData. Entries
		// are removed as Notes contacts match them, so whatever is left after the loop has been
		// deleted in Notes.
		HashMap<String, String[]> known = index.getContacts();

		status(restore, IMainFormListener.SyncStatus.PROCESSING_CONTACTS);
		List<NotesDatabase.Contact> contacts = db.getContacts();
		for (NotesDatabase.Contact contact : contacts) {
			checkCancelled();
			// The entry is removed before the empty check, so a contact that became empty in Notes
			// is skipped and is not deleted from Google either.
			String[] record = known.remove(contact.getUniversalID());
			if (contact.getFullName().length() == 0 && contact.getEmail().length() == 0) {
				// nothing to send
				if (!restore) {
					listener.incrementContactsSkipped();
				}
				continue;
			}
			try {
				// Read as record == null || (restore && missing in Google). A synchronization
				// creates only unknown contacts, while a restore also recreates known ones that
				// Google has lost.
				if (record == null || restore && !inGoogle.containsKey(record[0])) {
					Person created = people.createContact(toPerson(contact)).execute();
					index.putContact(contact.getUniversalID(), created.getResourceName(), contactData(contact));
					listener.incrementContactsAdded();
					// Incremented during a synchronization too, but only restore reads the total.
					restored++;
				} else if (restore) {
					// A restore never updates a contact that Google still holds.
					continue;
				} else if (!contactData(contact).equals(record[1])) {
					Person knownPerson = inGoogle.get(record[0]);
					// Sends the etag from the listing when Google returned this person, otherwise
					// null.
					people.updateContact(record[0], toPerson(contact).setEtag(knownPerson == null ? null : knownPerson.getEtag()))
							.setUpdatePersonFields("names,emailAddresses,phoneNumbers").execute();
					index.putContact(contact.getUniversalID(), record[0], contactData(contact));
					listener.incrementContactsUpdated();
				} else {
					listener.incrementContactsUnchanged();
				}
			} catch (GoogleJsonResponseException refused) {
				log.warn("Google refused the contact \"" + contact.getUniversalID() + "\": "
						+ ExceptionFormatter.format(refused));
				listener.incrementContactsError();
			}
		}

		// contacts deleted in Notes
		for (Map.Entry<String, String[]> gone : restore ? Collections.<String, String[]>emptyMap().entrySet()
				: known.entrySet()) {
			// A restore iterates an empty map, so it never deletes anything.
			checkCancelled();
			try {
				people.deleteContact(gone.getValue()[0]).execute();
			} catch (GoogleJsonResponseException refused) {
				// a contact that is already gone in Google counts as deleted
				if (refused.getStatusCode() != 404) {
					log.warn("Google refused to delete the contact \"" + gone.getKey() + "\": "
							+ ExceptionFormatter.format(refused));
					listener.incrementContactsError();
					// Skipping keeps the index entry, so the next synchronization tries the
					// deletion again.
					continue;
				}
			}
			index.removeContact(gone.getKey());
			listener.incrementContactsDeleted();
		}
	}

	/**
	 * Restores the mail or the contacts, behind the same licence check as a synchronization.
	 *
	 * @return how many were restored
	 */
	public int restore(Action action) throws Exception {
		Settings settings = new Settings();
		String refusal = checkLicense(settings);
		if (refusal != null) {
			// Raised before the index is opened; RestoreForm shows the refusal text as an error.
			throw new IllegalStateException(refusal);
		}
		// Opened before the try, so the finally closes it even if opening the Notes database
		// fails.
		EmailsIndex index = new EmailsIndex(Settings.getDataDir());
		restored = 0;
		try {
			NotesDatabase db = new NotesDatabase(settings.getMailFile());
			if (action == Action.RestoreContacts) {
				syncContacts(settings, index, db, true);
				// Returning from inside the try still runs the finally, which saves the settings
				// and closes the index.
				return restored;
			}
			GmailSynchronizer gmail = gmail(null, index, settings);
			gmail.loadFolders();
			List<NotesDatabase.Document> documents = db.getDocuments();
			if (action == Action.RestoreEmailToGoogle) {
				// With restoring set, incrementCreated adds each upload to restored and counts it
				// as added to Google instead of as a synchronized message.
				restoring = true;
				for (NotesDatabase.Document doc : documents) {
					// Every Notes document is uploaded, whether or not the index already knows it.
					upload(new SyncTask(action, doc), index, settings);
				}
				return restored;
			}

			// the indexed messages whose Notes document is gone, and which Gmail still holds
			HashSet<String> present = new HashSet<String>();
			for (NotesDatabase.Document doc : documents) {
				present.add(doc.getUniversalID());
			}
			// Unlike syncMail, this collects records whose unid has left Notes, whether or not
			// they are marked deleted.
			ArrayList<IndexRecord> gone = new ArrayList<IndexRecord>();
			for (IndexRecord record : index.getAllRecords()) {
				if (!present.contains(record.getUnid())) {
					gone.add(record);
				}
			}
			// Reads the X-Lotus-UniversalID header of the gone records' Gmail messages; only unids
			// found among these values are restored.
			List<String> held = Arrays.asList(gmail.readHeaders(gone.toArray(new IndexRecord[gone.size()]),
					"X-Lotus-UniversalID"));
			for (IndexRecord record : gone) {
				if (ExceptionFormatter.contains(record.getUnid(), held, false)) {
					Message raw = account.getService().users().messages()
							.get(account.getUserId(), record.getGoogleId()).setFormat("raw").execute();
					db.addDocument(record.getUnid(), record.getNotesId(), record.getFolders(), !record.isUnread(),
							raw.decodeRaw());
					listener.incrementIbmNotesAdded();
					restored++;
				}
			}
			return restored;
		} finally {
			// Runs on every path after the licence check, including failures part-way through the
			// restore.
			settings.save();
			close(index);
		}
	}

	// reports of the GmailSynchronizer

	public void incrementCreated() {
		// During a mail restore, each created message counts as restored and as added to Google;
		// otherwise it counts as a newly synchronized message.
		if (restoring) {
			restored++;
			listener.incrementGoogleAdded();
		} else {
			listener.incrementMessagesAdded();
		}
	}

	public void incrementUpdated() {
		// During the deletions pass of syncMail an update means a message moved to the trash, so
		// it is counted as deleted.
		if (trashing) {
			listener.incrementMessagesDeleted();
		} else {
			listener.incrementMessagesUpdated();
		}
	}

	public void incrementUnchanged() {
		unchanged++;
	}

	public boolean isStepFailed(SyncTask task) {
		// Ignores the task and reports failure only once the work has been cancelled.
		return cancelled;
	}

	public void markMissing(String unid) {
		missing.add(unid);
	}
}
