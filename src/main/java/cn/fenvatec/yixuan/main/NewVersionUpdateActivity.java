/*
 * Hosts the update dialog in an otherwise invisible activity: the root container is hidden, the
 * status bar is transparent and finish runs with no transition. onCreate and onNewIntent read the
 * version name, description, download URL and FroceUpdate flag from the intent, then
 * showUpdateDialog replaces any current dialog with a new one. The dialog's update action starts
 * the APK download through ImageLoader, and its cancel action finishes this activity. Each
 * dismissal runs the static dismissCallback when one is set.
 */
package cn.fenvatec.yixuan.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.fenvatec.yixuan.base.SP;

import com.dalritec.core.base.BaseActivity;

import unnamed.AppPresenter;
import unnamed.DownloadProgressListener;
import unnamed.ImageLoader;

public final class NewVersionUpdateActivity extends BaseActivity<AppPresenter> {

    /**
     * Static, so the callback is shared across instances and stays set until it is replaced.
     */
    private static Runnable dismissCallback;

    public static void setDismissCallback(Runnable callback) {
        dismissCallback = callback;
    }

    private String versionName;
    private CharSequence versionDesc;
    private String url;
    private boolean forceUpdate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(Color.TRANSPARENT);

        View rc = getRootContainer();
        if (rc != null) {
            rc.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        versionName = intent.getStringExtra("VersionName");
        versionDesc = intent.getCharSequenceExtra("VersionDesc");
        url = intent.getStringExtra("Url");
        forceUpdate = intent.getBooleanExtra("FroceUpdate", false);

        // After a recreation the restored dialog, which lost its actions, gives way to a new one.
        dialog = (NewVersionDialog) getSupportFragmentManager().findFragmentByTag("NewVersionDialog");
        showUpdateDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent overwrites all four values; extras it lacks become null or false before the
        // dialog is rebuilt.
        versionName = intent.getStringExtra("VersionName");
        versionDesc = intent.getCharSequenceExtra("VersionDesc");
        url = intent.getStringExtra("Url");
        forceUpdate = intent.getBooleanExtra("FroceUpdate", false);

        showUpdateDialog();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    private NewVersionDialog dialog;

    private void showUpdateDialog() {
        // dismissAllowingStateLoss lets the old dialog close even after the activity has saved its
        // state.
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }

        Bundle b = new Bundle();
        b.putString("VersionName", versionName);
        b.putCharSequence("VersionDesc", versionDesc);
        b.putString("Url", url);
        b.putBoolean("FroceUpdate", forceUpdate);
        dialog = new NewVersionDialog();
        dialog.setArguments(b);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissCallback != null) {
                    dismissCallback.run();
                }
            }
        });
        // The listener reads the dialog field when it fires, so it updates whichever dialog is
        // current then. The id returned by startDownload first drives the progress view.
        dialog.setUpdateAction(new Runnable() {
            @Override
            public void run() {
                // File name example: versionName "1.2" with suffix "a" gives
                // "fenvatec_yixuan1.2_a.apk".
                long downloadId = ImageLoader.getInstance().startDownload("fenvatec_yixuan" + versionName
                        + "_" + SP.getInstance().getDownloadSuffix() + ".apk", url, new DownloadProgressListener() {
                    @Override
                    public void onDownloadStarted(long did) {
                        dialog.showInstallButton(did);
                    }
                });
                dialog.showDownloading(downloadId);
            }
        });
        // Cancelling finishes the activity, and the overridden finish suppresses the exit
        // animation.
        dialog.setCancelAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        // The tag matches the lookup in onCreate, which is how a restored dialog is found.
        dialog.show(getSupportFragmentManager(), "NewVersionDialog");
    }
}
