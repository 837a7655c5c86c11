/*
 * Treats each handleKey call as one tick: paint draws a centred 4-pixel bar that grows with the
 * ticks, and the thirtieth tick asks the manager for screen 101.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

/**
 * The opening screen: a band of colours[0] widening over colours[1] for DURATION updates, then the
 * manager is told to open the title screen (101).
 */
public class SplashScreen extends BaseScreen {
    private static final int DURATION = 30;

    private MainCanvas game;
    private int[] colors;
    private int ticks;

    public SplashScreen(MainCanvas game, int[] colors, int width, int height) {
        super(width, height);
        this.game = game;
        this.colors = colors;
    }

    public void load() {
        this.ticks = 0;
    }

    public void unload() {
    }

    public int processAction(int optionCode) {
        return 0;
    }

    protected boolean isModal() {
        return false;
    }

    protected void handleKey(int key) {
        this.ticks++;
        // Equality sends the request once per load, although ticks keeps counting past 30.
        if (this.ticks == DURATION && this.manager != null) {
            this.manager.onScreenDone(101);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(this.colors[1]);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Clamped at full width; on a 240-pixel screen, tick 15 gives 120, drawn from x 60.
        int width = this.screenWidth * Math.min(this.ticks, DURATION) / DURATION;
        g.setColor(this.colors[0]);
        g.fillRect((this.screenWidth - width) / 2, this.screenHeight / 2 - 2, width, 4);
    }
}
