/*
 * Shows Wi-Fi Direct peers in a list, one row per device with name, MAC address and status text,
 * and reuses row views through a ViewHolder stored as the row's tag.
 */
package com.solnonia.vtlib.vbus.utils.pairing;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

import java.util.List;

public class WifiP2pDeviceAdapter extends ArrayAdapter<WifiP2pDevice> {

    /**
     * Status text is filled in for every row but is only visible when this flag was set.
     */
    private boolean showStatus = false;

    public WifiP2pDeviceAdapter(Context context, List<WifiP2pDevice> objects, boolean showStatus) {
        super(context, AppResources.Layout.list_row_wifi_direct, objects);
        this.showStatus = showStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;
        // A new row is inflated and given its holder only when no view is offered for reuse; a
        // reused row already carries its holder as its tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(AppResources.Layout.list_row_wifi_direct, parent, false);
            viewHolder = new ViewHolder(row);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        WifiP2pDevice device = getItem(position);
        viewHolder.nameText.setText(device.deviceName);
        viewHolder.addressText.setText(device.deviceAddress);
        // statusToString maps the device's status code to a label such as "Connected".
        viewHolder.statusText.setText(WifiDirectManager.statusToString(device));
        viewHolder.statusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);

        return row;
    }

    /**
     * Looks up the three text views once for each inflated row.
     */
    class ViewHolder {
        TextView nameText;
        TextView addressText;
        TextView statusText;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(AppResources.ViewIds.wifi_direct_device_name);
            addressText = (TextView) view.findViewById(AppResources.ViewIds.wifi_direct_mac_address);
            statusText = (TextView) view.findViewById(AppResources.ViewIds.wifi_direct_device_status);
        }
    }
}
