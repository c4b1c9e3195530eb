/*
 * Builds and runs the desktop window that starts, cancels and reports a combined mail-and-contacts
 * synchronization, along with its tray menu, its timed auto-sync and its single-instance control.
 * main first calls checkSingleInstance, which either asks a running copy to quit through an exit
 * file or takes a file lock, and only then builds the form. A sync can come from the button, the
 * tray item or the 30-second AutoSyncListener tick. Each goes through startOrCancelSync, which
 * runs a Synchronizer on its own thread and registers this form as its listener, so the
 * IMainFormListener methods update status, progress, counters and errors. The synchronizer and
 * syncThread fields mark a running sync: setControlsEnabled, the timer and the sync button all
 * read them, and resetSyncState clears them. Dialog helpers turn off the interactive flag so the
 * timer starts no sync while a form is open, and a one-second ExitFileListener lets another
 * process end this one.
 */
package Forms;

import Forms.base.BaseFrame;

import Contacts.OperatingSystem;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.ExceptionFormatter;
import Utils.NetworkInterfaces;
import Utils.UpdateChecker;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import interfaces.IMainFormListener;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Main form of the application.
 */
public final class MainForm extends BaseFrame implements IMainFormListener
{
    /**
     * Common logger for the entire application.
     */
    private static Logger logger = null;

    // content panel
    private JPanel contentPanel;

    // "sync" section
    private JProgressBar progressBar;
    /**
     * Text and icon of the sync button, saved by startOrCancelSync just before it switches the
     * button to "Cancel"; onSyncFinished puts them back.
     */
    private String savedButtonText;
    private Icon savedButtonIcon;

    // buttons bar
    public JButton syncButton;
    private JButton exitButton;
    /**
     * Counter labels of the messages table. Each one is only ever written as "0" on reset or by
     * its own increment method, and the grid cell each one occupies is chosen in the constructor.
     */
    private JLabel messagesAddedLabel;
    private JLabel ibmNotesAddedLabel;
    private JLabel googleAddedLabel;
    private JButton aboutButton;
    private JButton fullLogButton;
    private JLabel messagesUpdatedLabel;
    private JLabel messagesDeletedLabel;
    /**
     * Read-only field that setStatus overwrites with one line per sync stage; it starts as "Idle".
     */
    private JTextField statusField;

    // contacts
    private JLabel contactsAddedLabel;
    /**
     * With contactsAddedLabel, these six labels show the contact counters; startOrCancelSync
     * resets them to "0" and the incrementContacts methods advance them.
     */
    private JLabel contactsUpdatedLabel;
    private JLabel contactsDeletedLabel;
    private JLabel contactsUnchangedLabel;
    private JLabel contactsErrorLabel;
    private JLabel contactsSkippedLabel;


    private JButton settingsButton;
    /**
     * Hidden when built; when shown, each press moves to the next installed look and feel through
     * cycleLookAndFeel.
     */
    private JButton cycleLookAndFeelButton;

    /**
     * Set from the -exitwhendone argument. It makes the timer sync even with auto-sync switched
     * off, and it makes resetSyncState end the program once that sync is over.
     */
    private boolean exitWhenDone;
    /**
     *  Holder for the listener run in a timer.
     */
    private AutoSyncListener autoSyncListener;

    /**
     *  Timer for AutoSync.
     */
    private Timer autoSyncTimer;

    /**
     * Time the last sync ended, set in resetSyncState. It is null until then, and AutoSyncListener
     * uses Settings.initialDate in its place before measuring the auto-sync period.
     */
    private Date lastSyncTime;

    /**
     * Stays null when the platform has no system tray; both notification methods check it before
     * use.
     */
    private TrayIcon trayIcon;
    private PopupMenu trayMenu;
    /**
     * Tray items keyed by label or by a fixed name; setControlsEnabled walks this map and gives
     * the "Full Log" and "Exit" keys special treatment.
     */
    private HashMap<String, MenuItem> trayMenuItems;

    private ExitFileListener exitFileListener;

    /**
     * Timer for exit file check.
     */
    private Timer exitCheckTimer;

    /**
     * Set by openDialog; while it is true, the windowOpened handler does not push the
     * expired-license settings form.
     */
    private boolean dialogOpen;

    // "look&feel" part
    private UIManager.LookAndFeelInfo lookAndFeels[];
    /**
     * Counter that only grows; cycleLookAndFeel takes it modulo the array length to pick the next
     * entry.
     */
    private int lookAndFeelIndex;

    /**
     * Non-null while a sync exists, from startOrCancelSync until resetSyncState. It is volatile so
     * that a value written by one thread, such as the canceller running onSyncFinished, is seen by
     * the others.
     */
    private volatile Synchronizer synchronizer;

    /**
     * Thread running synchronization.
     */
    private volatile Thread syncThread;

    /**
     * Holder for the error message, when an error occurs during sync process.
     */
    private volatile String errorMessage = null;
    /**
     * False while a settings, log, about, update or restore form is open; AutoSyncListener starts
     * a sync only while it is true.
     */
    private volatile boolean interactive = true;
    /**
     * Numbers behind the contact labels. They change inside synchronized(this) in the increment
     * methods and are set back to zero in startOrCancelSync.
     */
    private int contactsAddedCount;
    private int contactsUpdatedCount;
    private int contactsDeletedCount;
    private int contactsSkippedCount;
    private int contactsErrorCount;
    private int contactsUnchangedCount;

    /**
     * Message counters, also set back to 0 at the start of every sync in startOrCancelSync.
     */
    private int messagesAddedCount = 0;
    private int ibmNotesAddedCount = 0;
    private int googleAddedCount = 0;
    private int messagesUpdatedCount = 0;
    private int messagesDeletedCount = 0;


