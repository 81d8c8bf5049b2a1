/*
 * Returning true means the URL was consumed.
 */
package unnamed;

public interface UrlCallback {
    public boolean handleUrl(String url);
}
