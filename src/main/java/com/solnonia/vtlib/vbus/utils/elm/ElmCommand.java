package com.solnonia.vtlib.vbus.utils.elm;

import com.github.pires.obd.commands.ObdCommand;

/**
 * One OBD/AT command queued for the ELM adapter, with its run state and queue sequence number.
 */
public class ElmCommand {

    public enum CommandState {
        NEW, RUNNING, FINISHED, EXECUTION_ERROR, NOT_SUPPORTED
    }

    private final ObdCommand command;
    private CommandState state = CommandState.NEW;
    private long sequenceNumber;

    public ElmCommand(ObdCommand command) {
        this.command = command;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
