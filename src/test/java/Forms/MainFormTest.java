/*
 * Runs the main window against the Fixture's Notes data and f.google, both in this process and as
 * a separate java process with its own user.home. The tests check the counters after a sync,
 * removal of an old exit file, the single-instance check and -exit request, an exit that waits for
 * a running upload, and the trial dialog. Helpers read private labels by reflection and poll the
 * sync log in the data folder.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Fixture;
import Syncronization.Settings.Settings;
import Xml.Index.EmailsIndex;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainFormTest {
	private Fixture f;
	private MainForm form;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
	}

	@After
	public void tearDown() {
		f.google.stop();
		if (form != null) {
			form.dispose();
		}
	}

	/**
	 * Reads a private JLabel field of the form by name, so the names used by the tests must match
	 * MainForm's fields.
	 */
	private String label(String name) throws Exception {
		Field field = MainForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((JLabel) field.get(form)).getText();
	}

	private static boolean logSays(String text) throws Exception {
		File log = new File(Settings.getDataDir(), "sync.log");
		// Reads the whole log each time; a missing log counts as not containing the text.
		return log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text);
	}

	@Test
	public void syncNowButtonSyncsMailAndContacts() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		f.mail("B2", "<b@x>", "X-Notes-Folders: Projects");
		f.contacts("U1;Ann Lee;ann@example.com;");
		form = new MainForm(false);
		form.syncButton.doClick();
		// Polls for up to ten seconds (100 times 100 ms) for the button text to return to "Sync
		// Now!", which this test takes as the end of the run.
		for (int i = 0; i < 100 && !"Sync Now!".equals(form.syncButton.getText()); i++) {
			Thread.sleep(100);
		}
		assertEquals("2", label("messagesAddedLabel"));
		assertEquals("1", label("contactsAddedLabel"));
		assertEquals(2, f.google.getMessages().size());
	}

	@Test
	public void exitFileOlderThanAMinuteIsOnlyRemoved() throws Exception {
		form = new MainForm(false);
		File exit = new File(Settings.getDataDir(), "exit.txt");
		Files.write(exit.toPath(), "Need exit".getBytes());
		// Backdated by two minutes, past the one-minute age the test name refers to.
		exit.setLastModified(System.currentTimeMillis() - 120000);
		for (int i = 0; i < 30 && exit.exists(); i++) {
			Thread.sleep(100);
		}
		// removed, and the program goes on (an exit would end this test run)
		assertFalse(exit.exists());
	}

	private Process program(String... args) throws Exception {
		// The child gets this test's class path and the fixture's home as user.home, so it reads
		// the same settings and data folder; inheritIO puts its output in the test log.
		ArrayList<String> command = new ArrayList<String>(Arrays.asList("java", "-Duser.home=" + f.home, "-cp",
				System.getProperty("java.class.path"), "Forms.MainForm"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).inheritIO().start();
	}

	@Test
	public void secondStartIsRefusedAndExitStopsTheRunningOne() throws Exception {
		Process running = program();
		// Waits up to thirty seconds for the child to log its network interfaces, which is taken
		// as the sign that it has started.
		for (int i = 0; i < 300 && !logSays("Network interface"); i++) {
			Thread.sleep(100);
		}
		assertFalse(MainForm.checkSingleInstance(new String[0]));
		assertTrue(logSays("Another instance of this application is already running"));

		assertFalse(MainForm.checkSingleInstance(new String[] { "-exit" }));
		assertTrue(running.waitFor(10, TimeUnit.SECONDS));

		// nobody answers: the request is given up after its wait
		long start = System.currentTimeMillis();
		// With the first instance gone, no one answers: the request waits at least five seconds
		// and leaves no exit.txt behind.
		assertFalse(MainForm.checkSingleInstance(new String[] { "-exit" }));
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertFalse(new File(Settings.getDataDir(), "exit.txt").exists());
	}

	@Test
	public void exitDuringASyncWaitsForTheSyncToStop() throws Exception {
		f.mail("A1", "<a@x>", "X-Notes-Folders: ($Inbox)");
		final CountDownLatch uploading = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The hook blocks the upload until release is counted down, holding the sync in mid-upload
		// while the exit request arrives.
		f.google.beforeUpload = new Runnable() {
			public void run() {
				uploading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		// the first automatic synchronization starts half a minute after the start
		Process running = program("-exitwhendone");
		try {
			assertTrue(uploading.await(60, TimeUnit.SECONDS));
			assertFalse(MainForm.checkSingleInstance(new String[] { "-exit" }));
			// The child must still be running two seconds after -exit, because its sync has not
			// finished.
			assertFalse(running.waitFor(2, TimeUnit.SECONDS));
		} finally {
			// Released in finally, so a failed assertion does not leave the child blocked.
			release.countDown();
		}
		assertTrue(running.waitFor(30, TimeUnit.SECONDS));
		// the message sent before the exit is in the index, so the next sync does not send it again
		EmailsIndex index = new EmailsIndex(Settings.getDataDir());
		assertNotNull(index.findByUnid("A1"));
		index.close();
	}

	@Test
	public void expiredTrialOpensTheAboutDialogWhenTheWindowOpens() throws Exception {
		// Sets trialEndDate to 1000 and saves it, so the opened window finds the trial expired.
		f.settings.setProperty("trialEndDate", "1000");
		f.saveSettings();
		form = new MainForm(false);
		form.pack();
		form.setVisible(true);
		assertTrue(Dialogs.closeDialog("About").contains("Trial period expired."));
	}
}
