package unnamed;

import android.webkit.WebView;

import com.dalritec.core.base.BaseActivity;

import cn.fenvatec.yixuan.base.YXFragmentContainer;

/**
 * The chrome client of the app's web pages (YXWebFragment): the page's title goes to the
 * container's toolbar.
 */
public class YXWebResultHandler extends AppWebChromeClient {
    public YXWebResultHandler(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (activity instanceof YXFragmentContainer) ((YXFragmentContainer) activity).setTitle(title);
    }
}
