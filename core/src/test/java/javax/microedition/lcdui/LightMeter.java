package javax.microedition.lcdui;

/**
 * Test helper for the builds that light the screen through Display.flashBacklight, which
 * MicroEmulator ignores: a Display that keeps the last flash and hands the rest to the phone's own.
 */
public class LightMeter extends Display {
    private final Display phone;
    /** the duration of the last flashBacklight call; -1 for none */
    public int flash = -1;

    public LightMeter(Display phone) {
        this.phone = phone;
    }

    /**
     * This always returns true and never asks the phone's Display.
     */
    public boolean flashBacklight(int duration) {
        flash = duration;
        return true;
    }

    /**
     * Only these three calls are handed to the phone; the other Display methods run on this
     * object.
     */
    public void setCurrent(Displayable d) {
        phone.setCurrent(d);
    }

    public Displayable getCurrent() {
        return phone.getCurrent();
    }

    public void callSerially(Runnable r) {
        phone.callSerially(r);
    }
}
