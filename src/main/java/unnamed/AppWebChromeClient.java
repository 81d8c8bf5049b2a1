/*
 * Holds at most one waiting chooser callback. onShowFileChooser stores it and starts the picker
 * under FILE_CHOOSER_REQUEST. The host activity must pass its results to onActivityResult, which
 * delivers the callback and clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;

/**
 * Opens the system file picker for a page's file input and hands the pick back through
 * onActivityResult.
 */
public class AppWebChromeClient extends BridgeWebChromeClient {
    public static final int FILE_CHOOSER_REQUEST = 10101;
    protected final BaseActivity activity;
    private ValueCallback<Uri[]> pending;

    public AppWebChromeClient(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (activity == null) return false;
        // A chooser still waiting first gets null, so the page's earlier input is not left
        // hanging.
        if (pending != null) pending.onReceiveValue(null);
        pending = callback;
        activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || pending == null) return;
        // A cancel, a null intent or a missing data URI all give null, which the page reads as
        // nothing chosen.
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        pending.onReceiveValue(picked == null ? null : new Uri[]{picked});
        pending = null;
    }
}
