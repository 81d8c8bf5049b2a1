package unnamed;

import android.text.TextUtils;

/**
 * Server addresses per environment (AppConfig.getUrlType). The system property yixuan.server, when
 * set, points every environment at that server instead.
 */
public class UrlConfig {
    public static final String SERVER_PROPERTY = "yixuan.server";

    public static final String SERVICE_URL = getBaseUrl() + "/h5/service";

    public static String getBaseUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server)) return server;
        String type = AppConfig.getInstance() == null ? "release" : AppConfig.getInstance().getUrlType();
        if ("develop".equals(type)) return "http://203.0.113.10:8092";
        if ("test-a".equals(type)) return "http://test-a.example";
        if ("test-b".equals(type)) return "http://test-b.example";
        return "https://release.example";
    }
}
