/*
 * Uploads mail files into Gmail and keeps a local index of Notes unids mapped to Gmail message
 * ids, thread ids and history ids. It also maps Notes folder names to Gmail label ids, creating
 * missing labels, and applies folder, trash and unread changes to messages that are already
 * uploaded. Upload runs in this order: look up the unid in the index, delete any earlier Gmail
 * copies, pick a thread from the message's references, insert the file, and record the result in
 * the index. Batch calls go through executeBatch, which holds the account's googleLock. The
 * methods share the account, index, settings folder list ("name|id" entries) and reporter
 * counters.
 */
package Syncronization.gmail;

import Syncronization.Settings.Settings;
import Syncronization.SyncHelper;
import Syncronization.Synchronizer;
import Syncronization.GoogleAccount;
import Syncronization.changes.FolderChange;

import Utils.google.GmailServiceProvider;
import Utils.ExceptionFormatter;
import Utils.QuotaExceededException;
import Utils.NetworkInterfaces;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

/**
 * Gmail synchronizer
 * 
 */
public final class GmailSynchronizer extends AbstractSynchronizer {
	/**
	 * One logger, "mainlogger", is shared by every instance; upload retries and index dumps go to
	 * debug, and failed folder updates go to warn.
	 */
	static Logger log = Logger.getLogger("mainlogger");

	/**
	 * Configures network access from the settings' protocol and host, joined as protocol + "://" +
	 * host, and then flags the synchronizer as connected without calling Google.
	 */
	public GmailSynchronizer(Synchronizer.SyncTask task, GoogleAccount googleaccount,
			Synchronizer reporter, EmailsIndex index, Settings settings, String version) {
		super(task, googleaccount, reporter, index, settings, version);

		NetworkInterfaces.configure(settings, settings.getProtocol() + "://" + settings.getHost());
		connected = true;
	}

