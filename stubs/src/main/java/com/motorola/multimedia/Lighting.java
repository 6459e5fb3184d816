/* Stand-in for Motorola's Lighting API, which the phone provides; it keeps whether the backlight is on. */
package com.motorola.multimedia;

public class Lighting {
    public static boolean on;

    public static void backlightOn() {
        on = true;
    }

    public static void backlightOff() {
        on = false;
    }
}
