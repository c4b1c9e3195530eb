/*
 * Builds the modal settings dialog. The constructor loads a fresh Settings, copies each value into
 * a text field or check box, and lays them out on a seven-row, two-column grid. OK runs save(),
 * which checks the input, writes it back and stores the file; Cancel only disposes the dialog. The
 * class also holds static helpers that the other dialogs share: grid cells, a right-aligned button
 * row, a closing button, the log file path, logging setup and icon loading.
 */
package Forms;

import Syncronization.Settings.Settings;

import Utils.ExceptionFormatter;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The settings dialog: the settings a user sets for the synchronization.
 */
public final class AboutForm extends JDialog
{
    /**
     * Read from disk once when the dialog opens. save() writes into this same object, so keys the
     * dialog does not show, such as the trial date, folders and update state, are stored again
     * exactly as they were read.
     */
    private final Settings settings;

    final JTextField mailFileField = new JTextField(30);
    final JTextField folderPrefixField = new JTextField(30);
    final JCheckBox keepInboxBox = new JCheckBox("Keep the Inbox label");
    final JCheckBox resyncMissingBox = new JCheckBox("Send again the messages missing in Gmail");
    final JCheckBox autoSyncBox = new JCheckBox("Synchronize automatically every (minutes):");
    final JTextField autoSyncPeriodField = new JTextField(6);
    final JCheckBox autoUpdateCheckBox = new JCheckBox("Check for updates daily");

