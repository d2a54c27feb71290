/*
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound), which no registry serves. It holds
 * only the members the game calls and plays nothing: the tone data is kept and stop() has
 * nothing to end.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Does nothing; Nokia's Sound.stop halts playback.
     */
    public void stop() {
    }
}
