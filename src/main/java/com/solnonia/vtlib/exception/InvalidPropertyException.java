/*
 * Exception for ErrorCode.InvalidProperty that records the offending property name, read from an
 * XML error element.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

public class InvalidPropertyException extends VtException {

    private final String propertyName;

    public InvalidPropertyException(String propertyName, String message) {
        super(ErrorCode.InvalidProperty, message);
        this.propertyName = propertyName;
    }

    /**
     * With an element, the text of its first PropertyName descendant becomes the property name, so
     * one must be present. With a null element, both property name and message are null.
     */
    public static VtException fromElement(Element element, String message) {
        if (element != null) {
            String propertyName = element.getElementsByTagName("PropertyName").item(0).getTextContent();
            return new InvalidPropertyException(propertyName, message);
        } else {
            return new InvalidPropertyException(null, null);
        }
    }
}
