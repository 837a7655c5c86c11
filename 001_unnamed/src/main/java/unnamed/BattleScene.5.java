package unnamed;

import java.lang.reflect.Array;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

/**
 * Battle screen. Builds the player and enemy sides over several loading steps, routes keys by the
 * game's UI state, and draws the avatars, gauges and icons used in battle.
 */
public final class BattleScene extends BaseScreen {
    public static Animation battleFrame;
    private byte placedUnits;
    public byte stateCode;
    BattleUnit targetUnit;
    private int[] workBuffer;
    private Animation[] effects;
    BattleUnit[] playerUnits;
    public Animation[] sprites;
    public short[] auraStats;
    public byte[][] frames;
    public short[][] offsets;
    public short[][][] animFrames;
    byte actionMode;
    public BattleUnit player;
    private BattleUnit[] enemyUnits;
    private int cursorX;
    public Image overlayImage;
    private Image backgroundImage3;
    private Image effectImage;
    private boolean awaitingConfirm;
    private Image aliveImage;
    private Image frameImage;
    private byte rank;
    private byte menuCursor;
    private byte pendingReward;
    Image backgroundImage = null;
    private short[] animatedHp = new short[barXs.length];
    byte selectedIndex = -1;
    private byte hitCount = 0;
    private byte actionKind = 0;
    byte experienceMode = 0;
    private byte barAnimState;
    private Image[] bonusStats;
    private final int[][] barColors;
    private byte focus;
    public byte captureStep;
    public byte captureSteps;
    private Image[] headImages;
    MainCanvas game;

