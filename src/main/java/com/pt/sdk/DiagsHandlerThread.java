/*
 * Runs one diagnostics dump as a state machine on its own background looper. init registers
 * mDiagDumpHandler for dump requests and posts EV_START; startDiags sends StartDiags and moves to
 * ST_RDS_RX, and the device's status reply moves it to ST_RDD_RX. Each dump chunk is acked,
 * appended to dumpData and pushes the timeout back, and an empty chunk ends the dump. complete
 * URL-decodes the buffer, uploads it through DiagsMgt and broadcasts the filename, while failed
 * detaches the handler and broadcasts the error extras that AbstractTrackerStateObserver reads;
 * both quit the looper.
 */
package com.pt.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.pt.TLog;
import com.pt.sdk.request.StartDiags;
import com.pt.sdk.status.AckDiagDump;
import com.pt.ws.DiagsMgt;
import com.pt.ws.PtError;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagsHandlerThread extends HandlerThread {

	public static final String TAG = "PT";

	public static final int ST_IDLE = 100;
	public static final int ST_RDS_RX = 101;
	public static final int ST_RDD_RX = 102;

	public static final int EV_START = 0;
	public static final int EV_RDS_RCVD = 1;
	public static final int EV_RDD_RCVD = 2;
	public static final int EV_RDD_COMPLETED = 3;
	public static final int EV_TIMEOUT = 4;

	public Handler mHandler = null;
	final StringBuilder dumpData = new StringBuilder();
	protected int mState = ST_IDLE;
	/**
	 * Reset only in init; when true, complete reports failure even after a successful upload.
	 */
	boolean mIsCanceled = false;
	boolean mIsAborted = false;

	/**
	 * The same 10 000 ms limit covers the wait for the first chunk after the ack and each gap
	 * between chunks.
	 */
	private static final long RDD_WAIT_TO = 10 * 1000L;

	RequestHandler mDiagDumpHandler = new RequestHandler() {
		// The chunk is acked with its SEQ before the event is queued. A non-empty payload is
		// buffered; an empty one marks the end. If reading or acking throws, the dump is ended
		// with whatever was already buffered.
		public void onRecv(Context context, BaseRequest cf) {
			try {
				String seq = cf.getValue(BaseRequest.Key.SEQ);
				String data = cf.getValue(BaseRequest.Key.PAYLOAD);
				TLog.d(TAG, "Diag dump:" + seq + ", payload len" + data.length());
				TrackerService.getInstance().sendStatus(
						new AckDiagDump(0, seq));
				if (data.length() > 0) {
					dumpData.append(data);
					mHandler.sendEmptyMessage(EV_RDD_RCVD);
				} else {
					mHandler.sendEmptyMessage(EV_RDD_COMPLETED);
				}
			} catch (Exception e) {
				TLog.e(TAG, "Bad RDD, cf:" + cf.toString(), e.fillInStackTrace());
				mHandler.sendEmptyMessage(EV_RDD_COMPLETED);
			}
		}
	};

	DiagsHandlerThread(TrackerService parent) {
		super("DiagsHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
		// The thread has to be started before getLooper can hand back a looper for mHandler;
		// getLooper waits until the looper is ready.
		this.start();
		TLog.i(TAG, "DHT: Starting ...");
		TrackerService.getInstance().mUartService
				.getApplicationContext();
		mHandler = new Handler(getLooper()) {
			public void handleMessage(Message msg) {
				// Each event is accepted only in the one state that expects it; any other
				// combination ends the dump through failed with code -8.
				TLog.d(TAG, "ST:" + mState + ",EV:" + msg.what);
				switch (msg.what) {
				case EV_START:
					if (mState == ST_IDLE) {
						startDiags();
					} else {
						failed(
								-8,
								new StringBuilder()
										.append("Unhandled: State: ")
										.append(mState).append(", Event: ")
										.append(msg.what).toString());
					}
					break;
				case EV_RDS_RCVD:
					if (mState == ST_RDS_RX) {
						mState = ST_RDD_RX;
					} else {
						failed(
								-8,
								new StringBuilder()
										.append("Unhandled: State: ")
										.append(mState).append(", Event: ")
										.append(msg.what).toString());
					}
					break;
				case EV_RDD_RCVD:
					if (mState == ST_RDD_RX) {
						// The pending timeout is removed before a new one is posted, so each chunk
						// restarts the 10 second window rather than adding a second timer.
						mHandler.removeMessages(EV_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(EV_TIMEOUT,
								RDD_WAIT_TO);
					} else {
						failed(
								-8,
								new StringBuilder()
										.append("Unhandled: State: ")
										.append(mState).append(", Event: ")
										.append(msg.what).toString());
					}
					break;
				case EV_RDD_COMPLETED:
					if (mState == ST_RDD_RX) {
						mHandler.removeMessages(EV_TIMEOUT);
						complete();
					} else {
						failed(
								-8,
								new StringBuilder()
										.append("Unhandled: State: ")
										.append(mState).append(", Event: ")
										.append(msg.what).toString());
					}
					break;
				case EV_TIMEOUT:
					String cause;
					// A timeout arriving in ST_IDLE, such as one left over after completion, is
					// ignored.
					if (mState == ST_RDS_RX) {
						cause = "No Diag ack from device";
					} else if (mState == ST_RDD_RX) {
						cause = "No Dump from device";
					} else {
						return;
					}
					failed(8, cause);
					break;
				default:
					TLog.w(TAG, "DHT: Unhandled: State: " + mState
							+ ", Event: " + msg.what);
					break;
				}
			}
		};
	}

	void startDiags() {
		TLog.i(TAG, "DHT: StartDiags ");
		mState = ST_RDS_RX;

		TrackerService.getInstance().sendRequest(new StartDiags(),
				new StatusHandler() {
					public void onRecv(Context ctx, BaseStatus s) {
						TLog.i(TAG, "Diag started ...");
						s.getCode();
						// EV_RDS_RCVD is queued ahead of the delayed timeout, so by the time the
						// timeout fires the state is ST_RDD_RX and the cause reads "No Dump from
						// device".
						mHandler.sendEmptyMessage(EV_RDS_RCVD);
						mHandler.sendEmptyMessageDelayed(EV_TIMEOUT,
								RDD_WAIT_TO);
					}

					// A failed StartDiags request posts EV_TIMEOUT at once, which in ST_RDS_RX
					// fails with "No Diag ack from device".
					public void onError(Context ctx) {
						mHandler.sendEmptyMessage(EV_TIMEOUT);
					}
				}, 2000);
	}

	public void init() {
		// The handler is registered before EV_START is posted, so chunks that arrive right after
		// StartDiags are already captured.
		mIsAborted = mIsCanceled = false;
		TrackerService.getInstance().setReqHandler(BaseRequest.Type.DIAGS_DUMP,
				mDiagDumpHandler);
		mHandler.sendEmptyMessage(EV_START);
	}

	void failed(Integer errorCode, String cause) {
		TLog.w(TAG, "DHT: Failed, Error:" + errorCode + ", cause:" + cause);
		// Detaching the handler stops later chunks from reaching dumpData.
		TrackerService.getInstance().setReqHandler(BaseRequest.Type.DIAGS_DUMP,
				null);
		emitErrorNotification(errorCode, cause);
		quit();
		mState = ST_IDLE;
	}

	void complete() {
		try {
			// quit does not interrupt the message being handled, so the rest of complete still
			// runs on this thread.
			quit();
			String decoded = URLDecoder.decode(dumpData.toString(), "UTF-8");
			Date d = new Date();
			SimpleDateFormat s = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH-mm-ssZ");
			String filename = s.format(d) + "_"
					+ TrackerService.getInstance().mModel.mDevInfo.SN + ".log";
			DiagsMgt diag = new DiagsMgt();
			PtError rc = diag.put(filename, decoded);
			// A canceled dump, any non-200 upload and a completion that throws (no device serial,
			// say) are all reported as failure code 1.
			if ((!this.mIsCanceled) && rc.statusCode == 200) {
				emitNotifications("com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED",
						filename);
			} else {
				// failed quits and resets the state again; mState is then set to ST_IDLE once more
				// after the catch.
				failed(1, "PT WS Failure:" + rc.statusCode);
			}
		} catch (Exception e) {
			TLog.w(TAG, "DHT: completed", e.fillInStackTrace());
			failed(1, "PT WS Failure:" + e);
		}
		mState = ST_IDLE;
		TLog.i(TAG, "DHT: completed.");
	}

	private void emitNotifications(String action, String filename) {
		Intent i = new Intent(action);
		// The filename travels in the "filename" extra that AbstractTrackerStateObserver passes to
		// onDiagsDump.
		i.putExtra("filename", filename);
		LocalBroadcastManager.getInstance(
				TrackerService.getInstance().mUartService
						.getApplicationContext()).sendBroadcast(i);
	}

	private void emitErrorNotification(Integer errorCode, String cause) {
		Intent i = new Intent("com.pt.FUP.ACTION_DIAG_DUMP_FAILED");
		// These extras are read back by AbstractTrackerStateObserver, which uses -8 if errorCode
		// is absent.
		i.putExtra("errorCode", errorCode);
		i.putExtra("errorCause", cause);
		LocalBroadcastManager.getInstance(
				TrackerService.getInstance().mUartService
						.getApplicationContext()).sendBroadcast(i);
	}
}