	/**
	 * Replaces or creates the Gmail copy of the task's mail file. The file must exist, or
	 * FileMissingException is thrown before any Google call is made. Earlier copies are deleted
	 * first, so the insert does not leave duplicates behind. The created or updated counter is
	 * raised once per call.
	 */
	@Override
	public void uploadMessage(String fname) throws Exception {
		boolean newdoc = true;

		File file = new File(fname);
		if (!file.exists()) {

			log.warn("File " + fname + " is not found.");
			throw new AbstractSynchronizer.FileMissingException(fname);
		}

		// A restore does not read the index, so the message is always treated as new. It also
		// skips the index write at the end.
		boolean forcesync = (task.getAction() == Synchronizer.Action.RestoreEmailToGoogle);

		// find uid in the index
		String uid = task.getUnid();
		IndexRecord indexrec = null;
		if (!forcesync && index != null)
			indexrec = index.findByUnid(uid);

		newdoc = (indexrec == null);

		// Starts as an empty array, so deleteMessages has a list to walk even when no Gmail search
		// was made.
		Message[] needDeleteMessages = new Message[0];
		if (newdoc) {
			// try to find message in Gmail and delete it before inserting
			needDeleteMessages = findMessagesByUnid(task.getMessageId(), uid);
		}

		// An indexed document is always deleted and re-inserted. A new one is only cleaned up when
		// the search by Message-ID found Gmail copies carrying the same X-Lotus-UniversalID.
		// deleteMessages also removes the Google id stored in the index.
		if (!newdoc || (needDeleteMessages.length > 0)) {
			// remove duplicated messages
			deleteMessages(needDeleteMessages);
		}

		Message msg;
		ArrayList<String> badthread = new ArrayList<String>();
		// The loop exits through break after a successful insert, or by throwing. i counts retries
		// and only grows when the insert and the thread lookup both return 404. i goes 0 to 4
		// through the check and reaches 5 on the last pass, so there are at most six inserts.
		for (int i = 0; true;) {
			msg = new Message();
			List<String> newFolders;
			String tid;

			// 1. keep currently existing folders for the report
			List<String> deleteFolders = msg.getLabelIds();

			// 2. Get folders from DB
			newFolders = toLabelIds(task.getFolders(), !task.isRead(),
					false);

			// 3. Set folders
			msg.setLabelIds(newFolders);

			// 4. Get threadId from magic.
			tid = findThreadId(task.getMessageId(),
					task.getReferences(), badthread);
			msg.setThreadId(tid);

			// 5. Create msg
			FileContent fc;
			try {
				// Any failure to wrap the file is reported as a missing file, the same as the
				// existence check above.
				fc = new FileContent("message/rfc822", file);
			} catch (Exception fe) {
				log.warn("File " + fname + " is not found by Google API.");
				throw new AbstractSynchronizer.FileMissingException(fname);

			}
			try {
				// The "dateHeader" source makes Gmail take the message's internal date from its
				// Date header instead of the upload time.
				msg = account.getService().users().messages()
						.insert(account.getUserId(), msg, fc)
						.setInternalDateSource("dateHeader").execute();
			} catch (GoogleJsonResponseException jre) {
				// Only a 404 is looked into, since it may mean the chosen thread is gone. Every
				// other status is rethrown after this block.
				if (jre.getStatusCode() == 404) {
					// Thread not found. Report current state and try one more
					// time without the bad thread
					String existing_threads = "";
					HashMap<String, IndexRecord> rows = null;
					int threadnotfound = 0;

					// make a dump of index for threads
					if (!ExceptionFormatter.isEmpty(tid)) {
						try {
							rows = index.getRecordsByThread(tid);

							com.google.api.services.gmail.model.Thread th = account.getService().users().threads().get(account.getUserId(), tid).setFormat("minimal").execute();
							existing_threads = "id("+th.getId()+") histid("+th.getHistoryId()+") messages("+th.getMessages().size()+")";
						} catch (Throwable et) {
							existing_threads = "can't find id \"" + tid
									+ "\" ("
									+ ExceptionFormatter.format(et) 
									+ ")";
							if (et instanceof GoogleJsonResponseException) {
								threadnotfound = ((GoogleJsonResponseException) et).getStatusCode();
								// add thread to bad threads
								badthread.add(tid);
							}
						}
					}

					String fileinfo = "";
					if (file.exists()) {
						fileinfo += "size ("+file.length()+")";
					}

					// report current thread state
					log.debug("Can't send message (attempt: " + i + ") \""
							+ task.getUnid() + "\" to Google ("
							+ jre.getMessage() + "). Prev folers: "
							+ ExceptionFormatter.join(deleteFolders, ", ") 
							+ ". New folders: "
							+ ExceptionFormatter.join(msg.getLabelIds(), ", ") 
							+ ". ThreadId: "
							+ existing_threads
							+ ". File: "+fileinfo);
					// Lists every index record that points at the failed thread, formatted as
					// "[unid: .., googleid:.., googlethreadid..]" and joined by " | ".
					if (rows!=null) {
						StringBuilder sb = new StringBuilder();
						for(Map.Entry<String, IndexRecord> row:rows.entrySet()) {
							if (sb.length()>0) {
								sb.append(" | ");
							}
							sb.append("[");
							sb.append("unid: ").append(row.getValue().getUnid());
							sb.append(", googleid:").append(row.getValue().getGoogleId());
							sb.append(", googlethreadid").append(row.getValue().getGoogleThreadId());
							sb.append("]");
						}
						
						log.debug("Existing index records: "+sb.toString());

					}
					
					// The retry happens only when the thread itself returned 404. If the thread
					// exists, the insert's 404 is rethrown.
					if ((threadnotfound == 404) && (i++ < 5)) {
						continue;
					}
				}
				throw jre;
			}

			break;
		}

		String mid = msg.getId();
		String tid = msg.getThreadId();

		// try to get Message-ID
		Message uploaded = getMessage(msg.getId());
		String messageId = SyncHelper.getHeader(
				uploaded.getPayload().getHeaders(), "Message-ID", String.class);

		// put in the index
		if (task.getNotesId() != null && index != null
				&& !forcesync) {
			index.add(uid, task.getNotesId(), messageId,
					task.getReferences(), mid, 
					tid, task.getFolders(), null, !task.isRead(), uploaded.getHistoryId());
		}

		if (newdoc) {
			reporter.incrementCreated();
		} else {
			reporter.incrementUpdated();
		}

	}

	/**
	 * Searches Gmail with rfc822msgid:"id", with the id's quote characters removed first; for
	 * example <a"b@x> becomes rfc822msgid:"<ab@x>". Each hit is fetched as metadata and kept only
	 * if an X-Lotus-UniversalID header matches uniqueid, ignoring case. Hits that return 404
	 * between the list and the get are skipped.
	 */
	private Message[] findMessagesByUnid(String messageid, String uniqueid) 
			throws GeneralSecurityException, IOException {
		// Return messages by UNID
		ArrayList<Message> retval = new ArrayList<Message>();

		// access by messageid
		String query = "rfc822msgid:" + "\"" + messageid.replace("\"", "")
				+ "\"";

		Gmail.Users.Messages messages = account.getService().users().messages();
		ListMessagesResponse result = messages
				.list(account.getUserId()).setQ(query).execute();

		// The estimate is checked first, so the loop only runs when the search reported at least
		// one result.
		if (result.getResultSizeEstimate()>0) {
			
			for (Message m : result.getMessages()) {
				// get message and check its UNID
				Message full;
				try {
					full = messages
							.get(account.getUserId(), m.getId())
							.setFormat("metadata").execute();
				} catch (GoogleJsonResponseException e) {
					if (e.getStatusCode() == 404) {
						// it's OK just ignore this message. Continue list processing
						continue;
					}
					throw e;
				}

				if (full.getPayload() != null
						&& full.getPayload().getHeaders() != null) {
					for (MessagePartHeader h : full.getPayload().getHeaders()) {
						if ("X-Lotus-UniversalID"
								.equalsIgnoreCase(h.getName())
								&& uniqueid.equalsIgnoreCase(h.getValue())) {
							retval.add(m);
							break;
						}
					}
				}
			}
		}

		// convert to array
		return retval.toArray(new Message[retval.size()]);
	}

