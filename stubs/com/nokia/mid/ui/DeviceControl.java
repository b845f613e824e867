/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members that the game calls. The emulator has no vibration motor, so each request is printed.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Skips Nokia's range checks.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("vibra: " + duration + " ms at " + freq + "%");
    }
}
