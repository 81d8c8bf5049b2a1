package unnamed;

/**
 * How a scheme sync to the brush went (OCleanManager.syncScheme).
 */
public interface SchemeSyncCallback {
    void onSyncStart();

    void onSyncComplete();

    void onSyncError();

    /** Another sync is still running. */
    void onSyncBusy();
}
