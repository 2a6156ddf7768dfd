/*
 * Start/stop lifecycle used by the self-scheduling DataTransferCheck and StorageSpaceCheck.
 */
package com.solnonia.vtlib.compliance_tests;

public interface Monitor {
    void start();
    void stop();
}
