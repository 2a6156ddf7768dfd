/*
 * Shared constants and enums for talking to the CMF side through Android intents. Three enums map
 * the numbers used in messages to named values through a SparseArray built once per enum, and each
 * lookup falls back to a fixed default for unknown numbers. The string constants are intent action
 * names and extra keys, each built from a common private prefix.
 */
package com.valdelin.mdt.cmfapi;

import android.util.SparseArray;

public class CmfTypes {
	
	/**
	 * Names the channel a message uses; each constant's byte is the value sent or received for it.
	 */
	public enum commsChannel {
		LMU_CORE(((byte) 0)),
		LMU_HA((byte) 1),
		PULS((byte) 2),
		BES_CELL((byte) 3),
		INVALID((byte) 0xFF);
		
		/**
		 * The map is keyed by int. Each byte widens with its sign, so INVALID's 0xFF is stored
		 * under -1. The static block runs after all constants exist, so values() is complete here.
		 */
		private static final SparseArray<commsChannel> ENUM_TO_CHANNEL = new SparseArray<commsChannel>();
		static {
			for(commsChannel channel : values()){
				ENUM_TO_CHANNEL.put(channel.value, channel);
			}
		}
		
		private final byte value;

        commsChannel(byte value) {
			this.value = value;
		}

        public byte ChannelByte() {
            return value;
        }

		public static commsChannel fromByte(byte value){
			// The Byte unboxes and widens to an int key the same way put did. For example, (byte)
			// 2 gives PULS, and an unlisted byte such as 7 gives INVALID rather than null.
			commsChannel retVal = ENUM_TO_CHANNEL.get((Byte.valueOf(value)));
			return (retVal == null) ? INVALID : retVal;
		}
		
	}
	
	/**
	 * LED states as int codes used in the LED extras.
	 */
	public enum LEDState {
		LED_STATE_ON(0),
		LED_STATE_OFF(1),
		LED_STATE_BLINK(2);

		private static final SparseArray<LEDState> ENUM_TO_STATE = new SparseArray<LEDState>();
		static {
			for (LEDState state : values()) {
				ENUM_TO_STATE.put(state.enumeration, state);
			}
		}

		private final int enumeration;

		LEDState(int enumeration) {
			this.enumeration = enumeration;
		}

		public int enumeration() {
			return enumeration;
		}

		public static LEDState fromInt(int state) {
			// Unknown codes, such as 5, map to LED_STATE_OFF instead of null.
			LEDState retVal = ENUM_TO_STATE.get(state);
			return (retVal == null) ? LED_STATE_OFF : retVal;
		}
	};
	
	/**
	 * LED colours as int codes, looked up the same way as LEDState.
	 */
	public enum LEDType {
		LED_TYPE_GREEN(0),
		LED_TYPE_RED(1);

		private static final SparseArray<LEDType> ENUM_TO_TYPE = new SparseArray<LEDType>();
		static {
			for (LEDType type : values()) {
				ENUM_TO_TYPE.put(type.enumeration, type);
			}
		}

		private final int enumeration;

		LEDType(int enumeration) {
			this.enumeration = enumeration;
		}

		public int enumeration() {
			return enumeration;
		}

		public static LEDType fromInt(int type) {
			// Unknown codes map to LED_TYPE_GREEN, which is also the value for code 0.
			LEDType retVal = ENUM_TO_TYPE.get(type);
			return (retVal == null) ? LED_TYPE_GREEN : retVal;
		}
	};

	/**
	 * Connection state codes, matched as plain ints; they run from 1 to 4.
	 */
	public static final int LMU_COMMUNICATION_STATE_DISCONNECTED = 1;
	public static final int LMU_COMMUNICATION_STATE_HW_PLUGGED = 2;
	public static final int LMU_COMMUNICATION_STATE_CONNECTED = 3;
	public static final int LMU_COMMUNICATION_STATE_HW_UNPLUGGED = 4;
	
