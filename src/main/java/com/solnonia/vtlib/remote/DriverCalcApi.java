/*
 * Post-processes parsed driver calcs so that each one points at a local driver history instead of
 * a server one. When a history is missing locally, it is fetched and loaded, and the resulting
 * model changes are pushed into the active user session's HOS container. Calcs whose history still
 * cannot be found are removed from the list, so the list the caller gets back can be shorter than
 * the one parsed.
 */
package com.solnonia.vtlib.remote;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IDriverCalc;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.sync.DriverHistorySync;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * DriverCalcApi provides remote CRUD operations for the DriverCalc entity
 */
public class DriverCalcApi extends BaseApiRequest<IDriverCalc> {
    private final SessionManager sessionManager;
    private final DriverHistoryDao driverHistoryDao;
    private final DriverHistorySync driverHistorySync;

    public DriverCalcApi(String path,
                         ApiClient okHttpHelper,
                         Gson gson,
                         SessionManager sessionManager,
                         DriverHistoryDao driverHistoryDao,
                         DriverHistorySync driverHistorySync) {
        super(okHttpHelper, path, new GsonConverter<>(IDriverCalc.class, gson));

        this.sessionManager = sessionManager;
        this.driverHistoryDao = driverHistoryDao;
        this.driverHistorySync = driverHistorySync;
    }

    // Links each calc to its local driver history, fetching missing histories; drops calcs without one
    @Override
    protected void onParsed(List<IDriverCalc> driverCalcs, Account account) {
        Iterator<IDriverCalc> itr = driverCalcs.iterator();

        while (itr.hasNext()) {
            IDriverCalc driverCalc = itr.next();
            long driverHistoryServerId = driverCalc.getDriverHistoryId();
            // getDriverHistoryId still holds the server id at this point; the same field is
            // overwritten with the local id further down.
            IDriverHistory driverHistory = (IDriverHistory) driverHistoryDao.findByServerId(driverHistoryServerId);

            if (driverHistory == null) {
                ModelChanges.Builder builder = new ModelChanges.Builder();
                driverHistory =
                    this.<IDriverHistory>fetchAndLoadModel(account, driverHistorySync, driverHistoryDao, Collections.singletonList(driverHistoryServerId), builder);

                // Changes are applied only if a session exists for this account name; without one,
                // the history is still loaded but no in-memory container is updated.
                IUserSession userSession = sessionManager.findSessionByUser(account.name);
                if (userSession != null) {
                    userSession.getHosContainer().applyHistoryChanges(builder.build());
                }
            }

            // The removal goes through the iterator so the list can shrink mid-loop without a
            // ConcurrentModificationException. For example, a calc with server history id 42 whose
            // local copy has local id 7 ends up with history id 7.
            if (driverHistory == null) itr.remove();
            else driverCalc.setDriverHistoryId(driverHistory.getLocalId());
        }
    }
}
