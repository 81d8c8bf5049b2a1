package unnamed;

/**
 * The app's in-memory caches; clear empties the network response cache.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    public void clear() {
        CacheInterceptor.clear();
    }
}
