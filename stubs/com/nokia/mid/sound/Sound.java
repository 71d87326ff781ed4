package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound: the emulator has no phone speaker, so this plays
 * nothing.
 */
public class Sound {

    public Sound(int frequency, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
