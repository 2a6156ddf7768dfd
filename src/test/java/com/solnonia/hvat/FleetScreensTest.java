package com.solnonia.hvat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnonia.drivertraq.DriverOnDuty;
import com.solnonia.hvat.workorder.CheckInActivity;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/** Jobs 55-60 and 62: the fleet screens for a logged-in driver against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FleetScreensTest {

    /** A 1x1 PNG, as the signature screen hands back its drawing. */
    private static final String SIGNATURE =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Test
    public void workOrderIsListedCheckedInSignedAndClosed() throws Exception {
        try (DriverOnDuty driver = new DriverOnDuty()) {
            JsonObject site = driver.server.putRecord("api/jobsites", json("{name:'North Yard',street:'1 Main St',city:'Springfield',state:'IL',postalCode:'62701'}"));
            driver.server.putRecord("api/workorders", json("{description:'Pour slab',userId:1,jobSiteId:" + site.get("id") + "}"));

            Activity list = Robolectric.buildActivity(WorkOrderListActivity.class).setup().get();
            runRequestedSync(driver);
            ListView rows = list.findViewById(android.R.id.list);
            DriverOnDuty.waitFor(() -> rows.getAdapter().getCount() > 0);
            android.view.View row = rows.getAdapter().getView(0, null, rows);
            String shown = DriverOnDuty.texts(row);
            assertTrue(shown, shown.contains("Pour slab") && shown.contains("North Yard"));

            row.findViewById(R.id.workorderActionCheckInBtn).performClick();
            Intent open = shadowOf(list).getNextStartedActivity();
            Activity checkIn = Robolectric.buildActivity(CheckInActivity.class, open).setup().get();
            checkIn.findViewById(R.id.checkInButton).performClick();
            checkIn.findViewById(R.id.changeSignatureBtn).performClick();
            shadowOf(checkIn).receiveResult(shadowOf(checkIn).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("EXTRA_SIGNATURE_RESULT_KEY", SIGNATURE));
            checkIn.findViewById(R.id.workOrderCloseBtn).performClick();
            idle();
            DialogFragment confirm = (DialogFragment) checkIn.getFragmentManager().findFragmentByTag("ConfirmActionClose");
            ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            runRequestedSync(driver);
            List<JsonObject> held = driver.server.getRecords("api/workorders");
            JsonObject order = held.get(held.size() - 1);
            assertTrue(order.toString(), order.get("signature").getAsString().endsWith(".png"));
            assertTrue(order.toString(), !order.get("completedTime").getAsString().startsWith("1970")
                    && !order.get("actualStartTime").getAsString().startsWith("1970"));
        }
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's sync framework: runs the sync the app last requested through its sync adapter. */
    static void runRequestedSync(DriverOnDuty driver) {
        Account account = driver.session.getAccount();
        Bundle extras = ShadowContentResolver.getStatus(account, VtContract.AUTHORITY).syncExtras;
        new SyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(account, extras, VtContract.AUTHORITY, null, new SyncResult());
        idle();
    }
}
