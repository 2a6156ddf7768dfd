/*
 * Talks to a serial vehicle-bus device over a StreamConnection using framed packets, and turns its
 * data frames into VbusData fields. start launches two threads. One runs a handshake state machine
 * that writes a SYNC, a confirmation or a pending message, then waits on a shared lock and
 * condition. The other polls the input stream every half second and hands each read to
 * processFrame. processFrame checks the start byte, end byte, length and a two-byte checksum, then
 * either sets a handshake or ACK flag and signals the condition, or parses the data into
 * currentVbusData and writes a reply frame. Both threads send through write, which serializes
 * output on the stream object and calls stop on an I/O error.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import io.reactivex.Observer;

import org.joda.time.DateTime;

/**
 * Extends BaseVbusReader and relies on its getStream, getVbusDataSource, getPreferences,
 * currentVbusData and processData.
 */
public final class GeotabSerialDataReader extends BaseVbusReader {
    /**
     * Set by the reader thread when an ACK frame passes processFrame's checks; read in
     * WAIT_FOR_ACK and cleared in PRE_IDLE, all under lock.
     */
    private boolean ackReceived;
    /**
     * Set on a valid handshake frame; read in WAIT_FOR_HANDSHAKE and IDLE and cleared in PRE_IDLE,
     * all under lock.
     */
    private boolean handshakeReceived;
    /**
     * When true in IDLE and no handshake is flagged, the state machine writes message and moves to
     * WAIT_FOR_ACK; PRE_IDLE clears it.
     */
    private boolean messagePending;
    /**
     * Bytes the IDLE state writes for a pending message; processFrame also stores its 0x84 reply
     * here before writing it.
     */
    private byte[] message;

    /**
     * Both thread fields are set by start; stop interrupts whichever of them exists.
     */
    private Thread readerThread;
    private Thread stateMachineThread;

    /**
     * Body of the 0x81 frame sent in SEND_CONFIRMATION; buildFrame wraps these four bytes into a
     * ten-byte frame.
     */
    private final byte[] confirmationBody = {45, 16, 0, 0};

    /**
     * Guards the three flags and each state-machine step; await releases it so the reader thread
     * can take it, set a flag and signal.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled by processFrame after it sets handshakeReceived or ackReceived, waking the state
     * machine from an untimed or timed wait.
     */
    private final Condition stateChanged = lock.newCondition();

    public GeotabSerialDataReader(
            Context appContext,
            AppPreferences devicePreferences,
            IUserSession userSession,
            Handler workerHandler,
            IAsset selectedVehicle,
            String managerName,
            StreamConnection streamAdapter,
            Observer<VbusData> vbusDataObserver,
            ConnectionListener errorHandler
    ) {
        super(
                appContext,
                devicePreferences,
                userSession,
                workerHandler,
                selectedVehicle,
                managerName,
                streamAdapter,
                vbusDataObserver,
                errorHandler);
        // Each argument is checked after the super call; a null one makes construction fail with
        // an exception naming that parameter.
        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(devicePreferences, "devicePreferences");
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(workerHandler, "workerHandler");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        Intrinsics.checkParameterIsNotNull(managerName, "managerName");
        Intrinsics.checkParameterIsNotNull(streamAdapter, "streamAdapter");
        Intrinsics.checkParameterIsNotNull(vbusDataObserver, "vbusDataObserver");
        Intrinsics.checkParameterIsNotNull(errorHandler, "errorHandler");
    }

    @Override
    protected void initialize() {
        // nothing to initialize for this device
    }

