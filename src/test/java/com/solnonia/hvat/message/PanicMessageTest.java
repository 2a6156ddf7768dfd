/*
 * Drives the panic-message feature end to end. A widget broadcast is first refused because nothing
 * is set up. The add-contact dialog is then checked with an empty number and a valid one, and name
 * and message are stored through MessageUtils. After that a GPS fix is simulated and a second tap
 * makes the widget build the SMS text, which the test reads back from the shown toasts. Both
 * helpers idle the main looper, so work posted by a tap or a dialog has run before anything is
 * asserted.
 */
package com.solnonia.hvat.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.database.AppDataStore;
import com.solnonia.hvat.message.configure.AddContactDialog;
import com.solnonia.hvat.message.main.MessageUtils;
import com.solnonia.hvat.message.widget.MessageWidget;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** The panic message set up in the configure screen's contact dialog and sent from the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class PanicMessageTest {

    @Test
    public void widgetBuildsPanicSmsWithTimeAndMapLinkForContacts() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the first broadcast, so any check for them sees them
        // as held on every tap.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // A bare Activity serves only as the host for the fragments that showAddContact adds.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // Not configured yet: the widget refuses with the code's own message.
        tapWidget(app);
        // The latest toast is checked, so the refusal must be the last thing the first tap showed.
        assertEquals(app.getString(R.string.error_configure_first), ShadowToast.getTextOfLatestToast());

        // The contact dialog: an empty number shows the required-field message and saves nothing.
        AlertDialog dialog = showAddContact(host);
        // The number field is still untouched here, so this click exercises the required-field
        // path.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.error_required_sms_number), error.getText().toString());
        // The contact store is still empty, showing that the failed validation wrote nothing.
        assertEquals(0, AppDataStore.getInstance(app).messageContacts.findAll().size());
        ((EditText) dialog.findViewById(R.id.enter_sms_number)).setText("5551234567");
        // This second click has no assertion of its own; the empty validation list below confirms
        // the contact, name and message together.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MessageUtils.setMyName(app, "Sam");
        MessageUtils.setMyMessage(app, "Help at the yard");
        assertTrue(MessageUtils.getValidationErrors(app).isEmpty());

        // The widget is placed (it asks for location updates), a fix arrives, then the button is tapped.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that location requests for it are accepted and the
        // simulated fix reaches listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MessageWidget.class, R.layout.message_widget);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.8781);
        fix.setLongitude(-87.6298);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered only after the widget exists, so whatever it registered while being
        // created receives it.
        shadowOf(lm).simulateLocation(fix);
        tapWidget(app);

        // The SMS text the code builds is shown before it goes out. (Robolectric's SDK 35 has no SMS service behind
        // SmsManager.divideMessage, so the send itself ends in the code's "sending failed" message here.)
        String sending = app.getString(R.string.sending_sms_format).replace("%1$s", "");
        String body = null;
        // All shown toasts are scanned because the latest one is the send failure; if several
        // match, the last one wins.
        for (android.widget.Toast t : shadowOf(app).getShownToasts()) {
            // The toast text is read by reflection from the shadow's "text" field.
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            if (text != null && text.startsWith(sending)) body = text;
        }
        // The latest toast is the assertion message, so a failure shows what appeared instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), body != null);
        assertTrue(body, body.contains("Sam"));
        assertTrue(body, body.contains("Help at the yard"));
        // The link carries the fix's latitude and longitude with the same digits they were set
        // with.
        assertTrue(body, body.contains("http://maps.google.com/maps?q=41.8781,-87.6298"));
        // (?s) lets the dot match newlines, so a time such as 9:05 matches anywhere in a
        // multi-line body.
        assertTrue(body, body.matches("(?s).*\\d{1,2}:\\d{2}.*"));
    }

    private static void tapWidget(Application app) {
        // An explicit broadcast with messageAction is sent to MessageWidget; the idle that follows
        // runs its receiver and any toasts it posts.
        app.sendBroadcast(new Intent(app, MessageWidget.class).setAction(MessageWidget.messageAction));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog showAddContact(Activity host) {
        // A plain Fragment acts as the dialog's target, with request code 3.
        Fragment target = new Fragment();
        // commitNow attaches the target at once, so it is in the manager before setTargetFragment
        // refers to it.
        host.getFragmentManager().beginTransaction().add(target, "configure").commitNow();
        AddContactDialog add = AddContactDialog.newInstance(null);
        add.setTargetFragment(target, 3);
        add.show(host.getFragmentManager(), null);
        // Running the pending transactions and idling lets the dialog be created, so getDialog
        // below returns it rather than null.
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) add.getDialog();
    }
}
