package com.solnonia.vtlib.vbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Intent;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.ControlFrame;
import com.pt.sdk.TrackerService;
import com.pt.sdk.Uart;
import com.pt.sdk.UartService;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.app.HostSyncFramework;
import com.solnonia.vtlib.app.StartPath;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.sync.model.SyncType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Plays a Pacific Track tracker on Robolectric's Bluetooth shadows. Made before the app connects, with the tracker's
 * address (the one saved on the vehicle) and VIN: the phone's Bluetooth is on and the system binds the SDK's
 * UartService. When the app opens a GATT to that address the tracker offers the UART service (control RX, TX with its
 * CCCD, binary RX), allows notifications and connects. It keeps every write the app makes in {@link #writes}, in order
 * (whole control frames and raw binary writes), and answers each request frame whose type is a key of {@link #answers}:
 * "RDI" with the device info, "RSV" (the settings) with "SSV". A test adds its own, e.g.
 * {@code answers.put("RFS", request -> "$SFS,STATUS=0")}; a responder answering null sends nothing.
 * {@link #send} hands frames to the app as TX notifications of at most 20 bytes, one at a time in order.
 */
public final class TrackerPeer {
    /** One write of the app: a whole control frame, or one binary write. */
    public static final class Write {
        public final boolean binary;
        public final byte[] bytes;

        Write(boolean binary, byte[] bytes) {
            this.binary = binary;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.US_ASCII);
        }
    }

    public final List<Write> writes = new CopyOnWriteArrayList<>();
    public final Map<String, Function<BaseRequest, String>> answers = new ConcurrentHashMap<>();
    /** Answers each binary write (e.g. a file transfer's frame); null sends nothing. */
    public volatile Function<byte[], String> binaryAnswer = bytes -> null;
    /** Out of range, the tracker lets a GATT the app opens never connect. */
    public volatile boolean inRange = true;
    /** While set, each write the app starts throws, as the phone's Bluetooth does once its process has died. */
    public volatile boolean throwing;
    private final String address;
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tracker");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream control = new ByteArrayOutputStream();
    private final BluetoothGattService uart = new BluetoothGattService(Uart.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Uart.TX_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    public TrackerPeer(String address, String vin) {
        this.address = address;
        answers.put("RDI", request -> "$SDI,STATUS=0,PRODUCT=PT30,VIN=" + vin + ",SERIAL=SN0042,MAIN_VI=65,1.1.39,BLE_VI=12,0.12");
        answers.put("RSV", request -> "$SSV,STATUS=0");
        tx.addDescriptor(new BluetoothGattDescriptor(Uart.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(new BluetoothGattCharacteristic(Uart.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        uart.addCharacteristic(new BluetoothGattCharacteristic(Uart.RX_BIN_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UartService service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, UartService.class),
                new ComponentName(context, UartService.class), service.onBind(null));
        shadowOf(adapter.getRemoteDevice(address)).setName("PT30-" + address.substring(12).replace(":", ""));
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Logs the driver in; the fleet's vehicle, with the asset sync, carries this tracker (as the device-type step and
     * the BLE scan save it), under the ELD rule, and becomes the driver's vehicle. Answers the dashboard.
     */
    public Activity logInWithItsVehicle() throws Exception {
        AppComponent component = VtApplication.getInstance().getAppComponent();
        Activity home = StartPath.logInToHome(StartPath.USER, StartPath.PASSWORD, false);
        component.getSyncManager().requestAssetSync(SyncType.INCREMENTAL_SYNC, component.getSessionManager().getForegroundSession());
        HostSyncFramework.runRequestedSyncs();
        IAsset vehicle = component.getAssetManager().getAssetByRemoteId(1);
        vehicle.setEldDeviceText(VbusDeviceName.PacificTrack.name()).setEldMacAddressText(address).setRegulationMode(RegulationMode.ELD);
        component.getAssetManager().updateAsset(vehicle);
        component.getAssetManager().setActiveVehicle(vehicle.getLocalId());
        return home;
    }

    private void onNewGatt(BluetoothGatt opened) {
        if (!inRange) return;
        ShadowBluetoothGatt shadow = shadowOf(opened);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        gatt = opened;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                if (throwing) throw new IllegalStateException("Bluetooth process died");
                heard(written);
                app.onCharacteristicWrite(g, written, status);
            }
        });
        // the link comes up a moment after the app's connectGatt has returned
        air.execute(() -> {
            for (int i = 0; i < 100 && TrackerService.getInstance().getDevice() == null; i++) pause(20);
            pause(100);
            shadow.notifyConnection(address);
        });
    }

    private synchronized void heard(BluetoothGattCharacteristic written) {
        byte[] bytes = written.getValue().clone();
        if (Uart.RX_BIN_CHAR_UUID.equals(written.getUuid())) {
            writes.add(new Write(true, bytes));
            String reply = binaryAnswer.apply(bytes);
            if (reply != null) send(reply);
            return;
        }
        control.write(bytes, 0, bytes.length);
        if (bytes[bytes.length - 1] != '\r') return;
        Write frame = new Write(false, control.toByteArray());
        control.reset();
        writes.add(frame);
        ControlFrame parsed = new ControlFrame(frame.text());
        Function<BaseRequest, String> answer = answers.get(parsed.mType);
        if (answer != null) {
            String reply = answer.apply(new BaseRequest(parsed));
            if (reply != null) send(reply);
        }
    }

    /** While busy, the phone's Bluetooth stack refuses each write the app starts. */
    public void busy(boolean busy) {
        shadowOf(gatt).setWriteCharacteristicResult(busy ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
    }

    /** Whether the app has sent a control frame of this type (e.g. "RSV"). */
    public boolean heard(String type) {
        return writes.stream().anyMatch(w -> !w.binary && new ControlFrame(w.text()).mType.equals(type));
    }

    /** Sends a frame ("$RE,SEQ=1,...") to the app, '\r' added, in TX notifications of at most 20 bytes. */
    public void send(String frame) {
        byte[] bytes = (frame + "\r").getBytes(StandardCharsets.US_ASCII);
        air.execute(() -> {
            for (int i = 0; i < bytes.length; i += 20) {
                tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length)));
                app.onCharacteristicChanged(gatt, tx);
            }
        });
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
