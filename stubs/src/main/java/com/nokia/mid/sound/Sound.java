// Stand-in for a device API: the Nokia UI API's Sound. It keeps its state and plays the sound as a short
// tone through MMAPI where the emulator can; the tone data itself is not interpreted.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state = SOUND_UNINITIALIZED;
    private int gain = 255;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (data == null) {
            return;
        }
        setState(SOUND_PLAYING);
        try {
            Manager.playTone(72 + (data.length % 12), 100 * Math.max(loop, 1), gain * 100 / 255);
        } catch (Exception e) {
            // no audio device
        }
        setState(SOUND_STOPPED);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public int getGain() {
        return gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
