/*
 * Immutable holder for the two cookie values from a session login, the session id and the
 * load-balancer cookie. Either value may be null.
 */
package com.solnonia.vtlib.authentication.authenticator;

public final class SessionTokens {
    private final String jsessionId;
    private final String awsElbCookie;

    public SessionTokens(String jsessionId, String awsElbCookie) {
        this.jsessionId = jsessionId;
        this.awsElbCookie = awsElbCookie;
    }

    public String getJsessionId() {
        return jsessionId;
    }

    public String getAwsElbCookie() {
        return awsElbCookie;
    }
}
