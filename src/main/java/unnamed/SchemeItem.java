package unnamed;

/**
 * One page of the scheme carousel.
 */
public class SchemeItem {
    public String pid;
    public String imageUrl;
}
