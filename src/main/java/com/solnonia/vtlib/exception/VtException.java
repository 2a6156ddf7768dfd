/*
 * Base unchecked exception for the library, pairing every error with an ErrorCode. The create
 * factory turns a code, message and optional XML error element into the matching subclass. Callers
 * may pass their own fallback exception for codes without a dedicated subclass.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

public class VtException extends RuntimeException {

    private ErrorCode code;

    /**
     * Leaves the message null; the code may also be null, as when a subclass passes null.
     */
    public VtException(ErrorCode code) {
        this.code = code;
    }

    public VtException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public VtException(ErrorCode code, String message, Throwable e) {
        super(message, e);
        this.code = code;
    }

    /**
     * Only InvalidProperty, ObjectNotFound, ForeignKeyViolation and UniqueConstraintViolation read
     * the element, each through its subclass's fromElement. SessionTimeout discards the message,
     * and AccessDenied gets a null cause.
     */
    public static VtException create(ErrorCode errorCode, String message, Element element, VtException fallback) {
        VtException error;
        switch (errorCode) {
            case InvalidOperation:
                error = new InvalidOperationException(message);
                break;
            case InvalidProperty:
                error = InvalidPropertyException.fromElement(element, message);
                break;
            case ObjectNotFound:
                error = ObjectNotFoundException.fromElement(element, message);
                break;
            case ForeignKeyViolation:
                error = ForeignKeyViolationException.fromElement(element, message);
                break;
            case UniqueConstraintViolation:
                error = UniqueConstraintViolationException.fromElement(element, message);
                break;
            case AccessDenied:
                error = new AccessDeniedException(message, null);
                break;
            case SessionTimeout:
                error = new SessionTimeoutException();
                break;
            default:
                // The fallback is used only for codes without a case above; for example, SqlError
                // with a null fallback yields a GenericVtException tagged SqlError with the given
                // message.
                if (fallback == null) {
                    fallback = new GenericVtException(errorCode, message);
                }
                error = fallback;
        }
        return error;
    }

    public ErrorCode getCode() {
        return code;
    }
}
