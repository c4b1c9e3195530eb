package Syncronization;

import com.google.api.services.gmail.model.MessagePartHeader;

import java.util.List;

/**
 * Helpers shared by the synchronizers.
 */
public final class SyncHelper {
	/**
	 * @return the value of the first header with that name, or null.
	 */
	public static <T> T getHeader(List<MessagePartHeader> headers, String name, Class<T> type) {
		if (headers != null) {
			for (MessagePartHeader header : headers) {
				// Names compare ignoring case. type.cast throws ClassCastException when the value
				// isn't a T.
				if (name.equalsIgnoreCase(header.getName())) {
					return type.cast(header.getValue());
				}
			}
		}
		return null;
	}

	/**
	 * Writes a folder name with " / " between its levels: "a/b" and "a / b" give "a / b".
	 */
	public static String normalizeFolderName(String name) {
		// For example "  a/ b /c " gives "a / b / c".
		return name.trim().replaceAll("\\s*/\\s*", " / ");
	}

	/**
	 * Normalizes the names of "name|id" entries in place.
	 */
	public static void normalizeFolders(String[] folders) {
		for (int i = 0; i < folders.length; i++) {
			// Runs on the whole entry, so the id after '|' passes through the same replacement.
			folders[i] = normalizeFolderName(folders[i]);
		}
	}
}
