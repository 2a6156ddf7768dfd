/*
 * Maps account objects to and from rows of the logged-in-user content URI, and moves the primary
 * and background-service flags from one account to another. toContentValues and fromCursor hand
 * off to toValues and readAccount, which store the email and the two flags as 1/0 integers on top
 * of the base fields. setPrimaryAccount and setBackgroundServiceAccount each build a batch that
 * first clears the flag on every other flagged email. The batch then either updates the existing
 * row or appends an insert, and goes to the provider in one applyBatch call. Lookups and deletes
 * match rows by the email column.
 */
package com.solnonia.vtlib.provider.adapters;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.IVtAccount;
import com.solnonia.vtlib.model.impl.VtAccount;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.VtContract.LoggedInUser;

import java.util.ArrayList;

/**
 * DB interface for Accounts.
 */

public class AccountProvider extends BaseRepository {

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((IVtAccount) model);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readAccount(cursor);
    }

    private static final String TAG = "s";


    public AccountProvider(Context context) {
        super(context, LoggedInUser.CONTENT_URI, LoggedInUser.COLUMNS);
    }

    /**
     * Only a stored value of exactly 1 counts as true, so any other integer reads as false. The
     * email and primary flag go into the constructor, and the base fields are filled last through
     * fillBaseFields, whose result is cast back to IVtAccount.
     */
    public IVtAccount readAccount(Cursor cursor) {
        String email = cursor.getString(cursor.getColumnIndex("email"));
        int isPrimaryInt = cursor.getInt(cursor.getColumnIndex("is_primary"));
        boolean isPrimary = isPrimaryInt == 1;

        IVtAccount vtAccount = new VtAccount(email, isPrimary);

        int isBackgroundServiceInt = cursor.getInt(cursor.getColumnIndex("is_background_service"));
        boolean isBackgroundService = isBackgroundServiceInt == 1;
        vtAccount.setBackgroundAccount(isBackgroundService);

        return (IVtAccount) fillBaseFields(cursor, vtAccount);
    }

    /**
     * Booleans are written as 1 or 0 so that the `== 1` checks in readAccount read them back
     * unchanged.
     */
    public ContentValues toValues(IVtAccount account) {
        ContentValues values = toBaseValues(account);
        values.put("email", account.getAccountName());
        values.put("is_primary", account.isPrimary() ? 1 : 0);
        values.put("is_background_service", account.isBackgroundAccount() ? 1 : 0);
        return values;
    }


    /**
     * Returns the same object it was given; the method does not call setBackgroundAccount on it,
     * so after an insert the stored flag comes from whatever addInsertOperation writes for the
     * object.
     */
    public IVtAccount setBackgroundServiceAccount(IVtAccount account) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String accountName = account.getAccountName();
        // The selection leaves out the target email, so this first operation never touches the row
        // that is about to be flagged. The argument "1" matches rows where toValues stored true.
        ContentProviderOperation removeOldBackgroundServiceOp =
                ContentProviderOperation.newUpdate(LoggedInUser.CONTENT_URI)
                        .withValue("is_background_service", false)
                        .withSelection("email != ? AND is_background_service == ?", new String[]{accountName, String.valueOf(1)})
                        .build();
        operations.add(removeOldBackgroundServiceOp);

        // This existence check is a separate query run before the batch, so the choice between
        // update and insert is made outside the batch.
        if (hasAccount(accountName)) {

            // account already exists in provider
            ContentProviderOperation op = buildSetBackgroundOp(accountName);
            operations.add(op);

        } else {

            //account does not exist in provider
            addInsertOperation(operations, account);

        }

        // Failures are logged and not thrown, so the caller gets the account back whether or not
        // the batch applied.
        applyOperations(operations);

        return account;
    }

    private ContentProviderOperation buildSetBackgroundOp(String accountName) {
        return ContentProviderOperation
                .newUpdate(LoggedInUser.CONTENT_URI)
                .withValue("is_background_service", true)
                .withSelection("email = ?", new String[]{accountName})
                .build();
    }

    /**
     * Works like setBackgroundServiceAccount, but on the is_primary column, and returns nothing.
     */
    public void setPrimaryAccount(IVtAccount account) {

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String accountName = account.getAccountName();

        // Reset all primary accounts to 0 except current account
        ContentProviderOperation removeOldPrimaryOp = ContentProviderOperation.newUpdate(LoggedInUser.CONTENT_URI)
                .withValue("is_primary", false)
                .withSelection("email != ? AND is_primary == ?", new String[]{accountName, String.valueOf(1)})
                .build();
        operations.add(removeOldPrimaryOp);

        if (hasAccount(accountName)) {

            // account already exists in provider
            ContentProviderOperation op = buildSetPrimaryOp(accountName);
            operations.add(op);

        } else {

            //account does not exist in provider
            addInsertOperation(operations, account);

        }

        applyOperations(operations);

    }

    private ContentProviderOperation buildSetPrimaryOp(String accountName) {
        return ContentProviderOperation.newUpdate(LoggedInUser.CONTENT_URI)
                .withValue("is_primary", true)
                .withSelection("email = ?", new String[]{accountName})
                .build();
    }

    /**
     * The whole list goes to the provider's authority as one batch; RemoteException and
     * OperationApplicationException are logged under TAG and swallowed.
     */
    private void applyOperations(ArrayList<ContentProviderOperation> operations) {
        try {
            getResolver().applyBatch(VtContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error executing operations", e);
        }
    }

    /**
     * A null name returns false without a query; otherwise only _id is projected, and the result
     * is whether any row has that email. The cursor is closed before returning.
     */
    public boolean hasAccount(String accountName) {
        if (accountName == null)
            return false;

        Cursor c = getResolver().query(LoggedInUser.CONTENT_URI, new String[]{"_id"},
                "email= ?", new String[]{accountName}, null);

        boolean hasAccount = c.getCount() > 0;

        c.close();

        return hasAccount;
    }

    /**
     * A null or empty name returns 0 without calling the provider; otherwise returns the number of
     * rows deleted for that email.
     */
    public int deleteAccount(String accountName) {
        if (TextUtils.isEmpty(accountName))
            return 0;

        return getResolver().delete(LoggedInUser.CONTENT_URI, "email= ?", new String[]{accountName});
    }

    /**
     * Issues one delete call per Account.name, in list order, and discards the per-account counts.
     */
    public void deleteAccounts(ArrayList<Account> accounts) {
        for (Account account : accounts) {
            deleteAccount(account.name);
        }
    }
}
