package unnamed;

import android.os.Message;

/**
 * Hears every message the BLE service posts through MessageDispatcher.
 */
public interface MessageHandler {
    void handleMessage(Message msg);
}
