/*
 * Base for a screen that loads its content in numbered steps behind a circular percent indicator,
 * and otherwise handles keys and paints itself. The first update call runs load. startTransition
 * then arms a run of steps, and later update calls pass them one by one to processAction. While no
 * steps are pending, update hands the stored keyCode to handleKey and draw calls paint. During a
 * run with animating set, draw shows the indicator instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	protected abstract void handleKey(int key);

	protected abstract void paint(Graphics g);

	/**
	 * Clears the whole screen, then fills a wedge from twelve o'clock in proportion to the step,
	 * so step 5 of 20 gives 90 degrees and "25 %". A step still at -1 counts as 0. draw only calls
	 * this while animSteps is nonzero.
	 */
	public void drawProgress(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);

		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		g.setColor(0xFFFFFF);

		g.drawArc(x, y, w, h, 0, 360);

		g.fillArc(x, y, w, h, 90, 360 * (this.animStep < 0 ? 0 : 
				this.animStep) / this.animSteps);

		g.drawString(new StringBuffer().append(100 * (this.animStep < 0 ? 0 : 
				this.animStep) / this.animSteps).append(" %").toString(), x + 2, y - 5, 36);
	}

	protected abstract boolean isModal();

	public    BaseScreen() {}

	private int        uiState;

	protected int      animSteps;

	protected int      result;

	private boolean    needsInit;

	public int         keyCode;

	public Graphics    graphics;

	protected int      screenWidth;

	protected int      screenHeight;

	protected GameEventSink   manager;

	public BaseScreen(int width, int height)
	{
		this.animStep     = -1;

		this.defaultSteps = 20;

		this.panelWidth   = 30;

		this.panelHeight  = 30;

		this.needsInit    = true;

		// -128 marks "no pending key"; clearPendingKey puts it back.
		this.keyCode   = -128;

		this.screenWidth  = width;

		this.screenHeight= height;
	}

	public static GraphicsHelper wrap(Graphics g)
	{
		return new GraphicsHelper(g);
	}

	public abstract int processAction(int step);

	public final void setManager(GameEventSink sink)
	{
		this.manager = sink;
	}

	public abstract void load();

	private boolean    animating;

	private int animStep;

	// 过渡进度的默认步数
	private byte defaultSteps;

	private int panelX;

	private int panelY;

	private int panelWidth;

	private int panelHeight;

	public final void startTransition(int fromState, boolean animate)
	{
		// Centres the 30x30 indicator horizontally, 20 px above the bottom edge: on 240x320 that
		// is (105, 270).
		int progressX = (this.screenWidth - this.panelWidth) / 2;

		int progressY = this.screenHeight - this.panelHeight - 20;

		this.animStep = -1;

		this.animSteps= this.defaultSteps;

		this.panelX    = progressX;

		this.panelY    = progressY;

		this.uiState = fromState;

		this.animating = animate;
	}

	public abstract void unload();

	public final void draw(Graphics g)
	{
		if (this.animSteps == 0 || !this.animating)
		{
			this.paint(g);
		}

		else
		{
			this.drawProgress(g, this.panelX, 
					this.panelY, this.panelWidth, this.panelHeight);
		}
	}

	public final void clearPendingKey(int key)
	{
		if (this.keyCode == key)
		{
			this.keyCode = -128;
		}
	}

	public final void update()
	{
		if (this.needsInit)
		{
			this.needsInit = false;

			this.load();
		}

		else
		{
			if (this.animSteps != 0)
			{
				if (this.animStep != -1)
				{
					this.result = this.processAction(this.animStep);

					// The step equal to animSteps is still handed to processAction before the run
					// ends. A result of -2 ends the run early, and a result of 3 keeps the same
					// step for the next call.
					if (this.animStep >= this.animSteps || this.result == -2)
					{
						this.animStep = this.animSteps;

						this.animSteps= 0;

						this.result   = 0;
					}
				}

				if (this.result != 3 && this.result != -2)
				{
					this.animStep++;
				}
			}

			else
			{
				this.handleKey(this.keyCode);

				this.isModal();
			}
		}
	}
}
