/*
 * Gives each reader one stream and one thread. Start launches ReaderLoop, which calls initialize
 * once, then repeats readVbusData followed by processData on currentVbusData until interrupted or
 * an IOException occurs. An IOException is logged, reported to Crashlytics, written to the file
 * log when file logging is on, and sent as a fatal error before the loop ends. An
 * InvalidVbusDataException only ends that one pass. Stop interrupts the thread and closes the
 * stream, and the loop closes it again on exit.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.exception.InvalidVbusDataException;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;

import java.io.IOException;

/**
 * Runs the read loop on its own thread. Subclasses hook in through initialize, called
 * once, and readVbusData, called on every pass.
 */
public abstract class BaseVbusReader extends AbstractVbusDataProcessor {
    
    private static final String TAG = "ab";

    private final ReaderLoop loop;
    private final Thread thread;
    
    private final class ReaderLoop implements Runnable {
        private final StreamConnection mStream;

        private ReaderLoop(StreamConnection stream) {
            this.mStream = stream;
        }
        
        private StreamConnection getStream() {
            return mStream;
        }

        @Override
        public void run() {
            // Runs on the reader thread, before the first readVbusData call.
            initialize();

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    readVbusData(currentVbusData);
                    // The object processData returns replaces currentVbusData, so the next pass
                    // fills that one.
                    currentVbusData = processData(currentVbusData);
                } catch (IOException e) {
                    // If the thread was already interrupted, for example by stop closing the
                    // stream mid-read, the loop ends without reporting an error.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    Log.e(getClass().getSimpleName(), "Error retrieving data:", e);

                    String currentVBusDeviceName = AssetManager.getAssetVbusService(getAsset()).getLabel();

                    String message = "StreamReader.run.IOException e=" + e.getMessage() + " device=" + currentVBusDeviceName;
                    
                    if (getPreferences().isFileLoggingEnabled()) {
                        FileLogger.logMessage(TAG, message);
                        FileLogger.logException(e);
                    }

                    Crashlytics.logException(new ReportException(TAG + "." + message, e));

                    String errorMessage = String.format("Request time out. %s connection will be reset.", getVehicleKey());
                    
                    getVbusDataSource().notifyError(errorMessage, true);
                    break;
                } catch (InvalidVbusDataException e) {
                    Log.e(getClass().getSimpleName(), "Invalid Vbus Data", e);
                }
            }

            release();
        }

        private void release() {
            FileUtils2.closeQuietly(mStream);
        }
    }
 
    BaseVbusReader(Context context, AppPreferences prefs, IUserSession userSession,
                   Handler handler, IAsset asset, String deviceId,
                   StreamConnection stream, io.reactivex.Observer<VbusData> vbusDataObserver,
                   ConnectionListener connectionListener) {
        super(context, prefs, userSession, handler, asset, deviceId, vbusDataObserver, connectionListener);
        this.loop = new ReaderLoop(stream);
        // The thread is only created here; start must be called to run it, and a Thread can be
        // started only once.
        this.thread = new Thread(loop);
    }

    @Override
    public void start() {
        thread.start();
    }

    @Override
    public void stop() {
        // The interrupt sets the flag the loop checks. Closing the stream then ends a blocking
        // read that the interrupt alone may not end.
        thread.interrupt();
        loop.release();
    }

    StreamConnection getStream() {
        return loop.getStream();
    }

    /**
     * Default does nothing; subclasses override it to send their opening command.
     */
    protected void initialize() {
    }

    /**
     * Default returns at once; subclasses block here until they have filled vbusData.
     */
    protected void readVbusData(VbusData vbusData) throws IOException {
    }
}
