/*
 * Sends HTTP requests with HttpURLConnection and wraps each reply's status code and body text in a
 * PtResponse. A PtClient is created only through ParamsBuilder, which supplies the API key. get
 * and the service-name post build their URL from the configured scheme and host, then the API
 * name, then a dev or prod stage segment, then the service and query. put and the Uri-based post
 * take other URL shapes and send no key. Every request method stores its connection in the shared
 * mConnection field and disconnects it in finally. A caught IOException is logged and the method
 * returns null.
 */
package com.pt.ws;

import android.net.Uri;

import com.pt.TLog;
import com.pt.sdk.Configuration;
import com.pt.sdk.TrackerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PtClient
{
    /**
     * Log tag for the request line, body and status entries written through TLog.
     */
    public static final String TAG = "WS";
    
    public static final String SCHEME = "https";
    public static final String HOST = "api.fleetdevice.example";
    /**
     * First path segment after the host for get and for post by service name.
     */
    public static final String API_NAME = "device-api";
    public static final String DIAG_API_NAME = "diags-api";
    /**
     * Stage segment used when TrackerService reports that dev mode is off; DEV_STAGE replaces it
     * when dev mode is on.
     */
    public static final String PROD_STAGE = "prod";
    public static final String DEV_STAGE = "dev";
    public static final String TRIAL_STAGE = "trial";
    
    /**
     * Sent as the x-api-key header by get and by post(service, query, body); put and post(Uri,
     * body) do not set this header.
     */
    private final String mApiKey;
    
    /**
     * Each request method reassigns this field before configuring the request, so it refers to the
     * connection most recently opened by this instance, and the finally blocks disconnect whatever
     * it holds.
     */
    HttpURLConnection mConnection;
    
    /**
     * Private, so instances come only from ParamsBuilder.build, which copies the key into the
     * final mApiKey.
     */
    private PtClient(ParamsBuilder builder)
    {
        super();
        
        mApiKey = builder.mApiKey;
     }

    public static class ParamsBuilder
    {
        protected String mApiKey;
        
        /**
         * Package-private, so only code in com.pt.ws can start a builder, as TelemeteryMgt does
         * with the SDK's API key.
         */
        ParamsBuilder(String key)
        {
            mApiKey = key;
        }
        
        public PtClient build()
        {
            return new PtClient(this);
        }
    }
    
    /**
     * Issues GET <scheme>://<host>/device-api/<stage>/<service>?<query>, for example service "tm",
     * query "a=1" with dev mode off gives .../device-api/prod/tm?a=1; returns status plus body, or
     * null when an IOException is caught.
     */
    public PtResponse get(String service, String query)
    {
        BufferedReader in = null;
        Uri.Builder builder = new Uri.Builder();
        // Scheme and host are read from Configuration's string properties rather than the SCHEME
        // and HOST constants; encodedAuthority uses the host value without further encoding.
        builder.scheme(Configuration.mStringProps.get("service.scheme")).encodedAuthority(Configuration.mStringProps.get("service.host"));
        builder.appendPath(API_NAME);
        String env = (TrackerService.getInstance().isDevMode()) ? DEV_STAGE : PROD_STAGE;
        builder.appendPath(env);
        PtResponse response = null;
        
        try
        {
            // appendPath encodes service as a single segment, while encodedQuery inserts query as
            // given, so the caller must percent-encode any query text.
            Uri uri = builder.appendPath(service).encodedQuery(query).build();
            URL url = new URL(uri.toString());
            // Both branches store the same opened connection; the HTTPS branch only casts it to
            // HttpsURLConnection first.
            if (url.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                mConnection = https;
            } else
            {
                mConnection = (HttpURLConnection) url.openConnection();
            }
            mConnection.setRequestMethod("GET");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");
            TLog.d(TAG, "GET " + uri.toString());
            mConnection.connect();
            // getResponseCode waits for the server's reply, so a network failure surfaces here as
            // an IOException and skips to the outer catch.
            Integer status = mConnection.getResponseCode();
            TLog.d(TAG, "STATUS: " + status);            
            switch (status)
            {
                // Only 200 and 400 bodies are read; a 400 body must come from getErrorStream
                // because getInputStream throws for error statuses, and every other status yields
                // a PtResponse with empty text.
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    InputStream inStream = (status == HttpURLConnection.HTTP_BAD_REQUEST) ? mConnection.getErrorStream() : mConnection.getInputStream();
                    // getErrorStream can return null when the server sent no error body, which
                    // falls to the empty-text response below.
                    if (inStream != null)
                    {
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new InputStreamReader(inStream));
                        String inputLine = "";
                        try
                        {
                            // readLine drops line terminators, so a trailing \n is added per line:
                            // a body "a\r\nb" becomes "a\nb\n".
                            while ((inputLine = in.readLine()) != null)
                                sb.append(inputLine + "\n");
                            response = new PtResponse (status, sb.toString());
                        }
                        catch (IOException e)
                        {
                            // A read failure is logged here and leaves response null, and
                            // execution still reaches the finally block.
                            TLog.w("PT", "", e.fillInStackTrace());
                        }
                     } else
                     {
                         response = new PtResponse (status, "");
                     }
                    break;
                default:
                    response = new PtResponse (status, "");
            }
         }
        catch (IOException e)
        {
            // Failures from building the URL, connecting or reading the status land here and leave
            // response null for the caller.
            TLog.w("PT", "", e.fillInStackTrace());
         }
        finally
        {
            // The connection is released in every outcome, then the reader is closed with its own
            // IOException ignored.
            if (mConnection != null)
                mConnection.disconnect();
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    // Nop
                }
            }
         }
        return response;
    }
    
    /**
     * Same URL building as get, but sends body as a UTF-8 JSON POST and returns status plus body,
     * or null on a caught IOException.
     */
    public PtResponse post(String service, String query, String body)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(Configuration.mStringProps.get("service.scheme")).encodedAuthority(Configuration.mStringProps.get("service.host"));
        builder.appendPath(API_NAME);
        String env = (TrackerService.getInstance().isDevMode()) ? DEV_STAGE : PROD_STAGE;
        builder.appendPath(env);
        BufferedReader in = null;
        PtResponse response = null;
        
        try
        {
            Uri uri = builder.appendPath(service).encodedQuery(query).build();
            URL url = new URL(uri.toString());
            if (url.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                mConnection = https;
            } else
            {
                mConnection = (HttpURLConnection) url.openConnection();
            } 

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("x-api-key", mApiKey);
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setDoInput(true);
            // setDoOutput must be set before connect, otherwise getOutputStream below throws.
            mConnection.setDoOutput(true);
            TLog.d(TAG, "POST " + uri.toString());
            TLog.d(TAG, "Body " + body);
            mConnection.connect();

            // The body is written and the stream closed before getResponseCode, which then waits
            // for the server's answer to that body.
            OutputStream os = mConnection.getOutputStream();
            // Encoded as UTF-8 bytes, so non-ASCII text takes several bytes per character, e.g.
            // "é" becomes 2 bytes.
            os.write(body.getBytes("UTF-8"));
            os.close();
            Integer status = mConnection.getResponseCode();
            TLog.d(TAG, "STATUS: " + status);

            switch (status)
            {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    InputStream inStream = (status == HttpURLConnection.HTTP_BAD_REQUEST) ? mConnection.getErrorStream() : mConnection.getInputStream();
                    if (inStream != null)
                    {
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new InputStreamReader(inStream));
                        String inputLine = "";
                        // Unlike get, this loop has no inner try, so a read error jumps to the
                        // outer catch and also leaves response null.
                        while ((inputLine = in.readLine()) != null)
                            sb.append(inputLine + "\n");
                        response = new PtResponse (status, sb.toString());
                    } else
                    {
                        response = new PtResponse (status, "");
                    }
                    break;
                default:
                    response = new PtResponse (status, "");
            }
        }
        catch (IOException e)
        {
            TLog.w("PT", "", e.fillInStackTrace());
         }
        finally
        {
            if (mConnection != null)
                mConnection.disconnect();
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    // Nop
                }
            }
         }
        return response;
    }
 
    /**
     * PUTs body as application/text to <scheme>://<host>/<diag>/<SN>/<diagSession>, with no
     * API-name or stage segment, no query and no x-api-key header.
     */
    protected PtResponse put(String diag, String SN, String diagSession, String action, String body)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(Configuration.mStringProps.get("service.scheme")).encodedAuthority(Configuration.mStringProps.get("service.host"));
        builder.appendPath(diag);
        builder.appendPath(SN);
        // appendEncodedPath takes diagSession as already encoded, so a value such as "s1/part"
        // keeps its slash as a path separator, whereas diag and SN are each encoded as one
        // segment.
        builder.appendEncodedPath(diagSession);
        BufferedReader in = null;
        PtResponse response = null;
        
        try
        {
            Uri uri = builder.build();
            URL url = new URL(uri.toString());
            if (url.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                mConnection = https;
            } else
            {
                mConnection = (HttpURLConnection) url.openConnection();
            } 

            mConnection.setRequestMethod("PUT");
            mConnection.setRequestProperty("Content-Type", "application/text");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            TLog.d(TAG, "PUT " + uri.toString());
            TLog.d(TAG, "Body " + body);
            mConnection.connect();

            OutputStream os = mConnection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            Integer status = mConnection.getResponseCode();
            TLog.d(TAG, "STATUS: " + status);

            switch (status)
            {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    InputStream inStream = (status == HttpURLConnection.HTTP_BAD_REQUEST) ? mConnection.getErrorStream() : mConnection.getInputStream();
                    if (inStream != null)
                    {
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new InputStreamReader(inStream));
                        String inputLine = "";
                        // Lines are joined with no separator, unlike the other methods: a body
                        // "a\nb" becomes "ab".
                        while ((inputLine = in.readLine()) != null)
                            sb.append(inputLine);
                        response = new PtResponse (status, sb.toString());
                    } else
                    {
                        response = new PtResponse (status, "");
                    }
                    break;
                default:
                    response = new PtResponse (status, "");
            }
        }
        catch (IOException e)
        {
            TLog.w("PT", "", e.fillInStackTrace());
         }
        finally
        {
            if (mConnection != null)
                mConnection.disconnect();
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    // Nop
                }
            }
         }
        return response;
    }   

    /**
     * POSTs body as JSON to a complete Uri built by the caller, without the x-api-key header or
     * the configured scheme, host and stage segments.
     */
    public PtResponse post(Uri uri, 
                           String body)
    {
        BufferedReader in = null;
        PtResponse response = null;
        
        try
        {
            // The Uri's string form must be a valid URL; otherwise the resulting
            // MalformedURLException is an IOException and the method returns null.
            URL url = new URL(uri.toString());
            if (url.getProtocol().toLowerCase().equals("https"))
            {
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                mConnection = https;
            } else
            {
                mConnection = (HttpURLConnection) url.openConnection();
            } 

            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            TLog.d(TAG, "POST "+ uri.toString());
            TLog.d(TAG, "Body "+ body);
            mConnection.connect();

            OutputStream os = mConnection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            Integer status = mConnection.getResponseCode();
            TLog.d(TAG, "STATUS: " + status);

            switch (status)
            {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    InputStream inStream = (status == HttpURLConnection.HTTP_BAD_REQUEST) ? mConnection.getErrorStream() : mConnection.getInputStream();
                    if (inStream != null)
                    {
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new InputStreamReader(inStream));
                        String inputLine = "";
                        while ((inputLine = in.readLine()) != null)
                            sb.append(inputLine + "\n");
                        response = new PtResponse (status, sb.toString());
                    } else
                    {
                        response = new PtResponse (status, "");
                    }
                    break;
                default:
                    response = new PtResponse (status, "");
            }
        }
        catch (IOException e)
        {
            TLog.w("PT", "", e.fillInStackTrace());
         }
        finally
        {
            if (mConnection != null)
                mConnection.disconnect();
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    // Nop
                }
            }
         }
        return response;
    }    
}
