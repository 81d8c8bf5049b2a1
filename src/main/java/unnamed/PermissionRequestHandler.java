/*
 * Handles a request for one permission, given by its name string.
 */
package unnamed;

public interface PermissionRequestHandler {
    void requestPermission(String permission);
}
