public class Sprite {

	int posX, posY;
	int dx, dy;
	int height;
	int kind;
	int state;
	int drawOrder = 999;
	int other;
	int linkId = -1;
	int phase;
	int counter;
	int rotation;
	int HP;
	SpriteSheet ss;
	int frame, pos, frameComp;
	int[] hitbox;
	int[] params;
	private int[][] segments;
	Sprite linked;
	Sprite contact;
	static Hero player;
	static boolean paused = false;
	static Monster m;
	static Monster level;
	static Sprite sk;
	private static Sprite curr;
	boolean death = false;
	boolean forceReverse = false;
	static int stepSize = 8;
	private static int[] r = new int[4];
	private static int[] r2 = new int[4];
	private static int[] AMPLITUDE_TABLE = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
	static int arrowpos;
	private static int acc2 = -1;
	private static int maxval = -1;
	static int arrowdir;
	private static short[][] speedTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
			{-2200, 0, 1000, 1500, 2200, 3300, 3800}};
	private static short[][] heightTable = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
	/**
	 * Sixteen unit vectors at 22.5 degree steps as x,y pairs scaled by 256; 181 is about 256 times
	 * cos 45 degrees.
	 */
	public static final int[] vectors1 = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
	int[] animation;
	private static final int[] vec3a = new int[3];
	private static final int[] vec3b = new int[3];
	private static int cacheX = 0;
	private static int cacheY = 0;
	private static int cacheW = 0;
	private static int cacheH = 0;
	private static int cacheIndex = 0;
	private static int cacheCount = 0;
	private static int cacheFlags = 0;
	private static int cacheValue = 0;
	private static final int[] boundsA = new int[4];
	private static final int[] boundsB = new int[4];
	private static int[] boundsC = new int[4];
	private int offsetX;
	private int offsetY;
	private static int globalCounter = 0;
	static boolean go;
	static int mode = 1;
	static int currentTickX;
	static int currentTickY;
	static final int[][] jitterOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

	static void resetStatics() {
		m = null;
		level = null;
		player = null;
		paused = false;
		acc2 = -1;
		maxval = -1;
		arrowdir = 0;
		curr = null;
		sk = null;
	}

	Sprite() {
		hitbox = new int[4];
		params = new int[4];
	}

	// positions are kept in 8.8 fixed point
	Sprite(int k, int q, int x, int y, int[] p) {
		posX = x << 8;
		posY = y << 8;
		kind = k;
		ss = findAnimation(q);
		hitbox = new int[4];
		setParams(p);
		GameCanvas.addItem(this);
	}

	Sprite(int j, int q, int x, int y, short[] p) {
		posX = x << 8;
		posY = y << 8;
		kind = j;
		ss = findAnimation(q);
		hitbox = new int[4];
		setShortParams(j, q, x, y, p);
		GameCanvas.addItem(this);
	}

	/**
	 * This constructor neither registers the sprite with GameCanvas nor allocates params, so
	 * params stays null. The state value sets bits 31 and 5.
	 */
	Sprite(int q, int x, int y, int p) {
		hitbox = new int[4];
		posX = x << 8;
		posY = y << 8;
		height = p;
		kind = 5;
		ss = findAnimation(q);
		state = -2147483616;
	}

	/**
	 * Only the low bit of m is used: odd sets state bit 0, even clears it.
	 */
	private void setXDirection(int m) {
		if ((m &= 1) == 0) {
			state &= ~1;
		} else {
			state |= 1;
		}
	}

	private void setShortParams(int n, int m, int p, int j, short[] k) {
		int[] l = null;
		if (k != null) {
			l = new int[k.length];
			for (int i = 0; i < k.length; i++) {
				l[i] = k[i];
			}
		}
		setParams(l);
	}

	// sets up the kind-specific parameters; unknown kinds keep their current ones
	private void setParams(int[] p) {
		// Many branches store p itself, so later writes such as params[7] for kind 17168 or
		// params[1] for kind 101 also change the caller's array.
		if (kind == 7) {
			params = p;
			state |= (1 << 31) | (1 << 30);
			other = 5;
			setFrame(params[4]);
			rotation = 2;
			if (params[0] < 0) {
				state |= 1;
			}
			height = 30;
			return;
		}

		if (kind == 8) {
			params = p;
			setFrame(p[0]);
			state |= (1 << 31) | (1 << 30);
			other = 5;
			height = 10;
			return;
		}

		if ((kind == 9) || (kind == 43) || (kind == 44) || (kind == 46) || (kind == 50) || (kind == 102)) {
			params = p;
			setMirrored(params[1]);
			height = params[2];
			return;
		}

		if ((kind == 19) || (kind == 20) || (kind == 35) || (kind == 37) || (kind == 41) || (kind == 58) || (kind == 59) || (kind == 113) || (kind == 118) || (kind == 119) || (kind == 137)) {
			params = p;
			getBounds();
			return;
		}

		if (kind == 24) {
			params = p;
			return;
		}

		if (kind == 25) {
			params = p;
			return;
		}

		if (kind == 61) {
			setXDirection(p[1]);
			params = new int[5];
			params[0] = p[0];
			params[1] = p[2];
			params[2] = p[3];
			params[3] = posX >> 8;
			params[4] = posY >> 8;
			height = 0;
			state |= (1 << 30);
			return;
		}

		if (kind == 22) {
			setXDirection(p[1]);
			params = new int[6];
			params[0] = p[0];
			params[1] = p[2];
			params[2] = p[3];
			params[3] = p[4];
			// Scales the position from map 0's size into a range of params[2] pixels. For example,
			// posX 25600 (100 px), params[2] 200 and mapWidths[0] 400 give 50.
			params[4] = ((posX * params[2]) / GameCanvas.mapWidths[0]) >> 8;
			params[5] = ((posY * params[3]) / GameCanvas.mapHeights[0]) >> 8;
			if (params[1] == 0) {
				height = 0;
			} else {
				height = 50;
			}
			if (params[1] == 1) {
				state |= (1 << 31) | (1 << 30);
			}
			return;
		}
		if (kind == 32) {
			params = p;
			height = 40;
			phase = 1;
			// The copy holds exactly 8 entries, so p may have at most 8 values.
			int[] adj_param = new int[8];
			for (int i = 0; i < params.length; i++) {
				adj_param[i] = params[i];
			}
			params = adj_param;
			segments = new int[params[3] + 1][];
			return;
		}
		if (kind == 34) {
			// Sets bit 25, so frame changes call applyVelocity, and bits 15 and 16, which enable
			// the push-out handling in applyVelocity.
			state = 33652736;
			params = new int[4];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			height = params[2];
			snapXToTile();
			return;
		}
		if (kind == 33) {
			state = 0;
			setXDirection(p[1]);
			params = new int[24];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			height = p[2];
			params[14] = params[3] - 1;
			params[13] = params[4] << 8;

			if (params[4] != 0) {
				phase = 0;
			} else {
				phase = 1;
			}
			return;
		}
		if (kind == 27) {
			params = p;
			return;
		}
		if (kind == 28) {
			params = p;
			return;
		}
		if ((kind == 17168)) {
			params = p;
			params[7] = 1;
			setMirrored(params[1]);
			setFrame(params[0]);
			return;
		}
		if (kind == 62) {
			// p needs at least 4 entries because index 7 is written. params[5] and params[6] keep
			// the spawn position in 8.8.
			params = new int[p.length + 4];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			frame = params[0];
			height = params[2];
			phase = 0;
			params[5] = posX;
			params[6] = posY;
			params[7] = params[3];
			return;
		}
		if (kind == 54) {
			params = new int[p.length + 1];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			params[5] = posX;
			phase = 0;
			height = 30;
			if (p[1] == 1) {
				state |= 1;
			} else {
				state &= ~1;
			}

			HP = 1;
			return;
		}
		if (kind == 29) {
			HP = 1;
			params = p;
			if (params[1] == 1) {
				state |= 1;
			}
			other = 5;
			height = p[2];
			return;
		}
		if (kind == 17169) {
			params = p;
			frame = params[0];
			height = params[6];
			return;
		}
		if (kind == 30) {
			state = -1073741824;
			params = p;
			height = 40;
			return;
		}
		if (kind == 36) {
			params = p;
			setFrame(params[0]);
			height = 40;
			state = -1073741824;
			return;
		}
		if (kind == 42) {
			params = new int[p.length + 1];
			for (int i = 0; i < params.length - 1; i++) {
				params[i] = p[i];
			}
			height = 30;
			setFrame(0);
			phase = 1;
			return;
		}
		if (kind == 136) {
			params = p;
			height = 40;
			return;
		}

		if (kind == 40) {
			params = p;
			height = 10;
			return;
		}

		if (kind == 45) {
			params = new int[p.length + 1];
			for (int i = 0; i < params.length - 1; i++) {
				params[i] = p[i];
			}
			setMirrored(params[1]);
			height = params[2];
			return;
		}

		if (kind == 47) {
			params = p;
			height = 30;
			return;
		}
		if (kind == 53) {
			params = new int[p.length + 2];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			params[6] = params[3];
			frame = params[2];
			HP = 1;
			return;
		}
		if (kind == 111) {
			params = p;
			height = 40;
			if (checkInitialFlag()) {
				state |= 1 << 23;
			}
			setMirrored(params[1]);
			return;
		}
		if (kind == 55) {
			params = p;
			height = 30;
			state = -1073741824;
			return;
		}

		if (kind == 133) {
			height = 10;
			params = p;
			constructStatistics();
			animation[0] = 1;
			animation[8] = animation[11] = p[0];
			animation[9] = animation[10] = p[1];
			// p[1] indexes rows of 7 entries, so it must be between 0 and 6.
			setSpeed(speedTable[1][p[1]]);
			return;
		}

		if (kind == 57) {
			height = 10;
			params = p;
			constructStatistics();
			animation[8] = animation[11] = p[0];
			animation[9] = animation[10] = p[1];
			setSpeed(speedTable[1][p[1]]);
			return;
		}

		if (kind == 66) {
			height = 30;
			params = p;
			state |= (1 << 31) | (1 << 30);
			setFrame(params[0]);
			return;
		}
		if (kind == 103) {
			state |= (1 << 30);
			params = new int[8];
			// p must hold at least 8 entries or arraycopy throws.
			System.arraycopy(p, 0, params, 0, 8);
			return;
		}
		if (kind == 101) {
			height = 30;
			constructStatistics();
			animation[11] = p[0];
			phase = 0;
			setDirection(p[0]);
			// These are the neighbouring directions on a 16-step wheel; p[0] = 0 gives 1 and 15.
			animation[16] = (p[0] + 1) & 15;
			animation[17] = (p[0] + 15) & 15;
			setSpeed((p[2] + 10) << 8);
			animation[10] = 5;
			params = p;
			params[1] = 1;
			HP = 30;
			return;
		}

		if (kind == 56) {
			params = p;
			height = params[2];
			return;
		}

		if (kind == 48) {

			params = new int[16];
			for (int i = 0; i < p.length; i++) {
				params[i] = p[i];
			}
			// Converted to 8.8; params[7] and params[8] keep the spawn position.
			params[4] = params[4] << 8;
			params[6] = params[6] << 8;
			params[7] = posX;
			params[8] = posY;

			state = -2147483648;
			frame = params[0];

			height = 9;
			return;
		}
		return;

	}

	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		getBounds();
	}

	static SpriteSheet findAnimation(int pixelPos) {
		// Indices 0 to 100 are accepted; anything else yields null.
		if ((pixelPos < 0) || (pixelPos > 100)) {
			return null;
		}
		return GameCanvas.fonts[pixelPos];
	}

	void advanceFrame() {
		if (ss == null) {
			return;
		}
		// A negative frameComp freezes the animation.
		if (frameComp < 0) {
			return;
		}
		if (kind == 53) {
			return;
		}

		// The attribute is the number of ticks to hold each position; 0 holds the current position
		// indefinitely.
		int j = ss.getFrameAttribute(frame, pos);
		if (j == 0) {
			return;
		}
		frameComp++;
		if (j > frameComp) {
			return;
		}
		frameComp = 0;
		pos++;
		int k = ss.getSequenceLength(frame);
		if (pos >= k) {
			// Zeroing dx and dy keeps the last offset in posX and posY instead of undoing it at
			// the next applyVelocity, so looping animations accumulate movement.
			pos = 0;
			dx = 0;
			dy = 0;
		}
		if ((state & (1 << 25)) != 0) {
			applyVelocity();
		}
	}

	final void setFrame(int p) {
		if (p < 0 || ss == null || ss.sequenceLengths == null || p >= ss.sequenceLengths.length) {
			return;
		}
		if (p != frame) {
			frame = p;
			pos = 0;
			frameComp = 0;
			dx = 0;
			dy = 0;
		}

		if ((state & (1 << 25)) != 0) {
			applyVelocity();
		}
		return;
	}

	// places the sprite on a slope tile at or next to its current cell
	final boolean followSlope() {
		boolean p = false;
		int px = (posX >> 8) / 16;
		int py = (posY >> 8) / 16;
		int tile = GameCanvas.cellValue(px, py);

		// A slope directly below wins over one above, and the sprite's own cell is used only when
		// neither neighbour is a slope.
		if (isItemType(GameCanvas.cellValue(px, py + 1))) {
			tile = GameCanvas.cellValue(px, py + 1);
			py++;
		} else if (isItemType(GameCanvas.cellValue(px, py - 1))) {
			tile = GameCanvas.cellValue(px, py - 1);
			py--;
		}

		if (isItemType(tile)) {
			p = true;
			int coord = posX;
			int flip = 0;
			int system = 0;
			switch (tile) {
			case 20:
			case 26:
				flip = 0;
				system = 18;
				coord = coord % 4096;
				// The rise within the tile is the offset times sinDegrees(18) / sinDegrees(72).
				// Cases 21 and 22 add one and two tile widths (4096 each), so a run of three tiles
				// forms one continuous incline.
				flip = (coord * GameCanvas.sinDegrees(system)) / GameCanvas.sinDegrees(90 - system);
				break;
			case 21:
			case 27:
				flip = 0;
				system = 18;
				coord = (coord % 4096) + 4096;
				flip = (coord * GameCanvas.sinDegrees(system)) / GameCanvas.sinDegrees(90 - system);
				break;
			case 22:
			case 28:
				flip = 0;
				system = 18;
				coord = (coord % 4096) + 8192;
				flip = (coord * GameCanvas.sinDegrees(system)) / GameCanvas.sinDegrees(90 - system);
				break;
			case 23:
			case 29:
			case 32:
			case 34:
				flip = 0;
				system = 26;
				coord = coord % 4096;
				flip = (coord * GameCanvas.sinDegrees(system)) / GameCanvas.sinDegrees(90 - system);
				break;
			case 24:
			case 30:
			case 33:
			case 35:
				flip = 0;
				system = 26;
				coord = (coord % 4096) + 4096;
				flip = (coord * GameCanvas.sinDegrees(system)) / GameCanvas.sinDegrees(90 - system);
				break;
			case 25:
			case 31:
				// At this angle the rise equals the offset; 8 px into the tile (2048) gives 8 px
				// up.
				flip = coord % 4096;
				break;
			default:
				flip = 0;
			}
			// These tiles slope the other way, so the rise is measured from the far edge.
			if ((((tile >= 26) && (tile <= 31))) || ((tile >= 34) && (tile <= 35))) {
				flip = 4096 - flip;
			}

			// The tile's bottom edge minus the rise, then one more pixel (256) up.
			posY = ((py + 1) * 4096) - flip;

			posY -= 256;
		}

		if ((state & (1 << 16)) != 0) {
			snapToGround();
		}
		return p;
	}

	final void snapToGround() {
		int px = (posX >> 8) / 16;
		int py = (posY >> 8) / 16;
		if (isHostileType(GameCanvas.cellValue(px, py))) {
			// py << 12 is the cell's top edge in 8.8; the sprite is set 2 pixels (512) above it.
			posY = (py << 12) - 512;
		}
	}

	// replaces the previous frame's offset with the current frame's one
	final void applyVelocity() {
		if ((kind == 18954) && (phase == 24)) {
			return;
		}

		int ox = posX, oy = posY;

		// Removes the offset applied for the previous frame before adding the new one, so the net
		// move per frame is the difference between the two offsets.
		posX -= dx;
		posY -= dy;

		// Five table entries per frame; entries 2 and 3 are the x and y offsets in pixels. State
		// bit 0 mirrors x and bit 1 mirrors y.
		int j = (ss.frameOffsets[frame] + pos) * 5;
		dx = ss.frameTable[j + 2] << 8;
		if ((state & 1) != 0) {
			dx = -dx;
		}
		dy = ss.frameTable[j + 3] << 8;
		if ((state & (1 << 1)) != 0) {
			dy = -dy;
		}

		if ((kind == 18954) && (params[36] == 1) && (params[37] == 0) && ((phase == 5) || (phase == 6) || (phase == 7) || (phase == 8))) {
			dx /= 2;
			dy /= 2;
		}

		posX += dx;
		posY += dy;

		// 98304 is bits 15 and 16. For kinds with bit 11 set, touching a solid cell undoes the X
		// move (bit 15) and/or the Y move (bit 16).
		if ((state & 98304) != 0) {
			int py = (posY >> 8) / 16;
			if ((kind & (1 << 11)) != 0) {
				int px = ((posX + 2048) >> 8) / 16;
				if ((!isSolidType(GameCanvas.cellValue(px, py))) && (!isSolidType(GameCanvas.cellValue(px - 1, py)))) {
					return;
				}
				if ((state & (1 << 15)) != 0) {
					posX = ox;
				}
				if ((state & (1 << 16)) != 0) {
					posY = oy;
				}
			} else if (kind == 34) {
				int px = hitbox[0] / 4096;
				int px2 = hitbox[2] / 4096;
				if (isWalkableType(GameCanvas.cellValue(px, py))) {
					// Shifts right by the distance from the left hitbox edge to the next tile
					// boundary, plus one pixel.
					posX += 4096 - (hitbox[0] % 4096) + 256;
					snapXToTile();
					if (player.contact == this) {
						player.alignBeside(this, 11264);
						return;
					}
				} else if (isWalkableType(GameCanvas.cellValue(px, py - 1))) {
					posX += 4096 - (hitbox[0] % 4096) + 256;
					snapXToTile();
					if (player.contact == this) {
						player.alignBeside(this, 11264);
						return;
					}
				} else if (isWalkableType(GameCanvas.cellValue(px2, py))) {
					// Shifts left by the right edge's offset into its tile, less one pixel.
					posX -= (hitbox[2] % 4096) - 256;
					snapXToTile();
					if (player.contact == this) {
						player.alignBeside(this, 11264);
					}
					return;
				} else if (isWalkableType(GameCanvas.cellValue(px2, py - 1))) {
					posX -= (hitbox[2] % 4096) - 256;
					snapXToTile();
					if (player.contact == this) {
						player.alignBeside(this, 11264);
					}
					return;
				} else {
					return;
				}
			}
		}

		return;
	}

	final boolean isLastFrame() {
		if ((ss != null) && (pos == ss.getSequenceLength(frame) - 1)) {
			int j = ss.getFrameAttribute(frame, pos);
			// On the last position, this is true only during its final tick, or at any time when
			// the duration is 0.
			if ((j != 0) && (frameComp != j - 1)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
