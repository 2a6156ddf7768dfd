package com.solnonia.vtlib.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solnonia.vtlib.app.VtApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends usage events to Mixpanel. The project token is the string resource "mixpanel_token"; the
 * manifest's MPConfig meta-data says where the library sends them.
 */
public class MixpanelTracker {

    private static MixpanelAPI mixpanel;

    static synchronized MixpanelAPI get() {
        if (mixpanel == null) {
            Context context = VtApplication.getInstance();
            mixpanel = MixpanelAPI.getInstance(context, string(context, "mixpanel_token"), false);
        }
        return mixpanel;
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    /** One event with one property. */
    public static void trackEvent(String event, String property, Object value) {
        JSONObject props = new JSONObject();
        try {
            props.put(property, value);
        } catch (JSONException e) {
            // the property name is never null here
        }
        get().track(event, props);
    }

    /** Super properties, sent with every later event. */
    public static class EventBuilder {
        private final Map<String, Object> properties = new HashMap<>();

        public EventBuilder addProperty(String name, Object value) {
            properties.put(name, value);
            return this;
        }

        public void registerSuperProperties() {
            get().registerSuperPropertiesMap(properties);
        }

        public void unregisterSuperProperties() {
            for (String name : properties.keySet()) get().unregisterSuperProperty(name);
        }
    }
}
