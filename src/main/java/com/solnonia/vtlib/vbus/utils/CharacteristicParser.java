/*
 * Turns a Bluetooth GATT characteristic read from a vehicle device into a labelled text block. The
 * constructor looks up the characteristic's UUID through CharacteristicType, then decodes the raw
 * bytes by type. Multi-byte fields arrive little-endian: each is reversed into a scratch array,
 * read big-endian by ByteBuffer or readInt, and sometimes scaled. Every decoded field is appended
 * as a "Label:value" line. Instances compare and hash by UUID alone, so a newer reading of one
 * characteristic equals an older one.
 */
package com.solnonia.vtlib.vbus.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class CharacteristicParser {

    /**
     * All four fields stay null when the UUID matches no CharacteristicType, and value also stays
     * null when the characteristic holds no bytes.
     */
    private String name;
    private UUID uuid;
    private String value;
    private CharacteristicType type;

    public CharacteristicParser(BluetoothGattCharacteristic characteristic) {
        // fromUuid compares against the lowercase hyphenated string form that getUuid().toString()
        // produces.
        type = CharacteristicType.fromUuid(characteristic.getUuid().toString());

        if(type == null)
            return; // skip this one.

        name = type.name();
        uuid = type.getUuid();

        byte[] rawValue = characteristic.getValue();
        if(rawValue == null)
            return; // skip null values

        // A payload shorter than a case expects throws ArrayIndexOutOfBoundsException inside the
        // switch. It is caught below, so value keeps whatever lines were built before the failure,
        // or null.
        try {
            switch (type) {

                case GPS_INFO:
                    byte[] tempVar = new byte[4];
                    byte[] tempLat = new byte[4];
                    byte[] tempLng = new byte[4];
                    byte[] tempHeading = new byte[2];
                    byte[] tempTripDist = new byte[2];

                    // Reversing bytes 0–3 puts the little-endian field into ByteBuffer's default
                    // big-endian order: raw 10 27 00 00 becomes 00 00 27 10, read as 10000. Every
                    // multi-byte field below is decoded the same way.
                    for (int i = 0; i < 4; i++) {
                        tempVar[i] = rawValue[3 - i]; // GPS Time
                    }
                    value = "Unix Time:";
                    value = value + String.valueOf(ByteBuffer.wrap(tempVar).getInt());

                    for (int i = 0; i < 4; i++) {
                        tempLat[i] = rawValue[7 - i]; // Latitude
                    }
                    // Latitude and longitude are signed millionths of a degree: 45123456 becomes
                    // 45.123456, and a negative int gives a negative coordinate.
                    value = value + "\nLatitude:" + String.valueOf((double) ByteBuffer.wrap(tempLat).getInt() / 1000000);

                    for (int i = 0; i < 4; i++) {
                        tempLng[i] = rawValue[11 - i]; // Longitude
                    }
                    value = value + "\nLongitude:" + String.valueOf((double) ByteBuffer.wrap(tempLng).getInt() / 1000000);

                    byte[] gpsSpeed = new byte[1];
                    gpsSpeed[0] = rawValue[12]; // GPS Speed
                    // Single bytes go through readInt so they read unsigned, 0 to 255, where a
                    // plain Java byte would give -128 to 127.
                    value = value + "\nGPS Speed:" + String.valueOf(readInt(gpsSpeed, 0));

                    for (int i = 0; i < 2; i++) {
                        tempHeading[i] = rawValue[14 - i]; // Heading
                    }
                    // Heading comes from bytes 13–14 in tenths: raw 10 0E reverses to 0E10 = 3600,
                    // shown as 360.0.
                    value = value + "\nHeading:" + String.valueOf((double) readInt(tempHeading, 0) / 10);

                    for (int i = 0; i < 2; i++) {
                        // Bytes 15–16 hold HDOP, also in tenths.
                        tempTripDist[i] = rawValue[16-i]; // HDOP
                    }
                    value = value + "\nHDOP:" + String.valueOf((double) readInt(tempTripDist, 0) / 10);

                    byte[] satellites = new byte[1];
                    satellites[0] = rawValue[17]; // Satellites
                    value = value+ "\nSatellites:" + String.valueOf(readInt(satellites, 0));

                    byte[] gpsStatus = new byte[1];
                    gpsStatus[0] = rawValue[18]; //GPS Lock Status
                    value = value + "\nGPS Lock Status:" + String.valueOf(readInt(gpsStatus, 0));

                    break;
                case VEHICLE_SPEED:
                    byte[] tempProtocol = new byte[2];

                    for (int i = 0; i < 2; i++) {
                        tempProtocol[i] = rawValue[1 - i]; // Vehicle Speed
                    }
                    // readInt makes the two reversed bytes unsigned. The int division by 10
                    // happens before string conversion, so raw 2D 03 (813) yields 81.
                    value = "Vehicle Speed:" + String.valueOf(readInt(tempProtocol, 0) / 10);

                    byte[] updatedVehicleSpeed = new byte[1];
                    updatedVehicleSpeed[0] = rawValue[2];
                    value = value + "\nUpdated Indicator:" + String.valueOf(readInt(updatedVehicleSpeed, 0));

                    break;
                case TRUE_ODOMETER:
                    byte[] tempTrueOdo = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        tempTrueOdo[i] = rawValue[3 - i]; // True Odometer
                    }
                    // Odometer is scaled by 1000 as a double: 123456 becomes 123.456.
                    value = "True Odometer:" + String.valueOf((double) ByteBuffer.wrap(tempTrueOdo).getInt() / 1000);

                    byte[] updatedTrueOdometer = new byte[1];
                    updatedTrueOdometer[0] = rawValue[4];
                    value = value + "\nUpdated Indicator:" + String.valueOf(readInt(updatedTrueOdometer, 0));

                    break;
                case DERIVED_ODOMETER:
                    byte[] tempDerivedOdo = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        tempDerivedOdo[i] = rawValue[3 - i]; // Derived Odometer
                    }
                    value = "Derived Odometer:" + String.valueOf(ByteBuffer.wrap(tempDerivedOdo).getInt());

                    byte[] updatedDerivedOdometer = new byte[1];
                    updatedDerivedOdometer[0] = rawValue[4];
                    value = value + "\nUpdated Indicator:" + String.valueOf(readInt(updatedDerivedOdometer, 0));

                    break;
                case ENGINE_STATUS:
                    // Single-value characteristics are read with readInt straight from the
                    // payload, most significant byte first, up to four bytes; a one-byte value 01
                    // gives 1.
                    value = "Engine Status:" + String.valueOf(readInt(characteristic.getValue(), 0));

                    break;
                case RPM:
                    byte[] tempRpm = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        tempRpm[i] = rawValue[3-i]; // RPM
                    }
                    value = "RPM:" + String.valueOf(ByteBuffer.wrap(tempRpm).getInt());

                    byte[] updatedRPM = new byte[1];
                    updatedRPM[0] = rawValue[4];
                    value = value + "\nUpdated Indicator:" + String.valueOf(readInt(updatedRPM, 0));

                    break;
                case PROTOCOL:
                    value = "Protocol:" + String.valueOf(readInt(characteristic.getValue(), 0));

                    break;
                case VIN:
                    // VIN bytes are turned into text with the platform default charset.
                    value = "VIN:" + new String(rawValue);

                    break;
                case ENGINE_HOURS:
                    byte[] tempEngineHours = new byte[4];

                    for (int i = 0; i < 4; i++) {
                        tempEngineHours[i] = rawValue[3-i]; // Engine Hours
                    }
                    // The int is widened to double, so the text ends in ".0", e.g. "Engine
                    // Hours:1234.0".
                    double engineHours = ByteBuffer.wrap(tempEngineHours).getInt();
                    value = "Engine Hours:" + String.valueOf(engineHours);

                    break;
                case VEHICLE_MOVING_INDICATOR:
                    value = "Vehicle Moving Indicator:" + String.valueOf(readInt(characteristic.getValue(), 0));

                    break;
                case ECM_STATUS:
                    value = "ECM Status:" + String.valueOf(readInt(characteristic.getValue(), 0));

                    break;
                case FUEL_LEVEL:
                    byte[] fuelLevel = new byte[2];

                    for (int i = 0; i < 2; i++) {
                        fuelLevel[i] = rawValue[1-i]; // Fuel level
                    }
                    // Fuel level is in tenths: raw 2C 01 reverses to 012C = 300, giving 30.0.
                    double fuelPercent = (double) readInt(fuelLevel, 0) / 10;
                    value = "Fuel Level:" + String.valueOf(fuelPercent);

                    break;
                case ENGINE_RUN_TIME:
                    byte[] tempEngineRunTime = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        tempEngineRunTime[i] = rawValue[3-i]; // Engine Run Time
                    }
                    value = "Run Time:" + String.valueOf(ByteBuffer.wrap(tempEngineRunTime).getInt());

                    break;
                default:
                    name = "unknown";
                    value = Arrays.toString(characteristic.getValue());
                    break;
            }
        } catch (Exception e) {
            // Only logs; the constructor still completes and the object keeps its name, uuid and
            // any partial value.
            Log.e("XirgoBtCharacteristic", "Error parsing " + type.toString());
        }
    }

    /**
     * Packs bytes from index 0 into an int, most significant first, masking each with 0xff so it
     * reads unsigned; fewer than four bytes give just those bytes, e.g. {0x01, 0x2C} gives 300.
     * The offset only lowers how many bytes are read, and every call here passes 0. Four bytes
     * with the top bit set give a negative int.
     */
    private static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            if (i+offset >= data.length) break;
            value <<= 8;
            value |= (data[i] & 0xff);
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharacteristicParser that = (CharacteristicParser) o;

        // Equality ignores value, so a set of parsers holds one entry per characteristic UUID.
        return uuid.equals(that.uuid);

    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "charName='" + name + '\'' +
                ", charUUID=" + uuid +
                ", value=" + value +
                '}';
    }

    public CharacteristicType getType() {
        return type;
    }

    /**
     * Null when the characteristic had no bytes or its type was not recognised.
     */
    public String getValue() { return value; }
}
