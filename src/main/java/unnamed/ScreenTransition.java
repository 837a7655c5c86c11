/*
 * Draws one frame per call of a full-screen transition: a solid or fading color laid down in
 * stacked strips, a closing circle built from one quarter and its mirror images, or a grid of
 * cells each growing a soft disk, started ring by ring outward from the center. step and tick
 * advance only inside drawTransition, so the caller repeats the call each frame until it returns
 * true. resetState zeroes the counters and drops the pixel buffers before a new transition.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
   /**
    * Frame counter for the strip and circle types.
    */
   private int step;
   /**
    * Half-width in pixels of the circle's soft edge.
    */
   private int spread;
   /**
    * Alpha change per frame for the fades.
    */
   private int speed;
   /**
    * The animated types use only the low 24 bits as RGB; type 0 fills with the whole value, alpha
    * included.
    */
   private int baseColor;
   private int[] pixels;
   private int[] rotatedPixels;
   private int[] gradient;
   private int cellSize;
   /**
    * Half-width of the soft edge inside each cell of types 4 and 5.
    */
   private int edge;
   /**
    * Rises by 15 per frame for types 4 and 5; each cellSize of it starts one more ring.
    */
   private int tick;
   /**
    * One strip buffer is drawn this many times down the screen, so it needs only about 1 /
    * bandCount of the screen's pixels.
    */
   private int bandCount;
   /**
    * One cellSize by cellSize ARGB image per ring, allocated when the ring first becomes active;
    * ringFrames counts the frames each ring has been animated.
    */
   private int[][] ringPixels;
   private int[] ringFrames;
   private int counter;

   public ScreenTransition() {
      this.step = 0;
      this.spread = 20;
      this.speed = 5;
      this.baseColor = -2013265920;
      this.pixels = null;
      this.rotatedPixels = null;
      this.gradient = null;
      this.cellSize = 20;
      this.edge = 4;
      this.tick = 0;
      this.bandCount = 20;
      this.counter = 0;
   }

   public final void clearBuffers() {
      this.pixels = null;
      this.rotatedPixels = null;
      this.gradient = null;
      this.ringPixels = null;
      this.ringFrames = null;
   }

   /**
    * Restores the counters for a new transition and drops every buffer; baseColor becomes 0 here,
    * and tick is zeroed only for types 4 and 5.
    */
   public final void resetState(int mode, int type) {
      this.step = 0;
      this.spread = 20;
      this.speed = 5;
      this.baseColor = 0;
      if (type == 4) {
         this.tick = 0;
      } else if (type == 5) {
         this.tick = 0;
      }

      this.clearBuffers();
   }

   /**
    * Returns true on the call that draws the last frame; type 0 never does, and types above 5 draw
    * nothing and return false. x and y place only the strip types.
    */
   public final boolean drawTransition(Graphics g, byte type, int width, int height, int x, int y) {
      int color = this.baseColor & 16777215;
      int alpha = 0;
      if (type != 0 && type != 1 && type != 2) {
         if (type == 3) {
            // circular wipe drawn as one quarter and mirrored into the other three
            boolean done = false;
            // With spread 20 the step is 255 / 20 / 2 = 6, so alpha across the edge runs from 7 to
            // 247.
            int alphaStep = 255 / this.spread / 2;
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            // For a 240 by 320 screen halfWidth is 120 and radius 200, exactly the distance from
            // the center to a corner at (120, 160).
            int radius = halfWidth * 200 / 120;
            int radiusSq = radius * radius;
            if (this.gradient == null) {
               this.gradient = new int[radius];
            }

            // front starts at radius + spread and moves 6 inward per frame because step rises by
            // 3; once it passes -spread the previous step is drawn once more and the wipe ends.
            int front = radius + this.spread - (this.step << 1);
            if (front <= -this.spread) {
               done = true;
               --this.step;
               front = radius + this.spread - (this.step << 1);
            }

            if (this.pixels == null || this.pixels.length != halfWidth * halfHeight) {
               this.pixels = new int[halfWidth * halfHeight];
            }

            if (this.rotatedPixels == null || this.rotatedPixels.length != halfWidth * halfHeight) {
               this.rotatedPixels = new int[halfWidth * halfHeight];
            }

            for(int index = 0; index < this.gradient.length; ++index) {
               int distance = index - front;
               // Entries more than spread outside the front are opaque, those more than spread
               // inside are clear, the rest ramp between.
               int level = distance > this.spread ? 255 : distance < -this.spread ? 0 : 127 + distance * alphaStep;
               this.gradient[index] = color | level << 24;
            }

            int last = radius - 1;
            int inner = front - this.spread;
            if (inner < 0) {
               inner = 0;
            }

            // The limits and the gradient index scale squared distance by last / radiusSq, so the
            // ramp is laid out against squared distance from the center; pixels past the outer
            // limit are opaque black and those within the inner limit clear.
            int outerLimit = (front + this.spread) * radiusSq / last;
            int innerLimit = inner * radiusSq / last;

            for(int row = 0; row < halfHeight; ++row) {
               int rowSq = row * row;
               int rowStart = row * halfWidth;

               for(int col = 0; col < halfWidth; ++col) {
                  int distanceSq = rowSq + col * col;
                  if (distanceSq > outerLimit) {
                     this.pixels[rowStart + col] = -16777216;
                  } else if (distanceSq < innerLimit) {
                     this.pixels[rowStart + col] = 0;
                  } else {
                     this.pixels[rowStart + col] = this.gradient[last * distanceSq / radiusSq];
                  }
               }
            }

            if (this.pixels != null) {
               // The quarter goes to the bottom right with row 0 at the center; a mirror gives the
               // bottom left, a half turn the top left, a row reversal the top right. Each drawRGB
               // reads rotatedPixels before the next rotation overwrites it, which lets one buffer
               // serve all three.
               g.drawRGB(this.pixels, 0, halfWidth, halfWidth, halfHeight, halfWidth, halfHeight, true);
               g.drawRGB(PixelMath.rotatePixels(this.pixels, this.rotatedPixels, halfWidth, halfHeight, (byte)2), 0, halfWidth, 0, halfHeight, halfWidth, halfHeight, true);
               g.drawRGB(PixelMath.rotatePixels(this.pixels, this.rotatedPixels, halfWidth, halfHeight, (byte)3), 0, halfWidth, 0, 0, halfWidth, halfHeight, true);
               g.drawRGB(PixelMath.rotatePixels(this.pixels, this.rotatedPixels, halfWidth, halfHeight, (byte)1), 0, halfWidth, halfWidth, 0, halfWidth, halfHeight, true);
            }

            if (done) {
               this.clearBuffers();
               return true;
            }

            this.step += 3;
         } else if (type == 4 || type == 5) {
            // cell-based wipe spreading in rings from the screen center
            int alphaStep = 255 / ((this.edge << 1) + 1);
            int half = this.cellSize / 2;
            int radius = half * 200 / 120;
            int radiusSq = radius * radius;
            int activeRings = this.tick / this.cellSize + 1;
            int columns = width / this.cellSize;
            int rows = height / this.cellSize;
            int centerColumn = columns / 2;
            int centerRow = rows / 2;
            int[] ramp = new int[radius];
            if (this.ringPixels == null) {
               // The ring count is the rounded-up distance from the center cell to the far corner:
               // sqrtBound(36 + 64, 0) is 10. Cells later use mode 1, which gives 9 for that
               // corner and 0 for the center cell, both inside the array.
               this.ringPixels = new int[PixelMath.sqrtBound(centerColumn * centerColumn + centerRow * centerRow, 0)][];
            }

            if (this.ringFrames == null) {
               this.ringFrames = new int[this.ringPixels.length];
            }

            // Rings start one per cellSize of tick, capped at the ring count.
            if (activeRings > this.ringPixels.length) {
               activeRings = this.ringPixels.length;
            }

            for(int ring = 0; ring < activeRings; ++ring) {
               if (this.ringPixels[ring] == null) {
                  this.ringPixels[ring] = new int[this.cellSize * this.cellSize];
               }

               // A ring's image is rebuilt each frame until its counter reaches radius + edge, 20
               // with the defaults, and is left unchanged after that.
               if (this.ringFrames[ring] < radius + this.edge) {
                  int front = -this.edge + this.ringFrames[ring];

                  for(int index = 0; index < ramp.length; ++index) {
                     int distance = index - front;
                     // Type 4 makes the disk inside the front opaque and the outside clear, type 5
                     // the reverse, so one covers the screen from each cell's center and the other
                     // uncovers it.
                     if (distance > this.edge) {
                        alpha = type == 4 ? 0 : 255;
                     } else if (distance < -this.edge) {
                        alpha = type == 4 ? 255 : 0;
                     } else if (type == 4) {
                        alpha = 127 - distance * alphaStep;
                     } else if (type == 5) {
                        alpha = 127 + distance * alphaStep;
                     }

                     ramp[index] = color | alpha << 24;
                  }

                  int last = radius - 1;
                  int outer = front + this.edge;
                  int inner = front - this.edge;
                  if (inner < 0) {
                     inner = 0;
                  }

                  int outerLimit = outer * radiusSq / last;
                  int innerLimit = inner * radiusSq / last;

                  for(int py = 0; py < this.cellSize; ++py) {
                     int dySq = (py - half) * (py - half);
                     int rowStart = py * this.cellSize;

                     for(int px = 0; px < this.cellSize; ++px) {
                        int distanceSq = dySq + (px - half) * (px - half);
                        int rampIndex = PixelMath.sqrtBound(distanceSq, 1);
                        if (distanceSq > outerLimit) {
                           this.ringPixels[ring][rowStart + px] = type == 4 ? 0 : -16777216;
                        } else if (distanceSq < innerLimit) {
                           this.ringPixels[ring][rowStart + px] = type == 4 ? -16777216 : 0;
                        } else {
                           this.ringPixels[ring][rowStart + px] = ramp[rampIndex];
                        }
                     }
                  }

                  ++this.ringFrames[ring];
               }
            }

            boolean finished = true;
            g.setColor(color);

            for(int row = 0; row < rows; ++row) {
               int dySq = (row - centerRow) * (row - centerRow);

               for(int col = 0; col < columns; ++col) {
                  int ring = PixelMath.sqrtBound(dySq + (col - centerColumn) * (col - centerColumn), 1);
                  // A ring not yet started is solid for type 5 and empty for type 4; a finished
                  // ring is solid for type 4 and empty for type 5. Only cells still animating
                  // clear finished, so the wipe ends on the first frame where no cell is
                  // mid-animation.
                  if (this.ringPixels[ring] == null) {
                     if (type == 5) {
                        g.fillRect(col * this.cellSize, row * this.cellSize, this.cellSize, this.cellSize);
                     }
                  } else if (this.ringFrames[ring] >= radius + this.edge) {
                     if (type == 4) {
                        g.fillRect(col * this.cellSize, row * this.cellSize, this.cellSize, this.cellSize);
                     }
                  } else {
                     finished = false;
                     g.drawRGB(this.ringPixels[ring], 0, this.cellSize, col * this.cellSize, row * this.cellSize, this.cellSize, this.cellSize, true);
                  }
               }
            }

            if (finished) {
               // The full fill also covers any strip past the last whole cell, which the grid loop
               // never reaches.
               if (type == 4) {
                  g.fillRect(0, 0, width, height);
               }

               return true;
            }

            this.tick += 15;
         }
      } else {
         boolean done = false;
         int fill = 0;
         if (type == 0) {
            fill = this.baseColor;
         } else if (type == 1) {
            // Alpha falls by speed per frame: with speed 5, step 51 gives alpha 0 and step 52
            // would go negative, so it is held at 51 and this frame ends the fade.
            if (255 - this.step * this.speed < 0) {
               --this.step;
               done = true;
            }

            fill = color | 255 - this.step * this.speed << 24;
         } else if (type == 2) {
            // Alpha rises to 255 at step 51; the next call is held there and ends the fade.
            if (this.step * this.speed > 255) {
               --this.step;
               done = true;
            }

            fill = color | this.step * this.speed << 24;
         }

         int bands = this.bandCount;
         // The extra row covers leftover rows: height 320 with 20 strips gives 17-row strips
         // spanning 340.
         int bandHeight = height / bands + 1;
         int size = width * bandHeight;
         if (this.pixels == null || this.pixels.length != size) {
            this.pixels = new int[size];
         }

         // The strip is refilled only when its first pixel differs from the fill, so a steady
         // color costs no refill per frame.
         if (this.pixels[0] != fill) {
            for(int index = 0; index < this.pixels.length; ++index) {
               this.pixels[index] = fill;
            }
         }

         for(int band = 0; band < bands; ++band) {
            g.drawRGB(this.pixels, 0, width, x, y + band * bandHeight, width, bandHeight, true);
         }

         if (done) {
            this.clearBuffers();
            return true;
         }

         ++this.step;
      }

      return false;
   }
}
