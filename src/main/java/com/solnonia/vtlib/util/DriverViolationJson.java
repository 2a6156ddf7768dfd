/*
 * Converts driver violations to and from a JSON object whose "DriverViolations" array holds one
 * object per violation. parseViolations hands a parsed JSONObject to buildViolations, which turns
 * each array element into a violation through parseViolation. toJson goes the other way through
 * violationToJson and writes the same six keys, so output from toJson can be read back by
 * parseViolations. Results are TreeSets, so the order of violations and the removal of duplicates
 * follow the elements' natural ordering.
 */
package com.solnonia.vtlib.util;

import android.text.TextUtils;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverViolationJson {
    public static SortedSet<IDriverViolation> parseViolations(String json) throws JSONException {
        // Null, empty or whitespace-only input gives an empty set instead of a parse error.
        if(json == null || TextUtils.isEmpty(json.trim())) {
            return new TreeSet<>();
        }
        JSONObject eldEventsJson = new JSONObject(json);
        return buildViolations(eldEventsJson);
    }

    private static SortedSet<IDriverViolation> buildViolations(JSONObject json) throws JSONException {
        SortedSet<IDriverViolation> vieolations = new TreeSet<>();
        // getJSONArray throws JSONException if the key is absent or is not an array, so a
        // non-blank document without it fails.
        JSONArray violationArray = json.getJSONArray("DriverViolations");
        int count = violationArray.length();

        for (int i = 0; i < count; i++) {
            JSONObject violationJson = violationArray.getJSONObject(i);
            IDriverViolation violation = parseViolation(violationJson);
            // TreeSet.add ignores an element that compares equal to one already present, so the
            // set can end up smaller than count.
            vieolations.add(violation);
        }

        return vieolations;
    }

    private static IDriverViolation parseViolation(JSONObject json) {
        // BREAK_DRIVE_HOURS is passed as the default rule type.
        DrivingRuleType ruleType = EnumParser.enumValueOrDefault(DrivingRuleType.class, json.optString("drivingRuleType"), DrivingRuleType.BREAK_DRIVE_HOURS);
        String ruleName = json.optString("iconLabel");
        String description = json.optString("message");
        // A String passed to Joda's DateTime constructor is parsed as ISO-8601, which matches the
        // toString form that violationToJson writes.
        DateTime occurredAt = new DateTime(json.optString("timestamp"));
        // The JSON keys do not match the model names: title holds the severity, toolTipText the
        // reason, iconLabel the rule name and message the description.
        String severity = json.optString("title");
        String reason = json.optString("toolTipText");
        return new DriverViolation(ruleName, ruleType, description, occurredAt, severity, reason);
    }

    public static String toJson(Set<IDriverViolation> violations) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        Iterator iterator = violations.iterator();

        while(iterator.hasNext()) {
            // The raw Iterator returns Object, so each element has to be cast back.
            IDriverViolation violation = (IDriverViolation)iterator.next();
            array.put(violationToJson(violation));
        }

        // The array is stored under the same key that buildViolations reads.
        json.put("DriverViolations", array);
        return json.toString();
    }

    private static JSONObject violationToJson(IDriverViolation event) throws JSONException {
        JSONObject json = new JSONObject();
        // The key-to-field mapping here must stay the mirror of parseViolation, or a written set
        // will not read back the same.
        json.put("drivingRuleType", event.getRuleType().name()).put("iconLabel", event.getRuleName()).put("message", event.getDescription()).put("timestamp", event.getOccurredAt().toString()).put("title", event.getSeverity()).put("toolTipText", event.getReason());
        return json;
    }
}
