/*
 * Builds the modal about dialog with the program name, the version and one licence line. It is
 * closed by an OK button, which is also the default button.
 */
package Forms;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The about dialog: the program, its version and the licence state.
 */
public final class SettingsForm extends JDialog
{
    /**
     * Also passed by Synchronizer to every GmailSynchronizer it creates.
     */
    public static final String VERSION = "1.0.0";

    public SettingsForm(MainForm mainForm, Settings settings, boolean licenseExpired)
    {
        super(mainForm, "About " + buildTitle(false), true);
        mainForm.openDialog(this);

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        panel.add(new JLabel(buildTitle(false)), AboutForm.cell(0, 0, 1));
        panel.add(new JLabel("Version " + VERSION), AboutForm.cell(1, 0, 1));
        // no product key is entered here
        String license = licenseExpired ? Synchronizer.checkLicense(settings)
                : "Trial period ends on " + DateFormat.getDateInstance(DateFormat.LONG).format(settings.getTrialEndDate()) + ".";
        // When licenseExpired is true, the line is the refusal text from
        // Synchronizer.checkLicense, which is null if the licence in fact allows use. Otherwise it
        // shows the trial end date in the locale's long date format.
        panel.add(new JLabel(license), AboutForm.cell(2, 0, 1));
        JButton okButton = AboutForm.closeButton(this, "OK");
        panel.add(AboutForm.buttonRow(okButton), AboutForm.cell(3, 0, 1));

        this.setContentPane(panel);
        this.getRootPane().setDefaultButton(okButton);
    }

    /**
     * @return the program's name, with its version when asked.
     */
    public static String buildTitle(boolean withVersion)
    {
        // buildTitle(true) gives "Awesync.Mail 1.0.0" and buildTitle(false) gives "Awesync.Mail".
        return "Awesync.Mail" + (withVersion ? " " + VERSION : "");
    }
}