	/**
	 * Batch executions are serialized on the account's googleLock. The lock is released in
	 * finally, so a failed batch does not leave it held.
	 */
	private void executeBatch(BatchRequest batch)
			throws IOException {
		account.googleLock.lock();
		try {
			// try to execute the batch request
			batch.execute();
		} finally {
			account.googleLock.unlock();
		}
	}

	/**
	 * Picks a thread for a new message from the threads that the index links to its Message-ID and
	 * references. Candidates are ranked by how many messages Gmail reports for each thread. If
	 * Gmail confirms none, the index is searched record by record. Returns null when nothing fits,
	 * and the message then starts its own thread.
	 */
	private String findThreadId(String messageid, String[] references,
			ArrayList<String> badthread) throws Exception {
		String retval = null;
		// collect the message id together with the related ids
		ArrayList<String> allids = new ArrayList<String>();
		allids.add(messageid);
		if (references != null && references.length > 0) {
			Collections.addAll(allids, references);
		}

		String[] idsarray = allids.toArray(new String[allids.size()]);
		
		// get threads
		HashMap<String, Integer> threads = index.getThreadCounts(idsarray);
		// add direct thread counts
		HashMap<String, Integer> directthreads = index.getDirectThreadCounts(idsarray);
		// Merges the direct counts into the thread counts. For example, {T1:2} merged with {T1:1,
		// T2:3} gives {T1:3, T2:3}. Only the keys are used later, as the candidate set.
		for (Map.Entry<String, Integer> entry : directthreads.entrySet()) {

			// add thread to the all threads
			if (threads.containsKey(entry.getKey())) {
				Integer current = threads.get(entry.getKey());
				current = current + entry.getValue();
				threads.put(entry.getKey(), current);
			} else {
				threads.put(entry.getKey(), entry.getValue());
			}
			
		}
		
		
		// remove bads
		for (String bt: badthread) {
			if (threads.containsKey(bt)) {
				threads.remove(bt);
			}
		}
		
		// Stops here, before any Google call, if the reporter has already marked this task's step
		// as failed.
		if (reporter.isStepFailed(task)) {
			throw new GmailServiceProvider();
		}

		// count messages in the candidate threads
		if (threads.size() > 0) {
			BatchRequest threadBatch = account.getService().batch();
			final HashMap<String, Integer> threadmessages = new HashMap<String, Integer>();
			for (Map.Entry<String, Integer> thmsg : threads.entrySet()) {
				String threadid = null;
				try {
					if (thmsg != null && thmsg.getKey() != null) {
						threadid = thmsg.getKey();
					}
				} catch (Throwable e ) {
					
				}

				// Null or empty keys are skipped, because a thread get needs an id.
				if (ExceptionFormatter.isEmpty(threadid)) {
					continue;
				}
				account.getService().users().threads().get(account.getUserId(), threadid)
						.setFormat("minimal")
						.queue(threadBatch, new JsonBatchCallback<com.google.api.services.gmail.model.Thread>() {
							public void onSuccess(
									com.google.api.services.gmail.model.Thread t,
									HttpHeaders headers) throws IOException {
								threadmessages.put(t.getId(), t.getMessages()
										.size());
							}

							public void onFailure(GoogleJsonError e,
									HttpHeaders responseHeaders)
									throws IOException {
							}
						});
			}

			// read message counts of the threads
			executeBatch(threadBatch);

			// get thread with heaviest count of messages
			String sid = null;
			// Keeps the thread with the most messages. For example, {T1:4, T2:7} gives T2. On a
			// tie, the first thread in HashMap order stays, because only a strictly larger count
			// replaces it.
			int maxcount = 0;
			for (Map.Entry<String, Integer> threadpair : threadmessages
					.entrySet()) {
				if (ExceptionFormatter.isEmpty(sid)) {
					// take the first thread as a candidate
					sid = threadpair.getKey();
					maxcount = threadpair.getValue();
				} else {
					if (threadpair.getValue() > maxcount) {
						maxcount = threadpair.getValue();
						sid = threadpair.getKey();
					}
				}
			}
			if (!ExceptionFormatter.isEmpty(sid)) {
				return sid;
			}
		}

		// get threadId from indexed messages
		retval = findThreadIdInIndex(idsarray, badthread);
		if (!ExceptionFormatter.isEmpty(retval)) {
			return retval;
		}
		return null;
	}

