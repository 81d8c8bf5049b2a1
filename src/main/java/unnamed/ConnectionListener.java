/*
 * Callbacks for a BLE link's state changes, failed connects and failed authentication.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {
    void onConnectionChanged(BluetoothDevice device, int state);

    void onConnectException(BluetoothDevice device);

    void onAuthenticationFailed(BluetoothDevice device);
}
