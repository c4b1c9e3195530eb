/*
 * Checks that AboutForm.save refuses invalid input and stores valid input. A non-numeric sync
 * period or a blank mail file makes save return a non-null result and leaves the stored mail file
 * unchanged. Valid fields make it return null, and a fresh Settings reads them back.
 */
package Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Syncronization.Fixture;
import Syncronization.Settings.Settings;

import org.junit.After;
import org.junit.Test;

public class AboutFormTest {
	private Fixture f;

	@After
	public void tearDown() {
		// Stops f.google after the test.
		f.google.stop();
	}

	@Test
	public void settingsAreSavedOnlyWhenValid() throws Exception {
		f = new Fixture();
		MainForm mainForm = new MainForm(false);
		AboutForm form = new AboutForm(mainForm);
		form.autoSyncPeriodField.setText("abc");
		form.mailFileField.setText("/tmp/other");
		assertNotNull(form.save());
		form.autoSyncPeriodField.setText("15");
		form.mailFileField.setText(" ");
		assertNotNull(form.save());
		// Both rejected saves left the stored mail file at the fixture's Notes path.
		assertEquals(f.notes.getPath(), new Settings().getMailFile());

		form.mailFileField.setText("/tmp/other");
		form.autoSyncBox.setSelected(true);
		form.folderPrefixField.setText("Lotus");
		assertNull(form.save());
		Settings saved = new Settings();
		assertEquals("/tmp/other", saved.getMailFile());
		assertEquals(15, saved.getAutoSyncPeriod());
		assertTrue(saved.isAutoSyncEnabled());
		assertEquals("Lotus", saved.getFolderPrefix());
		mainForm.dispose();
	}
}