	/**
	 * Walks the ids in order: the message's own id first, then its references. Each indexed record
	 * is re-verified against Gmail with forceverify, which also refreshes its stored ids. Returns
	 * the first thread id that is non-empty and not in badthread, or null if there is none.
	 */
	private String findThreadIdInIndex(String[] messageids, ArrayList<String> badthread) 
			throws SQLException, ParseException, GeneralSecurityException, IOException {
		if (messageids == null || messageids.length == 0) {
			return null;
		}

		// call index
		for (String messageid : messageids) {
			IndexRecord indexrec = index.findByMessageId(messageid);
			if (indexrec == null) {
				continue;
			}

			// check if id is valid
			if (verify(indexrec, true)) {
				// message exists add it to the thread
				String tid = indexrec.getGoogleThreadId();
				if (ExceptionFormatter.isEmpty(tid)) {
					continue;
				}

				if (badthread.contains(tid)) {
					continue;
				}

				return tid;
			}
		}

		return null;
	}

	/**
	 * Reads the full message with the default format, which includes the payload headers and the
	 * history id.
	 */
	private Message getMessage(String id) 
			throws IOException, GeneralSecurityException {
		return account.getService().users().messages()
				.get(account.getUserId(), id).execute();
	}

	/**
	 * Returns null for a null list. Otherwise converts the names with unread=false, and deldoc
	 * passed as the deleted flag.
	 */
	private List<String> toLabelIds(List<String> notesfolders,
			boolean deldoc) throws GeneralSecurityException,
			IOException {
		if (notesfolders == null) {
			return null;
		}

		return toLabelIds(notesfolders.toArray(new String[notesfolders.size()]), false, deldoc);

	}

	/**
	 * Maps Notes folder names to Gmail label ids. ($Inbox) maps to the configured inbox label and
	 * ($Sent) to "Sent". Any other name has backslashes turned into slashes, the folder prefix
	 * added, and is then looked up or created. For example, with unread=true and keepInbox off,
	 * ["($Inbox)", "Work\\Alpha"] gives ["UNREAD", inbox label, id of "prefix/Work/Alpha"].
	 */
	private List<String> toLabelIds(String[] notesfoldersnames,
			boolean unread, boolean deleted) throws GeneralSecurityException, IOException {
		ArrayList<String> retval = new ArrayList<String>();

		if (unread) {
			retval.add("UNREAD");
		}

		// With deleted=true the list is used for label removal in applyFolderChanges, so leaving
		// ($Inbox) also removes INBOX. With keepInbox, Inbox members also get INBOX when they are
		// uploaded.
		if (deleted || settings.isKeepInbox()) {
			// if message exits in the folder, it should by present anyway
			if (ExceptionFormatter.contains(
					"($Inbox)", 
					Arrays.asList(notesfoldersnames), false)) {
				retval.add("INBOX");
			}
		}

		// convert folders
		for (String fldname : notesfoldersnames) {
			String gfldname;

			if (fldname.equalsIgnoreCase("($Inbox)")) {
				gfldname = settings.getInboxLabel();
			} else {
				String fname;
				if (fldname.equalsIgnoreCase("($Sent)")) {
					fname = "Sent";
				} else {
					fname = fldname.replace("\\", "/");
				}

				// create full name by adding prefix and convert to ID
				String fid = findOrCreateFolder(settings, null,
						SyncHelper.normalizeFolderName(settings.getFolderPrefix() + "/" + fname));

				// We store Notes mapping by name, but Google folders by IDs,
				// so take the ID part
				gfldname = fid.substring(fid.lastIndexOf("|") + 1).trim();
			}
			retval.add(gfldname);

		}

		return retval;
	}