    // Sets up the battle in steps; each call handles one loading phase.
    @Override
    public final int processAction(int step) {
        if (this.game.uiState != -30) {
            return this.result;
        } else {
            this.animSteps = 5;
            int i;
            int[] dims;
            if (step == 0) {
                // Step 0 only does its work while the game's UI state is -30. If a capture
                // sequence is still running in town state 7, the step is pushed past the last
                // capture step so it counts as finished.
                if (this.captureStep < this.captureSteps && this.game.townScreen.townState == 7) {
                    this.captureStep = (byte)(this.captureSteps + 1);
                }

                // Before the first capture, when magic flag 0 is set, the enemy list is replaced
                // by one two-column row, {26, 1}. Rows with two columns go to the spawn branch in
                // step 3, not the place branch.
                if (this.captureStep == -1 && GameData.magicData[0] == 1) {
                    this.captureStep = 0;
                    this.frames = null;
                    dims = new int[2];
                    dims[0] = 1;
                    dims[1] = 2;
                    this.frames = (byte[][])Array.newInstance(Byte.TYPE, dims);
                    this.frames[0][0] = 26;
                    this.frames[0][1] = 1;
                }

                this.game.townScreen.pendingEvent = null;
                this.game.townScreen.pendingAction = null;
                // Empty members are removed before the party array is taken. Loops in later steps
                // still skip null slots and units whose fatigue is not 1.
                this.game.townScreen.removeEmptyMembers();
                MainCanvas.tipLines = GameUtils.wrapText(this.game.mapScreen.getText("battletips"), GameUtils.panelHeight);
                this.playerUnits = null;
                this.playerUnits = this.game.townScreen.partyUnits;
                this.game.progressValue = 14;
                this.focus = -1;
                this.game.gameData.resetSelection();
            } else if (step == 1) {
                this.experienceMode = 0;
                this.rank = 0;
                this.selectedIndex = -1;
                this.menuCursor = 0;

                // Every enemy sprite is loaded here, before step 3 creates the units that draw
                // with it.
                for(i = 0; i < this.frames.length; ++i) {
                    GameUtils.loadSpriteForIndex(this.frames[i][0]);
                }

                for(i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null && this.playerUnits[i].fatigue == 1) {
                        GameUtils.loadSpriteForIndex(this.playerUnits[i].unitCode);
                        // Units 67 and 68 carry an extra sprite in stats[39]. If stats[39] is one
                        // of 1, 2, 9, 18, 27 or 36, the companion sprite is unitCode + 4; any
                        // other value gives unitCode + 2. Step 2 uses the same rule to choose
                        // children[1], so the two lists have to match.
                        if ((this.playerUnits[i].unitCode == 67 || this.playerUnits[i].unitCode == 68) && this.playerUnits[i].stats[39] >= 0) {
                            GameUtils.loadSpriteForIndex(this.playerUnits[i].stats[39]);
                            if (this.playerUnits[i].stats[39] != 1 && this.playerUnits[i].stats[39] != 2 && this.playerUnits[i].stats[39] != 9 && this.playerUnits[i].stats[39] != 18 && this.playerUnits[i].stats[39] != 27 && this.playerUnits[i].stats[39] != 36) {
                                GameUtils.loadSpriteForIndex(this.playerUnits[i].unitCode + 2);
                            } else {
                                GameUtils.loadSpriteForIndex(this.playerUnits[i].unitCode + 4);
                            }
                        }
                    }
                }

                GameUtils.loadBattleSprite(80);
                GameUtils.loadBattleSprite(98);
                GameUtils.loadBattleSprite(100);
                GameUtils.loadBattleSprite(138);
                GameUtils.loadSpriteSet(84);
                GameUtils.loadSpriteSet(127);
                GameUtils.loadSpriteForIndex(104);
                GameUtils.loadSpriteForIndex(105);
                this.backgroundImage = GameUtils.loadImage("/data/battle/bg.png");
                this.backgroundImage3 = GameUtils.loadImage("/data/battle/bgstar.png");
                this.effectImage = GameUtils.loadImage("/data/ui/miescr.png");
                this.game.selectedTab = 0;
                this.resetCounter();
            } else if (step == 2) {
                this.placedUnits = 0;
                this.enemyUnits = new BattleUnit[4];
                this.sprites = new Animation[4];
                Animation frame;
                battleFrame = frame = new Animation();
                frame.init(84, 0, 0, 0, 0);
                this.effects = new Animation[2];

                for(int effectIndex = 0; effectIndex < this.effects.length; ++effectIndex) {
                    this.effects[effectIndex] = new Animation();
                }

                // Slot i of the party decides the unit's start position, offsets[i]. Its flags
                // field is set to i, so offsets needs a row for every party slot.
                for(i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null && this.playerUnits[i].fatigue == 1) {
                        this.playerUnits[i].attack(this.offsets[i][0], this.offsets[i][1]);
                        this.playerUnits[i].flags = (byte)i;
                        this.playerUnits[i].resetTurnState();
                        this.playerUnits[i].resetEffects();
                        // This test has no unitCode check, so any unit with stats[39] >= 0 gets
                        // two child animations, not only 67 and 68. Step 1 loads those sprites
                        // only for 67 and 68.
                        if (this.playerUnits[i].stats[39] >= 0) {
                            this.playerUnits[i].children = new Animation[2];

                            for(int childIndex = 0; childIndex < this.playerUnits[i].children.length; ++childIndex) {
                                this.playerUnits[i].children[childIndex] = new Animation();
                            }

                            this.playerUnits[i].children[0].init(this.playerUnits[i].stats[39], 0, this.playerUnits[i].baseAttack, this.offsets[i][0], this.offsets[i][1]);
                            if (this.playerUnits[i].stats[39] != 1 && this.playerUnits[i].stats[39] != 2 && this.playerUnits[i].stats[39] != 9 && this.playerUnits[i].stats[39] != 18 && this.playerUnits[i].stats[39] != 27 && this.playerUnits[i].stats[39] != 36) {
                                this.playerUnits[i].children[1].init(this.playerUnits[i].unitCode + 2, 0, this.playerUnits[i].baseAttack, this.offsets[i][0], this.offsets[i][1]);
                            } else {
                                this.playerUnits[i].children[1].init(this.playerUnits[i].unitCode + 4, 0, this.playerUnits[i].baseAttack, this.offsets[i][0], this.offsets[i][1]);
                            }
                        }

                        // placedUnits counts the placed player units. Step 3 can use it to limit
                        // how many enemies appear.
                        ++this.placedUnits;
                    }
                }
            } else if (step == 3) {
                this.enemyUnits = new BattleUnit[4];
                this.sprites = new Animation[4];
                // A three-column enemy row packs its grid cell into column 2 as col + row*5. For
                // example, 13 gives column 3, row 2.
                if (this.frames[0].length == 3) {
                    int count = this.frames.length;

                    for(byte index = 0; index < this.enemyUnits.length; ++index) {
                        this.enemyUnits[index] = new BattleUnit();
                        if (index < count) {
                            this.enemyUnits[index].state = 0;
                            // Only the first `count` of the four slots get an enemy placed. The
                            // rest stay as blank Unit objects, so enemyUnits never holds null.
                            this.enemyUnits[index].place(this.frames[index][0], this.frames[index][1], this.frames[index][2] % 5, this.frames[index][2] / 5, -1);
                            // auraStats scales enemy HP by a percentage. stats[11] is recomputed
                            // first and then copied into stats[10]. For example, 800 * 150 / 100 =
                            // 1200, and both end up at 1200.
                            if (this.auraStats != null) {
                                this.enemyUnits[index].maxRank = this.auraStats[0];
                                this.enemyUnits[index].stats[11] = this.enemyUnits[index].stats[11] * this.auraStats[1] / 100;
                                this.enemyUnits[index].stats[10] = this.enemyUnits[index].stats[11];
                            }

                            // The enemy formation is picked by the enemy count: animFrames[count]
                            // holds one position for each enemy. Because the index is count,
                            // animFrames needs rows up to frames.length.
                            this.enemyUnits[index].attack(this.animFrames[count][index][0], this.animFrames[count][index][1]);
                            this.enemyUnits[index].flags = index;
                        }
                    }
                } else {
                    int count = this.frames.length;
                    // While the lead player's stats[17] is below 15, there are never more enemies
                    // than placed player units. For example, 4 frames against 2 party members
                    // gives 2 enemies.
                    if (this.playerUnits[0].stats[17] < 15 && count > this.placedUnits) {
                        count = this.placedUnits;
                    }

                    for(int index = 0; index < this.enemyUnits.length; ++index) {
                        this.enemyUnits[index] = new BattleUnit();
                        if (index < count) {
                            this.enemyUnits[index].state = 0;
                            this.enemyUnits[index].spawn(this.frames[index][0], this.frames[index][1], -1);
                            this.enemyUnits[index].attack(this.animFrames[count][index][0], this.animFrames[count][index][1]);
                            this.enemyUnits[index].flags = (byte)index;
                        }
                    }
                }

                for(i = 0; i < this.sprites.length; ++i) {
                    this.sprites[i] = new Animation();
                }
            } else if (step == 4) {
                this.game.townScreen.partyMembers[0].setActive(true);
                this.game.townScreen.partyMembers[1].setActive(true);
                this.aliveImage = GameUtils.loadImage("/data/ui/Shadow0.png");
                this.frameImage = GameUtils.loadImage("/data/ui/Shadow1.png");

                for(i = 0; i < this.animatedHp.length; ++i) {
                    // Each bar gets a random start value in 0..146. abs is used because nextRandom
                    // may return a negative value.
                    this.animatedHp[i] = (short)Math.abs(GameUtils.nextRandom(147));
                }

                this.game.updateSound(4);
                this.fillPixelBuffer((byte)1, 0, 255, 15);
                // Returning -2 tells the caller that loading is finished. Every earlier step
                // returns the current result.
                return -2;
            }

