package unnamed;

/**
 * Receives the events of a screen; MainCanvas is the one sink.
 */
public interface GameEventSink {
    /**
     * Called when a screen has finished, with the screen that should follow it.
     */
    void onScreenDone(int nextScreen);
}
