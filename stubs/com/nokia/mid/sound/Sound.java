/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device and is not rebuilt: this keeps the state that the game reads and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private static final int UNINITIALIZED = 3;

    private byte[] data;
    private int state = UNINITIALIZED;

    public Sound(byte[] data, int type) {
	init(data, type);
    }

    public void init(byte[] data, int type) {
	this.data = data;
	state = STOPPED;
    }

    public void play(int loop) {
	if (data != null) {
	    // Stays playing until stop(), unlike Nokia's Sound, which returns to stopped when playback
	    // ends.
	    state = PLAYING;
	}
    }

    public void stop() {
	if (state == PLAYING) {
	    state = STOPPED;
	}
    }

    public void release() {
	data = null;
	state = UNINITIALIZED;
    }

    public void setGain(int gain) {
    }

    public int getState() {
	return state;
    }
}
