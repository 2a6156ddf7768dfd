/*
 * Runs the tracker message loop on its own looper thread. Callers post inbound requests, inbound
 * statuses and outbound frames as messages, and the handler processes them one at a time. Each
 * outbound request is wrapped in a ReqTuple that records the status type expected in reply. Once
 * written, the tuple stays in mXmitQueue until a received status of that type removes it, or until
 * a delayed timeout message ends it with onError. Writes go through TrackerService's Uart, with
 * delayed retries when a write returns false, and mBusy decides whether a new frame is posted at
 * once or parked. The same loop also reads the device-information characteristics one at a time
 * and then turns on notifications.
 */
package com.pt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.pt.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serialises all frame traffic to the tracker on one looper thread. mXmitQueue holds sent requests
 * that still await their status reply. mPendingXmitQueue holds frames that arrived while a write
 * was in progress and are sent one per completed or abandoned write.
 */
public class MsgHandlerThread extends HandlerThread {
    public static final String TAG = "PT";

    /**
     * Message codes handled by mHandler. Code 99 is handled too but has no constant; only sendTest
     * posts it.
     */
    public static final int MSG_RX_REQ = 1;
    public static final int MSG_RX_STATUS = 2;
    public static final int MSG_TX_REQ = 3;
    public static final int MSG_TX_STATUS = 4;
    public static final int MSG_READ_DIS = 5;
    public static final int MSG_RX_DIS = 6;
    public static final int MSG_ENABLE_NOTI = 7;
    public static final int MSG_DISABLE_NOTI = 8;
    public static final int MSG_XMIT_REQ_TIMEOUT = 10;
    public static final int MSG_XMIT_STATUS_TIMEOUT = 11;
    public static final int MSG_RESET = 12;

    /**
     * Shared by all instances, and the constructor resets it to 0, so handles restart whenever a
     * new MsgHandlerThread is built.
     */
    static int sHANDLES = 0;

    /**
     * Device-information characteristics, read in list order by the MSG_READ_DIS and MSG_RX_DIS
     * cycle. The static block fills the list once per class load.
     */
    static protected ArrayList<UUID> sDIS_CHARS = new ArrayList<UUID>();
    /**
     * Timeout in ms stored in tuples built by sendStatus. MSG_TX_STATUS never schedules a timeout
     * message, so the value is only carried along.
     */
    public static final int STATUS_TIME_OUT = 20;
    public static final int FRAME_RETRY_TIMEOUT = 80;
    public static final int FRAME_RETRY_MAXCNT = 10;

    /**
     * Bound to this thread's looper in the constructor. Every message code is handled there, so
     * all frame writes and queue decisions made by the handler run on this one thread.
     */
    Handler mHandler = null;


    final Context mContext;
    /**
     * True while the looper thread is inside a write. _sendRequest and _sendStatus read it to
     * decide between posting a frame and parking it.
     */
    AtomicBoolean mBusy = new AtomicBoolean();
    /**
     * Most recent inbound EVENT request. It is stored before the connection check, so it is
     * updated even while the tracker is disconnected.
     */
    protected BaseRequest mLastEvent = null;
    /**
     * Maps an inbound request type to its handler and is filled by setReqHandler. A type with no
     * entry reaches no handler but still goes through the EVENT checks.
     */
    protected HashMap<String, RequestHandler> mInboundRequests = new HashMap<>();
    protected HashMap<String, StatusHandler> mPendingOutboundRequests = new HashMap<>();

    static {
        sDIS_CHARS.add(Uart.MAUNF_NAME_CHAR_UUID);
        sDIS_CHARS.add(Uart.MODEL_CHAR_UUID);
        sDIS_CHARS.add(Uart.FW_REV_CHAR_UUID);
    }

