/*
 * Runs an in-game shop in which the player buys items by sending text messages and claims gifts
 * unlocked by total spending. handleKey moves a cursor through a three-row category list and then
 * through the item ids of the open category, and it pages the item description before acting. A
 * paid item asks SmsSender for a send and enters state 4; on the next frame isModal sees state 4
 * and calls purchaseItem. purchaseItem counts the sent message, grants the reward once enough
 * messages have been sent, saves counters2 and returns to the screen recorded by open. State holds
 * 0 browsing, 1 confirm next message, 2 success, 3 failure or 4 sending, and paint draws an
 * overlay for each.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.MainCanvas;

/**
 * 短信商店界面。
 * 在当前游戏下实现短信购买功能。
 * <p/>
 * 当购买成功时，给该用户计费点增加计数，达到购买次数上限后不能再购买
 * </p>
 * <p/>
 * 该类扩展了BaseScreen界面，实现了界面的显示和用户按键处理
 * </p>
 *
 * @see GameUtils
 * @see BaseScreen
 */

public final class ShopScreen extends BaseScreen {
    /**
     * paint draws the panel, list and texts onto this field rather than onto its Graphics
     * parameter, so it has to be assigned before the first paint.
     */
    public Graphics screenGraphics;

    /**
     * Index of the highlighted entry in the list now shown: a category when openCategory is -1,
     * otherwise a position in menuItems[openCategory].
     */
    private byte cursor;
    /**
     * -1 shows the top-level category list; any other value is the open category and indexes
     * menuItems.
     */
    private byte openCategory = -1;

    /**
     * Number of rows drawn at once. It starts at 4 but is set to 3 after every key press.
     */
    private byte visibleCount = 4;
    /**
     * Index of the first list entry drawn; paint starts its row loop here.
     */
    private byte scrollOffset;
    /**
     * Row of the cursor inside the visible window, kept in 0..visibleCount-1 so cursor ==
     * scrollOffset + cursorRow while scrolling.
     */
    private byte cursorRow;

    /**
     * Key code tested by handleKey: -7 right soft key, -6 left soft key, -1 up, -2 down.
     */
    public int pressedKey;
    /**
     * Description lines shown per page and the step added to GameUtils.pageStart. paint sets it to
     * 3 whenever a category is open.
     */
    private int category;

    /**
     * Per category, the item ids it lists; these ids index itemTexts, costs, menuTree,
     * purchaseLimits and the counters2 pairs.
     */
    public byte[][] menuItems;
    /**
     * Per item id: [0] name drawn in the list, [1] description laid out below it, [2] message
     * shown when the purchase limit is reached.
     */
    public String[][] itemTexts;
    /**
     * Per top-level row: [0] label, [1] description text.
     */
    public String[][] categoryTexts;
    /**
     * Per item id, the number of messages one purchase needs; purchaseItem completes the purchase
     * when the sent count reaches it.
     */
    public byte[] menuTree;

    /**
     * Per item id, the amount passed to sendMessage and added to the spending total in
     * counters2[25]; the gift items 5 to 8 cost 0.
     */
    private byte [] costs = new byte[]{2, 2, 1, 1, 2, 0, 0, 0, 0};

    /**
     * 保存进入商店前的界面状态，购买成功后返回到该界面
     */
    public byte savedUiState = -1;
    /**
     * Screen to switch back to when leaving the shop; 30 is stored as 102.
     */
    private int savedScreenId = -1;

    /**
     * Item id of the last selected entry. The right soft key uses it to choose the way out of the
     * shop.
     */
    private byte currentItem = 0;

    /*
     * 每个计费点的购买次数与已发送短信数，[25]为累计消费金额
     */
    public byte[] counters2 = new byte[26];

    /**
     * Per item id, the most completed purchases allowed; 0 means no limit.
     */
    public byte[] purchaseLimits;

    /**
     * 0 browsing, 1 waiting to confirm another message, 2 purchase done, 3 send failed, 4 message
     * sent and waiting for purchaseItem.
     */
    private byte state;

