/*
 * Public mutable lamp and dowser flags plus the last macro name, starting false, false and empty.
 */
package com.dallelor.cinema.devices;

public class BarcoStatus {
    public boolean lampOn = false;
    public boolean dowserOpen = false;
    public String lastMacroExecuted = "";
}
