/*
 * Stand-in for the outside SMS billing service that the shop calls; the real one comes with the
 * operator's billing SDK and is not part of the game. This one sends nothing and answers every
 * request as unpaid (false). Only a test may make it answer paid, through setPaidForTest.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class SmsSender {
    private static SmsSender instance;
    private static boolean paidForTest;

    private SmsSender() {
    }

    public static SmsSender getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /**
     * Would send the billing messages for item at the given cost; sends nothing and returns false
     * (not paid) unless a test has called setPaidForTest(true).
     */
    public boolean sendMessage(boolean confirm, int item, int cost) {
        return paidForTest;
    }

    /** For tests only; game code never calls this. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }
}
