/*
 * Reads a command-and-reply stream on top of BaseVbusReader. Initialize sends ATT on the reader
 * thread. Each readVbusData call then reads replies ending in a newline or a prompt, classifies
 * them, and steps through the command states until one data frame passes its length and checksum
 * tests. The field command holds the last command written and picks the switch branch. The fields
 * vinReceived and vin carry the ATI result into every later frame. Failures in reading and in
 * writing add to the same errorCount, and retryCommand resends the current command after a 100 ms
 * pause.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * Drives one reader through text commands: ATT first, then ATI once to fetch the VIN, then ATS for
 * data frames. Each readVbusData call returns after one valid frame or after too many failures.
 */
class AtbsReader extends BaseVbusReader {

    private static final String TAG = "a";

    /**
     * Set only after a successful write, so a failed write leaves the previous command in place,
     * and readVbusData switches on it.
     */
    private String command;
    /**
     * Write failures, rejected frames and unexpected replies all add to this count. It is reset at
     * the start of every readVbusData call, and passing 10 reports a connection timeout.
     */
    private int errorCount = 0;
    /**
     * Set once parseVin runs; after that, an OK to ATT goes straight to ATS, and each decoded
     * frame gets the stored vin.
     */
    private boolean vinReceived = false;
    private String vin;

    /**
     * ODOMETER_LIST is returned by classifyResponse, but no command branch accepts it, so such a
     * reply counts as an error like NONE.
     */
    private enum ResponseType {
        DATA,
        VIN,
        ODOMETER_LIST,
        OK,
        NONE,
    }

    AtbsReader(Context context, AppPreferences prefs, IUserSession userSession,
               Handler handler, IAsset asset, String deviceId, StreamConnection stream,
               io.reactivex.Observer<VbusData> vbusDataSource, ConnectionListener connectionListener) {
        super(context, prefs, userSession, handler, asset, deviceId, stream, vbusDataSource, connectionListener);
    }

    @Override
    public void initialize() {
        sendCommand("ATT");
    }

