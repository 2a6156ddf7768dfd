/*
 * Records a driver history event described by the request's string extras: type, time, note,
 * location and reason code. The type text is turned into an EventType, and the time is parsed or
 * defaults to now. The event is built with the current session and the latest vehicle bus data
 * held as a sticky EventBus event, then logged. Success replies OK, and any exception along the
 * way becomes error 40.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos_integration.events.HosIntegrationEvent;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.EnumParser;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class DriverHistoryChangeReceiver extends AbstractReceiver {
    private static final String TAG = "DriverHistoryChangeReceiver";

    public DriverHistoryChangeReceiver(Context context, Intent intent) {
        super(context, intent);
    }

    public void handleRequest() {
        String eventType = getIntent().getStringExtra("HOS_EVENT_TYPE");
        String eventTime = getIntent().getStringExtra("HOS_EVENT_TIME");
        String eventNote = getIntent().getStringExtra("HOS_EVENT_NOTE");
        String eventLocation = getIntent().getStringExtra("HOS_EVENT_LOCATION");
        String eventReasonCode = getIntent().getStringExtra("HOS_EVENT_REASON_CODE");

        try {
            // An unrecognized or absent type name falls back to the null default instead of
            // throwing, so the event is still logged with no type.
            EventType hosEventType = EnumParser.enumValueOrDefault(EventType.class, eventType, null);
            DateTime hosEventTime;
            if (eventTime == null) {
                hosEventTime = DateTime.now();
            } else {
                // Joda parses the text as ISO-8601; malformed text throws and ends in error 40.
                hosEventTime = new DateTime(eventTime);
            }

            // If no VbusDataHolder has been posted as a sticky event, getStickyEvent returns null,
            // and the resulting exception is reported as error 40.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            HosIntegrationEvent event = new HosIntegrationEvent(eventReasonCode, eventNote, hosEventTime, hosEventType,
                    eventLocation, getUserSession(), vbusData);
            event.logDriverEvent();
            replyOk();
            return;
        } catch (Exception e) {
            replyError(40, "Driver History Change Failure");
        }
    }
}
