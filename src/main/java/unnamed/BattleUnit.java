/*
 * Models one battle participant on top of Animation, keeping its numbers in a 49-entry stats array
 * plus buff totals and two five-slot effect tables. spawn or place choose type, level, grade and
 * variant, then initMaxes, loadSkills and reset derive base stats, level growth, maxima and
 * skills, in that order. linkTo pairs a unit with a partner, which changes the skill family, lends
 * a share of the partner's stats in recalcDerived and lets resizeSkills borrow its skills. HP, the
 * stats[8] pool and experience either change at once with clamping or are staged as target and
 * step, which applyRegen and updateExp move one step per call. startAction and jumpTo choose
 * animation actions from HP and from whether the type is 67 or 68.
 */
package unnamed;

import main.MainCanvas;

/**
 * Types 67 and 68 are the only ones isPlayerUnit accepts; every other type takes the grade-driven
 * paths in initMaxes, recalcStats and loadSkills.
 */
public final class BattleUnit extends Animation {
    public int pendingHpChange;
    public byte chosenAction;
    public short reservedItem;
    /**
     * Set by loadTitle from the type; getTypeIndex compares it against the hero names to recover
     * an index.
     */
    public String title = "";
    /**
     * row and column form the skill cursor: getSkillId and getSkillLevel read slot row + column *
     * 4, so each column covers four slots.
     */
    public byte row;
    public byte column;
    public short speed;
    /**
     * Set only through linkTo; recalcDerived adds a share of its stats and resizeSkills copies its
     * skills into this unit's free slots.
     */
    public BattleUnit linkedUnit;
    public byte unitKind;
    /**
     * Four talent codes, -1 meaning empty; applySkills turns codes into multipliers and
     * getActionCode reports them as 58 + code.
     */
    public byte[] actions;
    public byte riderSlot;
    public int maxRank;
    /**
     * -1 and 12 make isActive false, 0 is idle, and changeHp sets 11 when a player unit drops to
     * zero; the constructor starts at -1, so a unit stays inactive until spawn or place sets 0.
     */
    public byte state;
    /**
     * Row 0 holds skill ids (-1 empty, -2 locked by grade), row 1 their levels, and row 2 a
     * per-slot value that collectReadySkills compares with upgradeThresholds and resizeSkills uses
     * as a borrowed-skill mark.
     */
    public byte[][] skillSlots;
    public Animation[] children;
    public boolean targetMarked;
    public boolean moved;
    public boolean leftSide;
    /**
     * [0] is the value applyRegen moves stats[10] toward and [1] the step per call; mpBuffer has
     * the same layout for stats[8].
     */
    public int[] healBuffer;
    public int[] mpBuffer;
    public byte category;
    public byte flags;
    public short counter;
    public short timer;

    /**
     * Entries set to 100 are percentage multipliers read by recalcDerived, so 100 means unscaled;
     * stats[39] = -1 means no linked unit. Effect records are 7 shorts in 5 slots per table.
     */
    public BattleUnit() {
        this.chosenAction = 0;
        this.reservedItem = -1;
        this.skillSlots = new byte[3][8];
        this.unitKind = 1;
        this.actions = new byte[] { -1, -1, -1, -1 };
        this.riderSlot = 0;
        this.maxRank = 1;
        this.stats = new int[49];
        this.buffs = new short[8];
        this.activeEffects = new short[5][7];
        this.pendingEffects = new short[5][7];
        this.stats[28] = 100;
        this.stats[29] = 100;
        this.stats[27] = 1;
        this.stats[30] = 100;
        this.stats[46] = 100;
        this.stats[47] = 100;
        this.stats[48] = 100;
        this.stats[40] = 100;
        this.stats[39] = -1;
        this.state = -1;
    }

    /**
     * Order matters: the old partner's riderSlot is cleared before the new one is set, and
     * stats[39] and stats[16] are updated before recalcStats and recalcDerived rebuild base and
     * derived values. Passing null unlinks and restores the family of this unit's own type.
     */
    public final void linkTo(BattleUnit unit) {
        if (this.linkedUnit != null) {
            this.linkedUnit.riderSlot = 0;
        }
        if (unit != null) {
            unit.fighting = 0;
            // This unit's type 67 gives 1 and type 68 gives 2; 0 means not ridden, so linking or
            // unlinking resets the previous partner to 0 first.
            unit.riderSlot = (byte) (this.group - 67 + 1);
        }
        this.linkedUnit = unit;
        // stats[39] >= 0 is what recalcDerived and startAction test to apply the partner's share
        // and drive child animations.
        this.stats[39] = (unit == null) ? -1 : unit.group;
        this.stats[16] = skillFamily(unit == null ? this.group : unit.group);
        recalcStats(false);
        recalcDerived();
    }

    // skill family of a unit type; its first skills are numbered from family * 10
    private static byte skillFamily(int type) {
        byte family;
        if (type >= 67) {
            family = 5;
        } else if (type <= 44) {
            // Types 0 to 44 fall into blocks of nine; for example type 20 gives 20 / 9 = 2, so the
            // table yields family 3. Types 45 to 66 give 5 except 48 and 49.
            family = new byte[] { 0, 1, 3, 4, 2 }[type / 9];
        } else {
            family = (byte) ((type == 48) ? 0 : ((type == 49) ? 1 : 5));
        }
        return family;
    }

