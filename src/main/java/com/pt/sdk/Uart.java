/*
 * Manages one Bluetooth LE GATT link to a tracker. It writes control frames and binary data to the
 * tracker's UART-style service and rebuilds notified control text into frames for TrackerService's
 * mMHT. connect() reuses a cached GATT instance from mRecentDevices or creates one with
 * mGattCallback; that callback tracks mConnectionState, starts service discovery, and runs sync()
 * after the CCCD write, whose handler stores DeviceInfo and broadcasts success or failure. Writes
 * go through writeCharacteristic, which blocks on mControlLatch until onCharacteristicWrite or
 * reset() releases it. reset(), shared by disconnect(), close() and the disconnect callback,
 * clears buffered text, device info and the sync flag, and init() must run first because connect()
 * and every broadcast depend on the adapter and service it stores.
 */
package com.pt.sdk;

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
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.pt.TLog;
import com.pt.sdk.request.GetDeviceInfo;
import com.pt.ws.DeviceInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds one active connection at a time in mBluetoothGatt and mBluetoothDeviceAddress, while
 * earlier instances stay in mRecentDevices so a reconnect to the same address reuses its GATT
 * object.
 */
public class Uart {
	// Gatt related constants
	protected final static int
		STATE_DISCONNECTED    = 0,
		STATE_CONNECTING      = 1,
		STATE_CONNECTED       = 2,
		STATE_WAIT_FOR_CONNECT= 3,
		STATE_DISCONNECTING	  = 4;
	
	
	public final static String TAG = "PT";

	// Standard Bluetooth service
	public static final UUID
		DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	/**
	 * Of these, onData recognises reads of the FW, SW and HW revision, serial and model
	 * characteristics; it only logs their values and signals mMHT.onRxChar().
	 */
	public static final UUID
		//Device Information service
		MAUNF_NAME_CHAR_UUID =
			UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb"),
		//Model
		MODEL_CHAR_UUID =
			UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"),
		//Serial
		SERIAL_CHAR_UUID =
			UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb"),
		//HW Version
		HW_REV_CHAR_UUID =
			UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb"),
		//FW Version
		FW_REV_CHAR_UUID =
			UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"),
		//SW Version
		SW_REV_CHAR_UUID =
			UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb"),
		//System ID
		SYSID_CHAR_UUID =
			UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb"),
		//Tx Power service
		TX_POWER_UUID = 
			UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"),
		//Tx Power Level
		TX_POWER_LEVEL_UUID =
			UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"),
		// Client Characteristic Configuration Descriptor
        CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The app writes to RX_CHAR_UUID (control) and RX_BIN_CHAR_UUID (binary) and receives on
	 * TX_CHAR_UUID and TX_BIN_CHAR_UUID; setTXNotification subscribes only TX_CHAR_UUID.
	 */
	public static final UUID
		//Uart service
		RX_SERVICE_UUID = 
			UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
		//Control stream RX characteristic
		RX_CHAR_UUID = 
			UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
		//Control stream TX characteristic
		TX_CHAR_UUID = 
			UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
		//Bin stream RX Characteristic
		RX_BIN_CHAR_UUID = 
			UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e"),
		//Bin stream TX Characteristic
		TX_BIN_CHAR_UUID = 
			UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");

	private final boolean DUMP_RAW_BUFFER = false;
	// BLE fields
	protected BluetoothManager	mBluetoothManager = null;
	protected BluetoothAdapter	mBluetoothAdapter = null;
	protected String			mBluetoothDeviceAddress = null;
	protected BluetoothGatt 	mBluetoothGatt = null;
	/**
	 * STATE_WAIT_FOR_CONNECT is entered only when a CONNECTED link drops, and while in it
	 * connect() throws TrackerAlreadyConnectedException; close(), a new CONNECTED event, or
	 * reset() during an upgrade moves it on.
	 */
	protected int				mConnectionState = STATE_DISCONNECTED;
	/**
	 * Collects TX notification text across packets until a packet ends in '\r'; emptied after each
	 * complete frame and by reset().
	 */
	protected StringBuilder		mCtrlBuffer  = new StringBuilder();

