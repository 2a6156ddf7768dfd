/*
 * Runs a firmware upgrade as a state machine on its own looper thread. init() registers the
 * device's file-end handler and posts EV_START, which fetches device status, then the firmware
 * list from a web service, then downloads each listed file and streams it to the device over UART;
 * the three-argument init() skips straight to pushing a caller-supplied buffer. Each step ends by
 * posting the next event to mHandler, and most cases check mState, so an event arriving in the
 * wrong state ends the run through failed(). A file goes out one 20-byte frame per EV_FILE_PUSH
 * message; then the device's file-end request, or a 15 s timeout, decides whether the next file is
 * downloaded or the run ends. failed(), complete() and notRequired() quit the looper and report
 * through local broadcasts, so an instance serves one run.
 */
package com.pt.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.pt.TLog;
import com.pt.sdk.request.FileTransferStart;
import com.pt.sdk.request.FileUpdateEventHandler;
import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.AwsClient;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.FtpClient;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;
import com.pt.ws.VersionInfo;
import com.solnonia.vtlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UpgradeHandlerThread extends HandlerThread
{
    public final static String TAG = "PT";

    /**
     * Event codes carried in Message.what and dispatched by the switch in mHandler; EV_ERROR is
     * only used as a number inside a failure message.
     */
    public static final int EV_START        = 0,
                            EV_DS_RCVD      = 1,
                            EV_FW_RCVD      = 2,
                            EV_FILE_RCVD    = 3,
                            EV_FILE_PUSH    = 4,
                            EV_FILE_PUSHED  = 5,
                            EV_CANCEL       = 6,
                            EV_EOU          = 7,
                            EV_TIMEOUT      = 10,
                            EV_UPGRADE_NOT_REQUIRED = 11,
                            EV_ERROR        = 12;

    /**
     * Milliseconds pushContent() allows after the last frame for the device's file-end request
     * before EV_TIMEOUT fails the run.
     */
    private final static long RFE_WAIT_TO = 15 * 1000;
    /**
     * Every notify() and cancel() here uses this ID, so all stages update one notification.
     */
    public final static int NOTI_ID = 1;

    public Handler mHandler = null;

    public int mProgress = 0;
    NotificationManager mNotifyManager;
    Notification.Builder mBuilder;

    /**
     * mState normally moves IDLE, DS_RX, FW_RX, FILE_RX, FILE_PUSH, returns to FILE_RX for each
     * further file, and returns to IDLE when the run ends.
     */
    public final static int ST_IDLE = 100;
    public final static int ST_DS_RX = 101;      // Device status rcvd
    public final static int ST_FW_RX = 102;      // Firmware rcvd
    public final static int ST_FILE_RX = 103;    // Content downloaded
    public final static int ST_FILE_PUSH = 104;  // copying file

    protected int mState = ST_IDLE;

    VersionInfo mMainVI = null;
    VersionInfo mBLEVI = null;
    /**
     * Firmware entries in push order; mFilePos indexes the entry being downloaded or pushed, and
     * mFileContent holds its bytes.
     */
    ArrayList<Firmware> mFileList = new ArrayList<Firmware>();
    int mFilePos = 0;
    byte[] mFileContent = null;
    /**
     * Set by cancel() and by a bad file-end status respectively; pushContent() stops posting
     * frames once either is true.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted = false;

    UpgradeHandlerThread(TrackerService parent)
    {
        // The thread is started before the handler is built, so getLooper() has a looper to bind
        // mHandler to.
        super("UpgradeHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        start();
        TLog.i(TAG, "UHT: Starting ...");

        mNotifyManager = (NotificationManager) TrackerService.getInstance().mUartService.
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a notification channel, so one named "Upgrade" is created
        // there; earlier versions build without a channel.
        if (TrackerService.isPreO()) {
            mBuilder = TrackerService.PreO_Notification.getBuilder(TrackerService.getInstance().mUartService);
        } else {
            String CHANNEL_ID = TrackerService.O_Notification.channelCreate(TrackerService.getInstance().mUartService, "Upgrade");
            mBuilder = TrackerService.O_Notification.getBuilder(TrackerService.getInstance().mUartService, CHANNEL_ID);
        }
        mProgress = 0;
        mHandler = new Handler(getLooper())
        {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case EV_START:
                    {
                        // Only accepted from idle; a second EV_START during a run fails it with
                        // -8.
                        if (mState == ST_IDLE) {
                            getDeviceStatus();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_DS_RCVD:
                    {
                        if (mState == ST_DS_RX) {
                            // mLastStatus is null when the status request errored; telemetry is
                            // still posted and the firmware fetch proceeds either way.
                            TelemeteryMgt.post(TrackerService.getInstance().mUart.mBluetoothDeviceAddress, mLastStatus, TrackerService.getInstance().mModel.mDevInfo);
                            getFirmware();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_FW_RCVD:
                    {
                        if (mState == ST_FW_RX) {
                            // The state moves before download() so the EV_FILE_RCVD it posts
                            // passes the check below.
                            mState = ST_FILE_RX;
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = (Firmware)mFileList.get(mFilePos);
                                download(fw);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_FILE_RCVD:
                    {
                        if (mState == ST_FILE_RX) {
                            // ST_FILE_PUSH must be set before pushing so the later EV_TIMEOUT,
                            // EV_FILE_PUSHED and EV_EOU checks accept their events.
                            mState = ST_FILE_PUSH;
                            Firmware fw = (Firmware)mFileList.get(mFilePos);
                            push(fw, mFileContent);
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_FILE_PUSH:
                    {
                        // No state check: each message sends one frame, and pushContent() posts
                        // this event again for the next one.
                        pushContent(mFileContent);
                        break;
                    }
                    case EV_FILE_PUSHED:
                    {
                        // Posted by the file-end handler after FILE_OK. With 2 files: after file
                        // 0, mFilePos becomes 1, the state returns to ST_FILE_RX and this event is
                        // re-posted, taking the branch below to download file 1; after file 1,
                        // mFilePos is 2 and EV_EOU follows.
                        if (mState == ST_FILE_PUSH) {
                            mFilePos++;
                            if (mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            } else {
                                mHandler.sendEmptyMessage(EV_EOU);
                            }
                        } else if (mState == ST_FILE_RX) {
                            // Next file still has to be downloaded
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = (Firmware)mFileList.get(mFilePos);
                                download(fw);
                            }

                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_EOU:
                    {
                        if (mState == ST_FILE_PUSH) {
                            TLog.i(TAG, "UHT: EOU");
                            complete();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }
                    case EV_CANCEL:
                    {
                        TLog.i(TAG, "UHT: Cancel, State:" + mState);
                        // Accepted in any state; complete() skips the completed broadcast because
                        // cancel() set mIsCanceled before posting.
                        complete();
                        break;
                    }

                    case EV_UPGRADE_NOT_REQUIRED:
                    {
                        // Only valid right after getFirmware() found an empty list.
                        if (mState == ST_FW_RX) {
                            notRequired();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        }
                        break;
                    }

                    case EV_TIMEOUT:
                    {
                        // A timeout still queued after the state has moved on is ignored.
                        if (mState == ST_FILE_PUSH) {
                            failed(8, "No file ack from device");
                        }
                        break;
                    }
                    default:
                    {
                        TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + inputMessage.what);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Reply from the last GetDeviceStatus request, or null if that request errored.
     */
    BaseStatus mLastStatus = null;

    void getDeviceStatus()
    {
        TLog.i(TAG, "UHT: Get Device Status ");
        // Set before sending so the EV_DS_RCVD posted by either callback passes the ST_DS_RX
        // check.
        mState = ST_DS_RX;
        TrackerService.getInstance().sendRequest(new GetDeviceStatus(), new StatusHandler()
        {
            @Override
            public void onRecv(Context cntxt, BaseStatus b)
            {
                mLastStatus = b;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }

            @Override
            public void onError(Context cntxt)
            {
                mLastStatus = null;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }
        }, 500);
    }

    void getFirmware()
    {
        TLog.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;
        // Device info fields are checked in order and the first null fails the run with code 3.
        if (TrackerService.getInstance().getDeviceInfo() == null) {
            failed(3, "Device information is not available.");
        }
        else if (TrackerService.getInstance().getDeviceInfo().product == null) {
            failed(3, "Device information: missing product name");
        } else if (TrackerService.getInstance().getDeviceInfo().SN == null) {
            failed(3, "Device information: missing serial");
        } else if (TrackerService.getInstance().getDeviceInfo().mvi == null) {
            failed(3, "Device information: missing mvi");
        } else if (TrackerService.getInstance().getDeviceInfo().bvi == null) {
            failed(3, "Device information: missing bvi");
        } else {
            mMainVI = TrackerService.getInstance().getDeviceInfo().mvi;
            mBLEVI = TrackerService.getInstance().getDeviceInfo().bvi;
            TLog.i(TAG, "Main Version Info:" + mMainVI.text + "," + mMainVI.level);
            TLog.i(TAG, "BLE Version Info:" + mBLEVI.text + "," + mBLEVI.level);
            PtError err = new PtError();

            List<Firmware> fileList;
            // Devices whose name starts with "HOS" use CHFirmwareMgt; others use FirmwareMgt keyed
            // by the Bluetooth address.
            if(TrackerService.getInstance().getDevice().getName().startsWith("HOS")) {
                fileList = CHFirmwareMgt.get(TrackerService.getInstance().getDeviceInfo(), err);
            }else {
                fileList = FirmwareMgt.get(TrackerService.getInstance().mUart.mBluetoothDeviceAddress,
                        TrackerService.getInstance().getDeviceInfo(), err);
            }
            // A null list means the service call failed, with the details in err; failed() has
            // already quit the looper before the return.
            if (fileList == null) {
                failed(6, err.toString());
                TLog.w(TAG, "PT WS Error: " + err.toString());
                return;
            }

            // An empty list means nothing needs upgrading.
            if (fileList.isEmpty()) {
                mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
                return;
            }

            // Entries are appended to mFileList, which failed(), complete() and notRequired()
            // clear again.
            Iterator<Firmware> iter = fileList.iterator();
            while (iter.hasNext()) {
                Firmware fw = iter.next();
                TLog.d(TAG, "Model:" + fw.model + "," + fw.versionLabel + "," +
                        fw.versionLevel + "," + fw.url);
                mFileList.add(fw);
            }
            mHandler.sendEmptyMessage(EV_FW_RCVD);
        }
    }

    void download(Firmware fw)
    {
        TLog.i(TAG, "UHT: download: " + fw.url);
        PtError err = new PtError();

        byte[] content = null;
        String fileName = null;
        if (fw.url.startsWith("ftp")) {
            Uri uri = Uri.parse(fw.url);
            fileName = uri.getLastPathSegment();
            FtpClient fc = new FtpClient();
            content = fc.getFile(fw.url, err);

        } else {
            String url = "http://" + fw.url;
            Uri uri = Uri.parse(url);
            if (uri.isAbsolute() == false) {
                failed(6, "Firmware downloaded failed:malformed url");
                return;
            }
            fileName = uri.getLastPathSegment();
            AwsClient ac = new AwsClient();
            content = ac.getFile(fw.url, err);
        }

        mFileContent = content;

        if (mFileContent == null || mFileContent.length <= 0) {
            failed(6, "Downloaded failed:" + err.toString());
            return;
        } else {
            // Send event for file received
            if (isAlive()) {
                mHandler.sendEmptyMessage(EV_FILE_RCVD);
            }
        }
        // The notification is updated after EV_FILE_RCVD is queued, so the push may begin before
        // it shows.
        mBuilder.setContentTitle("Update").setContentText("Download " + fileName + "..." ).setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());

    }

    /**
     * mIndex is the offset of the next byte to send, mSendleft the payload length of the current
     * frame, mSeq the 2-bit frame sequence, and mNseq counts frames between progress updates.
     */
    int mSendleft = 0, mIndex = 0;
    int mSeq = 0, mNseq = 0;

     /**
      * Sends one frame per call: a header byte from getFrameHdr() plus up to 19 payload bytes in a
      * 20-byte array, then posts EV_FILE_PUSH so the next frame goes out on a later message. For a
      * 45-byte file the frames carry bytes 0-18, 19-37, then 38-44 with eou set; mIndex reaches 57
      * and the next call takes the end branch.
      */
     void pushContent(final byte[] cArray)
    {
        int total = cArray.length;
        if (mIndex < total && mIsCanceled == false && mIsAborted == false) {

            // Returning without posting EV_FILE_PUSH ends the frame chain.
            if (this.isInterrupted()) {
                TLog.w(TAG, "UHT: interupted");
                return;
            }
            mSendleft = total - mIndex;
            boolean eou = false;
            // Exactly 19 remaining bytes still fit the final frame, so eou is set then; unused
            // tail bytes of the last frame stay zero.
            if (mSendleft > 19) {
                mSendleft = 19;
                eou = false;
            } else {
                eou = true;
            }
            // Wrapping before use keeps the sequence in 0..3, which fits the 2 bits getFrameHdr()
            // gives it.
            if (mSeq == 4)
                mSeq = 0;

            // Wrapping at 10 makes progress get reported on frames 0, 10, 20 and so on.
            if (mNseq == 10)
                mNseq = 0;


            byte[] hdr_data = new byte[20];
            hdr_data[0] = getFrameHdr(eou, mSeq++, mSendleft);
            byte[] sendcopy = Arrays.copyOfRange(cArray, mIndex, mIndex + mSendleft);
            System.arraycopy(sendcopy, 0, hdr_data, 1, mSendleft);

            // A failed write ends the run with code 6 and no further frame is posted.
            if (!TrackerService.getInstance().mUart.writeBinaryData(hdr_data)) {
                failed(6, "Write error");
                return;
            }
            if (mNseq == 0) {
                mBuilder.setProgress(total, mIndex, false);
                mNotifyManager.notify(NOTI_ID, mBuilder.build());
                // Casting to float before multiplying avoids int overflow for large files; e.g.
                // mIndex 190 of total 1000 reports 19.
                emitProgressNotifications((int)(((float) mIndex * 100) / total));
            }
            mNseq++;
            if (mThrottleValue > 0) {
                try {
                    // mSeq is 1 right after a seq-0 frame was sent, so the sleep happens once
                    // every four frames.
                    if (mSeq == 1)
                        Thread.sleep(mThrottleValue);
                } catch (InterruptedException ex) {
                }
            }
            // Advancing by a full 19 even after a short last frame pushes mIndex to at least
            // total, which selects the end branch.
            mIndex = mIndex + 19;
            if (mIsCanceled == false && mIsAborted == false) {
                mHandler.sendEmptyMessage(EV_FILE_PUSH);
            }
        } else if (mIndex >= total && mIsCanceled == false && mIsAborted == false) {
            // End of transmit
            mBuilder.setProgress(total, total, false);
            mNotifyManager.notify(NOTI_ID, mBuilder.build());
            emitProgressNotifications(100);
            TLog.i(TAG, "UHT: File pushed. wait for acknowledgement ...");
            TrackerService.getInstance().mUart.invalidate();
            // Wait for the device's file completion event
            mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RFE_WAIT_TO);

        } else {
            // Reached when canceled or aborted; nothing is posted, so the push stops here.
            TLog.e(TAG, "UHT: >>>>>>");
        }
    }

    /**
     * Sends FileTransferStart with the type, file name and size; a zero status starts the frame
     * stream, a non-zero status fails with code 6, and an error fails with code 8.
     */
    public void push(Firmware fw, byte[] ip)
    {
        TLog.i(TAG, "UHT: push: " + fw.url + " of size: " + ip.length);
        TLog.d(TAG, "UHT: push: Thread:" + Thread.currentThread().getName());

        String url = "http://" + fw.url;
        Uri uri = Uri.parse(url);
        // The file name sent to the device is the last path segment of the URL.
        String fileName = uri.getLastPathSegment();
        mBuilder.setContentTitle("Update").setContentText("Copying " + fileName + "..." ).setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());

        final byte[] data = ip;
        final int tsize = data.length;
        mIndex = 0; mSeq = 0; mNseq = 0;   // each file is pushed from its first byte

        FileTransferStart xfr = new FileTransferStart(Long.toString(fw.type), fileName, tsize);
        TrackerService.getInstance().sendRequest(xfr, new StatusHandler()
        {
            @Override
            public void onRecv(Context context, BaseStatus baseStatus)
            {
                TLog.d(TAG, "UHT: onRecv: SFS");
                if (baseStatus.getCode() == 0) {
                    pushContent(data);
                } else {
                    failed(6, "SFS status:" + baseStatus.getCode());
                }
            }

            @Override
            public void onError(Context context)
            {
                failed(8, "SFS timeout!");
            }
        }, 2000);
    }

    /**
     * Entry point for a full upgrade; the file-end handler is registered before EV_START so the
     * device's FT_END request reaches mFileCompletionHandler, and the cancel and abort flags are
     * cleared so pushContent() will send.
     */
    public void init()
    {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, this.mFileCompletionHandler);
        mHandler.sendEmptyMessage(EV_START);
        mBuilder.setContentTitle("Update").setContentText("Download in progress ..." ).setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());
        String action = "com.pt.FUP.ACTION_UPLOAD_PROGRESS";
        emitNotifications(action);
        initThrottle();
    }

    /**
     * Pushes a caller-supplied buffer, skipping status, firmware list and download. The entry gets
     * url "/" + fileName so push() recovers fileName as the last path segment, and the state is
     * set to ST_FILE_RX so the posted EV_FILE_RCVD is accepted; push() uses the entry at mFilePos,
     * which is 0 on a new instance.
     */
    public void init(String fileName, Long type, byte[] d)
    {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, this.mFileCompletionHandler);

        mFileContent = d;
        Firmware fw = new Firmware();
        fw.type = type;
        fw.url = "/" + fileName;
        mFileList.add(fw);


        mState = ST_FILE_RX;
        mHandler.sendEmptyMessage(EV_FILE_RCVD);
        mBuilder.setContentTitle("Update").setContentText("Receieved " + fileName + "." ).setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(NOTI_ID, mBuilder.build());

        initThrottle();
    }

    /**
     * Handles the device's FT_END request: any pending EV_TIMEOUT is removed, FILE_OK moves on
     * through EV_FILE_PUSHED, and any other status or a parsing exception fails with code 6 and
     * sets mIsAborted.
     */
    RequestHandler mFileCompletionHandler = new RequestHandler()
    {
        @Override
        public void onRecv(Context context, BaseRequest mReq)
        {
            try
            {
                FileUpdateEventHandler rfeh = new FileUpdateEventHandler(mReq);
                FileUpdateEventHandler.FUP_STATUS fsts = rfeh.getUpdateStatus();
                TLog.i(TAG, "UHT: $RFE, status=" + mReq.getValue(BaseRequest.Key.fus));

                mHandler.removeMessages(EV_TIMEOUT);
                if (fsts == FileUpdateEventHandler.FUP_STATUS.FILE_OK) {
                    mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                } else {
                    failed(6, "Device upgrade status: " + fsts);
                    mIsAborted = true;
                }
            }
            catch (Exception e)
            {
                TLog.e(TAG, "Bad file completion, cf:" + mReq.toString(), e.fillInStackTrace());
                // The status text carries the number EV_ERROR (12).
                failed(6, "Device upgrade status: " + EV_ERROR);
                mIsAborted = true;
            }
        }
    };

    /**
     * The FT_END handler is removed first so later file-end requests are not handled, and
     * mIsCanceled stops pushContent() before EV_CANCEL runs complete().
     */
    public void cancel()
    {
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);
        mIsCanceled = true;
        if (isAlive()) {
            mHandler.sendEmptyMessage(EV_CANCEL);
        }
        TLog.d(TAG, "UHT: canceled.");
    }

    /**
     * Shared failure tear-down: broadcasts ACTION_UPLOAD_FAILED with errorCode and errorCause
     * extras, clears the notification, quits the looper and empties the file list and content.
     */
    void failed(Integer error, String cause)
    {
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);
        emitErrorNotification(error, cause);
        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
        TLog.w(TAG, "UHT: Failed, Error:" + error + ", cause:" + cause);
    }

    /**
     * Same tear-down as failed(), but broadcasts ACTION_UPLOAD_COMPLETED unless the run was
     * canceled.
     */
    void complete()
    {
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.FT_END, null);
        if (mIsCanceled == false) {
            String action = "com.pt.FUP.ACTION_UPLOAD_COMPLETED";
            emitNotifications(action);
        }
        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
        TLog.i(TAG, "UHT: completed.");
    }

    /**
     * Same tear-down as complete(), but the broadcast is ACTION_UPGRADE_NOT_REQUIRED.
     */
    void notRequired()
    {
        if (mIsCanceled == false) {
            String action = "com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED";
            emitNotifications(action);
        }
        mNotifyManager.cancel(NOTI_ID);
        quit();
        mState = ST_IDLE;
        mFileList.clear();
        mFileContent = null;
        TLog.i(TAG, "UHT: Update not required.");
    }

    /**
     * Packs eou into bit 7, seq into bits 6-5 and size into bits 4-0; seq is at most 3 and size at
     * most 19, so the fields do not overlap. E.g. eou, seq 2, size 7 gives 128|64|7 = 199, stored
     * as byte -57.
     */
    byte getFrameHdr(boolean eou, int seq, int size)
    {
        int t = eou ? 1 : 0;
        int s1 = t << 7;
        int s2 = seq << 5;
        int s3 = s1 | s2;
        int ret = s3 | size;
        return (byte) ret;
    }

    private void emitNotifications(String action)
    {
        Intent i_n = new Intent(action);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i_n);
    }

    private void emitProgressNotifications(Integer progress)
    {
        String action = "com.pt.FUP.ACTION_UPLOAD_PROGRESS";
        Intent i_n = new Intent(action);
        i_n.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i_n);
    }

    private void emitErrorNotification(Integer error, String cause)
    {
        String action = "com.pt.FUP.ACTION_UPLOAD_FAILED";
        Intent i_n = new Intent(action);
        i_n.putExtra("errorCode", error);
        i_n.putExtra("errorCause", cause);
        LocalBroadcastManager.getInstance(TrackerService.getInstance().mUartService.getApplicationContext()).sendBroadcast(i_n);
    }

    /**
     * Milliseconds pushContent() sleeps once every four frames; 0 disables it.
     */
    Integer mThrottleValue = 0;

    /**
     * SDK 19 and below read "uart.kk.throttle", SDK 21 and 22 read "uart.lp.throttle"; every other
     * version keeps the current value.
     */
    void initThrottle()
    {

        if (Build.VERSION.SDK_INT <= 19) {
            mThrottleValue = Configuration.mIntProps.get("uart.kk.throttle");
        } else if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
            mThrottleValue = Configuration.mIntProps.get("uart.lp.throttle");
        }

        TLog.i(TAG, "UHT: Throttle set for:" + mThrottleValue);
    }

    /**
     * Returns null for any len.
     */
    public byte[] pull(int len)
    {
        return null;
    }
}
