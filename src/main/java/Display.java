/*
 * Vibration of the running MIDlet's display. A host without a vibrator, or a run without a
 * MIDlet, simply feels nothing.
 */
import javax.microedition.midlet.MIDlet;

public final class Display {
    /**
     * The running MIDlet, set when it starts.
     */
    static MIDlet midlet;

    private Display() {
    }

    /**
     * Vibrates for duration ms; a strength of 0 or less asks for no vibration.
     */
    static void vibrate(int duration, int strength) {
        if (midlet != null) {
            javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(strength > 0 ? duration : 0);
        }
    }

    /**
     * Stops any vibration still running.
     */
    static void resetVibration() {
        vibrate(0, 0);
    }
}
