package com.dallelor.janoslib.system;

/**
 * Assembly information of an application started with Application.init: AssemblyInfoBase's, and the release
 * notes.
 */
public class AssemblyBase extends AssemblyInfoBase {

    protected static ReleaseInfo[] RELEASE_NOTES;

    public static ReleaseInfo[] getReleaseNotes() {
        return RELEASE_NOTES;
    }
}
