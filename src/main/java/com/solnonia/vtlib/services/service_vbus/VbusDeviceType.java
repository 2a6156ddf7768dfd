/*
 * Defines each supported vehicle-bus device type together with three things: the account property
 * key, the configuration editors and the registration id. Most types build the same Bluetooth
 * editor set and derive the registration id from the asset's ELD MAC address. That id comes from
 * the Bluetooth adapter when the MAC is a valid address, and otherwise is the raw MAC from the
 * base method. DIGI_WVA and LYTX_SV2 build Wi-Fi style editors instead. Every editor is pre-filled
 * from the asset's stored value under an "__eld_" key through createParam.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.EldConfigParam;
import com.solnonia.vtlib.model.impl.EldConfigParamEditor;
import com.solnonia.vtlib.model.impl.SpinnerEldConfigParamEditor;
import com.solnonia.vtlib.model.impl.TextEldConfigParamEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.solnonia.vtlib.R.array.*;
import static com.solnonia.vtlib.R.string.*;

public enum VbusDeviceType {

    /**
     * Uses the shared Bluetooth editor set. The registration id prefers the adapter's description
     * of the asset's MAC; many constants below repeat this same pair of overrides.
     */
    ATBS_INTERPRETER(account_prop_hos_eld_registration_id_atbs_interpreter) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            // For example, a valid MAC "00:11:22:33:44:55" for a device named "Tracker" gives
            // "Tracker (00:11:22:33:44:55)". An invalid MAC gives null here, so the base method
            // returns the raw MAC instead.
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ATLAS(account_prop_hos_eld_registration_id_atlas) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ATRACK_AU7(account_prop_hos_eld_registration_id_atrack_au7) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ATRACK_AX7(account_prop_hos_eld_registration_id_atrack_ax7) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ATRACK_AX9_J1939(account_prop_hos_eld_registration_id_atrack_ax9_j1939) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ATRACK_AX9_OBD2(account_prop_hos_eld_registration_id_atrack_ax9_obd2) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    /**
     * Collects a MAC through the Bluetooth editors, but does not use that MAC for the registration
     * id.
     */
    VALDELIN_CMF_MDT(account_prop_hos_eld_registration_id_valdelin_cmf_mdt) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            // registration id is the asset's name
            return asset.getName();
        }
    },

    VALDELIN_LMU_4230BT(account_prop_hos_eld_registration_id_valdelin_lmu_4230bt) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    VALDELIN_LMU_4230BLE(account_prop_hos_eld_registration_id_valdelin_lmu_4230ble) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    /**
     * Shows no editors at all, so nothing about the connection is configured here.
     */
    VALDELIN_SERIAL(account_prop_hos_eld_registration_id_valdelin_serial) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return Collections.emptyList();
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            // registration id is the asset's name
            return asset.getName();
        }
    },

    /**
     * DIGI_WVA does not override getRegistrationId, so its id is the asset's ELD MAC from the base
     * method.
     */
    DIGI_WVA(account_prop_hos_eld_registration_id_digi_wva) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {

            List<EldConfigParamEditor> editors = new ArrayList<>();
            // The PIN field is shown only when the stored or selected connection-type value equals
            // this localized string exactly.
            String wifiDirectPinMode = context.getString(wifi_direct_pin_mode);

            // PIN editor, only visible when the connection type is wifi direct PIN mode
            TextEldConfigParamEditor pinEditor = new TextEldConfigParamEditor(context, createParam(asset, "__eld_pin", context.getString(pin_sharp))) {
                @Override
                protected void bindLabel() {
                    super.bindLabel();

                    // Reads the asset's saved connection type so the first display matches the
                    // stored setting. Later changes are handled by the spinner listener below.
                    boolean isVisible = wifiDirectPinMode.equals(asset.resolveValue("__eld_connection_type"));
                    setVisibility(isVisible ? VISIBLE : GONE);
                }
            };

            // Restricts the PIN field to a numeric keypad.
            pinEditor.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

            // Uses separate label and value arrays, so the value stored in the parameter can
            // differ from the text the user sees.
            editors.add(new SpinnerEldConfigParamEditor(context, createParam(asset, "__eld_connection_type", context.getString(connection_type)), vbus_wifi_direct_label_connection_types, vbus_wifi_direct_value_connection_types) {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    super.onItemSelected(parent, view, position, id);

                    // Read from this editor's parameter after the base handler has run, then
                    // compared with the PIN-mode string.
                    final String connectionType = this.getEldConfigParam().getValue();
                    boolean isVisible = wifiDirectPinMode.equals(connectionType);

                    // Update the pin editor visibility based on the choice above.
                    pinEditor.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                }
            });

            editors.add(pinEditor);

            // Validates the Wi-Fi MAC with the Bluetooth address format, which the upper-casing
            // lets lowercase input pass. An empty field is accepted. "aa:bb:cc:dd:ee:ff" passes,
            // while "AABBCCDDEEFF" fails, sets an error on the field and returns false.
            final TextEldConfigParamEditor wifiMacAddressEditor = new TextEldConfigParamEditor(context, createParam(asset, "__eld_mac_address", context.getString(mac_address))) {
                @Override
                public boolean shouldShow() {
                    String macAddressString = getEditText().getText().toString().trim().toUpperCase();
                    if (!macAddressString.isEmpty() && !BluetoothAdapter.checkBluetoothAddress(macAddressString)) {
                        getEditText().setError(context.getString(error_incorrect_mac_address_format));
                        return false;
                    }
                    return true;
                }
            };

            wifiMacAddressEditor.getEditText().setHint("00:00:00:00:00:00");
            editors.add(wifiMacAddressEditor);

            // The remaining Wi-Fi and credential fields are plain text with no validation.
            editors.add(new TextEldConfigParamEditor(context, createParam(asset, "__eld_wifi_ap_ssid", context.getString(wifi_ap_ssid))));
            editors.add(new TextEldConfigParamEditor(context, createParam(asset, "__eld_wifi_ap_password", context.getString(wifi_ap_password))));
            editors.add(new TextEldConfigParamEditor(context, createParam(asset, "__eld_device_name", context.getString(device_name))));
            editors.add(new TextEldConfigParamEditor(context, createParam(asset, "__eld_password", context.getString(admin_password))));

            return editors;
        }
    },

    ELM325_J1708(account_prop_hos_eld_registration_id_elm325_j1708) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ELM327_J1939(account_prop_hos_eld_registration_id_elm327_j1939) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    ELM327_OBD2(account_prop_hos_eld_registration_id_elm327_obd2) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    GEOMETRIS(account_prop_hos_eld_registration_id_geometris) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    /**
     * Shares the generic account property key with NONE and SIMULATOR. It shows no editors and
     * uses the asset name as its registration id.
     */
    GEOTAB(account_prop_hos_eld_registration_id) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return Collections.emptyList();
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            return asset.getName();
        }
    },

    IOSIX(account_prop_hos_eld_registration_id_iosix) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    /**
     * LYTX_SV2 does not override getRegistrationId either, so its id is the asset's ELD MAC.
     */
    LYTX_SV2(account_prop_hos_eld_registration_id_lytx_sv2) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            List<EldConfigParamEditor> editors = new ArrayList<>();
            // This spinner takes a single array, unlike the label/value pair used for DIGI_WVA.
            editors.add(new SpinnerEldConfigParamEditor(context, createParam(asset, "__eld_connection_type", context.getString(connection_type)), vbus_wifi_connection_types));

            final TextEldConfigParamEditor wifiSsidEditor = new TextEldConfigParamEditor(context, createParam(asset, "__eld_wifi_ssid", context.getString(ssid))) {
                @Override
                public boolean shouldShow() {
                    boolean isValidSsid = true;
                    // Upper-casing has no effect on the check, which fails only when the trimmed
                    // text is empty. In that case it sets an error on the field and returns false.
                    String ssidString = getEditText().getText().toString().trim().toUpperCase();
                    if (TextUtils.isEmpty(ssidString)) {
                        isValidSsid = false;
                        getEditText().setError(context.getString(error_required_ssid));
                    }
                    return isValidSsid;
                }
            };

            wifiSsidEditor.getEditText().setHint(context.getString(wifi_network));
            editors.add(wifiSsidEditor);

            return editors;
        }
    },

    PACIFIC_TRACK(account_prop_hos_eld_registration_id_pacific_track) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    XIRGO(account_prop_hos_eld_registration_id_xirgo) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return createBluetoothEditors(context, asset);
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            String desc = lookupDeviceName(asset.getEldMacAddress());
            if (desc == null) return super.getRegistrationId(asset);
            else return desc;
        }
    },

    NONE(account_prop_hos_eld_registration_id) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return Collections.emptyList();
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            // Returns the fixed label "None" rather than anything taken from the asset.
            return VbusDeviceName.NONE.getLabel();
        }
    },

    SIMULATOR(account_prop_hos_eld_registration_id) {
        @Override
        public List<EldConfigParamEditor> createEditors(Context context, IAsset asset) {
            return Collections.emptyList();
        }

        @Override
        public String getRegistrationId(IAsset asset) {
            return VbusDeviceName.Simulator.getLabel();
        }
    };

    /**
     * String resource id; getEldRegistrationIdAcctPropKey resolves it to the account property key.
     */
    private final int resourceId;

    VbusDeviceType(int resourceId) { this.resourceId = resourceId; }

    /**
     * The callers here pass the asset's ELD MAC address, which is forwarded unchanged.
     */
    static String lookupDeviceName(String registrationId) {
        return describeBluetoothDevice(registrationId);
    }

    /**
     * Returns "name (address)" when the adapter knows a name and only the address when the name is
     * null. It returns null for an invalid address or when there is no adapter. The toast appears
     * whenever the adapter is missing, whether or not the address is valid.
     */
    private static String describeBluetoothDevice(String mac) {
        String desc = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (BluetoothAdapter.checkBluetoothAddress(mac) && adapter != null) {
            // getRemoteDevice works for any well-formed address; the device need not be paired or
            // nearby, though its name may then be null.
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            desc = device.getName() == null
                    ? device.getAddress()
                    : device.getName() + " (" + device.getAddress() + ")";
        } else if (adapter == null) {
            Toast.makeText(VtApplication.getInstance(), "Error: device does not support bluetooth", Toast.LENGTH_LONG).show();
        }
        return desc;
    }

    public String getEldRegistrationIdAcctPropKey(Context context) {
        return context.getString(resourceId);
    }

    /**
     * Default id: the raw ELD MAC. DIGI_WVA and LYTX_SV2 use it directly, and the Bluetooth types
     * fall back to it when the lookup returns null.
     */
    public String getRegistrationId(IAsset asset) {
        return asset.getEldMacAddress();
    }

    /**
     * Every constant implements this method. An empty list means the device has nothing to
     * configure.
     */
    public abstract List<EldConfigParamEditor> createEditors(Context context, IAsset asset);

    /**
     * Builds four editors in a fixed order: connection type, MAC address, PIN and device name.
     * Each is pre-filled from the asset.
     */
    private static List<EldConfigParamEditor> createBluetoothEditors(final Context context, IAsset asset) {
        List<EldConfigParamEditor> editors = new ArrayList<>();

        editors.add(new SpinnerEldConfigParamEditor(context, createParam(asset, "__eld_connection_type", context.getString(connection_type)), vbus_bluetooth_connection_types));

        final TextEldConfigParamEditor macAddressEditor = new TextEldConfigParamEditor(context, createParam(asset, "__eld_mac_address", context.getString(mac_address))) {
            @Override
            public boolean shouldShow() {
                // Same check as the Wi-Fi MAC: an empty field is allowed, and anything else must
                // be a well-formed address after upper-casing, or the field shows an error and the
                // method returns false.
                String macAddressString = getEditText().getText().toString().trim().toUpperCase();
                if (!macAddressString.isEmpty() && !BluetoothAdapter.checkBluetoothAddress(macAddressString)) {
                    getEditText().setError(context.getString(error_incorrect_mac_address_format));
                    return false;
                }
                return true;
            }
        };

        macAddressEditor.getEditText().setHint("00:00:00:00:00:00");
        editors.add(macAddressEditor);

        // Unlike the DIGI_WVA PIN, this one is always visible, whatever the connection type.
        final TextEldConfigParamEditor pinEditor = new TextEldConfigParamEditor(context, createParam(asset, "__eld_pin", context.getString(pin_sharp)));
        pinEditor.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        editors.add(pinEditor);

        editors.add(new TextEldConfigParamEditor(context, createParam(asset, "__eld_device_name", context.getString(device_name))));

        return editors;
    }

    /**
     * Each call makes a new parameter whose initial value is whatever the asset resolves for
     * paramKey. That is why editors show the saved setting when first displayed.
     */
    private static EldConfigParam createParam(IAsset asset, String paramKey, String displayName) {
        return new EldConfigParam(paramKey, displayName, asset.resolveValue(paramKey));
    }
}
