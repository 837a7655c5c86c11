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
                + " msg=" + game.messageTimer + " tab=" + game.selectedTab
                + " hx=" + b.highlightX + " cap=" + b.captureStep + " gold=" + game.gold;
    }

    static String bt() {
        BattleScene b = game.mapScreen;
        StringBuilder sb = new StringBuilder();
        if (b.sprites != null && b.sprites[0] != null) sb.append(" spr0=" + b.sprites[0].group + "/k" + b.sprites[0].kind + "/r" + b.sprites[0].remaining + "/fi" + b.sprites[0].frameIndex);
        sb.append(" player=" + (b.player == null ? "-" : b.player.title + "/wt" + b.player.waitTurns + "/tier" + b.player.tier + "/hit" + b.player.hitRate));
        if (b.playerUnits != null) for (BattleUnit u : b.playerUnits) if (u.state != -1) sb.append(" [" + u.group + " st" + u.state + " hp" + u.stats[10] + "/" + u.stats[11] + " mp" + u.stats[8] + " lv" + u.stats[17] + " xp" + u.stats[22] + "]");
        try {
            java.lang.reflect.Field f = BattleScene.class.getDeclaredField("enemyUnits");
            f.setAccessible(true);
            BattleUnit[] e = (BattleUnit[]) f.get(b);
            if (e != null) for (BattleUnit u : e) if (u != null && (u.group != 0 || u.state != -1)) sb.append(" <" + u.group + " st" + u.state + " hp" + u.stats[10] + "/" + u.stats[11] + " lv" + u.stats[17] + ">");
        } catch (Exception x) { throw new IllegalStateException(x); }
        return sb.toString();
    }

    static void walk(int key, int tiles) throws Exception {
        final GameView t = game.townScreen;
        int dx = key == -3 ? -20 : key == -4 ? 20 : 0, dy = key == -1 ? -20 : key == -2 ? 20 : 0;
        final int tx = t.posX + dx * tiles, ty = t.posY + dy * tiles;
        DisplayAccess a = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        a.keyPressed(key);
        for (int i = 0; i < 2000 && !(t.posX == tx && t.posY == ty) && game.screenId == 30; i++) {
            Thread.sleep(5);
        }
        a.keyReleased(key);
        Thread.sleep(300);
    }

    static void fight(int action) throws Exception {
        for (int i = 0; i < 400; i++) {
            Thread.sleep(250);
            System.out.println("M " + st() + " " + bt());
            if (game.screenId == 30 && game.uiState == -10 && Emulator.loaded(game.townScreen)) { System.out.println("back in town"); break; }
            if (game.messageTimer > 0 && game.uiState != -15) emu.press(-5);
            else if (game.uiState == -70 && game.mapScreen.highlightX >= 13 && game.selectedTab == 0) {
                while (game.mapScreen.player.waitTurns != action) emu.press(-4);
                emu.press(-5);
            } else if (game.uiState == -70 && game.mapScreen.highlightX >= 13 && game.selectedTab == 1) emu.press(-5);
            else if (game.uiState == 104) emu.press(-5);
            else if (game.uiState == -15 || game.uiState == 40 || game.uiState == 41) emu.press(-5);
        }
    }

    @Test
    public void explore() throws Exception {
        emu = Emulator.newGame();
        game = emu.game();
        Thread.sleep(1500);
        for (int i = 0; i < 30 && (game.townScreen.mode != 0 || game.messageTimer > 0); i++) {
            emu.press(-5);
            Thread.sleep(200);
        }
        walk(-3, 5);
        walk(-1, 17);
        walk(-3, 1);
        walk(-1, 1);
        Thread.sleep(2500);
        System.out.println("G " + st());
        walk(-1, 6);
        walk(-3, 7);
        walk(-1, 2);
        System.out.println("L " + st());
        for (int i = 0; i < 60 && game.screenId != 103; i++) Thread.sleep(500);
        fight(1);
        System.out.println("N " + st() + bt());
        game.townScreen.partyUnits[0].refreshMaxes();
    }
}
