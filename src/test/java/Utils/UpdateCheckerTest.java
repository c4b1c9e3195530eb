/*
 * Tests the update check a user asks for. updateUrl points at update.txt in the fixture's home
 * folder, which the local server returns for a GET, so each check reads the text the test wrote
 * there.
 */
package Utils;

import static org.junit.Assert.assertTrue;

import Forms.Dialogs;

import Syncronization.Fixture;
import Syncronization.Settings.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateCheckerTest {
	private Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
		f.settings.setProperty("updateUrl", "http://127.0.0.1:" + f.google.getPort() + "/update.txt");
		f.saveSettings();
	}

	@After
	public void tearDown() {
		f.google.stop();
	}

	/** Checks as the user asks for it; returns what the dialog says. */
	private String check(String update) throws Exception {
		Files.write(new File(f.home, "update.txt").toPath(), update.getBytes());
		final Settings settings = new Settings();
		// The check runs on its own thread because it opens a dialog, which closeDialog then
		// closes, returning its text.
		new Thread(new Runnable() {
			public void run() {
				UpdateChecker.check(null, true, settings, settings);
			}
		}).start();
		String said = Dialogs.closeDialog("Check for Update");
		// A short pause lets the check finish before its last-check date is read; that date must
		// be set even when the server is down.
		Thread.sleep(200);
		assertTrue(settings.getLastUpdateCheckDate().getTime() > System.currentTimeMillis() - 60000);
		return said;
	}

	@Test
	public void newerSameAndUnreachable() throws Exception {
		assertTrue(check("version=1.2.0\ndownload=http://example.com/setup\n").contains("Version 1.2.0 of Awesync.Mail is available at http://example.com/setup."));
		assertTrue(check("version=1.0.0\n").contains("is up to date"));
		f.google.stop();
		assertTrue(check("version=1.2.0\n").contains("Can't check for update"));
	}
}
