package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Emulator;
import main.MainCanvas;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    private static Emulator emulator;
    private static MainCanvas game;
    private static GameView t;

    @BeforeClass
    public static void boot() throws Exception {
        emulator = Emulator.newGame();
        game = emulator.game();
        t = game.townScreen;
    }

    static void p(String s) {
        System.out.println("PROBE " + s + " | map=" + t.mapId + " col=" + t.getColumn() + " row=" + t.getRow() + " pos=" + t.posX + "," + t.posY
            + " act=" + t.actionType + " mode=" + t.mode + " next=" + t.nextMode + " gold=" + game.gold + " page=" + GameUtils.pageStart + " text=" + t.text
            + " msg=" + game.messageTimer + " ui=" + game.uiState + " scr=" + game.screenId + " sel=" + game.selectedItem + " fi=" + t.frameIndex + "/" + t.frameCount);
    }
    static int shot = 0;
    static void snap(String n) throws Exception {
        javax.imageio.ImageIO.write(img(emulator.screen()), "png", new java.io.File("/tmp/town/" + n + ".png"));
    }

    static void down(int k) { org.microemu.MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyPressed(k); }
    static void up(int k) { org.microemu.MIDletBridge.getMIDletAccess(emulator.midlet).getDisplayAccess().keyReleased(k); }
    /** Holds a direction until the party stands on (col,row) at rest. */
    static void walk(int key, final int col, final int row) throws Exception {
        down(key);
        try {
            Emulator.waitFor("walk to " + col + "," + row, new Emulator.Check() {
                public boolean ok() { return t.getColumn() == col && t.getRow() == row; }
            });
        } finally { up(key); }
        Emulator.waitFor("rest", new Emulator.Check() { public boolean ok() { return t.frameIndex >= t.frameCount; } });
        Thread.sleep(100);
    }
    static void waitMode(final int m) throws Exception {
        Emulator.waitFor("mode " + m, new Emulator.Check() { public boolean ok() { return t.mode == m; } });
    }

    @Test
    public void a_probe() throws Exception {
        Thread.sleep(1500);
        emulator.press(-5);
        Thread.sleep(300);
        emulator.press(-5);
        Thread.sleep(1500);
        p("ready");
        walk(-1, 16, 6);
        p("at 16,6");
        down(-1); Thread.sleep(1000); up(-1);
        p("blocked?");
        walk(-3, 11, 6);
        walk(-1, 11, 1);
        walk(-3, 10, 1);
        p("at 10,1");
        down(-1);
        try {
            Emulator.waitFor("map 73", new Emulator.Check() { public boolean ok() { return t.mapId == 73; } });
        } finally { up(-1); }
        p("warping");
        snap("warp1");
        Thread.sleep(300);
        snap("warp2");
        Thread.sleep(2000);
        p("on 73");
        snap("warp3");
        down(-2);
        try {
            Emulator.waitFor("map 74", new Emulator.Check() { public boolean ok() { return t.mapId == 74; } });
        } finally { up(-2); }
        Thread.sleep(2000);
        p("back on 74");
        snap("warp4");
        walk(-4, 11, 1);
        walk(-2, 11, 12);
        p("at 11,12");
        emulator.press(-3);
        Thread.sleep(300);
        emulator.press(-5);
        Thread.sleep(500);
        p("elder talk");
        snap("elder1");
        emulator.press(-5);
        Thread.sleep(800);
        p("after confirm");
        snap("elder2");
        emulator.press(-2);
        Thread.sleep(300);
        p("menu down");
        emulator.press(-5);
        Thread.sleep(800);
        p("chosen");
        snap("elder3");
        emulator.press(-5);
        Thread.sleep(800);
        p("after");
        Thread.sleep(1500);
        emulator.press(-5);
        Thread.sleep(800);
        p("talk again");
        snap("elder4");
        emulator.press(-5);
        Thread.sleep(800);
        p("after confirm 2");
        emulator.press(-5);
        Thread.sleep(800);
        p("chose 0");
        snap("elder5");
        for (int i = 0; i < 4; i++) { Thread.sleep(1000); p("w" + i); emulator.press(-5); }
        p("end");
    }

    static java.awt.image.BufferedImage img(int[] px) {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, px, 0, 240);
        return b;
    }
}
