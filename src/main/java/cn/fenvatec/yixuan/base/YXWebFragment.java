/*
 * Web page fragment that tags its user agent, adds a close button to the toolbar once the page
 * history allows going back, and refreshes the container's title after each load. Leaving by back
 * press or the close button first records the yxcid query parameter of the current page's original
 * URL in MainUserFragment.
 */
package cn.fenvatec.yixuan.base;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.fenvatec.common.SimpleWebFragment;
import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.main.MainUserFragment;

import com.dalritec.core.base.BaseActivity;

import unnamed.BridgeWebChromeClient;
import unnamed.YXWebResultHandler;

public class YXWebFragment extends SimpleWebFragment {
    @Override
    public String getUserAgentSuffix() {
        return "ylyixuan-android-browser";
    }

    @Override
    public void onViewReady(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewReady(v, savedInstanceState);
        // setFeatureEnabled(false) comes before the first close-button check, which covers the
        // page shown before any load finishes.
        setFeatureEnabled(false);
        shouldCloseWindow();
    }

    @Override
    public BridgeWebChromeClient createWebChromeClient() {
        // The handler is kept in the inherited resultHandler field as well as returned; the cast
        // assumes the host activity is a BaseActivity.
        resultHandler = new YXWebResultHandler((BaseActivity) getActivity());
        return resultHandler;
    }

    @Override
    public boolean onBackPressed() {
        // Records yxcid before the superclass handles back, so it is captured even when back
        // leaves the screen.
        isAuthFinishUrl();
        return super.onBackPressed();
    }

    @Override
    public void onPageLoaded(String url) {
        // Redone after every load because canGoBack changes as history grows; the title is
        // refreshed afterwards so getTitlePadding sees the close button's current visibility.
        shouldCloseWindow();
        FragmentActivity activity = getActivity();
        if (activity instanceof YXFragmentContainer) {
            ((YXFragmentContainer) activity).updateTitle();
        }
    }

    // 可以后退时在标题栏左侧显示关闭按钮
    private void shouldCloseWindow() {
        View view = getView();
        // Needs the fragment view as a ViewGroup for the inflate parent, a YXFragmentContainer
        // host and a WebView; otherwise the toolbar is left alone.
        if (!(view instanceof ViewGroup)) return;
        FragmentActivity activity = getActivity();
        if (!(activity instanceof YXFragmentContainer)) return;
        WebView mWebView = getWebView();
        if (null == mWebView) return;
        YXFragmentContainer container = (YXFragmentContainer) activity;
        if (mWebView.canGoBack()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with the fragment view only for layout params, not attached;
            // setToolbarLeftCustomView places it.
            View customView = inflater.inflate(R.layout.view_web_toolbar_left, (ViewGroup) view, false);
            container.setToolbarLeftCustomView(customView);

            View closeAction = customView.findViewById(R.id.close_action);
            if (null != closeAction) {
                closeAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAuthFinishUrl();
                        // Closes the whole screen rather than going back one page.
                        finish();
                    }
                });
            }
        } else {
            // Passing null removes the custom view while on the first page.
            container.setToolbarLeftCustomView(null);
        }
    }

    // 记录当前页面地址中的yxcid参数
    private void isAuthFinishUrl() {
        WebView mWebView = getWebView();
        if (null != mWebView) {
            // getOriginalUrl is the URL first requested, before redirects; a URL without yxcid
            // passes null to setYxcid.
            String url = mWebView.getOriginalUrl();
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String yxcid = uri.getQueryParameter("yxcid");
                MainUserFragment.setYxcid(yxcid);
            }
        }
    }
}