	/**
	 * Replaced with a fresh one-count latch by each writeCharacteristic call and counted down by
	 * onCharacteristicWrite or reset(), so a disconnect during a write frees the waiting thread
	 * before the 10-second timeout.
	 */
	private CountDownLatch		mControlLatch = null;
	// Service used as context for GATT connections and broadcasts
	protected Service 			mClientService = null;
	/**
	 * Given to connectGatt in connect(), so every GATT instance this class creates reports here;
	 * apart from the address in onConnectionStateChange, the handlers act on the active fields
	 * rather than the gatt argument.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			TLog.i(Uart.TAG, "US: onConnectionStateChange for " + address + ",GATT instance " + gatt.toString());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate("com.pt.UART.ACTION_GATT_CONNECTED");
				TLog.i( TAG, "US: Connected to GATT server");
                /* A known address switches the active GATT instance and address when it differs
                   from the current one; an unknown address is added to the recent devices map
                   and becomes the active one.
                 */
                if (mRecentDevices.containsKey(address)) {
                    if (!address.equals(mBluetoothDeviceAddress)) {
                        mBluetoothGatt = gatt;
                        mBluetoothDeviceAddress = address;
                    }
                } else {
                    mRecentDevices.put(address, gatt);
                    mBluetoothGatt = gatt;
                    mBluetoothDeviceAddress = address;
                }
				// Attempts to discover services after successful connection.
				TLog.d(TAG, "US: Attempting to start service discovery ..." + mBluetoothGatt.discoverServices());
	 		   } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A second DISCONNECTED event, e.g. after close() already set the state, is
                // dropped so the broadcast and reset() do not run twice.
                if (mConnectionState == STATE_DISCONNECTED) {
                    // Peer already gone, discard
                    TLog.i(TAG, "US: Disconnect received, while disconnected, ignore");
                    return;
                }
                // CONNECTED becomes WAIT_FOR_CONNECT; CONNECTING, DISCONNECTING or
                // WAIT_FOR_CONNECT become DISCONNECTED, so a link ended by disconnect() never
                // enters the wait state.
                mConnectionState = mConnectionState == STATE_CONNECTED ? STATE_WAIT_FOR_CONNECT: STATE_DISCONNECTED;
				TLog.i(TAG, "US: Disconnected from GATT server for " + address);
				broadcastUpdate("com.pt.UART.ACTION_GATT_DISCONNECTED");
                // Outside an upgrade reset() leaves the GATT open and cached in mRecentDevices, so
                // a later connect() to this address reuses it.
                reset();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure the status is only logged; no broadcast is sent and mMHT.setNotification
			// is not called, so the CCCD write that starts sync() never happens.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				TLog.i(TAG, "US: onServices discovered. mBluetoothGatt = " + mBluetoothGatt);
				broadcastUpdate("com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED");
                TrackerService.getInstance().mMHT.setNotification(true);    // also subscribes to notifications
			} else {
				TLog.i(TAG, "US: onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped here; only successful ones reach onData.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
            onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
			// Null when no write is waiting. The status argument is not checked, so the waiting
			// writeCharacteristic returns true whether or not the remote write succeeded.
			if (mControlLatch != null) {
				mControlLatch.countDown();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
			TLog.d(TAG, "US: onDescrWrite " + descriptor.getUuid() + "state =" + mConnectionState);
            // sync device info once the CCCD has been written while connected
            if (descriptor.getUuid().compareTo(Uart.CCCD) == 0 && mConnectionState == STATE_CONNECTED) {
                sync();
            }
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt,
					int status) {
			TLog.d(TAG, "US: onReliableWrite ");
		}
	};
    /**
     * Sends a GetDeviceInfo request through TrackerService with deviceStatusHandler and 2000 as
     * its last argument; the handler's onRecv or onError completes the sync and broadcasts the
     * outcome.
     */
    void sync() {
        TLog.i(TAG,"US: Sync device info ...");
        GetDeviceInfo devInfo = new GetDeviceInfo();
        TrackerService.getInstance().sendRequest(devInfo, deviceStatusHandler, 2000);
    }

    StatusHandler deviceStatusHandler = new StatusHandler() {

        // PRODUCT and SERIAL are required, while VIN is passed on even if empty. MAIN_VI and
        // BLE_VI are parsed into VersionInfoParam, and any exception there fails the sync before
        // mDevInfo is assigned.
        public void onRecv(Context context, BaseStatus status) {
            String product = status.getValue(BaseStatus.Key.PRODUCT),
                    vin    = status.getValue(BaseStatus.Key.VIN),
                    serial = status.getValue(BaseStatus.Key.SERIAL);

            // TextUtils.isEmpty is true for null and "", so a status with a null product or a
            // serial of "" both end in DEVICE_SYNC_FAIL.
            if (TextUtils.isEmpty(product) || TextUtils.isEmpty(serial)) {
                TLog.e(Uart.TAG, "5.6.8, product, sn missing!");
                Log.e("PacificTrackBleManager", "code 1: is empty");
                broadcastUpdate("com.pt.UART.DEVICE_SYNC_FAIL");
                return;
            }
			try {
				VersionInfoParam vimain = new VersionInfoParam(status, BaseStatus.Key.MAIN_VI),
						vible  = new VersionInfoParam(status, BaseStatus.Key.BLE_VI);
				// set sync info
				TrackerService.getInstance().mModel.mDevInfo =
						new DeviceInfo(product, vin, serial, vimain.vi, vible.vi);
				TLog.i(Uart.TAG, "US: Device info synched.");
				// DEVICE_SYNC_OK is broadcast only on the first success after isSynched was
				// cleared; a later sync on the same link refreshes mDevInfo without a broadcast.
				// reset() clears the flag through invalidate(), so each new link broadcasts once.
				if (!TrackerService.getInstance().mModel.isSynched) {
					TrackerService.getInstance().mModel.isSynched = true;
					broadcastUpdate("com.pt.UART.DEVICE_SYNC_OK");
				}
			} catch(Exception e) {
				e.printStackTrace();
				TLog.e(Uart.TAG, "US: Bad version, cf:" + status.toString(), e.fillInStackTrace());
				Log.e("PacificTrackBleManager", "Exception");
				broadcastUpdate("com.pt.UART.DEVICE_SYNC_FAIL");
			}
		}

        public void onError(Context context) {
            // Clears mDevInfo and reports failure; isSynched is left as it was.
            TrackerService.getInstance().mModel.mDevInfo = null;
            TLog.e(Uart.TAG, "Failed to get device info, ");
            Log.e("PacificTrackBleManager", "code 1: onError");
            broadcastUpdate("com.pt.UART.DEVICE_SYNC_FAIL");
        }
	};

	// GATT instances of recently connected trackers, by address
	protected HashMap<String, BluetoothGatt> mRecentDevices = new HashMap<>();

	/**
	 * Invoked on BLE disconnect, disconnect() and close()
	 */
	public void reset() {
		// Only during an upgrade does reset() tear the link down: the address leaves
		// mRecentDevices and the instance is closed, so the next connect() goes through
		// connectGatt. Otherwise the cached instance and address survive.
		if (TrackerService.getInstance().isUpgrading()) {
			TLog.w(TAG, "US: Tracker disappeared while upgrading, disconnecting from this tracker: " + mBluetoothDeviceAddress);
			mRecentDevices.remove(mBluetoothDeviceAddress);
			mBluetoothDeviceAddress = null;
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			} else {
				TLog.w(TAG, "US: Gatt not initialized during reset");
			}
			mConnectionState = STATE_DISCONNECTED;
			TLog.i(TAG, "US: GATT closed (from reset).");
		}

		// Runs on every reset, so mDevInfo is null and isSynched is false until the next onRecv
		// succeeds.
		TrackerService.getInstance().mModel.mDevInfo = null;
		invalidate();
		// Frees a thread blocked in writeCharacteristic so it returns without waiting out the
		// 10-second timeout.
		if (mControlLatch != null) {
			if (mControlLatch.getCount() > 0) {
				mControlLatch.countDown();
			}
		}
		// Drops a partial control frame so leftover bytes from the old link cannot prefix the
		// first frame on the next one.
		mCtrlBuffer.setLength(0);
		TrackerService.getInstance().mMHT.reset();
	}

	/**
	 * LocalBroadcastManager needs the context stored by init(); mClientService is null before
	 * that.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(mClientService).sendBroadcast(intent);
	}

     /**
     * Invoked when text data is received
     *	- Control frame
     *	- Data record
      */
     private void onData(String action, BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if(TX_CHAR_UUID.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            // new String uses the platform default charset. A frame may span packets, e.g. "$S12"
            // then "34\r", which together give "$S1234\r" before parsing.
            mCtrlBuffer.append(new String(data));
            // a control frame ends with a carriage return
            if(data[data.length - 1] == '\r'){
                ControlFrame frame;
                // Text not starting with '$' is discarded whole, e.g. "xx$S..\r" has indexOf 2. A
                // type starting with R goes to onRxRequest, one starting with S to onRxStatus.
                if(mCtrlBuffer.indexOf("$") == 0) {
                    frame = new ControlFrame(mCtrlBuffer);
                    if(frame.mType.startsWith("R")) {
                        TrackerService.getInstance().mMHT.onRxRequest(new BaseRequest(frame));
                    } else if (frame.mType.startsWith("S")){
                        TrackerService.getInstance().mMHT.onRxStatus(new BaseStatus(frame));
                    } else {
                        TLog.w(TAG, "US: Unexpected control frame: " + frame.mType);
                    }
                }
                // Cleared whether or not the frame was parsed, so one bad frame does not spoil the
                // next.
                mCtrlBuffer.setLength(0);
            }
        } else if(TX_BIN_CHAR_UUID.equals(characteristic.getUuid())) {
            // The binary stream and the device-information reads are only logged; mMHT.onRxChar()
            // is signalled without the value.
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        } else if(FW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        } else if(SW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        } else if(HW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        } else if(SERIAL_CHAR_UUID.equals(characteristic.getUuid())) {
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        } else if(MODEL_CHAR_UUID.equals(characteristic.getUuid())) {
            TLog.e(Uart.TAG, String.format("Received %s" ,new String(characteristic.getValue())));
            TrackerService.getInstance().mMHT.onRxChar();
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     */
    public void init(TrackerService handle, Service clientService) {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once while the adapter is fetched on every call; connect()
            // needs the adapter, and connectGatt and broadcasts need mClientService.
            mBluetoothManager = (BluetoothManager) clientService.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                throw new IllegalArgumentException("US: Unable to initialize BluetoothManager.");
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            throw new IllegalArgumentException("US: Unable to obtain a BluetoothAdapter.");
        }
        mClientService = clientService;
        // Re-initialising forgets the cached GATT instances, so later connects create new ones.
        forgetRecentDevices();
    }

    /**
     * Closes and forgets the cached GATT instances other than the active one.
     */
    void forgetRecentDevices() {
        // The active instance is not closed but is still removed from the map, so until
        // onConnectionStateChange adds its address back, connect() to that address creates a new
        // GATT instance.
        for (BluetoothGatt gatt : mRecentDevices.values()) {
            if (gatt != mBluetoothGatt) {
                gatt.close();
            }
        }
        mRecentDevices.clear();
    }

	///////////////////////////////////
	// Misc
	///////////////////////////////////
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before the first connect and after close().
		if (mBluetoothGatt == null) return null;

		return mBluetoothGatt.getServices();
	}

	public boolean isConnected() {
		// True only when the state is CONNECTED and an active GATT with a device exists;
		// writeCharacteristic uses this as its gate.
		if(mConnectionState == STATE_CONNECTED &&
		   mBluetoothGatt != null &&
		   mBluetoothGatt.getDevice() != null) {
			return true;
		} else if(mConnectionState == STATE_CONNECTED && mBluetoothGatt == null) {
			TLog.e(TAG, "US: Connected with no Gatt !");
			return false;
		} else {
			return false;
		}
	}

	protected boolean writeControlFrame(byte[] data) {
		if (mBluetoothGatt == null) {
            TLog.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService gd = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (gd == null) {
			TLog.w(TAG, "US: Uart service not found");
			broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
			Log.e("PacificTrackBleManager", "writeControlFrame svc == null");
            return false;
        }
        // write actual data
        BluetoothGattCharacteristic cd = gd.getCharacteristic(RX_CHAR_UUID);
        if (cd == null) {
			TLog.w(TAG, "US: Uart read characteristics not found");
			broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
			Log.e("PacificTrackBleManager", "writeControlFrame ch == null");
            return false;
        }
        // rem counts the bytes still to send; size is the current chunk length.
        int i = 0,
				size = 0,
				rem = data.length;
        boolean ret = false;

        // write in chunks of at most 20 bytes
        for (i = 0; i < data.length; i += size) {

            // Chunks are at most 20 bytes, e.g. 45 bytes go out as 20, 20 and 5. The loop stops at
            // the first failed chunk and returns false, with earlier chunks already sent; an empty
            // array skips the loop and returns false.
            size = rem > 20 ? 20 : rem;
            byte[] subByte = Arrays.copyOfRange(data, i, i + size);
            // Each chunk blocks in writeCharacteristic until its write callback, so chunks go out
            // one at a time in order.
            ret = writeCharacteristic(cd, subByte);

            if (!ret) {
                break;
            } else {
                rem -= size;
            }
        }
        return ret;
    }

    protected boolean writeBinaryData(byte[] data) {
        if (mBluetoothGatt == null) {
            TLog.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService gd = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (gd == null) {
			TLog.w(TAG, "US: Uart service not found");
			broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
			Log.e("PacificTrackBleManager", "writeBinaryData svc == null");
			return false;
        }
        // write actual data
        BluetoothGattCharacteristic cd = gd.getCharacteristic(RX_BIN_CHAR_UUID);
        if (cd == null) {
			TLog.w(TAG, "US: Uart read characteristics not found");
			broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
			Log.e("PacificTrackBleManager", "writeBinaryData ch == null");
			return false;
        }

        // The whole array goes out in one write; no 20-byte splitting is done here.
        return writeCharacteristic(cd, data);
    }

    ///////////////////////////////////
    // Gatt operation wrapper methods
    ///////////////////////////////////

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address
     *            The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     *         connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     * @throws TrackerNotFoundException
     * @throws TrackerAlreadyConnectedException
     */
    public boolean connect(final String address) throws TrackerAlreadyConnectedException, TrackerNotFoundException {
        // Requires init() to have set the adapter.
        if (mBluetoothAdapter == null) {
            throw new IllegalStateException("BT adaptor null while connecting to " + address);
        }
		BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice(address);
        if (bd == null) {
            throw new TrackerNotFoundException("Device with address " + address + " not found.");
        }
        // While a dropped link is in WAIT_FOR_CONNECT the call is refused; mBluetoothGatt is still
        // set here because reset() keeps it outside an upgrade.
        if (mConnectionState == STATE_WAIT_FOR_CONNECT) {
            throw new TrackerAlreadyConnectedException(mBluetoothGatt.getDevice());
        }
        // A cached instance is reconnected with gatt.connect() and keeps reporting to
        // mGattCallback; if connect() fails, false is returned and the state is left unchanged.
        if (mRecentDevices.containsKey(address)) {
			TLog.i(TAG, "US: Use an existing GATT connection.");
			mBluetoothGatt = mRecentDevices.get(address);
            mBluetoothDeviceAddress = address;
			if (!mBluetoothGatt.connect()) {
				return false;
			}
			mConnectionState = STATE_CONNECTING;
        } else {
			// autoConnect is true, so the platform completes the connection when the device
			// becomes available instead of failing on a direct-connect timeout.
			mBluetoothGatt = bd.connectGatt(mClientService, true, mGattCallback);
            TLog.i(TAG, "US: Create a new GATT connection. GATT insatnce" + mBluetoothGatt.toString());
            mBluetoothDeviceAddress = address;
            // the recent devices map is updated in onConnectionStateChange
			mConnectionState = STATE_CONNECTING;
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Without a GATT, close() still clears the cached address, state and reset data.
        if (mBluetoothGatt == null) {
            TLog.w(TAG, "US: Gatt not initialized during disconnect");
            close();
            return;
        }
        // DISCONNECTING makes the later DISCONNECTED callback set DISCONNECTED rather than
        // WAIT_FOR_CONNECT; the instance stays in mRecentDevices for reuse.
        mConnectionState = STATE_DISCONNECTING;
        mBluetoothGatt.disconnect();
        reset();
		TLog.i(TAG,"US: GATT disconnect initiated ...");
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    public void close() {
        // Unlike disconnect(), this drops the address from the cache and closes the instance, so
        // the next connect() uses connectGatt. The state is set to DISCONNECTED before reset(), so
        // any later DISCONNECTED callback is ignored.
        if(mBluetoothDeviceAddress != null){
            mRecentDevices.remove(mBluetoothDeviceAddress);
            mBluetoothDeviceAddress = null;
        }
        mConnectionState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        } else {
            TLog.w(TAG, "US: Gatt not initialized during close");
        }
        reset();
        TLog.i(TAG,"US: GATT closed.");
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write
     * result is reported asynchronously through the
     * BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt,
     * BluetoothGattCharacteristic, int callback}.
     *
     *
     * This function waits for remote operation to complete
     *
     * @param characteristic
     *            The characteristic to write to.
     * @param data
     *            data values to write
     *
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                       byte[] data) {
        //check mBluetoothGatt is available
        if (!isConnected()) {
            return false;
        }
		// The latch exists before the write is issued, so a callback that arrives quickly still
		// finds it.
		mControlLatch = new CountDownLatch(1);
        characteristic.setValue(data);
        boolean t = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!t) {
			mControlLatch = null;
			TLog.e(TAG, "US: write failed: " + characteristic.getUuid().toString());
			return t;
        }

        try {
            // A timeout or interruption is only logged, and true is still returned because the
            // write was accepted.
            if (!mControlLatch.await(10, TimeUnit.SECONDS)) {
				TLog.e(TAG, "US: latch await expired (10)");
            }
        } catch (Exception e) {
            TLog.w(TAG, "US: latch interupted", e.fillInStackTrace());
        }
        return t;
    }

	/**
	 * Enables local notification delivery for TX_CHAR_UUID and writes its CCCD; the resulting
	 * onDescriptorWrite runs sync() when connected.
	 */
	public boolean setTXNotification(Boolean enable) {
		// Special handling for TX notify
		boolean status = false;

		if (mBluetoothGatt != null) {
			BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
			if (RxService == null) {
				broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
				Log.e("PacificTrackBleManager", "RxService == null");
				return false;
			}
			BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
			if (TxChar == null) {
				broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
				Log.e("PacificTrackBleManager", "TxChar == null");
				return false;
			}
			mBluetoothGatt.setCharacteristicNotification(TxChar, enable);

			BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
			descriptor.setValue( enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
					BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE );
			try {
				status = mBluetoothGatt.writeDescriptor(descriptor);
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
			if (!status) {
				TLog.w(TAG, "US: setTXNotification failed");
			}
		} else {
			TLog.w(TAG, "US: BluetoothAdapter not initialized");
		}
		return status;
	}

    /**
     * Request to read a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic
     *            The characteristic to read from.
     */
    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Needs an active GATT; the value arrives in onCharacteristicRead and reaches onData only
        // on success.
        boolean t = mBluetoothGatt.readCharacteristic(characteristic);
        if (!t) {
            TLog.w(TAG, "US: readCharacteristic failed");
        }
        return t;
    }

	/**
	 * Looks up the service and then the characteristic on the active GATT, e.g. DIS_UUID with
	 * SERIAL_CHAR_UUID, whose value onData logs before calling mMHT.onRxChar().
	 */
	public boolean readCharacteristic(UUID sUUID, UUID cUUID) {
		BluetoothGattService sd = mBluetoothGatt.getService(sUUID);
		BluetoothGattCharacteristic cd = sd.getCharacteristic(cUUID);
		return readCharacteristic(cd);
	}

	private void showMessage(String s) {
		TLog.e(Uart.TAG, s);
	}

	/**
	 * Clearing the flag lets the next successful sync broadcast DEVICE_SYNC_OK again.
	 */
	protected void invalidate() {
        TrackerService.getInstance().mModel.isSynched = false;
	} 
}
