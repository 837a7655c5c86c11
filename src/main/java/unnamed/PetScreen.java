/*
 * Runs a menu-driven screen whose current page is chosen by game.uiState. handleKey reads input
 * and moves between states, and paint draws the page for the same state, so both switches must
 * list matching states. It covers the hero and pet detail pages (stats, skills, equipment, battle
 * toggle, feeding, riding), shop buying and selling, the bag, the quest log and a multi-step pet
 * fusion whose step is game.selectedTab. The steps share the inventory tables, the GameUtils
 * cursor fields (cursorX, cursorY, scrollOffset, lastSelection, scrollTicks) and fields on
 * MainCanvas such as selectedItem and previousState. Entry methods like openMenu, openSellScreen
 * and openQuestLog save the cursor and set state; returnToMain restores that cursor and frees
 * images. Text is laid out again only on a frame where scrollTicks is 1, so input handlers set it
 * to 1 whenever the shown text must change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class PetScreen extends BaseScreen {
   public static byte[] sellIndexes;
   public static short[][][] sharedTable;
   public static byte[] sharedFlags;
   public static String[] stageNames;
   public static byte[][] growthTable;
   public static byte[][] sharedRows;
   /**
    * Title drawn above the goods grid; openSellPrompt copies it from shopNames.
    */
   private String shopName;
   /**
    * Graphics that every draw helper here paints into. paint passes its own argument only to a few
    * library calls, so the helpers depend on this field being set.
    */
   public Graphics gfx;
   /**
    * Unit shown on the detail page in states 2 and 45, for heroes and pets alike; unitKind 0 marks
    * a hero and 1 a pet. stepMenu sets it, and removePet re-reads it by index.
    */
   public BattleUnit selectedPet;
   public Animation animator;
   /**
    * Page total for each bag tab. drawDetailScreen shows it as the denominator and handleSellInput
    * passes it to GameUtils.moveCursor as the bound.
    */
   public short[] pageCounts;
   /**
    * Item ids on sale in the category shop (state 22), indexed [category][cursorY].
    */
   public byte[][] itemIds;
   /**
    * Current and maximum pairs for hp, mp, experience and lifespan. refreshMenuItems rebuilds them
    * and drawUnitPage draws them as clipped bars, so a max of 0 would divide by zero there.
    */
   private int[][] statBars;
   /**
    * Indexed [table][slot][column]. Column 0 is the item id, 1 the count and 2 the owner (-1
    * unequipped, 0 or 1 a hero type index, 2 both heroes). Equipment rows also carry stat columns
    * copied from GameData.equipTemplates.
    */
   public short[][][] inventory;
   /**
    * Number of entries in slotOrder that state 46 cycles through. selectedItem wraps at this
    * value, and target indexes are taken modulo it.
    */
   byte targetCount;
   /**
    * Row in townScreen.pets of the fusion base pet, or -1 before one is chosen (reset when fusion
    * starts from the main menu).
    */
   private short breedBaseSlot;
   public String[] shopNames;
   /**
    * Item ids for each shop, indexed by shop; openSellPrompt picks one row into goods.
    */
   public byte[][] shopGoods;
   /**
    * How many consecutive targets one use in state 46 affects, counted from selectedItem.
    */
   byte targetSpan;
   /**
    * Row in townScreen.pets of the fusion donor pet, or -1 before one is chosen.
    */
   private short donorSlot;
   /**
    * Price per entry of goods, parallel to it, cached by openSellPrompt from
    * GameData.itemBasePrices.
    */
   private short[] itemPrices;
   /**
    * State 46 accepts keys only while this is 0. It becomes 1 after a bag item is used, and
    * closeSubmenu sets it back to 0.
    */
   byte waitTimer;
   public String[] hints;
   /**
    * Sub-step inside the current state: in fusion step 4 it is 0 for the comparison, 1 for the
    * inherit question and 2 for the cost prompt; in state 103, 1 means the feed confirmation is
    * showing.
    */
   public byte actionState;
   public byte[] revealSlots;
   /**
    * Status-bar texts that drawUnitPage chooses by index 0 to 3, depending on the page and on
    * lastSelection.
    */
   public String[] ctaLabels;
   public byte[] unlockFlags;
   /**
    * Item ids sold by the shop that openSellPrompt opened last.
    */
   private byte[] goods;
   /**
    * Progress shown in the quest log header, 0 to 100, computed by selectLogTab.
    */
   private byte completionPercent;
   /**
    * Rows of the detail page menu, chosen by refreshMenuItems: three for heroes and four or five
    * for pets.
    */
   private String[] menuItems;
   /**
    * Position in the unit array that stepMenu advances. In mode 0 it indexes townScreen.party; in
    * mode 1 it indexes townScreen.pets.
    */
   private byte petIndex;
   /**
    * Selected row of menuItems. stepMenu sets it to -1 when no unit can be shown, and
    * handleMenuKey then reacts only to key -7.
    */
   private byte menuCursor;
   /**
    * 1-based place of selectedPet among the fighting party slots, counted in slot order 1, 2, 3, 0
    * by refreshMenuItems.
    */
   private byte activeRank;
   /**
    * Number of party slots whose fighting flag is 1, counted by refreshMenuItems.
    */
   private byte activeCount;
   /**
    * Table and row results of findItem and findEmptySlot, read back by addItem and removeItem.
    */
   private byte foundTable;
   private byte foundIndex;
   /**
    * The four rows drawn by drawUnitPage and drawPetCard each pick their digit font from this
    * table by index.
    */
   private byte[] digitFonts = new byte[]{1, 2, 3, 3};
   /**
    * stats columns that hold each equipment group's inventory row: groups 0 to 3 use columns 18 to
    * 21, and group 4 uses column 41. equipItem writes the same columns because it maps slot 4 to
    * 23 (23 + 18 = 41).
    */
   byte[] attrIndexes = new byte[]{18, 19, 20, 21, 41};
   /**
    * The two stat labels shown per equipment group on the equip comparison, paired column by
    * column with effectTable.
    */
   String[][] attrNames;
   /**
    * Inventory columns that drawEquipPage reads for the two compared stats of each group. Group 0
    * goes through getWeaponStat, so its 7 and 9 become combined values.
    */
   private byte[][] effectTable;
   /**
    * Labels paired with statIdx; drawPetList and the fifth row of drawBaseStats print
    * stats[statIdx[i]] beside statNames[i].
    */
   private String[] statNames;
   private byte[] statIdx;
   /**
    * Labels paired with combatStatIdx for the first four rows of drawBaseStats.
    */
   private String[] combatStatNames;
   private byte[] combatStatIdx;
   /**
    * Labels and stats columns for the four attributes compared on fusion step 4.
    */
   final String[] fuseNames;
   final byte[] fuseStatIdx;
   /**
    * Quantity in the buy, sell and use prompts. showUseMenu starts it at 1, and handleBuySell
    * keeps it between 1 and the computed limit.
    */
   private short priceQty;
   /**
    * False while a tab or category is being chosen, true once the cursor is inside the item grid.
    */
   public boolean sellMode;
   /**
    * Inventory rows offered for an equipment slot, built by buildPickList. Element 0 is always -1,
    * which equipItem treats as unequip.
    */
   private short[] choiceList;
   /**
    * When 1, leaving the shop with key -7 goes to uiState -70 and screen 103 instead of back to
    * the map, and this flag is cleared.
    */
   byte fromEvent;
   /**
    * Indexes into battleScene.playerUnits that state 46 applies effects to, read modulo
    * targetCount.
    */
   byte[] slotOrder;
   public byte fusionPending;
   /**
    * 0 makes the detail page step through townScreen.party and 1 through townScreen.pets; it also
    * decides whether feeding reopens the party page.
    */
   private int listMode;
   /**
    * Absolute index into goods under the shop cursor. drawShopGoods recomputes it each frame, so
    * key handling in state 18 uses the value from the last paint.
    */
   private int itemCursorIndex;
   public byte collectionMode;
   public short[] slotLevels;
   /**
    * Sprite frame number added per main-menu tab, indexed by cursorX.
    */
   private byte[] tabFrames;
   /**
    * True while the fusion result overlay is drawn over the main menu; the next confirm or key -7
    * in state 99 only clears it.
    */
   private boolean fusionDone;
   /**
    * The pet before and after the last committed fusion, kept for the result overlay.
    */
   private BattleUnit fusionBefore;
   private BattleUnit fusionAfter;
   /**
    * Party page row to reopen after feeding; openMenu takes rows 2 and 3 for pets.
    */
   private byte returnRow;
   /**
    * Effect text for a weapon's element, indexed by the weapon's column 3 in describeTarget.
    */
   private String[] skillDescs;
   /**
    * True between the first and second confirm on the riding page; while set, rideStats holds the
    * previewed totals.
    */
   private boolean ridePreviewShown;
   /**
    * Hero totals after riding, in the label order of drawStatUpgrade: hp, mp, physical attack,
    * magic attack, physical defence, magic defence.
    */
   private int[] rideStats;
   private Animation effect;
   private MainCanvas game;
   public GraphicsHelper menu;
   public byte sellFlag;
   public byte lockFlag;
   public int unlockCursor;

   /**
    * Fills the per-group and per-stat lookup tables that the draw and equip code index by
    * position, and stores game, which every method uses to reach shared state.
    */
   public PetScreen(MainCanvas game, int screenX, int screenY) {
      super(240, 320);
      this.attrNames = new String[][]{{"物攻", "法攻"}, {"物防", "生命"}, {"法防", "法力"}, {"生命", "法力"}, {"生命", "法力"}};
      this.effectTable = new byte[][]{{7, 9}, {3, 5}, {4, 6}, {5, 6}, {5, 6}};
      this.statNames = new String[]{"强壮", "悟性", "体质", "灵巧", "成长"};
      this.statIdx = new byte[]{0, 1, 2, 3, 15};
      this.combatStatNames = new String[]{"物攻", "物防", "法攻", "法防"};
      this.combatStatIdx = new byte[]{4, 5, 6, 7};
      this.fuseNames = new String[]{"强壮", "悟性", "健康", "敏捷"};
      this.fuseStatIdx = new byte[]{0, 1, 2, 3};
      this.priceQty = 0;
      this.sellMode = false;
      this.choiceList = new short[]{-1};
      this.fromEvent = 0;
      this.slotOrder = new byte[4];
      this.fusionPending = 0;
      this.listMode = 0;
      this.itemCursorIndex = 0;
      this.collectionMode = -1;
      this.slotLevels = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
      this.tabFrames = new byte[]{1, 9, 14, 35, 42};
      this.fusionDone = false;
      this.fusionBefore = null;
      this.fusionAfter = null;
      this.returnRow = 2;
      this.skillDescs = new String[]{"获取金币", "使目标混乱", "使目标物封", "使目标受到持续烧伤", "使目标魔封"};
      this.ridePreviewShown = false;
      this.rideStats = null;
      this.effect = null;
      this.game = game;
   }

   /**
    * Maps an item to its inventory table. An itemKinds value of 3 stays 3, values above 10 go to
    * table 2, and any other value is used as it stands.
    */
   private static byte typeOf(int itemId) {
      return GameData.itemKinds[itemId] == 3?3:(GameData.itemKinds[itemId] > 10?2:GameData.itemKinds[itemId]);
   }

   /**
    * Counts how many of the two heroes wear an item with the same id as entry, from 0 to 2. Each
    * hero is checked in its group slot (column 18 + group) and in column 41, and counts once even
    * if both match.
    */
   private byte countMatchingEquips(short[] entry) {
      int group;
      // Ids 10 to 29 give group 0, 30 to 39 group 1, 40 to 49 group 2 and any other id group 3.
      // For example id 35 gives group 1, which tableOfGroup maps to table 2, so stats[19] and
      // stats[41] are looked up in inventory[2].
      if(entry[0] >= 10 && entry[0] < 30) {
         group = 0;
      } else if(entry[0] >= 30 && entry[0] < 40) {
         group = 1;
      } else if(entry[0] >= 40 && entry[0] < 50) {
         group = 2;
      } else {
         group = 3;
      }

      byte table = tableOfGroup(group);
      byte count = 0;
      if(this.game.townScreen.partyUnits[0].stats[group + 18] != -1 && this.inventory[table][this.game.townScreen.partyUnits[0].stats[group + 18]][0] == entry[0] || this.game.townScreen.partyUnits[0].stats[41] != -1 && this.inventory[table][this.game.townScreen.partyUnits[0].stats[41]][0] == entry[0]) {
         count = 1;
      }

      // Hero 1 adds one to hero 0's result, so two heroes wearing the id return 2.
      return this.game.townScreen.partyUnits[1].stats[group + 18] != -1 && this.inventory[table][this.game.townScreen.partyUnits[1].stats[group + 18]][0] == entry[0] || this.game.townScreen.partyUnits[1].stats[41] != -1 && this.inventory[table][this.game.townScreen.partyUnits[1].stats[41]][0] == entry[0]?(byte)(count + 1):count;
   }

   /**
    * Gold cost of a fusion from the result pet's stats[13] and stats[17] (the level drawn on
    * cards). With stats[13] = 1 and stats[17] = 10: (6 + 1) * 10 = 70, plus (10 / 5 + 1) * (20 +
    * 120) = 420, for 490.
    */
   private static int fusionCost(BattleUnit unit) {
      return (6 + unit.stats[13]) * unit.stats[17] + (unit.stats[17] / 5 + 1) * (20 * unit.stats[13] + 120);
   }

   /**
    * An id of -1 shows as "无", meaning none. Any other id indexes GameData.itemNames.
    */
   static String itemName(int itemId) {
      return itemId == -1?"无":GameData.itemNames[itemId];
   }

   /**
    * A tenth of the base price by integer division, so a base price of 95 sells for 9 and anything
    * under 10 sells for 0, which handleSellInput refuses to sell.
    */
   private short sellPrice() {
      return (short)(GameData.itemBasePrices[this.currentEntry()[0]] / 10);
   }

   /**
    * Count of the first row in the item's table that holds this id, or 0 when no row does. The
    * shops use it to keep each stack at 99 or less.
    */
   private short getItemCount(int itemId) {
      byte type = typeOf(itemId);

      for(int i = 0; i < this.inventory[type].length; ++i) {
         if(this.inventory[type][i][0] == itemId) {
            return this.inventory[type][i][1];
         }
      }

      return 0;
   }

   /**
    * Reads a column of weapon row index in table 1, with 0 for an empty slot (-1). Columns 7 and 9
    * join two stored shorts as high * 100 + low: column 7 = 1 and column 8 = 25 give 125.
    */
   private short getWeaponStat(int index, int column) {
      return index == -1?(short)0:(column == 9?(short)(this.inventory[1][index][9] * 100 + this.inventory[1][index][10]):(column == 7?(short)(this.inventory[1][index][7] * 100 + this.inventory[1][index][8]):this.inventory[1][index][column]));
   }

   /**
    * Opens a detail page. state 2 shows a hero, and state 45 shows a pet from the party (mode 0)
    * or the pet list (mode 1). position is the main-menu row.
    */
   private void openMenu(byte state, byte position, int mode) {
      this.listMode = mode;
      this.game.uiState = state;
      // The cursor saved here is what returnToMain restores when the page closes.
      GameUtils.saveCursor();
      GameUtils.cursorY = position;
      GameUtils.scrollOffset = 0;
      GameUtils.cursorX = 0;
      // Hero ownership columns are rebuilt from the inventory first, so the equipment page shows
      // current slots.
      if(this.game.uiState == 2) {
         this.syncEquipSlots();
         this.petIndex = position;
         // stepMenu moves one past petIndex, so hero row 0 opens party slot 1 and row 1 opens slot
         // 2, the slots that state 46 refills with the heroes.
         this.stepMenu(1, this.game.townScreen.party);
         this.selectedPet.unitKind = 0;
      } else if(this.game.uiState == 45) {
         // Pet rows 2 and 3 check lineup slots 0 and 3. A fighting flag of 0 there means that slot has
         // no active pet.
         if(position == 2 && this.game.townScreen.party[0].fighting == 0 || position == 3 && this.game.townScreen.party[3].fighting == 0) {
            this.game.showMessage("此位置无妖兽参战，无法查看", 0);
            this.menuCursor = 0;
            this.returnToMain();
            return;
         }

         // Row 2 starts from -1 so stepMenu lands on the first usable slot from 0; row 3 starts
         // from 2 and lands on slot 3 or later. In mode 1 petIndex is kept from the last visit.
         if(mode == 0) {
            this.petIndex = (new byte[]{-1, 2})[position - 2];
         }

         this.stepMenu(1, mode == 0?this.game.townScreen.party:this.game.townScreen.pets);
         this.selectedPet.unitKind = 1;
      }

      // -1 leaves the equipment slot chooser unselected until the equipment page is entered.
      this.game.selectedItem = -1;
   }

   /**
    * Draws an item's name with a colour picked by its id: 0 and 3 use palette 0, 1 and 4 use 1, 2,
    * 5 and 7 use 2, 6 and 8 use 3, 9 uses 4, and any other id uses id % 10 / 2, so id 27 gives 7 /
    * 2 = 3.
    */
   private void drawTypeLabel(byte itemId, int width, int y) {
      int paletteIndex;
      if(itemId != 0 && itemId != 3) {
         if(itemId != 1 && itemId != 4) {
            if(itemId != 2 && itemId != 5 && itemId != 7) {
               if(itemId != 6 && itemId != 8) {
                  if(itemId == 9) {
                     paletteIndex = 4;
                  } else {
                     paletteIndex = itemId % 10 / 2;
                  }
               } else {
                  paletteIndex = 3;
               }
            } else {
               paletteIndex = 2;
            }
         } else {
            paletteIndex = 1;
         }
      } else {
         paletteIndex = 0;
      }

      int color = GameUtils.colorPalette[paletteIndex];
      // Centres the label on the 240-pixel screen: a width of 163 gives x = (240 - 163) >> 1 = 38.
      GameUtils.drawOutlinedText(this.gfx, itemName(itemId) + "：", 240 - width >> 1, y, 20, color, 0);
   }

   /**
    * Lists inventory rows that can go into an equipment group for a hero. Weapons (category 0)
    * must also have column 5 equal to ownerType, the hero's type index.
    */
   private void buildPickList(int category, int ownerType) {
      short[] indexes = new short[this.inventory[1].length];
      short[] ids = new short[this.inventory[1].length];
      byte count = 0;
      int table;
      // Category 0 reads table 1, categories 1 and 2 read table 2, and any other category reads
      // table 3; handleMenuKey passes 3 for the second accessory slot so both accessory slots
      // share a list.
      if(category == 0) {
         table = 1;
      } else if(category != 1 && category != 2) {
         table = 3;
      } else {
         table = 2;
      }

      if(category == 0) {
         for(byte i = 0; i < this.inventory[1].length; ++i) {
            short[] entry = this.inventory[1][i];
            // A row qualifies if it has stock and no owner, or more copies than heroes wear. For
            // example a row with count 2 where one hero wears the id passes (2 > 1), but a row
            // with count 1 that is worn fails.
            if((entry[1] > 0 && entry[2] == -1 || entry[1] > this.countMatchingEquips(entry)) && entry[5] == ownerType && equipGroupOf(entry[0]) == category) {
               ids[count] = entry[0];
               indexes[count++] = (short)i;
            }
         }
      } else {
         for(byte i = 0; i < this.inventory[table].length; ++i) {
            short[] entry = this.inventory[table][i];
            if((entry[1] > 0 && entry[2] == -1 || entry[1] > this.countMatchingEquips(entry)) && equipGroupOf(entry[0]) == category) {
               ids[count] = entry[0];
               indexes[count++] = (short)i;
            }
         }
      }

      // slot 0 of the pick list stands for "unequip"
      this.choiceList = new short[count + 1];
      this.choiceList[0] = -1;
      System.arraycopy(indexes, 0, this.choiceList, 1, count);
   }

   /**
    * Shows a stat change beside a label: +12 for 12, -5 for -5, and nothing for 0.
    */
   private void drawDelta(int delta, int x, int y, int anchor) {
      if(delta > 0) {
         this.gfx.setColor(255);
         GameUtils.drawText(this.gfx, "+" + delta, x, y, 20);
      } else if(delta < 0) {
         this.gfx.setColor(16711680);
         GameUtils.drawText(this.gfx, String.valueOf(delta), x, y, 20);
      }

   }

   /**
    * Draws three stacked triangles at fixed coordinates from (36, 92), 7 pixels apart, lighting
    * one of them by the frame tick.
    */
   private void drawCursor(int x, int y, int width, int height, int step) {
      for(int i = 0; i < 3; ++i) {
         // tick % 8 / 2 runs 0 to 3 and triangle i lights when 3 - i equals it, so the lit one
         // steps 2, 1, 0 and then no triangle lights for two ticks.
         if(3 - i == Math.abs(GameUtils.tick % 8 / 2)) {
            this.gfx.setColor(65280);
         } else {
            this.gfx.setColor(39168);
         }

         this.gfx.fillTriangle(36, 92 + i * 7, 29, 99 + i * 7, 43, 99 + i * 7);
      }

   }

   /**
    * Draws the riding preview: each row shows the hero's current value, an arrow sprite and the
    * previewed value from rideStats.
    */
   private void drawStatUpgrade(BattleUnit hero) {
      this.game.drawFrame(30, 120, 180, 150);
      this.game.drawFrame(30, 120, 180, 150);
      this.game.tickCounter = 60;
      this.game.tipWidth = 140;
      if(this.game.battleScene.upArrowImage == null) {
         this.game.battleScene.upArrowImage = GameUtils.loadImage("/data/ui/up.png");
      }

      String[] labels = new String[]{"生命", "法力", "物攻", "法攻", "物防", "法防"};
      byte[] columns = new byte[]{11, 9, 4, 6, 5, 7};
      GameUtils.drawBorderedText(this.gfx, "属性提升", 120, this.game.tipWidth - 18, 17, 0);
      this.game.drawFrame(30, this.game.tipWidth + 108, 180, 22);
      GameUtils.drawBorderedText(this.gfx, "是否骑乘？", 120, this.game.tipWidth + 108 + 2, 17, 0);

      for(byte i = 0; i < labels.length; ++i) {
         GameUtils.drawBorderedText(this.gfx, labels[i], this.game.tickCounter - 20, this.game.tipWidth + i * 18, 20, 0);
         // Attack rows 2 and 3 add the weapon bonus columns 31 and 33 (31 + (i - 2) * 2). The
         // arrow is frame 38 when the current value is higher than the preview, otherwise 39, and
         // the preview digits use font arrow + 1.
         int arrow = hero.stats[columns[i]] + (i != 2 && i != 3?0:hero.stats[31 + (i - 2 << 1)]) > this.rideStats[i]?0:1;
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter + 80, this.game.tipWidth + 4 + i * 18, arrow == 0?38:39);
         GameUtils.drawNumberAligned(hero.stats[columns[i]] + (i != 2 && i != 3?0:hero.stats[31 + (i - 2 << 1)]), this.game.tickCounter + 60, this.game.tipWidth + 2 + i * 18, 1, 3);
         GameUtils.drawNumberAligned(this.rideStats[i], this.game.tickCounter + 140, this.game.tipWidth + 2 + i * 18, 1, arrow + 1);
      }

   }

   /**
    * Shows the unit's skill name, level and effect text. The text is laid out only on frames where
    * scrollTicks is 1 and scrolled on every frame; a negative skill id draws nothing.
    */
   private void drawSkillSummary(BattleUnit unit, int x, int y) {
      if(unit.getSkillId() >= 0) {
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("#2" + MainCanvas.getSkillName(unit.getSkillId()) + "(" + (unit.getSkillLevel() + 1) + "级)：#1" + MainCanvas.buildSkillText(unit.getSkillId(), unit.getSkillLevel()), 188, 0);
         }

         GameUtils.drawScrollingText(75, 25, 202, 4);
      }
   }

   /**
    * Draws the skill icons in rows of four, 30 pixels apart from x 61: slot 5 sits in column 1 of
    * row 1. The cursor is drawn at unit.row and unit.column.
    */
   private void drawSkillGrid(BattleUnit unit, int x, int y, boolean showCursor) {
      for(int i = 0; i < unit.skillSlots[0].length; ++i) {
         this.game.battleScene.drawSkillIcon(unit.skillSlots[0][i], 61 + i % 4 * 30, y + i / 4 * 30);
      }

      if(showCursor) {
         this.game.renderCursor(this.gfx, 91 + unit.row * 30, y + 30 + unit.column * 30);
      }

   }

   /**
    * Adds a fixed bonus for ids 50 to 59 when equip is true and removes the same amount when it is
    * false, so each equip and unequip pair cancels out. Other ids change nothing.
    */
   private static void applyItemBonus(BattleUnit unit, int itemId, boolean equip) {
      switch(itemId) {
      case 50:
         unit.stats[32] = equip?unit.stats[32] + 20:unit.stats[32] - 20;
         break;
      case 51:
         unit.stats[34] = equip?unit.stats[34] + 20:unit.stats[34] - 20;
         break;
      case 52:
         unit.stats[37] = equip?unit.stats[37] + 150:unit.stats[37] - 150;
         break;
      case 53:
         unit.stats[38] = equip?unit.stats[38] + 90:unit.stats[38] - 90;
         break;
      case 54:
         unit.stats[31] = equip?unit.stats[31] + 120:unit.stats[31] - 120;
         break;
      case 55:
         unit.stats[33] = equip?unit.stats[33] + 120:unit.stats[33] - 120;
         break;
      case 56:
         unit.stats[42] = equip?unit.stats[42] + 100:unit.stats[42] - 100;
         break;
      case 57:
         // Id 57 sets a 0 or 1 flag instead of adding, so it does not stack.
         unit.stats[43] = equip?1:0;
         break;
      case 58:
         unit.stats[44] = equip?unit.stats[44] + 50:unit.stats[44] - 50;
         break;
      case 59:
         unit.stats[45] = equip?unit.stats[45] + 50:unit.stats[45] - 50;
      }

   }

   /**
    * Draws the fusion result (battleScene.selectedUnit) in the upper card and the donor in the
    * lower card, each with its skill grid. Only the grid with its flag set shows the cursor.
    */
   private void drawFusionCards(boolean showFirst, boolean showSecond) {
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 18);
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 24);
      BattleUnit unit;
      if(this.breedBaseSlot != -1) {
         unit = this.game.battleScene.selectedUnit;
         this.drawPetCard(unit, 83, 83, true);
         this.drawSkillGrid(unit, 61, 65, showFirst);
      }

      if(this.donorSlot != -1) {
         // On selectedTab 8 the donor card is skipped and the method returns before resetClip.
         if(this.game.selectedTab == 8) {
            return;
         }

         unit = this.game.townScreen.pets[this.donorSlot];
         this.drawPetCard(unit, 83, 148, true);
         this.drawSkillGrid(unit, 61, 130, showSecond);
      }

      GameUtils.resetClip();
   }

   /**
    * Handles keys on the detail page. lastSelection -1 means the cursor is on the page menu; 0 or
    * more means it is inside the page chosen by menuCursor. units is the array that keys -3/-4
    * (and 55/57 inside a page) step through.
    */
   private void handleMenuKey(BattleUnit[] units) {
      if(GameUtils.lastSelection == -1) {
         // With menuCursor -1 (stepMenu found no unit) only key -7 passes this test, so the page
         // can still be closed.
         if(this.keyCode == -7 || this.menuCursor != -1) {
            if(this.game.isConfirmKey()) {
               // Row 0 (the attributes page) has nothing to enter, so confirm does nothing there.
               if((this.game.uiState == 2 || this.game.uiState == 45) && this.menuCursor != 0) {
                  if(this.menuCursor == 1) {
                     GameUtils.lastSelection = 0;
                  } else if(this.selectedPet.unitKind == 1) {
                     if(this.menuCursor == 2) {
                        if(this.game.uiState == 2 || this.game.uiState == 45) {
                           // A pet that is ridden and not fighting (fighting 0) is released from
                           // its hero instead of being toggled, and the menu labels are rebuilt to
                           // match.
                           if(this.selectedPet.riderSlot != 0 && this.selectedPet.fighting == 0) {
                              this.game.townScreen.partyUnits[this.selectedPet.riderSlot - 1].linkTo((BattleUnit)null);
                              this.selectedPet.riderSlot = 0;
                              this.game.showMessage(this.selectedPet.title + "已脱离战斗序列。", 0);
                              this.refreshMenuItems();
                           } else {
                              this.game.townScreen.toggleFighting(this.selectedPet, true);
                           }
                        }
                     } else if(this.menuCursor == 3) {
                        // Feeding opens the pet list (state 103). The current state and cursor row
                        // are saved so the page can reopen after feeding.
                        this.game.previousState = this.game.uiState;
                        this.returnRow = GameUtils.cursorY;
                        this.game.uiState = 103;
                        this.actionState = 0;
                        GameUtils.cursorY = 0;
                        GameUtils.scrollOffset = 0;
                     } else if(this.menuCursor == 4) {
                        // A ridden pet cannot be mounted again; the message names its hero from
                        // riderSlot - 1.
                        if(this.selectedPet.riderSlot != 0) {
                           this.game.showMessage("该妖兽已被#2" + this.game.townScreen.partyUnits[this.selectedPet.riderSlot - 1].title + "#0骑乘。", 0);
                        } else {
                           GameUtils.lastSelection = 0;
                        }
                     }
                  } else if(this.menuCursor == 2) {
                     // For heroes row 2 is the equipment page, which starts on slot 0.
                     GameUtils.lastSelection = 0;
                     this.game.selectedItem = 0;
                  }
               }
            } else if(this.keyCode == -3) {
               this.stepMenu(-1, units);
            } else if(this.keyCode == -4) {
               this.stepMenu(1, units);
            } else if(this.keyCode == -1) {
               // The menu wraps: key -1 on row 0 goes to the last row, and key -2 on the last row
               // goes back to 0.
               --this.menuCursor;
               if(this.menuCursor < 0) {
                  this.menuCursor = (byte)(this.menuItems.length - 1);
               }
            } else if(this.keyCode == -2) {
               ++this.menuCursor;
               if(this.menuCursor >= this.menuItems.length) {
                  this.menuCursor = 0;
               }
            } else if(this.keyCode == -7 && (this.game.uiState == 2 || this.game.uiState == 45)) {
               this.menuCursor = 0;
               this.returnToMain();
            }
         }
      } else if(this.game.isConfirmKey()) {
         switch(this.menuCursor) {
         case 0:
            GameUtils.lastSelection = -1;
            break;
         case 1:
            if(GameUtils.lastSelection == 0) {
               // Column 2 of the skill grid is the action row, so confirm there lowers
               // lastSelection from 0 to -1 and leaves the grid.
               if(this.selectedPet.column == 2) {
                  --GameUtils.lastSelection;
                  break;
               }

               if(this.game.uiState != 2 && this.game.uiState != 45) {
                  break;
               }

               // The message for the other branch reads "already dead", so a unit whose isIdle()
               // is false cannot use a skill here.
               if(this.selectedPet.isIdle()) {
                  byte skill = this.selectedPet.getSkillId();
                  // Only skills 54, 15, 22 and 25 can be used from this page; each opens the
                  // target panel once the mp check passes.
                  if(skill != 54 && skill != 15 && skill != 22 && skill != 25) {
                     this.game.showMessage("无法使用", 0);
                     break;
                  }

                  // BattleScene.getSkillMpCost returns the skill's mp cost as a negative number, so
                  // it is negated here.
                  if(this.selectedPet.stats[8] < -BattleScene.getSkillMpCost(this.selectedPet)) {
                     this.game.showMessage("法力值不够", 0);
                     break;
                  }

                  this.game.battleScene.openItemPanel();
                  break;
               }

               this.game.showMessage("已经死亡", 0);
            }
            break;
         case 2:
            if(this.selectedPet.unitKind == 0) {
               // Equipment has two phases: lastSelection 0 chooses a slot and builds its pick
               // list, and 1 equips the item picked from the list.
               if(GameUtils.lastSelection == 0) {
                  this.buildPickList(this.game.selectedItem == 4?3:(int)this.game.selectedItem, this.selectedPet.getTypeIndex());
                  GameUtils.lastSelection = 1;
                  GameUtils.scrollTicks = 1;
                  GameUtils.scrollOffset = 0;
                  GameUtils.cursorX = 0;
                  GameUtils.cursorY = 0;
                  break;
               }

               if(GameUtils.lastSelection == 1) {
                  GameUtils.lastSelection = 0;
                  GameUtils.scrollTicks = 1;
                  // The pick list is four wide, so cursorY 1 and cursorX 2 take choiceList[6];
                  // element 0 (-1) unequips.
                  this.equipItem(this.selectedPet, this.game.selectedItem, this.choiceList[(GameUtils.cursorY << 2) + GameUtils.cursorX]);
                  this.refreshMenuItems();
               }
            }
            break;
         case 4:
            // The first confirm only computes a preview. Each bonus is the pet's stat times a rate
            // chosen by its stats[13]: rank 2 uses 20%, so 300 pet hp adds 60.
            if(!this.ridePreviewShown) {
               this.ridePreviewShown = true;
               BattleUnit hero = this.game.townScreen.partyUnits[GameUtils.cursorX];
               int[] bonusRates = new int[]{10, 15, 20, 30, 40};
               this.rideStats = new int[6];
               // stats[39] below 0 means the hero has no mount yet, so the preview is just the
               // hero's stats plus the new pet's share.
               if(hero.stats[39] < 0) {
                  this.rideStats[0] = hero.stats[11] + this.selectedPet.stats[11] * bonusRates[this.selectedPet.stats[13]] / 100;
                  this.rideStats[1] = hero.stats[9] + this.selectedPet.stats[9] * bonusRates[this.selectedPet.stats[13]] / 100;
                  this.rideStats[2] = hero.stats[4] + hero.stats[31] + this.selectedPet.getAttack() * bonusRates[this.selectedPet.stats[13]] / 100;
                  this.rideStats[3] = hero.stats[6] + hero.stats[33] + this.selectedPet.getDefense() * bonusRates[this.selectedPet.stats[13]] / 100;
                  this.rideStats[4] = hero.stats[5] + this.selectedPet.stats[5] * bonusRates[this.selectedPet.stats[13]] / 100;
                  this.rideStats[5] = hero.stats[7] + this.selectedPet.stats[7] * bonusRates[this.selectedPet.stats[13]] / 100;
                  break;
               }

               // the hero already rides: remove the current mount's bonus first
               this.rideStats[0] = hero.stats[11] - hero.linkedUnit.stats[11] * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.stats[11] * bonusRates[this.selectedPet.stats[13]] / 100;
               this.rideStats[1] = hero.stats[9] - hero.linkedUnit.stats[9] * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.stats[9] * bonusRates[this.selectedPet.stats[13]] / 100;
               this.rideStats[2] = hero.stats[4] + hero.stats[31] - hero.linkedUnit.getAttack() * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.getAttack() * bonusRates[this.selectedPet.stats[13]] / 100;
               this.rideStats[3] = hero.stats[6] + hero.stats[33] - hero.linkedUnit.getDefense() * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.getDefense() * bonusRates[this.selectedPet.stats[13]] / 100;
               this.rideStats[4] = hero.stats[5] - hero.linkedUnit.stats[5] * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.stats[5] * bonusRates[this.selectedPet.stats[13]] / 100;
               this.rideStats[5] = hero.stats[7] - hero.linkedUnit.stats[7] * bonusRates[hero.linkedUnit.stats[13]] / 100 + this.selectedPet.stats[7] * bonusRates[this.selectedPet.stats[13]] / 100;
               break;
            }

            // The second confirm commits. Any current mount is released (riderSlot 0, battle flag
            // toggled) before the new pet is linked.
            this.ridePreviewShown = false;
            if(this.game.townScreen.partyUnits[GameUtils.cursorX].stats[39] >= 0) {
               this.game.townScreen.partyUnits[GameUtils.cursorX].linkedUnit.riderSlot = 0;
               this.game.townScreen.toggleFighting(this.game.townScreen.partyUnits[GameUtils.cursorX].linkedUnit, true);
               this.game.townScreen.partyUnits[GameUtils.cursorX].linkTo((BattleUnit)null);
            }

            this.game.townScreen.partyUnits[GameUtils.cursorX].linkTo(this.selectedPet);
            this.game.townScreen.closeMenu();
            this.refreshMenuItems();
            this.game.showMessage("已骑乘“" + this.selectedPet.title + "”", 0);
            // Lowering lastSelection from 0 to -1 returns to the page menu.
            --GameUtils.lastSelection;
         }
      } else if(this.keyCode == 55) {
         this.stepMenu(-1, units);
      } else if(this.keyCode == 57) {
         this.stepMenu(1, units);
      } else if(this.keyCode == -7) {
         // Key -7 first closes an open riding preview; otherwise it backs out one level.
         if(this.ridePreviewShown) {
            this.ridePreviewShown = false;
         } else {
            GameUtils.scrollTicks = 1;
            --GameUtils.lastSelection;
         }
      } else if(this.keyCode == -1 || this.keyCode == -2 || this.keyCode == -3 || this.keyCode == -4) {
         switch(this.menuCursor) {
         case 1:
            if(GameUtils.lastSelection == 0) {
               this.game.battleScene.moveCursor(this.selectedPet);
            }
            break;
         case 2:
            if(this.selectedPet.unitKind == 0) {
               if(GameUtils.lastSelection == 0) {
                  // In the slot chooser, keys -1 and -2 cycle selectedItem through slots 0 to 4
                  // with wrap-around.
                  if(this.keyCode == -2) {
                     GameUtils.scrollTicks = 1;
                     ++this.game.selectedItem;
                     if(this.game.selectedItem >= 5) {
                        this.game.selectedItem = 0;
                     }
                     break;
                  }

                  if(this.keyCode == -1) {
                     GameUtils.scrollTicks = 1;
                     --this.game.selectedItem;
                     if(this.game.selectedItem < 0) {
                        this.game.selectedItem = 4;
                     }
                     break;
                  }

                  if(this.keyCode != -3 && this.keyCode != -4) {
                     break;
                  }

                  // Keys -3 and -4 jump between the left column (slots 0 to 2) and the right
                  // column (3 and 4), always to the top slot: slot 1 goes to 3 and slot 4 goes to
                  // 0.
                  GameUtils.scrollTicks = 1;
                  if(this.game.selectedItem < 3) {
                     this.game.selectedItem = 3;
                     break;
                  }

                  this.game.selectedItem = 0;
                  break;
               }

               // Moves that would leave the pick list are ignored. With 6 entries, key -4 at index
               // 5 stops, and key -2 on row 0 stops once (1 << 2) + cursorX reaches 6, that is
               // from cursorX 2.
               if(this.keyCode == -3 && (GameUtils.cursorY << 2) + GameUtils.cursorX == 0 || this.keyCode == -4 && (GameUtils.cursorY << 2) + GameUtils.cursorX >= this.choiceList.length - 1 || this.keyCode == -2 && (GameUtils.cursorY + 1 << 2) + GameUtils.cursorX >= this.choiceList.length || this.keyCode == -1 && GameUtils.cursorY - 1 < 0) {
                  break;
               }

               GameUtils.stepCursorWrap(1, 4, 3);
            }
            break;
         case 4:
            // The hero chooser moves only when the second hero is in the party (fighting not 0).
            if(this.game.townScreen.partyUnits[1].fighting != 0) {
               GameUtils.stepCursorWrap(1, 2, 0);
            }
         }
      }

   }

   /**
    * Finds the first row with a count of 0 or less in the item's table. It stores the row and
    * table in foundIndex and foundTable; foundIndex becomes -1 when the table is full.
    */
   private boolean findEmptySlot(int itemId) {
      byte type = typeOf(itemId);

      for(byte i = 0; i < this.inventory[type].length; ++i) {
         if(this.inventory[type][i][1] <= 0) {
            this.foundIndex = i;
            this.foundTable = type;
            return true;
         }
      }

      this.foundIndex = -1;
      return false;
   }

   /**
    * Finds the first row in the item's table with this id and positive stock; the minCount
    * argument is not read. On a miss only foundIndex is set (-1) and foundTable keeps its old
    * value.
    */
   private boolean findItem(int itemId, int minCount) {
      byte type = typeOf(itemId);
      int length = this.inventory[type].length;

      for(byte i = 0; i < length; ++i) {
         if(this.inventory[type][i][0] == itemId && this.inventory[type][i][1] > 0) {
            this.foundIndex = i;
            this.foundTable = type;
            return true;
         }
      }

      this.foundIndex = -1;
      return false;
   }

   /**
    * Inventory table for an equipment group: 0 gives 1, 1 and 2 give 2, 3 and 4 give 3, and any
    * other value gives 0.
    */
   private static byte tableOfGroup(int group) {
      int table = 0;
      if(group == 0) {
         table = 1;
      } else if(group != 1 && group != 2) {
         if(group == 3 || group == 4) {
            table = 3;
         }
      } else {
         table = 2;
      }

      return (byte)table;
   }

   private static String itemDescription(int itemId) {
      return itemId == -1?"":GameData.itemDescriptions[itemId];
   }

   /**
    * Returns 0 for an empty slot (-1); otherwise returns the given column of armour row index in
    * table 2.
    */
   private short getArmourStat(int index, int column) {
      return index == -1?(short)0:(column < 3 && column > 6?this.inventory[2][index][column]:this.inventory[2][index][column]);
   }

   /**
    * Shows the hint for a fusion step. The text is rebuilt only on frames where scrollTicks is 1,
    * and tab 2 writes its text into hints from the base pet's element first.
    */
   private void drawHint(int tab, int unused) {
      if(GameUtils.scrollTicks == 1) {
         if(tab == 2) {
            int element = this.game.townScreen.pets[this.breedBaseSlot].stats[16];
            // The suggested donor element comes from the table {4, 2, 0, 1, 3}, indexed by the
            // base element: element 0 suggests 4 and element 1 suggests 2.
            this.hints[tab] = "主妖兽属性为" + GameUtils.elementNames[element] + "，建议辅妖兽为" + GameUtils.elementNames[(new byte[]{4, 2, 0, 1, 3})[element]] + "属性从而获得更多的属性加成。";
         }

         GameUtils.layoutText(this.hints[tab], 190, 0);
      }

      GameUtils.drawScrollingText(62, 25, 216, 3);
   }

   /**
    * Draws a pet card. compact shows the clipped avatar frame and level; the full card adds hp and
    * mp bars with current and max numbers and the element icon.
    */
   private void drawPetCard(BattleUnit unit, int x, int y, boolean compact) {
      this.game.battleScene.drawUnitAvatar(unit.group, x - 53, y - 14, 1, 0);
      if(compact) {
         this.gfx.setClip(x - 57, y - 18, 36, 36);
         MainCanvas.drawSprite(this.gfx, 97, 0, x, y, 63);
         GameUtils.resetClip();
         GameUtils.drawNumberFixed(unit.stats[17], x - 25, y + 8, 1, 3);
      } else {
         MainCanvas.drawSprite(this.gfx, 97, 0, x, y, 63);
         GameUtils.drawNumberFixed(unit.stats[17], x - 25, y + 8, 1, 3);
         int[] bars = new int[]{unit.stats[10], unit.stats[11], unit.stats[8], unit.stats[9]};
         int[] barOffsets = new int[]{-20, 0};
         int[] textOffsets = new int[]{-11, 2};

         for(int i = 0; i < 2; ++i) {
            // Bar width is 87 * current / max, so 50 of 200 hp clips the bar sprite to 21 pixels.
            // Row i takes its pair from bars[i * 2] and bars[i * 2 + 1].
            this.gfx.setClip(x - 62 + 36 + 5, y + barOffsets[i], 87 * bars[i << 1] / bars[(i << 1) + 1], 20);
            MainCanvas.drawSprite(this.gfx, 97, 0, x, y, 76);
            GameUtils.resetClip();
            GameUtils.drawNumberFixed(bars[i << 1], x + 20 - 2, y + textOffsets[i], 1, this.digitFonts[i]);
            // The max is shifted right by 7 pixels per digit so it lines up after the separator
            // drawn by drawFrame.
            GameUtils.drawNumberFixed(bars[(i << 1) + 1], x + 29 + String.valueOf(bars[(i << 1) + 1]).length() * 7, y + textOffsets[i], 1, this.digitFonts[i]);
            GameUtils.drawFrame(x + 20, y + textOffsets[i], this.digitFonts[i]);
         }

         MainCanvas.drawSprite(this.gfx, 97, 0, x - 10, y + 20, 28 + unit.stats[16]);
      }

   }

   /**
    * Equip group of an item. itemKinds 1 gives 0, values above 10 give value - 10, 3 stays 3, and
    * anything else gives -1. syncEquipSlots adds this to column 18.
    */
   private static byte equipGroupOf(int itemId) {
      return GameData.itemKinds[itemId] == 1?0:(GameData.itemKinds[itemId] > 10?(byte)(GameData.itemKinds[itemId] - 10):(GameData.itemKinds[itemId] == 3?GameData.itemKinds[itemId]:(byte)-1));
   }

   private short itemIdAt(int table, int index) {
      return index == -1?(short)-1:this.inventory[table][index][0];
   }

   /**
    * Draws the animated selection effect on a cell. The Animation is created once, on first
    * use, and then kept.
    */
   private void drawSpriteFrame(int x, int y) {
      if(this.effect == null) {
         this.effect = new Animation();
         this.effect.init(126, 0, 0, x, y);
         this.effect.jumpTo(0);
      }

      // The frame number comes from spriteAnims[126][action][frame * 2], so the animation's
      // current frame chooses the sprite frame.
      MainCanvas.drawSprite(this.gfx, 126, 0, x, y, GameData.spriteAnims[126][this.effect.actionIndex][this.effect.frameIndex << 1]);
      this.effect.advance();
   }

   /**
    * Shows quest log tab 0 (main quests) or tab 1 (side quests). It puts the cursor on the most
    * relevant row and sets completionPercent.
    */
   private void selectLogTab(int tab) {
      // Main quest texts are read once from data block 10, starting at byte 2.
      if(GameData.mainQuests == null) {
         byte[] data = MainCanvas.loadData(10);
         ResourceReader.readPosition = 2;
         GameData.mainQuests = ResourceReader.getInstance().readStringMatrix(data);
      }

      // Side quests in state 1 are listed before those in state 2; any other state is left out.
      // questLogStates gets exactly filled entries, while rows keeps its full length with empty
      // entries at the end.
      if(tab == 1) {
         int count = GameData.sideQuests.length;
         String[][] rows = new String[count][2];
         byte[] states = new byte[count];
         int filled = 0;

         int i;
         for(i = 0; i < count; ++i) {
            if(GameData.sideQuestStates[i] == 1) {
               rows[filled] = GameData.sideQuests[i];
               states[filled] = GameData.sideQuestStates[i];
               ++filled;
            }
         }

         for(i = 0; i < count; ++i) {
            if(GameData.sideQuestStates[i] == 2) {
               rows[filled] = GameData.sideQuests[i];
               states[filled] = GameData.sideQuestStates[i];
               ++filled;
            }
         }

         GameData.questLogRows = rows;
         GameData.questLogStates = new byte[filled];
         System.arraycopy(states, 0, GameData.questLogStates, 0, filled);
      }

      GameUtils.scrollTicks = 1;
      GameUtils.cursorX = (byte)tab;
      if(GameUtils.cursorX == 0) {
         // The main tab starts on the latest reached quest: stage 6 of 20 puts the cursor and the
         // scroll on row 5, and the value is capped at the last row.
         GameUtils.cursorY = (byte)Math.min(GameData.mainQuestStage - 1, GameData.mainQuests.length - 1);
         GameUtils.scrollOffset = GameUtils.cursorY;
      } else {
         GameUtils.cursorY = 0;
         GameUtils.scrollOffset = 0;
      }

      if(tab == 0) {
         // Main progress is finished stages over all quests: stage 6 of 20 gives 5 * 100 / 20 =
         // 25. A stage of 0 counts as 0 finished.
         this.completionPercent = (byte)(Math.max(0, GameData.mainQuestStage - 1) * 100 / GameData.mainQuests.length);
      } else {
         this.completionPercent = 0;

         for(int i = 0; i < GameData.questLogStates.length; ++i) {
            if(GameData.questLogStates[i] == 2) {
               ++this.completionPercent;
            }
         }

         // Side progress counts entries in state 2 against a fixed 11: 4 finished gives 400 / 11 =
         // 36. Values over 100 are cut to 100 below.
         this.completionPercent = (byte)(this.completionPercent * 100 / 11);
      }

      if(this.completionPercent > 100) {
         this.completionPercent = 100;
      }

   }

   /**
    * Copies equipment ownership from the inventory into hero stats. Each worn row in tables 1 and
    * 2 writes its row index into column 18 + group of its owner. Table 3 and unworn rows are not
    * touched, so stale slot values stay as they were.
    */
   private void syncEquipSlots() {
      for(byte table = 1; table <= 2; ++table) {
         // Rows are scanned from last to first, so when two worn rows share a group and owner, the
         // lower row index is what stays in the slot.
         for(byte i = (byte)(this.inventory[table].length - 1); i >= 0; --i) {
            if(this.inventory[table][i][1] > 0 && this.inventory[table][i][2] != -1) {
               int column = 18 + equipGroupOf(this.inventory[table][i][0]);
               // owner 2 means both heroes share the item
               if(this.inventory[table][i][2] == 2) {
                  this.game.townScreen.partyUnits[0].stats[column] = i;
                  this.game.townScreen.partyUnits[1].stats[column] = i;
               } else {
                  this.game.townScreen.partyUnits[this.inventory[table][i][2]].stats[column] = i;
               }
            }
         }
      }

   }

   /**
    * Draws the shop grid (state 18) for the current page, the quantity prompt when selectedItem is
    * 0 or more, the gold total and the description of the item under the cursor.
    */
   private void drawShopGoods() {
      this.game.tickCounter = 120;
      this.game.tipWidth = 160;
      this.clearPanel();
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 36);
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 37);
      this.gfx.setColor(10370331);
      GameUtils.drawBorderedText(this.gfx, this.shopName, 80, 45, 17, 16777215);
      this.game.offsetX = 51;
      this.game.offsetY = 61;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;

      for(byte i = 0; i < GameUtils.cellCount; ++i) {
         // Cells are 27 by 29 pixels from (51, 61); with 5 rows per line, cell 7 sits in column 2
         // of the second line at (105, 90).
         int x = i % GameUtils.rows * this.game.cellWidth + this.game.offsetX;
         int y = i / GameUtils.rows * this.game.cellHeight + this.game.offsetY;
         // Cells past the end of goods stay empty; the index adds cellCount * pageNumber for later
         // pages.
         if(i < this.goods.length && GameUtils.cellCount * GameUtils.pageNumber + i < this.goods.length) {
            this.game.battleScene.drawItemIcon(this.goods[GameUtils.cellCount * GameUtils.pageNumber + i], x + 2, y + 2);
         }
      }

      int cursorLeft = GameUtils.cursorX * this.game.cellWidth + this.game.offsetX;
      int cursorTop = GameUtils.cursorY * this.game.cellHeight + this.game.offsetY;
      this.game.drawSmoothCursor(this.gfx, cursorLeft + (GameUtils.charWidthUnit << 1), cursorTop + 14 + this.game.cellHeight / 2);
      // The cursor index assumes 5 cells per line; handleKey in state 18 relies on this value, so
      // it is only current after a paint.
      this.itemCursorIndex = GameUtils.cellCount * GameUtils.pageNumber + GameUtils.cursorY * 5 + GameUtils.cursorX;
      if(this.game.selectedItem >= 0) {
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth - 20, 40);
         GameUtils.drawBorderedText(this.gfx, String.valueOf(this.priceQty), 120, 140, 17, 0);
         // The total shown is quantity times the cached price, the same product handleBuySell
         // charges.
         GameUtils.drawBorderedText(this.gfx, "价格：" + this.priceQty * this.itemPrices[this.itemCursorIndex], 120, 124, 17, 0);
      }

      GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 145, 47, 20, 0);
      if(this.itemCursorIndex < this.goods.length) {
         this.drawTypeLabel(this.goods[this.itemCursorIndex], 163, 158);
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("#回" + itemDescription(this.goods[this.itemCursorIndex]), 163, 0);
         }

         GameUtils.drawScrollingText(78, 38, 180, 3);
      }

   }

   /**
    * Key handling shared by the sell screen (state 19) and the bag (state 36). Outside sellMode
    * keys -3/-4 change tab; in sellMode they move in the grid, confirm opens a prompt, and the
    * quantity prompt goes to handleBuySell.
    */
   private void handleSellInput() {
      if(!this.sellMode) {
         if(this.game.isConfirmKey()) {
            this.sellMode = true;
            GameUtils.scrollTicks = 1;
         } else if(this.keyCode != -3 && this.keyCode != -4) {
            if(this.keyCode == -7) {
               if(this.game.uiState == 19) {
                  this.game.townScreen.returnToMap();
               } else if(this.game.uiState == 36) {
                  this.returnToMain();
               }
            }
         } else {
            // Tab changes reset scrollOffset so the new tab opens on its first page.
            GameUtils.stepCursorSelect(GameData.categoryNames.length, 0, 17, 1, 0);
            GameUtils.scrollOffset = 0;
         }
      } else if(this.game.selectedItem == -1) {
         if(this.game.isConfirmKey()) {
            // Only entries with stock and a sell price above 0 react to confirm.
            if(this.currentEntry()[1] > 0 && this.sellPrice() > 0) {
               if(this.game.uiState == 36) {
                  // In the bag, only tab 0 items with ids below 60 open the target panel, and only
                  // while actionState is 0.
                  if(GameUtils.cursorX == 0 && this.currentEntry()[0] < 60) {
                     if(this.actionState == 0) {
                        this.game.battleScene.openItemPanel();
                     } else if(this.actionState == 1) {
                     }
                  }
               } else if(this.game.uiState == 19) {
                  // Tabs 1 to 3 refuse to sell an owned item unless it has three or more copies;
                  // every other case opens the quantity prompt.
                  if(GameUtils.cursorX != 1 && GameUtils.cursorX != 2 && GameUtils.cursorX != 3 || this.currentEntry()[2] == -1 || this.currentEntry()[1] >= 3) {
                     this.showUseMenu();
                  } else {
                     this.game.showMessage("已经装备，不能卖出", 0);
                  }
               }
            }
         } else if(this.keyCode == -7) {
            this.sellMode = false;
            this.actionState = 0;
         } else if(this.keyCode == -1 || this.keyCode == -2 || this.keyCode == -3 || this.keyCode == -4) {
            // Grid movement is bounded by the current tab's page count.
            GameUtils.moveCursor(this.pageCounts[GameUtils.cursorX], GameUtils.columns, GameUtils.rows);
         }
      } else if(this.game.uiState == 19) {
         this.handleBuySell();
      }

   }

   /**
    * Draws the category shop (state 22): the category title, the item grid, the selected item's
    * label and description, how many the player owns, and the quantity prompt.
    */
   private void drawCategoryGoods() {
      this.game.tickCounter = 120;
      this.game.tipWidth = 160;
      this.clearPanel();
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 36);
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 37);
      if(this.sellMode) {
         this.gfx.setColor(16777157);
      } else {
         this.gfx.setColor(10370331);
         this.game.drawSmoothCursor(this.gfx, 81 + (GameUtils.charWidthUnit << 1) + 5, 59);
      }

      GameUtils.drawBorderedText(this.gfx, GameData.categoryNames[GameUtils.cursorX], 81, 45, 17, 16777215);
      this.game.bgImageHeight = 204;
      this.game.offsetX = 51;
      this.game.offsetY = 61;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;
      this.game.drawItemGrid(GameUtils.cursorY, GameUtils.pageNumber, GameUtils.cellCount, true);
      if(this.sellMode && GameUtils.cursorY < this.itemIds[GameUtils.cursorX].length) {
         this.drawTypeLabel(this.itemIds[GameUtils.cursorX][GameUtils.cursorY], 163, 163);
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("#回" + itemDescription(this.itemIds[GameUtils.cursorX][GameUtils.cursorY]), 163, 0);
         }

         this.gfx.setColor(10370331);
         GameUtils.drawScrollingText(70, 38, 185, 3);
      }

      if(this.sellMode) {
         boolean found = false;

         // The category tab index doubles as the inventory table index, so the owned count comes
         // from the first row in inventory[cursorX] with the same id; no match shows 0.
         for(int i = 0; i < this.inventory[GameUtils.cursorX].length && GameUtils.cursorY < this.itemIds[GameUtils.cursorX].length; ++i) {
            if(this.itemIds[GameUtils.cursorX][GameUtils.cursorY] == this.inventory[GameUtils.cursorX][i][0]) {
               GameUtils.drawBorderedText(this.gfx, "已有数：" + this.inventory[GameUtils.cursorX][i][1], 120, 265, 17, 0);
               found = true;
               break;
            }
         }

         if(!found) {
            GameUtils.drawBorderedText(this.gfx, "已有数：0", 120, 265, 17, 0);
         }
      }

      GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 140, 46, 20, 0);
      if(this.game.selectedItem >= 0) {
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth - 20, 40);
         this.gfx.setColor(10370331);
         GameUtils.drawBorderedText(this.gfx, String.valueOf(this.priceQty), 120, 140, 17, 0);
         // This screen prices items at the full GameData.itemBasePrices value, not at sellPrice.
         GameUtils.drawBorderedText(this.gfx, "价格：" + this.priceQty * GameData.itemBasePrices[this.itemIds[GameUtils.cursorX][GameUtils.cursorY]], 120, 125, 17, 0);
      }

   }

   /**
    * Draws the category list (state 23), highlighting the row at cursorY. Rows are 28 pixels
    * apart.
    */
   private void drawBuyList() {
      this.game.tickCounter = 120;
      this.game.tipWidth = 160;
      this.clearPanel();
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 0);
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 42);

      for(int i = 0; i < GameData.categoryNames.length; ++i) {
         if(i == GameUtils.cursorY) {
            MainCanvas.drawSprite(this.gfx, 97, 0, 120, 119 + GameUtils.cursorY * 28, 47);
            this.game.drawSmoothCursor(this.gfx, 120 + (GameUtils.charWidthUnit << 1) + 5, 130 + GameUtils.cursorY * 28);
            this.gfx.setColor(16777157);
         } else {
            this.gfx.setColor(11771248);
         }

         GameUtils.drawText(this.gfx, GameData.categoryNames[i], 120, 109 + i * 28, 17);
      }

      GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 78, 240, 20, 0);
   }

   /**
    * Draws the bag (state 36) and the sell screen (state 19) from the inventory table chosen by
    * the tab in cursorX, with a page counter and, when a prompt is open, either the use menu or
    * the sale total.
    */
   private void drawDetailScreen() {
      this.game.drawScreenBorder();
      this.game.tickCounter = 120;
      this.game.tipWidth = 160;
      this.clearPanel();
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 36);
      MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 37);
      if(this.sellMode) {
         this.gfx.setColor(16777157);
      } else {
         this.gfx.setColor(11771248);
         this.game.drawSmoothCursor(this.gfx, 81 + (GameUtils.charWidthUnit << 1) + 5, 59);
      }

      GameUtils.drawText(this.gfx, GameData.categoryNames[GameUtils.cursorX], 81, 45, 17);
      this.game.bgImageHeight = 204;
      this.game.offsetX = 51;
      this.game.offsetY = 61;
      this.game.cellWidth = 27;
      this.game.cellHeight = 29;
      this.game.drawItemGrid(GameUtils.cursorY, GameUtils.scrollOffset, GameUtils.cellCount, true);
      if(this.sellMode && this.currentEntry()[1] > 0) {
         this.drawTypeLabel((byte)this.currentEntry()[0], 163, 163);
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("#回" + itemDescription(this.currentEntry()[0]), 163, 0);
         }

         this.gfx.setColor(10370331);
         GameUtils.drawScrollingText(70, 38, 178, 3);
      }

      // Pages count from 1 on screen, so scrollOffset 0 of 3 pages shows 1/3.
      GameUtils.drawBorderedText(this.gfx, GameUtils.scrollOffset + 1 + "/" + this.pageCounts[GameUtils.cursorX], 197, 135, 17, 0);
      GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 140, 46, 20, 0);
      if(this.game.selectedItem >= 0) {
         // The bag shows the use menu from showUseMenu; the sell screen shows quantity times
         // sellPrice.
         if(this.game.uiState == 36) {
            this.game.drawMenuList(120, 106, 24);
         } else {
            MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth - 20, 40);
            GameUtils.drawBorderedText(this.gfx, String.valueOf(this.priceQty), 120, 140, 17, 0);
            GameUtils.drawBorderedText(this.gfx, "售价：" + this.priceQty * this.sellPrice(), 120, 124, 17, 0);
         }
      }

   }

   /**
    * Opens the small menu and quantity prompt: selectedItem 0 marks the prompt as open and the
    * quantity starts at 1.
    */
   private void showUseMenu() {
      MainCanvas.menuItems = new String[]{"使用", "返回"};
      this.game.selectedItem = 0;
      this.priceQty = 1;
   }

   /**
    * Runs the quantity prompt for buying (states 18 and 22) and selling (state 19). It first works
    * out the largest allowed quantity, then confirms or changes the quantity.
    */
   private void handleBuySell() {
      short limit = 0;
      if(this.game.uiState == 18) {
         // Buying stops at a stack of 99: owning 90 of the item gives a limit of 9.
         limit = (byte)(99 - this.getItemCount(this.goods[this.itemCursorIndex]));
      } else if(this.game.uiState == 19) {
         if(this.currentEntry().length > 2 && this.currentEntry()[2] != -1) {
            // For a worn equipment row only copies no hero wears can be sold: count 3 with two
            // heroes wearing the id gives 1, and 0 or less shows the equipped message.
            limit = (short)(this.currentEntry()[1] - this.countMatchingEquips(this.currentEntry()));
            if(limit <= 0) {
               this.game.showMessage("已经装备，不能卖出", 0);
            }
         } else {
            limit = this.currentEntry()[1];
         }
      } else if(this.game.uiState == 22) {
         limit = (byte)(99 - this.getItemCount(this.itemIds[GameUtils.cursorX][GameUtils.cursorY]));
      }

      if(this.game.isConfirmKey()) {
         if(this.game.uiState == 18) {
            // The message is shown before addItem runs, and gold is taken only when addItem does
            // not return -1.
            if(this.game.gold >= this.itemPrices[this.itemCursorIndex] * this.priceQty) {
               this.game.selectedItem = -1;
               this.game.showMessage("得到:" + itemName(this.goods[this.itemCursorIndex]) + this.priceQty + "个", 0);
               if(this.addItem(this.goods[this.itemCursorIndex], this.priceQty) != -1) {
                  this.game.gold -= this.itemPrices[this.itemCursorIndex] * this.priceQty;
               }

               this.game.selectedItem = -1;
            } else {
               this.game.showMessage("您的钱不够！", 0);
               // When gold is short and shopScreen.counters2[8] is not 0, the other shop screen is
               // opened as well.
               if(this.game.shopScreen.counters2[8] != 0) {
                  this.game.shopScreen.open(1, true);
               }
            }
         } else if(this.game.uiState == 19) {
            // Selling credits sellPrice times the quantity and lowers the row's count by the same
            // amount.
            this.game.showMessage("得到金钱:" + this.sellPrice() * this.priceQty, 0);
            this.game.gold += this.sellPrice() * this.priceQty;
            short[] entry = this.currentEntry();
            entry[1] = (short)(entry[1] - this.priceQty);
            this.game.selectedItem = -1;
         } else if(this.game.uiState == 22) {
            if(this.game.gold >= GameData.itemBasePrices[this.itemIds[GameUtils.cursorX][GameUtils.cursorY]] * this.priceQty) {
               this.game.selectedItem = -1;
               this.game.showMessage("得到:" + itemName(this.itemIds[GameUtils.cursorX][GameUtils.cursorY]) + this.priceQty + "个", 0);
               if(this.addItem(this.itemIds[GameUtils.cursorX][GameUtils.cursorY], this.priceQty) != -1) {
                  this.game.gold -= GameData.itemBasePrices[this.itemIds[GameUtils.cursorX][GameUtils.cursorY]] * this.priceQty;
               }

               this.game.selectedItem = -1;
            } else {
               this.game.showMessage("您的钱不够！", 0);
               if(this.game.shopScreen.counters2[8] != 0) {
                  this.game.shopScreen.open(1, true);
               }
            }
         }
      } else if(this.keyCode == -7) {
         this.game.selectedItem = -1;
      } else if(this.keyCode == -2) {
         this.priceQty = (short)(this.priceQty - 10);
         if(this.priceQty <= 0) {
            this.priceQty = 1;
         }
      } else if(this.keyCode == -1) {
         this.priceQty = (short)(this.priceQty + 10);
         if(this.priceQty > limit) {
            this.priceQty = limit;
         }
      } else if(this.keyCode == -3) {
         this.priceQty = (short)(this.priceQty - 1);
         if(this.priceQty <= 0) {
            this.priceQty = limit;
         }
      } else if(this.keyCode == -4) {
         this.priceQty = (short)(this.priceQty + 1);
         if(this.priceQty > limit) {
            this.priceQty = 1;
         }
      }

   }

   /**
    * Draws the main menu (state 99): the tab chosen by cursorX, its rows with the cursor on
    * cursorY, the gold total, and the fusion result overlay while fusionDone is set.
    */
   private void drawMainMenu() {
      this.game.drawScreenBorder();
      this.clearPanel();
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 0);
      // Each tab adds its tabFrames entry to the base frame 0, so tab 2 draws frame 14.
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 0 + this.tabFrames[GameUtils.cursorX]);
      GameUtils.resetClip();
      GameUtils.drawBorderedText(this.gfx, GameData.menuTitles[GameUtils.cursorX], 120, 80, 17, 0);

      for(int i = 0; i < GameData.menuEntries[GameUtils.cursorX].length; ++i) {
         int y = 104 + i * 28 + 14;
         if(i == GameUtils.cursorY) {
            MainCanvas.drawSprite(this.gfx, 97, 0, 120, y, 47);
            this.game.drawSmoothCursor(this.gfx, 120 + GameUtils.charWidthUnit * 3, y + 14);
            this.gfx.setColor(16777157);
         } else {
            this.gfx.setColor(11771248);
         }

         GameUtils.drawText(this.gfx, GameData.menuEntries[GameUtils.cursorX][i], 120, y - 3 - 7, 17);
      }

      GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 78, 240, 20, 0);
      if(GameUtils.cursorX == 2) {
         GameUtils.resetClip();
         this.gfx.setColor(16768391);
         this.gfx.fillRect(81, 163, 80, 51);
      }

      // The overlay compares fusionBefore and fusionAfter on six stats in the same column order as
      // drawStatUpgrade.
      if(this.fusionDone) {
         this.game.drawFrame(26, 60, 188, 200);
         this.game.drawFrame(26, 60, 188, 200);
         this.drawPetCard(this.fusionAfter, 90, 82, false);
         this.game.tickCounter = 60;
         this.game.tipWidth = 130;
         if(this.game.battleScene.upArrowImage == null) {
            this.game.battleScene.upArrowImage = GameUtils.loadImage("/data/ui/up.png");
         }

         String[] labels = new String[]{"生命", "法力", "物攻", "法攻", "物防", "法防"};
         byte[] columns = new byte[]{11, 9, 4, 6, 5, 7};
         GameUtils.drawOutlinedText(this.gfx, "“" + this.fusionAfter.title + "”", 120, this.game.tipWidth - 20, 24, GameUtils.colorPalette[this.fusionAfter.stats[13]], 0);
         GameUtils.drawBorderedText(this.gfx, "属性提升", 120, this.game.tipWidth - 20, 20, 0);
         this.game.drawFrame(26, this.game.tipWidth + 120, 188, 24);

         for(byte i = 0; i < labels.length; ++i) {
            GameUtils.drawBorderedText(this.gfx, labels[i], this.game.tickCounter - 25, this.game.tipWidth - 3 + i * 20, 20, 0);
            // Arrow frame 39 and font 2 are used when the new value is above 0, otherwise frame 38
            // and font 1.
            int arrow = this.fusionAfter.stats[columns[i]] > 0?1:0;
            MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter + 80, this.game.tipWidth + 4 + i * 20, arrow == 0?38:39);
            GameUtils.drawNumberAligned(this.fusionBefore.stats[columns[i]], this.game.tickCounter + 60, this.game.tipWidth + 2 + i * 20, 1, 3);
            GameUtils.drawNumberAligned(this.fusionAfter.stats[columns[i]], this.game.tickCounter + 120 + 20, this.game.tipWidth + 2 + i * 20, 1, arrow + 1);
         }
      }

   }

   /**
    * Lists up to four pets starting at scrollOffset. It highlights the cursor row and draws the
    * full card and base stats of the selected pet. The list and card are skipped when unitCount
    * is 0.
    */
   private void drawPetList() {
      MainCanvas.fillBackground(this.gfx, 16768391);
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 18);
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 25);
      this.gfx.setColor(10370331);
      GameUtils.drawText(this.gfx, "妖兽列表", 54, 48, 17);
      if(this.game.townScreen.unitCount != 0) {
         // The list starts at scrollOffset and shows at most four rows, 18 pixels apart.
         byte index = GameUtils.scrollOffset;
         byte row = 0;

         for(; index < this.game.townScreen.unitCount && row < 4; ++index, ++row) {
            if(index == GameUtils.cursorY) {
               MainCanvas.drawSprite(this.gfx, 97, 0, 54, 87 + row * 18, 47);
            }

            if(this.game.townScreen.pets[index] != null) {
               GameUtils.drawOutlinedText(this.gfx, index + 1 + "." + this.game.townScreen.pets[index].title, 54, 77 + row * 18, 17, GameUtils.colorPalette[this.game.townScreen.pets[index].stats[13]], 0);
            }
         }

         // The card and stats always show the pet at cursorY, whichever rows are visible.
         this.drawPetCard(this.game.townScreen.pets[GameUtils.cursorY], 156, 80, false);
         this.gfx.setColor(10370331);
         GameUtils.drawText(this.gfx, "寿命：" + this.game.townScreen.pets[GameUtils.cursorY].stats[24], 106, 120, 20);

         for(byte i = 0; i < this.statNames.length; ++i) {
            GameUtils.drawText(this.gfx, this.statNames[i] + "：", 106, 120 + (i + 1) * 20, 20);
            GameUtils.drawText(this.gfx, String.valueOf(this.game.townScreen.pets[GameUtils.cursorY].stats[this.statIdx[i]]), 106 + GameUtils.charWidthUnit * 3, 120 + (i + 1) * 20, 20);
         }
      }

   }

   /**
    * Draws the fusion step in selectedTab: 0 and 2 show the instructions, 1 and 3 the pet list for
    * base and donor, 4 the comparison and prompts, 5 and 6 the skill inheritance grids, and 7 the
    * final cost prompt.
    */
   private void drawFusionStep() {
      MainCanvas.fillBackground(this.gfx, 16768391);
      switch(this.game.selectedTab) {
      case 0:
      case 2:
         MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 18);
         MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 22);
         this.gfx.setColor(16777157);
         if(this.game.selectedTab == 0) {
            this.game.drawSmoothCursor(this.gfx, 50, 86);
         } else if(this.game.selectedTab == 2) {
            // From step 2 on the chosen base pet is shown above the instructions.
            this.drawPetCard(this.game.townScreen.pets[this.breedBaseSlot], 132, 50, false);
            this.game.drawSmoothCursor(this.gfx, 50, 148);
         }

         this.drawCursor(36, 92, 7, 7, 7);
         this.drawHint(this.game.selectedTab, 0);
         break;
      case 1:
      case 3:
         this.drawPetList();
         break;
      case 4:
         MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 18);
         MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 22);
         this.drawCursor(36, 92, 7, 7, 7);
         this.drawPetCard(this.game.townScreen.pets[this.breedBaseSlot], 132, 50, false);
         this.drawPetCard(this.game.townScreen.pets[this.donorSlot], 132, 184, false);
         this.game.tickCounter = 80;
         this.game.tipWidth = 80;
         if(this.game.battleScene.upArrowImage == null) {
            this.game.battleScene.upArrowImage = GameUtils.loadImage("/data/ui/up.png");
         }

         // Each attribute compares the base pet with the fusion result in
         // battleScene.selectedUnit; arrow font 1 marks a result lower than the base.
         for(byte i = 0; i < this.fuseNames.length; ++i) {
            GameUtils.drawBorderedText(this.gfx, this.fuseNames[i], this.game.tickCounter, this.game.tipWidth + i * 18, 20, 0);
            MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter + 80, this.game.tipWidth + 4 + i * 18, 39);
            GameUtils.drawNumberAligned(this.game.townScreen.pets[this.breedBaseSlot].stats[this.fuseStatIdx[i]], this.game.tickCounter + 60, this.game.tipWidth + 2 + i * 18, 1, 3);
            int arrow = this.game.townScreen.pets[this.breedBaseSlot].stats[this.fuseStatIdx[i]] > this.game.battleScene.selectedUnit.stats[this.fuseStatIdx[i]]?0:1;
            GameUtils.drawNumberAligned(this.game.battleScene.selectedUnit.stats[this.fuseStatIdx[i]], this.game.tickCounter + 120, this.game.tipWidth + 2 + i * 18, 1, arrow + 1);
         }

         GameUtils.drawBorderedText(this.gfx, "寿命", this.game.tickCounter, this.game.tipWidth + 72, 20, 0);
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter + 80, this.game.tipWidth + 5 + 72, 38);
         GameUtils.drawNumberAligned(this.game.townScreen.pets[this.breedBaseSlot].stats[24], this.game.tickCounter + 60, this.game.tipWidth + 2 + 72, 1, 3);
         // Lifespan (stats[24]) is shown as the base value and that value minus 70, the amount the
         // result loses through addBonus(-70).
         GameUtils.drawNumberAligned(this.game.townScreen.pets[this.breedBaseSlot].stats[24] - 70, this.game.tickCounter + 120, this.game.tipWidth + 2 + 72, 1, 1);
         this.drawHint(this.game.selectedTab, 0);
         // actionState 1 asks whether to inherit the donor's skill and 2 asks to pay fusionCost of
         // the result.
         if(this.actionState == 1) {
            GameUtils.showMessage("是否要继承" + this.game.townScreen.pets[this.donorSlot].title + "的技能？", 8, -28);
         } else if(this.actionState == 2) {
            GameUtils.showMessage("是否完成融合？需要花费金币" + fusionCost(this.game.battleScene.selectedUnit), 8, -28);
         }
         break;
      // Step 5 puts the cursor on the donor's grid and describes the donor's skill; step 6 puts it
      // on the result's grid.
      case 5:
         this.drawFusionCards(false, true);
         this.drawSkillSummary(this.game.townScreen.pets[this.donorSlot], 25, 202);
         break;
      case 6:
         this.drawFusionCards(true, false);
         this.drawSkillSummary(this.game.battleScene.selectedUnit, 25, 202);
         break;
      case 7:
         this.drawFusionCards(false, false);
         GameUtils.showMessage("是否完成融合？需要花费金币" + fusionCost(this.game.battleScene.selectedUnit), 8, -28);
      }

   }

   /**
    * Draws the detail page for selectedPet: title, page menu, avatar, level, element, the four
    * statBars, and the content of the row in menuCursor. refreshMenuItems must have run for
    * menuItems and statBars.
    */
   private void drawUnitPage() {
      this.gfx.setColor(16768391);
      this.gfx.fillRect(0, 0, 240, 320);
      GameUtils.drawSprite(this.gfx, GameData.spriteImages[97], GameData.spriteClips[97], GameData.spriteFrames[97], 2, 120, 160, 0);
      if(this.selectedPet.unitKind == 0) {
         this.gfx.setColor(16777157);
         GameUtils.drawText(this.gfx, this.selectedPet.title, 154, 11, 17);
      } else {
         GameUtils.drawOutlinedText(this.gfx, this.selectedPet.title, 154, 11, 17, GameUtils.colorPalette[this.selectedPet.stats[13]], 0);
      }

      this.gfx.setColor(16777157);
      MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 3);
      // The tab sprite for the current row is drawn for heroes, and for pets only on rows 0 and 1.
      if(this.selectedPet.unitKind != 1 || this.menuCursor < 2) {
         MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 3 + this.menuCursor);
      }

      for(byte i = 0; i < this.menuItems.length; ++i) {
         if(i == this.menuCursor) {
            MainCanvas.drawSprite(this.gfx, 97, 0, 55, 130 + i * 17, 47);
            if(GameUtils.lastSelection == -1) {
               this.game.drawSmoothCursor(this.gfx, 90, 130 + i * 17 + 9);
            }
         }

         GameUtils.drawText(this.gfx, this.menuItems[i], 55, 122 + i * 17, 17);
      }

      String[] barLabels = new String[]{"生命", "法力", "经验", "寿命"};
      int[] barColors = new int[]{12640846, 6733471, 16240931, 14360100};
      this.game.battleScene.drawUnitAvatar(this.selectedPet.group, 31, 20, 1, 1);
      MainCanvas.drawSprite(this.gfx, 128, 0, 96, 56, 0);

      for(byte i = 0; i < 4; ++i) {
         GameUtils.resetClip();
         GameUtils.drawBorderedText(this.gfx, barLabels[i], 198, 36 + i * 14 - 2, 17, 16777215);
         // Each bar clips its sprite to 91 * current / max: 150 of 300 hp shows 45 pixels.
         this.gfx.setClip(88, 36 + i * 14, 91 * this.statBars[i][0] / this.statBars[i][1], 11);
         MainCanvas.drawSprite(this.gfx, 128, 0, 96, 56, i + 1);
      }

      GameUtils.resetClip();
      this.gfx.setColor(65490);
      GameUtils.drawText(this.gfx, this.selectedPet.stats[17] + " 级", 45, 74, 17);
      MainCanvas.drawSprite(this.gfx, 97, 0, 77, 91, 28 + this.selectedPet.stats[16]);

      for(byte i = 0; i < 4; ++i) {
         GameUtils.drawNumberFixed(this.statBars[i][0], 131, 36 + i * 14, 1, this.digitFonts[i]);
         GameUtils.drawNumberFixed(this.statBars[i][1], 141, 36 + i * 14, 0, this.digitFonts[i]);
         GameUtils.drawFrame(133, 36 + i * 14, this.digitFonts[i]);
      }

      // Each branch draws its page and the matching status-bar hint; the pet pages for fighting,
      // feeding and riding show a scrolling description instead of a grid.
      if(this.menuCursor == 0) {
         this.drawBaseStats();
         if(this.selectedPet.unitKind == 0) {
            this.game.drawStatusText(this.ctaLabels[1]);
         } else {
            this.game.drawStatusText(this.ctaLabels[2]);
         }
      } else if(this.menuCursor == 1) {
         this.drawSkillPage();
         if(GameUtils.lastSelection == -1) {
            this.game.drawStatusText(this.ctaLabels[0]);
         } else if(GameUtils.lastSelection == 0) {
            this.game.drawStatusText(this.ctaLabels[3]);
         }
      } else if(this.menuCursor == 2) {
         if(this.selectedPet.unitKind == 0) {
            this.drawEquipPage();
            if(GameUtils.lastSelection == -1) {
               this.game.drawStatusText(this.ctaLabels[0]);
            } else {
               this.game.drawStatusText("按5键更换装备，按方向键选择");
            }
         } else {
            // The battle page text depends on fighting: 1 shows the rest-state text and any other
            // value shows the lifespan text.
            if(GameUtils.scrollTicks == 1) {
               if(this.selectedPet.fighting == 1) {
                  GameUtils.layoutText("休战状态下，宠物不能参加战斗", 208, 0);
               } else {
                  GameUtils.layoutText("每参加一次战斗会降低少量寿命，请通过喂食或仙寿丹补充", 208, 0);
               }
            }

            drawFooterBar();
            this.game.drawStatusText("按确定键改变妖兽的参战或休战状态");
         }
      } else if(this.menuCursor == 3) {
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("喂食能少量增加妖兽当前寿命，从而让妖兽能持续作战", 208, 0);
         }

         drawFooterBar();
         this.game.drawStatusText("按确定键选择一个同属性妖兽喂食");
      } else if(this.menuCursor == 4) {
         // the riding page shows the first hero's portrait too, loaded here like the second's
         GameUtils.loadResourceSprite(0);
         // Each portrait draw moves the shared animTick on by one. animTick % 8 / 2 << 1 steps
         // through four frames, each held for two ticks.
         GameView.drawPortrait(0, GameData.resourceAnims[0][1][this.game.townScreen.animTick++ % 8 / 2 << 1], 130, 180, 0);
         // The second hero's portrait and cursor position appear only when that hero's fighting
         // flag is 1; its sprite is loaded on first use.
         if(this.game.townScreen.partyUnits[1].fighting == 1) {
            if(null == GameData.resourceImageCodes[1]) {
               GameUtils.loadResourceSprite(1);
            }

            GameView.drawPortrait(1, GameData.resourceAnims[0][1][this.game.townScreen.animTick++ % 8 / 2 << 1], 180, 180, 0);
         }

         if(GameUtils.lastSelection == 0) {
            this.game.drawSmoothCursor(this.gfx, 138 + GameUtils.cursorX * 50, 190);
         }

         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("骑乘后妖兽会加入战斗与你一起杀敌。", 208, 0);
         }

         drawFooterBar();
         if(this.ridePreviewShown) {
            this.drawStatUpgrade(this.game.townScreen.partyUnits[GameUtils.cursorX]);
         }

         this.game.drawStatusText("按确定键骑乘");
      }

   }

   /**
    * Draws the attributes page only while the page menu has focus. The first four rows are combat
    * stats and the fifth is statNames[4] with stats[15].
    */
   private void drawBaseStats() {
      if(GameUtils.lastSelection == -1) {
         this.gfx.setColor(11029542);

         for(byte i = 0; i < this.statNames.length; ++i) {
            if(i < this.combatStatNames.length) {
               // Rows 0 and 2 add the weapon bonus columns: row 0 shows stats[4] + stats[31] and
               // row 2 shows stats[6] + stats[33].
               int value = this.selectedPet.stats[this.combatStatIdx[i]] + (i != 0 && i != 2?0:this.selectedPet.stats[i + 31]);
               GameUtils.drawText(this.gfx, this.combatStatNames[i] + String.valueOf(value), 107, 125 + i * 19, 20);
            } else {
               GameUtils.drawText(this.gfx, this.statNames[i] + String.valueOf(this.selectedPet.stats[this.statIdx[i]]), 107, 125 + i * 19, 20);
            }
         }

      }
   }

   /**
    * Draws the skill grid and, for pets, the action row. In column 2, offsetY moves down by 10 so
    * the cursor lines up with the action row at y 179.
    */
   private void drawSkillPage() {
      if(GameUtils.lastSelection == -1 || GameUtils.lastSelection == 0) {
         this.game.cellWidth = 26;
         this.game.cellHeight = 29;
         this.game.offsetX = 106;
         this.game.offsetY = 112;

         for(int i = 0; i < this.selectedPet.skillSlots[0].length; ++i) {
            // The skill grid uses rows - 1 icons per line, 26 by 29 pixels from (106, 112).
            int x = i % (GameUtils.rows - 1) * this.game.cellWidth + this.game.offsetX;
            int y = i / (GameUtils.rows - 1) * this.game.cellHeight + this.game.offsetY;
            this.game.battleScene.drawSkillIcon(this.selectedPet.skillSlots[0][i], x, y);
         }

         if(this.selectedPet.unitKind == 1) {
            // Pets also show their action icons in one row at y 179.
            for(int i = 0; i < this.selectedPet.actions.length; ++i) {
               int x = i * this.game.cellWidth + this.game.offsetX;
               this.game.battleScene.drawSkillIcon(this.selectedPet.getActionCode(i), x, 179);
            }
         }

         if(GameUtils.lastSelection == 0 && this.selectedPet.column == 2) {
            this.game.offsetY = (short)(this.game.offsetY + 10);
         }
      }

      if(GameUtils.lastSelection == 0) {
         // The cursor sits at the lower right of cell (row, column): for row 0 and column 0 it is
         // at (136, 148), or 10 pixels lower on the action row.
         this.game.drawSmoothCursor(this.gfx, this.game.offsetX - 2 + 6 + (this.selectedPet.row + 1) * this.game.cellWidth, this.game.offsetY + 9 - 2 + (this.selectedPet.column + 1) * this.game.cellHeight);
         if(this.selectedPet.column == 2) {
            if(GameUtils.scrollTicks == 1) {
               GameUtils.layoutText(this.selectedPet.getActionName(this.selectedPet.row), 208, 0);
            }

            drawFooterBar();
         } else if(this.selectedPet.getSkillId() >= 0) {
            if(GameUtils.scrollTicks == 1) {
               GameUtils.layoutText("#2" + MainCanvas.getSkillName(this.selectedPet.getSkillId()) + "(" + (this.selectedPet.getSkillLevel() + 1) + "级)：" + "#回#1" + MainCanvas.buildSkillText(this.selectedPet.getSkillId(), this.selectedPet.getSkillLevel()) + "#回法力消耗：" + BattleScene.getSkillMpCost(this.selectedPet), 190, 0);
            }

            drawFooterBar();
         }
      }

   }

   /**
    * Draws the hero equipment page. lastSelection -1 or 0 shows the five slots, 0 also describes
    * the equipped item, and 1 shows the pick list with the stat changes of the item under the
    * cursor.
    */
   private void drawEquipPage() {
      short itemId = 0;
      // The described item is the one in the selected slot (phase 0) or the one under the list
      // cursor (phase 1).
      if(GameUtils.lastSelection == 0) {
         itemId = this.itemIdAt(tableOfGroup(this.game.selectedItem), this.selectedPet.stats[this.attrIndexes[this.game.selectedItem]]);
      } else if(GameUtils.lastSelection == 1) {
         itemId = this.itemIdAt(tableOfGroup(this.game.selectedItem), this.choiceList[(GameUtils.cursorY << 2) + GameUtils.cursorX]);
      }

      if(GameUtils.lastSelection == 0 || GameUtils.lastSelection == 1) {
         if(GameUtils.scrollTicks == 1) {
            GameUtils.layoutText("#回" + itemDescription(itemId), 200, 0);
         }

         this.drawTypeLabel((byte)itemId, 200, 234);
         GameUtils.drawScrollingText(35, 20, 252, 2);
      }

      // The hero's portrait sprite is loaded the first time the page is drawn.
      if(null == GameData.resourceImageCodes[this.selectedPet.getTypeIndex()]) {
         GameUtils.loadResourceSprite(this.selectedPet.getTypeIndex());
      }

      GameView.drawPortrait(this.selectedPet.getTypeIndex(), GameData.resourceAnims[0][1][this.game.townScreen.animTick++ % 8 / 2 << 1], 160, 180, 0);
      this.gfx.setColor(16777157);
      if(GameUtils.lastSelection != -1 && GameUtils.lastSelection != 0) {
         if(GameUtils.lastSelection == 1) {
            GameUtils.drawRoundedPanel(11, 100, 216, 129);
            short oldFirst = 0;
            short newFirst = 0;
            short oldSecond = 0;
            short newSecond = 0;
            // equipped is the inventory row in the chosen slot and chosen is the row under the
            // cursor; both may be -1, which the stat readers turn into 0.
            int equipped = this.selectedPet.stats[18 + this.game.selectedItem];
            short chosen = this.choiceList[(GameUtils.cursorY << 2) + GameUtils.cursorX];
            // Weapons read stats through getWeaponStat and armour through getArmourStat.
            // Accessories (groups 3 and 4) show no numeric change.
            if(this.game.selectedItem == 0) {
               oldFirst = this.getWeaponStat(equipped, this.effectTable[this.game.selectedItem][0]);
               newFirst = this.getWeaponStat(chosen, this.effectTable[this.game.selectedItem][0]);
               oldSecond = this.getWeaponStat(equipped, this.effectTable[this.game.selectedItem][1]);
               newSecond = this.getWeaponStat(chosen, this.effectTable[this.game.selectedItem][1]);
            } else if(this.game.selectedItem != 3 && this.game.selectedItem != 4) {
               oldFirst = this.getArmourStat(equipped, this.effectTable[this.game.selectedItem][0]);
               newFirst = this.getArmourStat(chosen, this.effectTable[this.game.selectedItem][0]);
               oldSecond = this.getArmourStat(equipped, this.effectTable[this.game.selectedItem][1]);
               newSecond = this.getArmourStat(chosen, this.effectTable[this.game.selectedItem][1]);
            }

            MainCanvas.drawSprite(this.gfx, 97, 0, 120, 160, 6);
            // Cell 0 is labelled as unequipping; other cells show the stat change heading for
            // groups 0 to 2.
            if(GameUtils.cursorX == 0 && GameUtils.cursorY == 0) {
               GameUtils.drawBorderedText(this.gfx, "卸下装备", 56, 114, 17, 0);
            } else if(this.game.selectedItem != 3 && this.game.selectedItem != 4) {
               GameUtils.drawBorderedText(this.gfx, "属性提升：", 56, 114, 17, 0);
            }

            if(this.game.selectedItem != 3 && this.game.selectedItem != 4) {
               GameUtils.drawBorderedText(this.gfx, this.attrNames[this.game.selectedItem][0], 28, 134, 20, 0);
               this.drawDelta(newFirst - oldFirst, 20 + GameUtils.charWidthUnit * 3, 134, 20);
               GameUtils.drawBorderedText(this.gfx, this.attrNames[this.game.selectedItem][1], 28, 154, 20, 0);
               this.drawDelta(newSecond - oldSecond, 20 + GameUtils.charWidthUnit * 3, 154, 20);
            }

            this.gfx.setColor(16777157);

            // The list shows up to 12 cells in rows of four. Cell 0 is a red cross for unequipping
            // and cells past choiceList are left empty.
            for(byte i = 0; i < 12; ++i) {
               if(i == 0) {
                  this.gfx.setColor(16711680);
                  this.gfx.drawLine(110, 118, 129, 137);
                  this.gfx.drawLine(110, 137, 129, 118);
               } else if(i < this.choiceList.length) {
                  short choiceId = this.itemIdAt(tableOfGroup(this.game.selectedItem), this.choiceList[i]);
                  this.game.battleScene.drawItemIcon(choiceId, 109 + i % 4 * 26 - 2, 117 + i / 4 * 30 - 3);
               }

               if(i == (GameUtils.cursorY << 2) + GameUtils.cursorX) {
                  this.drawSpriteFrame(109 + GameUtils.cursorX * 26 + 13 - 2, 117 + GameUtils.cursorY * 30 + 15 + 5);
                  this.game.drawSmoothCursor(this.gfx, 109 + (GameUtils.cursorX + 1) * 26, 117 + (GameUtils.cursorY + 1) * 30);
               }
            }
         }
      } else {
         // Slots 0 to 2 sit in the left column at y 117, 148 and 179; slots 3 and 4 sit 80 pixels
         // right at y 132 and 163. row and top place the cursor in the same layout.
         byte row = this.game.selectedItem;
         int top = 117;
         if(this.game.selectedItem >= 3) {
            top = 132;
            row = (byte)(this.game.selectedItem - 3);
         }

         for(byte i = 0; i < this.attrIndexes.length; ++i) {
            short equippedId = this.itemIdAt(tableOfGroup(i), this.selectedPet.stats[this.attrIndexes[i]]);
            if(equippedId != -1) {
               // Empty slots (id -1) draw no icon.
               this.game.battleScene.drawItemIcon(equippedId, 107 + (i >= 3?1:0) * 80, i >= 3?132 + (i - 3) * 31:117 + i * 31);
            }
         }

         if(GameUtils.lastSelection == 0) {
            this.drawSpriteFrame(107 + (this.game.selectedItem >= 3?1:0) * 80 + 15 - 1, top + (row + 1) * 31 - 9);
            this.game.drawSmoothCursor(this.gfx, 138 + (this.game.selectedItem >= 3?1:0) * 80, top + (row + 1) * 31);
         }
      }

   }

   /**
    * Draws the page's scrolling text in the shared footer box.
    */
   private static void drawFooterBar() {
      GameUtils.drawScrollingText(55, 20, 234, 3);
   }

   /**
    * Fills the central panel with the background colour before a page is drawn.
    */
   private void clearPanel() {
      this.gfx.setColor(16768391);
      this.gfx.fillRect(24, 69, 189, 191);
   }

   /**
    * Adds amount of an item. It returns 1 on success and -1 when the stack is full or the table
    * has no free row; on a full stack, the count is capped at 99 before returning. The row found
    * is left in foundIndex and foundTable.
    */
   final byte addItem(int itemId, int amount) {
      // foundTable is set before findItem because findItem leaves it unchanged when the item is
      // not found, and later branches index with it.
      this.foundTable = typeOf(itemId);
      this.findItem(itemId, 1);
      short[] entry;
      // Table 0 items stack on their existing row or take the first free row.
      if(this.foundTable == 0) {
         if(this.foundIndex != -1) {
            entry = this.inventory[this.foundTable][this.foundIndex];
            entry[1] = (short)(entry[1] + amount);
            // A stack is capped at 99: 95 plus 10 leaves 99 and returns -1, which makes
            // handleBuySell skip the gold charge.
            if(this.inventory[this.foundTable][this.foundIndex][1] > 99) {
               this.inventory[this.foundTable][this.foundIndex][1] = 99;
               this.game.showMessage("道具已满", 1);
               return -1;
            }
         } else {
            this.findEmptySlot(itemId);
            if(this.foundIndex == -1) {
               this.game.showMessage("背包已满", 1);
               return -1;
            }

            // A free row takes the id and count directly, with no extra columns.
            this.inventory[this.foundTable][this.foundIndex][0] = (byte)itemId;
            this.inventory[this.foundTable][this.foundIndex][1] = (byte)amount;
         }
      } else if(this.foundIndex == -1) {
         this.findEmptySlot(itemId);
         if(this.foundIndex == -1) {
            this.game.showMessage("背包已满", 1);
            return -1;
         }

         byte type = this.foundTable;
         // An equipment row is rebuilt from its template in equipTemplates, offset by 10. Weapons
         // get five header columns (3 is set to -1) and other gear gets three. Column 2 = -1 marks
         // it unworn.
         short[] base = GameData.equipTemplates[itemId - 10];
         short[] created;
         // Rows in table 1 keep the template from column 5: a 6-column template gives an 11-column
         // row whose columns 7 to 10 hold the combined attack values that getWeaponStat reads.
         // Other rows keep it from column 3.
         if(type == 1) {
            created = new short[base.length + 5];
            created[3] = -1;
            System.arraycopy(base, 0, created, 5, base.length);
         } else {
            created = new short[base.length + 3];
            System.arraycopy(base, 0, created, 3, base.length);
         }

         created[2] = -1;
         // The new count adds to whatever count the reused row held, which is 0 or less for a row
         // findEmptySlot returned.
         created[1] = (byte)(this.inventory[type][this.foundIndex][1] + amount);
         created[0] = (byte)itemId;
         this.inventory[type][this.foundIndex] = created;
      } else {
         entry = this.inventory[this.foundTable][this.foundIndex];
         entry[1] = (short)(entry[1] + amount);
         if(this.inventory[this.foundTable][this.foundIndex][1] > 99) {
            this.inventory[this.foundTable][this.foundIndex][1] = 99;
            this.game.showMessage("道具已满", 1);
            return -1;
         }
      }

      return 1;
   }

   /**
    * Returns the inherited result field unchanged.
    */
   @Override
   public final int processAction(int key) {
      return this.result;
   }

   /**
    * Takes one from the first stocked row for table 0 and 3 items, returning -1 when there is no
    * such row and 0 on success. Tables 1 and 2 reset inventory row 1 to a new two-column row.
    */
   public final int removeItem(int itemId, int amount) {
      this.foundTable = typeOf(itemId);
      if(this.foundTable != 0 && this.foundTable != 3) {
         this.inventory[this.foundTable][1] = new short[2];
      } else {
         this.findItem(itemId, 1);
         if(this.foundIndex == -1) {
            return -1;
         }

         if(this.inventory[this.foundTable][this.foundIndex][1] <= 0) {
            return -1;
         }

         short[] entry = this.inventory[this.foundTable][this.foundIndex];
         entry[1] = (short)(entry[1] - 1);
      }

      return 0;
   }

   /**
    * Builds a weapon's description for tab 1 from the row at cursorY: attack and magic lines only
    * when above 0, and the element line when column 3 is 0 or more. Other tabs use the plain item
    * description.
    */
   public final String describeTarget() {
      String text;
      if(GameUtils.cursorX == 1) {
         StringBuffer buffer = new StringBuffer();
         short attack = this.getWeaponStat(GameUtils.cursorY, 7);
         if(attack > 0) {
            buffer.append("#回物攻:");
            buffer.append(attack);
         }

         short magic = this.getWeaponStat(GameUtils.cursorY, 9);
         if(magic > 0) {
            buffer.append("#回法攻:");
            buffer.append(magic);
         }

         // The element line uses column 4 as the percent chance and skillDescs[element] as the
         // effect text.
         short element = this.getWeaponStat(GameUtils.cursorY, 3);
         if(element >= 0) {
            buffer.append("#回");
            buffer.append(GameUtils.elementNames[element]);
            buffer.append(":普通攻击有");
            buffer.append(this.getWeaponStat(GameUtils.cursorY, 4));
            buffer.append("%的几率");
            buffer.append(this.skillDescs[element]);
         }

         text = buffer.toString();
      } else {
         text = "#回" + GameData.itemDescriptions[this.currentEntry()[0]];
      }

      return text;
   }

   /**
    * Rebuilds the page menu, statBars and the battle counters for selectedPet; it does nothing
    * while selectedPet is null.
    */
   public final void refreshMenuItems() {
      if(this.selectedPet != null) {
         String[] items;
         if(this.selectedPet.unitKind == 0) {
            items = new String[]{"属性", "技能", "装备"};
         } else {
            items = new String[]{"属性", "技能", "参战", "喂食", "骑乘"};
            // Pets with leftSide false have no riding row, so their menu has four rows.
            if(!this.selectedPet.leftSide) {
               items = new String[]{"属性", "技能", "参战", "喂食"};
            }

            // Row 2 reads as joining battle only when the pet is not fighting (not 1) and not
            // ridden (riderSlot 0); otherwise it reads as resting.
            if(this.selectedPet.fighting != 1 && this.selectedPet.riderSlot == 0) {
               items[2] = "参战";
            } else {
               items[2] = "休战";
            }
         }

         this.menuItems = items;
         // Rows are hp (10 of 11), mp (8 of 9), experience (22 of getExpNeeded) and lifespan (24
         // of 25).
         this.statBars = new int[][]{{this.selectedPet.stats[10], this.selectedPet.stats[11]}, {this.selectedPet.stats[8], this.selectedPet.stats[9]}, {this.selectedPet.stats[22], this.selectedPet.getExpNeeded()}, {this.selectedPet.stats[24], this.selectedPet.stats[25]}};
         this.activeRank = 0;
         this.activeCount = 0;

         for(byte i = 0; i < 4; ++i) {
            if(this.game.townScreen.party[i] != null && this.game.townScreen.party[i].fighting == 1) {
               ++this.activeCount;
            }
         }

         // Slots are counted in order 1, 2, 3, 0 and counting stops at selectedPet. With slots 1
         // and 3 fighting and selectedPet in slot 3, activeRank is 2; a pet not found leaves it
         // equal to activeCount.
         byte[] order = new byte[]{1, 2, 3, 0};

         for(byte i = 0; i < 4; ++i) {
            if(this.game.townScreen.party[order[i]] != null && this.game.townScreen.party[order[i]].fighting == 1) {
               ++this.activeRank;
               if(this.game.townScreen.party[order[i]] == this.selectedPet) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Handles a key for the current uiState and always ends with game.clearKey so each key acts
    * once. Some branches test the key argument and others test the inherited keyCode field.
    */
   @Override
   public final void handleKey(int key) {
      // Key -128 does not reset scrollTicks, so text layout is kept for that key.
      if(key != -128) {
         GameUtils.scrollTicks = 1;
      }

      dispatch:
      switch(this.game.uiState) {
      case 2:
         this.handleMenuKey(this.game.townScreen.party);
         break;
      // Shop buying: with no prompt open, keys move the grid cursor or leave; with the prompt
      // open, handleBuySell runs.
      case 18:
         if(key != -128) {
            GameUtils.scrollTicks = 1;
         }

         if(this.game.selectedItem == -1) {
            if(this.game.isConfirmKey()) {
               // The prompt opens only when the cursor is inside the goods, using itemCursorIndex
               // from the last paint.
               if(GameUtils.cursorY < this.goods.length && this.itemCursorIndex < this.itemPrices.length) {
                  this.showUseMenu();
               }
               break;
            }

            // Leaving returns to the map and resets the page, or to screen 103 when the shop was
            // opened from an event.
            if(key == -7) {
               if(this.fromEvent == 1) {
                  this.game.uiState = -70;
                  this.fromEvent = 0;
                  this.game.switchScreen(103, false, false);
                  break;
               }

               this.game.townScreen.returnToMap();
               GameUtils.pageNumber = 0;
               break;
            }

            if(key != -3 && key != -4 && key != -1 && key != -2) {
               break;
            }

            GameUtils.stepCursorWrap(2, GameUtils.rows, GameUtils.columns);
            break;
         }

         if(this.itemCursorIndex < this.itemPrices.length) {
            this.handleBuySell();
         }
         break;
      case 19:
         this.handleSellInput();
         break;
      // Category shop: outside sellMode keys -3/-4 change category and key -7 returns to the
      // category list (state 23); in sellMode the grid and quantity prompt work like state 18.
      case 22:
         if(!this.sellMode) {
            if(this.game.isConfirmKey()) {
               this.sellMode = true;
               GameUtils.scrollTicks = 1;
               break;
            }

            if(this.keyCode != -3 && this.keyCode != -4) {
               if(this.keyCode == -7) {
                  // The cursor saved when the category list was opened is restored here.
                  GameUtils.restoreCursor();
                  this.game.uiState = 23;
                  this.game.selectedItem = -1;
                  GameUtils.scrollTicks = 1;
                  this.actionState = 0;
               }
               break;
            }

            GameUtils.stepCursorSelect(GameData.categoryNames.length, 0, 17, 1, 0);
            GameUtils.scrollOffset = 0;
            break;
         }

         if(this.game.selectedItem == -1) {
            if(this.game.isConfirmKey()) {
               if(GameUtils.cursorY < this.itemIds[GameUtils.cursorX].length) {
                  this.showUseMenu();
               }
               break;
            }

            if(this.keyCode == -7) {
               this.sellMode = false;
               this.actionState = 0;
               break;
            }

            if(this.keyCode != -3 && this.keyCode != -4 && this.keyCode != -1 && this.keyCode != -2) {
               break;
            }

            GameUtils.moveCursor(1, GameUtils.columns, GameUtils.rows);
            break;
         }

         this.handleBuySell();
         break;
      // Category list: confirm moves the chosen row into cursorX, so the category becomes the tab
      // index of state 22.
      case 23:
         if(this.game.isConfirmKey()) {
            GameUtils.cursorX = GameUtils.cursorY;
            GameUtils.cursorY = 0;
            GameUtils.scrollOffset = 0;
            this.game.uiState = 22;
            this.game.selectedItem = -1;
            GameUtils.scrollTicks = 1;
            this.actionState = 0;
            break;
         }

         if(this.keyCode == -7) {
            this.returnToMain();
            break;
         }

         // Moves the cursor over the category rows.
         GameUtils.stepCursorSelect(1, GameData.categoryNames.length, 17, 1, 0);
         break;
      case 36:
         this.handleSellInput();
         break;
      case 45:
         this.handleMenuKey(this.listMode == 0?this.game.townScreen.party:this.game.townScreen.pets);
         break;
      // Picks targets for a bag item or a pet skill and applies it. Keys are read only while
      // waitTimer is 0, and cancelling puts the heroes back into party slots 1 and 2.
      case 46:
         BattleScene battle = this.game.battleScene;
         if(battle.game.petScreen.waitTimer == 0) {
            if(battle.game.isConfirmKey()) {
               // A bag item (previousState 36) is checked against every target before any effect
               // is applied, so one unusable target cancels the whole use.
               if(battle.game.previousState == 36) {
                  // targetSpan targets are taken from slotOrder starting at selectedItem, wrapping
                  // at targetCount.
                  for(int pass = battle.game.selectedItem; pass < battle.game.selectedItem + battle.game.petScreen.targetSpan; ++pass) {
                     if(!BattleScene.canActWithEffect(battle.game.petScreen.currentEntry()[0], battle.playerUnits[battle.game.petScreen.slotOrder[pass % battle.game.petScreen.targetCount]])) {
                        battle.game.showMessage("无法使用!", 0);
                        break dispatch;
                     }
                  }

                  // With targetSpan 2, targetCount 3 and selectedItem 2, the passes 2 and 3 reach
                  // slotOrder[2] and slotOrder[0].
                  for(int pass = battle.game.selectedItem; pass < battle.game.selectedItem + battle.game.petScreen.targetSpan; ++pass) {
                     battle.applyBuffEffect(battle.game.petScreen.currentEntry()[0], battle.playerUnits[battle.game.petScreen.slotOrder[pass % battle.game.petScreen.targetCount]], false);
                  }

                  // One unit of the item is used up no matter how many targets it reached.
                  short[] entry = battle.game.petScreen.currentEntry();
                  entry[1] = (short)(entry[1] - 1);
                  battle.game.petScreen.waitTimer = 1;
                  break;
               }

               // Skill use is handled only when the target panel was opened from a detail page
               // (state 2 or 45).
               if(battle.game.previousState != 2 && battle.game.previousState != 45) {
                  break;
               }

               if(battle.game.petScreen.selectedPet.stats[8] < -BattleScene.getSkillMpCost(battle.game.petScreen.selectedPet)) {
                  battle.game.showMessage("魔法值不够", 0);
                  break;
               }

               byte skill = battle.game.petScreen.selectedPet.getSkillId();
               boolean usable = true;

               for(int pass = battle.game.selectedItem; pass < battle.game.selectedItem + battle.game.petScreen.targetSpan; ++pass) {
                  BattleUnit target = battle.playerUnits[battle.game.petScreen.slotOrder[pass % battle.game.petScreen.targetCount]];
                  boolean valid;
                  // Skills 54, 22 and 15 need targets that are not at full hp and not dying; skill
                  // 25 needs targets whose isIdle() is false. Any other skill id leaves every
                  // target invalid.
                  if(skill != 54 && skill != 22 && skill != 15) {
                     valid = skill == 25 && !target.isIdle();
                  } else {
                     valid = !target.isFullHp() && !target.isDying();
                  }

                  if(!valid) {
                     usable = false;
                  }
               }

               if(!usable) {
                  battle.game.showMessage("无法使用!", 0);
                  break;
               }

               // The skill is applied once per target in the span; the mp check happened before.
               for(int pass = battle.game.selectedItem; pass < battle.game.selectedItem + battle.game.petScreen.targetSpan; ++pass) {
                  battle.applySkill(battle.game.petScreen.selectedPet, battle.playerUnits[battle.game.petScreen.slotOrder[pass % battle.game.petScreen.targetCount]]);
               }
               break;
            }

            if(battle.keyCode == -7) {
               battle.game.townScreen.party[1] = battle.game.townScreen.partyUnits[0];
               if(battle.game.townScreen.partyUnits[1].fighting == 1) {
                  battle.game.townScreen.party[2] = battle.game.townScreen.partyUnits[1];
               }

               battle.game.petScreen.closeSubmenu();
               break;
            }

            // Keys -2 and -1 move the first target through 0 to targetCount - 1 with wrap-around.
            if(battle.keyCode == -2) {
               ++battle.game.selectedItem;
               if(battle.game.selectedItem >= battle.game.petScreen.targetCount) {
                  battle.game.selectedItem = 0;
               }
               break;
            }

            if(battle.keyCode == -1) {
               --battle.game.selectedItem;
               if(battle.game.selectedItem < 0) {
                  battle.game.selectedItem = (byte)(battle.game.petScreen.targetCount - 1);
               }
            }
         }
         break;
      // Exit prompt: confirm goes to state 61 and switches to screen 101; key -7 returns to the
      // main menu.
      case 97:
         if(this.game.isConfirmKey()) {
            this.game.uiState = 61;
            this.game.switchScreen(101, true, true);
            break;
         }

         if(key == -7) {
            this.game.uiState = 99;
         }
         break;
      case 98:
         if(key == -7) {
            this.returnToMain();
         }
         break;
      // Main menu. cursorX is the tab and cursorY the row; confirm opens the chosen page and key
      // -7 returns to the map.
      case 99:
         // While the fusion result is shown, confirm and key -7 only close it and other keys are
         // ignored.
         if(this.fusionDone) {
            if(!this.game.isConfirmKey() && this.keyCode != -7) {
               break;
            }

            this.fusionDone = false;
            break;
         }

         if(this.game.isConfirmKey()) {
            switch(GameUtils.cursorX) {
            case 0:
               switch(GameUtils.cursorY) {
               case 0:
               case 1:
                  // Hero rows open only after that hero has joined (fighting 1).
                  if(this.game.townScreen.partyUnits[GameUtils.cursorY].fighting == 1) {
                     this.openMenu((byte)2, GameUtils.cursorY, 0);
                     break;
                  }

                  this.game.showMessage("女主角还未进队，无法查看！", 0);
                  break;
               case 2:
               // Pet rows 2 and 3 need at least one pet; openMenu then checks the lineup slot
               // itself.
               case 3:
                  if(this.game.townScreen.unitCount == 0) {
                     this.game.showMessage("没有妖兽", 0);
                     break;
                  }

                  this.openMenu((byte)45, GameUtils.cursorY, 0);
               }
               break;
            // Tab 1 opens the main or side quest log, the map, or the help list.
            case 1:
               switch(GameUtils.cursorY) {
               case 0:
                  this.openQuestLog(0);
                  break;
               case 1:
                  this.openQuestLog(1);
                  break;
               case 2:
                  this.game.mapScreen.enterMap(true);
                  break;
               case 3:
                  GameUtils.saveCursor();
                  this.game.uiState = 98;
                  MainMenuScreen.showHelp();
                  this.game.menuScreen.selectedIndex = 0;
               }
               break;
            // Tab 2 opens the pet list in mode 1, or starts fusion at step 0 with no base or donor
            // chosen and cached images freed.
            case 2:
               switch(GameUtils.cursorY) {
               case 0:
                  if(this.game.townScreen.unitCount == 0) {
                     this.game.showMessage("没有妖兽", 0);
                     break;
                  }

                  this.openMenu((byte)45, (byte)0, 1);
                  break;
               case 1:
                  if(this.game.townScreen.unitCount == 0) {
                     this.game.showMessage("没有妖兽", 0);
                     break;
                  }

                  this.game.battleScene.releaseIcons();
                  this.game.townScreen.releaseImages();
                  this.game.uiState = 102;
                  GameUtils.saveCursor();
                  GameUtils.cursorY = 0;
                  GameUtils.scrollOffset = 0;
                  GameUtils.cursorX = 0;
                  this.game.selectedTab = 0;
                  this.breedBaseSlot = -1;
                  this.donorSlot = -1;
                  GameUtils.scrollTicks = 1;
               }
               break;
            // Tab 3 opens the bag with the chosen row as the bag tab, after rebuilding the hero
            // equipment slots.
            case 3:
               byte tab = GameUtils.cursorY;
               GameUtils.saveCursor();
               GameUtils.cursorX = tab;
               GameUtils.cursorY = 0;
               GameUtils.scrollOffset = 0;
               this.game.uiState = 36;
               this.syncEquipSlots();
               this.game.selectedItem = -1;
               GameUtils.scrollTicks = 1;
               this.actionState = 0;
               break;
            // Tab 4 opens the category shop, the screen set by mode 16, the sound toggle, or the
            // exit prompt.
            case 4:
               switch(GameUtils.cursorY) {
               case 0:
                  GameUtils.saveCursor();
                  GameUtils.cursorX = 0;
                  GameUtils.cursorY = 0;
                  GameUtils.scrollOffset = 0;
                  this.game.uiState = 23;
                  this.game.selectedItem = -1;
                  this.actionState = 0;
                  break;
               case 1:
                  // previousState 99 lets the next screen come back to this menu.
                  this.game.townScreen.mode = 16;
                  this.game.uiState = -10;
                  this.game.previousState = 99;
                  this.game.switchScreen(102, false, false);
                  break;
               case 2:
                  this.game.menuScreen.toggleSound();
                  break;
               case 3:
                  this.game.uiState = 97;
               }
            }
            break;
         }

         if(this.keyCode == -7) {
            MainCanvas.menuItems = null;
            this.game.townScreen.returnToMap();
            break;
         }

         // Other keys move the cursor over the tabs and the rows of the current tab.
         GameUtils.stepCursorSelect(GameData.menuTitles.length, GameData.menuEntries[GameUtils.cursorX].length, 17, 1, 0);
         break;
      // Quest log keys. -7 returns to the map when the log was opened from state -10 and to the
      // main menu otherwise; -3/-4 switch tab; keys 51 and 49 switch to tab 1 and tab 0; other
      // keys move the selection.
      case 101:
         if(!this.game.isConfirmKey()) {
            if(this.keyCode == -7) {
               if(this.game.previousState == -10) {
                  this.game.townScreen.returnToMap();
                  break;
               }

               this.returnToMain();
               break;
            }

            // On the main tab the selectable rows are mainQuestStage; on the side tab they are
            // questLogStates.length. Three rows show at a time.
            if(this.keyCode != 49 && this.keyCode != 51) {
               int count = GameUtils.cursorX == 0?(int)GameData.mainQuestStage:GameData.questLogStates.length;
               if(this.keyCode != -3 && this.keyCode != -4) {
                  GameUtils.stepSelection(count, 3);
                  break;
               }

               // cursorX ^ 1 swaps tab 0 and tab 1.
               this.selectLogTab(GameUtils.cursorX ^ 1);
               break;
            }

            if(this.keyCode == 51 && GameUtils.cursorX == 0) {
               this.selectLogTab(1);
               break;
            }

            if(this.keyCode == 49 && GameUtils.cursorX == 1) {
               this.selectLogTab(0);
               break;
            }

            // Key 49 on tab 0 or key 51 on tab 1 leaves for the map.
            this.game.townScreen.returnToMap();
         }
         break;
      // Fusion steps, in selectedTab order: 0 instructions, 1 choose the base, 2 instructions, 3
      // choose the donor and build the result, 4 compare and decide, 5 pick a donor skill, 6 pick
      // a slot to replace, 7 pay.
      case 102:
         GameUtils.scrollTicks = 1;
         switch(this.game.selectedTab) {
         case 0:
            if(this.game.isConfirmKey()) {
               ++this.game.selectedTab;
               GameUtils.scrollOffset = 0;
               GameUtils.cursorY = 0;
               break;
            }

            if(this.keyCode == -7) {
               this.returnToMain();
            }
            break;
         case 1:
         case 3:
            if(this.game.isConfirmKey()) {
               if(this.game.selectedTab == 1) {
                  if(this.game.townScreen.unitCount > 0) {
                     // The base pet needs more than 70 lifespan because the result loses 70.
                     if(this.game.townScreen.pets[GameUtils.cursorY].stats[24] <= 70) {
                        this.game.showMessage("寿命大于70，才能融合", 0);
                        break;
                     }

                     this.breedBaseSlot = (short)GameUtils.cursorY;
                     this.game.townScreen.pets[this.breedBaseSlot].resetCursor();
                  }
               } else if(this.game.selectedTab == 3) {
                  // donorSlot is set before the checks, so a rejected choice stays stored until
                  // another pet is picked.
                  this.donorSlot = (short)GameUtils.cursorY;
                  this.game.townScreen.pets[this.donorSlot].resetCursor();
                  if(this.donorSlot == this.breedBaseSlot) {
                     this.game.showMessage("已经被选中，请选择其他怪", 0);
                     break;
                  }

                  // A donor whose group is a multiple of 9 cannot be fused.
                  if(this.game.townScreen.pets[this.donorSlot].group % 9 == 0) {
                     this.game.showMessage("圣兽无法被融合", 0);
                     break;
                  }

                  // The result starts as a clone of the base, so the base pet is left unchanged
                  // until the fusion is paid for.
                  BattleUnit base = this.game.townScreen.pets[this.breedBaseSlot];
                  BattleUnit donor = this.game.townScreen.pets[this.donorSlot];
                  BattleUnit result = this.game.cloneUnit(base);
                  // Each base attribute gains the donor's value times a percent rate from the
                  // element relation: rate 30 with a donor value of 40 adds 12.
                  byte rate = this.game.battleScene.elementFactors[2][this.game.battleScene.getElementRelation(donor.stats[16], base.stats[16])];
                  result.stats[0] += donor.stats[0] * rate / 100;
                  result.stats[1] += donor.stats[1] * rate / 100;
                  result.stats[2] += donor.stats[2] * rate / 100;
                  result.stats[3] += donor.stats[3] * rate / 100;
                  // The result loses 70 and its derived stats are recalculated from the new
                  // attributes.
                  result.addBonus(-70);
                  result.recalcDerived();
                  this.game.battleScene.selectedUnit = result;
                  if(this.game.battleScene.selectedUnit == null) {
                     break;
                  }
               }

               // Confirm on steps 1 and 3 moves to the next step and resets actionState.
               ++this.game.selectedTab;
               this.actionState = 0;
               break;
            }

            if(this.keyCode == -7) {
               --this.game.selectedTab;
               break;
            }

            // Other keys move through the pet list, four rows at a time.
            GameUtils.stepSelection(this.game.townScreen.unitCount, 4);
            break;
         case 2:
            if(this.game.isConfirmKey()) {
               ++this.game.selectedTab;
               GameUtils.scrollOffset = 0;
               GameUtils.cursorY = 0;
               break;
            }

            if(this.keyCode == -7) {
               --this.game.selectedTab;
            }
            break;
         case 4:
            // Step 4 confirm goes to the inherit question when the donor has skills, or straight
            // to the cost prompt.
            if(this.actionState == 0) {
               if(this.game.isConfirmKey()) {
                  if(this.game.townScreen.pets[this.donorSlot].countSkills() > 0) {
                     ++this.actionState;
                     break;
                  }

                  this.actionState = 2;
                  break;
               }

               if(this.keyCode == -7) {
                  --this.game.selectedTab;
               }
               break;
            }

            // At the inherit question, confirm goes to step 5 and key -7 skips to the cost prompt.
            if(this.actionState == 1) {
               if(this.game.isConfirmKey()) {
                  GameUtils.scrollTicks = 1;
                  ++this.game.selectedTab;
                  this.game.showHint("请选择要继承的技能");
                  GameUtils.scrollTicks = 1;
                  this.actionState = 0;
                  break;
               }

               if(this.keyCode == -7) {
                  ++this.actionState;
               }
               break;
            }

            // Paying replaces the base pet's entry with the result, releases any hero riding it,
            // adds stats[13] * 3 fusion points and removes the donor.
            if(this.actionState == 2) {
               if(this.game.isConfirmKey()) {
                  if(this.game.gold < fusionCost(this.game.battleScene.selectedUnit)) {
                     this.game.showMessage("您的钱不够！", 0);
                     this.game.shopScreen.open(1, true);
                  } else {
                     // The cost is computed from the result, so any stat changes made by the
                     // fusion already count.
                     this.game.gold -= fusionCost(this.game.battleScene.selectedUnit);
                     this.fusionDone = true;
                     this.fusionBefore = this.game.townScreen.pets[this.breedBaseSlot];
                     this.game.townScreen.pets[this.breedBaseSlot] = this.game.battleScene.selectedUnit;
                     this.fusionAfter = this.game.townScreen.pets[this.breedBaseSlot];
                     this.game.battleScene.selectedUnit = null;
                     if(this.fusionAfter.riderSlot != 0) {
                        int hero = this.fusionAfter.riderSlot - 1;
                        this.fusionAfter.riderSlot = 0;
                        this.game.townScreen.partyUnits[hero].linkTo((BattleUnit)null);
                     }

                     this.game.fusionPoints += this.game.townScreen.pets[this.breedBaseSlot].stats[13] * 3;
                     // The donor is removed after the base entry is replaced, so the shift done by
                     // removePet moves the new result along with the other pets.
                     this.removePet(this.donorSlot);
                     this.returnToMain();
                     this.fusionPending = 1;
                  }
               } else if(this.keyCode == -7) {
                  this.actionState = 0;
               }
            }
            break;
         // Step 5 inherits the donor's selected skill. If the base has no empty slot, step 6 asks
         // for a slot to replace; otherwise the skill is learned unless the result already has it,
         // and the flow jumps to step 7.
         case 5:
            if(this.game.isConfirmKey()) {
               if(this.game.townScreen.pets[this.donorSlot].getSkillId() >= 0) {
                  if(this.game.townScreen.pets[this.breedBaseSlot].countEmptySlots() == 0) {
                     GameUtils.scrollTicks = 1;
                     ++this.game.selectedTab;
                     this.game.showHint("请选择要替换的技能");
                  } else {
                     int i = 0;

                     while(true) {
                        if(i >= this.game.battleScene.selectedUnit.skillSlots[0].length) {
                           GameView.learnSkill(this.game.battleScene.selectedUnit, this.game.townScreen.pets[this.donorSlot].getSkillId(), this.game.townScreen.pets[this.donorSlot].getSkillLevel());
                           this.game.selectedTab = 7;
                           break;
                        }

                        if(this.game.battleScene.selectedUnit.skillSlots[0][i] == this.game.townScreen.pets[this.donorSlot].getSkillId()) {
                           this.game.showMessage("已拥有该技能，不能继承！", 0);
                           break;
                        }

                        ++i;
                     }
                  }
               }
               break;
            }

            if(this.keyCode == -7) {
               --this.game.selectedTab;
               this.actionState = 0;
               break;
            }

            this.game.battleScene.moveCursor(this.game.townScreen.pets[this.donorSlot]);
            break;
         // Step 6 copies the donor's chosen skill cell into the result's chosen cell.
         case 6:
            if(this.game.isConfirmKey()) {
               if(this.game.battleScene.selectedUnit.getSkillId() >= 0) {
                  // A cell index is row + column * 4, so row 1 of column 2 is cell 9. Level (layer
                  // 1) is copied and layer 2 is reset to 0.
                  int targetCell = this.game.battleScene.selectedUnit.row + (this.game.battleScene.selectedUnit.column << 2);
                  int sourceCell = this.game.townScreen.pets[this.donorSlot].row + (this.game.townScreen.pets[this.donorSlot].column << 2);
                  this.game.battleScene.selectedUnit.skillSlots[0][targetCell] = this.game.townScreen.pets[this.donorSlot].skillSlots[0][sourceCell];
                  this.game.battleScene.selectedUnit.skillSlots[1][targetCell] = this.game.townScreen.pets[this.donorSlot].skillSlots[1][sourceCell];
                  this.game.battleScene.selectedUnit.skillSlots[2][targetCell] = 0;
                  ++this.game.selectedTab;
               }
               break;
            }

            if(this.keyCode == -7) {
               --this.game.selectedTab;
               break;
            }

            this.game.battleScene.moveCursor(this.game.battleScene.selectedUnit);
            break;
         // Step 7 pays and commits like step 4. Key -7 goes back to step 5 after restoring the
         // result's skills.
         case 7:
            if(this.game.isConfirmKey()) {
               if(this.game.gold < fusionCost(this.game.battleScene.selectedUnit)) {
                  this.game.showMessage("您的钱不够！", 0);
                  this.game.shopScreen.open(1, true);
                  break;
               }

               this.game.gold -= fusionCost(this.game.battleScene.selectedUnit);
               this.fusionDone = true;
               this.fusionBefore = this.game.townScreen.pets[this.breedBaseSlot];
               this.fusionAfter = this.game.battleScene.selectedUnit;
               this.game.townScreen.pets[this.breedBaseSlot] = this.game.battleScene.selectedUnit;
               this.game.battleScene.selectedUnit = null;
               if(this.fusionAfter.riderSlot != 0) {
                  int hero = this.fusionAfter.riderSlot - 1;
                  this.fusionAfter.riderSlot = 0;
                  this.game.townScreen.partyUnits[hero].linkTo((BattleUnit)null);
               }

               this.removePet(this.donorSlot);
               this.returnToMain();
               this.fusionPending = 1;
               break;
            }

            if(this.keyCode == -7) {
               this.game.selectedTab = 5;

               // restore the skills of the fusion result from the base pet
               for(int i = 0; i < this.game.battleScene.selectedUnit.skillSlots.length; ++i) {
                  System.arraycopy(this.game.townScreen.pets[this.breedBaseSlot].skillSlots[i], 0, this.game.battleScene.selectedUnit.skillSlots[i], 0, this.game.battleScene.selectedUnit.skillSlots[i].length);
               }
            }
         }
         break;
      // Feeding: actionState 0 chooses the pet to feed, and 1 asks for confirmation before the
      // chosen pet is removed.
      case 103:
         if(this.actionState == 0) {
            if(this.game.isConfirmKey()) {
               // A pet cannot be fed to itself, and only pets with the same element (stats[16])
               // can be fed.
               if(this.selectedPet == this.game.townScreen.pets[GameUtils.cursorY]) {
                  this.game.showHint("不能喂食自己");
                  break;
               }

               if(this.selectedPet.stats[16] != this.game.townScreen.pets[GameUtils.cursorY].stats[16]) {
                  this.game.showHint("属性不同的妖兽，不可喂食");
                  break;
               }

               this.actionState = 1;
               break;
            }

            if(this.keyCode == -7) {
               this.game.uiState = this.game.previousState;
               break;
            }

            GameUtils.stepSelection(this.game.townScreen.unitCount, 4);
            break;
         }

         // Feeding adds 5 to selectedPet, removes the fed pet and returns to the saved state. In
         // mode 0 the party page reopens at returnRow, or at row 2 when slot 3 no longer has a
         // fighting pet.
         if(this.game.isConfirmKey()) {
            this.selectedPet.addBonus(5);
            this.removePet(GameUtils.cursorY);
            this.refreshMenuItems();
            this.game.uiState = this.game.previousState;
            if(this.listMode == 0) {
               if(this.returnRow == 3 && this.game.townScreen.party[this.returnRow].fighting == 0) {
                  this.returnRow = 2;
               }

               this.openMenu((byte)45, this.returnRow, this.listMode);
               GameUtils.saveCursor();
            }

            this.game.showMessage("当前寿命增加5", 0);
            break;
         }

         if(this.keyCode == -7) {
            this.actionState = 0;
         }
      }

      // Clearing the key here stops the next frame from acting on the same press.
      this.game.clearKey();
   }

   /**
    * Moves petIndex by step through units, skipping null entries and entries with state -1, then
    * shows that unit. A step of 0 starts from -1 and finds the first usable unit.
    */
   final void stepMenu(int step, BattleUnit[] units) {
      if(step == 0) {
         this.petIndex = -1;
         step = 1;
      }

      byte tries = 0;

      do {
         // Adding units.length keeps the index from going negative: with 4 units, index 0 and step
         // -1 give (0 + 4 - 1) % 4 = 3.
         this.petIndex = (byte)((this.petIndex + units.length + step) % units.length);
         ++tries;
         // After more tries than there are units nothing is shown: selectedPet becomes null and
         // menuCursor -1.
         if(tries > units.length) {
            this.menuCursor = -1;
            this.selectedPet = null;
            return;
         }
      } while(units[this.petIndex] == null || units[this.petIndex].state == -1);

      this.selectedPet = units[this.petIndex];
      this.refreshMenuItems();
      // The row is reset when the new unit's menu is shorter, for example from a pet's riding row
      // to a hero.
      if(this.menuCursor >= this.menuItems.length) {
         this.menuCursor = 0;
      }

   }

   /**
    * Draws the map or battle background behind the page, then the page for the current uiState.
    * Each state here matches a state in handleKey.
    */
   @Override
   public final void paint(Graphics graphics) {
      if(this.game.townScreen.tileImages != null) {
         this.game.townScreen.paint(graphics);
      } else if(this.game.battleScene.backgroundImage != null) {
         this.game.battleScene.drawBackground();
      }

      switch(this.game.uiState) {
      case 2:
         this.drawUnitPage();
         break;
      case 18:
         this.drawShopGoods();
         break;
      case 19:
         this.drawDetailScreen();
         this.game.drawTitle("卖出物品");
         break;
      case 22:
         this.drawCategoryGoods();
         break;
      case 23:
         this.drawBuyList();
         break;
      case 36:
         this.drawDetailScreen();
         break;
      case 45:
         this.drawUnitPage();
         break;
      case 46:
         this.game.battleScene.drawBattleList();
         break;
      // State 61 draws only the loading gauge on a plain background.
      case 61:
         MainCanvas.fillBackground(graphics, 13426904);
         this.game.drawLoadingGauge(graphics, this.game.progressValue, 20);
         break;
      case 97:
         GameUtils.showMessage("返回主菜单？", 8, -18);
         this.game.drawLeftButton(graphics);
         this.game.drawRightButton(graphics);
         break;
      case 98:
         this.game.drawFrame(2, 2, 236, 316);
         GameUtils.drawPaletteText(1, "游戏帮助", 120, 5, 17);
         this.game.menuScreen.drawList(graphics);
         this.game.drawRightButton(graphics);
         break;
      case 99:
         this.drawMainMenu();
         break;
      // Draws the quest log tab: its title and progress, three rows from scrollOffset with done
      // markers, and the selected quest's text.
      case 101:
         this.game.tickCounter = 120;
         this.game.tipWidth = 160;
         this.clearPanel();
         this.gfx.setColor(2298115);
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 0);
         MainCanvas.drawSprite(this.gfx, 97, 0, this.game.tickCounter, this.game.tipWidth, 10);

         for(byte i = 0; i < 3; ++i) {
            MainCanvas.drawSprite(this.gfx, 97, 0, 64, 111 + i * 20, 48);
            MainCanvas.drawSprite(this.gfx, 97, 0, 104, 111 + i * 20, 48);
         }

         GameUtils.resetClip();
         this.gfx.setColor(10370331);
         GameUtils.drawText(this.gfx, GameData.questLogTabs[GameUtils.cursorX], 84, 83, 17);
         GameUtils.drawText(this.gfx, this.completionPercent + "%", 198, 83, 24);
         String[][] rows = GameUtils.cursorX == 0?GameData.mainQuests:GameData.questLogRows;
         int count = GameUtils.cursorX == 0?(int)GameData.mainQuestStage:GameData.questLogStates.length;
         // The main tab lists mainQuestStage rows, capped at the number of quests, with the cursor
         // kept on the last row.
         if(GameUtils.cursorX == 0 && count >= GameData.mainQuests.length) {
            count = GameData.mainQuests.length;
            if(GameUtils.cursorY >= GameData.mainQuests.length) {
               GameUtils.cursorY = (byte)(GameData.mainQuests.length - 1);
            }
         }

         int index = GameUtils.scrollOffset;
         int line = 0;

         while(GameUtils.scrollOffset >= 0 && index < count && index < GameUtils.scrollOffset + 3) {
            int y = 111 + line * 20 - 1;
            if(index == GameUtils.cursorY) {
               MainCanvas.drawSprite(this.gfx, 97, 0, 64, y + 2, 47);
               this.gfx.setClip(84, 0, 56, 320);
               MainCanvas.drawSprite(this.gfx, 97, 0, 104, y + 2, 47);
               this.gfx.setClip(0, 0, 240, 320);
               this.game.drawSmoothCursor(this.gfx, 84 + GameUtils.charWidthUnit * 5, y + 2 + 10);
               this.gfx.setColor(16777157);
            } else {
               this.gfx.setColor(11771248);
            }

            // A main quest is marked done when its index is below mainQuestStage - 1; a side quest
            // is marked done when its state is 2.
            if(GameUtils.cursorX == 0) {
               if(index < GameData.mainQuestStage - 1) {
                  GameUtils.drawTextColored(this.gfx, "[完]", 64 + GameUtils.charWidthUnit * 3, y - 7, 20, 43);
               }
            } else if(GameData.questLogStates[index] == 2) {
               GameUtils.drawTextColored(this.gfx, "[完]", 64 + GameUtils.charWidthUnit * 3, y - 7, 20, 43);
            }

            GameUtils.drawTextColored(this.gfx, rows[index][0], 64 + GameUtils.charWidthUnit / 2, y - 7, 17, 43);
            ++index;
            ++line;
         }

         // The selected quest's text is laid out only on frames where scrollTicks is 1 and only
         // when at least one row exists.
         if(count > 0) {
            if(GameUtils.scrollTicks == 1) {
               GameUtils.layoutText(rows[GameUtils.cursorY][1], 155, 0);
            }

            GameUtils.drawScrollingText(65, 42, 170, 3);
         }

         this.game.drawFrame(2, 284, 236, 36);
         this.game.drawScrollText("按2,8键选择任务，按4,6键更换任务类型", 297, 236);
         GameUtils.drawBorderedText(this.gfx, String.valueOf(this.game.gold), 78, 240, 20, 0);
         break;
      case 102:
         this.drawFusionStep();
         break;
      case 103:
         this.drawPetList();
         if(this.actionState == 1) {
            GameUtils.showMessage("确定喂食此妖兽吗，喂食后将消失。", 8, -28);
         }
      }

   }

   /**
    * Puts inventory row itemIndex into a hero's equipment slot, or empties the slot when itemIndex
    * is -1. It updates the item owner column, fixed bonuses, weapon and armour bonuses, then
    * recalculates derived stats.
    */
   public final void equipItem(BattleUnit unit, int slot, short itemIndex) {
      byte table = tableOfGroup(slot);
      // Slot 4 becomes 23 so that slot + 18 is column 41, the second accessory slot; the table was
      // taken from the original slot first.
      if(slot == 4) {
         slot = 23;
      }

      int previous;
      if(itemIndex == -1) {
         if(unit.stats[slot + 18] != -1) {
            this.inventory[table][unit.stats[slot + 18]][2] = -1;
            applyItemBonus(unit, this.inventory[table][unit.stats[slot + 18]][0], false);
         }

         previous = unit.stats[slot + 18];
         unit.stats[slot + 18] = -1;
      } else {
         // An accessory whose id is already worn in either accessory slot (21 or 41) is refused
         // before anything changes.
         if(table == 3 && (unit.stats[21] != -1 && this.inventory[table][unit.stats[21]][0] == this.inventory[table][itemIndex][0] || unit.stats[41] != -1 && this.inventory[table][unit.stats[41]][0] == this.inventory[table][itemIndex][0])) {
            this.game.showMessage("已装备该饰品，不能再次装备。", 0);
            GameUtils.scrollTicks = 1;
            return;
         }

         if(unit.stats[slot + 18] != -1) {
            this.inventory[table][unit.stats[slot + 18]][2] = -1;
            applyItemBonus(unit, this.inventory[table][unit.stats[slot + 18]][0], false);
         }

         previous = unit.stats[slot + 18];
         unit.stats[slot + 18] = itemIndex;
         // An item already owned by one hero becomes owner 2 when the other hero equips it too.
         if(this.inventory[table][itemIndex][2] != -1) {
            this.inventory[table][itemIndex][2] = 2;
         } else {
            this.inventory[table][itemIndex][2] = (short)unit.getTypeIndex();
         }

         applyItemBonus(unit, this.inventory[table][itemIndex][0], true);
      }

      // The old item's weapon or armour bonus is taken off and the new one's added: swapping a
      // weapon worth 125 for one worth 140 raises stats[31] by 15. Slots 3 and 23 have no such
      // columns.
      if(previous != -1) {
         switch(slot) {
         case 0:
            unit.stats[31] -= this.getWeaponStat(previous, 7);
            unit.stats[33] -= this.getWeaponStat(previous, 9);
            break;
         case 1:
            unit.stats[32] -= this.getArmourStat(previous, 3);
            unit.stats[35] -= this.getArmourStat(previous, 5);
            break;
         case 2:
            unit.stats[34] -= this.getArmourStat(previous, 4);
            unit.stats[36] -= this.getArmourStat(previous, 6);
         }
      }

      if(itemIndex != -1) {
         switch(slot) {
         case 0:
            unit.stats[31] += this.getWeaponStat(itemIndex, 7);
            unit.stats[33] += this.getWeaponStat(itemIndex, 9);
            break;
         case 1:
            unit.stats[32] += this.getArmourStat(itemIndex, 3);
            unit.stats[35] += this.getArmourStat(itemIndex, 5);
            break;
         case 2:
            unit.stats[34] += this.getArmourStat(itemIndex, 4);
            unit.stats[36] += this.getArmourStat(itemIndex, 6);
         }
      } else {
         // With itemIndex -1, getWeaponStat and getArmourStat return 0, so this branch subtracts
         // nothing.
         switch(slot) {
         case 0:
            unit.stats[31] -= this.getWeaponStat(itemIndex, 7);
            unit.stats[33] -= this.getWeaponStat(itemIndex, 9);
            break;
         case 1:
            unit.stats[32] -= this.getArmourStat(itemIndex, 3);
            unit.stats[35] -= this.getArmourStat(itemIndex, 5);
            break;
         case 2:
            unit.stats[34] -= this.getArmourStat(itemIndex, 4);
            unit.stats[36] -= this.getArmourStat(itemIndex, 6);
         }
      }

      // keep current hp and mp across the recalculation
      int hp = unit.stats[10];
      int mp = unit.stats[8];
      unit.recalcDerived();
      unit.stats[10] = hp;
      unit.stats[8] = mp;
   }

   /**
    * Always reports true; in state 61 it also frees the menu screen's resources.
    */
   @Override
   public final boolean isModal() {
      switch(this.game.uiState) {
      case 45:
         if(this.game.mode == 1) {
         }
         break;
      case 61:
         this.game.menuScreen.freeResources();
      }

      return true;
   }

   /**
    * The inventory row under the cursor: the tab in cursorX is used as the table and cursorY as
    * the row.
    */
   public final short[] currentEntry() {
      return this.inventory[GameUtils.cursorX][GameUtils.cursorY];
   }

   @Override
   public final void load() {
   }

   /**
    * Opens a shop's menu with its name and the sell and leave entries, then prepares its greeting,
    * name and goods.
    */
   final void openShop(int shop) {
      MainCanvas.menuItems = new String[]{this.shopNames[shop], "卖出", "离开"};
      this.game.selectedItem = 0;
      this.openSellPrompt(shop);
   }

   @Override
   public final void unload() {
      this.game.townScreen.unload();
   }

   /**
    * Sets up a shop's greeting, name and goods, and caches a price for each item from
    * GameData.itemBasePrices.
    */
   public final void openSellPrompt(int shop) {
      String[] greetings = new String[]{"我的武器是神兵阁直销的,绝对便宜。", "穿好衣服，人帅了挨打也不痛了。", "有病治病，没病也能保平安啊。", "哎，大哥~大哥，别走！来挑挑啊。"};
      MainCanvas.tipLines = GameUtils.wrapText(greetings[shop], 150);
      this.shopName = this.shopNames[shop];
      // The shop index is stored in townScreen.selectedUnit.
      this.game.townScreen.selectedUnit = (byte)shop;
      this.goods = this.shopGoods[shop];
      this.itemPrices = new short[this.goods.length];

      for(byte i = 0; i < this.itemPrices.length; ++i) {
         this.itemPrices[i] = GameData.itemBasePrices[this.goods[i]];
      }

   }

   /**
    * Rebuilds the heroes' equipment slot columns from the inventory.
    */
   public final void refreshEquipment() {
      this.syncEquipSlots();
   }

   /**
    * Opens the quest log on a tab. previousState records where it was opened from, and key -7 in
    * state 101 checks it to choose between the map and the main menu.
    */
   public final void openQuestLog(int tab) {
      this.game.switchScreen(104, false, false);
      GameUtils.saveCursor();
      this.game.previousState = this.game.uiState;
      this.game.uiState = 101;
      GameUtils.scrollTicks = 1;
      this.game.pageIndex = 0;
      this.selectLogTab(tab);
   }

   /**
    * Opens the shop grid (state 18) with no prompt and the cursor on the first page.
    */
   final void openBuyScreen() {
      this.game.selectedItem = -1;
      GameUtils.scrollTicks = 1;
      this.game.uiState = 18;
      GameUtils.cursorY = 0;
      GameUtils.scrollOffset = 0;
      this.actionState = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Removes the pet at index from the pet list. It releases a hero riding it, shifts later pets
    * down one place, shrinks unitCount and rebuilds the party, so every later index drops by one.
    */
   public final void removePet(int index) {
      if(this.game.townScreen.pets[index].riderSlot != 0) {
         this.game.townScreen.partyUnits[this.game.townScreen.pets[index].riderSlot - 1].linkTo((BattleUnit)null);
         this.game.townScreen.pets[index].riderSlot = 0;
      }

      this.game.townScreen.pets[index].fighting = 0;
      this.game.townScreen.pets[index] = null;

      // Removing index 1 of 4 moves pets 2 and 3 to 1 and 2 and clears slot 3.
      for(int i = index; i < this.game.townScreen.unitCount - 1; ++i) {
         this.game.townScreen.pets[i] = this.game.townScreen.pets[i + 1];
      }

      this.game.townScreen.pets[this.game.townScreen.unitCount - 1] = null;
      this.game.townScreen.unitCount = (byte)(this.game.townScreen.unitCount - 1);

      // The four party slots get new units before refreshParty and fillPartyList fill them again.
      for(int i = 0; i < 4; ++i) {
         this.game.townScreen.party[i] = new BattleUnit();
      }

      this.game.townScreen.refreshParty();
      this.game.townScreen.fillPartyList();
      // When the detail page is open (previousState 45), petIndex is lowered if it was after the
      // removed pet, so selectedPet stays on the same pet: petIndex 3 becomes 2 after removing
      // index 1.
      if(this.game.previousState == 45) {
         if(this.petIndex > index) {
            --this.petIndex;
         }

         this.selectedPet = this.game.townScreen.pets[this.petIndex];
      }

   }

   /**
    * Opens the sell screen (state 19). The hero equipment slots are rebuilt first because the sell
    * limit counts worn copies through them.
    */
   final void openSellScreen() {
      this.game.selectedItem = -1;
      GameUtils.scrollTicks = 1;
      this.syncEquipSlots();
      this.game.uiState = 19;
      GameUtils.cursorY = 0;
      GameUtils.scrollOffset = 0;
      this.actionState = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Returns to the main menu: resets the tab and selection, restores the cursor saved when the
    * page opened, frees cached images and slots 102 and 103, and drops the side quest rows.
    */
   final void returnToMain() {
      this.game.selectedTab = 0;
      this.game.selectedItem = -1;
      MainCanvas.resetTextState();
      this.game.uiState = 99;
      GameUtils.restoreCursor();
      this.game.battleScene.releaseIcons();
      this.game.townScreen.releaseImages();
      MainCanvas.clearSlot(102);
      MainCanvas.clearSlot(103);
      GameData.questLogRows = null;
      GameUtils.pageNumber = 0;
      this.game.switchScreen(104, false, false);
   }

   /**
    * Leaves the target panel back to previousState with no selection and the wait timer cleared; a
    * hero page (state 2) reopens with its skill grid focused (lastSelection 0).
    */
   final void closeSubmenu() {
      this.game.battleScene.releaseIcons();
      this.game.townScreen.releaseImages();
      this.game.uiState = this.game.previousState;
      this.waitTimer = 0;
      this.game.selectedItem = -1;
      GameUtils.scrollTicks = 1;
      if(this.game.uiState == 2) {
         GameUtils.lastSelection = 0;
      }

   }
}
