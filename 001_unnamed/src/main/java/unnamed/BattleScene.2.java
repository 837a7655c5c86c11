package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.MainCanvas;

public final class BattleScene extends BaseScreen {
   public static Animation config;
   byte[] arrowImage;
   byte selectedIndex = -1;
   byte[][] battleBackground;
   public BattleUnit player;
   BattleUnit activeUnit;
   private BattleUnit[] enemyUnits;
   BattleUnit[] playerUnits;
   public short[][][] animFrames;
   public short[] auraStats;
   private byte actionKind = 0;
   private byte bonusLevel;
   private int tick;
   private Animation[] effects;
   byte actionMode;
   private byte actionIndex;
   private byte cursorMode;
   private boolean criticalHit;
   private Image aliveImage;
   private Image frameImage;
   private int[] counters;
   private short bonusStat;
   private int animFrame;
   public byte fadeMode;
   private byte animStep2;
   private boolean roundFlag;
   private int[][] entries;
   MainCanvas game;

   private void endRound() {
      // Advancing the requested state ends the round, and both cursors and the scroll timer are
      // reset.
      ++this.game.requestedState;
      this.game.cursorX = 0;
      GameUtils.cursorX = 0;
      GameUtils.scrollTicks = 1;
   }

   private void collectRewards() {
      this.battleBackground = new byte[8][2];

      for(byte enemy = 0; enemy < this.enemyUnits.length; ++enemy) {
         if (this.enemyUnits[enemy].state != -1) {
            short type = this.enemyUnits[enemy].unitType;
            if (GameData.cursorFrames[type].length > 0) {
               // A row is laid out as drop chance, item, quantity mode. A first value of -1
               // instead makes every later entry a guaranteed single drop.
               if (GameData.cursorFrames[type][0] != -1) {
                  if (GameUtils.chance(GameData.cursorFrames[type][0])) {
                     if (GameData.cursorFrames[type][2] == 1) {
                        this.addRewardItem(GameData.cursorFrames[type][1], 1);
                     } else if (GameData.cursorFrames[type][2] == 2) {
                        // Quantity mode 2 takes its count from GameUtils.approach(1, 2) instead of
                        // a fixed 1.
                        this.addRewardItem(GameData.cursorFrames[type][1], GameUtils.approach(1, 2));
                     }
                  }
               } else {
                  for(byte drop = 1; drop < GameData.cursorFrames[type].length; ++drop) {
                     this.addRewardItem(GameData.cursorFrames[type][drop], 1);
                  }
               }
            }
         }
      }

      // shrink the reward table to the slots that were filled
      byte count = 0;

      // Counting stops at the first slot with a zero quantity, so filled slots must sit at the
      // front of the table.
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

   private void drawContinuePrompt() {
      // The prompt blinks, shown for 4 of every 6 ticks.
      if (this.game.cursorX % 6 < 4) {
         GameUtils.drawPaletteText(1, "按确定键继续", 120, 315, 33);
      }

      MainCanvas.setFrameTime(80);
   }

   private void advanceUpgradeSearch() {
      while(true) {
         this.game.selectedItem = 0;
         ++GameUtils.cursorX;

         // Skips units that are inactive or whose stance has already reached their level.
         while(GameUtils.cursorX < this.playerUnits.length && (!this.playerUnits[GameUtils.cursorX].isActive() || this.playerUnits[GameUtils.cursorX].stance >= this.playerUnits[GameUtils.cursorX].stats[17])) {
            ++GameUtils.cursorX;
         }

         // Running past the last unit ends the round.
         if (GameUtils.cursorX >= this.playerUnits.length) {
            this.endRound();
            break;
         }

         if (this.playerUnits[GameUtils.cursorX].isPlayerUnit()) {
            byte role;
            // role ends as the index of the first of the two names that matches the unit's title.
            for(role = 0; role < 2 && !this.playerUnits[GameUtils.cursorX].title.equals(GameData.animNames[role]); ++role) {
            }

            int newSkillRow = -1;

            for(int i = 0; i < GameData.npcFrames[role].length; ++i) {
               if (this.playerUnits[GameUtils.cursorX].stats[17] >= GameData.npcFrames[role][i]) {
                  // Each skill row has three grades, so index i maps to row i/3 and grade i%3. For
                  // example, i = 7 gives row 2, grade 1.
                  int row = i / 3;
                  int grade = i % 3;
                  // Rows holding 51 are skipped.
                  if (GameData.headFrameData[role][row] != 51) {
                     boolean known = false;

                     for(int slot = 0; slot < this.playerUnits[GameUtils.cursorX].skillSlots[0].length; ++slot) {
                        if (this.playerUnits[GameUtils.cursorX].skillSlots[0][slot] == GameData.headFrameData[role][row]) {
                           known = true;
                           break;
                        }
                     }

                     // An unknown skill is offered through the town screen. A known one only has
                     // its grade raised, and never lowered.
                     if (!known) {
                        newSkillRow = row;
                        this.arrowImage = new byte[]{GameData.headFrameData[role][row]};
                        this.game.selectedItem = 0;
                        this.game.townScreen.refresh();
                     } else if (this.playerUnits[GameUtils.cursorX].skillSlots[1][row] < grade) {
                        this.playerUnits[GameUtils.cursorX].skillSlots[1][row] = (byte)grade;
                        this.game.showMessage(this.playerUnits[GameUtils.cursorX].title + "的 " + MainCanvas.getAttrName(GameData.headFrameData[role][row]) + " 升级了", 0);
                     }
                  }
               }
            }

            // Stops on the unit that gained a new skill so it can be shown. Otherwise the search
            // moves to the next unit.
            if (newSkillRow != -1) {
               break;
            }
         }
      }

   }

   private byte captureCreature(BattleUnit unit) {
      byte result;
      // Capture fails when storage is full, and nothing is changed.
      if (this.game.townScreen.unitCount >= this.game.townScreen.maxUnits) {
         this.game.showMessage("炼妖壶满，不能获得妖兽。", 0);
         result = -1;
      } else {
         BattleUnit captured = this.game.cloneData(unit);
         captured.state = 0;
         // selectedIndex points at the slot the captured creature takes.
         this.selectedIndex = (byte)this.game.townScreen.unitCount;
         this.game.townScreen.units[this.game.townScreen.unitCount] = captured;
         captured.stats[23] = 1;
         captured.unitFlag = 0;
         ++this.game.townScreen.unitCount;
         // Only the first capture of a type below 45, while the party is not full, is recorded in
         // the party table.
         if (this.game.gameData.partyFull == 0 && captured.unitType < 45 && this.game.gameData.recruited[captured.unitType] == 0) {
            for(int slot = 0; slot < this.game.gameData.partySlots.length / 2; ++slot) {
               // partySlots holds (type, value) pairs, and a value of -1 marks a free pair.
               if (this.game.gameData.partySlots[(slot << 1) + 1] == -1) {
                  this.game.gameData.partySlots[slot << 1] = captured.unitType;
                  this.game.gameData.partySlots[(slot << 1) + 1] = 0;
                  // Setting slot to the length leaves the loop after the first free pair is
                  // filled.
                  slot = this.game.gameData.partySlots.length;
                  GameUtils.scrollTicks = 1;
                  this.game.townScreen.changed = true;
               }
            }

            this.game.gameData.recruited[captured.unitType] = 1;
         }

         // Derived values are recomputed after the stats and flags above are set.
         captured.recalcDerived();
         this.game.showMessage("获得妖兽" + captured.title, 0);
         result = 1;
      }

      return result;
   }

   // experience earned from the enemies, reduced when the unit outlevels them
   private int computeExpShare(BattleUnit unit, int amount) {
      int exp;
      // Units at level 60 or above earn nothing.
      if (unit.stats[17] >= 60) {
         exp = 0;
      } else {
         int level = unit.stats[17];
         int total = 0;

         for(int i = 0; i < this.enemyUnits.length; ++i) {
            // Enemies still standing count, and so do fallen ones whose moved flag is set.
            if (this.enemyUnits[i].state != -1 || this.enemyUnits[i].state == -1 && this.enemyUnits[i].moved) {
               if (this.auraStats != null) {
                  // Base experience is 15 per enemy level plus 25. A level 10 enemy gives 175, or
                  // 52 when scaled by 30 percent.
                  amount = (15 * this.enemyUnits[i].stats[17] + 25) * this.auraStats[4] / 100;
               } else if (this.enemyUnits[i].moved) {
                  amount = (15 * this.enemyUnits[i].stats[17] + 25) * 30 / 100;
               } else {
                  amount = 15 * this.enemyUnits[i].stats[17] + 25;
               }

               int enemyLevel = this.enemyUnits[i].stats[17];
               // Units up to level 10 lose experience more gently against weaker enemies. Higher
               // levels drop faster, down to 1 point when more than 4 levels above.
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

         // When nothing was added, the result is half of the last amount computed. If no enemy
         // qualified, it is half of the amount passed in.
         if (total == 0) {
            exp = amount / 2;
         } else {
            exp = total;
         }
      }

      return exp;
   }

   private int applyCritical(BattleUnit attacker, BattleUnit target, int baseDamage) {
      // The crit chance adds the attacker's crit terms and subtracts the target's resist terms. A
      // crit scales damage by 3/2, so 100 becomes 150.
      if (GameUtils.chance(attacker.stats[44] + attacker.stats[12] + attacker.stats[26] + attacker.buffs[4] - target.stats[41] - target.buffs[7])) {
         this.criticalHit = true;
         baseDamage = baseDamage * 3 / 2;
      }

      return baseDamage;
   }

   private BattleUnit getSlotCreature(int slot) {
      return this.getCreature(this.entries[slot][0], this.entries[slot][1]);
   }

   private BattleUnit getCreature(int side, int index) {
      return side == 1 ? this.playerUnits[index] : this.enemyUnits[index];
   }

   // picks a random active unit of the opposing side and makes it the target
   private BattleUnit getSkillCost(BattleUnit unit) {
      BattleUnit[] side = null;
      // Units with stats[23] equal to 1 target the enemy side, and all others target the player
      // side.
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

      // The target is drawn evenly from the active units, then found by walking the side and
      // counting down.
      int pick = GameUtils.nextRandom(activeCount);

      for(int i = 0; i < side.length; ++i) {
         if (side[i].isActive()) {
            if (pick <= 0) {
               // The chosen target's flags and side are stored in hitRate and tier.
               unit.hitRate = (short)side[i].flags;
               unit.tier = (byte)side[i].stats[23];
               return side[i];
            }

            --pick;
         }
      }

      unit.hitRate = (short)side[activeCount].flags;
      unit.tier = (byte)side[activeCount].stats[23];
      return side[activeCount];
   }

   private short findCreatureIndex(int side, int start, int filterMode) {
      BattleUnit[] units = side == 1 ? this.playerUnits : this.enemyUnits;

      // filterMode 0 finds the first unit that has not fallen, 1 the first active one, and 2 the
      // first in state 12. If none matches, the result is -1.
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

   public static short getPortraitId(BattleUnit unit) {
      return GameData.layoutBytes[GameData.deadFrames[unit.getSkillId()][6]][unit.getSkillLevel()];
   }

   private void fillPixelBuffer(byte kind, int rgb, int period, int frame) {
      this.animStep2 = 1;
      this.animFrame = frame;
      this.tick = period;
      // The period becomes the alpha byte, so only its low 8 bits survive the shift.
      int argb = this.tick << 24 | rgb;
      // The buffer holds 900 pixels, all filled with the same colour.
      int[] pixels = new int[900];

      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = argb;
      }

      this.counters = pixels;
   }

   private void setBonusLevel(int x, int y) {
      for(int i = 0; i < this.game.mapData.length; ++i) {
         if (x == this.game.mapData[i][0] && y == this.game.mapData[i][1]) {
            // Matching one of the first five map entries gives bonus level 1, and a later entry
            // gives 2. No match resets it to 0.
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

   private void drawHpBar(int x, int y, int maxHp, int curHp) {
      // The bar fill is scaled to 28 pixels, so 50 of 100 HP fills 14. maxHp must not be zero.
      int fill = curHp * 28 / maxHp;
      // Shifts left so the 30-pixel bar is centred on x.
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

   private void drawCreatureSprite(Graphics g, BattleUnit unit) {
      g.setClip(0, 0, 240, 320);
      // Player units with stats[39] equal to -1 use the alive image.
      if (unit.isPlayerUnit() && unit.stats[39] == -1) {
         g.drawImage(this.aliveImage, unit.screenX, unit.screenY, 3);
      } else {
         g.drawImage(this.frameImage, unit.screenX, unit.screenY, 3);
      }

   }

   private static void showDamage(BattleUnit unit, int amount, int kind) {
      // A zero amount shows nothing.
      if (amount != 0) {
         // The number jitters by -1..1 pixels horizontally, is capped at x 160, and is drawn 30
         // pixels above the unit.
         GameUtils.spawnEffect(amount, Math.min(160, unit.screenX + GameUtils.nextRandom(3) - 1), unit.screenY - 30, 2, kind, 0);
      }

   }

   private void applyHpChange(BattleUnit unit, int amount, int bonus, boolean isDamage) {
      // The unit's stats[11] percentage of the amount is added to the flat bonus.
      int total = bonus + GameUtils.percentOf(unit.stats[11], amount);
      if (isDamage) {
         unit.changeHp(total);
         showDamage(unit, total, 2);
      } else {
         unit.addHealing(total);
      }

   }

   private void applyEffect(BattleUnit unit, short[] data) {
      if (data[0] > 0) {
         // Effects 12 and 13 add SP or HP every call. The number is shown on the player.
         switch(data[6]) {
         case 12:
            ++this.actionIndex;
            unit.addSp(data[5]);
            showDamage(this.player, data[5], 2);
            break;
         case 13:
            ++this.actionIndex;
            unit.changeHp(data[5]);
            showDamage(this.player, data[5], data[5] > 0 ? 2 : 1);
         }

         // data[4] counts down the remaining calls, and the effect is handed back to the unit when
         // it reaches zero.
         --data[4];
         if (data[4] <= 0) {
            unit.applyEffect(data);
         }
      }

   }

   private void chooseAction(boolean aiAggressive) {
      // A player whose level lies strictly between 1 and maxRank just attacks a random active
      // target.
      if (this.player.isActive() && this.player.level > 1 && this.player.level < this.player.maxRank) {
         this.getSkillCost(this.player);
         this.player.waitTurns = 0;
      } else {
         this.player.hitRate = this.findCreatureIndex(this.player.tier, 0, this.player.kind2);
         this.player.waitTurns = 1;
         byte[] skills = this.player.skillSlots[0];
         // The first skill is tried with a chance of the unit's level plus 10 percent.
         if (skills[0] != -1 && GameUtils.chance(this.player.stats[17] + 10)) {
            for(byte i = 0; i < this.playerUnits.length; ++i) {
               if (this.playerUnits[i].isActive()) {
                  this.player.row = skills[0];
                  this.getTargetUnit(this.player);
                  this.player.hitRate = (short)this.playerUnits[i].flags;
                  // Raising level to maxRank marks that a skill was chosen this turn.
                  this.player.level = this.player.maxRank;
                  return;
               }
            }
         }

         // The second skill has a 10 percent chance and needs a player unit with no active
         // effects.
         if (skills[1] != -1 && GameUtils.chance(10)) {
            for(byte i = 0; i < this.playerUnits.length; ++i) {
               if (this.playerUnits[i].isActive() && this.playerUnits[i].countActiveEffects() == 0) {
                  this.player.row = skills[1];
                  this.getTargetUnit(this.player);
                  this.player.hitRate = (short)this.playerUnits[i].flags;
                  this.player.level = this.player.maxRank;
                  return;
               }
            }
         }

         // Without aggressive AI the unit falls back to a random attack. Otherwise it waits with
         // waitTurns 3.
         if (!aiAggressive) {
            this.getSkillCost(this.player);
            this.player.waitTurns = 0;
         } else {
            this.player.waitTurns = 3;
         }
      }

   }

   private void drawCreatureSlot(boolean petMode, int groupSpacing, int startX, int y, int petIndex, int slotIndex) {
      int offset = slotIndex * groupSpacing;
      GameUtils.drawBar(petMode, startX + offset - 16, 41);
      GameUtils.drawPanel(petMode, startX - 8 + offset);
      this.drawUnitAvatar(this.playerUnits[petIndex].unitType, y, startX + offset, 1, 2);
   }

   static boolean canActWithEffect(int effectType, BattleUnit unit) {
      boolean result;
      // Types 0-2 need missing HP, 3-5 missing MP, and 6 either. All of these also need a unit
      // that is not dying. Types 7-8 need a unit that is not idle, and any other type always
      // passes.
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

   private boolean applyBuff(int effectType, BattleUnit unit, int power, int threshold, int duration) {
      boolean applied;
      if (duration == 1 && this.canRetreat(unit) && (effectType != 13 || effectType != 12)) {
         showDamage(unit, -1, 5);
         applied = false;
      } else if (duration == 1 && unit.findEffect(2) != null) {
         this.game.showHint("状态免疫中,buff未命中");
         showDamage(unit, -1, 5);
         applied = false;
      } else if (unit.isPlayerOwned == 0 && effectType == 9) {
         this.game.showHint("免疫混乱效果");
         showDamage(unit, -1, 5);
         applied = false;
      } else {
         unit.addEffect(effectType, power, threshold, duration);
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
            this.game.showMessage(unit.title + " 的敏捷" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 15:
            this.game.showMessage(unit.title + " 下三回合必定暴击", 0);
            break;
         case 16:
            this.game.showMessage(unit.title + " 的命中率" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 17:
            this.game.showMessage(unit.title + " 的物攻" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 18:
            this.game.showMessage(unit.title + " 的法攻" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 19:
            this.game.showMessage(unit.title + " 的物防" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 20:
            this.game.showMessage(unit.title + " 的法防" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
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
            this.game.showMessage(unit.title + " 的速度" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold), 0);
            break;
         case 27:
            this.game.showMessage(unit.title + " 的闪避率" + (threshold > 0 ? " 增加 " : " 减少 ") + Math.abs(threshold) + "%", 0);
         }

         // Stat changes are applied after the message. Agility (14) also recomputes derived
         // values, while the other buffs are only stored.
         switch(effectType) {
         case 14:
            unit.buffs[6] = (short)(unit.buffs[6] + threshold);
            unit.recalcDerived();
            break;
         case 15:
            unit.buffs[4] = (short)(unit.buffs[4] + threshold);
            break;
         case 16:
            unit.buffs[5] = (short)(unit.buffs[5] + threshold);
            break;
         case 17:
            unit.buffs[0] = (short)(unit.buffs[0] + threshold);
            break;
         case 18:
            unit.buffs[2] = (short)(unit.buffs[2] + threshold);
            break;
         case 19:
            unit.buffs[1] = (short)(unit.buffs[1] + threshold);
            break;
         case 20:
            unit.buffs[3] = (short)(unit.buffs[3] + threshold);
         }

         applied = true;
      }

      return applied;
   }

   private boolean canRetreat(BattleUnit unit) {
      // Only units with stats[23] of -1 qualify, and only when actionMode is -1 and aura stats are
      // present.
      return unit.stats[23] == -1 && this.actionMode == -1 && this.auraStats != null;
   }
}
