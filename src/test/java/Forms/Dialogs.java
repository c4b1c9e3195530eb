package Forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Finds the dialog a window opened, as a user sees it.
 */
public final class Dialogs {
	/**
	 * Waits up to ten seconds for a visible dialog whose title contains the text; returns the
	 * texts it shows and closes it.
	 */
	public static String closeDialog(String title) throws InterruptedException {
		// 100 tries of 100 ms give the ten-second wait.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				// A partial title is enough; the first match in Window.getWindows order is taken.
				if (window instanceof JDialog && window.isVisible() && ((JDialog) window).getTitle().contains(title)) {
					String text = text(window);
					// Disposed so a later lookup does not find it again.
					window.dispose();
					return text;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog \"" + title + "\"");
	}

	private static String text(Component component) {
		// Collects every JLabel text depth-first, one per line; other components add no text.
		String text = component instanceof JLabel ? ((JLabel) component).getText() + "\n" : "";
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				text += text(child);
			}
		}
		return text;
	}
}
