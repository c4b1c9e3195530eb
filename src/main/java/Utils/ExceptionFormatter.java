package Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Text helpers: exception messages, empty checks, joining and searching lists.
 */
public final class ExceptionFormatter {
	/**
	 * The message of the exception, or its class name when it has none.
	 */
	public static String format(Throwable throwable) {
		// Null gives an empty string, so the result can always be concatenated.
		if (throwable == null) {
			return "";
		}
		String message = throwable.getMessage();
		// A message of only blanks counts as none.
		if (isEmpty(message)) {
			return throwable.getClass().getName();
		}
		return message;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Joins the values with the separator; a null list gives an empty string.
	 */
	public static String join(List<String> values, String separator) {
		if (values == null) {
			return "";
		}
		return String.join(separator, values);
	}

	public static String join(String[] values, String separator) {
		return join(values == null ? null : Arrays.asList(values), separator);
	}

	/**
	 * The list must not be null; a null value matches no item in either mode.
	 */
	public static boolean contains(String value, List<String> values, boolean caseSensitive) {
		for (String item : values) {
			if (caseSensitive ? item.equals(value) : item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
}
