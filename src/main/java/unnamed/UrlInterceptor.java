/*
 * Decides whether a URL opens in the app's own web page. A URL starting with "http" goes to
 * SimpleWebFragment and is reported as handled when the softly held context is a BaseActivity;
 * every other URL is reported as unhandled. Whatever the outcome, the current callback hears about
 * the URL, and by default that callback records a page view with the stored title and type.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import cn.fenvatec.common.SimpleWebFragment;

import com.dalritec.core.base.BaseActivity;

import java.lang.ref.SoftReference;

public class UrlInterceptor implements UrlCallback {
    private String pageTitle;
    private String pageType;
    private UrlCallback callback;
    private SoftReference<Context> contextRef;
    /**
     * Reads the title and type when it is called, so later setter calls take effect. It always
     * returns false.
     */
    private UrlCallback defaultCallback = new UrlCallback() {
        @Override
        public boolean handleUrl(String url) {
            Context c = contextRef == null ? null : contextRef.get();
            AppConfig.getInstance().recordPageView(c, url, pageTitle, pageType);
            return false;
        }
    };

    public UrlInterceptor(Context context, String title, String type) {
        contextRef = new SoftReference<>(context);
        setPageTitle(title);
        setPageType(type);
        setCallback(defaultCallback);
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setCallback(UrlCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.handleUrl(url);
            return false;
        }

        // 拦截以http开头的url，并确认Context是BaseActivity
        // 然后弹出内置的浏览器
        if (url.startsWith("http")) {
            // If the context has been cleared or isn't a BaseActivity, the URL falls through and
            // the method returns false.
            Context c = contextRef == null ? null : contextRef.get();
            if (c instanceof BaseActivity) {
                SimpleWebFragment.openInActivity((BaseActivity) c, url);
                if (callback != null) callback.handleUrl(url);
                return true;
            }
        }

        if (callback != null) callback.handleUrl(url);
        return false;
    }
}
