/*
 * Talks to an ELM32x adapter over a stream connection, sets it up once, then polls vehicle values
 * and stores the parsed readings in the shared current data record. The constructor maps the
 * adapter type to a protocol name, and that name picks both the setup commands and the poll
 * commands. initialize, readVbusData and applyBaudRate each build a list of ElmCommand objects and
 * hand it to runCommands. runCommands executes the list in order, tracks errors in a counter that
 * is kept between runs, and reports back through a CommandCallback. Successful poll replies go
 * through processResponse, which checks each value before writing it.
 */
package com.solnonia.vtlib.vbus.valdelin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.logging2.FileLogger;
import com.solnonia.vtlib.vbus.connection.StreamConnection;
import com.solnonia.vtlib.vbus.connection2.ConnectionListener;
import com.solnonia.vtlib.vbus.connection2.DataParameter;
import com.solnonia.vtlib.vbus.utils.J1939Speed;
import com.solnonia.vtlib.vbus.utils.elm.ElmCommand;
import com.solnonia.vtlib.vbus.utils.j1939.AtCommand;
import com.solnonia.vtlib.vbus.utils.j1939.EngineTotalHours;
import com.solnonia.vtlib.vbus.utils.j1939.J1939EngineRpm;
import com.solnonia.vtlib.vbus.utils.j1939.Odometer;
import com.solnonia.vtlib.vbus.utils.j1939.Vin;
import com.solnonia.vtlib.vbus.utils.j1939.WheelBasedSpeed;
import com.solnonia.vtlib.vbus.utils.obd.EngineRpm;
import com.solnonia.vtlib.vbus.utils.obd.VehicleSpeed;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * ELM32x Bluetooth adapter reader for {@link BaseVbusReader} (J1939, J1708 or automatic OBD protocol).
 */
public class Elm32xBluetoothManager extends BaseVbusReader {
    
    private static final String TAG = "k";
    /**
     * Used as the protocol name for ELM325_J1708 adapters, and compared against protocolName to
     * tell that case apart from the OBD protocol names.
     */
    private final String protocol = "J1708";
    /**
     * Set once in the constructor: the SAE_J1939_CAN name, the J1708 value above, or the AUTO name
     * for any other adapter type.
     */
    private final String protocolName;
    private final VbusDeviceType adapterType;
    
    /**
     * Counts consecutive failures across runCommands calls. Any successful command resets it to
     * zero, and once it goes above 30 the run ends with a connection error.
     */
    private int errorCount = 0;
    /**
     * Numbers commands in the order they are built. It is reset only in initialize, so poll and
     * baud-rate commands keep counting upward after setup.
     */
    private long sequenceNumber;
    /**
     * Set only in the setup callback's onFinished, so initialize does nothing once a setup run has
     * finished.
     */
    private boolean initialized = false;
    /**
     * Null until setInitialBaudRate or switchBaudRate assigns it; only used for ELM327_J1939
     * adapters.
     */
    private J1939Speed baudRate;
    
    Elm32xBluetoothManager(Context context, AppPreferences preferences, IUserSession userSession, Handler handler,
            IAsset asset, String deviceId, StreamConnection stream, VbusDeviceType adapterType,
            io.reactivex.Observer<VbusData> vbusDataSource, ConnectionListener connectionListener) {
        super(context, preferences, userSession, handler, asset, deviceId, stream, vbusDataSource,
                connectionListener);
        this.adapterType = adapterType;
        // ELM327_J1939 selects the CAN J1939 protocol and ELM325_J1708 keeps the J1708 name. Every
        // other adapter type falls back to automatic protocol detection.
        switch (adapterType) {
            case ELM327_J1939:
                this.protocolName = com.github.pires.obd.enums.ObdProtocols.SAE_J1939_CAN.name();
                break;
            case ELM325_J1708:
                this.protocolName = protocol;
                break;
            default:
                this.protocolName = com.github.pires.obd.enums.ObdProtocols.AUTO.name();
                break;
        }
    }
    
    @Override
    protected void initialize() {
        // Run the adapter initialization sequence only once
        if (initialized) return;
        
        // Sequence numbers restart at 1 for the setup list, because addCommand pre-increments.
        sequenceNumber = 0; // Reset sequence
        // keepExecuted is true, so a failing setup command is retried in place until it succeeds
        // or the error limit is hit.
        runCommands(buildInitCommands(), true, new CommandCallback() {
            @Override
            public void onSuccess(ElmCommand command) {
            }
            
            @Override
            public void onError(ElmCommand command, Throwable exception) {
                // Only the unsupported-command branch calls onError. Counting it here as well
                // makes an unsupported setup command that keeps repeating reach the limit of 30.
                errorCount++;
            }
            
            @Override
            public void onFinished() {
                // Runs when the list empties or the thread is interrupted, but not when the error
                // limit ends the run. An interrupted setup therefore still counts as initialized.
                initialized = true;
            }
        });
    }
    
