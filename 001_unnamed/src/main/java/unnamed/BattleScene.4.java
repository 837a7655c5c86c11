package unnamed;

import javax.microedition.lcdui.Image;
import main.MainCanvas;

public final class BattleScene extends BaseScreen {

    public static Animation config;
    MainCanvas game;
    private Animation[] effects;
    Image backgroundImage = null;
    private int tick;
    private int[] counters;
    private byte hitCount = 0;
    private byte actionKind = 0;
    private int currentUnit = 0;
    byte[][] battleBackground;
    int experienceGain = 0;
    private static final byte DMG_NORMAL = 1;
    private static final byte DMG_NULL = 4;
    private static final byte DMG_CRITICAL = 2;
    private static final byte DMG_UNAFFECTED = 5;
    public byte fadeMode;
    public Image backgroundImage2;
    public BattleUnit player;
    private BattleUnit[] enemies;
    public byte battleMode;
    private byte cursorMode;
    private byte menuCursor;
    BattleUnit activeUnit;
    private boolean criticalHit;
    final byte[][] colorKeys;
    public byte highlightX;
    public byte captureStep;
    public byte captureSteps;

    /**
     * 结算玩家当前行动对各目标的效果.
     */
    private void performAttack() {
        // The cursor row is reset before any effects are resolved.
        GameUtils.cursorY = 0;

        // The skill cost is charged once per action here, before the loop, not once per target.
        if (player.waitTurns == 1) {
            player.addSp(getSkillCost(player));
        } else if (player.waitTurns == 0) {
            short[] effectData = player.findEffect(11);
            if (effectData != null) {
                int approachValue = GameUtils.approach(1, effectData[5]);
                if (player.stats[23] == 1) {
                    currentUnit += approachValue;
                } else {
                    currentUnit -= approachValue;
                }
            }
        }
        for (int index = 0; index < enemies.length; index++) {
            BattleUnit enemy = enemies[index];
            int damage = 0;
            // A target with effect 21 takes nothing from any action. Skill 51 only suppresses the
            // message. Skills 4 and 27 apply this same effect.
            if (enemy.findEffect(21) != null) {
                if (!(player.waitTurns == 1 && player.getSkillId() == 51)) {
                    game.showMessage(new StringBuffer().append(enemy.title).append(" \u5904\u4e8e\u65e0\u654c\u72b6\u6001").toString(), 1);
                }
            } else if ((enemy.state == 9)
                    || (enemy.state == 10)
                    || (enemy.state == 7)) {
                switch (player.waitTurns) {
                    case 0:
                        if (enemy.findEffect(1) != null) {
                            damage = 0;
                            showDamage(enemy, -1, DMG_UNAFFECTED);
                        } else if (canTargetUnit(player, enemy)) {
                            damage = 0;
                            showDamage(enemy, -1, DMG_NULL);
                        } else {
                            // Everything before `<< 1` is added first, because `+` binds tighter
                            // than the shift, so the whole defence sum is doubled. For example,
                            // attack 20 against 10 + 5 + 5 gives 400 / 40 = 10, plus the random
                            // term.
                            damage = adjustDamage(player, enemy, player.getAttack() * player.getAttack() / (enemy.stats[5] + enemy.stats[32] + enemy.buffs[1] << 1) + GameUtils.nextRandom(10));
                            byte _nTmp = DMG_NORMAL;
                            // The critical flag is cleared by the first target that reads it. Only
                            // that target gets display kind 0, and every later target shows a
                            // normal hit.
                            if (criticalHit) {
                                _nTmp = 0;
                                criticalHit = false;
                            }
                            if (enemy.state == 7) {
                                damage /= 2;
                            }

                            if (captureStep >= 0 && captureStep < captureSteps) {
                                // During the capture sequence the hit is set to current HP minus
                                // 1. This leaves the target at 1 HP instead of killing it.
                                damage = enemy.stats[10] - 1;
                            }
                            showDamage(enemy, damage, _nTmp);

                            short[] guard = enemy.findEffect(3);
                            if (guard != null) {
                                game.showMessage("反弹", 1);
                                // The recoil is a share of the damage shown, with a minimum of 1.
                                int shockHP = Math.max(1, GameUtils.percentOf(damage, guard[5]));
                                player.turnCount -= shockHP;
                                showDamage(player, shockHP, DMG_NORMAL);
                            }

                            short[] shield = player.findEffect(10);
                            if (shield != null) {
                                // The caster's effect 10 scales damage up by its percentage. For
                                // example, 20 makes the hit 120%.
                                damage = GameUtils.percentOf(damage, 100 + shield[5]);
                            }

                            short[] counter = enemy.findEffect(10);
                            if (counter != null) {
                                damage = GameUtils.percentOf(damage, 100 + counter[5]);
                            }
                        }
                        // `turnCount` collects the pending HP change for this target. It is
                        // applied only later, through `changeHp(enemy.turnCount)`. The value shown
                        // at 89 and the recoil at 94 come from the damage before the multipliers
                        // at 101 and 106. Only this subtraction uses the multiplied value.
                        enemy.turnCount -= Math.abs(damage);
                        break;
                    case 1:
                        if (enemy.findEffect(0) != null) {
                            damage = 0;
                            showDamage(enemy, -1, DMG_UNAFFECTED);
                        } else {
                            damage = adjustDamage(player, enemy, player.getDefense() * player.getDefense() / (enemy.stats[7] + enemy.stats[34] + enemy.buffs[3] << 1) + GameUtils.nextRandom(10));
                            if (criticalHit) {
                                criticalHit = false;
                            }
                            int formHint = (player.getSkillId() / 10);
                            // The table entry acts in tenths, so an entry of 10 leaves damage
                            // unchanged and 15 multiplies it by 1.5. The group is the skill id
                            // divided by 10, so skill 23 uses group 2.
                            damage = (damage * colorKeys[0][setFormationBonus(formHint, enemy.stats[16])]) / 10;

                            if (enemy.state == 7) {
                                damage /= 2;
                            }
                        }
                        int formationId = (player.getSkillId() / 10);
                        // The colour is indexed by skill id / 10, so only skill ids 0–59 stay
                        // inside this six-entry array.
                        fillPixelBuffer(DMG_NORMAL, new int[]{15660556, 910354, 910354, 15476057, 6841949, 966366}[formationId], 139, 5);
                        switch (player.getSkillId()) {
                            case 1: {
                                // The skill's X value is a percentage of the base damage. For
                                // example, 80 damage at X = 150 gives 120. `abs` makes sure the
                                // hit always lowers `turnCount`, while the signed value is what
                                // gets displayed.
                                int hit = damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount -= Math.abs(hit);
                                showDamage(enemy, hit, (byte) 1);

                                short chance = getAbsoluteOffsetY(player);
                                // The buff is applied when the roll is at most the Y value, so Y
                                // acts as the chance out of the 0–99 range.
                                if (GameUtils.approach(0, 99) <= chance) {
                                    applyBuff(8, enemy, getBaseStat(player), 0, DMG_NORMAL);
                                }
                                break;
                            }
                            case 2:
                                damage = enemy.stats[5] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(19, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, DMG_CRITICAL);
                                }
                                // Buff-only skills reset `damage` to 0. This keeps the reflect at
                                // 468 and the SP gain at 478 from firing on them.
                                damage = 0;
                                break;
                            case 3:
                                damage = -getAbsoluteOffsetX(player);
                                if (applyBuff(16, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, DMG_NORMAL);
                                }
                                damage = 0;
                                break;
                            case 4:
                                applyBuff(21, enemy, 2, 2, (byte) 0);
                                damage = 0;
                                break;
                            case 5: {
                                int hit = damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount -= Math.abs(hit);
                                showDamage(enemy, hit, (byte) 1);
                                // 2% of the hit is added to gold. For example, a hit of 250 adds
                                // 5. Integer division gives nothing for hits under 50.
                                int dmg2 = 2 * hit / 100;
                                game.gold += dmg2;
                                // Each target's gold popup is placed 30 pixels higher than the
                                // last, so the popups do not overlap.
                                showDamageAt(dmg2, 2, player.posX, (int) (player.posY - 30 * index));
                                break;
                            }
                            case 6:
                                applyBuff(25, enemy, getBaseStat(this.player), getAbsoluteOffsetX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 7: {
                                short value = getAbsoluteOffsetX(player);
                                applyBuff(14, enemy, getBaseStat(this.player), value, (byte) 0);
                                damage = 0;
                                break;
                            }
                            case 8:
                                applyBuff(15, enemy, getBaseStat(this.player), 100, (byte) 0);
                                damage = 0;
                                break;
                            case 9: {
                                // With the sign inverted and the change added, these skills raise
                                // `turnCount` when `damage` is positive, which makes them heals.
                                int hit = -damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount += hit;
                                showDamage(enemy, hit, (byte) 1);
                                break;
                            }
                            case 11: {
                                int hit = damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount -= Math.abs(hit);
                                showDamage(enemy, hit, DMG_NORMAL);
                                int moveDown = -enemy.stats[11] * getAbsoluteOffsetY(player) / 100;
                                applyBuff(13, enemy, getBaseStat(this.player), moveDown, (byte) 1);
                                break;
                            }
                            case 12:
                                applyBuff(3, enemy, getBaseStat(this.player), 0, (byte) 0);
                                damage = 0;
                                break;
                            case 13:
                                damage = enemy.stats[3] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(14, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 14:
                                damage = enemy.stats[6] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(18, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 15:
                                damage = GameUtils.percentOf(enemy.stats[11], getAbsoluteOffsetX(player));
                                showDamage(enemy, damage, (byte) 2);
                                enemy.changeHp(damage);
                                damage = 0;
                                break;
                            case 16:
                                damage = -getAbsoluteOffsetX(player);
                                if (applyBuff(16, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 17:
                                applyBuff(8, enemy, getBaseStat(this.player), 0, (byte) 1);
                                damage = 0;
                                break;
                            case 18: {
                                // Like 183, the inverted damage is added back to the target, and a
                                // Y-percent share of it also goes to the caster.
                                int heal = -damage;
                                enemy.turnCount += heal;
                                showDamage(enemy, heal, DMG_NORMAL);
                                int effv = Math.abs(heal * getAbsoluteOffsetY(player) / 100);
                                player.changeHp(effv);
                                showDamageAt(effv, 2, player.posX, player.posY - 30 - index * 30);
                                break;
                            }
                            case 19:
                                damage = enemy.stats[6] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(18, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 21: {
                                int hit = damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount -= Math.abs(hit);
                                showDamage(enemy, hit, (byte) 1);

                                short chance = getAbsoluteOffsetY(player);
                                if (GameUtils.approach(0, 99) <= chance) {
                                    applyBuff(6, enemy, getBaseStat(player), 0, DMG_NORMAL);
                                }
                                break;
                            }
                            case 22: {
                                short value = getAbsoluteOffsetX(player);
                                enemy.changeHp(value);
                                showDamage(enemy, value, (byte) 2);
                                damage = 0;
                                break;
                            }
                            case 23:
                                enemy.removeEffect();
                                damage = 0;
                                break;
                            case 24:
                                damage = -enemy.stats[6] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(18, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 25:
                                enemy.resetStatus();
                                restoreUnit(enemy);
                                enemy.setMode(0);
                                enemy.removeEffect();
                                // 按比例恢复 HP 与 SP
                                enemy.stats[10] += GameUtils.percentOf(enemy.stats[11], getAbsoluteOffsetX(player));
                                enemy.stats[8] += GameUtils.percentOf(enemy.stats[9], getAbsoluteOffsetX(player));
                                damage = 0;
                                break;
                            case 26:
                                applyBuff(12, enemy, getBaseStat(this.player), getAbsoluteOffsetX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 27:
                                applyBuff(21, enemy, 2, 2, (byte) 0);
                                damage = 0;
                                break;
                            case 28:
                                applyBuff(13, enemy, getBaseStat(this.player), getAbsoluteOffsetX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 31: {
                                int hit = damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount -= Math.abs(hit);
                                showDamage(enemy, hit, (byte) 1);

                                int mAtk = -enemy.stats[7] * getAbsoluteOffsetY(player) / 100;
                                applyBuff(20, enemy, getBaseStat(this.player), mAtk, (byte) 1);
                                int pAtk = -enemy.stats[5] * getAbsoluteOffsetY(player) / 100;
                                applyBuff(19, enemy, getBaseStat(this.player), pAtk, (byte) 1);
                                break;
                            }
                            case 32: {
                                damage = enemy.stats[4] * getAbsoluteOffsetX(player) / 100;
                                applyBuff(17, enemy, getBaseStat(player), damage, (byte) 0);

                                int pDef = -player.stats[5] * getAbsoluteOffsetY(player) / 100;
                                applyBuff(19, player, getBaseStat(player), pDef, (byte) 0);
                                int mDef = -player.stats[7] * getAbsoluteOffsetY(player) / 100;
                                applyBuff(20, player, getBaseStat(player), mDef, (byte) 0);
                                damage = 0;
                                break;
                            }
                            case 33:
                                applyBuff(9, enemy, getBaseStat(this.player), 0, (byte) 1);
                                damage = 0;
                                break;
                            case 34:
                                damage = enemy.stats[7] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(20, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 35:
                                damage = -enemy.stats[5] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(19, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 37: {
                                int hp = -GameUtils.percentOf(player.stats[11], getAbsoluteOffsetY(player));
                                player.changeHp(hp);
                                showDamage(player, hp, DMG_NORMAL);

                                int hit = -damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount += hit;
                                showDamage(enemy, hit, (byte) 1);

                                break;
                            }
                            case 38:
                                damage = enemy.stats[4] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(17, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 39:
                                // The caster's HP stat is set to 0 directly. It does not pass
                                // through `turnCount` or `changeHp`.
                                player.stats[10] = 0;
                                damage = -enemy.stats[11] * getAbsoluteOffsetX(player) / 100;
                                enemy.changeHp(damage);
                                showDamage(enemy, damage, DMG_NORMAL);
                                damage = 0;
                                break;
                            case 41: {
                                int hit = -damage * getAbsoluteOffsetX(player) / 100;
                                enemy.turnCount += hit;
                                showDamage(enemy, hit, (byte) 1);
                                if (GameUtils.approach(0, 99) <= getAbsoluteOffsetY(player)) {
                                    applyBuff(9, enemy, getBaseStat(player), 0, (byte) 1);
                                }
                                break;
                            }
                            case 42:
                                damage = -enemy.stats[7] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(20, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 43:
                                damage = -getAbsoluteOffsetX(player);
                                if (applyBuff(14, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 44:
                                damage = enemy.stats[5] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(19, enemy, getBaseStat(this.player), damage, (byte) 0)) {
                                    showDamage(enemy, damage, (byte) 2);
                                }
                                damage = 0;
                                break;
                            case 45:
                                damage = -getAbsoluteOffsetX(player);
                                if (applyBuff(14, enemy, getBaseStat(this.player), damage, (byte) 1)) {
                                    showDamage(enemy, damage, (byte) 1);
                                }
                                damage = 0;
                                break;
                            case 46:
                                applyBuff(24, enemy, getAbsoluteOffsetY(player), getAbsoluteOffsetX(player), (byte) 0);
                                damage = 0;
                                break;
                            case 48:
                                applyBuff(22, enemy, getBaseStat(this.player), 0, (byte) 0);
                                damage = 0;
                                break;
                            case 49:
                                // 施放者 HP 越低, 伤害越高
                                if (player.stats[10] < player.stats[11] / 10) {
                                    // The multiplier depends on current HP against max HP. Below
                                    // 10% the damage is ×4 (for example 9/100), below 30% it is
                                    // ×2, and below 50% it is ×1.5. At 50% or more it is
                                    // unchanged.
                                    damage <<= 2;
                                } else if (player.stats[10] < player.stats[11] * 3 / 10) {
                                    damage <<= 1;
                                } else if (player.stats[10] < player.stats[11] / 2) {
                                    damage = damage * 3 / 2;
                                }
                                enemy.turnCount -= damage;
                                // This shows the target's whole pending change, not just this
                                // skill's damage.
                                showDamage(enemy, enemy.turnCount, DMG_NORMAL);
                                break;
                            case 54: {
                                short value = getAbsoluteOffsetX(player);
                                enemy.changeHp(value);
                                showDamage(enemy, value, (byte) 2);
                                break;
                            }
                            case 56: {
                                int mAtk = enemy.stats[4] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(17, enemy, getBaseStat(this.player), mAtk, (byte) 0)) {
                                    showDamageAt(mAtk, 2, enemy.posX, enemy.posY - 30);
                                }
                                int pAtk = enemy.stats[6] * getAbsoluteOffsetX(player) / 100;
                                if (applyBuff(18, enemy, getBaseStat(player), pAtk, (byte) 0)) {
                                    showDamageAt(pAtk, 2, enemy.posX, enemy.posY - 60);
                                }
                                game.showMessage(new StringBuffer().append(enemy.title).append(" 的物攻和法攻增加了.").toString(), 0);
                                break;
                            }
                            default:
                                if (canTargetUnit(player, enemy)) {
                                    damage = 0;
                                    showDamage(enemy, -1, DMG_NULL);
                                } else {
                                    int hit = damage * getAbsoluteOffsetX(player) / 100;
                                    enemy.turnCount -= Math.abs(hit);
                                    showDamage(enemy, hit, (byte) 1);
                                }
                                break;
                        }
                        break;
                    case 2:
                        // `lastTarget` is cleared after the first target, so every later target in
                        // the same pass receives -1.
                        useItem(player.lastTarget, enemy, true);
                        player.lastTarget = -1;
                        break;
                    case 6:
                        // The count is decremented once per target but never goes below zero. The
                        // hit below is applied whether or not a unit was left.
                        if (game.inventory.counts[4] > 0) {
                            game.inventory.counts[4]--;
                        }
                        enemy.turnCount -= Math.abs(enemy.stats[10] - 1);
                        showDamage(enemy, enemy.stats[10] - 1, DMG_NORMAL);
                        break;
                    default:
                        break;
                }

                // When the caster is among the targets, the reflect, the HP apply and the SP gain
                // below are skipped for it. Its change is applied at 485 instead.
                if (player != enemies[index]) {
                    // 魔法反弹
                    short[] reflect = enemy.findEffect(25);
                    // Reflection only reacts to skills (`waitTurns == 1`) that left a nonzero
                    // `damage`.
                    if (player.waitTurns == 1 && damage != 0 && reflect != null) {
                        game.showMessage("魔法反弹", 1);
                        // The recoil is a share of the target's whole pending change, not of
                        // `damage`. It is at least 1, so even a tiny hit costs the caster
                        // something.
                        int shockHP = Math.max(1, GameUtils.percentOf(Math.abs(enemy.turnCount), reflect[5]));
                        player.turnCount -= shockHP;
                        showDamageAt(shockHP, DMG_NORMAL, player.posX, (int) (player.posY - index * 30));
                    }
                    // The HP change collected in `turnCount` during this pass is applied here,
                    // once per target. Any HP change this target already had in `turnCount` is
                    // applied with it.
                    enemies[index].changeHp(enemy.turnCount);
                    enemies[index].addSp(0);

                    if (enemies[index].findEffect(24) != null) {
                        // The SP gain is a percentage of `damage` taken from effect 24. Since buff
                        // skills reset `damage` to 0, they grant nothing here.
                        int sp = damage * enemies[index].findEffect(24)[5] / 100;
                        enemies[index].addSp(sp);
                        showDamage(enemies[index], sp, (byte) 2);
                    }
                }
            }
        }
        // The caster's own collected change is applied after all targets. This includes the recoil
        // from 95 and 471, so it lands once, however many targets were hit.
        player.changeHp(player.turnCount);
        player.addSp(0);

        if (player.getSkillId() == 9) {
            // The gold for skill 9 is taken once after all targets, not once per target.
            game.gold -= getAbsoluteOffsetY(player);
        }
    }
}