            return this.result;
        }
    }

    final int getRegionType(int column, int row) {
        for(int index = 0; index < this.game.mapData.length; ++index) {
            if (column == this.game.mapData[index][0] && row == this.game.mapData[index][1]) {
                // The first five mapData entries count as region type 0 and any later match as
                // type 1. If no entry matches the cell, the result is 2.
                return index < 5 ? 0 : 1;
            }
        }

        return 2;
    }

    public final String nextTip(String text) {
        String[] lines = GameUtils.readTextLines(text);
        // hitCount moves forward before it is read, so the first tip shown is line 1, not line 0.
        // The modulo keeps it inside the array, but an empty text would make lines.length zero and
        // throw.
        ++this.hitCount;
        this.hitCount = (byte)(this.hitCount % lines.length);
        return lines[this.hitCount];
    }

    public final void resetKey() {
        this.actionMode = -1;
    }

    @Override
    public final void handleKey(int keyCode) {
        this.pendingKey = keyCode;
        switch (this.game.uiState) {
            case -70:
                switch (this.game.selectedTab) {
                    case 0:
                        this.handleBattleKey();
                        GameUtils.scrollTicks = 1;
                        break;
                    case 1:
                        // Keys 53, -5 and -6 confirm the skill. Key -7 goes back to the main tab,
                        // and any other key moves the skill cursor.
                        if (this.pendingKey != 53 && this.pendingKey != -5 && this.pendingKey != -6) {
                            if (this.pendingKey == -7) {
                                this.game.selectedTab = 0;
                            } else {
                                this.moveCursor(this.player);
                            }
                        } else if (this.player.getSkillId() >= 0) {
                            // The portrait id from getPortraitId is negated and used as the mana
                            // cost. If mana is below that cost, the skill is refused before any
                            // gold check.
                            if (this.player.stats[8] < -getPortraitId(this.player)) {
                                this.game.showMessage("\u9b54\u6cd5\u503c\u4e0d\u591f", 1);
                            } else if (this.player.getSkillId() == 9 && this.game.gold < getAbsoluteOffsetY(this.player)) {
                                this.game.showMessage("\u91d1\u94b1\u4e0d\u8db3", 1);
                            } else {
                                this.executeAttack();
                            }
                        }
                        break;
                    case 2:
                        if (this.game.isDialogOpen()) {
                            if (this.game.gameData.getRewardValues()[1] > 0) {
                                short target;
                                // Items with a reward id up to 8 are used as the player's target
                                // and attack. Higher ids do nothing here.
                                if ((target = this.game.gameData.getRewardValues()[0]) <= 8) {
                                    this.player.lastTarget = target;
                                    this.executeAttack();
                                }
                            }
                        } else if (this.pendingKey == -7) {
                            this.game.selectedTab = 0;
                        } else {
                            GameUtils.moveCursor(this.game.gameData.statsScreen[GameUtils.cursorX], GameUtils.columns, GameUtils.rows);
                        }
                    // Tab 2 has no break, so it falls through into this empty default.
                    default:
                }
                break;
            case -15:
                if (this.game.selectedTab != 0 && this.game.selectedTab != 1) {
                    if (this.game.selectedTab == 2) {
                        if (this.game.isDialogOpen() && this.game.cursorX > 15) {
                            this.endRound();
                            GameUtils.cursorX = -1;
                            this.advanceTurn();
                        }
                    } else if (this.game.selectedTab == 3 && this.game.isDialogOpen()) {
                        this.advanceTurn();
                    }
                }
                break;
            case 40:
                this.game.uiState = 41;
                String[] choices = new String[2];
                choices[0] = "\u5426";
                choices[1] = "\u662f";
                MainCanvas.menuItems = choices;
                this.game.selectedItem = 1;
                this.game.requestRedraw();
                break;
            case 41:
                if (this.game.isDialogOpen()) {
                    this.endBattle();
                    // endBattle runs before either menu branch. Choice 0 goes back to screen 101,
                    // and choice 1 restarts the game in mode 2 with flagByte 40.
                    if (this.game.selectedItem == 0) {
                        this.game.selectedItem = -1;
                        GameUtils.loadSpriteSet(95);
                        this.game.refreshMenu();
                        this.game.uiState = 0;
                        this.game.switchScreen(101, true, true);
                    } else if (this.game.selectedItem == 1) {
                        this.game.flagByte = 40;
                        this.game.startGame(2);
                    }
                } else if (keyCode != -7) {
                    this.pendingKey = keyCode;
                    this.game.handleMenuNav();
                }
                break;
            case 104:
                if (this.awaitingConfirm) {
                    if (this.game.isDialogOpen()) {
                        // Enlarging the jar costs a fixed 7500 gold and adds 5 capacity. The gold
                        // is checked before it is taken, so the amount never goes below zero. The
                        // cast to byte wraps once capacity goes past 127.
                        if (this.game.gold >= 7500) {
                            this.game.gold -= 7500;
                            this.game.townScreen.jarCapacity = (byte)(this.game.townScreen.jarCapacity + 5);
                            this.awaitingConfirm = false;
                            this.game.showMessage(new StringBuffer().append("\u70bc\u5996\u58f6\u5bb9\u91cf\u589e\u52a0\u81f3").append(this.game.townScreen.jarCapacity).toString(), 2);
                        } else {
                            this.game.showMessage("\u91d1\u94b1\u4e0d\u8db3", 2);
                            this.awaitingConfirm = false;
                        }
                    } else if (keyCode == -7) {
                        this.awaitingConfirm = false;
                    }
                } else {
                    this.handleAction();
                }
        }

        // -128 means no key is pending, and it is reset after every dispatch.
        this.pendingKey = -128;
        this.game.requestRedraw();
    }

    public final void drawIcon(int iconId, int x, int y) {
        // Icon -2 draws a red X across the 26-pixel cell, and -1 draws nothing.
        if (iconId == -2) {
            graphics.setColor(16711680);
            graphics.drawLine(x + 3, y + 3, x + 23, y + 23);
            graphics.drawLine(x + 23, y + 3, x + 3, y + 23);
        } else if (iconId != -1) {
            // Icons load only on first use and are then cached. Ids 0..49 come from sheet id/10 at
            // cell id%10, ids 50..57 from sheet 5, and ids 58 and up from the talent sheet. For
            // example, id 37 is cell 7 of sheet 3.
            if (this.bonusStats[iconId] == null && this.bonusStats[iconId] == null) {
                if (iconId < 50) {
                    this.bonusStats[iconId] = GameUtils.loadNumberedIcon(new StringBuffer().append("/data/ui/icon/").append(iconId / 10).append(".png").toString(), iconId % 10);
                } else if (iconId < 58) {
                    this.bonusStats[iconId] = GameUtils.loadNumberedIcon("/data/ui/icon/5.png", iconId - 50);
                } else {
                    this.bonusStats[iconId] = GameUtils.loadNumberedIcon("/data/ui/icon/tianfu.png", iconId - 58);
                }
            }

            graphics.drawImage(this.bonusStats[iconId], x + 4, y + 4, 20);
        }
    }

    public final void drawUnitAvatar(int unitCode, int x, int y, int unused, int layout) {
        byte[][] clipSizes = new byte[3][];
        clipSizes[0] = new byte[4];
        clipSizes[0][0] = 25;
        clipSizes[0][1] = 19;
        clipSizes[0][2] = 21;
        clipSizes[0][3] = 26;
        clipSizes[1] = new byte[4];
        clipSizes[1][0] = 57;
        clipSizes[1][1] = 41;
        clipSizes[1][2] = 37;
        clipSizes[1][3] = 57;
        clipSizes[2] = new byte[4];
        clipSizes[2][0] = 40;
        clipSizes[2][1] = 40;
        clipSizes[2][2] = 40;
        clipSizes[2][3] = 40;
        byte[][] clipOffsets = new byte[3][];
        clipOffsets[0] = new byte[4];
        clipOffsets[0][0] = -1;
        clipOffsets[0][1] = 2;
        clipOffsets[0][2] = 4;
        clipOffsets[0][3] = -1;
        clipOffsets[1] = new byte[4];
        clipOffsets[1][0] = -10;
        clipOffsets[1][1] = 3;
        clipOffsets[1][2] = 1;
        clipOffsets[1][3] = -6;
        clipOffsets[2] = new byte[4];
        clipOffsets[2][0] = 0;
        clipOffsets[2][1] = 0;
        clipOffsets[2][2] = 0;
        clipOffsets[2][3] = 0;
        // The avatar is drawn twice, each time through a different clip rectangle taken from the
        // layout row, so two separate regions of the same image are shown. layout must be 0, 1 or
        // 2.
        graphics.setClip(x + clipOffsets[layout][0], y + clipOffsets[layout][1], clipSizes[layout][0], clipSizes[layout][1]);
        int headIndex = 0;
        // Units 67 and 68 use head images loaded on demand. Every other unit draws its battle
        // sprite, which is loaded first if needed. Layout 0 uses the header offsets at 2..3 from
        // x+25, and other layouts use 0..1 from x+40.
        if (unitCode >= 67 && unitCode <= 68) {
            headIndex = unitCode - 67;
            if (this.headImages[headIndex] == null) {
                this.headImages[headIndex] = GameUtils.loadImage(new StringBuffer().append("/data/head/").append(headIndex).append("").append(headIndex).append(".png").toString());
            }

            graphics.drawImage(this.headImages[headIndex], x, y, 20);
        } else {
            if (GameData.battlePath[unitCode] == null) {
                GameUtils.loadSpriteForIndex(unitCode);
            }

            if (layout == 0) {
                MainCanvas.drawSprite(graphics, unitCode, 1, x + 25 + GameData.headerFrames[unitCode][2], y + GameData.headerFrames[unitCode][3], GameData.battlePath[unitCode][0][0]);
            } else {
                MainCanvas.drawSprite(graphics, unitCode, 1, x + 40 + GameData.headerFrames[unitCode][0], y + GameData.headerFrames[unitCode][1], GameData.battlePath[unitCode][0][0]);
            }
        }

        graphics.setClip(x + clipOffsets[layout][2], y + clipOffsets[layout][3], clipSizes[layout][2], clipSizes[layout][3]);
        if (unitCode >= 67 && unitCode <= 68) {
            graphics.drawImage(this.headImages[headIndex], x, y, 20);
        } else if (layout == 0) {
            MainCanvas.drawSprite(graphics, unitCode, 1, x + 25 + GameData.headerFrames[unitCode][2], y + GameData.headerFrames[unitCode][3], GameData.battlePath[unitCode][0][0]);
        } else {
            MainCanvas.drawSprite(graphics, unitCode, 1, x + 40 + GameData.headerFrames[unitCode][0], y + GameData.headerFrames[unitCode][1], GameData.battlePath[unitCode][0][0]);
        }

        GameUtils.resetClip();
    }

    public final void drawGauge(int x, int y, int width, int max, int value, int colorIndex) {
        // If max is zero nothing is drawn, which avoids dividing by zero. value is capped at max
        // before it is scaled.
        if (max != 0) {
            // Each color index uses two palette rows: the even row fills the value part and the
            // odd row fills the background. For example, width 40, max 200 and value 50 fill 10
            // pixels.
            colorIndex = colorIndex << 1;
            value = width * (value > max ? max : value) / max;
            graphics.setColor(2432537);
            graphics.fillRect(x - 1, y, width + 2, 5);
            ++y;

            for(byte row = 0; row < 3; ++row) {
                graphics.setColor(this.barColors[colorIndex + 1][row]);
                graphics.fillRect(x, y + row, width, 1);
                graphics.setColor(this.barColors[colorIndex][row]);
                graphics.fillRect(x, y + row, value, 1);
            }

        }
    }

    /**
     * The buff ids map to HP or mana changes with two numbers each. Ids 7 and 8 also reset skill
     * state, and they close the unit's turn except in UI state 46.
     */
    final void applyBuffEffect(int effectId, BattleUnit unit, boolean showText) {
        switch (effectId) {
            case 0:
                this.applyHpChange(unit, 25, 20, showText);
                break;
            case 1:
                this.applyHpChange(unit, 55, 40, showText);
                break;
            case 2:
                this.applyHpChange(unit, 100, 0, showText);
                break;
            case 3:
                this.boostMana(unit, 30, 30, showText);
                break;
            case 4:
                this.boostMana(unit, 55, 50, showText);
                break;
            case 5:
                this.boostMana(unit, 100, 0, showText);
                break;
            case 6:
                this.applyHpChange(unit, 100, 0, showText);
                this.boostMana(unit, 100, 0, showText);
                break;
            case 7:
                unit.updateSkillState();
                this.getSkillCost(unit);
                this.applyHpChange(unit, 50, 0, showText);
                if (this.game.uiState != 46) {
                    unit.isDone(0);
                }
                break;
            case 8:
                unit.updateSkillState();
                this.getSkillCost(unit);
                this.applyHpChange(unit, 100, 0, showText);
                if (this.game.uiState != 46) {
                    unit.isDone(0);
                }
                break;
            case 9:
                // Id 9 raises the unit's max by 200 and always shows the message, even when
                // showText is false.
                unit.boostMax(200);
                this.game.showMessage("\u5bff\u547d\u4e0a\u9650\u589e\u52a0200", 0);
        }

    }
}
