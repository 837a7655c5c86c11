package unnamed;

import javax.microedition.lcdui.Image;
import main.MainCanvas;

/**
 * Battle screen: reads player input, draws the player panel and steps through the result pages
 * after a fight.
 */
public final class BattleScene extends BaseScreen {
    public static Animation sharedSprite;
    private byte placedUnits;
    public byte cursorMode;
    BattleUnit activeUnit;
    private boolean animating2;
    byte[] slotStates;
    private int[] counters;
    private Animation effects[];
    BattleUnit[] playerUnits;
    public  Animation[]  sprites;
    public  short  []auraStats;
    private boolean[] canAct;
    public  byte[][]  frames;
    private int[][] animatedHpTarget;
    public short[][] offsets;
    public  short[][][]  animFrames;
    byte actionMode;
    public BattleUnit player;
    private BattleUnit[] enemyUnits;
    byte[][] battleBackground;
    private int captured;
    public Image backgroundImage2;
    private short bonusStat;
    private BattleUnit[] combatants;
    private int tick;
    private Image backgroundImage3;
    private boolean dirty;
    private int[][] entries;
    public byte fadeMode;
    private Image barImage;
    private boolean awaitingConfirm;
    public byte battleMode;
    private Image aliveImage;
    private Image frameImage;
    private Image effectImage;
    private byte rank;
    private byte activeIndex;
    private byte actionIndex;
    private byte  menuCursor;
    private byte lastCursorX;
    private byte lastTurn;
    private byte subState;
    private byte subIndex;
    private short[][] starX = null;
    private byte[][] flashAlpha = null;
    public Image iconSheet = null; 
    Image backgroundImage = null;
    private final short[] barXs = {21, 43, 61, 79, 141, 233};
    private short[] animatedHp = new short[barXs.length];
    byte selectedIndex = -1;
    private byte hitCount = 0;
    private byte actionKind = 0;
    private int currentUnit = 0;
    private byte cursor = 0;
    byte experienceMode = 0;
    int experienceGain = 0;
    private byte  bonusLevel = 1;
    private short centerX = 120;
    private short panelY = 160;
    private short  initialState = 50;
    private byte barAnimState = 0;
    private boolean criticalHit = false;
    final byte[][] colorKeys = {
            {15, 7, 10},
            {15, 7, 10},
            {5, 20, 10}
        };
    private Image bonusStats[] = new Image[18*4];
    private Image  effectImages[] = new Image[13*5];
    private byte moveFrames = 0;
    private byte facing = 0;
    private boolean bonusGiven = false;
    private final int[][] barColors = {
            {16325183, 11668777, 7540255},
            {7540255, 6488338, 4719631},
            {1761785, 893618, 944499},
            {944499, 347734, 15941},
            {16367130, 11699213, 7558926},
            {7558926, 6572291, 5389313},
            {1767885, 897680, 947038},
            {2123597, 1788983, 1783077}
        };
    private byte cursorX = -1;
    private int animFrame = 15;
    public byte idleTime = 13;
    public byte highlightX = -1;
    public byte captureStep = -1;
    public byte captureSteps = 9;
    private Image[] headImages = new Image[2];

    private final int[][] initialPositions = {
                {0, -28},
                {24, -14},
                {24, 14},
                {0, 28},
                {-24, 14},
                {-24, -14},
                {0, -62}
            };
    
    final private int[][] slotOffsets = {
                {64, 70},
                {65, 71},
                {66, 72},
                {79, 80},
                {67, 73},
                {68, 74},
                {69, 75},
            };
    
   private int[] slotOrder = {54, 55, 56, 81, 57, 58, 59};  

    MainCanvas game;

    public BattleScene(MainCanvas game, int W, int H) {
         super(240,320);
         byte[][] grid = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
         this.game = game;
    }

