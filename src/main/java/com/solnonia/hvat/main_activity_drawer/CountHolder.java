/*
 * Holds one int, set in the constructor and only read after that.
 */
package com.solnonia.hvat.main_activity_drawer;

public final class CountHolder {
    private int value;
    public CountHolder( int  value){
        this.value = value;
    }
    public final int getValue(){
        return this.value;
    }
}
