/*
 * Exception for ErrorCode.UniqueConstraintViolation that records the property names involved and
 * the id of the object that already holds the values.
 */
package com.solnonia.vtlib.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UniqueConstraintViolationException extends VtException {

    private final List<String> propertyNames;
    private final int existingObjectId;

    public UniqueConstraintViolationException(String message, List<String> propertyNames, int existingObjectId) {
        super(ErrorCode.UniqueConstraintViolation, message);
        // unmodifiableList wraps the caller's list as a read-only view; callers must not pass
        // null.
        this.propertyNames = Collections.unmodifiableList(propertyNames);
        this.existingObjectId = existingObjectId;
    }

    /**
     * Requires an ExistingObjectId descendant whose first occurrence holds an integer, otherwise
     * parseInt throws NumberFormatException. Every PropertyName descendant is collected in
     * document order.
     */
    public static UniqueConstraintViolationException fromElement(Element element, String message) {
        if (element != null) {
            List<String> propertyNames = new ArrayList<String>();
            int existingObjectId = Integer.parseInt(element.getElementsByTagName("ExistingObjectId").item(0).getTextContent());
            NodeList nodes = element.getElementsByTagName("PropertyName");
            for (int i = 0; i < nodes.getLength(); i ++) {
                propertyNames.add(nodes.item(i).getTextContent());
            }
            return new UniqueConstraintViolationException(message, propertyNames, existingObjectId);
        } else {
            // Without an element, the exception gets an empty property list and an existing object
            // id of 0.
            return new UniqueConstraintViolationException(message, new ArrayList<String>(), 0);
        }
    }

    public int getExistingObjectId() {
        return existingObjectId;
    }
}
