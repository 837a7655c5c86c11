package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainCanvas;

/**
 * A battle screen whose paint both draws and advances the battle: each uiState value is one phase,
 * and most phases move to the next with game.changeState once GameUtils.tick or an animation allows
 * it.
 */
public final class BattleScene extends BaseScreen
{
    public static Animation sharedSprite;
    public byte battleMode;
    BattleUnit targetUnit;
    private boolean animating;
    byte[] arrowImage;
    private int[] shakeOffset;
    private Animation[] effects;
    BattleUnit[] allies;
    public Animation[]     sprites;
    private boolean[] slotUsed;
    private int[][] entries;
    public short[][]    offsets;
    public short[][][]  animFrames;
    byte turnPhase;
    public BattleUnit player;
    private BattleUnit[] enemyUnits;
    private int captured;
    private BattleUnit[] enemies;
    private int roundCount;
    private Image backgroundImage;
    private int[][] animatedHpTarget;
    public byte attackPower;
    private Image effectImage;
    private boolean awaitingConfirm;
    public byte actionMode;
    private Image frameImage;
    private Image barImage;
    private Image aliveImage;
    private byte menuIndex;
    private byte menuCount;
    private byte selectedEnemy;
    private byte actionIndex;
    private byte targetIndex;
    private byte cursorMode;
    private short[][] starX = null;
    private byte[][] flashAlpha = null;
    private short[] animatedHp = new short[barXs.length];
    private byte hitCount = 0;
    private byte actionKind = 0;
    private byte barSide = 0;
    private short centerX;
    private byte barAnimState;
    private byte moveFrames;
    private byte facing;
    private byte focus;
    private int frameCounter;
    public byte idleTime;
    public byte highlightX;
    public byte captureStep;
    public byte captureSteps;
    private final int[][] initialPositions;
    private final int[][] slotOffsets;
    private int[] slotOrder;
    MainCanvas game;