	/**
	 * Deletes the indexed Google message plus every message passed in, counting each id once.
	 * Verification of the indexed record only calls Gmail when its Google id is empty. A 404 from
	 * verification or from a delete is ignored, so copies that are already gone do not fail the
	 * upload. Other errors are rethrown.
	 */
	private void deleteMessages(Message[] messages)
			throws SQLException, ParseException, GeneralSecurityException, IOException {

		// Delete message from Gmail with thread UNID
		String uid = task.getUnid();
		IndexRecord indexrecord = index.findByUnid(uid);

		ArrayList<String> mesid = new ArrayList<String>();

		try {
			// add googleid from indexed record
			if (indexrecord != null && verify(indexrecord)) {
				mesid.add(indexrecord.getGoogleId());
			}
		} catch (GoogleJsonResponseException jre) {
			if (jre.getStatusCode() != 404) {
				throw jre;
			}
		}

		// add ids from last list
		for (Message m : messages) {
			if (!mesid.contains(m.getId())) {
				mesid.add(m.getId());
			}
		}

		for (String id : mesid) {
			try {
				account.getService().users().messages()
						.delete(account.getUserId(), id).execute();
			} catch (GoogleJsonResponseException e) {
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
		}
	}

	private boolean verify(IndexRecord rdoc)
			throws GeneralSecurityException, IOException, SQLException {
		return verify(rdoc, false);
	}

	/**
	 * Without forceverify, a record that has a Google id is trusted and true is returned with no
	 * network call. Otherwise Gmail is searched by the record's Message-ID and the hits are
	 * batch-fetched as metadata. The newest hit whose X-Lotus-UniversalID matches the record's
	 * unid has its id, thread id and history id written to the index. Returns false when nothing
	 * matches.
	 */
	private boolean verify(IndexRecord rdoc, boolean forceverify)
			throws GeneralSecurityException, IOException, SQLException {
		if (forceverify || ExceptionFormatter.isEmpty(rdoc.getGoogleId())) {
			// try to find doc 
			String query = "rfc822msgid:" + "\""
					+ rdoc.getMessageId().replace("\"", "") + "\"";

			Gmail gmail = account.getService();
			BatchRequest batch = gmail.batch();

			final ArrayList<Message> foundall = new ArrayList<Message>();
			// Fetches that fail are ignored. Only messages that load successfully are compared
			// against the unid.
			JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
				public void onSuccess(Message found,
						HttpHeaders responseHeaders) throws IOException {
					foundall.add(found);
				}

				public void onFailure(GoogleJsonError e,
						HttpHeaders responseHeaders) throws IOException {

				}
			};

			ListMessagesResponse result = gmail.users().messages()
					.list(account.getUserId()).setQ(query).execute();
			if (result.getResultSizeEstimate()>0) {
				for (Message fmes : result.getMessages()) {
					gmail.users().messages()
							.get(account.getUserId(), fmes.getId())
							.setFormat("metadata").queue(batch, callback);
				}

				// execute queue
				executeBatch(batch);
			}

			if (foundall.size() > 0) {
				// newest messages first
				Collections.sort(foundall,
						new Comparator<Message>() {
							@Override
							public int compare(Message m1, Message m2) {
								// Returns 1 when m1 is older, so the list is sorted by internal
								// date with the newest first, and the most recent matching copy
								// wins.
								if (m1.getInternalDate() < m2
										.getInternalDate()) {
									return 1;
								} else if (m1.getInternalDate() > m2
										.getInternalDate()) {
									return -1;
								} else {
									return 0;
								}
							}
						});
				for (Message fmes : foundall) {
					if (fmes.getPayload() != null
							&& fmes.getPayload().getHeaders() != null) {
						for (MessagePartHeader h : fmes.getPayload()
								.getHeaders()) {
							if ("X-Lotus-UniversalID".equalsIgnoreCase(h
									.getName())
									&& rdoc.getUnid().equalsIgnoreCase(
											h.getValue())) {
								// re-write index, data may be different
								index.update(rdoc,
										fmes.getId(),
										fmes.getThreadId(), 
										fmes.getHistoryId());
								return true;
							}
						}
					}
				}
			}

			// nothing was found
			return false;
		}

		return true;
	}

	/**
	 * Returns an empty array for null or empty input. Otherwise returns the first value of
	 * headerName from each record's Gmail message that verifies. Records that fail verification,
	 * fetches that fail and messages without the header add nothing, so the result can be shorter
	 * than the input. Its order follows the batch callbacks, not the order of rdocs.
	 */
	@Override
	public String[] readHeaders(IndexRecord[] rdocs, final String headerName)
			throws Exception {
		if (rdocs == null || rdocs.length == 0) {
			return new String[0];
		}

		// collected header values
		final ArrayList<String> headervalues = new ArrayList<String>();

		// get from Google
		Gmail.Users.Messages messages = account.getService().users().messages();
		BatchRequest batch = account.getService().batch();
		JsonBatchCallback<Message> callback = new JsonBatchCallback<Message>() {
			public void onSuccess(Message m, HttpHeaders responseHeaders)
					throws IOException {
				collectHeader(headervalues, m, headerName);
			}

			public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
					throws IOException {
			}
		};

		// find message items
		for (IndexRecord rdoc : rdocs) {

			// check, that message exists in Gmail
			if (!verify(rdoc)) {
				continue;
			}

			messages.get(account.getUserId(), rdoc.getGoogleId())
					.setFormat("metadata").queue(batch, callback);
		}

		executeBatch(batch);

		return headervalues.toArray(new String[headervalues.size()]);
	}

