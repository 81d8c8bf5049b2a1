/*
 * A new thread lists the log folder, sorts it by last-modified time, keeps only plain files, and
 * posts the list to the main looper. The listener therefore always runs on the main thread, even
 * with an empty list.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The log files in the app's log folder (&lt;cache dir&gt;/log), newest first, listed off the main
 * thread and handed back on it.
 */
public class LogFileManager {
    public static class LogFileItem {
        public final String name;
        public final String path;

        public LogFileItem(File file) {
            name = file.getName();
            path = file.getAbsolutePath();
        }
    }

    public interface LogFileListener {
        void onLogFilesLoaded(List<LogFileItem> items);
    }

    public static File getLogDir() {
        return new File(AppConfig.getInstance().getCacheDir(), "log");
    }

    public static void getLogFileItems(final LogFileListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles gives null when the folder is missing or cannot be read, which becomes
                // an empty list, not an error.
                File[] files = getLogDir().listFiles();
                final List<LogFileItem> items = new ArrayList<>();
                if (files != null) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File a, File b) {
                            // b is compared before a, which puts the newest file first.
                            return Long.compare(b.lastModified(), a.lastModified());
                        }
                    });
                    // Folders inside the log folder are dropped after the sort.
                    for (File f : files) if (f.isFile()) items.add(new LogFileItem(f));
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLogFilesLoaded(items);
                    }
                });
            }
        }).start();
    }
}
