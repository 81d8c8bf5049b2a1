/*
 * Callbacks for when a GATT connection's services are found and when a device's characteristic
 * changes.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeDevice;

public interface DataListener {
    void onServicesDiscovered(BluetoothGatt gatt);

    void onChanged(BluetoothLeDevice device, byte[] value, BluetoothGattCharacteristic characteristic);
}
