/*
 * Strips the "vt-account" header from each outgoing request and keeps its value as the account
 * name. On a 401, or on a 500 whose error body parses to a SessionTimeoutException, it looks up
 * that account, invalidates and re-fetches its auth token, and resends the original request with a
 * rebuilt JSESSIONID/AWSELB cookie. intercept hands the failed response to retryWithSessionCookie,
 * which gets the new token from refreshAuthToken. If anything in that path fails or yields no
 * token, the first response is returned unchanged.
 */
package com.solnonia.vtlib.link;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.SessionTimeoutException;
import com.solnonia.vtlib.json.adapter.SessionSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttp interceptor that removes the "vt-account" header before the request is sent and, when the session has
 * expired, refreshes the auth token and retries the request with a new session cookie.
 */
public class AccountTokenInterceptor implements Interceptor {

    private static final String TAG = "a";

    private final String accountType;
    private final AccountHelper accountManagerProvider;
    private final SessionSettings errorHandler;

    public AccountTokenInterceptor(String accountType, AccountHelper accountManagerProvider,
                                   SessionSettings errorHandler) {

        this.accountType = accountType;
        this.accountManagerProvider = accountManagerProvider;
        this.errorHandler = errorHandler;
    }

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // The value is read before the header is removed on the next line, so the account name
        // stays available for the retry but is never sent to the server.
        String accountName = request.header("vt-account");
        request = request.newBuilder().removeHeader("vt-account").build();
        Response response = chain.proceed(request);

        if (!response.isSuccessful()) {
            // a 500 or 401 may mean the session has expired
            if (response.code() == 500 || response.code() == 401) {
                response = retryWithSessionCookie(response, accountManagerProvider.getAccountByName(accountName), chain);
            }
        }

        return response;
    }

    private Response retryWithSessionCookie(Response response, Account account, Interceptor.Chain chain) {
        try {
            boolean expiredSession;
            // A 401 is treated as an auth failure without reading the body, so only a 500 needs
            // its error body parsed.
            boolean unAuthorizedResponse = false;

            if (response.code() == 401) {
                unAuthorizedResponse = true;
                expiredSession = false;
            } else {
                // a 500 counts as an expired session when its body holds a session timeout error
                expiredSession = errorHandler.parseError(response, true) instanceof SessionTimeoutException;
            }

            // With no matching account, or a 500 that is not a session timeout, nothing is retried
            // and the first response is returned.
            if (account != null && (expiredSession || unAuthorizedResponse)) {

                String sessionToken = refreshAuthToken(account);

                if (sessionToken != null) {
                    AccountManager am = accountManagerProvider.getAccountManager();
                    String loadBalancerSessionToken = am.getUserData(account, "LOAD_BALANCER_SESSION_TOKEN");
                    // A missing load-balancer value becomes "" so the cookie reads "AWSELB="
                    // rather than "AWSELB=null".
                    loadBalancerSessionToken = loadBalancerSessionToken == null ? "" : loadBalancerSessionToken;

                    // update cookie and retry the original request
                    Request newRequest = response.request()
                            .newBuilder()
                            .header("Cookie", String.format("JSESSIONID=%s; AWSELB=%s", sessionToken, loadBalancerSessionToken))
                            .build();

                    // The first response is closed because its result is discarded, and the
                    // retry's response replaces it.
                    response.close();
                    return chain.proceed(newRequest);
                }
            }
        } catch (IOException e) {
            // An IOException from parsing the error body or from the retry is only logged, and the
            // first response is returned.
            Log.e(TAG, "Error reading server response.", e);
        }

        return response;
    }

    private String refreshAuthToken(Account account) {
        Log.w(TAG, "Token has expired. Attempting to get a new one.");

        try {
            AccountManager am = accountManagerProvider.getAccountManager();
            // The cached token is invalidated first so that blockingGetAuthToken asks the
            // authenticator for a fresh token instead of returning the cached one.
            String oldToken = am.peekAuthToken(account, "Full access");
            am.invalidateAuthToken(this.accountType, oldToken);
            String newToken = am.blockingGetAuthToken(account, "Full access", true);

            Log.w(TAG, "Auth token has been refreshed.");

            return newToken;
        } catch (Exception e) {
            Log.e(TAG, "Error getting new token", e);
        }

        return null;
    }
}
