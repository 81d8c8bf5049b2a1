/*
 * Listens for system Bluetooth adapter on/off broadcasts and forwards each one as a message to a
 * handler fetched from BluetoothLeService. register() creates a StateReceiver that holds this
 * monitor weakly and registers it with the stored context. unregister() removes that receiver and
 * clears the listener. The receiver expects the monitor's listener to be a
 * BluetoothLeService.StateCallback, whose service field selects the handler.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyrivo.blelibrary.service.BluetoothLeService;

import java.lang.ref.WeakReference;

/**
 * 蓝牙状态监听器
 */
public class BluetoothStateMonitor {

    public class StateReceiver extends BroadcastReceiver {
        /**
         * Holds the monitor weakly, so get() yields null once the monitor has been collected.
         */
        public WeakReference<BluetoothStateMonitor> monitor;

        public StateReceiver(BluetoothStateMonitor m) {
            this.monitor = new WeakReference<>(m);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BluetoothStateMonitor m = monitor.get();

                // Defaults to -1 when the extra is absent; -1 and the transitional states match no
                // case, so no message is sent.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Adapter off posts message code 2527 to the service's handler; adapter on
                        // posts 2528.
                        BluetoothLeService.getHandler(((BluetoothLeService.StateCallback) m.listener).service).obtainMessage(2527).sendToTarget();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLeService.getHandler(((BluetoothLeService.StateCallback) m.listener).service).obtainMessage(2528).sendToTarget();
                        break;
                }
            }
        }
    }

    public interface StateListener {

    }

    public Context context;
    public StateReceiver receiver;
    public StateListener listener;

    public BluetoothStateMonitor(Context context) {
        this.context = context;
    }

    public void register() {
        // Each call builds a new receiver and overwrites the field, so unregister() only removes
        // the latest one.
        receiver = new StateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        try {
            context.unregisterReceiver(receiver);
            // The listener is cleared only if unregistering succeeds; any exception is printed and
            // swallowed.
            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
