/*
 * Maps the os.name system property to one of the three Settings system values by its lowercase
 * prefix; a missing or unrecognized name falls back to LINUX.
 */
package Contacts;

import Syncronization.Settings.Settings;

/**
 * Detects the operating system the program runs on.
 */
public final class OperatingSystem {
	public static Settings.CurrentOS.System detect() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return Settings.CurrentOS.System.WINDOWS;
		}
		if (name.startsWith("mac")) {
			return Settings.CurrentOS.System.MAC;
		}
		return Settings.CurrentOS.System.LINUX;
	}
}
