/*
 * Talks to a stream device that sends newline-terminated text lines. Lines starting with
 * "challenge:" are answered with an MD5 hex digest of the challenge plus a salt, and other lines
 * are parsed as JSON into MsgContainer. A line with a HOS section has its values copied into the
 * given VbusData, and an "ack" is written back. initialize arms a 15-second handshake timeout that
 * the first HOS message cancels, and until then end of stream is not reported as an error.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.json.adapters.DateTimeAdapter;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.model.lytx.Hos;
import com.solnonia.vtlib.model.lytx.MsgContainer;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusService;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import io.reactivex.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class LytxSv2Connection extends BaseVbusReader {

    /**
     * Appended after the challenge bytes before hashing.
     */
    private static final byte[] salt = "SALT_PLACEHOLDER".getBytes();
    private Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeAdapter()).create();
    /**
     * True until the first HOS message arrives; while it is true, readLine does not report an end
     * of stream.
     */
    private boolean awaitingFirstMessage = true;
    /**
     * Fires unless a HOS message arrives within 15 s of initialize, and reports the
     * failure with reset set to true.
     */
    private Runnable handshakeTimeout = () -> VbusService.handleSubscriptionError(getContext(), "The Lytx Sv2 handshake failed", true);

    LytxSv2Connection(Context context, AppPreferences appPreferences, IUserSession userSession, Handler handler, IAsset asset, String vehicleKey, StreamConnection stream, Observer<VbusData> vbusDataReceivedObserver, ConnectionListener connectionListener) {
        super(context, appPreferences, userSession, handler, asset, vehicleKey, stream, vbusDataReceivedObserver, connectionListener);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; & 0xFF keeps negative bytes
     * from indexing below zero. Example: (byte) 0xA7 gives i = 167, digits a and 7, so a 16-byte
     * digest becomes 32 characters.
     */
    private static String toHex(byte[] digest) {
        char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[digest.length * 2];
        for (int j = 0; j < digest.length; j++) {
            int i = digest[j] & 0xFF;
            hexChars[j * 2] = hexArray[i >>> 4];
            hexChars[j * 2 + 1] = hexArray[i & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Removing first keeps at most one pending timeout when initialize is called again.
     */
    @Override
    public void initialize() {
        getHandler().removeCallbacks(handshakeTimeout);
        getHandler().postDelayed(handshakeTimeout, Duration.standardSeconds(15).getMillis());
    }

    @Override
    protected void readVbusData(VbusData vbusData) throws IOException {
        String line = readLine();
        // A challenge line is answered and yields no data; the text after the prefix is trimmed
        // before hashing.
        if (line.startsWith("challenge:")) {
            sendChallengeResponse(line.substring("challenge:".length()).trim());
            return;
        }

        MsgContainer msgContainer = gson.fromJson(line, MsgContainer.class);

        // Lines without a container or without a HOS section change nothing and get no ack.
        if (msgContainer != null && msgContainer.getHos() != null) {
            if (awaitingFirstMessage) {
                awaitingFirstMessage = false;
                getHandler().removeCallbacks(handshakeTimeout);
            }

            Hos hos = msgContainer.getHos();

            // Each value is copied only when present, so an absent field leaves vbusData as it
            // was; rpm, engine hours and odometer take the message timestamp as their own.
            if (hos.getRpm() != null) {
                vbusData.setEngineSpeedRpm(hos.getRpm())
                        .setEngineSpeedRpmTimestamp(hos.getTimestamp());
            }

            if (hos.getEngineHours() != null) {
                vbusData.setEngineTotalHours(hos.getEngineHours())
                        .setEngineTotalHoursTimestamp(hos.getTimestamp());
            }

            if (hos.getVin() != null) {
                vbusData.setVin(hos.getVin());
            }

            if (hos.getSpeed() != null) {
                vbusData.setVehicleSpeedKph(hos.getSpeed());
            }

            if (hos.getOdometer() != null) {
                vbusData.setOdometerKm(hos.getOdometer())
                        .setOdometerKmTimestamp(hos.getTimestamp());
            }

            // The overall timestamp comes from the message even when every value was absent.
            vbusData.setTimestamp(hos.getTimestamp());

            sendAck();
        }
    }

    /**
     * Reads one byte at a time, treating each byte as one character, until '\n'; trim removes a
     * trailing '\r'. At end of stream the partial line is returned. The reset error is raised only
     * after the first HOS message, so earlier failures are left to handshakeTimeout.
     */
    private String readLine() throws IOException {
        InputStream s = getStream().getInputStream();
        StringBuilder line = new StringBuilder();
        do {
            byte b = (byte) s.read();
            if (b == -1) {
                if (!awaitingFirstMessage) {
                    getVbusDataSource().notifyError("Lytx SV2 socket timeout", true);
                }
                return line.toString().trim();
            }
            char c = (char) b;
            if (c == '\n') {
                return line.toString().trim();
            }
            line.append(c);
        } while (true);
    }

    /**
     * Places the challenge bytes first and the salt bytes after them, hashes the result with MD5
     * and returns the digest as hex.
     */
    private String hashChallenge(String challenge) {
        byte[] unhashedBytes = new byte[challenge.length() + salt.length];

        int i = 0;
        for (byte byt : challenge.getBytes()) {
            unhashedBytes[i++] = byt;
        }

        for (byte byt : salt) {
            unhashedBytes[i++] = byt;
        }

        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("No such algorithm: SHA-256");
        }

        messageDigest.update(unhashedBytes);

        byte[] hash = messageDigest.digest();

        return toHex(hash);
    }

    /**
     * Writes the hex digest with no line terminator and flushes so it is sent at once.
     */
    private void sendChallengeResponse(String challenge) throws IOException {
        OutputStream stream = getStream().getOutputStream();
        String challengeResponse = hashChallenge(challenge);

        stream.write(challengeResponse.getBytes());
        stream.flush();
    }

    /**
     * Sent after each HOS message, also without a terminator.
     */
    private void sendAck() throws IOException {
        OutputStream stream = getStream().getOutputStream();
        stream.write("ack".getBytes());
        stream.flush();
    }
}
