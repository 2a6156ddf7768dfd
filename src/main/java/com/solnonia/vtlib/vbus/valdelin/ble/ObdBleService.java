package com.solnonia.vtlib.vbus.valdelin.ble;

import java.util.UUID;

/**
 * GATT service and characteristic of a Geometris OBD BLE unit: the measurement characteristic
 * takes a request and answers with one measurement.
 */
public enum ObdBleService {
    OBD_SERVICE("0000fe40-cc7a-482a-984a-7f2ed5b3e58f"),
    OBD_MEASUREMENT("0000fe41-8e22-4541-9d4c-21edae82ed19");

    private final UUID uuid;

    ObdBleService(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }
}
