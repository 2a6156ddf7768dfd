package com.solnonia.model.impl;

/**
 * FMCSA answer to the ping that checks an ELD's registration. Read from JSON by its field names.
 */
public class FmcsaPingResponseModel {

    public enum DiagnosticResponseStatus {
        Success,
        InvalidRegistrationData,
        ELDDecertified,
        UnexpectedError
    }

    private DiagnosticResponseStatus diagnosticStatus;
    private String message;

    public DiagnosticResponseStatus getDiagnosticStatus() {
        return diagnosticStatus;
    }

    public String getMessage() {
        return message;
    }
}
