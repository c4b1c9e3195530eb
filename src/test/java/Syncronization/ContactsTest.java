/*
 * Tests contact synchronization end to end: each test writes the Notes contacts file through the
 * fixture, runs a full sync against the local Google server, and checks the listener's contact
 * counters and the contacts Google then holds. A new fixture is built before each test and its
 * server stopped after, so every test starts with an empty Google and a fresh data folder.
 */
package Syncronization;

import static org.junit.Assert.assertEquals;

import com.google.api.services.people.v1.model.Person;

import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ContactsTest {
	private Fixture f;

	@Before
	public void setUp() throws Exception {
		f = new Fixture();
	}

	@After
	public void tearDown() {
		f.google.stop();
	}

	/** The contacts in Google: name -> "e-mail phone". */
	private Map<String, String> google() {
		// A TreeMap sorts by name, so toString lists contacts alphabetically; a missing e-mail or
		// phone becomes an empty string, which is why Cy Doe reads "= +1 555 0103".
		TreeMap<String, String> contacts = new TreeMap<String, String>();
		for (Person p : f.google.getPeople().values()) {
			contacts.put(p.getNames().get(0).getUnstructuredName(),
					(p.getEmailAddresses().isEmpty() ? "" : p.getEmailAddresses().get(0).getValue()) + " "
							+ (p.getPhoneNumbers().isEmpty() ? "" : p.getPhoneNumbers().get(0).getValue()));
		}
		return contacts;
	}

	private String counters() {
		// Six counts in a fixed order: added, updated, deleted, unchanged, skipped, error.
		return f.count("incrementContactsAdded") + " " + f.count("incrementContactsUpdated") + " "
				+ f.count("incrementContactsDeleted") + " " + f.count("incrementContactsUnchanged") + " "
				+ f.count("incrementContactsSkipped") + " " + f.count("incrementContactsError");
	}

	@Test
	public void syncSendsNewChangedAndDeletedContacts() throws Exception {
		f.contacts("U1;Ann Lee;ann@example.com;+1 555 0101", "U2;Bob Roe;bob@example.com;", "U3;Cy Doe;;+1 555 0103");
		f.sync();
		assertEquals("3 0 0 0 0 0", counters());
		assertEquals("{Ann Lee=ann@example.com +1 555 0101, Bob Roe=bob@example.com , Cy Doe= +1 555 0103}", google().toString());

		f.contacts("U1;Ann Lee;ann@example.org;+1 555 0101", "U2;Bob Roe;bob@example.com;", "U4;;;+1 555 0104");
		f.sync();
		// U1's e-mail changed (updated), U3 left the file (deleted), U2 is the same (unchanged)
		// and U4 has no name (skipped).
		assertEquals("0 1 1 1 1 0", counters());
		assertEquals("{Ann Lee=ann@example.org +1 555 0101, Bob Roe=bob@example.com }", google().toString());
	}

	@Test
	public void contactRefusedByGoogleCountsAsErrorAndTheOthersGoOn() throws Exception {
		f.contacts("U1;Ann Lee;ann@example.com;", "U2;Bob Roe;bob@example.com;");
		f.sync();
		// Ann is deleted in Google, then changed in Notes: Google refuses the update
		for (Person p : f.google.getPeople().values()) {
			if (p.getNames().get(0).getUnstructuredName().equals("Ann Lee")) {
				f.account().getPeopleService().people().deleteContact(p.getResourceName()).execute();
			}
		}
		f.contacts("U1;Ann Lee;ann@example.org;", "U2;Bob Roe;bob@example.org;");
		f.sync();
		// Ann's update fails and is the one error, yet Bob's update still goes through, and Ann is
		// not created again in Google.
		assertEquals("0 1 0 0 0 1", counters());
		assertEquals("{Bob Roe=bob@example.org }", google().toString());
	}
}
