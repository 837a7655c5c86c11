package unnamed;

import javax.microedition.lcdui.Graphics;
import main.MainCanvas;

/**
 * Per-item counters use two slots: counters[item*2] counts completed purchases and
 * counters[item*2+1] counts messages sent toward the next one. counters[25] holds the running
 * spend total.
 */
public final class ShopScreen extends BaseScreen {
    private byte category;
    private byte cursor;
    /**
     * State: 0 browsing, 1 asking to send the next message, 2 purchase done, 3 send failed, 4 send
     * pending (handled in isModal).
     */
    private byte state;
    private byte scrollOffset;
    private byte visibleCount;
    private byte scrollTicks;
    private byte currentItem;
    public String[][] itemTexts;
    public byte[] graphics3;
    private byte[] costs;
    public byte[] counters;
    public String[][] menuItems2;
    public byte[][] menuTree;
    public byte[] purchaseLimits;
    private int counters2;
    public byte menuItems;
    private int savedCode;
    public Graphics graphics2;
    public int keyCode;
    private MainCanvas game;

    @Override
    public final void load() {
    }

    public ShopScreen(MainCanvas game) {
        super(240, 320);
        this.category = -1;
        this.visibleCount = 4;
        this.currentItem = 0;
        // Cost added to the spend total per completed message, indexed by item. Items 5 to 8 cost
        // 0 because they are claimed against the spend total rather than bought.
        this.costs = new byte[]{2, 2, 1, 1, 2, 0, 0, 0, 0};
        this.counters = new byte[26];
        this.menuItems = -1;
        this.savedCode = -1;
        this.game = game;
    }

    public final void enter() {
        GameUtils.textDirty = 1;
        this.category = -1;
        this.cursor = 0;
        this.state = 0;
        this.currentItem = 0;
        this.game.requestRedraw();
        this.game.mapData = 120;
        this.game.switchScreen(105, false, false);
        if (this.game.soundEnabled) {
            this.game.restartMusic();
        }
    }

    /**
     * Any cost other than 5 is refused until smsShop.counters[8] is set. Any cost other than 4
     * returns silently when recordStore is 1.
     */
    final void open(int cost, boolean nightGroup) {
        if (cost != 5 && this.game.smsShop.counters[8] == 0) {
            this.game.showMessage("\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f", 3);
            return;
        }
        if (cost != 4 && this.game.playerName.recordStore == 1) {
            return;
        }
        // Remember the caller's screen and map values so leaving the shop can restore them.
        this.savedCode = this.game.buttonImages;
        this.menuItems = this.game.mapData;
        this.enter();
        this.category = (byte)cost;
        this.cursor = 0;
        // With no category open, the top-level row's first entry stands in as the current item.
        if (this.category == -1) {
            this.currentItem = this.menuTree[this.cursor][0];
        } else {
            this.currentItem = this.menuTree[this.category][this.cursor];
        }
    }

    private void resetCursor() {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.scrollTicks = 0;
        GameUtils.textDirty = 1;
    }

