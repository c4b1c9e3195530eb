/*
 * Keeps the program's settings as string properties in settings.properties, in a folder under the
 * user's home. Typed getters parse the stored text against fixed defaults, setters store
 * String.valueOf of the value, and nothing reaches disk until save() rewrites the whole file. A
 * first run, detected by the file being absent, loads nothing and instead seeds a trial end date
 * thirty days ahead. Dates are stored as epoch milliseconds and folders as newline-joined
 * "name|id" entries.
 */
package Syncronization.Settings;

import Syncronization.SyncHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Settings of the program, kept in a properties file in the data folder.
 */
public final class Settings {
	public static final class CurrentOS {
		public enum System {
			WINDOWS, MAC, LINUX
		}
	}

	/**
	 * The date before any synchronization.
	 */
	public static final Date initialDate = new Date(0);

	/**
	 * Multiplied by 86400000 ms per day, 30 days make 2,592,000,000 ms. The L suffix keeps the
	 * product in long arithmetic, beyond the int range.
	 */
	private static final long TRIAL_DAYS = 30;

	private final Properties properties = new Properties();
	private final boolean firstRun;

	public Settings() throws IOException {
		File file = getFile();
		// Decided once, at construction; the flag stays true for this object even after save() has
		// created the file.
		firstRun = !file.exists();
		if (firstRun) {
			// the trial starts with the first run and is stored with the first save
			set("trialEndDate", new Date().getTime() + TRIAL_DAYS * 86400000L);
		} else {
			InputStream in = new FileInputStream(file);
			try {
				// Properties.load reads the file as ISO 8859-1 with escapes, the same format that
				// store() writes.
				properties.load(in);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * @return the data folder under the user's home, ending with a separator.
	 */
	public static String getDataDir() {
		File dir = new File(java.lang.System.getProperty("user.home"), ".mailsync");
		// Called on every lookup, and the result of mkdirs is ignored. The returned path keeps a
		// trailing separator, for example "/home/u/.mailsync/", so callers can append a file name.
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	private static File getFile() {
		return new File(getDataDir(), "settings.properties");
	}

	public void save() throws IOException {
		// Replaces the whole file with every property held in memory, including those this run
		// never changed.
		OutputStream out = new FileOutputStream(getFile());
		try {
			properties.store(out, "Mail and contacts synchronization settings");
		} finally {
			out.close();
		}
	}

	private String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	private boolean is(String key, boolean defaultValue) {
		// Boolean.parseBoolean reads anything other than "true", ignoring case, as false. A
		// malformed stored value therefore turns off even an option whose default is true.
		return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
	}

	private Date date(String key) {
		String value = get(key, null);
		// Long.parseLong throws NumberFormatException if the stored text is not a number.
		return value == null ? null : new Date(Long.parseLong(value));
	}

	private void set(String key, Object value) {
		// String.valueOf turns a null value into the text "null".
		properties.setProperty(key, String.valueOf(value));
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public String getProtocol() {
		return get("protocol", "https");
	}

	public String getHost() {
		return get("host", "www.googleapis.com");
	}

	/**
	 * @return the folder of the IBM Notes mail file.
	 */
	public String getMailFile() {
		return get("mailFile", "");
	}

	public void setMailFile(String mailFile) {
		set("mailFile", mailFile);
	}

	public String getUpdateUrl() {
		return get("updateUrl", "");
	}

	public boolean isKeepInbox() {
		return is("keepInbox", true);
	}

	public void setKeepInbox(boolean keepInbox) {
		set("keepInbox", keepInbox);
	}

	public String getInboxLabel() {
		return get("inboxLabel", "INBOX");
	}

	public String getFolderPrefix() {
		return get("folderPrefix", "Notes");
	}

	public void setFolderPrefix(String prefix) {
		set("folderPrefix", prefix);
	}

	public static String getDefaultFolderName() {
		return "INBOX";
	}

	public void setDefaultFolder(String folder) {
		set("defaultFolder", folder);
	}

	/**
	 * @return the known Gmail folders as "Folder / Sub|labelId" entries.
	 */
	public String[] getFolders() {
		String value = get("folders", "");
		// The empty check is needed because "".split gives one empty entry rather than none.
		return value.length() == 0 ? new String[0] : value.split("\n");
	}

	public void setFolders(String[] folders) {
		set("folders", String.join("\n", folders));
	}

	/**
	 * @return the "name|id" entry of the folder with that name, or null.
	 */
	public String findFolder(String name) {
		String wanted = SyncHelper.normalizeFolderName(name);
		for (String folder : getFolders()) {
			// Compares the part before the last '|' with the normalized name, ignoring case. Every
			// stored entry must contain '|', or substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			if (folder.substring(0, folder.lastIndexOf('|')).equalsIgnoreCase(wanted)) {
				return folder;
			}
		}
		return null;
	}

	public String resolveFolderName(String name) {
		return SyncHelper.normalizeFolderName(name);
	}

	public boolean isResyncMissing() {
		return is("resyncMissing", false);
	}

	public void setResyncMissing(boolean resync) {
		set("resyncMissing", resync);
	}

	public boolean isAutoSyncEnabled() {
		return is("autoSync", false);
	}

	public void setAutoSyncEnabled(boolean enabled) {
		set("autoSync", enabled);
	}

	/**
	 * @return the auto sync period in minutes.
	 */
	public int getAutoSyncPeriod() {
		// A stored value that is not a whole number makes parseInt throw; a missing value gives 60
		// minutes.
		return Integer.parseInt(get("autoSyncPeriod", "60"));
	}

	public void setAutoSyncPeriod(int minutes) {
		set("autoSyncPeriod", minutes);
	}

	/**
	 * @return true when a product key is stored and its expiry date has passed.
	 */
	public boolean isKeyExpired() {
		Date expires = date("keyExpiryDate");
		// With no stored key date the key never counts as expired.
		return expires != null && expires.before(new Date());
	}

	public Date getTrialEndDate() {
		Date end = date("trialEndDate");
		// A missing trial date returns epoch 0, so checkLicense reports the trial as expired.
		return end == null ? initialDate : end;
	}

	public boolean isUpdateCheckRequested() {
		return is("updateCheckRequested", false);
	}

	public void setUpdateCheckRequested(boolean requested) {
		set("updateCheckRequested", requested);
	}

	public boolean isAutoUpdateCheckEnabled() {
		return is("autoUpdateCheck", false);
	}

	public void setAutoUpdateCheckEnabled(boolean enabled) {
		set("autoUpdateCheck", enabled);
	}

	public Date getLastUpdateCheckDate() {
		Date last = date("lastUpdateCheckDate");
		// A missing date returns epoch 0, so any comparison treats the last check as long past.
		return last == null ? initialDate : last;
	}

	public void setLastUpdateCheckDate(Date date) {
		set("lastUpdateCheckDate", date.getTime());
	}
}
