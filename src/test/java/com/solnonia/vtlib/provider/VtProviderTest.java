/*
 * Sends one duty record through the DriverHistoryDao taken from the application's component and
 * back again. The record is inserted and read back by user id, with its time, type, note and
 * co-driver list compared. The test then shows that another user gets nothing and that the
 * provider's DriverHistory2 URI returns the same row. Last, the record is deleted by its local id
 * and the user's list comes back empty.
 */
package com.solnonia.vtlib.provider;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** A driver's duty records go into VtProvider and come back through the contract's URIs. */
@RunWith(RobolectricTestRunner.class)
public class VtProviderTest {
    @Test
    public void driverRecordsAreStoredAndReturnedThroughTheProviderUris() {
        DriverHistoryDao dao = VtApplication.getInstance().getAppComponent().getDriverHistoryDao();
        DateTime eventTime = new DateTime(2024, 3, 4, 8, 30);
        IDriverHistory record = new DriverHistory.Builder().setEventTime(eventTime).setEventType(EventType.Driving)
                .setRecordOrigin(RecordOrigin.Driver).setRecordStatus(RecordStatus.Active).setRegulationMode(RegulationMode.ELD).build();
        // 7 is the user value that both findAllByUser and the provider's user_id selection filter
        // on; 8 is used below as a user with no records.
        record.setUserServerId(7);
        record.setNote("pre-trip");
        // A list of two names checks that co-driver usernames survive storage with their order
        // kept.
        record.setCoDriverUsernames(Arrays.asList("a@x", "b@x"));
        dao.insert2(record);

        List<IDriverHistory> stored = dao.findAllByUser(7);
        assertEquals(1, stored.size());
        assertEquals(eventTime, stored.get(0).getEventTime());
        assertEquals(EventType.Driving, stored.get(0).getEventType());
        assertEquals("pre-trip", stored.get(0).getNote());
        assertEquals(Arrays.asList("a@x", "b@x"), stored.get(0).getCoDriverUsernames());
        assertEquals(0, dao.findAllByUser(8).size());

        // try-with-resources closes the cursor; the selection argument is the string "7", the same
        // user that was set on the record.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(VtContract.DriverHistory2.CONTENT_URI, null, "user_id=?", new String[]{"7"}, null)) {
            assertEquals(1, c.getCount());
        }
        // Deletion goes by the local id that the store assigned, read from the returned record,
        // not by the server id.
        dao.deleteById(stored.get(0).getLocalId());
        assertEquals(0, dao.findAllByUser(7).size());
    }
}
