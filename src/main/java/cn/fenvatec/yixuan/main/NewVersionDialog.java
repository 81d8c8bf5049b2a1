/*
 * Offers an app update, then tracks the download and finally offers installation. Arguments supply
 * the version name, the description and the FroceUpdate flag, which hides the cancel button in
 * every state; the host sets the update and cancel actions. showDownloading swaps the update
 * button for a progress bar and starts polling DownloadManager on the main thread.
 * showInstallButton stops the polling and turns the update button into an install button for the
 * given download id. The downloading flag is the shared switch that keeps the polling going or
 * ends it.
 */
package cn.fenvatec.yixuan.main;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;

import com.dalritec.core.base.dialog.BaseDialog;

import unnamed.ImageLoader;

public class NewVersionDialog extends BaseDialog {

    /**
     * Main-looper handler that runs each progress poll.
     */
    private Handler handler;
    private DownloadManager downloadManager;
    private Runnable updateAction;
    private Runnable cancelAction;
    private boolean forceUpdate;
    /**
     * Id of the download being shown; updateProgress queries it and the install button passes it
     * on.
     */
    private long downloadId;
    /**
     * While true, each poll schedules the next one. Cancel, view destruction and showInstallButton
     * set it false to end the loop.
     */
    private boolean downloading;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_new_version, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        downloadManager = (DownloadManager) view.getContext().getSystemService(Context.DOWNLOAD_SERVICE);


        // Without arguments, the labels keep their layout text and forceUpdate stays false.
        Bundle b = getArguments();
        if (b != null) {
            TextView versionName = (TextView) view.findViewById(R.id.version_name);
            if (versionName != null) {
                versionName.setText(b.getString("VersionName", ""));
            }
            TextView versionDesc = (TextView) view.findViewById(R.id.version_desc);
            if (versionDesc != null) {
                versionDesc.setText(b.getCharSequence("VersionDesc", ""));
            }
            // The key is read as spelled, FroceUpdate, and must match the one the host puts in the
            // arguments.
            forceUpdate = b.getBoolean("FroceUpdate", false);

            TextView versionCancel = (TextView) view.findViewById(R.id.version_cancel);
            if (versionCancel != null) {
                versionCancel.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
            }

            ProgressBar versionUpdateProgress = (ProgressBar) view.findViewById(R.id.version_update_progress);
            if (versionUpdateProgress != null) {
                versionUpdateProgress.setVisibility(View.GONE);
            }
        }

        // The update button only runs the action set by the host; with none set, a click does
        // nothing.
        TextView versionUpdate = (TextView) view.findViewById(R.id.version_update);
        if (versionUpdate != null) {
            versionUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (updateAction != null) {
                        updateAction.run();
                    }
                }
            });
        }

        // Cancel stops the polling before dismissing, then runs the host's cancel action.
        TextView versionCancel = (TextView) view.findViewById(R.id.version_cancel);
        if (versionCancel != null) {
            versionCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloading = false;
                    dismiss();
                    if (cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag here ends the polling loop once the view is gone; the next poll also
        // returns early when getView is null.
        downloading = false;
        super.onDestroyView();
    }

    public void setUpdateAction(Runnable updateAction) {
        this.updateAction = updateAction;
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    /**
     * Has no effect when the view does not exist yet; downloading then stays false and nothing is
     * polled. Otherwise the update button hides, the progress bar shows, cancel shows with new
     * text unless the update is forced, and the first poll is queued.
     */
    public void showDownloading(long downloadId) {
        View view = getView();
        if (view == null) return;

        this.downloadId = downloadId;
        downloading = true;

        TextView versionUpdate = (TextView) view.findViewById(R.id.version_update);
        if (versionUpdate != null) {
            versionUpdate.setVisibility(View.GONE);
        }

        ProgressBar versionUpdateProgress = (ProgressBar) view.findViewById(R.id.version_update_progress);
        if (versionUpdateProgress != null) {
            versionUpdateProgress.setVisibility(View.VISIBLE);
        }

        TextView versionCancel = (TextView) view.findViewById(R.id.version_cancel);
        if (versionCancel != null) {
            if (forceUpdate) {
                versionCancel.setVisibility(View.GONE);
            } else {
                versionCancel.setVisibility(View.VISIBLE);
                versionCancel.setText(R.string.dialog_text_o2);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        });
    }

    /**
     * Unlike showDownloading, this stores the id and clears the flag even when the view is gone,
     * so polling ends either way.
     */
    public void showInstallButton(long downloadId) {
        this.downloadId = downloadId;
        downloading = false;
        View view = getView();
        if (view == null) return;

        ProgressBar versionUpdateProgress = (ProgressBar) view.findViewById(R.id.version_update_progress);
        if (versionUpdateProgress != null) {
            versionUpdateProgress.setVisibility(View.GONE);
        }

        TextView versionUpdate = (TextView) view.findViewById(R.id.version_update);
        if (versionUpdate != null) {
            versionUpdate.setVisibility(View.VISIBLE);
            versionUpdate.setText(R.string.dialog_text_o3);
            // Replaces the earlier listener, so the update action no longer runs; a click hands
            // the stored download id to installApk.
            versionUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageLoader.getInstance().installApk(v.getContext(), NewVersionDialog.this.downloadId);
                }
            });
        }

        TextView versionCancel = (TextView) view.findViewById(R.id.version_cancel);
        if (versionCancel != null) {
            versionCancel.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
            versionCancel.setText(R.string.dialog_text_o1);
        }
    }

    /**
     * Queries DownloadManager for downloadId and sets the bar's max to the total bytes and its
     * progress to the bytes so far; 5,000,000 and 1,250,000, for example, show a quarter-full bar.
     * It reschedules itself every 100 ms while downloading holds. When the query finds no row, the
     * loop ends without rescheduling.
     */
    private void updateProgress() {
        View view = getView();
        if (view == null) return;
        if (downloadManager == null) return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int totalSizeBytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalSizeBytes = cursor.getInt(totalSizeBytesIndex);
            int bytesDownloaded = cursor.getInt(bytesDownloadedIndex);
            ProgressBar versionUpdateProgress = (ProgressBar) view.findViewById(R.id.version_update_progress);
            if (versionUpdateProgress != null) {
                versionUpdateProgress.setMax(totalSizeBytes);
                versionUpdateProgress.setProgress(bytesDownloaded);
            }
            if (downloading) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                }, 100);
            }
        }
        // The cursor is closed on every path that opened one, including when it had no rows.
        if (cursor != null) cursor.close();
    }
}
