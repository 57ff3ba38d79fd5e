// Stand-in for a device API: the Motorola backlight switch; it keeps whether the light is on.
package com.motorola.multimedia;

public class Lighting {
    static boolean on;

    public static void backlightOn() {
        on = true;
    }

    public static void backlightOff() {
        on = false;
    }
}
