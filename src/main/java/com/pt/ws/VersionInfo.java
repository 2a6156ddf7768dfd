package com.pt.ws;

/**
 * A firmware version: its numeric level and its label, written "label,level".
 */
public class VersionInfo {
    public final Integer level;
    public final String text;

    public VersionInfo(Integer level, String text) {
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return text + "," + level;
    }
}