	/**
	 * Only the first matching header of each message is collected.
	 */
	private void collectHeader(ArrayList<String> values, Message message,
			String headerName) throws IOException {
		// a message without payload is re-read with its headers, unless a value was already found
		if (message.getPayload() == null) {
			if (values.size() > 0 && !ExceptionFormatter.isEmpty(values.get(0))) {
				return;
			}
			try {
				message = account.getService().users().messages()
						.get(account.getUserId(), message.getId())
						.setFormat("metadata").execute();
			} catch (GeneralSecurityException e) {
				return;
			}
		}
		// Only the first header that matches the name, ignoring case, is added for each message.
		for (MessagePartHeader h : message.getPayload().getHeaders()) {
			if (headerName.equalsIgnoreCase(h.getName())) {
				values.add(h.getValue());
				return;
			}
		}
	}

	/**
	 * Lists the Gmail labels and keeps those of type "user" as "normalizedName|id". The list call
	 * is tried up to three times, but only an SSLHandshakeException is retried; the third such
	 * failure and any other exception propagate. The result replaces the settings folder list that
	 * findFolder and createFolder work from.
	 */
	@Override
	public String[] loadFolders() throws Exception {
		// read target gmail folders names
		int attemptcount = 3;
		ListLabelsResponse list = null;
		for (int i = 0; i < attemptcount; i++) {
			try {
				list = account.getService().users().labels()
						.list(account.getUserId()).execute();
				break;
			} catch (SSLHandshakeException sh) {
				if (i >= attemptcount - 1) {
					throw sh;
				} else {
					log.warn("Can't get Google folders.", sh);
				}
			}
		}

		ArrayList<String> folders = new ArrayList<String>();
		List<Label> labels;
		Label label;
		labels = list != null ? list.getLabels() : null;

		if (labels != null) {
			for (int i = 0; i < labels.size(); i++) {
				label = labels.get(i);
				if ("user".equalsIgnoreCase(label.getType())) {
					folders.add(SyncHelper.normalizeFolderName(label.getName()) + "|"
							+ label.getId());
				}
			}
		}

		// add default folder to the folders list
		if (folders.size() <= 0) {
			// When no user labels exist, the default folder name is used as both name and id, and
			// it is also made the settings' default folder.
			folders.add(Settings.getDefaultFolderName() + "|" + Settings.getDefaultFolderName());
			settings.setDefaultFolder(Settings.getDefaultFolderName());
		}

		// return array
		String[] folderarray = folders.toArray(new String[folders.size()]);

		// store folder correspondence
		SyncHelper.normalizeFolders(folderarray);
		settings.setFolders(folderarray);

		return folderarray;
	}

	@Override
	public String findOrCreateFolder(Settings currentsettings, String calculatedname,
			String gmailfolder) throws GeneralSecurityException,
			IOException {
		// find namefor folder
		return findOrCreateFolder(currentsettings, calculatedname,
				gmailfolder, true);

	}

	/**
	 * Builds the lookup name as resolveFolderName(calculatedname) + " / " + gmailfolder, or just
	 * gmailfolder when calculatedname is blank. With issync, the lookup is repeated inside
	 * synchronized(account), so two threads cannot both create the same label. createFolder calls
	 * back with issync=false for parent folders while already inside that block.
	 */
	private String findOrCreateFolder(Settings currentsettings, String calculatedname,
			String gmailfolder, boolean issync) throws GeneralSecurityException,
			IOException {
		String retval;

		String fulldocname = ((calculatedname != null
				&& calculatedname.trim().length() > 0) ? currentsettings
				.resolveFolderName(calculatedname) + " / " : "")
				+ gmailfolder;

		retval = currentsettings.findFolder(fulldocname);

		if (!ExceptionFormatter.isEmpty(retval)) {
			// folder exists
			return retval;
		}

		if (!issync) {
			return createFolder(fulldocname, " / ", currentsettings);
		} else {
			// get folders by one thread
			synchronized (account) {
				// try extract again
				retval = currentsettings.findFolder(fulldocname);
				if (!ExceptionFormatter.isEmpty(retval)) {
					// folder exists
					return retval;
				}

				return createFolder(fulldocname, " / ", currentsettings);
			}
		}
	}

