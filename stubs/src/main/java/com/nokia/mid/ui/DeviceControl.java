/* Stand-in for the Nokia UI API's DeviceControl, which the phone provides; it keeps the light level it is given. */
package com.nokia.mid.ui;

public class DeviceControl {
    /** the level last set, 0 (off) to 100 */
    public static int lightLevel;

    /**
     * This stub ignores num, while the Nokia API lights only light num.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
