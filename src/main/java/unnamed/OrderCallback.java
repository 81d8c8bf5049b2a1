package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyrivo.blelibrary.BluetoothLeDevice;

/**
 * The answer to one command: the brush's reply, no reply in time, or a write that failed.
 */
public interface OrderCallback<T extends BluetoothLeDevice> {
    void onCommandResult(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic, byte[] data);

    void onCommandTimeout(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic);

    void onCommandFailed(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic);

    /** After a packet of the reply: true while more packets of it are to come. */
    default boolean isReceiving() {
        return false;
    }
}
