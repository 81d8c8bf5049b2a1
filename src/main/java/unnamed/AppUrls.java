package unnamed;

/**
 * The web pages the app opens, on the server of the current environment.
 */
public class AppUrls {
    public static final String loginAgreementUrl = UrlConfig.getBaseUrl() + "/h5/agreement";
    public static final String URL_MY_FREE_CLINIC = UrlConfig.getBaseUrl() + "/h5/free-clinic";
    public static final String URL_MY_CONSULTING = UrlConfig.getBaseUrl() + "/h5/consulting";
    public static final String URL_MY_CONSULTING_VOUCHERS = UrlConfig.getBaseUrl() + "/h5/vouchers";
    public static final String URL_ABOUT_US = UrlConfig.getBaseUrl() + "/h5/about";
    public static final String URL_PRIVACY_POLICY = UrlConfig.getBaseUrl() + "/h5/privacy";
}
