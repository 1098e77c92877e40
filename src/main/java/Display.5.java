import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display  {

	public static int cameraX, cameraY;
	private static Image sheetImage;
	private static javax.microedition.lcdui.Graphics bufferGraphics;
	private static int cachedX;
	private static int cachedY;
	private static Image crowdImage;
	private static short crowdCells[];
	private static Sprite grassSprite;
	private static byte levelData[];
	private static int grassRowA;
	private static int grassRowB;
	private static int cellsPerRow;
	private static Image bannerImage;
	private static int colorTable2[];
	private static int drawOrder[];
	private static short heightMap[];
	private static byte byteTable[];
	private static byte byteTableAlt[];
	private static Sprite enemyPool;
	private static Sprite itemPool;
	private static int backdropPositions[][];
	private static int enemyHealth[];
	private static int lives;
	private static Sprite bossSprite;
	private static int flashData[];
	private static int flashPosition[];
	private static int flashFrame[];
	private static boolean flashActive[];
	private static Sprite crowdFlagSprite;
	private static int crowdFlags[][];
	private static int flagWidth;
	private static int flagHeight;
	private static Sprite bannerSprites[];
	private static int bannerData[];
	private static Sprite cornerSprite;
	private static Sprite ballSprite;
	private static Sprite dustSprite;
	private static Sprite ladderSprite;
	private static Sprite cornerSprite2;
	private static int adData[];
	private static int marginLeft;
	private static int marginTop;
	public static int screenMode;
	public static int screenPos[] = new int[2];
	public static int viewWidth2;
	public static int viewHeight2;
	private static Sprite ballSprite5;
	private static Sprite bannerSprite;
	private static Sprite boomSprite;
	private static Sprite adBoardsSprite;
	private static Sprite ballSprite6;
	public static int frameCounter2;
	public static int homeSide;

	private static void loadAssets()
	{
		colorTable2 = new int[4];
		for (int i = 0; i < 4; i++)
			colorTable2[i] = Level.palette[i];

		for (int i = 0; i < 2; i++)
			if (colorTable2[i << 1] == colorTable2[(i << 1) + 1])
			{
				int sum;
				// When both colours of a pair match, the second is replaced so the pair differs. A
				// channel sum above 384 (an average above 128) picks the darker replacement; white
				// (sum 765) gets 4473924.
				if ((sum = (colorTable2[i << 1] & 0xff) + (colorTable2[i << 1] >> 8 & 0xff) + (colorTable2[i << 1] >> 16 & 0xff)) > 384)
					colorTable2[(i << 1) + 1] = 4473924;
				else
					colorTable2[(i << 1) + 1] = 16250871;
			}

		String basePath = "/pitch_crowd";
		Image crowdSheet = createSprite(ResourceLoader.loadBytes(basePath + ".png"), ResourceLoader.loadCount(basePath + ".png"), colorTable2, false);
		short[] cells;
		if (TrackManager.mode == 2)
		{
			cells = new short[2100];
			for (int slot = 0; slot < 150; slot++)
			{
				for (int band = 0; band < 14; band++)
				{
					short base = (short)MathTables.abs(MathTables.nextRandom() % 4);
					short cell;
					if (band < 12)
						cell = (short)base;
					else if (band < 13)
						cell = (short)(base + 4);
					else if (band < 13)
						cell = (short)(base + 12);
					else
						cell = (short)(base + 8);
					// The layout is band-major with a stride of 150. Bands 0..11 use cells 0..3,
					// band 12 uses 4..7 and band 13 uses 8..11.
					cells[band * 150 + slot] = cell;
				}

			}

		} else
		{
			cells = ResourceLoader.loadShorts(basePath + ".chr", false);
		}
		levelData = new byte[] {
			32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 
			48, 16, 0, 48, 0, 16
		};

		byte grassPalette[];
		// The colour count is a little-endian 16-bit value at bytes 4..5, at 3 bytes per colour,
		// and the colours start at byte 8. With homeSide 0 the second set is read right after the
		// first, so a size of 48 starts it at byte 56.
		int paletteSize = (grassPalette = ResourceLoader.loadBytes("/grasspal.bin"))[4] & 0xff | (grassPalette[5] & 0xff) << 8;
		int offset = 8;
		if (homeSide == 0)
			offset = paletteSize + 8;
		Sprite grass = Sprite.load("/grass.png", grassPalette, offset, paletteSize / 3, 2, true);
		if (homeSide == 0)
		{
			grassRowB = 1;
			grassRowA = 0;
		} else
		{
			grassRowB = 0;
			grassRowA = 1;
		}
		initHeightMap();
		bannerImage = ResourceLoader.loadImage("/stand_shadow.png");
		drawOrder = new int[] {
			0, 2, 1, 3
		};
		Sprite grassCopy = grass;
		short cellsCopy[] = cells;
		Image crowdCopy = crowdSheet;
		// Modes 1 and 2 use a wide buffer; the other modes use a tall one.
		if (screenMode == 1 || screenMode == 2)
			sheetImage = Image.createImage(448, 256);
		else
			sheetImage = Image.createImage(256, 448);
		bufferGraphics = sheetImage.getGraphics();
		crowdImage = crowdCopy;
		crowdCells = cellsCopy;
		grassSprite = grassCopy;
		cellsPerRow = 151;
		// Integer.MAX_VALUE marks the cached position as not yet set.
		cachedX = cachedY = 0x7fffffff;
	}

	private static void initHeightMap()
	{
		int xVals[] = new int[60];
		int xVals1[] = new int[60];
		int xVals2[] = new int[60];
		xVals[0] = 0;
		xVals[1] = 19;
		xVals[2] = 42;
		xVals[3] = 63;
		xVals[4] = 85;
		xVals[5] = 109;
		xVals[6] = 133;
		xVals[7] = 157;
		xVals[8] = 183;
		xVals[9] = 208;
		xVals[10] = 237;
		xVals[11] = 265;
		xVals[12] = 294;
		xVals[13] = 327;
		xVals[14] = 358;
		xVals[15] = 391;
		xVals[16] = 427;
		xVals[17] = 463;
		xVals[18] = 502;
		xVals[19] = 541;
		xVals[20] = 583;
		xVals[21] = 627;
		xVals[22] = 672;
		xVals[23] = 718;
		xVals[24] = 766;
		xVals[25] = 816;
		xVals[26] = 867;
		xVals[27] = 925;
		xVals[28] = 979;
		// The grid is 71 map rows by 151 columns (10721 = 71 * 151). 32767 marks an empty tile.
		heightMap = new short[10721];
		byteTable = new byte[10721];
		byteTableAlt = new byte[10721];
		for (int row = 0; row < 30; row++)
		{
			// Rows 0..29 step leftward from 1192. Rows 30..59 mirror them about 1192. For example,
			// row 0 spans 1172 to 1154 and row 30 spans 1212 to 1230.
			xVals1[row] = 1192 - row * 41 - 20;
			xVals2[row] = 1192 - row * 77 - 38;
		}

		for (int row = 0; row < 30; row++)
		{
			xVals1[row + 30] = 1192 + (1192 - xVals1[row]);
			xVals2[row + 30] = 1192 + (1192 - xVals2[row]);
		}

		for (int i = 0; i < 10721; i++)
			heightMap[i] = 32767;

		for (int row = 0; row < 60; row++)
		{
			// This is a 16.16 fixed-point step across 71 intervals, so the 72 samples run from
			// xVals1 to xVals2 inclusive.
			int step = (xVals2[row] - xVals1[row] << 16) / 71;
			int x = xVals1[row] << 16;
			int col = 0;
			while (col < 72) 
			{
				int dir;
				if (row < 30)
					dir = row & 1;
				else
					dir = (row & 1) ^ 1;
				if (x >= 0 && x >> 16 < 2416)
				{
					int idx = col * 151 + (x >> 16) / 16;
					if (col < 71)
					{
						// 1048576 is 16 << 16, so this is x's position inside its 16-pixel tile in
						// 16.16 fixed point, scaled to 0..2047. x is never negative here, so %
						// cannot go negative.
						heightMap[idx] = (short)((x % 1048576) >> 9);
						// This is the line's horizontal drift scaled by 128/1136. Row 0 gives -18
						// * 128 / 1136 = -2, because Java truncates toward zero.
						byteTable[idx] = (byte)((xVals2[row] - xVals1[row] << 7) / 1136);
						// Packs the stripe parity into bit 7, dir into bit 6 and the offset to the
						// next stripe boundary (1..15, or 16 if none) into the low six bits. For
						// example, parity 1, dir 0 and offset 15 give 0x8F, which is negative as a
						// byte.
						byteTableAlt[idx] = (byte)((dir + (slopeAt(col, xVals) << 1)) << 6 | offsetAt(col, xVals));
					}
					if (col > 0)
						if (heightMap[idx - 151] == 32767)
						{
							heightMap[idx - 151] = (short)((x % 1048576) >> 9);
							byteTable[idx - 151] = (byte)((xVals2[row] - xVals1[row] << 7) / 1136);
							// The tile one map row up starts 16 pixel rows earlier, so its height
							// is pulled back by 16 times the slope. It is only written while still
							// empty (32767), so a line never overwrites another line's tile.
							heightMap[idx - 151] -= byteTable[idx - 151] << 4;
							byteTableAlt[idx - 151] = (byte)((dir + (slopeAt(col - 1, xVals) << 1)) << 6 | offsetAt(col - 1, xVals));
						}
				}
				col++;
				x += step;
			}
		}

		for (int row = 0; row < 71; row++)
		{
			if (heightMap[row * 151] == 32767 && heightMap[row * 151 + 1] != 32767)
			{
				heightMap[row * 151] = 2048;
				byteTable[row * 151] = 0;
				if (byteTable[row * 151 + 1] == 0)
					byteTableAlt[row * 151] = (byte)(byteTableAlt[row * 151 + 1] ^ 0x40);
				else
					byteTableAlt[row * 151] = byteTableAlt[row * 151 + 1];
			}
			// Each filled gap counts as non-empty for the next column, so one line's values spread
			// rightward until the next filled tile. 0x40 toggles the dir bit.
			for (int col = 1; col < 151; col++)
				if (heightMap[row * 151 + col] == 32767 && heightMap[row * 151 + col - 1] != 32767)
				{
					heightMap[row * 151 + col] = 2048;
					byteTable[row * 151 + col] = 0;
					if (byteTable[row * 151 + col - 1] == 0)
						byteTableAlt[row * 151 + col] = byteTableAlt[row * 151 + col - 1];
					else
						byteTableAlt[row * 151 + col] = (byte)(byteTableAlt[row * 151 + col - 1] ^ 0x40);
				}

		}

	}

	/**
	 * Returns the parity of the last boundary in xVals[0..27] at or before col * 16. For col 3
	 * (pos 48), that boundary is 42 at index 2, giving 1.
	 */
	private static int slopeAt(int col, int xVals[])
	{
		int pos = col << 4;
		for (int k = 28; k > 0; k--)
			if (pos >= xVals[k - 1])
				return k & 1;

		return 0;
	}

	/**
	 * Returns the distance from col * 16 to a boundary strictly inside the next 16 pixels, or 16
	 * if there is none. For col 3 this is 63 - 48 = 15.
	 */
	private static int offsetAt(int col, int xVals[])
	{
		int pos = col << 4;
		for (int k = 28; k > 0; k--)
			if (xVals[k - 1] - pos > 0 && xVals[k - 1] - pos < 16)
				return xVals[k - 1] - pos;

		return 16;
	}

	private static void drawTile(javax.microedition.lcdui.Graphics graphics, int x, int y, int cell)
	{
		if (cell >= 0 && cell < cellsPerRow * 42)
		{
			Image img;
			if (cell < cellsPerRow * 6)
				img = grassSprite.frames[grassRowA][0];
			else
				img = grassSprite.frames[grassRowB][0];
			int goal = 0;
			if (cell >= cellsPerRow * 6 && cell < cellsPerRow * 7)
				goal = 1;
			int height = heightMap[cell];
			byte slope = byteTable[cell];
			int packed;
			// (b & 0x7f) + (b & 0x80) equals b & 0xff, which undoes the sign of the byte cast. The
			// top two bits times 2 pick one of the even levelData offsets 0, 2, 4 or 6, and sub is
			// the boundary offset.
			int frame = (packed = (byteTableAlt[cell] & 0x7f) + (byteTableAlt[cell] & 0x80)) >> 5 & 6;
			int sub = packed & 0x3f;
			if (height == 32767)
			{
				graphics.setColor(65280);
				graphics.fillRect(x, y, 16, 16);
				return;
			}
			if (slope == 0)
			{
				graphics.setClip(x, y, 16, 16);
				// Flat tiles use the second half of levelData and shift the image vertically by
				// sub.
				graphics.drawImage(img, x - levelData[frame + 8], y - (levelData[frame + 8 + 1] - sub), 20);
			} else
			{
				// Sloped tiles are drawn as eight 2-pixel strips. Each strip is shifted by height
				// >> 7 (0..15 px), and the frame's stripe bit flips at the boundary row sub.
				for (int py = 0; py < 16; py += 2)
				{
					if (py == sub || py + 1 == sub)
						frame ^= 4;
					graphics.setClip(x, y + py, 16, 2);
					graphics.drawImage(img, x - (levelData[frame] - (height >> 7)), y - levelData[frame + 1], 20);
					height += slope << 1;
				}

			}
			if (goal != 0)
			{
				// Picks the 16-pixel slice of bannerImage matching this tile's column. With a
				// 64-wide image, x = 80 shows slice 1, drawn at x - 16.
				int tileX = x / 16 % (bannerImage.getWidth() / 16);
				graphics.setClip(x, y, 16, 16);
				graphics.drawImage(bannerImage, x - (tileX << 4), y, 20);
			}
		} else
		{
			graphics.setColor(16711935);
			graphics.fillRect(x, y, 16, 16);
		}
	}

	private static void loadMud()
	{
		byte palette[];
		int paletteSize = (palette = ResourceLoader.loadBytes("/mudleftpal.bin"))[4] & 0xff | (palette[5] & 0xff) << 8;
		enemyPool = Sprite.load("/mudleft.spr", palette, 8, paletteSize / 3, 2, true);
		itemPool = Sprite.load("/mudright.spr", palette, 8, paletteSize / 3, 2, true);
		backdropPositions = new int[3][2];
		for (int i = 0; i < 3; i++)
			switch (i)
			{
			case 0: // '\0'
				updateCamera(12311, 0, 0);
				backdropPositions[0][0] = screenPos[0];
				backdropPositions[0][1] = screenPos[1];
				// Positions are read back from screenPos after each updateCamera call. The outer
				// two are moved inward by a third of a frame width.
				backdropPositions[0][0] += enemyPool.getFrameWidth(0) / 3;
				break;

			case 1: // '\001'
				updateCamera(12311, 16007, 0);
				backdropPositions[1][0] = screenPos[0];
				backdropPositions[1][1] = screenPos[1];
				break;

			default:
				updateCamera(12311, 32015, 0);
				backdropPositions[2][0] = screenPos[0];
				backdropPositions[2][1] = screenPos[1];
				backdropPositions[2][0] -= enemyPool.getFrameWidth(0) / 3;
				break;
			}

	}

	private static void clearTrail()
	{
		// -1 in an entry's first slot marks it empty. The write index restarts at 0.
		for (int i = 0; i < 128; i += 4)
			enemyHealth[i] = -1;

		lives = 0;
	}

	// Stores four ints per entry (x, y, frame, flip) in a ring of 8 entries.
	public static void recordTrail(int data[])
	{
		// With homeSide 0, a trail entry is recorded only on even frames.
		if (homeSide > 0 || homeSide == 0 && (frameCounter2 & 1) == 0)
		{
			updateCamera(data[0], data[1], 0);
			if (screenPos[1] + 16 < 96 || screenPos[1] - 16 > 96)
			{
				enemyHealth[lives] = screenPos[0];
				enemyHealth[lives + 1] = screenPos[1];
				int sector;
				int typeA;
				int typeB;
				// Adding 16 centres eight 32-unit sectors on multiples of 32. For example, 250
				// gives (266 & 0xff) >> 5 = 0.
				switch (sector = (data[22] + 16 & 0xff) >> 5)
				{
				case 0: // '\0'
					typeA = 0;
					typeB = 0;
					break;

				case 1: // '\001'
					typeA = 1;
					typeB = 0;
					break;

				case 2: // '\002'
					typeA = 2;
					typeB = 0;
					break;

				case 3: // '\003'
					typeA = 1;
					typeB = 5;
					break;

				case 4: // '\004'
					typeA = 0;
					typeB = 2;
					break;

				case 5: // '\005'
					typeA = 1;
					typeB = 3;
					break;

				case 6: // '\006'
					typeA = 2;
					typeB = 1;
					break;

				default:
					typeA = 1;
					typeB = 6;
					break;
				}
				enemyHealth[lives + 2] = typeB;
				enemyHealth[lives + 3] = typeA;
				// The write index moves 4 ints per entry and wraps at 32, so only the first 32
				// ints are ever written.
				if ((lives += 4) >= 32)
					lives = 0;
			}
		}
	}

	private static void initFlash()
	{
		if (TrackManager.mode != 2 && Level.kind != 4)
		{
			bossSprite = Sprite.load("/flash.spr");
			flashPosition = new int[31];
			flashFrame = new int[31];
			flashActive = new boolean[31];
			flashData = ResourceLoader.loadInts("/ad14.bin", true);
			for (int i = 0; i < 31; i++)
			{
				flashFrame[i] = MathTables.abs(MathTables.nextRandom() % 3);
				flashPosition[i] = MathTables.abs(MathTables.nextRandom() % 124);
				flashActive[i] = MathTables.abs(MathTables.nextRandom() % 2) != 0;
			}

		}
	}

	private static void initCrowdFlags()
	{
		if (TrackManager.mode != 2)
		{
			int adValues[] = ResourceLoader.loadInts("/ad20.bin", true);
			crowdFlagSprite = loadSpriteSet(9, "/crowdflag.spr", 2);
			crowdFlags = new int[32][5];
			for (int i = 0; i < 32; i++)
			{
				crowdFlags[i][0] = adValues[i * 3];
				crowdFlags[i][1] = adValues[i * 3 + 1];
				crowdFlags[i][2] = adValues[i * 3 + 2];
				// This is an animation counter of 0..23. It is drawn as frame counter / 3, so
				// 0..7.
				crowdFlags[i][3] = MathTables.abs(MathTables.nextRandom() % 24);
				crowdFlags[i][4] = 0;
			}

			flagWidth = crowdFlagSprite.getMaxExtent(true);
			flagHeight = crowdFlagSprite.getMaxExtent(false);
		}
	}

	private static void drawCrowdFlags(Graphics graphics, int group)
	{
		if (screenMode == 1 || screenMode == 2)
			return;
		if (TrackManager.mode != 2)
			if (TrackManager.trackType == 15 || TrackManager.trackType == 4 || TrackManager.trackType == 7 || TrackManager.trackType == 18 || TrackManager.trackType == 1 && (TrackManager.trackId == 8 || TrackManager.trackId == 9 || TrackManager.trackId == 11 || TrackManager.trackId == 1 || TrackManager.trackId == 2 || TrackManager.trackId == 20))
			{
				if (cameraY > 0 && cameraX > 447 && cameraX + viewWidth2 < 1936)
					return;
				for (int idx = 0; idx < 32; idx++)
					if (crowdFlags[idx][2] == group)
					{
						int frame = crowdFlags[idx][3] / 3;
						int screenY;
						if ((screenY = crowdFlags[idx][1] - 34 - 224 - cameraY) + flagHeight >= 0 && screenY - flagHeight <= viewHeight2)
						{
							int flip = 0;
							int screenX;
							if ((screenX = crowdFlags[idx][0] - 35 - cameraX) + flagWidth >= 0 && screenX - flagWidth <= viewWidth2)
								crowdFlagSprite.paintFrame(graphics, screenX, screenY, frame, 0, 20, 0);
							int mirror;
							// 1190 + (1190 - (x + 35)) is 2345 - x, the flag's mirror image. For x
							// = 300 the mirror is at 2045, which is past 1500, so it is drawn
							// flipped.
							if ((mirror = 1190 + (1190 - (crowdFlags[idx][0] - -35))) > 1500)
								flip = 1;
							int mirrorX;
							if ((mirrorX = mirror - cameraX) + flagWidth >= 0 && mirrorX - flagWidth <= viewWidth2)
								crowdFlagSprite.paintFrame(graphics, mirrorX, screenY, frame, flip, 20, 0);
						}
					}

			}
	}

	private static void initBanners()
	{
		if (TrackManager.mode != 2)
		{
			bannerSprites = new Sprite[2];
			bannerSprites[0] = loadSpriteSet(9, "/banners.spr", 2);
			bannerSprites[1] = loadSpriteSet(9, "/ban_side_new.spr", 2);
			// There are 70 entries of 6 ints: flip, sprite set, frame, a flag mapped to draw mode
			// 0 or 2, world x and world y. Entries i and i+1 form a left/right pair.
			bannerData = new int[420];
			for (int i = 0; i < 6; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 0;
				bannerData[i * 6 + 3] = MathTables.abs(MathTables.nextRandom() % 2);
				bannerData[(i + 1) * 6 + 3] = MathTables.abs(MathTables.nextRandom() % 2);
				bannerData[(i + 1) * 6 + 5] = bannerData[i * 6 + 5] = -176;
				bannerData[i * 6] = 0;
				if (i > 1)
					bannerData[(i + 1) * 6] = 1;
				else
					bannerData[6] = 0;
				bannerData[i * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				bannerData[(i + 1) * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				bannerData[i * 6 + 4] = 648 + (i / 2) * 192;
				bannerData[(i + 1) * 6 + 4] = 1304 + (i / 2) * 192;
			}

			for (int i = 6; i < 22; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 0;
				bannerData[i * 6 + 3] = MathTables.abs(MathTables.nextRandom() % 2);
				bannerData[(i + 1) * 6 + 3] = MathTables.abs(MathTables.nextRandom() % 2);
				bannerData[(i + 1) * 6 + 5] = bannerData[i * 6 + 5] = -48;
				bannerData[i * 6] = 0;
				if (i > 10)
					bannerData[(i + 1) * 6] = 1;
				else
					bannerData[(i + 1) * 6] = 0;
				bannerData[i * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				bannerData[(i + 1) * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				bannerData[i * 6 + 4] = 506 + (i - 6) / 2 * 80 + MathTables.abs(MathTables.nextRandom() % 16);
				bannerData[(i + 1) * 6 + 4] = 1270 + (i - 6) / 2 * 80 + MathTables.abs(MathTables.nextRandom() % 16);
			}

			for (int i = 22; i < 46; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 1;
				bannerData[i * 6 + 3] = 0;
				bannerData[(i + 1) * 6 + 3] = 0;
				int jitter = MathTables.abs(MathTables.nextRandom() % 2);
				// (i - 24) / 2 is -1 for the first pair. Without jitter, that puts it at x 397 and
				// 1971, y -23, with each later pair 30 further out and 54 lower.
				bannerData[i * 6 + 4] = 367 - (i - 24) / 2 * 30 - jitter * 5;
				bannerData[(i + 1) * 6 + 4] = 2001 + (i - 24) / 2 * 30 + jitter * 5;
				bannerData[i * 6 + 5] = 31 + (i - 24) / 2 * 54 + jitter * 9;
				bannerData[(i + 1) * 6 + 5] = 31 + (i - 24) / 2 * 54 + jitter * 9;
				bannerData[i * 6] = 0;
				bannerData[(i + 1) * 6] = 1;
				bannerData[i * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				// Right-side frames use 3..5 and left-side frames use 0..2.
				bannerData[(i + 1) * 6 + 2] = 3 + MathTables.abs(MathTables.nextRandom() % 3);
			}

			for (int i = 46; i < 70; i += 2)
			{
				bannerData[(i + 1) * 6 + 1] = bannerData[i * 6 + 1] = 1;
				bannerData[i * 6 + 3] = 0;
				bannerData[(i + 1) * 6 + 3] = 0;
				int jitter = MathTables.abs(MathTables.nextRandom() % 2);
				bannerData[i * 6 + 4] = 298 - (i - 48) / 2 * 30 - jitter * 5;
				bannerData[(i + 1) * 6 + 4] = 2070 + (i - 48) / 2 * 30 + jitter * 5;
				bannerData[i * 6 + 5] = -56 + (i - 48) / 2 * 54 + jitter * 9;
				bannerData[(i + 1) * 6 + 5] = -56 + (i - 48) / 2 * 54 + jitter * 9;
				bannerData[i * 6] = 0;
				bannerData[(i + 1) * 6] = 1;
				bannerData[i * 6 + 2] = MathTables.abs(MathTables.nextRandom() % 3);
				bannerData[(i + 1) * 6 + 2] = 3 + MathTables.abs(MathTables.nextRandom() % 3);
			}

		}
	}

	private static void drawBanners(javax.microedition.lcdui.Graphics graphics, int mode)
	{
		if (screenMode == 1 || screenMode == 2)
			return;
		if (TrackManager.mode == 2)
			return;
		// Mode 0 is skipped unless the camera is above y 0. Mode 1 is skipped while the view lies
		// horizontally inside 447..1936.
		if (mode == 0 && cameraY >= 0 || mode == 1 && cameraX > 447 && cameraX + viewWidth2 < 1936)
			return;
		graphics.setClip(0, 0, 240, 432);
		for (int i = 0; i < 70; i++)
			if (bannerData[i * 6 + 1] == mode)
			{
				int frame = bannerData[i * 6 + 2];
				Sprite sprite = bannerSprites[bannerData[i * 6 + 1]];
				int dy;
				int dx;
				if ((dy = bannerData[i * 6 + 5] - cameraY) + sprite.getFrameHeight(frame) >= 0 && dy <= viewHeight2 && (dx = bannerData[i * 6 + 4] - cameraX) + sprite.getFrameWidth(frame) >= 0 && dx <= viewWidth2)
					sprite.paintFrame(graphics, dx, dy, frame, bannerData[i * 6], 20, bannerData[i * 6 + 3] == 0 ? 0 : 2);
			}

	}

	private static void drawScoreboard(Graphics graphics, boolean showAll)
	{
		if (screenMode != 1 && screenMode != 2)
			if (TrackManager.mode != 2)
				if (TrackManager.trackType == 15 || TrackManager.trackType == 4 || TrackManager.trackType == 7 || TrackManager.trackType == 1 && (TrackManager.trackId == 8 || TrackManager.trackId == 9 || TrackManager.trackId == 11) || TrackManager.trackType == 13)
				{
					graphics.setClip(0, 0, 240, 432);
					// Exactly one pass runs. i is 1 when showAll is set and 0 otherwise, which
					// moves the pair 64 up and 8 outward.
					for (int i = showAll ? 1 : 0; i < 2 - (showAll ? 0 : 1); i++)
					{
						int y;
						if ((y = -160 + (-64) * i - cameraY) + cornerSprite.getFrameHeight(0) >= 0 && y <= 432)
						{
							int x;
							if ((x = 291 + i * -8 - cameraX) + cornerSprite.getFrameWidth(0) >= 0 && x <= 240)
								cornerSprite.paintFrame(graphics, x, y, 0, 0, 20, 0);
							int x2;
							if ((x2 = 1928 - i * -8 - cameraX) + cornerSprite.getFrameWidth(1) >= 0 && x2 <= 240)
								cornerSprite.paintFrame(graphics, x2, y, 1, 1, 20, 0);
						}
					}

				}
	}

	private static void initPeople()
	{
		if (TrackManager.mode != 2)
		{
			ballSprite = Sprite.load("/people.spr");
			dustSprite = Sprite.load("/subs_generic.spr");
			ladderSprite = loadSpriteSet(9, "/subs_colour.spr", 2);
			cornerSprite2 = loadSpriteSet(9, "/opp_manager.spr", 1);
			// Tracks the largest frame width and height. Nothing here resets them, so a repeat
			// call keeps earlier maxima.
			for (int i = 0; i < ballSprite.getFrameCount(); i++)
			{
				if (marginLeft < ballSprite.getFrameWidth(i))
					marginLeft = ballSprite.getFrameWidth(i);
				if (marginTop < ballSprite.getFrameHeight(i))
					marginTop = ballSprite.getFrameHeight(i);
			}

			adData = ResourceLoader.loadInts("/ad18.bin", true);
		}
	}
}
