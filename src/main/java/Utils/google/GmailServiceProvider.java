package Utils.google;

/**
 * Thrown when a step of the synchronization failed or the synchronization was cancelled.
 */
public final class GmailServiceProvider extends Exception {
	/**
	 * The message is fixed; no cause is attached.
	 */
	public GmailServiceProvider() {
		super("Synchronization step stopped.");
	}
}
