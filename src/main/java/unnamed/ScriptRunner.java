/*
 * Runs the per-map event scripts as a small bytecode interpreter. loadEvents reads the current
 * map's "event" resource into eventScripts and either creates a fresh position array or reuses the
 * one kept in savedPositions for that map. runScript is then called repeatedly. For each live
 * event it runs the opcode at that event's position. An opcode either moves the position past its
 * operands, rewinds it to 0, or leaves it unchanged so the same opcode is polled again on the next
 * call. Waiting opcodes work in two phases through waitFlag: the first call starts a dialog,
 * message, menu or effect, and later calls poll game or player state until resetWait or clearFlags
 * releases them. Finished events set bit i of player.dataFlags[mapId*2+1], which loadEvents checks
 * on the next load. The camera helpers step cameraX/cameraY toward a tile by a fixed number of
 * pixels per call.
 */
package unnamed;

import main.MainCanvas;

/**
 * Script runner that executes map-specific event scripts.
 * Handles walkTo, conditional branching, dialogue, shops, menu selection, battles, etc.
 */
public final class ScriptRunner {
    // Bit masks for clearFlags
    private static final int CLEAR_ARGS = 0x1000;
    /**
     * Mask 0x1000 clears the three script argument bytes, 0x100 clears waitFlag, 0x10 sets
     * continueLoop and 0x1 resets player.mode. CLEAR_ARGS | RESUME clears the arguments and
     * resumes without touching waitFlag or player mode.
     */
    private static final int CLEAR_WAIT = 0x100;
    /**
     * RESUME alone is used by opcode 22, which runs the next opcode in the same call while
     * waitFlag, the argument bytes and player mode keep their values.
     */
    private static final int RESUME = 0x10;
    private static final int CLEAR_STATE = 0x1;

    /**
     * Set to 0 at the top of every pass of runScript's inner do-while. When an opcode sets it to
     * 1, the same event executes its next opcode in the same call; otherwise runScript moves on to
     * the next event.
     */
    private byte continueLoop;
    /**
     * Zero means the current waiting opcode has not started yet. Opcodes set it to 1 after
     * starting their dialog or effect; opcode 51 sets it to its mode value 1-4 instead, and only
     * finishes once it reads 10. It returns to 0 through resetWait or the CLEAR_WAIT mask.
     */
    byte waitFlag;
    /**
     * Lets opcode 59 remove at most one pet: once a pet is removed, its search loop stops and is
     * skipped on later calls until messageTimer reaches 0.
     */
    private boolean skipRest;
    /**
     * Counts runScript calls for opcode 47. It is a single field, so every event that uses opcode
     * 47 shares this one counter.
     */
    private byte repeatCounter;
    /**
     * Set by opcode 34. It is the number of consecutive opcode-37 records, counting back from the
     * last one, whose members must all stand on their targets before that last record completes.
     */
    byte moverCount;
    /**
     * walkToPosition sets it to 2 on arrival, and opcode 46 waits for that value.
     */
    byte stepState;
    /**
     * Set by moveTowardTarget once the camera is within 10 pixels on both axes; opcode 45 reads it
     * and clears it again after advancing.
     */
    private boolean arrived;

    /**
     * Byte offset inside opcode 12's option strings. After the menu is built it holds the total
     * size of the strings block. The second phase needs that size to find the jump table, so the
     * field must keep its value between calls and only one option menu can be pending at a time.
     */
    private byte stringCursor;
    /**
     * Number of options of the pending opcode-12 menu. It is also used to skip over that menu's
     * jump table.
     */
    private byte stringCount;
    /**
     * Scratch bytes for the operands of opcodes 17, 31 and 36. Opcodes 19 and 20 also use mapId as
     * their loop counter, so neither field holds a meaningful value from one opcode to the next.
     */
    private byte mapId;
    private byte slotId;

    /**
     * Taken from the first byte of the map's event resource, and set to 0 when the resource is a
     * single byte; runScript loops only this many times.
     */
    private int eventCount;
    /**
     * Byte offset of the next opcode of each event. loadEvents stores this same array object in
     * savedPositions, so the progress made here is the progress found again when the map is
     * reloaded.
     */
    private short[] eventPositions;
    /**
     * One copied record per event. An entry is null when the event was not loaded or has run past
     * its end, and runScript skips null entries.
     */
    private byte[][] eventScripts;
    /**
     * Position arrays indexed by map id. It is never assigned in this class, so it must be
     * allocated before loadEvents runs. Entries stay null for maps that have not been loaded.
     */
    short[][] savedPositions;

    /**
     * Scratch operand. Opcode 2 stores the referenced map here, opcode 21 stores addGold's result,
     * and opcodes 35, 40 and 41 store decoded indices. resetWait and CLEAR_ARGS reset it to 0.
     */
    private byte scriptMap;
    /**
     * Second scratch operand. It holds the slot checked by opcode 2 and the object slot decoded
     * from rowIndexes by opcodes 35 and 41.
     */
    private byte scriptSlot;
    // Branch mode read by opcode 2
    private byte scriptValue;

    private GameView player; // cached game.townScreen

    /**
     * Reused by every playSprite call; each call re-initialises it for the new sprite instead of
     * allocating a new one.
     */
    Animation sprite;
    byte lastSpriteId; // last sprite id passed to playSprite
    /**
     * Source of shared game state used by the opcodes, such as gold, messages and messageTimer,
     * the screens, and the menu selection fields.
     */
    private MainCanvas game;


    /**
     * Creates a new script runner.
     * Keeps the owner and its town screen.
     */
    public ScriptRunner(MainCanvas owner) {
        skipRest = false;
        repeatCounter = 0;
        arrived = false;
        // Allocated here up front; playSprite also creates it again if it is ever null.
        sprite = new Animation();

        game = owner;
        // The reference is captured once. If owner.townScreen is later replaced, player keeps the
        // old object, while the code that goes through game.townScreen (resetWait, opcode 12, the
        // heal opcode) sees the new one.
        player = owner.townScreen;
    }

    /**
     * Load a battle sprite and initialise an effect for script-driven sprite drawing.
     * Used to play animated effects during script execution.
     */
    private void playSprite(byte spriteId, byte frame, byte col, byte row, byte duration) {
        lastSpriteId = spriteId;
        if (sprite == null) {
            sprite = new Animation();
        }
        // Sprite ids from scripts are offset by 106 into the battle sprite set. For example, a
        // record whose byte 2 is 3 loads and initialises sprite 109.
        GameUtils.loadBattleSprite(spriteId + 106);
        // The tile column and row are turned into screen pixels by the view, so the effect is
        // drawn over the member whose record supplied them.
        sprite.init(spriteId + 106, (int) frame, (int) duration,
                player.screenXOf(col), player.screenYOf(row));
        sprite.startAction(frame);
    }

    /**
     * Branch of opcode 2: skips ahead or resets the event depending on the mode
     * and on whether the referenced event has finished.
     */
    private void advanceEvent(int mode, boolean targetDone, int eventIdx, int opcodeSize, int clearBits) {
        // Modes 0 and 1 skip the 5-byte opcode only when the target event has finished, and mode 2
        // skips it unconditionally. Any other mode changes nothing, so the event stays on this
        // opcode and polls it again on the next call.
        if (mode == 0 || mode == 1) {
            if (targetDone) {
                // The skip does not resume the loop by itself. The clearBits passed in
                // (CLEAR_ARGS | RESUME from opcode 2) decide whether it resumes.
                eventPositions[eventIdx] = (short) (eventPositions[eventIdx] + 5);
                clearFlags(clearBits);
                return;
            }
            // Mode 1 with an unfinished target restarts the calling event from its first opcode
            // and returns the player to mode 0. Mode 0 leaves the position unchanged and simply
            // waits.
            if (mode == 1) {
                player.mode = 0;
                eventPositions[eventIdx] = 0;
            }
        } else if (mode == 2) {
            // With opcode 2's mask the arguments are cleared and continueLoop becomes 1, so the
            // next opcode runs in the same call.
            eventPositions[eventIdx] = (short) (eventPositions[eventIdx] + 5);
            clearFlags(clearBits);
        }
    }