	/**
	 * 
	 * @param foldername
	 *            Full folder name
	 * @param delimiter
	 *            Symbol delimiter in that does not present in the folder name
	 *            itself
	 * @param currentsettings
	 *            Settings holding the known folders
	 * @return Folder entry "name|id" of the folder created in the Google
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */
	private String createFolder(String foldername,
			String delimiter, Settings currentsettings) throws GeneralSecurityException, IOException {

		// Parent folders are created first by recursing on the text before the last delimiter; for
		// example "A / B / C" recurses on "A / B". The recursion is skipped when a known folder is
		// followed by the delimiter and a further delimiter appears later in the name.
		if (foldername.contains(delimiter)) {
			boolean ensure = true;

			for (String fldname : currentsettings.getFolders()) {
				fldname = SyncHelper.normalizeFolderName(fldname);
				if (foldername.startsWith(fldname + delimiter)
						&& foldername.indexOf(delimiter, fldname.length()
								+ delimiter.length()) > 0) {
					ensure = false;
					break;
				}
			}

			if (ensure) {
				// create parent folders
				findOrCreateFolder(currentsettings, null,
						foldername.substring(0, foldername.lastIndexOf(delimiter)), false);
			}
		}

		// 1. Create Label
		Label lb = new Label();
		// The delimiter is replaced by "/", the separator Gmail uses to nest labels. The label is
		// shown in the label list and in the message list.
		lb.setName(foldername.replace(delimiter, "/")).setLabelListVisibility(
				"labelShow").setMessageListVisibility("show");
		lb = account.getService().users().labels()
				.create(account.getUserId(), lb).execute();
		
		// 2. Put to the list
		String searchfor = SyncHelper.normalizeFolderName(lb.getName()) + "|"+ lb.getId();
		
		// The new "name|id" entry is added to the settings list only if it is not already there.
		// The list is then normalized and stored, so later findFolder calls see the label without
		// reloading it.
		ArrayList<String> addonelist = new ArrayList<String>(Arrays.asList(currentsettings.getFolders()));

		if (!addonelist.contains(searchfor)) {
			addonelist.add(searchfor);
			String[] folderarray = addonelist
					.toArray(new String[addonelist.size()]);
			SyncHelper.normalizeFolders(folderarray);
			currentsettings.setFolders(folderarray);
		}

		// return folder name
		return searchfor;
	}

	/**
	 * Builds one Gmail modify request for each changed document that has an index record, and
	 * sends them all in a single batch. Added and removed Notes folders are the two differences
	 * between the old and new lists. For example, prev [($Inbox), Work] and new [Work, Home] add
	 * Home's label and remove INBOX plus the inbox label. Documents that fail verification are
	 * skipped without a request.
	 */
	@Override
	public void applyFolderChanges() throws Exception {
		// get IDs for docs ids
		BatchRequest request = account.getService().batch();

		for (Map.Entry<String, FolderChange> mvItems : task
				.getFolderChanges().entrySet()) {
			FolderChange change = mvItems.getValue();
			IndexRecord rcd = index.findByUnid(mvItems.getKey());
			if (rcd == null) {
				continue;
			}

			ArrayList<String> addfolders = new ArrayList<String>();
			ArrayList<String> removefolders = new ArrayList<String>();

			if (change.isFoldersChanged()) {
				
				List<String> prevfolders = Arrays.asList(change.getPrevFolders());
				List<String> newfolders = Arrays.asList(change.getNewFolders());
				
				// add folders that are only in the new folders list and
				// remove folders that are only in the previous folders list
				for (String addfldname : newfolders) {
					if (!ExceptionFormatter.contains(addfldname, prevfolders, false)) {
						addfolders.add(addfldname);
					}
				}
				for (String delfldname : prevfolders) {
					if (!ExceptionFormatter.contains(delfldname, newfolders, false)) {
						removefolders.add(delfldname);
					}
				}

				// Removed folders are converted with deleted=true, so leaving ($Inbox) also
				// removes the INBOX system label.
				addfolders = new ArrayList<String>(toLabelIds(addfolders,
						false));
				removefolders = new ArrayList<String>(toLabelIds(removefolders,
						true));
			}

			// delete document
			if (change.isNeedDelDoc()) {
				addfolders.add("TRASH");
			}

			if (change.isNeedSyncUnread()) {
				// if lotus mail was delivered-unread than unread labels must
				// present in
				// add to labels
				if (change.isLotusUnread()) {
					addfolders.add("UNREAD");
				} else {
					removefolders.add("UNREAD");
				}
			}

			// if there are at least one label, that is present in add or remove
			// fror movel and remove it from one of the arrays
			ArrayList<String> duplicatedlabel = new ArrayList<String>();
			for (String l : addfolders) {
				if (removefolders.contains(l)) {
					duplicatedlabel.add(l);
					log.warn("Label \"" + l
							+ "\" is to be added and removed for one doc. UNID: "
							+ task.getUnid());
				}
			}

			// A label that appears in both lists is only removed, because it is dropped from the
			// add list.
			addfolders.removeAll(duplicatedlabel);

			ModifyMessageRequest mmr = new ModifyMessageRequest()
					.setAddLabelIds(addfolders)
					.setRemoveLabelIds(removefolders);
			if (verify(rcd)) {
				// try to move doc in Gmail
				account.getService().users().messages()
						.modify(account.getUserId(), rcd.getGoogleId(), mmr)
						.queue(request, new FolderChangeCallback(rcd, mvItems));
			}
		}

		// execute request
		executeBatch(request);

	}

