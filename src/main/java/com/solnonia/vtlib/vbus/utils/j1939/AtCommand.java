package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.protocol.ObdProtocolCommand;

/**
 * A plain AT command for the ELM adapter (e.g. "ATI", "AT PP 2B ON"); its reply is kept as text.
 */
public class AtCommand extends ObdProtocolCommand {

    public AtCommand(String command) {
        super(command);
    }

    @Override
    public String getFormattedResult() {
        return getResult();
    }

    @Override
    public String getName() {
        return cmd;
    }
}
