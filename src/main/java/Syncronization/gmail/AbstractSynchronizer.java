package Syncronization.gmail;

import Syncronization.GoogleAccount;
import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Xml.Index.EmailsIndex;
import Xml.Index.IndexRecord;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

/**
 * A synchronizer of one task with one mail service.
 */
public abstract class AbstractSynchronizer {
	/**
	 * Shared with the subclasses, which use them for the task, the account, reporting and the
	 * index.
	 */
	protected Synchronizer.SyncTask task;
	protected GoogleAccount account;
	protected Synchronizer reporter;
	protected EmailsIndex index;
	protected Settings settings;
	protected boolean connected;

	protected AbstractSynchronizer(Synchronizer.SyncTask task, GoogleAccount account,
			Synchronizer reporter, EmailsIndex index, Settings settings, String version) {
		this.task = task;
		this.account = account;
		this.reporter = reporter;
		this.index = index;
		this.settings = settings;
	}

	/**
	 * Sends the exported MIME file of the task's document.
	 */
	public abstract void uploadMessage(String fname) throws Exception;

	/**
	 * @return the values of one header of the indexed messages that the service holds.
	 */
	public abstract String[] readHeaders(IndexRecord[] rdocs, String headerName) throws Exception;

	public abstract String[] loadFolders() throws Exception;

	public abstract String findOrCreateFolder(Settings settings, String calculatedname,
			String folder) throws GeneralSecurityException, IOException;

	public abstract void applyFolderChanges() throws Exception;

	/**
	 * Also declares SQLException because this step writes to the index database.
	 */
	public abstract void syncIndexRecords() throws GeneralSecurityException, IOException, SQLException;

	/**
	 * The exported file of a document is missing.
	 */
	public static final class FileMissingException extends IOException {
		public FileMissingException(String fname) {
			super("File " + fname + " is not found.");
		}
	}
}
