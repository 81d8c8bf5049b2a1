package unnamed;

import com.cyrivo.blelibrary.BluetoothLeDevice;

/**
 * Hears the notifications a device sends once they are turned on.
 */
public interface NotifyCallback<T extends BluetoothLeDevice> {
    void onChanged(T device, byte[] value);
}