    /**
     * Keys -3 and -4 turn the ring of six actions (0..5) and wrap around. -1 jumps to action 6 and
     * -2 returns from it. Fire keys run the selected action. -7 undoes the last turn. starX and
     * flashAlpha must come from initMoveTables first, or this throws a NullPointerException.
     */
    private void handleKeys() {
        //更改朝向  
        if (keyAction == -3) {
            // 记录每个位置到前一位置的偏移，用于转动动画
            for (byte i = 5; i >= 0; i--) {
                // Index 0 wraps to 5, so every slot stores the step toward its previous neighbour,
                // e.g. slot 0 gets flashAlpha[5] minus flashAlpha[0].
                starX[i][0] = (short) (flashAlpha[i - 1 < 0 ? 5 : i - 1][0] - flashAlpha[i][0]);
                starX[i][1] = (short) (flashAlpha[i - 1 < 0 ? 5 : i - 1][1] - flashAlpha[i][1]);
            }
        	// Three animation frames carry the ring to its new position.
        	moveFrames = 3; 
        	BattleUnit player = this.player;
        	player.waitTurns--;
        	if (this.player.waitTurns < 0) {
        		this.player.waitTurns = 5;
        	}
        	facing = this.player.waitTurns;
        	
		} else if (keyAction == -4) {
			for (byte i = 5; i >= 0; i--) {
				// Index 5 wraps to 0 here, the mirror of the turn above.
				starX[i][0] = (short) (flashAlpha[i + 1 > 5 ? 0 : i + 1][0] - flashAlpha[i][0]);
				starX[i][1] = (short) (flashAlpha[i + 1 > 5 ? 0 : i + 1][1] - flashAlpha[i][1]);
			}
			moveFrames = 3;
			BattleUnit player2 = this.player;
			player2.waitTurns++;
			if (this.player.waitTurns > 5) {
				this.player.waitTurns = 0;
			}
			facing = this.player.waitTurns;
		} else
		        if (keyAction == -1 && battleMode == 0) {
		            // Remember which ring action was chosen, unless slot 6 is already selected, so
		            // key -2 can restore it.
		            if (player.waitTurns != 6) {
		                player.col = player.waitTurns;
		            }

		            player.waitTurns = 6;
		        } else if (keyAction == -2) {
		            player.waitTurns = player.col;
		        }

        // 行动菜单
        if(keyAction == -6 || keyAction == 53 || keyAction == -5) {
		 // Any action that returns early leaves the turn unspent, so the player can pick again.
		 switch (this.player.waitTurns) {
         case 0:
             //状态或装备效果格挡了
             if (!canAct[player.waitTurns]) {
                 game.showHint("被物封，不能物理攻击");
                 return;
             }
              executeAttack();
             break;
         case 1:
             if (!canAct[player.waitTurns]) {
                 game.showHint("被封魔，不能魔法攻击");
                 return;
             }
             game.selectedTab = 1;
             break;

         case 2:
              game.selectedTab = 2;
             break;

         case 3:
       	     // hitRate takes the value of flags before the turn passes.
       	     player.hitRate = (short) player.flags;
             advanceTurn(1);
             break;

         case 4:
             // Escape is refused when it is blocked or when battleMode is not 0.
             if(!canAct[player.waitTurns] || battleMode != 0)
             {
         	    game.showMessage("不能逃跑",0);
         	    return;
             }
             game.changeState(-15);

             finishBattle();
             break;
         case 5:
             game.gameData.clearItems();
             game.gameData.setPhase(2);
             game.gameData.turnFlag = 1;
             break;
         case 6:
           	// animating2 limits this action to one use per battle. Undo (key -7) and finishBattle
           	// clear it.
           	if(animating2)
        	{
        		game.showMessage("每场战斗只能使用一次\"灭\"",3);
        		return;
        	} else {
        		// With no stock of item 4, the shop opens instead of using the action.
        		if (game.shopScreen.shopCounts[4] == 0) 
        		{
                    game.shopScreen.enterShop(3,true);
                    return;
        		} else {
             	player.waitTurns = 6;
     	        byte index = drawUnitInfo(this.player);
     	        // The sign of tier records whether drawUnitInfo returned a negative index.
     	        player.tier = (byte) (index < 0 ? -player.stats[23] : player.stats[23]);
     	        player.hitRate = this.findCreatureIndex(this.player.tier, 0, this.player.kind2);
     	        advanceTurn(1);
        		animating2=true;
        		}
        	} 
          
         // Case 6 has no break, so it falls into default, which does nothing.
         default:
        	 break;
		 }
        }

        if (keyAction == -7) {
            advanceTurn(-1);

            if (player.waitTurns == 2) {
                if (this.player.lastTarget != -1) {
                    game.gameData.useItem(this.player.lastTarget, 1);
                    this.player.lastTarget = -1;
                }
            } else if (player.waitTurns == 6) {
                // The item is refunded only when lastTurn differs from cursor.
                if(lastTurn != cursor)
                game.shopScreen.shopCounts[4]++;
                animating2 = false;
            } 
        } 

    }

