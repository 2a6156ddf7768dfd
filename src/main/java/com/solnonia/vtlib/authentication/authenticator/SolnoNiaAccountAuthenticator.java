/*
 * Android account authenticator that supplies session tokens for accounts stored in
 * AccountManager. getAuthToken returns a cached token when one exists. Otherwise it logs in again
 * through SessionApiClient with the stored password, caches the JSESSIONID value as the token and
 * keeps the load-balancer cookie in user data. Rejected credentials, like addAccount, produce an
 * intent for AuthenticatorActivity so the user can sign in. The dependency fields are filled
 * during construction through the app's injection component.
 */
package com.solnonia.vtlib.authentication.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.AuthenticatorActivity;
import com.solnonia.vtlib.authentication.util.AccountCreator;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.exception.AccountCreationException;
import com.solnonia.vtlib.exception.AuthenticationException;
import com.solnonia.vtlib.exception.IoException;
import com.solnonia.vtlib.exception.TimeoutErrorException;
import com.solnonia.vtlib.util.PasswordHasher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.internal.http2.StreamResetException;

public class SolnoNiaAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    private final String tag = getClass().getSimpleName();
    /**
     * These fields are package-private so AccountAuthenticatorInjector can assign them. They are
     * read below without null checks.
     */
    AccountManager accountManager;
    AccountHelper accountHelper;
    SessionApiClient sessionClient;

    public SolnoNiaAccountAuthenticator(Context context) {
        super(context);

        // Asks the app's injection component to populate the dependency fields before any
        // overridden method can run.
        VtApplication.getInstance().getAppComponent().getLoginDialogComponentBuilder().build().injectAuthenticator(this);

        this.context = context;
    }

    /**
     * Always answers with an intent rather than a result. The null account name makes
     * buildAddAccountBundle mark the intent as adding a new account.
     */
    @Override
    public Bundle addAccount(
        AccountAuthenticatorResponse response, 
        String accountType, 
        String authTokenType, 
        String[] features, 
        Bundle options
    ) {
        Log.d(tag, "> addAccount");

        return buildAddAccountBundle(response, accountType, null, authTokenType);
    }

    /**
     * Checks whether or not the specified account can be deleted. The unidentified driver account
     * cannot be deleted unless "ALLOW_DELETION_OVERRIDE" is set to "true" in the account's user data:
     * accountManager.setUserData(account, "ALLOW_DELETION_OVERRIDE", "true");
     *
     * @param response The Authenticator's response.
     * @param account The account to check.
     *
     * @return A bundle indicating whether or not deletion is allowed.
     */
    @Override
    public Bundle getAccountRemovalAllowed(
        AccountAuthenticatorResponse response, 
        Account account
    ) throws NetworkErrorException {
        // The override is checked first, so it lets even an unidentified driver account fall
        // through to the base class answer, which allows removal.
        if ("true".equals(accountManager.getUserData(account, "ALLOW_DELETION_OVERRIDE"))) {
            return super.getAccountRemovalAllowed(response, account);
        }

        if ("true".equals(accountManager.getUserData(account, "IS_UNIDENTIFIED_DRIVER"))) {
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putInt(AccountManager.KEY_ERROR_CODE, 6);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "The unidentified driver account cannot be deleted.");

            return result;
        }

        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle confirmCredentials(
        AccountAuthenticatorResponse response, 
        Account account, 
        Bundle options
    ) {
        return null;
    }

    @Override
    public Bundle getAuthToken(
        AccountAuthenticatorResponse response, 
        Account account, 
        String authTokenType, 
        Bundle options
    ) {
        Log.d(tag, "> getAuthToken");

        // Only the two token types named here are served. Any other type gets a bundle holding
        // just an error message.
        if (!authTokenType.equals("DriverTraq") 
            && !authTokenType.equals("Full access")
        ) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // A cached token is returned without contacting the server.
        final String existingToken = accountManager.peekAuthToken(account, authTokenType);
        Log.d(tag, "> peekAuthToken returned - " + (existingToken != null ? "token" : "null"));

        if (existingToken != null) {
            return buildAuthTokenBundle(account, existingToken);
        }

        // errorMsg is overwritten by the catch blocks that know the cause. The generic text
        // remains when renewal returns an empty token or an unexpected exception is caught.
        String authToken = "";
        String errorMsg = "An unknown error occurred while renewing the token.";

        try {
            Log.d(tag, "> re-authenticating");
            authToken = renewAuthToken(account);

            // A null or empty JSESSIONID is not cached and falls through to the error bundle.
            if (!TextUtils.isEmpty(authToken)) {
                accountManager.setAuthToken(account, authTokenType, authToken);
                return buildAuthTokenBundle(account, authToken);
            }

        } catch (IoException e) {
            // Both branches rethrow as AccountCreationException instead of returning a bundle.
            // They differ only in the message, chosen by whether the wrapped cause is a network
            // IOException.
            if (e.getCause() instanceof IOException) {
                errorMsg = "Authentication Failed. Check your network connection.";
                throw new AccountCreationException(errorMsg, e);
            } else {
                errorMsg = "An unknown error has occurred.";
                throw new AccountCreationException(errorMsg, e);
            }
        } catch (TimeoutErrorException | IOException e) {
            errorMsg = "Authentication Failed. Check your network connection.";
            Log.e(tag, errorMsg, e);

        } catch (AuthenticationException e) {
            // Rejected credentials, including a failed unidentified driver retry in
            // renewAuthToken, lead to the sign-in intent with this account's name filled in.
            return buildAddAccountBundle(response, account.type, account.name, authTokenType);

        } catch (Exception e) {
            Log.e(tag, errorMsg, e);
        }

        final Bundle errorBundle = new Bundle();
        errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, errorMsg);

        return errorBundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        // Unknown types still get a label, built from the type string itself.
        if ("Full access".equals(authTokenType)) {
            return "Full access to a Sampleco account";
        } else if ("DriverTraq".equals(authTokenType)) {
            return "Fleetco Sample Account";
        } else {
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle updateCredentials(
        AccountAuthenticatorResponse response, 
        Account account, 
        String authTokenType, 
        Bundle options
    ) {
        return null;
    }

    @Override
    public Bundle hasFeatures(
        AccountAuthenticatorResponse response, 
        Account account, 
        String[] features
    ) {
        // No features are supported, so every feature query answers false.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    // attempt to renew token
    private String renewAuthToken(Account account) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException{
        // A missing stored password becomes an empty string, so a login is still attempted and the
        // server decides.
        String password = accountManager.getPassword(account);
        if (null == password) {
            password = "";
        }
        try {
            SessionTokens sessionTokens = sessionClient.login(account.name, password);

            // The load-balancer cookie is stored under LOAD_BALANCER_SESSION_TOKEN, even when
            // null, and the JSESSIONID value becomes the auth token.
            accountManager.setUserData(account, "LOAD_BALANCER_SESSION_TOKEN", sessionTokens.getAwsElbCookie());
            return sessionTokens.getJsessionId();
        } catch (AuthenticationException e) {
            // Try the unidentified driver password
            if (accountHelper.isUnidentifiedDriver(account)) {
                // The fallback password is derived rather than read: PasswordHasher hashes the
                // account id joined with the unidentified-driver domain, with the UUID user data
                // as the second argument.
                String accountId = accountManager.getUserData(account, "ACCOUNT_ID");
                String uuid = accountManager.getUserData(account, "UUID");
                String unidentifiedPassword = PasswordHasher.hashPassword(accountId + AccountCreator.UNIDENTIFIED_DRIVER_DOMAIN, uuid);

                // A second AuthenticationException here is not caught, so it reaches getAuthToken,
                // which then returns the sign-in intent.
                SessionTokens sessionTokens = sessionClient.login(account.name, unidentifiedPassword);
                // The derived password replaces the stored one only after a login that yields a
                // session id, so the next renewal succeeds on its first attempt.
                if (!TextUtils.isEmpty(sessionTokens.getJsessionId())) {
                    accountManager.setPassword(account, unidentifiedPassword);
                    accountManager.setUserData(account, "LOAD_BALANCER_SESSION_TOKEN", sessionTokens.getAwsElbCookie());
                }
                // This may return null or empty, and getAuthToken turns that into the generic
                // error bundle.
                return sessionTokens.getJsessionId();
            } else {
                throw e;
            }
        }
    }

    //Builds intents to get the user's password or create a new account
    private Bundle buildAddAccountBundle(
        AccountAuthenticatorResponse response, 
        String accountType, 
        String accountName, 
        String authTokenType
    ) {
        // The intent carries the AccountManager response and the requested account and token types
        // to AuthenticatorActivity.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);

        // A known name means re-entering credentials for an existing account. Without a name, the
        // activity is told a new account is being added.
        if (accountName != null) {
            intent.putExtra("ACCOUNT_NAME", accountName);
        } else {
            intent.putExtra("IS_ADDING_ACCOUNT", true);
        }

        final Bundle bundle = new Bundle();
        // Placing the intent under KEY_INTENT makes AccountManager launch the activity instead of
        // treating the bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    /**
     * The name, type and token keys are the ones AccountManager expects from a successful
     * getAuthToken.
     */
    private Bundle buildAuthTokenBundle(Account account, String authToken) {
        final Bundle result = new Bundle();

        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        return result;
    }
}
