package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

public final class BattleScene extends BaseScreen {
   public static Animation config;
   public byte fadeMode;
   BattleUnit activeUnit;
   private boolean animating2;
   private Animation[] effects;
   BattleUnit[] playerUnits;
   public Animation[] sprites;
   public short[] auraStats;
   public BattleUnit player;
   private BattleUnit[] enemyUnits;
   private int tick;
   private BattleUnit[] enemies;
   private int stepCount;
   private Image backgroundImage3;
   private Image effectImage;
   private Image aliveImage;
   private Image frameImage;
   private byte rank2;
   private byte cursorMode;
   private byte[][] flashAlpha = null;
   public Image iconSheet = null;
   Image backgroundImage = null;
   private final short[] barXs = new short[]{(short)21, (short)43, (short)61, (short)79, (short)141, (short)233};
   private short[] animatedHp = new short[barXs.length];
   private byte hitCount = 0;
   private byte actionKind = 0;
   private int currentUnit = 0;
   private short centerX;
   private byte barAnimState;
   private Image[] effectImages2;
   private int animFrame;
   MainCanvas game;

   @Override
   public final void drawProgress(Graphics g, int progress, int g1, int x, int w) {
      if(this.game.cursorX == 0) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         MainCanvas.drawTips();
         GameUtils.drawPaletteText(3, "载入中...", 235, 316, 40);
      }

   }

   public final void moveCursor(BattleUnit unit) {
      byte tempCurX;
      // The column limit is 2 during uiState 2, or during 45 when the unit is not player-owned
      // (isPlayerOwned != 1); otherwise it is 2 only for a player unit whose stats[39] is
      // non-negative, and 1 for any other unit.
      if(this.game.uiState != 2 && (this.game.uiState != 45 || unit.isPlayerOwned != 1)) {
         if(unit.isPlayerUnit() && unit.stats[39] >= 0) {
            tempCurX = 2;
         } else {
            tempCurX = 1;
         }
      } else {
         tempCurX = 2;
      }

      // pendingKey -1 and -2 step the column, -3 and -4 step the row; any other value leaves the
      // cursor unchanged.
      if(pendingKey == -1) {
         GameUtils.scrollTicks = 1;
         unit.column = (byte)(unit.column - 1);
         // Moving left from the first column wraps to the last column (tempCurX), so the cursor
         // cycles instead of stopping at an edge.
         if(unit.column < 0) {
            unit.column = tempCurX;
         }
      } else if(pendingKey == -2) {
         GameUtils.scrollTicks = 1;
         unit.column = (byte)(unit.column + 1);
         if(unit.column > tempCurX) {
            unit.column = 0;
         }
      } else if(pendingKey == -3) {
         GameUtils.scrollTicks = 1;
         unit.row = (byte)(unit.row - 1);
         // Rows always wrap within 0..3, whatever the column limit is.
         if(unit.row < 0) {
            unit.row = 3;
         }
      } else if(pendingKey == -4) {
         GameUtils.scrollTicks = 1;
         unit.row = (byte)(unit.row + 1);
         if(unit.row > 3) {
            unit.row = 0;
         }
      }

   }

   final void applySkill(BattleUnit src, BattleUnit tgt) {
      int dmg = 0;
      switch(src.getSkillId()) {
         // Case 25 deliberately falls through into case 15, so it refreshes the target's skill
         // state and cost before also taking the percentage damage.
         case 25:
            tgt.updateSkillState();
            this.getSkillCost(tgt);
            // falls through
         case 15:
            // The damage is a percentage of the target's stats[11], so the same source hurts a
            // high-stats[11] target more than cases 22 and 54, which apply the flat amount.
            dmg = GameUtils.percentOf(tgt.stats[11], getAbsoluteOffsetX(src));
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         case 22:
            dmg = getAbsoluteOffsetX(src);
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         case 54:
            dmg = getAbsoluteOffsetX(src);
            this.applyHpChange(tgt, 0, dmg, false);
            break;
         default:
            break;
      }

      // SP is added for every skill id, including ids with no damage case.
      src.addSp(getPortraitId(src));
   }

   @Override
   public final boolean isModal() {
      switch(this.game.uiState) {
         case -30:
            this.game.cursorX = 1;
            // The progress countdown drops by one each time isModal runs in state -30; endBattle2
            // fires on the call that brings it to zero or below.
            short remaining = (short)(this.game.progressValue - 1);
            this.game.progressValue = remaining;
            if(remaining <= 0) {
               this.endBattle2();
            }
            break;
         case -15:
            if(this.game.selectedTab == 6) {
               this.finishBattle();
            }
            break;
         default:
            break;
      }

      // Always true, whatever state was handled.
      return true;
   }

   @Override
   public final void load() {
   }

   public final void drawItemIcon(int idx, int x, int y) {
      if(this.effectImages2[idx] == null) {
         // The inner null check repeats the outer one, so each icon is loaded at most once and
         // then cached in effectImages2.
         if(this.effectImages2[idx] == null) {
            // Ids map to sheets in bands: 0..9 item, 10..29 weapon, 30..59 equipment, 60 and up
            // za. Weapons and equipment share one picture per pair of ids; for example, ids 30 and
            // 31 both load equipment icon 0.
            if(idx <= 9) {
               this.effectImages2[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/item.png", idx);
            } else if(idx <= 29) {
               this.effectImages2[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/weapon.png", (idx - 10) / 2);
            } else if(idx <= 59) {
               this.effectImages2[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/equitpment.png", (idx - 30) / 2);
            } else {
               this.effectImages2[idx] = GameUtils.loadNumberedIcon("/data/ui/icon/za.png", idx - 60);
            }
         }
      }

      this.graphics.drawImage(this.effectImages2[idx], x + 3, y + 3, 20);
   }

   @Override
   public final void unload() {
      this.enemyUnits = null;
      this.player = null;
      this.aliveImage = null;
      this.frameImage = null;
      this.rank2 = 0;
      this.game.selectedItem = -1;
      this.clearSlots();
      if(this.game.townScreen != null) {
         this.game.townScreen.menuState = 0;
         this.game.townScreen.releaseAllImages();
      }

      this.clearImages();
   }

   public final void applyGoldChange() {
      // currentUnit holds the pending gold delta here. A positive value is added and announced; a
      // negative value is subtracted with gold floored at 0, and the message shows the amount as
      // positive.
      if(this.currentUnit > 0) {
         this.game.gold = this.game.gold + this.currentUnit;
         this.game.showMessage(new StringBuffer().append("获得金钱").append(this.currentUnit).toString(), 1);
      } else if(this.currentUnit < 0) {
         this.game.gold = this.game.gold + this.currentUnit;
         if(this.game.gold <= 0) {
            this.game.gold = 0;
         }

         this.game.showMessage(new StringBuffer().append("失去金钱").append(-this.currentUnit).toString(), 1);
      }

      // The delta is cleared afterwards so it cannot be applied twice.
      this.currentUnit = 0;
   }

   public final void endBattle() {
      this.animating2 = false;
      this.clearImages();
      this.backgroundImage = null;
      this.iconSheet = null;
      this.effectImage = null;
      this.resetCounter();
      MainCanvas.clearSlot(80);
      MainCanvas.clearSlot(98);
      MainCanvas.clearSlot(99);
      MainCanvas.clearSlot(100);
      MainCanvas.clearSlot(101);
      MainCanvas.clearSlot(138);

      // The shared digit images are static, so they are nulled here to release them after battle.
      for(int i = 0; i < GameData.digitImages.length; ++i) {
         GameData.digitImages[i] = null;
      }

      config = null;
      this.effects = null;
      this.sprites = null;
      this.enemies = null;
   }

   final void drawSlideBars() {
      this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
      this.graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < this.barXs.length; ++i) {
         this.graphics.drawImage(this.backgroundImage3, this.barXs[i], this.animatedHp[i], 3);
         // Each bar drifts upward by 5 pixels per frame and restarts at 147 once it passes 0, so
         // the bars loop endlessly.
         this.animatedHp[i] -= 5;
         if(this.animatedHp[i] < 0) {
            this.animatedHp[i] = 147;
         }
      }

   }

   public final void endBattle2() {
      this.barAnimState = 1;
      this.game.uiState = -70;
      this.advanceTurn(0);
      this.initMenu();
      GameUtils.scrollTicks = 1;
      this.initMoveTables();
      MainCanvas.tipLines = null;
   }

   public final void clearSlots() {
      MainCanvas.clearSlot(104);
      MainCanvas.clearSlot(105);
      if(this.playerUnits != null) {
         for(int i = 0; i < this.playerUnits.length; ++i) {
            // Only player units with a non-negative stats[39] own sprite slots; this is the same
            // test moveCursor uses for the wider column range.
            if(this.playerUnits[i].isPlayerUnit() && this.playerUnits[i].stats[39] >= 0) {
               MainCanvas.clearSlot(this.playerUnits[i].stats[39]);
               MainCanvas.clearSlot(this.playerUnits[i].resourceId + 2);
               this.playerUnits[i].sprite = null;
            }
         }
      }

      // Slots 0..68 are cleared unconditionally after the per-unit slots.
      for(byte slot = 0; slot <= 68; ++slot) {
         MainCanvas.clearSlot(slot);
      }
   }

   public final void drawBattleList() {
      GameUtils.drawBox(false, 0, 0, 240, 320);

      for(byte i = 0; i < this.game.gameData.unitCount; ++i) {
         BattleUnit unit = this.playerUnits[this.game.gameData.unitOrder[i]];
         // the cursor covers layoutMode consecutive entries starting at selectedItem
         boolean selected = (i + this.game.gameData.unitCount - this.game.selectedItem) % this.game.gameData.unitCount < this.game.gameData.layoutMode;
         byte unitIndex = this.game.gameData.unitOrder[i];
         this.drawCreatureSlot(selected, 50, 8, 10, unitIndex, i);
         int rowY = 12 + i * 50;
         // Row 0 shows stats[10]/stats[11] and row 1 shows stats[8]/stats[9]; each row draws in
         // its own colour.
         int[][] gauges = new int[][]{{this.playerUnits[unitIndex].stats[10], this.playerUnits[unitIndex].stats[11]}, {this.playerUnits[unitIndex].stats[8], this.playerUnits[unitIndex].stats[9]}};
         byte[] colors = new byte[]{(byte)1, (byte)2};

         for(int line = 0; line < 2; ++line) {
            this.graphics.setColor(16711935);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawString(" ", 10, 10, 20);
            this.drawGauge(138, rowY + line * 18 + 12, 70, gauges[line][1], gauges[line][0], line);
            GameUtils.drawTextLine(gauges[line][0], 167, rowY + line * 18, 1, colors[line]);
            GameUtils.drawTextLine(gauges[line][1], 178, rowY + line * 18, 0, colors[line]);
            GameUtils.drawFrame(170, rowY + line * 18, colors[line]);
         }

         GameUtils.drawPaletteText(1, unit.title, 59, 9 + i * 50, 20);
         GameUtils.drawPaletteText(1, GameUtils.elementNames[unit.stats[16]], 59, 29 + i * 50, 20);
         GameUtils.drawTextLine(unit.stats[17], 75, 33 + i * 50, 0, 3);
         GameUtils.drawPaletteText(0, "级", 80 + GameUtils.charWidthUnit, 29 + i * 50, 20);
         unit.applyRegen();
      }

      if(this.game.gameData.waitTimer > 0) {
         PetScreen data = this.game.gameData;
         // waitTimer only counts while it is non-zero. It resets after passing 12 frames, and the
         // party is refreshed then only when slot state 1 is not positive.
         data.waitTimer = (byte)(data.waitTimer + 1);
         if(this.game.gameData.waitTimer > 12) {
            this.game.gameData.waitTimer = 0;
            if(this.game.gameData.getSlotStates()[1] <= 0) {
               this.game.gameData.refreshParty();
               this.game.townScreen.roster[1] = this.game.townScreen.partyMembers[0];
               if(this.game.townScreen.partyMembers[1].fatigue == 1) {
                  this.game.townScreen.roster[2] = this.game.townScreen.partyMembers[1];
               }
            }
         }
      }

      this.game.drawLeftButton(this.graphics);
      this.game.drawRightButton(this.graphics);
   }

   final void enterPartyBattle() {
      this.playerUnits = this.game.townScreen.roster;
      this.game.gameData.unitCount = 0;

      for(byte i = 0; i < this.playerUnits.length; ++i) {
         if(this.playerUnits[i].state != -1 && this.playerUnits[i].fatigue == 1) {
            PetScreen data = this.game.gameData;
            // A unit's index is recorded before the slot-state-9 check. If the unit has no linked
            // unit at index 1 or 2, the count is decremented again, so that entry is dropped from
            // the order.
            data.unitOrder[data.unitCount++] = i;
            if(this.game.gameData.getSlotStates()[0] == 9) {
               if(null != this.playerUnits[i].linkedUnit) {
                  this.playerUnits[i] = this.playerUnits[i].linkedUnit;
               } else if(i == 1 || i == 2) {
                  data = this.game.gameData;
                  data.unitCount = (byte)(data.unitCount - 1);
               }
            }
         }

         // Heal and MP buffers are cleared for every roster entry, not only for units that join
         // the battle.
         this.playerUnits[i].healBuffer = null;
         this.playerUnits[i].mpBuffer = null;
      }

      // With no eligible units the UI state stays the same, so the battle list is never entered.
      if(this.game.gameData.unitCount == 0) {
         this.game.showMessage("没有妖兽参战", 0);
      } else {
         this.game.selectedItem = 0;
         this.game.gameData.waitTimer = 0;
         // The current uiState is saved in slotIndex before it is switched to 46, so the origin
         // can be checked on the next line.
         this.game.slotIndex = this.game.uiState;
         this.game.gameData.layoutMode = (byte)1;
         // From states 2 or 45, a leader with skill 23 lets the cursor span 4 entries instead of
         // 1.
         if((this.game.slotIndex == 2 || this.game.slotIndex == 45) && this.game.gameData.leader.getSkillId() == 23) {
            this.game.gameData.layoutMode = (byte)4;
         }

         this.game.uiState = 46;
      }
   }
}
