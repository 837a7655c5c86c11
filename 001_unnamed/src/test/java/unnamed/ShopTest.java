package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Emulator;
import main.MainCanvas;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    private static Emulator emulator;
    private static MainCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        emulator = Emulator.newGame();
        game = emulator.game();
    }

    static void p(String s) { System.out.println("PROBE " + s + " screen=" + game.screenId + " ui=" + game.uiState + " mode=" + game.townScreen.mode + " act=" + game.shopScreen.counters2[8] + " msg=" + game.messageTimer + " st=" + f("state") + " cat=" + f("menuItems2") + " item=" + f("currentItem") + " c2=" + java.util.Arrays.toString(game.shopScreen.counters2) + " tree=" + java.util.Arrays.toString(game.shopScreen.menuTree)+ " lim=" + java.util.Arrays.toString(game.shopScreen.purchaseLimits) + " pg=" + GameUtils.pageStart + "/" + (GameUtils.lineTokens==null?-1:GameUtils.lineTokens.length));
    }
    static Object f(String n) { try { java.lang.reflect.Field x = ShopScreen.class.getDeclaredField(n); x.setAccessible(true); return x.get(game.shopScreen); } catch (Exception e) { return e; } }
    static void shot(String n) throws Exception {
        int[] px = emulator.screen();
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, px, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/shop/" + n + ".png"));
    }

    @Test
    public void a_probe() throws Exception {
        Thread.sleep(1500);
        p("start");
        emulator.press(-7); p("after -7");
        emulator.press(57); p("after 9");
        shot("a");
        game.townScreen.healCost = 30000;
        game.townScreen.mode = 20;
        emulator.press(-5); p("inn");
        shot("b");
        game.shopScreen.open(5, true); p("open5");
        Thread.sleep(500);
        shot("c");
        emulator.press(-6); p("-6"); shot("d");
        Thread.sleep(500); p("later"); shot("e");
        emulator.press(-6); p("-6b"); shot("e2");
        Thread.sleep(1000); p("later"); 
        emulator.press(-5); p("-5");
        emulator.press(-7); p("-7"); shot("f");
        emulator.press(-7); p("-7"); shot("g");
    }

    @Test
    public void b_probe() throws Exception {
        SmsSender.setPaidForTest(true);
        game.townScreen.mode = 0;
        game.shopScreen.open(5, true); p("open5");
        emulator.press(-6); p("-6 paid");
        Thread.sleep(300); p("later"); shot("h");
        System.out.println("PROBE rec=" + java.util.Arrays.toString(GameUtils.saveSettings(null, 1)));
        SmsSender.setPaidForTest(false);
        Thread.sleep(1000);
        emulator.press(-7); p("town -7"); shot("i");
        emulator.press(-7); p("shop -7");
        game.townScreen.mode = 20;
        emulator.press(-5); p("inn"); shot("j");
        emulator.press(-5); p("-5");
        emulator.press(-6); p("-6"); shot("k");
        emulator.press(-5); p("-5");
        emulator.press(-7); p("-7"); shot("l");
        emulator.press(-7); p("-7"); shot("m");
    }

    @Test
    public void c_probe() throws Exception {
        game.townScreen.mode = 0;
        emulator.press(-5); emulator.press(-5); emulator.press(-5);
        p("before battle");
        game.mapScreen.frames = new byte[][]{{0, 1}, {0, 1}};
        game.townScreen.enterBattle();
        game.mapScreen.actionMode = 1;
        for (int i = 0; i < 50; i++) { Thread.sleep(100); }
        p("battle"); shot("n");
        System.out.println("PROBE wt=" + game.mapScreen.player);
        emulator.press(-1); p("up"); shot("o");
        emulator.press(-5); p("fire"); shot("p");
        emulator.press(-6); p("-6"); shot("q");
        emulator.press(-6); p("-6"); shot("r");
        emulator.press(-7); p("-7"); shot("s");
        SmsSender.setPaidForTest(true);
        emulator.press(-5); p("fire"); shot("t");
        emulator.press(-6); p("-6"); shot("u");
        Thread.sleep(1000); p("later"); shot("v");
        SmsSender.setPaidForTest(false);
    }
}
