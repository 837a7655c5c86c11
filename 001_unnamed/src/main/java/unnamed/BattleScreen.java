package unnamed;

import main.MainCanvas;

/**
 * A battle screen that draws the allied and enemy units, handles target selection, starts action
 * effects and checks whether the battle has ended.
 */
public final class BattleScreen extends BaseScreen {
    MainCanvas game;
    public BattleUnit player;
    BattleUnit[] playerUnits;
    private BattleUnit[] enemies;
    private BattleUnit[] enemyUnits;
    public Animation[] sprites;
    public byte battleMode;
    public byte attackPower;
    byte actionMode;
    private boolean[] canAct;
    private int tick;
    private int captured;
    private byte activeIndex;
    private byte cursor;
    private boolean awaitingConfirm;
    private short bonusStat;
    public static Animation config;
    private byte bonusLevel;
    private byte focus;
    private short initialState;
    private byte cursorMode;
    private byte menuCursor;
    private boolean dirty;
    private byte actionKind = 0;
    private byte barSide;
    private byte rank;
    private byte facing = 0;
    private boolean animating2;
    private byte animStep2;
    private byte barAnimState;

    private void drawAllyUnits(){
        for(int local_i = 0; local_i < playerUnits.length; ++local_i){
            if(playerUnits[local_i].state != -1){
                if(playerUnits[local_i].pose != 7 && playerUnits[local_i].pose != 6 && playerUnits[local_i].stats[39] >= 0){
                    // two-part unit: the second part is drawn at an offset given by the first part's group
                    drawCreatureSprite(graphics, playerUnits[local_i]);
                    // The second part is drawn before the first, so the first part appears on top.
                    // Frame indices are doubled because frameTable stores two entries per frame.
                    MainCanvas.drawSprite(graphics, playerUnits[local_i].children[1].group, playerUnits[local_i].flip, playerUnits[local_i].posX + GameUtils.mountOffsets[playerUnits[local_i].children[0].group][0], playerUnits[local_i].posY - GameUtils.mountOffsets[playerUnits[local_i].children[0].group][1], GameData.frameTable[playerUnits[local_i].children[1].group][playerUnits[local_i].children[1].pose][playerUnits[local_i].children[1].frame << 1]);
                    MainCanvas.drawSprite(graphics, playerUnits[local_i].children[0].group, playerUnits[local_i].flip, playerUnits[local_i].posX, playerUnits[local_i].posY, GameData.frameTable[playerUnits[local_i].children[0].group][playerUnits[local_i].children[0].pose][playerUnits[local_i].children[0].frame << 1]);
                } else if(playerUnits[local_i].isPlayerUnit() || !playerUnits[local_i].isPlayerUnit() && playerUnits[local_i].pose != 7){
                    drawCreatureSprite(graphics, playerUnits[local_i]);
                    MainCanvas.drawSprite(graphics, playerUnits[local_i].group, playerUnits[local_i].flip, playerUnits[local_i].posX, playerUnits[local_i].posY, GameData.frameTable[playerUnits[local_i].group][playerUnits[local_i].pose][playerUnits[local_i].frame << 1]);
                }

                if(playerUnits[local_i].pose != 6 || config.status != 1){
                    if(playerUnits[local_i].pose == 7 && !playerUnits[local_i].isPlayerUnit()){
                        MainCanvas.drawSprite(graphics, config.group, playerUnits[local_i].flip, playerUnits[local_i].posX, playerUnits[local_i].posY, GameData.frameTable[config.group][config.pose][config.frameIndex << 1]);
                    }
                }

                // barSide 1 shows HP bars for allies, and -1 shows them for enemies (see
                // drawEnemyUnits).
                if(barSide == 1 && playerUnits[local_i].isActive()){
                    drawHpBar(playerUnits[local_i].posX, playerUnits[local_i].posY, playerUnits[local_i].stats[11], playerUnits[local_i].stats[10]);
                }
            }
        }
    }

