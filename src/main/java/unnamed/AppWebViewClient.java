package unnamed;

import com.dalritec.core.base.BaseActivity;

/**
 * The app's web client, bound to the activity that hosts the page.
 */
public class AppWebViewClient extends BridgeWebViewClient {
    protected final BaseActivity activity;

    public AppWebViewClient(BaseActivity activity) {
        this.activity = activity;
    }
}
