/*
 * Declares the callbacks a synchronization run uses to report to the main window. These are a
 * progress value, the current stage as a SyncStatus, and completion with its final status. There
 * are also error and warning messages, and one counter increment per outcome for messages and for
 * contacts, so a listener can tally added, updated, deleted, skipped, failed and unchanged items
 * separately.
 */
package interfaces;

/**
 * Receives the progress, status and counters of a synchronization.
 */
public interface IMainFormListener
{
    enum SyncStatus
    {
        MAILS_CONVERSION,
        PREPARING,
        SYNCHRONIZING,
        SYNC_BY_REFS,
        SYNC_WAIT_REMAININGS,
        CONT_SYNCHRONIZING,
        SEARCHING_UNPR_CONTACTS,
        PROCESSING_CONTACTS,
        COMPLETED,
        COMPLETED_WITH_ERROR,
        CANCELLING,
        CANCELLED,
        TRIAL_EXCEPTION,
        LICENSE_EXPIRED_EXCEPTION,
        GOOGLE_IS_BUSY_SUSPEND
    }

    void setProgress(int value);

    void setStatus(SyncStatus status);

    void onSyncFinished(SyncStatus status);

    void resetSyncState();

    void clearError();

    void setError(String errorMsg);

    void showErrorNotification();

    void showWarningNotification(String warning);

    void incrementMessagesAdded();

    void incrementIbmNotesAdded();

    void incrementGoogleAdded();

    void incrementMessagesUpdated();

    void incrementMessagesDeleted();

    void incrementContactsAdded();

    void incrementContactsUpdated();

    void incrementContactsDeleted();

    void incrementContactsSkipped();

    void incrementContactsError();

    void incrementContactsUnchanged();
}