    private void drawEnemyUnits(){
        for(int local_i = 0; local_i < enemyUnits.length; ++local_i){
            if(enemyUnits[local_i].state != -1){
                if(enemyUnits[local_i].pose != 7){
                    drawCreatureSprite(graphics, enemyUnits[local_i]);
                    MainCanvas.drawSprite(graphics, enemyUnits[local_i].group, enemyUnits[local_i].flip, enemyUnits[local_i].posX, enemyUnits[local_i].posY, GameData.frameTable[enemyUnits[local_i].group][enemyUnits[local_i].pose][enemyUnits[local_i].frame << 1]);
                } else{
                    MainCanvas.drawSprite(graphics, config.group, enemyUnits[local_i].flip, enemyUnits[local_i].posX, enemyUnits[local_i].posY, GameData.frameTable[config.group][config.pose][config.frameIndex << 1]);
                }

                if(barSide == -1 && enemyUnits[local_i].isActive()){
                    drawHpBar(enemyUnits[local_i].posX, enemyUnits[local_i].posY, enemyUnits[local_i].stats[11], enemyUnits[local_i].stats[10]);
                }
            }
        }
    }

    private void drawEffects(){
        for(int local_i = 0; local_i < sprites.length; ++local_i){
            if(sprites[local_i].status == 1){
                Animation local_Sprite;
                Animation local_Sprite_1 = local_Sprite = sprites[local_i];
                if(local_Sprite.status == 1){
                    // Effects are drawn with the flip inverted. They advance after drawing, once
                    // per frame while active.
                    MainCanvas.drawSprite(graphics, local_Sprite_1.group, local_Sprite_1.flip ^ 0x1, local_Sprite_1.posX, local_Sprite_1.posY, GameData.frameTable[local_Sprite_1.group][local_Sprite_1.pose][local_Sprite_1.frameIndex << 1]);
                }
                local_Sprite_1.advance();
            }
        }
    }

    private void drawCaptureMarkers(){
        for(int local_i = 0; local_i < enemyUnits.length; ++local_i){
            BattleUnit local_BattleUnit;
            BattleUnit local_BattleUnit_1 = local_BattleUnit = enemyUnits[local_i];
            if(local_BattleUnit.animating){
                // The marker sits 15 pixels to the side given by the unit's flip and 25 pixels
                // above it.
                MainCanvas.drawSprite(graphics, 97, 0, local_BattleUnit_1.posX + (local_BattleUnit_1.flip == 0 ? -15 : 15), local_BattleUnit_1.posY - 25, 49);
            }
        }

        for(int local_i = 0; local_i < playerUnits.length; ++local_i){
            BattleUnit local_BattleUnit;
            BattleUnit local_BattleUnit_1 = local_BattleUnit = playerUnits[local_i];
            if(local_BattleUnit.animating){
                game.drawSmoothCursor(graphics, local_BattleUnit_1.posX + (local_BattleUnit_1.flip == 0 ? -15 : 15), local_BattleUnit_1.posY - 25);
            }
        }
    }

    private void executeAttack(){
        GameUtils.tick = 0;
        game.uiState = 104;
        byte local_byte = getTargetRange(player);
        // The sign of the target range picks the side, and the magnitude comes from stats[23]. A
        // negative range negates the tier.
        player.tier = (byte)(local_byte < 0 ? -player.stats[23] : player.stats[23]);
        // kind2 is the filter used by the unit search: 0 accepts any present unit, 1 only active
        // units, and 2 only units in state 12. Items 7 and 8 and skill 25 use filter 0.
        player.kind2 = 1;
        if(player.battleMode == 2){
            if(player.lastTarget == 7 || player.lastTarget == 8){
                player.kind2 = 0;
            }
        } else if(player.battleMode == 1 && player.getSkillId() == 25){
            player.kind2 = 0;
        }

        // The remembered focus is reused only for a single-target enemy action whose focused unit
        // is still active.
        if(focus != -1 && player.tier == -1 && enemyUnits[focus].isActive() && Math.abs(getTargetRange(player)) == 1){
            player.hitRate = focus;
        } else{
            // Otherwise the first matching unit from index 0 is selected.
            player.hitRate = findCreatureIndex(player.tier, 0, player.kind2);
        }
        markAttackRange();
        updateFormation();
    }

