/*
 * Declares two listener contracts: one receives a user session together with a date, the other
 * receives the start, an error message, the loaded DVIR reports and the end of a report load.
 */
package com.solnonia.drivertraq.dvir;

import com.solnonia.vtlib.model.IUserSession;

import java.util.List;

import org.joda.time.DateTime;

public class DvirContracts {
    public interface SessionDateListener {
        void onSessionDate(final IUserSession instance, final DateTime date);
    }

    public interface DvirListCallbacks{
        void onLoadStart();
        void onError(final String error);
        void onReportsLoaded (final List<DvirReport> reports);
        void onLoadEnd();
    }
}
