/*
 * Tracks one BLE connection and turns the connection events it is given into callbacks posted to
 * the main thread. connect and disconnect hand work to the service bound in BluetoothLeManager.
 * onConnectionChanged records the state, keeps the current device wrapper, hands it to the service
 * and, while a device is connected, starts the service's device information reads. Once both info
 * messages arrive from the dispatcher, applyDeviceProtocol derives the protocol and device type
 * from the model number and software revision. All paths share one callback and one connected
 * device.
 */
package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.text.TextUtils;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.callback.BleConnectCallback;
import com.cyrivo.blelibrary.service.BluetoothLeService;
import com.cyrivo.blelibrary.utils.L;

import unnamed.MessageDispatcher;
import unnamed.ProxyTarget;
import unnamed.ConnectionListener;
import unnamed.MainThreadExecutor;
import unnamed.MessageHandler;
import unnamed.ProtocolResolver;

@ProxyTarget(target = ConnectRequest.class)
public class ConnectRequest<T extends BluetoothLeDevice> implements ConnectionListener, MessageHandler {

    /**
     * Replaced only when a non-null callback is passed to connect or disconnect(callback); passing
     * null keeps the previous listener.
     */
    public BleConnectCallback<T> connectCallback;
    /**
     * Set only by a change to 2505 and cleared by 2503, including the 2503 that a connection
     * exception raises. isConnect and applyDeviceProtocol depend on it.
     */
    public T connectedDevice;

    public MessageDispatcher eventBus;
    /**
     * Both flags start false, are reset on each notification posted while connected, and are set
     * by their matching dispatcher message. The protocol is applied when the second of the two is
     * set.
     */
    public boolean softwareRevisionRead = false;
    public boolean modelNumberRead = false;
    /** The state of the last connection change: 2503, 2504 or 2505. */
    public int connectionState = 2503;