    /**
     * Ends the battle. Fatigued, player-owned units get a lifespan check: at 0 they are benched
     * and unlinked from the town slots, and at 20 or less a warning is added. The messages are
     * joined into one hint.
     */
    private void finishBattle() {
    	String str = "";
        animating2 = false;
        for (byte i = 0; i < playerUnits.length; i = (byte) (i + 1)) {
            if (playerUnits[i].state != -1) {
                if (playerUnits[i].fatigue == 1) {
                    if (playerUnits[i].isPlayerOwned == 1) {
                        if (playerUnits[i].stats[24] <= 0) {
                            str = str+playerUnits[i].title+" 寿命为0，不能继续战斗。";

                            playerUnits[i].fatigue = 0;
                            if (game.townScreen.slots[0].linkedUnit != null && game.townScreen.slots[0].linkedUnit.stats[24] <= 0) {
                            	 game.townScreen.slots[0].linkedUnit.captureIndex = 0;
                                 game.townScreen.slots[0].linkTo((BattleUnit) null);
                            }

                            if (game.townScreen.slots[1].linkedUnit != null && game.townScreen.slots[1].linkedUnit.stats[24] <= 0) {
                            	 game.townScreen.slots[1].linkedUnit.captureIndex = 0;
                                 game.townScreen.slots[1].linkTo((BattleUnit) null);
                            }

                            game.townScreen.refreshSlots();
                        }//剩余20年警告
                        else if(playerUnits[i].stats[24] <= 20)
                        {
                        	   str = str + playerUnits[i].title+" 寿命过低，请喂食妖兽或使用道具补充。";
                        }
                    }
                    
                    // Uses the same index i in townScreen.units as in playerUnits, so the two
                    // arrays must line up. A unit with no HP is cleared and set back to 1 HP.
                    if( game.townScreen.units[i].stats[10]<=0)
                    {
                    game.townScreen.units[i].updateSkillState();
                    game.townScreen.units[i].isDone(0);
                    game.townScreen.units[i].removeEffect();
                    game.townScreen.units[i].stats[10]=1;
                    }
                }
            }
        }
        

	    if(str.length() > 0 ) {
	    	game.showHint(str);
	    }
	    
        // In actionMode 1, a rank 1 battle advances the day. Any other rank only resets dayTimer
        // to 50.
        if (actionMode == 1) {
            if(rank==1)
            game.townScreen.advanceDay();
            else game.townScreen.dayTimer = 50;
        }

        auraStats = null;
        game.lastScreen = game.uiState;
        game.uiState = -11;
        game.switchScreen(102,true,true);
        
    }

    /**
     * Draws the player status strip along the bottom 320-pixel edge of the 240x320 screen.
     */
    private void drawBattle() {
        if (barAnimState == 1) {
            if (bonusStat == 0) {
                barAnimState = 0;
            }
        } else if (barAnimState == -1) {
            // bonusStat moves toward initialState by at most 10 each frame.
            bonusStat = (short) GameUtils.moveToward(bonusStat, initialState, 10);
            
        	GameUtils.resetTranslate();
        	
        }
       
        GameUtils.resetClip();
        final int width =  63;
      
        MainCanvas.drawSprite(graphics, 97, 0, centerX, panelY, 53);
        
    	drawUnitAvatar(player.avatarId, 4, 288, 1,0);
    	MainCanvas.drawSprite(graphics, 97, 0, centerX - width, 240 + 62, 63);
        
        if (player.stats[16] != 5) {
            MainCanvas.drawSprite(graphics, 97, 0, 205, 300, player.stats[16] + 28);
        }

        GameUtils.drawTextLine(player.stats[17], 34, 311, 1, 3);
        // 按当前值与上限的比例裁剪血条和法力条
        graphics.setClip(37, 294, (player.stats[10] * 85) / player.stats[11], 6);
        MainCanvas.drawSprite(graphics, 97, 0, 57, 302, 76);
        
        graphics.setClip(37, 307, (player.stats[8] * 85) / player.stats[9], 6);
        MainCanvas.drawSprite(graphics, 97, 0, 57, 302, 76);
        GameUtils.resetClip();
        GameUtils.drawFrame(76, 291, 3);
        GameUtils.drawFrame(76, 304, 3);

        GameUtils.drawTextLine(player.stats[10], 76, 291, 1, 3);
        GameUtils.drawTextLine(player.stats[11], 83, 291, 0, 3);
        
        GameUtils.drawTextLine(player.stats[8], 76, 304, 1, 3);
        GameUtils.drawTextLine(player.stats[9], 83, 304, 0, 3);
        
        int offset = 0;

        byte index2;

        // Only effects whose [0] is above 0 get an icon. Icons are packed 15 pixels apart with no
        // gaps.
        for (index2 = 0; index2 < player.pendingEffects.length; index2++) {
            if (player.pendingEffects[index2][0] > 0) {
                this.drawBuffIcon(player.pendingEffects[index2][6], player.pendingEffects[index2][5], 128 + offset * 15, 289);
                offset++;
            }
        }

        int offset2 = 0;

        for (index2 = 0; index2 < player.activeEffects.length; index2++) {
            if (player.activeEffects[index2][0] > 0) {
                this.drawBuffIcon(player.activeEffects[index2][6], player.activeEffects[index2][5], 128 + offset2 * 15, 303);
                offset2++;
            }
        }
    }

