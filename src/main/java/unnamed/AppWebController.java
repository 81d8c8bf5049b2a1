package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;

/**
 * A chrome client whose file picking can be turned off (the service tab has none).
 */
public class AppWebController extends AppWebChromeClient {
    private final boolean fileChooser;

    public AppWebController(BaseActivity activity, boolean fileChooser) {
        super(activity);
        this.fileChooser = fileChooser;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        return fileChooser && super.onShowFileChooser(view, callback, params);
    }
}
