package com.solnonia.vtlib.vbus.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.vtlib.R;

/**
 * Update bar to inform the user that a newer firmware is available.
 *
 * The client application must attach this bar to a ViewGroup by instantiating it and providing the parent ViewGroup
 * to the constructor.
 */
public class FirmwareUpdateBar {

    private final ViewGroup parent;
    private final View bar;
    private UpdateListener listener;

    public interface UpdateListener {
        void onUpdateClicked();
    }

    public FirmwareUpdateBar(ViewGroup parent) {
        this.parent = parent;
        // Inflated with attachToRoot false, so addView in attach adds it exactly once.
        this.bar = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_firmware_bar, parent, false);
        this.bar.findViewById(R.id.btn_firmware_update).setOnClickListener(v -> {
            if (listener != null) {
                listener.onUpdateClicked();
            }
        });
        attach();
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    private void attach() {
        // Posted to the parent's queue, so the bar is added after the constructor returns, as the
        // first child.
        parent.post(() -> parent.addView(bar, 0));
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
    }
}
