/*
 * Carries one immutable SPN event definition made with DefinitionBuilder. The index is fixed when
 * the builder is created, each setter stores one field and returns the builder for chaining, and
 * build copies all ten values into a new object. toString writes them comma-separated in a fixed
 * order for the SPN_DEF field.
 */
package com.pt.sdk;

/**
 * One SPN event definition for the tracker: which J1939 parameter (PGN, source address, byte/bit
 * position and length) to watch, and when to report it (mode, timer in seconds, value).
 * Written as "index,spn,mode,timer,value,pgn,address,startByte,startBit,length".
 */
public class SPNEventDefinitionParam {
    public final int index;
    public final int spn;
    public final int mode;
    public final int timer;
    public final int value;
    public final int pgn;
    public final int address;
    public final int startByte;
    public final int startBit;
    public final int length;

    /**
     * Copies the builder's values, so setters called on the same builder afterwards do not change
     * an object already built.
     */
    private SPNEventDefinitionParam(DefinitionBuilder b) {
        index = b.index;
        spn = b.spn;
        mode = b.mode;
        timer = b.timer;
        value = b.value;
        pgn = b.pgn;
        address = b.address;
        startByte = b.startByte;
        startBit = b.startBit;
        length = b.length;
    }

    @Override
    public String toString() {
        // This order is the order given in the class comment, so reordering these terms changes
        // the meaning of each position. Each value is written as a plain decimal int.
        return index + "," + spn + "," + mode + "," + timer + "," + value + "," + pgn + "," + address + ","
                + startByte + "," + startBit + "," + length;
    }

    public static class DefinitionBuilder {
        final int index;
        /**
         * Any field whose setter is never called stays 0 and is written as 0.
         */
        int spn, mode, timer, value, pgn, address, startByte, startBit, length;

        public DefinitionBuilder(int index) {
            this.index = index;
        }

        public DefinitionBuilder setSpn(int spn) { this.spn = spn; return this; }

        public DefinitionBuilder setMode(int mode) { this.mode = mode; return this; }

        public DefinitionBuilder setTimer(int timer) { this.timer = timer; return this; }

        public DefinitionBuilder setValue(int value) { this.value = value; return this; }

        public DefinitionBuilder setPgn(int pgn) { this.pgn = pgn; return this; }

        public DefinitionBuilder setAddress(int address) { this.address = address; return this; }

        public DefinitionBuilder setStartByte(int startByte) { this.startByte = startByte; return this; }

        public DefinitionBuilder setStartBit(int startBit) { this.startBit = startBit; return this; }

        public DefinitionBuilder setLength(int length) { this.length = length; return this; }

        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several definitions that share the same index.
         */
        public SPNEventDefinitionParam build() {
            return new SPNEventDefinitionParam(this);
        }
    }
}
