/*
 * Exception for ErrorCode.ForeignKeyViolation that also records which property caused the
 * violation, read from an XML error element.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

public class ForeignKeyViolationException extends VtException {

    private final String propertyName;

    public ForeignKeyViolationException(String message, String propertyName) {
        super(ErrorCode.ForeignKeyViolation, message);
        this.propertyName = propertyName;
    }

    /**
     * With an element, the text of its first PropertyName descendant becomes the property name, so
     * the element must contain at least one. With a null element, both message and property name
     * are null.
     */
    public static VtException fromElement(Element element, String message) {
        if (element != null) {
            String propertyName = element.getElementsByTagName("PropertyName").item(0).getTextContent();
            return new ForeignKeyViolationException(message, propertyName);
        } else {
            return new ForeignKeyViolationException(null, null);
        }
    }
}
