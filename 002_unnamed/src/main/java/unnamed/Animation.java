package unnamed;

/**
 * Steps through a frame list in GameData.interfaceData[group][itemIndex], stored as pairs of frame
 * value and tick duration. Frame i's duration is at index i*2+1.
 */
public class Animation {
    public byte kind;
    public short itemIndex;
    public short frameIndex;
    public short group;
    public short offsetX;
    public short offsetY;
    public byte flag;
    public short frameTicks;
    /**
     * Ticks left in the whole sequence, counted down by advance().
     */
    public short remaining;

    public Animation() {
        this.kind = -1;
        this.itemIndex = 0;
        this.frameIndex = -1;
        this.group = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.flag = 0;
        this.frameTicks = -1;
        this.remaining = 0;
    }

    /**
     * True once the remaining ticks have dropped to the given value or below.
     */
    public final boolean isDone(final int remaining) {
        if (this.remaining <= remaining) {
            return true;
        }
        return false;
    }

    public final void advance() {
        // A new frame starts only after the current frame's ticks run out. Past the last frame,
        // playback restarts from frame 0.
        if (this.frameTicks <= 0) {
            ++this.frameIndex;
            if (this.frameIndex >= GameData.interfaceData[this.group][this.itemIndex].length / 2) {
                this.jumpTo(this.itemIndex);
                --this.frameTicks;
                return;
            }
            this.frameTicks = GameData.interfaceData[this.group][this.itemIndex][1 + (this.frameIndex << 1)];
        }
        --this.frameTicks;
        --this.remaining;
    }

    public void init(final int group, final int itemIndex, final int flag, final int offsetX, final int offsetY) {
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        this.itemIndex = (short)itemIndex;
        this.group = (short)group;
        this.flag = (byte)flag;
        this.hasRemaining(itemIndex);
    }

    /**
     * Restarts the sequence and sums all frame durations into remaining. For example, pairs
     * {a,3,b,5} give remaining 8.
     */
    public void hasRemaining(final int itemIndex) {
        this.itemIndex = (short)itemIndex;
        this.frameIndex = 0;
        this.kind = 0;
        this.remaining = 0;
        for (int i = GameData.interfaceData[this.group][this.itemIndex].length / 2 - 1; i >= 0; --i) {
            this.remaining += GameData.interfaceData[this.group][this.itemIndex][1 + (i << 1)];
        }
        this.frameTicks = GameData.interfaceData[this.group][this.itemIndex][1 + (this.frameIndex << 1)];
    }

    /**
     * Restarts at frame 0 without recomputing remaining, so looping does not refill the total.
     */
    public void jumpTo(final int itemIndex) {
        this.itemIndex = (short)itemIndex;
        this.remaining = 0;
        this.frameIndex = 0;
        this.frameTicks = GameData.interfaceData[this.group][this.itemIndex][1 + (this.frameIndex << 1)];
    }
}
