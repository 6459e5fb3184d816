/* Stand-in for Siemens' game API Light, which the phone provides; it keeps whether the light is on. */
package com.siemens.mp.game;

public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
