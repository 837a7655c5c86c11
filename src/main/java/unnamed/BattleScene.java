/*
 * Runs one battle from loading to the result pages. processAction builds the two sides step by
 * step while uiState is -30: allies come from townScreen.party, enemies from frames and
 * animFrames, and auraStats can scale them. isModal then counts progressValue down and calls
 * startBattle. In the menu and targeting states (-70, 104), advanceTurn sorts all units into
 * turnOrder and walks a speed-sorted ally list, so each ally picks an action in turn. Once no ally
 * is left to ask, chooseNextActor takes units from turnOrder one at a time, and paint carries each
 * through states 107, 108, 111, 110 and 106, where performAttack sums HP changes in
 * pendingHpChange and applies them. checkBattleEnd passes control to the next actor, to the result
 * pages run by updateResults through selectedTab and GameUtils.cursorX, or to the game-over
 * prompt. Many counters live on MainCanvas and GameUtils statics, so the order of these calls
 * matters.
 */
package unnamed;

import java.lang.reflect.Array;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

/**
 * Battle screen. Builds the player and enemy sides over several loading steps, routes keys by the
 * game's UI state, and draws the allied and enemy units, the player panel, avatars, gauges and icons.
 * Its paint both draws and advances the battle: each uiState value is one phase (action menu, target
 * selection, action effects, the end-of-battle check, the result pages after a fight),
 * and most phases move to the next with game.changeState once GameUtils.tick or an animation allows
 * it.
 */
public final class BattleScene extends BaseScreen {
    public static Animation sharedSprite;
    /**
     * Counts the allies placed in loading step 2. In step 3, a battle whose enemies come in
     * two-value rows is capped at this many enemies while the first ally is below level 15.
     */
    private byte placedUnits;
    /**
     * Frame counter shared by both tutorials in paint. It grows while no message is on screen, and
     * a hint step fires when it reaches 10, after which it resets to 0.
     */
    private byte hintDelay;
    BattleUnit selectedUnit;
    private boolean annihilateUsed;
    byte[] slotStates;
    /**
     * A 30 by 30 block of ARGB pixels (900 entries). fillPixelBuffer fills it with one colour, and
     * drawFlash tiles it over the screen, rewriting its alpha each frame until flashState drops to
     * 0.
     */
    private int[] flashPixels;
    private Animation[] effects;
    /**
     * The allied side. Loading step 0 sets it to the same array object as townScreen.party, so
     * replacing an entry here also replaces it in the party. Step 2 stores each array index in the
     * unit's flags.
     */
    BattleUnit[] playerUnits;
    /**
     * Effect animations, one per target slot. playActionEffect initializes sprites[i] for
     * targets[i], drawEffects draws those with kind 1, and chooseNextActor reuses sprites[0] for
     * the revive effect.
     */
    public  Animation[]  sprites;
    /**
     * Scaling for scripted battles; null means an ordinary battle. Entry 0 becomes the enemies'
     * maxRank, entry 1 is a max-HP percent, entry 4 an experience percent and entry 5 a gold
     * percent. finishBattle sets it back to null.
     */
    public short[] auraStats;
    /**
     * One flag per ring action, 0 to 6. initMenu rebuilds it for every actor, and handleKeys
     * refuses an action whose flag is false.
     */
    private boolean[] canAct;
    /**
     * Enemy rows for the next battle. Step 1 loads the sprite named by each row's first value.
     * Step 3 passes two-value rows to spawn and three-value rows to place, splitting the third
     * value with %5 and /5.
     */
    public  byte[][]  frames;
    /**
     * Current screen offsets of the seven ring icons. paint copies them from initialPositions on
     * first use, then eases them toward the rotated layout on every frame.
     */
    private int[][] slotPositions;
    /**
     * Per ally slot, the x and y passed to attack() and to the child animations in step 2. It
     * needs a row for every index of playerUnits that is fighting.
     */
    public short[][] offsets;
    /**
     * Enemy positions, indexed first by the number of enemies and then by enemy slot, so each
     * count has its own layout.
     */
    public  short[][][]  animFrames;
    /**
     * Battle kind. Only 1 lets canAct[4] allow fleeing, and with rank 1 it also clears the met
     * monster in finishBattle. -1, set by setScripted, marks a scripted battle for isScriptedEnemy
     * and for the capture check.
     */
    byte actionMode;
    /**
     * The current unit, ally or enemy. advanceTurn sets it to the ally whose menu is open, and
     * chooseNextActor sets it to the unit taking its action.
     */
    public BattleUnit player;
    /**
     * Four slots once step 3 has run. Code throughout reads enemyUnits[i] without null checks and
     * relies on state -1 to mark empty slots.
     */
    private BattleUnit[] enemyUnits;
    /**
     * Scratch rows shared by the result pages. findNextLevelUp keeps one unit's ready skills in
     * row 0. collectRewards keeps (item id, count) rows, which updateResults hands out one per
     * step.
     */
    byte[][] battleBackground;
    /**
     * Sum of stats[13] + 1 over the creatures caught this battle. A result step adds it to
     * game.maxGold and sets it back to 0.
     */
    private int captured;
    public Image mapImage;
    /**
     * Read into initialState by initMenu. drawPlayerPanel moves it toward initialState while
     * barAnimState is -1.
     */
    private short bonusStat;
    private BattleUnit[] combatants;
    /**
     * Current overlay alpha, 0 to 255. drawFlash moves it by fadeStep on every frame.
     */
    private int fadeAlpha;
    private Image starImage;
    private boolean effectsBehind;
    /**
     * Rebuilt by advanceTurn at the start of each round. Each row is read through getSlotCreature,
     * and chooseNextActor scans it in order.
     */
    private int[][] turnOrder;
    public byte fadeMode;
    private Image buffIconSheet;
    /**
     * True while the target screen shows the offer to buy more capture slots. While it is set,
     * handleKey in state 104 accepts only confirm and back.
     */
    private boolean awaitingConfirm;
    /**
     * 0 lets key -1 select action 6 and lets allies flee. When the whole party is down, a non-zero
     * value restores the party and leaves, while 0 shows the game-over tips.
     */
    public byte battleMode;
    private Image heroShadow;
    private Image creatureShadow;
    private Image effectImage;
    /**
     * Set to 1 by checkBattleEnd when every enemy is down or gone. finishBattle reads it in
     * actionMode 1.
     */
    private byte rank;
    /**
     * Slot in turnOrder of the unit now acting. checkBattleEnd passes it to chooseNextActor, so
     * the search resumes after that slot.
     */
    private byte activeIndex;
    /**
     * Counts effects 12 and 13 applied by applyTurnEffects this turn. When it is positive, state
     * 107 waits more than 6 ticks so their numbers can be seen.
     */
    private byte regenCount;
    private byte  menuCursor;
    private byte lastCursorX;
    /**
     * cursor as it was at the start of the latest advanceTurn. Undoing action 6 compares the two
     * to see whether the cursor really moved back.
     */
    private byte lastTurn;
    private byte subState;
    private byte subIndex;
    private short[][] ringSteps = null;
    private byte[][] ringPositions = null;
    public Image upArrowImage = null; 
    Image backgroundImage = null;
    /**
     * Fixed x of the six background stars. starY holds one moving y per star, filled at random in
     * step 4 and scrolled by drawBackground.
     */
    private final short[] starX = {21, 43, 61, 79, 141, 233};
    private short[] starY = new short[starX.length];
    /**
     * Pet slot of the creature caught this battle, or -1. Result tab 5 passes that pet to
     * toggleFighting.
     */
    byte selectedIndex = -1;
    private byte tipIndex = 0;
    /**
     * Set to 1 when chooseNextActor picks a new actor, so that state 107 runs applyTurnEffects
     * once and then clears it.
     */
    private byte turnEffectsDue = 0;
    /**
     * Gold gained (positive) or lost (negative) by effect 11 during plain attacks. It builds up
     * until applyGoldChange applies it and resets it to 0.
     */
    private int goldDelta = 0;
    /**
     * Index, in advanceTurn's speed-sorted ally list, of the ally whose menu is open.
     * advanceTurn(0) starts a round from -1.
     */
    private byte cursor = 0;
    /**
     * 0 computes each ally's experience from the enemies. Any other value gives every ally the
     * flat experienceGain, and 1 also skips the gold step.
     */
    byte experienceMode = 0;
    int experienceGain = 0;
    /**
     * Element relation of the current actor against the selected target: 1 when the pair is one of
     * the first five mapData entries, 2 for a later entry, 0 for no entry.
     */
    private byte  bonusLevel = 1;
    private short centerX = 120;
    private short panelY = 160;
    private short  initialState = 50;
    /**
     * 1 after startBattle, and drawPlayerPanel lowers it to 0 once bonusStat is 0. At -1,
     * drawPlayerPanel eases bonusStat toward initialState.
     */
    private byte barAnimState;
    private boolean criticalHit;
    /**
     * Damage multipliers in tenths, indexed by getElementRelation. performAttack reads only row 0,
     * so relation 0 multiplies by 1.5, relation 1 by 0.7 and relation 2 by 1.
     */
    final byte[][] elementFactors = {
            {15, 7, 10},
            {15, 7, 10},
            {5, 20, 10}
        };
    /**
     * Lazy cache for drawSkillIcon. releaseIcons swaps in an empty 72-slot array, which makes
     * icons load again on next use.
     */
    private Image skillIcons[] = new Image[18*4];
    /**
     * Lazy cache for drawItemIcon, 65 slots. Also replaced by releaseIcons.
     */
    private Image  itemIcons[] = new Image[13*5];
    private byte moveFrames = 0;
    private byte facing = 0;
    private boolean bonusGiven = false;
    /**
     * Colour rows for drawGauge. For colour index c, row 2c is the fill and row 2c+1 the empty
     * track, and each row gives three shades for the gauge's three pixel lines.
     */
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
    private int fadeStep = 15;
    /**
     * tutorialStep starts at -1 and each tutorial case raises it by one, so cases -1 to 12 run
     * once each before tutorialStep reaches this limit of 13 and the hints stop.
     */
    public byte tutorialSteps = 13;
    public byte tutorialStep = -1;
    /**
     * -1 means no capture tutorial. Loading step 0 starts it at 0 when side quest 0 is in state 1.
     * While it lies in 0..captureSteps-1, plain hits leave the target at 1 HP and catches always
     * succeed.
     */
    public byte captureStep = -1;
    public byte captureSteps = 9;
    /**
     * Portraits of groups 67 and 68, loaded by drawUnitAvatar the first time each is drawn.
     */
    private Image[] headImages = new Image[2];

    /**
     * Rest offsets of the ring icons around the menu centre. The first six form a hexagon that
     * rotates with the selected action. The seventh, above the centre, is action 6 and stays
     * fixed.
     */
    private final int[][] initialPositions = {
                {0, -28},
                {24, -14},
                {24, 14},
                {0, 28},
                {-24, 14},
                {-24, -14},
                {0, -62}
            };
    
    /**
     * Two sprite frames per ring action: column 0 is used for the action now selected, column 1
     * for the others.
     */
    final private int[][] slotFrames = {
                {64, 70},
                {65, 71},
                {66, 72},
                {79, 80},
                {67, 73},
                {68, 74},
                {69, 75},
            };
    
   /**
    * Centre sprite frame for each selected action 0 to 6.
    */
   private int[] centerFrames = {54, 55, 56, 81, 57, 58, 59};  
   /**
    * Shared animation loaded from set 84 in step 2 and advanced every frame by updateField. Units
    * in actionIndex 7 are drawn with its frames instead of their own. endBattle sets it to null.
    */
   public static Animation config;
   /**
    * Holds the one skill id set just before advanceUpgradeSearch calls learnSelectedSkill.
    */
   byte[] arrowImage;
   /**
    * 0 stops drawFlash. 1 fades the overlay out toward alpha 0, and any other value fades it in
    * toward 255.
    */
   private byte flashState;
	/**
	 * Units in range of the current action, allies first. chooseNextActor rebuilds it from
	 * targetMarked, and performAttack, setUnitState and state 111 walk it.
	 */
	private BattleUnit[] targets;
	private byte turnIndex;
	/**
	 * Which side shows HP bars this frame: 1 allies, -1 enemies, 0 none. updateField recomputes it
	 * on every frame.
	 */
	private byte barSide;
	/**
	 * advanceTurn raises this by one at the end of each ally round while it is 0 or more and below
	 * cursorTile.
	 */
	public byte captureAnim;
	public byte cursorTile;
    /**
     * Kinds passed to showDamage. performAttack also passes 0 for a critical hit.
     */
    private static final byte DMG_NORMAL = 1;
    private static final byte DMG_NULL = 4;
    private static final byte DMG_GAIN = 2;
    private static final byte DMG_UNAFFECTED = 5;
    /**
     * Enemy index last confirmed as a target. selectTargets selects it again for a single hostile
     * target while that enemy is active. -1 means none.
     */
    private byte focus;
    /**
     * checkBattleEnd sets this to 0 whenever an ally is in state 12.
     */
    public byte attackPower;
    // Number of enemy rows a script event puts in frames.
    public byte rowCount;

    MainCanvas game;

    /**
     * The base screen size is fixed at 240 by 320, and every coordinate in this class assumes that
     * size.
     */
    public BattleScene(MainCanvas game, int W, int H) {
         super(240,320);
         byte[][] grid = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
         this.game = game;
    }

    /**
     * Keys -3 and -4 turn the ring of six actions (0..5) and wrap around. -1 jumps to action 6 and
     * -2 returns from it. Fire keys run the selected action. -7 undoes the last turn. ringSteps and
     * ringPositions must come from initMoveTables first, or this throws a NullPointerException.
     */
    private void handleKeys() {
        //更改朝向  
        if (keyCode == -3) {
            // 记录每个位置到前一位置的偏移，用于转动动画
            for (byte i = 5; i >= 0; i--) {
                // Index 0 wraps to 5, so every slot stores the step toward its previous neighbour,
                // e.g. slot 0 gets ringPositions[5] minus ringPositions[0].
                ringSteps[i][0] = (short) (ringPositions[i - 1 < 0 ? 5 : i - 1][0] - ringPositions[i][0]);
                ringSteps[i][1] = (short) (ringPositions[i - 1 < 0 ? 5 : i - 1][1] - ringPositions[i][1]);
            }
        	// moveFrames is only counted down in paint, so three frames pass before it is 0 again.
        	moveFrames = 3; 
        	// Turning left from action 0 wraps to 5. Action 6 lies outside the ring, so from 6 the
        	// first left turn gives 5.
        	player.chosenAction--;
        	if (this.player.chosenAction < 0) {
        		this.player.chosenAction = 5;
        	}
        	facing = this.player.chosenAction;
        	
		} else if (keyCode == -4) {
			for (byte i = 5; i >= 0; i--) {
				// Mirror of the left turn: each slot stores its step toward the next neighbour,
				// and slot 5 wraps to slot 0.
				ringSteps[i][0] = (short) (ringPositions[i + 1 > 5 ? 0 : i + 1][0] - ringPositions[i][0]);
				ringSteps[i][1] = (short) (ringPositions[i + 1 > 5 ? 0 : i + 1][1] - ringPositions[i][1]);
			}
			moveFrames = 3;
			player.chosenAction++;
			if (this.player.chosenAction > 5) {
				this.player.chosenAction = 0;
			}
			facing = this.player.chosenAction;
		} else
		        if (keyCode == -1 && battleMode == 0) {
		            // savedAction is overwritten only from a ring action, so pressing -1 twice
		            // keeps the ring action that key -2 brings back.
		            if (player.chosenAction != 6) {
		                player.savedAction = player.chosenAction;
		            }

		            player.chosenAction = 6;
		        } else if (keyCode == -2) {
		            player.chosenAction = player.savedAction;
		        }

        // 行动菜单
        if(keyCode == -6 || keyCode == 53 || keyCode == -5) {
		 // Each confirm key acts on chosenAction as it stands after the turn keys above. In the
		 // tutorial, paint simulates these keys through handleKey.
		 switch (this.player.chosenAction) {
         case 0:
             //状态或装备效果格挡了
             if (!canAct[player.chosenAction]) {
                 // Physical attack is refused when initMenu cleared canAct[0] because of effect 7.
                 game.showHint("被物封，不能物理攻击");
                 return;
             }
              // Switches to target selection (uiState 104), where handleTargetKeys confirms the
              // target and passes the turn.
              selectTargets();
             break;
         case 1:
             if (!canAct[player.chosenAction]) {
                 game.showHint("被封魔，不能魔法攻击");
                 return;
             }
             // Tab 1 opens the skill grid. The mana and gold checks happen in handleKey when a
             // skill is confirmed there.
             game.selectedTab = 1;
             break;

         case 2:
              // Tab 2 opens the item grid. handleKey accepts only item ids up to 8 there.
              game.selectedTab = 2;
             break;

         case 3:
       	     // targetUnitIndex takes the value of flags before the turn passes.
       	     player.targetUnitIndex = (short) player.flags;
             // Defend needs no target step: the ally targets itself and advanceTurn opens the next
             // ally's menu at once.
             advanceTurn(1);
             break;

         case 4:
             // initMenu sets canAct[4] only in actionMode 1, and battleMode must also be 0, so
             // scripted battles cannot be fled.
             if(!canAct[player.chosenAction] || battleMode != 0)
             {
         	    game.showMessage("不能逃跑",0);
         	    return;
             }
             // Fleeing jumps to result state -15 and calls finishBattle at once, so no rewards or
             // experience pages run.
             game.changeState(-15);

             finishBattle();
             break;
         case 5:
             game.petScreen.openBuyScreen();
             game.petScreen.openSellPrompt(2);
             game.petScreen.fromEvent = 1;
             break;
         case 6:
           	// annihilateUsed limits this action to one use per battle. Undo (key -7) and finishBattle
           	// clear it.
           	if(annihilateUsed)
        	{
        		// Once annihilateUsed is set, the action is refused for the rest of the battle,
        		// unless an undo clears it.
        		game.showMessage("每场战斗只能使用一次\"灭\"",3);
        		return;
        	} else {
        		// counters2[4] holds the charges left for this action. With none, the shop opens
        		// on page 3 instead.
        		if (game.shopScreen.counters2[4] == 0) 
        		{
                    game.shopScreen.open(3,true);
                    return;
        		} else {
             	player.chosenAction = 6;
     	        byte range = getTargetRange(this.player);
     	        // The sign of targetSide records whether getTargetRange returned a negative range.
     	        player.targetSide = (byte) (range < 0 ? -player.stats[23] : player.stats[23]);
     	        // Action 6 has range -4, so this starts at the first present enemy, and
     	        // markAttackRange later marks up to four present enemies from there.
     	        player.targetUnitIndex = this.findCreatureIndex(this.player.targetSide, 0, this.player.targetFilter);
     	        advanceTurn(1);
        		annihilateUsed=true;
        		}
        	} 
          
         default:
        	 break;
		 }
        }

        // advanceTurn(-1) steps back only when cursor is above 0. When it does, player becomes the
        // previous ally, so the refunds below undo that ally's choice.
        if (keyCode == -7) {
            advanceTurn(-1);

            if (player.chosenAction == 2) {
                if (this.player.reservedItem != -1) {
                    // reservedItem is set to -1 at once, so the item is returned a single time.
                    game.petScreen.addItem(this.player.reservedItem, 1);
                    this.player.reservedItem = -1;
                }
            } else if (player.chosenAction == 6) {
                // A charge goes back only when the step back actually moved cursor; advanceTurn
                // saved the old cursor in lastTurn.
                if(lastTurn != cursor)
                game.shopScreen.counters2[4]++;
                annihilateUsed = false;
            } 
        } 

    }

    /**
     * Leaves the battle. It collects warnings for fighting units whose stats[24] is low or used
     * up, sets party members at 0 HP back to 1 HP, updates the town's encounter state and switches
     * to screen 102 with uiState -11.
     */
    private void finishBattle() {
    	String str = "";
        annihilateUsed = false;
        // Only slots that are present and fighting are checked.
        for (byte i = 0; i < playerUnits.length; i = (byte) (i + 1)) {
            if (playerUnits[i].state != -1) {
                if (playerUnits[i].fighting == 1) {
                    if (playerUnits[i].unitKind == 1) {
                        // stats[24] at 0 or below takes the unit out of fighting. A value of 1 to
                        // 20 only adds a warning to the hint.
                        if (playerUnits[i].stats[24] <= 0) {
                            str = str+playerUnits[i].title+" 寿命为0，不能继续战斗。";

                            playerUnits[i].fighting = 0;
                            // Each of the two party members drops its linked unit when that unit's
                            // stats[24] is used up. riderSlot is cleared before linkTo(null).
                            if (game.townScreen.partyUnits[0].linkedUnit != null && game.townScreen.partyUnits[0].linkedUnit.stats[24] <= 0) {
                            	 game.townScreen.partyUnits[0].linkedUnit.riderSlot = 0;
                                 game.townScreen.partyUnits[0].linkTo((BattleUnit) null);
                            }

                            if (game.townScreen.partyUnits[1].linkedUnit != null && game.townScreen.partyUnits[1].linkedUnit.stats[24] <= 0) {
                            	 game.townScreen.partyUnits[1].linkedUnit.riderSlot = 0;
                                 game.townScreen.partyUnits[1].linkTo((BattleUnit) null);
                            }

                            game.townScreen.closeMenu();
                        }//剩余20年警告
                        else if(playerUnits[i].stats[24] <= 20)
                        {
                        	   str = str + playerUnits[i].title+" 寿命过低，请喂食妖兽或使用道具补充。";
                        }
                    }
                    
                    // Uses the same index i in townScreen.party as in playerUnits, so the two
                    // arrays must line up. A unit with no HP is cleared and set back to 1 HP.
                    if( game.townScreen.party[i].stats[10]<=0)
                    {
                    // The unit at 0 HP has updateSkillState run, is put back to action 0 and has
                    // its effects removed; HP is then set to exactly 1.
                    game.townScreen.party[i].updateSkillState();
                    game.townScreen.party[i].startAction(0);
                    game.townScreen.party[i].removeEffect();
                    game.townScreen.party[i].stats[10]=1;
                    }
                }
            }
        }
        

	    // All warnings are joined into a single hint, so several units are reported together.
	    if(str.length() > 0 ) {
	    	game.showHint(str);
	    }
	    
        // In actionMode 1, a won battle (rank 1) clears the monster that was met. Any other rank only
        // resets spawnCooldown to 50.
        if (actionMode == 1) {
            if(rank==1)
            game.townScreen.clearPendingTarget();
            else game.townScreen.spawnCooldown = 50;
        }

        // Clearing auraStats makes the next battle unscaled unless a script sets it again.
        auraStats = null;
        // previousState keeps the battle state before uiState becomes -11.
        game.previousState = game.uiState;
        game.uiState = -11;
        game.switchScreen(102,true,true);
        
    }

