// Stand-in for a device API: the Nokia UI API's device control; a phone's light has no counterpart here, so
// the level set is only kept.
package com.nokia.mid.ui;

public class DeviceControl {
    static int lightLevel = 100;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
