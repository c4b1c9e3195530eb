package Utils;

import Syncronization.Settings.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The machine's network interfaces and the address the Google services are reached at.
 */
public final class NetworkInterfaces {
	private static String rootUrl;

	/**
	 * @return the names of the network interfaces that are up.
	 */
	public static List<String> getNames() throws SocketException {
		ArrayList<String> names = new ArrayList<String>();
		// isUp may throw SocketException, which ends the whole listing.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp()) {
				names.add(ni.getDisplayName());
			}
		}
		return names;
	}

	/**
	 * Makes url the root address of the Google services.
	 */
	public static void configure(Settings settings, String url) {
		rootUrl = url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Null until configure has run.
	 */
	public static String getRootUrl() {
		return rootUrl;
	}
}