	/**
	 * Interface type codes. SERIAL holds 3, the same number as USB.
	 */
	public static final int LMU_COMMUNICATION_INTERFACE_TYPE_BT = 1;
	public static final int LMU_COMMUNICATION_INTERFACE_TYPE_WIFI = 2;
	public static final int LMU_COMMUNICATION_INTERFACE_TYPE_USB = 3;
	public static final int LMU_COMMUNICATION_INTERFACE_TYPE_SERIAL = 3;

	/**
	 * Private prefix shared by every action name below; receivers match the full resulting string.
	 */
	private static final String CMF_ACTION = "com.valdelin.mdt.cmf.action";
	public static final String ACTION_SEND_MSG = CMF_ACTION + ".SEND_MSG";
	public static final String ACTION_NAVIGATE = CMF_ACTION + ".NAVIGATE";
	public static final String ACTION_NAVIGATE_COMPLETE = CMF_ACTION + ".NAVIGATE_COMPLETE";
	public static final String ACTION_QUERY_BT_PEER = CMF_ACTION + ".QUERY_BT_PEER";
	public static final String ACTION_REPONSE_QUERY_BT_PEER = CMF_ACTION + ".RESPONSE_QUERY_BT_PEER";
	public static final String ACTION_SET_BT_PEER = CMF_ACTION + ".SET_BT_PEER";
	public static final String ACTION_CONNECTION_INFO = CMF_ACTION + ".CONN_INFO";
	public static final String ACTION_RECEIVED_LMU_EVENT = CMF_ACTION + ".RECEIVED_LMU_EVENT";
	public static final String ACTION_RECEIVED_LMU_LOCATE = CMF_ACTION + ".RECEIVED_LMU_LOCATE";
	public static final String ACTION_RECEIVED_LMU_PARAM = CMF_ACTION + ".RECEIVED_LMU_PARAM";
	/**
	 * The string suffix repeats ACTION_, so this resolves to the prefix plus
	 * ".ACTION_RECEIVED_MSG"; the same holds for the APP_MSG and PULS_FILE_UPDATED actions.
	 */
	public static final String ACTION_RECEIVED_MSG = CMF_ACTION + ".ACTION_RECEIVED_MSG";
	public static final String ACTION_RECEIVED_APP_MSG = CMF_ACTION + ".ACTION_RECEIVED_APP_MSG";
	public static final String ACTION_RECEIVED_LMD_OTHER_MSG = CMF_ACTION + ".RECEIVED_LMD_OTHER_MSG";
	public static final String ACTION_LMU_SEND_UNIT_REQUEST = CMF_ACTION + ".LMU_SEND_UNIT_REQUEST";
    public static final String ACTION_ACK_REQUEST_LMU_LOCATE = CMF_ACTION + ".ACK_REQUEST_LMU_LOCATE";
    public static final String ACTION_UNACK_REQUEST_LMU_LOCATE = CMF_ACTION + ".UNACK_REQUEST_LMU_LOCATE";
    public static final String ACTION_REQUEST_LMU_PARAM = CMF_ACTION + ".REQUEST_LMU_PARAM";
    public static final String ACTION_REQUEST_MULTIPLE_LMU_PARAM = CMF_ACTION + ".REQUEST_MULTIPLE_LMU_PARAM";
    public static final String ACTION_RECEIVE_MULTIPLE_LMU_PARAM = CMF_ACTION + ".RECEIVE_MULTIPLE_LMU_PARAM";
    public static final String ACTION_WRITE_LMU_PARAM = CMF_ACTION + ".WRITE_LMU_PARAM";
    public static final String ACTION_WRITE_LMU_PARAM_W_UPDATE_MSG = CMF_ACTION + ".WRITE_LMU_PARAM_W_UPDATE_MSG";
    public static final String ACTION_REQUEST_LMU_CONNECT_STATUS = CMF_ACTION + ".REQUEST_LMU_CONNECT_STATUS";
    public static final String ACTION_RECEIVED_LMU_CONNECT_STATUS = CMF_ACTION + ".RECEIVED_LMU_CONNECT_STATUS";
    public static final String ACTION_SEND_PEG_ACTION = CMF_ACTION + ".SEND_PEG_ACTION";
    public static final String ACTION_CHANGE_LED_STATE = CMF_ACTION + ".CHANGE_LED_STATE";
    public static final String ACTION_CHANGE_LED_TIMEOUT_AND_DEFAULT_STATE = CMF_ACTION + ".CHANGE_LED_TIMEOUT_AND_DEFAULT_STATE";
    public static final String ACTION_CONFIG_REQUEST = CMF_ACTION + ".CONFIG_REQUEST";
    public static final String ACTION_CONFIG_DATA = CMF_ACTION + ".CONFIG_DATA";
    public static final String ACTION_GENERATE_PEG_TRIGGER = CMF_ACTION + ".GENERATE_PEG_TRIGGER";
    public static final String ACTION_PULS_FILE_UPDATED = CMF_ACTION + ".ACTION_PULS_FILE_UPDATED";
    public static final String ACTION_REQUEST_NAVIGATION_INFO = CMF_ACTION + ".REQUEST_NAVIGATION_INFO";
    public static final String ACTION_RESPONSE_NAVIGATION_INFO = CMF_ACTION + ".RESPONSE_NAVIGATION_INFO";
	
