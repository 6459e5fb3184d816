/* Stand-in for Samsung's LCDLight API, which the phone provides; it keeps whether the light is on and for how long. */
package com.samsung.util;

public class LCDLight {
    public static boolean on;
    public static int duration;

    public static void on(int ms) {
        on = true;
        duration = ms;
    }

    public static void off() {
        on = false;
    }
}
