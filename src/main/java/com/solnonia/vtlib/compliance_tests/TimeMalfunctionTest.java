/*
 * Timing malfunction check for MalTime. It is violated when the span between the two given
 * instants is longer than the minimum, whichever order they are passed in, and it applies only
 * when the base conditions hold and the driver has no open MalTime record.
 */
package com.solnonia.vtlib.compliance_tests;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimeMalfunctionTest extends ComplianceCheck {
    private final DateTime windowStart;
    private final DateTime windowEnd;
    private final Duration minimumDuration;

    public TimeMalfunctionTest(
            final IUserSession userSession, final EldMalfunctionDao provider, final AppPreferences preferences,
            final DateTime windowStart, final DateTime windowEnd, final Duration minimumDuration) {
        super(userSession, EventType.MalTime, provider, preferences);
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.minimumDuration = minimumDuration;
    }

    @Override
    protected boolean isApplicable() {
        // getDriverId must not return null here, since longValue is called on its result.
        return super.isApplicable() && !getProvider().hasOpenEvent(getDriverId().longValue(), EventType.MalTime);
    }

    @Override
    protected boolean isViolated(VbusData vbusData) {
        // Ordering the instants makes the span non-negative: a start of 10:05 and an end of 10:00
        // still give five minutes. Strictly longer, so a span equal to the minimum is not a
        // violation.
        final Duration d = new Duration(TimeUtils.earlierOf(windowEnd, windowStart), TimeUtils.laterOf(windowEnd, windowStart));
        return d.isLongerThan(minimumDuration);
    }
}
