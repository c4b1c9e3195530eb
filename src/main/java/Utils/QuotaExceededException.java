package Utils;

import java.io.IOException;

/**
 * Google answered that the quota of the account is used up for now.
 */
public final class QuotaExceededException extends IOException {
	/**
	 * An IOException, so it passes through methods that declare only IOException.
	 */
	public QuotaExceededException() {
		super("Google quota exceeded.");
	}
}