    /**
     * Draws the bottom panel for the current actor: portrait, element badge, level, HP and MP bars
     * with their numbers, and one icon for each live pending or active effect.
     */
    private void drawPlayerPanel() {
        // State 1 ends once bonusStat reaches 0. State -1 calls GameUtils.moveToward with a step
        // of 10 to bring bonusStat toward initialState, then resets the translation.
        if (barAnimState == 1) {
            if (bonusStat == 0) {
                barAnimState = 0;
            }
        } else if (barAnimState == -1) {
            bonusStat = (short) GameUtils.moveToward(bonusStat, initialState, 10);
            
        	GameUtils.resetTranslate();
        	
        }
       
        GameUtils.resetClip();
        final int width =  63;
      
        MainCanvas.drawSprite(graphics, 97, 0, centerX, panelY, 53);
        
    	drawUnitAvatar(player.group, 4, 288, 1,0);
    	MainCanvas.drawSprite(graphics, 97, 0, centerX - width, 240 + 62, 63);
        
        // stats[16] is the element. 5 draws no badge, and any other value uses sprite frame 28
        // plus the element.
        if (player.stats[16] != 5) {
            MainCanvas.drawSprite(graphics, 97, 0, 205, 300, player.stats[16] + 28);
        }

        GameUtils.drawNumberAligned(player.stats[17], 34, 311, 1, 3);
        // 按当前值与上限的比例裁剪血条和法力条
        graphics.setClip(37, 294, (player.stats[10] * 85) / player.stats[11], 6);
        MainCanvas.drawSprite(graphics, 97, 0, 57, 302, 76);
        
        // The MP bar follows the same rule as the HP bar: clip width stats[8] * 85 / stats[9]. For
        // example, 30 of 120 MP gives a 21-pixel bar.
        graphics.setClip(37, 307, (player.stats[8] * 85) / player.stats[9], 6);
        MainCanvas.drawSprite(graphics, 97, 0, 57, 302, 76);
        GameUtils.resetClip();
        GameUtils.drawFrame(76, 291, 3);
        GameUtils.drawFrame(76, 304, 3);

        // Current values are drawn against x 76 and maximum values from x 83, with the separator
        // frame at 76 drawn first.
        GameUtils.drawNumberAligned(player.stats[10], 76, 291, 1, 3);
        GameUtils.drawNumberAligned(player.stats[11], 83, 291, 0, 3);
        
        GameUtils.drawNumberAligned(player.stats[8], 76, 304, 1, 3);
        GameUtils.drawNumberAligned(player.stats[9], 83, 304, 0, 3);
        
        int pendingIcons = 0;

        byte i;

        // Icons go left to right, 15 pixels apart: pending effects on the row at y 289 and active
        // ones at y 303. Column 6 of each record is the effect kind and column 5 its amount.
        for (i = 0; i < player.pendingEffects.length; i++) {
            if (player.pendingEffects[i][0] > 0) {
                this.drawBuffIcon(player.pendingEffects[i][6], player.pendingEffects[i][5], 128 + pendingIcons * 15, 289);
                pendingIcons++;
            }
        }

        int activeIcons = 0;

        for (i = 0; i < player.activeEffects.length; i++) {
            if (player.activeEffects[i][0] > 0) {
                this.drawBuffIcon(player.activeEffects[i][6], player.activeEffects[i][5], 128 + activeIcons * 15, 303);
                activeIcons++;
            }
        }
    }

    /**
     * Builds the seven ring positions once. Six lie around the centre and the seventh is the top
     * slot. factor/scale is 10/10, so the values stay the same, e.g. 39 * 10 / 10 = 39. ringSteps gets
     * the same 7x2 shape.
     */
    private void initMoveTables() {
        // Runs only once. Later calls keep both arrays, including the steps last written by
        // handleKeys.
        if (ringPositions == null) {
            byte factor;

            ringPositions = new byte[][]{{0, -50}, {39, -31}, {48, 12}, {21, 45}, {-21, 45}, {-48, 12}, {-39, -31}};
            factor = 10;
            byte scale = 10;

            for (int i = 0; i < ringPositions.length; i++) {
                ringPositions[i][0] = (byte) ((ringPositions[i][0] * factor) / scale);
                ringPositions[i][1] = (byte) ((ringPositions[i][1] * factor) / scale);
            }

            int[] dims = {ringPositions.length, 2};
            ringSteps = new short[dims[0]][dims[1]];
        }
    }

    /**
     * Moves GameUtils.cursorX to the next active unit that has ready skills or a level above its
     * levelBefore. If none is found, the round ends and cursorX goes back to -1.
     */
    private void findNextLevelUp() {
        GameUtils.cursorX++;
        // Row 0 is replaced with each checked unit's ready skills. Result tab 3 reads it as (skill
        // id, level) pairs.
        battleBackground = new byte[1][];

        // A null or inactive unit is skipped. Otherwise the scan stops on the first unit that has
        // ready skills or has gained a level.
        while (GameUtils.cursorX < playerUnits.length) {
            if (playerUnits[GameUtils.cursorX] != null && playerUnits[GameUtils.cursorX].isActive()) {
                battleBackground[0] = playerUnits[GameUtils.cursorX].collectReadySkills();
                if ((battleBackground[0].length > 0) || (playerUnits[GameUtils.cursorX].levelBefore < playerUnits[GameUtils.cursorX].stats[17]))
                    break;
            }

            GameUtils.cursorX++;
        }

        
        // Past the last unit, endRound moves to the next tab. Because cursorX is reset to -1,
        // advanceUpgradeSearch's first increment starts its scan at unit 0.
        if (GameUtils.cursorX >= playerUnits.length) {
            endRound();
            GameUtils.cursorX = -1;
            advanceUpgradeSearch();
        }
    }