    @Override
    public void readVbusData(VbusData vbusData) {
        errorCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            String receivedData = readResponse();
            ResponseType responseType = classifyResponse(receivedData);
            
            // A continue skips the error count for replies that are expected but not final; a
            // break falls through to the error path and a retry.
            switch (command) {  
                case "ATT":  
                    // Data frames that still arrive after ATT are read past without counting as
                    // errors.
                    if (ResponseType.DATA == responseType) {
                        continue;
                    }

                    if (ResponseType.OK == responseType) {
                        // The VIN is requested only once per reader; later ATT acknowledgements go
                        // directly to ATS.
                        sendCommand(!vinReceived ? "ATI" : "ATS");
                        continue;
                    }
                    break;
             
                case "ATI":

                    // When parseVin returns, it returns true, so any reply containing '*' ends the
                    // ATI step.
                    if (ResponseType.VIN == responseType && parseVin(receivedData)) {
                        sendCommand("ATS");
                        continue;
                    }
                    break;
                case "ATS":
                    if (ResponseType.OK == responseType) {
                        continue;
                    }

                    // Only a frame that passes the length and checksum tests ends the call;
                    // BaseVbusReader then passes the filled vbusData to processData.
                    if (ResponseType.DATA == responseType && parseSimpleData(receivedData, vbusData)) {
                        return;
                    }
                    break;
                default:
                    Log.e(TAG, "Should never be reached");
                    break;
            }

            // A reply that no branch accepted lands here. Write failures in sendCommand add to the
            // same count, so the 11th failure in this call in total reports a fatal timeout
            // instead of retrying.
            errorCount++;

            if (errorCount > 10) {
                getVbusDataSource().notifyError(getVehicleKey() + " connection timed out", true);
                return;
            }

            retryCommand();
        }
    }

    /**
     * Appends CRLF and writes the command. On IOException it counts an error and retries every 100
     * ms. Once the count passes 10, it reports a timeout and returns without changing command.
     */
    private void sendCommand(String command) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                getStream().getOutputStream().write(command.concat("\r\n").getBytes());
                this.command = command;
                Log.i(TAG, "[ATBS_AT3646SocketReader][sendCommand]" + this.command + " runnableCommand has been executed.");
                return;
            } catch (IOException e) {
                Log.e(TAG, "[ATBS_AT3646SocketReader][sendCommand]Exception during write!", e);
                errorCount++;
                if (errorCount > 10) {
                    getVbusDataSource().notifyError(getVehicleKey() + " connection timed out", true);
                    return;
                }
                pause();
            }
        }
    }

    /**
     * Collects one char per byte until '>' or '\n', dropping carriage returns. End of stream or an
     * interrupt returns whatever was gathered, which may be empty.
     */
    private String readResponse() {

        StringBuilder receivedData = new StringBuilder();

        try {
            int newChar;
            while (!Thread.currentThread().isInterrupted() && (newChar = getStream().getInputStream().read()) != -1) {
                char newCharToChar = (char) newChar;

                if (newCharToChar == '>' || newCharToChar == '\n') {
                    break;
                } else if (newCharToChar != 0x0D) {
                    //Aggregating
                    receivedData.append(newCharToChar);
                }
            }

            Log.i(TAG, "[ATBS_AT3646SocketReader][populateVbus]receivedData: " + receivedData.toString());

            return receivedData.toString();
        } catch (Throwable throwable) {
            // An IOException from the stream is rethrown unchanged, so it reaches ReaderLoop's
            // IOException handler even though this override declares no checked exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Takes the frame without its two-character prefix. The hex pair just before the final
     * checksum pair must equal the number of pairs ahead of those two. Example: a 12-character
     * string has (12 - 4) / 2 = 4 such pairs, so that pair must read 04.
     */
    private boolean verifyLength(String responseMessage) {
        Log.i(TAG, "[ATBS_AT3646SocketReader][verifyLength]Data: " + responseMessage);
        boolean isValid = false;

        // Together with the even-length rule, this means the shortest string that can pass has 6
        // characters.
        if (responseMessage.length() < 5) {
            return isValid;
        }

        if (responseMessage.length() % 2 != 0) {
            return isValid;
        }

        // A non-hex character here makes the frame invalid.
        int expectedLength;
        try {
            expectedLength = Integer.parseInt(responseMessage.substring(responseMessage.length() - 4, responseMessage.length() - 2), 16);
        } catch (NumberFormatException e) {
            return isValid;
        }

        if ((responseMessage.length() - 4) / 2 == expectedLength) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Adds every hex pair except the last, including the length pair, keeps the low 8 bits, and
     * compares the result with the last pair. Example: 01 FF 02 sums to 0x102, whose low byte is
     * 02, so the final pair must be 02. An odd length or a non-hex pair gives false.
     */
    private boolean verifyChecksum(String dataBytes) {
        Log.i(TAG, "[ATBS_AT3646SocketReader][verifyChecksum]Data: " + dataBytes);

        try {
            if (dataBytes.length() % 2 == 0) {
                int recdChecksum = Integer.parseInt(dataBytes.substring(dataBytes.length() - 2), 16);

                int length = dataBytes.length();
                int sum = 0;

                for (int i = 0; i < length - 2; i = i + 2) {
                    sum += Integer.parseInt(dataBytes.substring(i, i + 2), 16);
                }

                int checksum = sum & 0xFF;

                return checksum == recdChecksum;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "[ATBS_AT3646SocketReader][verifyChecksum]Data: " + dataBytes, e);
        }

        return false;
    }

    private void retryCommand() {
        pause();
        sendCommand(command);
    }

    /**
     * Restores the interrupt flag when the sleep is interrupted, so the surrounding while loops
     * see it and stop.
     */
    private void pause() {
        try {
            Thread.sleep(100); //milliseconds
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "[ATBS_AT3646SocketReader][parseData]Sleep Exception", e);
        }
    }

    private ResponseType classifyResponse(String responseData) {
        if (responseData.length() >= 30 && responseData.charAt(0) == '@' && (responseData.charAt(1) == 'Y' || responseData.charAt(1) == 'X'))
            return ResponseType.DATA;

        if (responseData.indexOf('*') != -1)
            return ResponseType.VIN;

        if (responseData.startsWith("@O"))
            return ResponseType.ODOMETER_LIST;

        if (responseData.contains("OK"))
            return ResponseType.OK;

        return ResponseType.NONE;
    }

    private boolean parseSimpleData(String interpretedData, VbusData dataVbus) {
        interpretedData = interpretedData.substring(2);

        if (verifyLength(interpretedData) && verifyChecksum(interpretedData)) {
            if (vinReceived)
                dataVbus.setVin(vin);
            //ECM VBus parse
            //Speed
            dataVbus.setVehicleSpeedKph((Integer.parseInt(interpretedData.substring(0, 2), 16) + Integer.parseInt(interpretedData.substring(2, 4), 16) * 256.0) / 256.0);
            //RPM
            dataVbus.setEngineSpeedRpm((Integer.parseInt(interpretedData.substring(4, 6), 16) + Integer.parseInt(interpretedData.substring(6, 8), 16) * 256.0) * 0.125);
            //Engine Hours
            dataVbus.setEngineTotalHours((Integer.parseInt(interpretedData.substring(8, 10), 16) + Integer.parseInt(interpretedData.substring(10, 12), 16) * 256 + Integer.parseInt(interpretedData.substring(12, 14), 16) * 256.0 * 256.0 + Integer.parseInt(interpretedData.substring(14, 16), 16) * 256.0 * 256.0 * 256.0) * 0.05);
            //Odometer
            dataVbus.setOdometerKm((Integer.parseInt(interpretedData.substring(16, 18), 16) + Integer.parseInt(interpretedData.substring(18, 20), 16) * 256 + Integer.parseInt(interpretedData.substring(20, 22), 16) * 256.0 * 256.0 + Integer.parseInt(interpretedData.substring(22, 24), 16) * 256.0 * 256.0 * 256.0) * 0.005);

            // One instant is shared by the sample and every field, so they all read as taken at
            // the same moment.
            DateTime now = DateTime.now();

            dataVbus.setTimestamp(now);
            dataVbus.setVehicleSpeedKphTimestamp(now);
            dataVbus.setEngineSpeedRpmTimestamp(now);
            dataVbus.setEngineTotalHoursTimestamp(now);
            dataVbus.setOdometerKmTimestamp(now);

            return true;
        } else {
            Log.d(TAG, "[ATBS_AT3646SocketReader][parseData]Checksum of simple data is incorrect!");
        }

        return false;
    }

    /**
     * Keeps the reply minus its first character and its last two. Example: a 20-character reply
     * yields a 17-character vin.
     */
    private boolean parseVin(String vinData) {
        vinData = vinData.substring(1);
        Log.d(TAG, "[ATBS_AT3646SocketReader][parseData]vinTemp: " + vinData);

        vin = vinData.substring(0, vinData.length() - 2);

        // An all-zero VIN is treated as no VIN
        if (vin.equals("00000000")) {
            vin = null;
        }
        // Set even when vin became null, so ATI is not sent again and later frames get a null VIN.
        vinReceived = true;
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast does not check anything at runtime and the original
        // throwable is thrown as is. The RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
