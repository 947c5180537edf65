/*
 * Keeps a reboot counter that survives restarts in an 8-byte immutable store named BOOTINFO.
 * increment opens or creates the store through openImmutable, reads the long at offset 0, adds
 * one, writes it back and closes the store.
 */
package com.dallelor.cinema;

import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.system.Immutable;

import java.io.IOException;

public class BootInfo {
    public static int increment() {
        int rebootCount = 0;
        Immutable immutableReboot = null;

        try {
            immutableReboot = openImmutable("BOOTINFO", 8);
            // The stored long is narrowed to int; e.g. a stored 4 is read, becomes 5, is written
            // back, and 5 is returned.
            rebootCount = (int) immutableReboot.readLong(0);
            rebootCount++;
            immutableReboot.writeLong(0, rebootCount);
        } catch (IOException ex) {
            ExceptionHandler.logException(0, "Error updating reboot count", ex);
        } finally {
            if (immutableReboot != null)
                immutableReboot.close();
        }

        return rebootCount;
    }

    private static Immutable openImmutable(String name, int size) throws IOException {
        // This throws IllegalArgumentException, which increment does not catch, unlike the
        // IOException path.
        if (name.length() != 8)
            throw new IllegalArgumentException("Name argument wrong length.  Must be 8 chars.");

        if (size > 65520)
            size = 65520;

        Immutable immutable = new Immutable();

        if (!immutable.exists(name)) {
            immutable.create(name, size);
            System.out.println("Initialized Immutable Data Store - " + name + " (" + size + ")");
        } else {
            immutable.open(name);
            // A store found with another size is removed and recreated, so its old contents, the
            // counter included, are not kept.
            if (immutable.size() != size) {
                Immutable.remove(name);
                immutable.create(name, size);
                System.out.println("Reinitialized Immutable Data Store - " + name + " (" + size + ")");
            }
        }

        return immutable;
    }
}
