/*
 * Callback told which carousel banner the user tapped.
 */
package unnamed;

public interface BannerClickListener {
    void onBannerClick(BannerData bannerData);
}