    /**
     * Moves this unit from its saved home position toward a point beside the target: step 1 goes
     * half the distance and step 2 the full distance, other steps change nothing. For savedX 100,
     * target.offsetX 20, side 1 and spacing 33, goalX is -13, the half distance is 113 / 2 = 56,
     * so step 1 gives 44 and step 2 gives -12, one short because of integer division.
     */
    public final void setOffsetFrom(BattleUnit target, int step) {
        byte spacing = 33;
        // With the same side value and effect 9 active, spacing -30 places the unit on the
        // opposite side of the target.
        if (this.stats[23] == target.stats[23] && findEffect(9) != null) {
            spacing = -30;
        }
        if (step > 0 && step <= 2) {
            int goalX = target.offsetX - target.stats[23] * spacing;
            short goalY = target.offsetY;
            this.offsetX = (short) (this.savedX - (this.savedX - goalX) / 2 * step);
            this.offsetY = (short) (this.savedY - (this.savedY - goalY) / 2 * step);
        }
    }

    public final void restoreSavedPosition() {
        this.offsetX = this.savedX;
        this.offsetY = this.savedY;
    }

    /**
     * Does nothing without a linked unit. merge = true widens rows 0 and 1 to 12 slots and fills
     * -1 slots, not -2 locked ones, with the partner's skills; false narrows back to 8 and turns
     * each borrowed slot into -1.
     */
    public final void resizeSkills(boolean merge) {
        if (this.linkedUnit != null) {
            if (merge) {
                byte[] ids = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
                System.arraycopy(this.skillSlots[0], 0, ids, 0, this.skillSlots[0].length);
                this.skillSlots[0] = ids;
                ids = new byte[12];
                System.arraycopy(this.skillSlots[1], 0, ids, 0, this.skillSlots[1].length);
                this.skillSlots[1] = ids;
                this.skillSlots[2] = null;

                // Row 2 starts again at all zeros, so any values it held before merging are
                // discarded and it serves only as the borrowed mark while linked.
                this.skillSlots[2] = new byte[this.skillSlots[0].length];
                // borrow the linked unit's skills into free slots, marking them in row 2
                for (byte i = 0; i < this.linkedUnit.skillSlots[0].length; i++) {
                    if (this.linkedUnit.skillSlots[0][i] >= 0) {
                        for (byte j = 0; j < this.skillSlots[0].length; j++) {
                            if (this.skillSlots[0][j] == -1) {
                                this.skillSlots[0][j] = this.linkedUnit.skillSlots[0][i];
                                this.skillSlots[1][j] = this.linkedUnit.skillSlots[1][i];
                                this.skillSlots[2][j] = 1;
                                break;
                            }
                        }
                    }
                }
                return;
            }
            // Narrowing copies only slots 0 to 7, so skills that sat in slots 8 to 11 are dropped
            // before the borrowed-mark loop runs over the first eight.
            byte[] ids = { -1, -1, -1, -1, -1, -1, -1, -1 };
            System.arraycopy(this.skillSlots[0], 0, ids, 0, ids.length);
            this.skillSlots[0] = ids;
            ids = new byte[8];
            System.arraycopy(this.skillSlots[1], 0, ids, 0, ids.length);
            this.skillSlots[1] = ids;
            byte i;
            for (i = 0; i < this.skillSlots[0].length; i++) {
                if (this.skillSlots[2][i] != 0) {
                    this.skillSlots[0][i] = -1;
                    this.skillSlots[2][i] = 0;
                }
            }
            this.skillSlots[2] = new byte[this.skillSlots[0].length];
        }
    }

    /**
     * Home position recorded by init; setOffsetFrom moves relative to it and restoreSavedPosition
     * returns to it.
     */
    private short savedX;
    private short savedY;
    public byte targetFilter;
    /**
     * linkTo sets this to 0 on the unit being linked.
     */
    public byte fighting;
    public byte targetSide;

    @Override
    public final void init(int group, int action, int flag, int posX, int posY) {
        super.init(group, action, flag, posX, posY);
        this.savedX = this.offsetX;
        this.savedY = this.offsetY;
    }

    /**
     * Frees the slot by clearing effect[0], then subtracts effect[5] from the buffs entry for its
     * id: 17 to 0, 19 to 1, 18 to 2, 20 to 3, 15 to 4, 16 to 5 and 14 to 6. Only id 14 also calls
     * recalcDerived; any other id is just freed.
     */
    public final void collectEffect(short[] effect) {
        effect[0] = 0;

        switch (effect[6]) {
            case 17:
                this.buffs[0] = (short) (this.buffs[0] - effect[5]);
                break;

            case 18:
                this.buffs[2] = (short) (this.buffs[2] - effect[5]);
                break;

            case 15:
                this.buffs[4] = (short) (this.buffs[4] - effect[5]);
                break;

            case 16:
                this.buffs[5] = (short) (this.buffs[5] - effect[5]);
                break;

            case 19:
                this.buffs[1] = (short) (this.buffs[1] - effect[5]);
                break;

            case 20:
                this.buffs[3] = (short) (this.buffs[3] - effect[5]);
                break;

            case 14:
                this.buffs[6] = (short) (this.buffs[6] - effect[5]);
                recalcDerived();
                break;
        }
    }

