/*
 * An AppDelegate that adds nothing to the empty interface.
 */
package unnamed;

public class DefaultAppDelegate implements AppDelegate {
}