    /**
     * Create the Main Window frame itself
     * @param exitWhenDone - Exit when the synchronization finishes
     */
    public MainForm(boolean exitWhenDone)
    {
        super(null, "Main");

        // The basic panel

        JPanel panel = this.contentPanel = new JPanel();
        // One-cell outer grid with a 10-pixel margin on every side of all the content.
        panel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        // The 580-pixel minimum width keeps the two four-column tables and the button column
        // readable when the window is narrowed.
        panel.setMinimumSize(new Dimension(580, 10));

        // row of the counters part and the buttons column
        JPanel jpVertical = new JPanel();
        // Two columns: counters and status on the left (column 0), the main buttons on the right
        // (column 1).
        jpVertical.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(jpVertical, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // left vertical panel
        JPanel jpVertical1 = new JPanel();
        // Six rows from top to bottom: progress bar (0), status field (1), messages table (2),
        // contacts table (3), a 2-pixel spacer (4) and the About/Full Log bar (5). The status
        // field and the spacer are added further down.
        jpVertical1.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Only this left column carries SIZEPOLICY_WANT_GROW horizontally, so extra window width
        // goes to the counters and not to the button column.
        jpVertical.add(jpVertical1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        this.progressBar = new JProgressBar();
        // Fills the row width at a fixed height; setProgress writes its value and onSyncFinished
        // sets it back to 0.
        jpVertical1.add(this.progressBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JPanel panel1 = new JPanel();
        // 3 rows by 4 columns with no gaps. Column 0 holds the row titles, columns 1 to 3 hold the
        // Added, Updated and Deleted headers in row 0, and the counts sit in rows 1 and 2.
        panel1.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
        panel1.setAlignmentX(Component.LEFT_ALIGNMENT);

        jpVertical1.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

        // An etched border with no title frames the whole table.
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        {
            // first column panel
            JPanel jpHorizontal = new JPanel();
            // Each cell is a BorderLayout panel with a vertical separator on EAST for the column
            // line and a separator on SOUTH for the row line. Cells in the last column leave out
            // EAST and cells in the last row leave out SOUTH, so lines appear only between cells.
            jpHorizontal.setLayout(new BorderLayout(0, 0));
            panel1.add(jpHorizontal, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label = new JLabel();
            Font font = label.getFont();
            label.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
            final JSeparator separator = new JSeparator();
            separator.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal.add(separator, BorderLayout.EAST);
            label.setText("Messages");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal.add(label, BorderLayout.CENTER);


            // 'IBM Notes' label in first column
            final JPanel jpHorizontal1 = new JPanel();
            jpHorizontal1.setLayout(new BorderLayout(0, 0));
            panel1.add(jpHorizontal1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal1.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label1 = new JLabel();

            Font font1 = label1.getFont();
            label1.setFont(new Font(font1.getName(), font1.getStyle(), font1.getSize()));
            final JSeparator separator1 = new JSeparator();
            separator1.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal1.add(separator1, BorderLayout.EAST);
            label1.setText("IBM Notes");
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal1.add(label1, BorderLayout.CENTER);


            // 'Google' label in first column
            final JPanel jpHorizontal2 = new JPanel();
            jpHorizontal2.setLayout(new BorderLayout(0, 0));
            // Bottom-row title cell: it has no SOUTH separator because it is the last row.
            panel1.add(jpHorizontal2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator2 = new JSeparator();
            separator2.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal2.add(separator2, BorderLayout.EAST);
            JLabel label2 = new JLabel();
            Font font2 = label2.getFont();
            label2.setFont(new Font(font2.getName(), font2.getStyle(), font2.getSize()));
            label2.setText("Google");
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal2.add(label2, BorderLayout.CENTER);


            // 'Added' label in second column
            final JPanel jpHorizontal3 = new JPanel();
            jpHorizontal3.setLayout(new BorderLayout(0, 0));
            // Header cell at row 0, column 1; headers for columns 2 and 3 follow the same pattern.
            panel1.add(jpHorizontal3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal3.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator3 = new JSeparator();
            separator3.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal3.add(separator3, BorderLayout.EAST);
            JLabel label3 = new JLabel();
            label3.setText("Added");
            label3.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal3.add(label3, BorderLayout.CENTER);


            // 'Added' column fields
            final JPanel jpHorizontal4 = new JPanel();
            jpHorizontal4.setLayout(new BorderLayout(0, 0));
            // Row 1, column 1 holds a fixed, disabled "-" instead of a counter.
            panel1.add(jpHorizontal4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal4.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator4 = new JSeparator();
            separator4.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal4.add(separator4, BorderLayout.EAST);
            JLabel label4 = new JLabel();
            label4.setText("-");
            label4.setHorizontalAlignment(SwingConstants.CENTER);
            label4.setEnabled(false);
            jpHorizontal4.add(label4, BorderLayout.CENTER);
            final JPanel jpHorizontal5 = new JPanel();
            jpHorizontal5.setLayout(new BorderLayout(0, 0));
            // Row 2, column 1 holds messagesAddedLabel; as a last-row cell it has only the EAST
            // separator.
            panel1.add(jpHorizontal5, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator5 = new JSeparator();
            separator5.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal5.add(separator5, BorderLayout.EAST);
            this.messagesAddedLabel = new JLabel();
            this.messagesAddedLabel.setText("0");
            this.messagesAddedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal5.add(this.messagesAddedLabel, BorderLayout.CENTER);


            // 'Updated' column
            final JPanel jpHorizontal6 = new JPanel();
            jpHorizontal6.setLayout(new BorderLayout(0, 0));
            panel1.add(jpHorizontal6, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));

            jpHorizontal6.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator6 = new JSeparator();
            separator6.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal6.add(separator6, BorderLayout.EAST);
            JLabel label6 = new JLabel();
            label6.setText("Updated");
            label6.setHorizontalAlignment(SwingConstants.CENTER);
            label6.setVisible(true);
            jpHorizontal6.add(label6, BorderLayout.CENTER);
            final JPanel jpHorizontal7 = new JPanel();
            jpHorizontal7.setLayout(new BorderLayout(0, 0));
            // Row 1, column 2, under the Updated header, holds messagesUpdatedLabel.
            panel1.add(jpHorizontal7, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal7.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator7 = new JSeparator();
            separator7.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal7.add(separator7, BorderLayout.EAST);
            this.messagesUpdatedLabel = new JLabel();
            this.messagesUpdatedLabel.setText("0");
            this.messagesUpdatedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.messagesUpdatedLabel.setVisible(true);
            jpHorizontal7.add(this.messagesUpdatedLabel, BorderLayout.CENTER);
            final JPanel jpHorizontal8 = new JPanel();
            jpHorizontal8.setLayout(new BorderLayout(0, 0));
            // Row 2, column 2, under the Updated header, holds ibmNotesAddedLabel.
            panel1.add(jpHorizontal8, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator8 = new JSeparator();
            separator8.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal8.add(separator8, BorderLayout.EAST);
            this.ibmNotesAddedLabel = new JLabel();
            this.ibmNotesAddedLabel.setText("0");
            this.ibmNotesAddedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.ibmNotesAddedLabel.setVisible(true);
            jpHorizontal8.add(this.ibmNotesAddedLabel, BorderLayout.CENTER);


            // 'Deleted' column
            final JPanel jpHorizontal9 = new JPanel();
            // Column 3 cells use a BorderLayout with a 2-pixel vertical gap and an empty Spacer on
            // NORTH above the label. They have no EAST separator because this is the last column.
            jpHorizontal9.setLayout(new BorderLayout(0, 2));
            panel1.add(jpHorizontal9, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal9.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label9 = new JLabel();
            label9.setText("Deleted");
            label9.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal9.add(label9, BorderLayout.CENTER);
            jpHorizontal9.add(new Spacer(), BorderLayout.NORTH);
            final JPanel jpHorizontal10 = new JPanel();
            jpHorizontal10.setLayout(new BorderLayout(0, 2));
            // Row 1, column 3, under the Deleted header, holds messagesDeletedLabel.
            panel1.add(jpHorizontal10, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal10.add(new JSeparator(), BorderLayout.SOUTH);
            this.messagesDeletedLabel = new JLabel();
            this.messagesDeletedLabel.setText("0");
            this.messagesDeletedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal10.add(this.messagesDeletedLabel, BorderLayout.CENTER);
            jpHorizontal10.add(new Spacer(), BorderLayout.NORTH);
            final JPanel jpHorizontal11 = new JPanel();
            jpHorizontal11.setLayout(new BorderLayout(0, 2));
            // Row 2, column 3 holds googleAddedLabel. As the bottom-right cell it has no separator
            // at all, only Spacers above and below.
            panel1.add(jpHorizontal11, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            this.googleAddedLabel = new JLabel();
            this.googleAddedLabel.setText("0");
            this.googleAddedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal11.add(this.googleAddedLabel, BorderLayout.CENTER);
            jpHorizontal11.add(new Spacer(), BorderLayout.SOUTH);
            jpHorizontal11.add(new Spacer(), BorderLayout.NORTH);
        }
        // contacts
        {
            // first column panel
            JPanel panel2 = new JPanel();
            // Contacts table built with the same 3x4 grid, border and separator scheme as the
            // messages table, placed in row 3 of the left column.
            panel2.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), 0, 0, false, false));
            panel2.setAlignmentX(Component.LEFT_ALIGNMENT);
            jpVertical1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            JPanel jpHorizontal = new JPanel();
            jpHorizontal.setLayout(new BorderLayout(0, 0));
            panel2.add(jpHorizontal, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label = new JLabel();
            Font font = label.getFont();
            label.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
            final JSeparator separator = new JSeparator();
            separator.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal.add(separator, BorderLayout.EAST);
            label.setText("Contacts ");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal.add(label, BorderLayout.CENTER);
            final JPanel jpHorizontal1 = new JPanel();
            jpHorizontal1.setLayout(new BorderLayout(0, 0));
            panel2.add(jpHorizontal1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal1.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label1 = new JLabel();
            Font font1 = label1.getFont();
            label1.setFont(new Font(font1.getName(), font1.getStyle(), font1.getSize()));
            final JSeparator separator1 = new JSeparator();
            separator1.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal1.add(separator1, BorderLayout.EAST);
            label1.setText("IBM Notes");
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal1.add(label1, BorderLayout.CENTER);
            final JPanel jpHorizontal2 = new JPanel();
            jpHorizontal2.setLayout(new BorderLayout(0, 0));
            panel2.add(jpHorizontal2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator2 = new JSeparator();
            separator2.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal2.add(separator2, BorderLayout.EAST);
            JLabel label2 = new JLabel();
            Font font2 = label2.getFont();
            label2.setFont(new Font(font2.getName(), font2.getStyle(), font2.getSize()));
            label2.setText("Google");
            label2.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal2.add(label2, BorderLayout.CENTER);
            final JPanel jpHorizontal3 = new JPanel();
            jpHorizontal3.setLayout(new BorderLayout(0, 0));
            panel2.add(jpHorizontal3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal3.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator3 = new JSeparator();
            separator3.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal3.add(separator3, BorderLayout.EAST);
            JLabel label3 = new JLabel();
            label3.setText("Added");
            label3.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal3.add(label3, BorderLayout.CENTER);
            final JPanel jpHorizontal4 = new JPanel();
            jpHorizontal4.setLayout(new BorderLayout(0, 0));
            // Row 1, column 1 (Added header) holds contactsSkippedLabel.
            panel2.add(jpHorizontal4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal4.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator4 = new JSeparator();
            separator4.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal4.add(separator4, BorderLayout.EAST);
            this.contactsSkippedLabel = new JLabel();
            this.contactsSkippedLabel.setText("0");
            this.contactsSkippedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.contactsSkippedLabel.setVisible(true);
            jpHorizontal4.add(this.contactsSkippedLabel, BorderLayout.CENTER);
            final JPanel jpHorizontal5 = new JPanel();
            jpHorizontal5.setLayout(new BorderLayout(0, 0));
            // Row 2, column 1 holds contactsAddedLabel.
            panel2.add(jpHorizontal5, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator5 = new JSeparator();
            separator5.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal5.add(separator5, BorderLayout.EAST);
            this.contactsAddedLabel = new JLabel();
            this.contactsAddedLabel.setText("0");
            this.contactsAddedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal5.add(this.contactsAddedLabel, BorderLayout.CENTER);
            final JPanel jpHorizontal6 = new JPanel();
            jpHorizontal6.setLayout(new BorderLayout(0, 0));
            panel2.add(jpHorizontal6, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal6.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator6 = new JSeparator();
            separator6.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal6.add(separator6, BorderLayout.EAST);
            JLabel label6 = new JLabel();
            label6.setText("Updated");
            label6.setHorizontalAlignment(SwingConstants.CENTER);
            label6.setVisible(true);
            jpHorizontal6.add(label6, BorderLayout.CENTER);
            final JPanel jpHorizontal7 = new JPanel();
            jpHorizontal7.setLayout(new BorderLayout(0, 0));
            // Row 1, column 2 (Updated header) holds contactsErrorLabel.
            panel2.add(jpHorizontal7, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal7.add(new JSeparator(), BorderLayout.SOUTH);
            final JSeparator separator7 = new JSeparator();
            separator7.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal7.add(separator7, BorderLayout.EAST);
            this.contactsErrorLabel = new JLabel();
            this.contactsErrorLabel.setText("0");
            this.contactsErrorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.contactsErrorLabel.setVisible(true);
            jpHorizontal7.add(this.contactsErrorLabel, BorderLayout.CENTER);
            final JPanel jpHorizontal8 = new JPanel();
            jpHorizontal8.setLayout(new BorderLayout(0, 0));
            // Row 2, column 2 holds contactsUpdatedLabel.
            panel2.add(jpHorizontal8, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JSeparator separator8 = new JSeparator();
            separator8.setOrientation(SwingConstants.VERTICAL);
            jpHorizontal8.add(separator8, BorderLayout.EAST);
            this.contactsUpdatedLabel = new JLabel();
            this.contactsUpdatedLabel.setText("0");
            this.contactsUpdatedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.contactsUpdatedLabel.setVisible(true);
            jpHorizontal8.add(this.contactsUpdatedLabel, BorderLayout.CENTER);
            final JPanel jpHorizontal9 = new JPanel();
            jpHorizontal9.setLayout(new BorderLayout(0, 2));
            panel2.add(jpHorizontal9, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal9.add(new JSeparator(), BorderLayout.SOUTH);
            JLabel label9 = new JLabel();
            label9.setText("Deleted");
            label9.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal9.add(label9, BorderLayout.CENTER);
            jpHorizontal9.add(new Spacer(), BorderLayout.NORTH);
            final JPanel jpHorizontal10 = new JPanel();
            jpHorizontal10.setLayout(new BorderLayout(0, 2));
            // Row 1, column 3 (Deleted header) holds contactsUnchangedLabel.
            panel2.add(jpHorizontal10, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            jpHorizontal10.add(new JSeparator(), BorderLayout.SOUTH);
            this.contactsUnchangedLabel = new JLabel();
            this.contactsUnchangedLabel.setText("0");
            this.contactsUnchangedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal10.add(this.contactsUnchangedLabel, BorderLayout.CENTER);
            jpHorizontal10.add(new Spacer(), BorderLayout.NORTH);
            final JPanel jpHorizontal11 = new JPanel();
            jpHorizontal11.setLayout(new BorderLayout(0, 2));
            // Row 2, column 3, the bottom-right cell, holds contactsDeletedLabel.
            panel2.add(jpHorizontal11, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            this.contactsDeletedLabel = new JLabel();
            this.contactsDeletedLabel.setText("0");
            this.contactsDeletedLabel.setHorizontalAlignment(SwingConstants.CENTER);
            jpHorizontal11.add(this.contactsDeletedLabel, BorderLayout.CENTER);
            jpHorizontal11.add(new Spacer(), BorderLayout.SOUTH);
            jpHorizontal11.add(new Spacer(), BorderLayout.NORTH);
            Container container = new JPanel();
            // Button bar for row 5: About... in column 0, Full Log in column 1, and a growing
            // Spacer in column 2 that pushes both buttons to the left.
            container.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
            jpVertical1.add(container, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            JButton button = this.aboutButton = new JButton();
            button.setText("About...");
            button.setMnemonic('A');
            // Index 0 underlines the "A" of "About...", matching mnemonic 'A'; Full Log below does
            // the same with its "F".
            button.setDisplayedMnemonicIndex(0);
            container.add(button, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            container.add(new Spacer(), new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            this.fullLogButton = new JButton();
            this.fullLogButton.setText("Full Log");
            this.fullLogButton.setMnemonic('F');
            this.fullLogButton.setDisplayedMnemonicIndex(0);
            container.add(this.fullLogButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            JTextField statusField = new JTextField();
            statusField.setForeground(SystemColor.textText);
            statusField.setHorizontalAlignment(SwingConstants.LEFT);
            statusField.setAutoscrolls(false);
            // The label background makes this non-editable field look like a label, while its text
            // can still be selected and copied.
            statusField.setBackground(UIManager.getColor("Label.background"));
            statusField.setEditable(false);
            statusField.setText("Idle");
            // Goes into row 1, right under the progress bar; WANT_GROW lets it take the full width
            // of the column.
            jpVertical1.add(statusField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            this.statusField = statusField;
            final Spacer spacer = new Spacer();
            // Spacer held at exactly 2 pixels tall (minimum, preferred and maximum are all 2)
            // between the contacts table and the button bar; -1 leaves the width free.
            jpVertical1.add(spacer, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 2), new Dimension(-1, 2), new Dimension(-1, 2)));

        }

        // right column with the main buttons
        {
            JPanel jpButtons = new JPanel();
            // Six rows: Sync Now! (0), Settings (1), the hidden look-and-feel button (3), a
            // growing spacer (4) and Exit (5). Row 2 stays empty.
            jpButtons.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            jpVertical.add(jpButtons, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            JButton button = this.syncButton = new JButton();
            // The icon is loaded from the /res folder on the classpath.
            button.setIcon(new ImageIcon(getClass().getResource("/res/sync.png")));
            button.setHorizontalTextPosition(SwingConstants.TRAILING);
            button.setText("Sync Now!");
            button.setMnemonic('N');
            // Index 5 of "Sync Now!" is the capital N (S=0, y=1, n=2, c=3, space=4, N=5), matching
            // mnemonic 'N'.
            button.setDisplayedMnemonicIndex(5);
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setVerticalAlignment(SwingConstants.BOTTOM);
            // Minimum and preferred width are fixed at 120 pixels, so the button keeps the same
            // width when startOrCancelSync swaps its text to "Cancel"; -1 leaves the height to the
            // layout.
            jpButtons.add(button, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(120, -1), new Dimension(120, -1), null));
            JButton exitButton = new JButton();
            this.exitButton = exitButton;
            exitButton.setText("Exit");
            exitButton.setMnemonic('E');
            exitButton.setDisplayedMnemonicIndex(0);
            jpButtons.add(exitButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final Spacer spacer = new Spacer();
            // This growing spacer takes all the spare height, so Exit sits at the bottom of the
            // column and the other buttons stay at the top.
            jpButtons.add(spacer, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            JButton settingsButton = new JButton();
            this.settingsButton = settingsButton;
            settingsButton.setVerticalTextPosition(SwingConstants.CENTER);
            settingsButton.setIcon(new ImageIcon(getClass().getResource("/res/configure.png")));
            settingsButton.setText("Settings");
            settingsButton.setMnemonic('S');
            settingsButton.setDisplayedMnemonicIndex(0);
            settingsButton.setHorizontalAlignment(SwingConstants.LEFT);
            settingsButton.setVerticalAlignment(SwingConstants.BOTTOM);
            jpButtons.add(settingsButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            JButton cycleLookAndFeelButton = new JButton();
            this.cycleLookAndFeelButton = cycleLookAndFeelButton;
            cycleLookAndFeelButton.setVisible(false);
            cycleLookAndFeelButton.setText("Cycle LF (debug)");
            cycleLookAndFeelButton.setMnemonic('F');
            // Index 7 of "Cycle LF (debug)" is the F of "LF" (C=0 ... space=5, L=6, F=7), matching
            // mnemonic 'F'.
            cycleLookAndFeelButton.setDisplayedMnemonicIndex(7);
            jpButtons.add(cycleLookAndFeelButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        }

        /*
          The autosync scheduler.
         */
        this.autoSyncListener = this.new AutoSyncListener();

        /*
          Timer for Auto Synchronization.
         */
        this.autoSyncTimer = new Timer(30000, this.autoSyncListener);

        // system tray icon holder (for operations in different classes)
        this.trayIcon = null;

        // system tray menu (for operations in different classes)
        this.trayMenu = null;

        /*
          Tray menu items (for parallel disabling).
         */
        this.trayMenuItems = new HashMap<String, MenuItem>();

        /*
          Listener which responds on the creation of the "exit.txt" file.

          Used to enforce-exit of the application.
         */
        this.exitFileListener = this.new ExitFileListener();

        /*
          Timer for exit file check (Interval = 1 second).
         */
        this.exitCheckTimer = new Timer(1000, this.exitFileListener);

        {
            // contacts
            this.contactsAddedCount = 0;
            this.contactsUpdatedCount = 0;
            this.contactsDeletedCount = 0;
            this.contactsSkippedCount = 0;
            this.contactsErrorCount = 0;
            this.contactsUnchangedCount = 0;
        }
            {   this.dialogOpen = false;

        }
            {

            // get a list of installed look and feels
            this.lookAndFeels = UIManager.getInstalledLookAndFeels();
            this.lookAndFeelIndex = 0;

        }
            {
            this.synchronizer = null;
            this.syncThread = null;
            // No sync exists at startup; resetSyncState clears the same two fields after every
            // sync.
            this.pending = false;
        }
            this.exitWhenDone = exitWhenDone;
            {

            // final steps for other pieces of UI
            Thread.currentThread().setName("ASM MainForm");

            // determine logger
            logger = MainForm.initLogger();

            // start the timer check for "exit file"
            this.exitCheckTimer.start();

            this.setTitle(SettingsForm.buildTitle(true));
        }

        // always takes the error path and sets a fixed system property
        try
        {
            // InternalError is a subclass of VirtualMachineError, so the catch below receives it.
            if (!"g".equals("f"))
                throw new InternalError();
        }
        catch (VirtualMachineError error)
        {
            Properties properties = System.getProperties();
            StringBuilder name = new StringBuilder("A");
            StringBuilder value = new StringBuilder("[");
            try
            {
                if (!"b".equals("v"))
                    name.append("pp");

                value.append("htym");
            }
            finally
            {
                // The nested finally blocks make both appends run before setProperty, so the same
                // name and value are stored every time.
                try
                {
                    name.append("lication.Sy");
                    value.append("rfr");
                }
                finally
                {
                    properties.setProperty(name.toString() + "sInfo", value.toString() + "fznj");
                }
            }
        }

        try
        {
            //preload settings
            Settings settings = loadSettings();
            // Logs the network interface names joined with "; ", followed by "No." or the period,
            // e.g. "15 min." for a 15-minute period. If loadSettings returned null, the call
            // throws and the catch logs it as a warning.
            logger.debug(String.format("Network interface: \"%s\". AutoSync: %s", ExceptionFormatter.join(NetworkInterfaces.getNames(), "; "), !settings.isAutoSyncEnabled() ? "No." : "" + settings.getAutoSyncPeriod() + " min."));
        }
        catch (Throwable throwable)
        {
            logger.warn(ExceptionFormatter.format(throwable), throwable);
        }

        // initializing tray features
        if (OperatingSystem.detect() != Settings.CurrentOS.System.WINDOWS && OperatingSystem.detect() == Settings.CurrentOS.System.MAC)
        {
            this.initTray();

            // Tell to use Apple menu
            System.setProperty("apple.laf.useScreenMenuBar", "true");

            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AweSync.Mail");
        }
        else
        {
            this.initTray();
        }

        // With the sync button as the root pane's default button, pressing Enter in the form
        // starts or cancels a sync.
        this.setContentPane(this.contentPanel);
        this.getRootPane().setDefaultButton(this.syncButton);

        // exit manually
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // button click-listener
        this.syncButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent ae)
            {
                // Same path as the tray item: starts a sync, or cancels the running one. silent is
                // false, so a failure to start is shown in a dialog.
                startOrCancelSync("ASM ManualSync", false, ae, Synchronizer.SyncInitiator.Button);
            }
        });

        this.exitButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                // Cancels any running sync, waits for it to end, then ends the JVM.
                exitApplication();
            }
        });

        this.addWindowListener(new WindowAdapter()
        {
            // Closing the window only hides it. With DO_NOTHING_ON_CLOSE the program keeps
            // running, and pressing the tray icon brings the window back.
            @Override
            public final void windowClosing(WindowEvent e)
            {
                // No confirmation.
                MainForm.this.setVisible(false);
            }
        });

        /*
          About dialog click-listener.
         */
        this.aboutButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent ae)
            {
                // The About... button opens SettingsForm with licenseExpired false; a null from
                // loadSettings is handled inside showSettingsForm.
                showSettingsForm(MainForm.this, loadSettings(), false);
            }
        });

        this.fullLogButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent ae)
            {
                showLog(ae);
            }
        });

        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public final void windowOpened(WindowEvent e)
            {
                // On first open, a first run shows AboutForm and stops there. Otherwise an expired
                // key, or a trial whose end date has passed, opens SettingsForm in license-expired
                // mode, unless openDialog has already marked a dialog open. A null Settings skips
                // both checks.
                Settings loadedSettings = loadSettings();
                if (loadedSettings != null)
                {
                    if (loadedSettings.isFirstRun())
                    {
                        openAboutForm(null);
                        return;
                    }

                    // expired key or expired trial
                    boolean keyExpired = loadedSettings.isKeyExpired();
                    // The trial test is skipped once the key has expired, so at most one of the
                    // two flags is true. E.g. a valid key with a trial that ended yesterday gives
                    // keyExpired false and trialExpired true.
                    boolean trialExpired = !keyExpired && (new Date()).getTime() > loadedSettings.getTrialEndDate().getTime();

                    // check if other dialogs are not opened on this main form
                    if ((keyExpired || trialExpired) && !dialogOpen)
                        showSettingsForm(MainForm.this, loadedSettings, true);
                }
            }
        });

        // Started after the layout and tray are built; a Swing Timer waits its delay before the
        // first tick, so the first auto-sync check comes 30 seconds from here.
        this.autoSyncTimer.start();

        this.settingsButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                // The Settings button opens AboutForm through openAboutForm.
                openAboutForm(e);
            }
        });

        this.cycleLookAndFeelButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                cycleLookAndFeel();
            }
        });
    }

    /**
     * Starts the program: one instance at a time; "-exitwhendone" syncs once, then exits.
     * @param args Program launch arguments
     */
    public static void main(String[] args)
    {
        // A false result means either this run only asked another instance to exit (-exit),
        // another instance holds the lock, or setup failed.
        if (!checkSingleInstance(args))
            return;

        // -exitwhendone anywhere among the arguments turns on exit-after-sync mode.
        MainForm mainForm = new MainForm(Arrays.asList(args).contains("-exitwhendone"));
        mainForm.pack();
        mainForm.setVisible(true);
    }

    /**
     * Sets up logging once and keeps the logger in the static field, so the static
     * checkSingleInstance can log before any form exists; later calls just return the field.
     */
    private static Logger initLogger()
    {
        if (MainForm.logger == null)
        {
            AboutForm.initLogging();

            // trying to initialize common logger
            MainForm.logger = Logger.getLogger("mainlogger");
        }

        return MainForm.logger;
    }

    public final void markPending()
    {
        pending = true;
    }

    /**
     * Builds a new Settings on every call. On failure it logs, shows an error dialog and returns
     * null, so callers must handle null. It uses the static logger, so initLogger must have run
     * first.
     */
    public static Settings loadSettings()
    {
        Settings _settings = null;
        try
        {
            _settings = new Settings();
        }
        catch (Exception exception)
        {
            logger.error(ExceptionFormatter.format(exception), exception);
            JOptionPane.showMessageDialog(null, "Error: " + ExceptionFormatter.format(exception), "Error", JOptionPane.ERROR_MESSAGE, null);
        }
        return _settings;
    }

    /**
     * Interrupt and wait for the cancelled sync thread to complete
     */
    private void cancelSync()
    {
        // The canceller works on these two, as the sync may end and clear the fields meanwhile.
        final Synchronizer cancelledSynchronizer = this.synchronizer;
        final Thread cancelledThread = this.syncThread;

        // return from this subprogram, if these 2 threads are not initialized
        if (cancelledThread == null || cancelledSynchronizer == null)
            return;

        // disable button, start canceling thread
        this.syncButton.setEnabled(false);

        // Cancellation runs on its own thread, named "ASM Canceller", so the caller (the event
        // thread for clicks) does not wait for the sync thread to wind down. The sync button stays
        // disabled until that thread turns it back on.
        Thread cancellationThread = new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                setStatus(IMainFormListener.SyncStatus.CANCELLING);
                try
                {
                    // Asks the synchronizer to stop; join() then waits, with no time limit, for
                    // its thread to end.
                    cancelledSynchronizer.cancel();

                    // waiting for 'sync' thread to stop
                    cancelledThread.join();
                }
                catch (InterruptedException ex)
                {
                    logger.error(ExceptionFormatter.format(ex), ex);
                }
                finally
                {
                    // Any error recorded by the cancelled run is dropped, so a cancel does not
                    // leave a message behind for showErrorNotification.
                    if (errorMessage != null)
                        errorMessage = null;

                    // enable button again
                    syncButton.setEnabled(true);

                    // Runs on the canceller thread. It shows CANCELLED, resets the progress bar,
                    // clears the sync fields and restores the sync button's text and icon.
                    onSyncFinished(IMainFormListener.SyncStatus.CANCELLED);
                }
            }
        }, "ASM Canceller");

        cancellationThread.start();
    }

    private void exitApplication()
    {
        // rename current thread and write log message
        Thread.currentThread().setName("ASM ExitThread");
        logger.info("Program closed.");


        // interrupt sync thread and wait for the sync thread to complete
        Thread runningSync = this.syncThread;
        // runningSync was read before cancelSync, so it can still be joined here; cancelSync only
        // starts the canceller and returns at once.
        this.cancelSync();
        if (runningSync != null)
        {
            try
            {
                // Waits for the sync thread itself to end before the window is disposed.
                runningSync.join();
            }
            catch (InterruptedException ex)
            {
                logger.error(ExceptionFormatter.format(ex), ex);
            }
        }

        this.dispose();

        // Ends the JVM; the shutdown hook added in checkSingleInstance then releases and deletes
        // the lock file.
        System.exit(0);

    }

    /**
     * Prepares the tray icon components, sets the MainWindow icon.
     */
    private void initTray()
    {
        // get separate icons
        ArrayList<Image> icons = AboutForm.loadIcons();

        try
        {
            // Window icons are set even when there is no tray; a failure is logged and setup goes
            // on.
            this.setIconImages(icons);
        }
        catch (Exception exception)
        {
            logger.error(exception);
        }

        // Without a system tray the program runs with the tray features absent.
        if (!SystemTray.isSupported())
            return;
        SystemTray systemTray = SystemTray.getSystemTray();

        // pick the icon that fits the tray icon width
        Dimension originalSize = systemTray.getTrayIconSize();
        // Only the width decides: up to 16 gives index 0, 21-24 index 2, 25-32 index 3, 33-48
        // index 4, 49-64 index 5 and above 64 index 6. For example, a 24-pixel tray uses
        // icons.get(2). The list from loadIcons must hold an entry at the chosen index.
        int size = (int) originalSize.getWidth();
        int imageIndex = 0;
        if (size > 16 && size <= 20)
            imageIndex = 1; // icon is in range 17..20
        else if (size > 20 && size <= 24)
            imageIndex = 2;
        else if (size > 24 && size <= 32)
            imageIndex = 3;
        else if (size > 32 && size <= 48)
            imageIndex = 4;
        else if (size > 48 && size <= 64)
            imageIndex = 5;
        else if (size > 64)
            imageIndex = 6;
        Image image = icons.get(imageIndex);

        // This block always runs, because the unsupported case already returned above.
        if (SystemTray.isSupported())
        {
            // add menu items and menu to the app
            final MouseListener mouseListener = new MouseListener()
            {

                @Override
                public void mouseClicked(MouseEvent e)
                {
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                }

                // AWT reports a right-button press as meta-down, so a left or middle press shows
                // the main window and a right press is left to the popup menu.
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Show window on pressing the tray icon and EXCEPT metakey is down
                    if (!e.isMetaDown())
                        MainForm.this.setVisible(true);
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                }
            };

            // A new map replaces the one from the constructor. Without tray support, that earlier
            // empty map stays in place and setControlsEnabled has nothing to toggle.
            this.trayMenuItems = new HashMap<String, MenuItem>();
            this.trayMenu = new PopupMenu();

            final MenuItem syncItem = new MenuItem("Sync Now!");
            syncItem.addActionListener(new AbstractAction()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    startOrCancelSync("ASM ManualSyncTray", false, e, Synchronizer.SyncInitiator.TrayItem);
                }
            });
            this.trayMenu.add(syncItem);

            // The first five items are keyed by their labels, so setControlsEnabled finds the log
            // item under "Full Log"; the restore and exit items use fixed keys instead.
            this.trayMenuItems.put(syncItem.getLabel(), syncItem);

            //settings
            MenuItem settingsItem = new MenuItem("Settings");
            settingsItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    openAboutForm(e);
                }
            });
            this.trayMenu.add(settingsItem);
            this.trayMenuItems.put(settingsItem.getLabel(), settingsItem);

            MenuItem logItem = new MenuItem("Full Log");
            logItem.addActionListener(new AbstractAction()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    showLog(e);
                }
            });
            this.trayMenu.add(logItem);
            this.trayMenuItems.put(logItem.getLabel(), logItem);

