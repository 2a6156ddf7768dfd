package com.solnonia.hvat.main_activity_drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMSDK;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.views.SlideButton;

import java.util.List;

/**
 * Drawer rows come in two view types: the night-theme row with a SlideButton (1) and plain rows
 * (0).
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private int diagnosticCount = 0;
    private int malfunctionCount = 0;
    private LayoutInflater inflater;
    private SlideButton.OnStateChangeListener listener;
    private Context context;

    public DrawerAdapter(Context context,List<DrawerItem> items, SlideButton.OnStateChangeListener listener) {
        // -1 is passed as the resource because getView inflates every row itself.
        super(context, -1, items);
        this.listener = listener;
        this.context=context;
    }

    @Override
    public int getItemViewType(int position) {
        DrawerItem item = getItem(position);
        // The type depends on the title text, so renaming the night-theme string changes which row
        // gets the switch.
        if(item.getTitle().equals(VtApplication.getInstance().getResources().getString(AppResources.StringResources.activity_night_theme))){
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct values getItemViewType returns, 0 and 1. ListView
        // recycles views per type.
        return 2;
    }


    public void setBadgeCounts(int diagnosticCount, int malfunctionCount){
        this.diagnosticCount = diagnosticCount;
        this.malfunctionCount = malfunctionCount;
        // Redraws so the diagnostic and malfunction badges update.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem navDrawerItem = getItem(position);
        if(inflater == null){
            inflater = LayoutInflater.from(getContext());
        }
        int viewType = getItemViewType(position);
        View layoutVerticalItem = convertView;

        // The night-mode row is inflated on every bind and convertView is ignored, so the listener
        // always lands on a fresh button.
        if(viewType == 1) {
            layoutVerticalItem = inflater.inflate(AppResources.Layout.drawer_list_item_pro_night_mode, parent, false);
            SlideButton button = (SlideButton) layoutVerticalItem.findViewById(AppResources.ViewIds.night_mode_change);
            button.setListener(listener);
        }else if (viewType==0 && layoutVerticalItem == null) {
            layoutVerticalItem = inflater.inflate(AppResources.Layout.drawer_list_item_pro, parent, false);
        }

        ImageView iconView = (ImageView) layoutVerticalItem.findViewById(AppResources.ViewIds.drawer_icon);
        TextView titleTextView = (TextView) layoutVerticalItem.findViewById(AppResources.ViewIds.drawer_title);
        TextView countView = (TextView) layoutVerticalItem.findViewById(AppResources.ViewIds.new_msg);
        // The badge is hidden first because a recycled row may still show another item's count.
        countView.setVisibility(View.GONE);
        iconView.setImageResource(navDrawerItem.getIconResId());
        titleTextView.setText(navDrawerItem.getTitle());
        if(getContext().getResources().getString(AppResources.StringResources.activity_im).equals(navDrawerItem.getTitle())){
            // The unread count is read from the NIM message service on each bind.
            int count = NIMSDK.getMsgService().getTotalUnreadCount();
            if(count > 0){
                countView.setVisibility(View.VISIBLE);
                // Counts above 100 show "99": 150 gives "99", while exactly 100 gives "100".
                countView.setText(count>100?"99":String.valueOf(count));
            }
        }
        if(getContext().getResources().getString(AppResources.StringResources.activity_data_diagnostic).equals(navDrawerItem.getTitle())){
            if(diagnosticCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(diagnosticCount>100?"99":String.valueOf(diagnosticCount));
            }
        }
        if(getContext().getResources().getString(AppResources.StringResources.activity_malfunctions).equals(navDrawerItem.getTitle())){
            if(malfunctionCount > 0) {
                countView.setVisibility(View.VISIBLE);
                countView.setText(malfunctionCount>100?"99":String.valueOf(malfunctionCount));
            }
        }

        return layoutVerticalItem;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

}
