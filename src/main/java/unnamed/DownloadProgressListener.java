package unnamed;

/**
 * Told the system download's id once the file is there.
 */
public interface DownloadProgressListener {
    void onDownloadStarted(long downloadId);
}