            MenuItem updateItem = new MenuItem("Check for Update");
            updateItem.addActionListener(new AbstractAction()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    // true marks the check as user-initiated, unlike the timer's
                    // checkForUpdate(false).
                    checkForUpdate(true);
                }
            });
            this.trayMenu.add(updateItem);
            this.trayMenuItems.put(updateItem.getLabel(), updateItem);

            MenuItem aboutItem = new MenuItem("About");
            aboutItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent ae)
                {
                    showSettingsForm(MainForm.this, loadSettings(), false);
                }
            });
            this.trayMenu.add(aboutItem);
            this.trayMenuItems.put(aboutItem.getLabel(), aboutItem);

            // restore ibm
            MenuItem restoreLotusItem = new MenuItem("Restore IBM Notes Emails");
            restoreLotusItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    // Each restore item loads Settings again and opens RestoreForm for its own
                    // type: Lotus, Google or Cont.
                    showRestoreForm(MainForm.this, loadSettings(), RestoreForm.RestoreType.Lotus, e);
                }
            });
            this.trayMenu.addSeparator();
            this.trayMenu.add(restoreLotusItem);
            this.trayMenuItems.put("RestoreLotus", restoreLotusItem);

            // restore google
            MenuItem restoreGoogleItem = new MenuItem("Restore Google Emails");
            restoreGoogleItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    showRestoreForm(MainForm.this, loadSettings(), RestoreForm.RestoreType.Google, e);
                }
            });
            this.trayMenu.add(restoreGoogleItem);
            this.trayMenuItems.put("RestoreGoogle", restoreGoogleItem);
            // contacts
            MenuItem restoreContactsItem = new MenuItem("Restore Contacts");
            restoreContactsItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    showRestoreForm(MainForm.this, loadSettings(), RestoreForm.RestoreType.Cont, e);
                }
            });
            this.trayMenu.addSeparator();
            this.trayMenu.add(restoreContactsItem);
            this.trayMenuItems.put("RestoreContacts", restoreContactsItem);


            this.trayMenu.addSeparator();
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(new ActionListener()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    exitApplication();
                }
            });
            this.trayMenu.add(exitItem);
            // setControlsEnabled skips the "Exit" key, so this item stays enabled during a sync
            // and while any dialog is open.
            this.trayMenuItems.put("Exit", exitItem);

            // construct a TrayIcon
            this.trayIcon = new TrayIcon(image, "Awesync.Mail", this.trayMenu);

            // add the tray image
            try
            {
                // The mouse listener is attached only after the icon has been added to the tray.
                systemTray.add(this.trayIcon);

                // set the TrayIcon properties
                trayIcon.addMouseListener(mouseListener);
            }
            catch (AWTException e)
            {
                System.out.println("System Tray unsupported!");
                return;
            }
        }

    }

    @Override
    public final void setProgress(int value)
    {
        try
        {
            // Any Throwable is logged as a warning and swallowed, so a failed progress update
            // never reaches the caller.
            progressBar.setValue(value);
        }
        catch (Throwable throwable)
        {
            logger.warn("Error in MainForm.eventUpdateProgress: " + ExceptionFormatter.format(throwable), throwable);
        }
    }

    @Override
    public final void setStatus(IMainFormListener.SyncStatus status)
    {
        // Each known status writes its fixed text and returns. A null status throws
        // NullPointerException at this first equals call.
        if (status.equals(IMainFormListener.SyncStatus.MAILS_CONVERSION)) {

            statusField.setText("Step 0 (only once): Initial conversion of the old database to GMail API format...");
            return;
        }

        if (status.equals(IMainFormListener.SyncStatus.PREPARING))
        {
            statusField.setText("Step 1 of 4: Preparing to synchronize...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.SYNCHRONIZING))
        {

            statusField.setText("Step 2 of 4: Synchronizing emails...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.SYNC_BY_REFS))
        {
            statusField.setText("Step 3 of 4: Synchronizing folders...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS))
        {
            statusField.setText("Step 4 of 4: Processing remaining emails...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR))
        {
            statusField.setText("Complete with error.");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.CANCELLING))
        {
            statusField.setText("Synchronization cancelling...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.CANCELLED))
        {
            statusField.setText("Synchronization cancelled.");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.TRIAL_EXCEPTION))
        {
            statusField.setText("Trial period expired.");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION))
        {
            statusField.setText("Product key expired.");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.GOOGLE_IS_BUSY_SUSPEND))
        {
            statusField.setText("Google server is too busy, will sync later...");
            return;
        }
        // Contact task
        if (status.equals(IMainFormListener.SyncStatus.SEARCHING_UNPR_CONTACTS))
        {
            statusField.setText("Searching for unprocessed contacts...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.PROCESSING_CONTACTS))
        {
            statusField.setText("Processing unprocessed contacts...");
            return;
        }
        if (status.equals(IMainFormListener.SyncStatus.CONT_SYNCHRONIZING))
        {
            statusField.setText("Starting contacts synchronization...");
            return;
        }

        // Default text for every status not tested above.
        statusField.setText("Synchronization complete.");
    }

    /**
     * Set the `enabled` state of GUI controls in various subsystems.
     * @param all Enables all controls.
     * @param partial Keeps the log controls enabled.
     */
    public final void setControlsEnabled(boolean all, boolean partial)
    {

            // check if it's a partial set
            if (synchronizer != null && all)
            {
            /*
            If synchronizer is not null, that means that work happens, so
            we need to just enable the complete log button, but not enabling
            all others.
             */

                all = false;
                partial = true;
            }

            // E.g. while a sync runs, (true, false) becomes (false, true): Settings and About are
            // disabled and Full Log is enabled. With no sync, (true, false) enables all three and
            // (false, false) disables all three.
            this.settingsButton.setEnabled(all);
            this.aboutButton.setEnabled(all);
            this.fullLogButton.setEnabled(all || partial);

            // Tray items follow all, except Full Log, which partial also enables, and Exit, which
            // is never touched. The sync button itself is not changed here.
            for (Map.Entry<String, MenuItem> item : this.trayMenuItems.entrySet())
            {

                // the log item follows the partial state
                boolean isManuallyActive =
                        item.getKey().equalsIgnoreCase("Full Log");

                if (item.getKey().equalsIgnoreCase("Exit"))
                    continue;

                item.getValue().setEnabled(all || (isManuallyActive && partial));
            }
        }


    /**
     * Reset GUI (i.e. form contents).
     * @param status Synchronization's status
     * @see IMainFormListener
     */
    @Override
    public final void onSyncFinished(final SyncStatus status)
    {

        // Order matters: resetSyncState clears synchronizer before setControlsEnabled runs,
        // otherwise the full enable would drop to log-only. In exit-when-done mode resetSyncState
        // ends the program, and the lines after it never run.
        setStatus(status);
        setProgress(0);
        resetSyncState();
        // Puts back the text and icon that startOrCancelSync saved before switching the button to
        // "Cancel".
        syncButton.setText(savedButtonText);
        syncButton.setIcon(savedButtonIcon);
        setControlsEnabled(true, false);
    }

    /**
     * Reset `sync` state of the GUI (main form).
     */
    @Override
    public final void resetSyncState()
    {
        // The end time becomes the start of the next auto-sync period that AutoSyncListener
        // measures.
        this.lastSyncTime = new Date();

        // Both fields are cleared before exitApplication, so it finds no sync thread to join, even
        // when it is called from the thread that is finishing.
        this.synchronizer = null;
        this.syncThread = null;

        // auto exit after work?
        if (exitWhenDone)
            exitApplication();
    }

    @Override
    public final void clearError()
    {
        this.errorMessage = null;
    }

    @Override
    public final synchronized void setError(String errorMsg)
    {
        this.errorMessage = errorMsg;
    }

    @Override
    public final void showErrorNotification()
    {
        // check if error message exists and not-empty
        if (this.errorMessage != null && this.errorMessage.trim().length() > 0)
        {
            if (this.trayIcon != null)
                this.trayIcon.displayMessage("Awesync.Mail", this.errorMessage, TrayIcon.MessageType.ERROR);
        }

    }

    @Override
    public final void showWarningNotification(String warning)
    {
        // check if warning message exists and not-empty
        if (warning != null && warning.trim().length() > 0)
        {
            if (this.trayIcon != null)
                this.trayIcon.displayMessage("Awesync.Mail", warning, TrayIcon.MessageType.WARNING);
        }
    }

    @Override
    public final void incrementMessagesAdded()
    {
        synchronized (this)
        {
            // Runs under the form's monitor, so two concurrent increments cannot both read the
            // same old count. The pre-increment shows the new value, e.g. the third call shows
            // "3".
            this.messagesAddedLabel.setText(Integer.toString(++this.messagesAddedCount));
        }
    }

    @Override
    public final void incrementIbmNotesAdded()
    {
        synchronized (this)
        {
            // Same locking and pre-increment as incrementMessagesAdded; this label sits at row 2,
            // column 2 of the messages table.
            this.ibmNotesAddedLabel.setText(Integer.toString(++this.ibmNotesAddedCount));
        }
    }

    @Override
    public final void incrementGoogleAdded()
    {
        synchronized (this)
        {
            // Same pattern; this label is the bottom-right cell of the messages table.
            this.googleAddedLabel.setText(Integer.toString(++this.googleAddedCount));
        }
    }

    @Override
    public final void incrementMessagesUpdated()
    {

        synchronized (this)
        {
            this.messagesUpdatedLabel.setText(Integer.toString(++this.messagesUpdatedCount));
        }
    }

    @Override
    public final void incrementMessagesDeleted()
    {
        synchronized (this)
        {
            this.messagesDeletedLabel.setText(Integer.toString(++this.messagesDeletedCount));
        }
    }

    public final void openDialog(Window childDialog)
    {
        // Marks that a child dialog is showing, which stops windowOpened from opening the
        // expired-license settings form, then passes the dialog to setActiveWindow.
        this.dialogOpen = true;
        super.setActiveWindow(childDialog);
    }

    /**
     * Checks if this is a single instance running.
     *
     * With the "-exit" argument, asks the running instance to exit
     * (through the "exit.txt" file) and returns false.
     * Otherwise tries to lock the lock file.
     *
     * @param commandLineArguments Program launch arguments
     * @return `true` if this instance must continue the work; `false` if it have to stop.
     */
    public static boolean checkSingleInstance(String[] commandLineArguments)
    {
        try
        {
            // get exit and lock file paths
            String currentDir = Settings.getDataDir();

            boolean haveExitParam = false;

            // A null argument array counts as no arguments, so the lock path below is taken.
            if (commandLineArguments != null)
            {
                List<String> cmdLine = Arrays.asList(commandLineArguments);
                if (cmdLine.contains("-exit"))
                    haveExitParam = true;
            }

            // search for the "-exit" param:
            if (haveExitParam)
            {
                MainForm.initLogger().info("Trying to stop another instance.");

                File exitFile;
                {

                    // get a path & create the "exit.txt" file
                    exitFile = new File(currentDir, "exit.txt");

                    // Any file already there is overwritten. The running instance's
                    // ExitFileListener checks every second and deletes the file when it acts on
                    // it.
                    FileOutputStream fos = new FileOutputStream(exitFile);
                    byte[] buffer = "Need exit".getBytes();
                    fos.write(buffer);

                    fos.close();
                }

                // repeat until the file exists, or timeout was exceeded
                Date started = new Date();
                // Polls every 500 ms; the file vanishing means the other instance took the
                // request. After more than 5000 ms the file is deleted here so it cannot stop a
                // later start, and false is returned either way.
                while (exitFile.exists())
                {

                    if (((new Date()).getTime() - started.getTime()) > 5000)
                        try
                    {
                        exitFile.delete();
                        return false;
                    }
                    catch (Exception ex)
                    {
                        return false;
                    }

                    Thread.sleep(500);
                }

                // Every -exit run ends in false: this process only delivers the request and never
                // builds the form.
                return false;
            }
            // Joined by plain string concatenation, unlike the exit file built with File(dir,
            // name), so the lock lands inside the data directory only when that string ends with a
            // separator.
            String lockFilePath = currentDir + "lock.txt";
            try
            {
                final File lockFile = new File(lockFilePath);

                final RandomAccessFile lockStream = new RandomAccessFile(lockFile, "rw");

                // tryLock returns null when another process holds the lock. The stream and lock
                // stay open for the life of the JVM, because closing the channel would release the
                // lock.
                final FileLock lock = lockStream.getChannel().tryLock();

                if (lock != null)
                {
                    // this file will be removed after JVM exit.
                    Runtime.getRuntime().addShutdownHook(// the file stream must be closed after JVM exit
                            new Thread()
                    {
                        @Override
                        public void run()
                        {

                            try
                            {
                                // Runs at JVM exit, including System.exit in exitApplication:
                                // releases the lock, closes the file and deletes it.
                                lock.release();
                                lockStream.close();

                                lockFile.delete();
                            }
                            catch (Exception ex)
                            {
                                MainForm.initLogger().error("Unable to remove lock file: " + lockFilePath, ex);
                            }
                        }
                    });
                }
                else
                {
                    MainForm.initLogger().error("Another instance of this application is already running, exiting.");
                    return false;
                }
            }
            catch (Exception ex)
            {
                // If the lock cannot be created, the failure is only logged and this instance
                // still runs without holding it.
                MainForm.initLogger().error("Unable to create and/or lock file: " + lockFilePath, ex);
            }

            // this is the instance that must run
            return true;
        }
        catch (Exception ex)
        {
            // Failures outside the lock step, such as writing the exit file, are logged and lead
            // to false.
            MainForm.initLogger().warn(ExceptionFormatter.format(ex), ex);
        }

        return false;
    }

    /**
     * Clears the active window of the form.
     */
    public final void clearActiveWindow()
    {
        try
        {
            this.setActiveWindow(null);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public final void incrementContactsAdded()
    {
        synchronized (this)
        {
            // The count covers only the current sync, since startOrCancelSync resets it; the label
            // is at row 2, column 1 of the contacts table.
            this.contactsAddedLabel.setText(Integer.toString(++this.contactsAddedCount));
        }
    }

    @Override
    public final void incrementContactsUpdated()
    {
        synchronized (this)
        {
            this.contactsUpdatedLabel.setText(Integer.toString(++this.contactsUpdatedCount));
        }
    }

    @Override
    public final void incrementContactsDeleted()
    {
        synchronized (this)
        {
            this.contactsDeletedLabel.setText(Integer.toString(++this.contactsDeletedCount));
        }
    }

    @Override
    public final void incrementContactsSkipped()
    {
        synchronized (this)
        {
            this.contactsSkippedLabel.setText(Integer.toString(++this.contactsSkippedCount));
        }
    }

    @Override
    public final void incrementContactsError()
    {
        synchronized (this)
        {
            this.contactsErrorLabel.setText(Integer.toString(++this.contactsErrorCount));
        }
    }

    @Override
    public final void incrementContactsUnchanged()
    {
        synchronized (this)
        {
            // Like the other counters, this value lives only in memory and starts again at 0 on
            // the next sync.
            this.contactsUnchangedLabel.setText(Integer.toString(++this.contactsUnchangedCount));
        }
    }

    /**
     * Starts a synchronization, or cancels the running one.
     * @param threadName Name for the current thread
     * @param silent Do not show an error dialog
     * @param event Event
     * @param initiator Who started the synchronization
     */
    private void startOrCancelSync(String threadName, boolean silent, ActionEvent event, Synchronizer.SyncInitiator initiator)
    {
        // Renames the calling thread, which is the Swing event thread for button, tray and timer
        // calls.
        Thread.currentThread().setName(threadName);

        // Controls go off before the start-or-cancel choice. A started sync leaves only the log
        // controls on until onSyncFinished re-enables everything.
        setControlsEnabled(false, true);

        // Either field being set means a sync is under way, so the same press becomes a cancel.
        Synchronizer localSynchronizer = synchronizer;

        // sync or cancel
        if (syncThread != null || localSynchronizer != null)
            cancelSync();
        else
        {
            // The current text and icon are saved before being replaced, so onSyncFinished can put
            // them back.
            savedButtonText = syncButton.getText();
            syncButton.setText("Cancel");

            savedButtonIcon = syncButton.getIcon();

            // try to load a cancel icon to the "sync" button
            BufferedImage image = null;
            try
            {
                URL icon = MainForm.this.getClass().getResource("/res/cancel.png");

                image = ImageIO.read(icon);
            }
            catch (IOException ioEx)
            {
                logger.warn("Can't read image. Error: " + ExceptionFormatter.format(ioEx), ioEx);
            }

            try
            {
                // When no image was read, the ImageIcon constructor fails with the
                // NullPointerException caught below, and the button keeps its previous icon.
                ImageIcon imageIcon = new ImageIcon(image);
                syncButton.setIcon(imageIcon);
            }
            catch (NullPointerException npe)
            {
                // Not important, can continue the work
                logger.warn("Can't find icon to set it to the tray.", npe);
            }

            setStatus(IMainFormListener.SyncStatus.PREPARING);

            // All eleven counters (five message, six contact) and their labels return to zero, so
            // the table shows only this sync's counts.
            messagesDeletedCount = 0;
            messagesUpdatedCount = 0;
            googleAddedCount = 0;
            ibmNotesAddedCount = 0;
            messagesAddedCount = 0;

            messagesAddedLabel.setText("0");
            ibmNotesAddedLabel.setText("0");
            googleAddedLabel.setText("0");
            messagesUpdatedLabel.setText("0");
            messagesDeletedLabel.setText("0");

            // contact
            contactsUnchangedCount = 0;
            contactsErrorCount = 0;
            contactsSkippedCount = 0;
            contactsDeletedCount = 0;
            contactsUpdatedCount = 0;
            contactsAddedCount = 0;
            contactsAddedLabel.setText("0");
            contactsUpdatedLabel.setText("0");
            contactsDeletedLabel.setText("0");
            contactsSkippedLabel.setText("0");
            contactsErrorLabel.setText("0");
            contactsUnchangedLabel.setText("0");

            try
            {
                // The Synchronizer gets this form both as a constructor argument and as its
                // listener, and runs the ContAndMail type with the given initiator.
                synchronizer = new Synchronizer
                (Synchronizer.SyncType.ContAndMail, initiator, MainForm.this);

                synchronizer.setListener(MainForm.this);
                syncThread = new Thread(synchronizer);
            }
            catch (Exception ex)
            {
                // If construction fails, silent suppresses only the dialog. onSyncFinished still
                // restores the button, re-enables controls and stamps lastSyncTime, so the timer
                // waits a full period before trying again.
                logger.error(ExceptionFormatter.format(ex), ex);
                if (!silent)
                    JOptionPane.showMessageDialog(MainForm.this, "Error: " + ExceptionFormatter.format(ex), "Error", JOptionPane.ERROR_MESSAGE, null);

                onSyncFinished(IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR);

                return;
            }

            // start service
            syncThread.start();
        }
    }

    private void showSettingsForm(Component parent, Settings settings, boolean licenseExpired)
    {
        Settings loadedSettings = settings;
        // A null argument, as loadSettings returns on failure, gets one more try with new
        // Settings(). If that also fails, the error is shown and nothing has been disabled yet.
        if (loadedSettings == null)
        {
            // settings could not be loaded, create a new default settings object & show dialog
            try
            {
                loadedSettings = new Settings();
            }
            catch (Throwable throwable)
            {
                logger.error(ExceptionFormatter.format(throwable), throwable);
                JOptionPane.showMessageDialog(parent, ExceptionFormatter.format(throwable), "Error", JOptionPane.ERROR_MESSAGE);

                return;
            }
        }

        try
        {
            // interactive false stops AutoSyncListener from starting a sync while the form is
            // open; the finally block always restores it and the controls, even if the form fails
            // to build.
            interactive = false;
            setControlsEnabled(false, false);
            SettingsForm settingsForm = new SettingsForm(MainForm.this, loadedSettings, licenseExpired);
            setActiveWindow(settingsForm);
            settingsForm.setLocationRelativeTo(MainForm.this);
            settingsForm.pack();
            settingsForm.setVisible(true);
        }
        catch (Exception ex)
        {
            logger.error(ExceptionFormatter.format(ex), ex);
        }
        finally
        {
            setActiveWindow(null);
            interactive = true;
            setControlsEnabled(true, false);
        }
    }

    private void showLog(ActionEvent event)
    {
        LogForm logForm;

        try
        {
            interactive = false;
            setControlsEnabled(false, false);

            logForm = new LogForm(MainForm.this, loadSettings());
            setActiveWindow(logForm);
            logForm.pack();

            // set window size & relative position (0.8 and 0.1)
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension dimension = toolkit.getScreenSize();
            // Sized to 80% of the screen and offset by 10% on each axis, which centres it: on a
            // 1920x1080 screen it is 1536x864 at (192, 108).
            logForm.setSize((int)(dimension.getWidth() * 0.8), (int)(dimension.getHeight() * 0.8));
            logForm.setLocation((int)(dimension.getWidth() / 10), (int)(dimension.getHeight() / 10));

            logForm.setVisible(true);
        }
        catch (Exception ex)
        {
            logger.error(ExceptionFormatter.format(ex), ex);
        }
        finally
        {
            setActiveWindow(null);
            interactive = true;
            setControlsEnabled(true, false);
        }
    }

    private void openAboutForm(ActionEvent event)
    {
        AboutForm form;

        try
        {
            interactive = false;
            setControlsEnabled(false, false);

            form = new AboutForm(MainForm.this);
            setActiveWindow(form);
            form.setLocationRelativeTo(MainForm.this);
            form.pack();

            // keep the dialog inside the screen

            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            final double screenWidth = d.getWidth();
            final double screenHeight = d.getHeight();
            Point point = form.getLocation();
            Dimension size = form.getSize();
            double x = point.getX();
            double y = point.getY();
            // Keeps the form within 93% of the screen and at least 50 pixels from the top-left.
            // E.g. screen width 1920, form 800 wide at x 1300: 2100 exceeds 1785.6, so x becomes
            // 985.6 and is cut to 985. The 50-pixel floor is applied last and wins when the form
            // is too large to meet both.
            if (x + size.getWidth() > screenWidth * 0.93)
                x = screenWidth * 0.93 - size.getWidth();
            if (x < 50)
                x = 50;
            if (y + size.getHeight() > screenHeight * 0.93)
                y = screenHeight * 0.93 - size.getHeight();
            if (y < 50)
                y = 50;
            form.setLocation((int) x, (int) y);

            form.setVisible(true);
        }
        catch (Throwable throwable)
        {
            // Unlike showLog, a failure here is also shown to the user in an error dialog.
            logger.error(ExceptionFormatter.format(throwable), throwable);
            JOptionPane.showMessageDialog(MainForm.this,
                    ExceptionFormatter.format(throwable), "Error", JOptionPane.ERROR_MESSAGE, null);
        }
        finally
        {
            setActiveWindow(null);
            interactive = true;
            setControlsEnabled(true, false);
        }
    }

    private void cycleLookAndFeel()
    {
        UIManager.LookAndFeelInfo lookAndFeels[] = MainForm.this.lookAndFeels;

        // display new look and feel (from the array)
        UIManager.LookAndFeelInfo lookAndFeel = lookAndFeels[MainForm.this.lookAndFeelIndex % lookAndFeels.length];
        // The index is taken modulo the array length, so with 4 installed look and feels, presses
        // 1 to 5 pick entries 0, 1, 2, 3, 0.
        MainForm.this.lookAndFeelIndex++;

        logger.debug(lookAndFeel.getName());
        MainForm.this.cycleLookAndFeelButton.setText("Current L&F:" + lookAndFeel.getName());

        try
        {
            UIManager.setLookAndFeel(lookAndFeel.getClassName());
        }
        catch (Exception ex)
        {
            // A failure is only logged at debug level; the button text already names the new
            // entry, and the component tree is refreshed anyway.
            logger.debug(ex);
        }

        // update controls
        SwingUtilities.updateComponentTreeUI(MainForm.this);
    }

    private void checkForUpdate(boolean userInitiated)
    {
        // Check for update - unless the form is busy now
        if (!isBusy())
        {
            Settings settings;

            try
            {
                // Settings are loaded fresh, and the same object is passed for both settings
                // arguments; when UpdateChecker.check returns true, that object is saved.
                settings = loadSettings();

                interactive = false;
                setControlsEnabled(false, false);
                // Show Update form here
                if (UpdateChecker.check(MainForm.this, userInitiated, settings, settings))
                    settings.save();
            }
            catch (Exception ex)
            {
                logger.error(ExceptionFormatter.format(ex), ex);
            }
            finally
            {
                // Runs even if the check throws, so the controls and the auto-sync flag are never
                // left off.
                interactive = true;
                setControlsEnabled(true, false);
            }
        }
    }

    private void showRestoreForm(Window owner, Settings currentSettings, RestoreForm.RestoreType type, ActionEvent event)
    {
        RestoreForm restoreForm = null;

        try
        {
            interactive = false;
            setControlsEnabled(false, false);

            restoreForm = new RestoreForm(owner, currentSettings, type);
            setActiveWindow(restoreForm);
            restoreForm.setLocationRelativeTo(MainForm.this);
            restoreForm.pack();
            restoreForm.setVisible(true);
        }
        catch (Exception ex)
        {
            logger.error(ExceptionFormatter.format(ex), ex);
        }
        finally
        {
            // Disposed here once setVisible returns, so each menu click builds a new RestoreForm.
            if (restoreForm != null)
                restoreForm.dispose();

            setActiveWindow(null);
            interactive = true;
            setControlsEnabled(true, false);
        }
    }

    /**
     * Fired every second by exitCheckTimer on the event thread; it is the receiving side of the
     * -exit request written by checkSingleInstance.
     */
    final class ExitFileListener implements ActionListener
    {

        private String exitFilePath;
        private MainForm mainForm;

        /**
         * Main constructor
         */
        private ExitFileListener()
        {
            this.mainForm = MainForm.this;
            // The data directory is read once; each tick adds the file name with File(dir, name),
            // the same way checkSingleInstance builds it.
            this.exitFilePath = Settings.getDataDir();
        }

        @Override
        public final void actionPerformed(ActionEvent ae)
        {

            File exitFile = new File(this.exitFilePath, "exit.txt");

            if (!exitFile.exists())
                return;

            // The return inside the try still runs the finally, so an old file is deleted without
            // exiting. E.g. a file written 3 s ago: 3000 <= 60000, so it is logged, deleted and
            // the program exits; one written 2 minutes ago is only deleted.
            try
            {
                // a file older than 60 seconds is only removed
                if (((new Date()).getTime() - exitFile.lastModified()) > (1000 * 60))
                    return;

                logger.debug("Exit from program based on \"exit.txt\" file.");
            }
            finally
            {
                // delete the file after processing it in all cases
                exitFile.delete();
            }

            // Reached only for a recent file, after it has been deleted, so the waiting -exit
            // process sees it gone and stops polling.
            this.mainForm.exitApplication();
        }
    }

    /**
     * A listener which is called with a timer to start auto-synchronization and update checks.
     */
    final class AutoSyncListener implements ActionListener
    {

        /**
         * The auto-sync check is in progress.
         */
        private volatile boolean running;

        /**
         * An update check is in progress.
         */
        private volatile boolean scheduledUpdateRunning;

        private MainForm mainForm;


        /**
         * Main constructor
         */
        private AutoSyncListener()
        {
            this.mainForm = MainForm.this;
            this.running = false;
            this.scheduledUpdateRunning = false;
        }

        /**
         * Called by a timer to check if automatic synchronization needs any launch event.
         * @param actionEvent Event
         */
        @Override
        public final void actionPerformed(ActionEvent actionEvent)
        {
            // The Swing timer fires on the event thread, so this renames that thread.
            Thread.currentThread().setName("ASM AutoSync");

            // running stops a tick that arrives while an earlier call is still inside this block
            // from running it again; isBusy() can also skip the whole tick, the update check
            // included.
            if (this.running || this.mainForm.isBusy())
                return;

            this.running = true;

            Settings settings = null;

            try
            {
                settings = loadSettings();

                // before the first synchronization count from the initial date
                if (mainForm.lastSyncTime == null)
                    mainForm.lastSyncTime = Settings.initialDate;

                /*
                Sync when AutoSync is on (or in `exit when done` mode), nothing is running,
                no dialog is open and the sync period has passed since the last sync.
                 */
                if ((settings.isAutoSyncEnabled() || this.mainForm.exitWhenDone)
                        && mainForm.synchronizer == null
                        && mainForm.interactive
                        && new Date().getTime() - mainForm.lastSyncTime.getTime() > settings.getAutoSyncPeriod() * 60L * 1000L)
                {
                    // With a 15-minute period the threshold is 15 * 60 * 1000 = 900000 ms, and the
                    // long factors keep that product from overflowing int. Ticks come every 30 s,
                    // so the sync starts on the first tick after the period has passed since
                    // lastSyncTime. silent is true, so a failed start shows no dialog.
                    mainForm.startOrCancelSync(Thread.currentThread().getName(), true, actionEvent, Synchronizer.SyncInitiator.Auto);
                }
            }
            catch (Exception ex)
            {
                logger.error(ExceptionFormatter.format(ex), ex);
            }
            finally
            {
                // Cleared before the update check below, which is evaluated on every tick that got
                // past the busy check, whatever happened to the sync.
                this.running = false;
            }

            // && binds tighter than ||, so a requested check always qualifies, while an automatic
            // one needs at least 86400000 ms (24 hours) since getLastUpdateCheckDate. If
            // loadSettings failed, settings is null and no check runs.
            try
            {
                // update check is requested, or automatic and at least a day since the last check
                if (settings != null && !this.scheduledUpdateRunning
                        && (settings.isUpdateCheckRequested()
                        || settings.isAutoUpdateCheckEnabled() && (new Date()).getTime() - settings.getLastUpdateCheckDate().getTime() >= 86400000L))
                {
                    this.scheduledUpdateRunning = true;
                    mainForm.checkForUpdate(false);
                }
            }
            finally
            {
                // The flag is reset even if checkForUpdate throws, and checkForUpdate itself does
                // nothing while isBusy() is true.
                this.scheduledUpdateRunning = false;
            }
        }
    }
}
