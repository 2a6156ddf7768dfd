/*
 * Reports how many driver history records are in a change-requested state for each user session
 * the session manager holds. For each session, the records for its user's server id are counted
 * and paired with the account name, and the list is sent as JSON to holders of PERMISSION. The
 * reply echoes REQUEST_CODE and uses RESULT_CODE -1, the value of Activity.RESULT_OK.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class PendingHistoryUpdatesReciever extends AbstractReceiver {

    private final SessionManager appState;
    private final DriverHistoryDao driverHistoryDbHelper;
    private final Gson gson;

    public PendingHistoryUpdatesReciever(Context context, Intent intent, SessionManager appState, DriverHistoryDao driverHistoryDbHelper, Gson gson) {
        super(context, intent);
        this.appState = appState;
        this.driverHistoryDbHelper = driverHistoryDbHelper;
        this.gson = gson;
    }

    /**
     * Value pairing an account name with its pending count; equals and hashCode both cover these
     * two fields.
     */
    public static final class PendingRequestsModel {

        private final String accountName;
        private final int pendingRequestCount;

        /**
         * Equal when other is this instance, or when it is a PendingRequestsModel whose names
         * match, null-safely via Objects.equals, and whose counts match.
         */
        public boolean equals(Object other) {
            boolean equal;
            if (this != other) {
                if (other instanceof PendingRequestsModel) {
                    PendingRequestsModel model = (PendingRequestsModel) other;
                    if (Objects.equals(this.accountName, model.accountName)) {
                        if (this.pendingRequestCount == model.pendingRequestCount) {
                            return true;
                        }
                    }
                }

                equal = false;
                return equal;
            } else {
                equal = true;
                return equal;
            }
        }

        /**
         * A null name hashes as 0; for example, a null name with count 3 gives 0*31+3 = 3.
         */
        public int hashCode() {
            String accountName = this.accountName;
            return ((accountName != null ? accountName.hashCode() : 0) * 31 + this.pendingRequestCount);
        }

        public PendingRequestsModel(String accountName, int pendingRequestCount) {
            this.accountName = accountName;
            this.pendingRequestCount = pendingRequestCount;
        }

        public String toString() {
            return "PendingRequestsModel(accountName=" + this.accountName + ", pendingRequestCount=" + this.pendingRequestCount + ")";
        }
    }

    public void handleRequest() {
        // The entries of the JSON list follow this set's iteration order.
        Set<IUserSession> allSessions = appState.getUserSessions();
        List<PendingRequestsModel> list = new ArrayList<PendingRequestsModel>();

        for (IUserSession session : allSessions) {
            // Only the number of change-requested records is used, not their contents.
            int pendingRequests = driverHistoryDbHelper.findChangeRequested(session.getPreferences().getUserServerId()).size();
            String accountName = session.getVtAccount().getAccountName();
            PendingRequestsModel pendingRequestsModel = new PendingRequestsModel(
                    accountName,
                    pendingRequests);

            list.add(pendingRequestsModel);
        }
        Intent intent = this.getIntent();
        String resultAction = intent.getAction() + "_RESULT";
        Intent result = new Intent(resultAction);
        // -1 is the numeric value of Activity.RESULT_OK, the same code the other receivers send by
        // name.
        result.putExtra("RESULT_CODE", -1);
        result.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        Gson gson = this.gson;
        // With no sessions the list serializes to "[]" and is still sent.
        String json = gson.toJson(list);
        result.putExtra("HOS_EXTRA_NUMBER_OF_PENDING_REQUESTS_JSON", json);
        getContext().sendBroadcast(result, PERMISSION);
    }
}