    /**
     * targetList 0 writes to pendingEffects and any other value to activeEffects. An in-use effect
     * with the same id is replaced in place unless the new amount has a smaller magnitude: with an
     * existing amount of -5, a new 3 is ignored while a new 5 or -6 replaces it after
     * collectEffect.
     */
    public final void addEffect(int effectId, int duration, int amount, int targetList) {
        short[][] effects;
        if (targetList == 0) {
            effects = this.pendingEffects;
        } else {
            effects = this.activeEffects;
        }
        short[] effect = new short[7];
        effect[0] = 1;
        // Both fields start at the duration; the record layout is [0] in use, [3] and [4]
        // duration, [5] amount, [6] id.
        effect[3] = effect[4] = (short) duration;
        effect[5] = (short) amount;
        effect[6] = (short) effectId;
        boolean replaced = false;
        byte i = 0;
        while (i < effects.length) {
            if (effects[i][0] == 0 || effect[6] != effects[i][6]) {
                i++;
                continue;
            }
            // a weaker effect of the same kind does not replace a stronger one
            if (Math.abs(effect[5]) < Math.abs(effects[i][5])) {
                return;
            }
            replaced = true;
            collectEffect(effects[i]);
            effects[i] = effect;
            break;
        }
        // With no match, the first free slot is used; a full table drops slot 0 through
        // collectEffect, shifts the rest down one and puts the new effect last.
        if (!replaced) {
            byte free = -1;
            for (byte j = 0; j < effects.length; j++) {
                if (effects[j][0] == 0) {
                    free = j;
                    break;
                }
            }
            if (free != -1) {
                effects[free] = effect;
                return;
            }
            // all slots in use: the oldest effect is dropped
            collectEffect(effects[0]);
            for (byte j = 0; j < effects.length - 1; j++) {
                effects[j] = effects[j + 1];
            }
            effects[effects.length - 1] = effect;
        }
    }

    /**
     * Has no effect unless isActive. A result at or below zero becomes 0, or 1 while effect 22 is
     * present: for stats[10] = 30 and delta -50, effect 22 leaves 1. Results above stats[11] are
     * capped.
     */
    public final void changeHp(int delta) {
        if (isActive()) {
            this.stats[10] = this.stats[10] + delta;
            if (this.stats[10] <= 0) {
                if (findEffect(22) == null) {
                    this.stats[10] = 0;
                    if (isPlayerUnit()) {
                        this.state = 11;
                        startAction(6);
                    }
                    this.chosenAction = 0;
                    // The shared battle animation BattleScene.config goes back to kind 0 when a unit
                    // is knocked out while its kind is -1 or 2.
                    if (BattleScene.config.kind == -1 || BattleScene.config.kind == 2) {
                        BattleScene.config.kind = 0;
                    }
                } else {
                    this.stats[10] = 1;
                }
            } else if (this.stats[10] > this.stats[11]) {
                this.stats[10] = this.stats[11];
            }
        }
    }

    /**
     * Stages healing instead of applying it: the target is current + amount capped at stats[11],
     * and the step is a tenth of the amount, at least 1 for non-zero amounts. Amount 25 gives step
     * 2 and amount 5 gives step 1; a negative amount gives a target below current with no floor at
     * zero.
     */
    public final void addHealing(int amount) {
        if (this.healBuffer == null) {
            this.healBuffer = new int[2];
        }
        this.healBuffer[0] = Math.min(this.stats[10] + amount, this.stats[11]);

        this.healBuffer[1] = Math.abs(amount / 10);
        if (amount != 0 && this.healBuffer[1] == 0) {
            this.healBuffer[1] = 1;
        }
    }

    /**
     * Applied at once and clamped into 0 to stats[9].
     */
    public final void addSp(int delta) {
        this.stats[8] = this.stats[8] + delta;

        if (this.stats[8] <= 0) {
            this.stats[8] = 0;
        } else if (this.stats[8] > this.stats[9]) {
            this.stats[8] = this.stats[9];
        }
    }

    /**
     * Only unitKind 1 changes; stats[24] is clamped into 0 to stats[25].
     */
    public final void addBonus(int delta) {
        if (this.unitKind == 1) {
            this.stats[24] = this.stats[24] + delta;
            if (this.stats[24] < 0) {
                this.stats[24] = 0;
            } else if (this.stats[24] > this.stats[25]) {
                this.stats[24] = this.stats[25];
            }
        }
    }

    /**
     * For unitKind 1, adds a fixed 200 to both stats[25] and stats[24], so the current value keeps
     * its distance below the new maximum.
     */
    public final void boostMax(int amount) {
        if (this.unitKind == 1) {
            this.stats[25] = this.stats[25] + 200;
            this.stats[24] = this.stats[24] + 200;
        }
    }

    public final void addMpRestore(int amount) {
        if (this.mpBuffer == null) {
            this.mpBuffer = new int[2];
        }
        this.mpBuffer[0] = Math.min(this.stats[8] + amount, this.stats[9]);

        this.mpBuffer[1] = Math.abs(amount / 10);
        if (amount != 0 && this.mpBuffer[1] == 0) {
            this.mpBuffer[1] = 1;
        }
    }

    /**
     * Each call moves one step toward the staged targets; the buffers are created on first use and
     * are not cleared here.
     */
    public final void applyRegen() {
        if (this.healBuffer != null) {
            this.stats[10] = GameUtils.moveToward(this.stats[10], this.healBuffer[0], this.healBuffer[1]);
        }

        if (this.mpBuffer != null)
            this.stats[8] = GameUtils.moveToward(this.stats[8], this.mpBuffer[0], this.mpBuffer[1]);
    }

