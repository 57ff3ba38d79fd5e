// Stand-in for a device API: the Samsung backlight switch; it keeps for how long the light is on.
package com.samsung.util;

public class LCDLight {
    static int seconds;

    public static void on(int duration) {
        seconds = duration;
    }

    public static void off() {
        seconds = 0;
    }
}
