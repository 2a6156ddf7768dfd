/*
 * Exception for ErrorCode.ObjectNotFound that can record the type of the missing object, taken
 * from an XML error element when one is available.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObjectNotFoundException extends VtException {

    private final String objectType;

    /**
     * Without a type, objectType is set to the empty string rather than left null.
     */
    public ObjectNotFoundException(String message) {
        super(ErrorCode.ObjectNotFound, message);
        this.objectType = "";
    }

    public ObjectNotFoundException(String objectType, String message) {
        super(ErrorCode.ObjectNotFound, message);
        this.objectType = objectType;
    }

    /**
     * Falls back to the message-only constructor when the element is null or has no ObjectType
     * descendant, so a missing tag never fails here; only the first ObjectType is used.
     */
    public static VtException fromElement(Element element, String message) {
        if (element != null) {
            NodeList objectTypeElements = element.getElementsByTagName("ObjectType");
            if (objectTypeElements.getLength() > 0) {
                String objectType = objectTypeElements.item(0).getTextContent();
                return new ObjectNotFoundException(objectType, message);
            }
        }
        return new ObjectNotFoundException(message);
    }
}
