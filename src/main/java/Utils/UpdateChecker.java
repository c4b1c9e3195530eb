package Utils;

import Forms.SettingsForm;

import Syncronization.Settings.Settings;

import java.awt.Component;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Checks the update address for a newer version of the program.
 */
public final class UpdateChecker {
	static Logger log = Logger.getLogger("mainlogger");

	/**
	 * Reads "version" and "download" from the update address and tells the user of a newer
	 * version.
	 * 
	 * @param settings
	 *            settings holding the update address
	 * @param checked
	 *            settings that record the check
	 * @return true: the settings changed and must be saved
	 */
	public static boolean check(Component parent, boolean userInitiated, Settings settings, Settings checked) {
		String title = "Check for Update";
		try {
			Properties latest = new Properties();
			InputStream in = new URL(settings.getUpdateUrl()).openStream();
			try {
				latest.load(in);
			} finally {
				in.close();
			}
			// A missing "version" entry throws here and is handled below as a failed check.
			String version = latest.getProperty("version").trim();
			// A part that is not a number, as in "1.2b", makes compare throw; that also ends in
			// the catch.
			if (compare(version, SettingsForm.VERSION) > 0) {
				log.info("Version " + version + " is available.");
				JOptionPane.showMessageDialog(parent, "Version " + version + " of " + SettingsForm.buildTitle(false)
						+ " is available at " + latest.getProperty("download") + ".", title,
						JOptionPane.INFORMATION_MESSAGE);
			} else if (userInitiated) {
				JOptionPane.showMessageDialog(parent, SettingsForm.buildTitle(true) + " is up to date.", title,
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			log.warn("Can't check for update: " + ExceptionFormatter.format(ex), ex);
			// Failures are always logged but shown only on a user request.
			if (userInitiated) {
				JOptionPane.showMessageDialog(parent, "Can't check for update: " + ExceptionFormatter.format(ex),
						title, JOptionPane.ERROR_MESSAGE);
			}
		}
		// Runs after success and failure alike, so every call records a check and returns true.
		checked.setLastUpdateCheckDate(new Date());
		checked.setUpdateCheckRequested(false);
		return true;
	}

	/**
	 * Compares two versions part by part: "1.10" is newer than "1.9".
	 */
	private static int compare(String version, String other) {
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A missing part counts as 0, so "1.2" equals "1.2.0"; parts compare as numbers, 10 >
			// 9.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
