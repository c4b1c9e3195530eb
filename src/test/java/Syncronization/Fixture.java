package Syncronization;

import google.GoogleServer;

import interfaces.IMainFormListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import Syncronization.Settings.Settings;

/**
 * A new user's data folder, a hand-filled Notes folder and a running Google stand-in.
 */
public final class Fixture {
	public final File home;
	public final File notes;
	public final GoogleServer google;
	public final Properties settings = new Properties();
	/** What a recording listener was told: method names, with the status where there is one. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public Fixture() throws IOException {
		home = Files.createTempDirectory("mailsync").toFile();
		// Sets user.home for the whole JVM and never restores it, so each new Fixture replaces the
		// one before.
		System.setProperty("user.home", home.getPath());
		notes = new File(home, "notes");
		notes.mkdirs();
		// Port 0 lets the system pick a free port; getPort() reads the one chosen.
		google = new GoogleServer(0, home);
		settings.setProperty("protocol", "http");
		settings.setProperty("host", "127.0.0.1:" + google.getPort());
		settings.setProperty("mailFile", notes.getPath());
		// Trial end one day (86400000 ms) ahead, so a sync is not refused as expired unless a test
		// overrides it.
		settings.setProperty("trialEndDate", Long.toString(System.currentTimeMillis() + 86400000L));
		saveSettings();
	}

	public void saveSettings() throws IOException {
		// The file name is appended with no separator, so this relies on getDataDir() returning a
		// path that ends in one.
		OutputStream out = new FileOutputStream(Settings.getDataDir() + "settings.properties");
		settings.store(out, null);
		out.close();
	}

	/**
	 * Writes a Notes mail document; the extra lines are headers such as "X-Notes-Folders: ($Inbox)".
	 */
	public void mail(String unid, String messageId, String... headers) throws IOException {
		// CRLF line ends; the unid is both the subject and the file name, so writing the same unid
		// again replaces the document. With no headers given, the body starts with one extra blank
		// line.
		String text = "Message-ID: " + messageId + "\r\nFrom: a@example.com\r\nSubject: " + unid
				+ "\r\nDate: Mon, 2 Mar 2026 10:00:00 +0000\r\n" + String.join("\r\n", headers)
				+ "\r\n\r\nBody of " + unid + "\r\n";
		Files.write(new File(notes, unid + ".eml").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public void contacts(String... lines) throws IOException {
		Files.write(new File(notes, "contacts.txt").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The Google account as the program builds it, at the stand-in.
	 */
	public GoogleAccount account() {
		Utils.NetworkInterfaces.configure(null, "http://127.0.0.1:" + google.getPort());
		return new GoogleAccount();
	}

	public IMainFormListener listener() {
		return (IMainFormListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMainFormListener.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Integer arguments are left out, so counter calls are recorded as bare
						// names such as "incrementContactsAdded", while others carry their first
						// argument, as in "onSyncFinished COMPLETED". Every call returns null, so
						// a listener method with a primitive return type would throw here.
						calls.add(method.getName() + (args != null && !(args[0] instanceof Integer) ? " " + args[0] : ""));
						return null;
					}
				});
	}

	public int count(String call) {
		// Counts a copy, since the listener may be called from other threads while the list is
		// read.
		return Collections.frequency(new ArrayList<String>(calls), call);
	}

	/**
	 * Runs one synchronization as the main window starts it.
	 */
	public Synchronizer sync() {
		// Cleared first so counts cover this run only; run() executes on the caller's thread.
		calls.clear();
		Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
		synchronizer.setListener(listener());
		synchronizer.run();
		return synchronizer;
	}
}