    @Override protected Set<DataParameter> getRequiredFlags() {
        // Vehicle speed is dropped from the flags the base reader requires, so this reader does
        // not need a speed reading.
        Set<DataParameter> flags =  super.getRequiredFlags();
        flags.remove(DataParameter.VEHICLE_SPEED);
        return flags;
    }
    
    public void setInitialBaudRate() {
        if (adapterType != VbusDeviceType.ELM327_J1939) return;
        // A stored baud of 0 means unset and keeps J1939_11. A value equal to J1939_11's bit rate
        // also picks J1939_11. Any other nonzero value picks J1939_15.
        int seq = getAsset().getBaud();
        baudRate = J1939Speed.J1939_11;
        if (seq != 0) {
            baudRate = (seq == J1939Speed.J1939_11.getBitRate()) ? J1939Speed.J1939_11 : J1939Speed.J1939_15;
        }
        // Sends the matching adapter commands and saves the chosen bit rate back to the asset.
        applyBaudRate(baudRate, "Initial Baud was set ");
    }
    
    public void switchBaudRate() {
        if (adapterType != VbusDeviceType.ELM327_J1939) return;
        // If setInitialBaudRate never ran, baudRate is null and the toggle picks J1939_11.
        baudRate = baudRate == J1939Speed.J1939_11 ? J1939Speed.J1939_15 : J1939Speed.J1939_11;
        applyBaudRate(baudRate, "Baud rate switched");
    }
    
    @Override protected void readVbusData(VbusData data) {
        // The timestamp goes on the argument, while processResponse writes readings into the
        // currentVbusData field.
        data.setTimestamp(DateTime.now());
        // The poll list is rebuilt on every call. With keepExecuted false, each command is tried
        // once per poll, whether or not it succeeds.
        runCommands(buildPollCommands(), false, new CommandCallback() {
            @Override
            public void onSuccess(ElmCommand command) {
                processResponse(command);
            }
            
            @Override
            public void onError(ElmCommand command, Throwable exception) {
            }
            
            @Override
            public void onFinished() {
            }
        });
    }
    
    // With keepExecuted set, a command stays at the head of the list until it runs without an exception
    private void runCommands(List<ElmCommand> commands, boolean keepExecuted, CommandCallback callback) {
        while(commands.size() > 0 && !Thread.currentThread().isInterrupted()) {
            // Without keepExecuted, the command is removed before it runs, so a failure moves on
            // to the next command instead of retrying.
            ElmCommand elmCommand = keepExecuted ? commands.get(0) : commands.remove(0);
            try {
                elmCommand.setState(ElmCommand.CommandState.RUNNING);
                // Runs blocking on the connection's streams; each command writes its request and
                // reads the reply.
                elmCommand.getCommand().run(getStream().getInputStream(), getStream().getOutputStream());
                callback.onSuccess(elmCommand);
                // Removed only after success, so in keepExecuted mode the same command is retried
                // on the next pass.
                if (keepExecuted) commands.remove(0);
                errorCount = 0;
            } catch (com.github.pires.obd.exceptions.UnsupportedCommandException e) {
                elmCommand.setState(ElmCommand.CommandState.NOT_SUPPORTED);
                Log.e(TAG, "Unsupported command: " + elmCommand.getCommand().getName(), e);
                callback.onError(elmCommand, e);
            } catch (com.github.pires.obd.exceptions.NonNumericResponseException e) {
                elmCommand.setState(ElmCommand.CommandState.EXECUTION_ERROR);
                Log.e(TAG, "NonNumeric response: " + elmCommand.getCommand().getName());
                // Non-numeric replies count toward the limit only in keepExecuted mode. During
                // polling they are logged and skipped.
                if (keepExecuted) errorCount++;
            } catch (com.github.pires.obd.exceptions.ResponseException e) {
                elmCommand.setState(ElmCommand.CommandState.FINISHED);
                Log.e(TAG, "ResponseException: " + elmCommand.getCommand().getName(), e);
                if (keepExecuted) errorCount++;
            } catch (IOException e) {
                elmCommand.setState(ElmCommand.CommandState.EXECUTION_ERROR);
                Log.e(TAG, "Failed to run ELM327 command." + elmCommand.getCommand().getName()  + " -> " + e.getMessage());
                errorCount++;
                // Waits briefly after a stream error before the next attempt. pause restores the
                // interrupt flag if the sleep is interrupted.
                pause(50);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes the loop condition end the run on its next
                // check.
                Thread.currentThread().interrupt();
                elmCommand.setState(ElmCommand.CommandState.EXECUTION_ERROR);
                Log.e(TAG, "Failed to run ELM327 command." +
                        elmCommand.getCommand().getName()  + " -> " + e.getMessage());
                errorCount++;
            } catch (Exception e) {
                elmCommand.setState(ElmCommand.CommandState.EXECUTION_ERROR);
                Log.e(TAG, "Failed to run ELM327 command." +
                        elmCommand.getCommand().getName()  + " -> " + e.getMessage());
                if (keepExecuted) errorCount++;
            }
            // This check runs after every command. Reaching 31 errors reports the error and
            // returns without calling onFinished.
            if (errorCount > 30){
                getVbusDataSource().notifyError("ELM connection timed out", true);
                return;
            }
        }
        // Reached when the list is empty or the thread was interrupted.
        callback.onFinished();
    }
    
