package com.solnonia.vtlib.json.adapters;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.solnonia.model.ICalc;
import com.solnonia.model.IDriverCalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.Calc;
import com.solnonia.vtlib.model.impl.DriverCalc;
import com.solnonia.vtlib.model.impl.DriverViolation;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.util.EnumParser;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * This class, tells Gson how to serialize and deserialize IDriverCalc objects from the JSON body
 * to an IDriverCalc
 * <p/>
 * Ex:  
 * <p/>
 * Body of the message received
 * {
 * ...,"
 * userId": 1,
 * "driverHistoryId": 2,
 * ...
 * <p/>
 * }
 * <p/>
 * The userId and driverHistoryId will be added to an IDriverCalc object using the deserialize method.
 */


public class DriverCalcAdapter implements JsonDeserializer<IDriverCalc>, JsonSerializer<IDriverCalc> {

  private final static String TAG = "c";
  private final DriverHistoryDao historyProvider;

  private final Gson gson;

  public DriverCalcAdapter(final DriverHistoryDao historyProvider) {
    this.historyProvider = historyProvider;

    // This private Gson drops a field only when it carries @Expose with that direction switched
    // off; fields without @Expose are always included. Only DateTime has a custom adapter here.
    gson = new GsonBuilder()
      .registerTypeAdapter(DateTime.class, new DateTimeAdapter())
      .addSerializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
          Expose expose = f.getAnnotation(Expose.class);
          return expose != null && !expose.serialize();
        }

        public boolean shouldSkipClass(Class<?> clazz) {
          return false;
        }
      })
      .addDeserializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
          Expose expose = f.getAnnotation(Expose.class);
          return expose != null && !expose.deserialize();
        }

        public boolean shouldSkipClass(Class<?> clazz) {
          return false;
        }
      })
      .create();
  }

  @Override
  public IDriverCalc deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    return deserializeDriverCalc(json, typeOfT, context);
  }

  @Override
  public JsonElement serialize(IDriverCalc src, Type typeOfSrc, JsonSerializationContext context) {
    return serializeDriverCalc(src, typeOfSrc, context);
  }

  @SuppressWarnings("unchecked")
  public IDriverCalc deserializeDriverCalc(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    // These defaults stay when "id" or "lastChangedDate" is absent.
    long serverId = -1;
    DateTime updated = new DateTime(0);

    Calc.Builder calcBuilder = new Calc.Builder();

    for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
      switch (field.getKey()) {
        case "id":
          // The JSON "id" is stored as serverId; on the way out, a history's serverId is what
          // gets written as driverHistoryId.
          serverId = field.getValue().getAsLong();
          break;
        case "lastChangedDate":
          updated = new DateTime(field.getValue().getAsString());
          break;
        case "cycleResetTimestamp":
          calcBuilder.setCycleResetTimestamp(new DateTime(field.getValue().getAsString()));
          break;
        case "shiftResetTimestamp":
          calcBuilder.setShiftResetTimestamp(new DateTime(field.getValue().getAsString()));
          break;
        case "breakResetTimestamp":
          calcBuilder.setBreakResetTimestamp(new DateTime(field.getValue().getAsString()));
          break;
        case "violations":
          JsonObject obj = field.getValue().getAsJsonObject();

          // Without a "DriverViolations" key, violations are left unset on the builder.
          if (obj.has("DriverViolations")) {
            // The set is ordered by DriverViolation's ordering, and entries that compare equal are
            // kept only once.
            SortedSet<IDriverViolation> violationSet = new TreeSet<>();
            JsonArray arr = obj.get("DriverViolations").getAsJsonArray();

            for (JsonElement e : arr) {
              JsonObject jVio = e.getAsJsonObject();
              // Every listed key must be present, and an unrecognised drivingRuleType becomes
              // BREAK_DRIVE_HOURS.
              violationSet.add(
                new DriverViolation(
                  jVio.get("iconLabel").getAsString(),
                  EnumParser.enumValueOrDefault(DrivingRuleType.class, jVio.get("drivingRuleType").getAsString(), DrivingRuleType.BREAK_DRIVE_HOURS),
                  jVio.get("message").getAsString(),
                  new DateTime(jVio.get("timestamp").getAsString()),
                  jVio.get("title").getAsString(),
                  jVio.get("toolTipText").getAsString()
                )
              );
            }

            calcBuilder.setViolations(violationSet);
          }

          break;
        case "accountId":
          // accountId is ignored.
          break;
        case "driverHistoryId":
          calcBuilder.setDriverHistoryId(field.getValue().getAsLong());
          break;
        case "userId":
          calcBuilder.setUserId(field.getValue().getAsLong());
          break;
        default:
          // Unknown keys are logged and skipped, so new server fields do not fail the parse.
          Log.w(TAG, "Unknown field to deserialize: " + field.getKey());
      }
    }

    DriverCalc driverCalc = new DriverCalc(calcBuilder.build());

    // "lastChangedDate" becomes lastChangedDate.
    driverCalc.setLastChangedDate(updated);
    driverCalc.setServerId(serverId);

    return driverCalc;
  }

  public JsonElement serializeDriverCalc(IDriverCalc src, Type typeOfSrc, JsonSerializationContext context) {
      // Get the ICalc of the IDriverCalc that is being serialized.
      ICalc parentCalc = src.getParentCalc();

      // Serialize the driver calc itself, then copy the properties of the parent calc onto it.
      JsonObject serializedDh = gson.toJsonTree(src).getAsJsonObject();

      // The parent calc's fields are copied flat onto this object below instead of being nested
      // under "calc".
      serializedDh.remove("calc"); // We don't want this on the json either.
      JsonObject serializedParentCalc = gson.toJsonTree(parentCalc).getAsJsonObject();

      if (serializedParentCalc.has("driverHistoryId")) {
        long vtldriverHistoryId = serializedParentCalc.get("driverHistoryId").getAsLong();

        serializedParentCalc.remove("driverHistoryId");

        // The local history ID from the parent calc is swapped for that history's serverId.
        IDriverHistory obj = (IDriverHistory)historyProvider.findById(vtldriverHistoryId);

        // Only reference the driver history when its value is above zero.
        if (obj != null && obj.getServerId() > 0) {
          serializedParentCalc.addProperty("driverHistoryId", obj.getServerId());
        }
      }

      // JsonObject.add replaces existing keys, so parent calc fields win over same-named fields of
      // the driver calc.
      for (Map.Entry<String, JsonElement> parentCalcField : serializedParentCalc.entrySet()) {
        if (parentCalcField.getKey().equals("violations")) {
          // The violations array is wrapped in an object under "DriverViolations".
          JsonArray violations = parentCalcField.getValue().getAsJsonArray();

          JsonObject violationsObject = new JsonObject();

          violationsObject.add("DriverViolations", violations);

          serializedDh.add(parentCalcField.getKey(), violationsObject);
        } else {
          serializedDh.add(parentCalcField.getKey(), parentCalcField.getValue());
        }
      }

      return serializedDh;
    }
}
