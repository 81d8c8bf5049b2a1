/*
 * Process-wide Handler that runs on its own background thread and passes every message to each
 * registered listener in the order they were registered. Listeners run on that thread, so a slow
 * listener delays the listeners after it and any later messages.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageDispatcher extends Handler {
    public static MessageDispatcher instance = null;

    /** Copied on write, so a listener may be added while a message is being fanned out. */
    public List<MessageHandler> listeners = new CopyOnWriteArrayList<>();

    public MessageDispatcher(Looper looper) {
        super(looper);
    }

    /**
     * A listener that is already present (by equals) is skipped, so registering it twice doesn't
     * deliver messages to it twice.
     */
    public void addListener(MessageHandler listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        for (MessageHandler listener : listeners)
            listener.handleMessage(msg);
    }

    public static MessageDispatcher getInstance() {
        // The class lock makes concurrent first callers create only one HandlerThread and one
        // dispatcher.
        synchronized (MessageDispatcher.class) {
            if (instance == null) {
                HandlerThread handlerThread = new HandlerThread("handler thread");
                handlerThread.start();
                instance = new MessageDispatcher(handlerThread.getLooper());
            }

            return instance;
        }
    }
}