    private void updateFormation(){
        if(player.battleMode == 0){
            compareSpeed(player.stats[16], getTarget(player).stats[16]);
        } else if(player.battleMode == 1){
            // Skills compare the frame count for the skill id against the target's stats[16],
            // instead of the actor's own stats[16].
            compareSpeed(GameData.frameCounts[player.getSkillId()], getTarget(player).stats[16]);
        } else{
            // Modes other than 0 and 1 do not compare speed, and the bonus level is reset instead.
            bonusLevel = (byte)0;
        }
    }

    private void handleAction(){
        int local_i1;
        // Keys -6, 53 and -5 confirm. -7 cancels back to the menu, and -1 and -2 move the
        // selection back and forward.
        if(pendingKey == -6 || pendingKey == 53 || pendingKey == -5){
            if(player.battleMode == 1){
                if(player.getSkillId() == 51){
                    if(actionMode == -1 && game.townScreen.townLevel < 60 && game.townScreen.townLevel > 73){
                        game.showMessage("\u4e0d\u80fd\u6355\u83b7", 0);
                        return;
                    }
                    if(getTarget(player).group >= 27){
                        game.showMessage("\u8fd9\u4e2a\u654c\u4eba\u4e0d\u80fd\u6355\u83b7", 0);
                        return;
                    }
                    // When the store is full, a cap below 20 asks for confirmation instead of
                    // refusing outright.
                    if(game.townScreen.townCount >= game.townScreen.townCap){
                        if(game.townScreen.townCap < 20){
                            awaitingConfirm = true;
                            return;
                        }
                        game.showMessage("\u70bc\u5996\u58f6\u6ee1\uff0c\u4e0d\u80fd\u83b7\u5f97\u5996\u517d\u3002", 0);
                        return;
                    }
                } else if(player.getSkillId() == 25 && getTarget(player).stats[10] > 0){
                    game.showMessage("\u65e0\u6cd5\u4f7f\u7528", 1);
                    return;
                }
            } else if(player.battleMode == 2){
                if(!canUseItem(player.lastTarget, getTarget(player))){
                    game.showMessage("\u65e0\u6cd5\u4f7f\u7528!", 0);
                    return;
                }
                // The item is used up only after canUseItem passes, and before the turn advances.
                game.gameData.consumeItem(player.lastTarget, 1);
            }
            // A single enemy target is remembered so the next attack can reselect it.
            if(player.tier == -1){
                focus = (byte)player.hitRate;
            }
            advanceTurn(1);
        }
        if(pendingKey == -7){
            clearMoveFlags(false);
            game.uiState = -70;
            initMenu();
        } else if(getTargetRange(player) != 10){
            short local_i2 = player.hitRate;
            if(pendingKey == -1){
                byte local_i = player.tier;
                local_i1 = player.hitRate - 1;
                byte local_i4 = player.kind2;
                BattleUnit[] local_ab_Creature;
                if(local_i == 1){
                    local_ab_Creature = playerUnits;
                } else{
                    local_ab_Creature = enemyUnits;
                }
                // search backwards for the previous selectable unit, -1 if none
                short local_i5 = (short)local_i1;
                search:
                while(true){
                    if(local_i5 < 0){
                        local_i5 = -1;
                        break;
                    }
                    switch(local_i4){
                        case 0:
                            if(local_ab_Creature[local_i5].state != -1){
                                break search;
                            }
                            break;
                        case 1:
                            if(local_ab_Creature[local_i5].isActive()){
                                break search;
                            }
                            break;
                        case 2:
                            if(local_ab_Creature[local_i5].state == 12){
                                break search;
                            }
                            break;
                        default:
                            break;
                    }
                    --local_i5;
                }

                short local_i6;
                if((local_i6 = local_i5) != -1){
                    player.hitRate = local_i6;
                }
            } else if(pendingKey == -2){
                local_i1 = 0;
                // This finds the last marked unit at or after the current selection. Moving
                // forward is allowed only if a matching unit exists past that marked block.
                for(int local_i3 = player.hitRate; local_i3 < (player.tier == 1 ? playerUnits : enemyUnits).length; ++local_i3){
                    if(getCreature(player.tier, local_i3).animating){
                        local_i1 = local_i3;
                    }
                }

                if(findCreatureIndex(player.tier, local_i1 + 1, player.kind2) != -1){
                    player.hitRate = findCreatureIndex(player.tier, player.hitRate + 1, player.kind2);
                }
            }

            // Marks are redrawn only when the selection actually changed. Old marks are cleared
            // first so they do not remain.
            if(local_i2 != player.hitRate){
                clearMoveFlags(false);
                markAttackRange();
                updateFormation();
            }
        }
    }

