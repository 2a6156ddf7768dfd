/*
 * Shows a dialog with a single visible OK button and a finished-update message, filling the
 * message's format string with the label of the device saved in app preferences.
 */
package com.solnonia.vtlib.util;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;

public class VbusFirmwareUpdateCompleteDialogActivity extends BaseDialogActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = this.getInflater().inflate(AppResources.Layout.vbus_update_complete_dialog_layout, null);
        VbusDeviceName vbusDeviceInfo = this.getAppPreferences().getVbusDevice();
        TextView message = view.findViewById(AppResources.ViewIds.message);
        message.setText(String.format(this.getString(AppResources.StringResources.vbus_firmware_update_complete), vbusDeviceInfo.getLabel()));
        this.setPositiveButton(this.getString(AppResources.StringResources.ok), View.VISIBLE);
        this.setCustomView(view);
    }
}
