/*
 * Exception tagged with ErrorCode.SqlError that keeps the ContentValues involved in the failing
 * database operation.
 */
package com.solnonia.vtlib.exception;

import android.content.ContentValues;

public class SqlException extends VtException {

    private final ContentValues contentValues;

    public SqlException(ContentValues contentValues, String message, Throwable e) {
        super(ErrorCode.SqlError, message, e);
        this.contentValues = contentValues;
    }

    /**
     * Appends the ContentValues text on a new line after the base message, so contentValues must
     * be non-null whenever the message is read.
     */
    @Override
    public String getMessage() {
        return super.getMessage() + "\n" + contentValues.toString();
    }

}
