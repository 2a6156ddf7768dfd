package com.solnonia.model.impl;

/**
 * Request that submits an ELD output file to the FMCSA: the file's name and checksum, the ELD's
 * identifier and registration id, and the driver's comment. Sent as JSON by its field names.
 */
public class FmcsaSubmitModel {

    private final String outputFileName;
    private final String fileChecksum;
    private final String eldId;
    private final String registrationId;
    private final String outputComment;

    private FmcsaSubmitModel(Builder builder) {
        outputFileName = builder.outputFileName;
        fileChecksum = builder.fileChecksum;
        eldId = builder.eldId;
        registrationId = builder.registrationId;
        outputComment = builder.outputComment;
    }

    public static class Builder {
        private String outputFileName;
        private String fileChecksum;
        private String eldId;
        private String registrationId;
        private String outputComment;

        public Builder outputFileName(String val) {
            outputFileName = val;
            return this;
        }

        public Builder fileChecksum(String val) {
            fileChecksum = val;
            return this;
        }

        public Builder eldId(String val) {
            eldId = val;
            return this;
        }

        public Builder registrationId(String val) {
            registrationId = val;
            return this;
        }

        public Builder outputComment(String val) {
            outputComment = val;
            return this;
        }

        public FmcsaSubmitModel build() {
            return new FmcsaSubmitModel(this);
        }
    }
}
