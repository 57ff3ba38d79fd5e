// Stand-in for a device API: the Nokia UI API's sound listener.
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