    private MainCanvas game;

    /**
     * 创建短信商店界面。
     *
     * @param canvas MainCanvas 对象引用
     */
    public ShopScreen(MainCanvas canvas) {
        super(240, 320);
        game = canvas;
    }

    @Override
    public final int processAction(int param) {
        return result;
    }

    /**
     * Resets the shop to its top-level list in state 0. Sets the shared GameUtils.scrollTicks flag
     * so the description text is laid out again on the next paint.
     */
    public final void enter() {
        GameUtils.scrollTicks = 1;
        openCategory = -1;
        cursor = 0;
        state = 0;
        currentItem = 0;
        game.clearKey();
        game.uiState = 120;
        game.switchScreen(105, false, false);
        // The music is resumed by handleKey or purchaseItem when the restored uiState is -10 or
        // -70.
        if (game.soundReady) {
            game.stopMusic();
        }
    }

    @Override
    protected final void handleKey(int keys) {
        game.handleKey(keys);
        if (game.isConfirmKey()) {
            game.messageTimer = 0;
        }

        // 右软键
        if (pressedKey == -7) {
            GameUtils.scrollTicks = 1;

            switch (state) {
                // In state 0 the right soft key checks currentItem before anything else, so with
                // item 2, 3 or 4 it leaves the shop even while a category is open; only otherwise
                // does it close the category or leave.
                case 0:

                    if (currentItem == 3) {
                        game.uiState = 40;
                        game.switchScreen(savedScreenId, false, false);
                        break;
                    }

                    if (currentItem == 4) {
                        game.townScreen.returnToTown();
                        break;
                    }

                    // Items 0 and 1 take their own way out only when a screen was saved by open;
                    // with savedUiState -1 they fall through.
                    if (currentItem == 0 && savedUiState != -1) {
                        game.uiState = savedUiState;
                        game.switchScreen(savedScreenId, false, false);
                        break;
                    }

                    if (currentItem == 1 && savedUiState != -1) {
                        game.townScreen.returnToTown();
                        break;
                    }

                    if (currentItem == 2) {
                        game.uiState = savedUiState;
                        game.switchScreen(savedScreenId, false, false);
                        break;
                    }

                    if (openCategory != -1) {
                        resetCursor();
                        cursor = openCategory;
                        // The top-level list shows all its 3 rows, so the cursor's row in the
                        // window is the cursor itself.
                        cursorRow = openCategory;
                        openCategory = -1;
                        break;
                    }

                    // Leaving from the top-level list: resets the cursor, then goes back to the
                    // saved screen or, if none was saved, to the town.
                    resetCursor();

                    if (savedUiState != -1) {
                        game.uiState = savedUiState;
                        game.switchScreen(savedScreenId, false, false);
                        break;
                    }
                    game.townScreen.returnToTown();
                    break;

                // Right soft key cancels the dialog back to browsing; state 4 is not handled, so
                // the key does nothing while a message is being sent.
                case 1:
                case 2:
                case 3:
                    state = 0;
                    break;
            }
        } else if (game.isConfirmKey()) {
            // 左软键
            if (state == 1 && pressedKey == -6) {
                game.repaint();
                
                // Confirm first pages through the description: with 7 line tokens and 3 lines per
                // page, pageStart goes 0 then 3 then 6, and only at 6 (6 + 3 >= 7) is the message
                // sent.
                if ((GameUtils.pageStart + category) >= GameUtils.lineTokens.length) {
                    // A successful send sets state 4 so isModal calls purchaseItem; a failed one
                    // shows the failure overlay.
                    state = (SmsSender.getInstance(game.midlet).sendMessage(true,
                            currentItem, costs[currentItem]))
                            ? (byte) 4
                            : (byte) 3;
                } else {
                    GameUtils.pageStart += category;
                }
            } else if (state == 2 || state == 3) {
                state = 0;
            } else if (state == 0) {
                // On the top-level list any confirm key only opens the highlighted category and
                // puts the cursor on its first item.
                if (openCategory == -1) {
                    openCategory = cursor;
                    cursor = 0;
                    resetCursor();
                } else {
                    if (openCategory == -1) {
                        currentItem = menuItems[cursor][0];
                    } else {
                        currentItem = menuItems[openCategory][cursor];
                    }

                    // Same paging rule as above: nothing is bought until the last description page
                    // is showing.
                    if ((GameUtils.pageStart + category) < GameUtils.lineTokens.length) {
                        GameUtils.pageStart += category;
                        game.clearKey();
                        return;
                    }

                    // The limit is tested on counters2[item*2], the completed purchase count; a
                    // limit of 0 skips the test.
                    if (purchaseLimits[currentItem] != 0
                            && counters2[currentItem << 1] >= purchaseLimits[currentItem]) {
                        game.showMessage(itemTexts[currentItem][2], 0);
                    } else {
                        // Items 5 to 8 are gifts claimed without a message once the spending total
                        // reaches 10, 6, 4 or 16 respectively; any confirm key claims them.
                        if (currentItem >= 5 && currentItem <= 8) {
                            if (currentItem == 5) {
                                if (counters2[25] >= 10) {
                                    // Gift 5 also needs room for one more unit in the town.
                                    if (game.townScreen.unitCount >= game.townScreen.maxUnits) {
                                        game.showMessage(
                                                "炼妖壶已满，暂时不能领取。",
                                                0);
                                    } else {
                                        purchaseItem();
                                    }
                                } else {
                                    game.showMessage(
                                            "消费金额不够，暂时不能领取。",
                                            0);
                                }
                            } else {
                                if (currentItem == 6) {
                                    if (counters2[25] >= 6) {
                                        purchaseItem();
                                    } else {
                                        game.showMessage(
                                                "消费金额不够，暂时不能领取。",
                                                0);
                                    }
                                } else if (currentItem == 7) {
                                    if (counters2[25] >= 4) {
                                        purchaseItem();
                                    } else {
                                        game.showMessage(
                                                "消费金额不够，暂时不能领取。",
                                                0);
                                    }
                                } else if (currentItem == 8) {
                                    if (counters2[25] >= 16) {
                                        purchaseItem();
                                    } else {
                                        game.showMessage(
                                                "消费金额不够，暂时不能领取。",
                                                0);
                                    }
                                }
                            }
                        } else {
                            // Paid items 0 to 4 are bought only with the left soft key.
                            if (pressedKey == -6) {
                                // When a purchase needs more than one message, state 1 first shows
                                // how many are still needed before any send.
                                if (menuTree[currentItem] > 1) {
                                    state = 1;
                                } else {
                                    game.repaint();

                                    if ((GameUtils.pageStart + category) >= GameUtils.lineTokens.length) {
                                        state = (SmsSender.getInstance(game.midlet).sendMessage(true,
                                                currentItem, costs[currentItem]))
                                                ? (byte) 4
                                                : (byte) 3;
                                    } else {
                                        GameUtils.pageStart += category;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } else if (state == 0) {
            // The top-level list always has 3 rows; a category has one row per item id.
            int entryCount = openCategory == -1 ? 3 : menuItems[openCategory].length;
            // 下
            if (pressedKey == -2) {
                GameUtils.scrollTicks = 1;
                cursor++;
                cursorRow++;
                // cursorRow is the cursor row within the visible window. Once it reaches the
                // bottom, the window scrolls instead.
                if (cursorRow >= visibleCount) {
                    cursorRow = (byte) (visibleCount - 1);
                    scrollOffset++;
                }
                // Moving down past the last entry wraps to the top of the list with no scrolling.
                if (cursor >= entryCount) {
                    cursor = 0;
                    cursorRow = 0;
                    scrollOffset = 0;
                }
            // 上
            } else if (pressedKey == -1) {
                GameUtils.scrollTicks = 1;
                cursor--;
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 0;
                    scrollOffset--;
                }

                // Moving up past the first entry wraps to the last one: with 5 entries and 3 rows
                // the cursor becomes 4, row 2, scrollOffset 2; with 2 entries the row becomes 1
                // and scrollOffset is clamped from -1 to 0.
                if (cursor < 0) {
                    cursor = (byte) (entryCount - 1);
                    cursorRow = (byte) (visibleCount - 1);
                    if (visibleCount > entryCount)
                        cursorRow = (byte) (entryCount - 1);
                    scrollOffset = (byte) (entryCount - visibleCount);
                    if (scrollOffset < 0)
                        scrollOffset = 0;
                }
            }
        }
        // Every key press leaves the window at 3 rows, whatever the previous value.
        visibleCount = 3;

        // After a key took the player back to uiState -10 or -70, the music stopped by enter is
        // started again.
        if ((game.uiState == -10 || game.uiState == -70)
                && null != game.soundManager) {
            game.playTrack(game.soundManager.track);
        }
        game.clearKey();

    }

    final void open(int i, boolean flag) {
        // Any category other than 5 opens only once item 4 has been bought, that is once its
        // completed count counters2[8] is non-zero.
        if (i != 5 && game.shopScreen.counters2[8] == 0) {
            game.showMessage("该功能尚未开启", 3);
        } else {
            // Category 4 can be opened even while petScreen.lockFlag is 1.
            if (i != 4) {
                if (game.petScreen.lockFlag == 1) {
                    return;
                }
            }

            // Saves where the player came from, so leaving or finishing a purchase can switch back
            // there.
            savedScreenId = game.screenId;
            // The town shows as screen 30 but is switched to as 102, so -7 goes back through 102.
            if (savedScreenId == 30) {
                savedScreenId = 102;
            }
            savedUiState = game.uiState;
            enter();
            // Set after enter, which clears openCategory, so the shop opens straight into category
            // i with the first item of that category selected.
            openCategory = (byte) i;
            cursor = 0;
            if (openCategory == -1) {
                currentItem = menuItems[cursor][0];
            } else {
                currentItem = menuItems[openCategory][cursor];
            }
        }
    }

    private void resetCursor() {
        cursor = 0;
        scrollOffset = 0;
        cursorRow = 0;
        GameUtils.scrollTicks = 1;
    }

    private void purchaseItem() {

        // Counts one more message sent for the current purchase, in counters2[item*2+1].
        counters2[(currentItem << 1) + 1]++;

        if (currentItem != 5 && currentItem != 6 && currentItem != 7
                && currentItem != 8) {
            // The spending total is a byte and is capped at 127: at 126 a cost of 2 gives 127, not
            // 128.
            if (counters2[25] + costs[currentItem] > 127) {
                counters2[25] = 127;
            } else {
                counters2[25] += (byte) costs[currentItem];
            }
        }

        // Once enough messages were sent, the sent count goes back to 0, the completed count rises
        // and state 2 shows the success overlay until isModal clears it.
        if (counters2[(currentItem << 1) + 1] >= menuTree[currentItem]) {
            GameUtils.tick = 0;
            state = 2;
            counters2[(currentItem << 1) + 1] = 0;

            counters2[currentItem << 1]++;

            game.requestRepaint();
            byte boughtItem = currentItem;

            GameUtils.scrollTicks = 1;
            // Grants the reward for the item bought; item 2 has no case here.
            switch (boughtItem) {
                case 0:
                    game.gold += 15000;
                    game.saveGame();
                    break;
                case 1:
                    if (game.townScreen.mode == 99) {
                        game.townScreen.mode = 0;
                    }
                    break;
                case 3:
                    for (int i = 0; i < game.townScreen.party.length; i++) {
                        if (game.townScreen.party[i].state == 1) {
                            game.townScreen.party[i].updateSkillState();
                            game.townScreen.party[i].startAction(0);
                        }
                    }
                    game.gold += 5000;
                    break;
                case 4:
                    game.saveGame();
                    break;
                case 5:
                    // If addMonsterCard fails (returns -1), the completed count of item 5 is set back
                    // to 0 so the gift can be claimed again.
                    if (game.townScreen.addMonsterCard(2, 20, 3, 2) == -1) {
                        counters2[(currentItem << 1)] = 0;
                    } else {
                        game.saveGame();
                    }
                    break;
                case 6:
                    game.townScreen.addItem(36, 1);
                    game.townScreen.addItem(46, 1);
                    game.saveGame();
                    game.showMessage("获得大礼包道具", 2);
                    break;
                case 7:
                    game.townScreen.addItem(2, 10);
                    game.townScreen.addItem(5, 10);
                    game.townScreen.addItem(9, 2);
                    game.saveGame();
                    game.showMessage("获得大礼包道具", 2);
                    break;
                case 8:
                    game.townScreen.addItem(18, 1);
                    game.townScreen.addItem(58, 1);
                    game.townScreen.addItem(9, 10);
                    game.saveGame();
                    game.showMessage("获得大礼包道具", 2);
                    break;
            }

            // When a screen was saved by open, the shop hands back to it, restores its uiState and
            // refreshes the battle scene after item 3.
            if (savedUiState != -1) {
                game.uiState = savedUiState;
                if (savedScreenId == 30) {
                    savedScreenId = 102;
                }
                game.switchScreen(savedScreenId, false, false);

                MainCanvas.resetView();

                if (boughtItem == 3) {
                    game.battleScene.refresh();
                }
                if ((game.uiState == -10 || game.uiState == -70)
                        && null != game.soundManager) {
                    game.playTrack(game.soundManager.track);
                }
            }
        } else {
            state = 1;
        }
        // Writes the whole counters2 array, with purchase counts and spending, to both settings
        // slots after every call, complete or not.
        GameUtils.saveSettings(counters2, 2);
        GameUtils.saveSettings(counters2, 4);
    }

    @Override
    protected final void paint(Graphics g) {
        // The town or the battle background is drawn first so the shop panel appears over it.
        if (game.townScreen.tileImages != null) {
            game.townScreen.paint(g);
        } else if (game.battleScene.backgroundImage != null) {
            game.battleScene.drawBackground();
        }

        game.drawScreenBorder();

        // Fills the light panel that the list and texts are drawn on.
        screenGraphics.setColor(0xffdd87);
        screenGraphics.fillRect(28, 69, 181, 191);

        if (openCategory == -1) {
            MainCanvas
                    .drawSprite(screenGraphics, 97, 0, 120, 160, 50);
            MainCanvas
                    .drawSprite(screenGraphics, 97, 0, 120, 160, 51);
            int row = 0;
            // The top-level loop has no length check. It relies on categoryTexts having at least
            // scrollOffset + visibleCount rows.
            for (int i = scrollOffset; i < (scrollOffset + visibleCount); i++) {
                if (cursor == i) {
                    MainCanvas.drawSprite(screenGraphics, 97, 0, 120 + 1, 160 - 65
                            + row * 29, 47);
                    game.drawSmoothCursor(screenGraphics, 156, 160 - 59
                            + row * 29);
                }
                // Rows are 29 pixels apart; the labels of rows 0, 1 and 2 are at y 85, 114 and
                // 143.
                GameUtils.drawBorderedText(screenGraphics, categoryTexts[i][0], 120, 160 - 75
                        + row * 29, 17, 0xa8cf6d);
                row++;
            }
            // The description is laid out again only when scrollTicks is 1, which every cursor
            // move and enter set.
            if (GameUtils.scrollTicks == 1) {
                GameUtils.layoutText(categoryTexts[cursor][1], 135, 0);
            }
            GameUtils.drawScrollingText(40, 52, 208, 2);
        } else {
            MainCanvas
                    .drawSprite(screenGraphics, 97, 0, 120, 160, 50);
            MainCanvas
                    .drawSprite(screenGraphics, 97, 0, 120, 160, 52);
            int row = 0;
            // Unlike the top-level loop, this one stops at the end of the category even when the
            // window has room for more rows.
            for (int i = scrollOffset; (i < (scrollOffset + visibleCount)) && i < menuItems[openCategory].length; i++) {
                MainCanvas
                        .drawSprite(screenGraphics, 97, 0, 120 - 7, 160 - 75 + row * 29, 48);

                MainCanvas
                        .drawSprite(screenGraphics, 97, 0, 120 + 9, 160 - 75 + row * 29, 48);

                if (cursor == i) {
                    MainCanvas.drawSprite(screenGraphics, 97, 0, 120 + 1, 160 - 72
                            + row * 29, 47);
                    game.drawSmoothCursor(screenGraphics, 181, 160 - 66
                            + row * 29);
                }
                GameUtils.drawBorderedText(screenGraphics,
                        itemTexts[menuItems[openCategory][i]][0], 120,
                        160 - 82 + row * 29, 17, 0xa8cf6d);
                row++;
            }

            if (GameUtils.scrollTicks == 1) {
                GameUtils.layoutText(
                        itemTexts[menuItems[openCategory][cursor]][1], 135, 0);
            }
            // category is both the number of lines drawn per page and the step used to advance
            // GameUtils.pageStart in handleKey. Before the first sub-list paint it is still 0.
            category = 3;

            GameUtils.drawScrollingLines(52, 166, category);
        }

        // Overlay for the current state: state 1 shows messages sent and still needed, e.g. 1 sent
        // of 3 needed shows 1 and 2.
        if (state == 1) {
            GameUtils.showMessage(
                    new StringBuffer()
                            .append("您已发送")
                            .append(counters2[(currentItem << 1) + 1])
                            .append("条短信，购买此项还需发送")
                            .append(
                                    menuTree[currentItem]
                                            - counters2[(currentItem << 1) + 1])
                            .append("条短信，确定发送短信吗？").toString(), 8,
                    -142);
        } else if (state == 2) {
            // The success text depends on the current screen and the item bought; gifts 5 to 8
            // share one text.
            if (game.screenId == 103) {
                game.showMessage("购买成功！注意保存游戏", 3);
            } else if (currentItem == 5 || currentItem == 6 || currentItem == 7
                    || currentItem == 8) {
                GameUtils.showMessage("领取成功！ 自动保存游戏", 8, -142);
            } else {
                if (currentItem == 4) {
                    game.showMessage("购买成功！ 自动保存游戏。新游戏后此计费点不用再次购买。", 3);
                } else {

                    if (currentItem == 2) {
                        game.showMessage("购买成功！注意保存游戏", 3);
                    } else {
                        if (currentItem == 1) {
                            game.showMessage("购买成功！ 自动保存游戏。", 2);
                        } else {
                            GameUtils.showMessage("购买成功！ 自动保存游戏", 8, -142);
                        }
                    }
                }
            }
        } else if (state == 3) {
            GameUtils.showMessage("购买失败！", 8, -142);
        } else if (state == 4) {
            GameUtils.showMessage("发送中...", 8, -142);
        }

        GameUtils.drawTextColored(screenGraphics, "短信商城",
                120, 45, 17, 3);

        // The spending total is shown only inside a category.
        if (openCategory != -1) {
            GameUtils.drawPaletteText(4, "已消费 " + counters2[25] + "元",
                    120, 260, 17);
        }

        game.drawLeftButton(screenGraphics);
        game.drawRightButton(screenGraphics);
    }

    @Override
    protected final boolean isModal() {
        // State 4 means a send just succeeded, so the purchase is counted on this frame.
        if (state == 4) {
            purchaseItem();
        } else if (state == 2) {
            // The success overlay stays until GameUtils.tick, reset to 0 in purchaseItem, passes
            // 50.
            if (GameUtils.tick > 50) {
                state = 0;
            }
        }
        // Once the shop has handed back to the town (screen 102 shows as 30), its item text must
        // not stay up there as a dialogue box.
        if (game.screenId == 30) {
            MainCanvas.resetTextState();
        }
        // Always true, whatever the state.
        return true;
    }

    @Override
    public final void load() {
    }

    @Override
    public final void unload() {
    }
}
