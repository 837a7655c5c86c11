/*
 * Builds the game canvas once, on the first startApp, and makes it current on every start, so a
 * resumed MIDlet shows the same canvas.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: one MainCanvas, shown full screen.
 */
public final class Sword extends MIDlet {
    public static MIDlet midlet;
    private MainCanvas canvas;

    public Sword() {
        // Static handle set on construction, so other code can reach the MIDlet without a
        // reference.
        midlet = this;
    }

    public static void log(String message, Throwable error) {
        System.out.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
