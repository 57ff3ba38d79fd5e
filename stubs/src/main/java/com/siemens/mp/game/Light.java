// Stand-in for a device API: the Siemens backlight switch; it keeps whether the light is on.
package com.siemens.mp.game;

public class Light {
    static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
