/*
 * Collects the settings for configuring a device from a scanned QR payload, runs the setup task
 * and reports the outcome. onCreateDialog parses the serial and model, derives deviceId and
 * pre-fills the PIN and admin password fields. The configure click validates the inputs, locks
 * them and starts a WvaSetupTask, which calls back onStatusChanged, onConfigured or
 * onConfigureFailed. A failure unlocks the inputs and opens a ConfirmDialog that offers to retry,
 * rescan or cancel. Progress and the locked state are saved to the instance bundle and restored
 * when the dialog is recreated. The listener hears of a cancel, a rescan request or the final
 * values.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.vbus.connection2.WifiConnector;
import com.solnonia.vtlib.vbus.utils.pairing.PairingMode;
import com.solnonia.vtlib.vbus.utils.pairing.QrConfigParser;
import com.solnonia.vtlib.vbus.utils.wva.VbusConfigCallback;
import com.solnonia.vtlib.vbus.utils.wva.VbusConfigException;
import com.solnonia.vtlib.vbus.utils.wva.WvaSetupTask;

import java.security.SecureRandom;
import java.util.Locale;

public class WvaConfigDialog extends BaseDialogFragment implements VbusConfigCallback{

    private static final String ARG_SCAN_RESULT = "ARG_SCAN_RESULT";

    private WvaConfigListener listener;

    /**
     * Serial and model come from the QR payload and deviceId from the serial. The other values are
     * captured at the configure click and handed to the listener by onConfigured.
     */
    private String vehicleSerial;
    private String deviceId;
    private String deviceName;
    private String pin;
    private String adminPassword;
    private String vehicleModel;

    private EditText deviceNameInput;
    private EditText pinInput;
    private EditText adminPasswordInput;
    private TextView progressText;
    private TextView statusText;
    private ProgressBar progressBar;
    private ViewGroup progressContainer;
    private LinearLayout pinInputLayout;
    private Spinner pairingModeSpinner;
    private Spinner baudRateSpinner;
    private Button configureButton;

    private PairingMode pairingMode;
    /**
     * Created on each configure click and kept so a recoverable failure can restart it.
     * onStatusChanged reads its step counts, and onDestroy stops it.
     */
    private WvaSetupTask configurator;

    /**
     * Shows the PIN row only when the selected option's text starts with "Pin". The configure
     * click uses the same prefix test to choose the pairing mode, so renaming the options in the
     * array resource changes both.
     */
    private AdapterView.OnItemSelectedListener pairingModeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            String currentPairingMode = (String)pairingModeSpinner.getItemAtPosition(pos);

            if(currentPairingMode.startsWith("Pin")){
                pinInputLayout.setVisibility(View.VISIBLE);
            }else{
                pinInputLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    public static WvaConfigDialog newInstance(String scanResult) {

        WvaConfigDialog f = new WvaConfigDialog();

        Bundle args = new Bundle();
        args.putString(ARG_SCAN_RESULT, scanResult);
        f.setArguments(args);

        f.setRetainInstance(true);

        return f;
    }

    public void setListener(WvaConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The raw payload is parsed again on every dialog creation, so a recreated dialog derives
        // the same serial, model and deviceId.
        QrConfigParser parser = QrConfigParser.parse(getArguments().getString(ARG_SCAN_RESULT));
        vehicleSerial = parser.getSerial();
        vehicleModel = parser.getModel();
        // deviceId drops the first four characters of the serial, so "ABCD1234" gives "1234". A
        // null serial gives an empty string, and a serial shorter than four characters makes
        // substring throw.
        deviceId = (parser.getSerial() == null ? "" : parser.getSerial().substring(4));

        Activity activity = getActivity();
        View contentView = activity.getLayoutInflater().inflate(R.layout.activity_wva_qr_code_configuration, null);

        deviceNameInput = (EditText) contentView.findViewById(R.id.qr_config_device_name);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        progressText = (TextView) contentView.findViewById(R.id.tv_progress);
        progressContainer = (ViewGroup) contentView.findViewById(R.id.progress_container);
        statusText = (TextView) contentView.findViewById(R.id.tv_status);
        contentView.findViewById(R.id.qr_config_button_bt).setVisibility(View.GONE);

        pinInput = (EditText) contentView.findViewById(R.id.qr_config_enter_pin);
        pinInputLayout = (LinearLayout)  contentView.findViewById(R.id.qr_config_pin_input);
        pairingModeSpinner = (Spinner) contentView.findViewById(R.id.qr_config_pairing_mode);
        ArrayAdapter<CharSequence> pairingModeSpinnerAdapter = ArrayAdapter.createFromResource(
                activity,
                R.array.qr_pairing_mode_options,
                android.R.layout.simple_spinner_item);
        pairingModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pairingModeSpinner.setAdapter(pairingModeSpinnerAdapter);
        pairingModeSpinner.setOnItemSelectedListener(pairingModeListener);

        baudRateSpinner = (Spinner) contentView.findViewById(R.id.qr_config_baud_rate);

        adminPasswordInput = (EditText) contentView.findViewById(R.id.qr_admin_password);

        //Pre-Populate Fields
        String initialPin =  String.format(Locale.US,"%d",derivePin(deviceId));
        pinInput.setText(initialPin); //Default Pin

        WifiConnector.sha256Hex(deviceId).toUpperCase();
        // The admin password field starts with a fixed default that the user can overwrite.
        String initialAdminPass = "admin";
        adminPasswordInput.setText(initialAdminPass);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons get null handlers here and are wired in onStart, so a configure click does
        // not close the dialog.
        builder.setTitle(R.string.configure_vbus_device)
                .setView(contentView)
                .setPositiveButton(R.string.configure_device, null)
                .setNeutralButton(R.string.back, null);

        // Restoring needs the view fields assigned above, so it must stay after the lookups.
        if (savedInstanceState != null) restoreProgressState(savedInstanceState);

        return builder.create();
    }

    private long derivePin(String deviceId){
        SecureRandom generator = new SecureRandom();
        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 shifts that to 10000000 to
        // 99999999. The result always has eight digits, which meets the eight-character minimum
        // checked at the configure click.
        return (long)generator.nextInt(90000000) + 10000000;
    }

    /**
     * Missing keys fall back to a hidden progress area, a 0/0 bar, empty texts and disabled
     * inputs.
     */
    private void restoreProgressState(Bundle savedInstanceState) {

        int progressVisible = savedInstanceState.getBoolean("isProgressVisible", false) ? View.VISIBLE : View.GONE;
        progressContainer.setVisibility(progressVisible);

        progressBar.setMax(savedInstanceState.getInt("progressTotal", 0));
        progressBar.setProgress(savedInstanceState.getInt("progress", 0));
        statusText.setText(savedInstanceState.getString("progressMessage", ""));
        progressText.setText(savedInstanceState.getString("progressString", ""));

        boolean isConfigEnabled = savedInstanceState.getBoolean("isConfigureEnabled", false);
        deviceNameInput.setEnabled(isConfigEnabled);
        pinInput.setEnabled(isConfigEnabled);
        pairingModeSpinner.setEnabled(isConfigEnabled);
        adminPasswordInput.setEnabled(isConfigEnabled);
        baudRateSpinner.setEnabled(isConfigEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isProgressVisible", progressContainer.getVisibility() == View.VISIBLE);
        outState.putInt("progress", progressBar.getProgress());
        outState.putInt("progressTotal", progressBar.getMax());
        outState.putString("progressMessage", statusText.getText().toString());
        outState.putString("progressString", progressText.getText().toString());
        // configureButton is assigned in onStart, and its enabled state stands for all the inputs,
        // which are locked and unlocked together.
        outState.putBoolean("isConfigureEnabled", configureButton.isEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();

        final AlertDialog configDialog = (AlertDialog) getDialog();
        if (configDialog == null) return;

        configureButton = configDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button follows the device name field, so inputs restored as disabled keep the button
        // disabled after recreation.
        configureButton.setEnabled(deviceNameInput.isEnabled());
        configureButton.setOnClickListener(view -> {

            //Device Name
            deviceName = deviceNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(deviceName)) {
                deviceNameInput.setError(getString(R.string.error_required_device_name));
                return;
            }

            //Pin input length
            pairingMode = ((String)pairingModeSpinner.getSelectedItem()).startsWith("Pin") ? PairingMode.PIN_MODE : PairingMode.PUSH_BUTTON_MODE;
            Editable pinEditable = pinInput.getText();
            if(pairingMode == PairingMode.PIN_MODE && TextUtils.isEmpty(pinEditable)){
                pinInput.setError(getString(R.string.error_required_pin));
                pinInput.requestFocus();
                return;
            } else if(pairingMode == PairingMode.PIN_MODE && TextUtils.getTrimmedLength(pinEditable) < 8){
                pinInput.setError(getString(R.string.error_pin_char_count_limit));
                pinInput.requestFocus();
                return;
            }
            pin = pinInput.getText().toString();

            // Admin password
            adminPassword = adminPasswordInput.getText().toString().trim();
            if (TextUtils.isEmpty(adminPassword)) {
                adminPasswordInput.setError(getString(R.string.error_required_admin_password));
                return;
            }

            //Serial Port Data
            int baudRate = Integer.parseInt( (String)baudRateSpinner.getSelectedItem());

            // Inputs are locked before start() so a second click cannot start another run on top
            // of this one.
            configureButton.setEnabled(false);
            deviceNameInput.setEnabled(false);
            pinInput.setEnabled(false);
            pairingModeSpinner.setEnabled(false);
            adminPasswordInput.setEnabled(false);
            baudRateSpinner.setEnabled(false);
            progressContainer.setVisibility(View.VISIBLE);
            // The task gets this fragment as its callback and the values captured above.
            configurator = new WvaSetupTask(getApplicationComponent().getNetworkUtils(), this, deviceName, pairingMode,
                    pin, adminPassword, vehicleSerial,vehicleModel, baudRate);
            configurator.start();
        });

        Button backButton = configDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Back notifies the listener before dismissing. No task is stopped here, but onDestroy
        // stops it.
        backButton.setOnClickListener(view -> {
            if (listener != null) listener.onCancelled(this);
            this.dismiss();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is not destroyed on a configuration change, so a running task
        // outlives rotation and is stopped only when the fragment really goes.
        if(configurator != null)
            { configurator.stop(); }
    }

    @Override
    public void onStatusChanged(String status) {
        statusText.setText(status);

        if (configurator != null) {
            // With step 3 of 7, the text reads "3 / 7" and the bar gets max 7 and progress 3.
            String progressStr = configurator.getStepCount() + " / " + configurator.getTotalSteps();
            progressText.setText(progressStr);

            progressBar.setMax(configurator.getTotalSteps());
            progressBar.setProgress(configurator.getStepCount());
        }
    }

    @Override
    public void onConfigured() {
        // Passes the values captured at the click, together with deviceId, serial and model, and
        // then dismisses.
        if (listener != null) listener.onConfigureRequested(this, deviceName, pairingMode, deviceId, pin, adminPassword, vehicleSerial, vehicleModel);
        this.dismiss();
    }

    @Override
    public void onConfigureFailed(Throwable e) {
        // Unlocking first lets the user edit the inputs and press configure again, which builds a
        // new task.
        configureButton.setEnabled(true);
        deviceNameInput.setEnabled(true);
        pinInput.setEnabled(true);
        pairingModeSpinner.setEnabled(true);
        adminPasswordInput.setEnabled(true);
        baudRateSpinner.setEnabled(true);

        // A failure counts as recoverable only when it is a VbusConfigException that says so. Any
        // other Throwable gets the layout without try again.
        boolean isRecoverable = e instanceof VbusConfigException && ((VbusConfigException)e).isRecoverable();
        String msg = String.format(getString(R.string.error_while_configuring_device_format), e.getMessage());

        Bundle b = new Bundle();
        b.putBoolean("isRecoverable", isRecoverable);

        ConfirmDialog f;

        // The recoverable layout adds a try-again button to the rescan and cancel buttons of the
        // other layout.
        if (isRecoverable) {
            f = ConfirmDialog.newInstance(
                    getString(R.string.cg_error_dialog_title),
                    msg,
                    getString(R.string.try_again),
                    getString(R.string.rescan_qr_code),
                    getString(R.string.cancel),
                    b
            );
        } else {
            f = ConfirmDialog.newInstance(
                    getString(R.string.cg_error_dialog_title),
                    msg,
                    getString(R.string.rescan_qr_code),
                    getString(R.string.cancel),
                    b
            );
        }

        f.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                // Restarts the same task, which still holds the values captured at the first
                // configure click. In the non-recoverable layout this button is rescan.
                if (isRecoverable && configurator != null) {
                    configureButton.setEnabled(false);
                    deviceNameInput.setEnabled(false);
                    pinInput.setEnabled(false);
                    pairingModeSpinner.setEnabled(false);
                    adminPasswordInput.setEnabled(false);
                    baudRateSpinner.setEnabled(false);
                    configurator.start();
                } else if (!isRecoverable) {
                    rescan();
                }
                resetProgress();
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {
                // The progress area is hidden and the bar reset, and the inputs stay unlocked from
                // the failure handling above.
                progressContainer.setVisibility(View.GONE);
                resetProgress();
            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {
                progressContainer.setVisibility(View.GONE);
                resetProgress();
                rescan();
            }
        });

        // commitAllowingStateLoss lets the error dialog be added even when the failure arrives
        // after the fragment state has been saved.
        getFragmentManager().beginTransaction().add(f, null).commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message of the retained dialog so view teardown during a
        // configuration change is not reported as a dismissal.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void rescan() {
        // Notifies before dismissing, so the listener still gets this fragment.
        if (listener != null) listener.onRescanRequested(this);
        this.dismiss();
    }

    private void resetProgress() {
        // Only the bar is zeroed; the status and step texts keep their last values.
        progressBar.setMax(0);
        progressBar.setProgress(0);
    }

    interface WvaConfigListener {
        void onCancelled(DialogFragment dialog);
        void onRescanRequested(DialogFragment dialog);
        void onConfigureRequested(DialogFragment dialog, String name, PairingMode mode, String deviceId, String pin, String adminPassword, String serial, String model);
    }
}
