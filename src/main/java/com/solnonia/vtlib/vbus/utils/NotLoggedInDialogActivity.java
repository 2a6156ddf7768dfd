/*
 * Warns that no driver is logged in, using a dialog with one OK button, a notification and a
 * looping warning sound. Tapping the notification or pressing OK opens StartMainActivity, and OK
 * also finishes the dialog. A local broadcast with action "KILL_AUDIBLE_WARNING" stops the sound
 * and closes the dialog. The stopped flag is written to the saved state, so a recreated activity
 * does not restart the sound.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.util.BaseDialogActivity;

import java.io.IOException;

import org.joda.time.DateTime;

public class NotLoggedInDialogActivity extends BaseDialogActivity {

    private static final String TAG = NotLoggedInDialogActivity.class.getSimpleName();

    /**
     * One player per activity instance. It is prepared in playAudibleWarning and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean audibleWarningStopped;
    /**
     * Stopping before finish silences the looping sound at once, because release only happens
     * later in onDestroy.
     */
    private BroadcastReceiver killWarningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaPlayer.stop();
            audibleWarningStopped = true;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the stopped flag so that a recreated dialog stays quiet once the warning has
        // been killed.
        if (savedInstanceState != null) {
            audibleWarningStopped = savedInstanceState.getBoolean("KEY_AUDIBLE_WARNING_STOPPED");
        }

        setTitle(getString(AppResources.StringResources.warning));
        setMessage(getString(AppResources.StringResources.warning_not_logged_in));
        setPositiveButton(getString(android.R.string.ok), 4);
        // Outside taps cannot dismiss the dialog; only the button or the broadcast closes it.
        setFinishOnTouchOutside(false);

        // The notification is posted on every creation, including recreations after a
        // configuration change.
        showNotLoggedInNotification();

        if(!audibleWarningStopped) {
            playAudibleWarning();
        }

        // Registered for the whole life of the activity and unregistered in onDestroy, so each
        // registration has exactly one matching removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(killWarningReceiver, new IntentFilter("KILL_AUDIBLE_WARNING"));
    }

    @Override
    protected void onDialogButtonClick(View view, DialogButton b) {

        switch(b) {
            case POSITIVE:
                Intent intent = new Intent(this, StartMainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings an existing StartMainActivity to the
                // front and drops the activities above it, instead of stacking a new copy.
                // EXCLUDE_FROM_RECENTS keeps that activity out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                finish();
                break;

            default:
                super.onDialogButtonClick(view, b);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_AUDIBLE_WARNING_STOPPED", audibleWarningStopped);
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killWarningReceiver);
        super.onDestroy();
    }

    private void playAudibleWarning() {
        // Builds an android.resource URI that points at the raw warning sound packaged in this
        // app.
        final Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + AppResources.raw.hos_warning_sound);

        try {
            mediaPlayer.setDataSource(this, defaultSoundUri);
            // The stream type must be set before prepare for it to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // Looping keeps the sound going until stop is called from the kill broadcast.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();

            // When the device is silenced, the player is prepared but never started, so no sound
            // plays.
            if(!getApplicationComponent().getDeviceUtils().isSilenced()) {
                mediaPlayer.start();
            }

        } catch (IOException e) {
            Log.e(TAG, "Error playing audible warning", e);
        }
    }

    private void showNotLoggedInNotification() {
        Intent intent = new Intent(this, StartMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The request code changes with the millisecond of the day. FLAG_CANCEL_CURRENT cancels
        // any matching earlier PendingIntent before the new one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DateTime.now().getMillisOfDay(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final String warningText = getString(AppResources.StringResources.warning_not_logged_in);
        Notification note = new NotificationCompat.Builder(this, "vt_service_channel")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(AppResources.StringResources.app_name))
                .setSmallIcon(AppResources.DrawableIds.ic_account_alert_white_24dp)
                .setContentText(warningText)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(warningText))
                .setAutoCancel(true)
                .setGroup("NotLoggedInNotification")
                .build();
        // A fixed notification id means a repeated warning replaces the earlier notification
        // instead of adding another.
        NotificationManagerCompat.from(this).notify(15415, note);
    }
}