    /**
     * One outbound frame, together with the status type that answers it, the handler to notify,
     * its reply timeout in ms and its count of failed writes. equals compares handles, which each
     * new tuple draws from sHANDLES.
     */
    class ReqTuple {
        /**
         * Set only when a request write succeeds, and used to log round-trip and timeout times.
         */
        public long mTxTS;
        public final String mStatus;
        public final ControlFrame mFrame;
        public final StatusHandler mStatusHandler;
        public final int mTimeout;
        public final Integer handle;
        /**
         * Incremented on each failed write. Once it reaches FRAME_RETRY_MAXCNT, retrying stops.
         */
        public Integer retryCnt;

        ReqTuple(ControlFrame frame, String status, StatusHandler handler, int timeout) {
            super();
            mStatus = status;
            mFrame = frame;
            mStatusHandler = handler;
            mTimeout = timeout;
            handle = sHANDLES++;
            retryCnt = 0;
        }

        @Override
        public boolean equals(Object o) {
            ReqTuple tuple = (ReqTuple) o;
            return handle == tuple.handle;
        }
    }

    /**
     * Guarded by the instance lock and holds only request tuples; status tuples are never added. A
     * request joins when it is posted for writing and leaves on a matching status, a timeout,
     * giving up, or cancelAllRequests.
     */
    ArrayList<ReqTuple> mXmitQueue = new ArrayList<>();
    /**
     * Drained from the front, one tuple per finished write, so parked frames go out in the order
     * they were parked.
     */
    ArrayList<ReqTuple> mPendingXmitQueue = new ArrayList<>();

