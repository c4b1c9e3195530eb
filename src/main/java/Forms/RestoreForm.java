/*
 * Offers one restore, chosen by RestoreType, in an application-modal dialog that shows a
 * description, the mail file, a result line and Restore and Close buttons. Pressing Restore
 * disables the button and runs Synchronizer.restore on a new thread. The thread then posts the
 * restored count or the error text back to the event thread, which shows it and enables the button
 * again.
 */
package Forms;

import Syncronization.Settings.Settings;
import Syncronization.Synchronizer;

import Utils.ExceptionFormatter;

import com.intellij.uiDesigner.core.GridLayoutManager;

import interfaces.IMainFormListener;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Restores IBM Notes emails, Google emails or contacts.
 */
public final class RestoreForm extends JDialog
{
    /**
     * Each constant ties a Synchronizer action to the dialog's title and to the description shown
     * at the top.
     */
    public enum RestoreType
    {
        Lotus(Synchronizer.Action.RestoreEmailToLotus, "Restore IBM Notes Emails",
                "The messages deleted in IBM Notes are read back from Gmail into the mail file."),
        Google(Synchronizer.Action.RestoreEmailToGoogle, "Restore Google Emails",
                "Every IBM Notes message is sent to Gmail again; older copies are replaced."),
        Cont(Synchronizer.Action.RestoreContacts, "Restore Contacts",
                "The IBM Notes contacts missing in Google are created there again.");

        private final Synchronizer.Action action;
        private final String title;
        private final String description;

        RestoreType(Synchronizer.Action action, String title, String description)
        {
            this.action = action;
            this.title = title;
            this.description = description;
        }
    }

    final JButton restoreButton = new JButton("Restore");
    /**
     * The label starts with a single space rather than empty text, so it keeps a line's height
     * before the first result arrives.
     */
    final JLabel resultLabel = new JLabel(" ");

    public RestoreForm(final Window owner, Settings settings, final RestoreType type)
    {
        // APPLICATION_MODAL blocks every other window of the program while the dialog is open,
        // whatever kind of Window the owner is.
        super(owner, type.title, ModalityType.APPLICATION_MODAL);

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        panel.add(new JLabel(type.description), AboutForm.cell(0, 0, 1));
        panel.add(new JLabel("IBM Notes mail file: " + settings.getMailFile()), AboutForm.cell(1, 0, 1));
        panel.add(this.resultLabel, AboutForm.cell(2, 0, 1));
        panel.add(AboutForm.buttonRow(this.restoreButton, AboutForm.closeButton(this, "Close")), AboutForm.cell(3, 0, 1));
        this.setContentPane(panel);

        this.restoreButton.addActionListener(new ActionListener()
        {
            @Override
            public final void actionPerformed(ActionEvent e)
            {
                // Disabling the button stops a second restore from starting while one is running.
                // Only the posted update below enables it again.
                restoreButton.setEnabled(false);
                resultLabel.setText("Restoring...");
                // the restore runs off the event thread; the main window's counters show it
                new Thread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        String result;
                        try
                        {
                            Synchronizer synchronizer = new Synchronizer(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.TrayItem, owner);
                            // The owner must implement IMainFormListener. If it does not, the cast
                            // throws and the catch below shows the ClassCastException as the
                            // error.
                            synchronizer.setListener((IMainFormListener) owner);
                            // For example, three restored items give the text "Restored: 3.".
                            result = "Restored: " + synchronizer.restore(type.action) + ".";
                        }
                        catch (Throwable throwable)
                        {
                            Logger.getLogger("mainlogger").error(ExceptionFormatter.format(throwable), throwable);
                            result = "Error: " + ExceptionFormatter.format(throwable);
                        }
                        // The result is copied into a final variable so the event-thread runnable
                        // can read it.
                        final String text = result;
                        // The label and button are touched only on the event thread, never from
                        // the worker thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                resultLabel.setText(text);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                }, "ASM Restore").start();
            }
        });
    }
}