    /**
     * Draws and advances one result page per frame. game.selectedTab picks the page and
     * GameUtils.cursorX is the step within it, and most steps wait for game.messageTimer to reach
     * 0. game.cursorX counts the frames spent on the page.
     */
    private void updateResults() {
        byte index;
        int enemyLevel;
        int gold;
        int refLevel;

        if (game.selectedTab == 0) {
            // Step 0 runs once. It announces the win, returns reserved items, and applies bonus -2
            // to active allies and their linked units and -50 to allies in state 12.
            if (GameUtils.cursorX == 0) {
                game.showMessage("战斗胜利", 2);
                GameUtils.cursorX = 1;

                for (index = 0; index < playerUnits.length; index++) {
                    if (playerUnits[index].reservedItem != -1) {
                        game.petScreen.addItem(playerUnits[index].reservedItem, 1);
                    }

                    if (playerUnits[index].isActive()) {
                        playerUnits[index].addBonus(-2);

                        // A linked unit whose stats[24] falls to 0 here is unlinked and a message
                        // names its owner.
                        if (playerUnits[index].linkedUnit != null) {
                            playerUnits[index].linkedUnit.addBonus(-2);

                            if (playerUnits[index].linkedUnit.stats[24] <= 0) {
                                playerUnits[index].linkedUnit.riderSlot = 0;
                                playerUnits[index].linkTo((BattleUnit) null);
                                game.showMessage(playerUnits[index].title + "的坐骑体力不足", 0);
                            }
                        }
                    } else if (playerUnits[index].state == 12) {
                        playerUnits[index].addBonus(-50);
                    }
                }
            }

            // Once the message is gone, the tab ends and the drop table is rolled into
            // battleBackground for tab 1.
            if (game.messageTimer == 0) {
                endRound();
                collectRewards();
          }
        } else if (game.selectedTab == 1) {
            // Tab 1 steps: one per reward row, then experience, then the captured value, then
            // gold, then the end of the tab. Every step after the rewards is reached by comparing
            // cursorX with battleBackground.length.
            if (GameUtils.cursorX < battleBackground.length) {
                if (game.messageTimer == 0) {
                    // Each (item, count) row goes into the town inventory, one row per step.
                    game.townScreen.addItem(battleBackground[GameUtils.cursorX][0], battleBackground[GameUtils.cursorX][1]);
                    GameUtils.cursorX++;
                }
            } else if (GameUtils.cursorX == battleBackground.length) {
                if (game.messageTimer == 0) {
                    applyExpGain();
                    GameUtils.cursorX++;
                }
            } else if (GameUtils.cursorX == (battleBackground.length + 1)) {
                // With nothing captured, the step is skipped without waiting for a message.
                if (captured == 0) {
                    GameUtils.cursorX++;
                } else if (game.messageTimer == 0) {
                    game.maxGold += captured;
                    captured = 0;
                    GameUtils.cursorX++;
                }
            } 
            else if (GameUtils.cursorX == (battleBackground.length + 2)) {
              
                // experienceMode 1 gives no gold and moves past this step.
                if (experienceMode == 1) {
                    GameUtils.cursorX++;
                } else if (game.messageTimer == 0) {
                    
                    GameUtils.cursorX++;
                    gold = 0;
                     // Every enemy's gold is scaled against playerUnits[1].stats[17], the same
                     // reference level for all.
                     refLevel = playerUnits[1].stats[17];
                     int share = 0;
                    // 按等级差削减每个敌人提供的收益
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].state != -1) {
                            if (auraStats != null) {
                               
                                // With auraStats the share is (5 * level + 10) * auraStats[5] /
                                // 100; for example level 8 at 50 gives 25. Without it the share is
                                // 3 * level + 5, which is 29 at level 8.
                                share = (5 * enemyUnits[i].stats[17] + 10) * auraStats[5] / 100;
                            
                            } else {
                                share = 3 * enemyUnits[i].stats[17] + 5;
                            } 

                            enemyLevel = enemyUnits[i].stats[17];
                            
                            // At reference level 10 or below: 90% when the enemy is 1 or 2 levels
                            // lower, 50% for 3 or 4, 10% beyond. For example, a share of 26 three
                            // levels down gives 13, and a result of 0 or less is raised to 1.
                            if (refLevel <= 10) {
                                if (refLevel > enemyLevel) {
                                    if (refLevel - enemyLevel <= 2) {
                                        share = (share * 90 / 100);
                                    } else if (refLevel - enemyLevel <= 4) {
                                        share = (share * 50 / 100);
                                    } else {
                                        share = (share * 10 / 100);
                                    }
                                }
                                
                                if(share <=0 ) share = 1;
                                
                                gold +=share;
                            }
                            else {
                               
                                // Above level 10 the cuts are steeper: 70% at 1 level lower, 30%
                                // at 2, 10% at 3 or 4, and a flat 1 beyond. Shares from equal or
                                // higher-level enemies are kept whole.
                                if (refLevel > enemyLevel) {

                                    if (refLevel - enemyLevel <= 1) {
                                        share = (share * 70 / 100);
                                    } else if (refLevel - enemyLevel <= 2) {
                                        share = (share * 30 / 100);
                                    } else if (refLevel - enemyLevel <= 4) {
                                        share = (share * 10 / 100);
                                    } else {
                                        share =1;
                                    }

                                 
                                }
                           
                                gold += share;
                            }
                        }
                    }
                    // A total of 0 falls back to half of the last share computed in the loop.
                    if(gold ==0)
                    	  gold = share/2;
                    
                    game.addGold(gold);
                }
            } else if (game.messageTimer == 0) {
                if (experienceMode != 1) {
                	endRound();
                } else {
                 
                	endRound();
                }
            }
        } else if (game.selectedTab == 2) {
            // Tab 2 lists each present ally with its experience gain, its level and an experience
            // gauge.
            GameUtils.drawBox(false, 0, 0, 240, 320);
           
            MainCanvas.drawSprite(graphics, 97, 0, 120, 160, 78);
        	
            byte row = 0;

            // row counts only the allies drawn, so rows stay 60 pixels apart even when a slot is
            // empty.
            for (byte i = 0; i < playerUnits.length; i++) {
                if ((playerUnits[i] != null) && (playerUnits[i].state != -1)) {
                	
                    drawCreatureSlot(false,  60, 40, 10, i, row);
                    GameUtils.drawPaletteText(1, playerUnits[i].title, 60 + 2 , 40 + row * 60, 20);
                
                	if(playerUnits[i].expGain > 0 )
                	{
            			GameUtils.drawPaletteText(0, "+"+playerUnits[i].expGain, 155 , 40 + row * 60, 17);
                	}
                    
                	// 等级提升时新等级先闪烁显示
                	if(playerUnits[i].levelBefore < playerUnits[i].stats[17]) {
                		 // A unit that gained a level shows its new level blinking on even frames
                		 // for the first 15 frames; after that it stays on.
                		 if(game.cursorX<15 && game.cursorX % 2 == 0 || game.cursorX  >= 15)
                		    GameUtils.drawNumberAligned(playerUnits[i].stats[17], 60 + 2 , 40 + row * 60+24, 0, 3);
                	} else
                		
                	    GameUtils.drawNumberAligned(playerUnits[i].levelBefore, 60 + 2 , 40 + row * 60+24, 0, 3);
                	
                	
                GameUtils.drawPaletteText(0, "级", 60 + 18 , 40 + row * 60+20, 20);
                
                
                graphics.setColor(0xFF00FF);
             	graphics.setClip(0,0,240,320);
                graphics.drawString(" ",10,10, 20);
                // Gauge of stats[22] against getExpNeeded in colour pair 3.
                drawGauge(132,40+32 + row * 60,60,playerUnits[i].getExpNeeded(),playerUnits[i].stats[22],3);
                // updateExp runs on every frame this page shows, for the ally and its linked unit.
                playerUnits[i].updateExp();
                
                if(playerUnits[i].linkedUnit != null )  
                	 playerUnits[i].linkedUnit.updateExp();
                  row++;
                }
            }

            // The prompt shows only after 15 frames, and handleKey in state -15 ignores confirm
            // until then too.
            if (game.cursorX > 15) {
                drawContinuePrompt();
            } 
        }
        
        else if (game.selectedTab == 3) {
            //显示升级
        	if(upArrowImage == null)
        	    upArrowImage = GameUtils.loadImage("/data/ui/up.png");
        	 // Tab 3 shows the unit at GameUtils.cursorX: its portrait, a stat table when it
        	 // gained a level, and the skill upgrades stored in battleBackground[0].
        	 MainCanvas.drawSprite(graphics, 97, 0, 120, 160, 78);
         
             drawCreatureSlot(false,0,24,10,GameUtils.cursorX,0) ;
             
             GameUtils.drawRoundedPanel(3,86,233,140);
             GameUtils.drawRoundedPanel(3,251,233,41);
             
             graphics.setColor(0xFFFFC5);
             if(playerUnits[GameUtils.cursorX].stats[17] > playerUnits[GameUtils.cursorX].levelBefore)
            {
            GameUtils.drawPaletteText(1, playerUnits[GameUtils.cursorX].title,129,33,0x11);
            GameUtils.drawPaletteText(1, "属  性  提  升",60*2,90,0x11);
            
            // tickCounter and tipWidth are used here as the x and y origin of the stat table.
            game.tickCounter=50;
            game.tipWidth =125;
           
            for (byte j = 0; j < game.petScreen.fuseNames.length; j++) {
            	GameUtils.drawPaletteText(1, game.petScreen.fuseNames[j],game.tickCounter,game.tipWidth+j*22,0x14); 
                graphics.drawImage(upArrowImage,game.tickCounter+77+5,game.tipWidth+4+j*22,20);
                // Each row shows savedStats[j] on the left, an arrow, and the current stats value
                // at fuseStatIdx[j] on the right.
                GameUtils.drawNumberAligned(playerUnits[GameUtils.cursorX].savedStats[j],game.tickCounter+60+5,game.tipWidth+5+j*22,1,2);
                GameUtils.drawNumberAligned(playerUnits[GameUtils.cursorX].stats[game.petScreen.fuseStatIdx[j]],game.tickCounter+120+5,game.tipWidth+5+j*22,1,1);
            }
            }
            
            // Entries are (skill id, level) pairs, so the loop runs length / 2 times, and each
            // line shows the stored level plus 1.
            byte[] arr = battleBackground[0];
            
            for (byte i = 0; i <arr.length/2; i++)
            {
               
            	GameUtils.drawPaletteText(1, ""+MainCanvas.getSkillName(arr[i<<1])+"升到"+(arr[(i<<1)+1]+1)+"级",120,160+100+i*18,17);
            }
            
             
        	 drawContinuePrompt();  
        	 
        } 
        else if (game.selectedTab == 4) {
        	// Tab 4 looks for heroes whose new level unlocks or upgrades skills.
        	advanceUpgradeSearch();
        } 
        
        else if (game.selectedTab == 5) {
            // Tab 5 passes the pet caught this battle, if any, to toggleFighting with false, then
            // ends the tab.
            if (selectedIndex != -1) {
                game.townScreen.toggleFighting(game.townScreen.pets[selectedIndex], false);
               
            }
          
            endRound();
        }
        // Frame counter for the current page. endRound resets it when the tab changes.
        ++game.cursorX;
    }

   /**
    * Moves the results to the next tab. It resets game.cursorX and GameUtils.cursorX to 0 and sets
    * scrollTicks to 1, as the menu paths do after a change.
    */
   private void endRound() {
      ++this.game.selectedTab;
      this.game.cursorX = 0;
      GameUtils.cursorX = 0;
      GameUtils.scrollTicks = 1;
   }

   /**
    * Rolls drops for every enemy still present and packs them into battleBackground as (item id,
    * count) rows. Eight rows are reserved, then the table is cut down to the rows filled.
    */
   private void collectRewards() {
      this.battleBackground = new byte[8][2];

      for(byte enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
         if (this.enemyUnits[enemy].state != -1) {
            short type = this.enemyUnits[enemy].group;
            // A drop entry is [chance, item, quantity mode]. A chance of -1 instead means every id
            // after index 0 drops once, with no roll.
            if (GameData.monsterDrops[type].length > 0) {
               if (GameData.monsterDrops[type][0] != -1) {
                  if (GameUtils.chance(GameData.monsterDrops[type][0])) {
                     if (GameData.monsterDrops[type][2] == 1) {
                        this.addRewardItem(GameData.monsterDrops[type][1], 1);
                     } else if (GameData.monsterDrops[type][2] == 2) {
                        // Quantity mode 2 takes its count from GameUtils.randomBetween(1, 2) instead of
                        // a fixed 1.
                        this.addRewardItem(GameData.monsterDrops[type][1], GameUtils.randomBetween(1, 2));
                     }
                  }
               } else {
                  for(byte drop = 1; drop < GameData.monsterDrops[type].length; ++drop) {
                     this.addRewardItem(GameData.monsterDrops[type][drop], 1);
                  }
               }
            }
         }
      }

      // shrink the reward table to the slots that were filled
      byte count = 0;

      // Rows are filled in order, so counting stops at the first empty one.
      for(byte slot = 0; slot < this.battleBackground.length && this.battleBackground[slot][1] > 0; ++slot) {
         ++count;
      }

      byte[][] oldRewards = this.battleBackground;
      this.battleBackground = new byte[count][2];

      for(int slot = 0; slot < count; ++slot) {
         this.battleBackground[slot][0] = oldRewards[slot][0];
         this.battleBackground[slot][1] = oldRewards[slot][1];
      }

   }

   /**
    * Blinks the prompt: it shows on 4 of every 6 values of game.cursorX. It also sets the frame
    * time to 80.
    */
   private void drawContinuePrompt() {
      if (this.game.cursorX % 6 < 4) {
         GameUtils.drawPaletteText(1, "按确定键继续", 120, 315, 33);
      }

      MainCanvas.setFrameTime(80);
   }

   /**
    * Searches onward from GameUtils.cursorX + 1 for an active unit that gained levels. For a hero
    * it grants every skill whose level threshold has been reached. The search stops on a unit that
    * learned a new skill, or ends the tab after the last unit.
    */
   private void advanceUpgradeSearch() {
      while(true) {
         this.game.selectedItem = 0;
         ++GameUtils.cursorX;

         // Skips units that are inactive or whose levelBefore has already reached their level.
         while(GameUtils.cursorX < this.playerUnits.length && (!this.playerUnits[GameUtils.cursorX].isActive() || this.playerUnits[GameUtils.cursorX].levelBefore >= this.playerUnits[GameUtils.cursorX].stats[17])) {
            ++GameUtils.cursorX;
         }

         if (GameUtils.cursorX >= this.playerUnits.length) {
            this.endRound();
            break;
         }

         // Units for which isPlayerUnit is false learn no skills here, so the outer loop moves on
         // to the next unit.
         if (this.playerUnits[GameUtils.cursorX].isPlayerUnit()) {
            byte role;
            // role is the index of the hero name that matches the unit's title, 0 or 1.
            for(role = 0; role < 2 && !this.playerUnits[GameUtils.cursorX].title.equals(GameData.heroNames[role]); ++role) {
            }

            int newSkillRow = -1;

            // Thresholds come three per skill row: i / 3 is the row and i % 3 the grade. For
            // example, i = 5 is row 1 at grade 2.
            for(int i = 0; i < GameData.skillLevelThresholds[role].length; ++i) {
               if (this.playerUnits[GameUtils.cursorX].stats[17] >= GameData.skillLevelThresholds[role][i]) {
                  int row = i / 3;
                  int grade = i % 3;
                  // Rows holding skill id 51 are passed over.
                  if (GameData.heroSkillIds[role][row] != 51) {
                     boolean known = false;

                     for(int slot = 0; slot < this.playerUnits[GameUtils.cursorX].skillSlots[0].length; ++slot) {
                        if (this.playerUnits[GameUtils.cursorX].skillSlots[0][slot] == GameData.heroSkillIds[role][row]) {
                           known = true;
                           break;
                        }
                     }

                     // A skill missing from skillSlots[0] is learned through learnSelectedSkill. A
                     // known skill has its grade in skillSlots[1] raised to the threshold grade
                     // and announced.
                     if (!known) {
                        newSkillRow = row;
                        this.arrowImage = new byte[]{GameData.heroSkillIds[role][row]};
                        this.game.selectedItem = 0;
                        this.game.townScreen.learnSelectedSkill();
                     } else if (this.playerUnits[GameUtils.cursorX].skillSlots[1][row] < grade) {
                        this.playerUnits[GameUtils.cursorX].skillSlots[1][row] = (byte)grade;
                        this.game.showMessage(this.playerUnits[GameUtils.cursorX].title + "的 " + MainCanvas.getSkillName(GameData.heroSkillIds[role][row]) + " 升级了", 0);
                     }
                  }
               }
            }

            // Stops on a unit that learned something new. Units whose skills only gained grades do
            // not stop the search.
            if (newSkillRow != -1) {
               break;
            }
         }
      }

   }

   /**
    * Adds a copy of the caught unit to townScreen.pets as a non-fighting ally (stats[23] 1) and
    * returns 1. It shows a message and returns -1 when unitCount has reached maxUnits.
    */
   private byte captureCreature(BattleUnit unit) {
      byte result;
      if (this.game.townScreen.unitCount >= this.game.townScreen.maxUnits) {
         this.game.showMessage("炼妖壶满，不能获得妖兽。", 0);
         result = -1;
      } else {
         BattleUnit pet = this.game.cloneUnit(unit);
         pet.state = 0;
         this.selectedIndex = (byte)this.game.townScreen.unitCount;
         this.game.townScreen.pets[this.game.townScreen.unitCount] = pet;
         pet.stats[23] = 1;
         pet.fighting = 0;
         ++this.game.townScreen.unitCount;
         // In collection mode 0, the first catch of a group below 45 takes the first free reveal
         // pair and marks the group unlocked.
         if (this.game.petScreen.collectionMode == 0 && pet.group < 45 && this.game.petScreen.unlockFlags[pet.group] == 0) {
            for(int slot = 0; slot < this.game.petScreen.revealSlots.length / 2; ++slot) {
               // revealSlots holds (type, value) pairs, and a value of -1 marks a free pair.
               if (this.game.petScreen.revealSlots[(slot << 1) + 1] == -1) {
                  this.game.petScreen.revealSlots[slot << 1] = (byte) pet.group;
                  this.game.petScreen.revealSlots[(slot << 1) + 1] = 0;
                  // Setting slot past the end makes the loop stop after a single write.
                  slot = this.game.petScreen.revealSlots.length;
                  GameUtils.scrollTicks = 1;
                  this.game.townScreen.showCollection = true;
               }
            }

            this.game.petScreen.unlockFlags[pet.group] = 1;
         }

         pet.recalcDerived();
         this.game.showMessage("获得妖兽" + pet.title, 0);
         result = 1;
      }

      return result;
   }

   // experience earned from the enemies, reduced when the unit outlevels them
   private int computeExpShare(BattleUnit unit, int amount) {
      int exp;
      // Units at level 60 or above gain nothing.
      if (unit.stats[17] >= 60) {
         exp = 0;
      } else {
         int level = unit.stats[17];
         int total = 0;

         for(int i = 0; i < this.enemyUnits.length; ++i) {
            // Enemies still present count, and so do removed ones marked moved, such as those
            // caught in state 111.
            if (this.enemyUnits[i].state != -1 || this.enemyUnits[i].state == -1 && this.enemyUnits[i].moved) {
               if (this.auraStats != null) {
                  // Base amount is 15 * level + 25, for example 145 at level 8. auraStats[4]
                  // scales it by percent, and a caught enemy in a battle without auraStats counts
                  // 30%.
                  amount = (15 * this.enemyUnits[i].stats[17] + 25) * this.auraStats[4] / 100;
               } else if (this.enemyUnits[i].moved) {
                  amount = (15 * this.enemyUnits[i].stats[17] + 25) * 30 / 100;
               } else {
                  amount = 15 * this.enemyUnits[i].stats[17] + 25;
               }

               int enemyLevel = this.enemyUnits[i].stats[17];
               // At level 10 or below: full amount against equal or higher enemies, 90% within 2
               // levels, 50% within 4 and 10% beyond. Above 10 the cuts are steeper, and beyond 4
               // levels the enemy gives just 1.
               if (level <= 10) {
                  if (level <= enemyLevel) {
                     total += amount;
                  } else if (level - enemyLevel <= 2) {
                     total += amount * 90 / 100;
                  } else if (level - enemyLevel <= 4) {
                     total += amount * 50 / 100;
                  } else {
                     total += amount * 10 / 100;
                  }
               } else if (level <= enemyLevel) {
                  total += amount;
               } else if (level - enemyLevel <= 1) {
                  total += amount * 70 / 100;
               } else if (level - enemyLevel <= 2) {
                  total += amount * 30 / 100;
               } else if (level - enemyLevel <= 4) {
                  total += amount * 10 / 100;
               } else {
                  ++total;
               }
            }
         }

         // A total of 0 gives half of the last enemy's amount. With no enemy counted it is half
         // the amount argument, and applyExpGain passes 0.
         if (total == 0) {
            exp = amount / 2;
         } else {
            exp = total;
         }
      }

      return exp;
   }

   /**
    * Passes attacker stats[44] + stats[12] + stats[26] + buffs[4], minus target stats[41] and
    * buffs[7], to GameUtils.chance. On success the damage is multiplied by 1.5 (for example 41
    * becomes 61) and criticalHit is set for the caller to read and clear.
    */
   private int applyCritical(BattleUnit attacker, BattleUnit target, int baseDamage) {
      if (GameUtils.chance(attacker.stats[44] + attacker.stats[12] + attacker.stats[26] + attacker.buffs[4] - target.stats[41] - target.buffs[7])) {
         this.criticalHit = true;
         baseDamage = baseDamage * 3 / 2;
      }

      return baseDamage;
   }

   /**
    * Each turnOrder row holds side and index, resolved through getCreature.
    */
   private BattleUnit getSlotCreature(int slot) {
      return this.getCreature(this.turnOrder[slot][0], this.turnOrder[slot][1]);
   }

   /**
    * Side 1 means allies; any other value means enemies.
    */
   private BattleUnit getCreature(int side, int index) {
      return side == 1 ? this.playerUnits[index] : this.enemyUnits[index];
   }

   // picks a random active unit of the opposing side and makes it the target
   private BattleUnit pickRandomTarget(BattleUnit unit) {
      BattleUnit[] side = null;
      // stats[23] 1 marks an ally, so allies pick from the enemies and everyone else picks from
      // the allies.
      if (unit.stats[23] == 1) {
         side = this.enemyUnits;
      } else {
         side = this.playerUnits;
      }

      int activeCount = 0;

      for(int i = 0; i < side.length; ++i) {
         if (side[i].isActive()) {
            ++activeCount;
         }
      }

      // pick is counted down over active units only, so the chosen unit is the pick-th active one
      // in array order.
      int pick = GameUtils.nextRandom(activeCount);

      for(int i = 0; i < side.length; ++i) {
         if (side[i].isActive()) {
            if (pick <= 0) {
               // The chosen target's flags and side are stored in targetUnitIndex and targetSide.
               unit.targetUnitIndex = (short)side[i].flags;
               unit.targetSide = (byte)side[i].stats[23];
               return side[i];
            }

            --pick;
         }
      }

      unit.targetUnitIndex = (short)side[activeCount].flags;
      unit.targetSide = (byte)side[activeCount].stats[23];
      return side[activeCount];
   }

   /**
    * Returns the first index from start on the given side that passes filterMode, or -1 when none
    * does. Every search in the class that starts at a given index goes through here.
    */
   private short findCreatureIndex(int side, int start, int filterMode) {
      BattleUnit[] units = side == 1 ? this.playerUnits : this.enemyUnits;

      for(short index = (short)start; index < units.length; ++index) {
         switch(filterMode) {
         case 0:
            if (units[index].state != -1) {
               return index;
            }
            break;
         case 1:
            if (units[index].isActive()) {
               return index;
            }
            break;
         case 2:
            if (units[index].state == 12) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * The cost row comes from column 6 of the skill's data, and the column from its level. Callers
    * pass the result to addSp as the SP change.
    */
   public static short getSkillMpCost(BattleUnit unit) {
      return GameData.skillMpCosts[GameData.skillData[unit.getSkillId()][6]][unit.getSkillLevel()];
   }

   /**
    * Starts the overlay: a 30 by 30 tile of one colour at startAlpha, with flashState 1 so
    * drawFlash lowers the alpha by step each frame. For example, 255 with step 15 reaches 0 on the
    * 17th frame and stops on the 18th.
    */
   private void fillPixelBuffer(byte kind, int rgb, int startAlpha, int step) {
      this.flashState = 1;
      this.fadeStep = step;
      this.fadeAlpha = startAlpha;
      // The startAlpha becomes the alpha byte, so only its low 8 bits survive the shift.
      int argb = this.fadeAlpha << 24 | rgb;
      int[] pixels = new int[900];

      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = argb;
      }

      this.flashPixels = pixels;
   }

   /**
    * Same scan as getElementRelation, but it stores 1 for the first five matches, 2 for later ones
    * and 0 when no entry matches.
    */
   private void setBonusLevel(int attackElement, int defendElement) {
      for(int i = 0; i < this.game.mapData.length; ++i) {
         if (attackElement == this.game.mapData[i][0] && defendElement == this.game.mapData[i][1]) {
            if (i < 5) {
               this.bonusLevel = (byte)1;
            } else {
               this.bonusLevel = (byte)2;
            }

            return;
         }
      }

      this.bonusLevel = (byte)0;
   }

   /**
    * Draws a 30 by 4 bar centred on x with a two-line fill of curHp * 28 / maxHp pixels. For
    * example, 50 of 200 HP fills 7 pixels.
    */
   private void drawHpBar(int x, int y, int maxHp, int curHp) {
      int fill = curHp * 28 / maxHp;
      x -= 15;
      this.graphics.setColor(2105376);
      this.graphics.fillRect(x, y, 30, 4);
      this.graphics.setColor(7540255);
      this.graphics.fillRect(x + 1, y + 1, 28, 1);
      this.graphics.setColor(6488338);
      this.graphics.fillRect(x + 1, y + 2, 28, 1);
      this.graphics.setColor(16325183);
      this.graphics.fillRect(x + 1, y + 1, fill, 1);
      this.graphics.setColor(11668777);
      this.graphics.fillRect(x + 1, y + 2, fill, 1);
   }

   private void drawShadow(Graphics g, BattleUnit unit) {
      g.setClip(0, 0, 240, 320);
      // Player units with stats[39] equal to -1 use the hero shadow.
      if (unit.isPlayerUnit() && unit.stats[39] == -1) {
         g.drawImage(this.heroShadow, unit.offsetX, unit.offsetY, 3);
      } else {
         g.drawImage(this.creatureShadow, unit.offsetX, unit.offsetY, 3);
      }

   }

   /**
    * Spawns a floating number 30 pixels above the unit, with x moved by nextRandom(3) - 1 and
    * capped at 160. An amount of 0 shows nothing, so callers pass -1 with DMG_NULL and
    * DMG_UNAFFECTED.
    */
   private static void showDamage(BattleUnit unit, int amount, int kind) {
      if (amount != 0) {
         GameUtils.spawnEffect(amount, Math.min(160, unit.offsetX + GameUtils.nextRandom(3) - 1), unit.offsetY - 30, 2, kind, 0);
      }

   }

   /**
    * Adds bonus plus amount percent of max HP (stats[11]) through GameUtils.percentOf. In battle
    * the total is applied and shown at once; otherwise it goes to addHealing.
    */
   private void applyHpChange(BattleUnit unit, int amount, int bonus, boolean inBattle) {
      int total = bonus + GameUtils.percentOf(unit.stats[11], amount);
      if (inBattle) {
         unit.changeHp(total);
         showDamage(unit, total, DMG_GAIN);
      } else {
         unit.addHealing(total);
      }

   }

   /**
    * Ticks one effect record: column 0 above 0 means live, column 4 holds the turns left, column 5
    * the amount and column 6 the kind. Kinds 12 and 13 change SP or HP each turn and count in
    * regenCount. When the turns run out the record goes to collectEffect.
    */
   private void applyEffect(BattleUnit unit, short[] data) {
      if (data[0] > 0) {
         switch(data[6]) {
         case 12:
            ++this.regenCount;
            unit.addSp(data[5]);
            showDamage(this.player, data[5], DMG_GAIN);
            break;
         case 13:
            ++this.regenCount;
            unit.changeHp(data[5]);
            showDamage(this.player, data[5], data[5] > 0 ? DMG_GAIN : DMG_NORMAL);
         }

         --data[4];
         if (data[4] <= 0) {
            unit.collectEffect(data);
         }
      }

   }

   /**
    * Picks an action for an AI unit. Skill slot 0 is tried with chance level + 10, aimed at the
    * first active ally. Skill slot 1 is tried with chance 10, aimed at the first active ally with
    * no active effects. Otherwise the unit attacks at random or waits.
    */
   private void chooseAction(boolean attackSealed) {
      // A unit whose actionCount lies strictly between 1 and maxRank just attacks a random active
      // target.
      if (this.player.isActive() && this.player.actionCount > 1 && this.player.actionCount < this.player.maxRank) {
         this.pickRandomTarget(this.player);
         this.player.chosenAction = 0;
      } else {
         this.player.targetUnitIndex = this.findCreatureIndex(this.player.targetSide, 0, this.player.targetFilter);
         this.player.chosenAction = 1;
         byte[] skills = this.player.skillSlots[0];
         if (skills[0] != -1 && GameUtils.chance(this.player.stats[17] + 10)) {
            for(byte i = 0; i < this.playerUnits.length; ++i) {
               if (this.playerUnits[i].isActive()) {
                  this.player.row = skills[0];
                  this.setTargetSide(this.player);
                  this.player.targetUnitIndex = (short)this.playerUnits[i].flags;
                  // Raising actionCount to maxRank marks that a skill was chosen this turn.
                  this.player.actionCount = this.player.maxRank;
                  return;
               }
            }
         }

         if (skills[1] != -1 && GameUtils.chance(10)) {
            for(byte i = 0; i < this.playerUnits.length; ++i) {
               if (this.playerUnits[i].isActive() && this.playerUnits[i].countActiveEffects() == 0) {
                  this.player.row = skills[1];
                  this.setTargetSide(this.player);
                  this.player.targetUnitIndex = (short)this.playerUnits[i].flags;
                  this.player.actionCount = this.player.maxRank;
                  return;
               }
            }
         }

         // Unless physical attacks are sealed, the unit falls back to a random attack. Otherwise it
         // waits with chosenAction 3.
         if (!attackSealed) {
            this.pickRandomTarget(this.player);
            this.player.chosenAction = 0;
         } else {
            this.player.chosenAction = 3;
         }
      }

   }

   /**
    * Draws one list slot. The avatar goes to x = y and to a vertical position of startX +
    * slotIndex * groupSpacing, so successive slots stack down the screen; petMode goes to the bar
    * and panel.
    */
   private void drawCreatureSlot(boolean petMode, int groupSpacing, int startX, int y, int petIndex, int slotIndex) {
      int offset = slotIndex * groupSpacing;
      GameUtils.drawBar(petMode, startX + offset - 16, 41);
      GameUtils.drawPanel(petMode, startX - 8 + offset);
      this.drawUnitAvatar(this.playerUnits[petIndex].group, y, startX + offset, 1, 2);
   }

   /**
    * Checks whether an item effect can be used on unit, with ids matching applyBuffEffect. Ids 0
    * to 2 need missing HP and 3 to 5 missing MP, 6 needs either, all while not dying. 7 and 8 need
    * a unit that is not idle, and any other id passes.
    */
   static boolean canActWithEffect(int effectType, BattleUnit unit) {
      boolean result;
      if (effectType >= 0 && effectType <= 2) {
         result = !unit.isFullHp() && !unit.isDying();
      } else if (effectType >= 3 && effectType <= 5) {
         result = !unit.isFullMp() && !unit.isDying();
      } else if (effectType == 6) {
         result = (!unit.isFullHp() || !unit.isFullMp()) && !unit.isDying();
      } else if (effectType >= 7 && effectType <= 8) {
         result = !unit.isIdle();
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Adds effect effectType unless blocked, announces it, and for stat kinds 14 to 20 adds amount
    * to the matching buffs slot. targetList 1 marks a hostile effect: scripted enemies resist all
    * but kinds 12 and 13, and effect 2 on the unit blocks it. Kind 9 never lands on unitKind 0.
    * Returns true when the effect was added.
    */
   private boolean applyBuff(int effectType, BattleUnit unit, int duration, int amount, int targetList) {
      boolean applied;
      if (targetList == 1 && this.isScriptedEnemy(unit) && (effectType != 13 && effectType != 12)) {
         showDamage(unit, -1, DMG_UNAFFECTED);
         applied = false;
      } else if (targetList == 1 && unit.findEffect(2) != null) {
         this.game.showHint("状态免疫中,buff未命中");
         showDamage(unit, -1, DMG_UNAFFECTED);
         applied = false;
      } else if (unit.unitKind == 0 && effectType == 9) {
         this.game.showHint("免疫混乱效果");
         showDamage(unit, -1, DMG_UNAFFECTED);
         applied = false;
      } else {
         unit.addEffect(effectType, duration, amount, targetList);
         switch(effectType) {
         case 0:
            this.game.showMessage(unit.title + " 暂时免疫魔法攻击", 0);
            break;
         case 1:
            this.game.showMessage(unit.title + " 暂时免疫物理攻击", 0);
            break;
         case 2:
            this.game.showMessage(unit.title + " 暂时免疫混乱中毒定身等状态", 0);
            break;
         case 3:
            this.game.showMessage(unit.title + " 将反弹受到的物理伤害", 0);
            break;
         case 4:
            this.game.showMessage(unit.title + " 将复活", 0);
            break;
         case 5:
            this.game.showMessage(unit.title + " 将死亡", 0);
            break;
         case 6:
            this.game.showMessage(unit.title + " 被定身，本回合不能行动", 0);
            break;
         case 7:
            this.game.showMessage(unit.title + " 暂时不能使用物理攻击", 0);
            break;
         case 8:
            this.game.showMessage(unit.title + " 被封魔，本回合不能使用技能", 0);
            break;
         case 9:
            this.game.showMessage(unit.title + " 被混乱了", 0);
            break;
         case 14:
            this.game.showMessage(unit.title + " 的敏捷" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 15:
            this.game.showMessage(unit.title + " 下三回合必定暴击", 0);
            break;
         case 16:
            this.game.showMessage(unit.title + " 的命中率" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 17:
            this.game.showMessage(unit.title + " 的物攻" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 18:
            this.game.showMessage(unit.title + " 的法攻" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 19:
            this.game.showMessage(unit.title + " 的物防" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 20:
            this.game.showMessage(unit.title + " 的法防" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 21:
            this.game.showMessage(unit.title + " 下回合结束前无敌", 0);
            break;
         case 22:
            this.game.showMessage(unit.title + " 受到致命伤害时不会死亡", 0);
            break;
         case 24:
            this.game.showMessage(unit.title + " 所受到的伤害将转化成魔法", 0);
            break;
         case 25:
            this.game.showMessage(unit.title + " 反弹所受到的法术伤害", 0);
            break;
         case 26:
            this.game.showMessage(unit.title + " 的速度" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount), 0);
            break;
         case 27:
            this.game.showMessage(unit.title + " 的闪避率" + (amount > 0 ? " 增加 " : " 减少 ") + Math.abs(amount) + "%", 0);
         }

         // Kinds map to buffs slots as follows: 17 to 0, 19 to 1, 18 to 2, 20 to 3, 15 to 4, 16 to
         // 5 and 14 to 6; kind 14 also runs recalcDerived. Other kinds only add the effect record.
         switch(effectType) {
         case 14:
            unit.buffs[6] = (short)(unit.buffs[6] + amount);
            unit.recalcDerived();
            break;
         case 15:
            unit.buffs[4] = (short)(unit.buffs[4] + amount);
            break;
         case 16:
            unit.buffs[5] = (short)(unit.buffs[5] + amount);
            break;
         case 17:
            unit.buffs[0] = (short)(unit.buffs[0] + amount);
            break;
         case 18:
            unit.buffs[2] = (short)(unit.buffs[2] + amount);
            break;
         case 19:
            unit.buffs[1] = (short)(unit.buffs[1] + amount);
            break;
         case 20:
            unit.buffs[3] = (short)(unit.buffs[3] + amount);
         }

         applied = true;
      }

      return applied;
   }

   /**
    * True only for an enemy (stats[23] -1) in a scripted battle that has auraStats set.
    */
   private boolean isScriptedEnemy(BattleUnit unit) {
      return unit.stats[23] == -1 && this.actionMode == -1 && this.auraStats != null;
   }

	/**
	 * Computes each ally's experience into expGain, either from the enemies plus a stats[42]
	 * percent bonus or as the flat experienceGain. It then records levelBefore and a stat snapshot
	 * and sets the experience target. Returns true when any ally now has enough for a level.
	 */
	private boolean applyExpGain() {
		boolean pending;

		if (experienceMode == 0) {
			for (int i = 0; i < playerUnits.length; i++) {
				int exp = computeExpShare(playerUnits[i], 0);
				if (playerUnits[i].linkedUnit != null) {
					playerUnits[i].linkedUnit.expGain = computeExpShare(playerUnits[i].linkedUnit, 0);
				}
				if (playerUnits[i].stats[42] != 0) {
					// stats[42] is a percent bonus. For example, 120 experience with 25 becomes
					// 150.
					exp += (exp * playerUnits[i].stats[42]) / 100;
				}
				playerUnits[i].expGain = exp;
			}
		} else {
			int exp = experienceGain;
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].expGain = exp;
			}
			game.showMessage(new StringBuffer().append("获得经验").append(exp).toString(), 2);
		}

		// Experience is staged in expGain first and only moved into expTarget here. levelBefore is
		// copied from stats[17] before snapshotStats, so the snapshot records the level held
		// before any gain.
		pending = false;
		for (byte i = 0; i < playerUnits.length; i++) {
			playerUnits[i].levelBefore = (byte) playerUnits[i].stats[17];
			playerUnits[i].snapshotStats();
			playerUnits[i].setExpTarget(playerUnits[i].expGain);
			if (playerUnits[i].linkedUnit != null) {
				playerUnits[i].linkedUnit.setExpTarget(playerUnits[i].linkedUnit.expGain);
				playerUnits[i].linkedUnit.expGain = 0;
			}
			if (playerUnits[i].expTarget >= playerUnits[i].getExpNeeded()) {
				pending = true;
			}
		}
		return pending;
	}

	/**
	 * Adds to the row holding the same item, or fills the first empty row (count 0). When all rows
	 * hold other items, nothing is added.
	 */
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

	private void drawFlash(Graphics g, int x, int y, int width, int height) {
		if ((flashState == 0) || (flashPixels == null)) {
			return;
		}
		int i;
		int j;
		int alpha;

		g.setClip(0, 0, 240, 320);
		// Mode 1 fades toward alpha 0 and other modes toward 255. Either way flashState becomes 0
		// at the limit, which stops later calls at the first check.
		if (flashState == 1) {
			fadeAlpha -= fadeStep;
			if (fadeAlpha < 0) {
				fadeAlpha = 0;
				flashState = 0;
			}
		} else {
			fadeAlpha += fadeStep;
			if (fadeAlpha > 255) {
				fadeAlpha = 255;
				flashState = 0;
			}
		}
		// replace the alpha of every non-transparent pixel with the current fade level
		for (i = 0; i < flashPixels.length; i++) {
			j = flashPixels[i];
			alpha = j >> 24;
			int red = (j >> 16) & 0xFF;
			int green = (j >> 8) & 0xFF;
			int blue = j & 0xFF;
			if (alpha != 0) {
				alpha = fadeAlpha;
			}
			flashPixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
		}
		// The tile is repeated on a 30-pixel grid. Row 10 starts at 300 and is cut to 20 pixels
		// high, and column 8 starts at 240, so both tests skip it.
		for (i = 0; i < 11; i++) {
			for (j = 0; j < 9; j++) {
				// MicroEmulator throws on cells past the screen instead of clipping them.
				if (j * 30 + 30 <= 240 && i * 30 + 30 <= 320) {
					g.drawRGB(flashPixels, 0, 30, 0 + j * 30, 0 + i * 30, 30, 30, true);
				} else if (j * 30 < 240 && i * 30 < 320) {
					g.drawRGB(flashPixels, 0, 30, j * 30, i * 30, 30, 320 - i * 30, true);
				}
			}
		}
		return;
	}

	/**
	 * Top panel for one unit: name and level in its stats[13] colour, element badge, an HP bar
	 * clipped to stats[10] * 89 / stats[11] pixels, the HP numbers and the effect icons.
	 */
	private void drawUnitInfo(BattleUnit unit) {
		graphics.setClip(0, 0, 240, 160);
		MainCanvas.drawSprite(graphics, 97, 0, centerX, panelY, 53);
		game.tickCounter = 98;
		game.tipWidth = 18;
		graphics.setClip(55, 20, unit.stats[10] * 89 / unit.stats[11], 7);
		MainCanvas.drawSprite(graphics, 97, 0, 103, 27, 77);
		GameUtils.resetClip();
		GameUtils.drawOutlinedText(graphics, unit.title, 4, 0, 20, GameUtils.colorPalette[unit.stats[13]], 0);
		GameUtils.drawOutlinedText(graphics, new StringBuffer().append(unit.stats[17]).append("级").toString(), 4, 16, 20,
				GameUtils.colorPalette[unit.stats[13]], 0);
		if (unit.stats[16] != 5) {
			MainCanvas.drawSprite(graphics, 97, 0, 205, 10, unit.stats[16] + 28);
		}
		GameUtils.drawFrame(game.tickCounter, game.tipWidth, 3);
		GameUtils.drawNumberAligned(unit.stats[10], game.tickCounter, game.tipWidth, 1, 3);
		GameUtils.drawNumberAligned(unit.stats[11], game.tickCounter + 7, game.tipWidth, 0, 3);
		GameUtils.resetClip();
		drawBuffIcons(unit);
		return;
	}

	/**
	 * MP counterpart of applyHpChange: baseValue plus percent of max MP (stats[9]), applied and
	 * shown in battle, otherwise passed to addMpRestore.
	 */
	private void boostMana(BattleUnit unit, int percent, int baseValue, boolean inBattle) {
		int sp = baseValue + GameUtils.percentOf(unit.stats[9], percent);
		if (inBattle) {
			unit.addSp(sp);
			showDamage(unit, sp, DMG_GAIN);
		} else {
			unit.addMpRestore(sp);
		}
	}

	/**
	 * Clears targetMarked on every present unit of both sides, so the next markAttackRange starts
	 * clean.
	 */
	private void clearTargetMarks(boolean buffered) {
		int i;

		for (i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].state != -1) {
				enemyUnits[i].targetMarked = false;
			}
		}
		for (i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].state != -1) {
				playerUnits[i].targetMarked = false;
			}
		}
		return;
	}

	/**
	 * True while any unit on either side is in state 11. Turn states go back to 106 and wait there
	 * until none is.
	 */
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

	/**
	 * Returns false when the hit roll succeeds. The chance is the level difference plus attacker
	 * stats[40] and buffs[5], minus defender stats[45]; for example levels 10 and 8 with 90 and 5
	 * give 87.
	 */
	private static boolean rollMiss(BattleUnit attacker, BattleUnit defender) {
		if (GameUtils.chance((attacker.stats[17] - defender.stats[17] + attacker.stats[40] + attacker.buffs[5]) - defender.stats[45])) {
			return false;
		}
		return true;
	}

	/**
	 * Resolves the unit's targetSide and targetUnitIndex. Side 1 is the allies and any other value
	 * the enemies.
	 */
	private BattleUnit getTarget(BattleUnit unit) {
		BattleUnit[] side;
		if (unit.targetSide == 1) {
			side = playerUnits;
		} else {
			side = enemyUnits;
		}
		return side[unit.targetUnitIndex];
	}

	/**
	 * Starts at a random turnOrder slot and walks forward with wrap-around to the first unit that
	 * is present, not in state 12 and not the actor itself, then stores it as the actor's target.
	 */
	private BattleUnit pickConfusedTarget(BattleUnit unit) {
		int i;

		for (i = GameUtils.nextRandom(turnOrder.length);; i++) {
			if (i >= turnOrder.length) {
				i = 0;
			}
			if ((getSlotCreature(i).state == -1) || (getSlotCreature(i).state == 12) || (getSlotCreature(i) == unit)) {
				continue;
			}
			unit.targetUnitIndex = (short) getSlotCreature(i).flags;
			unit.targetSide = (byte) getSlotCreature(i).stats[23];
			return getSlotCreature(i);
		}
	}

	/**
	 * Sorts allies by speed into order, which drives the menu sequence, and all units into
	 * turnOrder, which drives acting. It then moves cursor by cursorDelta to the next ally that
	 * can choose: 0 restarts a round, 1 moves on, -1 goes back. Past the last ally it hands over
	 * to chooseNextActor.
	 */
	private void advanceTurn(int cursorDelta) {
		int i;
		int j;
		int keyJ;
		int keyI;

		lastTurn = cursor;
		BattleUnit[] order = new BattleUnit[playerUnits.length];
		System.arraycopy(playerUnits, 0, order, 0, order.length);
		// order allies by speed, units with a priority effect first
		for (i = 0; i < order.length; i++) {
			for (j = i; j < order.length; j++) {
				keyI = 0;
				keyJ = 0;
				// A unit with effect 23 or stats[43] 1 jumps ahead with a key of 99999 for group
				// 67, 99998 for 68 and 99997 for others, which also fixes their order among
				// themselves.
				if ((order[i].findEffect(23) != null) || (order[i].stats[43] == 1)) {
					keyI = order[i].group == 67 ? 99999 : order[i].group == 68 ? 99998 : 99997;
				}
				if ((order[j].findEffect(23) != null) || (order[j].stats[43] == 1)) {
					keyJ = order[j].group == 67 ? 99999 : order[j].group == 68 ? 99998 : 99997;
				}
				// Highest speed (stats[3] + buffs[6] + key) first. Swapping during the scan leaves
				// order[i] holding the fastest of the rest.
				if (order[j].stats[3] + order[j].buffs[6] + keyJ > order[i].stats[3] + order[i].buffs[6] + keyI) {
					BattleUnit battleUnit = order[i];
					order[i] = order[j];
					order[j] = battleUnit;
				}
			}
		}
		// each entry: side (1 ally, -1 enemy), index on that side, speed key
		turnOrder = (int[][]) Array.newInstance(Integer.TYPE, new int[] { playerUnits.length + enemyUnits.length, 3 });
		// Allies take the first rows of turnOrder, so on equal speed keys the stable sort below
		// keeps them ahead of enemies.
		for (i = 0; i < playerUnits.length; i++) {
			turnOrder[i][0] = 1;
			turnOrder[i][1] = i;
		}
		int offset = playerUnits.length;
		j = 0;
		for (i = offset; i < turnOrder.length; i++) {
			turnOrder[i][0] = -1;
			turnOrder[i][1] = j;
			j++;
		}
		for (i = 0; i < turnOrder.length; i++) {
			// turnOrder uses raw stats[3] without buffs[6], so it can differ from the ally menu
			// order.
			turnOrder[i][2] = getSlotCreature(i).stats[3];
			// Unlike the ally menu order, chosenAction 6 also grants priority here.
			if ((getSlotCreature(i).findEffect(23) != null) || (getSlotCreature(i).stats[43] == 1)
					|| (getSlotCreature(i).chosenAction == 6)) {
				if (getSlotCreature(i).group == 67) {
					turnOrder[i][2] = 99999;
				} else if (getSlotCreature(i).group == 68) {
					turnOrder[i][2] = 99998;
				} else {
					turnOrder[i][2] = 99997;
				}
			}
		}
		// Bubble sort by speed key, highest first. Its strict comparison never swaps equal keys.
		for (offset = turnOrder.length; offset > 0; offset--) {
			for (i = 0; i < offset - 1; i++) {
				if (turnOrder[i + 1][2] > turnOrder[i][2]) {
					int[] swap = turnOrder[i];
					turnOrder[i] = turnOrder[i + 1];
					turnOrder[i + 1] = swap;
				}
			}
		}
		// An undo at the first ally (cursor 0 or below) changes nothing more.
		if ((cursorDelta != -1) || (cursor > 0)) {
			if (cursorDelta == 0) {
				cursor = -1;
				cursorDelta = 1;
			}
			// Skips slots that are null, inactive or confused (effect 9), so confused allies never
			// get a menu.
			for (i = cursor + cursorDelta; (i < order.length) && (i >= 0) && ((order[i] == null)
					|| !order[i].isActive() || (order[i].findEffect(9) != null)); i += cursorDelta) {
			}
			// cursor moves only when an ally was found. Stepping back past the first ally reopens
			// the same one.
			if ((i < order.length) && (i >= 0)) {
				cursor = (byte) i;
			}
			if (i >= order.length) {
				// No ally is left to ask, so the turn counters reset and chooseNextActor(-1) picks
				// the first actor.
				turnIndex = 0;
				activeIndex = 0;
				chooseNextActor(-1);
				if ((captureAnim >= 0) && (captureAnim < cursorTile)) {
					captureAnim = (byte) (captureAnim + 1);
				}
				return;
			}
			clearTargetMarks(false);
			player = order[cursor];
			// Opens the ring menu for the chosen ally.
			game.uiState = -70;
			initMenu();
			return;
		}
	}

	/**
	 * Takes the next active unit in turnOrder after slot cursorDelta whose chosenAction is not 4.
	 * It settles AI choices and retargeting, marks and collects targets, and enters state 107. A
	 * unit in state 12 with effect 4 revives instead. When the list runs out, a new round of menus
	 * begins.
	 */
	private void chooseNextActor(int cursorDelta) {
		int j;
		int i;
		boolean extraAction;

		extraAction = false;
		if (player != null) {
			player.restoreSavedPosition();
		}
		if ((cursorDelta == -1) || (player == null)) {
			// This loop does not break, so the last active slot with chosenAction other than 4 is the
			// one chosen.
			for (i = 0; i < turnOrder.length; i++) {
				if (getSlotCreature(i).isActive()) {
					if (getSlotCreature(i).chosenAction != 4) {
						activeIndex = (byte) i;
						player = getSlotCreature(activeIndex);
					}
				}
			}
		}
		// The scan starts right after the given slot, so -1 starts at slot 0.
		i = (byte) (cursorDelta + 1);
		// a unit with actions left may act once more at once
		if ((player.maxRank > 1) && (player.actionCount < player.maxRank)
				&& (GameUtils.randomBetween(0, 99) <= player.stats[17] / 2) && (player.chosenAction == 0)) {
			extraAction = true;
			i = (byte) (cursorDelta < 0 ? 0 : cursorDelta);
		}
		for (; i < turnOrder.length; i++) {
			if (getSlotCreature(i).isActive() && (getSlotCreature(i).chosenAction != 4)) {
				if (!extraAction) {
					// Without an extra action, the old actor's count is reset and the unit found
					// becomes the actor.
					player.actionCount = 0;
					activeIndex = (byte) i;
					player = getSlotCreature(activeIndex);
				}
				player.actionCount++;
				// Every active unit returns to state 0 before the new action marks its targets.
				for (j = 0; j < enemyUnits.length; j++) {
					if (enemyUnits[j].isActive()) {
						enemyUnits[j].state = 0;
					}
				}
				for (j = 0; j < playerUnits.length; j++) {
					if (playerUnits[j].isActive()) {
						playerUnits[j].state = 0;
					}
				}
				clearTargetMarks(false);
				// Allies keep their menu choice, except that confusion turns it into an attack on
				// anyone and effect 6 into waiting.
				if (player.stats[23] != -1) {
					if (player.findEffect(9) != null) {
						pickConfusedTarget(player);
						player.chosenAction = 0;
					} else if (player.findEffect(6) != null) {
						player.chosenAction = 3;
					}
					// A single-target choice whose target is down or gone is redirected: an
					// own-side choice goes to the actor itself, a hostile one to a random enemy.
					// Items 7 and 8 and skills 51 and 25 keep their target.
					if (Math.abs(getTargetRange(player)) == 1) {
						byte targetState = getCreature(player.targetSide, player.targetUnitIndex).state;
						if (((targetState == 12) || (targetState == -1))
								&& ((player.chosenAction != 2) || ((player.reservedItem != 7) && (player.reservedItem != 8)))
								&& ((player.chosenAction != 1)
										|| ((player.getSkillId() != 51) && (player.getSkillId() != 25)))) {
							if (player.targetSide == 1) {
								player.targetUnitIndex = (short) player.flags;
								player.targetSide = (byte) player.stats[23];
							} else {
								pickRandomTarget(player);
							}
						}
					}
					markAttackRange();
				} else {
					// Enemies always pick a random target first. Then confusion attacks anyone;
					// effect 8 forces an attack, or waiting when effect 7 is also on; effect 7
					// alone picks an action with attacks sealed; effect 6 waits; otherwise
					// getPlainAttackChance decides between a plain attack and chooseAction.
					pickRandomTarget(player);
					if (player.findEffect(9) != null) {
						pickConfusedTarget(player);
						player.chosenAction = 0;
					} else if (player.findEffect(8) != null) {
						player.chosenAction = 0;
						if (player.findEffect(7) != null) {
							player.chosenAction = 3;
						}
					} else if (player.findEffect(7) != null) {
						chooseAction(true);
					} else if (player.findEffect(6) != null) {
						player.chosenAction = 3;
					} else if (GameUtils.chance(player.getPlainAttackChance())) {
						player.chosenAction = 0;
					} else {
						chooseAction(false);
					}
					// AI targets must be active, except for skill 25, which accepts any present
					// unit.
					player.targetFilter = 1;
					if ((player.chosenAction == 1) && (player.getSkillId() == 25)) {
						player.targetFilter = 0;
					}
					markAttackRange();
				}
				int count = 0;
				for (j = 0; j < playerUnits.length; j++) {
					if (playerUnits[j].targetMarked) {
						count++;
					}
				}
				for (j = 0; j < enemyUnits.length; j++) {
					if (enemyUnits[j].targetMarked) {
						count++;
					}
				}
				// Collects every unit that markAttackRange flagged targetMarked as this action's
				// participants. Allies come first.
				targets = new BattleUnit[count];
				count = 0;
				for (j = 0; j < playerUnits.length; j++) {
					if (playerUnits[j].targetMarked) {
						targets[count++] = playerUnits[j];
					}
				}
				for (j = 0; j < enemyUnits.length; j++) {
					if (enemyUnits[j].targetMarked) {
						targets[count++] = enemyUnits[j];
					}
				}
				// Negative ranges are hostile and put active targets in state 9, or 7 when they
				// are defending. Positive ranges and 10 put present targets in state 10.
				switch (getTargetRange(player)) {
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
				// Resets the frame counters that the following states count from.
				game.cursorX = 0;
				GameUtils.tick = 0;
				clearTargetMarks(false);
				// pendingHpChange and speed start from 0 for every present unit before this action
				// resolves.
				for (j = 0; j < playerUnits.length; j++) {
					if (playerUnits[j].state != -1) {
						playerUnits[j].pendingHpChange = 0;
						playerUnits[j].speed = 0;
					}
				}
				for (j = 0; j < enemyUnits.length; j++) {
					if (enemyUnits[j].state != -1) {
						enemyUnits[j].pendingHpChange = 0;
						enemyUnits[j].speed = 0;
					}
				}
				// State 107 applies this actor's turn effects before anything else.
				game.uiState = 107;
				turnEffectsDue = 1;
				break;
			} else if (getSlotCreature(i).state == 12) {
				// A unit in state 12 gets back the item it had chosen, once, and reservedItem is then
				// cleared to -1.
				if (getSlotCreature(i).reservedItem != -1) {
					game.petScreen.addItem(getSlotCreature(i).reservedItem, 1);
					getSlotCreature(i).reservedItem = -1;
				}
				activeIndex = (byte) i;
				if (getSlotCreature(i).findEffect(4) != null) {
					player = getSlotCreature(i);
					// Revive plays effect sheet 33 on sprites[0], gives the unit a random target
					// and half its max HP, then state 112 waits 10 ticks.
					sprites[0].startEffect(3, 33, player.flag, player.offsetX, player.offsetY);
					player.updateSkillState();
					pickRandomTarget(player);
					player.startAction(0);
					player.changeHp(player.stats[11] / 2);
					sprites[0].kind = 1;
					game.changeState(112);
					break;
				}
			}
		}
		// End of the order with no extra action pending, so a new round of menus starts.
		if ((i >= turnOrder.length) && !extraAction) {
			if (player.actionCount != 0) {
				player.actionCount = 0;
			}
			advanceTurn(0);
		}
		return;
	}

	/**
	 * skillValues has one column per skill level for the X value and three columns later for Y.
	 * Both getters return the magnitude.
	 */
	private static short getSkillValueX(BattleUnit unit) {
		short value = GameData.skillValues[unit.getSkillId()][unit.getSkillLevel()];
		return value < 0 ? (short) -value : value;
	}

	private static short getSkillValueY(BattleUnit unit) {
		short value = GameData.skillValues[unit.getSkillId()][unit.getSkillLevel() + 3];
		return (short) (value < 0 ? -value : value);
	}

	/**
	 * skillData keeps the signed target range per level in columns 0 to 2 (see getTargetRange) and
	 * the duration in columns 3 to 5.
	 */
	private static short getSkillDuration(BattleUnit unit) {
		return GameData.skillData[unit.getSkillId()][unit.getSkillLevel() + 3];
	}

	/**
	 * Same as showDamage but at a given point, which lets callers stack numbers 30 pixels apart
	 * for several targets.
	 */
	private static void showDamageAt(int amount, int kind, int x, int y) {
		if (amount == 0) {
			return;
		}
		GameUtils.spawnEffect(amount, Math.min(160, x + GameUtils.nextRandom(3) - 1), y - 30, 2, kind, 0);
		return;
	}

	/**
	 * Sets a state on every target. 9 marks active hostile targets (7 for defenders) but leaves
	 * units in state 11. 10 marks any present target. 0 settles present targets to 12 at 0 HP or
	 * below, else 0. Any other value is written as is.
	 */
	private void setUnitState(int state) {
		for (int i = 0; i < targets.length; i++) {
			if (state == 9) {
				if ((targets[i].isActive()) && (targets[i].state != 11)) {
					if (targets[i].chosenAction == 3) {
						targets[i].state = 7;
					} else {
						targets[i].state = 9;
					}
				}
			} else if (state == 10) {
				if (targets[i].state != -1) {
					targets[i].state = 10;
				}
			} else if (state == 0) {
				if (targets[i].state != -1) {
					if (targets[i].stats[10] <= 0) {
						targets[i].state = 12;
					} else {
						targets[i].state = 0;
					}
				}
			} else {
				targets[i].state = (byte) state;
			}
		}
	}

	/**
	 * Signed target count for the unit's choice: negative means the other side, positive the own
	 * side, and 10 the actor alone. A plain attack gives -1, action 6 gives -4, skills read
	 * skillData, and items and defend give 1.
	 */
	private static byte getTargetRange(BattleUnit unit) {
		byte result;

		switch (unit.chosenAction) {
			case 0:
				result = -1;
				break;
			case 6:
				result = -4;
				break;
			case 1:
				result = GameData.skillData[unit.getSkillId()][unit.getSkillLevel()];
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

	/**
	 * Ticks the unit's five pending and five active effect records once, then clears
	 * turnEffectsDue.
	 */
	private void applyTurnEffects(BattleUnit unit) {
		regenCount = 0;
		for (int i = 0; i < 5; i++) {
			applyEffect(unit, unit.pendingEffects[i]);
		}
		for (int i = 0; i < 5; i++) {
			applyEffect(unit, unit.activeEffects[i]);
		}
		turnEffectsDue = 0;
		return;
	}

	/**
	 * Draws the unit's effect icons in two rows, at y -1 for pending and y 9 for active, from x 83
	 * and 15 pixels apart.
	 */
	private void drawBuffIcons(BattleUnit unit) {
		int i;
		int j;

		j = 0;
		for (i = 0; i < unit.pendingEffects.length; i++) {
			if (unit.pendingEffects[i][0] > 0) {
				drawBuffIcon(unit.pendingEffects[i][6], unit.pendingEffects[i][5], 83 + 15 * j, -1);
				j++;
			}
		}
		j = 0;
		for (i = 0; i < unit.activeEffects.length; i++) {
			if (unit.activeEffects[i][0] > 0) {
				drawBuffIcon(unit.activeEffects[i][6], unit.activeEffects[i][5], 83 + 15 * j, 9);
				j++;
			}
		}
		return;
	}

	/**
	 * Drops the icon caches and images so the lazy loaders fetch them again. The icon arrays are
	 * replaced rather than left null, so those loaders keep working.
	 */
	void releaseIcons() {
		skillIcons = null;
		skillIcons = new Image[72];
		itemIcons = null;
		itemIcons = new Image[65];
		mapImage = null;
		buffIconSheet = null;
		upArrowImage = null;
	}

	private void resetCounter() {
		game.cursorX = 0;
		return;
	}

	/**
	 * buffIconCells gives the cell in the icon strip. A second cell, when the row has one, is used
	 * for amounts of 0 or less. The 13 by 10 clip shows just that cell.
	 */
	private void drawBuffIcon(int element, int level, int x, int y) {
		if ((buffIconSheet == null) && (buffIconSheet == null)) {
			buffIconSheet = GameUtils.loadImage("/data/ui/icon/buff.png");
		}
		int cell = GameData.buffIconCells[element][(level <= 0) && (GameData.buffIconCells[element].length > 1) ? 1 : 0];
		graphics.setClip(x, y, 13, 10);
		graphics.drawImage(buffIconSheet, x - cell * 13, y, 20);
		GameUtils.resetClip();
		return;
	}

	/**
	 * A positive range targets the unit's own side (stats[23]); zero or negative targets the
	 * other.
	 */
	private void setTargetSide(BattleUnit unit) {
		if (getTargetRange(unit) > 0) {
			unit.targetSide = (byte) unit.stats[23];
		} else {
			unit.targetSide = (byte) -unit.stats[23];
		}
		return;
	}

	/**
	 * Per-frame battle update: background, effects, and the two sides drawn so that the actor's
	 * side ends up on top, followed by advancing every animation. barSide shows ally bars in the
	 * menu and the targeted side's bars while targeting.
	 */
	private void updateField() {
		barSide = 0;
		if (game.uiState != -70) {
			if (game.uiState == 104) {
				if (getTargetRange(player) < 0) {
					barSide = -1;
				} else {
					barSide = 1;
				}
			}
		} else {
			barSide = 1;
		}
		drawBackground();
		GameUtils.updateFlash();
		// game.cursorX doubles as a frame counter here and wraps to 0 after 10000.
		game.cursorX = (short) (game.cursorX + 1);
		if (game.cursorX > 10000) {
			game.cursorX = 0;
		}
		// The effectsBehind flag decides whether effects are drawn behind the units or over them.
		if (effectsBehind) {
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
		if (!effectsBehind) {
			drawEffects();
		}
		GameUtils.updateEffects();
		GameUtils.resetClip();
		config.advance();
		// The actor returns to its saved spot once its animation ends. For a player unit with
		// stats[39] >= 0 and a linked unit, the check is that child animation 0 is back to action
		// 0.
		if ((player != null) && ((player.isPlayerUnit() && (player.stats[39] >= 0) && (player.linkedUnit != null))
				? (player.children[0].actionIndex == 0)
				: ((player.isPlayerUnit() && player.endsWithin(0))
						|| (!player.isPlayerUnit() && player.endsWithin(0))))) {
			player.restoreSavedPosition();
		}
		for (int i = playerUnits.length - 1; i >= 0; i--) {
			if (playerUnits[i].state != -1) {
				if (playerUnits[i].stats[39] >= 0) {
					// Child animations that finished a non-idle action go back to action 0 before
					// advancing.
					for (int j = 0; j < playerUnits[i].children.length; j++) {
						if ((playerUnits[i].children[j].endsWithin(0))
								&& (playerUnits[i].children[j].actionIndex != 0)) {
							playerUnits[i].children[j].startAction(0);
						}
						playerUnits[i].children[j].advance();
					}
				}
				// Non-player units in action 7 are not advanced; drawAllyUnits draws them with the
				// config frames instead.
				if ((playerUnits[i].isPlayerUnit())
						|| ((!playerUnits[i].isPlayerUnit()) && (playerUnits[i].actionIndex != 7))) {
					playerUnits[i].advance();
				}
			}
		}
		for (int i = enemyUnits.length - 1; i >= 0; i--) {
			if ((enemyUnits[i].state != -1) && (enemyUnits[i].actionIndex != 7)) {
				enemyUnits[i].advance();
			}
		}
		return;
	}

    /**
     * 结算玩家当前行动对各目标的效果.
     */
    private void performAttack() {
        GameUtils.cursorY = 0;

        // The skill's MP cost is charged to the actor before any target is resolved.
        if (player.chosenAction == 1) {
            player.addSp(getSkillMpCost(player));
        } else if (player.chosenAction == 0) {
            // Effect 11 on a plain attacker moves 1 to column 5 gold: won for allies, lost for
            // enemies, settled later by applyGoldChange.
            short[] effectData = player.findEffect(11);
            if (effectData != null) {
                int amount = GameUtils.randomBetween(1, effectData[5]);
                if (player.stats[23] == 1) {
                    goldDelta += amount;
                } else {
                    goldDelta -= amount;
                }
            }
        }
        for (int index = 0; index < targets.length; index++) {
            BattleUnit target = targets[index];
            int damage = 0;
            // Effect 21 blocks every action on this target. The message is not shown for skill 51.
            if (target.findEffect(21) != null) {
                if (!(player.chosenAction == 1 && player.getSkillId() == 51)) {
                    game.showMessage(new StringBuffer().append(target.title).append(" \u5904\u4e8e\u65e0\u654c\u72b6\u6001").toString(), 1);
                }
            } else if ((target.state == 9)
                    || (target.state == 10)
                    || (target.state == 7)) {
                // Only targets marked by setUnitState, in state 9, 10 or 7, are resolved.
                switch (player.chosenAction) {
                    case 0:
                        // Effect 1 blocks physical hits completely.
                        if (target.findEffect(1) != null) {
                            damage = 0;
                            showDamage(target, -1, DMG_UNAFFECTED);
                        } else if (rollMiss(player, target)) {
                            damage = 0;
                            showDamage(target, -1, DMG_NULL);
                        } else {
                            // Base damage is attack squared divided by twice the defence sum, plus
                            // nextRandom(10). For example, attack 40 against 20 + 5 + 5 gives 1600
                            // / 60 = 26 before the random part.
                            damage = applyCritical(player, target, player.getAttack() * player.getAttack() / (target.stats[5] + target.stats[32] + target.buffs[1] << 1) + GameUtils.nextRandom(10));
                            byte hitKind = DMG_NORMAL;
                            if (criticalHit) {
                                // Kind 0 marks a critical number. criticalHit is cleared so the
                                // next target rolls afresh.
                                hitKind = 0;
                                criticalHit = false;
                            }
                            // Defending targets (state 7) take half damage.
                            if (target.state == 7) {
                                damage /= 2;
                            }

                            // During the capture tutorial the shown damage is set to leave exactly
                            // 1 HP.
                            if (captureStep >= 0 && captureStep < captureSteps) {
                                damage = target.stats[10] - 1;
                            }
                            showDamage(target, damage, hitKind);

                            // Effect 3 on the target sends column 5 percent of the shown damage,
                            // at least 1, back to the attacker's pendingHpChange.
                            short[] guard = target.findEffect(3);
                            if (guard != null) {
                                game.showMessage("反弹", 1);
                                int shockHP = Math.max(1, GameUtils.percentOf(damage, guard[5]));
                                player.pendingHpChange -= shockHP;
                                showDamage(player, shockHP, DMG_NORMAL);
                            }

                            // Effect 10 on the attacker, then on the target, raises the damage
                            // through percentOf with 100 plus column 5.
                            short[] shield = player.findEffect(10);
                            if (shield != null) {
                                damage = GameUtils.percentOf(damage, 100 + shield[5]);
                            }

                            short[] counter = target.findEffect(10);
                            if (counter != null) {
                                damage = GameUtils.percentOf(damage, 100 + counter[5]);
                            }

                            if (captureStep >= 0 && captureStep < captureSteps) {
                                // The capture hit stays at current HP minus 1 after the
                                // multipliers too, so the target is left at 1 HP.
                                damage = target.stats[10] - 1;
                            }
                        }
                        // `pendingHpChange` collects the pending HP change for this target. It is
                        // applied only later, through `changeHp(target.pendingHpChange)`. The value shown
                        // and the recoil above come from the damage before the effect 10
                        // multipliers. Only this subtraction uses the multiplied value.
                        target.pendingHpChange -= Math.abs(damage);
                        break;
                    case 1:
                        // Effect 0 blocks skills completely.
                        if (target.findEffect(0) != null) {
                            damage = 0;
                            showDamage(target, -1, DMG_UNAFFECTED);
                        } else {
                            // Skill damage uses getDefense squared over twice the target's
                            // stats[7] + stats[34] + buffs[3], plus nextRandom(10).
                            damage = applyCritical(player, target, player.getDefense() * player.getDefense() / (target.stats[7] + target.stats[34] + target.buffs[3] << 1) + GameUtils.nextRandom(10));
                            if (criticalHit) {
                                criticalHit = false;
                            }
                            int attackElement = (player.getSkillId() / 10);
                            // Row 0 of elementFactors gives x1.5, x0.7 or x1 by element relation.
                            // For example, 60 becomes 90, 42 or 60.
                            damage = (damage * elementFactors[0][getElementRelation(attackElement, target.stats[16])]) / 10;

                            if (target.state == 7) {
                                damage /= 2;
                            }
                        }
                        int skillElement = (player.getSkillId() / 10);
                        // The skill element is id / 10 and picks the flash colour. The overlay
                        // starts at alpha 139 and fades by 5 per frame.
                        fillPixelBuffer(DMG_NORMAL, new int[]{15660556, 910354, 910354, 15476057, 6841949, 966366}[skillElement], 139, 5);
                        // Effect of each skill. Cases that end with damage = 0 only apply buffs or
                        // heals, so magic reflection below does not trigger for them.
                        switch (player.getSkillId()) {
                            case 1: {
                                // The skill's X value is a percentage of the base damage. For
                                // example, 80 damage at X = 150 gives 120. `abs` makes sure the
                                // hit always lowers `pendingHpChange`, while the signed value is what
                                // gets displayed.
                                int hit = damage * getSkillValueX(player) / 100;
                                target.pendingHpChange -= Math.abs(hit);
                                showDamage(target, hit, DMG_NORMAL);

                                // Skill 1 may also seal skills (effect 8) when randomBetween(0,
                                // 99) is at or below the Y value.
                                short chance = getSkillValueY(player);
                                if (GameUtils.randomBetween(0, 99) <= chance) {
                                    applyBuff(8, target, getSkillDuration(player), 0, DMG_NORMAL);
                                }
                                break;
                            }
                            case 2:
                                // Buff skills size the change from the target's own stat: here X
                                // percent of physical defence, so 50 at X = 20 gives +10.
                                damage = target.stats[5] * getSkillValueX(player) / 100;
                                if (applyBuff(19, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 3:
                                // Negative amounts are sent with targetList 1, so scripted enemies
                                // and effect 2 can resist these debuffs.
                                damage = -getSkillValueX(player);
                                if (applyBuff(16, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 4:
                                // Effect 21 for 2 turns.
                                applyBuff(21, target, 2, 2, (byte) 0);
                                damage = 0;
                                break;
                            case 5: {
                                int hit = damage * getSkillValueX(player) / 100;
                                target.pendingHpChange -= Math.abs(hit);
                                showDamage(target, hit, DMG_NORMAL);
                                // Skill 5 also turns 2% of the hit into gold at once; for example,
                                // 250 damage gives 5.
                                int goldGain = 2 * hit / 100;
                                game.gold += goldGain;
                                showDamageAt(goldGain, DMG_GAIN, player.offsetX, player.offsetY - 30 * index);
                                break;
                            }
                            case 6:
                                applyBuff(25, target, getSkillDuration(this.player), getSkillValueX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 7: {
                                short value = getSkillValueX(player);
                                applyBuff(14, target, getSkillDuration(this.player), value, (byte) 0);
                                damage = 0;
                                break;
                            }
                            case 8:
                                applyBuff(15, target, getSkillDuration(this.player), 100, (byte) 0);
                                damage = 0;
                                break;
                            case 9: {
                                // With the sign inverted and the change added, these skills raise
                                // `pendingHpChange` when `damage` is positive, which makes them heals.
                                int hit = -damage * getSkillValueX(player) / 100;
                                target.pendingHpChange += hit;
                                showDamage(target, hit, DMG_NORMAL);
                                break;
                            }
                            case 11: {
                                int hit = damage * getSkillValueX(player) / 100;
                                target.pendingHpChange -= Math.abs(hit);
                                showDamage(target, hit, DMG_NORMAL);
                                // Skill 11 also adds effect 13 with a negative amount of Y percent
                                // of max HP, which applyEffect takes from HP each turn.
                                int hpLoss = -target.stats[11] * getSkillValueY(player) / 100;
                                applyBuff(13, target, getSkillDuration(this.player), hpLoss, (byte) 1);
                                break;
                            }
                            case 12:
                                applyBuff(3, target, getSkillDuration(this.player), 0, (byte) 0);
                                damage = 0;
                                break;
                            case 13:
                                damage = target.stats[3] * getSkillValueX(player) / 100;
                                if (applyBuff(14, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 14:
                                damage = target.stats[6] * getSkillValueX(player) / 100;
                                if (applyBuff(18, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 15:
                                // Skill 15 heals X percent of max HP at once through changeHp,
                                // bypassing pendingHpChange.
                                damage = GameUtils.percentOf(target.stats[11], getSkillValueX(player));
                                showDamage(target, damage, DMG_GAIN);
                                target.changeHp(damage);
                                damage = 0;
                                break;
                            case 16:
                                damage = -getSkillValueX(player);
                                if (applyBuff(16, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 17:
                                applyBuff(8, target, getSkillDuration(this.player), 0, (byte) 1);
                                damage = 0;
                                break;
                            case 18: {
                                // Like case 9, the inverted damage is added back to the target, and a
                                // Y-percent share of it also goes to the caster.
                                int heal = -damage;
                                target.pendingHpChange += heal;
                                showDamage(target, heal, DMG_NORMAL);
                                int drain = Math.abs(heal * getSkillValueY(player) / 100);
                                player.changeHp(drain);
                                showDamageAt(drain, DMG_GAIN, player.offsetX, player.offsetY - 30 - index * 30);
                                break;
                            }
                            case 19:
                                damage = target.stats[6] * getSkillValueX(player) / 100;
                                if (applyBuff(18, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 21: {
                                int hit = damage * getSkillValueX(player) / 100;
                                target.pendingHpChange -= Math.abs(hit);
                                showDamage(target, hit, DMG_NORMAL);

                                short chance = getSkillValueY(player);
                                if (GameUtils.randomBetween(0, 99) <= chance) {
                                    applyBuff(6, target, getSkillDuration(player), 0, DMG_NORMAL);
                                }
                                break;
                            }
                            case 22: {
                                short value = getSkillValueX(player);
                                target.changeHp(value);
                                showDamage(target, value, DMG_GAIN);
                                damage = 0;
                                break;
                            }
                            case 23:
                                target.removeEffect();
                                damage = 0;
                                break;
                            case 24:
                                damage = -target.stats[6] * getSkillValueX(player) / 100;
                                if (applyBuff(18, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 25:
                                // Skill 25 revives the target: a new random target, action 0,
                                // effects cleared, and X percent of HP and SP restored.
                                target.updateSkillState();
                                pickRandomTarget(target);
                                target.startAction(0);
                                target.removeEffect();
                                // 按比例恢复 HP 与 SP
                                target.stats[10] += GameUtils.percentOf(target.stats[11], getSkillValueX(player));
                                target.stats[8] += GameUtils.percentOf(target.stats[9], getSkillValueX(player));
                                damage = 0;
                                break;
                            case 26:
                                applyBuff(12, target, getSkillDuration(this.player), getSkillValueX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 27:
                                applyBuff(21, target, 2, 2, (byte) 0);
                                damage = 0;
                                break;
                            case 28:
                                applyBuff(13, target, getSkillDuration(this.player), getSkillValueX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 31: {
                                int hit = damage * getSkillValueX(player) / 100;
                                target.pendingHpChange -= Math.abs(hit);
                                showDamage(target, hit, DMG_NORMAL);

                                int mDef = -target.stats[7] * getSkillValueY(player) / 100;
                                applyBuff(20, target, getSkillDuration(this.player), mDef, (byte) 1);
                                int pDef = -target.stats[5] * getSkillValueY(player) / 100;
                                applyBuff(19, target, getSkillDuration(this.player), pDef, (byte) 1);
                                break;
                            }
                            case 32: {
                                // Skill 32 raises the target's attack by X percent and lowers the
                                // caster's two defences by Y percent.
                                damage = target.stats[4] * getSkillValueX(player) / 100;
                                applyBuff(17, target, getSkillDuration(player), damage, (byte) 0);

                                int pDef = -player.stats[5] * getSkillValueY(player) / 100;
                                applyBuff(19, player, getSkillDuration(player), pDef, (byte) 0);
                                int mDef = -player.stats[7] * getSkillValueY(player) / 100;
                                applyBuff(20, player, getSkillDuration(player), mDef, (byte) 0);
                                damage = 0;
                                break;
                            }
                            case 33:
                                applyBuff(9, target, getSkillDuration(this.player), 0, (byte) 1);
                                damage = 0;
                                break;
                            case 34:
                                damage = target.stats[7] * getSkillValueX(player) / 100;
                                if (applyBuff(20, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 35:
                                damage = -target.stats[5] * getSkillValueX(player) / 100;
                                if (applyBuff(19, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 37: {
                                // Skill 37 costs the caster Y percent of its max HP.
                                int hp = -GameUtils.percentOf(player.stats[11], getSkillValueY(player));
                                player.changeHp(hp);
                                showDamage(player, hp, DMG_NORMAL);

                                int hit = -damage * getSkillValueX(player) / 100;
                                target.pendingHpChange += hit;
                                showDamage(target, hit, DMG_NORMAL);

                                break;
                            }
                            case 38:
                                damage = target.stats[4] * getSkillValueX(player) / 100;
                                if (applyBuff(17, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 39:
                                // The caster's HP stat is set to 0 directly. It does not pass
                                // through `pendingHpChange` or `changeHp`.
                                player.stats[10] = 0;
                                damage = -target.stats[11] * getSkillValueX(player) / 100;
                                target.changeHp(damage);
                                showDamage(target, damage, DMG_NORMAL);
                                damage = 0;
                                break;
                            case 41: {
                                int hit = -damage * getSkillValueX(player) / 100;
                                target.pendingHpChange += hit;
                                showDamage(target, hit, DMG_NORMAL);
                                if (GameUtils.randomBetween(0, 99) <= getSkillValueY(player)) {
                                    applyBuff(9, target, getSkillDuration(player), 0, (byte) 1);
                                }
                                break;
                            }
                            case 42:
                                damage = -target.stats[7] * getSkillValueX(player) / 100;
                                if (applyBuff(20, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 43:
                                damage = -getSkillValueX(player);
                                if (applyBuff(14, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 44:
                                damage = target.stats[5] * getSkillValueX(player) / 100;
                                if (applyBuff(19, target, getSkillDuration(this.player), damage, (byte) 0)) {
                                    showDamage(target, damage, DMG_GAIN);
                                }
                                damage = 0;
                                break;
                            case 45:
                                damage = -getSkillValueX(player);
                                if (applyBuff(14, target, getSkillDuration(this.player), damage, (byte) 1)) {
                                    showDamage(target, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 46:
                                // Skill 46 uses Y as the duration and X as the percent of damage
                                // that effect 24 turns into SP.
                                applyBuff(24, target, getSkillValueY(player), getSkillValueX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 48:
                                applyBuff(22, target, getSkillDuration(this.player), 0, (byte) 0);
                                damage = 0;
                                break;
                            case 49:
                                // 施放者 HP 越低, 伤害越高
                                if (player.stats[10] < player.stats[11] / 10) {
                                    // Four times under 10% HP; the next branches give twice under
                                    // 30% and 1.5 times under 50%. For example, 80 at 25% HP
                                    // becomes 160.
                                    damage <<= 2;
                                } else if (player.stats[10] < player.stats[11] * 3 / 10) {
                                    damage <<= 1;
                                } else if (player.stats[10] < player.stats[11] / 2) {
                                    damage = damage * 3 / 2;
                                }
                                target.pendingHpChange -= damage;
                                showDamage(target, target.pendingHpChange, DMG_NORMAL);
                                break;
                            case 54: {
                                short value = getSkillValueX(player);
                                target.changeHp(value);
                                showDamage(target, value, DMG_GAIN);
                                break;
                            }
                            case 56: {
                                int pAtk = target.stats[4] * getSkillValueX(player) / 100;
                                if (applyBuff(17, target, getSkillDuration(this.player), pAtk, (byte) 0)) {
                                    showDamageAt(pAtk, DMG_GAIN, target.offsetX, target.offsetY - 30);
                                }
                                int mAtk = target.stats[6] * getSkillValueX(player) / 100;
                                if (applyBuff(18, target, getSkillDuration(player), mAtk, (byte) 0)) {
                                    showDamageAt(mAtk, DMG_GAIN, target.offsetX, target.offsetY - 60);
                                }
                                game.showMessage(new StringBuffer().append(target.title).append(" 的物攻和法攻增加了.").toString(), 0);
                                break;
                            }
                            default:
                                // Other skills roll a miss first, then take X percent of the
                                // damage.
                                if (rollMiss(player, target)) {
                                    damage = 0;
                                    showDamage(target, -1, DMG_NULL);
                                } else {
                                    int hit = damage * getSkillValueX(player) / 100;
                                    target.pendingHpChange -= Math.abs(hit);
                                    showDamage(target, hit, DMG_NORMAL);
                                }
                                break;
                        }
                        break;
                    case 2:
                        // `reservedItem` is cleared after the first target, so every later target in
                        // the same pass receives -1.
                        applyBuffEffect(player.reservedItem, target, true);
                        player.reservedItem = -1;
                        break;
                    case 6:
                        // Action 6 uses up one stored charge and takes each target down to 1 HP.
                        if (game.shopScreen.counters2[4] > 0) {
                            game.shopScreen.counters2[4]--;
                        }
                        target.pendingHpChange -= Math.abs(target.stats[10] - 1);
                        showDamage(target, target.stats[10] - 1, DMG_NORMAL);
                        break;
                    default:
                        break;
                }

                // When the caster is among the targets, the reflect, the HP apply and the SP gain
                // below are skipped for it. Its change is applied after the loop instead.
                if (player != targets[index]) {
                    // 魔法反弹
                    short[] reflect = target.findEffect(25);
                    // Reflection only reacts to skills (`chosenAction == 1`) that left a nonzero
                    // `damage`.
                    if (player.chosenAction == 1 && damage != 0 && reflect != null) {
                        game.showMessage("魔法反弹", 1);
                        int shockHP = Math.max(1, GameUtils.percentOf(Math.abs(target.pendingHpChange), reflect[5]));
                        player.pendingHpChange -= shockHP;
                        showDamageAt(shockHP, DMG_NORMAL, player.offsetX, player.offsetY - index * 30);
                    }
                    // The HP change collected in `pendingHpChange` during this pass is applied here,
                    // once per target. Any HP change this target already had in `pendingHpChange` is
                    // applied with it.
                    targets[index].changeHp(target.pendingHpChange);
                    targets[index].addSp(0);

                    if (targets[index].findEffect(24) != null) {
                        // Effect 24 on the target turns column 5 percent of the damage into SP.
                        int sp = damage * targets[index].findEffect(24)[5] / 100;
                        targets[index].addSp(sp);
                        showDamage(targets[index], sp, DMG_GAIN);
                    }
                }
            }
        }
        // The caster's own collected change is applied after all targets. This includes the physical
        // and magic recoil, so it lands once, however many targets were hit.
        player.changeHp(player.pendingHpChange);
        player.addSp(0);

        // Skill 9 also costs Y gold; handleKey refused it earlier if the player had less.
        if (player.getSkillId() == 9) {
            game.gold -= getSkillValueY(player);
        }
    }

    // Sets up the battle in steps; each call handles one loading phase.
    @Override
    public final int processAction(int step) {
        // Runs only while loading (uiState -30); in any other state it returns result unchanged.
        if (this.game.uiState != -30) {
            return this.result;
        } else {
            this.animSteps = 5;
            int i;
            int[] dims;
            if (step == 0) {
                // Town mode 7 ends an unfinished capture tutorial by pushing captureStep past
                // captureSteps.
                if (this.captureStep < this.captureSteps && this.game.townScreen.mode == 7) {
                    this.captureStep = (byte)(this.captureSteps + 1);
                }

                // The capture tutorial replaces the enemy list with a single two-value row (26,
                // 1).
                if (this.captureStep == -1 && GameData.sideQuestStates[0] == 1) {
                    this.captureStep = 0;
                    this.frames = null;
                    dims = new int[2];
                    dims[0] = 1;
                    dims[1] = 2;
                    this.frames = (byte[][])Array.newInstance(Byte.TYPE, dims);
                    this.frames[0][0] = 26;
                    this.frames[0][1] = 1;
                }

                // Town tile images are released before battle images are loaded.
                this.game.townScreen.tileSheet = null;
                this.game.townScreen.tileImages = null;
                // Empty members are removed before the party array is taken. Loops in later steps
                // still skip null slots and units whose fighting flag is not 1.
                this.game.townScreen.closeMenu();
                MainCanvas.tipLines = GameUtils.wrapText(this.game.battleScene.nextTip("battletips"), GameUtils.panelHeight);
                this.playerUnits = null;
                this.playerUnits = this.game.townScreen.party;
                // progressValue 14 is the countdown that isModal lowers before calling
                // startBattle.
                this.game.progressValue = 14;
                this.focus = -1;
                this.game.petScreen.refreshEquipment();
            } else if (step == 1) {
                this.experienceMode = 0;
                this.rank = 0;
                this.selectedIndex = -1;
                this.menuCursor = 0;

                // Step 1 loads sprites for every enemy row, every fighting ally and the shared
                // battle effects.
                for(i = 0; i < this.frames.length; ++i) {
                    GameUtils.loadSprite(this.frames[i][0]);
                }

                for(i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null && this.playerUnits[i].fighting == 1) {
                        GameUtils.loadSprite(this.playerUnits[i].group);
                        // Units 67 and 68 carry an extra sprite in stats[39]. If stats[39] is one
                        // of 1, 2, 9, 18, 27 or 36, the companion sprite is group + 4; any
                        // other value gives group + 2. Step 2 uses the same rule to choose
                        // children[1], so the two lists have to match.
                        if ((this.playerUnits[i].group == 67 || this.playerUnits[i].group == 68) && this.playerUnits[i].stats[39] >= 0) {
                            GameUtils.loadSprite(this.playerUnits[i].stats[39]);
                            if (this.playerUnits[i].stats[39] != 1 && this.playerUnits[i].stats[39] != 2 && this.playerUnits[i].stats[39] != 9 && this.playerUnits[i].stats[39] != 18 && this.playerUnits[i].stats[39] != 27 && this.playerUnits[i].stats[39] != 36) {
                                GameUtils.loadSprite(this.playerUnits[i].group + 2);
                            } else {
                                GameUtils.loadSprite(this.playerUnits[i].group + 4);
                            }
                        }
                    }
                }

                // Sheets 80 and 98 to 101 are skill effects by tens digit, 138 is action 6, 127 is
                // items, and 104 and 105 are the special skills of groups 67 and 68, as
                // playActionEffect expects.
                GameUtils.loadBattleSprite(80);
                GameUtils.loadBattleSprite(98);
                GameUtils.loadBattleSprite(99);
                GameUtils.loadBattleSprite(100);
                GameUtils.loadBattleSprite(101);
                GameUtils.loadBattleSprite(138);
                GameUtils.loadSpriteSet(84);
                GameUtils.loadSpriteSet(127);
                GameUtils.loadSprite(104);
                GameUtils.loadSprite(105);
                this.backgroundImage = GameUtils.loadImage("/data/battle/bg.png");
                this.starImage = GameUtils.loadImage("/data/battle/bgstar.png");
                this.effectImage = GameUtils.loadImage("/data/ui/miescr.png");
                this.game.selectedTab = 0;
                this.resetCounter();
            } else if (step == 2) {
                this.placedUnits = 0;
                // Step 2 places fighting allies at offsets[i] and creates the shared animations.
                // Step 3 replaces the enemy and sprite arrays made here.
                this.enemyUnits = new BattleUnit[4];
                this.sprites = new Animation[4];
                config = new Animation();
                config.init(84, 0, 0, 0, 0);
                this.effects = new Animation[2];

                for(int effectIndex = 0; effectIndex < this.effects.length; ++effectIndex) {
                    this.effects[effectIndex] = new Animation();
                }

                for(i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null && this.playerUnits[i].fighting == 1) {
                        this.playerUnits[i].attack(this.offsets[i][0], this.offsets[i][1]);
                        // flags keeps the array index, which targetUnitIndex and the turn code
                        // refer back to.
                        this.playerUnits[i].flags = (byte)i;
                        this.playerUnits[i].resetTurnState();
                        this.playerUnits[i].clearEffects();
                        // This test has no group check, so any unit with stats[39] >= 0 gets
                        // two child animations, not only 67 and 68. Step 1 loads those sprites
                        // only for 67 and 68.
                        if (this.playerUnits[i].stats[39] >= 0) {
                            this.playerUnits[i].children = new Animation[2];

                            for(int childIndex = 0; childIndex < this.playerUnits[i].children.length; ++childIndex) {
                                this.playerUnits[i].children[childIndex] = new Animation();
                            }

                            this.playerUnits[i].children[0].init(this.playerUnits[i].stats[39], 0, this.playerUnits[i].flag, this.offsets[i][0], this.offsets[i][1]);
                            if (this.playerUnits[i].stats[39] != 1 && this.playerUnits[i].stats[39] != 2 && this.playerUnits[i].stats[39] != 9 && this.playerUnits[i].stats[39] != 18 && this.playerUnits[i].stats[39] != 27 && this.playerUnits[i].stats[39] != 36) {
                                this.playerUnits[i].children[1].init(this.playerUnits[i].group + 2, 0, this.playerUnits[i].flag, this.offsets[i][0], this.offsets[i][1]);
                            } else {
                                this.playerUnits[i].children[1].init(this.playerUnits[i].group + 4, 0, this.playerUnits[i].flag, this.offsets[i][0], this.offsets[i][1]);
                            }
                        }

                        ++this.placedUnits;
                    }
                }
            } else if (step == 3) {
                this.enemyUnits = new BattleUnit[4];
                this.sprites = new Animation[4];
                // Rows with three values go through place(), which splits the third value by %5
                // and /5; two-value rows use spawn().
                if (this.frames[0].length == 3) {
                    int count = this.frames.length;

                    for(byte index = 0; index < this.enemyUnits.length; ++index) {
                        this.enemyUnits[index] = new BattleUnit();
                        if (index < count) {
                            this.enemyUnits[index].state = 0;
                            // Only the first `count` of the four slots get an enemy placed. The
                            // rest stay as blank BattleUnit objects, so enemyUnits never holds null.
                            this.enemyUnits[index].place(this.frames[index][0], this.frames[index][1], this.frames[index][2] % 5, this.frames[index][2] / 5, -1);
                            if (this.auraStats != null) {
                                this.enemyUnits[index].maxRank = this.auraStats[0];
                                // auraStats[1] scales max HP by percent (300 at 150 gives 450),
                                // and HP is refilled to that.
                                this.enemyUnits[index].stats[11] = this.enemyUnits[index].stats[11] * this.auraStats[1] / 100;
                                this.enemyUnits[index].stats[10] = this.enemyUnits[index].stats[11];
                            }

                            this.enemyUnits[index].attack(this.animFrames[count][index][0], this.animFrames[count][index][1]);
                            this.enemyUnits[index].flags = index;
                        }
                    }
                } else {
                    int count = this.frames.length;
                    // For two-value rows, a first ally below level 15 faces no more enemies than
                    // there are allies placed.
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
                this.game.townScreen.partyUnits[0].resizeSkills(true);
                this.game.townScreen.partyUnits[1].resizeSkills(true);
                this.heroShadow = GameUtils.loadImage("/data/ui/Shadow0.png");
                this.creatureShadow = GameUtils.loadImage("/data/ui/Shadow1.png");

                for(i = 0; i < this.starY.length; ++i) {
                    // Each star gets a random start value in 0..146. abs is used because nextRandom
                    // may return a negative value.
                    this.starY[i] = (short)Math.abs(GameUtils.nextRandom(147));
                }

                this.game.playTrack(4);
                // Black overlay at full alpha that fades out by 15 per frame, so the battle
                // appears out of black.
                this.fillPixelBuffer((byte)1, 0, 255, 15);
                // -2 is returned only after the last step.
                return -2;
            }

            return this.result;
        }
    }

    final int getElementRelation(int attackElement, int defendElement) {
        for(int index = 0; index < this.game.mapData.length; ++index) {
            if (attackElement == this.game.mapData[index][0] && defendElement == this.game.mapData[index][1]) {
                // The first five mapData entries count as region type 0 and any later match as
                // type 1. If no entry matches the pair, the result is 2.
                return index < 5 ? 0 : 1;
            }
        }

        return 2;
    }

    public final String nextTip(String text) {
        String[] lines = GameUtils.readTextLines(text);
        // tipIndex moves forward before it is read, so the first tip shown is line 1, not line 0.
        // The modulo keeps it inside the array, but an empty text would make lines.length zero and
        // throw.
        ++this.tipIndex;
        this.tipIndex = (byte)(this.tipIndex % lines.length);
        return lines[this.tipIndex];
    }

    public final void setScripted() {
        // actionMode -1 is what isScriptedEnemy and handleTargetKeys check for a scripted battle.
        this.actionMode = -1;
    }

    /**
     * Starts a battle that a script event set up in frames (and auraStats). actionMode -1 marks
     * it as scripted, so it cannot be fled and its enemies cannot be caught.
     */
    public final void rebuild() {
        this.setScripted();
        this.game.townScreen.enterBattle();
    }

    /**
     * Called by the shop when it hands control back after a purchase; the acting unit's command
     * menu is set up again.
     */
    final void refresh() {
        if (this.player != null) {
            this.initMenu();
        }
    }

    /**
     * Routes a key by uiState: -70 for the menu tabs, -15 for results, 40 and 41 for the game-over
     * prompt, 104 for targeting. Afterwards keyCode is set to -128 and the game key is cleared, so
     * one press acts once.
     */
    @Override
    public final void handleKey(int keyCode) {
        this.keyCode = keyCode;
        switch (this.game.uiState) {
            case -70:
                switch (this.game.selectedTab) {
                    case 0:
                        this.handleKeys();
                        GameUtils.scrollTicks = 1;
                        break;
                    case 1:
                        // In the skill grid, keys that do not confirm move the cursor, and -7
                        // returns to the ring.
                        if (this.keyCode != 53 && this.keyCode != -5 && this.keyCode != -6) {
                            if (this.keyCode == -7) {
                                this.game.selectedTab = 0;
                            } else {
                                this.moveCursor(this.player);
                            }
                        } else if (this.player.getSkillId() >= 0) {
                            // getSkillMpCost is negative, so it is negated to get the mana
                            // cost. If mana is below that cost, the skill is refused before any
                            // gold check.
                            if (this.player.stats[8] < -getSkillMpCost(this.player)) {
                                this.game.showMessage("\u9b54\u6cd5\u503c\u4e0d\u591f", 1);
                            } else if (this.player.getSkillId() == 9 && this.game.gold < getSkillValueY(this.player)) {
                                this.game.showMessage("\u91d1\u94b1\u4e0d\u8db3", 1);
                            } else {
                                this.selectTargets();
                            }
                        }
                        break;
                    case 2:
                        if (this.game.isConfirmKey()) {
                            if (this.game.petScreen.currentEntry()[1] > 0) {
                                short target;
                                // Only item ids 0 to 8 can be used in battle; the entry's count
                                // must be above 0.
                                if ((target = this.game.petScreen.currentEntry()[0]) <= 8) {
                                    this.player.reservedItem = target;
                                    this.selectTargets();
                                }
                            }
                        } else if (this.keyCode == -7) {
                            this.game.selectedTab = 0;
                        } else {
                            GameUtils.moveCursor(this.game.petScreen.pageCounts[GameUtils.cursorX], GameUtils.columns, GameUtils.rows);
                        }
                    default:
                }
                break;
            case -15:
                if (this.game.selectedTab != 0 && this.game.selectedTab != 1) {
                    if (this.game.selectedTab == 2) {
                        // Tab 2 takes confirm only after 15 frames. endRound then moves to tab 3,
                        // and findNextLevelUp scans from unit 0.
                        if (this.game.isConfirmKey() && this.game.cursorX > 15) {
                            this.endRound();
                            GameUtils.cursorX = -1;
                            this.findNextLevelUp();
                        }
                    } else if (this.game.selectedTab == 3 && this.game.isConfirmKey()) {
                        this.findNextLevelUp();
                    }
                }
                break;
            case 40:
                // The first key on the tips screen opens a two-choice menu with the second choice
                // selected.
                this.game.uiState = 41;
                String[] choices = new String[2];
                choices[0] = "\u5426";
                choices[1] = "\u662f";
                MainCanvas.menuItems = choices;
                this.game.selectedItem = 1;
                this.game.clearKey();
                break;
            case 41:
                if (this.game.isConfirmKey()) {
                    this.endBattle();
                    // endBattle runs before either menu branch. Choice 0 goes back to screen 101,
                    // and choice 1 restarts the game in mode 2 with previousState 40.
                    if (this.game.selectedItem == 0) {
                        this.game.selectedItem = -1;
                        GameUtils.loadSpriteSet(95);
                        this.game.refreshMenu();
                        this.game.uiState = 0;
                        this.game.switchScreen(101, true, true);
                    } else if (this.game.selectedItem == 1) {
                        this.game.previousState = 40;
                        this.game.startGame(2);
                    }
                } else if (keyCode != -7) {
                    this.keyCode = keyCode;
                    this.game.handleMenuNav();
                }
                break;
            case 104:
                if (this.awaitingConfirm) {
                    if (this.game.isConfirmKey()) {
                        // More capture slots cost 7500 gold for 5 more; the offer comes up only
                        // while maxUnits is below 20.
                        if (this.game.gold >= 7500) {
                            this.game.gold -= 7500;
                            this.game.townScreen.maxUnits = (byte)(this.game.townScreen.maxUnits + 5);
                            this.awaitingConfirm = false;
                            this.game.showMessage(new StringBuffer().append("\u70bc\u5996\u58f6\u5bb9\u91cf\u589e\u52a0\u81f3").append(this.game.townScreen.maxUnits).toString(), 2);
                        } else {
                            this.game.showMessage("\u91d1\u94b1\u4e0d\u8db3", 2);
                            this.awaitingConfirm = false;
                        }
                    } else if (keyCode == -7) {
                        this.awaitingConfirm = false;
                    }
                } else {
                    this.handleTargetKeys();
                }
        }

        this.keyCode = -128;
        this.game.clearKey();
    }

    /**
     * -2 draws a red cross and -1 draws nothing. Ids below 50 use sheet id / 10 at cell id % 10,
     * ids 50 to 57 use sheet 5, and higher ids use another sheet from cell 0.
     */
    public final void drawSkillIcon(int iconId, int x, int y) {
        if (iconId == -2) {
            graphics.setColor(16711680);
            graphics.drawLine(x + 3, y + 3, x + 23, y + 23);
            graphics.drawLine(x + 23, y + 3, x + 3, y + 23);
        } else if (iconId != -1) {
            if (this.skillIcons[iconId] == null && this.skillIcons[iconId] == null) {
                if (iconId < 50) {
                    this.skillIcons[iconId] = GameUtils.loadNumberedIcon(new StringBuffer().append("/data/ui/icon/").append(iconId / 10).append(".png").toString(), iconId % 10);
                } else if (iconId < 58) {
                    this.skillIcons[iconId] = GameUtils.loadNumberedIcon("/data/ui/icon/5.png", iconId - 50);
                } else {
                    this.skillIcons[iconId] = GameUtils.loadNumberedIcon("/data/ui/icon/tianfu.png", iconId - 58);
                }
            }

            graphics.drawImage(this.skillIcons[iconId], x + 4, y + 4, 20);
        }
    }

    /**
     * Draws a portrait twice under two clip rectangles per layout, so two regions of it show.
     * Groups 67 and 68 use cached head images. Other groups draw frame 0 of their sprite with
     * avatarOffsets, columns 2 and 3 for layout 0 and columns 0 and 1 otherwise.
     */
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
        graphics.setClip(x + clipOffsets[layout][0], y + clipOffsets[layout][1], clipSizes[layout][0], clipSizes[layout][1]);
        int headIndex = 0;
        if (unitCode >= 67 && unitCode <= 68) {
            headIndex = unitCode - 67;
            if (this.headImages[headIndex] == null) {
                this.headImages[headIndex] = GameUtils.loadImage(new StringBuffer().append("/data/head/").append(headIndex).append("").append(headIndex).append(".png").toString());
            }

            graphics.drawImage(this.headImages[headIndex], x, y, 20);
        } else {
            if (GameData.spriteAnims[unitCode] == null) {
                GameUtils.loadSprite(unitCode);
            }

            if (layout == 0) {
                MainCanvas.drawSprite(graphics, unitCode, 1, x + 25 + GameData.avatarOffsets[unitCode][2], y + GameData.avatarOffsets[unitCode][3], GameData.spriteAnims[unitCode][0][0]);
            } else {
                MainCanvas.drawSprite(graphics, unitCode, 1, x + 40 + GameData.avatarOffsets[unitCode][0], y + GameData.avatarOffsets[unitCode][1], GameData.spriteAnims[unitCode][0][0]);
            }
        }

        graphics.setClip(x + clipOffsets[layout][2], y + clipOffsets[layout][3], clipSizes[layout][2], clipSizes[layout][3]);
        if (unitCode >= 67 && unitCode <= 68) {
            graphics.drawImage(this.headImages[headIndex], x, y, 20);
        } else if (layout == 0) {
            MainCanvas.drawSprite(graphics, unitCode, 1, x + 25 + GameData.avatarOffsets[unitCode][2], y + GameData.avatarOffsets[unitCode][3], GameData.spriteAnims[unitCode][0][0]);
        } else {
            MainCanvas.drawSprite(graphics, unitCode, 1, x + 40 + GameData.avatarOffsets[unitCode][0], y + GameData.avatarOffsets[unitCode][1], GameData.spriteAnims[unitCode][0][0]);
        }

        GameUtils.resetClip();
    }

    /**
     * Draws a three-line gauge with a dark border. Row 2c + 1 paints the full width and row 2c the
     * fill of width * value / max, with value capped at max; 60 wide at 30 of 120 fills 15. A max
     * of 0 draws nothing.
     */
    public final void drawGauge(int x, int y, int width, int max, int value, int colorIndex) {
        if (max != 0) {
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
     * Applies item effectId to unit: 0 to 2 heal HP, 3 to 5 restore MP, 6 restores both fully, 7
     * and 8 revive with 50 or 100 percent, and 9 raises a maximum. inBattle shows the numbers at
     * once; otherwise heals go to addHealing or addMpRestore.
     */
    final void applyBuffEffect(int effectId, BattleUnit unit, boolean inBattle) {
        switch (effectId) {
            case 0:
                this.applyHpChange(unit, 25, 20, inBattle);
                break;
            case 1:
                this.applyHpChange(unit, 55, 40, inBattle);
                break;
            case 2:
                this.applyHpChange(unit, 100, 0, inBattle);
                break;
            case 3:
                this.boostMana(unit, 30, 30, inBattle);
                break;
            case 4:
                this.boostMana(unit, 55, 50, inBattle);
                break;
            case 5:
                this.boostMana(unit, 100, 0, inBattle);
                break;
            case 6:
                this.applyHpChange(unit, 100, 0, inBattle);
                this.boostMana(unit, 100, 0, inBattle);
                break;
            case 7:
                unit.updateSkillState();
                this.pickRandomTarget(unit);
                this.applyHpChange(unit, 50, 0, inBattle);
                // In uiState 46, the item panel, the revived unit's action is not restarted.
                if (this.game.uiState != 46) {
                    unit.startAction(0);
                }
                break;
            case 8:
                unit.updateSkillState();
                this.pickRandomTarget(unit);
                this.applyHpChange(unit, 100, 0, inBattle);
                if (this.game.uiState != 46) {
                    unit.startAction(0);
                }
                break;
            case 9:
                // Id 9 raises the unit's max by 200 and always shows the message, even when
                // inBattle is false.
                unit.boostMax(200);
                this.game.showMessage("\u5bff\u547d\u4e0a\u9650\u589e\u52a0200", 0);
        }

    }

    /**
     * Draws the frame for the current uiState and moves the battle phase on. After the switch, the
     * two tutorials run in the menu and targeting states, and the flash overlay is drawn last over
     * everything.
     */
    @Override
    public final void paint(Graphics graphics)
    {
        switch(game.uiState)
        {
            case -70:
                switch(game.selectedTab)
                {
                    case 0:
                        updateField();
                        // Marker beside the actor, 15 pixels to the side given by its flag and 25
                        // above.
                        MainCanvas.drawSprite(this.graphics, 97, 0, player.offsetX+(player.flag==0?-15: 15), player.offsetY-25, 49);
                        if (slotPositions == null) {
                            slotPositions = new int[initialPositions.length][2];
                            for (int i = 0; i < slotPositions.length; i++) {
                                for (int j = 0; j < slotPositions[i].length; j++) {
                                    slotPositions[i][j] = initialPositions[i][j];
                                }
                            }
                        }
                        initMoveTables();
                        if (moveFrames > 0) {
                            moveFrames--;
                        }
                        facing = player.chosenAction;
                        // The top slot draws the effect image twice, anchored right of the point
                        // and then mirrored (transform 2) and anchored left, forming a symmetric
                        // pair.
                        this.graphics.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), 0, 91 + slotPositions[6][0], 204 + slotPositions[6][1], 10);
                        this.graphics.drawRegion(effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight(), 2, 91 + slotPositions[6][0], 204 + slotPositions[6][1], 6);
                        MainCanvas.drawSprite(this.graphics, 97, 0, 91, 204, centerFrames[facing]);
                        for (int i = 0; i < slotFrames.length; i++) {
                            // Frame column 0 highlights the action that is selected.
                            int j = i == facing ? 0 : 1;
                            MainCanvas.drawSprite(this.graphics, 97, 0, 91 + slotPositions[i][0], 204 + slotPositions[i][1], slotFrames[i][j]);
                        }
                        for (int i = 0; i < slotPositions.length - 1; i++) {
                            // Slot (facing + i) is eased toward the rest position of slot i,
                            // rotating the ring so the facing slot ends at the front; the last
                            // entry is left out of the modulus and is never moved by this loop.
                            int j = (facing + i) % (slotPositions.length - 1);
                            int dx = Math.abs(initialPositions[i][0] - slotPositions[j][0]);
                            int dy = Math.abs(initialPositions[i][1] - slotPositions[j][1]);
                            int stepX = dx / 3;
                            int stepY = dy / 3;
                            if (stepX <= 0) {
                                stepX = 1;
                            }
                            if (slotPositions[j][0] > initialPositions[i][0]) {
                                slotPositions[j][0] -= stepX;
                            } else if (slotPositions[j][0] < initialPositions[i][0]) {
                                slotPositions[j][0] += stepX;
                            }
                            if (stepY <= 0) {
                                stepY = 1;
                            }
                            if (slotPositions[j][1] > initialPositions[i][1]) {
                                slotPositions[j][1] -= stepY;
                            } else if (slotPositions[j][1] < initialPositions[i][1]) {
                                slotPositions[j][1] += stepY;
                            }
                        }
                        this.graphics.setClip(0, 0, 240, 320);
                        drawPlayerPanel();
                        break;
                    case 1:
                        updateField();
                        drawPlayerPanel();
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
                            int cellX = i % 4 * game.cellWidth + game.offsetX;
                            int cellY = i / 4 * game.cellHeight + game.offsetY;
                            int slot;
                            // Each page holds 8 skills and column / 2 picks the page, so slot =
                            // page * 8 + i; page 1 starts at slot 8.
                            if (((slot = (player.column / 2 << 1 << 2) + i) < player.skillSlots[0].length))
                            {
                                drawSkillIcon(player.skillSlots[0][slot], cellX, cellY);
                            }
                        }

                        if (player.getSkillId() >= 0)
                        {
                            // Text is laid out again only when scrollTicks is 1, which the key
                            // handlers set after each move.
                            if (GameUtils.scrollTicks == 1)
                            {
                                GameUtils.layoutText(("#2"+MainCanvas.getSkillName(player.getSkillId())+"("+(player.getSkillLevel() + 1)+"级"+")：#1"+MainCanvas.buildSkillText(player.getSkillId(), player.getSkillLevel())+"#回魔法消耗："+Math.abs(getSkillMpCost(player))), 130, 0);
                            }
                            GameUtils.drawScrollingText(69, 55, 160, 3);
                        }
                        this.graphics.setClip(0, 0, 240, 320);
                        this.graphics.setColor(0xFF0000);
                        // Page counter: "n/2" for player units and "n/1" for others.
                        GameUtils.drawText(this.graphics, player.column / 2 + 1 + "/" + (player.isPlayerUnit() ? 2 : 1), game.offsetX + 4 * game.cellWidth - 2, game.offsetY + 2 * game.cellHeight - 2, 36);
                        // unit.row gives the cursor's x cell (0 to 3) and column % 2 its y cell.
                        game.renderCursor(this.graphics, game.offsetX + 20 + player.row * game.cellWidth, game.offsetY + 20 + player.column % 2 * game.cellHeight);
                        break;
                    case 2:
                        updateField();
                        drawPlayerPanel();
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
                        game.petScreen.sellMode = true;
                        // While moveDelta is non-zero the item page slides: the old and new grids
                        // are drawn one page apart, and moveDelta grows by pageIndex >> moveFlag
                        // (at least 1) until it passes a full page and resets.
                        if (GameUtils.moveDelta != 0)
                        {
                            this.graphics.setClip((240 - game.pageIndex) / 2, 0, game.pageIndex, 320);
                            this.graphics.translate(0 + GameUtils.moveDelta, 0);

                            game.drawItemGrid(GameUtils.savedCursorY, GameUtils.savedScrollOffset, GameUtils.cellCount, false);

                            if (GameUtils.moveDelta > 0)
                            {
                                this.graphics.translate(-game.pageIndex, 0);
                            }
                            else if (GameUtils.moveDelta < 0)
                            {
                                this.graphics.translate(game.pageIndex, 0);
                            }

                            game.drawItemGrid(GameUtils.cursorY, GameUtils.scrollOffset, GameUtils.cellCount, false);

                            if (GameUtils.moveDelta > 0)
                            {
                                GameUtils.moveDelta += Math.max(1, game.pageIndex >> GameUtils.moveFlag++);
                            }
                            else if (GameUtils.moveDelta < 0)
                            {
                                GameUtils.moveDelta -= Math.max(1, game.pageIndex >> GameUtils.moveFlag++);
                            }
                            if ((GameUtils.moveDelta > game.pageIndex) || (GameUtils.moveDelta < -game.pageIndex))
                            {
                                GameUtils.moveDelta = 0;
                            }

                            GameUtils.resetTranslate();
                            GameUtils.resetClip();
                        }
                        else
                        {
                            game.drawItemGrid(GameUtils.cursorY, GameUtils.scrollOffset, GameUtils.cellCount, true);
                        }
                        if (game.petScreen.currentEntry()[1] > 0)
                        {
                            if (GameUtils.scrollTicks == 1)
                            {
                                GameUtils.layoutText((GameData.itemNames[game.petScreen.currentEntry()[0]]) + ":" + (game.petScreen.describeTarget()), 138, 0);
                            }
                            GameUtils.drawScrollingText(73, 54, 157, 4);
                        }
                }
                graphics.drawImage(game.buttonImages[1], 240, 320, 40);
                // Shows the info panel for the first enemy that isDying and has a non-zero max HP.
                for (int i = 0; i < enemyUnits.length; i++)
                {
                    if (enemyUnits[i].isDying() && enemyUnits[i].stats[11] != 0)
                    {
                        drawUnitInfo(enemyUnits[i]);
                        break;
                    }
                }
                break;
            case -30:
                updateField();
                break;
            case -15:
                updateResults();
                break;
            case 40:
                MainCanvas.resetView();
                if(MainCanvas.tipLines == null)
                {
                    MainCanvas.tipLines = GameUtils.wrapText(new String[]{"多融合妖兽才能快速提高能力，从而避免战斗死亡。", "妖兽可以通过融合增强能力，主角们则需要更换装备。", "免费大礼包里为你准备了强力坐骑，别忘了领取。"}[(byte)GameUtils.nextRandom(3)], GameUtils.panelHeight);
                }
                MainCanvas.drawTips();
                break;
            case 41:
                MainCanvas.resetView();
                GameUtils.showMessage("你要继续游戏么？", 8, 0);
                // The menu is centred vertically at (320 - 16 * items - 4) / 2; two items start at
                // 142.
                game.drawMenuList(120, 320-16*MainCanvas.menuItems.length-4>>1, 24);
                break;
            case 104:
                updateField();
                drawTargetMarkers();
                drawUnitInfo(getTarget(player));
                if (awaitingConfirm) {
                    GameUtils.drawBox(true, 0, 160, 240, 26);
                    GameUtils.drawPaletteText(0, "炼妖壶满，7500金增加5上限?", 120, 166, 17);
                }
                game.drawLeftButton(graphics);
                game.drawRightButton(graphics);
                break;
            case 106:
                updateField();
                // State 106 waits 5 ticks, then moves to 110 to settle the results.
                if (GameUtils.tick > 4)
                {
                    game.changeState(110);
                }
                break;
            case 107:
                updateField();
                // Wait a few ticks only when regenCount is positive; otherwise go on at once.
                if(regenCount > 0 && GameUtils.tick > 6 || regenCount <= 0)
                {
                    if(turnEffectsDue == 1)
                    {
                        applyTurnEffects(player);
                    }
                    // Units still in state 11 send the flow back to 106 until they finish.
                    if(hasActingUnit())
                    {
                        game.changeState(106);
                    }
                    else if(player.chosenAction == 1 && player.getSkillId() == 51 && getCreature(player.targetSide, player.targetUnitIndex).state == 12)
                    {
                        // A catch aimed at a creature already in state 12 fails before any
                        // animation.
                        game.changeState(106);
                        game.showMessage("妖兽已死亡,捕获失败", 1);
                        return;
                    }
                    else if(player.findEffect(6) != null)
                    {
                        // A rooted actor loses the turn and gets its reserved item back.
                        game.showMessage(player.title+" 被定身了", 1);
                        game.changeState(110);
                        if(player.reservedItem != -1)
                        {
                            game.petScreen.addItem(player.reservedItem, 1);
                            player.reservedItem = -1;
                        }
                    }
                    else
                    {
                        // Otherwise the actor's animation and the target effects start, and state
                        // 108 waits for them.
                        playActionEffect();
                        game.changeState(108);
                    }
                }
                break;
            case 108:
                updateField();
                // Plain attacks call setOffsetFrom with the first target and the tick on every
                // frame of this state.
                if(player.chosenAction == 0)
                {
                    if(!player.isPlayerUnit() || player.stats[39] != -1 || player.actionIndex == 2)
                    {
                        player.setOffsetFrom(targets[0], GameUtils.tick);
                    }
                    if(player.isPlayerUnit() && player.stats[39] == -1)
                    {
                        if(player.actionIndex == 2)
                        {
                            // State 111 starts at a point of the swing that depends on the group:
                            // endsWithin(9) for 67 and endsWithin(3) for 68.
                            if((player.group == 67) && player.endsWithin(9) || (player.group == 68) && player.endsWithin(3))
                            {
                                game.changeState(111);
                                player.counter = 0;
                            }
                        }
                        else
                        {
                            // counter works as a once-only latch: the action animation starts one
                            // time, and the count is reset to 0 when the state moves on to 111.
                            if(player.counter == 0)
                            {
                                GameUtils.tick = 0;
                                player.startAction(2);
                                player.counter++;
                            }
                        }
                    }
                    else
                    {
                        if(player.stats[39] == -1 && player.endsWithin(0) || player.stats[39] >= 0 && player.children[0].endsWithin(0))
                        {
                            if(player.stats[39] == -1 && player.isPlayerUnit())
                            {
                                if(player.endsWithin(0))
                                {
                                    if(player.actionIndex == 2)
                                    {
                                        game.changeState(111);
                                        player.counter = 0;
                                    }
                                    else
                                    {
                                        if(player.counter == 0)
                                        {
                                            GameUtils.tick = 0;
                                            player.startAction(2);
                                            player.counter++;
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
                                player.children[0].startAction(0);
                                player.children[1].startAction(0);
                            }
                        }
                    }
                }
                else
                {
                    // Other actions wait for the cast animation, then name the skill, the item or
                    // action 6 in a message.
                    if(player.stats[39] == -1 && player.endsWithin(0) || player.stats[39] >= 0 && player.children[0].endsWithin(0))
                    {
                        game.changeState(111);
                        if(player.stats[39] >= 0 && player.children != null)
                        {
                            player.children[0].startAction(0);
                            player.children[1].startAction(0);
                        }
                        if(player.chosenAction == 1)
                        {
                            game.showMessage(MainCanvas.getSkillName(player.getSkillId()), 1);
                        }
                        else if(player.chosenAction == 2)
                        {
                            game.showMessage(new StringBuffer().append("使用 ").append(PetScreen.itemName(player.reservedItem)).toString(), 1);
                        }
                        else if(player.chosenAction == 6)
                        {
                            game.showMessage("使用 灭", 1);
                        }
                    }
                }
                break;
            case 110:
                updateField();
                // State 110 waits 5 ticks and for floating numbers to finish, then settles units
                // at 0 HP and checks for the end of the battle.
                if (GameUtils.tick > 4 && GameUtils.activeEffectCount == 0)
                {
                    for(int i = 0; i < turnOrder.length; i++)
                    {
                        BattleUnit unit;
                        if((unit = getSlotCreature(i)).state != -1 && unit.state != 12 && unit.stats[10] <= 0)
                        {
                            // Only present units not yet in state 12 are switched, so each one's
                            // death handling runs once.
                            unit.state = 12;
                            if(unit.findEffect(5) != null && player.stats[23] != unit.stats[23])
                            {
                                // Effect 5 on the dying unit hurts the current actor when they are
                                // on different sides (stats[23]); the hit is 8% of stats[11] if
                                // isScriptedEnemy holds, else the full amount.
                                int damage = isScriptedEnemy(player) ? (-player.stats[11]<<3)/100 : -player.stats[11];
                                player.changeHp(damage);
                                showDamage(player, damage, DMG_NORMAL);
                            }
                            // Read effect 4 before clearEffects clears it, so it can be put back
                            // after.
                            boolean recovery = unit.findEffect(4) != null;
                            unit.clearEffects();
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
                // For plain attacks, sprites[0] is reset before the finished check below.
                if(player.chosenAction == 0)
                {
                    sprites[0].frameTicks = 0;
                    sprites[0].frameIndex = -1;
                }
                if(sprites[0].endsWithin(0))
                {
                    for(int i = 0; i < targets.length; i++)
                    {
                        switch(targets[i].state)
                        {
                            default:
                                break;
                            case 9:
                                if(targets[i].isPlayerUnit())
                                {
                                    targets[i].startAction(4);
                                }
                                else
                                {
                                    targets[i].startAction(3);
                                }
                                if(player.chosenAction == 1 && player.getSkillId() == 51)
                                {
                                    // Catch chance is 100 minus the level minus half the HP
                                    // percent. For example, level 10 at 60% HP gives 100 - 10 - 30
                                    // = 60.
                                    int catchRate = 100 - targets[i].stats[17] - targets[i].stats[10] * 100 / targets[i].stats[11] / 2;
                                    // During the capture tutorial the catch always succeeds
                                    if(!((captureStep >= 0 && captureStep < captureSteps || GameUtils.chance(catchRate)) &&
                                        captureCreature(targets[i]) == 1))
                                    {
                                        if(game.townScreen.unitCount >= game.townScreen.maxUnits)
                                        {
                                            game.showMessage("炼妖壶满，不能获得妖兽。", 0);
                                        }
                                        else
                                        {
                                            game.showMessage("捕获失败。妖兽血越少，捕获成功率越高。", 0);
                                        }
                                        MainCanvas.setFrameTime(500);
                                        targets[i].restoreSavedPosition();
                                    }
                                    else
                                    {
                                        targets[i].state =-1;
                                        targets[i].moved = true;
                                        // The caught creature adds stats[13] + 1 to the value paid
                                        // out on the results page.
                                        captured+=targets[i].stats[13]+1;
                                    }
                                    targets[i].offsetX+=2;
                                    targets[i].offsetY-=2;
                                }
                                continue;
                        }
                    }
                    // Effects are resolved after every target's hit reaction has started.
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
                updateField();
                break;
            case 112:
                updateField();
                if (GameUtils.tick > 10)
                {
                    game.changeState(110);
                }
                break;
        }
        // Tutorials advance only while the menu or the target screen is up.
        if(game.uiState == -70 || game.uiState == 104)
        {
            // Scripted battle tutorial hints
            if(game.messageTimer == 0 && tutorialStep < tutorialSteps)
            {
                hintDelay++;
            }
            if(game.messageTimer == 0 && hintDelay >= 10)
            {
                hintDelay = 0;
                switch(tutorialStep)
                {
                   // Every step raises tutorialStep by one, so each case runs once; the handleKey
                   // calls press keys for the player to show the menu flow.
                   case -1: tutorialStep++ ;
                       game.showMessage("在这里#1选择本轮动作", 3);
                   break;
                   case 0: tutorialStep++ ;
                       game.showMessage("当前默认的动作是#1普通攻击", 3);
                   break;
                   case 1: tutorialStep++ ;
                       handleKey(53);
                   break;
                   case 2: tutorialStep++ ;
                       handleKey(53);
                   break;
                   case 3: tutorialStep++ ;
                       game.showMessage("也可以使用#1技能攻击", 3);
                   break;
                   case 4: tutorialStep++ ;
                       handleKey(-4);
                   break;
                   case 5: tutorialStep++ ;
                       handleKey(53);
                   break;
                   case 6: tutorialStep++ ;
                       game.showMessage("这里是可以选择的技能，使用技能会消耗#4魔法", 3);
                   break;
                   case 7: tutorialStep++ ;
                       handleKey(53);
                   break;
                   case 8: tutorialStep++ ;
                       handleKey(53);
                   break;
                   case 9: tutorialStep++ ;
                       handleKey(-4);
                   break;
                   case 10: tutorialStep++ ;
                       game.showMessage("如果血量过低，可以#1使用药品#0回复", 3);
                   break;
                   case 11: tutorialStep++ ;
                       game.showMessage("基础的战斗非常简单的，#1消灭眼前的敌人吧", 3);
                   break;
                   case 12: tutorialStep++ ;
                       handleKey(-3);
                   break;
                   
                }

            }
            // Scripted capture tutorial
            if(captureStep >= 0 && captureStep < captureSteps)
            {
                if(game.messageTimer == 0)
                {
                    hintDelay++;
                }
                if(game.messageTimer == 0 && hintDelay >= 10)
                {
                    hintDelay = 0;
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
                        // by setting chosenAction = 3 and calling advanceTurn, so the steps stay with
                        // the named lead character.
                        if(player.fighting == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                handleKey(53);
                            }
                            else
                            {
                                player.chosenAction = 3;
                                player.targetUnitIndex = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 3:
                        captureStep++;
                    break;
                    case 4:
                        captureStep++;
                        game.showMessage("#1火灵兽#0已经受伤了，开始#1捕捉#0吧。", 3);
                    break;
                    case 5:
                        if(player.fighting == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(-4);
                                captureStep++;
                            }
                            else
                            {
                                player.chosenAction = 3;
                                player.targetUnitIndex = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 6:
                        if(player.fighting == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                captureStep++;
                            }
                            else
                            {
                                player.chosenAction = 3;
                                player.targetUnitIndex = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 7:
                        if(player.fighting == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(-4);
                                captureStep++;
                            }
                            else
                            {
                                player.chosenAction = 3;
                                player.targetUnitIndex = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    case 8:
                        if(player.fighting == 1 && player.state != -1)
                        {
                            if(player.title.equals("南宫云飞"))
                            {
                                handleKey(53);
                                handleKey(53);
                            }
                            else
                            {
                                player.chosenAction = 3;
                                player.targetUnitIndex = (short)player.flags;
                                advanceTurn(1);
                            }
                        }
                    break;
                    }

                }
            }
        }
        // The overlay is drawn last so that it covers the whole frame.
        drawFlash(graphics, 0, 0, 240, 320);
    }

   /**
    * Loading screen, drawn only while game.cursorX is 0. Step 1 resets it to 0, and isModal sets
    * it to 1 in state -30.
    */
   @Override
   public final void drawProgress(Graphics g, int x, int y, int w, int h) {
      if(this.game.cursorX == 0) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         MainCanvas.drawTips();
         GameUtils.drawPaletteText(3, "载入中...", 235, 316, 40);
      }

   }

   public final void moveCursor(BattleUnit unit) {
      byte maxColumn;
      // The column limit is 2 during uiState 2, or during 45 when the unit is not player-owned
      // (unitKind != 1); otherwise it is 2 only for a player unit whose stats[39] is
      // non-negative, and 1 for any other unit.
      if(this.game.uiState != 2 && (this.game.uiState != 45 || unit.unitKind != 1)) {
         if(unit.isPlayerUnit() && unit.stats[39] >= 0) {
            maxColumn = 2;
         } else {
            maxColumn = 1;
         }
      } else {
         maxColumn = 2;
      }

      // keyCode -1 and -2 step the column, -3 and -4 step the row; any other value leaves the
      // cursor unchanged.
      if(keyCode == -1) {
         GameUtils.scrollTicks = 1;
         unit.column = (byte)(unit.column - 1);
         // Moving left from the first column wraps to the last column (maxColumn), so the cursor
         // cycles instead of stopping at an edge.
         if(unit.column < 0) {
            unit.column = maxColumn;
         }
      } else if(keyCode == -2) {
         GameUtils.scrollTicks = 1;
         unit.column = (byte)(unit.column + 1);
         if(unit.column > maxColumn) {
            unit.column = 0;
         }
      } else if(keyCode == -3) {
         GameUtils.scrollTicks = 1;
         unit.row = (byte)(unit.row - 1);
         if(unit.row < 0) {
            unit.row = 3;
         }
      } else if(keyCode == -4) {
         GameUtils.scrollTicks = 1;
         unit.row = (byte)(unit.row + 1);
         if(unit.row > 3) {
            unit.row = 0;
         }
      }

   }

   /**
    * Applies a skill outside battle: 15 and 25 heal a percent of max HP (25 also revives), and 22
    * and 54 heal a flat X, all through applyHpChange with inBattle false. Every skill then has its
    * MP cost passed to addSp.
    */
   final void applySkill(BattleUnit src, BattleUnit tgt) {
      int dmg = 0;
      switch(src.getSkillId()) {
         case 25:
            tgt.updateSkillState();
            this.pickRandomTarget(tgt);
            // falls through
         case 15:
            dmg = GameUtils.percentOf(tgt.stats[11], getSkillValueX(src));
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         case 22:
            dmg = getSkillValueX(src);
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         case 54:
            dmg = getSkillValueX(src);
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         default:
            break;
      }

      src.addSp(getSkillMpCost(src));
   }

   @Override
   public final boolean isModal() {
      switch(this.game.uiState) {
         case -30:
            this.game.cursorX = 1;
            // The progress countdown drops by one each time isModal runs in state -30; startBattle
            // fires on the call that brings it to zero or below.
            short remaining = (short)(this.game.progressValue - 1);
            this.game.progressValue = remaining;
            if(remaining <= 0) {
               this.startBattle();
            }
            break;
         case -15:
            // Results tab 6, reached after the last page, leaves the battle.
            if(this.game.selectedTab == 6) {
               this.finishBattle();
            }
            break;
         default:
            break;
      }

      return true;
   }

   @Override
   public final void load() {
   }

   public final void drawItemIcon(int idx, int x, int y) {
      if(this.itemIcons[idx] == null) {
         // The inner null check repeats the outer one, so each icon is loaded at most once and
         // then cached in itemIcons.
         if(this.itemIcons[idx] == null) {
            // Ids 0 to 9 use the item sheet directly. 10 to 29 and 30 to 59 share one icon per
            // pair of ids, so 13 is weapon icon 1. 60 and above index the last sheet from 0.
            if(idx <= 9) {
               this.itemIcons[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/item.png", idx);
            } else if(idx <= 29) {
               this.itemIcons[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/weapon.png", (idx - 10) / 2);
            } else if(idx <= 59) {
               this.itemIcons[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/equitpment.png", (idx - 30) / 2);
            } else {
               this.itemIcons[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/za.png", idx - 60);
            }
         }
      }

      this.graphics.drawImage(this.itemIcons[idx], x + 3, y + 3, 20);
   }

   /**
    * Clears battle references and sprite slots, puts the town screen back in mode 0 with its
    * images released, and empties the icon caches.
    */
   @Override
   public final void unload() {
      this.enemyUnits = null;
      this.player = null;
      this.heroShadow = null;
      this.creatureShadow = null;
      this.rank = 0;
      this.game.selectedItem = -1;
      this.clearSlots();
      if(this.game.townScreen != null) {
         this.game.townScreen.mode = 0;
         this.game.townScreen.releaseImages();
      }

      this.releaseIcons();
   }

   public final void applyGoldChange() {
      // goldDelta holds the pending gold delta here. A positive value is added and announced; a
      // negative value is subtracted with gold floored at 0, and the message shows the amount as
      // positive.
      if(this.goldDelta > 0) {
         this.game.gold = this.game.gold + this.goldDelta;
         this.game.showMessage(new StringBuffer().append("获得金钱").append(this.goldDelta).toString(), 1);
      } else if(this.goldDelta < 0) {
         this.game.gold = this.game.gold + this.goldDelta;
         if(this.game.gold <= 0) {
            this.game.gold = 0;
         }

         this.game.showMessage(new StringBuffer().append("失去金钱").append(-this.goldDelta).toString(), 1);
      }

      this.goldDelta = 0;
   }

   /**
    * Frees battle-only images, the effect sprite slots, the magic images and the animations;
    * handleKey calls it when the game-over prompt is confirmed.
    */
   public final void endBattle() {
      this.annihilateUsed = false;
      this.releaseIcons();
      this.backgroundImage = null;
      this.upArrowImage = null;
      this.effectImage = null;
      this.resetCounter();
      MainCanvas.clearSlot(80);
      MainCanvas.clearSlot(98);
      MainCanvas.clearSlot(99);
      MainCanvas.clearSlot(100);
      MainCanvas.clearSlot(101);
      MainCanvas.clearSlot(138);

      for(int i = 0; i < GameData.magicImages.length; ++i) {
         GameData.magicImages[i] = null;
      }

      config = null;
      this.effects = null;
      this.sprites = null;
      this.targets = null;
   }

   final void drawBackground() {
      this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
      this.graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < this.starX.length; ++i) {
         this.graphics.drawImage(this.starImage, this.starX[i], this.starY[i], 3);
         // Each star drifts upward by 5 pixels per frame and restarts at 147 once it passes 0, so
         // the stars loop endlessly.
         this.starY[i] -= 5;
         if(this.starY[i] < 0) {
            this.starY[i] = 147;
         }
      }

   }

   /**
    * Enters the menu phase: advanceTurn(0) picks the first ally that can choose and opens its
    * menu. The loading tips are cleared.
    */
   public final void startBattle() {
      this.barAnimState = 1;
      this.game.uiState = -70;
      this.advanceTurn(0);
      this.initMenu();
      GameUtils.scrollTicks = 1;
      this.initMoveTables();
      MainCanvas.tipLines = null;
   }

   /**
    * Frees sprite slots: effect sheets 104 and 105, the two extra sprites of each player unit with
    * stats[39] >= 0, and slots 0 to 68.
    */
   public final void clearSlots() {
      MainCanvas.clearSlot(104);
      MainCanvas.clearSlot(105);
      if(this.playerUnits != null) {
         for(int i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i].isPlayerUnit() && this.playerUnits[i].stats[39] >= 0) {
               MainCanvas.clearSlot(this.playerUnits[i].stats[39]);
               MainCanvas.clearSlot(this.playerUnits[i].group + 2);
               this.playerUnits[i].children = null;
            }
         }
      }

      for(byte slot = 0; slot <= 68; ++slot) {
         MainCanvas.clearSlot(slot);
      }
   }

   /**
    * Draws the item target list: one row per slotOrder entry with portrait, HP and MP gauges,
    * name, element and level. The highlight covers targetSpan entries starting at selectedItem.
    */
   public final void drawBattleList() {
      GameUtils.drawBox(false, 0, 0, 240, 320);

      for(byte i = 0; i < this.game.petScreen.targetCount; ++i) {
         BattleUnit unit = this.playerUnits[this.game.petScreen.slotOrder[i]];
         // the cursor covers targetSpan consecutive entries starting at selectedItem
         boolean selected = (i + this.game.petScreen.targetCount - this.game.selectedItem) % this.game.petScreen.targetCount < this.game.petScreen.targetSpan;
         byte unitIndex = this.game.petScreen.slotOrder[i];
         this.drawCreatureSlot(selected, 50, 8, 10, unitIndex, i);
         int rowY = 12 + i * 50;
         int[][] gauges = new int[][]{{this.playerUnits[unitIndex].stats[10], this.playerUnits[unitIndex].stats[11]}, {this.playerUnits[unitIndex].stats[8], this.playerUnits[unitIndex].stats[9]}};
         byte[] colors = new byte[]{(byte)1, (byte)2};

         for(int line = 0; line < 2; ++line) {
            this.graphics.setColor(16711935);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawString(" ", 10, 10, 20);
            this.drawGauge(138, rowY + line * 18 + 12, 70, gauges[line][1], gauges[line][0], line);
            GameUtils.drawNumberAligned(gauges[line][0], 167, rowY + line * 18, 1, colors[line]);
            GameUtils.drawNumberAligned(gauges[line][1], 178, rowY + line * 18, 0, colors[line]);
            GameUtils.drawFrame(170, rowY + line * 18, colors[line]);
         }

         GameUtils.drawPaletteText(1, unit.title, 59, 9 + i * 50, 20);
         GameUtils.drawPaletteText(1, GameUtils.elementNames[unit.stats[16]], 59, 29 + i * 50, 20);
         GameUtils.drawNumberAligned(unit.stats[17], 75, 33 + i * 50, 0, 3);
         GameUtils.drawPaletteText(0, "级", 80 + GameUtils.charWidthUnit, 29 + i * 50, 20);
         unit.applyRegen();
      }

      // After a use, waitTimer counts up to 12. Then, if the item has run out, the panel closes
      // and party slots 1 and 2 are restored from partyUnits.
      if(this.game.petScreen.waitTimer > 0) {
         this.game.petScreen.waitTimer = (byte)(this.game.petScreen.waitTimer + 1);
         if(this.game.petScreen.waitTimer > 12) {
            this.game.petScreen.waitTimer = 0;
            if(this.game.petScreen.currentEntry()[1] <= 0) {
               this.game.petScreen.closeSubmenu();
               this.game.townScreen.party[1] = this.game.townScreen.partyUnits[0];
               if(this.game.townScreen.partyUnits[1].fighting == 1) {
                  this.game.townScreen.party[2] = this.game.townScreen.partyUnits[1];
               }
            }
         }
      }

      this.game.drawLeftButton(this.graphics);
      this.game.drawRightButton(this.graphics);
   }

   /**
    * Builds the item target list from party members that are present and fighting, then enters
    * uiState 46. For item 9, a member with a linked unit is swapped for it in the party array, and
    * slots 1 and 2 without one are left out.
    */
   final void openItemPanel() {
      this.playerUnits = this.game.townScreen.party;
      this.game.petScreen.targetCount = 0;

      for(byte i = 0; i < this.playerUnits.length; ++i) {
         if(this.playerUnits[i].state != -1 && this.playerUnits[i].fighting == 1) {
            PetScreen data = this.game.petScreen;
            data.slotOrder[data.targetCount++] = i;
            if(this.game.petScreen.currentEntry()[0] == 9) {
               if(null != this.playerUnits[i].linkedUnit) {
                  this.playerUnits[i] = this.playerUnits[i].linkedUnit;
               } else if(i == 1 || i == 2) {
                  data.targetCount = (byte)(data.targetCount - 1);
               }
            }
         }

         // healBuffer and mpBuffer are cleared for every slot, listed or not.
         this.playerUnits[i].healBuffer = null;
         this.playerUnits[i].mpBuffer = null;
      }

      if(this.game.petScreen.targetCount == 0) {
         this.game.showMessage("没有妖兽参战", 0);
      } else {
         this.game.selectedItem = 0;
         this.game.petScreen.waitTimer = 0;
         // The current uiState is saved in previousState before it is switched to 46, so the origin
         // can be checked on the next line.
         this.game.previousState = this.game.uiState;
         this.game.petScreen.targetSpan = (byte)1;
         // Skill 23 opened from state 2 or 45 selects four entries at once.
         if((this.game.previousState == 2 || this.game.previousState == 45) && this.game.petScreen.selectedPet.getSkillId() == 23) {
            this.game.petScreen.targetSpan = (byte)4;
         }

         this.game.uiState = 46;
      }
   }

    /**
     * Draws present allies with shadows. Units with stats[39] >= 0 draw their two child sprites,
     * others their own sprite, and HP bars show when barSide is 1.
     */
    private void drawAllyUnits(){
        for(int i = 0; i < playerUnits.length; ++i){
            if(playerUnits[i].state != -1){
                if(playerUnits[i].actionIndex != 7 && playerUnits[i].actionIndex != 6 && playerUnits[i].stats[39] >= 0){
                    // two-part unit: the second part is drawn at an offset given by the first part's group
                    drawShadow(graphics, playerUnits[i]);
                    // The second part is drawn before the first, so the first part appears on top.
                    // Frame indices are doubled because spriteAnims stores two entries per frame.
                    MainCanvas.drawSprite(graphics, playerUnits[i].children[1].group, playerUnits[i].flag, playerUnits[i].offsetX + GameUtils.spriteOffsets[playerUnits[i].children[0].group][0], playerUnits[i].offsetY - GameUtils.spriteOffsets[playerUnits[i].children[0].group][1], GameData.spriteAnims[playerUnits[i].children[1].group][playerUnits[i].children[1].actionIndex][playerUnits[i].children[1].frameIndex << 1]);
                    MainCanvas.drawSprite(graphics, playerUnits[i].children[0].group, playerUnits[i].flag, playerUnits[i].offsetX, playerUnits[i].offsetY, GameData.spriteAnims[playerUnits[i].children[0].group][playerUnits[i].children[0].actionIndex][playerUnits[i].children[0].frameIndex << 1]);
                } else if(playerUnits[i].isPlayerUnit() || !playerUnits[i].isPlayerUnit() && playerUnits[i].actionIndex != 7){
                    drawShadow(graphics, playerUnits[i]);
                    MainCanvas.drawSprite(graphics, playerUnits[i].group, playerUnits[i].flag, playerUnits[i].offsetX, playerUnits[i].offsetY, GameData.spriteAnims[playerUnits[i].group][playerUnits[i].actionIndex][playerUnits[i].frameIndex << 1]);
                }

                if(playerUnits[i].actionIndex != 6 || config.kind != 1){
                    if(playerUnits[i].actionIndex == 7 && !playerUnits[i].isPlayerUnit()){
                        MainCanvas.drawSprite(graphics, config.group, playerUnits[i].flag, playerUnits[i].offsetX, playerUnits[i].offsetY, GameData.spriteAnims[config.group][config.actionIndex][config.frameIndex << 1]);
                    }
                }

                if(barSide == 1 && playerUnits[i].isActive()){
                    drawHpBar(playerUnits[i].offsetX, playerUnits[i].offsetY, playerUnits[i].stats[11], playerUnits[i].stats[10]);
                }
            }
        }
    }

    /**
     * Enemies in action 7 are drawn with the shared config animation and no shadow; HP bars show
     * when barSide is -1.
     */
    private void drawEnemyUnits(){
        for(int i = 0; i < enemyUnits.length; ++i){
            if(enemyUnits[i].state != -1){
                if(enemyUnits[i].actionIndex != 7){
                    drawShadow(graphics, enemyUnits[i]);
                    MainCanvas.drawSprite(graphics, enemyUnits[i].group, enemyUnits[i].flag, enemyUnits[i].offsetX, enemyUnits[i].offsetY, GameData.spriteAnims[enemyUnits[i].group][enemyUnits[i].actionIndex][enemyUnits[i].frameIndex << 1]);
                } else{
                    MainCanvas.drawSprite(graphics, config.group, enemyUnits[i].flag, enemyUnits[i].offsetX, enemyUnits[i].offsetY, GameData.spriteAnims[config.group][config.actionIndex][config.frameIndex << 1]);
                }

                if(barSide == -1 && enemyUnits[i].isActive()){
                    drawHpBar(enemyUnits[i].offsetX, enemyUnits[i].offsetY, enemyUnits[i].stats[11], enemyUnits[i].stats[10]);
                }
            }
        }
    }

    /**
     * Draws and advances effect sprites with kind 1, flipped against the flag they were given
     * (flag ^ 1).
     */
    private void drawEffects(){
        for(int i = 0; i < sprites.length; ++i){
            if(sprites[i].kind == 1){
                Animation effect = sprites[i];
                if(effect.kind == 1){
                    MainCanvas.drawSprite(graphics, effect.group, effect.flag ^ 0x1, effect.offsetX, effect.offsetY, GameData.spriteAnims[effect.group][effect.actionIndex][effect.frameIndex << 1]);
                }
                effect.advance();
            }
        }
    }

    /**
     * Enemies get a fixed marker sprite and allies the animated cursor, each placed 15 pixels left
     * when the flag is 0 and right otherwise, and 25 above.
     */
    private void drawTargetMarkers(){
        for(int i = 0; i < enemyUnits.length; ++i){
            BattleUnit unit = enemyUnits[i];
            if(unit.targetMarked){
                MainCanvas.drawSprite(graphics, 97, 0, unit.offsetX + (unit.flag == 0 ? -15 : 15), unit.offsetY - 25, 49);
            }
        }

        for(int i = 0; i < playerUnits.length; ++i){
            BattleUnit unit = playerUnits[i];
            if(unit.targetMarked){
                game.drawSmoothCursor(graphics, unit.offsetX + (unit.flag == 0 ? -15 : 15), unit.offsetY - 25);
            }
        }
    }

    /**
     * Enters targeting (104) for the current choice, picks the first target and marks its range.
     */
    private void selectTargets(){
        GameUtils.tick = 0;
        game.uiState = 104;
        byte range = getTargetRange(player);
        // The sign of the target range picks the side, and the magnitude comes from stats[23]. A
        // negative range negates targetSide.
        player.targetSide = (byte)(range < 0 ? -player.stats[23] : player.stats[23]);
        // targetFilter is the filter used by the unit search: 0 accepts any present unit, 1 only active
        // units, and 2 only units in state 12. Items 7 and 8 and skill 25 use filter 0.
        player.targetFilter = 1;
        if(player.chosenAction == 2){
            if(player.reservedItem == 7 || player.reservedItem == 8){
                player.targetFilter = 0;
            }
        } else if(player.chosenAction == 1 && player.getSkillId() == 25){
            player.targetFilter = 0;
        }

        // A remembered enemy is reused only for a single hostile target that is still active.
        if(focus != -1 && player.targetSide == -1 && enemyUnits[focus].isActive() && Math.abs(getTargetRange(player)) == 1){
            player.targetUnitIndex = focus;
        } else{
            player.targetUnitIndex = findCreatureIndex(player.targetSide, 0, player.targetFilter);
        }
        markAttackRange();
        updateBonusLevel();
    }

    private void updateBonusLevel(){
        if(player.chosenAction == 0){
            setBonusLevel(player.stats[16], getTarget(player).stats[16]);
        } else if(player.chosenAction == 1){
            // Skills compare the element of the skill id against the target's stats[16],
            // instead of the actor's own stats[16].
            setBonusLevel(GameData.skillElements[player.getSkillId()], getTarget(player).stats[16]);
        } else{
            // Modes other than 0 and 1 do not compare elements, and the bonus level is reset instead.
            bonusLevel = (byte)0;
        }
    }

    /**
     * On confirm, checks that the action can proceed (capture limits, skill 25 needs a downed
     * target, item usability), remembers an enemy focus and passes the turn. -7 returns to the
     * menu. -1 and -2 move the selection unless the range is 10.
     */
    private void handleTargetKeys(){
        int pivot;
        if(keyCode == -6 || keyCode == 53 || keyCode == -5){
            if(player.chosenAction == 1){
                if(player.getSkillId() == 51){
                    // In scripted battles, capture works only on maps 60 to 73, and enemies of
                    // group 27 and above cannot be caught at all.
                    if(actionMode == -1 && (game.townScreen.mapId < 60 || game.townScreen.mapId > 73)){
                        game.showMessage("\u4e0d\u80fd\u6355\u83b7", 0);
                        return;
                    }
                    if(getTarget(player).group >= 27){
                        game.showMessage("\u8fd9\u4e2a\u654c\u4eba\u4e0d\u80fd\u6355\u83b7", 0);
                        return;
                    }
                    if(game.townScreen.unitCount >= game.townScreen.maxUnits){
                        // Below 20 slots, a full store offers to buy more capacity instead of
                        // refusing outright.
                        if(game.townScreen.maxUnits < 20){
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
            } else if(player.chosenAction == 2){
                if(!canActWithEffect(player.reservedItem, getTarget(player))){
                    game.showMessage("\u65e0\u6cd5\u4f7f\u7528!", 0);
                    return;
                }
                // The item is used up only after canActWithEffect passes, and before the turn advances.
                game.petScreen.removeItem(player.reservedItem, 1);
            }
            if(player.targetSide == -1){
                focus = (byte)player.targetUnitIndex;
            }
            advanceTurn(1);
        }
        if(keyCode == -7){
            clearTargetMarks(false);
            game.uiState = -70;
            initMenu();
        } else if(getTargetRange(player) != 10){
            short previousTarget = player.targetUnitIndex;
            if(keyCode == -1){
                byte side = player.targetSide;
                pivot = player.targetUnitIndex - 1;
                byte filter = player.targetFilter;
                BattleUnit[] units;
                if(side == 1){
                    units = playerUnits;
                } else{
                    units = enemyUnits;
                }
                // search backwards for the previous selectable unit, -1 if none
                short found = (short)pivot;
                search:
                while(true){
                    if(found < 0){
                        found = -1;
                        break;
                    }
                    switch(filter){
                        case 0:
                            if(units[found].state != -1){
                                break search;
                            }
                            break;
                        case 1:
                            if(units[found].isActive()){
                                break search;
                            }
                            break;
                        case 2:
                            if(units[found].state == 12){
                                break search;
                            }
                            break;
                        default:
                            break;
                    }
                    --found;
                }

                if(found != -1){
                    player.targetUnitIndex = found;
                }
            } else if(keyCode == -2){
                // Moving right is allowed only if a selectable unit lies after the last marked
                // one; the selection itself then moves to the next selectable index after the
                // current target.
                pivot = 0;
                for(int i = player.targetUnitIndex; i < (player.targetSide == 1 ? playerUnits : enemyUnits).length; ++i){
                    if(getCreature(player.targetSide, i).targetMarked){
                        pivot = i;
                    }
                }

                if(findCreatureIndex(player.targetSide, pivot + 1, player.targetFilter) != -1){
                    player.targetUnitIndex = findCreatureIndex(player.targetSide, player.targetUnitIndex + 1, player.targetFilter);
                }
            }

            // Marks and the element bonus are redone only when the selection changed.
            if(previousTarget != player.targetUnitIndex){
                clearTargetMarks(false);
                markAttackRange();
                updateBonusLevel();
            }
        }
    }

    /**
     * Prepares the ring menu for the actor. canAct is rebuilt from effect 7 (no attack), effect 8
     * (no skills) and actionMode 1 (flee), and a confused actor skips its menu at once.
     */
    private void initMenu(){
        GameUtils.tick = 0;
        game.selectedTab = 0;
        initialState = bonusStat;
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

        if(player.findEffect(9) != null){
            advanceTurn(1);
        }
    }

    /**
     * Marks |range| selectable units, starting at the selected one and moving forward. For
     * example, range -3 from index 1 marks the next three selectable enemies from 1 on, stopping
     * early at the end of the side.
     */
    private void markAttackRange(){
        int marked = 0;
        int range = Math.abs(getTargetRange(player));
        if(range != 10){
            int index = player.targetUnitIndex;
            while(marked < range){
                index = findCreatureIndex(player.targetSide, index, player.targetFilter);
                if(index == -1){
                    return;
                }
                getCreature(player.targetSide, index).targetMarked = true;
                ++marked;
                ++index;
            }
        } else{
            // range 10 targets the acting unit itself
            player.targetMarked = true;
        }
    }

    /**
     * Starts the actor's animation and one effect sprite per target for its choice. Effect id 58
     * or 59 is a plain attack, the skill id is used for skills, 60 for items and 61 for action 6.
     */
    private void playActionEffect(){
        for(int i = 0; i < sprites.length; ++i){
            sprites[i].kind = -1;
        }
        byte effectId = 0;
        switch(player.chosenAction){
            case 0:
                if(player.title.equals(GameData.heroNames[1])){
                    effectId = 59;
                } else{
                    effectId = 58;
                }
                player.startAction(1);
                break;
            case 1:
                effectId = player.getSkillId();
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
                            player.startAction(3);
                        } else{
                            player.startAction(2);
                        }
                        break;
                }
                break;
            case 2:
                if(player.isPlayerUnit() && player.stats[39] == -1){
                    player.startAction(3);
                } else{
                    player.startAction(2);
                }
                effectId = 60;
                break;
            case 3:
                effectId = 58;
                // Mode 3 sets state 7 directly rather than going through startAction.
                player.state = 7;
                break;
            case 6:
                if(player.isPlayerUnit() && player.stats[39] == -1){
                    player.startAction(3);
                } else{
                    player.startAction(2);
                }
                effectId = 61;
                break;
        }
        effectsBehind = false;
        if(effectId == 3 || effectId == 8 || effectId == 14 || effectId == 18 || effectId == 23 || effectId == 24 || effectId == 30 || effectId == 46 || effectId == 47 || effectId == 56){
            effectsBehind = true;
        }
        // Plain attacks and defending create no target sprites.
        if(player.chosenAction != 0 && player.chosenAction != 3){
            if(effectId == 60){
                for(int i = 0; i < targets.length; ++i){
                    // Effect sprites are indexed by target slot, so sprites must hold at least as
                    // many entries as targets.
                    sprites[i].init(127, 0, targets[i].flag, targets[i].offsetX, targets[i].offsetY - 15);
                }
            } else if(effectId == 61){
                for(int i = 0; i < targets.length; ++i){
                    sprites[i].init(138, 0, targets[i].flag, targets[i].offsetX, targets[i].offsetY - 15);
                }
            } else if(effectId >= 50){
                // Skill ids 50 and above use group sheets: group 67 draws pose id - 50 from sheet
                // 104, and group 68 draws pose id - 54 from sheet 105.
                if(player.group == 67){
                    int pose = effectId - 50;
                    for(int i = 0; i < targets.length; ++i){
                        sprites[i].init(104, pose, targets[i].flag, targets[i].offsetX, targets[i].offsetY);
                    }
                } else if(player.group == 68){
                    int pose = effectId - 54;
                    for(int i = 0; i < targets.length; ++i){
                        sprites[i].init(105, pose, targets[i].flag, targets[i].offsetX, targets[i].offsetY);
                    }
                }
            } else{
                // Other skills use the tens digit to pick the sheet (0 gives 80, 1 to 4 give 98 to
                // 101) and the units digit as the pose. For example, skill 23 uses sheet 99, pose
                // 3.
                int tens = effectId / 10;
                int pose = effectId % 10;
                for(int i = 0; i < targets.length; ++i){
                    sprites[i].init(tens == 0 ? 80 : tens + 98 - 1, pose, targets[i].flag, targets[i].offsetX, targets[i].offsetY);
                }
            }
        }
    }

    /**
     * Settles target states (0 HP to 12), then decides. All enemies down or gone is a win with
     * rank 1. All allies down either restores the party and leaves (battleMode non-zero) or shows
     * the game-over tips (40). Otherwise the next actor after activeIndex moves.
     */
    private void checkBattleEnd(){
        setUnitState(0);
        game.cursorX = 0;
        int enemiesOut = 0;
        for(int i = 0; i < enemyUnits.length; ++i){
            if(enemyUnits[i].state == 12 || enemyUnits[i].state == -1){
                ++enemiesOut;
            }
        }

        if(enemiesOut >= enemyUnits.length){
            game.changeState(-15);
            rank = (byte)1;
        } else{
            int alliesOut = 0;
            for(int i = 0; i < playerUnits.length; ++i){
                if(playerUnits[i].state == 12){
                    attackPower = (byte)0;
                }
                if(playerUnits[i].state == 12 || playerUnits[i].state == -1){
                    ++alliesOut;
                }
            }

            if(alliesOut >= playerUnits.length){
                if(battleMode != 0){
                    for(int i = 0; i < game.townScreen.party.length; ++i){
                        if(game.townScreen.party[i].state != -1){
                            game.townScreen.party[i].updateSkillState();
                            game.townScreen.party[i].removeEffect();
                            game.townScreen.party[i].stats[10] = game.townScreen.party[i].stats[11];
                            game.townScreen.party[i].stats[8] = game.townScreen.party[i].stats[9];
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
                chooseNextActor(activeIndex);
            }
        }
    }
}
