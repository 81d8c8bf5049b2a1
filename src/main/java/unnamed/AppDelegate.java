package unnamed;

/**
 * Hook object that BaseApplication asks its subclass for at start.
 */
public interface AppDelegate {
}
