package Xml.Index;

/**
 * One Notes mail document as it was sent to Gmail.
 */
public final class IndexRecord {
	/**
	 * Package-private so EmailsIndex fills them directly; other packages only read them.
	 */
	String unid;
	String notesId;
	String messageId;
	String googleId;
	String googleThreadId;
	String[] folders;
	boolean unread;
	boolean deleted;

	public String getUnid() {
		return unid;
	}

	public String getNotesId() {
		return notesId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getGoogleId() {
		return googleId;
	}

	public String getGoogleThreadId() {
		return googleThreadId;
	}

	/**
	 * Never null for a record read from the index; the array is returned itself, not a copy.
	 */
	public String[] getFolders() {
		return folders;
	}

	public boolean isUnread() {
		return unread;
	}

	/**
	 * @return true when the document was deleted in Notes and its message moved to Trash.
	 */
	public boolean isDeleted() {
		return deleted;
	}
}
