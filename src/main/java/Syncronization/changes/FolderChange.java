/*
 * Compares a document's folders and unread mark as kept in the index with their current Notes
 * values, and keeps the result for the steps that update Gmail and the index. Folders are compared
 * as case-insensitive sets, so order, repeated names and letter case are not a change. The unread
 * mark counts as changed only when the two flags differ.
 */
package Syncronization.changes;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * What changed for one Notes document since the last synchronization.
 */
public final class FolderChange {
	private final String[] prevFolders;
	private final String[] newFolders;
	private final boolean foldersChanged;
	private final boolean needDelDoc;
	private final boolean needSyncUnread;
	private final boolean lotusUnread;

	/**
	 * Compares the indexed state of a document with its state in Notes.
	 */
	public FolderChange(String[] prevFolders, boolean prevUnread, String[] newFolders,
			boolean newUnread, boolean needDelDoc) {
		this.prevFolders = prevFolders;
		this.newFolders = newFolders;
		// Example: {"Inbox", "Work"} against {"work", "INBOX", "Inbox"} gives equal sets, so
		// foldersChanged is false.
		TreeSet<String> prev = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// Both arrays must be non-null, since Arrays.asList rejects null.
		prev.addAll(Arrays.asList(prevFolders));
		TreeSet<String> now = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		now.addAll(Arrays.asList(newFolders));
		this.foldersChanged = !prev.equals(now);
		this.needSyncUnread = prevUnread != newUnread;
		// Keeps the Notes value itself, not just whether it changed.
		this.lotusUnread = newUnread;
		this.needDelDoc = needDelDoc;
	}

	public boolean isFoldersChanged() {
		return foldersChanged;
	}

	public String[] getPrevFolders() {
		return prevFolders;
	}

	public String[] getNewFolders() {
		return newFolders;
	}

	public boolean isNeedDelDoc() {
		return needDelDoc;
	}

	public boolean isNeedSyncUnread() {
		return needSyncUnread;
	}

	public boolean isLotusUnread() {
		return lotusUnread;
	}
}