	/**
	 * Maps a batch item's error to an outcome. 429 throws QuotaExceededException. 404 marks the
	 * document as missing for a later resync when resyncMissing is set, and is otherwise ignored.
	 * Any other code logs the folder change, when one is given, and throws an IOException naming
	 * the unid and the Google id.
	 */
	private void handleFailure(GoogleJsonError e, IndexRecord rcd, FolderChange ch)
			throws IOException {
		if (e.getCode() == 429) {
			throw new QuotaExceededException();
		} else if (e.getCode() == 404) {
			// check, if we need create message
			if (settings.isResyncMissing()) {
				reporter.markMissing(rcd.getUnid());
			}
		} else {
			if (ch != null) {
				log.warn("Can't update folders for UNID: \""
						+ task.getUnid()
						+ "\". NeedSyncUnread: " + ch.isNeedSyncUnread()
						+ " LotusUnread: " + ch.isLotusUnread()
						+ " NeedDelDoc: " + ch.isNeedDelDoc()
						+ " PrevFolders: "
						+ ((ch.getPrevFolders() == null) ? "-" : ExceptionFormatter
								.join(ch.getPrevFolders(), ","))
						+ " NewFolders: "
						+ ((ch.getNewFolders() == null) ? "-" : ExceptionFormatter
								.join(ch.getNewFolders(), ",")));
			}

			throw new IOException(
					"Failure to process Google doc: " + rcd.getUnid()
							+ " / " + rcd.getGoogleId() + " " + e.getMessage());
		}
	}

	/**
	 * Holds the index record and the change entry for one queued modify request, so the batch
	 * response can update the right index row.
	 */
	final class FolderChangeCallback extends JsonBatchCallback<Message> {
		private IndexRecord rcd;
		private Map.Entry<String, FolderChange> mvItems;

		FolderChangeCallback(IndexRecord rcd,
				Map.Entry<String, FolderChange> mvItems) {
			this.rcd = rcd;
			this.mvItems = mvItems;
		}

		/**
		 * Re-reads the modified message to get its new history id before updating the index
		 * folders. Errors are logged and not rethrown, so one bad response does not stop the
		 * remaining callbacks.
		 */
		@Override
		public void onSuccess(Message m, HttpHeaders responseHeaders)
				throws IOException {
			try {
				Message modified = getMessage(m.getId());
				if (index.updateFolders(rcd.getUnid(), mvItems.getValue(),
						modified.getHistoryId())) {
					reporter.incrementUpdated();
				} else {
					reporter.incrementUnchanged();
				}
			} catch (Exception e) {
				log.error("Can't process folders change", e);
			}
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
				throws IOException {
			handleFailure(e, rcd, mvItems.getValue());
		}
	}

	/**
	 * Checks that each indexed message of the task still exists in Gmail. A record that fails
	 * verification is marked missing, when that setting is on, and is not queued. The others are
	 * fetched in minimal format; success needs no action, and failures go to handleFailure, where
	 * a 404 marks the record missing and other errors end the sync.
	 */
	@Override
	public void syncIndexRecords() throws GeneralSecurityException, IOException, SQLException {
		BatchRequest requests = account.getService().batch();
		for (final Map.Entry<String, IndexRecord> idxitem : task.getIndexRecords().entrySet()) {

			IndexRecord ir = idxitem.getValue();

			// refresh the index record from Google; a record that Gmail has no copy of is missing
			if (!verify(ir, false)) {
				if (settings.isResyncMissing()) {
					reporter.markMissing(ir.getUnid());
				}
				continue;
			}

			// get message from Google
			account.getService().users().messages()
					.get(account.getUserId(), idxitem.getValue().getGoogleId())
					.setFormat("minimal")
					.queue(requests, new JsonBatchCallback<Message>() {
						public void onSuccess(Message m,
								HttpHeaders responseHeaders) throws IOException {
						}

						public void onFailure(GoogleJsonError e,
								HttpHeaders responseHeaders) throws IOException {
							handleFailure(e, idxitem.getValue(), null);
						}
					});
		}

		// execute request
		executeBatch(requests);
	}

}
