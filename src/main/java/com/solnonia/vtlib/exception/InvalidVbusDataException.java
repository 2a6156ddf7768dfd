/*
 * Exception tagged with ErrorCode.InvalidVbusData, carrying only a message.
 */
package com.solnonia.vtlib.exception;

public class InvalidVbusDataException extends VtException {

    public InvalidVbusDataException(String message) {
        super(ErrorCode.InvalidVbusData, message);
    }
}
