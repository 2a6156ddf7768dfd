package com.solnonia.vtlib.util;

/** The actions that menu buttons and broadcast commands name. */
public class ActionHelper {

    public enum ActionType {
        ADD,
        CREATE_NEW,
        MODIFY_EXITING,
        HOOK,
        SWITCH,
        DOCUMENT,
        DVIR,
        DATA_TRANSFER,
        LOGON_CODRIVER,
        SWITCH_CODRIVER
    }
}