    /**
     * Registers with the singleton dispatcher, so every instance receives all dispatched messages
     * and reacts to the same codes.
     */
    public ConnectRequest() {
        eventBus = MessageDispatcher.getInstance();
        eventBus.addListener(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // the protocol is resolved only once both messages have arrived
        switch (msg.what) {
            // For example, 2533 arriving first sets modelNumberRead alone; a later 2532 finds it
            // set and applies the protocol. The pair triggers it on the second arrival, in either
            // order.
            case 2532:
                softwareRevisionRead = true;
                if (modelNumberRead) {
                    applyDeviceProtocol();
                }
                break;
            case 2533:
                modelNumberRead = true;
                if (softwareRevisionRead) {
                    applyDeviceProtocol();
                }
                break;
            // The message object is cast to BluetoothDevice, so a 2510 message must carry one.
            case 2510:
                onConnectTimeOut((BluetoothDevice) msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false for a null device or when no service is bound, otherwise the service's result
     * for the device's address. The device is not stored here; connectedDevice changes only
     * through onConnectionChanged.
     */
    public boolean connect(final T bluetoothLeDevice, BleConnectCallback<T> callback) {
        boolean isConnectSuccess = false;
        if (bluetoothLeDevice == null) {
            return false;
        }
        if (callback != null) {
            connectCallback = callback;
        }
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        if (bluetoothLeService != null) {
            isConnectSuccess = bluetoothLeService.connect(bluetoothLeDevice.getBleAddress());
        }
        return isConnectSuccess;
    }

    /**
     * 断开连接
     */
    public void disconnect(final String address) {
        // The address is only checked. The service's disconnect takes no address, so any valid
        // address ends whatever connection the service holds.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            L.d(ConnectRequest.class.getSimpleName(), "the device address is invalid");
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return;
            }
            BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
            if (bluetoothLeService != null) {
                bluetoothLeService.disconnect();
            }
        }
    }

    public T getBleDevice() {
        return connectedDevice;
    }

    /**
     * True from a change to 2505 until a change to 2503; other states leave it unchanged.
     */
    public boolean isConnect() {
        return (connectedDevice != null);
    }

    @Override
    public void onAuthenticationFailed(BluetoothDevice device) {//认证失败
        final T bluetoothLeDevice = getBleDevice(device);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // where the actual callback methods are called
                if (connectCallback != null) {
                    connectCallback.onAuthenticationFailed(bluetoothLeDevice);
                }
            }
        });
    }

    @Override
    public void onConnectException(BluetoothDevice device) {//连接异常
        final T bluetoothLeDevice = getBleDevice(device);
        final int exception;
        // The new wrapper takes the state of the last connection change, which picks the code.
        bluetoothLeDevice.setConnectionState(connectionState);
        if (bluetoothLeDevice.isConnected()) {
            exception = 2523;
        } else if (bluetoothLeDevice.isConnectting()) {
            exception = 2521;
        } else {
            exception = 2522;
        }
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // where the actual callback methods are called
                if (connectCallback != null) {
                    connectCallback.onConnectException(bluetoothLeDevice, exception);
                }
            }
        });

        // After the exception is posted, the event is also handled as a change to 2503. This
        // clears connectedDevice and the service's device, and posts onConnectionChanged as well.
        onConnectionChanged(device, 2503);
    }

    public void onConnectTimeOut(BluetoothDevice device) {//连接超时
        final T bluetoothLeDevice = getBleDevice(device);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // where the actual callback methods are called
                if (connectCallback != null) {
                    connectCallback.onConnectTimeOut(bluetoothLeDevice);
                }
            }
        });
    }

    @Override
    public void onConnectionChanged(BluetoothDevice device, int state) {//连接状态改变
        final T bluetoothLeDevice = getBleDevice(device);
        // Each event gets a fresh wrapper, so this state persists only if the wrapper becomes
        // connectedDevice; connectionState keeps it for a later connection exception.
        bluetoothLeDevice.setConnectionState(state);
        connectionState = state;
        // Only 2505 and 2503 change connectedDevice. Any other state, such as 2504, is recorded
        // and notified but keeps the current device.
        if (state == 2505) {
            connectedDevice = bluetoothLeDevice;
            bindServiceDevice(connectedDevice);
            L.e(ConnectRequest.class.getSimpleName(), "handleMessage:++++CONNECTED " + bluetoothLeDevice.getBleName());
        } else if (state == 2503) {
            connectedDevice = null;
            bindServiceDevice(null);
            L.e(ConnectRequest.class.getSimpleName(), "handleMessage:++++DISCONNECT " + bluetoothLeDevice.getBleName());
        }
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // where the actual callback methods are called
                if (connectCallback != null) {
                    connectCallback.onConnectionChanged(bluetoothLeDevice);
                }
                // Once connected, the service reads the device info
                if (connectedDevice != null) {
                    // connectedDevice is read when the runnable runs, not when it was posted.
                    // While connected, every notification, whatever its state, resets both flags
                    // and restarts the info reads, so the protocol is resolved again from fresh
                    // messages.
                    softwareRevisionRead = false;
                    modelNumberRead = false;
                    BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
                    if (bluetoothLeService != null) {
                        bluetoothLeService.setReadingDeviceInfo(true);
                        bluetoothLeService.processCharacteristicQueue();
                    }
                }
            }
        });
    }


    /**
     * Get BluetoothLeDevice object by BluetoothDevice
     *
     * @param device local bluetooth device
     * @return BluetoothLeDevice object of a encapsulated
     */
    public T getBleDevice(BluetoothDevice device) {
        T bluetoothLeDevice = null;
        if (device == null) {
            L.w(ConnectRequest.class.getSimpleName(), "By BluetoothDevice to get BluetoothLeDevice but BluetoothDevice is null");
            return null;
        }
        // A new wrapper is made on each call, so two events for the same device give different
        // objects, and state set on one is not seen by another.
        bluetoothLeDevice = (T) new BluetoothLeDevice(device);
        return bluetoothLeDevice;
    }

    /**
     * bind Service device
     *
     * @param device device handed to the service
     */
    public final void bindServiceDevice(T device) {
        // Does nothing when no service is bound. Passing null, as a disconnect does, clears the
        // service's device.
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        if (bluetoothLeService != null) {
            bluetoothLeService.setDevice(device);
        }
    }

    /**
     * parse Protocol
     */
    public final void applyDeviceProtocol() {
        ProtocolResolver resolver = ProtocolResolver.getInstance();
        // Without a connected device nothing is resolved. If no service is bound, both texts stay
        // empty and are resolved as they are.
        if (connectedDevice != null) {
            BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
            String modelNumber = "";
            String softwareRevision = "";
            if(bluetoothLeService != null){
                modelNumber = bluetoothLeService.getModelNumber();
                softwareRevision = bluetoothLeService.getSoftwareRevision();
            }
            int resolveProtocol = resolver.resolveProtocol(modelNumber, softwareRevision);
            connectedDevice.setProtocolType(resolveProtocol);
            int bleDeviceType = 0;
            // The model is uppercased and its spaces removed before exact matching, so "ab c 1"
            // becomes "ABC1". Any model outside the list gives type 0, and two models can share a
            // type.
            String model = modelNumber.toUpperCase().replace(" ", "");
            if (TextUtils.equals(model, "OCLEANX1")) {
                bleDeviceType = 1;
            } else if (TextUtils.equals(model, "OCLEANY2")) {
                bleDeviceType = 2;
            } else if (TextUtils.equals(model, "OCLEANX1+")) {
                bleDeviceType = 1;
            } else if (TextUtils.equals(model, "OCLEANY2+")) {
                bleDeviceType = 2;
            } else if (TextUtils.equals(model, "OCLEANK1")) {
                bleDeviceType = 5;
            }else if (TextUtils.equals(model, "OCLEANA1")) {
                bleDeviceType = 3;
            }else if (TextUtils.equals(model, "OCLEANA1A")) {
                bleDeviceType = 3;
            }else if (TextUtils.equals(model, "OCLEANY3")) {
                bleDeviceType = 4;
            }
            connectedDevice.setBleDeviceType(bleDeviceType);
            bindServiceDevice(connectedDevice);
            L.e(ConnectRequest.class.getSimpleName(), "BluetoothLeDevice Protocol = " + resolveProtocol);
        }
    }

    /**
     * An invalid address or a missing adapter returns false before any callback is stored.
     * Otherwise the remote device for the address is wrapped, and the device overload decides the
     * result.
     */
    public boolean connect(final String address, BleConnectCallback<T> callback) {
        //check address is valid or not
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            L.d(ConnectRequest.class.getSimpleName(), "the device address is invalid");
            return false;
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //check bluetooth adapter is available
        if (bluetoothAdapter == null) {
            return false;
        }
        //Gets the specified device
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        return connect(getBleDevice(bluetoothDevice), callback);
    }

    public void disconnect() {
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
        }
    }

    /**
     * The callback is stored before disconnecting, so it is the listener used for the
     * notifications that follow; a null keeps the old one.
     */
    public void disconnect(BleConnectCallback<T> callback) {
        if (callback != null) {
            connectCallback = callback;
        }
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
        }
    }
}
