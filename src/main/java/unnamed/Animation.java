package unnamed;

/**
 * 帧动画的播放状态
 */
public class Animation {
	public short actionIndex = 0;
	public short frameIndex = -1;
	public short group = 0;
	public short offsetX = 0;
	public short offsetY = 0;
	public byte flag = 0;
	public byte kind = -1;
	public short frameTicks = -1;
	public short remaining = 0;

	/**
	 * 动画帧刷新
	 */
	public final void advance() {

		if (frameTicks <= 0) {
			frameIndex++;
			// At the end of the sequence the animation loops back to frame 0 of the same action.
			// jumpTo resets remaining to 0, so it goes negative as the loop plays on.
			if (frameIndex >= (GameData.spriteAnims[group][actionIndex].length / 2)) {
				jumpTo(actionIndex);
				frameTicks--;
				return;
			}
			frameTicks = GameData.spriteAnims[group][actionIndex][(frameIndex << 1) + 1];
		}
		frameTicks--;
		remaining--;

	}

	/**
	 * 判断剩余播放帧数是否不超过给定值
	 * 
	 * @return 剩余帧数不超过 frames 时为 true
	 */
	public final boolean endsWithin(int frames) {
		return remaining <= frames;
	}

	/**
	 * Starts an action and sets remaining to the sum of all its frame durations, e.g. durations 3
	 * and 5 give 8.
	 */
	public void startAction(int action) {

		actionIndex = (short) action;
		frameIndex = 0;
		kind = 0;
		remaining = 0;
		for (int i = (GameData.spriteAnims[group][actionIndex].length / 2) - 1; i >= 0; i--) {
			remaining += GameData.spriteAnims[group][actionIndex][(i << 1) + 1];
		}
		frameTicks = GameData.spriteAnims[group][actionIndex][(frameIndex << 1) + 1];

	}

	/**
	 * 动画初始化
	 * 
	 * @param animGroup
	 *            动画组号
	 * @param action
	 *            动作序号
	 * @param side
	 *            标志
	 * @param ox
	 *            坐标X
	 * @param oy
	 *            坐标Y
	 */
	public void init(int animGroup, int action, int side, int ox, int oy) {

		offsetX = (short) ox;
		offsetY = (short) oy;
		actionIndex = (short) action;
		group = (short) animGroup;
		flag = (byte) side;

		startAction(action);
	}

	/**
	 * Starts battle effect effectId (tens digit tens): group 80 for tens 0, else tens + 97, pose
	 * effectId % 10, as BattleScene.playActionEffect maps ids. Effect 33 gives group 100, pose 3.
	 */
	public void startEffect(int tens, int effectId, int side, int ox, int oy) {
		init(tens == 0 ? 80 : tens + 97, effectId % 10, side, ox, oy);
	}

	public void jumpTo(int action) {
		actionIndex = (short) action;
		remaining = 0;
		frameIndex = 0;
		frameTicks = GameData.spriteAnims[group][actionIndex][(frameIndex << 1) + 1];
	}

}