    /**
     * Builds the seven ring positions once. Six lie around the centre and the seventh is the top
     * slot. prev/scale is 10/10, so the values stay the same, e.g. 39 * 10 / 10 = 39. starX gets
     * the same 7x2 shape.
     */
    private void initMoveTables() {
        if (flashAlpha == null) {
            byte prev;

            flashAlpha = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};
            prev = 10;
            byte scale = 10;

            for (int i = 0; i < flashAlpha.length; i++) {
                flashAlpha[i][0] = (byte) ((flashAlpha[i][0] * prev) / scale);
                flashAlpha[i][1] = (byte) ((flashAlpha[i][1] * prev) / scale);
            }

            int[] dims = {flashAlpha.length, 2};
            starX = new short[dims[0]][dims[1]];
        }
    }

    /**
     * Moves GameUtils.cursorX to the next active unit that has ready skills or a level above its
     * stance. If none is found, the round ends and cursorX goes back to -1.
     */
    private void findNextLevelUp() {
        GameUtils.cursorX++;
        battleBackground = new byte[1][];

        while (GameUtils.cursorX < playerUnits.length) {
            if (playerUnits[GameUtils.cursorX] != null && playerUnits[GameUtils.cursorX].isActive()) {
                battleBackground[0] = playerUnits[GameUtils.cursorX].collectReadySkills();
                if ((battleBackground[0].length > 0) || (playerUnits[GameUtils.cursorX].stance < playerUnits[GameUtils.cursorX].stats[17]))
                    break;
            }

            GameUtils.cursorX++;
        }

        
        if (GameUtils.cursorX >= playerUnits.length) {
            endRound();
            GameUtils.cursorX = -1;
            advanceUpgradeSearch();
        }
    }

    private void updateBattle() {
        byte index;
        int index2;
        int shift;
        int shift3;

        if (game.selectedTab == 0) {
            // cursorX 0 triggers the victory payout. Setting it to 1 keeps the payout from running
            // again on later frames while the message shows.
            if (GameUtils.cursorX == 0) {
                game.showMessage("战斗胜利", 2);
                GameUtils.cursorX = 1;

                for (index = 0; index < playerUnits.length; index++) {
                    if (playerUnits[index].lastTarget != -1) {
                        game.gameData.useItem(playerUnits[index].lastTarget, 1);
                    }

                    if (playerUnits[index].isActive()) {
                        playerUnits[index].addBonus(-2);

                        if (playerUnits[index].linkedUnit != null) {
                            playerUnits[index].linkedUnit.addBonus(-2);

                            if (playerUnits[index].linkedUnit.stats[24] <= 0) {
                                playerUnits[index].linkedUnit.captureIndex = 0;
                                playerUnits[index].linkTo((BattleUnit) null);
                                game.showMessage(playerUnits[index].title + "的坐骑体力不足", 0);
                            }
                        }
                    } else if (playerUnits[index].state == 12) {
                        // Units in state 12 lose 50 instead of 2.
                        playerUnits[index].addBonus(-50);
                    }
                }
            }

            if (game.messageTimer == 0) {
                endRound();
                collectRewards();
          }
        } else if (game.selectedTab == 1) {
            // Result pages run in order and are paced by messageTimer: one page per reward entry,
            // then experience, then captured gold (skipped when 0), then the level-scaled gold
            // award, then the end.
            if (GameUtils.cursorX < battleBackground.length) {
                if (game.messageTimer == 0) {
                    game.townScreen.applyReward(battleBackground[GameUtils.cursorX][0], battleBackground[GameUtils.cursorX][1]);
                    GameUtils.cursorX++;
                }
            } else if (GameUtils.cursorX == battleBackground.length) {
                if (game.messageTimer == 0) {
                    applyExpGain();
                    GameUtils.cursorX++;
                }
            } else if (GameUtils.cursorX == (battleBackground.length + 1)) {
                if (captured == 0) {
                    GameUtils.cursorX++;
                } else if (game.messageTimer == 0) {
                    game.maxGold += captured;
                    captured = 0;
                    GameUtils.cursorX++;
                }
            } 
            else if (GameUtils.cursorX == (battleBackground.length + 2)) {
              
                if (experienceMode == 1) {
                    GameUtils.cursorX++;
                } else if (game.messageTimer == 0) {
                    
                    GameUtils.cursorX++;
                    shift = 0;
                     // The level of playerUnits[1] is the reference level, so the array needs at
                     // least two units.
                     shift3 = playerUnits[1].stats[17];
                     int m = 0;
                    // 按等级差削减每个敌人提供的收益
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].state != -1) {
                            if (auraStats != null) {
                               
                                // Base value per enemy. Without aura it is 3 * level + 5, e.g. a
                                // level 4 enemy gives 17. With aura it is (5 * level + 10) scaled
                                // by auraStats[5] percent.
                                m = (5 * enemyUnits[i].stats[17] + 10) * auraStats[5] / 100;
                            
                            } else {
                                m = 3 * enemyUnits[i].stats[17] + 5;
                            } 

                            index2 = enemyUnits[i].stats[17];
                            
                            // Up to level 10 the cuts are 90%, 50% and 10% for a level gap of up
                            // to 2, up to 4 and more. Example: player 8, enemy 4, base 17 becomes
                            // 8. Each enemy gives at least 1 here.
                            if (shift3 <= 10) {
                                if (shift3 > index2) {
                                    if (shift3 - index2 <= 2) {
                                        m = (m * 90 / 100);
                                    } else if (shift3 - index2 <= 4) {
                                        m = (m * 50 / 100);
                                    } else {
                                        m = (m * 10 / 100);
                                    }
                                }
                                
                                if(m <=0 ) m = 1;
                                
                                shift +=m;
                            }
                            else {
                               
                                // Above level 10 the cuts are steeper: 70%, 30% and 10%, then a
                                // flat 1. There is no minimum, so a share can drop to 0.
                                if (shift3 > index2) {

                                    if (shift3 - index2 <= 1) {
                                        m = (m * 70 / 100);
                                    } else if (shift3 - index2 <= 2) {
                                        m = (m * 30 / 100);
                                    } else if (shift3 - index2 <= 4) {
                                        m = (m * 10 / 100);
                                    } else {
                                        m =1;
                                    }

                                 
                                }
                           
                                shift += m;
                            }
                        }
                    }
                    // When every share rounds to 0, the award is half the last enemy's value.
                    if(shift ==0)
                    	  shift = m/2;
                    
                    game.addGold(shift);
                }
            } else if (game.messageTimer == 0) {
                if (experienceMode != 1) {
                	endRound();
                } else {
                 
                	endRound();
                }
            }
        } else if (game.selectedTab == 2) {
            GameUtils.drawBox(false, 0, 0, 240, 320);
           
            MainCanvas.drawSprite(graphics, 97, 0, 120, 160, 78);
        	
            byte frame = 0;

            for (byte i = 0; i < playerUnits.length; i++) {
                if ((playerUnits[i] != null) && (playerUnits[i].state != -1)) {
                	
                    drawCreatureSlot(false,  60, 40, 10, i, frame);
                    GameUtils.drawPaletteText(1, playerUnits[i].title, 60 + 2 , 40 + frame * 60, 20);
                
                	if(playerUnits[i].shield > 0 )
                	{
            			GameUtils.drawPaletteText(0, "+"+playerUnits[i].shield, 155 , 40 + frame * 60, 17);
                	}
                    
                	// 等级提升时新等级先闪烁显示
                	if(playerUnits[i].stance < playerUnits[i].stats[17]) {
                		 // A raised level blinks on even ticks for the first 15 ticks, then stays
                		 // lit.
                		 if(game.cursorX<15 && game.cursorX % 2 == 0 || game.cursorX  >= 15)
                		    GameUtils.drawTextLine(playerUnits[i].stats[17], 60 + 2 , 40 + frame * 60+24, 0, 3);
                	} else
                		
                	    GameUtils.drawTextLine(playerUnits[i].stance, 60 + 2 , 40 + frame * 60+24, 0, 3);
                	
                	
                GameUtils.drawPaletteText(0, "级", 60 + 18 , 40 + frame * 60+20, 20);
                
                
                graphics.setColor(0xFF00FF);
             	graphics.setClip(0,0,240,320);
                graphics.drawString(" ",10,10, 20);
                drawGauge(132,40+32 + frame * 60,60,playerUnits[i].getExpNeeded(),playerUnits[i].stats[22],3);
                playerUnits[i].updateExp();
                
                if(playerUnits[i].linkedUnit != null )  
                	 playerUnits[i].linkedUnit.updateExp();
                  frame++;
                }
            }

            // The continue prompt appears only after the level-up animation has run past 15 ticks.
            if (game.cursorX > 15) {
                drawContinuePrompt();
            } 
        }
        
        else if (game.selectedTab == 3) {
            //显示升级
        	if(iconSheet == null)
        	    iconSheet = GameUtils.loadImage("/data/ui/up.png");
        	 MainCanvas.drawSprite(graphics, 97, 0, 120, 160, 78);
         
             drawCreatureSlot(false,0,24,10,GameUtils.cursorX,0) ;
             
             GameUtils.drawRoundedPanel(3,86,233,140);
             GameUtils.drawRoundedPanel(3,251,233,41);
             
             graphics.setColor(0xFFFFC5);
             if(playerUnits[GameUtils.cursorX].stats[17] > playerUnits[GameUtils.cursorX].stance)
            {
            GameUtils.drawPaletteText(1, playerUnits[GameUtils.cursorX].title,129,33,0x11);
            GameUtils.drawPaletteText(1, "属  性  提  升",60*2,90,0x11);
            
            game.tickCounter=50;
            game.tipWidth =125;
           
            // Each row shows the saved value next to the current value of the matching attribute.
            for (byte j = 0; j < game.gameData.attrNames.length; j++) {
            	GameUtils.drawPaletteText(1, game.gameData.attrNames[j],game.tickCounter,game.tipWidth+j*22,0x14); 
                graphics.drawImage(iconSheet,game.tickCounter+77+5,game.tipWidth+4+j*22,20);
                GameUtils.drawTextLine(playerUnits[GameUtils.cursorX].savedStats[j],game.tickCounter+60+5,game.tipWidth+5+j*22,1,2);
                GameUtils.drawTextLine(playerUnits[GameUtils.cursorX].stats[game.gameData.attrIndexes[j]],game.tickCounter+120+5,game.tipWidth+5+j*22,1,1);
            }
            }
            
            byte[] arr = battleBackground[0];
            
            // arr holds pairs of attribute id and level. The level is shown plus one.
            for (byte i = 0; i <arr.length/2; i++)
            {
               
            	GameUtils.drawPaletteText(1, ""+MainCanvas.getAttrName(arr[i<<1])+"升到"+(arr[(i<<1)+1]+1)+"级",120,160+100+i*18,17);
            }
            
             
        	 drawContinuePrompt();  
        	 
        } 
        else if (game.selectedTab == 4) {
        	advanceUpgradeSearch();
        } 
        
        else if (game.selectedTab == 5) {
            if (selectedIndex != -1) {
                game.townScreen.selectTown(game.townScreen.townIds[selectedIndex], false);
               
            }
          
            endRound();
        }
        // game.cursorX counts frames for the blink and prompt timing above.
        ++game.cursorX;
    }
}
