/*
 * Stores handlers in a two-level map, keyed first by address and then by command id, so each pair
 * holds at most one handler.
 */
package com.solnonia.vtlib.vbus.utils.registry;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps handlers registered per address and command id.
 */
public class HandlerRegistry {


    /**
     * Inner maps are created on first use and are not removed when they become empty.
     */
    private HashMap<UUID, HashMap<UUID, Handler>> handlers = new HashMap<>();

    public void register(UUID address, UUID commandHash, Handler handler) {
        HashMap<UUID, Handler> pendingCommands = handlers.get(address);
        if (pendingCommands == null) {
            pendingCommands = new HashMap<>();
            handlers.put(address, pendingCommands);
        }
        // Registering the same address and id again replaces the earlier handler.
        pendingCommands.put(commandHash, handler);
    }

    public void unregister(UUID address, UUID commandHash) {
        HashMap<UUID, Handler> pendingCommands = handlers.get(address);
        // An unknown address or id leaves the map unchanged.
        if (pendingCommands != null) {
            pendingCommands.remove(commandHash);
        }
    }

    /**
     * Returns null when either the address or the command id has no entry.
     */
    public Handler getHandler(UUID address, UUID commandHash) {
        HashMap<UUID, Handler> pendingCommands = handlers.get(address);
        if (pendingCommands == null) {
            return null;
        } else {
            return pendingCommands.get(commandHash);
        }
    }
}
