/*
 * Shows a non-cancelable malfunction dialog whose title depends on the event type passed as
 * MF_EVENT_TYPE. It plays a warning sound once per creation unless device alerts are silenced. The
 * dialog is rebuilt on each onStart and dismissed on each onStop, so it shows again when the
 * activity returns; OK finishes the activity.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources.ColorIds;
import com.solnonia.vtlib.AppResources.RawResources;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.util.BaseActivity;
import com.solnonia.vtlib.util.DeviceUtils;

import java.io.IOException;

public class DeviceOutOfServiceActivityDialog extends BaseActivity {
    private Dialog dialog;

    public DeviceOutOfServiceActivityDialog() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventType eventType = null;
        if (this.getIntent() != null) {
            eventType = (EventType) this.getIntent().getSerializableExtra("MF_EVENT_TYPE");
        }

        // eventType stays null when there is no intent or no extra. Null and any type other than
        // MalPower or MalSync get this generic title.
        String title = "Malfunction";
        if (eventType == EventType.MalPower) {
            title = "Power Compliance Malfunction";
        } else if (eventType == EventType.MalSync) {
            title = "Engine Sync Compliance Malfunction";
        }

        TextView titleView = DeviceUtils.createTitleView(this, ColorIds.malfunction_dialog_title_color, ColorIds.transparent, title, Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleView).setMessage("Please check hardware connection or revert to paper log. Call our support for help.").setCancelable(false).setPositiveButton(StringResources.ok, (dialog, which) -> {
            this.finish();
        });
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The warning sound plays unless alerts are silenced.
        if (!this.getApplicationComponent().getDeviceUtils().isSilenced()) {
            // Each creation makes its own player, which releases itself when playback completes or
            // when preparing fails.
            MediaPlayer player = new MediaPlayer();
            try {
                Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + RawResources.hos_warning_sound);
                player.setDataSource(this, uri);
                // MediaPlayer requires the stream type before prepare; setting it here makes the
                // sound follow the notification volume.
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                player.prepare();
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            } catch (IOException e) {
                player.release();
                Log.e(DeviceOutOfServiceActivityDialog.class.getSimpleName(), "Error playing sound", e);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        this.dialog.dismiss();
    }
}
