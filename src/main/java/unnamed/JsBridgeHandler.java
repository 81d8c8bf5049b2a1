package unnamed;

/**
 * One named call a web page makes through the JS bridge.
 */
public interface JsBridgeHandler {
    void handle(String event, String data);
}
