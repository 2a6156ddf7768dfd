package com.solnonia.hvat.commandalkon.state;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a state-change request (CmdStateTestActivity) and hands it, with its extras, to
 * CommandAlkonStateService under a wake lock that the service releases.
 */
public class CommandAlkonBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CommandAlkonStateService.class).putExtras(intent);
        startWakefulService(context, service);
    }
}
