/*
 * Start-up and home screen. Its loading steps read text, sprites, saved-game status and images. It
 * then asks whether to enable sound and shows a menu one entry at a time, framed by pulsing
 * arrows. handleKey and paint both branch first on the game's screenId (60 for this screen, 20 for
 * the overwrite dialog), then on mode, which open sets and handleKey changes. Help and about pages
 * share drawList and turnPage, which communicate through selectedIndex and pageCount. Most state
 * read and written here lives on MainCanvas, GameUtils and GameData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainCanvas;
import main.Sword;

public final class MainMenuScreen extends unnamed.BaseScreen
{
	private Image arrowImage;
	
	private Image barImage;

	private Image[] images;

	private int arrowOffset;

	private boolean returning;

	private int pageCount;

	private boolean arrowForward    = true;

	private short  stepCounter      = 0;

	private short  scrollPos        = 0;

	byte           selectedIndex    = 0;

	public int     mode;

	private int    centerX          = 120;

	private int    pendingAction    = 0;

	private MainCanvas  game;

	/**
	 * The size arguments are ignored. The base always gets 240x320, which every drawing coordinate
	 * in this class assumes.
	 */
	public MainMenuScreen(MainCanvas main, int width, int height)
	{
		super(240, 320);
		String[] items = new String[8];

		items[0] = "1";

		items[1] = "2";

		items[2] = "3";

		items[3] = "4";

		items[4] = "5";

		items[5] = "6";

		items[6] = "7";

		items[7] = "8";

		this.game = main;
	}

	/**
	 * Keys -1 and -3 go back a page and -2 and -4 forward, wrapping at both ends. With 3 pages,
	 * forward from index 2 gives 0 and back from 0 gives 2. Other keys change nothing. pageCount
	 * is the value set by the last drawList call.
	 */
	private void turnPage(int key)
		{
			if (key != -1 && key != -3)
			{
				if (key != -2 && key != -4)
				{
					return;
				}
				else
				{
					this.selectedIndex++;

					if (this.selectedIndex >= this.pageCount)
					{
						this.selectedIndex = 0;
					}

					return;
				}
			}
			else
			{
				this.selectedIndex--;

				if (this.selectedIndex < 0)
				{
					this.selectedIndex = (byte)(this.pageCount - 1);
				}

				return;
			}
		}
	
	// 显示帮助文本
		public static void showHelp() 
		{
		// Lays out the first entry read from the help text at the shared line width, the same call
		// the about page makes.
		GameUtils.layoutText(GameUtils.readTextLines("help")[0], GameUtils.lineWidthPx, 1);
		}
		
	/**
	 * Called by BaseScreen.update once per loading step. Steps 0 through 9 each do one piece of
	 * start-up work, and any other step does nothing. It returns the stored result unchanged, so
	 * it never repeats a step or ends the run itself. Step 7 opens the screen before steps 8 and 9
	 * load the arrow and bar images. This works because open first enters the sound prompt, whose
	 * painting does not use those images.
	 */
	@Override
	public final int processAction(int action)
	{
		if (action == 0)
		{
			game.previousState = 0;

			images[0] = GameUtils.loadImage("/tuijian/3.png");
		}

		else if (action == 1)
		{
			// Builds the seven menu entries, with the game center name from the application
			// properties third, the slot that handleKey's case 2 acts on.
			game.menuLabels = GameUtils.readTextLines("text");

			MainCanvas.menuItems = new String[] 
			{ game.menuLabels[0], game.menuLabels[1], Sword.midlet.getAppProperty("GameCenterName"), game.menuLabels[2], game.menuLabels[3], game.menuLabels[4], game.menuLabels[5] };
		}

		else if (action == 2)
		{
			GameUtils.loadSpriteSet(95);
		}

		else if (action == 3)
		{
			game.loadAllData();
		}

		else if (action == 4)
		{
			// A first byte of -1 in the returned record sets isNight, which handleKey treats as
			// "no save exists".
			byte[] saveRecord = GameUtils.recordStoreAccess(2, null, 1);

			game.isNight = (saveRecord[0] == -1);
		}

		else if (action == 5)
		{
			GameUtils.computeLayout();
		}

		else if (action == 6)
		{
			game.loadButtons();
		}

		else if (action == 7)
		{
			open();
		}

		else if (action == 8)
		{
			arrowImage = GameUtils.loadImage("/data/ui/fengmianarrow.png");
		}
		else if (action == 9) 
		{
			barImage = GameUtils.loadImage("/data/ui/fengmianbar.png");
		}


		return this.result;
	}

	/**
	 * Turning sound on calls playTrack(3) only outside screen 30. Turning it off always calls
	 * stopMusic. The label is refreshed afterwards either way.
	 */
	final void toggleSound()
	{
		if (this.game.soundReady)
		{
			game.soundReady = false;

			this.game.stopMusic();
		}

		else
		{
			this.game.soundReady = true;

			if (game.screenId != 30)
			{
				this.game.playTrack(3);
			}
		}

		updateSoundLabel();
	}

	@Override
	public final void handleKey(int key) {
	    // Dispatch depends on the screen. On screen 60, mode 0 is the menu, 1 the opening sound
	    // prompt, 3 help and 4 about. Screen 20 is the dialog that new game raises when a save
	    // exists. Every path ends with game.clearKey.
	    this.keyCode = key;
	    GameUtils.moveDirection = key; // 记录最近一次按键

	    if (game.screenId == CANVAS_HOME_MAIN) {
	        switch (this.mode) {
	            case 0:
	                // Resets keyCode to -128 right after storing it, so the next update that calls
	                // handleKey(keyCode) does not repeat this key.
	                clearPendingKey(key);

	                // 确认键：按当前选项执行
	                if (key == -6 || key == KEY_5 || key == -5) {
	                    switch (GameUtils.cursorX) {
	                        case 0: // 继续游戏
	                            // isNight true means no save, so continuing shows a message
	                            // instead.
	                            if (game.isNight) { 
	                                this.game.showMessage("没有存档", 0);
	                              
	                            } else {
	                             
	                                  this.game.startGame(2);
	                              
	                            }
	                            break;

	                        case 1: // 新的游戏
	                            this.game.stopMusic();

	                            // 如果没有存档（isNight true 表示无存档），直接开始新游戏
	                            if (this.game.isNight) {
	                            		this.game.startGame(2);
	                            } else {
	                                // 弹出确认删除存档对话框
	                                this.game.screenId = CANVAS_MAIN_VIEW;
	                                // After the switch to screen 20, paint shows this prompt with
	                                // a yes/no pair. The next key goes to the screen-20 branch
	                                // below, where confirming calls startGame(1).
	                                this.game.statusText = "存储将消除，确定吗?";
	                                MainCanvas.menuItems = new String[] { "是", "否" };
	                                this.game.selectedItem = 0;
	                                this.game.requestRepaint();
	                            }
	                            break;

	                        case 2: // 游戏中心
	                            try {
	                                // If the platform request throws, the exception is printed,
	                                // notifyDestroyed is skipped and the menu stays.
	                                Sword.midlet.platformRequest(Sword.midlet.getAppProperty("GameCenterUrl"));
	                                Sword.midlet.notifyDestroyed();
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                            break;

	                        case 3: // 声音：开/关
	                            this.toggleSound();
	                            break;

	                        case 4: // 游戏帮助
	                            // Help and about both start on page 0; selectedIndex sets
	                            // drawList's line offset.
	                            this.mode = 3;
	                            showHelp();
	                            this.selectedIndex = 0;
	                            break;

	                        case 5: // 关于
	                            this.mode = 4;
	                            this.selectedIndex = 0;
	                            GameUtils.layoutText(GameUtils.readTextLines("about")[0], GameUtils.lineWidthPx, 1);
	                            break;

	                        case 6: // 退出
	                            this.game.midlet.notifyDestroyed();
	                            break;

	                        default:
	                            // 未知项，忽略
	                            break;
	                    }
	                } else if (key != -7) {
	                    GameUtils.stepCursorSelect(MainCanvas.menuItems.length, 0, 16, 1, 0);
	                }
	                break;

	            case 1:
	                // On the sound prompt, -6 turns sound on and -7 turns it off. Both set
	                // returning, so open now picks the menu (mode 0) rather than this prompt
	                // again.
	                if (key == -6) {
	                    this.game.soundReady = true;
	                    if (this.game.screenId != 30) {
	                        this.game.playTrack(3);
	                    }
	                    this.returning = true;
	                    this.open();
	                } else if (key == -7) {
	                    this.game.soundReady = false;
	                    this.game.stopMusic();
	                    this.returning = true;
	                    this.open();
	                }
	                break;

	            case 3: // 帮助显示
	                // -7 goes back to the menu, and open chooses mode 0 because returning was set
	                // on the sound prompt. turnPage still runs afterwards but ignores -7.
	                if (key == -7) {
	                    this.open();
	                    MainCanvas.tipLines = null;
	                }
	                this.turnPage(key);
	                this.clearPendingKey(key);
	                break;

	            case 4: // 关于显示
	                if (key == -7) {
	                    this.open();
	                }
	                this.turnPage(key);
	                this.clearPendingKey(key);
	                break;
	        }

	    } else if (game.screenId == CANVAS_MAIN_VIEW) {

	        if (key == -6 || key == -5 || key == KEY_5) {
	            this.game.startGame(1);

	        } else if (key == -7) {
	            this.game.refreshMenu();
	        }
	    }

	    this.game.clearKey();
	}
	private final static int CANVAS_HOME_MAIN = 60;

	private final static int CANVAS_MAIN_VIEW = 20;

	private final static int KEY_5 = 53;

	final void updateSoundLabel()
	{
		if (game.soundReady)
		{
			GameData.menuEntries[4][2] = "声音：开";
		}

		else
		{
			GameData.menuEntries[4][2] = "声音：关";
		}
	}

	/**
	 * Moves to screen 60 and shows the sound prompt until returning is set, the menu after that.
	 * With no save, the cursor starts on index 1, the new-game entry. The image array is created
	 * here only if load has not done so.
	 */
	public final void open()
	{
		this.game.screenId = CANVAS_HOME_MAIN;

		if (!this.returning)
		{
			this.mode = 1;
		}

		else
		{
			this.mode = 0;
		}

		game.progressValue = 0;

		if (this.game.isNight)
		{
			GameUtils.cursorX = 1;
		}

		if (this.images == null)
		{
			this.images = new Image[1];

			this.images[0] = GameUtils.loadImage("/tuijian/3.png");
		}
	}

	/**
	 * Reports progress values 0 through 19 in order, with the work placed between them. It drops
	 * townScreen and collects garbage after 4, reloads sprite set 95 after 5, collects again after
	 * 9 and calls refreshMenu after 13.
	 */
	public final void freeResources()
	{
		this.game.progressValue = 0;

		for (byte step = 0; step <= 4; step += 1)
		{
			this.game.setProgress(step);
		}

		game.townScreen = null;

		System.gc();

		this.game.setProgress(5);

		GameUtils.loadSpriteSet(95);

		for (byte step = 6; step <= 9; step += 1)
		{
			this.game.setProgress(step);
		}

		System.gc();

		for (byte step = 10; step <= 13; step += 1)
		{
			this.game.setProgress(step);
		}

		this.game.refreshMenu();

		for (byte step = 14; step < 20; step += 1)
		{
			this.game.setProgress(step);
		}
	}

	@Override
	public final void paint(Graphics g)
	{
		if (this.game.screenId == CANVAS_HOME_MAIN)
		{

			if (this.mode == 0)
			{
				MainCanvas.fillBackground(g, 0);
				MainCanvas.drawSprite(g, 95, 0, 120, 160, 0);
				g.setClip(0, 0, 240, 320);
				int anchorCenter = Graphics.VCENTER | Graphics.HCENTER;
				g.drawImage(barImage, 120, 294, anchorCenter);

				// The left arrow sits 10 px outside the bar's left edge, pushed further out by
				// arrowOffset. The right one is drawRegion with transform 2, the mirror image, at
				// the same distance on the right.
				g.drawImage(this.arrowImage, 120 - barImage.getWidth() / 2 - 10 - this.arrowOffset, 294, anchorCenter);
				g.drawRegion(this.arrowImage,0,0,this.arrowImage.getWidth(),this.arrowImage.getHeight(),2,120 + barImage.getWidth ()/ 2 + 10 + this.arrowOffset,294,anchorCenter);
				// arrowOffset changes by 2 per paint. From 6 it goes 4, 2, 0, then clamps -2 to 0
				// and turns. It then goes 2, 4, 6 and clamps 8 to 6.
				if (this.arrowForward)
				{
					this.arrowOffset -= 2;

					if (this.arrowOffset < 0)
					{
						this.arrowOffset = 0;

						this.arrowForward = false;
					}
				}

				else
				{
					this.arrowOffset += 2;

					if (this.arrowOffset > 6)
					{
						this.arrowOffset = 6;

						this.arrowForward = true;
					}
				}

				// Only the entry under the cursor is shown, centred above y 301. For the sound
				// entry (index 3), the on/off word is drawn to its right.
				GameUtils.drawPaletteText(0, MainCanvas.menuItems[GameUtils.cursorX],120, 301, 33);
				if (GameUtils.cursorX == 3)
				{
					if (game.soundReady)
					{
						GameUtils.drawPaletteText(0, "开", 120 + GameUtils.charWidthUnit, 301, 36);
					}
					else 
					{
						GameUtils.drawPaletteText(0, "关", 120 + GameUtils.charWidthUnit, 301, 36);
					}
				}

				this.scrollPos += 6;
			}

			else if (this.mode == 1)
			{
				g.setColor(0);

				g.fillRect(0, 0, 240, 320);

				GameUtils.drawPaletteText(5, "是否开启声音？", 240 / 2, 320 / 2, 17);

				this.game.drawLeftButton(g);

				this.game.drawRightButton(g);
			}

			else if (this.mode == 3)
			{
				this.game.drawFrame(2, 2, 240 - 4, 320 - 4);

				GameUtils.drawPaletteText(1, "游戏帮助", 240 / 2, 5, 17);

				this.drawList(g);

				this.game.drawRightButton(g);
			}

			else if (this.mode == 4)
			{
				MainCanvas.resetView();

				this.drawList(g);

				this.game.drawRightButton(g);
			}
		}

		else if (this.game.screenId == CANVAS_MAIN_VIEW)
		{
			if (this.game.selectedItem >= 0)
			{
				GameUtils.showMessage(this.game.statusText, 8, -15);

				this.game.drawLeftButton(g);

				this.game.drawRightButton(g);
			}
		}

		else if(game.screenId == 9)
		{
			GameUtils.fillScreen(g, 0);
		}
		else if (game.screenId == 61) 
		{
			GameUtils.fillScreen(g,0xcce0d8);
		}
	}

	@Override
	public final boolean isModal()
	{
		return true;
	}

	/**
	 * Runs on the first update; the array's image is filled by processAction step 0 or by open.
	 */
	@Override
	public final void load()
	{
		this.images = new Image[1];
	}

	public final void drawList(Graphics g)
	{
		int lineCount = GameUtils.pageTokens.length;

		this.pageCount = (byte)(lineCount % 13 == 0 ? 
				lineCount / 13 : lineCount / 13 + 1);

		if (lineCount > 13)
		{
			GameUtils.drawPaletteText(1, new StringBuffer().append(this.selectedIndex + 1).append("/").append(this.pageCount).toString(), 240 / 2, 320 - 2, 33);

			g.drawString("<", 120 - 15, 318, 40);

			g.drawString(">", 120 + 15, 318, 36);
		}

		GameUtils.currentLine = (byte)(13 * this.selectedIndex);

		GameUtils.drawLinesFrom(GameUtils.marginX, 43, 13);
	}

	@Override
	public final void unload()
	{
		MainCanvas.clearSlot(95);

		this.arrowImage = null;

		this.barImage = null;
	}
}
