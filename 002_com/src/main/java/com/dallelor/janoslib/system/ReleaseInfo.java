/*
 * Holds one release's version and date with a growing list of notes. addNote returns this, so
 * notes chain as new ReleaseInfo(v, d).addNote(a).addNote(b).
 */
package com.dallelor.janoslib.system;

import java.util.ArrayList;

/**
 * A release of an application: its version, date and notes.
 */
public class ReleaseInfo {

    private final String _version;
    private final String _date;
    private final ArrayList<String> _notes = new ArrayList<>();

    public ReleaseInfo(String version, String date) {
        _version = version;
        _date = date;
    }

    public ReleaseInfo addNote(String note) {
        _notes.add(note);
        return this;
    }

    public String getVersion() {
        return _version;
    }

    public String getDate() {
        return _date;
    }

    /**
     * The live list is returned, so a caller's changes show here.
     */
    public ArrayList<String> getReleaseNotes() {
        return _notes;
    }
}
