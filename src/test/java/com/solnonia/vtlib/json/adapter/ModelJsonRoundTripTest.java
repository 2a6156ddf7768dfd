/*
 * Round-trips model objects through the Gson taken from the application component, so its
 * registered adapters are exercised rather than plain Gson. Each test builds or fills a model
 * object, writes it to JSON, reads it back as the same class and compares fields. One test also
 * inspects the JSON tree, and one edits the tree before reading it. The Asset test first stores a
 * DvirForm through DvirFormProvider so the asset can refer to that form's local id.
 */
package com.solnonia.vtlib.json.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DriverDaily;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.base.DvirFormProvider;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

/** The model through the app's own Gson (NetworkModule's adapters), as sync sends and reads it. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonRoundTripTest {
    private final Gson gson = VtApplication.getInstance().getAppComponent().getGson();

    @Test
    public void historyRecordSurvivesTheRoundTrip() {
        DateTime eventTime = new DateTime(2024, 3, 4, 8, 30);
        DriverHistory history = (DriverHistory) new DriverHistory.Builder().setEventTime(eventTime).setEventType(EventType.OnDuty).build();
        history.setCoDriverUserIds(Arrays.asList(12L, 7L));
        history.setCoDriverUsernames(Arrays.asList("a@x", "b@x"));
        history.setNote("fuel");

        JsonObject json = gson.toJsonTree(history).getAsJsonObject();
        // The id list [12, 7] is written as one comma-joined string, in list order.
        assertEquals("12,7", json.get("coDriverUserIds").getAsString());
        DriverHistory back = gson.fromJson(json, DriverHistory.class);

        // Compares instants in millis, since Joda DateTime equality also compares chronology and
        // zone.
        assertEquals(eventTime.getMillis(), back.getEventTime().getMillis());
        assertEquals(EventType.OnDuty, back.getEventType());
        assertEquals(Arrays.asList(12L, 7L), back.getCoDriverUserIds());
        assertEquals(Arrays.asList("a@x", "b@x"), back.getCoDriverUsernames());
        assertEquals("fuel", back.getNote());
    }

    @Test
    public void coDriverIdsSkipBlanksAndBadNumbers() {
        JsonObject json = gson.toJsonTree(new DriverHistory.Builder().setEventTime(DateTime.now()).setEventType(EventType.OnDuty).build()).getAsJsonObject();
        // Overwrites the field with "12,,abc,7"; reading drops the empty entry and the non-numeric
        // "abc", keeping 12 and 7 in order.
        json.addProperty("coDriverUserIds", "12,,abc,7");
        assertEquals(Arrays.asList(12L, 7L), gson.fromJson(json, DriverHistory.class).getCoDriverUserIds());
    }

    @Test
    public void dailySurvivesTheRoundTrip() {
        DriverDaily daily = new DriverDaily();
        daily.setLogDate(new LocalDate(2024, 3, 4));
        daily.setExceptions(EnumSet.of(HosException.AdverseDrivingConditions, HosException.ShortHaulNoBreak));
        daily.setFields(Collections.singletonMap("bol", "B-17"));
        daily.setListOfVehiclesUsed(Arrays.asList("T1", "T2"));

        // Serialized to a string and parsed again, unlike the history test, which works on the
        // JSON tree.
        DriverDaily back = gson.fromJson(gson.toJson(daily), DriverDaily.class);

        assertEquals(new LocalDate(2024, 3, 4), back.getLogDate());
        assertEquals(daily.getExceptions(), back.getExceptions());
        assertEquals("B-17", back.getFieldMap().get("bol"));
        assertEquals(Arrays.asList("T1", "T2"), back.getListOfVehiclesUsed());
        // This field was never set, so it must come back null.
        assertNull(back.getCanOffDutyDeferral());
    }

    @Test
    public void dailyWithAnUnfilledFieldSurvivesTheRoundTrip() {
        DriverDaily daily = new DriverDaily();
        daily.setLogDate(new LocalDate(2024, 3, 4));
        // A field key with a null value must come back as a present key mapped to null, not be
        // dropped.
        daily.setFields(Collections.singletonMap("bol", null));

        DriverDaily back = gson.fromJson(gson.toJson(daily), DriverDaily.class);

        assertTrue(back.getFieldMap().containsKey("bol"));
        assertNull(back.getFieldMap().get("bol"));
    }

    @Test
    public void assetFormIdsComeBackAsLocalIds() {
        DvirForm form = new DvirForm().setName("Pre-trip");
        form.setServerId(900);
        // Stored first; the asset then lists this form's local id.
        new DvirFormProvider(RuntimeEnvironment.getApplication()).insert2(form);
        Asset asset = new Asset().setName("T1").addFormId(form.getLocalId());

        Asset back = gson.fromJson(gson.toJson(asset), Asset.class);

        // The single id read back must equal the form's local id that was added.
        assertEquals(Collections.singletonList(form.getLocalId()), back.getFormIds());
    }
}
