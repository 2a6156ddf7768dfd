/*
 * Replies with a JSON array of every account the account provider returns, each entry holding the
 * account's local id and name, echoing REQUEST_CODE and sending only to holders of PERMISSION. The
 * list covers all stored accounts, yet the base class still runs this only when a current session
 * exists.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.provider.adapters.AccountProvider;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

class GetLoggedInUsersReceiver extends AbstractReceiver {
    private final Gson gson;
    private final AccountProvider loggedInUserDbHelper;

    GetLoggedInUsersReceiver(Context context, Gson gson, AccountProvider loggedInUserDbHelper, Intent intent) {
        super(context, intent);
        this.loggedInUserDbHelper = loggedInUserDbHelper;
        this.gson = gson;
    }

    /**
     * Gson uses the field names as JSON keys; userEmail is filled with the account name, not a
     * separately stored email.
     */
    private static class LoggedInUserModel {
        private final long userClientId;
        private final String userEmail;

        LoggedInUserModel(long userClientId, String userEmail) {
            this.userClientId = userClientId;
            this.userEmail = userEmail;
        }
    }

    public void handleRequest() {
        List<IVtAccount> loggedInUsers = loggedInUserDbHelper.findAll();

        // Maps each account one to one in provider order; no accounts produces "[]".
        List<LoggedInUserModel> result = StreamSupport.stream(loggedInUsers)
                .map((Function<IVtAccount, LoggedInUserModel>) input -> {
                            long userClientId = input.getLocalId();
                            String userEmail = input.getAccountName();
                            return new LoggedInUserModel(userClientId, userEmail);
                        }
                )
                .collect(Collectors.toCollection(ArrayList::new));

        Intent resultIntent = new Intent(getIntent().getAction().concat("_RESULT"));
        resultIntent.putExtra("RESULT_CODE", Activity.RESULT_OK);
        resultIntent.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1));
        resultIntent.putExtra("HOS_EXTRA_LOGGED_IN_USERS_JSON", gson.toJson(result));

        getContext().sendBroadcast(resultIntent, PERMISSION);

    }
}
