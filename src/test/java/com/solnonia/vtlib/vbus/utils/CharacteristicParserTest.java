/*
 * Checks, under Robolectric so that an Android BluetoothGattCharacteristic can be built, that
 * CharacteristicParser turns a characteristic's raw bytes into "Label:value" text. Speed, odometer
 * and RPM values get a second line, "Updated Indicator", taken from their last byte. Each case
 * wraps its bytes in a new characteristic keyed by the type's UUID. A UUID that matches no type
 * must give null.
 */
package com.solnonia.vtlib.vbus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bus values the Xirgo reader takes from the device's BLE characteristics (multi-byte fields low byte first). */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicParserTest {

    private static CharacteristicParser parse(CharacteristicType type, byte... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(type.getUuid(), 0, 0);
        c.setValue(value);
        return new CharacteristicParser(c);
    }

    @Test
    public void speedOdometerRpmEngineHoursAndVin() {
        // 885 -> 88 km/h (tenths, integer division)
        assertEquals("Vehicle Speed:88\nUpdated Indicator:1", parse(CharacteristicType.VEHICLE_SPEED, (byte) 0x75, (byte) 0x03, (byte) 1).getValue());
        // 123456 -> 123.456 km
        assertEquals("True Odometer:123.456\nUpdated Indicator:1", parse(CharacteristicType.TRUE_ODOMETER, (byte) 0x40, (byte) 0xE2, (byte) 0x01, (byte) 0, (byte) 1).getValue());
        // The bytes 0xAA, 0x05, read low byte first, give 0x05AA = 1450 rpm. The last byte is 0,
        // so the text reads Updated Indicator:0.
        assertEquals("RPM:1450\nUpdated Indicator:0", parse(CharacteristicType.RPM, (byte) 0xAA, (byte) 0x05, (byte) 0, (byte) 0, (byte) 0).getValue());
        // The bytes 0xF0, 0x05 give 0x05F0 = 1520 hours. The text prints one decimal place even
        // though the value is whole, and no indicator line follows.
        assertEquals("Engine Hours:1520.0", parse(CharacteristicType.ENGINE_HOURS, (byte) 0xF0, (byte) 0x05, (byte) 0, (byte) 0).getValue());
        assertEquals("VIN:1FUJGLDR5CLBP8834", parse(CharacteristicType.VIN, "1FUJGLDR5CLBP8834".getBytes(StandardCharsets.US_ASCII)).getValue());
    }

    @Test
    public void fuelLevelKeepsItsTenths() {
        // 123 -> 12.3 %
        assertEquals("Fuel Level:12.3", parse(CharacteristicType.FUEL_LEVEL, (byte) 0x7B, (byte) 0).getValue());
    }

    @Test
    public void unknownCharacteristicIsSkipped() {
        // A random UUID matches no CharacteristicType, so the parser has no label for it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[] {1});
        assertNull(new CharacteristicParser(c).getValue());
    }
}
