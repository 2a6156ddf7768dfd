/*
 * Defines a stateless class whose explicit no-argument constructor does nothing beyond creating
 * the object.
 */
package com.solnonia.vtlib.events;

public class EmptyMarker {

    public EmptyMarker(){
    }
}
