package com.solnonia.model.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * FMCSA answer to a submitted ELD output file: the overall validation status and each error or
 * warning found. Read from JSON by its field names.
 */
public class FmcsaResponseModel {

    public enum ValidationStatus {
        Success,
        Warning,
        Error
    }

    public static class Error {
        private ValidationStatus validationStatus;
        private String message;

        public ValidationStatus getValidationStatus() {
            return validationStatus;
        }

        public String getMessage() {
            return message;
        }
    }

    private ValidationStatus validationStatus;
    private List<Error> errors = new ArrayList<>();

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public List<Error> getErrors() {
        return errors;
    }
}
