/*
 * Shows the log file in a modal, read-only text area that starts scrolled to the end, with a Close
 * button below. The whole file is read into memory as UTF-8 when the dialog is built, and a
 * missing file gives an empty area.
 */
package Forms;

import Syncronization.Settings.Settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The full log: the log file that AboutForm.initLogging() writes, read-only.
 */
public final class LogForm extends JDialog
{
    public LogForm(MainForm mainForm, Settings settings) throws IOException
    {
        super(mainForm, "Full Log", true);
        mainForm.openDialog(this);

        File file = AboutForm.logFile();
        // The file is read only once, so lines logged while the dialog is open appear only after
        // it is reopened.
        JTextArea text = new JTextArea(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "");
        text.setEditable(false);
        // scrolled to the end
        text.setCaretPosition(text.getDocument().getLength());

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        // The scroll pane fills both directions and wants to grow, so it takes all extra space
        // when the dialog is resized, while the button row keeps its fixed height.
        panel.add(new JScrollPane(text), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        panel.add(AboutForm.buttonRow(AboutForm.closeButton(this, "Close")), AboutForm.cell(1, 0, 1));
        this.setContentPane(panel);
    }
}
