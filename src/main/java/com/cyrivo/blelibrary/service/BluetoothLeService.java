/*
 * Bound Android service that owns one BLE GATT connection and turns the platform's asynchronous
 * GATT callbacks into listener calls and numbered messages on a shared dispatcher Handler.
 * connect() opens the link and posts a delayed message after options.connectTimeout. On connection
 * the callback starts service discovery, and setupGattServices() checks four required services,
 * records their characteristics in the lists and maps, and queues notification descriptor writes
 * one at a time. Reads and writes post delayed messages that the matching callbacks cancel, and
 * their results go to the request objects gathered in initialize(), which must run before
 * connect() because handler and options come from it. Device-information strings are read one
 * after another through characteristicQueue and a local 150 ms delay handler, and the SPOTA
 * methods write memory-device, GPIO, patch-length and patch-data values whose completions return
 * as messages 2534, 2536, 2537 and 2538.
 */
package com.cyrivo.blelibrary.service;

import app.bluetooth.BluetoothStateMonitor;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.request.ConnectRequest;
import com.cyrivo.blelibrary.request.LedAnimationRequest;
import com.cyrivo.blelibrary.request.NotifyRequest;
import com.cyrivo.blelibrary.request.ReadOrderRequest;
import com.cyrivo.blelibrary.request.Rproxy;
import com.cyrivo.blelibrary.request.SendOrderRequest;
import com.cyrivo.blelibrary.request.SendProjectRequest;
import com.cyrivo.blelibrary.utils.L;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import unnamed.ByteUtils;
import unnamed.ConnectionListener;
import unnamed.DataListener;
import unnamed.MessageDispatcher;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService<T extends BluetoothLeDevice> extends Service
{

	public static final String LOG_TAG = (BluetoothLeService.class).getSimpleName();
	/**
	 * Monitor held by onCharacteristicWrite and onCharacteristicChanged around their dispatch, so
	 * those two callbacks never run their bodies at the same time; getLock() hands it out.
	 */
	public final Object lock = new Object();

	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Set by connect() and again when the connected callback fires; close() sets it to null, and
	 * most operations below return false or do nothing while it is null.
	 */
	public BluetoothGatt bluetoothGatt;

	public DataListener dataListener;
	public ConnectionListener connectionListener;

	/**
	 * Characteristics whose descriptors are written to turn on notification or indication;
	 * setupGattServices() adds five (battery, three from the OCLEAN service, SPOTA status) when
	 * every required service is present.
	 */
	public List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	public List<BluetoothGattCharacteristic> readCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	/**
	 * While true, onCharacteristicRead treats each result as a device-information string;
	 * processCharacteristicQueue() sets it back to false once the queue is found empty.
	 */
	public boolean readingDeviceInfo = false;

	/**
	 * Raw queue of device-information characteristics still to read; setupGattServices() loads six
	 * of them in a fixed order and processCharacteristicQueue() takes them off one per read.
	 */
	public Queue characteristicQueue = new ArrayDeque();
	/**
	 * Notification descriptors still to be written, the one in flight first; the stack takes one
	 * descriptor write at a time.
	 */
	public Queue<BluetoothGattDescriptor> descriptorQueue = new ArrayDeque<>();

	/**
	 * Writable OCLEAN characteristics keyed by their UUID string, so getOcleanCharacteristic()
	 * takes UUID.toString() as the key.
	 */
	public Map<String, BluetoothGattCharacteristic> ocleanCharacteristics = new HashMap();
	/**
	 * Device-information characteristics keyed by UUID string, read through
	 * getDeviceInfoCharacteristic().
	 */
	public Map<String, BluetoothGattCharacteristic> deviceInfoCharacteristics = new HashMap();

	/**
	 * SPOTA characteristics keyed by UUID string; emptied by disconnect() and close(), after which
	 * the spota* methods look up null.
	 */
	public Map<String, BluetoothGattCharacteristic> spotaCharacteristics = new HashMap();
	public BluetoothGattDescriptor spotaDescriptor = null;
	/**
	 * Stays -1 until setPatchBlockSize() is called; while it is -1, patch-data write completions
	 * fall through onCharacteristicWrite without posting any message.
	 */
	public int patchBlockSize = -1;
	/**
	 * Set true by spotaStartPatch() and false by enableNotification(); while true, any completion
	 * of a memory-device write posts 2537 instead of step 3 or 2536.
	 */
	public boolean spotaMode = false;

	/**
	 * These strings stay empty until the matching device-information read succeeds.
	 */
	public String manufacturerName = "";
	public String modelNumber = "";
	public String serialNumber = "";
	public String hardwareRevision = "";
	public String firmwareRevision = "";
	public String softwareRevision = "";

	public BluetoothManager bluetoothManager;

	/**
	 * Passed as the device argument to every request callback; it is set only through setDevice().
	 */
	public T device;
	public BluetoothLeManager.Options options;
	/**
	 * Shared dispatcher from MessageDispatcher; it receives the numbered messages, and its delayed
	 * ones (2510, 2529, 2540) are cancelled here by code.
	 */
	public Handler handler;
	public ReadOrderRequest readOrderRequest;

	public SendOrderRequest sendOrderRequest;

	public LedAnimationRequest ledAnimationRequest;

	public SendProjectRequest sendProjectRequest;

	public BluetoothStateMonitor stateMonitor;

	public ConnectRequest connectRequest;

	/**
	 * Runs on a binder thread, not the handler's thread, so results either go straight to
	 * listeners or are posted to handler as messages.
	 */
	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			System.out.println("rssi = " + rssi);
			// Posts the RSSI boxed as an Integer regardless of status.
			handler.obtainMessage(2524, rssi).sendToTarget();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Cancels the message connect() posted with connectTimeout delay, so any state change,
			// success or failure, stops it from firing.
			handler.removeMessages(2510);
			final BluetoothDevice device = gatt.getDevice();
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					// Kept here as well as in connect(), so the field holds the object the stack
					// reports as connected.
					bluetoothGatt = gatt;
					L.i(LOG_TAG, "handleMessage:++++CONNECTED.");
					// Attempts to discover services after successful connection.
					Log.i(LOG_TAG, "Attempting to start service discovery");
					// Discovery result arrives in onServicesDiscovered, which does all
					// characteristic setup; nothing is usable before that.
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					L.i(LOG_TAG, "Disconnected from GATT server.");
					if (connectionListener != null)
					{
						// The listener hears 2503 before close() clears the collections and
						// releases the GATT object.
						connectionListener.onConnectionChanged(device, 2503);
					}
					close();
				}
			} else
			{
				L.e(LOG_TAG, "onConnectionStateChange+++: Connection status is abnormal:" + status);
				// On a non-success status the GATT object is released before the listener is told,
				// whatever newState is.
				close();
				if (connectionListener != null)
				{
					connectionListener.onConnectException(device);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			final BluetoothDevice device = gatt.getDevice();
			if (status == BluetoothGatt.GATT_SUCCESS)
			{

				if (dataListener != null)
				{
					dataListener.onServicesDiscovered(gatt);
				}

				// Clearing first keeps a repeated discovery from adding the same characteristics
				// twice, since setupGattServices() only appends.
				notifyCharacteristics.clear();
				readCharacteristics.clear();
				ocleanCharacteristics.clear();
				characteristicQueue.clear();
				descriptorQueue.clear();

				// False means one of the four required services or one of their characteristics is
				// missing; entries added before the failing check are dropped by close().
				boolean success = setupGattServices(gatt);
				if (!success)
				{
					// Missing services are reported as an authentication failure, after the
					// connection is already closed.
					close();
					if (connectionListener != null)
					{
						connectionListener.onAuthenticationFailed(device);
					}
				} else {
					if (connectionListener != null)
					{
						// 2505 is sent only after notification descriptor writes have been queued
						// by setupGattServices().
						connectionListener.onConnectionChanged(device, 2505);
					}
				}
			} else
			{
				L.w(LOG_TAG, "onServicesDiscovered received: " + status);
				close();
				if (connectionListener != null)
				{
					connectionListener.onConnectException(device);
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			UUID descriptor_uuid = descriptor.getCharacteristic().getUuid();

			L.w(LOG_TAG, "onDescriptorRead");
			L.e(LOG_TAG, "descriptor_uuid:" + descriptor_uuid);

			// Posts the GATT object with 2517 whatever the status.
			handler.obtainMessage(2517, gatt).sendToTarget();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only a write to the SPOTA status descriptor is reported, as 2534 step 2. Descriptor
			// writes from setCharacteristicNotifications() post no message; each completion sends
			// the next queued one.
			if (descriptor.equals(spotaDescriptor))
			{
				handler.obtainMessage(2534, 2, 0, gatt).sendToTarget();
			}
			// Compared by reference with the head of the queue, so only a write that this service
			// queued advances it; each completion starts the next, for example three queued
			// descriptors give three writes in sequence.
			if (descriptor == descriptorQueue.peek())
			{
				descriptorQueue.poll();
				if (!descriptorQueue.isEmpty()) gatt.writeDescriptor(descriptorQueue.peek());
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			if (gatt != null && gatt.getDevice() != null)
			{
				L.e(LOG_TAG, "onMtuChanged mtu=" + mtu + ",status=" + status);
				// Sends the service's device field as the object, with mtu as arg1 and status as
				// arg2.
				handler.obtainMessage(2526, mtu, status, device).sendToTarget();
			}
		}

		@Override
		// Result of a characteristic write operation
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (lock)
			{
				if (characteristic.getUuid().equals(BleStatics.SPOTA_MEM_DEV_UUID))
				{
					// After spotaStartPatch() sets spotaMode, the memory-device completion posts
					// 2537 whether or not the write succeeded.
					if (isSpotaMode(BluetoothLeService.this))
					{
						handler.obtainMessage(2537, gatt).sendToTarget();
					} else
					{
						if (status == BluetoothGatt.GATT_SUCCESS)
						{
							// Step 3 with arg2 of 1 marks the write completion, while the status
							// notification path in onCharacteristicChanged posts step 3 with arg2
							// of 0.
							handler.obtainMessage(2534, 3, 1, gatt).sendToTarget();
						} else
						{
							handler.obtainMessage(2536, gatt).sendToTarget();
						}
					}
				} else if (characteristic.getUuid().equals(BleStatics.SPOTA_GPIO_MAP_UUID))
				{
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						handler.obtainMessage(2534, 4, 0, gatt).sendToTarget();
					} else
					{
						handler.obtainMessage(2536, gatt).sendToTarget();
					}
				} else if (characteristic.getUuid().equals(BleStatics.SPOTA_PATCH_LEN_UUID))
				{
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						handler.obtainMessage(2534, 5, 0, gatt).sendToTarget();
					} else
					{
						handler.obtainMessage(2536, gatt).sendToTarget();
					}
				} else if (characteristic.getUuid().equals(BleStatics.SPOTA_PATCH_DATA_UUID) && getPatchBlockSize(BluetoothLeService.this) != -1)
				{
					// Reached only when patchBlockSize is not -1; each successful block write then
					// posts step 6.
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						handler.obtainMessage(2534, 6, 0, gatt).sendToTarget();
					} else
					{
						handler.obtainMessage(2536, gatt).sendToTarget();
					}
				} else if (characteristic.getUuid().equals(BleStatics.OCLEAN_SET_AUDIO_UUID))
				{
					// Audio writes report to ledAnimationRequest only, with the written value on
					// success.
					if (status != BluetoothGatt.GATT_SUCCESS)
					{
						if (ledAnimationRequest != null)
						{
							ledAnimationRequest.onWriteFailed(device, characteristic);
						}
					} else
					{
						if (ledAnimationRequest != null)
						{
							ledAnimationRequest.onWriteSucceed(device, characteristic, characteristic.getValue());
						}
					}
				} else if (characteristic.getUuid().equals(BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID) ||
						characteristic.getUuid().equals(BleStatics.OCLEAN_WRITE_INFO_UUID))
				{
					// On failure both send-order and send-project requests are told; on success
					// only sendProjectRequest gets the value.
					if (status != BluetoothGatt.GATT_SUCCESS)
					{
						if (sendOrderRequest != null)
						{
							sendOrderRequest.onWriteFailed(device, characteristic);
						}

						if (sendProjectRequest != null)
						{
							sendProjectRequest.onWriteFailed(device, characteristic);
						}

					} else
					{
						if (sendProjectRequest != null)
						{
							sendProjectRequest.onWriteSucceed(device, characteristic, characteristic.getValue());
						}
					}
				}
			}
		}

		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Any notification cancels the 2529 message that writeCharacteristic() scheduled with
			// sendTimeout delay, whichever characteristic it comes from.
			handler.removeMessages(2529);
			synchronized (lock)
			{
				// A callback without a device is dropped before any routing.
				if (gatt.getDevice() == null)
				{
					return;
				}

				if (BleStatics.BATTERY_CHARACTER_UUID.
						equals(characteristic.getUuid()))
				{
					if (dataListener != null)
					{
						dataListener.onChanged(device, characteristic.getValue(), characteristic);
					}
				} else if (BleStatics.SPOTA_SERV_STATUS_UUID.
						equals(characteristic.getUuid()))
				{

					// The status value is read little-endian: 16 posts step 3, 2 posts step 5, 1
					// or 3 post 2538 with the value in arg1, and any other value such as 7 posts
					// 2536.
					int val = ByteUtils.littleEndianToInt(characteristic.getValue());
					if (val == 16)
					{
						handler.obtainMessage(2534, 3, 0, gatt).sendToTarget();
					} else if (val == 2)
					{
						handler.obtainMessage(2534, 5, 0, gatt).sendToTarget();
					} else if (val != 3 && val != 1)
					{
						handler.obtainMessage(2536, gatt).sendToTarget();
					} else
					{
						handler.obtainMessage(2538, val, 0, gatt).sendToTarget();
					}

				} else if (BleStatics.OCLEAN_REQUST_AUDIO_UUID.equals(characteristic.getUuid()))
				{
					if (ledAnimationRequest != null)
					{
						ledAnimationRequest.onResponse(device, characteristic, characteristic.getValue());
					}
				} else
				{
					// Every other notification goes to both the send-order and send-project
					// requests, but only once the service has a device.
					if (device != null)
					{
						if (sendOrderRequest != null)
						{
							sendOrderRequest.onResponse(device, characteristic, characteristic.getValue());
						}

						if (sendProjectRequest != null)
						{
							sendProjectRequest.onResponse(device, characteristic, characteristic.getValue());
						}
					}
				}
			}
		}

		@Override
		// Characteristic read
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			// Cancels the 2540 message readCharacteristic() scheduled, before either branch runs.
			handler.removeMessages(2540);

			// Outside device-information reading, every result goes to readOrderRequest, with a
			// failed status reported through onWriteFailed.
			if (!isReadingDeviceInfo(BluetoothLeService.this))
			{
				if (readOrderRequest != null)
				{
					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						readOrderRequest.onResponse(device, characteristic, characteristic.getValue());
					} else
					{
						readOrderRequest.onWriteFailed(device, characteristic);
					}
				}
				return;
			} else
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					UUID characteristicUuid = characteristic.getUuid();
					if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING))
					{// Firmware version number
						// Each string is decoded as ISO-8859-1 and stored, then
						// processCharacteristicQueue() schedules the next read, so the six reads
						// chain one after another.
						setFirmwareRevision(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
					} else if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING))
					{// hardware version number
						setHardwareRevision(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
					} else if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING))
					{// Manufacturer name
						setManufacturerName(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
					} else if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING))
					{// model name
						setModelNumber(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
						// The model number, second in the queue, is also posted as 2533 after the
						// next read is scheduled.
						handler.obtainMessage(2533, getModelNumber()).sendToTarget();
					} else if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING))
					{// serial number
						setSerialNumber(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
					} else if (characteristicUuid.equals(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING))
					{// software version number
						setSoftwareRevision(BluetoothLeService.this, ByteUtils.toIso88591String(characteristic.getValue()));
						processCharacteristicQueue();
						// The software revision, last in the queue, is posted as 2532; by then the
						// queue is empty, so the call above cleared readingDeviceInfo.
						handler.obtainMessage(2532, getSoftwareRevision()).sendToTarget();
					} else
					{

						// A successful read of any other characteristic posts 2513 and schedules
						// nothing further.
						handler.obtainMessage(2513,
								characteristic).sendToTarget();
					}
				} else
				{
					// A failed read moves on to the next device-information characteristic.
					processCharacteristicQueue();
				}
			}
		}
	};

	public void setDevice(T device) {
		this.device = device;
	}


	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	// Schedules a read of the next queued device information characteristic.
	public void processCharacteristicQueue() {
		// The flag drops only when the queue is already empty on entry; with six entries, the
		// sixth poll leaves it empty, and the flag falls on the call made after the sixth read
		// returns.
		if (characteristicQueue != null && characteristicQueue.isEmpty()) readingDeviceInfo = false;
		if (characteristicQueue != null && characteristicQueue.size() > 0) {
			final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicQueue.poll();
			if (characteristic != null) {
				Message message = messageHandler.obtainMessage();
				message.what = 17;
				message.obj = characteristic;
				// The 150 ms delay spaces each read after the previous result; with six
				// characteristics the last read starts at least 750 ms after the first completes.
				messageHandler.sendMessageDelayed(message, 150);
			}
		}
	}

	/**
	 * Local handler bound to the thread that built the service; message 17 carries the
	 * characteristic to read, and readCharacteristic() also schedules 2540 on the shared handler.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == 17) {
				readCharacteristic((BluetoothGattCharacteristic) msg.obj);
			}
		}
	};

	/**
	 * Fetches each request object from Rproxy.s_instance by class; the ConnectRequest is also the
	 * connection listener and the NotifyRequest the data listener.
	 */
	public void initialize(BluetoothLeManager.Options options) {

		connectRequest = (ConnectRequest) Rproxy.s_instance.getRequest(ConnectRequest.class);
		setConnectionListener(connectRequest);

		setDataListener((NotifyRequest) Rproxy.s_instance.getRequest(NotifyRequest.class));

		setSendOrderRequest((SendOrderRequest) Rproxy.s_instance.getRequest(SendOrderRequest.class));

		setReadOrderRequest((ReadOrderRequest) Rproxy.s_instance.getRequest(ReadOrderRequest.class));

		setSendProjectRequest((SendProjectRequest) Rproxy.s_instance.getRequest(SendProjectRequest.class));

		setLedAnimationRequest((LedAnimationRequest) Rproxy.s_instance.getRequest(LedAnimationRequest.class));

		// connect(), writeCharacteristic() and readCharacteristic() post to this handler and read
		// timeouts from options, so they need this method to have run.
		this.handler = MessageDispatcher.getInstance();
		this.options = options;
	}

	/**
	 * Returned from onBind so an in-process client can call the service's methods directly.
	 */
	public class LocalBinder extends Binder
	{
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * The adapter state listener; BluetoothStateMonitor posts through its service's handler.
	 */
	public static class StateCallback implements BluetoothStateMonitor.StateListener
	{
		/**
		 * Holds the service so the monitor's state events can reach its handler.
		 */
		public final BluetoothLeService service;

		public StateCallback(BluetoothLeService service) {
			this.service = service;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new monitor is built and registered on each bind, using the stateListener made when
		// the service was constructed.
		stateMonitor = new BluetoothStateMonitor(getApplication());
		stateMonitor.listener = stateListener;
		stateMonitor.register();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding releases the connection before the adapter-state monitor is unregistered.
		close();
		stateMonitor.unregister();
		return super.onUnbind(intent);
	}

	public BluetoothStateMonitor.StateListener stateListener = new StateCallback(this);

	public final IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initBluetooth() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			// The manager is looked up once and cached, while the adapter is fetched again on
			// every call.
			bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				L.e(LOG_TAG, "Unable to initBLE BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			L.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 * is reported asynchronously through the connection listener.
	 */
	public boolean connect(String address) {
		// Releasing any earlier GATT object first means at most one connection is held at a time,
		// even if connect() then fails validation.
		close();

		if (bluetoothAdapter == null) {
			L.w(LOG_TAG, "BluetoothAdapter not initialized");
			return false;
		}

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			L.d(LOG_TAG, "the device address is invalid");
			return false;
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			L.d(LOG_TAG, "no device");
			return false;
		}

		Message msg = Message.obtain();
		msg.what = 2510;
		msg.obj = device;
		// Posted before connectGatt; onConnectionStateChange removes it, so with a connectTimeout
		// of 10000 it fires after 10 s only if no state change arrives.
		handler.sendMessageDelayed(msg, options.connectTimeout);

		if (this.connectionListener != null) {
			// The listener hears 2504 before the connection attempt starts.
			connectionListener.onConnectionChanged(device, 2504);
		}

		// autoConnect is false, so this is a direct connection attempt and results come through
		// gattCallback.
		BluetoothGatt gatt = device.connectGatt(this, false, gattCallback);

		if (gatt != null) {
			bluetoothGatt = gatt;
			// connect to the GATT server on the device
			L.d(LOG_TAG, "Trying to create a new connection.");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the connection listener.
	 */
	public void disconnect() {

		// Returns quietly if there is no adapter or no GATT object.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			L.w(LOG_TAG, "BluetoothAdapter not initialized");
			return;
		}
		// The GATT object is kept; the later STATE_DISCONNECTED callback calls close(), which
		// releases it. descriptorQueue is left for close() to clear.
		bluetoothGatt.disconnect();

		notifyCharacteristics.clear();
		readCharacteristics.clear();
		characteristicQueue.clear();
		ocleanCharacteristics.clear();

		spotaDescriptor = null;
		spotaCharacteristics.clear();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {

		// Every collection and the SPOTA descriptor are reset so a later discovery starts empty;
		// safe to call repeatedly since the GATT calls are guarded by the null check.
		notifyCharacteristics.clear();
		readCharacteristics.clear();
		characteristicQueue.clear();
		descriptorQueue.clear();
		ocleanCharacteristics.clear();

		spotaDescriptor = null;
		spotaCharacteristics.clear();

		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt.disconnect();
			bluetoothGatt = null;
		}
	}

	/**
	 * Enables or disables notification on the given characteristics.
	 *
	 * @param characteristicList Characteristics to act on.
	 */
	public void setCharacteristicNotifications(BluetoothGatt gatt, List<BluetoothGattCharacteristic> characteristicList, boolean open) {

		// Null GATT objects or null characteristics are skipped without stopping the loop.
		for (BluetoothGattCharacteristic gattCharacteristic : characteristicList) {

			if (gatt == null || gattCharacteristic == null) {
				continue;
			}
			L.e("setCharaNotification", "setCharacteristicNotification = " + gattCharacteristic.getUuid().toString());
			gatt.setCharacteristicNotification(gattCharacteristic, open);

			boolean isEnableNotification = gatt.setCharacteristicNotification(gattCharacteristic, open);
			if (isEnableNotification) {
				// Configure the client feature callback descriptor
				List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
				if (descriptorList != null && descriptorList.size() > 0) {

					for (BluetoothGattDescriptor descriptor : descriptorList) {
						if (descriptor != null) {
							// Notify wins when a characteristic has both properties; a descriptor
							// on a characteristic with neither keeps its existing value but is
							// still queued and written.
							if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

							} else if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							}

							L.e("setCharaNotification", "setCharaNotificationDescriptor");

							// Queued: only the first is written now, the rest as each completes.
							descriptorQueue.add(descriptor);
							// Only a write onto an empty queue starts immediately; the rest wait
							// for onDescriptorWrite, since the stack runs one descriptor write at
							// a time.
							if (descriptorQueue.size() == 1) gatt.writeDescriptor(descriptor);
						}
					}
				}
			}
		}
	}

	/**
	 * Enables notification on the SPOTA status descriptor.
	 */
	public boolean enableNotification() {

		boolean result = false;
		// Clears spotaMode even when no descriptor is written; returns false when spotaDescriptor
		// is null or the write fails or throws.
		spotaMode = false;
		try
		{
			if (spotaDescriptor != null)
			{
				spotaDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// Written outside descriptorQueue, so it can overlap a queued descriptor write;
				// completion posts 2534 step 2.
				result = bluetoothGatt.writeDescriptor(spotaDescriptor);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Requests a new MTU; only values above 20 are requested.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean setMtu(int mtu){
		L.d(LOG_TAG, "setMTU " + mtu);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Both API level 21 or higher and an mtu above 20 are needed: setMtu(20) returns false
			// with no request, while setMtu(185) asks the stack and onMtuChanged reports the
			// outcome.
			if (mtu > 20 && bluetoothGatt != null)
			{
			    boolean result = bluetoothGatt.requestMtu(mtu);
				L.d(LOG_TAG, "requestMTU " + mtu + " result=" + result);
			    return result;
			}
		}
		return false;
	}

	/**
	 * Write new value to the device.
	 *
	 * @param data New value to write.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

		if (bluetoothGatt == null || characteristic == null) {

			return false;
		}

		boolean result;
		try {
			characteristic.setValue(data);
			// The value is set on the characteristic object before the write, so callbacks read it
			// back from characteristic.getValue().
			result = bluetoothGatt.writeCharacteristic(characteristic);

			// The 2529 message is armed only for an accepted write, delayed by sendTimeout, and
			// any notification cancels it.
			if (result) {
				Message msg = Message.obtain();
				msg.what = 2529;
				msg.obj = characteristic;
				handler.sendMessageDelayed(msg, options.sendTimeout);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * Reads the value of a characteristic from the device.
	 *
	 * @param characteristic Characteristic to read.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {

		if (bluetoothGatt == null || characteristic == null) {

			return false;
		}

		boolean result;
		try {
			result = bluetoothGatt.readCharacteristic(characteristic);
			// The 2540 message is armed only for an accepted read; onCharacteristicRead cancels it
			// whatever the result.
			if (result) {
				Message msg = Message.obtain();
				msg.what = 2540;
				msg.obj = characteristic;
				handler.sendMessageDelayed(msg, options.sendTimeout);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * Checks the battery, OCLEAN, SPOTA and device-information services in that order and returns
	 * false at the first missing service, characteristic or descriptor; only after all pass does
	 * it queue the notification writes.
	 */
	public final boolean setupGattServices(BluetoothGatt gatt) {

		BluetoothGattService bleService = gatt.getService(BleStatics.BATTERY_SERVICE_UUID);
		if (bleService == null
				||
				bleService.getCharacteristic(BleStatics.BATTERY_CHARACTER_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.BATTERY_CHARACTER_UUID).getDescriptor(BleStatics.BATTERY_DESCRIPTOR_UUID) == null
				) {
			return false;
		}

		// The battery characteristic is added only after its descriptor was found above.
		notifyCharacteristics.add(bleService
				.getCharacteristic(BleStatics.BATTERY_CHARACTER_UUID));

		bleService = gatt.getService(BleStatics.OCLEAN_SERVICE_UUID);

		if (bleService == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_READ_INFO_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_WRITE_INFO_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_RECEIVE_BRUSH_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_SET_AUDIO_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.OCLEAN_REQUST_AUDIO_UUID) == null
				) {
			return false;
		}

		// Three OCLEAN characteristics receive notifications and three others are kept in the map
		// for writing.
		notifyCharacteristics.add(bleService
				.getCharacteristic(BleStatics.OCLEAN_READ_INFO_UUID));

		notifyCharacteristics.add(bleService
				.getCharacteristic(BleStatics.OCLEAN_REQUST_AUDIO_UUID));

		notifyCharacteristics.add(bleService
				.getCharacteristic(BleStatics.OCLEAN_RECEIVE_BRUSH_UUID));

		ocleanCharacteristics.put(BleStatics.OCLEAN_WRITE_INFO_UUID.toString(), bleService
				.getCharacteristic(BleStatics.OCLEAN_WRITE_INFO_UUID));

		ocleanCharacteristics.put(BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID.toString(), bleService
				.getCharacteristic(BleStatics.OCLEAN_SEND_BRUSH_CMD_UUID));

		ocleanCharacteristics.put(BleStatics.OCLEAN_SET_AUDIO_UUID.toString(), bleService
				.getCharacteristic(BleStatics.OCLEAN_SET_AUDIO_UUID));

		bleService = gatt.getService(BleStatics.SPOTA_SERVICE_UUID);
		if (bleService == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_MEM_DEV_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_GPIO_MAP_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_MEM_INFO_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_PATCH_LEN_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_PATCH_DATA_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_SERV_STATUS_UUID) == null
				||
				bleService.getCharacteristic(BleStatics.SPOTA_SERV_STATUS_UUID).getDescriptor(BleStatics.SPOTA_DESCRIPTOR_UUID) == null
				) {
			return false;
		}

		spotaCharacteristics.put(BleStatics.SPOTA_MEM_DEV_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_MEM_DEV_UUID));

		spotaCharacteristics.put(BleStatics.SPOTA_GPIO_MAP_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_GPIO_MAP_UUID));

		spotaCharacteristics.put(BleStatics.SPOTA_MEM_INFO_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_MEM_INFO_UUID));

		spotaCharacteristics.put(BleStatics.SPOTA_PATCH_LEN_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_PATCH_LEN_UUID));

		spotaCharacteristics.put(BleStatics.SPOTA_PATCH_DATA_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_PATCH_DATA_UUID));

		spotaCharacteristics.put(BleStatics.SPOTA_SERV_STATUS_UUID.toString(), bleService
				.getCharacteristic(BleStatics.SPOTA_SERV_STATUS_UUID));

		// Kept for enableNotification() and for recognizing its completion in onDescriptorWrite.
		spotaDescriptor = bleService
						.getCharacteristic(BleStatics.SPOTA_SERV_STATUS_UUID)
						.getDescriptor(BleStatics.SPOTA_DESCRIPTOR_UUID
		);

		// The SPOTA status characteristic is added last, so its descriptors are queued after the
		// battery and OCLEAN ones.
		notifyCharacteristics.add(bleService
				.getCharacteristic(BleStatics.SPOTA_SERV_STATUS_UUID));

		bleService = gatt.getService(BleStatics.ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION);
		if (bleService == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING) == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING) == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING) == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING) == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING) == null
				||
				bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING) == null
				) {
			return false;
		}

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING));

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING));

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING));

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING));

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING));

		deviceInfoCharacteristics.put(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING.toString(), bleService
				.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING));

		// Queue order fixes read order: manufacturer, model, serial, hardware, firmware, software.
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING));
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING));
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING));
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING));
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING));
		characteristicQueue.add(bleService.getCharacteristic(BleStatics.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING));
		// Reached only when all four services passed, so either every notification descriptor is
		// queued or none is.
		setCharacteristicNotifications(gatt, notifyCharacteristics, true);

		return true;
	}

	public T getDevice() {

		return device;
	}

	public void setSendOrderRequest(SendOrderRequest sendOrderRequest) {
		this.sendOrderRequest = sendOrderRequest;
	}

	public void setReadOrderRequest(ReadOrderRequest readOrderRequest) {
		this.readOrderRequest = readOrderRequest;
	}

	public void setLedAnimationRequest(LedAnimationRequest ledAnimationRequest) {
		this.ledAnimationRequest = ledAnimationRequest;
	}

	public void setSendProjectRequest(SendProjectRequest sendProjectRequest) {
		this.sendProjectRequest = sendProjectRequest;
	}

	public void setPatchBlockSize(int patchBlockSize) {
		this.patchBlockSize = patchBlockSize;
	}



	public void setReadingDeviceInfo(boolean readingDeviceInfo) {
		this.readingDeviceInfo = readingDeviceInfo;
	}

	public BluetoothGattCharacteristic getDeviceInfoCharacteristic(String key) {
		return deviceInfoCharacteristics.get(key);
	}

	public BluetoothGattCharacteristic getOcleanCharacteristic(String key) {
		return ocleanCharacteristics.get(key);
	}

	public void sendPatchLength(int block) {
		try
		{
			BluetoothGattCharacteristic pathLen = spotaCharacteristics.get(BleStatics.SPOTA_PATCH_LEN_UUID.toString());

			// Written as an unsigned 16-bit little-endian value at offset 0, so 240 becomes the
			// two bytes 240 and 0; a missing SPOTA entry or GATT object throws, and the exception
			// is caught and printed.
			pathLen.setValue(block, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			bluetoothGatt.writeCharacteristic(pathLen);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean sendPatchData(byte[] currentBlock) {
		BluetoothGattCharacteristic patchData = spotaCharacteristics.get(BleStatics.SPOTA_PATCH_DATA_UUID.toString());

		boolean isDone = false;
		if (bluetoothGatt != null && patchData != null) {
			try
			{
				// No-response writes let patch blocks go out without waiting for an
				// acknowledgement; the return value only says whether the stack accepted the
				// block.
				patchData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				patchData.setValue(currentBlock);
				isDone = bluetoothGatt.writeCharacteristic(patchData);
			} catch (Exception e)
			{
				e.printStackTrace();
				isDone = false;
			}
		}

		return isDone;
	}

	public void spotaSelectMemory() {

		try
		{
			BluetoothGattCharacteristic memDev = spotaCharacteristics.get(BleStatics.SPOTA_MEM_DEV_UUID.toString());
			// The fixed 32-bit value goes out with the default write type; since spotaMode is
			// false, completion posts step 3 or 2536.
			memDev.setValue(318767104, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			bluetoothGatt.writeCharacteristic(memDev);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void spotaConfigureGpio() {
		try
		{
			BluetoothGattCharacteristic gpio = spotaCharacteristics.get(BleStatics.SPOTA_GPIO_MAP_UUID.toString());

			// Completion of this write posts step 4 or 2536 from onCharacteristicWrite.
			gpio.setValue(84280064, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			bluetoothGatt.writeCharacteristic(gpio);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void spotaStartPatch() {

		// The flag is set before the write so its completion callback already sees spotaMode and
		// posts 2537.
		spotaMode = true;

		try
		{
			BluetoothGattCharacteristic memDev = spotaCharacteristics.get(BleStatics.SPOTA_MEM_DEV_UUID.toString());

			memDev.setValue(-50331648, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			bluetoothGatt.writeCharacteristic(memDev);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void spotaReset() {
		try
		{
			BluetoothGattCharacteristic memDev = spotaCharacteristics.get(BleStatics.SPOTA_MEM_DEV_UUID.toString());

			// Shares the memory-device characteristic, so while spotaMode is still true its
			// completion posts 2537 too.
			memDev.setValue(-33554432, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			bluetoothGatt.writeCharacteristic(memDev);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean refreshGattCache() {
		try
		{
			if (bluetoothGatt != null)
			{
				// Invokes BluetoothGatt's hidden refresh method by reflection; getMethod throws
				// rather than returning null when it is absent, and any exception makes the result
				// false.
				Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
				if (localMethod != null)
				{
					return ((Boolean) localMethod.invoke(bluetoothGatt)).booleanValue();
				}
			}
		} catch (Exception localException)
		{
			L.i(LOG_TAG, "An exception occured while refreshing device");
		}
		return false;
	}

	public void setConnectionPriority(boolean highPriority) {
		// Does nothing without a GATT object or below API level 21.
		if (bluetoothGatt == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		if (highPriority == true) {
			L.e(LOG_TAG, "Connection parameters update request (high)");
			bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		} else {
			L.e(LOG_TAG, "Connection parameters update request (balanced)");
			bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
		}
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	public String getManufacturerName() {
		return manufacturerName;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void setDataListener(DataListener dataListener){
		this.dataListener = dataListener;
	}

	/**
	 * Static accessors that read or write the given service's fields; the GATT callback uses
	 * several of them with BluetoothLeService.this.
	 */
	public static Handler getHandler(BluetoothLeService b)
	{
		return b.handler;
	}

	/**
	 * Delegates to the instance method, so its checks and side effects are the same.
	 */
	public static boolean setupGattServices(BluetoothLeService service, BluetoothGatt gatt) {
		return service.setupGattServices(gatt);
	}

	public static BluetoothGatt setBluetoothGatt(BluetoothLeService service, BluetoothGatt gatt) {
		service.bluetoothGatt = gatt;
		return gatt;
	}

	public static boolean isReadingDeviceInfo(BluetoothLeService service) {
		return service.readingDeviceInfo;
	}

	public static ReadOrderRequest getReadOrderRequest(BluetoothLeService service) {
		return service.readOrderRequest;
	}

	public static String getModelNumber(BluetoothLeService service) {
		return service.modelNumber;
	}

	public static String getSoftwareRevision(BluetoothLeService service) {
		return service.softwareRevision;
	}

	public static Object getLock(BluetoothLeService service) {
		return service.lock;
	}

	public static boolean isSpotaMode(BluetoothLeService service) {
		return service.spotaMode;
	}

	public static int getPatchBlockSize(BluetoothLeService service) {
		return service.patchBlockSize;
	}

	public static LedAnimationRequest getLedAnimationRequest(BluetoothLeService service) {
		return service.ledAnimationRequest;
	}

	public static SendOrderRequest getSendOrderRequest(BluetoothLeService service) {
		return service.sendOrderRequest;
	}

	public static SendProjectRequest getSendProjectRequest(BluetoothLeService service) {
		return service.sendProjectRequest;
	}

	public static BluetoothGattDescriptor getSpotaDescriptor(BluetoothLeService service) {
		return service.spotaDescriptor;
	}

	public static ConnectionListener getConnectionListener(BluetoothLeService service) {
		return service.connectionListener;
	}

	public static BluetoothLeDevice getDevice(BluetoothLeService service) {
		return service.device;
	}

	public static DataListener getDataListener(BluetoothLeService service) {
		return service.dataListener;
	}

	public static List getNotifyCharacteristics(BluetoothLeService service) {
		return service.notifyCharacteristics;
	}

	public static List getReadCharacteristics(BluetoothLeService service) {
		return service.readCharacteristics;
	}

	public static Map getOcleanCharacteristics(BluetoothLeService service) {
		return service.ocleanCharacteristics;
	}

	public static Queue getCharacteristicQueue(BluetoothLeService service) {
		return service.characteristicQueue;
	}

	/**
	 * Each setter stores the string on the service and returns it unchanged.
	 */
	public static String setManufacturerName(BluetoothLeService service, String content) {
		service.manufacturerName = content;
		return content;
	}

	public static String setModelNumber(BluetoothLeService service, String model) {
		service.modelNumber = model;
		return model;
	}

	public static String setSerialNumber(BluetoothLeService service, String serial) {
		service.serialNumber = serial;
		return serial;
	}
	public static String setHardwareRevision(BluetoothLeService service, String hardware) {
		service.hardwareRevision = hardware;
		return hardware;
	}
	public static String setFirmwareRevision(BluetoothLeService service, String firmware) {
		service.firmwareRevision = firmware;
		return firmware;
	}
	public static String setSoftwareRevision(BluetoothLeService service, String software) {
		service.softwareRevision = software;
		return software;
	}
}