    /**
     * Scrolls the camera toward a target (player position or a member record).
     * Moves 10px per call until within that distance, then sets arrived.
     */
    private void moveTowardTarget(int targetSlot) {

        // The middle entry is used, so the camera moves and snaps in 10-pixel steps.
        int snapDist = (new byte[]{5, 10, 20})[1];
        byte tileX;
        byte tileY;
        // Player pixels are divided by 20 to get tile indices; for example, posX 130 gives column
        // 6.
        if (targetSlot == -1) {
            // Target is player's world position
            tileX = (byte) (player.posX / 20);
            tileY = (byte) (player.posY / 20);
            player.cameraTarget = -1;
        } else {
            // Target is a member record
            player.cameraTarget = (byte) targetSlot;
            // Bytes 0 and 1 of a member record are its tile column and row.
            byte[] memberData = player.getRecord(targetSlot);
            tileX = memberData[0];
            tileY = memberData[1];
        }
        // Mode 10 is held on every call while the camera moves, as the other movement opcodes do.
        player.mode = 10;
        // centerOffset gives the camera coordinate that centres the tile within the map bounds;
        // the difference from the current camera is how far is left to move.
        int deltaCamX = GameView.centerOffset(tileX, player.mapCols, 12, 6, 240, 20) - player.cameraX;
        int deltaCamY = GameView.centerOffset(tileY, player.mapRows, 16, 8, 320, 20) - player.cameraY;

        // Close enough: arrived
        if (Math.abs(deltaCamY) < snapDist && Math.abs(deltaCamX) < snapDist) {
            arrived = true;
            return;
        }

        // Each axis moves 10 pixels toward its target, using the sign of the delta. For example, a
        // delta of -37 becomes -27, then -17, then -7, and the fourth call reports arrival.
        if (Math.abs(deltaCamX) >= snapDist) {
            player.cameraX += (Math.abs(snapDist) * (deltaCamX / Math.abs(deltaCamX)));
        }
        if (Math.abs(deltaCamY) >= snapDist) {
            player.cameraY += (Math.abs(snapDist) * (deltaCamY / Math.abs(deltaCamY)));
        }
    }

    /**
     * Resets wait state after completing an async operation (menu/battle/message).
     * Clears wait flag and resumes script execution.
     */
    private void resetWait() {
        // Clears what clearFlags(0x1111) clears except scriptValue, and the state reset goes
        // through game.townScreen rather than the cached player reference.
        scriptMap = 0;
        scriptSlot = 0;
        waitFlag = 0;
        // With continueLoop at 1, runScript executes the event's next opcode right away in the
        // same call.
        continueLoop = (byte) 1;
        game.townScreen.mode = 0;
    }

    /**
     * Clears selected parts of the script state by bit mask.
     * Controls scriptMap/scriptSlot/scriptValue, waitFlag, continueLoop and player state.
     */
    private void clearFlags(int flags) {
        // Each bit is tested on its own, so masks combine freely. For example, CLEAR_WAIT | RESUME
        // (0x110), used by opcode 51, leaves scriptMap, scriptSlot, scriptValue and player mode
        // untouched.
        if ((flags & CLEAR_ARGS) != 0) {
            scriptMap = 0;
            scriptSlot = 0;
            scriptValue = 0;
        }
        if ((flags & CLEAR_WAIT) != 0) {
            waitFlag = 0;
        }
        if ((flags & RESUME) != 0) {
            continueLoop = (byte) 1;
        }
        if ((flags & CLEAR_STATE) != 0) {
            player.mode = 0;
        }
    }

    /**
     * Loads map script events from "event" resource.
     */
    final void loadEvents() {
        byte[] resource = GameUtils.readResourceEntry("event", player.mapId);
        // With a one-byte entry the map has no events. Only eventCount is reset; eventPositions
        // and eventScripts keep their previous arrays, and the zero count stops runScript from
        // reading them.
        if (resource.length == 1) {
            eventCount = 0;
            return;
        }
        // Records start right after the count byte.
        int offset = 0 + 1;
        eventCount = (int) resource[0];

        // Load saved positions or create new array
        if (player.dataFlags[player.mapId << 1] <= 0) {
            eventPositions = new short[eventCount];
            savedPositions[player.mapId] = eventPositions;
            player.dataFlags[(player.mapId << 1) + 1] = 0;
        } else {
            // Every event whose finished bit i is set gets position 24224. The record loop below
            // then leaves that event unloaded unless its record is longer than 24224 bytes.
            for (int i = 0; i < savedPositions[player.mapId].length; i++) {
                if ((player.dataFlags[(player.mapId << 1) + 1] & (1 << i)) != 0) {
                    savedPositions[player.mapId][i] = 24224;
                }
            }
            eventPositions = savedPositions[player.mapId];
        }

        // Parse variable-length script records
        eventScripts = new byte[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            // Each record starts with a big-endian 16-bit length; for example, bytes 0x01 0x2C
            // give 300.
            int recordLen = (resource[offset++] << 8) | (resource[offset++] & 0xFF);
            // Only events whose position still lies inside their record are copied; all others
            // stay null.
            if (eventPositions[i] < recordLen) {
                eventScripts[i] = new byte[recordLen];
                System.arraycopy(resource, offset, eventScripts[i], 0, eventScripts[i].length);
            }
            // The offset always moves past the record, even when it was not copied, so the
            // following records stay aligned.
            offset += recordLen;
        }
    }

    /**
     * Scrolls the camera toward the player (-1) or a member.
     * Sets stepState to 2 on arrival.
     */
    public final void walkToPosition(int targetIdx) {
        int tileX;
        int tileY;
        // The target is stored before the branch; for the player it is overwritten with -1.
        player.cameraTarget = (byte) targetIdx;
        if (targetIdx == -1) {
            // Target is player's world position
            tileX = player.posX / 20;
            tileY = player.posY / 20;
            player.cameraTarget = -1;
            // A recorded arrival is cleared first, so the value of stepState after this call
            // reflects only the check below.
            if (stepState == 2) {
                stepState = 0;
            }
        } else {
            // Target is a member
            player.cameraTarget = (byte) targetIdx;
            // Bytes 0 and 1 of the object row are the member's tile column and row.
            tileX = player.objects[player.cameraTarget][0];
            tileY = player.objects[player.cameraTarget][1];
        }
        int deltaCamX = GameView.centerOffset(tileX, player.mapCols, 12, 6, 240, 20) - player.cameraX;
        int deltaCamY = GameView.centerOffset(tileY, player.mapRows, 16, 8, 320, 20) - player.cameraY;

        // Close enough: arrived
        if (Math.abs(deltaCamY) < 5 && Math.abs(deltaCamX) < 5) {
            stepState = 2;
            return;
        }

        if (Math.abs(deltaCamX) >= 5) {
            player.cameraX += (5) * (deltaCamX / Math.abs(deltaCamX));
        }
        if (Math.abs(deltaCamY) >= 5) {
            player.cameraY += (5) * (deltaCamY / Math.abs(deltaCamY));
        }
    }