    private void processResponse(ElmCommand elmCommand) {
        String logMsg;
        String resp =  elmCommand.getCommand().getCalculatedResult();
        // Both the library command names and the custom J1939 names map to the same fields. Names
        // that match no case are ignored.
        switch (elmCommand.getCommand().getName()) {
        case "Vehicle Speed":
        case "VBUS_VEHICLE_SPEED_KPH":
            try {
                Double speed =  Double.valueOf(resp);
                // Readings above 160 are stored as null rather than rejected. For example, 200.0
                // becomes null and 90.0 is kept.
                speed = (speed > 160.0) ? null : speed;
                currentVbusData.setVehicleSpeedKph(speed);
                currentVbusData.setVehicleSpeedKphTimestamp(DateTime.now());
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_VEHICLE_SPEED_KPH " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
            
        case "Engine RPM":
        case "VBUS_ENG_RPM":
            try{
                double rpm =  Double.valueOf(resp);
                // Negative values leave the record unchanged. Values above 8100 are treated as a
                // stopped engine, so 9000 is stored as 0.
                if(rpm < 0.0){
                    return;
                }
                if(rpm > 8100.0){
                    rpm = 0;
                }
                if(rpm == 0) {
                    // With the engine at 0 rpm, odometer and engine hours are carried over from
                    // the last record, and their timestamps are refreshed.
                    VbusData vData = getLastVbusData();
                    currentVbusData.setOdometerKm(vData.getOdometerKm());
                    currentVbusData.setEngineTotalHours(vData.getEngineTotalHours());
                    currentVbusData.setOdometerKmTimestamp(DateTime.now());
                    currentVbusData.setEngineSpeedRpmTimestamp(DateTime.now());
                }
                currentVbusData.setEngineSpeedRpm(rpm);
                currentVbusData.setEngineSpeedRpmTimestamp(DateTime.now());
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_ENG_RPM " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
            
        case "VBUS_ENG_COOLANT_TEMP":
            try {
                currentVbusData.setEngineCoolantTemperature(Double.valueOf(resp));
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_ENG_COOLANT_TEMP " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
            
        case "VBUS_ODOMETER_KM":
            try {
                double odometerKm =  Double.valueOf(resp);
                if(odometerKm < 0.0){
                    return;
                }
                VbusData vData = getLastVbusData();
                // Keep the lower reading if it jumps by more than 1000 km from the last one
                if (vData.getOdometerKm()!= null
                        && Math.abs(odometerKm - vData.getOdometerKm()) > 1000 )
                {
                    // With a last reading of 5000, a new 6200 (a 1200 gap) keeps 5000, and a new
                    // 3000 keeps 3000. Any jump of 1000 km or less is accepted as is.
                    odometerKm = Math.min(odometerKm, vData.getOdometerKm());
                }
                currentVbusData.setOdometerKm(odometerKm);
                currentVbusData.setOdometerKmTimestamp(DateTime.now());
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_ODOMETER_KM " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
        
        case "VBUS_HI_RES_ODOMETER":
            try {
                double odometerKm =  Double.valueOf(resp);
                if(odometerKm < 0.0){
                    return;
                }
                currentVbusData.setOdometerKm(odometerKm);
                currentVbusData.setOdometerKmTimestamp(DateTime.now());
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_HI_RES_ODOMETER " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
            
        case "VBUS_ENG_TOTAL_HOURS":
            try {
                // The reply is parsed twice. A non-numeric reply is caught below, and a negative
                // one is dropped.
                if(Double.valueOf(resp) < 0){
                    return;
                }
                currentVbusData.setEngineTotalHours(Double.valueOf(resp));
                currentVbusData.setEngineTotalHoursTimestamp(DateTime.now());
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_ENG_TOTAL_HOURS " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
 
        case "VBUS_FUEL_LEVEL":
            try {
                // Fuel level and economy are stored as parsed, with no range check and no
                // timestamp.
                currentVbusData.setFuelLevel(Double.valueOf(resp));
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_FUEL_LEVEL " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;

        case "VBUS_FUEL_ECONOMY":
            try {
                currentVbusData.setFuelEconomy(Double.valueOf(resp));
            } catch (NumberFormatException e){
                logMsg = "Bad Vbus Data VBUS_FUEL_ECONOMY " + resp;
                Log.e(TAG, logMsg);
                if(getPreferences().isFileLoggingEnabled()){
                    FileLogger.logMessage(TAG, logMsg);
                }
            }
            break;
            
        case "Vehicle Identification Number (VIN)":
        case "VBUS_VIN":
            // Only a full 17-character VIN is stored; other lengths are ignored.
            if (resp.length() == 17)
                currentVbusData.setVin(resp);
            break;

        }
    }
    
    /**
     * Runs in this order: identify, reset, echo off (sent twice), line feed off, and the maximum
     * timeout of 255.
     */
    private List<ElmCommand> buildInitCommands() {
        LinkedList<ElmCommand> commands = new LinkedList<>();
        addCommand(commands, new ElmCommand(new AtCommand("ATI")));
        addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.ObdResetCommand()));
        addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.EchoOffCommand()));
        addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.EchoOffCommand()));
        addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.LineFeedOffCommand()));
        addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.TimeoutCommand(255)));
        // For the J1708 name, no protocol selection is sent. For the others, the stored enum name
        // is converted back with ObdProtocols.valueOf.
        if (!protocolName.equals(protocol)) {
            addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.protocol.SelectProtocolCommand(com.github.pires.obd.enums.ObdProtocols.valueOf(protocolName))));
        }
        return commands;
    }
    
    private List<ElmCommand> buildPollCommands() {
        LinkedList<ElmCommand> commands = new LinkedList<>();
        ElmCommand lastCommand;
        // The last command of each branch is held back and appended at the end, so it is always
        // the final command of the poll.
        if (protocolName.equals(com.github.pires.obd.enums.ObdProtocols.SAE_J1939_CAN.name())) {
            addCommand(commands, new ElmCommand(new Vin()));
            addCommand(commands, new ElmCommand(new WheelBasedSpeed()));
            addCommand(commands, new ElmCommand(new J1939EngineRpm()));
            addCommand(commands, new ElmCommand(new Odometer()));
            // J1939 polls VIN, wheel speed, rpm, odometer and total hours with the J1939 command
            // types.
            lastCommand = new ElmCommand(new EngineTotalHours());
        } else if (protocolName.equals(protocol)) {
            addCommand(commands, new ElmCommand(new VehicleSpeed()));
            // J1708 polls only speed and rpm.
            lastCommand = new ElmCommand(new EngineRpm());
        } else {
            // Automatic protocol uses the library's standard VIN, speed and rpm commands.
            addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.control.VinCommand()));
            addCommand(commands, new ElmCommand(new com.github.pires.obd.commands.SpeedCommand()));
            lastCommand = new ElmCommand(new com.github.pires.obd.commands.engine.RPMCommand());
        }
        
        addCommand(commands, lastCommand);
        return commands;
    }

    private void applyBaudRate(J1939Speed baudRate, final String message) {
        LinkedList<ElmCommand> commands = new LinkedList<>();
        // J1939_11 sends the SV 02 form and any other rate sends SV 01. The ON command follows in
        // both cases.
        AtCommand cmd = (baudRate == J1939Speed.J1939_11)
                ? new AtCommand("AT PP 2B SV 02")
                : new AtCommand("AT PP 2B SV 01");
        addCommand(commands, new ElmCommand(cmd));
        addCommand(commands, new ElmCommand(new AtCommand("AT PP 2B ON")));
        runCommands(commands, false, new CommandCallback() {
            @Override
            public void onSuccess(ElmCommand command) {
                Log.d(TAG, message + "successfully: " + command.getCommand().getFormattedResult());
            }
        
            @Override
            public void onError(ElmCommand command, Throwable exception) {
                Log.d(TAG, message + "unsuccessfully " + command.getCommand().getFormattedResult());
            }
        
            @Override
            public void onFinished() {
                // The bit rate is saved whenever the list finishes, even if a command failed, but
                // not when the error limit ends the run.
                getAsset().setBaud(baudRate.getBitRate());
            }
        });
    }
    
    private void addCommand(List<ElmCommand> commands, ElmCommand elmCommand) {
        // Pre-increment, so the first command after a reset gets number 1.
        elmCommand.setSequenceNumber(++sequenceNumber);
        commands.add(elmCommand);
    }
    
    private void pause(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "[ELM32XBluetoothManager][parseData]Sleep Exception", e);
        }
    }

    @Override public void stop() {
        super.stop();
    }
    
    /**
     * onSuccess runs after each successful command, onError only for unsupported commands, and
     * onFinished once when the list ends normally.
     */
    private interface CommandCallback {
        void onSuccess(ElmCommand command);
        void onError(ElmCommand command, Throwable exception);
        void onFinished();
    }
}