    /**
     * start() must come before creating mHandler, because getLooper waits until the thread's
     * looper exists. svc is not stored.
     */
    public MsgHandlerThread(Context ctx, TrackerService svc) {
        super("MsgHandlerThread");
        sHANDLES = 0;
        mContext = ctx;
        mBusy.set(false);
        start();
        mHandler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                TLog.i(TAG, "MH: Msg:" + msg.what + (mBusy.get() ? ", BUSY" : ", IDLE"));

                BaseRequest req;
                BaseStatus status;
                ReqTuple rt;
                Message m;

                switch (msg.what) {
                    // The registered handler runs before the EVENT checks, so it sees every
                    // request, including EVENT requests that arrive while disconnected.
                    case MSG_RX_REQ:
                        req = (BaseRequest) msg.obj;
                        RequestHandler reqHandler = mInboundRequests.get(req.mType);
                        if (reqHandler != null) {
                            reqHandler.onRecv(mContext, req);
                        }
                        if (req.mType.equals(BaseRequest.Type.EVENT.value())) {
                            mLastEvent = req;

                            // Returning here also skips the Uart resync below.
                            if (!TrackerService.getInstance().isConnected()) {
                                TLog.w(TAG, "MH: Ignore event, Tracker is disconnected!");
                                return;
                            }

                            EventParam e = EventParam.fromString(req.getValue(BaseRequest.Key.EVENT));
                            // A power-on or BLE-on event triggers a Uart sync.
                            if (e == EventParam.EV_POWER_ON || e == EventParam.EV_BLE_ON) {
                                TrackerService.getInstance().mUart.sync();
                            }
                        }
                        break;
                    // Takes the first outstanding request whose expected status type equals the
                    // received one, so with two outstanding requests of one type the older is
                    // answered first. A status with no match is logged as stale and dropped; this
                    // includes replies that arrive after a timeout or give-up removed the tuple.
                    case MSG_RX_STATUS:
                        status = (BaseStatus) msg.obj;
                        rt = null;
                        synchronized (MsgHandlerThread.this) {
                            for (ReqTuple r : mXmitQueue) {
                                if (r.mStatus.equals(status.mType)) {
                                    rt = r;
                                    break;
                                }
                            }
                            if (rt == null) {
                                TLog.w(TAG, "MH: -?- Rx stale status:" + status.mType);
                                return;
                            }
                            TLog.i(TAG, "MH: --- Rx status:" + status.mType + ", " +
                                    (System.currentTimeMillis() - rt.mTxTS) + "ms");
                            mXmitQueue.remove(rt);
                        }
                        TLog.d(TAG, "MH: Remove RT w/handle " + rt.handle);
                        // removeMessages matches on this tuple object, so only this request's
                        // timeout is cancelled and other requests' timeouts stay scheduled.
                        mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT, rt);
                        if (rt.mStatusHandler != null) {
                            rt.mStatusHandler.onRecv(mContext, status);
                        }
                        break;
                    case MSG_TX_REQ:
                        rt = (ReqTuple) msg.obj;
                        String req_type = rt.mFrame.mType;

                        // When the Uart is down, the request is not written. One parked frame is
                        // drained, and an undelayed timeout message is posted, so the caller still
                        // gets onError through the timeout path.
                        if (!TrackerService.getInstance().mUart.isConnected()) {
                            // Not connected: drop the frame and move on
                            TLog.i(TAG, "MH: *** " + req_type + " dropped!.");
                            TLog.d(TAG, "MH: after sending" + req_type + ", TX Q =" + mPendingXmitQueue.size());
                            synchronized (MsgHandlerThread.this) {
                                if (mPendingXmitQueue.size() > 0) {
                                    ReqTuple r = mPendingXmitQueue.remove(0);
                                    _sendNext(r);
                                }
                            }

                            m = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt);
                            mHandler.sendMessage(m);

                        } else {

                            // Set before writing, so frames submitted from other threads during
                            // the write are parked instead of posted.
                            mBusy.set(true);


                            try {
                                // A false return leads to the retry branch, while an exception
                                // skips retries entirely.
                                Boolean isXmitted = TrackerService.getInstance().mUart.writeControlFrame(rt.mFrame.toBytes());
                                if (isXmitted) {
                                    TLog.i(TAG, "MH: +++ " + req_type + " req xmitted.");
                                    rt.mTxTS = System.currentTimeMillis();
                                    // A timeout of 0 or less schedules nothing, so the tuple stays
                                    // in mXmitQueue until a matching status arrives or
                                    // cancelAllRequests clears it.
                                    if (rt.mTimeout > 0) {
                                        m = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt);
                                        mHandler.sendMessageDelayed(m, rt.mTimeout);
                                    }
                                    TLog.d(TAG, "MH: after sending " + req_type + ", Q =" + mPendingXmitQueue.size());
                                    synchronized (MsgHandlerThread.this) {
                                        // Not busy any more, so the drained frame is posted
                                        // rather than parked again.
                                        mBusy.set(false);
                                        if (mPendingXmitQueue.size() > 0) {
                                            ReqTuple r = mPendingXmitQueue.remove(0);
                                            _sendNext(r);
                                        }
                                    }
                                } else {
                                    // A failed write is retried up to 10 times, 80 ms apart, which
                                    // is about 800 ms before giving up. Giving up ends the request
                                    // as a timeout does and drains one pending frame.
                                    if (rt.retryCnt < FRAME_RETRY_MAXCNT) {
                                        //retry
                                        rt.retryCnt++;
                                        TLog.i(TAG, "MH: *** retrying REQ " + req_type);
                                        // The same tuple is reposted and stays in mXmitQueue
                                        // during the wait, so a status arriving meanwhile still
                                        // matches it.
                                        m = mHandler.obtainMessage(MSG_TX_REQ, rt);
                                        mHandler.sendMessageDelayed(m, FRAME_RETRY_TIMEOUT);

                                    } else {
                                        TLog.w(TAG, "MH: Giving up on :" + req_type);
                                        synchronized (MsgHandlerThread.this) {
                                            // Removing the tuple keeps a later status of this type
                                            // from matching a request that was never written.
                                            mXmitQueue.remove(rt);
                                            mBusy.set(false);
                                            if (mPendingXmitQueue.size() > 0) {
                                                ReqTuple r = mPendingXmitQueue.remove(0);
                                                _sendNext(r);
                                            }
                                        }
                                        if (rt.mStatusHandler != null) {
                                            rt.mStatusHandler.onError(mContext);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                TLog.e(TAG, "Write failed:" + rt.mFrame.toString(), e.fillInStackTrace());
                                mBusy.set(false);
                                // A write that threw is given up on at once, as after the retries.
                                synchronized (MsgHandlerThread.this) {
                                    mXmitQueue.remove(rt);
                                    if (mPendingXmitQueue.size() > 0) {
                                        ReqTuple r = mPendingXmitQueue.remove(0);
                                        _sendNext(r);
                                    }
                                }
                                if (rt.mStatusHandler != null) {
                                    rt.mStatusHandler.onError(mContext);
                                }
                            }

                            // Cleared on every path, including the retry path. During a retry's 80
                            // ms wait, new frames are therefore posted directly rather than
                            // parked.
                            mBusy.set(false);
                        }

                        break;
                    // Status frames go through the same write, retry and drain steps as requests.
                    // They are never in mXmitQueue, get no timeout, and are dropped with no
                    // callback when the Uart is down.
                    case MSG_TX_STATUS:
                        rt = (ReqTuple) msg.obj;
                        String status_type = rt.mFrame.mType;

                        if (!TrackerService.getInstance().mUart.isConnected()) {
                            // Not connected: drop the frame and move on
                            TLog.i(TAG, "MH: *** " + status_type + " dropped!.");
                            TLog.d(TAG, "MH: after sending" + status_type + ", TX Q =" + mPendingXmitQueue.size());
                            synchronized (MsgHandlerThread.this) {
                                if (mPendingXmitQueue.size() > 0) {
                                    ReqTuple r = mPendingXmitQueue.remove(0);
                                    _sendNext(r);
                                }
                            }
                        } else {

                            mBusy.set(true);

                            try {
                                Boolean isXmitted = TrackerService.getInstance().mUart.writeControlFrame(rt.mFrame.toBytes());
                                if (isXmitted) {
                                    TLog.i(TAG, "MH: +++ " + status_type + " status xmitted.");

                                    TLog.d(TAG, "MH: after sending" + status_type + ", TX Q =" + mPendingXmitQueue.size());
                                    synchronized (MsgHandlerThread.this) {
                                        // Not busy any more, so the drained frame is posted
                                        // rather than parked again.
                                        mBusy.set(false);
                                        if (mPendingXmitQueue.size() > 0) {
                                            ReqTuple r = mPendingXmitQueue.remove(0);
                                            _sendNext(r);
                                        }
                                    }
                                } else {
                                    if (rt.retryCnt < FRAME_RETRY_MAXCNT) {
                                        //retry
                                        rt.retryCnt++;
                                        TLog.i(TAG, "MH: *** retrying STATUS " + status_type);
                                        m = mHandler.obtainMessage(MSG_TX_STATUS, rt);
                                        mHandler.sendMessageDelayed(m, FRAME_RETRY_TIMEOUT);
                                    } else {
                                        TLog.w(TAG, "MH: Giving up on status :" + status_type);
                                        synchronized (MsgHandlerThread.this) {
                                            mBusy.set(false);
                                            if (mPendingXmitQueue.size() > 0) {
                                                ReqTuple r = mPendingXmitQueue.remove(0);
                                                _sendNext(r);
                                            }
                                        }
                                        // Tuples built by sendStatus carry a null handler, so for
                                        // them no callback runs when retries run out.
                                        if (rt.mStatusHandler != null) {
                                            rt.mStatusHandler.onError(mContext);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Unlike the request path, a status write that throws calls no
                                // handler.
                                TLog.e(TAG, "Write failed:" + rt.mFrame.toString(), e.fillInStackTrace());
                                mBusy.set(false);
                                synchronized (MsgHandlerThread.this) {
                                    if (mPendingXmitQueue.size() > 0) {
                                        ReqTuple r = mPendingXmitQueue.remove(0);
                                        _sendNext(r);
                                    }
                                }
                            }

                            mBusy.set(false);
                        }
                        break;
                    // Reached after the reply timeout, or at once for a request dropped while
                    // disconnected. Removing the tuple stops later statuses of its type from
                    // matching it before onError is reported.
                    case MSG_XMIT_REQ_TIMEOUT:
                        rt = (ReqTuple) msg.obj;
                        TLog.w(TAG, "MH: ??? Timeout for :" +
                                rt.handle + "," + rt.mFrame.mType + ", " +
                                (System.currentTimeMillis() - rt.mTxTS) + "ms");
                        synchronized (MsgHandlerThread.this) {
                            mXmitQueue.remove(rt);
                        }
                        if (rt.mStatusHandler != null) {
                            rt.mStatusHandler.onError(mContext);
                        }
                        break;
                    // Reads one characteristic per pass, using dis_pos as the index into
                    // sDIS_CHARS; each onRxChar call advances dis_pos and asks for the next read.
                    // With three entries, reads at positions 0, 1 and 2 are followed by a pass at
                    // 3 that resets dis_pos to 0 and enables notifications.
                    case MSG_READ_DIS:
                        // When disconnected, the sequence stops without resetting dis_pos, so the
                        // next MSG_READ_DIS resumes at the same position.
                        if (!TrackerService.getInstance().isConnected()) {
                            TLog.w(TAG, "MH: Ignore READ_DIS, Tracker is disconnected!");
                            return;
                        }

                        if (dis_pos < sDIS_CHARS.size()) {
                            TrackerService.getInstance().readCharacteristics(Uart.DIS_UUID, sDIS_CHARS.get(dis_pos));
                        } else {
                            dis_pos = 0;
                            sendEmptyMessage(MSG_ENABLE_NOTI);
                        }
                        break;
                    case MSG_RX_DIS:
                        dis_pos++;
                        sendEmptyMessage(MSG_READ_DIS);
                        break;
                    case MSG_ENABLE_NOTI:
                        if (TrackerService.getInstance().isConnected()) {
                            TrackerService.getInstance().mUart.setTXNotification(true);
                        }
                        break;
                    case MSG_DISABLE_NOTI:
                        if (TrackerService.getInstance().isConnected()) {
                            TrackerService.getInstance().mUart.setTXNotification(false);
                        }
                        break;
                    // Clears mPendingOutboundRequests and mBusy only. mXmitQueue,
                    // mPendingXmitQueue and messages already queued are left as they are.
                    case MSG_RESET:
                        mPendingOutboundRequests.clear();
                        mBusy.set(false);
                        TLog.i(TAG, "MH: Reseted.");
                        break;
                    // Test code posted by sendTest; it writes three fixed bytes as binary data.
                    case 99:
                        TLog.i(TAG, "MH: Test msg");
                        byte[] zTestData = {0x01, 0x02, 0x03};
                        TrackerService.getInstance().mUart.writeBinaryData(zTestData);
                        break;
                }
            }
        };
    }

    /**
     * Goes through the looper, so the reset takes effect after messages that were already queued.
     */
    void reset() {
        mHandler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Hands the request to the looper thread, so request handlers run there rather than on the
     * caller's thread.
     */
    protected void onRxRequest(BaseRequest req) {
        TLog.d(TAG, "MH: Rx Request: " + req.mType);

        Message m = mHandler.obtainMessage(MSG_RX_REQ, req);
        mHandler.sendMessage(m);
    }

    /**
     * Called with the instance lock held, for a tuple taken from the pending queue. It dispatches
     * on the first letter of the frame type, R for a request and S for a status; any other type is
     * logged and the tuple is discarded.
     */
    private void _sendNext(ReqTuple r) {
        String frameType = r.mFrame.mType;
        if (frameType.startsWith("R")) {
            _sendRequest(r);
        } else if (frameType.startsWith("S")) {
            _sendStatus(r);
        } else {
            TLog.w(TAG, "MH: Unexpected control frame: " + frameType);
        }
    }

    /**
     * Called with the instance lock held. A parked request is not added to mXmitQueue until it is
     * later posted, so no status can match it before it is written.
     */
    private void _sendRequest(ReqTuple r) {
        if (mBusy.get()) {
            // Busy: queue for later
            TLog.e(TAG, "MH: Busy " + r.mFrame.mType);
            mPendingXmitQueue.add(r);
        } else {
            mXmitQueue.add(r);
            TLog.d(TAG, "MH: sendRequest:RT w/handle " + r.handle + ",from:" +
                    Thread.currentThread().getName());
            Message m = mHandler.obtainMessage(MSG_TX_REQ, r);
            mHandler.sendMessage(m);
        }
    }


    /**
     * Looks up the status type that answers this request type. If none is mapped,
     * IllegalArgumentException is thrown on the caller's thread before anything is queued.
     * statusTimeout is in ms, and 0 or less means no timeout.
     */
    protected synchronized void sendRequest(BaseRequest req, StatusHandler h, int statusTimeout) {
        TLog.d(TAG, "MH: Tx Request: " + req.mType);

        String rspType = RequestStatusMap.REQ_STATUS_MAP.get(req.mType);
        if (TextUtils.isEmpty(rspType)) {
            throw new IllegalArgumentException("Request has no matching status defined!");
        }
        ReqTuple rt = new ReqTuple(req, rspType, h, statusTimeout);
        _sendRequest(rt);
    }

    /**
     * Drops every outstanding request without calling any handler and removes all timeout
     * messages. Parked frames and already-posted writes are untouched, so they may still be
     * written.
     */
    protected synchronized void cancelAllRequests() {
        mXmitQueue.clear();
        mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT);
    }

    /**
     * Matching against mXmitQueue happens later, on the looper thread.
     */
    protected void onRxStatus(BaseStatus status) {
        TLog.d(TAG, "MH: Rx Status:  " + status.mType + ",S=" + status.getValue(BaseStatus.Key.STATUS) + "," + status.getKV().size());

        Message m = mHandler.obtainMessage(MSG_RX_STATUS, status);
        mHandler.sendMessage(m);
    }

    private void _sendStatus(ReqTuple r) {
        if (mBusy.get()) {
            TLog.w(TAG, "MH: Busy " + r.mFrame.mType);
            mPendingXmitQueue.add(r);
        } else {
            Message m = mHandler.obtainMessage(MSG_TX_STATUS, r);
            mHandler.sendMessage(m);
        }
    }

    /**
     * Status frames expect no reply: the tuple uses its own type as the status type, has no
     * handler, and never enters mXmitQueue.
     */
    protected synchronized void sendStatus(BaseStatus status) {
        TLog.d(TAG, "MH: Tx Status: " + status.mType);
        ReqTuple rt = new ReqTuple(status, status.mType, null, STATUS_TIME_OUT);
        _sendStatus(rt);
    }

    /**
     * Keeps one handler per type, so a second call for the same type replaces the first. The map
     * is read on the looper thread without locking.
     */
    protected void setReqHandler(String reqType, RequestHandler h) {
        mInboundRequests.put(reqType, h);
    }

    protected void setNotification(boolean isEnabled) {
        mHandler.sendEmptyMessage(isEnabled ? MSG_ENABLE_NOTI : MSG_DISABLE_NOTI);
    }

    /**
     * Call once per completed characteristic read to advance the device-information sequence.
     */
    protected void onRxChar() {

        mHandler.sendEmptyMessage(MSG_RX_DIS);
    }

    /**
     * Index into sDIS_CHARS, read and changed only on the looper thread.
     */
    int dis_pos = 0;

    protected void initDeviceModel() {
    }

    protected void sendTest() {
        mHandler.sendEmptyMessage(99);

    }
}
