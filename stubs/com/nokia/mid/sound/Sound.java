/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves: only the
 * members that the game calls. The emulator has no tone player, so each play is printed with the
 * tone's bytes (which sound) and its count.
 */
package com.nokia.mid.sound;

public class Sound {
    private final String tone;

    /**
     * Ignores type, which the real class reads as format.
     */
    public Sound(byte[] data, int type) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            hex.append(Integer.toHexString(256 + (data[i] & 255)).substring(1));
        }
        tone = hex.toString();
    }

    public void play(int loop) {
        System.out.println("sound: " + tone + " x" + loop);
    }
}
