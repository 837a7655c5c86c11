/*
 * Short burst of five glints thrown out from a point. spawn fills one int row per particle with
 * position, velocity and deceleration (hundredths of a pixel), lifetime, age and ARGB colour.
 * update moves, ages, flickers and fades each particle, and drops it once its age passes its
 * lifetime. render draws each live particle as a centre pixel with four tapered arms. Once every
 * row is gone, the array becomes null, which update and render treat as idle.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SparkEffect
{
	private Random random;

	private int    scale		   = 100;

	private int[][]particles   = null;

	/**
	 * Set by spawn, so the first update after it leaves the new particles where they start.
	 */
	private boolean fresh      = false;				

	private int    maxAlpha    = 0xFF;

	/**
	 * Each update re-rolls a particle's alpha between 150 and 255, making it flicker.
	 */
	private int    minAlpha    = 0x96;

	private int    segmentLength= 40;	

	private int    colorIndex  = 0;			

	private int[]  palette;

	private int    fadeThreshold= 10;		

	private int    tailRatio   = 70;				

	public SparkEffect()
	{
		this.random = new Random();

		this.palette = new int[] { 16777215, 
				 16777130, 7855615, 16751001, 12320699, 11206655, 16751103 };

		this.particles = null;

		this.fresh     = false;
	}

	/**
	 * Masking clears the sign bit, so the remainder lies in 0..b-a and the result in a..b
	 * inclusive.
	 */
	private int randomBetween(int a, int b)
	{
		return a + (this.random.nextInt() & 0x7fff0000) % (b - a + 1);
	}

	public final void update()
	{
		int deadCount = 0;

		if (this.particles != null)
		{
			if (this.fresh)
			{
				this.fresh = false;
			}

			else
			{
				for (int pi = 0; pi < this.particles.length; pi++)
				{
					// Counts only rows that were already null when the pass began. A row removed
					// during this pass is counted on the next one.
					if (this.particles[pi] == null)
					{
						deadCount++;
					}

					else
					{
						this.particles[pi][7]++;

						if (this.particles[pi][7] > this.particles[pi][6])
						{
							this.particles[pi] = null;
						}

						else
						{
							this.particles[pi][0] += this.particles[pi][2] / this.scale;

							this.particles[pi][1] += this.particles[pi][3] / this.scale;

							// Adds the deceleration but never lets the speed reach or cross zero;
							// instead it falls back to 100, one pixel per update in the original
							// direction. For example, vx 700 with -525 gives 175. The next step
							// would give -350, so vx becomes 100.
							if (this.particles[pi][2] != 0)
							{
								int velX = this.particles[pi][2] +this.particles[pi][4];

								int signX = 
										Math.abs(this.particles[pi][2]) 
										/ 		this.particles[pi][2];

								if (velX != 0 && Math.abs(velX) / velX == signX)
								{
									this.particles[pi][2] = velX;
								}

								else
								{
									this.particles[pi][2] = signX * 100;
								}
							}

							if (this.particles[pi][3] != 0)
							{
								int velY = this.particles[pi][3] + this.particles[pi][5];

								int signY = 
										Math.abs(this.particles[pi][3]) 
										/ this.particles[pi][3];

								if (velY != 0 && Math.abs(velY) / velY == signY)
								{
									this.particles[pi][3] = velY;
								}
								else
								{
									this.particles[pi][3] = signY * 100;
								}
							}

							this.particles[pi][8] = 
									(this.particles[pi][8] & 0xffffff) 
									+ (randomBetween(this.minAlpha, this.maxAlpha) << 24);

							// Fades over the last 10 updates. Alpha 200 with 4 updates left
							// becomes 200*4/10 = 80, and it reaches 0 when age equals lifetime.
							if (this.particles[pi][6] - this.particles[pi][7]
							                                           <= this.fadeThreshold)
							{
								int alpha = 
										(this.particles[pi][8] >>> 24) 
										* (this.particles[pi][6] 
												- this.particles[pi][7]) 
												/ this.fadeThreshold;

								this.particles[pi][8] = 
										(this.particles[pi][8] & 0xffffff) 
										+ (alpha << 24);
							}
						}
					}
				}

				if (deadCount == this.particles.length)
				{
					this.particles = null;
				}
			}
		}
	}

	/**
	 * Replaces any running burst with five particles within 5 px of (cx, cy), all in palette
	 * colour 2.
	 */
	public final void spawn(int cx, int cy, int unusedX, int unusedY)
	{
		this.particles = null;

		this.colorIndex = 2;

		int numParticles = 5;
		int[] dims = { numParticles, 12 };
		this.particles= (int[][])Array.newInstance(int.class, dims);

		int speedMinPct = 300;
		int speedMaxPct = 400;

		for (int pi = 0; pi < numParticles; pi++)
		{
			this.particles[pi][0] = randomBetween(cx - 5, cx 
					+ 5);

			this.particles[pi][1] = randomBetween(cy - 5, cy 
					+ 5);

			// A particle exactly at the centre would get zero velocity on both axes, so it is
			// moved one pixel up and left.
			if (this.particles[pi][0] == cx 
					&& this.particles[pi][1] == cy)
			{
				this.particles[pi][0] = cx - 1;

				this.particles[pi][1] = cy - 1;
			}

			// Speed grows with the offset: offset 4 at factor 350 gives 700, a 7-pixel first move.
			this.particles[pi][2] = randomBetween(speedMinPct, speedMaxPct) 
					* (this.particles[pi][0] - cx) / 2;

			this.particles[pi][3] = randomBetween(speedMinPct, speedMaxPct) 
					* (this.particles[pi][1] - cy) / 2;

			// |d|/(c-p) is -1, 0 or +1, opposite in sign to the offset, so the 500..550
			// deceleration always opposes the velocity. A zero offset gives 0.
			this.particles[pi][4] = 
					Math.abs(this.particles[pi][0] - cx) 
					/ (cx - this.particles[pi][0] == 0 ? 
							1 : cx - this.particles[pi][0]) 
							* randomBetween(500, 550);

			this.particles[pi][5] = 
					Math.abs(this.particles[pi][1] - cy) 
					/ (cy - this.particles[pi][1] == 0 ?
							1 : cy - this.particles[pi][1]) 
							* randomBetween(500, 550);

			this.particles[pi][6] = randomBetween(10, 20);

			this.particles[pi][7] = 0;

			this.particles[pi][8] = this.palette[
			                                     this.colorIndex] 
			                                    		 + (randomBetween(this.minAlpha, this.maxAlpha) << 24);

			this.particles[pi][9] = 0;

			this.particles[pi][10]= randomBetween(1, 3);

			this.particles[pi][11]= randomBetween(0, 2);
		}

		this.fresh = true;
	}

	public final void render(Graphics g)
	{
		if (this.particles != null)
		{						
			for (int pi = 0; pi < this.particles.length; pi++)
			{
				if (this.particles[pi] != null)
				{
					// Holds the main alpha, the tail alpha at tailRatio percent of it, and that
					// tail alpha less one segment.
					int[] info = new int[3];

					info[0] = (this.particles[pi][8] >> 24) 
							& (0xFF - segmentLength);

					info[1] = info[0] * tailRatio / 100;

					info[2] = info[1] - segmentLength;

					int[] pixels;

					// The arm size grows with alpha: alpha 200 is masked to 192, which gives
					// 192/40+1 = 5 rows and 134/40+2 = 5 columns.
					int armLength = info[0] / segmentLength + 1;

					int armWidth = info[1] / segmentLength + 2;

					pixels = new int[armWidth * armLength];

					int[] scratch = new int[armWidth * armLength];

					// Right column: the main alpha at the bottom, one segment less per row upward.
					// With 192 and 5 rows, that gives 192, 152, 112, 72, 32.
					for (int si = armLength - 1; si >= 0; si--)
					{
						int alpha = info[0] 
								- (armLength - 1 - si) * segmentLength;

						pixels[si * armWidth + armWidth - 1] 
								= (this.particles[pi][8] & 0xffffff) 
								+ (alpha << 24);
					}

					// The next column starts at the tail alpha, e.g. 134, 94, 54, 14 upward. The
					// bottom row runs leftward from the third-last column at 94, 54, 14.
					for (int d = info[1] / segmentLength, row = armLength - 1; d >= 0 && row >= 0; d--, row--)
					{
						int alpha = info[1] - (info[1] / segmentLength - d) * segmentLength;

						pixels[row * armWidth + armWidth - 1 - 1] = (this.particles[pi][8] & 0xffffff) + (alpha << 24);
					}

					for (int d = info[1] / segmentLength, col = armWidth - 3; d >= 0 && col >= 0; d--, col--)
					{
						int alpha = info[2] - (info[1] / segmentLength - d) * segmentLength;

						pixels[(armLength - 1) * armWidth + col] = (this.particles[pi][8] & 0xffffff) + (alpha << 24);
					}

					int[] centerPixel = new int[1];

					centerPixel[0] = (this.particles[pi][8]>>>24 << 24)+ 0xFFFFFF;

					// A phone clips these rectangles at the screen edge; MicroEmulator throws
					// instead, so a spark that leaves the screen is not drawn there.
					try {
						g.drawRGB(centerPixel, 0, 1, this.particles[pi][0], this.particles[pi][1], 1, 1, true);

						// The unrotated arm has its right column on the centre's x and its bottom
						// row just above the centre. The three rotated copies, two with width and
						// height swapped, go to the right, below and to the left.
						g.drawRGB(pixels, 0, armWidth, this.particles[pi][0] - (armWidth - 1), this.particles[pi][1] - armLength, armWidth, armLength, true);

						g.drawRGB(PixelMath.rotatePixels(pixels, scratch, armWidth, armLength,(byte)5), 0, armLength, this.particles[pi][0] + 1, this.particles[pi][1] - (armWidth - 1),armLength, armWidth, true);

						g.drawRGB(PixelMath.rotatePixels(pixels, scratch, armWidth, armLength, (byte)3), 0, armWidth, this.particles[pi][0], this.particles[pi][1] + 1, armWidth, armLength, true);

						g.drawRGB(PixelMath.rotatePixels(pixels, scratch, armWidth, armLength, (byte)6), 0,armLength, this.particles[pi][0] - armLength, this.particles[pi][1], armLength, armWidth, true);
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
			}
		}
	}
}
