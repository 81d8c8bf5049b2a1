/*
 * Hosts one WebView made in code and set up in onViewReady: JavaScript and DOM storage on, the two
 * client hooks, and this fragment exposed to the page as its bridge object. Once the view is
 * ready, onWebReady loads the argument URL through loadUrl, which passes it through processLoadUrl
 * and then onLoadUrl, where the stored header lines are parsed and sent with it. Page calls to
 * callHandler are moved to the main thread and dispatched by event name to handlers added with
 * registerHandler. onDestroy releases the WebView and clears the field, so the later calls that
 * check it do nothing.
 */
package com.dalritec.core.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppConfig;
import unnamed.BridgeWebChromeClient;
import unnamed.BridgeWebViewClient;
import unnamed.JsBridgeHandler;

/**
 * A fragment around one WebView: loads the "BaseWebFragment.LoadUrl" argument with the
 * "BaseWebFragment.ExtraHeaders" ("Name: value" lines), steps back through history, and hands the
 * page's calls on the JavaScript interface named by getJsBridgeName to the registered handlers on
 * the main thread.
 */
public abstract class BaseWebFragment<T> extends BaseFragment<T> {
    private WebView webView;
    private final Map<String, JsBridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Builds the "Name: value" lines that extraHeaders parses back, so a caller can store a header
     * map in the arguments; a null map gives an empty list, and {"Auth": "x"} gives ["Auth: x"].
     */
    public static List<String> headersToList(Map<String, String> headers) {
        List<String> out = new ArrayList<>();
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) out.add(e.getKey() + ": " + e.getValue());
        return out;
    }

    /**
     * Rebuilt from the arguments on each load. Each line splits at its first colon, with both
     * sides trimmed, so "X-Time: 10:30" gives X-Time → "10:30". A line with no colon, or with
     * nothing before it, is skipped, and a repeated name keeps its last value.
     */
    private Map<String, String> extraHeaders() {
        Map<String, String> out = new HashMap<>();
        List<String> lines = getArguments() == null ? null : getArguments().getStringArrayList("BaseWebFragment.ExtraHeaders");
        if (lines != null) for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) out.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return out;
    }

    public BridgeWebViewClient createWebViewClient() {
        return new BridgeWebViewClient();
    }

    public BridgeWebChromeClient createWebChromeClient() {
        return new BridgeWebChromeClient();
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected String getJsBridgeName() {
        return "JsBridge";
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The WebView is made from the inflater's context and is the whole content view.
        webView = new WebView(inflater.getContext());
        return webView;
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        // The settings, the clients and the bridge object are all set before any page loads, so
        // the first page already finds the bridge under its name.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        webView.addJavascriptInterface(this, getJsBridgeName());
        AppConfig.getInstance().onWebViewCreated(webView);
        if (isFullScreen() && getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).setToolbarType(BaseActivity.ToolbarType.HIDE);
        // Posting defers onWebReady until this setup has returned; the null check skips it if
        // onDestroy has cleared the WebView first.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) onWebReady();
            }
        });
    }

    /** Loads the page given in the arguments; subclasses that load their own page override it. */
    public void onWebReady() {
        // With no arguments, or no URL among them, nothing is loaded.
        String url = getArguments() == null ? null : getArguments().getString("BaseWebFragment.LoadUrl");
        if (url != null) loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        onLoadUrl(processLoadUrl(url));
    }

    protected String processLoadUrl(String loadUrl) {
        return loadUrl;
    }

    protected void onLoadUrl(String uri) {
        // Does nothing after onDestroy. The page view is recorded with the title read immediately
        // after the load is started.
        if (webView == null) return;
        webView.loadUrl(uri, extraHeaders());
        AppConfig.getInstance().recordPageView(getContext(), uri, webView.getTitle(), getClass().getSimpleName());
    }

    public void reloadPage() {
        if (webView != null) webView.reload();
    }

    /**
     * Returns true when the WebView had history to step back into, which tells the caller the back
     * press was used.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** A page-level back action (none here) that runs instead of stepping back. */
    public boolean interceptBackPressed() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // A subclass's interceptBackPressed goes first; the WebView steps back only when it
        // returns false, and false from both lets the back press go on to the host.
        return interceptBackPressed() || goBack();
    }

    public void registerHandler(String name, JsBridgeHandler handler) {
        // One handler per event name; registering the same name again replaces the earlier one.
        handlers.put(name, handler);
    }

    /** The page calls window.&lt;bridge name&gt;.callHandler(event, data). */
    @JavascriptInterface
    public void callHandler(final String event, final String data) {
        // JavaScript interface methods run off the main thread, so the call is posted there. The
        // handler is looked up when the runnable runs, and an event with no handler is dropped.
        main.post(new Runnable() {
            @Override
            public void run() {
                JsBridgeHandler handler = handlers.get(event);
                if (handler != null) handler.handle(event, data);
            }
        });
    }

    public void initFileChooser() {
        webView.getSettings().setAllowFileAccess(true);
    }

    /** Pinch zoom and the page's own zoom controls. */
    public void setFeatureEnabled(boolean enabled) {
        webView.getSettings().setSupportZoom(enabled);
        webView.getSettings().setBuiltInZoomControls(enabled);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // AppConfig hears of the WebView before it is destroyed; clearing the field makes the
            // null checks in the other methods skip it.
            AppConfig.getInstance().onWebViewDestroyed(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
