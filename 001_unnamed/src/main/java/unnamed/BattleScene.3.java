package unnamed;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

public final class BattleScene extends BaseScreen {
	int experienceGain = 0;
	byte[][] battleBackground;
	BattleUnit[] playerUnits;
	private BattleUnit[] enemyUnits;
	private BattleUnit[] enemies;
	private int[][] entries;
	public BattleUnit player;
	byte actionMode;
	private byte activeIndex;
	private byte turnIndex;
	private byte cursor = 0;
	private byte lastTurn;
	private byte actionIndex;
	private byte actionKind = 0;
	private byte cursorMode;
	public Animation[] sprites;
	MainCanvas game;
	private int tick;
	private int animFrame;
	private int[] counters;
	private Image barImage;
	private boolean dirty;
	private byte hitCount = 0;
	private short bonusStat;
	private short centerX;
	private short panelY;
	private Image[] bonusStats;
	private Image[] effectImages;
	private byte menuCursor;
	private byte animStep2;
	public Image backgroundImage2;
	private Image backgroundImage3;
	public byte facing;
	public static Animation config;
	private int captured;
	private byte barSide;
	public Image iconSheet = null;
	public byte captureAnim;
	public byte cursorTile;
	public byte fadeMode;
	byte experienceMode = 0;

	private boolean applyExpGain() {
		boolean pending;

		if (experienceMode == 0) {
			for (int i = 0; i < playerUnits.length; i++) {
				int exp = computeExpShare(playerUnits[i], 0);
				if (playerUnits[i].linkedUnit != null) {
					playerUnits[i].linkedUnit.shield = computeExpShare(playerUnits[i].linkedUnit, 0);
				}
				if (playerUnits[i].stats[42] != 0) {
					exp += (exp * playerUnits[i].stats[42]) / 100;
				}
				playerUnits[i].shield = exp;
			}
		} else {
			int exp = experienceGain;
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].shield = exp;
			}
			game.showMessage(new StringBuffer().append("获得经验").append(exp).toString(), 2);
		}

		// Experience is staged in shield first and only moved into pendingDamage here. Stance is
		// copied from stats[17] before snapshotStats, so the snapshot records the level held
		// before any gain.
		pending = false;
		for (byte i = 0; i < playerUnits.length; i++) {
			playerUnits[i].stance = (byte) playerUnits[i].stats[17];
			playerUnits[i].snapshotStats();
			playerUnits[i].setPendingDamage(playerUnits[i].shield);
			if (playerUnits[i].linkedUnit != null) {
				playerUnits[i].linkedUnit.setPendingDamage(playerUnits[i].linkedUnit.shield);
				// The linked unit's share is cleared once it is applied, so a later call cannot
				// apply it again.
				playerUnits[i].linkedUnit.shield = 0;
			}
			if (playerUnits[i].pendingDamage >= playerUnits[i].getExpNeeded()) {
				pending = true;
			}
		}
		return pending;
	}

	private void addRewardItem(int itemId, int amount) {
		for (byte i = 0; i < battleBackground.length; i++) {
			if (battleBackground[i][1] == 0) {
				battleBackground[i][1] = (byte) amount;
				battleBackground[i][0] = (byte) itemId;
				break;
			} else if (battleBackground[i][0] == itemId) {
				battleBackground[i][1] = (byte) (battleBackground[i][1] + amount);
				break;
			}
		}
	}

	private void drawFlash(Graphics g, int x, int y, int animSpeed, int maxAlpha) {
		if ((animStep2 == 0) || (counters == null)) {
			return;
		}
		int i;
		int j;
		int k;

		g.setClip(0, 0, 240, 320);
		if (animStep2 == 1) {
			tick -= animFrame;
			if (tick < 0) {
				tick = 0;
				animStep2 = 0;
			}
		} else {
			tick += animFrame;
			if (tick > 255) {
				tick = 255;
				animStep2 = 0;
			}
		}
		// replace the alpha of every non-transparent pixel with the current fade level
		for (i = 0; i < counters.length; i++) {
			j = counters[i];
			k = j >> 24;
			int j2 = (j >> 16) & 0xFF;
			int j3 = (j >> 8) & 0xFF;
			int j4 = j & 0xFF;
			if (k != 0) {
				k = tick;
			}
			counters[i] = k << 24 | j2 << 16 | j3 << 8 | j4;
		}
		for (i = 0; i < 11; i++) {
			for (j = 0; j < 9; j++) {
				g.drawRGB(counters, 0, 30, 0 + j * 30, 0 + i * 30, 30, 30, true);
			}
		}
		return;
	}

	private void drawUnitInfo2(BattleUnit a) {
		graphics.setClip(0, 0, 240, 160);
		MainCanvas.drawSprite(graphics, 97, 0, centerX, panelY, 53);
		int x1 = 98;
		int x2 = 18;
		game.tickCounter = x1;
		game.tipWidth = x2;
		// The clip width scales the 89-pixel bar by stats[10]/stats[11]. For example, 50 of 100
		// shows 44 pixels. This divides by stats[11], so that value must be nonzero.
		graphics.setClip(55, 20, a.stats[10] * 89 / a.stats[11], 7);
		MainCanvas.drawSprite(graphics, 97, 0, 103, 27, 77);
		GameUtils.resetClip();
		GameUtils.drawOutlinedText(graphics, a.title, 4, 0, 20, GameUtils.colorPalette[a.stats[13]], 0);
		GameUtils.drawOutlinedText(graphics, new StringBuffer().append(a.stats[17]).append("级").toString(), 4, 16, 20,
				GameUtils.colorPalette[a.stats[13]], 0);
		if (a.stats[16] != 5) {
			MainCanvas.drawSprite(graphics, 97, 0, 205, 10, a.stats[16] + 28);
		}
		GameUtils.drawFrame(game.tickCounter, game.tipWidth, 3);
		GameUtils.drawTextLine(a.stats[10], game.tickCounter, game.tipWidth, 1, 3);
		GameUtils.drawTextLine(a.stats[11], game.tickCounter + 7, game.tipWidth, 0, 3);
		GameUtils.resetClip();
		drawSkillIcons(a);
		return;
	}

	private void boostMana(BattleUnit a, int percent, int baseValue, boolean useBar) {
		int sp = baseValue + GameUtils.percentOf(a.stats[9], percent);
		if (useBar) {
			a.addSp(sp);
			showDamage(a, sp, 2);
		} else {
			a.addMpRestore(sp);
		}
	}

	private void clearMoveFlags(boolean buffered) {
		int i;

		for (i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].state != -1) {
				enemyUnits[i].visible = false;
			}
		}
		for (i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].state != -1) {
				playerUnits[i].visible = false;
			}
		}
		return;
	}

	private boolean hasActingUnit() {
		int i;

		for (i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].state == 11) {
				return true;
			}
		}
		for (i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].state == 11) {
				return true;
			}
		}
		return false;
	}

	private static boolean canTargetUnit(BattleUnit a, BattleUnit b) {
		if (GameUtils.chance((a.stats[17] - b.stats[17] + a.stats[40] + a.buffs[5]) - b.stats[45])) {
			return false;
		}
		return true;
	}

	private BattleUnit getEffectChance(BattleUnit a) {
		BattleUnit[] a2;
		if (a.tier == 1) {
			a2 = playerUnits;
		} else {
			a2 = enemyUnits;
		}
		return a2[a.hitRate];
	}

	private BattleUnit getSkillPower(BattleUnit a) {
		int i;

		for (i = GameUtils.nextRandom(entries.length);; i++) {
			if (i >= entries.length) {
				i = 0;
			}
			if ((getSlotCreature(i).state == -1) || (getSlotCreature(i).state == 12) || (getSlotCreature(i) == a)) {
				continue;
			}
			a.hitRate = (short) getSlotCreature(i).flags;
			a.tier = (byte) getSlotCreature(i).stats[23];
			return getSlotCreature(i);
		}
	}

	private void advanceTurn(int cursorDelta) {
		int i;
		int j;
		int k;
		int l;

		lastTurn = cursor;
		BattleUnit[] order = new BattleUnit[playerUnits.length];
		System.arraycopy(playerUnits, 0, order, 0, order.length);
		// order allies by speed, units with a priority effect first
		for (i = 0; i < order.length; i++) {
			for (j = i; j < order.length; j++) {
				l = 0;
				k = 0;
				// A priority effect (23) or stats[43] == 1 adds a key of 99997–99999, so such
				// units sort above any real speed value. Code 67 ranks above 68, and 68 above all
				// other codes.
				if ((order[i].findEffect(23) != null) || (order[i].stats[43] == 1)) {
					l = order[i].code == 67 ? 99999 : order[i].code == 68 ? 99998 : 99997;
				}
				if ((order[j].findEffect(23) != null) || (order[j].stats[43] == 1)) {
					k = order[j].code == 67 ? 99999 : order[j].code == 68 ? 99998 : 99997;
				}
				if (order[j].stats[3] + order[j].buffs[6] + k > order[i].stats[3] + order[i].buffs[6] + l) {
					BattleUnit battleUnit = order[i];
					order[i] = order[j];
					order[j] = battleUnit;
				}
			}
		}
		// each entry: side (1 ally, -1 enemy), index on that side, speed key
		entries = (int[][]) Array.newInstance(Integer.TYPE, new int[] { playerUnits.length + enemyUnits.length, 3 });
		for (i = 0; i < playerUnits.length; i++) {
			entries[i][0] = 1;
			entries[i][1] = i;
		}
		int offset = playerUnits.length;
		j = 0;
		for (i = offset; i < entries.length; i++) {
			entries[i][0] = -1;
			entries[i][1] = j;
			j++;
		}
		for (i = 0; i < entries.length; i++) {
			entries[i][2] = getSlotCreature(i).stats[3];
			// Unlike the ally menu order, waitTurns 6 also grants priority here.
			if ((getSlotCreature(i).findEffect(23) != null) || (getSlotCreature(i).stats[43] == 1)
					|| (getSlotCreature(i).waitTurns == 6)) {
				if (getSlotCreature(i).code == 67) {
					entries[i][2] = 99999;
				} else if (getSlotCreature(i).code == 68) {
					entries[i][2] = 99998;
				} else {
					entries[i][2] = 99997;
				}
			}
		}
		// Bubble sort, which keeps equal keys in their current relative order: allies before
		// enemies, each in index order.
		for (offset = entries.length; offset > 0; offset--) {
			for (i = 0; i < offset - 1; i++) {
				if (entries[i + 1][2] > entries[i][2]) {
					int[] a = entries[i];
					entries[i] = entries[i + 1];
					entries[i + 1] = a;
				}
			}
		}
		// A cursorDelta of -1 at cursor 0 does nothing, so stepping back from the first ally is
		// ignored.
		if ((cursorDelta != -1) || (cursor > 0)) {
			if (cursorDelta == 0) {
				cursor = -1;
				cursorDelta = 1;
			}
			for (i = cursor + cursorDelta; (i < order.length) && (i >= 0) && ((order[i] == null)
					|| !order[i].isActive() || (order[i].findEffect(9) != null)); i += cursorDelta) {
			}
			if ((i < order.length) && (i >= 0)) {
				cursor = (byte) i;
			}
			if (i >= order.length) {
				turnIndex = 0;
				activeIndex = 0;
				chooseNextActor(-1);
				if ((captureAnim >= 0) && (captureAnim < cursorTile)) {
					captureAnim = (byte) (captureAnim + 1);
				}
				return;
			}
			clearMoveFlags(false);
			player = order[cursor];
			game.uiState = -70;
			initMenu();
			return;
		}
	}

	private void chooseNextActor(int cursorDelta) {
		int offset;
		int i;
		boolean step;

		step = false;
		if (player != null) {
			player.restoreSavedPosition();
		}
		if ((cursorDelta == -1) || (player == null)) {
			// This loop does not break, so the last active slot with waitTurns other than 4 is the
			// one chosen.
			for (i = 0; i < entries.length; i++) {
				if (getSlotCreature(i).isActive()) {
					if (getSlotCreature(i).waitTurns != 4) {
						activeIndex = (byte) i;
						player = getSlotCreature(activeIndex);
					}
				}
			}
		}
		i = (byte) (cursorDelta + 1);
		// a unit with actions left may act once more at once
		if ((player.maxActions > 1) && (player.actionCount < player.maxActions)
				&& (GameUtils.approach(0, 99) <= player.stats[17] / 2) && (player.waitTurns == 0)) {
			step = true;
			i = (byte) (cursorDelta < 0 ? 0 : cursorDelta);
		}
		for (; i < entries.length; i++) {
			if (getSlotCreature(i).isActive() && (getSlotCreature(i).waitTurns != 4)) {
				if (!step) {
					player.actionCount = 0;
					activeIndex = (byte) i;
					player = getSlotCreature(activeIndex);
				}
				player.actionCount++;
				for (offset = 0; offset < enemyUnits.length; offset++) {
					if (enemyUnits[offset].isActive()) {
						enemyUnits[offset].state = 0;
					}
				}
				for (offset = 0; offset < playerUnits.length; offset++) {
					if (playerUnits[offset].isActive()) {
						playerUnits[offset].state = 0;
					}
				}
				clearMoveFlags(false);
				// stats[23] of -1 marks the enemy side, and these units choose their own action
				// here. Allies only retarget when their chosen target is dead.
				if (player.stats[23] != -1) {
					if (player.findEffect(9) != null) {
						getSkillPower(player);
						player.waitTurns = 0;
					} else if (player.findEffect(6) != null) {
						player.waitTurns = 3;
					}
					if (Math.abs(drawUnitInfo(player)) == 1) {
						byte targetState = getUnitAt(player.tier, player.hitRate).state;
						// Some skills (7/8, 51/25) may keep a dead target, so they are not
						// retargeted.
						if (((targetState == 12) || (targetState == -1))
								&& ((player.waitTurns != 2) || ((player.retarget != 7) && (player.retarget != 8)))
								&& ((player.waitTurns != 1)
										|| ((player.getSkillId() != 51) && (player.getSkillId() != 25)))) {
							if (player.tier == 1) {
								player.hitRate = (short) player.flags;
								player.tier = (byte) player.stats[23];
							} else {
								getSkillCost(player);
							}
						}
					}
					markAttackRange();
				} else {
					getSkillCost(player);
					if (player.findEffect(9) != null) {
						getSkillPower(player);
						player.waitTurns = 0;
					} else if (player.findEffect(8) != null) {
						player.waitTurns = 0;
						if (player.findEffect(7) != null) {
							player.waitTurns = 3;
						}
					} else if (player.findEffect(7) != null) {
						chooseAction(true);
					} else if (player.findEffect(6) != null) {
						player.waitTurns = 3;
					} else if (GameUtils.chance(player.getTurnsLeft())) {
						player.waitTurns = 0;
					} else {
						chooseAction(false);
					}
					player.kind2 = 1;
					if ((player.waitTurns == 1) && (player.getSkillId() == 25)) {
						player.kind2 = 0;
					}
					markAttackRange();
				}
				int count = 0;
				for (offset = 0; offset < playerUnits.length; offset++) {
					if (playerUnits[offset].visible) {
						count++;
					}
				}
				for (offset = 0; offset < enemyUnits.length; offset++) {
					if (enemyUnits[offset].visible) {
						count++;
					}
				}
				// Collects every unit flagged visible by markAttackRange as this action's
				// participants. Allies come first.
				enemies = new BattleUnit[count];
				count = 0;
				for (offset = 0; offset < playerUnits.length; offset++) {
					if (playerUnits[offset].visible) {
						enemies[count++] = playerUnits[offset];
					}
				}
				for (offset = 0; offset < enemyUnits.length; offset++) {
					if (enemyUnits[offset].visible) {
						enemies[count++] = enemyUnits[offset];
					}
				}
				switch (drawUnitInfo(player)) {
					case -4:
					case -3:
					case -2:
					case -1:
						setUnitState(9);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 10:
						setUnitState(10);
						break;
				}
				game.cursorX = 0;
				GameUtils.tick = 0;
				clearMoveFlags(false);
				for (offset = 0; offset < playerUnits.length; offset++) {
					if (playerUnits[offset].state != -1) {
						playerUnits[offset].turnCount = 0;
						playerUnits[offset].speed = 0;
					}
				}
				for (offset = 0; offset < enemyUnits.length; offset++) {
					if (enemyUnits[offset].state != -1) {
						enemyUnits[offset].turnCount = 0;
						enemyUnits[offset].speed = 0;
					}
				}
				game.uiState = 107;
				actionKind = 1;
				break;
			} else if (getSlotCreature(i).state == 12) {
				// A unit in state 12 sets its stored game flag only once, and retarget is then
				// cleared to -1.
				if (getSlotCreature(i).retarget != -1) {
					game.gameData.setValue(getSlotCreature(i).retarget, 1);
					getSlotCreature(i).retarget = -1;
				}
				activeIndex = (byte) i;
				// Effect 4 revives the unit at half of max HP (stats[11]) and plays the revive
				// animation before anything else.
				if (getSlotCreature(i).findEffect(4) != null) {
					player = getSlotCreature(i);
					sprites[0].setFrame(3, 33, player.anchorX, player.anchorY, player.anchorZ);
					player.updateSkillState();
					getSkillCost(player);
					player.isDone(0);
					player.changeHp(player.stats[11] / 2);
					sprites[0].state = 1;
					game.changeState(112);
					break;
				}
			}
		}
		// The round ends only after a full scan with no bonus action taken.
		if ((i >= entries.length) && !step) {
			if (player.actionCount != 0) {
				player.actionCount = 0;
			}
			advanceTurn(0);
		}
		return;
	}

	private static short getAbsoluteOffsetX(BattleUnit a) {
		short dx = GameData.headPositions[a.getSkillId()][a.getSkillLevel()];
		return dx < 0 ? (short) -dx : dx;
	}

	private static short getAbsoluteOffsetY(BattleUnit a) {
		short dy = GameData.headPositions[a.getSkillId()][a.getSkillLevel() + 3];
		return (short) (dy < 0 ? -dy : dy);
	}

	private static short getBaseStat(BattleUnit a) {
		return GameData.deadFrames[a.getSkillId()][a.getSkillLevel() + 3];
	}

	private static void showDamageAt(int effect, int color, int x, int y) {
		if (effect == 0) {
			return;
		}
		GameUtils.spawnEffect(effect, Math.min(160, x + GameUtils.nextRandom(3) - 1), y - 30, 2, color, 0);
		return;
	}

	private void setUnitState(int state) {
		for (int i = 0; i < enemies.length; i++) {
			if (state == 9) {
				if ((enemies[i].isActive()) && (enemies[i].state != 11)) {
					if (enemies[i].waitTurns == 3) {
						enemies[i].state = 7;
					} else {
						enemies[i].state = 9;
					}
				}
			} else if (state == 10) {
				if (enemies[i].state != -1) {
					enemies[i].state = 10;
				}
			} else if (state == 0) {
				if (enemies[i].state != -1) {
					if (enemies[i].stats[10] <= 0) {
						enemies[i].state = 12;
					} else {
						enemies[i].state = 0;
					}
				}
			} else {
				enemies[i].state = (byte) state;
			}
		}
	}

	private static byte drawUnitInfo(BattleUnit a) {
		byte result;

		switch (a.waitTurns) {
			case 0:
				result = -1;
				break;
			case 6:
				result = -4;
				break;
			case 1:
				result = GameData.deadFrames[a.getSkillId()][a.getSkillLevel()];
				break;
			case 2:
				result = 1;
				break;
			case 3:
				result = 1;
				break;
			default:
				result = -1;
		}
		return result;
	}

	private void applyPassiveSkills(BattleUnit a) {
		actionIndex = 0;
		for (int i = 0; i < 5; i++) {
			applyEffect(a, a.pendingEffects[i]);
		}
		for (int i = 0; i < 5; i++) {
			applyEffect(a, a.activeEffects[i]);
		}
		actionKind = 0;
		return;
	}

	private void drawSkillIcons(BattleUnit a) {
		int i;
		int j;

		j = 0;
		for (i = 0; i < a.pendingEffects.length; i++) {
			if (a.pendingEffects[i][0] > 0) {
				drawBuffIcon(a.pendingEffects[i][6], a.pendingEffects[i][5], 83 + 15 * j, -1);
				j++;
			}
		}
		j = 0;
		for (i = 0; i < a.activeEffects.length; i++) {
			if (a.activeEffects[i][0] > 0) {
				drawBuffIcon(a.activeEffects[i][6], a.activeEffects[i][5], 83 + 15 * j, 9);
				j++;
			}
		}
		return;
	}

	private void clearImages() {
		bonusStats = null;
		bonusStats = new Image[72];
		effectImages = null;
		effectImages = new Image[65];
		backgroundImage2 = null;
		barImage = null;
		iconSheet = null;
	}

	private void resetCounter() {
		game.cursorX = 0;
		return;
	}

	private void drawBuffIcon(int element, int level, int x, int y) {
		if ((barImage == null) && (barImage == null)) {
			barImage = GameUtils.loadImage("/data/ui/icon/buff.png");
		}
		int cur = GameData.elementCodes[element][(level <= 0) && (GameData.elementCodes[element].length > 1) ? 1 : 0];
		graphics.setClip(x, y, 13, 10);
		graphics.drawImage(barImage, x - cur * 13, y, 20);
		GameUtils.resetClip();
		return;
	}

	private void getTargetUnit(BattleUnit a) {
		if (drawUnitInfo(a) > 0) {
			a.tier = (byte) a.stats[23];
		} else {
			a.tier = (byte) -a.stats[23];
		}
		return;
	}

	private void updateBattle2() {
		barSide = 0;
		if (game.uiState != -70) {
			if (game.uiState == 104) {
				if (drawUnitInfo(player) < 0) {
					barSide = -1;
				} else {
					barSide = 1;
				}
			}
		} else {
			barSide = 1;
		}
		drawSlideBars();
		GameUtils.updateFlash();
		MainCanvas mainGame = game;
		game.cursorX = (short) (mainGame.cursorX + 1);
		// The wrap at 10000 keeps the short counter from overflowing.
		if (game.cursorX > 10000) {
			game.cursorX = 0;
		}
		// The dirty flag decides whether effects are drawn behind the units or over them.
		if (dirty) {
			drawEffects();
		}
		if (player == null) {
			drawEnemyUnits();
			drawAllyUnits();
		} else if (player.stats[23] == 1) {
			drawEnemyUnits();
			drawAllyUnits();
		} else {
			drawAllyUnits();
			drawEnemyUnits();
		}
		if (!dirty) {
			drawEffects();
		}
		GameUtils.updateEffects();
		GameUtils.resetClip();
		config.update();
		if ((player != null) && ((player.isPlayerUnit() && (player.stats[39] >= 0) && (player.linkedUnit != null))
				? (player.children[0].animState == 0)
				: ((player.isPlayerUnit() && player.hasPendingAction(0))
						|| (!player.isPlayerUnit() && player.hasPendingAction(0))))) {
			player.restoreSavedPosition();
		}
		for (int i = playerUnits.length - 1; i >= 0; i--) {
			if (playerUnits[i].state != -1) {
				if (playerUnits[i].stats[39] >= 0) {
					for (int j = 0; j < playerUnits[i].children.length; j++) {
						if ((playerUnits[i].children[j].hasPendingAction(0))
								&& (playerUnits[i].children[j].animState != 0)) {
							playerUnits[i].children[j].isDone(0);
						}
						playerUnits[i].children[j].update();
					}
				}
				if ((playerUnits[i].isPlayerUnit())
						|| ((!playerUnits[i].isPlayerUnit()) && (playerUnits[i].animState != 7))) {
					playerUnits[i].update();
				}
			}
		}
		for (int i = enemyUnits.length - 1; i >= 0; i--) {
			if ((enemyUnits[i].state != -1) && (enemyUnits[i].animState != 7)) {
				enemyUnits[i].update();
			}
		}
		return;
	}
}
