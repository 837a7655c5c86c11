package unnamed;

import java.util.Arrays;

import org.junit.Test;

import main.Emulator;
import main.MainCanvas;

public class MenuProbeTest {
    static Emulator emu;
    static MainCanvas game;
    static int shot = 0;

    static Object f(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { return "?" + e; }
    }

    static void png(String name) throws Exception {
        int[] px = emu.screen();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 240, 320, px, 0, 240);
        javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/probe/" + (shot++) + "-" + name + ".png"));
    }

    static void st(String what) throws Exception {
        png(what.replaceAll("[^a-zA-Z0-9]", "_"));
        PetScreen ps = game.gameData;
        System.out.println("## " + what + " screen=" + game.screenId + " ui=" + game.uiState + " prev=" + game.previousState
                + " cx=" + GameUtils.cursorX + " cy=" + GameUtils.cursorY + " so=" + GameUtils.scrollOffset + " pg=" + GameUtils.pageNumber
                + " sel=" + game.selectedItem + " tab=" + game.selectedTab
                + " last=" + GameUtils.lastSelection + " gold=" + game.gold + " msg=" + f(game, "messageText") + " timer=" + game.messageTimer
                + " mc=" + f(ps, "menuCursor") + " pet=" + (ps.selectedPet == null ? null : ps.selectedPet.title) + " act=" + ps.actionState
                + " sellMode=" + ps.sellMode + " qty=" + f(ps, "priceQty") + " mode=" + (game.townScreen == null ? "null" : "" + game.townScreen.mode) + " menu=" + (game.menuScreen == null ? "null" : game.menuScreen.mode + "/" + game.menuScreen.animSteps) + " snd=" + game.soundReady + " " + GameData.magicNameRows[4][2]);
    }

    static void k(int key, String what) throws Exception {
        emu.press(key);
        st(what + " [" + key + "]");
    }

    static void idle() throws Exception {
        for (int i = 0; i < 100; i++) {
            int idle = ((Number) f(game.townScreen, "idleTicks")).intValue();
            if (game.townScreen.mode == 0 && idle >= 20 && game.messageTimer <= 0 && ((Number) f(game, "dialogTimer")).intValue() == 0
                    && !((Boolean) f(game.townScreen, "showRoute"))) break;
            if (game.townScreen.mode != 0 || game.messageTimer > 0 || ((Number) f(game, "dialogTimer")).intValue() > 0
                    || ((Boolean) f(game.townScreen, "showRoute"))) k(-5, "dismiss"); else Thread.sleep(100);
        }
        st("idle");
    }

    static void hero(int i) {
        System.out.println("hero" + i + " " + Arrays.toString(game.townScreen.partyUnits[i].stats));
    }

    @Test
    public void probe() throws Exception {
        new java.io.File("/tmp/probe").mkdirs();
        for (java.io.File x : new java.io.File("/tmp/probe").listFiles()) x.delete();
        emu = Emulator.newGame();
        game = emu.game();
        idle();
        String seq = System.getProperty("seq", "");
        PetScreen ps = game.gameData;
        // pets
        if (seq.contains("pets")) {
            game.townScreen.addMonsterCard(1, 5, 0, 0);
            game.townScreen.addMonsterCard(3, 5, 0, 0);
            game.townScreen.addMonsterCard(2, 5, 0, 0);
            idle();
            for (int i = 0; i < game.townScreen.unitCount; i++) {
                BattleUnit u = game.townScreen.pets[i];
                System.out.println("pet" + i + " " + u.title + " group=" + u.group + " fat=" + u.fatigue + " " + Arrays.toString(u.stats) + " skills=" + Arrays.deepToString(u.skillSlots));
            }
            System.out.println("party " + Arrays.toString(game.townScreen.party));
        }
        for (String step : seq.split(",")) {
            if (step.length() == 0 || step.equals("pets")) continue;
            if (step.equals("h0")) { hero(0); continue; }
            if (step.startsWith("pet:")) { String[] a = step.split(":"); game.townScreen.addMonsterCard(Integer.parseInt(a[1]), Integer.parseInt(a[2]), 0, 0); idle(); continue; }
            if (step.equals("poor")) { game.gold = 100; game.shopScreen.counters2[8] = 1; continue; }
            if (step.equals("join")) { game.townScreen.setPartySlot(0); continue; }
            if (step.equals("h1")) { hero(1); continue; }
            if (step.equals("C")) { if (game.messageTimer > 0) k(-5, "dismiss msg"); continue; }
            if (step.equals("P")) { for (int i = 0; i < game.townScreen.unitCount; i++) { BattleUnit u = game.townScreen.pets[i]; System.out.println("pet" + i + " " + u.title + " skills=" + Arrays.deepToString(u.skillSlots) + " fat=" + u.fatigue + " rider=" + u.riderSlot + " life=" + u.stats[24] + "/" + u.stats[25] + " " + Arrays.toString(u.stats)); } for (int i = 0; i < 4; i++) System.out.println("party" + i + " " + game.townScreen.party[i].title + " fat=" + game.townScreen.party[i].fatigue + " kind=" + game.townScreen.party[i].unitKind); continue; }
            if (step.equals("Z")) { Thread.sleep(1000); st("wait"); continue; }
            if (step.equals("idle")) { idle(); continue; }
            if (step.equals("hurt")) { game.townScreen.partyUnits[0].stats[10] = 20; game.townScreen.partyUnits[0].stats[8] = 10; continue; }
            if (step.equals("inv")) { System.out.println("inv " + Arrays.deepToString(ps.inventory)); continue; }
            if (step.startsWith("shop")) { final int s = step.charAt(4) - '0'; ps.openShop(s); st("openShop"); continue; }
            int key;
            switch (step.charAt(0)) {
                case 'U': key = -1; break;
                case 'D': key = -2; break;
                case 'L': key = -3; break;
                case 'R': key = -4; break;
                case 'F': key = -5; break;
                case 'M': key = -6; break;
                case 'B': key = -7; break;
                default: key = Integer.parseInt(step);
            }
            k(key, step);
        }
    }
}
