/*
 * Numeric error codes used to tag every VtException, with a reverse lookup from a raw number back
 * to a constant. Each constant stores its number at construction and getCode returns it unchanged.
 * fromCode is how numbers from outside are turned into constants, and anything it cannot match
 * becomes InternalError.
 */
package com.solnonia.vtlib.exception;

public enum ErrorCode {

    OutdatedAppException(300),
    XmlParsingException(400),
    ParsingException(410),
    InternalError(500),
    
    InvalidObject(1000),
    ConstraintViolation(1001),
    DataIntegrityViolation(1002),
    ForeignKeyViolation(1003),
    UniqueConstraintViolation(1004),
    InvalidProperty(1005),

    InvalidOperation(11000),
    InvalidRule(1100),
    InvalidParameterValue(1101),
    InvalidParameterType(1102),
    QueryTimeout(1200),
    InvalidModule(1300),

    InvalidName(2000),
    InvalidVbusData(2001),

    ObjectNotFound(3000),
    ObjectFound(3100),
    InvalidId(4000),

    CreateError(5000),
    CreateErrorNoClassDefFound(5001),
    AccountCreationError(5010),
    MultipleObjectsFound(6000),
    ParameterRequired(7000),

    AccessDenied(8000),
    AccessDeniedLicenseExpired(8100),
    AccessDeniedNoLicense(8200),
    InvalidFunctionCall(9000),
    InvalidAccount(10000),
    UserNotLoggedIn(11000),
    UserNotFound(11001),
    UnsupportedOperation(12000),

    SessionTimeout(13000),
    AuthenticationError(13100),
    EulaNotAcceptedError(13200),
    EmailNotVerified(13300),
    DashboardOutOfDate(14000),

    CommunicationError(15000),
    IoError(15001),
    InvalidVerificationToken(16000),
    InvalidVisibilitySet(17000),
    NoValidVisibilitySet(18000),
    GeocodingError(19000),
    Timeout(19100),
    RequestExecutionError(19101),
    InterruptedError(19102),
    BatchApplicationError(19200),
    SqlError(19201),
    ReportError(19300),
    
    VbusException(20000),
    OOMError(20001);

    private int code;
    private int fallbackCode = 500;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order and returns the first whose number matches, so
     * fromCode(1004) gives UniqueConstraintViolation while an unlisted number such as 404 gives
     * InternalError; it never returns null.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }
        return InternalError;
    }
}
