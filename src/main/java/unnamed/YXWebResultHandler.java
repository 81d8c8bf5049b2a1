package unnamed;

import com.dalritec.core.base.BaseActivity;

/**
 * The chrome client of the app's web pages (YXWebFragment).
 */
public class YXWebResultHandler extends AppWebChromeClient {
    public YXWebResultHandler(BaseActivity activity) {
        super(activity);
    }
}
