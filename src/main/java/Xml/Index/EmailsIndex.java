/*
 * Keeps the synchronization index in an H2 database file in the data folder. The emails table is
 * keyed by Notes UNID and holds the Message-ID, references, Gmail ids, folders, labels, unread and
 * deleted flags; the contacts table is also keyed by UNID. Every query goes through prepare, which
 * binds values in order, and execute or select, which close their statement when done. Lists are
 * packed into one text column with a line break around each value, so SQL can test for one whole
 * value. Records are filled field by field, and refs, labels and historyid are written but not
 * read back into them.
 */
package Xml.Index;

import Syncronization.changes.FolderChange;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The index of the synchronized mail documents and contacts: an embedded database in the data
 * folder.
 */
public final class EmailsIndex {
	/**
	 * select reads columns by position (1 unid through 11 deleted), and add binds its values in
	 * this order, so these three must change together.
	 */
	private static final String COLUMNS = "unid, noteid, messageid, refs, googleid, threadid, folders, labels, unread, historyid, deleted";

	private final Connection connection;

	public EmailsIndex(String dataDir) throws SQLException {
		// The folder path is joined directly to "index", so dataDir must end with a separator for
		// the file to go inside it.
		connection = DriverManager.getConnection("jdbc:h2:file:" + dataDir + "index");
		// Tables are created only when missing, so opening an existing index keeps its rows.
		execute("CREATE TABLE IF NOT EXISTS emails (unid VARCHAR PRIMARY KEY, noteid VARCHAR, messageid VARCHAR, refs VARCHAR, googleid VARCHAR, threadid VARCHAR, folders VARCHAR, labels VARCHAR, unread BOOLEAN, historyid VARCHAR, deleted BOOLEAN)");
		execute("CREATE TABLE IF NOT EXISTS contacts (unid VARCHAR PRIMARY KEY, resourcename VARCHAR, data VARCHAR)");
	}

	public void close() throws SQLException {
		connection.close();
	}

	/**
	 * Binds with 1-based indexes in the order given; setObject lets strings, booleans and nulls
	 * take the same path.
	 */
	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	/**
	 * Returns the row count from executeUpdate; the statement is closed even when the update
	 * throws.
	 */
	private int execute(String sql, Object... values) throws SQLException {
		PreparedStatement statement = prepare(sql, values);
		try {
			return statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * Values are kept one a line, with a line break before and after, so that one value is found
	 * whole with LOCATE.
	 */
	private static String pack(String[] values) {
		// Example: {"<a@x>", "<b@x>"} becomes "\n<a@x>\n<b@x>\n", an empty array becomes "\n\n",
		// and null stays SQL NULL.
		return values == null ? null : "\n" + String.join("\n", values) + "\n";
	}

	/**
	 * Strips the outer line breaks and splits on the rest; null, blank text and the "\n\n" stored
	 * for an empty array all give an empty array.
	 */
	private static String[] unpack(String value) {
		return value == null || value.trim().length() == 0 ? new String[0]
				: value.substring(1, value.length() - 1).split("\n");
	}

	/**
	 * where is appended as raw SQL after FROM, and values bind to its ? marks in order.
	 */
	private List<IndexRecord> select(String where, Object... values) throws SQLException {
		PreparedStatement statement = prepare("SELECT " + COLUMNS + " FROM emails " + where, values);
		ArrayList<IndexRecord> records = new ArrayList<IndexRecord>();
		try {
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				IndexRecord r = new IndexRecord();
				r.unid = rs.getString(1);
				r.notesId = rs.getString(2);
				r.messageId = rs.getString(3);
				r.googleId = rs.getString(5);
				r.googleThreadId = rs.getString(6);
				r.folders = unpack(rs.getString(7));
				// A NULL unread or deleted column reads as false.
				r.unread = rs.getBoolean(9);
				r.deleted = rs.getBoolean(11);
				records.add(r);
			}
		} finally {
			statement.close();
		}
		return records;
	}

	/**
	 * A UNID matches at most one row, being the primary key; a Message-ID may match several, and
	 * then whichever row the database returns first is taken, as there is no ORDER BY.
	 */
	private IndexRecord first(List<IndexRecord> records) {
		return records.isEmpty() ? null : records.get(0);
	}

	/**
	 * Adds the record of a document, or replaces the one with the same UNID.
	 */
	public void add(String unid, String notesId, String messageId, String[] references,
			String googleId, String threadId, String[] folders, String[] labels, boolean unread,
			BigInteger historyId) throws SQLException {
		// MERGE with KEY (unid) inserts a row or overwrites every listed column of the existing
		// one, so adding a document again also resets deleted to FALSE. historyId is stored as
		// decimal text, or NULL when absent.
		execute("MERGE INTO emails (" + COLUMNS + ") KEY (unid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, FALSE)",
				unid, notesId, messageId, pack(references), googleId, threadId, pack(folders),
				pack(labels), unread, Objects.toString(historyId, null));
	}

	public IndexRecord findByUnid(String unid) throws SQLException {
		return first(select("WHERE unid = ?", unid));
	}

	public IndexRecord findByMessageId(String messageId) throws SQLException {
		return first(select("WHERE messageid = ?", messageId));
	}

	public List<IndexRecord> getAllRecords() throws SQLException {
		return select("ORDER BY unid");
	}

	public HashMap<String, IndexRecord> getRecordsByThread(String threadId) throws SQLException {
		HashMap<String, IndexRecord> records = new HashMap<String, IndexRecord>();
		// Keyed by UNID; a null threadId matches no row, since = NULL is never true in SQL.
		for (IndexRecord r : select("WHERE threadid = ?", threadId)) {
			records.put(r.unid, r);
		}
		return records;
	}

	/**
	 * @return per Google thread, how many indexed messages reference one of the Message-IDs.
	 */
	public HashMap<String, Integer> getThreadCounts(String[] messageIds) throws SQLException {
		String[] wrapped = new String[messageIds.length];
		for (int i = 0; i < messageIds.length; i++) {
			// Wrapped in line breaks as pack does, so "<a@x>" matches only a whole value in refs,
			// not a longer id that contains it.
			wrapped[i] = "\n" + messageIds[i] + "\n";
		}
		return countThreads("LOCATE(?, refs) > 0", wrapped);
	}

	/**
	 * @return per Google thread, how many indexed messages have one of the Message-IDs as their
	 *         own.
	 */
	public HashMap<String, Integer> getDirectThreadCounts(String[] messageIds) throws SQLException {
		return countThreads("messageid = ?", messageIds);
	}

	private HashMap<String, Integer> countThreads(String condition, String[] values)
			throws SQLException {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		// An empty array returns early, because an empty OR group would make the query "()", which
		// is not valid SQL.
		if (values.length == 0) {
			return counts;
		}
		// Example: two ids give "messageid = ? OR messageid = ?", and each value binds to its own
		// marker in order.
		String where = String.join(" OR ", Collections.nCopies(values.length, condition));
		// Rows without a thread id are left out, so a message not yet sent to Gmail is never
		// counted.
		PreparedStatement statement = prepare("SELECT threadid, COUNT(*) FROM emails WHERE threadid IS NOT NULL AND ("
				+ where + ") GROUP BY threadid", (Object[]) values);
		try {
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				counts.put(rs.getString(1), rs.getInt(2));
			}
		} finally {
			statement.close();
		}
		return counts;
	}

