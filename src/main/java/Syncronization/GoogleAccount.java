package Syncronization;

import Utils.NetworkInterfaces;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.people.v1.PeopleService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Google account: its Gmail and People services at the configured root address.
 * Sign-in is not part of the program: the services are built without credentials.
 */
public final class GoogleAccount {
	private static final String APPLICATION_NAME = "Awesync.Mail";

	/**
	 * Serializes the batch requests of the account.
	 */
	public final Lock googleLock = new ReentrantLock();

	private final HttpTransport transport = new NetHttpTransport();
	/**
	 * Each service is built on the first call and reused after it. Both share one transport.
	 */
	private Gmail gmail;
	private PeopleService people;

	public Gmail getService() throws GeneralSecurityException, IOException {
		if (gmail == null) {
			// The root address is read once, when the service is built; a later change doesn't
			// reach a service already built.
			gmail = new Gmail.Builder(transport, GsonFactory.getDefaultInstance(), null)
					.setRootUrl(NetworkInterfaces.getRootUrl())
					.setApplicationName(APPLICATION_NAME).build();
		}
		return gmail;
	}

	public PeopleService getPeopleService() {
		if (people == null) {
			people = new PeopleService.Builder(transport, GsonFactory.getDefaultInstance(), null)
					.setRootUrl(NetworkInterfaces.getRootUrl())
					.setApplicationName(APPLICATION_NAME).build();
		}
		return people;
	}

	public String getUserId() {
		// "me" is the Gmail API's alias for the account the requests are made for.
		return "me";
	}
}
