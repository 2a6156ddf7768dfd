/*
 * Signs a driver in, delivers one IM message through NIMSDK before the dashboard opens, and then
 * reads the unread-count badge on the drawer row whose text starts with "Chat".
 */
package com.solnonia.vtlib.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMSDK;
import com.solnonia.drivertraq.LoggedInDriver;
import com.solnonia.vtlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Chat row, which opens the chat, shows how many IM messages are unread. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Test
    public void anUnreadMessageShowsItsCountOnTheDrawersChatRow() throws Exception {
        try (LoggedInDriver driver = new LoggedInDriver()) {
            // a message from dispatch arrives over the IM service
            NIMSDK.getMsgService().receive("Load ready at dock 4");
            Activity dashboard = driver.openDashboardWithVehicle().get();
            ListView drawer = dashboard.findViewById(R.id.navigation_items);
            String badge = null;
            // Each row is built from the adapter with a null convertView, so it is freshly
            // inflated. badge stays null if there is no Chat row and becomes "" if the badge is
            // hidden, so the assertion fails differently in each case.
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                TextView count = row.findViewById(R.id.new_msg);
                if (LoggedInDriver.texts(row).startsWith("Chat\n")) badge = count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
            assertEquals("1", badge);
        }
    }
}