	/**
	 * Stores the Gmail ids found for the record, in the database and in the record.
	 */
	public void update(IndexRecord record, String googleId, String threadId, BigInteger historyId)
			throws SQLException {
		// The caller's record object gets the ids too, so it need not be read again; historyid is
		// replaced while folders and flags stay as they are.
		record.googleId = googleId;
		record.googleThreadId = threadId;
		execute("UPDATE emails SET googleid = ?, threadid = ?, historyid = ? WHERE unid = ?", googleId,
				threadId, Objects.toString(historyId, null), record.unid);
	}

	/**
	 * Stores the new folders, read mark and deletion of a document.
	 *
	 * @return true when the record changed.
	 */
	public boolean updateFolders(String unid, FolderChange change, BigInteger historyId)
			throws SQLException {
		IndexRecord record = findByUnid(unid);
		if (record == null) {
			// An unindexed UNID returns false without writing anything.
			return false;
		}
		// Measured before the write. Arrays.equals is exact and ordered, unlike the set test in
		// FolderChange, so a reordered folder list reports a change here. The row is written even
		// when nothing changed, which refreshes historyid.
		boolean changed = !Arrays.equals(record.folders, change.getNewFolders())
				|| record.unread != change.isLotusUnread() || record.deleted != change.isNeedDelDoc();
		execute("UPDATE emails SET folders = ?, unread = ?, deleted = ?, historyid = ? WHERE unid = ?",
				pack(change.getNewFolders()), change.isLotusUnread(), change.isNeedDelDoc(),
				Objects.toString(historyId, null), unid);
		return changed;
	}

	/**
	 * @return the synchronized contacts: UNID -> { resource name in Google, contact data }.
	 */
	public HashMap<String, String[]> getContacts() throws SQLException {
		HashMap<String, String[]> contacts = new HashMap<String, String[]>();
		PreparedStatement statement = prepare("SELECT unid, resourcename, data FROM contacts");
		try {
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				// Index 0 holds the resource name and index 1 the stored data; a NULL column comes
				// back as null.
				contacts.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3) });
			}
		} finally {
			statement.close();
		}
		return contacts;
	}

	public void putContact(String unid, String resourceName, String data) throws SQLException {
		execute("MERGE INTO contacts (unid, resourcename, data) KEY (unid) VALUES (?, ?, ?)", unid,
				resourceName, data);
	}

	public void removeContact(String unid) throws SQLException {
		// Deleting an unknown UNID changes no row and raises no error.
		execute("DELETE FROM contacts WHERE unid = ?", unid);
	}
}
