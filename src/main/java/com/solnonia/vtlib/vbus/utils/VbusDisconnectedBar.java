/*
 * Manages a bar inflated from the disconnected-notification layout into the given container. Its
 * connect button forwards clicks to the registered ConnectListener, and hiding the bar posts an
 * event on the default EventBus.
 */
package com.solnonia.vtlib.vbus.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.analytics.EventReporter;

import org.greenrobot.eventbus.EventBus;

public class VbusDisconnectedBar {

    private final ViewGroup container;
    private final View bar;
    private ConnectListener listener;

    public VbusDisconnectedBar(ViewGroup container) {
        this.container = container;
        // Inflated without attaching; addBar then inserts it at index 0, ahead of the container's
        // other children.
        bar = LayoutInflater.from(container.getContext()).inflate(
                AppResources.Layout.vbus_disconnected_notification_bar, container, false);
        // With no listener set, a click does nothing, not even the analytics report.
        bar.findViewById(AppResources.ViewIds.connectBtn).setOnClickListener(view -> {
            if (listener != null) {
                EventReporter.INSTANCE.reportConnectClicked();
                listener.onConnect();
            }
        });
        addBar();
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    private void addBar() {
        // Posted, so the view is added on a later pass of the container's message queue. show and
        // hide still work before then, since they only change visibility.
        container.post(() -> container.addView(bar, 0));
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
        // Only hide posts an event; show posts none.
        EventBus.getDefault().post("connection_bar_hide_event");
    }

    public boolean isVisible() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public interface ConnectListener {
        void onConnect();
    }
}