    private void initMenu(){
        GameUtils.tick = 0;
        game.selectedTab = 0;
        initialState = bonusStat;
        // All seven menu slots start enabled. Effects 7 and 8 disable slots 0 and 1, and slot 4 is
        // enabled only in action mode 1.
        canAct = new boolean[]{true, true, true, true, true, true, true};
        if(player.findEffect(7) != null){
            canAct[0] = false;
        }
        if(player.findEffect(8) != null){
            canAct[1] = false;
        }
        if(actionMode == 1){
            canAct[4] = true;
        } else{
            canAct[4] = false;
        }

        // Effect 9 skips the menu and passes the turn.
        if(player.findEffect(9) != null){
            advanceTurn(1);
        }
    }

    private void markAttackRange(){
        int local_i = 0;
        int local_i1;
        int local_i3 = local_i1 = Math.abs(getTargetRange(player));
        if(local_i3 != 10){
            int local_i2 = player.hitRate;
            // This marks up to |range| matching units, starting at the selection and stopping
            // early when none remain. For example, range -3 marks the next three matching enemies.
            while(local_i < local_i1){
                short local_i4;
                local_i2 = local_i4 = findCreatureIndex(player.tier, local_i2, player.kind2);
                if(local_i4 == -1){
                    return;
                }
                getCreature(player.tier, local_i2).animating = true;
                ++local_i;
                ++local_i2;
            }
        } else{
            // range 10 targets the acting unit itself
            player.animating = true;
        }
    }