    /**
     * Searches activeEffects before pendingEffects, each from slot 4 down, and returns the stored
     * array itself, so a caller's writes change the effect in place. Returns null when no in-use
     * slot has the id.
     */
    public final short[] findEffect(int effectId) {
        byte i;
        for (i = 4; i >= 0; i--) {
            if (this.activeEffects[i][0] > 0 && this.activeEffects[i][6] == effectId) {
                return this.activeEffects[i];
            }
        }
        for (i = 4; i >= 0; i--) {
            if (this.pendingEffects[i][0] > 0 && this.pendingEffects[i][6] == effectId) {
                return this.pendingEffects[i];
            }
        }
        return null;
    }

    public final boolean isActive() {
        return (this.state != -1 && this.state != 12);
    }

    public final boolean isIdle() {
        return (this.state == 0);
    }

    public final boolean isDying() {
        return (this.state == 12);
    }

    /**
     * The pool holds only even codes up to 12 plus 13, which applySkills treats as raising cases.
     * After eight random swaps, the first nextRandom(5) entries are copied into actions; slots
     * past that count keep their previous codes.
     */
    public final void shuffleActions() {
        byte[] pool = { 0, 2, 4, 6, 8, 10, 12, 13 };
        for (byte i = 0; i < pool.length; i++) {
            byte first = (byte) GameUtils.nextRandom(pool.length);
            byte second = (byte) GameUtils.nextRandom(pool.length);
            byte swap = pool[first];
            pool[first] = pool[second];
            pool[second] = swap;
        }
        System.arraycopy(pool, 0, this.actions, 0, GameUtils.nextRandom(this.actions.length + 1));

        applySkills();
    }

    /**
     * Clears the in-use flag of the lowest active slot only; it does not call collectEffect, so
     * buffs keeps that effect's amount.
     */
    public final void removeEffect() {
        for (byte i = 0; i < 5; i++) {
            if (this.activeEffects[i][0] > 0) {
                this.activeEffects[i][0] = 0;
                return;
            }
        }
    }

    /**
     * Replaces all three arrays, so every effect and every buff total is dropped at once without
     * per-effect collectEffect calls.
     */
    public final void clearEffects() {
        this.activeEffects = new short[5][7];
        this.pendingEffects = new short[5][7];
        this.buffs = new short[8];
    }

