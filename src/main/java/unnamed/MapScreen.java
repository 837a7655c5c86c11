/*
 * Shows the world map as labeled boxes for the nodes of one area, lets the player step between
 * linked nodes with four direction keys, and leaves to the town or main screen on exit. enterMap
 * must run first: it loads the neighbor and position tables from data block 3, stores the old
 * uiState in previousState, sets uiState to -12 and selects the area and node holding
 * townScreen.mapId. paint and handleKey act only while uiState is -12, and both read nodePositions
 * rows as x, y and four neighbor indices. drawOverlay separately blits backBuffer at the right
 * edge with marker icons, using images cached on townScreen.
 */
package unnamed;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class MapScreen extends BaseScreen {
   /**
    * ARGB pixels drawn by drawOverlay with bufferWidth as scan length, right-aligned at x = 240 -
    * bufferWidth; nothing is drawn while it is null.
    */
   int[] backBuffer;
   /**
    * Scroll offset added to every node's pixel position; paint moves it toward the selected node
    * on each frame.
    */
   private short offsetX;
   private short offsetY;
   private byte selectedNode;
   /**
    * One row per node: [0] grid x (halved, then 12 px per unit), [1] grid y (6 px per unit),
    * [2..5] the node reached by each of the four direction keys, or -1 for none.
    */
   public byte[][] nodePositions;
   /**
    * One row per area listing the node indices drawn together; enterMap searches it for the
    * player's current map id.
    */
   public byte[][] neighborTable;
   /**
    * Stays -1 unless enterMap finds the map id in some area; paint then shows only a fixed
    * message.
    */
   private byte currentArea = -1;
   public Graphics screenGraphics;
   int bufferHeight = 0;
   int bufferWidth = 0;
   /**
    * Slots of [type, x, y, transform]: type 0 draws frameImage with that transform, type 1 draws
    * panelImage, any other type draws nothing.
    */
   byte[][] markers;
   MainCanvas game;
   /**
    * Used to center the selected node vertically in paint and to place it in enterMap.
    */
   private short viewHeight = 244;

   public MapScreen(MainCanvas game, int width, int height) {
      super(240, 320);
      // The base size is fixed at 240 by 320 whatever width and height are passed.
      this.markers = (byte[][])Array.newInstance(byte.class, new int[]{20, 4});
      this.game = game;
   }

   @Override
   public final void load() {
   }

   @Override
   public final boolean isModal() {
      return true;
   }

   @Override
   public final void unload() {
   }

   public final void drawOverlay() {
      if (this.backBuffer != null) {
         this.screenGraphics.drawRGB(this.backBuffer, 0, this.bufferWidth, 240 - this.bufferWidth, 0, this.bufferWidth, this.bufferHeight, true);
         // The three images are loaded on first use and stored on townScreen, so this screen and
         // the town screen share one copy; the head image sits at the town position divided by 10.
         if (this.game.townScreen.headImage == null) {
            this.game.townScreen.headImage = GameUtils.loadImage("/data/ui/head.png");
         }

         if (this.game.townScreen.panelImage == null) {
            this.game.townScreen.panelImage = GameUtils.loadImage("/data/ui/buy.png");
         }

         if (this.game.townScreen.frameImage == null) {
            this.game.townScreen.frameImage = GameUtils.loadImage("/data/ui/door.png");
         }

         this.screenGraphics.drawImage(this.game.townScreen.headImage, 240 - this.bufferWidth + this.game.townScreen.posX / 10, this.game.townScreen.posY / 10, 3);

         for(int slot = 0; slot < this.markers.length; ++slot) {
            if (this.markers[slot][0] == 0) {
               // Marker coordinates are doubled on screen: x 15 lands 30 px right of the buffer's
               // left edge.
               GameUtils.drawSpriteFrame(this.game.townScreen.frameImage, 0, 0, this.game.townScreen.frameImage.getWidth(), this.game.townScreen.frameImage.getHeight(), 240 - this.bufferWidth + this.markers[slot][1] * 20 / 10, this.markers[slot][2] * 20 / 10, 3, this.markers[slot][3], this.screenGraphics);
            } else if (this.markers[slot][0] == 1) {
               this.screenGraphics.drawImage(this.game.townScreen.panelImage, 240 - this.bufferWidth + this.markers[slot][1] * 20 / 10, this.markers[slot][2] * 20 / 10, 3);
            }
         }
      }
   }

   @Override
   public final void paint(Graphics graphics) {
      switch(this.game.uiState) {
      case -12:
         MainCanvas.fillBackground(this.screenGraphics, 16768391);
         this.game.drawLeftButton(this.screenGraphics);
         this.game.drawRightButton(this.screenGraphics);
         this.screenGraphics.setColor(10370331);
         // When enterMap found the map id in no area, only the fixed message is drawn and the clip
         // is never set.
         if (this.currentArea == -1) {
            GameUtils.drawText(this.screenGraphics, "\u672a\u77e5\u533a\u57df", 120, 150, 17);
            break;
         }

         if (this.currentArea != -1) {
            GameUtils.drawText(this.screenGraphics, this.game.cityNames[this.selectedNode], 120, 5, 17);
         }

         // Boxes scrolled past the map frame are cut at this 222 by 206 rectangle.
         this.screenGraphics.setClip(9, 27, 222, 206);
         // Target offset that brings the selected box near the middle: node x 10 gives 120 - 60 -
         // 25 = 35, so drawNode puts the box's left edge at 60 - 1 + 35 = 94, spanning to 166.
         short targetX = (short)(120 - this.nodePositions[this.selectedNode][0] / 2 * 12 - 25);
         // The offsets go through moveToward with step 10 instead of being set to the target
         // directly.
         this.offsetX = (short)GameUtils.moveToward(this.offsetX, targetX, 10);
         short targetY = (short)(this.viewHeight / 2 - this.nodePositions[this.selectedNode][1] * 6 - 15);
         this.offsetY = (short)GameUtils.moveToward(this.offsetY, targetY, 10);

         // Nodes with an empty position row are skipped; the selected node is drawn last so its
         // highlighted box lies on top.
         for(byte index = 0; index < this.neighborTable[this.currentArea].length; ++index) {
            byte node = this.neighborTable[this.currentArea][index];
            if (this.nodePositions[node].length > 0) {
               this.drawNode(false, (byte)12, (byte)6, (byte)3, node);
            }
         }

         this.drawNode(true, (byte)12, (byte)6, (byte)3, this.selectedNode);
         GameUtils.resetClip();
         this.game.drawStatusText("\u63092,4,6,8\u952e\u79fb\u52a8\u5730\u56fe");
         break;
      default:
         break;
      }
   }

   @Override
   public final void handleKey(int key) {
      switch(this.game.uiState) {
      case -12:
         // The confirm key does nothing here; every key is cleared afterwards so it is handled
         // once.
         if (!this.game.isConfirmKey()) {
            if (key == -7) {
               // The right soft key returns to the town when the map was opened from state -10,
               // and to the main menu (state 99) otherwise.
               if (this.game.previousState == -10) {
                  this.game.townScreen.returnToTown();
               } else {
                  this.game.petScreen.returnToMain();
               }
            } else if (key != 48) {
               // Key codes -1 to -4 map in order to slots 2 to 5 of the selected node's row; a row
               // shorter than 6 or a slot of -1 keeps the selection.
               byte[] directionKeys = new byte[]{-1, -2, -3, -4};

               for(byte direction = 0; direction < directionKeys.length; ++direction) {
                  if (key == directionKeys[direction]) {
                     if (this.nodePositions[this.selectedNode].length >= 6 && this.nodePositions[this.selectedNode][direction + 2] != -1) {
                        this.selectedNode = this.nodePositions[this.selectedNode][direction + 2];
                     }
                     break;
                  }
               }
            } else {
               // Key code 48 goes back to the town whichever state opened the map.
               this.game.townScreen.returnToTown();
            }
         }

         this.game.clearKey();
         break;
      default:
         break;
      }
   }

   @Override
   public final int processAction(int action) {
      return this.result;
   }

   /**
    * Draws a 72 by 36 box at the node's grid position plus the offset, with the name split into
    * lines of three characters 14 px apart (starts 0, 3, 6 give 0, 14, 28). For the selected node
    * it also blinks the head icon, visible on 5 of every 7 ticks, at the center of the box of the
    * player's own map id rather than of the selected node.
    */
   private void drawNode(boolean selected, byte cellWidth, byte cellHeight, byte charsPerLine, int node) {
      int left = this.nodePositions[node][0] / 2 * 12 - 1 + this.offsetX;
      int top = this.nodePositions[node][1] * 6 - 1 + this.offsetY;
      if (selected) {
         this.screenGraphics.setColor(90997);
      } else {
         this.screenGraphics.setColor(5652787);
      }

      // The fill is one pixel larger on each side than the outline drawn below, leaving a border.
      this.screenGraphics.fillRect(left - 1, top - 1, 72 + 2, 36 + 2);
      if (selected) {
         this.screenGraphics.setColor(65023);
      } else {
         this.screenGraphics.setColor(16768922);
      }

      this.screenGraphics.drawRect(left, top, 72, 36);
      byte length = (byte)this.game.cityNames[node].length();

      for(byte start = 0; start < length; start += 3) {
         GameUtils.drawText(this.screenGraphics, this.game.cityNames[node].substring(start, Math.min(length, start + 3)), this.nodePositions[node][0] / 2 * 12 + 36 + this.offsetX, this.nodePositions[node][1] * 6 + this.offsetY + start * 14 / 3, 17);
      }

      if (selected && GameUtils.tick % 7 < 5) {
         int headX = this.nodePositions[this.game.townScreen.mapId][0] / 2 * 12 - 1 + this.offsetX;
         int headY = this.nodePositions[this.game.townScreen.mapId][1] * 6 - 1 + this.offsetY;
         if (this.game.townScreen.headImage == null) {
            this.game.townScreen.headImage = GameUtils.loadImage("/data/ui/head.png");
         }

         this.screenGraphics.drawImage(this.game.townScreen.headImage, headX + (72 >> 1), headY + (36 >> 1), 3);
      }
   }

   /**
    * Saves the current uiState in previousState so the right soft key knows where to return, then
    * selects the player's map id. If the id appears in several areas, the break ends only that
    * area's scan, so the last matching area is kept; if it appears in none, node 0 stays selected
    * with currentArea -1.
    */
   final void enterMap(boolean saveCursor) {
      byte[] data = MainCanvas.loadData(3);
      ResourceReader.getInstance();
      ResourceReader.readPosition = 2;
      // The second argument is no offset: the tables are read one after the other from position 2.
      this.neighborTable = ResourceReader.getInstance().readByteArray2(data, 0);
      this.nodePositions = ResourceReader.getInstance().readByteArray2(data, 0);
      if (saveCursor) {
         GameUtils.saveCursor();
      }

      this.game.previousState = this.game.uiState;
      this.game.uiState = -12;
      this.currentArea = -1;
      this.selectedNode = 0;

      for(byte area = 0; area < this.neighborTable.length; ++area) {
         byte index = 0;
         while(index < this.neighborTable[area].length) {
            if (this.game.townScreen.mapId != this.neighborTable[area][index]) {
               ++index;
               continue;
            }

            this.currentArea = area;
            this.selectedNode = this.game.townScreen.mapId;
            // Offsets are set directly here so the first paints move from a point near the
            // player's node.
            this.offsetX = (short)(120 - this.nodePositions[this.selectedNode][0] * 5 - 15);
            this.offsetY = (short)(this.viewHeight - this.nodePositions[this.selectedNode][1] * 5 - 15);
            break;
         }
      }

      this.game.switchScreen(109, true, true);
   }
}
