package unnamed;

import android.webkit.WebChromeClient;

/**
 * Base chrome client of the app's web pages.
 */
public class BridgeWebChromeClient extends WebChromeClient {
}
