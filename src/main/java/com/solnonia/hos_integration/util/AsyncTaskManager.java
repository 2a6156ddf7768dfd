/*
 * Single process-wide registry of VtAsyncTask lists keyed by activity class name. register files a
 * task under its activity's class, detach notifies every task, attach hands a new activity to the
 * tasks of its class, and unregister removes a task from every list.
 */
package com.solnonia.hos_integration.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the running tasks of each activity class, detaching them when the activity pauses and
 * attaching them to the new instance when it comes back.
 */
public class AsyncTaskManager {

    private static final AsyncTaskManager INSTANCE = new AsyncTaskManager();

    /**
     * Keyed by class name rather than instance, so a recreated activity of the same class finds
     * the tasks its previous instance started.
     */
    private final Map<String, List<VtAsyncTask<?, ?, ?>>> tasks = new HashMap<>();

    public static AsyncTaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Activity activity, VtAsyncTask<?, ?, ?> task) {
        String key = activity.getClass().getName();
        if (!tasks.containsKey(key)) {
            tasks.put(key, new ArrayList<>());
        }
        tasks.get(key).add(task);
    }

    public synchronized void unregister(VtAsyncTask<?, ?, ?> task) {
        for (List<VtAsyncTask<?, ?, ?>> list : tasks.values()) {
            list.remove(task);
        }
    }

    public synchronized void attach(Activity activity) {
        List<VtAsyncTask<?, ?, ?>> list = tasks.get(activity.getClass().getName());
        if (list != null) {
            for (VtAsyncTask<?, ?, ?> task : list) {
                task.onActivityAttached(activity);
            }
        }
    }

    /**
     * Detaches the tasks of every activity class, not only those of the activity that is pausing.
     */
    public synchronized void detach() {
        for (List<VtAsyncTask<?, ?, ?>> list : tasks.values()) {
            for (VtAsyncTask<?, ?, ?> task : list) {
                task.onActivityDetached();
            }
        }
    }
}
