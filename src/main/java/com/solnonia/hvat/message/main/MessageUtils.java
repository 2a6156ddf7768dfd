/*
 * Builds and sends the alert SMS and keeps the user's name and message in a private
 * SharedPreferences file; contacts come from AppDataStore. sendMessageWithLocation gathers the
 * time, the device number, name, message, formatted address, coordinates and a map link. It checks
 * the configuration and passes the body to sendToContacts, which calls sendSms for each contact.
 * getValidationErrors lets the main activity decide whether setup is needed. The fragment also
 * uses formatAddress and formatLocation for its on-screen text.
 */
package com.solnonia.hvat.message.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.solnonia.common.util.DateTimeUtil;
import com.solnonia.hvat.database.AppDataStore;
import com.solnonia.hvat.model.Contact;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * This class manages the SMS sending and dealing with all the data from SharedPreferences.
 */
public class MessageUtils {

    /**
     * A null or empty number is skipped silently, so a contact without a phone gets no text.
     */
    private static void sendSms(String phoneNumber, String body) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        SmsManager sms = SmsManager.getDefault();
        // divideMessage splits a long body into SMS-sized parts, and the multipart call sends them
        // as one joined message. Null sent and delivery intents mean no result is reported back.
        ArrayList<String> msgs = sms.divideMessage(body);
        sms.sendMultipartTextMessage(phoneNumber, null, msgs, null, null);

    }

    private static String getPhoneNumber(Context ctx) {
        TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null; sendMessageWithLocation replaces null with an empty
        // string.
        return tMgr.getLine1Number();
    }

    /**
     * For a line "1 Main St", locality "Springfield", admin area "IL", country "USA" and postcode
     * "62701" the result is "1 Main St, Springfield, " then a newline and "IL, USA, 62701". If the
     * admin area is missing, the second line starts with ", ".
     */
    public static String formatAddress(Address a) {

        if (a != null) {

            StringBuilder buffer = new StringBuilder();
            buffer.append(a.getAddressLine(0) == null ? "" : a.getAddressLine(0));
            buffer.append(a.getLocality() == null ? "" : ", " + a.getLocality() + ", ");
            buffer.append("\n");
            buffer.append(a.getAdminArea() == null ? "" : a.getAdminArea());
            buffer.append(a.getCountryName() == null ? "" : ", " + a.getCountryName());
            buffer.append(a.getPostalCode() == null ? "" : ", " + a.getPostalCode());

            return buffer.toString();
        }

        // A null address gives the localized "unknown address" text.
        return VtApplication.getInstance().getString(AppResources.StringResources.unknown_address);
    }

    public static String formatLocation(Location l) {

        if (l != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(" (");
            // Locale.US keeps a dot as the decimal separator on every device. %6.3f pads to six
            // characters, so 45.12345 and -7.5 give " (45.123,-7.500 )" and 3.14159 gives "
            // 3.142".
            buffer.append(String.format(Locale.US, "%6.3f", l.getLatitude()));
            buffer.append(",");
            buffer.append(String.format(Locale.US, "%6.3f", l.getLongitude()));
            buffer.append(" )");

            return buffer.toString();
        }

        return VtApplication.getInstance().getString(AppResources.StringResources.unknown_latitude_longitude);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // SharedPreferences data
    // ///////////////////////////////////////////////////////////////////////////

    private static final String KEY = "com.solnonia.messageapp";

    /**
     * Mode 0 is private to the app. An unset message falls back to a string resource.
     */
    public static String getMyMessage(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, 0);
        return prefs.getString("myMessage", ctx.getResources().getString(AppResources.StringResources.empty_string));
    }

    public static void setMyMessage(Context ctx, String myMsg) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("myMessage", myMsg);
        // commit writes the change synchronously before it returns.
        edit.commit();
    }

    public static String getMyName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, 0);
        // An unset name reads as an empty string, which getValidationErrors reports as missing.
        return prefs.getString("myName", "");
    }

    public static void setMyName(Context ctx, String name) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("myName", name);
        edit.commit();
    }

    /**
     * Each contact gets its own send. The body is the same for all contacts.
     */
    public static void sendToContacts(Context ctx, String message) {
        String names = "";
        for (Contact contact: AppDataStore.getInstance(ctx).messageContacts.findAll()) {
            sendSms(contact.getPhone(), message);
            names = contact.getPhone() + ", " + names;
        }
    }

    public static void sendMessageWithLocation(Context ctx, Location l, Address a) {

        List<Contact> contacts = AppDataStore.getInstance(ctx).messageContacts.findAll();

        // Uses 12- or 24-hour time to match the device setting.
        String time = DateTimeUtil.formatTime(
                DateTime.now(),
                DateFormat.is24HourFormat(ctx));

        String phoneNumber = getPhoneNumber(ctx);
        if (phoneNumber == null)
            phoneNumber = "";

        String myMessage = MessageUtils.getMyMessage(ctx);
        String myName = MessageUtils.getMyName(ctx);
        String address = MessageUtils.formatAddress(a);
        String loc = MessageUtils.formatLocation(l);

        String lonLatLink;
        // The map link uses the full-precision latitude and longitude, not the three-decimal text
        // from formatLocation.
        if (l != null) {
            String uri = "http://maps.google.com/maps?q=" + l.getLatitude() + ","
                    + l.getLongitude();
            String geoUri = Uri.parse(uri).toString();
            lonLatLink = String.format(ctx.getString(AppResources.StringResources.click_link_to_view_map_format), geoUri);
        } else
            lonLatLink = ctx.getString(AppResources.StringResources.map_location_not_available);

        // Checked after the pieces are gathered. If the name or message is an empty string, or
        // there are no contacts, a toast asks for configuration and nothing is sent.
        if ("".equals(myMessage) || "".equals(myName) || contacts.size() <= 0) {
            Toast.makeText(ctx,
                    ctx.getString(AppResources.StringResources.error_configure_first),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // @formatter:off

        StringBuilder buffer = new StringBuilder();
        // Body order: name with the pressed-at time, then phone, message, address, location and
        // link, separated by blank lines.
        buffer.append(myName);
        buffer.append(String.format(ctx.getString(AppResources.StringResources.send_message_pushed_at_format), time));
        buffer.append("\n\n");
        buffer.append(String.format(ctx.getString(AppResources.StringResources.send_message_phone_format), phoneNumber));
        buffer.append("\n\n");
        buffer.append(String.format(ctx.getString(AppResources.StringResources.send_message_content_format), myMessage));
        buffer.append("\n\n");
        buffer.append(address);
        buffer.append("\n\n");
        buffer.append(String.format(ctx.getString(AppResources.StringResources.send_message_location_format), loc));
        buffer.append("\n\n");
        buffer.append(lonLatLink);

        String sMSBody = buffer.toString();

        // @formatter:on

        Toast.makeText(ctx, String.format(ctx.getString(AppResources.StringResources.sending_sms_format), sMSBody),
                Toast.LENGTH_LONG).show();

        // The toast above shows the whole body before the texts go out.
        sendToContacts(ctx, sMSBody);
    }

    /**
     * Adds one localized error for each missing item. An empty collection means the app is
     * configured, which MessageActivity uses to skip setup. A null findLatest means no contact is
     * stored.
     */
    public static Collection<String> getValidationErrors(Context ctx) {

        Collection<String> validationErrors = new ArrayList<String>();

        if (TextUtils.isEmpty(getMyName(ctx))) {
            validationErrors.add(ctx.getString(AppResources.StringResources.error_required_name));
        }

        if (TextUtils.isEmpty(MessageUtils.getMyMessage(ctx))) {
            validationErrors.add(ctx.getString(AppResources.StringResources.error_required_message));
        }

        if (AppDataStore.getInstance(ctx).messageContacts.findLatest() == null)
            validationErrors.add(ctx.getString(AppResources.StringResources.error_enter_contact));

        return validationErrors;
    }

}
