/*
 * Reports an Ota run through its start, progress, error and finish calls.
 */
package unnamed;

import com.cyrivo.blelibrary.BluetoothLeDevice;

public interface OtaCallback<T extends BluetoothLeDevice> {
    void start();

    void onProgress(int progress);

    void error();

    void onFinish();
}
