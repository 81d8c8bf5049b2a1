/*
 * Keeps the service home page, from UrlConfig.SERVICE_URL, in this bridged web view and sends
 * other navigation to separate web pages. Every URL the page navigates to passes through
 * WebUrlInterceptor, which compares it with the parsed home URI and either lets the base client
 * load it here or starts a YXWebFragment with the URL and its request headers. onViewReady loads
 * the home page, and a tap on the service tab reloads it.
 */
package cn.fenvatec.yixuan.main;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.base.YXWebFragment;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;
import com.dalritec.core.bridge.BaseWebFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppWebController;
import unnamed.BridgeWebViewClient;
import unnamed.BridgeWebChromeClient;
import unnamed.UrlConfig;

public class MainServiceFragment extends YXWebFragment {
    private static final String homeUrl = UrlConfig.SERVICE_URL;
    private static final Uri homeUri = Uri.parse(homeUrl);

    @Override
    public BridgeWebChromeClient createWebChromeClient() {
        // The same AppWebController instance is both kept in the inherited resultHandler and
        // returned as the chrome client.
        resultHandler = new AppWebController((BaseActivity) getActivity(), false);
        return resultHandler;
    }

    @Override
    public BridgeWebViewClient createWebViewClient() {
        return new WebUrlInterceptor((BaseActivity) getActivity(), this);
    }

    @Override
    public void onViewReady(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewReady(contentView, savedInstanceState);
        loadUrl(homeUrl);
    }

    @Override
    public void onWebReady() {
    }

    /** A tap on the service tab brings its home page back. */
    public void onServiceTabClick() {
        // Without a web view nothing loads; otherwise the home URL is loaded again whatever page
        // is showing.
        if (getWebView() != null) loadUrl(homeUrl);
    }

    // Loads the home page in place; any other URL opens in a new web page.
    static class WebUrlInterceptor extends SimpleWebFragment.SimpleWebViewClient {
        WebUrlInterceptor(BaseActivity context, MainServiceFragment controller) {
            super(context, controller);
        }

        @Override
        protected void shouldOverrideUrl(WebView view, String url, Map<String, String> headers) {
            Uri nUri = Uri.parse(url);
            String nScheme, nHost, nPath;
            // If the home URI lacks a scheme, host or path, every URL gets the base handling.
            // Otherwise only host and path are compared, so a URL differing from home just in
            // scheme or query stays here, while another path on the same host opens separately.
            nScheme = homeUri.getScheme();
            if (TextUtils.isEmpty(nScheme)) {
                super.shouldOverrideUrl(view, url, headers);
            } else {
                nHost = homeUri.getHost();
                if (TextUtils.isEmpty(nHost)) {
                    super.shouldOverrideUrl(view, url, headers);
                } else {
                    nPath = homeUri.getPath();
                    if (TextUtils.isEmpty(nPath)) {
                        super.shouldOverrideUrl(view, url, headers);
                    } else {
                        if (nHost.equals(nUri.getHost()) && nPath.equals(nUri.getPath())) {
                            super.shouldOverrideUrl(view, url, headers);
                        } else {
                            openInApp(url, headers);
                        }
                    }
                }
            }
        }

        private void openInApp(String url, Map<String, String> headers) {
            // Nothing opens when the fragment reference is null or cleared; headers join the
            // arguments only when their list is non-empty.
            BaseFragment f = fragmentRef == null ? null : fragmentRef.get();
            if (f != null) {
                Bundle b = new Bundle();
                b.putString("BaseWebFragment.LoadUrl", url);
                List<String> list = BaseWebFragment.headersToList(headers);
                if (list != null && list.size() > 0) {
                    b.putStringArrayList("BaseWebFragment.ExtraHeaders", new ArrayList<>(list));
                }
                f.startFragment(YXWebFragment.class, YXFragmentContainer.class, b);
            }
        }
    }
}