    /**
     * Records one successful send for the current item. The purchase completes once the sent count
     * reaches graphics3[item], then that count restarts at 0.
     */
    private void purchaseItem() {
        this.counters[(1 + (this.currentItem << 1))] = (byte)(this.counters[(1 + (this.currentItem << 1))] + 1);
        if (this.currentItem != 5 && this.currentItem != 6 && this.currentItem != 7 && this.currentItem != 8) {
            // The spend total is a byte, so it saturates at 127 instead of wrapping negative. For
            // example, 126 + 2 stores 127.
            if ((this.counters[25] + this.costs[this.currentItem]) > 127) {
                this.counters[25] = 127;
            } else {
                this.counters[25] = (byte)(this.counters[25] + this.costs[this.currentItem]);
            }
        }
        // Completing a purchase moves state to 2 and resets GameUtils.tick, which isModal uses to
        // time out the success message.
        if (this.counters[(1 + (this.currentItem << 1))] >= this.graphics3[this.currentItem]) {
            GameUtils.tick = 0;
            this.state = 2;
            this.counters[(1 + (this.currentItem << 1))] = 0;
            this.counters[(this.currentItem << 1)] = (byte)(this.counters[(this.currentItem << 1)] + 1);
            this.game.requestRepaint();
            byte item = this.currentItem;
            final ShopScreen shop = this;
            GameUtils.textDirty = 1;
            switch (item) {
                case 0: {
                    shop.game.soundReady += 15000;
                    shop.game.saveGame();
                    break;
                }
                case 1: {
                    if (shop.game.activeScreen.purchaseLimits == 99) {
                        shop.game.activeScreen.purchaseLimits = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    int one = 1;
                    ShopScreen self = shop;
                    for (int index = 0; index < self.game.activeScreen.slots.length; ++index) {
                        if (self.game.activeScreen.slots[index].slotType == 1) {
                            self.game.activeScreen.slots[index].reset();
                            self.game.activeScreen.slots[index].setIndex(0);
                        }
                    }
                    shop.game.soundReady += 5000;
                    break;
                }
                case 4: {
                    shop.game.saveGame();
                    break;
                }
                // If tryAcquire returns -1, the completed count for item 5 drops back to 0 so the
                // purchase limit does not block another claim.
                case 5: {
                    if (shop.game.activeScreen.tryAcquire(2, 20, 3, 2) != -1) {
                        shop.game.saveGame();
                        break;
                    }
                    shop.counters[(shop.currentItem << 1)] = 0;
                    break;
                }
                case 6: {
                    shop.game.activeScreen.addItem(36, 1);
                    shop.game.activeScreen.addItem(46, 1);
                    shop.game.saveGame();
                    shop.game.showMessage("\u83b7\u5f97\u5927\u793c\u5305\u9053\u5177", 2);
                    break;
                }
                case 7: {
                    shop.game.activeScreen.addItem(2, 10);
                    shop.game.activeScreen.addItem(5, 10);
                    shop.game.activeScreen.addItem(9, 2);
                    shop.game.saveGame();
                    shop.game.showMessage("\u83b7\u5f97\u5927\u793c\u5305\u9053\u5177", 2);
                    break;
                }
                case 8: {
                    shop.game.activeScreen.addItem(18, 1);
                    shop.game.activeScreen.addItem(58, 1);
                    shop.game.activeScreen.addItem(9, 10);
                    shop.game.saveGame();
                    shop.game.showMessage("\u83b7\u5f97\u5927\u793c\u5305\u9053\u5177", 2);
                    break;
                }
            }
            // Only a shop opened through open() has menuItems set. That path returns to the saved
            // screen right after the reward is granted.
            if (shop.menuItems != -1) {
                shop.game.mapData = shop.menuItems;
                // Screen code 30 is not returned to directly. 102 is used instead.
                if (shop.savedCode == 30) {
                    shop.savedCode = 102;
                }
                shop.game.switchScreen(shop.savedCode, false, false);
                MainCanvas.resetV();
                if (item == 3) {
                    shop.game.menuScreen.refresh();
                }
                if ((shop.game.mapData == -10 || shop.game.mapData == -70) && null != shop.game.shopScreen) {
                    shop.game.updateSound(shop.game.shopScreen.targetId);
                }
            }
        } else {
            this.state = 1;
        }
        // Both calls run after every send, whether or not the purchase completed.
        GameUtils.normalizeBytes(this.counters, 2);
        GameUtils.normalizeBytes(this.counters, 4);
    }

    @Override
    public final void unload() {
    }

    public final int processAction(int result) {
        return this.actionResult;
    }

    @Override
    protected final void handleKey(int key) {
        this.game.handleKey(key);
        final ShopScreen shop = this;
        if (this.game.isReady()) {
            shop.game.messageTimer = 0;
        }
        // Key -7 backs out. In state 0 it leaves the shop or the open category, and in any message
        // state it returns to browsing.
        if (shop.keyCode == -7) {
            GameUtils.textDirty = 1;
            switch (shop.state) {
                case 0: {
                    if (shop.currentItem == 3) {
                        shop.game.mapData = 40;
                        shop.game.switchScreen(shop.savedCode, false, false);
                        break;
                    }
                    if (shop.currentItem == 4) {
                        shop.game.activeScreen.close();
                        break;
                    }
                    if (shop.currentItem == 0 && shop.menuItems != -1) {
                        shop.game.mapData = shop.menuItems;
                        shop.game.switchScreen(shop.savedCode, false, false);
                        break;
                    }
                    if (shop.currentItem == 1 && shop.menuItems != -1) {
                        shop.game.activeScreen.close();
                        break;
                    }
                    if (shop.currentItem == 2) {
                        shop.game.mapData = shop.menuItems;
                        shop.game.switchScreen(shop.savedCode, false, false);
                        break;
                    }
                    // Closing a category puts the cursor back on that category's top-level row.
                    if (shop.category != -1) {
                        shop.cursor = shop.category;
                        shop.resetCursor();
                        shop.category = -1;
                        break;
                    }
                    shop.resetCursor();
                    if (shop.menuItems != -1) {
                        shop.game.mapData = shop.menuItems;
                        shop.game.switchScreen(shop.savedCode, false, false);
                        break;
                    }
                    shop.game.activeScreen.close();
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    shop.state = 0;
                    break;
                }
            }
        } else {
            if (this.game.isReady()) {
                // Confirming in state 1 first pages through the laid-out description. The message
                // is sent only once the last page is showing, and the result becomes state 4 or 3.
                if (shop.state == 1 && shop.keyCode == -6) {
                    shop.game.repaint();
                    if (GameUtils.pageStart + shop.counters2 >= GameUtils.lineTokens.length) {
                        shop.state = (byte)(SmsSender.getInstance(shop.game.isNight).sendMessage(true, shop.currentItem, shop.costs[shop.currentItem]) ? 4 : 3);
                    } else {
                        GameUtils.pageStart += shop.counters2;
                    }
                } else if (shop.state == 2 || shop.state == 3) {
                    shop.state = 0;
                } else if (shop.state == 0) {
                    // At top level, confirm opens the highlighted category. Inside a category it
                    // selects that row's item.
                    if (shop.category == -1) {
                        shop.category = shop.cursor;
                        shop.cursor = 0;
                        shop.resetCursor();
                    } else {
                        if (shop.category == -1) {
                            shop.currentItem = shop.menuTree[shop.cursor][0];
                        } else {
                            shop.currentItem = shop.menuTree[shop.category][shop.cursor];
                        }
                        // A description longer than one page is paged forward before any purchase
                        // is attempted.
                        if (GameUtils.pageStart + shop.counters2 < GameUtils.lineTokens.length) {
                            GameUtils.pageStart += shop.counters2;
                            shop.game.requestRedraw();
                            return;
                        }
                        // A nonzero purchaseLimits entry caps completed purchases, and reaching
                        // the cap shows the item's third text instead.
                        if (shop.purchaseLimits[shop.currentItem] != 0 && shop.counters[(shop.currentItem << 1)] >= shop.purchaseLimits[shop.currentItem]) {
                            shop.game.showMessage(shop.itemTexts[shop.currentItem][2], 0);
                        } else if (shop.currentItem >= 5 && shop.currentItem <= 8) {
                            if (shop.currentItem == 5) {
                                if (shop.counters[25] >= 10) {
                                    if (shop.game.activeScreen.count >= shop.game.activeScreen.capacity) {
                                        shop.game.showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u6682\u65f6\u4e0d\u80fd\u9886\u53d6\u3002", 0);
                                    } else {
                                        shop.purchaseItem();
                                    }
                                } else {
                                    shop.game.showMessage("\u6d88\u8d39\u91d1\u989d\u4e0d\u591f\uff0c\u6682\u65f6\u4e0d\u80fd\u9886\u53d6\u3002", 0);
                                }
                            } else if (shop.currentItem == 6) {
                                if (shop.counters[25] >= 6) {
                                    shop.purchaseItem();
                                } else {
                                    shop.game.showMessage("\u6d88\u8d39\u91d1\u989d\u4e0d\u591f\uff0c\u6682\u65f6\u4e0d\u80fd\u9886\u53d6\u3002", 0);
                                }
                            } else if (shop.currentItem == 7) {
                                if (shop.counters[25] >= 4) {
                                    shop.purchaseItem();
                                } else {
                                    shop.game.showMessage("\u6d88\u8d39\u91d1\u989d\u4e0d\u591f\uff0c\u6682\u65f6\u4e0d\u80fd\u9886\u53d6\u3002", 0);
                                }
                            } else if (shop.currentItem == 8) {
                                if (shop.counters[25] >= 16) {
                                    shop.purchaseItem();
                                } else {
                                    shop.game.showMessage("\u6d88\u8d39\u91d1\u989d\u4e0d\u591f\uff0c\u6682\u65f6\u4e0d\u80fd\u9886\u53d6\u3002", 0);
                                }
                            }
                        } else if (shop.keyCode == -6) {
                            // Items that need more than one message go through the confirmation
                            // state first. Single-message items send immediately.
                            if (shop.graphics3[shop.currentItem] > 1) {
                                shop.state = 1;
                            } else {
                                shop.game.repaint();
                                if (GameUtils.pageStart + shop.counters2 >= GameUtils.lineTokens.length) {
                                    shop.state = (byte)(SmsSender.getInstance(shop.game.isNight).sendMessage(true, shop.currentItem, shop.costs[shop.currentItem]) ? 4 : 3);
                                } else {
                                    GameUtils.pageStart += shop.counters2;
                                }
                            }
                        }
                    }
                }
            } else if (shop.state == 0) {
                // The top level always has three rows. A category has as many rows as its menuTree
                // row.
                final int count = (shop.category == -1) ? 3 : shop.menuTree[shop.category].length;
                if (shop.keyCode == -2) {
                    GameUtils.textDirty = 1;
                    // scrollTicks is the cursor's row inside the visible window. Moving past the
                    // window's last row scrolls the window by one instead.
                    ++shop.cursor;
                    ++shop.scrollTicks;
                    if (shop.scrollTicks >= shop.visibleCount) {
                        shop.scrollTicks = (byte)(shop.visibleCount - 1);
                        ++shop.scrollOffset;
                    }
                    // Moving down past the last row wraps to the top with the window reset.
                    if (shop.cursor >= count) {
                        shop.cursor = 0;
                        shop.scrollTicks = 0;
                        shop.scrollOffset = 0;
                    }
                } else if (shop.keyCode == -1) {
                    GameUtils.textDirty = 1;
                    --shop.cursor;
                    --shop.scrollTicks;
                    if (shop.scrollTicks < 0) {
                        shop.scrollTicks = 0;
                        --shop.scrollOffset;
                    }
                    // Moving up past row 0 wraps to the last row and shows the final window. For
                    // example, with count 5 and visibleCount 3 this gives cursor 4, scrollTicks 2,
                    // scrollOffset 2. With count 2 it gives scrollTicks 1 and offset 0.
                    if (shop.cursor < 0) {
                        shop.cursor = (byte)(count - 1);
                        shop.scrollTicks = (byte)(shop.visibleCount - 1);
                        if (shop.visibleCount > count) {
                            shop.scrollTicks = (byte)(count - 1);
                        }
                        shop.scrollOffset = (byte)(count - shop.visibleCount);
                        if (shop.scrollOffset < 0) {
                            shop.scrollOffset = 0;
                        }
                    }
                }
            }
        }
        final byte category = shop.category;
        // After the first key press the window shows 3 rows, not the 4 set in the constructor.
        this.visibleCount = 3;
        if ((this.game.mapData == -10 || this.game.mapData == -70) && null != this.game.shopScreen) {
            this.game.updateSound(this.game.shopScreen.targetId);
        }
        this.game.requestRedraw();
    }

    @Override
    protected final void paint(final Graphics g) {
        if (this.game.activeScreen.pendingView != null) {
            this.game.activeScreen.paint(g);
        } else if (this.game.menuScreen.pendingList != null) {
            this.game.menuScreen.update();
        }
        this.game.drawButtons();
        final ShopScreen shop = this;
        this.graphics2.setColor(16768391);
        shop.graphics2.fillRect(28, 69, 181, 191);
        if (shop.category == -1) {
            MainCanvas.drawSprite(shop.graphics2, 97, 0, 120, 160, 50);
            MainCanvas.drawSprite(shop.graphics2, 97, 0, 120, 160, 51);
            int slot = 0;
            // Rows are drawn from scrollOffset onward, 29 pixels apart, with slot counting the
            // on-screen position.
            for (int row = shop.scrollOffset; row < shop.scrollOffset + shop.visibleCount; ++row) {
                if (shop.cursor == row) {
                    MainCanvas.drawSprite(shop.graphics2, 97, 0, 121, 95 + slot * 29, 47);
                    shop.game.drawSmoothCursor(shop.graphics2, 156, 101 + slot * 29);
                }
                GameUtils.drawColoredText(shop.graphics2, shop.menuItems2[row][0], 120, 85 + slot * 29, 17, 11063149);
                ++slot;
            }
            // The description is laid out again only when textDirty is set, so paging through it
            // is kept across frames.
            if (GameUtils.textDirty == 1) {
                GameUtils.layoutText(shop.menuItems2[shop.cursor][1], 135, 0);
            }
            GameUtils.drawScrollingText(40, 52, 208, 2);
        } else {
            MainCanvas.drawSprite(shop.graphics2, 97, 0, 120, 160, 50);
            MainCanvas.drawSprite(shop.graphics2, 97, 0, 120, 160, 52);
            int slot = 0;
            for (int row = shop.scrollOffset; row < shop.scrollOffset + shop.visibleCount && row < shop.menuTree[shop.category].length; ++row) {
                MainCanvas.drawSprite(shop.graphics2, 97, 0, 113, 85 + slot * 29, 48);
                MainCanvas.drawSprite(shop.graphics2, 97, 0, 129, 85 + slot * 29, 48);
                if (shop.cursor == row) {
                    MainCanvas.drawSprite(shop.graphics2, 97, 0, 121, 88 + slot * 29, 47);
                    shop.game.drawSmoothCursor(shop.graphics2, 181, 94 + slot * 29);
                }
                GameUtils.drawColoredText(shop.graphics2, shop.itemTexts[shop.menuTree[shop.category][row]][0], 120, 78 + slot * 29, 17, 11063149);
                ++slot;
            }
            if (GameUtils.textDirty == 1) {
                GameUtils.layoutText(shop.itemTexts[shop.menuTree[shop.category][shop.cursor]][1], 135, 0);
            }
            // Category descriptions show three lines per page. This value also sets how far
            // confirm advances pageStart.
            shop.counters2 = 3;
            GameUtils.drawScrollingLines(52, 166, shop.counters2);
        }
        if (shop.state == 1) {
            // The remaining count is graphics3[item] minus the messages already sent.
            GameUtils.showMessage(new StringBuffer().append("\u60a8\u5df2\u53d1\u9001").append(shop.counters[(1 + (shop.currentItem << 1))]).append("\u6761\u77ed\u4fe1\uff0c\u8d2d\u4e70\u6b64\u9879\u8fd8\u9700\u53d1\u9001").append(shop.graphics3[shop.currentItem] - shop.counters[(1 + (shop.currentItem << 1))]).append("\u6761\u77ed\u4fe1\uff0c\u786e\u5b9a\u53d1\u9001\u77ed\u4fe1\u5417\uff1f").toString(), 8, -142);
        } else if (shop.state == 2) {
            if (shop.game.buttonImages == 103) {
                shop.game.showMessage("\u8d2d\u4e70\u6210\u529f\uff01\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f", 3);
            } else if (shop.currentItem != 5 && shop.currentItem != 6 && shop.currentItem != 7 && shop.currentItem != 8) {
                if (shop.currentItem == 4) {
                    shop.game.showMessage("\u8d2d\u4e70\u6210\u529f\uff01 \u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u3002\u65b0\u6e38\u620f\u540e\u6b64\u8ba1\u8d39\u70b9\u4e0d\u7528\u518d\u6b21\u8d2d\u4e70\u3002", 3);
                } else if (shop.currentItem == 2) {
                    shop.game.showMessage("\u8d2d\u4e70\u6210\u529f\uff01\u6ce8\u610f\u4fdd\u5b58\u6e38\u620f", 3);
                } else if (shop.currentItem == 1) {
                    shop.game.showMessage("\u8d2d\u4e70\u6210\u529f\uff01 \u81ea\u52a8\u4fdd\u5b58\u6e38\u620f\u3002", 2);
                } else {
                    GameUtils.showMessage("\u8d2d\u4e70\u6210\u529f\uff01 \u81ea\u52a8\u4fdd\u5b58\u6e38\u620f", 8, -142);
                }
            } else {
                GameUtils.showMessage("\u9886\u53d6\u6210\u529f\uff01 \u81ea\u52a8\u4fdd\u5b58\u6e38\u620f", 8, -142);
            }
        } else if (shop.state == 3) {
            GameUtils.showMessage("\u8d2d\u4e70\u5931\u8d25\uff01", 8, -142);
        } else if (shop.state == 4) {
            GameUtils.showMessage("\u53d1\u9001\u4e2d...", 8, -142);
        }
        GameUtils.drawTextColored(shop.graphics2, "\u77ed\u4fe1\u5546\u57ce", 120, 45, 17, 3);
        if (shop.category != -1) {
            GameUtils.drawPaletteText(4, new StringBuffer().append("\u5df2\u6d88\u8d39 ").append(shop.counters[25]).append("\u5143").toString(), 120, 260, 17);
        }
        this.game.drawLeftButton(shop.graphics2);
        this.game.drawRightButton(shop.graphics2);
    }

    /**
     * Called each frame. State 4 triggers purchaseItem exactly once, because purchaseItem always
     * leaves state 1 or 2. The success message clears after 50 ticks.
     */
    @Override
    protected final boolean isModal() {
        final ShopScreen shop = this;
        if (shop.state == 4) {
            shop.purchaseItem();
        } else if (shop.state == 2 && GameUtils.tick > 50) {
            shop.state = 0;
        }
        return true;
    }
}