    @Override
    public final void paint(Graphics graphics)
    {
        switch(game.uiState)
        {
            case -70:
                switch(game.selectedTab)
                {
                    case 0:
                        updateBattle2();
                        MainCanvas.drawSprite(this.graphics, 97, 0, player.posX+(player.side==0?-15: 15), player.posY-25, 49);
                        // Built lazily on first draw as a copy of initialPositions, so the easing
                        // below can change it without touching the rest table.
                        if (animatedHpTarget == null) {
                            animatedHpTarget = new int[initialPositions.length][2];
                            for (int i = 0; i < animatedHpTarget.length; i++) {
                                for (int j = 0; j < animatedHpTarget[i].length; j++) {
                                    animatedHpTarget[i][j] = initialPositions[i][j];
                                }
                            }
                        }
                        initMoveTables();
                        if (moveFrames > 0) {
                            moveFrames--;
                        }
                        facing = player.waitTurns;
                        this.graphics.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), 0, 91 + animatedHpTarget[6][0], 204 + animatedHpTarget[6][1], 10);
                        this.graphics.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), 2, 91 + animatedHpTarget[6][0], 204 + animatedHpTarget[6][1], 6);
                        MainCanvas.drawSprite(this.graphics, 97, 0, 91, 204, slotOrder[facing]);
                        for (int i = 0; i < slotOffsets.length; i++) {
                            int j = i == facing ? 0 : 1;
                            MainCanvas.drawSprite(this.graphics, 97, 0, 91 + animatedHpTarget[i][0], 204 + animatedHpTarget[i][1], slotOffsets[i][j]);
                        }
                        for (int i = 0; i < animatedHpTarget.length - 1; i++) {
                            // Slot i is eased toward the rest position of slot (facing + i),
                            // rotating the ring so the facing slot ends at the front; the last
                            // entry is left out of the modulus and is never moved by this loop.
                            int j = (facing + i) % (animatedHpTarget.length - 1);
                            int k = Math.abs(initialPositions[i][0] - animatedHpTarget[j][0]);
                            int l = Math.abs(initialPositions[i][1] - animatedHpTarget[j][1]);
                            // Each frame closes a third of the remaining distance, with at least
                            // one pixel, so the slot always arrives: a gap of 10 moves 3, then 2,
                            // 1, 1, 1, 1, 1.
                            int i1 = k / 3;
                            int j1 = l / 3;
                            if (i1 <= 0) {
                                i1 = 1;
                            }
                            if (animatedHpTarget[j][0] > initialPositions[i][0]) {
                                animatedHpTarget[j][0] -= i1;
                            } else if (animatedHpTarget[j][0] < initialPositions[i][0]) {
                                animatedHpTarget[j][0] += i1;
                            }
                            if (j1 <= 0) {
                                j1 = 1;
                            }
                            if (animatedHpTarget[j][1] > initialPositions[i][1]) {
                                animatedHpTarget[j][1] -= j1;
                            } else if (animatedHpTarget[j][1] < initialPositions[i][1]) {
                                animatedHpTarget[j][1] += j1;
                            }
                        }
                        this.graphics.setClip(0, 0, 240, 320);
                        drawBattle();
                        break;
                    case 1:
                        updateBattle2();
                        drawBattle();
                        game.tickCounter = 120;
                        game.tipWidth = 160;
                        this.graphics.setColor(0x3E2E25);
                        this.graphics.fillRect(50, 65, 138, 150);
                        this.graphics.setColor(0xFFDD87);
                        this.graphics.fillRect(28, 69, 181, 191);
                        MainCanvas.drawSprite(this.graphics, 97, 0, game.tickCounter, game.tipWidth, 60);
                        MainCanvas.drawSprite(this.graphics, 97, 0, game.tickCounter, game.tipWidth, 61);
                        game.cellWidth = 29;
                        game.cellHeight = 29;
                        game.offsetX = 62;
                        game.offsetY = 92;
                        for (int i = 0; i < 8; i++)
                        {
                            int j = i % 4 * game.cellWidth + game.offsetX;
                            int k = i / 4 * game.cellHeight + game.offsetY;
                            int l;
                            // Skill grid page: column / 2 picks the page and (page << 1 << 2) is
                            // page * 8, so page 1 starts at skill index 8; indexes past the slot
                            // list are left empty.
                            if (((l = (player.column / 2 << 1 << 2) + i) < player.skillSlots[0].length))
                            {
                                drawIcon(player.skillSlots[0][l], j, k);
                            }
                        }

                        if (player.getSkillId() >= 0)
                        {
                            if (GameUtils.scrollTicks == 1)
                            {
                                GameUtils.layoutText(("#2"+MainCanvas.getAttrName(player.getSkillId())+"("+(player.getSkillLevel() + 1)+"级"+")：#1"+MainCanvas.buildText(player.getSkillId(), player.getSkillLevel())+"#回魔法消耗："+Math.abs(getPortraitId(player))), 130, 0);
                            }
                            GameUtils.drawScrollingText(69, 55, 160, 3);
                        }
                        this.graphics.setClip(0, 0, 240, 320);
                        this.graphics.setColor(0xFF0000);
                        // Page counter shown as current/total, where the total is 2 for a player
                        // unit and 1 otherwise.
                        GameUtils.drawText(this.graphics, player.column / 2 + 1 + "/" + (player.isPlayerUnit() ? 2 : 1), game.offsetX + 4 * game.cellWidth - 2, game.offsetY + 2 * game.cellHeight - 2, 36);
                        game.renderCursor(this.graphics, game.offsetX + 20 + player.row * game.cellWidth, game.offsetY + 20 + player.column % 2 * game.cellHeight);
                        break;
                    case 2:
                        updateBattle2();
                        drawBattle();
                        game.tickCounter = 120;
                        game.tipWidth = 160;
                        this.graphics.setColor(0x3E2E25);
                        this.graphics.fillRect(-72 + game.tickCounter, -86 + game.tipWidth, 144, 176);
                        this.graphics.setColor(0xFFDD87);
                        this.graphics.fillRect(28, 69, 181, 191);
                        MainCanvas.drawSprite(this.graphics, 97, 0, game.tickCounter, game.tipWidth, 60);
                        MainCanvas.drawSprite(this.graphics, 97, 0, game.tickCounter, game.tipWidth, 62);
                        GameUtils.cursorX = 0;
                        game.pageIndex = 132;
                        game.offsetX = 49;
                        game.offsetY = 60;
                        game.cellWidth = 27;
                        game.cellHeight = 29;
                        game.gameData.sellMode = true;
                        // A nonzero moveDelta means a page slide is running: the old page is drawn
                        // at the offset, then the new page one page width to the side.
                        if (GameUtils.moveDelta != 0)
                        {
                            this.graphics.setClip((240 - game.pageIndex) / 2, 0, game.pageIndex, 320);
                            this.graphics.translate(0 + GameUtils.moveDelta, 0);

                            game.drawMap(GameUtils.savedCursorX, GameUtils.savedScrollOffset, GameUtils.cellCount, false);

                            if (GameUtils.moveDelta > 0)
                            {
                                this.graphics.translate(-game.pageIndex, 0);
                            }
                            else if (GameUtils.moveDelta < 0)
                            {
                                this.graphics.translate(game.pageIndex, 0);
                            }

                            game.drawMap(GameUtils.cursorY, GameUtils.scrollOffset, GameUtils.cellCount, false);

                            if (GameUtils.moveDelta > 0)
                            {
                                // The slide speeds up by half the page width per frame, then a
                                // quarter and so on, never under one pixel; moveFlag is bumped
                                // every frame.
                                GameUtils.moveDelta += Math.max(1, game.pageIndex >> GameUtils.moveFlag++);
                            }
                            else if (GameUtils.moveDelta < 0)
                            {
                                GameUtils.moveDelta -= Math.max(1, game.pageIndex >> GameUtils.moveFlag++);
                            }
                            // Once the offset has passed a full page the slide is over and the
                            // next frame draws the grid still.
                            if ((GameUtils.moveDelta > game.pageIndex) || (GameUtils.moveDelta < -game.pageIndex))
                            {
                                GameUtils.moveDelta = 0;
                            }

                            // Undo the translate and clip set for the slide before the text below
                            // is drawn.
                            GameUtils.resetTranslate();
                            GameUtils.resetClip();
                        }
                        else
                        {
                            game.drawMap(GameUtils.cursorY, GameUtils.scrollOffset, GameUtils.cellCount, true);
                        }
                        if (game.gameData.currentSlots()[1] > 0)
                        {
                            if (GameUtils.scrollTicks == 1)
                            {
                                GameUtils.layoutText((GameData.mapNames[game.gameData.currentSlots()[0]]) + ":" + (game.gameData.describeTarget()), 138, 0);
                            }
                            GameUtils.drawScrollingText(73, 54, 157, 4);
                        }
                }
                graphics.drawImage(game.buttonImages[1], 250, 320, 40);
                // Only the first enemy that is dying and has a nonzero stats[11] gets its info
                // panel.
                for (int i = 0; i < enemyUnits.length; i++)
                {
                    if (enemyUnits[i].isDying() && enemyUnits[i].stats[11] != 0)
                    {
                        drawUnitInfo2(enemyUnits[i]);
                        break;
                    }
                }
                break;
            case -30:
                updateBattle2();
                break;
            case -15:
                updateBattle();
                break;
            case 40:
                MainCanvas.resetView();
                // One tip is picked at random and wrapped once; tipLines is kept so the tip stays
                // the same on later frames.
                if(MainCanvas.tipLines == null)
                {
                    MainCanvas.tipLines = GameUtils.wrapText(new String[]{"多融合妖兽才能快速提高能力，从而避免战斗死亡。", "妖兽可以通过融合增强能力，主角们则需要更换装备。", "免费大礼包里为你准备了强力坐骑，别忘了领取。"}[(byte)GameUtils.nextRandom(3)], GameUtils.panelHeight);
                }
                MainCanvas.drawTips();
                break;
            case 41:
                MainCanvas.resetView();
                GameUtils.showMessage("你要继续游戏么？", 8, 0);
                // The menu is centred vertically: each item takes 16 pixels plus 4 of padding, and
                // the whole is halved.
                game.drawMenuList(120, 320-16*MainCanvas.menuItems.length-4>>1, 24);
                break;
            case 104:
                updateBattle2();
                drawCaptureMarkers();
                drawUnitInfo2(getEffectChance(player));
                if (awaitingConfirm) {
                    GameUtils.drawBox(true, 0, 160, 240, 26);
                    GameUtils.drawPaletteText(0, "炼妖壶满，7500金增加5上限?", 120, 166, 17);
                }
                game.drawLeftButton(graphics);
                game.drawRightButton(graphics);
                break;
            case 106:
                updateBattle2();
                // Short pause of a few ticks before deaths are settled.
                if (GameUtils.tick > 4)
                {
                    game.changeState(110);
                }
                break;
            case 107:
                updateBattle2();
                // Wait a few ticks only when actionIndex is positive; otherwise go on at once.
                if(actionIndex > 0 && GameUtils.tick > 6 || actionIndex <= 0)
                {
                    if(actionKind == 1)
                    {
                        applyPassiveSkills(player);
                    }
                    if(hasActingUnit())
                    {
                        game.changeState(106);
                    }
                    else if(player.waitTurns == 1 && player.getSkillId() == 51 && getCreature(player.tier, player.hitRate).state == 12)
                    {
                        game.changeState(106);
                        game.showMessage("妖兽已死亡,捕获失败", 1);
                        return;
                    }
                    else if(player.findEffect(6) != null)
                    {
                        game.showMessage(player.title+" 被定身了", 1);
                        game.changeState(110);
                        if(player.lastTarget != -1)
                        {
                            game.gameData.addItem(player.lastTarget, 1);
                            player.lastTarget = -1;
                        }
                    }
                    else
                    {
                        playActionEffect();
                        game.changeState(108);
                    }
                }
                break;
            case 108:
                updateBattle2();
                if(player.waitTurns == 0)
                {
                    // Units with stats[39] != -1 use their children for the action check, so
                    // children[0] must exist whenever stats[39] >= 0.
                    if(!player.isPlayerUnit() || player.stats[39] != -1 || player.mode == 2)
                    {
                        player.setOffsetFrom(enemies[0], GameUtils.tick);
                    }
                    if(player.isPlayerUnit() && player.stats[39] == -1)
                    {
                        if(player.mode == 2)
                        {
                            if((player.typeCode == 67) && player.hasAction(9) || (player.typeCode == 68) && player.hasAction(3))
                            {
                                game.changeState(111);
                                player.evasion = 0;
                            }
                        }
                        else
                        {
                            // evasion works as a once-only latch: the action animation starts one
                            // time, and the count is reset to 0 when the state moves on to 111.
                            if(player.evasion == 0)
                            {
                                GameUtils.tick = 0;
                                player.isDone(2);
                                player.evasion++;
                            }
                        }
                    }
                    else
                    {
                        if(player.stats[39] == -1 && player.hasAction(0) || player.stats[39] >= 0 && player.children[0].hasAction(0))
                        {
                            if(player.stats[39] == -1 && player.isPlayerUnit())
                            {
                                if(player.hasAction(0))
                                {
                                    if(player.mode == 2)
                                    {
                                        game.changeState(111);
                                        player.evasion = 0;
                                    }
                                    else
                                    {
                                        if(player.evasion == 0)
                                        {
                                            GameUtils.tick = 0;
                                            player.isDone(2);
                                            player.evasion++;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                game.changeState(111);
                            }
                            if(player.stats[39] >= 0 && player.children != null)
                            {
                                player.children[0].isDone(0);
                                player.children[1].isDone(0);
                            }
                        }
                    }
                }
                else
                {
                    if(player.stats[39] == -1 && player.hasAction(0) || player.stats[39] >= 0 && player.children[0].hasAction(0))
                    {
                        game.changeState(111);
                        if(player.stats[39] >= 0 && player.children != null)
                        {
                            player.children[0].isDone(0);
                            player.children[1].isDone(0);
                        }
                        if(player.waitTurns == 1)
                        {
                            game.showMessage(MainCanvas.getAttrName(player.getSkillId()), 1);
                        }
                        else if(player.waitTurns == 2)
                        {
                            game.showMessage(new StringBuffer().append("使用 ").append(PetScreen.itemName(player.lastTarget)).toString(), 1);
                        }
                        else if(player.waitTurns == 6)
                        {
                            game.showMessage("使用 灭", 1);
                        }
                    }
                }
                break;
            case 110:
                updateBattle2();
                // Deaths are settled only after at least five ticks and once no effects are
                // playing, so HP changes are already final.
                if (GameUtils.tick > 4 && GameUtils.activeEffectCount == 0)
                {
                    for(int i = 0; i < entries.length; i++)
                    {
                        BattleUnit unit;
                        // Units with HP at or below zero are marked dead (12) once; units with
                        // state -1 or already dead are skipped.
                        if((unit = getSlotCreature(i)).state != -1 && unit.state != 12 && unit.stats[10] <= 0)
                        {
                            unit.state = 12;
                            if(unit.findEffect(5) != null && player.stats[23] != unit.stats[23])
                            {
                                // Effect 5 on the dying unit hurts the current actor when they are
                                // on different sides (stats[23]); the hit is 8% of stats[11] if
                                // canRetreat holds, else the full amount.
                                int damage = canRetreat(player) ? (-player.stats[11]<<3)/100 : -player.stats[11];
                                player.changeHp(damage);
                                showDamage(player, damage, 1);
                            }
                            // Read effect 4 before resetEffects clears it, so it can be put back
                            // after.
                            boolean recovery = unit.findEffect(4) != null;
                            unit.resetEffects();
                            if (recovery)
                            {
                                applyBuff(4, unit, 1, 0, 0);
                            }
                        }
                    }
                    if(hasActingUnit())
                    {
                        game.changeState(106);
                    }
                    else
                    {
                        checkBattleEnd();
                    }
                }
                break;
            case 111:
                // For a normal attack the first sprite is rewound so its animation plays from the
                // start.
                if(player.waitTurns == 0)
                {
                    ((Animation)sprites[0]).frame = 0;
                    sprites[0].index = -1;
                }
                // The hit is settled only when the first sprite reports it is ready, so the
                // animation and the results stay in step.
                if(sprites[0].isReady(0))
                {
                    for(int i = 0; i < enemies.length; i++)
                    {
                        switch(enemies[i].state)
                        {
                            default:
                                break;
                            case 9:
                                if(enemies[i].isPlayerUnit())
                                {
                                    enemies[i].isDone(4);
                                }
                                else
                                {
                                    enemies[i].isDone(3);
                                }
                                if(player.waitTurns == 1 && player.getSkillId() == 51)
                                {
                                    // Catch chance in percent falls as remaining HP rises; for
                                    // example stats[17] = 10, HP 30 of 120 gives 100 - 10 -
                                    // 30*100/120/2 = 100 - 10 - 12 = 78. A stats[11] of zero would
                                    // divide by zero here.
                                    int catchRate = 100 - enemies[i].stats[17] - enemies[i].stats[10] * 100 / enemies[i].stats[11] / 2;
                                    // During the capture tutorial the catch always succeeds
                                    if(!((captureStep >= 0 && captureStep < captureSteps || GameUtils.chance(catchRate)) &&
                                        captureCreature(enemies[i]) == 1))
                                    {
                                        if(game.townScreen.count >= game.townScreen.limit)
                                        {
                                            game.showMessage("炼妖壶满，不能获得妖兽。", 0);
                                        }
                                        else
                                        {
                                            game.showMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                                        }
                                        // The frame time is set to 500 after a failed catch.
                                        MainCanvas.setFrameTime(500);
                                        enemies[i].restoreSavedPosition();
                                    }
                                    else
                                    {
                                        // A captured creature leaves the field (state -1), and
                                        // captured goes up by stats[13] + 1.
                                        enemies[i].state =-1;
                                        enemies[i].moved = true;
                                        captured+=enemies[i].stats[13]+1;
                                    }
                                    // Small nudge up and to the right after a capture try,
                                    // whatever the result.
                                    enemies[i].posX+=2;
                                    enemies[i].posY-=2;
                                }
                                // continue only moves on to the next enemy; the loop does the same
                                // with or without it.
                                continue;
                        }
                    }
                    performAttack();
                    if(hasActingUnit())
                    {
                        game.changeState(106);
                    }
                    else
                    {
                        game.changeState(110);
                    }
                }
                updateBattle2();
                break;
            case 112:
                updateBattle2();
                // A longer pause of about ten ticks before deaths are settled.
                if (GameUtils.tick > 10)
                {
                    game.changeState(110);
                }
                break;
        }
        // The scripted hints run only in the command and capture states, and each step waits until
        // no message is showing.
        if(game.uiState == -70 || game.uiState == 104)
        {
            // Scripted battle tutorial hints
            if(game.messageTimer == 0 && highlightX < idleTime)
            {
                cursorMode++;
            }
            if(game.messageTimer == 0 && cursorMode >= 10)
            {
                cursorMode = 0;
                switch(highlightX)
                {
                   // Every step raises highlightX by one, so each case runs once; the handleKey
                   // calls press keys for the player to show the menu flow.
                   case -1: highlightX++ ;
                       game.showMessage("在这里#1选择本轮动作", 3);
                   break;
                   case 0: highlightX++ ;
                       game.showMessage("当前默认的动作是#1普通攻击", 3);
                   break;
                   case 1: highlightX++ ;
                       handleKey(53);
                   break;
                   case 2: highlightX++ ;
                       handleKey(53);
                   break;
                   case 3: highlightX++ ;
                       game.showMessage("也可以使用#1技能攻击", 3);
                   break;
                   case 4: highlightX++ ;
                       handleKey(-4);
                   break;
                   case 5: highlightX++ ;
                       handleKey(53);
                   break;
                   case 6: highlightX++ ;
                       game.showMessage("这里是可以选择的技能，使用技能会消耗#4魔法", 3);
                   break;
                   case 7: highlightX++ ;
                       handleKey(53);
                   break;
                   case 8: highlightX++ ;
                       handleKey(53);
                   break;
                   case 9: highlightX++ ;
                       handleKey(-4);
                   break;
                   case 10: highlightX++ ;
                       game.showMessage("如果血量过低，可以#1使用药品#0回复", 3);
                   break;
                   case 11: highlightX++ ;
                       game.showMessage("基础的战斗非常简单的，#1消灭眼前的敌人吧", 3);
                   break;
                   case 12: highlightX++ ;
                       handleKey(-3);
                   break;
                   
                }

            }
            // Scripted capture tutorial
            if(captureStep >= 0 && captureStep < captureSteps)
            {
                if(game.messageTimer == 0)
                {
                    cursorMode++;
                }
                if(game.messageTimer == 0 && cursorMode >= 10)
                {
                    cursorMode = 0;
                    switch(captureStep)
                    {
                    case 0:
                        captureStep++;
                        game.showMessage("#1火灵兽#0出现了，尝试着捕捉它吧。", 3);
                    break;
                    case 1:
                        captureStep++;
                        game.showMessage("要捕捉妖兽，首先需要#1降低它的血量#0。", 3);
                    break;
                    case 2:
                        // Cases 2 and 8 do not move captureStep; the other units skip their turn
                        // by setting waitTurns = 3 and calling advanceTurn, so the steps stay with
                        // the named lead character.
                        if(player.fatigue == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                handleKey(53);
                            }
                            else
                            {
                                player.waitTurns = 3;
                                player.hitRate = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    // Case 3 moves on without a message, as a one-step pause between hints.
                    case 3:
                        captureStep++;
                    break;
                    case 4:
                        captureStep++;
                        game.showMessage("#1火灵兽#0已经受伤了，开始#1捕捉#0吧。", 3);
                    break;
                    case 5:
                        if(player.fatigue == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(-4);
                                captureStep++;
                            }
                            else
                            {
                                player.waitTurns = 3;
                                player.hitRate = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 6:
                        if(player.fatigue == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                captureStep++;
                            }
                            else
                            {
                                player.waitTurns = 3;
                                player.hitRate = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 7:
                        if(player.fatigue == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(-4);
                                captureStep++;
                            }
                            else
                            {
                                player.waitTurns = 3;
                                player.hitRate = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 8:
                        if(player.fatigue == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                handleKey(53);
                            }
                            else
                            {
                                player.waitTurns = 3;
                                player.hitRate = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    }

                }
            }
        }
        // The flash is drawn last so it sits over every state's drawing.
        drawFlash(graphics, 0, 0, 240, 320);
    }
}
