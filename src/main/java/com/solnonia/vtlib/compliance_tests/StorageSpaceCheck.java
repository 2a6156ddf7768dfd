/*
 * Checks once an hour whether free space on the data partition has fallen below 500 MB and, if so,
 * logs a MalRecord event through runCheck. start schedules the first run one hour later, not at
 * once, and each run reschedules itself in a finally block until stop removes it. No check runs
 * while a MalRecord event is already open.
 */
package com.solnonia.vtlib.compliance_tests;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.EldMalfunctionDao;

import org.joda.time.Duration;

public class StorageSpaceCheck extends ComplianceCheck implements Monitor {
    // 500 MB
    private static final long storageCheckThreshold = 524288000L;
    private static final org.joda.time.Duration interval = Duration.standardHours(1);

    private final Handler handler;
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            try {
                runCheck();
            } finally {
                // Removing pending callbacks before posting keeps a single check queued, even when
                // runCheck throws.
                handler.removeCallbacks(checkTask);
                handler.postDelayed(checkTask, interval.getMillis());
            }
        }
    };

    public StorageSpaceCheck(IUserSession session, Handler handler, EldMalfunctionDao provider, AppPreferences preferences) {
        super(session, EventType.MalRecord, provider, preferences);
        this.handler = handler;
    }

    @Override
    public void start() {
        handler.postDelayed(checkTask, interval.getMillis());
    }

    @Override
    public void stop() {
        handler.removeCallbacks(checkTask);
    }

    @Override
    protected boolean isApplicable() {
        // With a MalRecord already open the check is skipped, so repeated low-space runs do not
        // log another one.
        return super.isApplicable() && !getProvider().hasOpenEvent(getDriverId(), EventType.MalRecord);
    }

    @Override
    protected boolean isViolated(VbusData data) {
        // verify free space on device
        String path = Environment.getDataDirectory().getAbsolutePath();
        StatFs stat = new StatFs(path);
        // StatFs.getFreeBytes counts all free bytes on the partition, including blocks reserved
        // from ordinary apps.
        long freeSpace = stat.getFreeBytes();

        // Example: 400 MB free is below 524288000 bytes, so the check is violated.
        return freeSpace < storageCheckThreshold;
    }
}
