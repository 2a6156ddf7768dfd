package com.solnonia.vtlib.json.adapter;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the simple text elements of the report XML.
 */
public class XmlHelper {

    /**
     * Writes {@code <name>text</name>} in the namespace (null for none); a null text gives an
     * empty element.
     */
    public static void writeTag(XmlSerializer serializer, String name, String text, String namespace) throws IOException {
        serializer.startTag(namespace, name);
        if (text != null) {
            serializer.text(text);
        }
        serializer.endTag(namespace, name);
    }

    /** Writes a flag as {@code true} or {@code false}. */
    public static void writeTag(XmlSerializer serializer, String name, boolean value, String namespace) throws IOException {
        writeTag(serializer, name, String.valueOf(value), namespace);
    }
}