    /**
     * Runs the event scripts of the current map.
     * Reads eventScripts[] and executes inline bytecodes.
     */
    public final void runScript() {
        // Every call visits events in index order. Several opcodes return from runScript entirely,
        // and then the later events do not run during that call.
        for (int evIndex = 0; evIndex < eventCount; evIndex++) {
            if (eventScripts[evIndex] == null) {
                continue;
            }
            // Marking the finished bit here means loadEvents will not load this event again the
            // next time the map is entered.
            if (eventPositions[evIndex] >= eventScripts[evIndex].length) {
                // Script complete: clear record, mark as done
                eventScripts[evIndex] = null;
                player.dataFlags[(player.mapId << 1) + 1] |= (1 << evIndex);
                continue;
            }
            // Each pass runs one opcode. The loop repeats only while the opcode just run set
            // continueLoop.
            do {
                continueLoop = (byte) 0;
                // Checked again because the previous opcode may have moved the position to or past
                // the end of the record.
                if (eventPositions[evIndex] >= eventScripts[evIndex].length) {
                    eventScripts[evIndex] = null;
                    player.dataFlags[(player.mapId << 1) + 1] |= (1 << evIndex);
                    break;
                }
                // Operands follow the opcode byte. In several variable-length opcodes byte +1 is
                // the operand length, so the total size is that length plus 2. An opcode value
                // with no case leaves the position unchanged and ends the loop, so the event meets
                // it again on the next call.
                switch (eventScripts[evIndex][eventPositions[evIndex]]) {

                    case 1: {
                        // Acts only in player mode 2. In any other mode the position is unchanged,
                        // and the opcode is polled again.
                        if (player.mode == 2) {
                            // While the 1-based member operand is past the end of rowIndexes, the
                            // position steps back 5 bytes at a time, so the operand is read from
                            // earlier 5-byte records until one refers to an existing member.
                            while (eventScripts[evIndex][eventPositions[evIndex] + 2] - 1
                                    >= game.townScreen.rowIndexes.length) {
                                eventPositions[evIndex] -= 5;
                            }
                            int rec = player.slotFor(eventScripts[evIndex][eventPositions[evIndex] + 2] - 1);
                            // Proceeds only when the player's target is that member's slot and its
                            // object byte 4 is non-zero. It then skips 4 bytes and runs the next
                            // opcode in the same call.
                            if (player.targetIndex == rec && player.objects[rec][4] != 0) {
                                eventPositions[evIndex] += 4;
                                continueLoop = (byte) 1;
                            }
                        }
                        break;
                    }
                    case 2: {
                        scriptMap = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        scriptSlot = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        scriptValue = eventScripts[evIndex][eventPositions[evIndex] + 4];

                        // The target counts as done when bit slot of dataFlags[map*2+1] is set and
                        // the map has saved positions. For example, map 3 and slot 2 test bit 4 of
                        // dataFlags[7].
                        advanceEvent(scriptValue,
                                ((player.dataFlags[(scriptMap << 1) + 1] & (1 << scriptSlot)) != 0
                                        && savedPositions[scriptMap] != null),
                                evIndex, 5, CLEAR_ARGS | RESUME);
                        break;
                    }
                    case 3: {
                        // The operand is in hundreds of gold; for example, 5 requires 500. On
                        // success the event continues. Otherwise the insufficient-gold message is
                        // shown and the event restarts from its first opcode on a later call.
                        if (game.hasGold(eventScripts[evIndex][eventPositions[evIndex] + 2] * 100)) {
                            eventPositions[evIndex] += 4;
                            resetWait();
                        } else {
                            game.showMessage("很遗憾，您当前的金钱不足", 0);
                            eventPositions[evIndex] = 0;
                            continueLoop = (byte) 0;
                        }
                        break;
                    }
                    case 4: {
                        // Same shape as opcode 3, but without a message: if the check fails, the
                        // event simply rewinds.
                        if (game.hasUnlockedAtLeast(eventScripts[evIndex][eventPositions[evIndex] + 2])) {
                            eventPositions[evIndex] += 4;
                            resetWait();
                        } else {
                            eventPositions[evIndex] = 0;
                            continueLoop = (byte) 0;
                        }
                        break;
                    }
                    case 5: {
                        // Opcodes 5, 11, 14, 23 and 33 all do only this: the event restarts from
                        // its first opcode on the next call.
                        eventPositions[evIndex] = 0;
                        continueLoop = (byte) 0;
                        break;
                    }
                    case 6: {
                        // Waits until the player's step animation has finished and the player
                        // stands in the inclusive rectangle given by columns +2..+4 and rows
                        // +3..+5. For example, operands 4, 6, 8, 9 accept columns 4-8 and rows
                        // 6-9.
                        if (player.frameIndex >= player.frameCount
                                && player.getColumn() >= eventScripts[evIndex][eventPositions[evIndex] + 2]
                                && player.getColumn() <= eventScripts[evIndex][eventPositions[evIndex] + 4]
                                && player.getRow() >= eventScripts[evIndex][eventPositions[evIndex] + 3]
                                && player.getRow() <= eventScripts[evIndex][eventPositions[evIndex] + 5]) {
                            // Walking stops and the facing is updated before the event advances
                            // past the 7-byte opcode.
                            player.walkToggle = 0;
                            player.updateDirection();
                            eventPositions[evIndex] += 7;
                            resetWait();
                        }
                        break;
                    }
                    case 7: {
                        if (waitFlag == 0) {
                            // Byte +2 selects the image, byte +3 is the text length in UTF-16
                            // characters, and the characters start at +4.
                            player.loadKeyImage(eventScripts[evIndex][eventPositions[evIndex] + 2]);
                            GameView.showPagedText(GameUtils.decodeUtf16(eventScripts[evIndex], eventPositions[evIndex] + 4, (int) eventScripts[evIndex][eventPositions[evIndex] + 3]));
                            waitFlag = (byte) 1;
                            // State 19 shows the pending text. The opcode finishes once
                            // player.mode goes back to 0.
                            player.mode = 19;
                        } else if (player.mode == 0) {
                            // The opcode size is the character count times 2, plus 4; a
                            // 10-character text takes 24 bytes.
                            eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 3] << 1) + 4;
                            resetWait();
                        }
                        break;
                    }
                    case 8: {
                        // Pets are searched from the last slot down. A pet whose group equals
                        // operand +2 advances the event by 5. With no match the position is
                        // unchanged, and the search repeats on the next call.
                        for (int i = player.maxUnits - 1; i >= 0; i--) {
                            if (null != player.pets[i]
                                    && player.pets[i].group == eventScripts[evIndex][eventPositions[evIndex] + 2]) {
                                eventPositions[evIndex] += 5;
                                clearFlags(evIndex);
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        // When the units are full, the full message is shown and the event
                        // rewinds. Otherwise it advances 4 and continues.
                        if (player.unitCount >= player.maxUnits) {
                            game.showMessage("炼妖壶已满，不能再增加妖兽", 0);
                            eventPositions[evIndex] = 0;
                            continueLoop = (byte) 0;
                        } else {
                            eventPositions[evIndex] += 4;
                            resetWait();
                        }
                        break;
                    }
                    case 11: {
                        eventPositions[evIndex] = 0;
                        continueLoop = (byte) 0;
                        break;
                    }
                    case 12: {
                        if (waitFlag == 0) {
                            // The option count is at +1, and the options start at +2. Each option
                            // is a length byte followed by that many UTF-16 characters.
                            stringCount = eventScripts[evIndex][eventPositions[evIndex] + 1];
                            stringCursor = 0;
                            MainCanvas.menuItems = new String[stringCount];
                            for (int i = 0; i < stringCount; i++) {
                                MainCanvas.menuItems[i] = GameUtils.decodeUtf16(
                                        eventScripts[evIndex],
                                        (eventPositions[evIndex] + 2) + stringCursor + 1,
                                        (int) eventScripts[evIndex][(eventPositions[evIndex] + 2) + stringCursor]);
                                // The cursor advances by 1 plus twice the length. For example,
                                // options of 3 and 4 characters move it from 0 to 7 and then to
                                // 16.
                                stringCursor += (eventScripts[evIndex][(eventPositions[evIndex] + 2)
                                        + stringCursor] << 1) + 1;
                            }
                            game.selectedItem = 0;
                            game.slotIndex = 0;
                            waitFlag = (byte) 1;
                            // Sets menu mode 11 through game.townScreen, not through the cached
                            // player reference.
                            game.townScreen.mode = 11;
                        } else {
                            // Nothing happens until game.slotIndex reads 12; only then is
                            // selectedItem used.
                            if (game.slotIndex == 12) {
                                // Two bytes after the strings are skipped. Then comes a table with
                                // one big-endian 16-bit offset per option, indexed by
                                // selectedItem.
                                stringCursor += 2;
                                short jumpOffset = (short) (((eventScripts[evIndex][(eventPositions[evIndex]
                                        + stringCursor) + (game.selectedItem << 1)] & 255) << 8)
                                        | ((eventScripts[evIndex][((eventPositions[evIndex]
                                        + stringCursor) + (game.selectedItem << 1)) + 1]
                                        & 255)));
                                // The jump is measured from the end of the table. In the example
                                // above, with option 1 chosen, the cursor becomes 18, the offset
                                // is read at position+20 and +21, and the position grows by 18 + 4
                                // + offset.
                                eventPositions[evIndex] += (stringCursor + (stringCount << 1)) + jumpOffset;
                                // Cleared so that the selection is not read again by a later menu.
                                game.selectedItem = -1;
                                resetWait();
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (waitFlag == 0) {
                            // The last two arguments both come from operand +4. For example, a
                            // value of 7 gives 2 (7 % 5) and 1 (7 % 3).
                            player.addMonsterCard(
                                    eventScripts[evIndex][eventPositions[evIndex] + 2],
                                    eventScripts[evIndex][eventPositions[evIndex] + 3],
                                    eventScripts[evIndex][eventPositions[evIndex] + 4] % 5,
                                    eventScripts[evIndex][eventPositions[evIndex] + 4] % 3);
                            // Only the pet in the highest occupied slot of pets is shuffled.
                            for (int i = player.pets.length - 1; i >= 0; i--) {
                                if (null != player.pets[i]) {
                                    player.pets[i].shuffleActions();
                                    break;
                                }
                            }
                            waitFlag = (byte) 1;
                            // Mode 11 holds the screen until messageTimer reaches 0. The event
                            // then advances by its length byte plus 2.
                            player.mode = 11;
                        } else if (game.messageTimer == 0) {
                            eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 1] + 2);
                            resetWait();
                        }
                        break;
                    }
                    case 14: {
                        eventPositions[evIndex] = 0;
                        continueLoop = (byte) 0;
                        break;
                    }
                    case 15: {
                        eventPositions[evIndex] = 0;
                        // The event always rewinds. In modes 16, 17 and 20 runScript returns at
                        // once, so later events wait until the next call.
                        if (player.mode == 16 || player.mode == 17 || player.mode == 20) {
                            return;
                        }
                        player.mode = 0;
                        // Nothing set continueLoop in this pass, so the do-while condition fails
                        // and this event stops for the current call.
                        continue;
                    }
                    case 16: {
                        int shopId = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        // Shop ids in scripts are 1-based.
                        game.petScreen.openShop(shopId - 1);
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 17: {
                        mapId = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        slotId = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        // Marks event slotId of map mapId as finished, even for another map. For
                        // example, map 2 and slot 5 set bit 32 of dataFlags[5]. The saved position
                        // is also set when that map's array exists.
                        player.dataFlags[(mapId << 1) + 1] |= (1 << slotId);
                        if (savedPositions[mapId] != null) {
                            savedPositions[mapId][slotId] = 24224;
                        }
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 18: {
                        if (waitFlag == 0) {
                            // The two operands are passed to addItem. The opcode then waits in
                            // mode 11 for messageTimer to reach 0, like opcode 13.
                            game.townScreen.addItem(eventScripts[evIndex][eventPositions[evIndex] + 2], eventScripts[evIndex][eventPositions[evIndex] + 3]);
                            waitFlag = (byte) 1;
                            player.mode = 11;
                        } else if (game.messageTimer == 0) {
                            eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 1] + 2);
                            resetWait();
                        }
                        break;
                    }
                    case 19: {
                        // A length byte above 9 gives 4 rows; otherwise there is 1.
                        game.battleScene.rowCount = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 1] > 9 ? 4 : 1);
                        game.battleScene.frames = new byte[game.battleScene.rowCount][3];
                        // The first row takes bytes +2..+4; extra rows read from +11 onward.
                        game.battleScene.frames[0][0] = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        game.battleScene.frames[0][1] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        game.battleScene.frames[0][2] = eventScripts[evIndex][eventPositions[evIndex] + 4];
                        for (mapId = 1; mapId < game.battleScene.rowCount; mapId++) {
                            game.battleScene.frames[mapId][0] = eventScripts[evIndex][eventPositions[evIndex] + 1 + (2 * 5)];
                            game.battleScene.frames[mapId][1] = eventScripts[evIndex][(eventPositions[evIndex] + 1 + (2 * 5)) + 1];
                            game.battleScene.frames[mapId][2] = eventScripts[evIndex][(eventPositions[evIndex] + 1 + (2 * 5)) + 2];
                        }
                        game.battleScene.auraStats = new short[6];
                        for (mapId = 0; mapId < game.battleScene.auraStats.length; mapId++) {
                            // Six values come from +5..+10. The first is used as it is and the
                            // rest are multiplied by 10; for example, bytes 3 and 12 give 3 and
                            // 120.
                            game.battleScene.auraStats[mapId] = (short) (eventScripts[evIndex][eventPositions[evIndex] + 5 + mapId] * (mapId == 0 ? 1 : 10));
                        }

                        // There is no resetWait here, so continueLoop stays 0 and the next opcode
                        // runs on the next call, after rebuild and redraw.
                        eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 1] + 2);
                        game.battleScene.rebuild();
                        game.townScreen.redraw();
                        break;
                    }
                    case 20: {
                        // Rows are read as triples starting at +2; for example, a length byte of 9
                        // gives 3 rows.
                        game.battleScene.rowCount = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 1] / 3);
                        game.battleScene.frames = new byte[game.battleScene.rowCount][3];
                        for (mapId = 0; mapId < game.battleScene.rowCount; mapId++) {
                            game.battleScene.frames[mapId][0] = eventScripts[evIndex][mapId * 3 + (eventPositions[evIndex] + 2)];
                            game.battleScene.frames[mapId][1] = eventScripts[evIndex][mapId * 3 + (eventPositions[evIndex] + 3)];
                            game.battleScene.frames[mapId][2] = eventScripts[evIndex][mapId * 3 + (eventPositions[evIndex] + 4)];
                        }

                        // As with opcode 19, the event advances by length plus 2 and the loop
                        // stops for this call.
                        eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 1] + 2);
                        game.battleScene.rebuild();
                        game.townScreen.redraw();
                        break;
                    }
                    case 21: {
                        if (waitFlag == 0) {
                            // The operand is in hundreds of gold, so 3 adds 300. addGold's result
                            // is kept in scriptMap, and the opcode then waits for messageTimer to
                            // reach 0.
                            scriptMap = game.addGold(eventScripts[evIndex][eventPositions[evIndex] + 2] * 100);
                            waitFlag = (byte) 1;
                        } else {
                            if (game.messageTimer == 0) {
                                eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 1] + 2);
                                resetWait();
                            }
                        }
                        break;
                    }
                    case 22: {
                        player.setCharacterPos(eventScripts[evIndex][eventPositions[evIndex] + 2],
                                eventScripts[evIndex][eventPositions[evIndex] + 3],
                                eventScripts[evIndex][eventPositions[evIndex] + 4],
                                eventScripts[evIndex][eventPositions[evIndex] + 5]);
                        // If the byte after this 6-byte opcode is 15, the event rewinds at once
                        // instead of running opcode 15, so opcode 15's mode checks and player-mode
                        // reset are skipped.
                        if (eventPositions[evIndex] + 6 < eventScripts[evIndex].length
                                && eventScripts[evIndex][eventPositions[evIndex] + 6] == 15) {
                            eventPositions[evIndex] = 0;
                            continueLoop = (byte) 0;
                        } else {
                            // Otherwise the event continues in the same call, with only RESUME
                            // applied.
                            eventPositions[evIndex] += 6;
                            clearFlags(RESUME);
                        }
                        break;
                    }
                    case 23: {
                        eventPositions[evIndex] = 0;
                        continueLoop = (byte) 0;
                        break;
                    }
                    case 24: {
                        // Calls restoreUnits, then continues with the next opcode.
                        player.restoreUnits();
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 25: {
                        // Byte +2 becomes battleScene.fadeMode, and the event continues at once.
                        game.battleScene.fadeMode = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 26: {
                        // Only byte +3 is passed; byte +2 is read but skipped, and the opcode is 5
                        // bytes long.
                        player.setPartySlot(eventScripts[evIndex][eventPositions[evIndex] + 3]);
                        eventPositions[evIndex] += 5;
                        clearFlags(evIndex);
                        break;
                    }
                    case 27: {
                        // While a banner is counting down and no curtain is active, runScript
                        // returns, holding back this event and every later one.
                        if (player.bannerTicks <= 0 || player.curtainActive) {
                            if (waitFlag == 0) {
                                // A pending next mode of 5 is cancelled before the dialog opens.
                                if (player.nextMode == 5) {
                                    player.nextMode = 0;
                                }
                                // Byte +2 picks the speaker from heroNames. The text length is at
                                // +4 and the characters at +5, and byte +3 is not read.
                                player.animIndex = eventScripts[evIndex][eventPositions[evIndex] + 2];
                                player.text = GameData.heroNames[player.animIndex];
                                player.showDialog(GameUtils.decodeUtf16(eventScripts[evIndex], eventPositions[evIndex] + 5, (int) eventScripts[evIndex][eventPositions[evIndex] + 4]));
                                waitFlag = (byte) 1;
                            } else {
                                if (player.mode == 0) {
                                    player.animIndex = -1;
                                    // The size is the character count times 2, plus 5. animIndex
                                    // is reset to -1 when the dialog closes.
                                    eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 4] << 1) + 5;
                                    resetWait();
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    }
                    case 28: {
                        if (waitFlag == 0) {
                            if (player.nextMode == 5) {
                                player.nextMode = 0;
                            }
                            // Byte +2 is a 1-based member number, and 0 means no speaker name. A
                            // member whose dialog name is "路人" is also shown without a name.
                            scriptMap = eventScripts[evIndex][eventPositions[evIndex] + 2];
                            if (scriptMap == 0) {
                                player.text = null;
                            } else {
                                player.text = player.dialogNames[
                                        player.slotFor(scriptMap - 1)];
                                if (player.text.equals("路人")) {
                                    player.text = null;
                                }
                            }
                            player.showDialog(GameUtils.decodeUtf16(eventScripts[evIndex], eventPositions[evIndex] + 4,
                                    (int) eventScripts[evIndex][eventPositions[evIndex] + 3]));
                            waitFlag = (byte) 1;
                        } else {
                            if (player.mode == 0) {
                                // The size is the character count times 2, plus 4, counted once
                                // the dialog has returned the player to mode 0.
                                eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 3] << 1) + 4;
                                resetWait();
                            }
                        }
                        break;
                    }
                    case 29: {
                        int rec = eventScripts[evIndex][eventPositions[evIndex] + 2] - 1;
                        // The first call whose byte 7 differs sets it to operand +3 and refreshes
                        // the record, without advancing. Later calls find a match, wait until that
                        // member's animation entry 0 reads 0, then set operand +4 and advance 5.
                        if (player.getRecord(rec)[7] == eventScripts[evIndex][eventPositions[evIndex] + 3]) {
                            if (player.animations[rec][0] == 0) {
                                player.getRecord(rec)[7] = eventScripts[evIndex][eventPositions[evIndex] + 4];
                                player.refreshRecord(rec);
                                GameUtils.pageStart = -1;
                                eventPositions[evIndex] += 5;
                                resetWait();
                            }
                        } else {
                            player.getRecord(rec)[7] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                            player.refreshRecord(rec);
                        }
                        break;
                    }
                    case 30: {
                        int member = (eventScripts[evIndex][eventPositions[evIndex] + 2] - 1);
                        player.mode = 10;
                        // Member 0 is the player. The player case always returns, so later events
                        // wait until the walk ends.
                        if (member == -1) {
                            if (player.getColumn() == eventScripts[evIndex][eventPositions[evIndex] + 3]
                                    && player.getRow() == eventScripts[evIndex][eventPositions[evIndex] + 4]) {
                                // Once the player is on the target tile and the step animation has
                                // ended, the event advances by its length byte plus 2.
                                if (player.frameIndex >= player.frameCount) {
                                    eventPositions[evIndex] += eventScripts[evIndex][eventPositions[evIndex] + 1] + 2;
                                    resetWait();
                                }
                            } else {
                                if (player.frameIndex >= player.frameCount) {
                                    // One step is queued per finished step animation. Rows use
                                    // pendingAction 1 or 2 and columns 3 or 4. For example,
                                    // standing at row 9 with target row 6 gives dr 3 and action 1.
                                    int dc = player.getColumn() - eventScripts[evIndex][eventPositions[evIndex] + 3];
                                    int dr = player.getRow() - eventScripts[evIndex][eventPositions[evIndex] + 4];
                                    // Byte +6 selects whether the row or the column is walked first
                                    if (eventScripts[evIndex][eventPositions[evIndex] + 6] != 0) {
                                        if (dr != 0) {
                                            player.pendingAction = (byte) (dr > 0 ? 1 : (byte) 2);
                                        } else if (dc != 0) {
                                            player.pendingAction = (byte) (dc > 0 ? 3 : 4);
                                        }
                                    } else if (dc != 0) {
                                        player.pendingAction = (byte) (dc > 0 ? 3 : 4);
                                    } else if (dr != 0) {
                                        player.pendingAction = (byte) (dr > 0 ? 1 : (byte) 2);
                                    }
                                    player.handleAction();
                                }
                            }
                            return;
                        } else if (null == player.walkPaths[player.slotFor(member)]) {
                            int dc = eventScripts[evIndex][eventPositions[evIndex] + 3] - player.objects[player.slotFor(member)][0];
                            int dr = eventScripts[evIndex][eventPositions[evIndex] + 4] - player.objects[player.slotFor(member)][1];
                            byte[] segments = new byte[4];
                            // A non-zero byte +6 puts the row leg first. For example, with byte +6
                            // zero, a member at (4,4) and target (7,2) gives dc 3 and dr -2, so
                            // the path is {3,3,0,2}.
                            if (eventScripts[evIndex][eventPositions[evIndex] + 6] != 0) {
                                if (dr < 0) {
                                    segments[0] = (byte) 0;
                                } else if (dr > 0) {
                                    segments[0] = (byte) 1;
                                } else {
                                    segments[0] = (byte) 2;
                                }
                                segments[1] = (byte) Math.abs(dr);
                                if (dc < 0) {
                                    segments[2] = (byte) 2;
                                } else if (dc > 0) {
                                    segments[2] = (byte) 3;
                                } else {
                                    segments[2] = (byte) 0;
                                }
                                segments[3] = (byte) Math.abs(dc);
                            } else {
                                if (dc < 0) {
                                    segments[0] = (byte) 2;
                                } else if (dc > 0) {
                                    segments[0] = (byte) 3;
                                } else {
                                    segments[0] = (byte) 0;
                                }
                                segments[1] = (byte) Math.abs(dc);
                                if (dr < 0) {
                                    segments[2] = (byte) 0;
                                } else if (dr > 0) {
                                    segments[2] = (byte) 1;
                                } else {
                                    segments[2] = (byte) 2;
                                }
                                segments[3] = (byte) Math.abs(dr);
                            }
                            // After the path is stored, the loop ends. On later calls the path
                            // exists, so the else branch polls for arrival.
                            player.walkPaths[player.slotFor(member)] = segments;
                        } else {
                            // The event advances only once the member's tile equals the target.
                            // Until then it returns, holding back later events.
                            if (eventScripts[evIndex][eventPositions[evIndex] + 3] == player.objects[player.slotFor(member)][0]
                                    && eventScripts[evIndex][eventPositions[evIndex] + 4] == player.objects[player.slotFor(member)][1]) {
                                eventPositions[evIndex] += eventScripts[evIndex][eventPositions[evIndex] + 1] + 2;
                                resetWait();
                            }
                            return;
                        }
                        break;
                    }
                    case 31: {
                        mapId = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        slotId = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        if (mapId == 0) {
                            // For the player, the direction byte is 0-based in the script and
                            // 1-based in setActionMode.
                            if (player.actionType != slotId + 1) {
                                player.setActionMode(slotId + 1);
                            }
                        } else {
                            // For a member, the 0-based direction byte is stored directly in
                            // unitState.
                            player.unitState[player.slotFor(mapId - 1)][0] = slotId;
                        }
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 32: {
                        // Waits until petScreen.fusionPending reads 1, then advances 3.
                        if (game.petScreen.fusionPending == 1) {
                            eventPositions[evIndex] += 3;
                            resetWait();
                        }
                        break;
                    }
                    case 33: {
                        eventPositions[evIndex] = 0;
                        continueLoop = (byte) 0;
                        break;
                    }
                    case 34: {
                        // A zero in +2 takes the count from +3; any other value clears moverCount.
                        if (eventScripts[evIndex][eventPositions[evIndex] + 2] == 0) {
                            moverCount = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        } else {
                            moverCount = 0;
                        }
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 35: {
                        int member = eventScripts[evIndex][eventPositions[evIndex] + 2] - 1;
                        if (member == -1) {
                            // Sub-modes 0 and 3 turn autoMove off, 2 turns it on, all three in
                            // mode 10, and 1 turns it on and returns to mode 0. Other values
                            // change nothing.
                            switch (eventScripts[evIndex][eventPositions[evIndex] + 3]) {
                                case 0: {
                                    player.autoMove = (false);
                                    player.mode = 10;
                                    break;
                                }
                                case 2: {
                                    player.autoMove = (true);
                                    player.mode = 10;
                                    break;
                                }
                                case 3: {
                                    player.autoMove = (false);
                                    player.mode = 10;
                                    break;
                                }
                                case 1: {
                                    player.autoMove = (true);
                                    player.mode = 0;
                                    break;
                                }
                            }
                        } else {
                            // A rowIndexes byte packs two fields, the top two bits and the low six
                            // bits, and the low six index objects. For example, 0x85 gives 2 and
                            // 5.
                            scriptMap = (byte) ((player.rowIndexes[member] & 255) >> 6);
                            scriptSlot = (byte) (player.rowIndexes[member] & 63);
                            player.objects[scriptSlot][4] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        }
                        eventPositions[evIndex] += 4;
                        // The decoded scratch values are cleared at once, and the event continues
                        // in the same call.
                        clearFlags(CLEAR_ARGS | RESUME);
                        break;
                    }
                    case 36: {
                        mapId = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 2] - 1);
                        slotId = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 3] + 1);
                        // Object byte 5 receives operand +3 plus one, so a script value of 0 is
                        // stored as 1.
                        player.objects[player.slotFor(mapId)][5] = slotId;
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 37: {
                        // Each opcode-37 record is 8 bytes: the member at +2, the target at +3/+4,
                        // and facings at +5/+6.
                        int member = eventScripts[evIndex][eventPositions[evIndex] + 2] - 1;
                        int dc = eventScripts[evIndex][eventPositions[evIndex] + 3] - player.objects[player.slotFor(member)][0];
                        int dr = eventScripts[evIndex][eventPositions[evIndex] + 4] - player.objects[player.slotFor(member)][1];
                        byte[] segments = new byte[4];
                        // The path is column-first. When there is no column move, the first leg
                        // takes the row direction. With neither move, it uses byte +6, with -2
                        // mapped to 3.
                        if (dc < 0) {
                            segments[0] = (byte) 2;
                        } else if (dc > 0) {
                            segments[0] = (byte) 3;
                        } else if (dr < 0) {
                            segments[0] = (byte) 0;
                        } else if (dr > 0) {
                            segments[0] = (byte) 1;
                        } else {
                            segments[0] = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 6] == -2 ? 3 : eventScripts[evIndex][eventPositions[evIndex] + 6]);
                        }
                        // For example, a member at (2,2) with target (2,5) and byte +6 zero gets
                        // {1,0,1,3}: an empty first leg, then 3 steps down.
                        segments[1] = (byte) Math.abs(dc);
                        if (dr < 0) {
                            segments[2] = (byte) 0;
                        } else if (dr > 0) {
                            segments[2] = (byte) 1;
                        } else if (dc < 0) {
                            segments[2] = (byte) 2;
                        } else if (dc > 0) {
                            segments[2] = (byte) 3;
                        } else {
                            segments[2] = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 6] == -2 ? 3 : eventScripts[evIndex][eventPositions[evIndex] + 6]);
                        }
                        segments[3] = (byte) Math.abs(dr);
                        player.walkPaths[player.slotFor(member)] = segments;
                        player.pathFacings[player.slotFor(member)][0] = eventScripts[evIndex][eventPositions[evIndex] + 5];
                        player.pathFacings[player.slotFor(member)][1] = eventScripts[evIndex][eventPositions[evIndex] + 6];
                        player.mode = 10;
                        // Last of a run of opcode 37: wait until the previous movers have arrived
                        if (eventPositions[evIndex] >= 8 && eventScripts[evIndex][eventPositions[evIndex] - 8] == 37
                                && eventScripts[evIndex][eventPositions[evIndex] + 8] != 37) {
                            for (int i = 0; i < moverCount; i++) {
                                int mover = eventScripts[evIndex][(eventPositions[evIndex] + 2) - (i * 8)] - 1;
                                if (eventScripts[evIndex][(eventPositions[evIndex] + 3) - (i * 8)] != player.objects[player.slotFor(mover)][0]
                                        || eventScripts[evIndex][(eventPositions[evIndex] + 4) - (i * 8)] != player.objects[player.slotFor(mover)][1]) {
                                    return;
                                }
                            }
                        }
                        eventPositions[evIndex] += 8;
                        resetWait();
                        break;
                    }
                    case 38: {
                        // Uses the same 5-byte rewind as opcode 1 when the member number is past
                        // rowIndexes.
                        while (eventScripts[evIndex][eventPositions[evIndex] + 2] - 1
                                >= game.townScreen.rowIndexes.length) {
                            eventPositions[evIndex] -= 5;
                        }
                        byte memberIdx = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        // Byte +4 equal to 1 writes +3 into object byte 6. Otherwise a non-zero +3
                        // adds an effect, passed the 1-based member number, and a zero +3 clears
                        // byte 6.
                        if (eventScripts[evIndex][eventPositions[evIndex] + 4] == 1) {
                            player.objects[player.slotFor(memberIdx - 1)][6] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        } else if (eventScripts[evIndex][eventPositions[evIndex] + 3] != 0) {
                            player.addEffect(memberIdx, eventScripts[evIndex][eventPositions[evIndex] + 3]);
                        } else {
                            player.objects[player.slotFor(memberIdx - 1)][6] = 0;
                        }
                        eventPositions[evIndex] += 5;
                        resetWait();
                        break;
                    }
                    case 40: {
                        // Waits while any object with a walk path has byte 4 other than 0 or 3.
                        for (int i = 0; i < player.walkPaths.length; i++) {
                            if (null != player.walkPaths[i] && player.objects[i][4] != 0
                                    && player.objects[i][4] != 3) {
                                return;
                            }
                        }
                        scriptMap = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        // A zero member sets the player's lookDir; otherwise byte 7 of member +2
                        // minus one is set and the record is refreshed.
                        if (scriptMap == 0) {
                            player.lookDir = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        } else {
                            scriptMap--;
                            player.getRecord(scriptMap)[7] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                            player.refreshRecord(scriptMap);
                        }
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 41: {
                        int member = eventScripts[evIndex][eventPositions[evIndex] + 2] - 1;
                        if (member == -1) {
                            // Tiles are 20 pixels, so column 3 places the player at x 60. The
                            // camera is centred on the new tile only if it is following the
                            // player.
                            player.posX = eventScripts[evIndex][eventPositions[evIndex] + 3] * 20;
                            player.posY = eventScripts[evIndex][eventPositions[evIndex] + 4] * 20;
                            player.frameIndex = 100;
                            if (player.cameraTarget == -1) {
                                player.cameraX = GameView.centerOffset(
                                        eventScripts[evIndex][eventPositions[evIndex] + 3], player.mapCols, 12, 6, 240, 20);
                                player.cameraY = GameView.centerOffset(
                                        eventScripts[evIndex][eventPositions[evIndex] + 4], player.mapRows, 16, 8, 320, 20);
                            }
                        } else {
                            // Decoded as in opcode 35; the object's tile bytes are overwritten
                            // directly.
                            scriptMap = (byte) ((player.rowIndexes[member] & 255) >> 6);
                            scriptSlot = (byte) (player.rowIndexes[member] & 63);
                            player.objects[scriptSlot][0] = eventScripts[evIndex][eventPositions[evIndex] + 3];
                            player.objects[scriptSlot][1] = eventScripts[evIndex][eventPositions[evIndex] + 4];
                        }
                        eventPositions[evIndex] += 6;
                        resetWait();
                        break;
                    }
                    case 42: {
                        // When counter 8 is zero, the shop is opened. Otherwise this event is
                        // marked finished for the map, so it will not load again; either way it
                        // advances 3.
                        if (game.shopScreen.counters2[8] == 0) {
                            game.shopScreen.open(5, true);
                            eventPositions[evIndex] += 3;
                            resetWait();
                        } else {
                            player.dataFlags[(game.townScreen.mapId << 1) + 1] |= (1 << evIndex);
                            if (savedPositions[game.townScreen.mapId] != null) {
                                savedPositions[game.townScreen.mapId][evIndex] = 24224;
                            }
                            eventPositions[evIndex] += 3;
                            resetWait();
                        }
                        break;
                    }
                    case 43: {
                        // The operand is in hundreds of gold, as in opcodes 3 and 21.
                        player.spendGold(eventScripts[evIndex][eventPositions[evIndex] + 2] * 100);
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 44: {
                        // If the party unit at cursorX has stats[39] of 0 or more, its linked unit
                        // is detached and taken out of fighting first.
                        if (game.townScreen.partyUnits[GameUtils.cursorX].stats[39] >= 0) {
                            game.townScreen.partyUnits[GameUtils.cursorX].linkedUnit.riderSlot = 0;
                            game.townScreen.toggleFighting(game.townScreen.partyUnits[GameUtils.cursorX].linkedUnit, true);
                            game.townScreen.partyUnits[GameUtils.cursorX].linkTo((BattleUnit) null);
                        }
                        // The party unit chosen by operand +2 is then linked to the pet in slot
                        // unitCount - 1.
                        player.partyUnits[eventScripts[evIndex][eventPositions[evIndex] + 2]].linkTo(player.pets[player.unitCount
                                - 1]);
                        game.townScreen.closeMenu();
                        eventPositions[evIndex] += 4;
                        resetWait();
                        break;
                    }
                    case 45: {
                        // The operand is 1-based, and 0 targets the player. Arrival is detected on
                        // the same call that finds the camera in range, and arrived is then
                        // cleared for the next use.
                        moveTowardTarget(eventScripts[evIndex][eventPositions[evIndex] + 2] - 1);
                        if (arrived) {
                            eventPositions[evIndex] += (byte) 3;
                            resetWait();
                            arrived = false;
                        }
                        break;
                    }
                    case 46: {
                        // The camera target is set on every call. The event advances 3 only once
                        // walkToPosition has set stepState to 2.
                        player.cameraTarget = ((byte) (eventScripts[evIndex][eventPositions[evIndex] + 2] - 1));
                        player.mode = 10;
                        if (stepState == 2) {
                            eventPositions[evIndex] += 3;
                            resetWait();
                            if (player.cameraTarget == -1) {
                                stepState = 0;
                            } else {
                                stepState = 1;
                            }
                        }
                        stepState = 1;
                        break;
                    }
                    case 47: {
                        player.mode = 10;
                        // The opcode completes on the n-th call, where n is operand +2. For
                        // example, 30 holds the event for 30 calls; any value of 1 or less passes
                        // on the first call.
                        repeatCounter++;
                        if (repeatCounter >= eventScripts[evIndex][eventPositions[evIndex] + 2]) {
                            repeatCounter = (byte) 0;
                            eventPositions[evIndex] += 3;
                            resetWait();
                            break;
                        }
                        break;
                    }
                    case 48: {
                        if (waitFlag == 0) {
                            // Starts blink type 2 with the operand. The flash is polled on later
                            // calls.
                            GameUtils.startBlink(2, eventScripts[evIndex][eventPositions[evIndex] + 2]);
                            waitFlag = (byte) 1;
                        } else {
                            // The flash counts as done once effectFrames drops below 0.
                            if (GameUtils.effectFrames < 0) {
                                eventPositions[evIndex] += 3;
                                resetWait();
                            }
                        }
                        break;
                    }
                    case 49: {
                        player.mode = 10;
                        // The member record supplies the sprite id (byte 2) and the tile (bytes 0
                        // and 1). Frame and duration come from +3 and +4, and the event continues
                        // at once.
                        int memberId = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        playSprite(
                                player.getRecord(memberId - 1)[2],
                                eventScripts[evIndex][eventPositions[evIndex] + 3],
                                player.getRecord(memberId - 1)[0],
                                player.getRecord(memberId - 1)[1],
                                eventScripts[evIndex][eventPositions[evIndex] + 4]);
                        eventPositions[evIndex] += 5;
                        resetWait();
                        break;
                    }
                    case 50: {
                        int op = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        // The position is advanced before the sub-operation runs, so branch 1's
                        // rewind to 0 replaces this advance.
                        eventPositions[evIndex] += 3;
                        resetWait();
                        // resetWait has already set continueLoop to 1, and continue in a do-while
                        // jumps to its condition, so every branch keeps the event running within
                        // this call.
                        switch (op) {
                            case 1: {
                                game.previousState = game.uiState;
                                boolean needsHeal = false;
                                // Any party member whose state is not -1 and who is below full HP
                                // makes the heal prompt appear.
                                for (byte i = 0; i < game.townScreen.party.length; i++) {
                                    if (game.townScreen.party[i].state != -1
                                            && (!game.townScreen.party[i].isFullHp())) {
                                        needsHeal = true;
                                        break;
                                    }
                                }
                                if (needsHeal) {
                                    int sum = 0;
                                    for (int j = 0; j < game.townScreen.party.length; j++) {
                                        if (game.townScreen.party[j].fighting == 1) {
                                            sum += game.townScreen.party[j].stats[17];
                                        }
                                    }
                                    // The cost grows with the square of the summed stat 17 of
                                    // fighting units. For example, a sum of 50 gives 800 + 2500/10
                                    // = 1050.
                                    game.townScreen.healCost = (short) (800 + (sum * sum / 10));
                                    game.townScreen.mode = 20;
                                } else {
                                    game.townScreen.mode = 16;
                                }
                                eventPositions[evIndex] = 0;
                                // Rewinds after opening the heal or save prompt. The continue
                                // leaves the loop unless something set continueLoop.
                                continue;
                            }
                            case 2: {
                                game.townScreen.restoreUnits();
                                continue;
                            }
                            case 0: {
                                game.previousState = game.uiState;
                                player.mode = 16;
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 51: {
                        // Operand +2 is the display mode, +3 the length in characters, and the
                        // text starts at +4. The text is decoded again on every polling call.
                        String msg = GameUtils.decodeUtf16(eventScripts[evIndex], eventPositions[evIndex] + 4, (int) eventScripts[evIndex][eventPositions[evIndex] + 3]);
                        switch (eventScripts[evIndex][eventPositions[evIndex] + 2]) {
                            case 0: {
                                if (waitFlag == 0) {
                                    game.showMessage(msg, 0);
                                    waitFlag = (byte) 1;
                                } else if (game.messageTimer == 0) {
                                    // The toast mode finishes when messageTimer reaches 0. Only
                                    // waitFlag is cleared and the loop resumed, so scriptMap and
                                    // player mode keep their values.
                                    eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 3] << 1) + 4;
                                    clearFlags(CLEAR_WAIT | RESUME);
                                }
                                continue;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                if (waitFlag == 0) {
                                    player.mode = 19;
                                    game.messageTimer = (short) -1;
                                    GameView.showPagedText(msg);
                                    // The mode value 1-4 is stored as waitFlag, and the opcode
                                    // then waits for it to read 10.
                                    waitFlag = eventScripts[evIndex][eventPositions[evIndex]
                                            + 2];
                                } else if (waitFlag == 10) {
                                    eventPositions[evIndex] += (eventScripts[evIndex][eventPositions[evIndex] + 3] << 1) + 4;
                                    clearFlags(CLEAR_WAIT | RESUME);
                                    // The stored lines are dropped after the event has moved past
                                    // the text.
                                    GameUtils.lineTexts = null;
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 52: {
                        // The operand becomes the shake counter, and shaking is on exactly when it
                        // is non-zero.
                        player.shakeCounter = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        if (eventScripts[evIndex][eventPositions[evIndex] + 2] == 0) {
                            player.shaking = (false);
                        } else {
                            player.shaking = (true);
                        }
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 53: {
                        // Polls updateTransition with the operand on every call, and advances 3
                        // once it returns true.
                        if (player.updateTransition(eventScripts[evIndex][eventPositions[evIndex] + 2])) {
                            eventPositions[evIndex] += 3;
                            resetWait();
                        }
                        break;
                    }
                    case 54: {
                        // The sense is inverted: operand 0 disables monsters, and any other value
                        // enables them.
                        player.monstersDisabled = (byte) (eventScripts[evIndex][eventPositions[evIndex] + 2] == 0 ? 1 : 0);
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 55: {
                        player.mode = 10;
                        byte tx = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        byte ty = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        int moveDx = GameView.centerOffset(tx, player.mapCols, 12, 6, 240, 20) - player.cameraX;
                        int moveDy = GameView.centerOffset(ty, player.mapRows, 16, 8, 320, 20) - player.cameraY;
                        // Pans 8 pixels per call toward tile (+2,+3). For example, a delta of 20
                        // becomes 12, then 4, and the third call advances.
                        if (Math.abs(moveDx) < 8 && Math.abs(moveDy) < 8) {
                            eventPositions[evIndex] += 4;
                            resetWait();
                            break;
                        }
                        if (Math.abs(moveDx) >= 8) {
                            player.cameraX += 8 * (moveDx / Math.abs(moveDx));
                        }
                        if (Math.abs(moveDy) >= 8) {
                            player.cameraY += 8 * (moveDy / Math.abs(moveDy));
                        }
                        break;
                    }
                    case 56: {
                        // -2 means the tutorial has finished, so the state returns to -1 and the
                        // event moves on. Any other value leaves the position unchanged.
                        if (game.scriptState == -2) {
                            game.scriptState = -1;
                            eventPositions[evIndex] += 3;
                            resetWait();
                        } else if (game.scriptState == -1) {
                            // -1 means no tutorial runs: start tutorial n; it ends by setting -2.
                            game.scriptState = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        }
                        break;
                    }
                    case 57: {
                        // The stage counter is shared game data, so the change applies beyond this
                        // map.
                        GameData.mainQuestStage++;
                        eventPositions[evIndex] += 3;
                        // "#2" and "#0" in the message are colour escapes, so the key name 1 is
                        // shown in palette colour 2.
                        game.showMessage("主线任务更新，按#21键#0查看", 0);
                        clearFlags(evIndex);
                        break;
                    }
                    case 58: {
                        int status = eventScripts[evIndex][eventPositions[evIndex] + 3];
                        byte slot = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        // The quest slot is 1-based.
                        GameData.sideQuestStates[slot - 1] = (byte) status;
                        eventPositions[evIndex] += 4;
                        resetWait();
                        // Status 2 shows the completion message with the quest's title in colour
                        // 2; any other status shows the update message.
                        if (status == 2) {
                            game.showMessage(new StringBuffer().append("#2").append(GameData.sideQuests[slot - 1][0]).append("#0任务完成").toString(), 0);
                            break;
                        } else {
                            game.showMessage("支线任务更新，按3键查看", 0);
                            break;
                        }
                    }
                    case 59: {
                        // One pet of the group in operand +2 is removed, searching from the
                        // highest slot. Then skipRest blocks further removals until messageTimer
                        // is 0.
                        for (int i = player.maxUnits - 1; !skipRest && i >= 0; i--) {
                            if (null != player.pets[i]
                                    && player.pets[i].group == eventScripts[evIndex][eventPositions[evIndex] + 2]) {
                                game.showMessage(new StringBuffer().append("失去妖兽").append(player.pets[i].title).toString(), 0);
                                // A pet with stats[39] of -2 is first unlinked from party unit 0
                                // or 1, whichever has the matching stats[39] value.
                                if (player.pets[i].stats[39] == -2) {
                                    if (player.partyUnits[0].stats[39] == player.pets[i].group) {
                                        player.partyUnits[0].linkTo((BattleUnit) null);
                                        player.pets[i].riderSlot = 0;
                                    } else if (player.partyUnits[1].stats[39] == player.pets[i].group) {
                                        player.partyUnits[1].linkTo((BattleUnit) null);
                                        player.pets[i].riderSlot = 0;
                                    }
                                }
                                game.petScreen.removePet(i);
                                player.closeMenu();
                                skipRest = true;
                            }
                        }
                        // If no pet matched, no message was started, so the event advances as soon
                        // as messageTimer is already 0.
                        if (game.messageTimer == 0) {
                            skipRest = false;
                            eventPositions[evIndex] += 3;
                            resetWait();
                        }
                        break;
                    }
                    case 60: {
                        // Byte +2 becomes petScreen.collectionMode, and the event continues at
                        // once.
                        game.petScreen.collectionMode = eventScripts[evIndex][eventPositions[evIndex] + 2];
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                    case 61: {
                        // Operand +2 indexes slotLevels directly and resets that level to 0.
                        game.petScreen.slotLevels[(int) eventScripts[evIndex][eventPositions[evIndex] + 2]] = (byte) 0;
                        eventPositions[evIndex] += 3;
                        resetWait();
                        break;
                    }
                }
            } while (continueLoop == 1);
        }
    }
}