	/**
	 * Prefix for intent extra keys. It differs from the action prefix, so an extra and an action
	 * with the same suffix, such as RECEIVED_LMD_OTHER_MSG, are still distinct strings.
	 */
	private static final String CMF_EXTRA = "com.valdelin.mdt.cmf.extra";
	public static final String EXTRA_BT_PEER_ADDRESS = CMF_EXTRA + ".BT_PEER_ADDRESS";
	public static final String EXTRA_CONNECTION_INFO_TYPE = CMF_EXTRA + ".CONN_INFO_TYPE";
	public static final String EXTRA_CONNECTION_INFO_STATUS = CMF_EXTRA + ".CONN_INFO_STATUS";
	public static final String EXTRA_UNIT_REQUEST_ACTION_CODE = CMF_EXTRA + ".UNIT_REQUEST_ACTION_CODE";
	/**
	 * The 32, 16 and 8 suffixes name three separate unit-request data extras, each under its own
	 * key.
	 */
	public static final String EXTRA_UNIT_REQUEST_DATAF_32 = CMF_EXTRA + ".UNIT_REQUEST_DATAF_32";
	public static final String EXTRA_UNIT_REQUEST_DATAF_16 = CMF_EXTRA + ".UNIT_REQUEST_DATAF_16";
	public static final String EXTRA_UNIT_REQUEST_DATAF_8 = CMF_EXTRA + ".UNIT_REQUEST_DATAF_8";
	public static final String EXTRA_LAT = CMF_EXTRA + ".LAT";
	public static final String EXTRA_LON = CMF_EXTRA + ".LON";
	public static final String EXTRA_ENTRY_ID = CMF_EXTRA + ".ENTRY_ID";
	public static final String EXTRA_RECEIVED_LMD_OTHER_MSG = CMF_EXTRA + ".RECEIVED_LMD_OTHER_MSG";
	public static final String EXTRA_LED_STATE = CMF_EXTRA + ".LED_STATE";
	public static final String EXTRA_LED_TYPE = CMF_EXTRA + ".LED_TYPE";
	public static final String EXTRA_LED_REPEAT_TIME_S = CMF_EXTRA + ".LED_REPEAT_TIME_S";
	public static final String EXTRA_LED_DEFAULT_TIMEOUT_S = CMF_EXTRA + ".LED_DEFAULT_TIMEOUT_S";
	public static final String EXTRA_CONFIG_NAME = CMF_EXTRA + ".CONFIG_NAME";
	public static final String EXTRA_CONFIG_DATA = CMF_EXTRA + ".CONFIG_DATA";
	public static final String EXTRA_CHANNEL = CMF_EXTRA + ".CHANNEL";
    public static final String EXTRA_NAVIGATION_INFO = CMF_EXTRA + ".NAVIGATION_INFO";
	/**
	 * DATA_NAME uses the same prefix as the other extras.
	 */
	public static final String EXTRA_DATA_NAME = CMF_EXTRA + ".DATA_NAME";
}