    public final byte countActiveEffects() {
        byte count = 0;
        for (byte i = 4; i >= 0; i--) {
            if (this.activeEffects[i][0] > 0) {
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    /**
     * Counts ids >= 0, so both empty -1 slots and locked -2 slots are excluded; countEmptySlots
     * below counts only -1.
     */
    public final int countSkills() {
        byte count = 0;
        for (int i = 0; i < this.skillSlots[0].length; i++) {
            if (this.skillSlots[0][i] >= 0) {
                count++;
            }
        }
        return count;
    }

    public final int countEmptySlots() {
        byte count = 0;
        for (byte i = 0; i < this.skillSlots[0].length; i++) {
            if (this.skillSlots[0][i] == -1) {
                count = (byte) (count + 1);
            }
        }

        return count;
    }

    /**
     * Types 67 and 68 get stats[24] and stats[25] of 60 and a growth rate from sharedFlags. Other
     * types take the growth rate by grade stats[13], which must be 0 to 4, and a random stats[25]
     * of 30 to 35 times 10 for grade 0, starting full.
     */
    private void initMaxes() {
        if (this.group >= 67 && this.group <= 68) {
            this.stats[25] = 60;
            this.stats[24] = 60;
            this.stats[15] = PetScreen.sharedFlags[this.group - 67];
        } else {
            this.stats[15] = PetScreen.sellIndexes[this.stats[13]];

            byte[][] ranges = { { 30, 35 }, { 25, 30 }, { 16, 20 }, { 16, 20 }, { 16, 20 } };

            this.stats[25] = GameUtils.randomBetween(ranges[this.stats[13]][0], ranges[this.stats[13]][1]) * 10;

            this.stats[24] = this.stats[25];
        }
    }

    // charge a skill needs before it rises from each level
    private static byte[] upgradeThresholds = new byte[] { 30, 40, 50 };
    /**
     * Indexes read here include 10 and 11 for current and maximum HP, 8 and 9 for the pool addSp
     * adjusts, 13 grade 0 to 4, 14 variant, 15 growth rate, 16 skill family, 17 level, 22
     * experience, 23 side and 39 linked type or -1.
     */
    public int[] stats;
    /**
     * Running totals that collectEffect subtracts from; getAttack adds buffs[0] and getDefense
     * adds buffs[2].
     */
    public short[] buffs;
    public short[][] activeEffects;
    public short[][] pendingEffects;

    /**
     * stats[22] is moved toward expTarget step by step. Each time it reaches the requirement,
     * that requirement is subtracted and the unit levels up.
     */
    public final void updateExp() {
        // Only one level is gained per call, even if stats[22] covers several requirements; later
        // calls handle the rest. At level 1 the requirement is 106 + 40 + 4 = 150, so 160 leaves
        // 10 after levelUp.
        this.stats[22] = GameUtils.moveToward(this.stats[22], this.expTarget, this.expStep);

        int needed = getExpNeeded();

        if (this.stats[17] < 60) {
            if (this.stats[22] >= needed) {
                this.expTarget -= needed;
                this.stats[22] = this.stats[22] - needed;
                levelUp();
                // Reaching level 60 leaves stats[22] equal to the requirement of the previous
                // level; later calls at 60 or above reset it to 0.
                if (this.stats[17] >= 60) {
                    this.stats[22] = needed;
                }
            }
        } else {
            this.stats[22] = 0;
        }
    }

    /**
     * Rebuilds maxima and derived values from base stats 0 to 3 and the percentage multipliers,
     * then adds any partner share. For stats[5], stats[2] = 40, stats[32] = 0 and stats[30] = 115
     * give (40 + 20) * 115 / 100 = 69.
     */
    public final void recalcDerived() {
        if (!isPlayerUnit()) {
            // Enemy HP uses stats[15]² / 4. Player units use stats[15]² * 100 / 2025, the same
            // curve divided by 4.5² instead of 2². Both are then scaled by the stats[28]
            // percentage.
            this.stats[11] = ((this.stats[2] * this.stats[2] * 3 / 100 + this.stats[2] / 2) * this.stats[15] * this.stats[15] / 4 + 50) * this.stats[28] / 100 + this.stats[35] + this.stats[37];
        } else {
            // With stats[2] = 20 the inner term is 12 + 10 = 22; at stats[15] = 9 this gives 22 *
            // 81 * 100 / 2025 = 88, then + 50 = 138 before the percentage.
            this.stats[11] = ((this.stats[2] * this.stats[2] * 3 / 100 + this.stats[2] / 2) * this.stats[15] * this.stats[15] * 100 / 2025 + 50) * this.stats[28] / 100 + this.stats[35] + this.stats[37];
        }

        this.stats[9] = (this.stats[1] * 3 + 80 + this.stats[36] + this.stats[38]) * this.stats[29] / 100;

        // The currents are clamped before the partner share is added, so they never exceed this
        // unit's own unlinked maxima here.
        if (this.stats[10] > this.stats[11]) {
            this.stats[10] = this.stats[11];
        }
        if (this.stats[8] > this.stats[9]) {
            this.stats[8] = this.stats[9];
        }
        this.stats[5] = (this.stats[2] + 20 + this.stats[32]) * this.stats[30] / 100;

        this.stats[7] = (this.stats[1] + 20 + this.stats[34]) * this.stats[47] / 100;

        this.stats[12] = this.stats[3] * 5 / 100 + 10 + this.stats[26];

        this.stats[4] = (this.stats[0] * this.stats[0] / 100 + 30) * this.stats[46] / 100;

        this.stats[6] = (this.stats[1] * this.stats[1] / 100 + 30) * this.stats[48] / 100;

        // a linked unit lends a share of its stats, depending on its grade
        if (this.linkedUnit != null && this.stats[39] >= 0) {
            int[] shares = { 10, 15, 20, 30, 40 };
            this.stats[11] = this.stats[11] + this.linkedUnit.stats[11] * shares[this.linkedUnit.stats[13]] / 100;
            this.stats[9] = this.stats[9] + this.linkedUnit.stats[9] * shares[this.linkedUnit.stats[13]] / 100;
            this.stats[5] = this.stats[5] + this.linkedUnit.stats[5] * shares[this.linkedUnit.stats[13]] / 100;
            this.stats[7] = this.stats[7] + this.linkedUnit.stats[7] * shares[this.linkedUnit.stats[13]] / 100;
            this.stats[4] = this.stats[4] + this.linkedUnit.getAttack() * shares[this.linkedUnit.stats[13]] / 100;
            this.stats[6] = this.stats[6] + this.linkedUnit.getDefense() * shares[this.linkedUnit.stats[13]] / 100;
        }
    }

    /**
     * Types 67 and 68 rebuild stats 0 to 3 from their base row plus growth for level - 1 on every
     * call. Other types roll base stats once and then undo the previous level's growth and apply
     * the current one, so each call after levelUp adds one level's worth.
     */
    public final void recalcStats(boolean clearMarks) {
        if (this.group >= 67 && this.group <= 68) {
            byte[] base = PetScreen.sharedRows[this.group - 67];
            this.stats[0] = base[0];
            this.stats[1] = base[1];
            this.stats[2] = base[2];
            this.stats[3] = base[3];
            this.stats[0] = this.stats[0] + (this.stats[15] * (this.stats[17] - 1) + (PetScreen.growthTable[32 + this.group - 67][0] * (this.stats[17] - 1) / 10));

            this.stats[1] = this.stats[1] + (this.stats[15] * (this.stats[17] - 1) + (PetScreen.growthTable[32 + this.group - 67][1] * (this.stats[17] - 1) / 10));

            this.stats[2] = this.stats[2] + (this.stats[15] * (this.stats[17] - 1) + (PetScreen.growthTable[32 + this.group - 67][2] * (this.stats[17] - 1) / 10));

            this.stats[3] = this.stats[3] + (this.stats[15] * (this.stats[17] - 1) + (PetScreen.growthTable[32 + this.group - 67][3] * (this.stats[17] - 1) / 10));
        } else {
            // leftSide is true for the first three types of each block of nine.
            this.leftSide = ((this.group % 9 < 3));
            short[] ranges = PetScreen.sharedTable[this.stats[13]][this.stats[14]];
            int i;
            // The array belongs to the shared table, so entries below zero get 255 added in place
            // and the change persists for every later unit.
            for (i = 0; i < ranges.length; i++) {
                if (ranges[i] < 0) {
                    ranges[i] = (short) (ranges[i] + 255);
                }
            }
            // stats[0] = 0 marks a unit whose base stats have not been rolled yet.
            if (this.stats[0] == 0) {
                this.stats[0] = GameUtils.randomBetween(ranges[0], ranges[1]);
                this.stats[1] = GameUtils.randomBetween(ranges[2], ranges[3]);
                this.stats[2] = GameUtils.randomBetween(ranges[4], ranges[5]);
                this.stats[3] = GameUtils.randomBetween(ranges[6], ranges[7]);
            } else if (this.stats[17] >= 2) {
                // take back the growth of the previous level before applying the current one
                i = this.stats[17] - 2;
                this.stats[0] = this.stats[0] - (this.stats[15] * i + (PetScreen.growthTable[this.group][0] * i / 10));

                this.stats[1] = this.stats[1] - (this.stats[15] * i + (PetScreen.growthTable[this.group][1] * i / 10));

                this.stats[2] = this.stats[2] - (this.stats[15] * i + (PetScreen.growthTable[this.group][2] * i / 10));

                this.stats[3] = this.stats[3] - (this.stats[15] * i + (PetScreen.growthTable[this.group][3] * i / 10));
            }

            i = this.stats[17] - 1;
            this.stats[0] = this.stats[0] + (this.stats[15] * i + (PetScreen.growthTable[this.group][0] * i / 10));
            this.stats[1] = this.stats[1] + (this.stats[15] * i + (PetScreen.growthTable[this.group][1] * i / 10));
            this.stats[2] = this.stats[2] + (this.stats[15] * i + (PetScreen.growthTable[this.group][2] * i / 10));
            this.stats[3] = this.stats[3] + (this.stats[15] * i + (PetScreen.growthTable[this.group][3] * i / 10));
        }

        // Only reset passes true, so these entries return to -1 when a unit is spawned or placed.
        if (clearMarks) {
            this.stats[18] = -1;
            this.stats[19] = -1;
            this.stats[20] = -1;
            this.stats[21] = -1;
            this.stats[41] = -1;
        }
    }

    /**
     * Codes pair up: even codes give 115 and odd codes 85 for, in order, stats[25], stats[28],
     * stats[46], stats[30], stats[48] and stats[47]. Code 12 sets stats[27] to 2 and raises
     * maxRank for grade 3 or above, and 13 sets stats[26] to 20. Only codes 0 and 1 multiply, so
     * repeating them compounds: stats[25] = 300 with code 0 becomes 345. Derived values are not
     * recomputed here.
     */
    private void applySkills() {
        for (byte i = 0; i < this.actions.length; i++) {
            switch (this.actions[i]) {
                case 0:
                    this.stats[25] = this.stats[25] * 115 / 100;
                    this.stats[24] = this.stats[25];
                    break;

                case 1:
                    this.stats[25] = this.stats[25] * 85 / 100;
                    this.stats[24] = this.stats[25];
                    break;

                case 2:
                    this.stats[28] = 115;
                    break;

                case 3:
                    this.stats[28] = 85;
                    break;

                case 4:
                    this.stats[46] = 115;
                    break;

                case 5:
                    this.stats[46] = 85;
                    break;

                case 6:
                    this.stats[30] = 115;
                    break;

                case 7:
                    this.stats[30] = 85;
                    break;

                case 8:
                    this.stats[48] = 115;
                    break;

                case 9:
                    this.stats[48] = 85;
                    break;

                case 10:
                    this.stats[47] = 115;
                    break;

                case 11:
                    this.stats[47] = 85;
                    break;

                case 12:
                    this.stats[27] = 2;
                    if (this.stats[13] >= 3 && this.maxRank < this.stats[27]) {
                        this.maxRank = this.stats[27];
                    }
                    break;

                case 13:
                    this.stats[26] = 20;
                    break;
            }
        }
    }

    /**
     * Types 67 and 68 get two fixed skills; types below 45 get two from their family, family * 10
     * plus nextRandom(2) and family * 10 + 2 plus nextRandom(3). Types 45 to 66 keep every slot at
     * -1.
     */
    private void loadSkills() {
        int i;
        for (i = 0; i < this.skillSlots[0].length; i++) {
            this.skillSlots[0][i] = -1;
        }
        if (this.group >= 67 && this.group <= 68) {
            if (this.group == 67) {
                this.skillSlots[0][0] = 50;
                this.skillSlots[0][1] = 51;
            } else if (this.group == 68) {
                this.skillSlots[0][0] = 54;
                this.skillSlots[0][1] = 55;
            }
        } else if (this.group < 45) {
            i = this.stats[16] * 10;

            this.skillSlots[0][0] = (byte) (i + GameUtils.nextRandom(2));
            this.skillSlots[0][1] = (byte) (i + 2 + GameUtils.nextRandom(3));
            i = this.stats[13];
            // slots beyond the grade's limit are locked
            byte[] slotLimits = { 3, 4, 6, 8, 8 };
            // Grade 0 locks slots 3 to 7 while grades 3 and 4 lock none.
            for (int j = slotLimits[i]; j < 8; j++) {
                this.skillSlots[0][j] = -2;
            }

            // Types in this branch are below 45, so this test is always true and the talent roll
            // always runs.
            if (!isPlayerUnit()) {
                byte[] traits = { 0, 1, 2, 3, 4 };
                byte j = 0;
                while (j < traits.length) {
                    byte first = (byte) GameUtils.nextRandom(traits.length);
                    byte second = (byte) GameUtils.nextRandom(traits.length);
                    byte swap = traits[first];
                    traits[first] = traits[second];
                    traits[second] = swap;
                    j++;
                }
                for (byte k = 0; k < traits.length; k++) {
                    // Each shuffled trait t becomes 2t or 2t + 1, so talents here stay within
                    // codes 0 to 9, picking the raised or lowered version of a multiplier.
                    traits[k] = (byte) ((traits[k] << 1) + GameUtils.nextRandom(2));
                }

                System.arraycopy(traits, 0, this.actions, 0, GameUtils.nextRandom(this.actions.length + 1));

                applySkills();
            }
        }
    }

    /**
     * True below half of the maximum: 49 of 100 gives 98 < 100, while 50 does not.
     */
    private boolean isWounded() {
        return ((this.stats[10] << 1) < this.stats[11]);
    }

    /**
     * recalcStats must run before recalcDerived, which reads the base stats, and refreshMaxes last
     * so the currents fill to the new maxima.
     */
    private void reset() {
        recalcStats(true);
        this.moved = false;
        recalcDerived();
        loadTitle();

        refreshMaxes();
    }

    /**
     * A level-up refills both currents to the new maxima and revives state 12 to 0 through
     * refreshMaxes.
     */
    public final void levelUp() {
        this.stats[17] = this.stats[17] + 1;
        recalcStats(false);
        recalcDerived();
        refreshMaxes();
    }

    /**
     * A unit becomes idle only while stats[24] is positive; otherwise it is made inactive.
     */
    public final void updateSkillState() {
        if (this.stats[24] > 0) {
            this.state = 0;
        } else {
            this.state = -1;
        }
        this.chosenAction = 0;
    }

    public final void resetTurnState() {
        this.chosenAction = 0;
        this.row = 0;
        this.column = 0;
        this.pendingHpChange = 0;
        this.speed = 0;
        this.reservedItem = -1;
    }

    public final void resetCursor() {
        this.row = 0;
        this.column = 0;
    }

    public final void refreshMaxes() {
        this.stats[10] = this.stats[11];
        this.stats[8] = this.stats[9];
        if (this.state == 12) {
            this.state = 0;
        }
    }

    @Override
    public final void startAction(int action) {
        if (action == 0) {
            if (isWounded() && isPlayerUnit()) {
                action = 5;
            } else {
                action = 0;
            }
        }
        if ((action == 6 || action == 5) && !isPlayerUnit()) {
            action = 0;
        }
        if (this.stats[39] >= 0 && this.children != null) {
            int childAction = (action == 4) ? (action - 1) : action;
            if (childAction == 7 || childAction == 6 || childAction == 5) {
                childAction = 0;
            }
            for (byte i = 0; i < this.children.length; i++) {
                this.children[i].startAction(childAction);
            }
        }
        super.startAction(action);
    }

    @Override
    public final void jumpTo(int index) {
        if (this.actionIndex != 7) {
            if (this.stats[10] <= 0) {
                this.actionIndex = 7;
            } else if (isWounded() && isPlayerUnit()) {
                this.actionIndex = 5;
            } else {
                this.actionIndex = 0;
            }

            if (this.actionIndex == 6 && !isPlayerUnit()) {
                this.actionIndex = 0;
            } else if (this.actionIndex == 5 && !isPlayerUnit()) {
                this.actionIndex = 0;
            }
        }

        this.frameIndex = 0;
        if (!isPlayerUnit() && this.actionIndex == 7) {
            this.frameTicks = GameData.spriteAnims[this.group][0][(this.frameIndex << 1) + 1];
        } else {
            this.frameTicks = GameData.spriteAnims[this.group][this.actionIndex][(this.frameIndex << 1) + 1];
        }
    }

    /**
     * stats[23] = -1 marks this unit, which makes getSkillId return the row itself. initMaxes
     * needs the grade and loadSkills the family, so both are set before the three calls.
     */
    public final void spawn(int type, int level, int extra) {
        this.group = (byte) type;
        this.flag = 1;
        this.state = 0;
        this.stats[17] = level;

        this.stats[23] = -1;

        byte[] levelCaps = GameData.levelBrackets;
        byte bracket;
        for (bracket = 0; bracket < levelCaps.length; bracket++) {
            if (this.stats[17] <= levelCaps[bracket]) {
                break;
            }
        }
        // A level above every bracket cap falls back to bracket 0.
        if (bracket >= levelCaps.length) {
            bracket = 0;
        }
        this.stats[13] = GameUtils.weightedPick(GameData.gradeChances[bracket]);
        this.stats[14] = GameUtils.nextRandom(3);
        this.stats[16] = skillFamily(type);
        initMaxes();
        loadSkills();
        reset();
    }

    /**
     * Types 27 to 44 are replaced by nextRandom(26); side 1 gives flag 0 and any other side gives
     * flag 1.
     */
    public final void place(int type, int level, int grade, int variant, int side) {
        if (type >= 27 && type <= 44) {
            type = GameUtils.nextRandom(26);
        }
        this.group = (byte) type;
        this.flag = (byte) ((side == 1) ? 0 : 1);
        this.state = 0;

        this.stats[23] = side;
        this.stats[17] = level;
        this.stats[13] = grade;
        this.stats[14] = variant;
        this.stats[16] = skillFamily(type);
        initMaxes();
        loadSkills();
        reset();
    }

    public final void attack(int posX, int posY) {
        // init first resets the home position, then the starting action follows HP: zero or below
        // makes the unit dying with action 7.
        init(this.group, 0, this.flag, posX, posY);
        if (this.stats[10] <= 0) {
            this.stats[10] = 0;
            this.state = 12;
            startAction(7);
        } else if (isWounded()) {
            startAction(5);
        } else {
            startAction(0);
        }
    }

    public final boolean isPlayerUnit() {
        return (this.group >= 67 && this.group <= 68);
    }

    public final byte getSkillId() {
        // For a unit with side -1 the row is returned as is; otherwise row 2 and column 1 read
        // slot 6, and after merging column 2 reaches slots 8 to 11.
        return (this.stats[23] == -1) ? this.row : ((this.skillSlots[0] == null || this.skillSlots[0].length == 0) ? -1 : this.skillSlots[0][this.row + (this.column << 2)]);
    }

    public final byte getSkillLevel() {
        return (this.stats[23] == -1) ? 0 : ((this.skillSlots[0] == null) ? -1 : this.skillSlots[1][this.row + (this.column << 2)]);
    }

    public final void loadTitle() {
        // Types 51 to 66 keep whatever title they already had.
        if (this.group <= 50) {
            this.title = MainCanvas.monsterNames[this.group];
        } else if (this.group >= 67 && this.group <= 68) {
            this.title = GameData.heroNames[this.group - 67];
        }
    }

    /**
     * Returns 0 both for a match at index 0 and when no name matches.
     */
    public final byte getTypeIndex() {
        byte i;
        for (i = 0; i < 3; i++) {
            if (this.title.equals(GameData.heroNames[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 106 + 40 * level + 4 * level²; level 10 needs 106 + 400 + 400 = 906.
     */
    public final int getExpNeeded() {
        int needed = 106;

        needed += 40 * this.stats[17];
        needed += 4 * this.stats[17] * this.stats[17];
        return needed;
    }

    public final int getPlainAttackChance() {
        return GameData.attackChances[this.stats[14]] - this.stats[17];
    }

    public final int getAttack() {
        return this.stats[4] + this.buffs[0] + this.stats[31];
    }

    public final int getDefense() {
        return this.stats[6] + this.buffs[2] + this.stats[33];
    }

    /**
     * The step works like addHealing's: amount 25 gives 2, amount 5 gives 1; the target is not
     * capped, as updateExp handles each requirement crossed.
     */
    public final void setExpTarget(int amount) {
        this.expTarget = this.stats[22] + amount;
        this.expStep = Math.abs(amount / 10);
        if (amount != 0 && this.expStep == 0) {
            this.expStep = 1;
        }
    }

    /**
     * Copies stats[0] to stats[3] into a new array, so later level-ups do not change the snapshot.
     */
    public final void snapshotStats() {
        this.savedStats = new int[4];
        this.savedStats[0] = this.stats[0];
        this.savedStats[1] = this.stats[1];
        this.savedStats[2] = this.stats[2];
        this.savedStats[3] = this.stats[3];
    }

    public int[] savedStats;
    public byte levelBefore;

    /**
     * Each skill below level 2 whose row 2 value reaches the threshold for its level (30 at 0, 40
     * at 1) has that value reset and its level raised. The result lists id and new level pairs,
     * twice the count in length, and is empty when nothing qualifies.
     */
    public final byte[] collectReadySkills() {
        byte[] ready = new byte[16];
        byte count = 0;
        for (byte i = 0; i < this.skillSlots[0].length; i++) {
            if (this.skillSlots[0][i] >= 0 && this.skillSlots[1][i] < 2 && this.skillSlots[2][i] >= upgradeThresholds[this.skillSlots[1][i]]) {
                this.skillSlots[2][i] = 0;
                this.skillSlots[1][i] = (byte) (this.skillSlots[1][i] + 1);
                ready[count << 1] = this.skillSlots[0][i];
                ready[(count << 1) + 1] = this.skillSlots[1][i];
                count = (byte) (count + 1);
            }
        }

        byte[] result = new byte[count << 1];
        System.arraycopy(ready, 0, result, 0, count << 1);
        return result;
    }

    /**
     * Exact equality, so a current above the maximum would not count as full.
     */
    public final boolean isFullMp() {
        return (this.stats[8] == this.stats[9]);
    }

    public final boolean isFullHp() {
        return (this.stats[10] == this.stats[11]);
    }

    /**
     * Empty slots give -1; other codes map to 58 + code.
     */
    public final int getActionCode(int slot) {
        return (this.actions[slot] == -1) ? -1 : (58 + this.actions[slot]);
    }

    /**
     * Joins the talent's name and text around fixed text; an empty slot gives an empty string.
     */
    public final String getActionName(int slot) {
        return (this.actions[slot] == -1) ? "" : new StringBuffer().append(GameData.talentNames[this.actions[slot]]).append("\u5929\u8d4b)").append("#\u56de").append(GameData.talentTexts[this.actions[slot]]).toString();
    }

    public short targetUnitIndex;

    public int x;

    /**
     * updateExp moves stats[22] toward this and subtracts each requirement crossed, so it stays
     * measured from the current level.
     */
    public int expTarget;
    private int expStep;

    // The ring action to go back to when key -2 leaves action 6.
    public byte savedAction;

    // Experience won in the battle, held until applyExpGain passes it to setExpTarget.
    public int expGain;

    // Actions taken in the current turn; maxRank is the number allowed.
    public int actionCount;
}
