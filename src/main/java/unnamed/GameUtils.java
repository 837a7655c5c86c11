/*
 * Static helpers for a 240x320 MIDP game screen, covering byte-level reading and writing, random
 * numbers, sprite loading into GameData caches, tokenised text layout and drawing, bitmap digit
 * drawing with floating number effects, menu cursor movement, record store persistence and
 * full-screen effects. The methods share mutable static state instead of taking it as arguments.
 * readOffset is one cursor used by every byte reader, writer and packer. canvasGraphics is the
 * target for every draw call that takes no Graphics. cursorX, cursorY, scrollOffset and
 * moveDirection are shared by the cursor steppers. layoutText builds the token tables that the
 * text drawers later walk, and spawnEffect fills the slots that updateEffects animates once per
 * frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

public final class GameUtils {
   /**
    * Shared byte cursor for readByte, readInt, writeByte and writeInt, which each advance it. The
    * pack and unpack helpers and the sprite loaders reset it to 0, so a caller must set it before
    * a run of reads and must not interleave two such runs.
    */
   public static int readOffset = 0;
   private static String numberText;
   /**
    * Target of every drawing helper that takes no Graphics argument. It must be assigned before
    * any of them runs. resetClip assumes it covers a 240x320 surface.
    */
   public static Graphics canvasGraphics;
   public static GraphicsHelper graphicsHelper;
   /**
    * One horizontal strip per digit font, loaded by reloadNumberImages. Digit d sits at x = d *
    * advance, cell 10 holds the glyph drawn by drawFrame and cell 11 the glyph drawn before signed
    * numbers. Images 4 and 5 are drawn whole, and image 6 supplies the side pieces for font 0.
    */
   private static Image[] numberImages;
   public static int blobOffset;
   /**
    * Selects which per-frame effect consumes effectFrames: 1 is the vertical shake, 2 the blink
    * and 3 the flash.
    */
   public static byte transitionState;
   /**
    * Scratch rows of tokens used only while layoutText runs. appendToken replaces the row at
    * lineIndex, and the buffer is dropped once the final tables are built.
    */
   private static short[][] lineBuffer;
   public static byte marginX;
   /**
    * Last directional input. -1 and -2 decrease and increase the row or list position, -3 and -4
    * decrease and increase the column, and moveCursor treats -128 specially.
    */
   public static int moveDirection;
   public static short lineWidthPx;
   public static byte cursorX;
   private static int digitWidth;
   private static short charsPerLine;
   public static byte cursorY;
   private static int digitHeight;
   /**
    * Used in two ways: stepSelection reads it as the first visible list item, while moveCursor
    * reads it as the current page number.
    */
   public static byte scrollOffset;
   private static int digitFontIndex;
   public static byte savedCursorY;
   public static byte savedScrollOffset;
   private static byte savedX;
   private static byte savedY;
   public static Font smallFont;
   /**
    * Width in pixels of one wide glyph in smallFont. It serves as the indent step in layoutText,
    * the reveal step in drawTextLines and the unit for computeLayout.
    */
   public static final byte charWidthUnit;
   public static final short[][] spriteOffsets;
   private static int lastRandom;
   private static Random random;
   /**
    * Per-font digit cell widths. Its length (seven) also sets how many number images are loaded.
    */
   private static byte[] digitAdvances;
   private static byte[] digitHeights;
   public static int[] clipSave;
   /**
    * Cleared when an effect expires. Nothing shown here fills it.
    */
   private static int[][] effectSlots;
   public static byte activeEffectCount;
   /**
    * Twenty effect slots of eight ints each.
    */
   private static int[][] effects;
   /**
    * Row chosen by an effect's type field; element 2 is the lifetime in frames that updateEffects
    * compares the age against.
    */
   private static byte[][] effectTypes;
   /**
    * Maps a transform index to a javax.microedition.lcdui.game.Sprite transform constant. Entries
    * i and i+4 differ only by a horizontal mirror, for example 0 (none) and 2 (mirror), so
    * facingRotations can flip a sprite by adding 4.
    */
   private static int[] regionTransforms;
   private static byte[][] facingRotations;
   /**
    * Anchors per facing: 20 is TOP|LEFT and 24 is TOP|RIGHT. With offsetSigns negating x offsets,
    * facing 1 mirrors the whole sprite about its x.
    */
   private static int[] facingAnchors;
   private static byte[] offsetSigns;
   /**
    * First line drawn from the scroll table. -1 means no text has been laid out for it, and
    * drawScrollingText then draws nothing.
    */
   public static short pageStart;
   public static String[] lineTexts;
   /**
    * Each row is a flat list of pairs. (segment index, x) draws lineTexts[segment] at that x, and
    * (-1, code) switches the colour to palette[code].
    */
   public static short[][] lineTokens;
   /**
    * Line currently being revealed by drawTextLines, or the first line drawn by drawLinesFrom. -1
    * means no page text is loaded.
    */
   public static short currentLine;
   private static String[] pageTexts;
   public static short[][] pageTokens;
   /**
    * Pixel width of the current line already revealed by drawTextLines. It wraps to 0 after
    * passing 240.
    */
   public static short scrollX;
   private static byte scrollDelay;
   /**
    * Indexed by colour escape codes 0-7 in laid-out text.
    */
   private static int[] palette;
   /**
    * Characters that may follow '#' in layoutText input, matched by position. Indexes 0-7 select a
    * colour, 8 indents by one wide glyph, 9 starts a new line and 10 centres the text up to the
    * next terminator.
    */
   private static char[] escapeCodes;
   private static int fillColor;
   private static int strokeColor;
   private static byte lineIndex;
   public static int textWidthAccum;
   public static byte effectFrames;
   /**
    * Frame counter driving the pulse of a selected drawBox.
    */
   public static short tick;
   public static short panelHeight;
   public static byte spacing;
   private static final int[][] themeColors;
   public static byte lastSelection;
   public static byte pageNumber;
   /**
    * Grid shape used by moveCursor (rows is the row length in flat indexes) and cellCount (15 by
    * default).
    */
   public static byte columns;
   public static byte rows;
   public static byte cellCount;
   /**
    * Set when moveCursor crosses a page: moveDelta is 1 going back and -1 going forward, and
    * moveFlag is 1.
    */
   public static int moveDelta;
   public static int moveFlag;
   /**
    * Used in two ways: drawScrollingText stores its negative scroll offset here, and moveCursor
    * sets it to 1 on any input other than -128.
    */
   public static short scrollTicks;
   public static int textMode;
   public static int scrollY;
   /**
    * Kept open between recordStoreAccess calls until mode 3 or 4 closes it.
    */
   private static RecordStore recordStore;
   static final String[] elementNames;
   public static final int[] colorPalette;

   /**
    * Moves the cursor over a grid spread across pageCount pages. Horizontal moves run in reading
    * order across rows and pages, and vertical moves stay in the same column and cross pages at
    * the top or bottom edge. Both wrap from the last page to the first and back. Example with 3
    * columns, 5 rows and 2 pages: -4 at (2,4) on page 0 goes to (0,0) on page 1, and a second pass
    * at the end of page 1 returns to page 0.
    */
   public static byte stepCursorWrap(int pageCount, int columnCount, int rowCount) {
      if(moveDirection == -4) {
         if(cursorX < columnCount - 1) {
            ++cursorX;
         } else if(cursorY < rowCount - 1) {
            ++cursorY;
            cursorX = 0;
         } else if(cursorX == columnCount - 1 && cursorY == rowCount - 1) {
            if(pageNumber < pageCount - 1) {
               ++pageNumber;
               cursorX = 0;
               cursorY = 0;
            } else {
               pageNumber = 0;
               cursorX = 0;
               cursorY = 0;
            }
         }
      } else if(moveDirection == -3) {
         if(cursorX > 0) {
            --cursorX;
         } else if(cursorY > 0) {
            --cursorY;
            cursorX = (byte)(columnCount - 1);
         } else if(cursorX == 0 && cursorY == 0) {
            if(pageNumber > 0) {
               --pageNumber;
               cursorX = (byte)(columnCount - 1);
               cursorY = (byte)(rowCount - 1);
            } else {
               pageNumber = (byte)(pageCount - 1);
               cursorX = (byte)(columnCount - 1);
               cursorY = (byte)(rowCount - 1);
            }
         }
      } else if(moveDirection == -1) {
         if(cursorY > 0) {
            --cursorY;
         } else if(pageNumber > 0) {
            --pageNumber;
            cursorY = (byte)(rowCount - 1);
         } else {
            pageNumber = (byte)(pageCount - 1);
            cursorY = (byte)(rowCount - 1);
         }
      } else {
         // Any other direction value changes nothing and reports -1.
         if(moveDirection != -2) {
            return -1;
         }

         if(cursorY < rowCount - 1) {
            ++cursorY;
         } else if(pageNumber < pageCount - 1) {
            ++pageNumber;
            cursorY = 0;
         } else {
            pageNumber = 0;
            cursorY = 0;
         }
      }

      return 0;
   }

   /**
    * Moves within a single grid with wrap-around. Bit 16 of axisMask enables horizontal moves and
    * bit 1 enables vertical ones, and a move on a disabled axis returns -1 with nothing changed.
    * Example: with 4 columns, -3 at cursorX 0 goes to cursorX 3.
    */
   public static byte stepCursorSelect(int columnCount, int rowCount, int axisMask, int unused1, int unused2) {
      if(moveDirection == -4 && (axisMask & 16) > 0) {
         if(cursorX < columnCount - 1) {
            ++cursorX;
            // The literal argument 0 makes resetCursorIfZero clear cursorY, so every horizontal
            // move lands on row 0.
            resetCursorIfZero(0);
         } else {
            cursorX = 0;
            resetCursorIfZero(0);
         }
      } else if(moveDirection == -3 && (axisMask & 16) > 0) {
         if(cursorX > 0) {
            --cursorX;
            resetCursorIfZero(0);
         } else {
            cursorX = (byte)(columnCount - 1);
            resetCursorIfZero(0);
         }
      } else if(moveDirection == -1 && (axisMask & 1) > 0) {
         if(cursorY > 0) {
            --cursorY;
         } else {
            cursorY = (byte)(rowCount - 1);
         }
      } else {
         if(moveDirection != -2 || (axisMask & 1) <= 0) {
            return -1;
         }

         if(cursorY < rowCount - 1) {
            ++cursorY;
         } else {
            cursorY = 0;
         }
      }

      return 0;
   }

   /**
    * Returns the byte at readOffset, then advances the cursor by one.
    */
   public static byte readByte(byte[] data) {
      return data[readOffset++];
   }

   /**
    * Clears the sign bit so the remainder falls in 0..bound-1. If the result equals the previous
    * one it is doubled modulo bound to avoid an immediate repeat, for example bound 10 with last 3
    * turns a draw of 3 into 6. A repeated 0 stays 0. bound must be positive or the remainder
    * throws ArithmeticException.
    */
   public static int nextRandom(int bound) {
      int value = (random.nextInt() & Integer.MAX_VALUE) % bound;
      if(value == lastRandom) {
         value = (value << 1) % bound;
      }

      lastRandom = value;
      return value;
   }

   /**
    * Returns a value in [from, to), with from itself when the bounds are equal so that nextRandom
    * is never called with 0.
    */
   public static int randomBetween(int from, int to) {
      return from == to?from:from + nextRandom(to - from);
   }

   /**
    * Steps current toward target by at most step and snaps to target when closer than that.
    * Example: 10 toward 15 by 3 gives 13, and the next call gives 15.
    */
   public static int moveToward(int current, int target, int step) {
      if(target > current) {
         current = target - current < step?target:current + step;
      } else if(target < current) {
         current = current - target < step?target:current - step;
      }

      return current;
   }

   public static int stringPixelWidth(String text) {
      return smallFont.stringWidth(text);
   }

   /**
    * Reads four bytes big-endian from readOffset and advances it by 4; writeInt is the matching
    * writer.
    */
   public static int readInt(byte[] data) {
      return (data[readOffset++] & 255) << 24 | (data[readOffset++] & 255) << 16 | (data[readOffset++] & 255) << 8 | data[readOffset++] & 255;
   }

   /**
    * Decodes the whole array as a little-endian value whose width is the array length. The 1- and
    * 2-byte casts sign-extend, so {0xFF,0xFF} adds 255 and then (short)0xFF00 = -256, giving -1.
    * For 4 bytes the top byte shifted by 24 carries the sign. Any other length returns 0.
    */
   public static long readLittleEndian(byte[] data) {
      long value = 0;
      int length = data.length;

      for(int index = 0; index < length; ++index) {
         switch(length) {
         case 1:
            value += (byte)((data[index] & 255) << (index << 3));
            break;
         case 2:
            value += (short)((data[index] & 255) << (index << 3));
            break;
         case 4:
            value += (data[index] & 255) << (index << 3);
            break;
         case 8:
            value += (long)(data[index] & 255) << (index << 3);
         }
      }

      return value;
   }

   public static String decodeUtf16(byte[] data, int offset, int charCount) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < charCount; ++index) {
         buffer.append((char)((data[offset + (index << 1)] << 8) + (255 & data[offset + (index << 1) + 1])));
      }

      return buffer.toString();
   }

   /**
    * Returns null if the image can't be created, after printing the stack trace. Callers get a
    * null slot rather than an exception.
    */
   public static Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Cuts the 20x20 cell at column index from a horizontal strip, for example index 3 starts at x
    * 60.
    */
   public static Image loadNumberedIcon(String path, int index) {
      return Image.createImage(loadImage(path), 20 * index, 0, 20, 20, 0);
   }

   /**
    * Moves value 12 toward zero and clamps to 0 when its magnitude is 12 or less: 20 gives 8 and
    * -5 gives 0. The other parameters are ignored.
    */
   public static short shiftTowardZero(int value, int unused1, int unused2, boolean unusedFlag) {
      return (short)(value > 0 && value - 12 > 0?value - 12:(value < 0 && value + 12 < 0?value + 12:0));
   }

   public static void resetText() {
      pageTexts = null;
      pageTokens = null;
      currentLine = -1;
   }

   /**
    * Loads sprite set index (80 and above, mapped by index - 80) only when its images are not
    * cached. The four tables must be read in this order because ResourceReader reads the file
    * sequentially from readPosition, which is reset to 0 first. Each image file is named by the
    * set path plus its image code.
    */
   public static void loadSpriteSet(int index) {
      if(GameData.spriteImages[index] == null) {
         byte[] data = ResourceReader.getInstance().loadResource(GameData.spriteSetPaths[index - 80] + ".a", -1);
         readOffset = 0;
         ResourceReader.readPosition = 0;
         GameData.spriteImageCodes[index] = ResourceReader.getInstance().readByteArray(data, 2);
         GameData.spriteClips[index] = ResourceReader.getInstance().readShortArray(data, 2);
         GameData.spriteFrames[index] = ResourceReader.getInstance().readShortTable(data, 2);
         GameData.spriteAnims[index] = ResourceReader.getInstance().readShortTable(data, 2);
         GameData.spriteImages[index] = new Image[GameData.spriteImageCodes[index].length];

         for(int frame = 0; frame < GameData.spriteImageCodes[index].length; ++frame) {
            GameData.spriteImages[index][frame] = loadImage(GameData.spriteSetPaths[index - 80] + GameData.spriteImageCodes[index][frame] + ".png");
         }
      }

   }

   /**
    * Typewriter display of the page table. Lines before currentLine are drawn in full, and the
    * current line is clipped to x + scrollX. Each call widens that reveal by half a wide glyph and
    * moves to the next line after 240 px. Lines are 20 px apart, and once every line is shown a
    * prompt is drawn at bottom centre instead.
    */
   public static void drawTextLines(int x, int y) {
      for(int line = 0; line <= currentLine && line < pageTokens.length; ++line) {
         if(line == currentLine) {
            // Restricting the clip hides the unrevealed part of the current line. resetClip at the
            // end of each line lifts it before the next.
            canvasGraphics.setClip(0, 0, x + scrollX, 320);
         }

         for(int token = 0; token < pageTokens[line].length; token += 2) {
            if(pageTokens[line][token] == -1) {
               if(pageTokens[line][token + 1] == 0) {
                  // Colour code 0 gives a 0xFFFFFF fill here, while drawScrollingLines and
                  // drawLinesFrom use 0 for the same code.
                  strokeColor = fillColor = 16777215;
                  strokeColor = 13767497;
               } else {
                  strokeColor = fillColor = palette[pageTokens[line][token + 1]];
               }
            } else {
               // Anchor 20 is TOP|LEFT, and the token's x is relative to the x passed in.
               drawBorderedText(canvasGraphics, pageTexts[pageTokens[line][token]], pageTokens[line][token + 1] + x, y, 20, fillColor);
            }
         }

         resetClip();
         y += 20;
      }

      if(currentLine >= pageTokens.length) {
         canvasGraphics.setColor(palette[0]);
         // Anchor 33 is HCENTER|BOTTOM, placing the prompt centred at the screen's bottom edge.
         drawText(canvasGraphics, "按0键继续", 120, 313, 33);
      } else {
         // With charWidthUnit 12, the reveal grows 6 px per frame, so a line takes 41 frames to
         // pass 240.
         scrollX = (short)(scrollX + charWidthUnit / 2);
         if(scrollX > 240) {
            scrollX = 0;
            ++currentLine;
         }
      }

   }

   /**
    * Shows cell 10 of the chosen font strip by shifting the strip left ten cells under a one-cell
    * clip.
    */
   public static final void drawFrame(int x, int y, int font) {
      canvasGraphics.setClip(x, y, digitAdvances[font], digitHeights[font]);
      canvasGraphics.drawImage(numberImages[font], x - 10 * digitAdvances[font], y, 0);
      resetClip();
   }

   /**
    * Draws the scroll table inside a clip of the given height. Text that fits in visibleLines is
    * drawn still. Longer text waits scrollDelay frames, then rises one pixel per frame and
    * restarts with a new 10-frame pause after passing its full height, at 18 px per line, less 5.
    * Example: 10 lines restart once scrollTicks drops below -175.
    */
   public static void drawScrollingText(int height, int x, int y, int visibleLines) {
      if(pageStart != -1) {
         canvasGraphics.setClip(0, y - 2, 240, height);
         if(lineTokens.length <= visibleLines) {
            drawScrollingLines(x, y, 24);
         } else {
            if(scrollDelay > 0) {
               --scrollDelay;
            } else {
               --scrollTicks;
            }

            if(scrollTicks < -lineTokens.length * 18 + 5) {
               scrollTicks = 0;
               scrollDelay = 10;
            }

            drawScrollingLines(x, y + 5 + scrollTicks, 24);
         }

         resetClip();
      }

   }

   /**
    * Draws through drawNumber onto canvasGraphics.
    */
   public static final void drawNumberAligned(int value, int x, int y, int align, int font) {
      drawNumber(canvasGraphics, value, x, y, align, font);
   }

   // slot layout: 0 value, 1 age, 2 x, 3 y, 4 align, 5 font, 6 type, 7 active
   static void spawnEffect(int value, int x, int y, int unused1, int font, int unused2) {
      // Fonts 0 and 1 store the value as non-positive; drawNumber prints its magnitude either way.
      if(font == 0 || font == 1) {
         value = -Math.abs(value);
      }

      // Takes the highest-numbered free slot. When all twenty are active the effect is dropped
      // without notice.
      for(int slot = effects.length - 1; slot >= 0; --slot) {
         if(effects[slot][7] == 0) {
            effects[slot][7] = 1;
            effects[slot][0] = value;
            effects[slot][1] = 0;
            effects[slot][2] = x;
            // Alignment 2 makes drawNumber leave room for and draw the sign glyph before the
            // digits.
            effects[slot][4] = 2;
            effects[slot][3] = y;
            effects[slot][5] = font;
            effects[slot][6] = 0;
            break;
         }
      }

   }

   /**
    * Draws with the first colour of the chosen theme row.
    */
   public static void drawPaletteText(int theme, String text, int x, int y, int anchor) {
      drawBorderedText(canvasGraphics, text, x, y, anchor, themeColors[theme][0]);
   }

   /**
    * Returns nothing; the token array grown by two is stored into lineBuffer[lineIndex]. Callers
    * therefore pass that same row as tokens. A null row starts a new two-element array.
    */
   private static void appendToken(int token, short value, short[] tokens) {
      short[] result = null;
      if(tokens == null) {
         result = new short[2];
         result[0] = (short)token;
         result[1] = value;
      } else {
         result = new short[tokens.length + 2];
         System.arraycopy(tokens, 0, result, 0, tokens.length);
         result[tokens.length] = (short)token;
         result[tokens.length + 1] = value;
      }

      lineBuffer[lineIndex] = result;
   }

   /**
    * Breaks text into segments and per-line token rows that fit width pixels. Plain characters
    * collect into the current segment, which is closed at each '#' escape, at overflow and at the
    * end of the text. target 0 stores the result as the scroll table and target 1 as the page
    * table, and any other target discards it. At most 20 lines and 40 segments fit, since larger
    * counts overrun the fixed buffers.
    */
   public static void layoutText(String text, int width, int target) {
      scrollTicks = 0;
      scrollDelay = 10;
      lineBuffer = new short[20][];
      StringBuffer[] segments = new StringBuffer[40];
      short segmentCount = 0;
      boolean inSegment = false;
      lineIndex = 0;
      short x = 0;
      short length = (short)text.length();
      short color = 0;
      int segmentWidth = 0;
      // Every line starts with a colour token, and the first line uses code 0.
      appendToken(-1, (short)0, lineBuffer[lineIndex]);
      int pos = 0;

      while(pos < length) {
         // 35 is '#'. An escape always spans two characters, so a '#' must not be the last
         // character.
         if(text.charAt(pos) == 35) {
            // Closes the pending segment at x and moves x past its measured width, so text after
            // the escape continues on the same line.
            if(inSegment) {
               appendToken(segmentCount, x, lineBuffer[lineIndex]);
               ++segmentCount;
               x = (short)(x + segmentWidth);
            }

            byte code = 0;

            // Linear search of escapeCodes. A character not in the table is skipped with no
            // effect.
            while(code < escapeCodes.length) {
               if(escapeCodes[code] != text.charAt(pos + 1)) {
                  ++code;
               } else {
                  // Remembers the colour so that later forced line breaks repeat it on their new
                  // line.
                  if(code >= 0 && code <= 7) {
                     appendToken(-1, (short)code, lineBuffer[lineIndex]);
                     color = (short)code;
                  } else if(code == 8) {
                     // Indents by one wide glyph. If that passes width, the indent moves to the
                     // start of a new line.
                     x = (short)(x + charWidthUnit);
                     if(x > width) {
                        x = (short)charWidthUnit;
                        ++lineIndex;
                     }
                  } else if(code == 9) {
                     ++lineIndex;
                     x = 0;
                     appendToken(-1, color, lineBuffer[lineIndex]);
                  } else if(code == 10) {
                     // Centring measures from after the escape to the next "#回" and subtracts the
                     // width of each two-character escape inside. Example: width 200 and a 120 px
                     // span give x = 40. The terminator must appear later in the text.
                     int markPos = pos + 2;
                     int endPos = text.indexOf("#回", markPos);
                     textWidthAccum = smallFont.stringWidth(text.substring(pos + 2, endPos));

                     // escape codes inside the centred span take no width
                     while(markPos < endPos) {
                        markPos = text.indexOf("#", markPos + 1);
                        if(markPos < endPos) {
                           textWidthAccum -= smallFont.stringWidth(text.substring(markPos, markPos + 2));
                        }
                     }

                     x = (short)(width - textWidthAccum >> 1);
                  }
                  break;
               }
            }

            pos += 2;
            // Text that ends in an escape after characters on its line counts that line here.
            if(pos >= length && x > 0) {
               ++lineIndex;
            }

            inSegment = false;
         } else {
            // A new segment starts here; segmentWidth resets only when a new StringBuffer is
            // created.
            if(segments[segmentCount] == null) {
               segmentWidth = 0;
               segments[segmentCount] = new StringBuffer();
            }

            segments[segmentCount].append(text.charAt(pos));
            segmentWidth += smallFont.charWidth(text.charAt(pos));
            // On overflow the character just added is removed, the segment is closed on the
            // current line and a new line starts at x 0 with the current colour. pos is not
            // advanced, so the same character is retried as the start of the next segment.
            if(x + segmentWidth > width) {
               segments[segmentCount].deleteCharAt(segments[segmentCount].length() - 1);
               segmentWidth -= smallFont.charWidth(text.charAt(pos));
               appendToken(segmentCount, x, lineBuffer[lineIndex]);
               ++segmentCount;
               ++lineIndex;
               x = 0;
               appendToken(-1, color, lineBuffer[lineIndex]);
            } else {
               // The final character closes its segment and counts its line, because lineIndex
               // here means the number of completed lines.
               if(pos >= length - 1) {
                  appendToken(segmentCount, x, lineBuffer[lineIndex]);
                  ++segmentCount;
                  ++lineIndex;
               }

               ++pos;
            }

            inSegment = true;
         }
      }

      // Copies only the completed lines and built segments into right-sized arrays.
      short[][] lines = new short[lineIndex][];

      for(int line = 0; line < lineIndex; ++line) {
         lines[line] = lineBuffer[line];
      }

      String[] texts = new String[segmentCount];

      for(int segment = 0; segment < segmentCount; ++segment) {
         texts[segment] = segments[segment].toString();
      }

      lineBuffer = null;
      if(target == 0) {
         lineTexts = null;
         lineTokens = null;
         lineTexts = texts;
         lineTokens = lines;
         pageStart = 0;
      } else if(target == 1) {
         pageTexts = null;
         pageTokens = null;
         pageTexts = texts;
         pageTokens = lines;
         currentLine = 0;
      }

   }

   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws the magnitude of value with a digit font, clipping one cell of the strip per digit; any
    * existing clip is saved and restored. Align 0 starts at x and align 1 ends at x. Align 2
    * shifts one cell right and draws the sign glyph in the freed cell. Example: value 305, width
    * 7, align 1, x 100 puts digits at 79, 86 and 93. Fonts 4 and 5 ignore value and draw their
    * whole image anchored TOP|HCENTER.
    */
   private static void drawNumber(Graphics g, int value, int x, int y, int align, int font) {
      if(font != 4 && font != 5) {
         clipSave[0] = g.getClipX();
         clipSave[1] = g.getClipY();
         clipSave[2] = g.getClipWidth();
         clipSave[3] = g.getClipHeight();
         digitWidth = digitAdvances[font];
         digitHeight = digitHeights[font];
         digitFontIndex = font;
         numberText = String.valueOf(Math.abs(value));
         int length = numberText.length();
         // Font 0 reserves 15 px on the left for its frame piece; align 0 overrides this and
         // starts at x.
         int startX = font == 0?x + 15:x;
         switch(align) {
         case 0:
            startX = x;
            break;
         case 1:
            startX = x - length * digitWidth;
            break;
         case 2:
            startX += digitWidth;
         }

         for(byte index = 0; index < length; ++index) {
            int digitX = startX + index * digitWidth;
            // clipRect intersects with the saved clip, so digits never draw outside the caller's
            // clip; restoring after each digit undoes the narrowing.
            g.clipRect(digitX, y, digitWidth, digitHeight);
            g.drawImage(numberImages[digitFontIndex], digitX - (numberText.charAt(index) - 48) * digitWidth, y, 0);
            g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
         }

         // Frames the digits with the left 15 px of image 6 and a 16 px slice of it after the
         // digits, each under its own clip.
         if(font == 0) {
            g.setClip(x, y, 15, digitHeight);
            g.drawImage(numberImages[6], x, y, 20);
            g.setClip(x + 15 + length * digitWidth + 7, y, 16, digitHeight);
            g.drawImage(numberImages[6], x + 15 + length * digitWidth + 7 - 15 - 7, y, 20);
            g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
         }

         if(align == 2) {
            int signX = startX - digitWidth;
            g.setClip(signX, y, digitWidth, digitHeight);
            g.drawImage(numberImages[digitFontIndex], signX - 11 * digitWidth, y, 0);
         }

         g.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
      } else {
         g.drawImage(numberImages[font], x, y, 17);
      }

   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y, anchor);
   }

   /**
    * Only sets the colour and draws the string once; no border is drawn.
    */
   public static void drawBorderedText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws four black copies offset one pixel left, right, up and down around (x, y+2), then the
    * coloured text on top. The whole text therefore sits 2 px below y. The last parameter is
    * ignored.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int unused) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 2, anchor);
      g.drawString(text, x - 1, y + 2, anchor);
      g.drawString(text, x, y + 2 + 1, anchor);
      g.drawString(text, x, y + 2 - 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y + 2, anchor);
   }

   /**
    * Each frame row holds groups of four shorts: clip id, x offset, y offset and transform index.
    * A clip entry is five shorts: image index, source x, source y, width and height. For facing 1
    * the x offset is negated, the anchor becomes TOP|RIGHT and the transform index maps to its
    * mirrored pair, drawing the sprite flipped about x.
    */
   public static void drawSprite(Graphics g, Image[] images, short[] clips, short[][] frames, int frame, int x, int y, int facing) {
      for(int part = 0; part < frames[frame].length; part += 4) {
         drawSpriteFrame(images[clips[frames[frame][part] * 5]], clips[frames[frame][part] * 5 + 1], clips[frames[frame][part] * 5 + 2], clips[frames[frame][part] * 5 + 3], clips[frames[frame][part] * 5 + 4], x + frames[frame][part + 1] * (int)offsetSigns[facing], frames[frame][part + 2] + y, facingAnchors[facing], facingRotations[facing][frames[frame][part + 3]], g);
      }

   }

   /**
    * Nudges TOP|LEFT parts down one pixel and TOP|RIGHT parts down and one pixel left; any other
    * anchor draws unchanged.
    */
   public static void drawSpriteFrame(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transformIndex, Graphics g) {
      if(anchor == facingAnchors[0]) {
         g.drawRegion(image, srcX, srcY, width, height, regionTransforms[transformIndex], x, y + 1, anchor);
      } else if(anchor == facingAnchors[1]) {
         g.drawRegion(image, srcX, srcY, width, height, regionTransforms[transformIndex], x - 1, y + 1, anchor);
      } else {
         g.drawRegion(image, srcX, srcY, width, height, regionTransforms[transformIndex], x, y, anchor);
      }

   }

   /**
    * The black square is one pixel larger than the body so it shows as a right and bottom shadow;
    * selection adds two nested outlines.
    */
   public static void drawPanel(boolean selected, int y) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRoundRect(9, y + 6, 44, 44, 4, 4);
      canvasGraphics.setColor(5055750);
      canvasGraphics.fillRoundRect(9, y + 6, 43, 43, 4, 4);
      if(selected) {
         canvasGraphics.setColor(65490);
         canvasGraphics.drawRoundRect(9, y + 6, 43, 43, 4, 4);
         canvasGraphics.setColor(180896);
         canvasGraphics.drawRoundRect(10, y + 7, 41, 41, 4, 4);
      }

   }

   /**
    * Draws a black backing, a one-pixel top line and a body of the given height at full screen
    * width less margins; selection adds three nested outlines.
    */
   public static void drawBar(boolean selected, int y, int height) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(3, y + 14, 234, height + 4);
      canvasGraphics.setColor(9861993);
      canvasGraphics.fillRect(4, y + 15, 232, 1);
      canvasGraphics.setColor(15774558);
      canvasGraphics.fillRect(4, y + 16, 232, height);
      if(selected) {
         canvasGraphics.setColor(65490);
         canvasGraphics.drawRect(3, y + 14, 234, height + 3);
         canvasGraphics.setColor(180896);
         canvasGraphics.drawRect(4, y + 15, 232, height + 2);
         canvasGraphics.setColor(96355);
         canvasGraphics.drawRect(4, y + 16, 232, height);
      }

   }

   /**
    * Width and height shrink by one after the fill so the outlines fit inside it. When selected,
    * the outer and inner outlines pulse with tick: |tick % 10 - 5| * 8 runs 0..40, giving a fade
    * of 0..102 that darkens a fixed colour. Example: tick 0 gives fade 102 and red 243 * 153 / 255
    * = 145.
    */
   public static void drawBox(boolean selected, int x, int y, int width, int height) {
      canvasGraphics.setColor(16768391);
      canvasGraphics.fillRoundRect(x, y, width, height, 10, 10);
      --width;
      --height;
      canvasGraphics.setColor(8474692);
      canvasGraphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
      canvasGraphics.setColor(13271579);
      canvasGraphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
      int fade;
      if(selected) {
         fade = (Math.abs(tick % 10 - 5) << 3) * 255 / 100;
         canvasGraphics.setColor((243 * (255 - fade) / 255 << 16) + (222 * (255 - fade) / 255 << 8) + 16 * (255 - fade) / 255);
         canvasGraphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 10, 10);
         canvasGraphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
      }

   }

   /**
    * Writes value as four big-endian bytes at readOffset and advances it by 4, matching readInt.
    */
   public static void writeInt(byte[] data, int value) {
      data[readOffset++] = (byte)(value >>> 24);
      data[readOffset++] = (byte)(value >> 16);
      data[readOffset++] = (byte)(value >> 8);
      data[readOffset++] = (byte)value;
   }

   /**
    * Uses a roll in 0..99, so percent 0 or less is never true and 100 or more is always true.
    */
   public static boolean chance(int percent) {
      return nextRandom(100) < percent;
   }

   /**
    * Mode 4 closes the store and mode 3 closes and deletes it. Any other mode opens or creates it,
    * and a new store is filled with 90 records whose first byte is -1. The eighth added record, ID
    * 8 since record IDs start at 1, gets 320 bytes and the rest 160. Mode 1 returns recordId's
    * bytes, mode 2 overwrites that record and mode 0 only prepares the store. Errors are printed
    * and yield null.
    */
   public static byte[] recordStoreAccess(int recordId, byte[] data, int mode) {
      try {
         if(mode == 4) {
            if(recordStore != null) {
               recordStore.closeRecordStore();
               recordStore = null;
            }
         } else if(mode == 3) {
            if(recordStore != null) {
               recordStore.closeRecordStore();
               recordStore = null;
            }

            RecordStore.deleteRecordStore("sword3105");
         } else {
            if(recordStore == null) {
               recordStore = RecordStore.openRecordStore("sword3105", true);
            }

            if(recordStore.getNumRecords() == 0) {
               byte[] slot = new byte[160];
               slot[0] = -1;
               byte[] largeSlot = new byte[320];
               largeSlot[0] = -1;

               for(int record = 0; record < 90; ++record) {
                  if(record == 7) {
                     recordStore.addRecord(largeSlot, 0, largeSlot.length);
                  } else {
                     recordStore.addRecord(slot, 0, slot.length);
                  }
               }
            }

            if(mode == 1) {
               return recordStore.getRecord(recordId);
            }

            if(mode == 2) {
               recordStore.setRecord(recordId, data, 0, data.length);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * The resource starts with a big-endian 16-bit length followed by that many bytes, and one read
    * fills the array. Any exception, including a missing resource or a length above 32767 that
    * reads as negative, yields null.
    */
   public static byte[] readResource(String path) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), path));
         data = new byte[stream.readShort()];
         stream.read(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Skips one header byte, then index length-prefixed entries, and returns the next entry. Any
    * failure yields null.
    */
   public static byte[] readResourceEntry(String name, int index) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), "/" + name));
         stream.readByte();

         for(byte entry = 0; entry < index; ++entry) {
            stream.skip((long)stream.readShort());
         }

         data = new byte[stream.readShort()];
         stream.read(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Same entry layout as readResourceEntry, read from memory. Example: {h, 0,2, a,b, 0,1, c}
    * gives {a,b} for index 0 and {c} for index 1, since each skip moves past the two length bytes
    * plus the entry.
    */
   public static byte[] extractEntry(byte[] data, int index) {
      int offset = 1;

      for(int entry = 0; entry < index; ++entry) {
         int length = (data[offset++] & 255) << 8;
         offset = offset + 1 + (length | data[offset] & 255);
      }

      byte[] entryData = new byte[(data[offset++] & 255) << 8 | data[offset] & 255];
      System.arraycopy(data, offset + 1, entryData, 0, entryData.length);
      return entryData;
   }

   /**
    * Resets readOffset and leaves it at the end of the output; four big-endian bytes per value.
    */
   public static byte[] packInts(int[] values) {
      readOffset = 0;
      byte[] data = new byte[values.length << 2];

      for(int index = 0; index < values.length; ++index) {
         writeInt(data, values[index]);
      }

      return data;
   }

   /**
    * Two big-endian bytes per value; resets readOffset and leaves it at the end.
    */
   public static byte[] packShorts(short[] values) {
      readOffset = 0;
      int count = values.length;
      byte[] data = new byte[count << 1];

      for(int index = 0; index < count; ++index) {
         short value = values[index];
         data[readOffset++] = (byte)(value >> 8);
         data[readOffset++] = (byte)value;
      }

      return data;
   }

   /**
    * Reads whole four-byte groups from the start; any leftover bytes past a multiple of 4 are
    * ignored.
    */
   public static int[] unpackInts(byte[] data) {
      readOffset = 0;
      int count = data.length / 4;
      int[] values = new int[count];

      for(int index = 0; index < count; ++index) {
         values[index] = readInt(data);
      }

      return values;
   }

   /**
    * Reads a resource under /data/doc/ and skips its first two bytes. The rest is decoded as
    * little-endian 16-bit chars and split at '\n'. Each stored line drops the character just
    * before its newline, such as the '\r' of a CRLF pair, and text after the last newline is not
    * stored. An IOException leaves the content empty and gives an empty array; a failure while
    * splitting gives null.
    */
   public static String[] readTextLines(String name) {
      name = "/data/doc/" + name;
      String content = "";
      InputStream stream = null;
      try {
         stream = ContextHolder.getResourceAsStream("".getClass(), name);
         byte[] bytes = new byte[stream.available()];
         stream.skip(2L);
         stream.read(bytes);
         stream.close();
         StringBuffer buffer = new StringBuffer("");
         int pos = 0;
         while (pos < bytes.length) {
            int low = bytes[pos++];
            if (low < 0) {
               low += 256;
            }
            int high = bytes[pos++];
            if (high < 0) {
               high += 256;
            }
            buffer.append((char) (low + (high << 8)));
         }
         content = buffer.toString();
      } catch (IOException e) {
         // swallowed
      }
      String[] lines = null;
      Vector list = new Vector();
      int cursor = 0;
      int lineStart = 0;

      try {
         for(int index = 0; index < content.length(); ++index) {
            // The length test can never match inside the loop, so only a newline ends a line.
            if(content.charAt(index) == 10 || index == content.length()) {
               list.addElement(content.substring(lineStart, cursor - 1));
               lineStart = cursor + 1;
            }

            ++cursor;
         }

         lines = new String[list.size()];

         for(int index = 0; index < list.size(); ++index) {
            lines[index] = (String)list.elementAt(index);
         }
      } catch (Exception e) {
         lines = null;
      }

      return lines;
   }

   /**
    * Same decoding as readTextLines but from memory, starting after two bytes. Lines keep every
    * character up to their newline, and trailing text after the last newline is dropped. Any
    * exception gives null.
    */
   public static String[] decodeLines(byte[] data) {
      String[] lines;

      try {
         StringBuffer buffer = new StringBuffer("");
         int pos = 2;

         while(pos < data.length) {
            int low = data[pos++];
            if(low < 0) {
               low += 256;
            }

            int high = data[pos++];
            if(high < 0) {
               high += 256;
            }

            buffer.append((char)(low + (high << 8)));
         }

         String text = buffer.toString();
         Vector list = new Vector();
         int lineStart = 0;
         int cursor = 0;

         for(int index = 0; index < text.length(); ++index) {
            if(text.charAt(index) == 10 || index == text.length()) {
               list.addElement(text.substring(lineStart, cursor));
               lineStart = cursor + 1;
            }

            ++cursor;
         }

         lines = new String[list.size()];

         for(int index = 0; index < list.size(); ++index) {
            lines[index] = (String)list.elementAt(index);
         }
      } catch (Exception e) {
         lines = null;
      }

      return lines;
   }

   /**
    * Greedy wrapping by measured width, one character at a time. When the next character would
    * overflow, the line is stored and the loop index steps back so that character starts the next
    * line. Example: with width 30 and 12 px glyphs, five characters give lines of 2, 2 and 1. At
    * most 50 lines fit, and empty text gives an empty array.
    */
   public static StringBuffer[] wrapText(String text, int width) {
      StringBuffer[] lines = new StringBuffer[50];
      StringBuffer measured = new StringBuffer();
      StringBuffer line = new StringBuffer();
      StringBuffer remaining = new StringBuffer(text);
      int length = text.length();
      int lastLine = -1;
      boolean lineDone = false;

      for(int index = 0; index < length; ++index) {
         measured.append(remaining.charAt(0));
         if(smallFont.stringWidth(measured.toString()) <= width) {
            line.append(remaining.charAt(0));
            remaining.deleteCharAt(0);
         } else {
            --index;
            measured = new StringBuffer();
            lineDone = true;
            ++lastLine;
         }

         if(index == length - 1 && !lineDone) {
            lineDone = true;
            ++lastLine;
         }

         if(lineDone) {
            lineDone = false;
            lines[lastLine] = line;
            line = new StringBuffer();
         }
      }

      StringBuffer[] result = new StringBuffer[lastLine + 1];
      System.arraycopy(lines, 0, result, 0, lastLine + 1);
      return result;
   }

   /**
    * Reads big-endian pairs from the start and resets readOffset; an odd trailing byte is ignored.
    */
   public static short[] unpackShorts(byte[] data) {
      readOffset = 0;
      int count = data.length >> 1;
      short[] values = new short[count];

      for(int index = 0; index < count; ++index) {
         values[index] = (short)((data[readOffset++] & 255) << 8 | data[readOffset++] & 255);
      }

      return values;
   }

   /**
    * Widens each byte to a short, replacing negative bytes with ResourceReader's toUnsigned
    * result.
    */
   private static short[] toUnsignedShorts(byte[] data, boolean unused) {
      short[] values = new short[data.length];

      for(int index = 0; index < data.length; ++index) {
         values[index] = data[index];
         if(data[index] < 0) {
            values[index] = (short)ResourceReader.getInstance().toUnsigned(data[index]);
         }
      }

      return values;
   }

   /**
    * Row and column counts are stored as a signed byte plus 100, so a count byte of -100 means 0
    * rows. Values are little-endian pairs read from readOffset, which ends past the table.
    */
   public static short[][] readShortTable(byte[] data) {
      short[][] table = new short[data[readOffset++] + 100][];

      for(int row = 0; row < table.length; ++row) {
         table[row] = new short[data[readOffset++] + 100];

         for(int column = 0; column < table[row].length; ++column) {
            table[row][column] = (short)((data[readOffset++] & 255) | (data[readOffset++] & 255) << 8);
         }
      }

      return table;
   }

   /**
    * Widens each byte with sign extension, keeping the row lengths.
    */
   private static short[][] toShortTable(byte[][] data) {
      short[][] table = new short[data.length][];

      for(int row = 0; row < data.length; ++row) {
         table[row] = new short[data[row].length];

         for(int column = 0; column < data[row].length; ++column) {
            table[row][column] = (short)data[row][column];
         }
      }

      return table;
   }

   /**
    * Truncates toward zero, so 7 at 50% gives 3; value * percent must fit in an int.
    */
   static final int percentOf(int value, int percent) {
      return value * percent / 100;
   }

   /**
    * Expects ascending cumulative thresholds out of 100. Example: with {30, 80, 100}, a roll of 45
    * picks 1. A roll no threshold exceeds falls back to 0.
    */
   public static int weightedPick(byte[] thresholds) {
      int roll = nextRandom(100);

      int index;
      for(index = 0; index < thresholds.length; ++index) {
         if(roll < thresholds[index]) {
            return index;
         }
      }

      index = 0;
      return index;
   }

   /**
    * Loads one strip per digit font, in the same order as digitAdvances.
    */
   public static void reloadNumberImages() {
      numberImages = null;
      numberImages = new Image[digitAdvances.length];

      for(int index = 0; index < numberImages.length; ++index) {
         numberImages[index] = loadImage("/data/ui/num" + index + ".png");
      }

   }

   /**
    * Like loadSpriteSet, but each image comes from GameData.magicImages keyed by image code. Sets
    * that share a code share one Image, and code 8 is read from its own path instead of the magic
    * folder.
    */
   public static void loadBattleSprite(int index) {
      if(GameData.spriteImages[index] == null) {
         byte[] data = ResourceReader.getInstance().loadResource(GameData.spriteSetPaths[index - 80] + ".a", -1);
         readOffset = 0;
         ResourceReader.readPosition = 0;
         GameData.spriteImageCodes[index] = ResourceReader.getInstance().readByteArray(data, 2);
         GameData.spriteClips[index] = ResourceReader.getInstance().readShortArray(data, 2);
         GameData.spriteFrames[index] = ResourceReader.getInstance().readShortTable(data, 2);
         GameData.spriteAnims[index] = ResourceReader.getInstance().readShortTable(data, 2);
         GameData.spriteImages[index] = new Image[GameData.spriteImageCodes[index].length];

         for(int frame = 0; frame < GameData.spriteImageCodes[index].length; ++frame) {
            if(GameData.spriteImageCodes[index][frame] == 8) {
               if(GameData.magicImages[GameData.spriteImageCodes[index][frame]] == null) {
                  GameData.magicImages[GameData.spriteImageCodes[index][frame]] = loadImage("/data/battle/67.png");
               }
            } else if(GameData.magicImages[GameData.spriteImageCodes[index][frame]] == null) {
               GameData.magicImages[GameData.spriteImageCodes[index][frame]] = loadImage("/data/battle/magic/" + GameData.spriteImageCodes[index][frame] + ".png");
            }

            GameData.spriteImages[index][frame] = GameData.magicImages[GameData.spriteImageCodes[index][frame]];
         }
      }

   }

   /**
    * Starts a blink lasting frames + 1 calls of flashBlink; the first argument is ignored.
    */
   public static void startBlink(int unused, int frames) {
      transitionState = 2;
      effectFrames = (byte)frames;
   }

   /**
    * Draws up to lineCount lines of the scroll table from pageStart, 18 px apart, at the given y,
    * which drawScrollingText offsets to scroll.
    */
   public static void drawScrollingLines(int x, int y, int lineCount) {
      int count = lineTokens.length;

      for(int line = pageStart; line < pageStart + lineCount && line < count; ++line) {
         for(int token = 0; token < lineTokens[line].length; token += 2) {
            if(lineTokens[line][token] == -1) {
               strokeColor = fillColor = palette[lineTokens[line][token + 1]];
               // Code 0 forces a fill of 0 after the palette lookup, overriding palette[0] for the
               // drawn text.
               if(lineTokens[line][token + 1] == 0) {
                  strokeColor = fillColor = 0;
                  strokeColor = 13767497;
               } else {
                  strokeColor = fillColor = palette[lineTokens[line][token + 1]];
               }
            } else {
               drawBorderedText(canvasGraphics, lineTexts[lineTokens[line][token]], lineTokens[line][token + 1] + x, y, 20, fillColor);
            }
         }

         y += 18;
      }

   }

   /**
    * Layers a black backing two pixels larger, a border-coloured body, and a fill inset by one
    * pixel.
    */
   public static void drawRoundedPanel(int x, int y, int width, int height) {
      canvasGraphics.setColor(0);
      canvasGraphics.fillRoundRect(x, y, width + 2, height + 2, 10, 10);
      canvasGraphics.setColor(9861993);
      canvasGraphics.fillRoundRect(x, y, width, height, 10, 10);
      canvasGraphics.setColor(16768391);
      canvasGraphics.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
   }

   /**
    * Unlike drawNumber, uses value as given and replaces the clip with each digit cell instead of
    * intersecting it. Any align other than 0 or 1 starts at x 0. Font 0 steps 9 px per digit while
    * its cells are 7 px wide. The saved clip is restored at the end.
    */
   public static final void drawNumberFixed(int value, int x, int y, int align, int font) {
      clipSave[0] = canvasGraphics.getClipX();
      clipSave[1] = canvasGraphics.getClipY();
      clipSave[2] = canvasGraphics.getClipWidth();
      clipSave[3] = canvasGraphics.getClipHeight();
      digitWidth = digitAdvances[font];
      digitHeight = digitHeights[font];
      digitFontIndex = font;
      numberText = String.valueOf(value);
      int length = numberText.length();
      int startX = 0;
      switch(align) {
      case 0:
         startX = x;
         break;
      case 1:
         startX = x - length * digitWidth;
      }

      for(byte index = 0; index < length; ++index) {
         int digitX = startX + index * (font == 0?9:digitWidth);
         canvasGraphics.setClip(digitX, y, digitWidth, digitHeight);
         canvasGraphics.drawImage(numberImages[digitFontIndex], digitX - (numberText.charAt(index) - 48) * digitWidth, y, 0);
      }

      canvasGraphics.setClip(clipSave[0], clipSave[1], clipSave[2], clipSave[3]);
   }

   /**
    * Splits text by character count rather than pixel width, using charsPerLine, so computeLayout
    * must run first or the division fails. Example: 30 characters with 14 per line give 3 lines
    * and a box 18 * 3 + 10 = 64 px tall. The box is never shorter than two lines, and a single
    * line is centred with 7 px extra top space.
    */
   public static void showMessage(String text, int unused, int y) {
      y += 275;
      int length = text.length();
      int lineCount = length % charsPerLine == 0?length / charsPerLine:length / charsPerLine + 1;

      drawBox(false, 2, y, 236, 18 * Math.max(2, lineCount) + 10);
      canvasGraphics.setColor(16777157);
      y += 4;
      if(lineCount == 1) {
         y += 7;
      }

      if(lineCount == 1) {
         drawBorderedText(canvasGraphics, text, 120, y, 17, 0);
      } else {
         for(int line = 0; line < lineCount; ++line) {
            drawBorderedText(canvasGraphics, text.substring(line * charsPerLine, Math.min(length, charsPerLine * (line + 1))), 8, y + 18 * line, 20, 0);
         }
      }

   }

   public static void drawTextColored(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void writeByte(byte[] data, int value) {
      data[readOffset++] = (byte)value;
   }

   /**
    * Keeps a separate store holding one 26-byte record, ID 1, created empty on first use. Mode 0
    * zeroes bytes 12 and 14 of it, mode 1 returns it, mode 2 overwrites it and mode 4 does
    * nothing. Errors are ignored, and every mode but 1 returns null.
    */
   public static byte[] saveSettings(byte[] data, int mode) {
      byte[] result;
      if(mode == 4) {
         result = null;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore("sword3Sms105", true);
            if(store.getNumRecords() == 0) {
               byte[] empty = new byte[26];
               store.addRecord(empty, 0, empty.length);
            }

            if(mode == 0) {
               byte[] record = store.getRecord(1);
               record[12] = 0;
               record[14] = 0;
               store.setRecord(1, record, 0, record.length);
            } else if(mode == 1) {
               return store.getRecord(1);
            }

            if(mode == 2) {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
         }

         result = null;
      }

      return result;
   }

   /**
    * Marks every slot inactive; other slot fields keep their old values until the slot is reused.
    */
   public static void clearEffects() {
      for(int slot = effects.length - 1; slot >= 0; --slot) {
         effects[slot][7] = 0;
      }

   }

   /**
    * Loads battle sprite index when its images are not cached. Below 27, a paired index borrows
    * from index - 1: within each block of nine, position 0 stands alone, blocks 0 and 2 pair even
    * indexes and block 1 pairs odd ones. For example 2 borrows from 1, 11 from 10, and 9 and 10
    * stand alone. Higher indexes load their own file but reuse any loaded image with the same
    * code.
    */
   public static void loadSprite(int index) {
      if(GameData.spriteImages[index] == null) {
         int sourceIndex = index;
         if(index < 27) {
            // mirrored variants share the sprite data of their neighbour
            if(index % 9 != 0) {
               if(index / 9 % 2 == 0) {
                  if(index % 2 == 0) {
                     sourceIndex = index - 1;
                  }
               } else if(index % 2 == 1) {
                  sourceIndex = index - 1;
               }
            }

            if(GameData.spriteImages[sourceIndex] == null) {
               byte[] data = ResourceReader.getInstance().loadResource(GameData.battleSpritePath + sourceIndex + ".a", -1);
               readOffset = 0;
               ResourceReader.readPosition = 0;
               GameData.spriteImageCodes[sourceIndex] = ResourceReader.getInstance().readByteArray(data, 2);
               GameData.spriteClips[sourceIndex] = ResourceReader.getInstance().readShortArray(data, 2);
               GameData.spriteFrames[sourceIndex] = ResourceReader.getInstance().readShortTable(data, 2);
               GameData.spriteAnims[sourceIndex] = ResourceReader.getInstance().readShortTable(data, 2);
               GameData.spriteImages[sourceIndex] = new Image[GameData.spriteImageCodes[sourceIndex].length];

               for(int frame = 0; frame < GameData.spriteImageCodes[sourceIndex].length; ++frame) {
                  GameData.spriteImages[sourceIndex][frame] = loadImage(GameData.battleSpritePath + GameData.spriteImageCodes[sourceIndex][frame] + ".png");
               }
            }

            // The source file is read a second time so the borrowing index gets its own tables,
            // which the animation swap below can change without touching the source.
            if(sourceIndex != index) {
               byte[] data = ResourceReader.getInstance().loadResource(GameData.battleSpritePath + sourceIndex + ".a", -1);
               readOffset = 0;
               ResourceReader.readPosition = 0;
               GameData.spriteImageCodes[index] = ResourceReader.getInstance().readByteArray(data, 2);
               GameData.spriteClips[index] = ResourceReader.getInstance().readShortArray(data, 2);
               GameData.spriteFrames[index] = ResourceReader.getInstance().readShortTable(data, 2);
               GameData.spriteAnims[index] = ResourceReader.getInstance().readShortTable(data, 2);

               // The borrowing index reuses the source images but takes animations 5-9 as its
               // first five.
               for(int step = 0; step < 5; ++step) {
                  GameData.spriteAnims[index][step] = GameData.spriteAnims[index][step + 5];
               }

               GameData.spriteImages[index] = GameData.spriteImages[sourceIndex];
            }
         } else if(GameData.spriteImages[index] == null) {
            byte[] data = ResourceReader.getInstance().loadResource(GameData.battleSpritePath + index + ".a", -1);
            readOffset = 0;
            ResourceReader.readPosition = 0;
            GameData.spriteImageCodes[index] = ResourceReader.getInstance().readByteArray(data, 2);
            GameData.spriteClips[index] = ResourceReader.getInstance().readShortArray(data, 2);
            GameData.spriteFrames[index] = ResourceReader.getInstance().readShortTable(data, 2);
            GameData.spriteAnims[index] = ResourceReader.getInstance().readShortTable(data, 2);
            GameData.spriteImages[index] = new Image[GameData.spriteImageCodes[index].length];

            for(int frame = 0; frame < GameData.spriteImageCodes[index].length; ++frame) {
               boolean shared = false;

               // reuse an image already loaded for another sprite set
               for(int other = 0; other < GameData.spriteImageCodes.length; ++other) {
                  // An image is taken from the first other set holding the same code with its
                  // image already loaded; only codes found nowhere are loaded from disk.
                  if(GameData.spriteImageCodes != null && GameData.spriteImageCodes[other] != null) {
                     for(int otherFrame = 0; otherFrame < GameData.spriteImageCodes[other].length; ++otherFrame) {
                        if(other != index && GameData.spriteImageCodes[other][otherFrame] == GameData.spriteImageCodes[index][frame] && GameData.spriteImages[other] != null && GameData.spriteImages[other][otherFrame] != null) {
                           GameData.spriteImages[index][frame] = GameData.spriteImages[other][otherFrame];
                           shared = true;
                           break;
                        }
                     }
                  }
               }

               if(!shared) {
                  GameData.spriteImages[index][frame] = loadImage(GameData.battleSpritePath + GameData.spriteImageCodes[index][frame] + ".png");
               }
            }
         }
      }

   }

   /**
    * Scrolls a list of itemCount items through a window of visibleCount rows, with cursorY as an
    * absolute index. Example with 10 items and 4 visible: cursor 3 at offset 0 moving down gives
    * offset 1 and cursor 4. At either end the cursor stops without wrapping.
    */
   public static void stepSelection(int itemCount, int visibleCount) {
      if(moveDirection == -1) {
         if(scrollOffset > 0) {
            if(cursorY > scrollOffset) {
               --cursorY;
            } else {
               --scrollOffset;
               --cursorY;
            }
         } else if(cursorY > 0) {
            --cursorY;
         }
      } else if(moveDirection == -2) {
         if(scrollOffset + visibleCount < itemCount) {
            if(cursorY < scrollOffset + visibleCount - 1) {
               ++cursorY;
            } else {
               ++scrollOffset;
               ++cursorY;
            }
         } else if(cursorY < itemCount - 1) {
            ++cursorY;
         }

         // If the cursor passes the last item it is set to itemCount and the window pinned to the
         // final visibleCount items.
         if(cursorY >= itemCount) {
            cursorY = (byte)itemCount;
            scrollOffset = (byte)(itemCount - visibleCount);
         }
      }

   }

   /**
    * Draws up to lineCount lines of the page table from currentLine, 18 px apart, with no reveal
    * clipping.
    */
   public static void drawLinesFrom(int x, int y, int lineCount) {
      for(int line = currentLine; line < currentLine + lineCount && line < pageTokens.length; ++line) {
         for(int token = 0; token < pageTokens[line].length; token += 2) {
            if(pageTokens[line][token] == -1) {
               if(pageTokens[line][token + 1] == 0) {
                  strokeColor = fillColor = 0;
                  strokeColor = 13767497;
               } else {
                  strokeColor = fillColor = palette[pageTokens[line][token + 1]];
               }
            } else {
               drawBorderedText(canvasGraphics, pageTexts[pageTokens[line][token]], pageTokens[line][token + 1] + x, y, 20, fillColor);
            }
         }

         y += 18;
      }

   }

   /**
    * Advances, draws and expires each active effect once per frame. For ages 1 to 7 a number rises
    * 7 - age px, 21 px in total, and then holds its height. Even slots drift right and odd slots
    * left by one pixel per frame. A slot frees once its age reaches the lifetime of its type, 20
    * frames by default. activeEffectCount ends as the number drawn this frame.
    */
   public static final void updateEffects() {
      activeEffectCount = 0;

      for(int slot = effects.length - 1; slot >= 0; --slot) {
         if(effects[slot][7] == 1) {
            ++effects[slot][1];
            drawNumber(canvasGraphics, effects[slot][0], effects[slot][2], effects[slot][3], effects[slot][4], effects[slot][5]);
            if(effects[slot][1] <= 7) {
               effects[slot][3] -= 7 - effects[slot][1];
            }

            if(slot % 2 == 0) {
               ++effects[slot][2];
            } else {
               --effects[slot][2];
            }

            ++activeEffectCount;
            if(effects[slot][1] >= effectTypes[effects[slot][6]][2]) {
               effects[slot][7] = 0;
               effectSlots[slot] = null;
            }
         }
      }

   }

   /**
    * Same four tables as the other loaders but stored as bytes and widened here. Image code 127 is
    * read from the portrait root, and other codes from the folder named by index.
    */
   public static void loadResourceSprite(int index) {
      if(GameData.resourceImages[index] == null) {
         byte[] data = ResourceReader.getInstance().loadResource(GameData.portraitPath + index + "/" + index + ".a", -1);
         ResourceReader.readPosition = 0;
         GameData.resourceImageCodes[index] = ResourceReader.getInstance().readByteArray(data, 2);
         GameData.resourceClips[index] = toUnsignedShorts(ResourceReader.getInstance().readByteArray(data, 2), true);
         GameData.resourceFrames[index] = toShortTable(ResourceReader.getInstance().readByteArray2(data, 2));
         GameData.resourceAnims[index] = toShortTable(ResourceReader.getInstance().readByteArray2(data, 2));
         GameData.resourceImages[index] = new Image[GameData.resourceImageCodes[index].length];

         for(int frame = 0; frame < GameData.resourceImageCodes[index].length; ++frame) {
            if(GameData.resourceImageCodes[index][frame] == 127) {
               GameData.resourceImages[index][frame] = loadImage(GameData.portraitPath + GameData.resourceImageCodes[index][frame] + ".png");
            } else {
               GameData.resourceImages[index][frame] = loadImage(GameData.portraitPath + index + "/" + GameData.resourceImageCodes[index][frame] + ".png");
            }
         }
      }

   }

   /**
    * Moves a flat cursorY across pages of rowCount * columnCount cells, with scrollOffset as the
    * page. -1 and -2 step by columnCount and stop at the page edge. -3 and -4 step by one within
    * runs of rows cells and move to the adjacent page, wrapping between first and last, and record
    * the move in moveDelta and moveFlag. Example: pageSize 15, rows 5, -4 at 4 on page 0 of 2
    * gives page 1 and cursor 15.
    */
   public static void moveCursor(int pageCount, int rowCount, int columnCount) {
      if(moveDirection != -128) {
         scrollTicks = 1;
      }

      int pageSize = rowCount * columnCount;
      if(moveDirection == -1) {
         if(cursorY - columnCount >= scrollOffset * pageSize) {
            cursorY = (byte)(cursorY - columnCount);
         }
      } else if(moveDirection == -2) {
         if(cursorY + columnCount < (scrollOffset + 1) * pageSize) {
            cursorY = (byte)(cursorY + columnCount);
         }
      } else if(moveDirection == -3) {
         // Only at the start of a run does the move leave the page; it lands on the same run's
         // last cell on the previous page.
         if(cursorY % rows != 0) {
            --cursorY;
         } else {
            savedCursorY = cursorY;
            savedScrollOffset = scrollOffset;
            moveDelta = 1;
            moveFlag = 1;
            if(scrollOffset > 0) {
               --scrollOffset;
               cursorY = (byte)(cursorY - pageSize);
               cursorY = (byte)(cursorY + (rows - 1));
            } else {
               scrollOffset = (byte)(pageCount - 1);
               cursorY = (byte)(cursorY + (pageCount - 1) * pageSize);
               cursorY = (byte)(cursorY + (rows - 1));
            }
         }
      } else if(moveDirection == -4) {
         if((cursorY + 1) % rows != 0) {
            ++cursorY;
         } else {
            if(scrollOffset < pageCount - 1) {
               ++scrollOffset;
               cursorY = (byte)(cursorY + pageSize);
               cursorY = (byte)(cursorY - (rows - 1));
            } else {
               scrollOffset = 0;
               cursorY = (byte)(cursorY - (pageCount - 1) * pageSize);
               cursorY = (byte)(cursorY - (rows - 1));
            }

            moveFlag = 1;
            moveDelta = -1;
         }
      }

   }

   /**
    * Restores the full 240x320 clip that the clipped draws narrow.
    */
   public static void resetClip() {
      canvasGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * Uses the same pairing rule as loadSprite, applied to index - 80. Paired entries share
    * every array with their source.
    */
   public static void loadSpriteWithFallback(int index) {
      // Both branches end with index pointing at the very same arrays as its source, so changes
      // through one show in the other.
      if(GameData.resourceImages[index] == null) {
         int sourceIndex = index;
         int localIndex = index - 80;
         if(localIndex % 9 != 0) {
            if(localIndex / 9 % 2 == 0) {
               if(localIndex % 2 == 0) {
                  sourceIndex = index - 1;
               }
            } else if(localIndex % 2 == 1) {
               sourceIndex = index - 1;
            }
         }

         if(GameData.resourceImages[sourceIndex] != null) {
            GameData.resourceImageCodes[index] = GameData.resourceImageCodes[sourceIndex];
            GameData.resourceClips[index] = GameData.resourceClips[sourceIndex];
            GameData.resourceFrames[index] = GameData.resourceFrames[sourceIndex];
            GameData.resourceAnims[index] = GameData.resourceAnims[sourceIndex];
            GameData.resourceImages[index] = GameData.resourceImages[sourceIndex];
         } else {
            // The file number is the local number sourceIndex - 80.
            byte[] data = ResourceReader.getInstance().loadResource(GameData.battleSpritePath + (sourceIndex - 80) + ".a", -1);
            readOffset = 0;
            ResourceReader.readPosition = 0;
            GameData.resourceImageCodes[sourceIndex] = ResourceReader.getInstance().readByteArray(data, 2);
            GameData.resourceClips[sourceIndex] = ResourceReader.getInstance().readShortArray(data, 2);
            GameData.resourceFrames[sourceIndex] = ResourceReader.getInstance().readShortTable(data, 2);
            GameData.resourceAnims[sourceIndex] = ResourceReader.getInstance().readShortTable(data, 2);
            GameData.resourceImages[sourceIndex] = new Image[GameData.resourceImageCodes[sourceIndex].length];

            for(int frame = 0; frame < GameData.resourceImageCodes[sourceIndex].length; ++frame) {
               GameData.resourceImages[sourceIndex][frame] = loadImage(GameData.battleSpritePath + GameData.resourceImageCodes[sourceIndex][frame] + ".png");
            }

            GameData.resourceImageCodes[index] = GameData.resourceImageCodes[sourceIndex];
            GameData.resourceClips[index] = GameData.resourceClips[sourceIndex];
            GameData.resourceFrames[index] = GameData.resourceFrames[sourceIndex];
            GameData.resourceAnims[index] = GameData.resourceAnims[sourceIndex];
            GameData.resourceImages[index] = GameData.resourceImages[sourceIndex];
         }
      }

   }

   /**
    * Undoes any accumulated translation, including what shakeVertical applied.
    */
   public static void resetTranslate() {
      canvasGraphics.translate(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY());
   }

   /**
    * Clears cursorY only when value is 0.
    */
   private static void resetCursorIfZero(int value) {
      if(value == 0) {
         cursorY = 0;
      }

   }

   /**
    * While transitionState is 3 and frames remain, fills the whole screen each call and counts
    * down, running frames + 1 times.
    */
   public static void updateFlash() {
      if(effectFrames >= 0 && transitionState == 3) {
         --effectFrames;
         graphicsHelper.setColor(Integer.MIN_VALUE);
         canvasGraphics.fillRect(0, 0, 240, 320);
      }

   }

   /**
    * Translations add up, so alternating +1 and -1 in y jiggles the view by one pixel. After the
    * last frame resetTranslate clears whatever offset is left.
    */
   public static void shakeVertical() {
      if(effectFrames >= 0 && transitionState == 1) {
         byte[][] offsets = new byte[][]{{0, 1}, {0, -1}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};
         canvasGraphics.translate(offsets[effectFrames % 6][0], offsets[effectFrames % 6][1]);
         --effectFrames;
         if(effectFrames < 0) {
            resetTranslate();
         }
      }

   }

   /**
    * Fills the screen on even frame counts, so the flash alternates with normal frames. Each call
    * sleeps 80 ms on the calling thread.
    */
   public static void flashBlink() {
      if(effectFrames >= 0 && transitionState == 2) {
         if(effectFrames % 2 <= 0) {
            canvasGraphics.setColor(15658734);
            canvasGraphics.fillRect(0, 0, 240, 320);
         }

         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         --effectFrames;
      }

   }

   /**
    * Example: with charWidthUnit 12, charsPerLine is 19, lineWidthPx 228 and marginX 6.
    */
   public static void computeLayout() {
      charsPerLine = (short)(240 / charWidthUnit - 1);
      lineWidthPx = (short)(charsPerLine * charWidthUnit);
      marginX = (byte)(240 - lineWidthPx >> 1);
   }

   /**
    * Stores cursorX and cursorY for restoreCursor, and also resets scrollOffset.
    */
   public static void saveCursor() {
      scrollOffset = 0;
      savedX = cursorX;
      savedY = cursorY;
   }

   public static void restoreCursor() {
      cursorX = savedX;
      cursorY = savedY;
   }

   static {
      // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      smallFont = Font.getFont(0, 0, 8);
      // Measured on a wide CJK glyph so that charWidthUnit fits one full-width character.
      charWidthUnit = (byte)smallFont.charWidth('国');
      spriteOffsets = new short[45][];
      spriteOffsets[0] = new short[]{-17, 60};
      spriteOffsets[1] = new short[]{5, 70};
      spriteOffsets[2] = new short[]{1, 57};
      spriteOffsets[3] = new short[]{0, 0};
      spriteOffsets[4] = new short[]{0, 0};
      spriteOffsets[5] = new short[]{0, 0};
      spriteOffsets[6] = new short[]{0, 0};
      spriteOffsets[7] = new short[]{0, 0};
      spriteOffsets[8] = new short[]{0, 0};
      spriteOffsets[9] = new short[]{-4, 80};
      spriteOffsets[10] = new short[]{-16, 53};
      spriteOffsets[11] = new short[]{-11, 53};
      spriteOffsets[12] = new short[]{0, 0};
      spriteOffsets[13] = new short[]{0, 0};
      spriteOffsets[14] = new short[]{0, 0};
      spriteOffsets[15] = new short[]{0, 0};
      spriteOffsets[16] = new short[]{0, 0};
      spriteOffsets[17] = new short[]{0, 0};
      spriteOffsets[18] = new short[]{-7, 78};
      spriteOffsets[19] = new short[]{0, 60};
      spriteOffsets[20] = new short[]{13, 48};
      spriteOffsets[21] = new short[]{0, 0};
      spriteOffsets[22] = new short[]{0, 0};
      spriteOffsets[23] = new short[]{0, 0};
      spriteOffsets[24] = new short[]{0, 0};
      spriteOffsets[25] = new short[]{0, 0};
      spriteOffsets[26] = new short[]{0, 0};
      spriteOffsets[27] = new short[]{7, 57};
      spriteOffsets[28] = new short[]{-4, 64};
      spriteOffsets[29] = new short[]{6, 59};
      spriteOffsets[30] = new short[]{0, 0};
      spriteOffsets[31] = new short[]{0, 0};
      spriteOffsets[32] = new short[]{0, 0};
      spriteOffsets[33] = new short[]{0, 0};
      spriteOffsets[34] = new short[]{0, 0};
      spriteOffsets[35] = new short[]{0, 0};
      spriteOffsets[36] = new short[]{3, 54};
      spriteOffsets[37] = new short[]{0, 83};
      spriteOffsets[38] = new short[]{8, 80};
      spriteOffsets[39] = new short[]{0, 0};
      spriteOffsets[40] = new short[]{0, 0};
      spriteOffsets[41] = new short[]{0, 0};
      spriteOffsets[42] = new short[]{0, 0};
      spriteOffsets[43] = new short[]{0, 0};
      spriteOffsets[44] = new short[]{0, 0};
      lastRandom = 0;
      random = new Random();
      digitAdvances = new byte[]{7, 7, 7, 7, 7, 7, 7};
      digitHeights = new byte[]{23, 7, 7, 7, 7, 7, 7};
      clipSave = new int[4];
      effectSlots = new int[20][];
      activeEffectCount = 0;
      int[] effectDimensions = new int[2];
      effectDimensions[0] = 20;
      effectDimensions[1] = 8;
      // Builds a zero-filled int[20][8], so every slot starts inactive.
      effects = (int[][])Array.newInstance(Integer.TYPE, effectDimensions);
      effectTypes = new byte[][]{{1, 1, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}, {0, 0, 20}};
      regionTransforms = new int[]{0, 5, 3, 6, 2, 7, 1, 4};
      facingRotations = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
      facingAnchors = new int[]{20, 24};
      offsetSigns = new byte[]{1, -1};
      pageStart = -1;
      lineTexts = null;
      lineTokens = null;
      currentLine = -1;
      pageTexts = null;
      pageTokens = null;
      scrollX = -1;
      scrollDelay = 10;
      palette = new int[]{10105141, 16126520, 16277797, 41320, 38640, 16711932, 16777215, 0};
      escapeCodes = new char[]{'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中'};
      fillColor = 0;
      strokeColor = 0;
      lineIndex = 0;
      textWidthAccum = 0;
      // -1 means no timed effect is running; the effect methods act only while it is 0 or more.
      effectFrames = -1;
      tick = 0;
      panelHeight = 208;
      spacing = 2;
      themeColors = new int[][]{{4466451, 65490}, {0, 12456258}, {6819840, 14352223}, {5203829, 16777157}, {0, 13767497}, {16777215, 13767497}};
      lastSelection = -1;
      pageNumber = 0;
      columns = 3;
      rows = 5;
      cellCount = (byte)(columns * rows);
      moveDelta = 0;
      moveFlag = 0;
      scrollTicks = 1;
      elementNames = new String[]{"金", "木", "水", "火", "土", "无"};
      colorPalette = new int[]{14284534, 65310, 58623, 7471359, 13133077};
   }
}
