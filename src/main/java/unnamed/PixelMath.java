/*
 * Two static pixel helpers: an integer square-root search over a lazily built table of squares,
 * and a copy of an ARGB block into a second array under one of several flips or quarter turns. The
 * square table is the only state they keep between calls.
 */
package unnamed;

public final class PixelMath {
   private static int stepSize;
   private static int maxValue;
   /**
    * Entry i holds (i * stepSize) squared for i from 0 to maxValue / stepSize: 61 entries, from 0
    * to 90000.
    */
   private static int[] squareTable;

   static {
      byte[] order = new byte[8];
      order[0] = 0;
      order[1] = 5;
      order[2] = 3;
      order[3] = 6;
      order[4] = 2;
      order[5] = 7;
      order[6] = 1;
      order[7] = 4;
      stepSize = 5;
      maxValue = 300;
      squareTable = null;
   }

   // mode 0: smallest root whose square reaches value; mode 1: one less; -1 otherwise
   public static int sqrtBound(int value, int mode) {
      // The table is built on the first call and reused after that.
      if (squareTable == null) {
         squareTable = new int[maxValue / stepSize + 1];
         int stepSq = stepSize * stepSize;

         for(int index = squareTable.length - 1; index >= 0; --index) {
            squareTable[index] = index * index * stepSq;
         }
      }

      if (value < 0) {
         return -1;
      } else {
         // A fixed tree of comparisons narrows value to a block of five entries, the loop finds
         // the first entry not below value, and roots high - 4 to high are tried. For 50: block 2
         // (25 < 50 <= 100), roots 6 to 10, and 8 * 8 = 64 is the first to reach 50, so mode 0
         // gives 8 and mode 1 gives 7; for 49, root 7 matches exactly and mode 1 gives 6.
         int block;
         if (value <= squareTable[30]) {
            if (value <= squareTable[15]) {
               if (value <= squareTable[5]) {
                  for(block = 1; block <= 5 && value > squareTable[block]; ++block) {
                  }
               } else if (value <= squareTable[10]) {
                  for(block = 6; block <= 10 && value > squareTable[block]; ++block) {
                  }
               } else {
                  for(block = 11; block <= 15 && value > squareTable[block]; ++block) {
                  }
               }
            } else if (value <= squareTable[20]) {
               for(block = 16; block <= 20 && value > squareTable[block]; ++block) {
               }
            } else if (value <= squareTable[25]) {
               for(block = 21; block <= 25 && value > squareTable[block]; ++block) {
               }
            } else {
               for(block = 26; block <= 30 && value > squareTable[block]; ++block) {
               }
            }
         } else if (value <= squareTable[45]) {
            if (value <= squareTable[35]) {
               for(block = 31; block <= 35 && value > squareTable[block]; ++block) {
               }
            } else if (value <= squareTable[40]) {
               for(block = 36; block <= 40 && value > squareTable[block]; ++block) {
               }
            } else {
               for(block = 41; block <= 45 && value > squareTable[block]; ++block) {
               }
            }
         } else if (value <= squareTable[50]) {
            for(block = 46; block <= 50 && value > squareTable[block]; ++block) {
            }
         } else if (value <= squareTable[55]) {
            for(block = 51; block <= 55 && value > squareTable[block]; ++block) {
            }
         } else {
            for(block = 56; block <= 60 && value > squareTable[block]; ++block) {
            }
         }

         int high = block * stepSize;
         // The scan starts no lower than root 1, so value 0 yields 1 in mode 0 and 0 in mode 1;
         // values above 305 squared, and modes other than 0 and 1, fall through to -1.
         for(int root = high - stepSize + 1; root <= high; ++root) {
            if (root * root >= value) {
               if (mode == 0) {
                  return root;
               }

               if (mode == 1) {
                  return root - 1;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Reads source as height rows of width pixels, writes every pixel into target, which must hold
    * width * height entries, and returns target. Mode 5 turns a quarter clockwise and mode 6 a
    * quarter counterclockwise, both giving rows height wide; mode 3 turns half way, mode 1
    * reverses the row order, mode 2 mirrors each row. Modes 0, 4, 7 and other values leave target
    * untouched.
    */
   public static int[] rotatePixels(int[] source, int[] target, int width, int height, byte mode) {
      if (mode == 5) {
         for(int row = 0; row < height; ++row) {
            int rowStart = row * width;
            int column = -1 - row;
            int col = 0;

            for(int line = 1; col < width; ++line) {
               // line is always col + 1, so the index equals col * height + (height - 1 - row).
               target[line * height + column] = source[rowStart + col];
               ++col;
            }
         }
      } else if (mode == 3) {
         int last = width * height - 1;

         for(int row = 0; row < height; ++row) {
            int rowStart = row * width;
            int targetStart = last - row * width;

            for(int col = 0; col < width; ++col) {
               target[targetStart - col] = source[rowStart + col];
            }
         }
      } else if (mode == 6) {
         int lastCol = width - 1;

         for(int row = 0; row < height; ++row) {
            int targetStart = lastCol * height + row;
            int rowStart = row * width;

            for(int col = 0; col < width; ++col) {
               target[targetStart - col * height] = source[rowStart + col];
            }
         }
      } else if (mode != 0 && mode != 7) {
         if (mode == 1) {
            int lastRow = height - 1;

            for(int row = 0; row < height; ++row) {
               int rowStart = row * width;
               int targetStart = (lastRow - row) * width;

               for(int col = 0; col < width; ++col) {
                  target[targetStart + col] = source[rowStart + col];
               }
            }
         } else if (mode != 4 && mode == 2) {
            int lastCol = width - 1;

            for(int row = 0; row < height; ++row) {
               int rowStart = row * width;
               int targetEnd = rowStart + lastCol;

               for(int col = 0; col < width; ++col) {
                  target[targetEnd - col] = source[rowStart + col];
               }
            }
         }
      }

      return target;
   }
}
