/* Stand-in for Motorola's FunLight API, which the phone provides; it keeps the colour it is given. */
package com.motorola.funlight;

public class FunLight {
    public static int color;

    public static int setColor(int rgb) {
        color = rgb;
        return 0;
    }
}
