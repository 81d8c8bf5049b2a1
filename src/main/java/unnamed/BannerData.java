package unnamed;

/**
 * One banner of the home carousel.
 */
public interface BannerData {
    String getId();

    String getImg();

    String getUrl();
}