    public AboutForm(MainForm mainForm) throws IOException
    {
        // The title comes out as "Awesync.Mail Settings", because buildTitle(false) leaves out the
        // version.
        super(mainForm, SettingsForm.buildTitle(false) + " Settings", true);
        mainForm.openDialog(this);
        // Reading the settings file can throw IOException, which leaves the constructor and
        // reaches whoever opens the dialog.
        this.settings = new Settings();

        this.mailFileField.setText(settings.getMailFile());
        this.folderPrefixField.setText(settings.getFolderPrefix());
        this.keepInboxBox.setSelected(settings.isKeepInbox());
        this.resyncMissingBox.setSelected(settings.isResyncMissing());
        this.autoSyncBox.setSelected(settings.isAutoSyncEnabled());
        this.autoSyncPeriodField.setText(Integer.toString(settings.getAutoSyncPeriod()));
        this.autoUpdateCheckBox.setSelected(settings.isAutoUpdateCheckEnabled());

        JPanel panel = new JPanel();
        // There are seven rows: five for the settings, one unused and one for the buttons. The -1
        // gaps leave the layout manager's default spacing.
        panel.setLayout(new GridLayoutManager(7, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        panel.add(new JLabel("IBM Notes mail file:"), cell(0, 0, 1));
        panel.add(this.mailFileField, cell(0, 1, 1));
        panel.add(new JLabel("Gmail folder prefix:"), cell(1, 0, 1));
        panel.add(this.folderPrefixField, cell(1, 1, 1));
        // Check boxes start in column 0 and span both columns, because they carry their own text
        // and need no label.
        panel.add(this.keepInboxBox, cell(2, 0, 2));
        panel.add(this.resyncMissingBox, cell(3, 0, 2));
        panel.add(this.autoSyncBox, cell(4, 0, 1));
        panel.add(this.autoSyncPeriodField, cell(4, 1, 1));
        panel.add(this.autoUpdateCheckBox, cell(5, 0, 2));

        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                try
                {
                    // A non-null result is a refusal message. It is shown as a warning and the
                    // dialog stays open so the user can correct the input; only a successful save
                    // closes it.
                    String refusal = save();
                    if (refusal != null)
                        JOptionPane.showMessageDialog(AboutForm.this, refusal, getTitle(), JOptionPane.WARNING_MESSAGE);
                    else
                        dispose();
                }
                catch (IOException ex)
                {
                    // Failing to write the file is logged and reported, and the dialog stays open
                    // with the entered values intact.
                    Logger.getLogger("mainlogger").error(ExceptionFormatter.format(ex), ex);
                    JOptionPane.showMessageDialog(AboutForm.this, ExceptionFormatter.format(ex), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        panel.add(buttonRow(okButton, closeButton(this, "Cancel")), cell(6, 0, 2));

        this.setContentPane(panel);
        // Pressing Enter anywhere in the dialog triggers OK.
        this.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Checks the values and saves them.
     * @return null when saved; otherwise why the values were refused (nothing is saved then).
     */
    String save() throws IOException
    {
        // Only the mail file is required. An empty folder prefix is accepted and saved as an empty
        // string.
        if (this.mailFileField.getText().trim().length() == 0)
            return "Enter the IBM Notes mail file.";

        int period;
        try
        {
            period = Integer.parseInt(this.autoSyncPeriodField.getText().trim());
        }
        catch (NumberFormatException ex)
        {
            // Text that does not parse is turned into 0, so a single check below rejects it
            // together with zero and negative numbers. For example "abc" and "-5" are refused,
            // while " 15 " is trimmed and saved as 15.
            period = 0;
        }
        if (period <= 0)
            return "The auto sync period must be a positive whole number of minutes.";

        // The setters run only after both checks have passed, so a refusal leaves the in-memory
        // settings untouched as well as the file.
        settings.setMailFile(this.mailFileField.getText().trim());
        settings.setFolderPrefix(this.folderPrefixField.getText().trim());
        settings.setKeepInbox(this.keepInboxBox.isSelected());
        settings.setResyncMissing(this.resyncMissingBox.isSelected());
        settings.setAutoSyncEnabled(this.autoSyncBox.isSelected());
        settings.setAutoSyncPeriod(period);
        settings.setAutoUpdateCheckEnabled(this.autoUpdateCheckBox.isSelected());
        settings.save();
        return null;
    }

    /**
     * A cell of a dialog's grid, spanning the given number of columns.
     */
    static GridConstraints cell(int row, int column, int columns)
    {
        // A cell is one row high and can span several columns. It is anchored west, fills
        // horizontally and may shrink or grow in width, but keeps a fixed height.
        return new GridConstraints(row, column, 1, columns, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null);
    }

    /**
     * The row of a dialog's buttons, right-aligned.
     */
    static JPanel buttonRow(JButton... buttons)
    {
        JPanel row = new JPanel();
        // The row gets one column more than there are buttons; for example two buttons give three
        // columns. Column 0 holds a spacer that wants to grow, which pushes the buttons to the
        // right.
        row.setLayout(new GridLayoutManager(1, buttons.length + 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        row.add(new Spacer(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        for (int i = 0; i < buttons.length; i++)
            row.add(buttons[i], cell(0, i + 1, 1));
        return row;
    }

    /**
     * A button that closes the dialog.
     */
    static JButton closeButton(final JDialog dialog, String text)
    {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                // Only disposes the dialog; nothing entered is saved.
                dialog.dispose();
            }
        });
        return button;
    }

    /**
     * @return the log file in the data folder.
     */
    static File logFile()
    {
        // Settings.getDataDir() creates the data folder if needed, so the appender can create the
        // file inside it.
        return new File(Settings.getDataDir(), "sync.log");
    }

    /**
     * Sends the "mainlogger" log to the log file and to the console.
     */
    public static void initLogging()
    {
        // Call this once; each call attaches another console and file appender, so a second call
        // would write every line twice.
        Logger logger = Logger.getLogger("mainlogger");
        PatternLayout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] %m%n");
        logger.setLevel(Level.DEBUG);
        logger.addAppender(new ConsoleAppender(layout));
        try
        {
            // The true flag opens the file in append mode, so lines from earlier runs are kept.
            logger.addAppender(new FileAppender(layout, logFile().getPath(), true));
        }
        catch (IOException ex)
        {
            // The console appender is already attached at this point, so this error still appears
            // on the console.
            logger.error("Can't open the log file: " + ExceptionFormatter.format(ex), ex);
        }
    }

    /**
     * @return the program's icons, smallest first: 16, 20, 24, 32, 48, 64 and 128 px.
     */
    public static ArrayList<Image> loadIcons()
    {
        ArrayList<Image> icons = new ArrayList<Image>();
        // Icons are loaded from the classpath in ascending size order, so the list is ordered
        // smallest first.
        for (int size : new int[] {16, 20, 24, 32, 48, 64, 128})
            icons.add(new ImageIcon(AboutForm.class.getResource("/res/icon" + size + ".png")).getImage());
        return icons;
    }
}
