/*
 * Models every in-world object of a MIDP game as one Sprite whose integer kind chooses its set-up
 * in setParams, its per-update behaviour in the switch of update, its reaction to damage in onHit
 * and its box in getBounds. Positions are 8.8 fixed point, 256 units per pixel and 4096 per
 * 16-pixel tile, and most constructors pass the new sprite to GameCanvas.addItem; sprites then
 * find one another through GameCanvas pools, ids and the static player. Animation runs through
 * advanceFrame, setFrame and applyFrameOffset on a SpriteSheet, and isLastFrame with commitState
 * turns the end of an animation into a state change. Car kinds keep carStats and move through
 * setSpeed, adjustSpeed, steer and updatePhysics, which fills static corner arrays that
 * moveWithCollision reads in the same call, so those statics are scratch shared by every sprite.
 * Most kinds read player without a null test, so it must be set before they update.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * KIND_HERO and KIND_CONE are visible outside the class and the rest are private. Every
	 * constant here except KIND_CONE has bit 11 set, which is the bit of kind that
	 * applyFrameOffset tests to choose its tile push-out.
	 */
	static final int KIND_HERO = 18954;
	private static final int KIND_SHOOTING_MONSTER = 19211;
	private static final int KIND_MELEE_MONSTER = 19212;
	private static final int KIND_HERO_SHOT = 19213;
	private static final int KIND_SPAWNER = 19215;
	public static final int KIND_CONE = 17168;
	private static final int KIND_PROJECTILE = 2112;

	/**
	 * State numbers shared by the monster kinds: onHit moves a damaged monster to STATE_HIT, and
	 * STATE_DEAD marks it finished, so seekTarget and the platform code in render skip targets in
	 * that state.
	 */
	private static final int STATE_HIT = 3;
	private static final int STATE_DEAD = 6;

	/**
	 * Indices into attributes for the monster kinds. ATTR_BEHAVIOUR selects behaviour variants
	 * read by isInRange, onHit, snapY and tryFall, ATTR_DELAY is written when an attack or a hit
	 * starts, and TIMER_INVULN is refreshed to 12 by onHit.
	 */
	private static final int ATTR_BEHAVIOUR = 9;
	private static final int ATTR_DELAY = 6;
	private static final int TIMER_INVULN = 22;
	/**
	 * Animation that onHit shows when a hit arrives with attackType 16.
	 */
	private static final int ANIM_HIT_TYPE16 = 66;

	/**
	 * Fixed point 8.8: 256 units are one pixel and 4096 one 16-pixel tile, so cell lookups use
	 * (pos >> 8) / 16 or pos / 4096.
	 */
	int posX, posY;
	/**
	 * The frame offset most recently added to posX and posY by applyFrameOffset. It is subtracted
	 * before the next frame's offset is added, so the position carries only one offset at a time.
	 */
	int dx, dy;
	/**
	 * Draw layer; setParams picks it per kind, often from a params entry.
	 */
	int layer;
	int kind;
	/**
	 * Bit field. Bit 0 mirrors in x and bit 1 in y, bit 21 is the active bit of activate and
	 * isActive, bit 23 hides the sprite in paint, bit 25 applies frame offsets, bit 14 marks
	 * sprites with carStats, bit 18 makes update return at once, and bits 9 to 12 carry collision
	 * and slide results in the car code.
	 */
	int flags;
	/**
	 * Compared with player.attributes[9] by zones and pickups and with actor variants by kinds 103
	 * and 111; 999 is the default.
	 */
	int variant = 999;
	int viewFlags; // bit 0: in view or in GameCanvas.clipBounds, bit 2: in view
	/**
	 * -1 means no id; paint always renders such sprites, and carStats[19] stores the id of the
	 * last sprite a car has hit.
	 */
	int id = -1;
	/**
	 * commitState copies nextState into state once the current animation reaches its last frame
	 * and then zeroes nextState; startAnim and setActionTimed set state 0 with a chosen nextState
	 * to use that hand-over.
	 */
	int state;
	int nextState;
	int startCountdown;
	int health;
	SpriteSheet sheet;
	int animIndex, frameIndex, frameTimer;
	/**
	 * World box [left, top, right, bottom] in 8.8 units, filled by getBounds; several methods read
	 * it without refreshing it, so it can lag behind the position.
	 */
	int[] bounds;
	/**
	 * Per-kind parameters. Their length and meaning depend on kind, and setParams either keeps the
	 * caller's array or copies it into a larger one.
	 */
	int[] attributes;
	/**
	 * Live particles of a kind 30 emitter, where a null slot is free. Kind 32 also allocates this
	 * array in setParams.
	 */
	private int[][] particles;
	/**
	 * Links whose meaning depends on kind: a trigger's target, a rope's holder, the platform the
	 * player stands on, a spawned child, or, during onHit, the attacker.
	 */
	Sprite owner;
	Sprite companion;
	/**
	 * The one Hero shared by all sprites; most update cases and several helpers dereference it
	 * without a null test, so it must be set before such sprites update.
	 */
	static Hero player;
	static boolean paused = false;
	static Monster leftNearest;
	static Monster rightNearest;
	/**
	 * The sprite on sheet 12 showing animation 17 that is closest to the player, kept by update
	 * for kinds 9 and 102.
	 */
	static Sprite focus;
	/**
	 * The kind 111 sprite currently placed beside the player; a newer one replaces and removes it,
	 * and kind 103 removes it by variant.
	 */
	private static Sprite currentEntity;
	boolean enabled = false;
	boolean drawable = false;
	/**
	 * Pixels added to the drawn y in render and to the shot's hit box in seekTarget.
	 */
	static int bgOffsetY = 8;
	/**
	 * Scratch boxes. rect holds candidate frame boxes in seekTarget, and boundsBuffer is the
	 * single array returned by every getBodyBox call, so each call overwrites the previous result.
	 */
	private static int[] rect = new int[4];
	private static int[] boundsBuffer = new int[4];
	private static int[] bobOffsets = {0, -1, -2, -3, -4, -5, -4, -3, -2, -1};
	/**
	 * Loaded from attributes[2] whenever the player is inside a kind 119 zone, just before
	 * player.setState(5).
	 */
	static int countdown;
	/**
	 * Position restored into posX and posY when a kind 100 or 123 sprite enters state 2 through
	 * setState; resetStatics sets both to -1.
	 */
	private static int cachedX = -1;
	private static int cachedY = -1;
	/**
	 * When above zero, kind 100 cars use frames 16 to 31 instead of 0 to 15 in updateFrame.
	 */
	static int activeCount;
	/**
	 * Rows are car sets (carStats[0]) and columns are gears 0 to 6. These values are speed
	 * thresholds per gear and set the skid-mark limits. Also indexed [carStats[0]][cap] by kinds
	 * 58 and 113.
	 */
	private static short[][] speedTable = {{2500, 2800, 3100, 3500, 3900, 4400, 4400},
			{-2200, 0, 1000, 1500, 2200, 3300, 3800}};
	/**
	 * Per-gear acceleration with the same layout as speedTable. adjustSpeed scales an entry by
	 * 100/133, and entry 2 also gives the braking step in adjustSpeed and the grip in
	 * updatePhysics.
	 */
	private static short[][] accelTable = {{180, 180, 180, 175, 115, 85, 40}, {-196, 0, 213, 201, 120, 90, 42}};
	/**
	 * Pairs of x and y components scaled to 256, one pair per heading 0 to 15; computeVelocity
	 * reads entry carStats[8] * 2 and the one after it.
	 */
	public static final int[] directionVectors = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
	int[] carStats; // 0: car set, 3: length, 4: width, 7: angle, 8: heading 0-15 (also the frame), 9: gear, 13: speed, 14 and 15: drift, 18: spin, 19: id of the last sprite hit
	/**
	 * Shared scratch set by updatePhysics just before it calls moveWithCollision: up to three
	 * sampled box positions in cornerXs and cornerYs, the box size and the heading before the
	 * move. The values are only meaningful within that call chain.
	 */
	private static final int[] cornerXs = new int[3];
	private static final int[] cornerYs = new int[3];
	private static int cornerCount = 0;
	private static int halfWidth = 0;
	private static int halfHeight = 0;
	private static int boxWidth = 0;
	private static int boxHeight = 0;
	/**
	 * Position before the current move, used as the start of the skid marks drawn in
	 * updatePhysics.
	 */
	private static int skidStartX = 0;
	private static int skidStartY = 0;
	private static int baseHeading = 0;
	/**
	 * Top-left corners of the other sprite's one or three boxes while updatePhysics tests
	 * car-to-sprite contact.
	 */
	private static final int[] otherXs = new int[4];
	private static final int[] otherYs = new int[4];
	/**
	 * Per-axis push candidates built in moveWithCollision: slots 0 and 1 are x pushes for the top
	 * and bottom corner rows, slots 2 and 3 are y pushes for the left and right corner columns.
	 */
	private static int[] pushSlots = new int[4];
	/**
	 * Last position at which moveWithCollision found no wall; used to step the player or a kind
	 * 101 car back after a hit.
	 */
	private int savedX;
	private int savedY;
	private static int globalCounter = 0;
	/**
	 * Set whenever the player or a kind 101 car is hurt by a collision in this class.
	 */
	static boolean blinking;
	static int mode = 1;
	/**
	 * Centre of the box that last touched something, recorded for kind 100 on walls and for kinds
	 * 100 and 101 on sprites.
	 */
	static int impactX;
	static int impactY;
	static final int[][] jitterOffsets = {{0, -4, 4, -2, 2}, {-4, -2, -2, 4, 4}};

	/**
	 * Clears the static links and counters that point at or count sprites. The tables and scratch
	 * arrays keep their contents.
	 */
	static void resetStatics() {
		leftNearest = null;
		rightNearest = null;
		player = null;
		paused = false;
		cachedX = -1;
		cachedY = -1;
		activeCount = 0;
		currentEntity = null;
		focus = null;
	}

	/**
	 * Bare sprite with a 4-entry attributes array; it is not passed to GameCanvas.addItem and no
	 * kind set-up runs.
	 */
	Sprite() {
		bounds = new int[4];
		attributes = new int[4];
	}

	// positions are kept in 8.8 fixed point
	Sprite(int spriteKind, int sheetIndex, int x, int y, int[] params) {
		posX = x << 8;
		posY = y << 8;
		kind = spriteKind;
		// findAnimation gives null for indices outside 0 to 100, and render's final drawing step
		// then returns without drawing.
		sheet = findAnimation(sheetIndex);
		bounds = new int[4];
		// setParams runs after posX, posY and sheet are set because several kinds copy the spawn
		// position or call setFrame, which needs the sheet.
		setParams(params);
		// The sprite is handed to GameCanvas only after its kind-specific set-up.
		GameCanvas.addItem(this);
	}

	Sprite(int spriteKind, int sheetIndex, int x, int y, short[] params) {
		posX = x << 8;
		posY = y << 8;
		kind = spriteKind;
		sheet = findAnimation(sheetIndex);
		bounds = new int[4];
		// The short values are widened into a new int array, so kinds that keep params keep this
		// copy and never alias the caller's short array.
		setShortParams(spriteKind, sheetIndex, x, y, params);
		GameCanvas.addItem(this);
	}

	/**
	 * This constructor neither registers the sprite with GameCanvas nor allocates attributes, so
	 * attributes stays null. The flags value sets bits 31 and 5.
	 */
	Sprite(int sheetIndex, int x, int y, int drawLayer) {
		bounds = new int[4];
		posX = x << 8;
		posY = y << 8;
		layer = drawLayer;
		kind = 5;
		sheet = findAnimation(sheetIndex);
		flags = -2147483616;
	}

	/**
	 * Only the low bit of mirror is used: odd sets flags bit 0, even clears it.
	 */
	private void setXDirection(int mirror) {
		if ((mirror &= 1) == 0) {
			flags &= ~1;
		} else {
			flags |= 1;
		}
	}

	/**
	 * Widens shortParams for setParams; the other arguments are not read, and a null array passes
	 * on as null.
	 */
	private void setShortParams(int spriteKind, int sheetIndex, int x, int y, short[] shortParams) {
		int[] params = null;
		if (shortParams != null) {
			params = new int[shortParams.length];
			for (int i = 0; i < shortParams.length; i++) {
				params[i] = shortParams[i];
			}
		}
		setParams(params);
	}

	// sets up the kind-specific parameters; unknown kinds keep their current ones
	private void setParams(int[] params) {
		// Many branches store params itself, so later writes such as attributes[7] for kind 17168 or
		// attributes[1] for kind 101 also change the caller's array.
		if (kind == 7) {
			// Shot: attributes[0] and [1] are x and y velocity, [2] and [3] acceleration, [4] the
			// shot type that picks frames and reach, [5] and [6] the position before the last
			// step, and [7] an angle in degrees.
			attributes = params;
			flags |= (1 << 31) | (1 << 30);
			// 5 sets bits 0 and 2, so the shot counts as in view before any updateProximity call;
			// the cone calls update right after creating one.
			viewFlags = 5;
			setFrame(attributes[4]);
			startCountdown = 2;
			// A leftward x velocity mirrors the sprite.
			if (attributes[0] < 0) {
				flags |= 1;
			}
			layer = 30;
			return;
		}

		if (kind == 8) {
			// Short-lived impact effect: attributes[0] is its animation, and update removes it at
			// the last frame while attributes[1] is 0.
			attributes = params;
			setFrame(params[0]);
			flags |= (1 << 31) | (1 << 30);
			viewFlags = 5;
			layer = 10;
			return;
		}

		if ((kind == 9) || (kind == 43) || (kind == 44) || (kind == 46) || (kind == 50) || (kind == 102)) {
			// Decoration kinds: attributes[0] is the animation set on the first update for kinds
			// 9, 50 and 102, [1] mirrors when exactly 1, and [2] is the layer.
			attributes = params;
			setMirrored(attributes[1]);
			layer = attributes[2];
			return;
		}

		if ((kind == 19) || (kind == 20) || (kind == 35) || (kind == 37) || (kind == 41) || (kind == 58) || (kind == 59) || (kind == 113) || (kind == 118) || (kind == 119) || (kind == 137)) {
			// Area kinds whose box comes from attributes; getBounds runs now so the box is ready
			// before the first update. For most of them attributes[0] and [1] are width and height
			// in pixels, while kind 35 reads [3] to [6].
			attributes = params;
			getBounds();
			return;
		}

		if (kind == 24) {
			// Zone: attributes[2] is the id of an optional owner monster, and attributes[3] of 1
			// makes it write its variant into player.attributes[9].
			attributes = params;
			return;
		}

		if (kind == 25) {
			// One-shot tile writer: its first update writes attributes[2] into the layer 2 cells
			// covered by bounds and removes the sprite.
			attributes = params;
			return;
		}

		if (kind == 61) {
			// params[1] only sets the mirror bit and is not kept, so params[2] and [3] move down
			// to attributes[1] and [2]; attributes[3] and [4] hold the spawn position in pixels,
			// which getBounds uses for this kind.
			setXDirection(params[1]);
			attributes = new int[5];
			attributes[0] = params[0];
			attributes[1] = params[2];
			attributes[2] = params[3];
			attributes[3] = posX >> 8;
			attributes[4] = posY >> 8;
			layer = 0;
			flags |= (1 << 30);
			return;
		}

		if (kind == 22) {
			// params[1] is again only the mirror bit; params[0], [2], [3] and [4] move to
			// attributes[0] to [3], so attributes[2] and [3] are the scaled extents used below and
			// in update.
			setXDirection(params[1]);
			attributes = new int[6];
			attributes[0] = params[0];
			attributes[1] = params[2];
			attributes[2] = params[3];
			attributes[3] = params[4];
			// Scales the position from map 0's size into a range of attributes[2] pixels. For example,
			// posX 25600 (100 px), attributes[2] 200 and layerCols[0] 400 give 50.
			attributes[4] = ((posX * attributes[2]) / GameCanvas.layerCols[0]) >> 8;
			attributes[5] = ((posY * attributes[3]) / GameCanvas.layerRows[0]) >> 8;
			// attributes[1] of 0 draws on layer 0 and any other value on layer 50; only the value
			// 1 also sets bits 31 and 30 and turns on the camera-relative placement in update.
			if (attributes[1] == 0) {
				layer = 0;
			} else {
				layer = 50;
			}
			if (attributes[1] == 1) {
				flags |= (1 << 31) | (1 << 30);
			}
			return;
		}
		if (kind == 32) {
			attributes = params;
			layer = 40;
			state = 1;
			// The copy holds exactly 8 entries, so params may have at most 8 values.
			int[] padded = new int[8];
			for (int i = 0; i < attributes.length; i++) {
				padded[i] = attributes[i];
			}
			attributes = padded;
			// One slot more than attributes[3], which therefore must not be negative.
			particles = new int[attributes[3] + 1][];
			return;
		}
		if (kind == 34) {
			// Sets bit 25, so frame changes call applyFrameOffset, and bits 15 and 16, which enable
			// the push-out handling in applyFrameOffset.
			flags = 33652736;
			attributes = new int[4];
			// params may hold at most four values.
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			layer = attributes[2];
			// Rounds posX to the nearest tile boundary, so the box starts aligned.
			snapXToTile();
			return;
		}
		if (kind == 33) {
			// flags is cleared first, so bits set by the constructor do not carry over.
			flags = 0;
			setXDirection(params[1]);
			// Rope: attributes[3] is the segment count, [4] the start angle in degrees, [13] and
			// [15] angle and speed of the upper rope in 1/256 degree, [22] and [23] the same for
			// the tail, [14] the held segment and [9] the largest angle in degrees.
			attributes = new int[24];
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			layer = params[2];
			// The hold point starts at the last segment.
			attributes[14] = attributes[3] - 1;
			attributes[13] = attributes[4] << 8;

			// A non-zero start angle starts the rope in state 0 and a zero one in state 1, and
			// update's grab test depends on which.
			if (attributes[4] != 0) {
				state = 0;
			} else {
				state = 1;
			}
			return;
		}
		if (kind == 27) {
			// Trigger: attributes[0] packs enable or disable and the test in its tens and units
			// digits, [1] to [3] are watched ids and [4] to [6] target or task ids.
			attributes = params;
			return;
		}
		if (kind == 28) {
			// Action zone: attributes[2] is the action code passed to player.startAction and [3]
			// to [6] its other arguments.
			attributes = params;
			return;
		}
		if ((kind == KIND_CONE)) {
			// attributes[7] is the cone's tick counter and [2] its trigger mode; [3] to [6] give a
			// trigger box in pixels when [2] is 1.
			attributes = params;
			attributes[7] = 1;
			setMirrored(attributes[1]);
			setFrame(attributes[0]);
			return;
		}
		if (kind == 62) {
			// params needs at least 4 entries because index 7 is written. attributes[5] and attributes[6] keep
			// the spawn position in 8.8.
			attributes = new int[params.length + 4];
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			// animIndex is set directly, so frameIndex and frameTimer keep their zero start
			// values.
			animIndex = attributes[0];
			layer = attributes[2];
			state = 0;
			attributes[5] = posX;
			attributes[6] = posY;
			// attributes[7] is the delay before falling; update reloads it from attributes[3] each
			// time the sprite resets to the spawn point.
			attributes[7] = attributes[3];
			return;
		}
		if (kind == 54) {
			// One extra slot holds the spawn x in 8.8 at index 5, so params needs at least five
			// entries, and exactly five for the write to land in the extra slot.
			attributes = new int[params.length + 1];
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			attributes[5] = posX;
			state = 0;
			layer = 30;
			// params[1] of 1 mirrors the sprite and also sets its travel direction, which update
			// reads from attributes[1].
			if (params[1] == 1) {
				flags |= 1;
			} else {
				flags &= ~1;
			}

			health = 1;
			return;
		}
		if (kind == 29) {
			// Pickup: attributes[0] is the animation set on the first update, [1] of 1 mirrors,
			// [2] is the layer, and spawned ones add velocity in [4] and [5], a lifetime in [6]
			// and a flag in [7] that blocks collection while set.
			health = 1;
			attributes = params;
			if (attributes[1] == 1) {
				flags |= 1;
			}
			// Starts as in view, like kind 7.
			viewFlags = 5;
			layer = params[2];
			return;
		}
		if (kind == 17169) {
			// attributes[0] is the animation, set directly, and attributes[6] the layer.
			attributes = params;
			animIndex = attributes[0];
			layer = attributes[6];
			return;
		}
		if (kind == 30) {
			// Particle emitter with bits 31 and 30 set and all other flags cleared; particles is
			// assigned by the creator, as seekTarget does with a 12-slot array.
			flags = -1073741824;
			attributes = params;
			layer = 40;
			return;
		}
		if (kind == 36) {
			// Explosion: attributes[0] is its animation; update damages what it overlaps until the
			// last frame.
			attributes = params;
			setFrame(attributes[0]);
			layer = 40;
			flags = -1073741824;
			return;
		}
		if (kind == 42) {
			// One slot more than params; attributes[3] is an owner id, [5] the camera weight and
			// [6] the fall speed that tryFall keeps.
			attributes = new int[params.length + 1];
			for (int i = 0; i < attributes.length - 1; i++) {
				attributes[i] = params[i];
			}
			layer = 30;
			setFrame(0);
			// Starts in state 1, waiting for the player to touch the owner.
			state = 1;
			return;
		}
		if (kind == 136) {
			attributes = params;
			layer = 40;
			return;
		}

		if (kind == 40) {
			attributes = params;
			layer = 10;
			return;
		}

		if (kind == 45) {
			// One slot more than params; update later overwrites attributes[3] with the tile value
			// it replaces.
			attributes = new int[params.length + 1];
			for (int i = 0; i < attributes.length - 1; i++) {
				attributes[i] = params[i];
			}
			setMirrored(attributes[1]);
			layer = attributes[2];
			return;
		}

		if (kind == 47) {
			attributes = params;
			layer = 30;
			return;
		}
		if (kind == 53) {
			// Two extra slots: attributes[6] starts at attributes[3] as the page counter and [7]
			// latches the display once shown, while animIndex comes from attributes[2].
			// advanceFrame and render both skip this kind.
			attributes = new int[params.length + 2];
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			attributes[6] = attributes[3];
			animIndex = attributes[2];
			health = 1;
			return;
		}
		if (kind == 111) {
			// An entry already marked done starts hidden through bit 23, which paint tests.
			attributes = params;
			layer = 40;
			if (isDone()) {
				flags |= 1 << 23;
			}
			setMirrored(attributes[1]);
			return;
		}
		if (kind == 55) {
			// Thrown object: attributes[1] and [2] are the start and [3] and [4] the target in
			// 8.8, [5] the flight progress from 0 to 200; flags are set to bits 31 and 30 only.
			attributes = params;
			layer = 30;
			flags = -1073741824;
			return;
		}

		if (kind == 133) {
			// Car on row 1 of the tables: carStats[8] and [11] take the heading, [9] and [10] the
			// gear and its cap. initStats must run first because every carStats write needs the
			// array.
			layer = 10;
			attributes = params;
			initStats();
			carStats[0] = 1;
			carStats[8] = carStats[11] = params[0];
			carStats[9] = carStats[10] = params[1];
			// params[1] indexes rows of 7 entries, so it must be between 0 and 6.
			setSpeed(speedTable[1][params[1]]);
			return;
		}

		if (kind == 57) {
			// Like kind 133 but carStats[0] stays 0, so later lookups use row 0 although the
			// starting speed is read from row 1.
			layer = 10;
			attributes = params;
			initStats();
			carStats[8] = carStats[11] = params[0];
			carStats[9] = carStats[10] = params[1];
			setSpeed(speedTable[1][params[1]]);
			return;
		}

		if (kind == 66) {
			// Bouncing object: attributes[0] is the animation, [1] and [2] velocity, [3] and [4]
			// acceleration, [6] a damping factor over 256 and [10] the bounce count.
			layer = 30;
			attributes = params;
			flags |= (1 << 31) | (1 << 30);
			setFrame(attributes[0]);
			return;
		}
		if (kind == 103) {
			// Track region: attributes[0] is the mode, [1] and [2] the allowed heading pair, [3]
			// and [4] the size in pixels and [5] a variant to clear.
			flags |= (1 << 30);
			attributes = new int[8];
			// params must hold at least 8 entries or arraycopy throws.
			System.arraycopy(params, 0, attributes, 0, 8);
			return;
		}
		if (kind == 101) {
			// Rival car: params[0] is its heading and params[2] a speed bonus, so params[2] of 0
			// gives (0 + 10) << 8 = 2560; carStats[10] caps the gear at 5.
			layer = 30;
			initStats();
			carStats[11] = params[0];
			state = 0;
			setDirection(params[0]);
			// These are the neighbouring directions on a 16-step wheel; params[0] = 0 gives 1 and 15.
			carStats[16] = (params[0] + 1) & 15;
			carStats[17] = (params[0] + 15) & 15;
			setSpeed((params[2] + 10) << 8);
			carStats[10] = 5;
			// attributes keeps the caller's array, so the write to index 1 lands there too; update
			// counts it up as the throw timer.
			attributes = params;
			attributes[1] = 1;
			// 30 health, from which onHit removes 10, 20 or 30 per hit by attack type.
			health = 30;
			return;
		}

		if (kind == 56) {
			// attributes[0] is the animation, [2] the layer, and [3] and [4] the values copied to
			// the player.
			attributes = params;
			layer = attributes[2];
			return;
		}

		if (kind == 48) {

			// 16 slots whatever params holds. attributes[3] picks the motion (0 horizontal, 1
			// vertical, 2 orbit), [4] the step, [5] the pause length or start angle, and [6] the
			// range or the centre sprite's id.
			attributes = new int[16];
			for (int i = 0; i < params.length; i++) {
				attributes[i] = params[i];
			}
			// Converted to 8.8; attributes[7] and attributes[8] keep the spawn position.
			attributes[4] = attributes[4] << 8;
			attributes[6] = attributes[6] << 8;
			attributes[7] = posX;
			attributes[8] = posY;

			// Replaces flags with bit 31 alone.
			flags = -2147483648;
			animIndex = attributes[0];

			layer = 9;
			return;
		}
		return;

	}

	/**
	 * Takes 8.8 values, unlike the constructors' pixel arguments, and refreshes bounds at once.
	 */
	final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		getBounds();
	}

	static SpriteSheet findAnimation(int sheetIndex) {
		// Indices outside 0 to 100 give null rather than an array access.
		if ((sheetIndex < 0) || (sheetIndex > 100)) {
			return null;
		}
		return GameCanvas.spriteSheets[sheetIndex];
	}

	void advanceFrame() {
		if (sheet == null) {
			return;
		}
		// A negative frameTimer freezes the animation.
		if (frameTimer < 0) {
			return;
		}
		if (kind == 53) {
			return;
		}

		// The duration is the number of ticks to hold each position; 0 holds the current position
		// indefinitely.
		int holdTicks = sheet.getFrameDuration(animIndex, frameIndex);
		if (holdTicks == 0) {
			return;
		}
		// With a duration of 3, frameTimer goes 1, 2, 3 over three calls and the third call moves
		// to the next frame, so each frame shows for exactly that many calls.
		frameTimer++;
		if (holdTicks > frameTimer) {
			return;
		}
		frameTimer = 0;
		frameIndex++;
		if (frameIndex >= sheet.getAnimLength(animIndex)) {
			// Zeroing dx and dy keeps the last offset in posX and posY instead of undoing it at
			// the next applyFrameOffset, so looping animations accumulate movement.
			frameIndex = 0;
			dx = 0;
			dy = 0;
		}
		// Bit 25 makes each frame change swap in the new frame's offset through applyFrameOffset.
		if ((flags & (1 << 25)) != 0) {
			applyFrameOffset();
		}
	}

	/**
	 * Safe to call every update with the same animation: progress resets only when the index
	 * changes, and an out-of-range index or a missing sheet is ignored.
	 */
	final void setFrame(int anim) {
		if (anim < 0 || sheet == null || sheet.animLengths == null || anim >= sheet.animLengths.length) {
			return;
		}
		if (anim != animIndex) {
			animIndex = anim;
			frameIndex = 0;
			frameTimer = 0;
			// dx and dy are zeroed without moving the sprite, so the old animation's offset stays
			// in the position.
			dx = 0;
			dy = 0;
		}

		// Re-applying the same frame removes and re-adds the same offset, so repeated calls leave
		// the position as it is.
		if ((flags & (1 << 25)) != 0) {
			applyFrameOffset();
		}
		return;
	}

	// places the sprite on a slope tile at or next to its current cell
	final boolean followSlope() {
		// A slope in the cell below wins over one above, and the sprite's own cell is used only
		// when neither neighbour is a slope.
		boolean onSlope = false;
		int cellX = (posX >> 8) / 16;
		int cellY = (posY >> 8) / 16;
		int tile = GameCanvas.cellValue(cellX, cellY);

		if (isSlopeType(GameCanvas.cellValue(cellX, cellY + 1))) {
			tile = GameCanvas.cellValue(cellX, cellY + 1);
			cellY++;
		} else if (isSlopeType(GameCanvas.cellValue(cellX, cellY - 1))) {
			tile = GameCanvas.cellValue(cellX, cellY - 1);
			cellY--;
		}

		if (isSlopeType(tile)) {
			onSlope = true;
			int coord = posX;
			int rise = 0;
			int angle = 0;
			// coord becomes the distance along the slope in 8.8 and rise is coord times
			// sinDegrees(angle) over sinDegrees(90 - angle). Tiles with angle 18 span three cells
			// and add 0, 4096 or 8192 for their first, second or third cell; those with angle 26
			// span two.
			switch (tile) {
			case 20:
			case 26:
				rise = 0;
				angle = 18;
				coord = coord % 4096;
				rise = (coord * GameCanvas.sinDegrees(angle)) / GameCanvas.sinDegrees(90 - angle);
				break;
			case 21:
			case 27:
				rise = 0;
				angle = 18;
				coord = (coord % 4096) + 4096;
				rise = (coord * GameCanvas.sinDegrees(angle)) / GameCanvas.sinDegrees(90 - angle);
				break;
			case 22:
			case 28:
				rise = 0;
				angle = 18;
				coord = (coord % 4096) + 8192;
				rise = (coord * GameCanvas.sinDegrees(angle)) / GameCanvas.sinDegrees(90 - angle);
				break;
			case 23:
			case 29:
			case 32:
			case 34:
				rise = 0;
				angle = 26;
				coord = coord % 4096;
				rise = (coord * GameCanvas.sinDegrees(angle)) / GameCanvas.sinDegrees(90 - angle);
				break;
			case 24:
			case 30:
			case 33:
			case 35:
				rise = 0;
				angle = 26;
				coord = (coord % 4096) + 4096;
				rise = (coord * GameCanvas.sinDegrees(angle)) / GameCanvas.sinDegrees(90 - angle);
				break;
			case 25:
			case 31:
				// These tiles rise one unit per unit of x inside the cell.
				rise = coord % 4096;
				break;
			default:
				rise = 0;
			}
			// Tiles 26 to 31, 34 and 35 slope the other way, so the rise is measured down from the
			// cell's full height.
			if ((((tile >= 26) && (tile <= 31))) || ((tile >= 34) && (tile <= 35))) {
				rise = 4096 - rise;
			}

			// The surface is the bottom of the slope cell minus the rise: tile 25 with posX 1024
			// units into its cell gives (cellY + 1) * 4096 - 1024, and the next line lifts it one
			// more pixel.
			posY = ((cellY + 1) * 4096) - rise;

			posY -= 256;
		}

		// Flag bit 16 also lifts the sprite out of a support tile.
		if ((flags & (1 << 16)) != 0) {
			snapToGround();
		}
		return onSlope;
	}

	/**
	 * Only lifts when the sprite's own cell is a support tile; it does not search further down.
	 */
	final void snapToGround() {
		int cellX = (posX >> 8) / 16;
		int cellY = (posY >> 8) / 16;
		if (isSupportType(GameCanvas.cellValue(cellX, cellY))) {
			// cellY << 12 is the cell's top edge in 8.8; the sprite is set 2 pixels (512) above it.
			posY = (cellY << 12) - 512;
		}
	}

	// replaces the previous frame's offset with the current frame's one
	final void applyFrameOffset() {
		// The hero in state 24 keeps its current offset.
		if ((kind == KIND_HERO) && (state == 24)) {
			return;
		}

		int ox = posX, oy = posY;

		posX -= dx;
		posY -= dy;

		// Five table entries per frame; entries 2 and 3 are the x and y offsets in pixels. Flags
		// bit 0 mirrors x and bit 1 mirrors y.
		int entry = (sheet.frameOffsets[animIndex] + frameIndex) * 5;
		dx = sheet.frameTable[entry + 2] << 8;
		if ((flags & 1) != 0) {
			dx = -dx;
		}
		dy = sheet.frameTable[entry + 3] << 8;
		if ((flags & (1 << 1)) != 0) {
			dy = -dy;
		}

		// The hero halves its offsets in states 5 to 8 while attributes[36] is 1 and
		// attributes[37] is 0.
		if ((kind == KIND_HERO) && (attributes[36] == 1) && (attributes[37] == 0) && ((state == 5) || (state == 6) || (state == 7) || (state == 8))) {
			dx /= 2;
			dy /= 2;
		}

		posX += dx;
		posY += dy;

		// Bits 15 and 16, together 98304, turn on the push-out checks below.
		if ((flags & 98304) != 0) {
			int cellY = (posY >> 8) / 16;
			// Kinds with bit 11 set test the two cells either side of their centre column at their
			// row; a solid one restores x under bit 15 and y under bit 16, undoing this frame's
			// move.
			if ((kind & (1 << 11)) != 0) {
				int cellX = ((posX + 2048) >> 8) / 16;
				if ((!isSolidType(GameCanvas.cellValue(cellX, cellY))) && (!isSolidType(GameCanvas.cellValue(cellX - 1, cellY)))) {
					return;
				}
				if ((flags & (1 << 15)) != 0) {
					posX = ox;
				}
				if ((flags & (1 << 16)) != 0) {
					posY = oy;
				}
			} else if (kind == 34) {
				// Kind 34 tests its left and right bounds columns at its row and the row above,
				// using bounds from the last getBounds, and moves clear of the first wall found.
				int leftCellX = bounds[0] / 4096;
				int rightCellX = bounds[2] / 4096;
				if (isWallType(GameCanvas.cellValue(leftCellX, cellY))) {
					// Shifts right by the distance from the left bounds edge to the next tile
					// boundary, plus one pixel.
					posX += 4096 - (bounds[0] % 4096) + 256;
					snapXToTile();
					// When the player is holding it, the player is moved to 11264 units (44 px)
					// beside it.
					if (player.companion == this) {
						player.alignBeside(this, 11264);
						return;
					}
				} else if (isWallType(GameCanvas.cellValue(leftCellX, cellY - 1))) {
					posX += 4096 - (bounds[0] % 4096) + 256;
					snapXToTile();
					if (player.companion == this) {
						player.alignBeside(this, 11264);
						return;
					}
				} else if (isWallType(GameCanvas.cellValue(rightCellX, cellY))) {
					// Moves left by how far the right edge has entered its tile, less one pixel,
					// before the tile snap.
					posX -= (bounds[2] % 4096) - 256;
					snapXToTile();
					if (player.companion == this) {
						player.alignBeside(this, 11264);
					}
					return;
				} else if (isWallType(GameCanvas.cellValue(rightCellX, cellY - 1))) {
					posX -= (bounds[2] % 4096) - 256;
					snapXToTile();
					if (player.companion == this) {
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

	/**
	 * True on the last frame once frameTimer equals its duration minus one, the last value before
	 * advanceFrame wraps; with a zero duration it is true for as long as the last frame is held.
	 */
	final boolean isLastFrame() {
		if ((sheet != null) && (frameIndex == sheet.getAnimLength(animIndex) - 1)) {
			int holdTicks = sheet.getFrameDuration(animIndex, frameIndex);
			if ((holdTicks != 0) && (frameTimer != holdTicks - 1)) {
				return false;
			}
			return true;
		}
		return false;
	}

	final void render(Graphics graphics) {
		// Kind 48: platform that bobs, carries overlapping characters and can catch the player
		if (kind == 48) {
			// A swinging platform (mode 2) touching a solid tile is not drawn and lets go of the
			// player.
			if (attributes[3] == 2 && isTouchingSurface()) {
				if (player.companion == this) {
					player.companion = null;
					player.attributes[24] = 0;
				}
				return;
			}
			Sprite target = this;
			// It bobs only while nobody has landed (attributes[13] is 0) or while it is a
			// horizontal mover.
			if (target.attributes[13] == 0 || target.attributes[3] == 0) {
				target.attributes[12]++;
				if (target.attributes[12] >= bobOffsets.length)
					target.attributes[12] = 0;
				// bobOffsets holds pixel offsets 0 to -5, shifted into 1/256 units, so the platform
				// rises at most 5 px above its base y in attributes[8]. The index wraps after 10
				// steps.
				target.posY = target.attributes[8] + (bobOffsets[target.attributes[12]] << 8);
			}
			// Characters overlapping the platform's box ride it: attributes[19] of 1 marks them,
			// which update's shot code tests, a horizontal mover adds its x step attributes[10], a
			// vertical one its y step attributes[11], and the step is 0 when
			// GameCanvas.isVisibleItem is false.
			for (int index = 0; index < GameCanvas.characterCount; index++) {
				Sprite hit = GameCanvas.characters[index];
				if (overlaps(target.bounds, hit.getBodyBox()) && hit.state != STATE_DEAD) {
					hit.owner = target;
					hit.attributes[19] = 1;
					if (target.attributes[3] == 0)
						hit.setPosition(hit.posX + (GameCanvas.isVisibleItem(target) ? target.attributes[10] : 0),
								target.posY - 256);
					else if (target.attributes[3] == 1)
						hit.setPosition(hit.posX,
								hit.posY + (GameCanvas.isVisibleItem(target) ? target.attributes[11] : 0));
				}
			}
			// Landing is checked every frame for all modes except a swinging platform that touches
			// a solid tile.
			if (target.attributes[3] != 2 || !target.isTouchingSurface()) {
				target.getBounds();
				int[] hbounds = Sprite.player.getBodyBox();
				boolean playerLanded = false;
				// First landing path: the player stands on no platform and shows animation 15 or
				// 13, or, for a mode-2 platform between angles 135 and 270 that touches nothing,
				// is in state 1 or 5 to 8 or shows animation 45; the boxes must overlap and the
				// player must be above the platform's bottom.
				if (Sprite.player.attributes[24] == 0
						&& (Sprite.player.animIndex == 15 || Sprite.player.animIndex == 13
								|| (target.kind == 48 && target.attributes[3] == 2 && target.attributes[14] > 135
										&& target.attributes[14] < 270
										&& (Sprite.player.state == 5 || Sprite.player.state == 1
												|| Sprite.player.state == 6 || Sprite.player.animIndex == 45
												|| Sprite.player.state == 7 || Sprite.player.state == 8)
										&& !target.isTouchingSurface()))
						&& overlaps(target.getBounds(), hbounds) && Sprite.player.posY < target.bounds[3]) {
					if (Sprite.player.state != 5 && Sprite.player.state != 1 && Sprite.player.state != 6
							&& Sprite.player.animIndex != 45 && Sprite.player.state != 7
							&& Sprite.player.state != 8)
						((Sprite) Sprite.player).setAnimationState();
					// The player stands one pixel above the platform top.
					Sprite.player.posY = target.bounds[1] - 256;
					Sprite.player.attributes[24] = 1;
					Sprite.player.companion = target;
					playerLanded = true;
				} else if (Sprite.player.state == 5 || Sprite.player.state == 6 || Sprite.player.animIndex == 45
						|| Sprite.player.state == 7 || Sprite.player.state == 8) {
					int[] tbounds = target.getBounds();
					if (tbounds[0] <= hbounds[2] && tbounds[2] >= hbounds[0]
							&& (target.bounds[1] - Sprite.player.posY > 0
									? target.bounds[1] - Sprite.player.posY
									: -(target.bounds[1] - Sprite.player.posY)) < 768
							&& Sprite.player.posY < target.posY) {
						// Once the player already stands on a platform, only a platform whose
						// minAbsDelta to the player's x is smaller takes over. This needs
						// player.companion to be set whenever attributes[24] is 1, which every
						// assignment here keeps.
						if ((Sprite.player.attributes[24] == 0
								|| minAbsDelta(target.bounds[0], target.bounds[2], Sprite.player.posX) < minAbsDelta(
										Sprite.player.companion.bounds[0], Sprite.player.companion.bounds[2],
										Sprite.player.posX))) {
							Sprite.player.posY = target.bounds[1] - 256;
							Sprite.player.attributes[24] = 1;
							Sprite.player.companion = target;
							playerLanded = true;
						} else
							playerLanded = false;
					} else
						playerLanded = false;
				} else
					playerLanded = false;
				// A landing stops the bobbing through attributes[13], and an animation index
				// divisible by 4 switches to attributes[0] + 1.
				if (playerLanded) {
					target.attributes[13] = 1;
					if (target.animIndex % 4 == 0)
						target.setFrame(1 + target.attributes[0]);
				}
			}
		}
		// The draw position is shifted 1 px left and moved down by bgOffsetY.
		int x = (posX >> 8) - 1 - GameCanvas.cameraX;
		int y = (this.posY >> 8) + bgOffsetY - GameCanvas.cameraY;
		// Kind 33: rope drawn segment by segment along a curve
		if (kind == 33) {
			Graphics g = graphics;
			Sprite sprite = this;
			int ax = (posX >> 8) - GameCanvas.cameraX;
			int ay = (sprite.posY >> 8) - GameCanvas.cameraY;
			int angle = sprite.attributes[13];
			// 2304 is 9 px in 1/256 units, so this is the segment step split along the angle
			// angle.
			int spacingX = 2304 * GameCanvas.sinDegrees(angle >> 8) >> 8;
			int spacingY = 2304 * GameCanvas.sinDegrees(90 - (angle >> 8)) >> 8;
			// The angle is in 1/256 degree units: 5760 is 22.5 degrees, 23040 is 90 degrees and 2880
			// is half a step, so this rounds to the nearest 22.5 degree step. Angle 0 gives 25920
			// / 5760 = 4, and -90 degrees gives frame 0.
			int angleStep = (angle + 23040 + 2880) / 5760;
			// The upper segments down to heldSegment follow the main angle and the rest follow the
			// tail angle in attributes[22].
			int heldSegment = sprite.attributes[14];
			int lastSegment = sprite.attributes[3] - 1;
			int px = ax << 8;
			int py = ay << 8;
			// attributes[10] picks the palette; attributes[8] of 0 picks the animations 10 and 9
			// downward, any other value 23 and 22 downward.
			sprite.sheet.paletteSet = sprite.attributes[10];
			if (sprite.attributes[8] == 0)
				sprite.sheet.drawFrame(g, 10, 0, ax, ay, sprite.flags, 0, 0);
			else
				sprite.sheet.drawFrame(g, 23, 0, ax, ay, sprite.flags, 0, 0);
			// The first segment starts 9 px below the pivot.
			py += 2304;
			for (int s = 1; s <= heldSegment; s++) {
				// Eight segments from the end, the world position goes into attributes[18] and
				// [19]; breakRope spawns its falling piece there, and a held rope with
				// attributes[16] between 0 and 20 draws animation 11 at that spot.
				if (s == sprite.attributes[3] - 8) {
					sprite.attributes[18] = (px >> 8) + GameCanvas.cameraX;
					sprite.attributes[19] = (py >> 8) + GameCanvas.cameraY;
					if (sprite.state == 2 && sprite.attributes[16] >= 0 && sprite.attributes[16] <= 20)
						sprite.sheet.drawFrame(g, 11,
								GameCanvas.frameCounter % sprite.sheet.getAnimLength(11), px >> 8, py >> 8, 0, 0,
								0);
				}
				if (sprite.attributes[8] == 0)
					sprite.sheet.drawFrame(g, 9 - angleStep, 0, px >> 8, py >> 8, 0, 0, 0);
				else
					sprite.sheet.drawFrame(g, 22 - angleStep, 0, px >> 8, py >> 8, 0, 0, 0);
				// Each upper step adds spacingX and then takes away a share weighted by the sine
				// of 90 minus an angle running from 0 towards 180 over the held segments, a share
				// that falls to zero mid-way and turns negative near the grip, so the line bows.
				px += spacingX;
				// The divide by heldSegment is only reached inside the loop, which never runs when
				// heldSegment is below 1.
				px -= spacingX * GameCanvas.sinDegrees(90 - (s - 1) * 180 / heldSegment) >> 9;
				py += spacingY;
			}
			int angle2 = sprite.attributes[22];
			// Tail segments bend back by at most 80 % of the upper segments' horizontal step.
			int bendX = -spacingX * 80 / 100;
			int spacingY2 = 2304 * GameCanvas.sinDegrees(90 - (angle2 >> 8)) >> 8;
			// Tail segments run to the last one; for attributes[8] of 0 the last segment is left
			// to the end piece drawn below.
			for (int s = heldSegment + 1; s <= lastSegment && (sprite.attributes[8] != 0
					|| s != lastSegment); s++) {
				sprite.sheet.drawFrame(g, 22 - angleStep, 0, px >> 8, py >> 8, 0, 0, 0);
				if (heldSegment + 1 != lastSegment)
					px -= bendX * GameCanvas.sinDegrees(90 - (s - (heldSegment + 1)) * 180
							/ (lastSegment - heldSegment + 1)) >> 8;
				py += spacingY2;
				// The added angle stays below 180, so angleStep becomes (25920 + that) / 5760 = 4
				// for every later tail segment.
				angleStep = ((s - (heldSegment + 1)) * 180 / (lastSegment - heldSegment + 1) + 23040 + 2880)
						/ 5760;
			}
			// The end piece is drawn only for attributes[8] of 0 and while attributes[17] is 0;
			// breakRope sets it to 1.
			if (sprite.attributes[8] == 0 && sprite.attributes[17] == 0)
				sprite.sheet.drawFrame(g, 0, 0, px >> 8, py >> 8, sprite.flags, 0, 0);
			return;
		}
		// An attached kind 136 sprite is not drawn while its kind 62 owner's delay attributes[7]
		// is below 3.
		if (kind == 136 && owner != null && owner.kind == 62 && owner.attributes[7] < 3)
			return;
		if (sheet == null || kind == 53)
			return;
		// Three draw modes follow the same choice as updateBounds: a non-negative frameTimer draws
		// the animated frame, otherwise a non-negative animIndex draws a single image, and
		// otherwise a non-negative frameIndex draws a sequence.
		if (frameTimer >= 0) {
			sheet.drawFrame(graphics, animIndex, frameIndex, x, y, flags, 0, 0);
			return;
		}
		if (animIndex >= 0) {
			sheet.drawImage(graphics, animIndex, x, y, flags);
			return;
		}
		if (frameIndex >= 0)
			sheet.drawSequence(graphics, frameIndex, x, y, flags);
	}

	public void paint(Graphics graphics) {
		// Bit 23 hides the sprite.
		if ((flags & 0x800000) != 0)
			return;
		// With effects off, sprites on sheet 14 that have an id are not drawn.
		if (GameCanvas.effectsOn || sheet == null
				|| sheet != GameCanvas.spriteSheets[14] || id == -1) {
			render(graphics);
			if (kind == KIND_HERO) {
				// Redraw tiles 40 and 41 lying under the sprite's area on top of it
				int left = (bounds[0] >> 8) - 8;
				int top = (bounds[1] >> 8) - 8;
				int right = (bounds[2] >> 8) + 8;
				int bottom = (bounds[3] >> 8) + 8;
				int firstCol = (left / 16);
				int firstRow = (top / 16);
				int lastCol = (right / 16);
				int lastRow = (bottom / 16);
				if (firstCol < 0)
					firstCol = 0;
				else if (lastCol >= GameCanvas.layerCols[2])
					lastCol = GameCanvas.layerCols[2] - 1;
				if (firstRow < 0)
					firstRow = 0;
				else if (lastRow >= GameCanvas.layerRows[2])
					lastRow = GameCanvas.layerRows[2] - 1;
				for (int tx = firstCol; tx <= lastCol; tx++)
					for (int ty = firstRow; ty <= lastRow; ty++) {
						// Tile ids run row-major, with layerCols[2] tiles per row.
						int tileIndex = tx + ty * GameCanvas.layerCols[2];
						int cx = (tx << 4) - GameCanvas.cameraX;
						int cy = (ty << 4) - GameCanvas.cameraY;
						int cell;
						if (GameCanvas.layerTiles[2] != null && tileIndex < GameCanvas.layerTiles[2].length
								&& ((cell = GameCanvas.cellValue(tileIndex % GameCanvas.layerCols[0],
										tileIndex / GameCanvas.layerCols[0])) == 40 || cell == 41))
							GameCanvas.drawTile(graphics, tileIndex, cx, cy, 1);
					}
			}
		}
	}

	/**
	 * Ids that hold a sprite up in snapToGround, tryFall and the pickup bounce code: 1 to 6, -1,
	 * 11 and 41.
	 */
	static final boolean isSupportType(int id) {
		return (id >= 1 && id <= 6) || id == -1 || id == 11 || id == 41;
	}

	static final boolean isSolidType(int id) {
		// isSolidType is isSupportType without id 6.
		return (id >= 1 && id <= 5) || id == -1 || id == 11 || id == 41;
	}

	/**
	 * Walls for the kind 34 push-out: ids 1 to 5 and -1.
	 */
	static boolean isWallType(int id) {
		return (id >= 1 && id <= 5) || id == -1;
	}

	/**
	 * Ids 3 to 5; isClearTile and isLandingSpot build on this test.
	 */
	static final boolean isRangedType(int id) {
		return id >= 3 && id <= 5;
	}

	static final boolean isBossType(int id) {
		return id == 45;
	}

	static final boolean isTrapType(int id) {
		return id == 6;
	}

	/**
	 * The two ranges meet, so ids 20 to 35 are slopes.
	 */
	static final boolean isSlopeType(int id) {
		return (id >= 20 && id <= 31) || (id >= 32 && id <= 35);
	}

	static final boolean isSpellType(int id) {
		return id == 25 || id == 31 || (id >= 32 && id <= 35);
	}

	static final boolean isCoinType(int id) {
		return id == 25 || (id >= 32 && id <= 33);
	}

	static final boolean isDoorType(int id) {
		return id == 31 || (id >= 34 && id <= 35);
	}

	static final boolean isKeyType(int id) {
		return id == 25 || id == 31;
	}

	static final boolean isPickupType(int id) {
		return id >= 32 && id <= 35;
	}

	static final boolean isPotionType(int id) {
		return id == 4;
	}

	/**
	 * tryFall treats these ids as footing as well as the support ids.
	 */
	private static boolean isTreasureType(int id) {
		return id == 7 || id == 8 || id == 9;
	}

	static final boolean isExitType(int id) {
		return id == 10 || id == 46;
	}

	static final boolean isSwitchType(int id) {
		return id == 46;
	}

	static final boolean isMineType(int id) {
		return id == 12;
	}

	/**
	 * Refreshes and returns the shared bounds array. Area kinds build it from attributes in
	 * pixels; other sprites recompute from their frame only while in view (viewFlags bit 0) or
	 * with flag bit 30, and otherwise keep the last box.
	 */
	final int[] getBounds() {
		if (bounds == null)
			bounds = new int[4];
		if (kind == 61) {
			bounds[0] = posX - (attributes[3] << 8);
			bounds[1] = posY - (attributes[4] << 8);
			bounds[2] = posX + (attributes[3] << 8);
			bounds[3] = posY + (attributes[4] << 8);
		} else if (kind == 19 || kind == 20 || kind == 24 || kind == 25 || kind == 28 || kind == 37 || kind == 119
				|| kind == 113 || kind == 118 || kind == 58 || kind == 59 || kind == 137) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (attributes[0] << 8);
			bounds[3] = posY + (attributes[1] << 8);
		} else if (kind == 35) {
			bounds[0] = posX + (attributes[3] << 8);
			bounds[1] = posY + (attributes[4] << 8);
			bounds[2] = bounds[0] + (attributes[5] << 8);
			bounds[3] = bounds[1] + (attributes[6] << 8);
		} else if (kind == 27) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + 4096;
			bounds[3] = posY + 4096;
		} else if (kind == 41) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = bounds[0] + (attributes[0] << 8);
			bounds[3] = bounds[1] + (attributes[1] << 8);
		} else if (kind == 53) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = bounds[0] + (attributes[0] << 8);
			bounds[3] = bounds[1] + (attributes[1] << 8);
		} else if (sheet != null && ((viewFlags & 0x1) != 0 || (flags & 0x40000000) != 0))
			updateBounds();
		return bounds;
	}

	/**
	 * Computes the frame box relative to the origin, then adds posX and posY. The frame's region
	 * index packs the low byte of table entry 0 with bits 6 and 7 of entry 4 moved up to bits 8
	 * and 9.
	 */
	final void updateBounds() {
		int px = 0;
		int py = 0;
		// This branch and the kind 54/42 branch read sheet before the null check below, so they
		// require a sheet.
		if ((flags & 0x2000000) != 0)
			sheet.computeRegionBounds(bounds,
					(sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex)] & 0xff)
							| (sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 4] & 0xc0)
									<< 2,
					px, py, flags, 0, 0);
		else if (kind == 54 || kind == 42)
			sheet.computeGlyphBounds(bounds,
					(sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex)] & 0xff)
							| (sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 4] & 0xc0)
									<< 2,
					px, py,
					flags ^ sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 4] & 0xf,
					(flags & 0x1) != 0
							? px + sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 2]
							: px - sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 2],
					(flags & 0x2) != 0 ? py + sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 3]
							: py - sheet.frameTable[5 * (sheet.frameOffsets[animIndex] + frameIndex) + 3]);
		else if (sheet == null)
			return;
		else if (frameTimer >= 0)
			sheet.computeFrameBounds(bounds, animIndex, frameIndex, px, py, flags, 0, 0);
		else if (animIndex >= 0) {
			bounds[0] = px;
			bounds[1] = py;
			bounds[2] = px + ((sheet.widths[animIndex] & 0xff) << 8);
			bounds[3] = py + ((sheet.heights[animIndex] & 0xff) << 8);
		} else if (frameIndex >= 0)
			sheet.computeRegionBounds(bounds, frameIndex, px, py, flags, 0, 0);
		bounds[0] = bounds[0] + posX;
		bounds[1] = bounds[1] + posY;
		bounds[2] = bounds[2] + posX;
		bounds[3] = bounds[3] + posY;
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping.
	 */
	static final boolean overlaps(int[] box, int[] other) {
		return box[0] <= other[2] && box[2] >= other[0] && box[1] <= other[3] && box[3] >= other[1];
	}

	private static boolean containsPoint(int x, int y, int[] bounds) {
		return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
	}

	static final boolean inRange(int x, int y, int minX, int maxX, int minY, int maxY) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	final boolean containsPlayer() {
		// Reads the stored bounds without refreshing them.
		return containsPoint(player.posX, player.posY, bounds);
	}

	final void updateProximity() {
		// The bounds are refreshed before viewFlags is reset, so getBounds still sees last
		// update's bit 0.
		getBounds();
		viewFlags = 0;
		enabled = false;
		// In view gives 5 (bits 0 and 2) and enables the sprite, and kind 43 also counts an
		// overlap with clipBounds; a position inside clipBounds alone gives 1.
		if (overlaps(bounds, GameCanvas.viewBounds)
				|| (kind == 43 && overlaps(bounds, GameCanvas.clipBounds))) {
			viewFlags += 5;
			enabled = true;
		} else if (containsPoint(posX, posY, GameCanvas.clipBounds)) {
			viewFlags++;
			enabled = true;
		}
	}

	/**
	 * A mirrored sprite faces left; a target at the same x counts as not faced.
	 */
	final boolean isFacing(Sprite other) {
		return (flags & 0x1) != 0 ? other.posX < posX : other.posX > posX;
	}

	final void faceTarget(Sprite other) {
		if (!isFacing(other))
			flags ^= 0x1;
	}

	/**
	 * (posX + 2048) / 4096 is the column right of the tile boundary nearest to posX, so this and
	 * the next test look at the two cells either side of that boundary in the feet row.
	 */
	private boolean isOnSlope() {
		return isSlopeType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096))
				|| isSlopeType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096));
	}

	/**
	 * Fails when either foot cell is solid and neither is a slope, or, with checkHeadroom, when a
	 * cell two rows up is solid and the feet are not on a slope.
	 */
	final boolean canStepAt(boolean checkHeadroom) {
		if (isSolidType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096))
				|| isSolidType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096))) {
			// A solid tile only blocks the step if no slope tile sits in those two cells.
			if (!isOnSlope())
				return false;
		}
		if (checkHeadroom && !isOnSlope()) {
			// Also check the tiles two rows above
			if (isSolidType(GameCanvas.cellValue((posX + 2048) / 4096, posY / 4096 - 2))
					|| isSolidType(GameCanvas.cellValue((posX + 2048) / 4096 - 1, posY / 4096 - 2))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Bit 17 turns off the headroom test. A failed step restores the position and clears bit 25,
	 * so offsets stop being applied, while the new animation stays selected.
	 */
	final void tryMove(int frame) {
		int oldX = posX;
		int oldY = posY;
		setFrame(frame);
		if (!canStepAt((flags & 0x20000) == 0)) {
			posX = oldX;
			posY = oldY;
			flags &= 0xfdffffff;
		}
	}

	/**
	 * Update the sprite each frame: movement, animation, collision, and lifecycle.
	 */
	void update() {
		// Sprites with bit 0x40000 set skip everything, including addCameraWeight.
		if ((flags & 0x40000) != 0)
			return;

		// startCountdown counts down every update. The startCountdown == -1 tests below act on the first update when startCountdown
		// starts at 0.
		startCountdown--;
		switch (kind) {
			// State 1 is set by seekTarget when the shot hits the hero.
			case 7: {
				if (state == 1) {
					GameCanvas.removeItem(this);
					break;
				}
				// attributes[4] picks the look: 0 chooses a frame from 6 up by degreesToCones of
				// attributes[7], 9 shows frame 10, and 4 adds attributes[7] to 16.
				if (attributes[4] == 0)
					setFrame(6 + degreesToCones(attributes[7]));
				if (attributes[4] == 9)
					setFrame(10);
				if (attributes[4] == 4)
					setFrame(16 + attributes[7]);
				int oldX = posX;
				int oldY = posY;
				attributes[5] = posX;
				attributes[6] = posY;
				// Bit 0 of viewFlags must stay set, or the projectile is removed before it
				// moves.
				if ((viewFlags & 1) == 0) {
					GameCanvas.removeItem(this);
					break;
				}
				// Velocity is added first, then acceleration changes velocity for the next step;
				// the cone's shot starts at 9216, which is 36 px per update.
				posX += attributes[0];
				posY += attributes[1];
				attributes[0] += attributes[2];
				attributes[1] += attributes[3];
				// When the owner is kind 19211 with attributes[19] of 1 and the shot has no
				// vertical acceleration, the shot is carried by owner.owner's attributes[10]. That
				// carry is 0 unless owner.owner is visible (GameCanvas.isVisibleItem).
				if (owner.kind == KIND_SHOOTING_MONSTER && owner.attributes[19] == 1 && attributes[3] == 0) {
					setPosition(posX + (GameCanvas.isVisibleItem(owner.owner) ? owner.owner.attributes[10] : 0), posY);
				}
				// the midpoint is only tested when the start point is free
				if (!seekTarget(oldX, oldY)) {
					seekTarget((oldX + posX) / 2, (oldY + posY) / 2);
				}
				break;
			}
			case 8: {
				if (attributes[1] == 0 && isLastFrame()) {
					if (player.owner == this) {
						player.owner = null;
					}
					GameCanvas.removeItem(this);
				}
				break;
			}
			case 9:
			case 102: {
				if (startCountdown == -1)
					setFrame(attributes[0]);
				setMirrored(attributes[1]);
				// Among sprites on sheet 12 showing animation 17, focus moves to whichever is
				// nearer the player by approximateMagnitude; this code only replaces it.
				if (sheet != null &&
						sheet == GameCanvas.spriteSheets[12] &&
						animIndex == 17) {
					if (focus == null) {
						focus = this;
					} else {
						int distance = GameCanvas.approximateMagnitude(
								posX - player.posX,
								posY - player.posY);
						int focusDistance = GameCanvas.approximateMagnitude(
								focus.posX - player.posX,
								focus.posY - player.posY);
						if (distance < focusDistance)
							focus = this;
					}
				}
				break;
			}
			case 19:
				// Kind 19 activates or deactivates target sprites and kind 20 starts or ends
				// tasks; see tryAction.
				tryAction(false);
				break;
			case 20:
				tryAction(true);
				break;
			// Position is recomputed from the camera each update. With cameraX + 88 at 200,
			// attributes[2] at 1 and layerCols[0] at 2, pX is 100. With attributes[4] at 50 the
			// sprite sits at 200 + 50 - 100 = 150 pixels (38400). layerCols[0] and layerRows[0]
			// must be non-zero.
			case 22: {
				if (attributes[1] == 1) {
					int pX = (GameCanvas.cameraX + 88) * attributes[2] / GameCanvas.layerCols[0];
					int pY = (GameCanvas.cameraY + 90) * attributes[3] / GameCanvas.layerRows[0];
					posX = ((GameCanvas.cameraX + 88) + (attributes[4] - pX)) << 8;
					posY = ((GameCanvas.cameraY + 90) + (attributes[5] - pY)) << 8;
					updateBounds();
					if (containsPoint(player.posX, player.posY, bounds) ||
							containsPoint(player.posX, player.posY - 0x4000, bounds)) {
						setFrame(attributes[0] + 1);
					} else {
						setFrame(attributes[0]);
					}

				} else {
					setFrame(attributes[0]);
				}
				break;
			}
			case 24: {
				// With attributes[3] of 1 the zone writes its variant into player.attributes[9]
				// while overlapping. On leaving it clears that to -1 only if no other sprite has
				// replaced it.
				if (attributes[3] == 1) {
					if (overlaps(getBounds(), player.getBounds())) {
						player.attributes[9] = variant;
					} else if (player.attributes[9] == variant) {
						player.attributes[9] = -1;
					}
				}
				// The owner id is resolved once, and the rest of the zone waits for the next
				// update.
				if (attributes[2] != -1 && owner == null) {
					owner = GameCanvas.findItemById(attributes[2]);
					break;
				}
				// The player touching the zone wakes a KIND_SHOOTING_MONSTER owner: state 0 with
				// nextState 3, so commitState moves it on at the end of its next animation, its
				// current one plus 1. The id is cleared, so this happens once.
				if (owner != null && owner.kind == KIND_SHOOTING_MONSTER && overlaps(getBounds(), player.getBounds())) {
					owner.state = 0;
					owner.nextState = 3;
					owner.layer = 20;
					owner.setFrame(owner.animIndex + 1);
					attributes[2] = -1;
					owner = null;
				}
				break;
			}
			case 25:
				// Uses bounds as the last getBounds left them.
				markTiles(attributes[2], bounds);
				GameCanvas.removeItem(this);
				break;
			case 26:
				if (isLastFrame()) {
					GameCanvas.removeItem(this);
				}
				break;
			case 27: {
				// attributes[0] packs the mode: below 10 enables and from 10 up disables, and the
				// units digit picks the test. Units 3, 4, 5 and 7 act on tasks, the others on
				// sprites; for example 13 ends a task once every watched sprite is dead or gone.
				Sprite[] watched = new Sprite[3];
				Sprite[] targets = new Sprite[3];
				for (int i = 0; i < 3; i++)
					watched[i] = GameCanvas.findItemById(attributes[1 + i]);
				boolean satisfied = false;
				boolean enable = attributes[0] < 10;
				boolean useTasks = (attributes[0] % 10) > 2 && (attributes[0] % 10) != 6;
				int test = attributes[0] % 10;
				for (int i = 0; i < 3; i++) {
					// Negative ids are skipped; if all three are negative, satisfied stays false
					// and the trigger never fires.
					if (attributes[1 + i] < 0)
						continue;
					// Units 8 and 9 match no test and are skipped like negative ids.
					switch (test) {
						case 0:
						case 3:
							satisfied = watched[i] == null || watched[i].isDead();
							break;
						case 1:
						case 4:
							satisfied = watched[i] != null && watched[i].isActive();
							break;
						case 2:
						case 5:
							satisfied = watched[i] != null && !watched[i].isActive();
							break;
						case 6:
						case 7:
							satisfied = watched[i] != null && watched[i].isActive() &&
									watched[i].sheet != null && watched[i].sheet == GameCanvas.spriteSheets[12]
									&& (watched[i].animIndex == 32 || watched[i].animIndex == 16);
							break;
						default:
							continue;
					}
					// the first unmet condition decides
					if (!satisfied)
						break;
				}
				if (satisfied) {
					// Only the first non-negative task id is used.
					if (useTasks) {
						for (int i = 0; i < 3; i++) {
							if (attributes[4 + i] >= 0) {
								if (enable) {
									GameCanvas.startTask(attributes[4 + i]);
								} else {
									GameCanvas.endTask();
								}
								break;
							}
						}
					} else {
						// Every target found by id is switched, and the trigger then removes
						// itself.
						for (int i = 0; i < 3; i++) {
							targets[i] = GameCanvas.findItemById(attributes[4 + i]);
							if (targets[i] != null) {
								if (enable) {
									targets[i].activate();
								} else {
									targets[i].deactivate();
								}
							}
						}
					}
					GameCanvas.removeItem(this);
				}
				break;
			}
			case 28: {
				int keyBit;
				// keyBit is 24 for one specific code and otherwise GameCanvas.floorLog2 of the
				// code's low 10 bits.
				if (attributes[2] == 12368)
					keyBit = 24;
				else
					keyBit = GameCanvas.floorLog2(attributes[2] & 0x3FF);
				// Entering starts the action once and marks the player's owner as this zone;
				// leaving clears both, so standing inside does not restart it.
				if (overlaps(getBounds(), player.getBounds())) {
					if (Hero.player.owner != this) {
						player.startAction(0, attributes[2], keyBit, false,
								attributes[6], attributes[5], attributes[3] != 0, attributes[4] != 0);
						Hero.player.owner = this;

					}
				} else if (Hero.player.owner == this) {
					Hero.player.owner = null;
					Hero.clearAction();
				}

				break;
			}
			case 29: {
				if (startCountdown == -1)
					setFrame(attributes[0]);
				// Animations 15, 12 and 18 home in on the centre of the player's box.
				if (animIndex == 15 || animIndex == 12 || animIndex == 18) {
					int delta = player.bounds[0] + player.bounds[2] >> 1;
					int deltaY = player.bounds[1] + player.bounds[3] >> 1;
					delta -= posX;
					deltaY -= posY;
					// Within 9216 (36 pixels) the sprite is drawn toward the player by about 8
					// pixels per update. The offset is scaled to at most 8 (delta << 3 / distance) and
					// then shifted up by 8. At 4608 away in x only, 4608 * 8 / 4608 = 8, so 2048
					// is added. A zero distance is raised to 1 to keep the division defined.
					int distance = GameCanvas.approximateMagnitude(delta, deltaY);
					if (distance < 9216) {
						if (distance <= 0)
							distance = 1;
						delta = delta << 3;
						delta /= distance;
						delta = delta << 8;
						posX += delta;
						delta = deltaY << 3;
						delta /= distance;
						delta = delta << 8;
						posY += delta;
					}
				}
				// Animations 16, 13 and 19 fly and bounce: attributes[4] and [5] are velocity, [6]
				// a lifetime counted down every update, and [7] the collect block, cleared once
				// [6] reaches 26.
				if (animIndex == 16 || animIndex == 13 || animIndex == 19) {
					attributes[6]--;
					boolean expired = attributes[6] <= 0;
					int cellX = ((posX >> 8) / 16);
					int cellY = ((posY >> 8) / 16);
					// blockedBelow, blockedLeft, blockedRight and blockedAbove test the cells below,
					// left, right and above the sprite's 16-pixel cell.
					boolean blockedBelow = isSupportType(GameCanvas.cellValue(cellX, cellY + 1));
					boolean blockedLeft = isSupportType(GameCanvas.cellValue(cellX - 1, cellY));
					boolean blockedRight = isSupportType(GameCanvas.cellValue(cellX + 1, cellY));
					cellY -= 1;
					boolean blockedAbove = isSupportType(GameCanvas.cellValue(cellX, cellY));
					if (attributes[6] <= 26) {
						attributes[7] = 0;
					}
					// Once expired with ground below, it stops and rests 2 px above the snapped
					// floor.
					if (expired && blockedBelow) {
						attributes[4] = 0;
						attributes[5] = 0;
						snapY();
						posY -= 512;
					} else {
						// Otherwise x drag opposes the direction of travel, so a random 500 takes
						// 6 * 500 / 100 = 30 units off a rightward speed, and gravity adds 1024 to
						// 1280 per update up to 5120 (20 px).
						int nudgeX = attributes[4] > 0 ? -6 : 6;
						nudgeX *= GameCanvas.randomInRange(256, 768);
						nudgeX /= 100;
						attributes[4] += nudgeX;
						attributes[5] += GameCanvas.randomInRange(1024, 1280);
						if (attributes[5] >= 5120) {
							attributes[5] = 5120;
						}
					}
					// Ground or ceiling reverses y at seven tenths and a wall on either side
					// reverses x at full speed; only one of these applies per update.
					if (blockedBelow && !expired && !blockedAbove) {
						if (attributes[5] > 0) {
							attributes[5] = (-attributes[5] * 7) / 10;
						}
					} else if (!blockedBelow && !expired && blockedAbove) {
						if (attributes[5] < 0) {
							attributes[5] = (-attributes[5] * 7) / 10;
						}
					} else if (blockedLeft && !expired) {
						if (attributes[4] < 0) {
							attributes[4] = -attributes[4];
						}

					} else if (blockedRight && !expired) {

						if (attributes[4] > 0) {
							attributes[4] = -attributes[4];
						}
					}
					posX += attributes[4];
					posY += attributes[5];
				}
				// Touching the player moves a resting frame to its partner. It then either
				// dispatches an action or stores this sprite's variant in player.attributes[9].
				if (overlaps(getBounds(), player.getBounds())) {
					if (animIndex == 0) {
						setFrame(1);
						collectPickup(0);
					} else if (animIndex == 2) {
						setFrame(3);
						collectPickup(2);
					} else if (animIndex == 4) {
						setFrame(5);
						collectPickup(3);
					} else if (animIndex == 6) {
						setFrame(7);
						collectPickup(1);
					} else if (animIndex == 8) {
						setFrame(9);
						player.attributes[9] = variant;
					} else if (animIndex == 0) {
						setFrame(0);
						player.attributes[9] = variant;
					} else if ((animIndex == 15 || animIndex == 12 || animIndex == 18 ||
							animIndex == 17 || animIndex == 14 || animIndex == 20) ||
							(((animIndex == 16 || animIndex == 13 || animIndex == 19) &&
									attributes[7] == 0))) {
						collectPickup(4);
						setFrame(21);
					} else if (animIndex == 22) {
						setFrame(23);
						player.attributes[9] = variant;
					}
				} else {
					// Leaving restores resting frames and clears the player's stored variant if it
					// is still this sprite's; a flying pickup that is 12 updates past its lifetime
					// turns into its settled animation.
					if (animIndex == 9) {
						if (player.attributes[9] == variant) {
							player.attributes[9] = -1;
						}
						setFrame(8);
					}
					if (animIndex == 0) {
						if (player.attributes[9] == variant) {
							player.attributes[9] = -1;
						}
						setFrame(0);
					} else if ((animIndex == 16 || animIndex == 13 || animIndex == 19) &&
							attributes[6] < -12) {
						if (animIndex == 16)
							setFrame(17);
						else if (animIndex == 13)
							setFrame(14);
						else if (animIndex == 19)
							setFrame(20);
					} else if (animIndex == 23) {
						if (player.attributes[9] == variant) {
							player.attributes[9] = -1;
						}
						setFrame(22);
					}
				}
				// At the start of animations 10 and 0 a child of type attributes[3] is spawned;
				// spawned pickups hold -1 there, which spawnChild rejects.
				if (animIndex == 10 && frameIndex == 0 && frameTimer == 0) {
					spawnChild(attributes[3], 0, 0);
				}
				if (animIndex == 0 && frameIndex == 0 && frameTimer == 0) {
					spawnChild(attributes[3], 0, 0);
				}
				// A sound plays on frame 8 of animation 24.
				if (animIndex == 24 && frameTimer == 0 && frameIndex == 8) {
					GameCanvas.playTrack(-1);
				}
				if (isLastFrame()) {
					// Collected and finished animations end the sprite; animation 24 becomes 25
					// and throws out pickups.
					if (animIndex == 1 || animIndex == 3 || animIndex == 5 ||
							animIndex == 7 || animIndex == 17 || animIndex == 14 ||
							animIndex == 20 || animIndex == 21 || animIndex == 0) {
						GameCanvas.removeItem(this);
					}
					if (animIndex == 24) {
						setFrame(25);
						scatterPickups();
					}
				}
				break;
			}
			// Particle emitter. Each non-null particles slot is an int[14]: [0] slot index, [1],[2]
			// position, [3],[4] velocity, [5],[6] launch velocity, [7] life, [9] speed scale over
			// 256, [10],[11] position before this step. particles must be non-null.
			case 30: {
				boolean empty = true;
				for (int i = 0; i < particles.length; i++) {
					if (particles[i] != null)
						empty = false;
					boolean alive = true;
					int[] particle = particles[i];
					if (particle != null) {
						particle[10] = particle[1];
						particle[11] = particle[2];
						// Acceleration is added, then the velocity is scaled by particle[9] / 256;
						// with 269 it grows about 5 percent per update, so 1000 becomes 1050.
						particle[3] += attributes[3];
						particle[3] = particle[3] * particle[9] / 256;
						particle[4] += attributes[4];
						particle[4] = particle[4] * particle[9] / 256;
						// With attributes[5] set, a particle whose x velocity turns against its
						// sign dies.
						if ((attributes[5] > 0 && particle[3] < 0) ||
								(attributes[5] < 0 && particle[3] > 0)) {
							particle[8] = 0;
							alive = false;
						} else {
							particle[1] += particle[3];
							particle[2] += particle[4];
							// Life starts at 55 to 255 and loses 12 per update, so a particle
							// lasts 5 to 22 updates.
							particle[7] -= 12;
							if (particle[7] <= 0) {
								particle[8] = 0;
								alive = false;
							} else {
								// A non-zero attributes[2] turns on tile collisions tested from
								// the previous position: an x hit puts x back and reverses it
								// scaled by particle[9], a y hit puts y back and reverses it at
								// half speed.
								if (attributes[2] != 0) {
									if (!isSolidType(
											GameCanvas.cellValue(particle[10] / 4096, particle[11] / 4096))) {
										if (isSolidType(
												GameCanvas.cellValue(particle[1] / 4096, particle[11] / 4096))) {
											particle[1] = particle[10];
											particle[3] = -particle[3] * particle[9] / 256;
										}
									}
									if (!isSolidType(
											GameCanvas.cellValue(particle[10] / 4096, particle[11] / 4096))) {
										if (isSolidType(
												GameCanvas.cellValue(particle[10] / 4096, particle[2] / 4096))) {
											particle[2] = particle[11];
											particle[4] = -particle[4] * 50 / 100;
										}
									}
								}
							}
						}
					}
					if (!alive) {
						particles[i] = null;
					}
				}
				// Up to attributes[1] particles start per update while the total budget
				// attributes[0] lasts; seekTarget's emitter passes 12 in total, 4 per update,
				// collisions on and y acceleration 256.
				int toSpawn = attributes[1];
				for (int j = 0; j < particles.length && toSpawn > 0 && attributes[0] > 0; j++) {
					if (particles[j] == null) {
						int[] particle = new int[14];
						particle[1] = posX;
						particle[2] = posY;
						// attributes[6] picks the spread: 0 gives about plus or minus 1000 on both
						// axes, 1 gives x of 3001 to 15001 and y of about plus or minus 2500.
						if (attributes[6] == 0) {
							particle[5] = 2 *
									GameCanvas.randomInRange(1, 100) *
									GameCanvas.randomInRange(-5, 5) + 1;
							particle[6] = 2 *
									GameCanvas.randomInRange(1, 100) *
									GameCanvas.randomInRange(-5, 5) + 1;
						} else if (attributes[6] == 1) {
							particle[5] = 30 *
									GameCanvas.randomInRange(20, 100) *
									5 + 1;
							particle[6] = 5 *
									GameCanvas.randomInRange(1, 100) *
									GameCanvas.randomInRange(-5, 5) + 1;
						}
						// The x launch direction is forced to match attributes[5]'s sign when it
						// is non-zero.
						if (attributes[5] > 0 && particle[5] < 0) {
							particle[5] = -particle[5];
						}

						if (attributes[5] < 0 && particle[5] > 0) {
							particle[5] = -particle[5];
						}
						particle[7] = GameCanvas.randomInRange(0, 200) + 55;
						particle[3] = particle[5];
						particle[4] = particle[6];
						particle[8] = 256;
						particle[9] = 256 + 13;
						particles[j] = particle;
						particles[j][0] = j;
						attributes[0]--;
						toSpawn--;
					}
				}
				// empty describes the slots before this update's deaths and births, so the emitter
				// goes one update after its budget and its last particle are spent.
				if (attributes[0] <= 0 && empty) {
					GameCanvas.removeItem(this);
				}
				break;
			}
			case 32:
				// Shows attributes[0] and resolves the owner from id attributes[5].
				setFrame(attributes[0]);
				if (attributes[5] != -1 && owner == null) {
					owner = GameCanvas.findItemById(attributes[5]);
				}
				break;
			case 33: {
				// Swing step: speed [15] is added to angle [13] and the sine of the angle is taken
				// off the speed, so the rope swings back and forth; [22] and [23] do the same for
				// the tail, and attributes[8] of 2 doubles both terms. Nothing runs in state 0 or
				// while [15], [13] and [22] are all 0.
				if (state != 0 && (attributes[15] != 0 || attributes[13] != 0 || attributes[22] != 0)) {
					int prev = attributes[15];
					if (attributes[8] == 2) {
						attributes[13] += attributes[15] << 1;
						attributes[15] -= GameCanvas.sinDegrees(attributes[13] >> 8) << 1;
						attributes[22] += attributes[23] << 1;
						attributes[23] -= GameCanvas.sinDegrees(attributes[22] >> 8) << 1;
					} else {
						attributes[13] += attributes[15];
						attributes[15] -= GameCanvas.sinDegrees(attributes[13] >> 8);
						attributes[22] += attributes[23];
						attributes[23] -= GameCanvas.sinDegrees(attributes[22] >> 8);
					}
					// When the player holds a type-2 rope, a reversal of the swing speed throws
					// the player off, facing the side given by the angle's sign.
					if (state == 2 && owner == player &&
							attributes[8] == 2 &&
							prev * attributes[15] < 0) {
						if (attributes[13] < 0) {
							flags |= 1;
						} else {
							flags &= ~1;
						}
						player.jumpOffRope();
					}
					int prevSide = nextState;
					// nextState records which side of vertical the rope is on, and an angle of exactly
					// 0 counts as -1. Each crossing takes one eighth off both speeds, e.g. 800
					// becomes 700.
					nextState = attributes[13] > 0 ? 1 : -1;
					if (prevSide != nextState) {
						attributes[15] -= attributes[15] >> 3;
						attributes[23] -= attributes[23] >> 3;
					}
				}
				// attributes[16] counts down while the rope is held, starting from attributes[7];
				// at 0 with the angle under 2048 (8 degrees) the rope breaks and the player drops.
				if (state == 2) {

					if (attributes[16] > 0)
						attributes[16]--;
					int absAngle = attributes[13] > 0 ? attributes[13] : -attributes[13];

					if (attributes[16] == 0 && absAngle < 2048) {
						player.dropFromRope();
						breakRope();
						break;
					}
					if (owner == player) {
						Hero hero = player;
						// A player at zero health lets go when canLetGo allows it.
						if (hero.health <= 0 && hero.canLetGo(true)) {

							hero.finishHold(hero.owner);

						} else {
							Sprite heldRope = hero.owner;
							// attributes[38] is 1 while a climb key is held, and attributes[20] of
							// 1 damps the swing; each key below clears it, except climbing on a
							// moving rope, which sets it.
							hero.attributes[38] = 0;
							// Key masks are passed as they stand: the just-pressed pair turns the
							// player without pushing, held 2 and 8 jump off facing each way, 1028
							// moves the grip up and 2304 down.
							if (Hero.isJustPressed(4112)) {
								heldRope.attributes[20] = 0;
								hero.flags &= ~1;
							} else if (Hero.isJustPressed(8256)) {
								heldRope.attributes[20] = 0;
								hero.flags |= 0x1;
							} else if (Hero.isPressed(2)) {
								heldRope.attributes[20] = 0;
								hero.flags |= 0x1;
								hero.jumpOffRope();
							} else if (Hero.isPressed(8)) {
								heldRope.attributes[20] = 0;
								hero.flags &= ~1;
								hero.jumpOffRope();
							} else if (Hero.isPressed(1028)) {
								hero.attributes[38] = 1;
								if (heldRope.attributes[8] == 0) {
									hero.jumpOffRope();
								} else if (hero.isLastFrame() ||
										hero.animIndex == 88 &&
												hero.frameIndex == 0 &&
												hero.frameTimer == 0) {
									Sprite rope = hero.owner;
									if (rope.attributes[15] == 0 && rope.attributes[13] == 0) {
										if (hero.animIndex == 77 ||
												hero.animIndex == 178 ||
												hero.animIndex == 89 &&
														hero.frameIndex == 0 ||
												hero.animIndex == 88 &&
														hero.frameIndex == 0 &&
														hero.frameTimer == 0) {
											// The grip moves two segments at a time and stays on
											// even indices; near the top the player just keeps
											// hanging.
											if (rope.attributes[14] - 3 >= 0) {
												rope.attributes[14] -= 2;
												rope.positionChild(hero);
												hero.setFrame(88);
											} else {
												hero.hangOnRope();
											}
										}
									} else {
										rope.attributes[20] = 1;
									}
								}
							} else if (Hero.isPressed(2304)) {
								hero.attributes[38] = 1;
								if (heldRope.attributes[8] == 0) {
									hero.dropFromRope();
								} else if (hero.isLastFrame() ||
										hero.animIndex == 89 &&
												hero.frameIndex == 0 &&
												hero.frameTimer == 0) {
									Sprite rope = hero.owner;
									if (rope.attributes[15] == 0 && rope.attributes[13] == 0) {
										if (hero.animIndex == 77 ||
												hero.animIndex == 178 ||
												hero.animIndex == 88 &&
														hero.frameIndex == 0 ||
												hero.animIndex == 89 &&
														hero.frameIndex == 0 &&
														hero.frameTimer == 0) {
											// Going down stops when attributes[14] + 3 would pass
											// attributes[3] - 2, and the player then drops off.
											if (rope.attributes[14] + 3 <=
													rope.attributes[3] - 2) {
												rope.attributes[14] += 2;
												rope.positionChild(hero);
												hero.setFrame(89);
											} else {
												hero.dropFromRope();
											}
										}
									} else {
										rope.attributes[20] = 1;
									}
								}
							} else if (Hero.isPressed(8256)) {
								// Held 8256 pumps only with a range above 10 degrees while the
								// angle is at most 0 and the speed at least 0, and 4112 is the
								// mirror case. An angle near the centre jumps to -1280 (5
								// degrees), otherwise it moves 512 toward zero; range 30 from
								// angle 0 then adds (7680 - 1280) / 30 = 213 to [15] and takes 142
								// from [23].
								heldRope.attributes[20] = 0;
								if (heldRope.attributes[9] > 10) {
									if (heldRope.attributes[13] <= 0 &&
											heldRope.attributes[15] >= 0) {
										if (heldRope.attributes[13] <= 0 &&
												heldRope.attributes[13] > -1280) {
											heldRope.attributes[13] = -1280;
										} else {
											heldRope.attributes[13] += 512;
										}
										heldRope.attributes[15] += ((heldRope.attributes[9] << 8) + heldRope.attributes[13]) /
												heldRope.attributes[9];
										heldRope.attributes[23] -= (((heldRope.attributes[9] << 8) + heldRope.attributes[13]) /
												heldRope.attributes[9] << 1) / 3;
									}
									// The pumping pose depends on which way the player faces.
									hero.setFrame(((hero.flags & 1) == 0) ? 78 : 79);

								}
							} else if (Hero.isPressed(4112)) {
								heldRope.attributes[20] = 0;
								if (heldRope.attributes[9] > 10) {
									if (heldRope.attributes[13] >= 0 &&
											heldRope.attributes[15] <= 0) {
										if (heldRope.attributes[13] >= 0 &&
												heldRope.attributes[13] < 1280) {
											heldRope.attributes[13] = 1280;
										} else {
											heldRope.attributes[13] -= 512;
										}
										heldRope.attributes[15] -= ((heldRope.attributes[9] << 8) - heldRope.attributes[13]) /
												heldRope.attributes[9];
										heldRope.attributes[23] += (((heldRope.attributes[9] << 8) - heldRope.attributes[13]) /
												heldRope.attributes[9] << 1) / 3;
									}
									hero.setFrame(((hero.flags & 1) != 0) ? 78 : 79);

								}
							} else if (hero.animIndex != 77 &&
									hero.isLastFrame()) {
								player.hangOnRope();
							}
						}
					}
					// While held, the player is put at the grip every update and returns to
					// hanging unless the climb animations 88 or 89 are running.
					if (state == 2) {
						positionChild(owner);
						if (player == owner && (
								player.attributes[38] == 0 ||
										(player.animIndex != 89 &&
												player.animIndex != 88 &&
												player.attributes[38] == 1))) {
							player.hangOnRope();
						}
					}
				} else {
					// Not held: the break countdown is reloaded.
					attributes[16] = attributes[7];
				}
				// A new grab is tried in two cases. The rope is swinging (state 1) and the player
				// is walking, or it hangs (state 0) and the player finishes animation 115. It is
				// never tried while the player already holds this rope, is in state 19, or has no
				// health.
				if (((state == 1 && Hero.isWalkAnim(player.animIndex)) ||
						(state == 0 && player.animIndex == 115 &&
								player.isLastFrame())) &&
						player.owner != this && player.state != 19 && player.health > 0) {
					// find the rope segment the player can grab, or -1
					int grabIndex;
					// The player must be level with or below the pivot and within reach: the
					// rope's full length sideways, and that plus 64 px downward.
					if (player.posY < posY) {
						grabIndex = -1;
					} else {
						int reach = 2304 * attributes[3];
						if (player.posX > posX + reach) {
							grabIndex = -1;
						} else if (player.posX < posX - reach) {
							grabIndex = -1;
						} else if (player.posY > posY + reach + 16384) {
							grabIndex = -1;
						} else {
							// getBounds returns the player's own bounds array, so the hand box is
							// written into player.bounds; its x span is 24 px on the side given by
							// this rope's mirror bit.
							int[] handBounds = player.getBounds();
							if ((flags & 1) != 0) {
								handBounds[0] = player.posX - 6144;
								handBounds[2] = player.posX;
							} else {
								handBounds[0] = player.posX;
								handBounds[2] = player.posX + 6144;
							}
							// The rope box is rebuilt in bounds from the held length and current
							// angle. endX = length * sin(angle) >> 8 and endY = length * sin(90 -
							// angle) >> 8, with 1536 (6 pixels) of margin beside the swung end.
							int length = 2304 * attributes[14];
							int angle = attributes[13] >> 8;
							int endX = length * GameCanvas.sinDegrees(angle) >> 8;
							int endY = length * GameCanvas.sinDegrees(90 - angle) >> 8;
							if (endX > 0) {
								bounds[0] = posX - 1536;
								bounds[2] = posX + endX + 1536;
							} else {
								bounds[0] = posX + endX - 1536;
								bounds[2] = posX + 6;
							}
							bounds[1] = posY;
							bounds[3] = posY + endY + reach - length;
							if (!overlaps(handBounds, bounds)) {
								grabIndex = -1;
							} else {
								// The grip segment comes from the player's depth below the pivot
								// less 24 px, clamped to 0 to attributes[3] - 2 and rounded down
								// to even: 100 px below gives (25600 - 6144) / 2304 = 8, and 110
								// px gives 9 and then 8.
								int segment = (player.posY - posY - 6144) / 2304;
								if (segment < 0) {
									segment = 0;
								}
								if (segment > attributes[3] - 2) {
									segment = attributes[3] - 2;
								}
								grabIndex = segment < 0 ? -1 : segment & 0xfffe;
							}
						}
					}
					int i = grabIndex;
					if (grabIndex >= 0) {
						GameCanvas.clearKeys();
						// A positive attributes[11] starts an action on grab, coded as in kind 28.
						if (attributes[11] > 0) {
							int keyBit;
							if (attributes[11] == 12368)
								keyBit = 24;
							else
								keyBit = GameCanvas.floorLog2(attributes[11] & 0x3FF);
							player.startAction(0, attributes[11], keyBit, false, 0, -1, false, false);
						}
						// Ropes with attributes[8] of 0 always put the grip at segment
						// attributes[3] - 4.
						if (attributes[8] == 0 && i != attributes[3] - 5 + 1) {
							i = attributes[3] - 5 + 1;
						}
						attributes[14] = i;

						owner = player;
						player.owner = this;
						// The grab pushes the rope 1 degree and 512 speed the way the player
						// faces; the speed is tripled from a resting rope and again for a type-2
						// rope within 1 degree of vertical.
						if ((player.flags & 1) != 0) {
							attributes[13] -= 256;
							attributes[15] -= 512;
						} else {
							attributes[13] += 256;
							attributes[15] += 512;
						}
						if (state == 0) {
							attributes[15] *= 3;
						}
						if (attributes[8] == 2 && (attributes[13] > 0 ? attributes[13] : -attributes[13]) <= 256) {
							attributes[15] *= 3;
						}
						state = 2;
						// The tail gets two thirds of the speed in the opposite direction.
						attributes[23] -= (attributes[15] << 1) / 3;
						positionChild(player);
						// State 19 keeps the player from grabbing a rope again.
						player.state = 19;
						player.hangOnRope();
					}
				}
				if (state != 0) {
					// Angles are clamped to plus or minus attributes[9] degrees, and the speed
					// stops at the limit.
					if (attributes[13] < (-(attributes[9] << 8))) {
						attributes[13] = (-(attributes[9] << 8));
						attributes[15] = 0;
					}
					if (attributes[13] > (attributes[9] << 8)) {
						attributes[13] = (attributes[9] << 8);
						attributes[15] = 0;
					}
					if (attributes[22] < (-(attributes[9] << 8))) {
						attributes[22] = (-(attributes[9] << 8));
						attributes[23] = 0;
					}
					if (attributes[22] > (attributes[9] << 8)) {
						attributes[22] = (attributes[9] << 8);
						attributes[23] = 0;
					}
					// The mask lets through only values 0 to 127, so a small non-negative angle
					// and speed settle to rest, while small negative values are left as they are.
					if (((attributes[13] & (0xFFFFFF80)) == 0) & ((attributes[15] & (0xFFFFFF80)) == 0)) {
						attributes[15] = 0;
						attributes[13] = 0;
					}
					if (((attributes[22] & (-128)) == 0) & ((attributes[23] & (-128)) == 0)) {
						attributes[23] = 0;
						attributes[22] = 0;
					}
					// While attributes[20] is 1 the upper rope keeps 9/10 and the tail 8/10 of
					// angle and speed each update.
					if (attributes[20] == 1) {
						attributes[15] = (attributes[15]) * 9 / 10;
						attributes[13] = (attributes[13]) * 9 / 10;
						attributes[23] = (attributes[23] << 3) / 10;
						attributes[22] = (attributes[22] << 3) / 10;
					}

				}
				break;
			}
			// Camera zone, set to state 0 on its first update. Entering takes GameCanvas.cameraZone;
			// leaving releases it only if it is still this zone.
			case 35: {
				if (startCountdown == -1)
					state = 0;
				if (state == 0) {
					if (containsPlayer()) {
						state = 1;
						if (GameCanvas.cameraZone != null) {
							GameCanvas.releaseCameraZone();
						}
						GameCanvas.cameraZone = this;
						int boundBits;
						// Bits of attributes[2] choose which camera values this zone sets. Bits 4
						// and 8 add width attributes[0] and height attributes[1] less fixed
						// offsets. At posX 400 pixels and width 320, boundMaxX is 320 + 400 - 176
						// = 544.
						if ((boundBits = attributes[2]) != 0) {
							if ((boundBits & 1) != 0)
								GameCanvas.boundMinX = posX >> 8;
							if ((boundBits & 4) != 0)
								GameCanvas.boundMaxX = attributes[0] + (posX >> 8) - 176;
							if ((boundBits & 2) != 0)
								GameCanvas.boundMinY = (posY >> 8);
							if ((boundBits & 8) != 0)
								GameCanvas.boundMaxY = (posY >> 8) + attributes[1] - 181;
						}
						// With attributes[7] of 1, kind 46 barriers are placed on the clamped
						// edges: owner on the left under bound bit 1 when the box starts at posX,
						// companion on the right under bit 4. releaseCameraBounds sets them to
						// state 2, which plays their last animation and removes them.
						if (attributes[7] == 1) {
							if ((boundBits = attributes[2]) != 0) {
								if ((boundBits & 1) != 0) {
									if (bounds[0] == posX) {
										owner = new Sprite(46, 12, bounds[0] >> 8, (posY >> 8) + attributes[1] / 2, new int[]{29, 0, 10});

										owner.flags |= 0xc0000000;
									}
								}
								if ((boundBits & 4) != 0) {
									if (bounds[2] == posX + (attributes[0] << 8)) {
										companion = new Sprite(46, 12, bounds[2] >> 8, (posY >> 8) + attributes[1] / 2, new int[]{29, 1, 10});

										companion.flags |= 0xc0000000;
									}
								}
							}
						}
					}
				} else if (state == 1) {
					if (!containsPlayer()) {
						if (GameCanvas.cameraZone == this) {
							GameCanvas.releaseCameraZone();
						}
						// releaseCameraBounds runs before the state returns to 0.
						releaseCameraBounds();
						state = 0;
					}
				}
				break;
			}
			case 36: {
				// Until its last frame the explosion hits every actor it overlaps, once per
				// update.
				if (isLastFrame()) {
					GameCanvas.removeItem(this);
				} else {
					for (int i = 0; i < GameCanvas.actorCount; i++) {
						Sprite actor = GameCanvas.actorPool[i];
						if (overlaps(getBounds(), actor.getBounds())) {
							// On the final stage it hurts the player by 1, sets off kind 102
							// sprites in state 0 and hits kind 101 cars; elsewhere the player and
							// the monsters take 20 with attack type 5, and kind 102 sprites go to
							// state 1 through setAnimationState.
							if (GameCanvas.isFinalStage()) {
								if (actor == player) {
									Hero.hitPlayer(1);
								} else if (actor.kind == 102 && actor.state == 0) {
									actor.state = 1;
									if (actor.animIndex == 6)
										spawnExplosion(0, actor.posX, actor.posY);
									actor.setFrame(actor.attributes[0] + 1);
								} else if (actor.kind == 101) {
									actor.onHit(0, 0, 1);
								}

							} else {
								if (actor == player)
									player.onHit(20, (player.flags & 1) == 0 ? 1 : 0, 5);
								else if (actor.kind == KIND_SHOOTING_MONSTER ||
										actor.kind == KIND_MELEE_MONSTER) {
									actor.onHit(20, flags & 1, 5);
								} else if (actor.kind == 102 && actor.state == 0) {
									actor.setAnimationState();
								}
							}
						}
					}
				}
				break;
			}
			case 40:
				if (isLastFrame()) {
					GameCanvas.removeItem(this);
				}
				break;
			case 42: {
				// State 1 waits for the player to touch the owner's box, 0 plays the current
				// animation until commitState moves to nextState, 2 falls and crushes, and 3 plays
				// animation 24 and removes the sprite.
				if (owner == null && attributes[3] != -1) {
					owner = GameCanvas.findItemById(attributes[3]);
				}
				switch (state) {
					case 0:
						commitState();
						break;
					case 1:
						if (owner != null &&
								overlaps(player.bounds, owner.bounds)) {
							state = 0;
							nextState = 2;
							animIndex = 22;
						}
						break;
					case 2:
						if (overlaps(player.bounds, bounds)) {
							player.onHit(999, flags & 1, 1);
						}
						// Actors of kind 19211 and 19212 are tested with the top of their bounds
						// raised by 2560 (10 pixels), written into actor.bounds.
						for (int i = 0; i < GameCanvas.actorCount; i++) {
							Sprite actor = GameCanvas.actorPool[i];
							if ((actor.kind == KIND_SHOOTING_MONSTER) ||
									actor.kind == KIND_MELEE_MONSTER) {
								actor.bounds[1] -= 2560;
								if (overlaps(actor.bounds, bounds)) {
									if (actor.kind == KIND_SHOOTING_MONSTER)
										actor.onHit(999, flags & 1, 1);
									else if (actor.kind == KIND_MELEE_MONSTER)
										actor.onHit(999, flags & 1, 1);
								}
							}
						}
						// When tryFall fails the sprite lands: it is snapped, and set to state 0,
						// nextState 3 and frame 23.
						if (!tryFall()) {
							snapY();
							state = 0;
							nextState = 3;
							animIndex = 23;
						}
						break;
					case 3:
						setFrame(24);
						if (isLastFrame()) {
							GameCanvas.removeItem(this);
						}
						break;
				}
				break;
			}
			case 44: {
				// State 0 waits for the walking player inside the box, turns away from them and
				// takes hold of them in state 26; state 1 plays animation 0 once, and state 2
				// plays it again, flipping and resetting the player on frame 5 and releasing them
				// at the end.
				getBounds();
				switch (state) {
					case 0:
						setFrame(0);
						if (containsPlayer() &&
								Hero.isWalkAnim(player.animIndex)) {
							state = 1;
							if (isFacing(player)) {
								flags ^= 1;
							}
							player.owner = this;
							player.state = 26;
						}
						break;
					case 1:
						setFrame(0);
						if (isLastFrame()) {
							state = 2;
						}
						break;
					case 2:
						setFrame(0);
						if (frameIndex == 5) {
							if (player.owner == this) {
								player.flags ^= 1;
								player.snapYToTile();
								player.resetToIdle();
							}
						}
						if (isLastFrame()) {
							if (player.owner == this) {
								player.owner = null;
							}
							state = 0;
						}
						break;
				}
				break;
			}
			case 45: {
				switch (state) {
					case 0:
						setFrame(attributes[0]);
						// When the player is in state 10, the cell three rows above the feet and
						// one column to the right, or two to the left when the player is mirrored,
						// is probed; overlapping it starts the sequence and saves that cell's tile
						// value in attributes[3].
						if (player.state == 10) {
							int[] targetBounds = getBounds();
							int[] probeBounds = new int[]{
									(((player.posX + 2048) / 4096) + (((player.flags & 0x1) == 0) ? 1 : -2)) << 12,
									((player.posY / 4096) - 3) << 12,
									0,
									0
							};
							probeBounds[2] = probeBounds[0] + 4096;
							probeBounds[3] = probeBounds[1] + 4096;
							if (overlaps(targetBounds, probeBounds)) {
								state = 1;
								int cellX = ((player.posX + 2048) / 4096 + ((player.flags & 1) == 0 ? 1 : -2));
								int cellY = player.posY / 4096 - 3;
								attributes[3] = GameCanvas.cellValue(cellX, cellY);
							}
						}
						break;

					case 1:
						// Animations 26 to 28 are offset by attributes[0] - 25. The end of state 1
						// writes tile 1 over the box and the end of state 3 writes the saved value
						// back.
						setFrame(26 + (attributes[0] - 25));
						if (isLastFrame()) {
							state = 2;
							markTiles(1, bounds);
						}
						break;
					case 2:
						setFrame(27 + (attributes[0] - 25));
						if (isLastFrame()) {
							state = 3;
						}
						break;
					case 3:
						setFrame(28 + (attributes[0] - 25));
						if (isLastFrame()) {
							state = 0;
							markTiles(attributes[3], bounds);
						}
						break;
				}
				break;
			}
			case 46:
				switch (state) {
					// State 0 plays 29 once, state 1 holds 30 until releaseCameraBounds sets state
					// 2, and 31 then ends the sprite.
					case 0:
						setFrame(29);
						if (isLastFrame()) {
							state = 1;
						}
						break;
					case 1:

						setFrame(30);
						break;
					case 2:
						setFrame(31);
						if (isLastFrame()) {
							GameCanvas.removeItem(this);
						}
						break;
				}
				break;
			case 48: {
				if (startCountdown == -1) {
					setFrame(attributes[0]);

					// Mode 2 turns [4] and [6] back to plain numbers, a step in degrees per update
					// and the centre sprite's id, and places the platform 69 times sinDegrees of
					// angle [5] from that sprite, which must exist on this first update.
					if (attributes[3] == 2) {
						attributes[13] = 1;
						attributes[4] = attributes[4] >> 8;
						attributes[6] = attributes[6] >> 8;
						attributes[14] = attributes[5];
						owner = GameCanvas.findItemById(attributes[6]);
						setPosition(owner.posX +
										69 *
												GameCanvas.sinDegrees(90 -
														attributes[5]),
								owner.posY +
										69 *
												GameCanvas.sinDegrees(attributes[5]));
					}
				}
				if (isLastFrame()) {
					// At the end of an animation the cycle continues by its offset within groups
					// of four: 0 and 3 return to attributes[0], 1 goes to attributes[0] + 2 and 2
					// to attributes[0] + 3.
					switch (animIndex % 4) {
						case 0:
						case 3:
							setFrame(attributes[0]);
							break;
						case 1:
							setFrame(attributes[0] + 2);
							break;
						case 2:
							setFrame(attributes[0] + 3);
							break;
					}
				}
				switch (state) {
					// State 0 pauses attributes[5] updates at each end of a path, and orbiting
					// platforms skip it; the step values are zeroed during the pause so riders are
					// not moved.
					case 0:
						attributes[9]++;
						if (attributes[9] > attributes[5] ||
								attributes[3] == 2) {
							state = 1;
							attributes[9] = 0;
						}
						attributes[10] = attributes[11] = 0;
						break;
					case 1:
						if (attributes[3] == 0) {
							attributes[11] = 0;
							int prevX = posX;
							// remaining is the distance still to go, |pos - start| - |range|. The leg ends
							// when that is within one step. The platform then snaps to start +
							// range, that point becomes the new start, and the range flips sign.
							// With start 0, range 25600 and speed 512, pos is 25088 after 49 steps
							// and remaining is -512. The platform lands on 25600 and heads back with
							// range -25600.
							int remaining = (posX - attributes[7] > 0 ?
											posX - attributes[7] :
											-(posX - attributes[7])) -
									(attributes[6] > 0 ?
											attributes[6] :
											-attributes[6]);
							if ((remaining > 0 ? remaining :
									-remaining) <= attributes[4]) {
								state = 0;
								posX = attributes[7] + attributes[6];
								attributes[7] = posX;
								attributes[6] = -attributes[6];
							} else {
								posX += (attributes[6] > 0 ?
										attributes[4] :
										-attributes[4]);
							}
							attributes[10] = posX - prevX;
						} else if (attributes[3] == 1) {
							attributes[10] = 0;
							int prevY = posY;
							int remaining = (posY - attributes[8] > 0 ?
											posY - attributes[8] :
											-(posY - attributes[8])) -
									(attributes[6] > 0 ?
											attributes[6] :
											-attributes[6]);
							if ((remaining > 0 ? remaining :
									-remaining) <= attributes[4]) {
								state = 0;
								posY = attributes[8] + attributes[6];
								attributes[8] = posY;
								attributes[6] = -attributes[6];
							} else {
								posY += (attributes[6] > 0 ?
										attributes[4] :
										-attributes[4]);
							}
							attributes[11] = posY - prevY;
						} else if (attributes[3] == 2) {
							if (owner != null) {
								// The angle advances by [4] degrees and wraps past 360, counting
								// laps in [15].
								attributes[14] += attributes[4];
								while (attributes[14] > 360) {
									attributes[14] -= 360;
									attributes[15]++;
								}
								// With start angle 0, reaching exactly 90 spawns a type-1 child 8
								// px below on every third lap and removes it on the next, so the
								// step must land on 90, as any step that divides 90 does.
								if (attributes[5] == 0 &&
										attributes[14] == 90) {
									if (attributes[15] % 3 == 0) {
										if (companion == null) {
											companion = spawnChild(1, 0,
													2048);
											if (companion != null) {
												companion.owner = this;
											}
										}
									} else if (attributes[15] % 3 == 1) {
										if (companion != null) {
											GameCanvas.removeItem(
													companion);
											companion = null;
										}
									}
								}
								int orbitX = owner.posX +
										69 *
												GameCanvas.sinDegrees(90 -
														attributes[14]);

								int orbitY = owner.posY +
										69 *
												GameCanvas.sinDegrees(attributes[14]);

								// [10] and [11] hold this update's motion for carrying riders in
								// render.
								attributes[10] = orbitX - posX;
								attributes[11] = orbitY - posY;
								if (companion != null) {
									// A child marked to skip updates is dropped; otherwise it
									// follows 8 px below and is hidden while the platform touches
									// a solid tile.
									if ((companion.flags & 0x40000) != 0) {
										companion = null;
									} else {
										companion.setPosition(orbitX, orbitY + 2048);
										if (isTouchingSurface()) {
											companion.flags |= 0x800000;
										} else {
											companion.flags &= -8388609;
										}
									}
								}
								setPosition(orbitX, orbitY);
							}
						}
						break;
				}
				break;
			}
			case 50:
				if (startCountdown == -1)
					setFrame(attributes[0]);
				// An even animation turns odd and saves a snapshot, once, when the player touches
				// it.
				if (animIndex % 2 == 0 &&
						overlaps(getBounds(), player.bounds)) {
					setFrame(animIndex + 1);
					GameCanvas.saveSnapshot();
				}
				break;
			case 53:
				// Once the player has touched it, attributes[7] keeps it showing; attributes[6] is
				// the page and attributes[4] the last one, and the hud sprite copies the page and
				// animation every update.
				if ((overlaps(player.bounds, bounds)) ||
						attributes[7] == 1) {
					if (attributes[6] >= 0) {
						Hero.ignoreMask = 294911;
						GameCanvas.hudFlags |= 0xf0;
						attributes[7] = 1;
						if (GameCanvas.hudSprite.attributes == null) {
							GameCanvas.hudSprite.attributes =
									new int[attributes.length];
						}
						// The first press only sets GameCanvas.pageState; each later press advances a page.
						if (GameCanvas.justPressed(16416)) {
							if (GameCanvas.pageState == 0) {
								GameCanvas.pageState = 1;
							} else {
								// attributes[5] holds later pages' animations as base-5 digits,
								// lowest first: 13 gives animation 2 on the next page and 0 on the
								// one after.
								attributes[6]++;
								attributes[5] /= 5;
								animIndex = attributes[5] % 5;
								if (attributes[6] > attributes[4]) {
									attributes[6] = -1;
									Hero.ignoreMask = 0;
									GameCanvas.hudFlags &= ~0xf0;
									GameCanvas.hudSprite.animIndex = 0;
									GameCanvas.removeItem(this);
								}
								GameCanvas.pathMax = 0;
								GameCanvas.textStep = 0;
								GameCanvas.pageStart = 0;
								GameCanvas.pageEnd = 0;
								GameCanvas.pageState = -1;
							}
							GameCanvas.clearKeys();
						}
						GameCanvas.hudSprite.attributes[6] =
								attributes[6];
						GameCanvas.hudSprite.animIndex = animIndex;
					}
				}
				break;
			case 54: {
				// attributes[0] drives the animation: 0 and 6 wait, 1 and 7 move, and 2, started
				// by onHit, plays once and becomes 3 at its end.
				setFrame(attributes[0]);
				if (attributes[0] == 2)
					if (isLastFrame()) {
						attributes[0] = 3;
					}
				if (owner == null && attributes[4] != -1)
					owner = GameCanvas.findItemById(attributes[4]);
				if (state == 0) {
					// Touching the owner's box starts the move, and touching this sprite while it
					// waits is fatal to the player.
					if (owner != null) {
						if (animIndex == 0 || animIndex == 6) {
							if (overlaps(owner.bounds, player.bounds)) {
								if (animIndex == 0)
									attributes[0] = 1;
								else
									attributes[0] = 7;
							}
							if (overlaps(getBounds(), player.bounds)) {
								player.onHit(999, (player.posX < posX ? 0 : 1), 1);
							}
						} else {
							// Outside the clip area it jumps to 36 px beyond the near view edge.
							if (!overlaps(bounds, GameCanvas.clipBounds)) {
								if (posX > GameCanvas.viewBounds[2])
									posX = GameCanvas.viewBounds[2] + 9216;
								else
									posX = GameCanvas.viewBounds[0] - 9216;
							}
							int speed = attributes[2];
							int range = attributes[3];
							// Inside this branch state is 0, so attributes[1] of 0 moves left and
							// 1 moves right by speed pixels per update, stopping at the range end
							// around the spawn x in attributes[5] and going back to its waiting
							// animation.
							if (state == 0 && attributes[1] == 0 ||
									state == 1 && attributes[1] == 1) {
								posX -= speed << 8;
								if (posX <= attributes[5] -
										(range << 8)) {
									posX = attributes[5] -
											(range << 8);
									if (animIndex == 1)
										attributes[0] = 0;
									else if (animIndex == 7)
										attributes[0] = 6;

									if (state == 1)
										health = 0;
								}
							} else if (state == 0 &&
									attributes[1] == 1 ||
									state == 1 && attributes[1] == 0) {
								posX += speed << 8;
								if (posX >= attributes[5] +
										(range << 8)) {
									posX = attributes[5] +
											(range << 8);
									if (animIndex == 1)
										attributes[0] = 0;
									else if (animIndex == 7)
										attributes[0] = 6;
									if (state == 1)
										health = 0;
								}
							}

							if (overlaps(getBounds(), player.bounds)) {
								player.onHit(999, (player.posX < posX ? 0 : 1), 1);
							}
							for (int k = 0; k < GameCanvas.actorCount; k++) {
								Sprite actor = GameCanvas.actorPool[k];
								if (actor.kind == KIND_SHOOTING_MONSTER || actor.kind == KIND_MELEE_MONSTER) {
									if (overlaps(actor.bounds, bounds)) {
										if (actor.kind == KIND_SHOOTING_MONSTER) {
											actor.onHit(999, flags & 1, 1);
										} else if (actor.kind == KIND_MELEE_MONSTER) {
											actor.onHit(999, flags & 1, 1);
										}
									}
								}
							}
							// Sheet-27 kind-9 sprites showing animation 26 in its path are swapped
							// for effect animation 34.
							for (int k = 0; k < GameCanvas.actorCount; k++) {
								Sprite actor = GameCanvas.actorPool[k];
								if (actor.sheet != null &&
										actor.sheet ==
												GameCanvas.spriteSheets[27] &&
										actor.kind == 9 &&
										actor.animIndex == 26) {
									if (overlaps(getBounds(),
											actor.getBounds())) {
										createSprite(27, 34, actor.posX >> 8, actor.posY >> 8, actor.layer, actor.flags);
										GameCanvas.removeItem(actor);
									}
								}
							}
						}
					}
				} else {
					// After a hit it plays its current animation to the end and is removed.
					if (isLastFrame()) {
						health = 0;
						GameCanvas.removeItem(this);
					}
				}
				break;
			}
			case 55:
				switch (state) {
					case 0:
						// Progress [5] rises 10 per update to 200, so the flight lasts 20 updates,
						// and the position is interpolated from ([1], [2]) to ([3], [4]).
						attributes[5] += 10;
						posX = attributes[1] +
							(attributes[3] - attributes[1]) *
								attributes[5] / 200;
						posY = attributes[2] +
							(attributes[4] - attributes[2]) *
								attributes[5] / 200;
						if (owner != null) {
							// owner.carStats[20] and [21] are added, doubled, every update, so
							// the path shifts with them.
							posX += owner.carStats[20] << 1;
							posY += owner.carStats[21] << 1;
						}
						// parabolic arc over the flight
						posY -= 10000 - (100 - attributes[5]) * (100 - attributes[5]);
						// The lift 10000 - (100 - p)^2 is 0 at progress 0 and 200 and 10000 units
						// at 100; at 50 it is 7500.
						if (attributes[5] >= 200) {
							state = 1;
							attributes[5] = 0;
							layer = 10;
							// Landing on the player creates spawnExplosion(0) and removes the object at
							// once.
							if (overlaps(bounds, player.bounds)) {
								spawnExplosion(0, posX, posY);
								GameCanvas.removeItem(this);
							} else {
								// The landing frame follows the direction of travel on both axes.
								if (attributes[1] < attributes[3]) {
									if (attributes[2] < attributes[4]) {
										setFrame(6);
									} else {
										setFrame(4);
									}
								} else {
									if (attributes[2] < attributes[4]) {
										setFrame(8);
									} else {
										setFrame(10);
									}
								}
							}
						}
						break;
					// After landing away from the player, five more updates pass before
					// spawnExplosion(1).
					case 1:
						attributes[5] += 10;
						if (attributes[5] >= 50) {
							attributes[5] = 0;
							spawnExplosion(1, posX, posY);
							GameCanvas.removeItem(this);
						}
						break;
				}
				break;

			case 56:
				if (startCountdown == -1)
					setFrame(attributes[0]);
				// A non-negative attributes[3] copies [3] and [4] into player.attributes[40] and
				// [41] and sets [39] to 1, only while [39] is still 0 and the player is inside.
				if (attributes[3] >= 0) {
					if (player.attributes[39] == 0) {
						if (containsPlayer()) {
							player.attributes[39] = 1;
							player.attributes[40] = attributes[3];
							player.attributes[41] = attributes[4];
						}
					}
				}
				break;
			case 57:
				switch (state) {
					case 0:
						// State 1 drives forward, jitters 1 px up and down every two frames and
						// carries its owner along.
						setFrame(0);
						break;
					case 1:
						setFrame(1);
						adjustSpeed(1);
						updatePosition();
						posY += GameCanvas.frameCounter % 4 < 2 ? 256 : -256;
						getBounds();
						for (int i = 0; i < GameCanvas.actorCount; i++) {
							Sprite actor = GameCanvas.actorPool[i];
							if (overlaps(actor.getBounds(), bounds)) {
								if (actor.kind == KIND_SHOOTING_MONSTER) {
									onHit(999, flags & 1, 15);
								} else if (actor.kind == 102) {
									actor.setAnimationState();
								}
							}
						}
						if (owner != null) {
							owner.setPosition(posX, posY);
						}
						break;
				}
				break;
			case 58:
				if (startCountdown == -1) {
					owner = GameCanvas.findItemById(attributes[3]);
				}
				if (owner != null &&
						containsPoint(owner.posX, owner.posY, getBounds())) {
					// A non-negative attributes[2] caps the owner's carStats[10]. carStats[9]
					// is lowered to the cap, and carStats[13] is read from speedTable. speedTable is
					// two rows of seven, so carStats[0] must be 0 or 1 and the cap 0 to 6. A
					// negative attributes[2] puts the owner in state 0.
					if (attributes[2] >= 0) {
						owner.carStats[10] = attributes[2];

						if (owner.carStats[9] > owner.carStats[10]) {

							owner.carStats[9] =
									owner.carStats[10];
							owner.carStats[13] =
									speedTable[owner.carStats[0]][owner.carStats[10]];

						}
						owner.state = 1;
					} else {
						owner.state = 0;
					}
					GameCanvas.removeItem(this);
				}
				break;
			case 59:
				// The owner is looked up again every update. attributes[2] of 0 makes the player
				// grab it, moving onto it when attributes[4] is 1 or else starting animation 203;
				// 1 releases owner and player.
				owner = GameCanvas.findItemById(attributes[3]);
				if (owner != null) {
					if (containsPlayer()) {
						if (attributes[2] == 0) {
							if (attributes[4] == 1) {
								player.grab(owner);
								player.setPosition(owner.posX, owner.posY);
							} else {
								player.grab(owner);
								player.startAnim(203, 29);
							}
						} else if (attributes[2] == 1) {
							player.attributes[42] = 0;
							owner.state = 0;
							owner.owner = null;
							player.owner = null;
							player.attributes[34] = 0;
							player.startAnim(204, 1);
						}
						GameCanvas.removeItem(this);
					}
				}
				break;
			case 62:
				// The delay counts down every update; below 0 the sprite falls, and on landing a
				// type-10 sprite leaves an effect 20 px lower. Touching the player hurts harder
				// for type 10.
				--attributes[7];
				if (state == 0) {
					if (attributes[7] < 0) {
						if (!tryFall()) {
							if (attributes[0] == 10)
								createSprite(12, 12,
										(posX >> 8), ((posY >> 8) + 20),
										30, 0);
							state = 1;
						}
						if (overlaps(player.bounds, bounds)) {
							state = 1;
							if (attributes[0] == 10)
								player.onHit(25,
										(player.flags & 1) == 0 ? 1 : 0, 99);
							else
								player.onHit(10,
										(player.flags & 1) == 0 ? 1 : 0, 17);
						}
					}
				} else {
					// Any non-zero state sends it back to the spawn point with a fresh delay.
					attributes[7] = attributes[3];
					posX = attributes[5];
					posY = attributes[6];
					state = 0;
				}
				break;
			case 66:
				attributes[7] = posX;
				attributes[8] = posY;
				// Velocity gets acceleration and is then scaled by attributes[6] / 256; [7] and
				// [8] keep the position from before the step for the tile tests.
				attributes[1] += attributes[3];
				attributes[1] =
						attributes[1] * attributes[6] / 256;
				attributes[2] += attributes[4];
				attributes[2] =
						attributes[2] * attributes[6] / 256;

				posX += attributes[1];
				posY += attributes[2];

				if (!isSolidType(
						GameCanvas.cellValue(
								attributes[7] / 4096,
								attributes[8] / 4096))) {
					// A horizontal hit reverses x at 40 percent; a vertical one reverses y at 10
					// percent and cuts x to 40 percent. Each counts as a bounce.
					if (isSolidType(
							GameCanvas.cellValue(
									posX / 4096,
									attributes[8] / 4096))) {
						posX = attributes[7];
						attributes[1] =
								(-attributes[1] * 40) / 100;
						attributes[10]++;
					}
				}
				if (!isSolidType(
						GameCanvas.cellValue(
								attributes[7] / 4096,
								attributes[8] / 4096))) {

					if (isSolidType(
							GameCanvas.cellValue(
									attributes[7] / 4096,
									posY / 4096))) {
						posY = attributes[8];
						attributes[2] =
								(-attributes[2] * 10) / 100;
						attributes[1] =
								(attributes[1] * 40) / 100;
						attributes[10]++;
					}

				}
				// The fourth bounce ends it with spawnExplosion(0).
				if (attributes[10] >= 4) {
					spawnExplosion(0, posX, posY);
					GameCanvas.removeItem(this);
				}

				break;
			case 101: {
				if (state != 0 && state != 2) {
					// States 1, 3 and 4 skip driving: 4 waits for its animation and returns to the
					// heading frame, and 3 waits for the explosion frame, counts one in
					// player.attributes[45] and removes the car.
					if (state == 4) {
						if (isLastFrame()) {
							state = 0;
							setFrame(carStats[8]);
						}
						break;
					}
					if (state == 3 && isLastFrame()) {
						player.attributes[45]++;
						GameCanvas.removeItem(this);
					}
					break;
				}
				// The first update measures the frame. Width goes into carStats[3] and [5],
				// height into [6], and four fifths of the height into [4]. The << 2 applies to the
				// difference, so a height of 8192 gives 32768 / 5 = 6553.
				if (startCountdown == -1) {
					sheet.computeFrameBounds(bounds, 4, 0, 0, 0, flags, 0,
							0);
					carStats[3] = bounds[2] - bounds[0];
					carStats[4] = bounds[3] - bounds[1] << 2;
					carStats[4] /= 5;
					carStats[5] = carStats[3];
					carStats[6] = bounds[3] - bounds[1];
				}
				// attributes[3] is a hit cooldown: onHit sets it to -4 and ignores hits until it
				// climbs back to 0, four updates later.
				if (attributes[3] < 0)
					attributes[3]++;
				Hero hero = player;
				// Speed follows the player's carStats[13] with up to ±3 pixels of noise. It is
				// then set 512 above or below that, depending on relative position and direction.
				if ((hero.carStats[8] & 0x11) == 0) {
					setSpeed(hero.carStats[13]
							+ (GameCanvas.randomInRange(-3, 3) << 8));
					// With no x drift (carStats[14] is 0) the match is made on y; otherwise, with
					// no y drift, on x.
					if (carStats[14] == 0) {
						if (posY >= hero.posY + 9216) {
							if (posY > hero.posY - 9216) {
								if (carStats[8] ==
										12) {
									setSpeed(
											hero.carStats[13] -
													512);

								} else {
									setSpeed(
											hero.carStats[13]
													+ 512);

								}
							}
						} else if (carStats[8] ==
								12) {
							setSpeed(
									hero.carStats[13]
											+ 512);

						} else if (carStats[8] ==
								4) {
							setSpeed(hero.carStats[13]
									- 512);

						}
					} else if (carStats[15] == 0) {
						if (posX < hero.posX + 16640) {
							if (carStats[8] != 0) {
								setSpeed(hero.carStats[13] -
										512);

							} else {
								setSpeed(hero.carStats[13] + 512);

							}
						} else if (posX > hero.posX - 16640) {
							if (carStats[8] ==
									0) {
								setSpeed(hero.carStats[13] -
										512);

							} else {
								setSpeed(hero.carStats[13] + 512);

							}
						}
					}
				}

				driveOtherCar();
				if (state == 2) {
					if (isLastFrame()) {
						state = 0;
						setFrame(carStats[8]);
					}
				}
				// attributes[1] counts updates; after more than 50, a car within 36864 units (144
				// px) of the player throws an object and restarts the count.
				if (attributes[1]++ > 50) {

					int distance = GameCanvas.approximateMagnitude(posX - hero.posX, posY - hero.posY);

					if (distance < 36864) {
						int offsetX = 0;
						int offsetY = 0;
						// The target lies 290 to 363 pixels from the player, toward a side chosen
						// by which quarter of 0..15 carStats[8] falls in. The other axis gets up
						// to 14 pixels of spread.
						if (hero.carStats[8] < 4) {
							offsetX = GameCanvas.randomInRange(290, 363);

							offsetY = GameCanvas.randomInRange(-14, 14);
						} else if (hero.carStats[8] < 8) {
							offsetX = GameCanvas.randomInRange(-14, 14);
							offsetY = GameCanvas.randomInRange(-290, -363);
						} else if (hero.carStats[8] < 12) {
							offsetX = GameCanvas.randomInRange(-290, -363);
							offsetY = GameCanvas.randomInRange(-14, 14);
						} else if (hero.carStats[8] < 16) {
							offsetX = GameCanvas.randomInRange(-14, 14);
							offsetY = GameCanvas.randomInRange(290, 363);
						}

						attributes[1] = 0;
						state = 2;
						int startX = posX;
						int startY = posY;
						int targetX = hero.posX + (offsetX << 8);
						int targetY = hero.posY + (offsetY << 8);
						int facing = startX <= targetX ? 0 : 1;
						// The thrown object's attributes follow the kind 55 layout: facing, start,
						// target and progress 0. Calling update at once makes its first step
						// happen in this update.
						int[] thrownAttributes = new int[]{facing, startX, startY, targetX, targetY, 0};
						Sprite thrown = new Sprite(55, 45, startX >> 8, startY >> 8,
								thrownAttributes);
						thrown.owner = this;
						thrown.state = 0;
						thrown.update();
					}
				}
				break;
			}
			case 103:
				// The player inside the region gets its allowed heading pair in carStats[16] and
				// [17] and a target heading one past [2]; modes 0 and 4 also turn on steering
				// toward it through carStats[12].
				if (inRange(player.posX, player.posY,
						posX, posX + (attributes[3] << 8),
						posY, posY + (attributes[4] << 8))) {
					player.carStats[16] = attributes[1];
					player.carStats[17] = attributes[2];
					player.carStats[11] = (attributes[2] + 1) & 0xF;
					// currentEntity is removed only if its variant equals attributes[5].
					if (currentEntity != null) {
						if (currentEntity.variant == attributes[5]) {
							GameCanvas.removeItem(currentEntity);
							currentEntity = null;
						}
					}
					switch (attributes[0]) {
						case 0:
						case 4:
							player.carStats[12] = 1;
							if (currentEntity != null) {
								if (currentEntity.variant == attributes[5]) {
									GameCanvas.removeItem(currentEntity);
									currentEntity = null;
								}
							}
							break;
						default:
							player.carStats[12] = 0;
							break;
					}
				}
				// Rival cars inside the region get the same pair and are turned straight to the
				// target heading.
				for (int i = 0; i < GameCanvas.actorCount; i++) {
					Sprite actor = GameCanvas.actorPool[i];
					if (actor.kind == 101) {
						if (inRange(actor.posX, actor.posY,
								posX, posX + (attributes[3] << 8),
								posY, posY + (attributes[4] << 8))) {
							actor.carStats[16] = attributes[1];
							actor.carStats[17] = attributes[2];
							actor.carStats[11] = (attributes[2] + 1) & 0xF;
							if (actor.kind == 101) {
								actor.setDirection(actor.carStats[11]);
							}
							actor.carStats[12] = 1;
						}
					}
				}
				break;
			case 111:
				if (startCountdown == -1)
					setFrame(attributes[0]);
				if (isDone()) {
					if (startCountdown != -1) {
						if (currentEntity != null && currentEntity != this) {
							GameCanvas.removeItem(currentEntity);
						}
						currentEntity = this;
						// The sprite is placed 24576 (96 pixels) from the player according to
						// carStats[11]. Types 2 and 3 pair with directions 0 and 8 and go beside
						// the player; types 0 and 1 pair with 4 and 12 and go above or below. Any
						// other pairing sets bit 0x800000 and leaves the position. -8388609 is
						// ~0x800000.
						if (!(attributes[0] == 2 || attributes[0] == 3) ||
								(player.carStats[11] != 0 &&
										player.carStats[11] != 8)) {
							if (!(attributes[0] == 0 || attributes[0] == 1) ||
									(player.carStats[11] != 4 &&
											player.carStats[11] != 12)) {
								flags |= 0x800000;
							} else {
								flags &= -8388609;
								posX = player.posX;
								posY =
										player.carStats[11] == 12 ?
												player.posY + 24576 :
												player.posY - 24576;

							}
						} else {
							flags &= -8388609;
							posY = player.posY;
							posX =
									player.carStats[11] == 0 ?
											player.posX + 24576 :
											player.posX - 24576;

						}
					}
				} else {

					if (player.carStats[11] != 0 &&
							player.carStats[11] != 8) {
						posY =
								player.carStats[11] == 12 ?
										player.posY + 24576 :
										player.posY - 24576;
					} else {
						posX =
								player.carStats[11] == 0 ? player.posX + 24576 :
										player.posX - 24576;
					}

					// The sprite removes itself once any actor whose variant equals attributes[2]
					// has bit 2 (value 4) of viewFlags set.
					for (int i = 0; i < GameCanvas.actorCount; i++) {
						if (GameCanvas.actorPool[i].variant == attributes[2]) {
							if ((GameCanvas.actorPool[i].viewFlags & 4) != 0) {
								GameCanvas.removeItem(this);
								break;
							}
						}
					}
				}
				break;
			case 113:
				if (overlaps(getBounds(), player.getBounds())) {
					player.carStats[10] = attributes[2];
					if (player.carStats[9] > player.carStats[10]) {
						player.carStats[9] = player.carStats[10];
						player.carStats[13] = speedTable[player.carStats[0]][player.carStats[10]];

					}
					GameCanvas.removeItem(this);
				}
				break;
			case 118:
				if (overlaps(getBounds(), player.getBounds())) {
					player.setState(4);
					GameCanvas.removeItem(this);
				}
				break;
			case 119:
				if (overlaps(getBounds(), player.getBounds())) {
					countdown = attributes[2];
					player.setState(5);
				}
				break;
			case 133:
				driveOtherCar();
				break;
			case 136:
				setFrame(attributes[0]);
				if (owner == null) {
					owner = GameCanvas.findItemById(attributes[2]);
				}
				break;
			case 137:
				// interpolate across the area along the configured axis
				if (containsPoint(player.posX, player.posY, getBounds())) {
					if (attributes[2] == 0) {
						Hero.meterLevel = attributes[3] +
								((attributes[4] - attributes[3]) *
										(bounds[3] - player.posY) /
										(bounds[3] - bounds[1]));

					} else if (attributes[2] == 1) {
						Hero.meterLevel = attributes[3] +
								((attributes[4] - attributes[3]) *
										(player.posY - bounds[1]) /
										(bounds[3] - bounds[1]));

					} else if (attributes[2] == 2) {
						Hero.meterLevel = attributes[3] +
								((attributes[4] - attributes[3]) *
										(player.posX - bounds[0]) /
										(bounds[2] - bounds[0]));

					} else if (attributes[2] == 3) {
						Hero.meterLevel = attributes[3] + ((attributes[4] - attributes[3]) * (bounds[2] - player.posX) / (bounds[2] - bounds[0]));
					}
				}
				break;
			case KIND_CONE:
				switch (animIndex) {
					case 0:
					case 4:
					case 8:
						--attributes[7];
						if (attributes[7] <= 0) {
							if (isLastFrame()) {
								if (attributes[2] == 0) {
									setFrame(animIndex + 1);
								} else if (attributes[2] == 1) {
									int[] triggerBox = new int[]{
											posX + (attributes[3] << 8),
											posY + (attributes[4] << 8),
											posX + ((attributes[3] + attributes[5]) << 8),
											posY + ((attributes[4] + attributes[6]) << 8)
									};
									if (overlaps(
											player.getBounds(), triggerBox)) {
										setFrame(animIndex + 1);
									}
								}
							}
						} else {
							if (isLastFrame()) {
								setFrame(animIndex);
							}
						}
						break;
					case 1:
					case 5:
						// Damage applies only on frameIndex 1 and 2. Frame 1 deals 999 and
						// frame 5 deals 35.
						if (frameIndex == 1 ||
								frameIndex == 2) {
							if (frameIndex == 1) {
								if (frameTimer == 0 && (viewFlags & 4) != 0) {
									GameCanvas.playTrack(9);
								}
							}
							if (overlaps(player.getBounds(),
									getBounds())) {
								if (1 == animIndex) {
									player.onHit(999, (player.posX < posX) ? 0 : 1, 1);
								} else {
									player.onHit(35, 0, 5);
								}
							}
						} else {
							if (isLastFrame()) {
								setFrame(animIndex + 1);
								attributes[7] = 3;
							}
						}
						break;
					case 2:
					case 6:
						--attributes[7];
						if (attributes[7] < 0) {
							setFrame(animIndex + 1);
							attributes[7] = 0;
						}
						break;
					case 3:
					case 7:
						if (isLastFrame()) {
							--attributes[7];
							if (attributes[7] < 0) {
								setFrame(animIndex - 3);
								if (animIndex == 0) {
									attributes[7] = 25;
								} else {
									attributes[7] = 15;
								}
							}
						}
						break;
					case 9:
						if (isLastFrame()) {
							setFrame(animIndex - 1);
							attributes[7] = 40;
							int shotY = posY >> 8;
							int shotX = (posX >> 8) + (((flags & 1) != 0) ? -4 : 4);
							if ((viewFlags & 4) != 0) {
								GameCanvas.playTrack(9);
							}

							int[] shotAttributes = new int[]{(((flags & 1) != 0) ? -9216 : 9216),0,0,0,0,0,0,0};
							shotAttributes[4] = 9;
							Sprite shot = new Sprite(7, 9, shotX, shotY,
								shotAttributes);
							shot.flags |= flags & 1;
							shot.owner = this;
							shot.update();
						}
						break;
					case 12:
						if (isLastFrame()) {
							GameCanvas.removeItem(this);
						}
						break;
				}
				break;

		}
		addCameraWeight();
	}

	static Sprite createSprite(int variant, int frame, int x, int y, int drawLayer, int extraFlags) {
		Sprite effect = new Sprite(26, variant, x, y, (int[]) null);
		effect.layer = drawLayer;
		effect.flags |= (1 << 31) | (1 << 30);
		effect.flags |= extraFlags;
		effect.setFrame(frame);
		return effect;
	}

	final void snapY() {
		if ((kind & 256) != 0 && kind == KIND_SHOOTING_MONSTER && attributes[ATTR_BEHAVIOUR] == 4) {
			posY = owner.bounds[1] - 256;
			return;
		}
		int tx = (posX + 2048 >> 8) / 16;
		int ty = (posY >> 8) / 16;
		// walk down until ground is reached
		do {
			int left = GameCanvas.cellValue(tx - 1, ty);
			int right = GameCanvas.cellValue(tx, ty);
			if (isSolidType(left) || isSolidType(right)) {
				break;
			}
			ty++;
		} while (ty < GameCanvas.mapRows - 1);
		// then back up out of the ground
		int left;
		int right;
		do {
			left = GameCanvas.cellValue(tx - 1, ty);
			right = GameCanvas.cellValue(tx, ty);
		} while ((isSolidType(left) || isSolidType(right)) && --ty > 0);
		posY = (ty << 8 << 4) + 3840;
		followSlope();
	}

	static boolean isClearTile(int column, int row) {
		return isRangedType(GameCanvas.cellValue(column, row));
	}

	static boolean isClearArea(int column, int bodyColumn, int row, int h) {
		if (isClearTile(column, row)
				&& !isSolidType(GameCanvas.cellValue(bodyColumn, row + 1))
				&& !isSolidType(GameCanvas.cellValue(bodyColumn, row + 2))
				&& !isSolidType(GameCanvas.cellValue(bodyColumn, row + 3))) {
			return true;
		}
		return false;
	}

	static boolean isLandingSpot(int column, int row) {
		if (isRangedType(GameCanvas.cellValue(column, row))
				&& !(isSolidType(GameCanvas.cellValue(column, row + 1))
				&& isSolidType(GameCanvas.cellValue(column, row + 2)))) {
			return true;
		}
		return false;
	}

	public final int findClearX(int x, int y) {
		if ((flags & 1) == 0) {
			int col = x / 16;
			while (true) {
				int row = y / 16;
				if (!isSolidType(GameCanvas.cellValue(col, row))) {
					return (col << 4) + 1;
				}
				col++;
			}
		}
		x += 3;
		int col = x / 16;
		while (true) {
			int row = y / 16;
			if (!isSolidType(GameCanvas.cellValue(col, row))) {
				return (col << 4) + 15;
			}
			col--;
		}
	}

	private static int degreesToCones(int degrees) {
		int c = (degrees << 4) / 90;
		return c / 2 + c % 2;
	}

	private boolean seekTarget(int targetX, int targetY) {
		int startX = posX, startY = posY;
		Sprite nearestHit = null;
		int reach = attributes[4];
		bounds[0] = posX - 768;
		bounds[2] = posX + 768;
		bounds[1] = posY + (bgOffsetY << 8);
		bounds[3] = posY + (bgOffsetY << 8);
		if (reach == 9) {
			bounds[0] = posX - 2048;
			bounds[2] = posX + 2048;
			bounds[1] = posY + (bgOffsetY << 8) - 768;
			bounds[3] = posY + (bgOffsetY << 8) + 768;
		}
		if (reach != 4) {
			// stretch the hit box over the whole distance of this step
			if (startX > targetX) {
				bounds[0] -= startX - targetX;
			} else {
				bounds[2] += targetX - startX;
			}
			if (startY > targetY) {
				bounds[1] -= startY - targetY;
			} else {
				bounds[3] += targetY - startY;
			}
		}
		for (int index = 0; index < GameCanvas.actorCount; index++) {
			Sprite candidate = GameCanvas.actorPool[index];
			if (!isTargetable(candidate)) {
				continue;
			}
			if (candidate.kind == KIND_SHOOTING_MONSTER && candidate.state == STATE_DEAD) {
				continue;
			}
			if (candidate.kind == KIND_MELEE_MONSTER && (candidate.state == STATE_DEAD || candidate.state == 8 || candidate.animIndex == 38)) {
				continue;
			}
			if (!candidate.isVisible()) {
				continue;
			}
			boolean collision;
			if ((candidate.kind != KIND_SHOOTING_MONSTER && candidate.kind != KIND_HERO
					|| candidate.kind == KIND_HERO && player.health > 0 && candidate.animIndex != 206 && candidate.animIndex != 207
					|| candidate.kind == KIND_SHOOTING_MONSTER && candidate.health > 0
					|| candidate.kind == KIND_MELEE_MONSTER && candidate.health > 0)
					&& (owner == null || ((flags & 1) == 0 ? candidate.posX > owner.posX : candidate.posX < owner.posX))) {
				int[] targetBounds = candidate.getBounds();
				if (candidate.kind == 54 || candidate.kind == 42) {
					candidate.sheet.computeFrameBounds(rect, candidate.animIndex, candidate.frameIndex, 0, 0, candidate.flags, 0, 0);
					rect[0] += candidate.posX;
					rect[1] += candidate.posY;
					rect[2] += candidate.posX;
					rect[3] += candidate.posY;
				}
				if (isTargetable(candidate)) {
					targetBounds[0] = candidate.posX - 2048;
					targetBounds[2] = candidate.posX + 2048;
				}
				if (candidate.kind == 54 || candidate.kind == 42) {
					collision = overlaps(rect, bounds);
				} else if (candidate.kind == KIND_MELEE_MONSTER) {
					candidate.sheet.computeRegionBounds(rect, 0, candidate.posX, candidate.posY, candidate.flags, 0, 0);
					collision = overlaps(rect, bounds);
				} else if (overlaps(bounds, candidate.getBounds())) {
					collision = true;
				} else {
					collision = false;
				}
			} else {
				collision = false;
			}
			if (collision) {
				if (nearestHit == null || Math.abs(targetX - nearestHit.posX) > Math.abs(targetX - candidate.posX)) {
					nearestHit = candidate;
				}
			}
		}
		if (nearestHit != null) {
			// companion is set only for the duration of onHit, so the victim can read the
			// attacker's mirror bit and position. The KIND_MELEE_MONSTER branch dereferences it.
			nearestHit.companion = this;
			if (reach == 0) {
				nearestHit.onHit(10, flags & 1, 5);
			} else if (reach == 4) {
				nearestHit.onHit(10, flags & 1, 4);
			} else if (reach == 9) {
				nearestHit.onHit(50, flags & 1, 4);
			}
			nearestHit.companion = null;
			// Every reach except 9 ends here. Hitting a KIND_HERO keeps this sprite with
			// state 1 and startCountdown -1, and any other hit removes it.
			if (reach != 9) {
				if (nearestHit.kind == KIND_HERO) {
					state = 1;
					startCountdown = -1;
					return true;
				}
				GameCanvas.removeItem(this);
				return true;
			}
			setFrame(11);
		}
		if (nearestHit == null || (reach == 9 && animIndex == 11)) {
			int startCol = targetX / 4096;
			int endCol = startX / 4096;
			int row = (targetY - 1280) / 4096;
			if (targetX > startX) {
				endCol--;
			} else {
				endCol++;
			}
			// scan the tiles back from the target towards the start for a wall
			for (int col = startCol; col != endCol; col += targetX > startX ? -1 : 1) {
				if (reach == 9
						&& ((flags & 1) == 0 && isSolidType(GameCanvas.cellValue(col + 1, row))
						|| (flags & 1) != 0 && isSolidType(GameCanvas.cellValue(col - 2, row)))) {
					int coneAttributes[] = new int[owner.attributes.length];
					Sprite cone = new Sprite(KIND_CONE, 9, col << 4, posY >> 8, coneAttributes);
					cone.setMirrored((flags & 1) != 0 ? 1 : 0);
					cone.setFlags(1);
					cone.setFrame(12);
					GameCanvas.removeItem(this);
					return true;
				}
				if (isSolidType(GameCanvas.cellValue(col, row))) {
					int impactAttributes[] = {31, 0, 1};
					int x = (flags & 1) != 0 ? (col + 1) << 4 : col << 4;
					Sprite impact = new Sprite(8, 6, x, posY >> 8, impactAttributes);
					impact.setMirrored((flags & 1) != 0 ? 1 : 0);
					posX = -65535;
					GameCanvas.removeItem(this);
					int emitX = (col + ((flags & 1) != 0 ? 1 : 0) << 4) - ((flags & 1) != 0 ? 0 : 1),
							emitY = posY >> 8;

					int[] emitterAttributes = new int[]{12, 4, 1, 0, 256, 0, 0};
					Sprite emitter = new Sprite(30, -1, emitX, emitY, emitterAttributes);
					emitter.particles = new int[12][];
					emitter.update();
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isTargetable(Sprite s) {
		boolean isTargetable = false;
		if (s.kind == KIND_SHOOTING_MONSTER && (s.state != 8) && (s.state != 11 || (s.state == 11 && (s.animIndex != 43 && s.animIndex != 45)))) {
			isTargetable = true;
		} else if (s.kind == KIND_HERO) {
			isTargetable = true;
		} else if (s.kind == KIND_MELEE_MONSTER) {
			isTargetable = true;
		} else if (s.kind == 9 && s.sheet == GameCanvas.spriteSheets[12] && (s.animIndex == 33 || s.animIndex == 34)) {
			isTargetable = true;
		} else if (s.kind == 29 && (s.animIndex == 26 || s.animIndex == 28 || s.animIndex == 30 || s.animIndex == 32)) {
			isTargetable = true;
		} else if (s.kind == 42 && s.state == 1) {
			isTargetable = true;
		} else if (s.kind == 54 && s.animIndex == 1) {
			isTargetable = true;
		} else if (s.kind == 102) {
			isTargetable = true;
		}

		return isTargetable;
	}

	final void setFlags(int fl) {
		if (fl >= 10) {
			flags |= (1 << 22);
		} else {
			flags &= ~(1 << 22);
		}
		switch (fl & 1) {
		case 0:
			flags &= ~(1 << 21);
			break;
		case 1:
			flags |= (1 << 21);
			break;
		}
	}

	final void activate() {
		flags |= (1 << 21);
		getBounds();
	}

	final void deactivate() {
		flags &= ~(1 << 21);
		if (this == GameCanvas.cameraZone) {
			GameCanvas.cameraZone = null;
			// Clears the focus before releaseCameraBounds runs.
			releaseCameraBounds();
		}
	}

	final boolean isActive() {
		if ((flags & (1 << 21)) != 0) {
			return true;
		}
		return false;
	}

	private void tryAction(boolean activated) {
		Sprite required[] = new Sprite[3];
		Sprite targets[] = new Sprite[3];
		boolean collides = false;

		for (int i = 0; i < targets.length; i++) {
			required[i] = GameCanvas.findItemById(attributes[3 + i]);
		}

		for (int i = 0; i < targets.length; i++) {
			targets[i] = GameCanvas.findItemById(attributes[6 + i]);
		}

		for (int i = 0; i < required.length; i++) {
			if (required[i] != null) {
				if (overlaps(getBounds(), required[i].getBounds())) {
					collides = true;
				} else {
					collides = false;
					break;
				}
			}
		}

		if (collides) {
			switch (attributes[2]) {
			case 0:
			case 1:
				for (int i = 0; i < targets.length; i++) {
					if (activated) {
						if (attributes[6 + i] >= 0) {
							if (attributes[2] == 0) {
								GameCanvas.startTask(attributes[6 + i]);
							} else if (attributes[2] == 1) {
								GameCanvas.endTask();
							}
							break;
						}
					} else {
						if (targets[i] != null) {
							if (attributes[2] == 0) {
								targets[i].activate();
							} else {
								targets[i].deactivate();
							}
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i < required.length; i++) {
					if (required[i] == player) {
						if (!GameCanvas.isFinalStage() && (player.state == 2 || player.state == 4 || player.health <= 0)) {
							return;
						}
					}
				}
				GameCanvas.removeItem(this);
				GameCanvas.saveSnapshot();
				return;
			case 4:
				GameCanvas.advanceLevel();
			}
			GameCanvas.removeItem(this);
		}
	}

	final void setMirrored(int val) {
		if (val == 1) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	final void startAnim(int animIndex, int endState) {
		setFrame(animIndex);
		state = 0;
		this.nextState = endState;
		// A projectile started with endState 1 gets attributes[5] = 12.
		if (kind == KIND_PROJECTILE) {
			if (endState == 1) {
				attributes[5] = 12;
			}
		}
	}

	final boolean isInRange() {
		Hero hero = player;

		int x = posX >> 8,
				y = posY >> 8;
		if (kind == KIND_SHOOTING_MONSTER) {
			y -= 43;
		}
		if (kind == KIND_MELEE_MONSTER) {
			y -= 36;
		}
		int heroX = hero.posX >> 8,
				heroY = hero.posY >> 8;
		if (player.state == 7 || player.state == 8) {
			heroY -= 21;
		} else {
			heroY -= 36;
		}

		boolean inAir = hero.animIndex == 35;
		// Both monster kinds ignore a hero who is showing animation 35.
		if (!inAir || (kind != KIND_SHOOTING_MONSTER && kind != KIND_MELEE_MONSTER)) {
			if (isFacing(player) || attributes[ATTR_BEHAVIOUR] == 5) {
				if ((attributes[ATTR_BEHAVIOUR] != 5 && Math.abs(heroY - y) < 64) || (attributes[ATTR_BEHAVIOUR] == 5 && Math.abs(heroY - y) <= 160)) {
					if ((attributes[ATTR_BEHAVIOUR] != 5 && GameCanvas.approximateMagnitude(x - heroX, y - heroY) <= 132) || (attributes[ATTR_BEHAVIOUR] == 5 && GameCanvas.approximateMagnitude(x - heroX, y - heroY) <= 197)) {
						if (isPathClear(x, y, heroX, heroY)) {
							// State 3 and a delay of 2 are set only on entry, so repeated calls do
							// not reset an attack that is already running.
							if (state != 3 && state != 4) {
								state = 3;
								attributes[ATTR_DELAY] = 2;
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	void onHit(int damage, int sourceFacing, int attackType) {
		switch (kind) {
		case 9:
			if (animIndex == 33 || animIndex == 34) {
				setFrame(32);
			}
			break;
		case 102:
			setAnimationState();
			break;
		case 29:
			health = 0;
			switch (animIndex) {
			case 26:
				setFrame(27);
				scatterPickups();
				break;
			case 28:
				setFrame(29);
				scatterPickups();
				break;
			case 30:
				setFrame(31);
				scatterPickups();
				break;
			case 32:
				setFrame(33);
				scatterPickups();
				break;
			}
			break;
		case 42:
			if (state == 1) {
				state = 0;
				nextState = 2;
				animIndex = 22;
			}
			break;
		case 54:
			if (state == 0) {
				state = 1;
				attributes[0] = 2;
			}
			break;
		case 101:
			if (attributes[3] >= 0) {
				switch (attackType) {
				case 0:
					health -= 10;
					break;
				case 1:
					health -= 20;
					break;
				case 2:
					health -= 30;
					break;
				}
				if (health <= 0) {
					setFrame(16);
					state = STATE_HIT;
					spawnExplosion(0, posX, posY);
				} else {
					setFrame(21 + carStats[8]);
				}
				attributes[3] = -4;
			}
			break;
		case KIND_SHOOTING_MONSTER:
		case KIND_SPAWNER:
			if (health <= 0 || state == STATE_DEAD) {
				break;
			}
			if ((state != 0) && (nextState == STATE_DEAD)) {
				break;
			}
			if (state == 7 && (attributes[ATTR_BEHAVIOUR] == 3 || attributes[ATTR_BEHAVIOUR] == 4)) {
				if (attributes[TIMER_INVULN] <= 0) {
					attributes[TIMER_INVULN] = 12;
				}
				break;
			}
			if (animIndex == 18 || animIndex == 14
					|| animIndex == 17 || animIndex == 15
					|| animIndex == 16 || animIndex == 33
					|| animIndex == 38) {
				break;
			}
			health -= damage;
			if (companion != null) {
				switch (sourceFacing & 1) {
				case 0:
					flags |= (1 << 0);
					break;
				default:
					flags &= ~(1 << 0);
				}
			}
			if (health <= 0) {
				if (attributes[ATTR_BEHAVIOUR] == 5) {
					setActionTimed(64, STATE_DEAD);
				} else {
					// attackTypes 4, 5 and 1 play animation 5 with nextState 6, which also zeroes health
					// and attributes[10]. Type 15 leaves the state unchanged, and any other type
					// marks the sprite dead.
					switch (attackType) {
					case 5:
					case 4:
						setActionTimed(5, STATE_DEAD);
						break;
					case 15:
						break;
					case 1:
						setActionTimed(5, STATE_DEAD);
						break;
					default:
						state = STATE_DEAD;
						attributes[10] = 0;
						break;
					}
				}
				flags |= (1 << 30);
				break;
			} else {
				if (state != 0) {
					if (attackType == 16) {
						setFrame(ANIM_HIT_TYPE16);
					} else if ((flags & (1 << 17)) == 0) {
						if (companion != null && companion.kind == 7) {
							setFrame(9);
						} else {
							setFrame(9);
						}
					} else {
						setFrame(10);
					}
				}
				if (state != 4) {
					state = STATE_HIT;
					attributes[ATTR_DELAY] = 1;
				} else {
					nextState = 0;
					attributes[ATTR_DELAY] = 3;
				}
			}
			break;
		case KIND_MELEE_MONSTER:
			if (health <= 0 || state == STATE_DEAD) {
				break;
			}
			if (attributes[16] == 2 && GameCanvas.randomInRange(0, 100) <= 10) {
				break;
			}
			health -= damage;
			if (health > 0) {
				if (attackType == 5) {
					if (state != 0) {
						if (attributes[16] == 0) {
							if (health <= (attributes[21] >> 2)) {
								setFrame(21);
								attributes[16] = 1;
							} else {
								createSprite(31, 23, posX >> 8, companion.posY >> 8, 30, ((companion.flags & 1) | (1 << 25) | (1 << 15) | (1 << 16)));
							}
						} else {
							setFrame(23 + attributes[16]);
						}
					}
					if (state != 4) {
						state = STATE_HIT;
						attributes[ATTR_DELAY] = 1;
					}
					break;
				} else if (attackType == 1) {
					if (attributes[16] == 0) {
						attributes[16] = 1;
					}
				} else {
					break;
				}
			}
			// This point is reached on death or on attackType 1. nextState 12 zeroes health, so both
			// paths end the sprite.
			setActionTimed(26 + attributes[16], 12);
			break;
		case KIND_HERO_SHOT:
			break;
		default:
		}
	}

	final void setActionTimed(int anim, int endState) {
		tryMove(anim);
		state = 0;
		nextState = endState;
		// Next states 6 and 12 are terminal and force health and attributes[10] to zero.
		if (endState == STATE_DEAD || endState == 12) {
			health = 0;
			attributes[10] = 0;
		}
	}

	static boolean isPathClear(int x, int y, int tx, int ty) {
		int dist = Math.max(Math.abs((tx - x) / 16), Math.abs((ty - y) / 16));
		int steps = dist << 1;
		if (steps < 1) {
			steps = 1;
		}
		int dx = (tx - x << 8) / steps;
		int dy = (ty - y << 8) / steps;
		x <<= 8;
		y <<= 8;

		for (int a = 0; a < steps; a++) {
			x += dx;
			y += dy;
			int cx = (x >> 8) / 16;
			int cy = (y >> 8) / 16;
			if (isSolidType(GameCanvas.cellValue(cx, cy))) {
				return false;
			}
		}
		return true;
	}

	void commitState() {
		if (isLastFrame()) {
			state = nextState;
			nextState = 0;
		}
	}

	// Adds this sprite's weighted position to the camera focus when it is near the player.
	final void addCameraWeight() {
		int amount;

		if (kind == KIND_SHOOTING_MONSTER) {
			amount = attributes[14];
		} else if (kind == KIND_PROJECTILE) {
			amount = 100;
		} else if (kind == KIND_CONE) {
			amount = attributes[8];
		} else if (kind == KIND_MELEE_MONSTER) {
			amount = attributes[14];
		} else if (kind == 42) {
			amount = attributes[5];
		} else {
			amount = 0;
		}

		if (amount == 0) {
			return;
		}

		if (!player.isGrabbedBy(this) && kind != KIND_PROJECTILE) {
			amount /= 2;
		}
		// Ignored when the player's bottom-centre is farther than 0x7500 units away, by
		// GameCanvas.approximateMagnitude.
		if (GameCanvas.approximateMagnitude(((player.bounds[0] + player.bounds[2]) / 2 - posX > 0 ? (player.bounds[0] + player.bounds[2]) / 2 - posX : -((player.bounds[0] + player.bounds[2]) / 2 - posX)),
				(player.bounds[3] - this.posY > 0 ? player.bounds[3] - this.posY : -(player.bounds[3] - this.posY))) > 0x7500) {
			return;
		}
		GameCanvas.focusSumX += ((player.bounds[0] + player.bounds[2]) / 2 + (posX - (player.bounds[0] + player.bounds[2]) / 2) * amount / 100);
		GameCanvas.focusSumY += (player.bounds[3] + (this.posY - player.bounds[3]) * amount / 100);
		GameCanvas.focusCount += 1;
	}

	final boolean isVisible() {
		// Hidden when viewFlags bit 0 is clear. Otherwise an inactive sprite is shown only with
		// flag 0x40000000, which spawnChild sets on its children.
		if ((!isActive()
				&& (flags & 0x40000000) == 0) || (viewFlags & 1) == 0) {
			return false;
		} else {
			return true;
		}
	}

	final Sprite spawnChild(int type, int dx, int dy) {
		Sprite sprite;
		int spawnX;
		int spawnY;
		int spriteType;
		int facing;
		spawnX = (posX >> 8) + dx;
		spawnY = (this.posY >> 8) + dy;
		spriteType = 0;
		facing = 0;
		if (type == 0) {
			spriteType = 0;
		} else if (type == 1) {
			spriteType = 6;
		} else if (type == 2) {
			spriteType = 0;
		} else if (type == 3) {
			spriteType = 4;
		} else if (type == 4) {
			int roll = GameCanvas.randomInRange(0, 100);
			if (roll < 30) {
				spriteType = 15;
			} else if (roll > 60) {
				spriteType = 12;
			} else {
				spriteType = 18;
			}
		} else if (type == 5) {
			spriteType = (13 + GameCanvas.randomInRange(0, 2) * 3);
		} else if (type == 6) {
			spriteType = 22;
		} else if (type == 7) {
			spriteType = 26;
		} else if (type == 8) {
			spriteType = 28;
		} else {
			return null;
		}
		sprite = null;

		if (type == 5) {
			int lifetime = GameCanvas.randomInRange(30, 40);
			int flipFlag = kind == KIND_MELEE_MONSTER ? 0 : 1;
			int vx = (((GameCanvas.randomInRange(-3, 3) > 0) ? -1 : 1) * GameCanvas.randomInRange(-2048, -1024));
			int vy = (-GameCanvas.randomInRange(2048, 2560)) << 1;

			if (flipFlag == 1) {
				vx = (((GameCanvas.randomInRange(-3, 3) > 0) ? -1 : 1) * GameCanvas.randomInRange(-1024, -512));
			}
			int[] childAttributes = {
				spriteType, facing, 40, -1, vx, vy, lifetime, flipFlag};
			sprite = new Sprite(29, 28, spawnX, spawnY, childAttributes);
			sprite.flags |= 0x40000000;
			sprite.setFrame(attributes[0]);
			sprite.update();
		} else {
			int[] childAttributes = {
				spriteType, facing, 30, -1};
			sprite = new Sprite(29, 28, spawnX, spawnY, childAttributes);
			sprite.flags |= 0x40000000;
			sprite.setFrame(attributes[0]);
		}
		return sprite;
	}

	private void scatterPickups() {
		int count = GameCanvas.randomInRange(2, 4);
		for (int i = 0; i < count; i++) {
			spawnChild(5, GameCanvas.randomInRange(-4, 4), GameCanvas.randomInRange(2, 4));
		}
	}

	static void collectPickup(int action) {
		if (action == 0) {
			GameCanvas.itemCount += 1;
			return;
		}
		if (action == 1) {
			GameCanvas.playTrack(-1);
			player.health = (Hero.maxHealth);
			return;
		}
		if (action == 4) {
			GameCanvas.playTrack(-1);
			GameCanvas.itemCount += 1;
			player.attributes[44] += 1;
			return;
		}
		if (action == 2) {
			GameCanvas.playTrack(-1);
			player.attributes[20] += 2;

		}
	}

	final void breakRope() {
		attributes[3] -= 8;
		attributes[14] = (attributes[3] - 1);
		attributes[17] = (1);

		createSprite(24, attributes[15] > 0 ? 13 : 12,
				attributes[18], attributes[19], 10, 0);
	}

	public final void positionChild(Sprite other) {
		int length = attributes[14] * 2304;
		int angle = attributes[13] >> 8;

		int dx = (length * GameCanvas.sinDegrees(angle)) >> 8;
		int dy = (length * GameCanvas.sinDegrees(90 - angle)) >> 8;

		other.posX = posX + dx;
		other.posY = this.posY + dy + 4096 * 3;
	}

	private static void markTiles(int value, int[] box) {
		int x0 = (((box[0] >> 8) + 8) / 16);
		int y0 = (((box[1] >> 8) + 8) / 16);
		int x1 = (((box[2] >> 8) - 8) / 16);
		int y1 = (((box[3] >> 8) - 8) / 16);
		if (x0 < 0) {
			x0 = 0;
		}
		if (y0 < 0) {
			y0 = 0;
		}
		if (x1 >= GameCanvas.layerCols[2]) {
			x1 = (GameCanvas.layerCols[2]) - 1;
		}
		if (y1 > GameCanvas.layerRows[2]) {
			y1 = GameCanvas.layerRows[2] - 1;
		}
		for (int tx = x0; tx <= x1; tx++) {
			for (int ty = y0; ty <= y1; ty++) {
				int index;
				if ((index = GameCanvas.cellIndex(2, tx, ty)) >= 0) {
					GameCanvas.mapCells[index] = (byte) value;
				}
			}
		}
	}

	private void snapXToTile() {
		posX = ((posX + 2048) / 4096 << 12);
	}

	final void snapYToTile() {
		posY = ((posY + 2048) / 4096 << 12) - 512;
	}

	void alignBeside(Sprite other, int offset) {
		int sign;
		if ((posX - other.bounds[0] > 0 ? posX - other.bounds[0] : -(posX - other.bounds[0])) < (posX - other.bounds[2] > 0 ? posX - other.bounds[2] : -(posX - other.bounds[2]))) {
			sign = -1;
		} else {
			sign = 1;
		}
		posX = other.posX + sign * (4096 * 11 / 4);
	}

	private static int minAbsDelta(int value, int other, int origin) {
		return Math.min((value - origin > 0 ? value - origin : -(value - origin)), (other - origin > 0 ? other - origin : -(other - origin)));
	}

	final int[] getBodyBox() {
		boundsBuffer[0] = posX - 4096 * 2 / 3;
		boundsBuffer[2] = posX + 4096 * 2 / 3;
		boundsBuffer[1] = posY - 4096;
		boundsBuffer[3] = posY + 4096;
		return boundsBuffer;
	}

	public final void releaseCameraBounds() {
		int moveFlags;
		if (((moveFlags = attributes[2]) & 1) != 0) {
			GameCanvas.boundMinX = 0;
		}
		if ((moveFlags & 4) != 0) {
			GameCanvas.boundMaxX = (GameCanvas.mapCols << 4) - 176;
		}
		if ((moveFlags & 2) != 0) {
			GameCanvas.boundMinY = 0;
		}
		if ((moveFlags & 8) != 0) {
			GameCanvas.boundMaxY = (GameCanvas.mapRows << 4) - 181;
		}
		if (owner != null) {
			owner.state = 2;
		}
		if (companion != null) {
			companion.state = 2;
		}
	}

	// Lets the sprite fall while neither tile under it supports it; returns true while falling.
	final boolean tryFall() {
		int tileX;
		int tileY;
		int centerBlocked;
		int leftBlocked;
		tileX = ((posX + 2048 >> 8) / 16);
		tileY = (((this.posY >> 8) + 38) / 16);
		if (isSupportType(GameCanvas.cellValue(tileX, tileY))) {
			centerBlocked = 1;
		} else if (isTreasureType(GameCanvas.cellValue(tileX, (tileY)))) {
			centerBlocked = 1;
		} else {
			centerBlocked = 0;
		}
		int leftX = (tileX - 1);
		if (isSupportType(GameCanvas.cellValue(leftX, tileY))) {
			leftBlocked = 1;
		} else if (isTreasureType(GameCanvas.cellValue((tileX - 1), (tileY)))) {
			leftBlocked = 1;
		} else {
			leftBlocked = 0;
		}

		if ((kind != KIND_SHOOTING_MONSTER && centerBlocked == 0 && leftBlocked == 0)
				|| (kind == KIND_SHOOTING_MONSTER && (
				attributes[ATTR_BEHAVIOUR] != 4 && centerBlocked == 0 && leftBlocked == 0
				|| attributes[ATTR_BEHAVIOUR] == 4 && (owner == null || owner.kind != 48)))) {

			int fallSpeed = 0;
			if (kind == KIND_SHOOTING_MONSTER) {
				fallSpeed = attributes[2];
			} else if (kind == 42) {
				fallSpeed = attributes[6];
			} else if (kind == 62) {
				fallSpeed = attributes[4];
			}

			this.posY += (fallSpeed + 512);
			fallSpeed += 1024;
			if (fallSpeed > 1792) {
				fallSpeed = 1792;
			}

			if (kind == KIND_SHOOTING_MONSTER) {
				attributes[2] = (fallSpeed);
			} else if (kind == 42) {
				attributes[6] = fallSpeed;
			} else if (kind == 62) {
				attributes[4] = (fallSpeed);
			}

			return true;
		}

		return false;
	}

	final boolean isTouchingSurface() {
		int tileX;
		int tileY;
		tileY = (((this.posY >> 8)) / 16);
		tileX = (((posX + 2048) >> 8) / 16);
		if (!isSolidType(GameCanvas.cellValue(tileX, tileY))) {
			int leftX = (tileX - 1);
			if (!isSolidType(GameCanvas.cellValue(leftX, tileY))) {
				return false;
			}
		}
		return true;
	}

	boolean isDead() {
		if (health <= 0) {
			return true;
		} else {
			return false;
		}
	}

	private void setAnimationState() {
		if (state != 1) {
			state = 1;
			if (animIndex == 18 || animIndex == 6) {
				spawnExplosion(0, posX, posY);
			}
			setFrame(attributes[0] + 1);
		}
	}

	final void initStats() {
		flags |= 16384;
		carStats = new int[22];
	}

	// Tests the box corners at each sampled position against solid tiles and pushes the sprite out.
	private boolean moveWithCollision(boolean force) {
		int anyHit;
		int moveX;
		int absPushX;
		int absPushY;
		int offsetX;
		int pushX;
		int pushY;
		int cornerIndex;

		boolean hitResult;
		anyHit = 0;
		moveX = 1;

		absPushX = 0;
		absPushY = 0;
		offsetX = 0;
		pushX = 0;
		pushY = 0;
		cornerIndex = 0;
		outer:
		do {
			if (cornerIndex < cornerCount - 1) {
				for (int k = 0; k < 4; k++) {
					pushSlots[k] = 0;
				}
				int stepX = cornerXs[cornerIndex] - cornerXs[0];
				int stepY = cornerYs[cornerIndex] - cornerYs[0];
				for (int c = 0; c < 4; c++) {
					int cx = cornerXs[cornerIndex] + c % 2 * boxWidth;
					int cy = cornerYs[cornerIndex] + c / 2 * boxHeight;

					int pixelX = cx >> 8;
					int pixelY = cy >> 8;
					if (isSolidType(GameCanvas.cellValue(pixelX / 16, pixelY / 16))) {

						flags |= 2048;
						if (moveX == 0) {
							hitResult = true;
							break outer;
						}
						if (cx < 0) {
							cx += 4096;
						}
						if (cy < 0) {
							cy += 4096;
						}
						int sideY = -((cy >> 8) % 16) + (1 - c / 2) * 16 - 1;
						int sideX = -((cx >> 8) % 16) + (1 - c % 2) * 16 - 1;

						if (pushSlots[2 + c % 2] != 0) {
							pushSlots[2 + c % 2] = 0;
						} else {
							pushSlots[2 + c % 2] = sideY;
						}

						if (pushSlots[c / 2] != 0) {
							pushSlots[c / 2] = 0;
						} else {
							pushSlots[c / 2] = sideX;
						}

						anyHit = 1;
						if (kind == 100) {
							impactX = cornerXs[cornerIndex] + boxWidth / 2;
							impactY = cornerYs[cornerIndex] + boxHeight / 2;
						}

						int sign = (carStats[13]) >= 0 ? 1 : -1;
						int nextOffset;
						if (c / 2 == 0) {
							nextOffset = offsetX + stepX * sign / 2;
						} else {
							nextOffset = offsetX - stepX * sign / 2;
						}

						if (c % 2 == 0) {
							offsetX = nextOffset - stepY * sign / 2;
						} else {
							offsetX = nextOffset + stepY * sign / 2;
						}

					}
				}

				if (anyHit == 0) {
					cornerIndex++;
					continue;
				} else {
					pushX = Math.abs(pushSlots[0]) > Math.abs(pushSlots[1]) ? pushSlots[0] : pushSlots[1];
					pushY = Math.abs(pushSlots[2]) > Math.abs(pushSlots[3]) ? pushSlots[2] : pushSlots[3];
					absPushX = Math.abs(pushX);
					absPushY = Math.abs(pushY);
				}
			}

			if (anyHit != 0) {
				if (pushX != 0 || pushY != 0) {
					if (pushX != 0) {
						flags |= 512;
					}
					if (pushY != 0) {
						if (kind != 123) {
							flags |= 1024;
						} else {
							posY += (pushY + 20 << 8);
							posX += (pushX != 0 ? 10 : 0);
						}
					}
					// Moves along the axis with the smaller push, or horizontally when there is no
					// vertical push. Horizontal resolution clears carStats[14] and vertical
					// resolution clears carStats[15].
					if (pushX != 0 && absPushX <= absPushY || pushY == 0) {
						posX += (pushX << 8);
						posY += ((absPushX << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1));
						carStats[14] = 0;

					} else {
						posY += (pushY << 8);
						posX += ((absPushY << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1));
						carStats[15] = 0;
					}
				}
				carStats[7] = baseHeading;

				if (offsetX != 0) {
					carStats[18] = ((carStats[13]
							* (offsetX >= 0 ? 1 : -1)));
					carStats[7] += carStats[18];
					updateFrame();
					carStats[18] /= 5;
				}

				// Projects carStats[15] and carStats[14] onto the angle from carStats[8],
				// then scales by 133/256.
				if (cornerCount == 3 && kind != 122) {
					carStats[13] = (((carStats[15]
							* GameCanvas.sinAngle256((256 - (carStats[8] << 4)))
							+ carStats[14]
							* GameCanvas.cosAngle256((256 - (carStats[8] << 4)))) >> 8)
							* 133) >> 8;
				}

				if (kind == 100) {
					if (carStats[9] > 0) {
						// Kind 100 steps its speedTable index down until the threshold no longer
						// exceeds carStats[13]. An index below zero is reset to 0.
						while (carStats[9] > 0 && speedTable[carStats[0]][carStats[9]] > carStats[13]) {
							carStats[9]--;
						}
					} else if (carStats[9] < 0) {
						carStats[9] = (0);
					}
				}

				flags |= 2048;
				hitResult = true;
				break;
			}
			flags &= -2049 /*~2048*/;
			hitResult = false;
			break;
		} while (true);
		if (this == player || kind == 101) {
			if (hitResult) {
				// The player with carStats[12] == 1 goes back to the saved position on both
				// axes. Otherwise only one tile on one axis is undone: carStats[11] of 3 or 11
				// is horizontal, 0 or 7 is vertical, and any other value undoes nothing.
				if (this == player && carStats[12] == 1) {
					this.posY = savedY;
					posX = savedX;
				} else {
					if (carStats[11] != 0 && carStats[11] != 7) {
						if (carStats[11] == 3 || carStats[11] == 11) {
							posX -= ((posX - savedX > 0 ? 1 : -1) << 12);
						}
					} else {
						this.posY -= ((this.posY - savedY > 0 ? 1 : -1) << 12);
					}

					setDirection(carStats[11]);

					if (this == player) {
						GameCanvas.setBlockMask(294911, 5);
					}
				}
				if (this == player && kind != 123) {
					Hero.hitPlayer(4);
					blinking = true;
				}
				if (kind == 101) {
					onHit(0, 0, 2);
					blinking = true;
				}
			} else {
				savedX = posX;
				savedY = this.posY;
			}
		}
		return hitResult;
	}

	private int getStat(int index) {
		if (carStats == null) {
			return 0;
		}
		return carStats[index];
	}

	private void resolveOverlap(
			Sprite other,
			int dx,
			int dy,
			int weightA,
			int weightB) {
		if ((other.flags & 1536) != 0) {
			if ((other.flags & 512) != 0) {
				if (this == player && (flags & 512) != 0) {
					other.posX += dx;
				} else {
					posX -= dx;
					flags |= 512;
				}
			}
			if ((other.flags & 1024) != 0) {
				if (this == player && (flags & 1024) != 0) {
					other.posY += dy;
				} else {
					this.posY -= dy;
					flags |= 1024;
				}
			}
		} else if ((flags & 1536) != 0) {
			if ((flags & 512) != 0) {
				if (other == player && (other.flags & 512) != 0) {
					posX -= dx;
					flags |= 512;
				} else {
					other.posX += dx;
				}
			}
			if ((flags & 1024) != 0) {
				if (other == player && (other.flags & 1024) != 0) {
					this.posY -= dy;
					flags |= 1024;
				} else {
					other.posY += dy;
				}
			}
		} else if (this == player) {
			other.posX += dx;
			other.posY += dy;
		} else if (other == player) {
			posX -= dx;
			this.posY -= dy;
		} else {
			other.posX += dx * weightA / (weightA + weightB);
			other.posY += dy * weightA / (weightA + weightB);
			posX -= dx * weightB / (weightA + weightB);
			this.posY -= dy * weightB / (weightA + weightB);
		}
	}

	final void adjustSpeed(int input) {
		// carStats[0] picks one of the two table rows and carStats[9] indexes 0..6.
		// carStats[10] is the highest index allowed and must stay within the tables.
		int index = (carStats[9]);

		if (carStats[9] == 0 && input > 0) {
			carStats[9] = (input);
		}

		int accelStep = accelTable[carStats[0]][index] * 100 / 133;
		int decelStep = accelTable[carStats[0]][2] * 100 / 133;

		if (input > 0) {
			carStats[13] += accelStep;
			if (carStats[13] >= speedTable[carStats[0]][index]) {
				if (carStats[9] < carStats[10]) {
					carStats[9]++;
				} else {
					carStats[9] = (carStats[10]);
					carStats[13] = speedTable[carStats[0]][index];
				}
			}
		} else if (input < 0) {
			if (carStats[9] == 0) {
				return;
			}
			carStats[13] -= decelStep << 1;
			if (index >= 1 && carStats[13] <= speedTable[carStats[0]][index - 1]) {
				carStats[13] = speedTable[carStats[0]][index - 1];
				carStats[9]--;
			}
		}
	}

	final void steer(int input) {
		if (input == 0) {
			carStats[18] = 0;
			return;
		}
		int saved = carStats[13];
		// Temporarily boosts carStats[13] by 17/10 when it is negative, by 3/2 below entry 2 and
		// by 5/4 below entry 3. The saved value is restored at the end.
		if (carStats[13] < 0) {
			carStats[13] *= 17;
			carStats[13] /= 10;
		} else if (carStats[13] < speedTable[carStats[0]][2]) {
			carStats[13] *= 3;
			carStats[13] /= 2;
		} else if (carStats[13] < speedTable[carStats[0]][3]) {
			carStats[13] *= 5;
			carStats[13] /= 4;
		}
		if (input > 0) {
			// Adds only while |carStats[18]| is under 2/3 of the boosted value. For example,
			// 1000 is boosted to 1500 in row 0, the limit is 1000 and each call adds 1127.
			if (Math.abs(carStats[18]) < Math.abs((carStats[13] << 1) / 3)) {
				carStats[18] += carStats[13] * 100 / 133;
			}
		} else if (Math.abs(carStats[18]) < Math.abs((carStats[13] << 1) / 3)) {
			carStats[18] -= carStats[13] * 100 / 133;
		}
		carStats[13] = saved;
	}

	final void updatePhysics() {
		int slideX = 0;
		int slideY = 0;
		if (kind == 100 || kind == 123 || kind == 101) {
			steerToTrack();
		}
		// slide
		if (carStats[13] != 0) {
			slideX = carStats[13] * GameCanvas.cosAngle256(256 - 16 * carStats[8]) / 133;
			slideY = carStats[13] * GameCanvas.sinAngle256(256 - 16 * carStats[8]) / 133;
			int targetDriftX = slideX;
			int targetDriftY = slideY;
			if ((flags & 0x1000) != 0) {
				targetDriftX >>= 2;
				targetDriftY >>= 2;
			}
			// The product test runs first, so a zero drift never reaches the division. The
			// division is positive only when both have the same sign and the target is at least as
			// large as the drift. So drift grows by about a tenth of the target (targetDriftX * 100 >> 10)
			// and stops once it reaches the target.
			if (targetDriftX != 0 && carStats[14] != targetDriftX && (targetDriftX * carStats[14] <= 0 || targetDriftX / carStats[14] > 0)) {
				carStats[14] += targetDriftX * 100 >> 10;
			}
			if (targetDriftY != 0 && carStats[15] != targetDriftY && (targetDriftY * carStats[15] <= 0 || targetDriftY / carStats[15] > 0)) {
				carStats[15] += targetDriftY * 100 >> 10;
			}
		}
		// Drift of cars
		int transformedSlip = carStats[18] * 100 / 133;
		if (carStats[14] != 0 || carStats[15] != 0) {
			skidStartX = posX;
			skidStartY = posY;
			if (carStats[13] == 0 && carStats[14] == 0 && carStats[15] == 0 && carStats[18] == 0) {
				moveWithCollision(true);
				flags &= ~0x100;
			} else {
				switch (kind) {
				case 100:
				case 101:
				case 122:
				case 123:
				case 133:
					updatePosition();
					baseHeading = carStats[7];
					halfWidth = halfHeight = carStats[3] / 2;
					flags &= ~0x600;
					cornerCount = 3;
					int endOffsetX = carStats[4] * GameCanvas.cosAngle256(256 - (carStats[8] << 4)) / (kind == 134 ? 10 : 3) >> 8;
					int endOffsetY = carStats[4] * GameCanvas.sinAngle256(256 - (carStats[8] << 4)) / 3 >> 8;
					int octant = carStats[8] % 8;
					// shrink the box on diagonal frames
					if (octant == 2 || octant == 6) {
						endOffsetY = endOffsetY * 90 / 100;
						halfHeight -= 256;
						halfWidth -= 256;
					} else if (octant == 1 || octant == 7) {
						endOffsetY = endOffsetY * 95 / 100;
						halfHeight -= 256;
					} else if (octant == 3 || octant == 5) {
						endOffsetY = endOffsetY * 85 / 100;
						halfWidth -= 256;
					} else if (octant == 4) {
						endOffsetY = endOffsetY * 80 / 100;
					}
					boxWidth = halfWidth << 1;
					boxHeight = halfHeight << 1;
					int lift = kind == 134 ? carStats[4] / 2 : 0;
					cornerXs[0] = posX - halfWidth;
					cornerYs[0] = posY + lift - halfHeight;
					cornerXs[1] = posX + (carStats[9] >= 0 ? 1 : -1) * endOffsetX - halfWidth;
					cornerYs[1] = posY + (carStats[9] >= 0 ? 1 : -1) * endOffsetY + lift - halfHeight;
					cornerXs[2] = posX - (carStats[9] >= 0 ? 1 : -1) * endOffsetX - halfWidth;
					cornerYs[2] = posY - (carStats[9] >= 0 ? 1 : -1) * endOffsetY + lift - halfHeight;
					moveWithCollision(true);
					for (int n = 0; n < GameCanvas.actorCount; n++) {
						Sprite other = GameCanvas.actorPool[n];
						if ((other.viewFlags & 1) != 0) {
							boolean hit;
							collision: {
								if (other == null) {
									hit = false;
								} else if (other.kind == 100 && other.state == 4) {
									hit = false;
								} else if (cornerCount == 3 && carStats[13] == 0 && carStats[14] == 0
										&& carStats[15] == 0 && carStats[18] == 0) {
									hit = false;
								} else {
									boolean touched = false;
									if (other == this) {
										hit = false;
									} else {
										int blendedX = (Math.min(getStat(4), getStat(5))
												+ Math.min(other.getStat(4), other.getStat(5))) / 2;
										int blendedY = (Math.min(getStat(4), getStat(6))
												+ Math.min(other.getStat(4), other.getStat(6))) / 2;
										if (Math.abs(posX - other.posX) <= blendedX && Math.abs(posY - other.posY) <= blendedY) {
											int boxCount;
											int otherHeight;
											int otherWidth;
											if ((other.flags & 0x4000) != 0) {
												// three-box sprite (flag 0x4000, set by initStats for cars):
												// three boxes along its length
												boxCount = 3;
												int length = other.carStats[4];
												int otherEndOffsetX = length
														* GameCanvas.sinDegrees(90 - (256 - (other.carStats[8] << 4))) / 3 >> 8;
												int otherEndOffsetY = length
														* GameCanvas.sinDegrees(256 - (other.carStats[8] << 4)) / 3 >> 8;
												int halfY = other.carStats[3] / 2;
												int halfX = halfY;
												int ownOctant = carStats[8] % 8;
												if (ownOctant == 2 || ownOctant == 6) {
													halfY--;
													halfX--;
												} else if (ownOctant == 1 || ownOctant == 7) {
													halfY--;
												} else if (ownOctant == 3 || ownOctant == 5) {
													halfX--;
												}
												otherHeight = halfY << 1;
												otherWidth = halfX << 1;
												int otherLift = other.kind == 123 ? other.carStats[4] / 2 : 0;
												otherXs[0] = other.posX - halfX;
												otherYs[0] = other.posY - halfY + otherLift;
												otherXs[1] = other.posX + otherEndOffsetX - halfX;
												otherYs[1] = other.posY + otherEndOffsetY - halfY + otherLift;
												otherXs[2] = other.posX - otherEndOffsetX - halfX;
												otherYs[2] = other.posY - otherEndOffsetY - halfY + otherLift;
											} else {
												int[] otherBounds = other.getBounds();
												otherYs[0] = otherBounds[1];
												otherHeight = otherBounds[3] - otherBounds[1];
												otherXs[0] = otherBounds[0];
												otherWidth = otherBounds[2] - otherBounds[0];
												boxCount = 1;
											}
											for (int r = cornerCount - 1; r >= 0; r--) {
												int left = cornerXs[r];
												int top = cornerYs[r];
												int right = left + boxWidth;
												int bottom = top + boxHeight;
												for (int box = boxCount - 1; box >= 0; box--) {
													if (otherXs[box] <= right && otherXs[box] + otherWidth >= left
															&& otherYs[box] <= bottom && otherYs[box] + otherHeight >= top) {
														if (cornerCount == 3) {
															touched = true;
															if (kind == 100 || kind == 101) {
																impactX = cornerXs[r] + boxWidth / 2;
																impactY = cornerYs[r] + boxHeight / 2;
															}
														}
														if (carStats[13] >= other.getStat(13)) {
															flags |= 0x800;
														} else {
															other.flags |= 0x800;
														}
														if (boxCount == 3 && kind != 122) {
															int armX = cornerXs[r] - otherXs[0];
															int armY = otherYs[0] - cornerYs[r];
															if ((otherXs[box] - cornerXs[r]) * carStats[14] < 0) {
																armX /= 4;
															}
															if ((otherYs[box] - cornerYs[r]) * carStats[15] < 0) {
																armY /= 4;
															}
															int avgWidth = (other.carStats[4] + carStats[4]) / 2;
															int speed = Math.abs(carStats[14]) + Math.abs(carStats[15]);
															int ownMomentum = speed + 1;
															// The average of both carStats[4] values must not
															// be zero, or this division throws.
															int spin = (carStats[15] * armX + carStats[14] * armY) / avgWidth;
															if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0) {
																other.carStats[18] = spin;
															}
															int otherMomentum = Math.abs(other.carStats[14])
																	+ Math.abs(other.carStats[15]) + 1;
															int ownMass = ownMomentum >> 8 >> 8;
															int otherMass = otherMomentum >> 8 >> 8;
															if (ownMass == 0) {
																ownMass = 1;
															}
															if (otherMass == 0) {
																otherMass = 1;
															}
															int otherShare = otherMass * 100 / ownMass;
															int ownShare = ownMass * 100 / otherMass;
															if ((other.flags & 0x200) == 0 && (flags & 0x200) == 0) {
																if ((otherXs[0] - cornerXs[0]) * carStats[14] > 0) {
																	int sharedVx = (carStats[14] * Math.abs(spin)
																			+ (other.carStats[14] * otherShare + carStats[14] * ownShare)
																			/ (otherShare + ownShare)
																			* (speed + 1 - Math.abs(spin))) / (speed + 1);
																	other.carStats[14] = sharedVx;
																	carStats[14] = sharedVx;
																}
															} else {
																carStats[14] = 0;
																other.carStats[14] = 0;
															}
															if ((other.flags & 0x400) == 0 && (flags & 0x400) == 0) {
																if ((otherYs[0] - cornerYs[0]) * carStats[15] > 0) {
																	int sharedVy = (carStats[15] * Math.abs(spin)
																			+ (other.carStats[15] * otherShare + carStats[15] * ownShare)
																			/ (otherShare + ownShare)
																			* (speed + 1 - Math.abs(spin))) / (speed + 1);
																	other.carStats[15] = sharedVy;
																	carStats[15] = sharedVy;
																}
															} else {
																carStats[15] = 0;
																other.carStats[15] = 0;
															}
															other.carStats[13] = (other.carStats[15]
																	* GameCanvas.sinAngle256(256 - (other.carStats[8] << 4))
																	+ other.carStats[14] * GameCanvas.cosAngle256(256 - (other.carStats[8] << 4))
																	>> 8 >> 8) * 133;
															carStats[13] = (carStats[15]
																	* GameCanvas.sinAngle256(256 - (carStats[8] << 4))
																	+ carStats[14] * GameCanvas.cosAngle256(256 - (carStats[8] << 4))
																	>> 8 >> 8) * 133;
															if (kind == 100) {
																Hero.hitPlayer(4);
															}
															if (kind == 100 || kind == 101) {
																if (carStats[9] > 0) {
																	// After an impact, the gear drops until its speedTable
																	// threshold no longer exceeds the new speed. A
																	// negative gear is reset to 0. carStats[0] must be
																	// 0 or 1, and the gear at most 6.
																	while (carStats[9] > 0
																			&& speedTable[carStats[0]][carStats[9]] > carStats[13]) {
																		carStats[9]--;
																	}
																} else if (carStats[9] < 0) {
																	carStats[9] = 0;
																}
															}
															int pushX;
															if (otherXs[box] >= left) {
																pushX = -(otherXs[box] - right);
															} else {
																pushX = -(otherXs[box] + otherWidth - left);
															}
															int pushY;
															if (otherYs[box] >= top) {
																pushY = -(otherYs[box] - bottom);
															} else {
																pushY = -(otherYs[box] + otherHeight - top);
															}
															int depthX = Math.abs(pushX);
															int depthY = Math.abs(pushY);
															// push out along the shorter overlap
															if (depthX <= depthY) {
																resolveOverlap(other, pushX, depthX * (pushY >= 0 ? 1 : -1),
																		otherShare, ownShare);
															} else {
																resolveOverlap(other, depthY * (pushX >= 0 ? 1 : -1), pushY,
																		otherShare, ownShare);
															}
															hit = true;
															break collision;
														}
														if (cornerCount == 3 && (other.flags & 0x4000) == 0 && other.kind == 102
																&& other.state == 0) {
															if (kind == 100) {
																Hero.hitPlayer(4);
																if (player.carStats[9] > 0) {
																	player.carStats[9]--;
																	player.setSpeed(speedTable[player.carStats[0]][player.carStats[9]] / 2);
																}
															}
															other.state = 1;
															if (other.animIndex == 6) {
																spawnExplosion(0, other.posX, other.posY);
															}
															other.setFrame(other.attributes[0] + 1);
															if (kind == 101 && (state == 0 || state == 2)) {
																onHit(0, 0, 0);
															}
															hit = touched;
															break collision;
														}
														// leave both loops
														r = -1;
														box = -1;
													}
												}
											}
										}
										hit = touched;
									}
								}
							}
							if (hit) {
								if (kind == 100 && other.kind == 133) {
									// carStats[19] remembers the last sprite hit, so a kind-115
									// hit costs health only once per distinct sprite. Touching a
									// kind 133 sprite resets this memory without damage.
									carStats[19] = other.id;
									blinking = true;
								}
								if (kind == 100 && other.kind == 115 && other.animIndex == 27 && state != 4
										&& carStats[19] != other.id) {
									Hero.hitPlayer(0);
									carStats[19] = other.id;
									blinking = true;
								}
								if (kind == 100 && other.kind == 101) {
									other.onHit(0, 0, 0);
								}
								if (kind == 123 && other.kind == 126 && other.animIndex == 1 && other.frameIndex == 1) {
									Hero.hitPlayer(0);
									setSpeed(2500);
								}
								if (kind == 133 || kind == 122 || kind == 126 && animIndex == 1) {
									other.setState(1);
								}
							}
						}
					}
					break;
				default:
					break;
				}
			}
			if (carStats[18] != 0) {
				int oldFrame = carStats[8];
				carStats[7] += transformedSlip;
				if (carStats[7] < 0) {
					carStats[7] = carStats[7] + 65536;
				} else if (carStats[7] >= 65536) {
					carStats[7] = carStats[7] - 65536;
				}
				carStats[8] = (byte) ((256 - (carStats[7] >> 8) + 256 - 8) / 16 & 0xf);
				if (carStats[8] != oldFrame) {
					updateFrame();
				}
				if (Math.abs(carStats[18]) > 32) {
					if ((flags & 0x1000) != 0) {
						carStats[18] -= transformedSlip / 16;
					} else {
						carStats[18] -= (transformedSlip << 1) / 16;
					}
				} else {
					carStats[18] = 0;
				}
			}
			int deltaX = carStats[14] - slideX;
			int deltaY = carStats[15] - slideY;
			int absDeltaX = Math.abs(deltaX);
			int absDeltaY = Math.abs(deltaY);
			if (deltaX != 0 || deltaY != 0) {
				// This is the sideways velocity component times 133. forwardToLateral is forward speed
				// divided by lateral speed, with a default of 10 when there is no sideways motion.
				int lateral = ((carStats[15] >> 8) * GameCanvas.cosAngle256(256 - (carStats[8] << 4))
						- (carStats[14] >> 8) * GameCanvas.sinAngle256(256 - (carStats[8] << 4)) >> 8) * 133;
				int forwardToLateral = 10;
				if (lateral != 0) {
					forwardToLateral = Math.abs(carStats[13]) / Math.abs(lateral);
				}
				// tyre marks while sliding sideways
				if ((Math.abs(lateral) > speedTable[carStats[0]][2] / 2 && forwardToLateral < 4 || forwardToLateral <= 1)
						&& Math.abs(lateral) < speedTable[carStats[0]][3]) {
					int cosOld = GameCanvas.cosAngle256(baseHeading >> 8);
					int sinOld = GameCanvas.sinAngle256(baseHeading >> 8);
					int cosNew = GameCanvas.cosAngle256(carStats[7] >> 8);
					int sinNew = GameCanvas.sinAngle256(carStats[7] >> 8);
					//Left wheels corners
					int leftOldX = (carStats[4] * cosOld - carStats[3] * sinOld) / 3 >> 8;
					int leftOldY = (carStats[3] * cosOld + carStats[4] * sinOld) / 3 >> 8;
					int leftNewX = (carStats[4] * cosNew - carStats[3] * sinNew) / 3 >> 8;
					int leftNewY = (carStats[3] * cosNew + carStats[4] * sinNew) / 3 >> 8;
					//Right wheels corners
					int rightOldX = (carStats[4] * cosOld + carStats[3] * sinOld) / 3 >> 8;
					int rightOldY = (-carStats[3] * cosOld + carStats[4] * sinOld) / 3 >> 8;
					int rightNewX = (carStats[4] * cosNew + carStats[3] * sinNew) / 3 >> 8;
					int rightNewY = (-carStats[3] * cosNew + carStats[4] * sinNew) / 3 >> 8;
					// Since lateral stays below speedTable[set][3], shade stays below 153, and the
					// equal RGB parts make it grey. For example, for set 0 with lateral 1750: 1750
					// * 76 / 3500 = 38.
					int shade = Math.abs(lateral) * (Math.abs(lateral) * 153 / speedTable[carStats[0]][3])
							/ speedTable[carStats[0]][3];
					int markColor = shade | shade << 8 | shade << 16;
					// The positive-offset pair is drawn only while not spinning. Each mirrored
					// mark is drawn for one spin sign. forwardToLateral 0 draws all four.
					if (carStats[18] == 0 || forwardToLateral == 0) {
						GameCanvas.drawThickLine(skidStartX + leftOldX, skidStartY + leftOldY, posX + leftNewX, posY + leftNewY, 2, markColor);
						GameCanvas.drawThickLine(skidStartX + rightOldX, skidStartY + rightOldY, posX + rightNewX, posY + rightNewY, 2, markColor);
					}
					if (carStats[18] <= 0 || forwardToLateral == 0) {
						GameCanvas.drawThickLine(skidStartX - rightOldX, skidStartY - rightOldY, posX - rightNewX, posY - rightNewY, 3, markColor);
					}
					if (carStats[18] >= 0 || forwardToLateral == 0) {
						GameCanvas.drawThickLine(skidStartX - leftOldX, skidStartY - leftOldY, posX - leftNewX, posY - leftNewY, 3, markColor);
					}
				}
				int grip = accelTable[carStats[0]][2] << 2;
				if ((flags & 0x1000) != 0) {
					grip = (grip << 1) / 3;
				}
				int brakeX = deltaX * grip * 100 / (133 * (absDeltaY + absDeltaX));
				int brakeY = deltaY * grip * 100 / (133 * (absDeltaY + absDeltaX));
				if (absDeltaX < 1024) {
					carStats[14] = slideX;
				} else {
					carStats[14] -= brakeX << 1;
				}
				if (absDeltaY < 1024) {
					carStats[15] = slideY;
				} else {
					carStats[15] -= brakeY << 1;
				}
				if (carStats[13] < 0 && (Math.abs(brakeX) + Math.abs(brakeY)) * 3 / 2 > grip) {
					flags |= 0x1000;
				} else {
					flags &= ~0x1000;
				}
			} else {
				carStats[18] = 0;
				flags &= ~0x1000;
			}
		} else {
			flags &= ~0x1000;
		}
		int frame = (256 - (carStats[7] >> 8) + 7) >> 4 & 0xf;
		if ((carStats[8] != frame || kind == 101 && state == 2) && health > 0) {
			carStats[8] = (byte) frame;
			updateFrame();
		}
		if (kind == 100 || kind == 123 || kind == 101) {
			steerToTrack();
		}
	}

	private void steerToTrack() {
		int lo = carStats[16];
		int hi = carStats[17];
		if (lo < hi) {
			if (carStats[8] > lo
					&& carStats[8] >= hi) {
				lo += 16;
			}
			if (carStats[8] <= lo
					&& carStats[8] < hi) {
				hi -= 16;
			}
		}
		if (carStats[8] > lo
				&& carStats[8] < lo + 8)
			setDirection(carStats[16]);
		else if (carStats[8] < hi
				&& carStats[8] > hi - 8) {
			setDirection(carStats[17]);
		} else if ((carStats[8] + 1) % 16 > (carStats[16] + 1) % 16
				&& (carStats[8] + 15) % 16 < (carStats[17] + 15) % 16) {
			if ((carStats[8] + 1) % 16 > (carStats[16] + 1) % 16
					&& (carStats[8] + 8) % 16 < (carStats[17] + 8) % 16) {
				setDirection(carStats[16]);
			} else {
				setDirection(carStats[17]);
			}
		}
		// Floors speed at the row 0 minimum whatever row carStats[0] selects.
		if (carStats[13] < speedTable[0][0]) {
			carStats[13] = speedTable[0][0];
		}
	}

	final void updatePosition() {
		int vx = carStats[14];
		int vy = carStats[15];
		if (carStats[12] == 0) {
			if (carStats[8] == 1
					|| carStats[8] == 15
					|| (carStats[8] == 7 && carStats[8] == 9))
				vy <<= 1;
			if (carStats[8] == 3
					|| carStats[8] == 5
					|| (carStats[8] == 11 && carStats[8] == 13))
				vx <<= 1;
		} else {
			if (carStats[8] == 1
					|| carStats[8] == 0
					|| carStats[8] == 15
					|| (carStats[8] >= 7 && carStats[8] <= 9)) {
				vy = vy << 1;
				vy = vy / 3;
			}
			if ((carStats[8] >= 3 && carStats[8] <= 5)
					|| (carStats[8] >= 11 && carStats[8] <= 13)) {
				vx = vx << 1;
				vx = vx / 3;
			}
		}
		carStats[20] = vx * 100 >> 8;
		carStats[21] = vy * 100 >> 8;
		posX += carStats[20];
		posY += carStats[21];
	}

	final void setDirection(int dir) {
		carStats[8] = (byte) dir;
		carStats[7] = (256 - (carStats[8] << 4)) << 8;
		carStats[18] = 0;
		// Velocity and frame both read carStats[8], so they must follow the assignment above.
		computeVelocity();
		updateFrame();
	}

	final void setSpeed(int speed) {
		int index;

		carStats[13] = speed;
		computeVelocity();
		if (kind == 100 || kind == 101 || kind == 123 || kind == 133) {
			// Sets carStats[9] to the speed band from row carStats[0], which must be 0 or 1; on row
			// 0 a speed of 3200 falls in band 2.
			if (carStats[13] >= speedTable[carStats[0]][6]) {
				carStats[9] = 6;
				return;
			}
			if (carStats[13] < speedTable[carStats[0]][0]) {
				carStats[9] = 0;
				return;
			}
			for (index = 0; index < 5; index++)
				if (carStats[13] >= speedTable[carStats[0]][index]
						&& carStats[13] < speedTable[carStats[0]][index + 1]) {
					carStats[9] = index;
					break;
				}
		}
	}

	private void computeVelocity() {
		carStats[14] = directionVectors[carStats[8] << 1]
				* (carStats[13] / 133);
		carStats[15] = directionVectors[(carStats[8] << 1) + 1]
				* (carStats[13] / 133);
	}

	final void updateFrame() {
		int dir = carStats[8];
		if (kind == 101 && state == 2) {
			setFrame(dir / 4 + 17);
		} else if (kind == 100 && activeCount > 0) {
			setFrame(dir + 16);
		} else {
			setFrame(dir);
		}
		updateCarBox();
	}

	final void updateCarBox() {
		int[] bb;
		if (bounds == null) {
			bb = getBounds();
		} else {
			bb = bounds;
		}
		carStats[1] = posX - bb[0];
		carStats[2] = posY - bb[1];
		carStats[5] = bb[2] - bb[0];
		carStats[6] = bb[3] - bb[1];
	}

	final void setState(int state) {
		this.state = state;
		nextState = 0;
		if (kind == 100 || kind == 123) {
			if (this.state == 0) {
				layer = 30;
				flags &= 0xdfffffff;
				sheet = findAnimation(41);
				computeVelocity();
				updateFrame();
			} else if (this.state == 2) {
				sheet = findAnimation(15);
				posX = cachedX;
				posY = cachedY;
				startCountdown = 10;
				setDirection(carStats[11]);
			} else if (this.state == 4) {
				layer = 40;
				setDirection(carStats[11]);
				setSpeed((speedTable[carStats[0]][6] << 1) / 3);
				setFrame(32);
			} else if (this.state == 3) {
				GameCanvas.failLevel();
			}
			flags &= 0xff7fffff;
		}
	}

	private void driveOtherCar() {
		if (startCountdown == -1) {
			sheet.computeFrameBounds(bounds, 0, 0, 0, 0, this.flags, 0, 0);
			carStats[3] = bounds[3] - bounds[1];
			carStats[4] = (bounds[2] - bounds[0] << 2) / 5;
			if (kind != 101) {
				setDirection(carStats[11]);
			}
			setState(0);
		}
		if (carStats[12] == 1) {
			// Turns toward carStats[11] the shorter way round the 16-step circle.
			if (carStats[11] > carStats[8]) {
				if (carStats[11] - carStats[8] <= 8) {
					steer(-1);
				} else {
					steer(1);
				}
			} else if (carStats[11] < carStats[8]) {
				if (carStats[8] - carStats[11] <= 8) {
					steer(1);
				} else {
					steer(-1);
				}
			} else {
				steer(0);
			}
		} else if (kind == 101 || state == 6) {
			if (nextState == 1) {
				// Tolerance is half of carStats[3] in whole pixels; inside it the sprite snaps to 0 and
				// takes its target heading.
				if ((posX >> 8) < (0 - (carStats[3] >> 9))) {
					steer(carStats[11] == 4 ? 1 : -1);
				} else if ((posX >> 8) > (0 + (carStats[3] >> 9))) {
					steer(carStats[11] == 4 ? -1 : 1);
				} else {
					setDirection(carStats[11]);
					posX = 0;
					nextState = 0;
				}
			} else if (nextState == 2) {
				if ((posY >> 8) < (0 - (carStats[3] >> 9))) {
					if (carStats[8] != carStats[16]
							&& carStats[8] != carStats[17])
						steer(carStats[11] == 0 ? 1 : -1);
				} else if ((posY >> 8) > (0 + (carStats[3] >> 9))) {
					if (carStats[8] != carStats[16]
							&& carStats[8] != carStats[17])
						steer(carStats[11] == 0 ? -1 : 1);
				} else {
					setDirection(carStats[11]);
					posY = 0;
					nextState = 0;
				}
			}
			int vel = 0;
			if (player.carStats[11] == 0) {
				if (posX > GameCanvas.viewBounds[2]) {
					vel = (player.carStats[13] << 2) / 5;
				} else if (posX < GameCanvas.viewBounds[0]) {
					vel = (player.carStats[13] * 5) / 4;
				}
			} else if (player.carStats[11] == 8) {
				if (posX < GameCanvas.viewBounds[0]) {
					vel = (player.carStats[13] << 2) / 5;
				} else if (posX > GameCanvas.viewBounds[2]) {
					vel = (player.carStats[13] * 5) / 4;
				}
			} else if (player.carStats[11] == 4) {
				if (posY > GameCanvas.viewBounds[3]) {
					vel = (player.carStats[13] * 5) / 4;
				} else if (posY < GameCanvas.viewBounds[1]) {
					vel = (player.carStats[13] << 2) / 5;
				}
			} else if (player.carStats[11] == 12) {
				if (posY < GameCanvas.viewBounds[1]) {
					vel = (player.carStats[13] * 5) / 4;
				} else if (posY > GameCanvas.viewBounds[3]) {
					vel = (player.carStats[13] << 2) / 5;
				}
			}
			if (vel != 0) {
				carStats[13] = vel;
			} else {
				adjustSpeed(1);
			}
		}
		updatePhysics();
		if (overlaps(getBounds(), player.getBounds())
				&& carStats[8] == player.carStats[8]
				&& carStats[13] < speedTable[carStats[0]][0]) {
			int w1 = (bounds[2] - bounds[0]) / 2;
			int w2 = player.bounds[2] - player.bounds[0];
			int h1 = (bounds[3] - bounds[1]) / 2;
			int h2 = (player.bounds[3] - player.bounds[1]) / 2;
			if (carStats[8] == 0 || carStats[8] == 8) {
				if (posY > player.posY) {
					posY = player.posY + h1 + h2 + (10 << 8);
				} else {
					posY = player.posY - h1 - h2 - (10 << 8);
				}
			} else if (carStats[8] == 4 || carStats[8] == 12) {
				if (posX > player.posX) {
					posX = player.posX + w1 + w2 + (10 << 8);
				} else {
					posX = player.posX - w1 - w2 - (10 << 8);
				}
			}
		}
	}

	private static void spawnExplosion(int animationId, int x, int y) {
		int[] attr = { animationId, 0, 40, -1 };
		Sprite explosion = new Sprite(36, 26, x >> 8, y >> 8, attr);
		explosion.setFrame(animationId);
		GameCanvas.playTrack(-1);
		GameCanvas.startShake(12);
	}

	private boolean isDone() {
		// A -1 in attributes[2] marks the animation as finished.
		if (attributes[2] == -1) {
			return true;
		}
		return false;
	}
}