    @Override
    public void start() {
        initialize();

        // Both threads start at once as non-daemon threads, with no name or priority given; the
        // state machine is created first, so its SYNC can go out before the reader is polling.
        stateMachineThread = kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new StateMachineTask());
        readerThread = kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new ReaderTask());
    }

    // =============================================================================
    // Threads & The State Machine
    // =============================================================================

    /**
     * The state machine sends a SYNC and then waits for a HANDSHAKE. Once the HANDSHAKE is
     * received, a CONFIRMATION (of handshake) is sent and the machine goes idle, waiting for a
     * new handshake or a pending message. After a message is sent it waits for an ACK; if none
     * arrives, the process starts over with a SYNC.
     * <p>
     * SEND_SYNC -> WAIT_FOR_HANDSHAKE -> SEND_CONFIRMATION -> PRE_IDLE -> IDLE
     * WAIT_FOR_HANDSHAKE -> no handshake -> SEND_SYNC
     * IDLE -> HANDSHAKE -> SEND_CONFIRMATION
     * IDLE -> message pending -> WAIT_FOR_ACK -> if ACK, PRE_IDLE
     * if no ack -> SEND_SYNC -> WAIT_FOR_HANDSHAKE
     */
    public enum GeotabState {
        SEND_SYNC,
        WAIT_FOR_HANDSHAKE,
        SEND_CONFIRMATION,
        PRE_IDLE,
        IDLE,
        WAIT_FOR_ACK
    }

    /**
     * Adapts the state machine to Function0 so the thread helper can run it; the result is Unit.
     */
    private final class StateMachineTask extends Lambda implements Function0 {

        StateMachineTask() {
            super(0);
        }

        @Override
        public Object invoke() {
            runStateMachine();
            return Unit.INSTANCE;
        }

        public final void runStateMachine() {
            new GeotabStateMachine().run();
        }
    }

    private final class GeotabStateMachine implements Runnable {
        private GeotabState state = GeotabState.SEND_SYNC;
        private final String tag = "GeotabStateMachine";

        @Override
        public void run() {
            Log.i("GeotabSerialDataReader", "Third party SM started");

            // Runs one state step per pass; an interrupt caught below re-sets the flag, and that
            // ends this loop.
            while (!Thread.currentThread().isInterrupted()) {
                // Taken for every step and released in finally, so flag reads and writes here
                // never interleave with processFrame's.
                lock.lock();

                try {
                    switch (state) {
                        case SEND_SYNC:
                            // The SYNC is the single byte 'U', written while the lock is held.
                            write(new byte[]{'U'});
                            state = GeotabState.WAIT_FOR_HANDSHAKE;
                            break;
                        case WAIT_FOR_HANDSHAKE:
                            // wait for handshake, timeout 1 second
                            stateChanged.await(1000, TimeUnit.MILLISECONDS);
                            // The wait ends on a signal or after one second; either way the flag
                            // decides, so a missed handshake just sends another SYNC.
                            state = handshakeReceived ? GeotabState.SEND_CONFIRMATION :
                                    GeotabState.SEND_SYNC;
                            break;
                        case SEND_CONFIRMATION:
                            // With the four-byte body this gives 02 81 04, the body, two checksum
                            // bytes and 03.
                            byte[] confirmationMessage = buildFrame((byte) 0x81, confirmationBody);
                            write(confirmationMessage);
                            state = GeotabState.PRE_IDLE;
                            break;
                        case PRE_IDLE:
                            // Clearing here drops flags set before or during the last exchange, so
                            // IDLE reacts only to new events.
                            handshakeReceived = false;
                            ackReceived = false;
                            messagePending = false;
                            state = GeotabState.IDLE;
                            break;
                        case IDLE:
                            // just wait here for a transition
                            if (!handshakeReceived && !messagePending) {
                                // Waiting only when nothing is flagged keeps a signal that arrived
                                // before the lock was taken from being lost; this wait has no
                                // timeout.
                                stateChanged.await();
                            }
                            // A handshake wins over a pending message; if neither is set after
                            // waking, state stays IDLE and the next pass waits again.
                            if (handshakeReceived) {
                                state = GeotabState.SEND_CONFIRMATION;
                            } else if (messagePending) {
                                // The message is written while the lock is held; WAIT_FOR_ACK then
                                // gives the device five seconds to answer.
                                write(message);
                                state = GeotabState.WAIT_FOR_ACK;
                            }
                            break;
                        case WAIT_FOR_ACK:
                            // wait for ack, timeout 5 seconds
                            stateChanged.await(5000, TimeUnit.MILLISECONDS);
                            // Without an ACK the machine starts over with a SYNC rather than
                            // resending message.
                            state = ackReceived ? GeotabState.PRE_IDLE : GeotabState.SEND_SYNC;
                            break;
                    }
                } catch (InterruptedException ex) {
                    Log.w(tag, "StateMachine Interrupted", ex);
                    // Restoring the interrupt flag lets the while check see it once finally has
                    // released the lock.
                    Thread.currentThread().interrupt();
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    private final class ReaderTask extends Lambda implements Function0 {

        ReaderTask() {
            super(0);
        }

        @Override
        public Object invoke() {
            runReader();
            return Unit.INSTANCE;
        }

        public final void runReader() {
            // The input stream is fetched once, when the thread begins; a null stream fails the
            // runnable's constructor check.
            new GeotabReaderRunnable(getStream().getInputStream()).run();
        }
    }

    /**
     * Polls the input stream and passes each read's bytes to processFrame until the thread is
     * interrupted.
     */
    private final class GeotabReaderRunnable implements Runnable {
        private final String tag = "GeotabReaderRunnable";
        private final InputStream inputStream;

        public GeotabReaderRunnable(InputStream inputStream) {
            Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            // Thread.interrupted clears the flag as it reads it; an interrupt during the sleep is
            // re-set below, so this check ends the loop after one more read.
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e("", "ReaderThread interrupted");
                }

                byte[] buffer = new byte[512];
                try {
                    // A read can return fewer than 512 bytes; processFrame expects one read to
                    // hold one whole frame, so a frame split across reads fails its checks and is
                    // dropped.
                    int bytesRead = inputStream.read(buffer);
                    // Zero bytes or -1 at end of stream is skipped, and the loop polls again.
                    if (bytesRead > 0) {
                        // Create a properly sized buffer for the data received
                        byte[] data = new byte[bytesRead];
                        System.arraycopy(buffer, 0, data, 0, data.length);
                        processFrame(data);
                    }
                } catch (IOException ex) {
                    String ioErrorMsg = "Error reading from the Geotab";
                    FileLogger.logMessage(tag, ioErrorMsg);
                    ex.printStackTrace();
                    // The error is reported to the data source with true, and the loop keeps
                    // running rather than exiting.
                    getVbusDataSource().notifyError(ioErrorMsg, true);
                }
            }
        }
    }

    // =============================================================================
    // Geotab Communication Protocol (Reading)
    // =============================================================================

    public final void processFrame(byte[] data) {
        // Checks a frame laid out as 02, command, body length, body, two checksum bytes, 03, and
        // acts on commands 0x01, 0x02 and 0x21; frames that fail a check and other commands are
        // ignored. Runs on the reader thread.
        Intrinsics.checkParameterIsNotNull(data, "data");
        // Six bytes is the size of a frame with an empty body.
        if (data.length < 6) {
            return;
        }

        byte start = data[0];
        byte command = data[1];
        byte length = data[2];
        byte end = data[data.length - 1];

        if (start != 0x02) {
            return;
        }

        if (end != 0x03) {
            return;
        }

        // The body must end at least three bytes before the array end, leaving room for checksum
        // and end byte; with length 4, data needs at least 10 bytes.
        if (3 + length > data.length - 3) {
            return;
        }

        // The checksum is read from the two bytes just before the end byte, even when data holds
        // more than the declared body.
        byte[] providedChecksum = new byte[]{
                data[data.length - 3],
                data[data.length - 2]
        };

        // Covers start, command, length and body; for example 02 84 00 gives 86 0E.
        byte[] calculatedChecksum = checksum(data, 3 + length);

        if (!Arrays.equals(providedChecksum, calculatedChecksum)) {
            return;
        }

        switch (command) {
            // Flags change under lock so the state machine sees them, and signal wakes it from
            // IDLE or a timed wait.
            case 0x01: // handshake
                lock.lock();
                try {
                    handshakeReceived = true;
                    stateChanged.signal();
                } finally {
                    lock.unlock();
                }
                break;
            case 0x02: // ACK
                lock.lock();
                try {
                    ackReceived = true;
                    stateChanged.signal();
                } finally {
                    lock.unlock();
                }
                break;
            case 0x21:
                // Fields are parsed from the whole frame, header included, so offsets count the
                // three header bytes.
                updateVbusData(data);

                // reply to the data frame we just got from the device
                message = buildFrameWithDefaults(this, (byte) 0x84, null, 2, null);
                // The reply, 02 84 00 86 0E 03, goes out at once from the reader thread; write's
                // lock on the stream keeps it from interleaving with the state machine's writes.
                write(message);
                break;
        }
    }

    /**
     * Reads one field by absolute little-endian offset into the whole frame and scales it; returns
     * null when the frame is under 30 bytes, on an underflow, or for an unknown field name.
     */
    private Double parseField(byte[] data, String field) {
        if (data.length < 30) {
            return null; // not enough data.
        }
        try {
            switch (field) {
                case "VBUS_ODOMETER_KM":
                    // The signed int at offset 18 is scaled by 0.1, so raw 123456 gives 12345.6.
                    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(18) * 0.1;
                case "VBUS_VEHICLE_SPEED_KPH":
                    // Offset 15 is read as unsigned, so 0xC8 gives 200.0.
                    return (double) (data[15] & 0xFF);
                case "VBUS_ENG_TOTAL_HOURS":
                    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat(27) * 0.1;
                case "VBUS_ENG_RPM":
                    // The short is signed; raw 3200 gives 800.0.
                    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(16) * 0.25;
                case "VBUS_LATITUDE":
                    // The cast comes before the division, so it is floating-point: raw 452000000
                    // gives 45.2.
                    return (double) ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(7) / 10000000;
                case "VBUS_LONGITUDE":
                    return (double) ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(11) / 10000000;
            }
        } catch (BufferUnderflowException e) {
            Log.e("Error: ", "Failed to parse Geotab " + field);
        }
        return null;
    }

    /**
     * One timestamp is applied to every field, and a frame too short for parseField sets every
     * value to null.
     */
    private void updateVbusData(byte[] data) {
        DateTime time = DateTime.now();

        currentVbusData.setOdometerKmTimestamp(time);
        currentVbusData.setOdometerKm(parseField(data, "VBUS_ODOMETER_KM"));

        currentVbusData.setEngineTotalHoursTimestamp(time);
        currentVbusData.setEngineTotalHours(parseField(data, "VBUS_ENG_TOTAL_HOURS"));

        currentVbusData.setVehicleSpeedKphTimestamp(time);
        currentVbusData.setVehicleSpeedKph(parseField(data, "VBUS_VEHICLE_SPEED_KPH"));

        currentVbusData.setEngineSpeedRpmTimestamp(time);
        currentVbusData.setEngineSpeedRpm(parseField(data, "VBUS_ENG_RPM"));

        currentVbusData.setLatlonTimestamp(time);
        currentVbusData.setLatitude(parseField(data, "VBUS_LATITUDE"));
        currentVbusData.setLongitude(parseField(data, "VBUS_LONGITUDE"));
        currentVbusData.setTimestamp(time);

        // The value returned by processData replaces currentVbusData.
        currentVbusData = processData(currentVbusData);
    }

    // =============================================================================
    // Geotab Communication Protocol (Writing)
    // =============================================================================

    public final void write(byte[] abData) {
        // Called by both threads, so the block below synchronizes on the output stream object to
        // keep frames from interleaving.
        Intrinsics.checkParameterIsNotNull(abData, "abData");
        try {
            OutputStream streamAdaptor = getStream().getOutputStream();

            synchronized (streamAdaptor) {
                StreamConnection connection = getStream();
                OutputStream stream = connection != null ? connection.getOutputStream() : null;
                if (stream == null) throw new IOException();
                stream.write(abData);
                // Flushing sends the frame out before the monitor is released.
                getStream().getOutputStream().flush();
            }
        } catch (IOException ex) {
            Log.w("GeotabSerialDataReader", "Exception writing to Geotab", ex);
            if (getPreferences().isDebugLogging()) {
                FileLogger.logMessage("GeotabSerialDataReader", "Exception writing to Geotab");
            }
            // Any write failure stops the reader, which interrupts both threads.
            stop();
        }
    }

    /**
     * When bit 2 of mask is set, body is replaced by an empty array whatever was passed; otherwise
     * body is used as given and must not be null.
     */
    public static byte[] buildFrameWithDefaults(GeotabSerialDataReader reader, byte command, byte[] body, int mask, Object marker) {
        if ((mask & 2) != 0) {
            body = new byte[0];
        }
        byte[] frameBody = body;
        return reader.buildFrame(command, frameBody);
    }

    public final byte[] buildFrame(byte command, byte[] body) {
        Intrinsics.checkParameterIsNotNull(body, "body");
        // Frame size is the body plus six bytes: three header bytes, two checksum bytes and the
        // end marker.
        byte[] buffer = new byte[6 + body.length];

        buffer[0] = 0x02; // start
        buffer[1] = command; // command
        // Only one byte holds the length, so it stores the low 8 bits of body.length.
        buffer[2] = (byte) body.length; // length of body

        System.arraycopy(body, 0, buffer, 3, body.length); // copy body

        int bodyEndIndex = 3 + body.length;
        // The checksum covers everything written so far and lands right after the body.
        System.arraycopy(checksum(buffer, bodyEndIndex), 0, buffer, bodyEndIndex, 2); // copy checksum

        buffer[buffer.length - 1] = 0x03; // this is the end byte.

        return buffer;
    }

    /**
     * Keeps two running sums over the first length bytes, both wrapping at 8 bits: the first adds
     * each byte, and the second adds the first after each step. For 02 84 00 the first goes 02,
     * 86, 86 and the second goes 02, 88, 0E.
     */
    private byte[] checksum(byte[] array, int length) {

        byte[] checksum = new byte[2];
        checksum[0] = 0;
        checksum[1] = 0;

        for (int i = 0; i < length; i++) {
            checksum[0] += array[i];
            checksum[1] += checksum[0];
        }

        return checksum;
    }

    @Override
    public void stop() {
        // The threads are null until start runs, so stop before start only calls the base stop.
        if (stateMachineThread != null) {
            stateMachineThread.interrupt();
        }
        if (readerThread != null) {
            readerThread.interrupt();
        }
        super.stop();
    }
}
