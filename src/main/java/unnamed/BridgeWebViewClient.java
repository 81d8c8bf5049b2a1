/*
 * Both WebView URL hooks lead into one private method that always returns true. That claims every
 * navigation, so the WebView never loads a link on its own.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Web links load in place through shouldOverrideUrl; other schemes (tel:, mailto:, app links)
 * go to the system.
 */
public class BridgeWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The newer hook passes along the request's headers; the older one has none and passes
        // null.
        return shouldOverrideUrlLoading(view, request.getUrl().toString(), request.getRequestHeaders());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, url, null);
    }

    private boolean shouldOverrideUrlLoading(WebView view, String url, Map<String, String> headers) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            shouldOverrideUrl(view, url, headers);
        } else {
            try {
                // NEW_TASK lets the view's context start the intent even when it is not an
                // activity. If no app takes the scheme, the exception is swallowed and the tap
                // does nothing.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    /**
     * Can be overridden; by default it loads in the same view and keeps the headers when there are
     * any.
     */
    protected void shouldOverrideUrl(WebView view, String url, Map<String, String> headers) {
        if (headers == null) view.loadUrl(url);
        else view.loadUrl(url, headers);
    }
}
