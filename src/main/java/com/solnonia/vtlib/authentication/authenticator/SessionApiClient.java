/*
 * Logs in to the server with HTTP Basic credentials using two GET requests. The first goes to the
 * auth URL, and its body is read but discarded by login. The second goes to the session URL, and
 * its Set-Cookie headers supply the JSESSIONID and AWSELB values. ApiClient builds each URL and
 * runs each request. login is the only public entry point and fixes the order of the two calls.
 */
package com.solnonia.vtlib.authentication.authenticator;

import java8.util.stream.StreamSupport;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import com.solnonia.vtlib.link.ApiClient;

public class SessionApiClient {
    private final ApiClient httpService;
    private final String sessionUrl;
    private final String authUrl;

    public SessionApiClient(ApiClient httpService, String sessionUrl, String authUrl) {
        this.httpService = httpService;
        this.sessionUrl = sessionUrl;
        this.authUrl = authUrl;
    }

    /**
     * The auth request runs first, so any exception it throws stops login before the session
     * request is made.
     */
    public SessionTokens login(String email, String password) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
        requestAuthBody(email, password);

        return requestSessionCookies(email, password);
    }

    private SessionTokens requestSessionCookies(String email, String password) {
        final Request sessionRequest = new Request.Builder()
                .url(httpService.buildUrl(sessionUrl, null))
                .header("Authorization", Credentials.basic(email,password))
                .build();

        final Response sessionResp = httpService.execute(sessionRequest);

        // The response is closed at once because only its headers are used and the body is never
        // read.
        sessionResp.close();

        // Cookies are parsed against the request URL, so their domain and path rules are checked
        // against the session URL.
        final List<Cookie> cookies = Cookie.parseAll(sessionRequest.url(), sessionResp.headers());

        // Each lookup ignores case and takes any match. A missing cookie gives a null field in
        // SessionTokens rather than an error.
        final Cookie jSessionIdCookie = StreamSupport.stream(cookies)
                .filter((Cookie cookie) -> cookie.name().equalsIgnoreCase("JSESSIONID"))
                .findAny()
                .orElse(null);

        final Cookie awsElbCookie = StreamSupport.stream(cookies)
                .filter((Cookie cookie) -> cookie.name().equalsIgnoreCase("AWSELB"))
                .findAny()
                .orElse(null);

        return new SessionTokens(
                jSessionIdCookie != null ? jSessionIdCookie.value() : null,
                awsElbCookie != null ? awsElbCookie.value() : null
        );
    }

    private String requestAuthBody(String email, String password) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
        final Request sessionRequest = new Request.Builder()
                .url(httpService.buildUrl(authUrl, null))
                .header("Authorization", Credentials.basic(email,password))
                .build();

        try {
            // Reading the body can throw IOException, which is wrapped in the library's
            // IoException with the cause kept, so getAuthToken can tell it apart.
            return httpService.execute(sessionRequest).body().string();
        } catch (java.io.IOException e) {
            throw new com.solnonia.vtlib.exception.IoException("Error reading auth response from server", e);
        }
    }

}