    private void playActionEffect(){
        // Every effect sprite is switched off first, so sprites from the previous action are not
        // drawn again.
        for(int local_i = 0; local_i < sprites.length; ++local_i){
            sprites[local_i].status = -1;
        }
        byte local_byte = 0;
        switch(player.battleMode){
            case 0:
                if(player.title.equals(GameData.titleNames[1])){
                    local_byte = 59;
                } else{
                    local_byte = 58;
                }
                player.isDone(1);
                break;
            case 1:
                local_byte = player.getSkillId();
                switch(getTargetRange(player)){
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                        if(player.isPlayerUnit() && player.stats[39] == -1){
                            player.isDone(3);
                        } else{
                            player.isDone(2);
                        }
                        break;
                }
                break;
            case 2:
                if(player.isPlayerUnit() && player.stats[39] == -1){
                    player.isDone(3);
                } else{
                    player.isDone(2);
                }
                local_byte = 60;
                break;
            case 3:
                local_byte = 58;
                // Mode 3 sets state 7 directly rather than going through isDone.
                player.state = 7;
                break;
            case 6:
                if(player.isPlayerUnit() && player.stats[39] == -1){
                    player.isDone(3);
                } else{
                    player.isDone(2);
                }
                local_byte = 61;
                break;
        }
        // The flag is cleared on every call and set again only for the listed effect ids.
        dirty = false;
        if(local_byte == 3 || local_byte == 8 || local_byte == 14 || local_byte == 18 || local_byte == 23 || local_byte == 24 || local_byte == 30 || local_byte == 46 || local_byte == 47 || local_byte == 56){
            dirty = true;
        }
        if(player.battleMode != 0 && player.battleMode != 3){
            if(local_byte == 60){
                for(int local_i = 0; local_i < enemies.length; ++local_i){
                    // Effect sprites are indexed by enemy slot, so sprites must hold at least as
                    // many entries as enemies.
                    sprites[local_i].init(127, 0, enemies[local_i].flip, enemies[local_i].posX, enemies[local_i].posY - 15);
                }
            } else if(local_byte == 61){
                for(int local_i = 0; local_i < enemies.length; ++local_i){
                    sprites[local_i].init(138, 0, enemies[local_i].flip, enemies[local_i].posX, enemies[local_i].posY - 15);
                }
            } else if(local_byte >= 50){
                if(player.group == 67){
                    // For group 67, ids from 50 map to poses from 0. For example, id 52 gives pose
                    // 2.
                    int local_i4 = local_byte - 50;
                    for(int local_i2 = 0; local_i2 < enemies.length; ++local_i2){
                        sprites[local_i2].init(104, local_i4, enemies[local_i2].flip, enemies[local_i2].posX, enemies[local_i2].posY);
                    }
                } else if(player.group == 68){
                    // For group 68 the base is 54, so id 54 gives pose 0.
                    int local_i5 = local_byte - 54;
                    for(int local_i3 = 0; local_i3 < enemies.length; ++local_i3){
                        sprites[local_i3].init(105, local_i5, enemies[local_i3].flip, enemies[local_i3].posX, enemies[local_i3].posY);
                    }
                }
            } else{
                // An effect id below 50 is split into a sprite group and a pose: tens 0 uses group
                // 80, otherwise the group is tens + 97. For example, id 23 gives group 99, pose 3,
                // and id 7 gives group 80, pose 7.
                int local_i6 = local_byte / 10;
                int local_i7 = local_byte % 10;
                for(int local_i8 = 0; local_i8 < enemies.length; ++local_i8){
                    sprites[local_i8].init(local_i6 == 0 ? 80 : local_i6 + 98 - 1, local_i7, enemies[local_i8].flip, enemies[local_i8].posX, enemies[local_i8].posY);
                }
            }
        }
    }

    private void checkBattleEnd(){
        setUnitState(0);
        game.cursorX = 0;
        int local_i = 0;
        for(int local_i1 = 0; local_i1 < enemyUnits.length; ++local_i1){
            // Units in state 12 or -1 count as out of the fight.
            if(enemyUnits[local_i1].state == 12 || enemyUnits[local_i1].state == -1){
                ++local_i;
            }
        }

        // Every enemy being out means victory, recorded as rank 1.
        if(local_i >= enemyUnits.length){
            game.changeState(-15);
            rank = (byte)1;
        } else{
            int local_i7 = 0;
            for(int local_i3 = 0; local_i3 < playerUnits.length; ++local_i3){
                if(playerUnits[local_i3].state == 12){
                    // Any ally in state 12 zeroes attackPower.
                    attackPower = (byte)0;
                }
                if(playerUnits[local_i3].state == 12 || playerUnits[local_i3].state == -1){
                    ++local_i7;
                }
            }

            if(local_i7 >= playerUnits.length){
                // When all allies are down and battleMode is not 0, town units are restored:
                // stats[10] is set from stats[11] and stats[8] from stats[9].
                if(battleMode != 0){
                    for(int local_i4 = 0; local_i4 < game.townScreen.townUnits.length; ++local_i4){
                        if(game.townScreen.townUnits[local_i4].state != -1){
                            game.townScreen.townUnits[local_i4].updateSkillState();
                            game.townScreen.townUnits[local_i4].removeEffect();
                            game.townScreen.townUnits[local_i4].stats[10] = game.townScreen.townUnits[local_i4].stats[11];
                            game.townScreen.townUnits[local_i4].stats[8] = game.townScreen.townUnits[local_i4].stats[9];
                        }
                    }

                    game.changeState(-15);
                    finishBattle();
                } else{
                    game.uiState = 40;
                    MainCanvas.tipLines = null;
                    game.cursorX = (byte)0;
                }
            } else{
                // While both sides still have units standing, the next actor after activeIndex is
                // chosen.
                chooseNextActor(activeIndex);
            }
        }
    }

}
