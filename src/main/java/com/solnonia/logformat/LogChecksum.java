/*
 * Computes a one-byte check value for a driver history record. computeChecksum sums numeric fields
 * and the character values of text fields formatted through LogFormat, then folds the total with
 * mixFinal into 0 to 255. checksumText maps each character through charValue. mixByte and mixShort
 * apply the same rotate-and-XOR step to one or two bytes with other constants.
 */
package com.solnonia.logformat;

import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordOrigin;

import org.joda.time.Duration;

public class LogChecksum {

    /**
     * before is the previous record, used only by event types 1 to 3 and allowed to be null.
     * getVin() and getUsername() must not be null, since checksumText reads their length.
     */
    public int computeChecksum(IDriverHistory h, IDriverHistory before, boolean personalConveyance) {
        int checksum = 0;
        checksum += h.getEventType().getType();
        checksum += 0;
        // For Certify records the count from getCertificationCount() is capped at 9, so it adds at most 9.
        checksum += h.getEventType() == EventType.Certify ? Math.min(h.getCertificationCount(), 9) : h.getEventType().getCode();
        checksum += checksumText(h.getEventTime().toString("MMddyy"));
        checksum += checksumText(h.getEventTime().toString("HHmmss"));
        // Under personal conveyance every event type except 6 gets empty mile and hour strings,
        // which add nothing to the sum.
        boolean autoCap = personalConveyance && h.getEventType().getType() != 6;
        // Types 1, 2 and 3 sum the distance and engine hours since before; all other types sum the
        // absolute capped values.
        if (h.getEventType().getType() != 1 && h.getEventType().getType() != 2 && h.getEventType().getType() != 3) {
            checksum += checksumText(LogFormat.formatMilesCapped(h.getOdometerKm(), autoCap));
            checksum += checksumText(LogFormat.formatHoursCapped(h.getEngineHours(), autoCap));
        } else {
            // With no earlier record the difference is taken against zero, so the full getOdometerKm()
            // and getEngineHours() values are used.
            double beforeOdometer = before != null ? before.getOdometerKm() : 0f;
            org.joda.time.Duration beforeHours = before != null ? before.getEngineHours() : Duration.ZERO;
            double distance = h.getOdometerKm() - beforeOdometer;
            org.joda.time.Duration hours = h.getEngineHours().minus(beforeHours);
            // For automatic records a zero distance or duration prints as "0" or "0.0" and adds 0;
            // for other records it prints empty.
            checksum += checksumText(LogFormat.formatMiles(distance, autoCap, h.getRecordOrigin() == RecordOrigin.Auto));
            checksum += checksumText(LogFormat.formatHours(hours, autoCap, h.getRecordOrigin() == RecordOrigin.Auto));
        }
        checksum += checksumText(LogFormat.formatCoordinate(h.getLatitude(), personalConveyance));
        checksum += checksumText(LogFormat.formatCoordinate(h.getLongitude(), personalConveyance));
        checksum += checksumText(h.getVin());
        checksum += checksumText(h.getUsername());
        return mixFinal(checksum);
    }

    /**
     * Sums charValue over the text; for example "A1" gives 17 + 1 = 18.
     */
    public int  checksumText(String text) {
        int checksum = 0;
        for (int i = 0; i < text.length(); ++i) {
            checksum += charValue(text.charAt(i));
        }
        return checksum;
    }

    public int mixByte(int unsigned) {
        // Keeps only the low byte of the input, rotates it left by 3 and XORs it with a constant,
        // giving a result from 0 to 255.
        byte b = (byte)(unsigned & 0x000000FF);
        b = rotateByte(b, 3);
        return ((b ^ 0x96) & 0xFF);
    }

    private int mixFinal(int unsigned) {
        byte b = (byte)(unsigned & 0x000000FF);
        b = rotateByte(b, 3);
        return ((b ^ 0xc3) & 0xFF);
    }

    public int mixShort(int unsigned) {
        short s = (short)(unsigned & 0x0000FFFF);
        byte b1 = (byte)(s & 0x000000FF);
        b1 = rotateByte(b1, 3);
        byte b2 = (byte)(s >> 8);
        b2 = rotateByte(b2, 3);
        // Each byte is rotated on its own before the two are recombined and XORed, giving a result
        // from 0 to 65535.
        s = (short)(b2 << 8 | (b1 & 0xFF));
        return ((s ^ 0x969c) & 0xFFFF);
    }

    /**
     * Digits map to 0 to 9, uppercase letters start at 17 and lowercase letters start at 49;
     * spaces, punctuation and other characters add 0.
     */
    private int charValue(char c) {
        if (Character.isDigit(c)) {
            return c - 48;
        } else if (Character.isLetter(c) && Character.isUpperCase(c)) {
            return c - 65 + 17;
        } else if (Character.isLetter(c) && Character.isLowerCase(c)) {
            return c - 97 + 49;
        } else {
            return 0;
        }
    }

    private byte rotateByte(byte b, int amt) {
        // Masking first stops the sign bit of a negative byte spreading into the shifted bits; the
        // cast back to byte drops the bits shifted past 8.
        int unsignedByte = b & 0x000000FF;
        // rotate the 8 bits left by amt
        return (byte)((unsignedByte << amt) | (unsignedByte >>> 8 - amt));
    }

}
