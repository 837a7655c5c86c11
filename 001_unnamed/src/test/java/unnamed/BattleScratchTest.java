package unnamed;

import org.junit.Test;

import main.Emulator;
import main.MainCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class BattleScratchTest {
    static Emulator emu;
    static MainCanvas game;

    static String st() {
        GameView t = game.townScreen;
        BattleScene b = game.mapScreen;
        return "screen=" + game.screenId + " ui=" + game.uiState + " mode=" + t.mode + " map=" + t.mapId + " pos=" + t.posX / 20 + "," + t.posY / 20
                + " px=" + t.posX + "," + t.posY + " msg=" + game.messageTimer + " dlg=" + dlg() + " tab=" + game.selectedTab
                + " hx=" + b.highlightX + " cap=" + b.captureStep + " gold=" + game.gold;
    }

    static int dlg() {
        try {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("dialogTimer");
            f.setAccessible(true);
            return f.getByte(game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void walk(int key, int tiles) throws Exception {
        final GameView t = game.townScreen;
        int dx = key == -3 ? -20 : key == -4 ? 20 : 0, dy = key == -1 ? -20 : key == -2 ? 20 : 0;
        final int tx = t.posX + dx * tiles, ty = t.posY + dy * tiles;
        DisplayAccess a = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        a.keyPressed(key);
        for (int i = 0; i < 2000 && !(t.posX == tx && t.posY == ty); i++) {
            Thread.sleep(5);
        }
        a.keyReleased(key);
        Thread.sleep(300);
    }

    static String mon() throws Exception {
        java.lang.reflect.Field f = GameView.class.getDeclaredField("monsterPos");
        f.setAccessible(true);
        return java.util.Arrays.toString((short[]) f.get(game.townScreen));
    }

    static void hold(int key, int ms) throws Exception {
        DisplayAccess a = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        a.keyPressed(key);
        Thread.sleep(ms);
        a.keyReleased(key);
        Thread.sleep(60);
    }

    @Test
    public void explore() throws Exception {
        emu = Emulator.newGame();
        game = emu.game();
        System.out.println("A " + st());
        Thread.sleep(1500);
        for (int i = 0; i < 30 && (game.townScreen.mode != 0 || dlg() > 0 || game.messageTimer > 0); i++) {
            emu.press(-5);
            Thread.sleep(200);
            System.out.println("B " + st());
        }
        walk(-3, 5);
        System.out.println("D " + st());
        walk(-1, 17);
        System.out.println("E " + st());
        walk(-3, 1);
        System.out.println("F " + st());
        hold(-1, 600);
        System.out.println("G " + st());
        Thread.sleep(3000);
        System.out.println("H " + st());
        walk(-1, 6);
        System.out.println("J " + st() + " " + mon());
        walk(-3, 4);
        System.out.println("K " + st() + " " + mon());
        for (int i = 0; i < 60; i++) {
            Thread.sleep(500);
            System.out.println("I " + st());
            System.out.println("  " + mon());
            if (game.screenId == 103 || i > 30) break;
        }
    }
}
