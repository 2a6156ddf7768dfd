package com.pt.sdk;

import android.content.IntentFilter;

import com.pt.ws.DeviceInfo;

/**
 * Broadcast action names plus state shared by tracker implementations.
 */
public class TrackerModel {
    public static final String TAG = "PT";
    public static final String TAG_MSG = "PT.MSG";

    /**
     * BLE payload limit per write. The default ATT MTU of 23 bytes minus the 3-byte ATT header
     * leaves 20 bytes.
     */
    public static final int BLE_NUS_MAX_DATA_LEN = 20;

    /**
     * Action: DEBUG: Device is connected to the tracker
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.pt.UART.ACTION_GATT_CONNECTED";
    /**
     * Action: DEBUG: Device is disconnected from the tracker
     */
    public final static String ACTION_GATT_DISCONNECTED =
            "com.pt.UART.ACTION_GATT_DISCONNECTED";

    /**
     * Action: DEBUG: GATT services are discovered
     */
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Action: DEBUG: Device does not support UART
     */
    public final static String DEVICE_DOES_NOT_SUPPORT_UART =
            "com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Action: Data received from the tracker:- Typically binary data
     */
    public final static String ACTION_DATA_AVAILABLE =
            "com.pt.UART.ACTION_DATA_AVAILABLE";
    /**
     * Extra field of the ACTION_DATA_AVAILABLE event
     */
    public final static String EXTRA_DATA = "com.pt.UART.EXTRA_DATA";

    /**
     * Action: Indicates that device is synched with the SDK
     */
    public final static String DEVICE_SYNC_OK =
            "com.pt.UART.DEVICE_SYNC_OK";

    /**
     * Action: Indicates that device is synched with the SDK failed
     */
    public final static String DEVICE_SYNC_FAILURE =
            "com.pt.UART.DEVICE_SYNC_FAIL";

    /**
     * Action: DEBUG: Device FW is being upgraded
     */
    public final static String ACTION_UPLOAD_PROGRESS =
            "com.pt.FUP.ACTION_UPLOAD_PROGRESS";

    /**
     * Action: DEBUG: Device FW Upgrade failed
     */
    public final static String ACTION_UPLOAD_FAILED =
            "com.pt.FUP.ACTION_UPLOAD_FAILED";

    /**
     * Action: DEBUG: Device FW upload completed
     */
    public final static String ACTION_UPLOAD_COMPLETED =
            "com.pt.FUP.ACTION_UPLOAD_COMPLETED";

    /**
     * Action: DEBUG: Device FW Upgrade not required
     */
    public final static String ACTION_UPGRADE_NOT_REQUIRED =
            "com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED";

    public static final String ACTION_DIAG_DUMP_COMPLETED =
            "com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED";
    /**
     * Action: Diag dump Failed
     */
    public static final String ACTION_DIAG_DUMP_FAILED =
            "com.pt.FUP.ACTION_DIAG_DUMP_FAILED";

    //=================== Common device application features ======================
    /**
     * Attribute to hold the device information
     */
    public DeviceInfo mDevInfo = null;
    /**
     * Flag to indicate if device is synched
     */
    public Boolean isSynched = false;
    /**
     * Flag to set the device mode
     */
    protected boolean mDevMode = false;
    /**
     * Logging abstraction
     */
    protected Logger logger = null;

    /**
     * Method to add the common intent filter for the trackers
     * @return IntentFilter
     */
    protected static IntentFilter getTrackerEventsIntentFilter() {
        // ACTION_DATA_AVAILABLE is left out of this filter. Receivers that need the data
        // broadcasts must add that action themselves.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);

        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction(ACTION_UPLOAD_PROGRESS);
        intentFilter.addAction(ACTION_UPLOAD_FAILED);
        intentFilter.addAction(ACTION_UPLOAD_COMPLETED);
        intentFilter.addAction(ACTION_UPGRADE_NOT_REQUIRED);
        intentFilter.addAction(DEVICE_SYNC_OK);
        intentFilter.addAction(DEVICE_SYNC_FAILURE);
        intentFilter.addAction(ACTION_DIAG_DUMP_COMPLETED);
        intentFilter.addAction(ACTION_DIAG_DUMP_FAILED);

        return intentFilter;
    }
}
