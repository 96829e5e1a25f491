import javax.microedition.lcdui.Graphics;

/**
 * The player: the platform hero of levels 1-6 (kind 18954) and the car of level 7 (kind 100). The
 * level loader makes it and keeps it in Sprite.player. Its statics are the prompt and key state that
 * the checkpoint snapshot saves and restores.
 */
final class Hero extends Sprite {

	/** Key flags the hero ignores: 294911 while a script drives it, 16416 while a text box owns fire. */
	static int ignoreMask;
	static int actionMode;
	static int actionKeys;
	static int actionType;
	static boolean clearPending;
	static boolean forcedFlag;
	static int actionTimer;
	/** Draws the prompt gauge upright beside the hero instead of flat above it. */
	static boolean verticalGauge;
	static int maxHealth = 100;
	/** A 0-100 meter set by kind 137 zones and shown by the HUD. */
	static int meterLevel;
	static int[] sparkColors = {0xFFFF80, 0xFFC040, 0xFF8000};
	static int[] glowColors = {0x80FFFF, 0x40C0FF, 0x0080FF};
	static int[] flameColors = {0xFFFF00, 0xFF8000, 0xFF0000};
	/** The colours of the attack swipe, chosen per level. */
	static int[] trailColors = sparkColors;

	private static int actionTotal;

	private static final int STATE_ANIM = 0;
	private static final int STATE_AIR = 1;
	private static final int STATE_GROUND = 3;
	private static final int STATE_CROUCH = 11;
	private static final int STATE_ATTACK = 12;
	private static final int STATE_HURT = 13;
	private static final int STATE_DEAD = 14;
	private static final int STATE_ROPE = 19;
	private static final int STATE_DOOR = 26;
	private static final int STATE_HELD = 29;

	private static final int WALK_SPEED = 3 << 8;
	private static final int JUMP_SPEED = 9 << 8;
	private static final int GRAVITY = 1 << 8;
	private static final int MAX_FALL = 10 << 8;
	private static final int ATTACK_REACH = 28 << 8;
	private static final int ATTACK_DAMAGE = 10;

	int score;
	private int vy;
	private int airVx;
	private int timer;
	private int hurtTimer;

	static void reset() {
		ignoreMask = 0;
		meterLevel = 0;
		clearAction();
	}

	static void clearAction() {
		actionMode = 0;
		actionKeys = 0;
		actionType = 0;
		actionTimer = 0;
		actionTotal = 0;
		clearPending = false;
		forcedFlag = false;
		verticalGauge = false;
	}

	/** Damage to the car of the final stage by kind: 0 hazard, 1 explosion, anything else a crash. */
	static void hitPlayer(int type) {
		Hero hero = player;
		if (hero == null || hero.health <= 0) {
			return;
		}
		// Explosion 30, hazard 20, crash 10: a car at 100 health survives three explosions and is
		// wrecked by the fourth.
		int damage = type == 1 ? 30 : type == 0 ? 20 : 10;
		// The platform hero takes the same amounts through onHit, with its hurt time and
		// knock-back.
		if (hero.kind != 100) {
			hero.onHit(damage, 0, type);
			return;
		}
		hero.health -= damage;
		if (hero.health <= 0) {
			hero.health = 0;
			// State 3 is the wreck: updateCar does nothing more in it.
			hero.setState(3);
		}
	}

	/** A key in the mask is held. */
	static boolean isPressed(int mask) {
		return (GameCanvas.heldKeys & mask & ~ignoreMask) != 0;
	}

	/** A key in the mask went down this frame. */
	static boolean isJustPressed(int mask) {
		return (GameCanvas.pressedKeys & mask & ~ignoreMask) != 0;
	}

	/** Walking: the pose in which a rope or a door takes the hero (standing on in a doorway, it is not taken again). */
	static boolean isWalkAnim(int anim) {
		return anim == 1;
	}

	static boolean isStandingAction(int heroState) {
		return heroState == STATE_GROUND || heroState == STATE_CROUCH || heroState == STATE_ATTACK;
	}

	static boolean isLocked() {
		// 294911 is the mask a script sets; a running prompt locks the hero as well.
		return ignoreMask == 294911 || actionMode != 0;
	}

	void init(int kind, int x, int y, boolean flip, int headingOrHealth, int maxGear) {
		this.kind = kind;
		posX = x << 8;
		posY = y << 8;
		attributes = new int[48];
		attributes[9] = -1;
		flags |= (1 << 31) | (1 << 30);
		if (flip) {
			flags |= 1;
		}
		layer = 20;
		health = maxHealth;
		if (kind == 100) {
			// headingOrHealth is the heading 0..15 and maxGear the highest gear; the car starts at
			// rest in gear 0.
			initStats();
			// The & 15 keeps the heading on the 16-step circle; it is both the start and the
			// target heading.
			carStats[8] = carStats[11] = headingOrHealth & 15;
			carStats[10] = maxGear;
			setSpeed(0);
		} else {
			// Frame offsets move the hero and solid cells push it back, as for monsters.
			flags |= 0x2018000;
			if (headingOrHealth > 0) {
				health = headingOrHealth;
			}
			state = STATE_AIR;
		}
		GameCanvas.addItem(this);
	}

	void update() {
		// A sprite with 0x40000 set gets no update at all, not even the base one.
		if ((flags & 0x40000) != 0) {
			return;
		}
		if (kind == 100) {
			updateCar();
		} else {
			// attributes[25] holds the state this frame starts in.
			attributes[25] = state;
			updatePlatform();
			getBounds();
		}
		super.update();
	}

	private void updatePlatform() {
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		// The prompt is checked before the moves, and its key is not used up, so the same press
		// can also jump or attack below.
		if (actionMode != 0) {
			updateAction();
		}
		switch (state) {
		case STATE_DEAD:
			// 15 frames after die() the level fails; the dead hero does nothing else.
			if (--timer == 0) {
				GameCanvas.failLevel();
			}
			return;
		case STATE_ROPE:
			// The rope moves and poses the hero.
			return;
		case STATE_DOOR:
			// The door turns the hero and lets go of it; then play goes on.
			if (owner == null) {
				resetToIdle();
			}
			return;
		case STATE_HELD:
			// While the owner holds it, the hero follows the owner's point; once let go, it falls
			// on in this same frame.
			if (owner != null && attributes[42] != 0) {
				setPosition(owner.posX, owner.posY);
				return;
			}
			state = STATE_AIR;
			break;
		case STATE_ANIM:
			commitState();
			return;
		}
		boolean onPlatform = attributes[24] == 1 && companion != null;
		// The hero stays on while the platform would catch it (Sprite.render).
		if (onPlatform && !overlaps(getBodyBox(), companion.bounds)) {
			leavePlatform();
			onPlatform = false;
		}
		if (onPlatform) {
			// The platform carries the hero by the move it made and keeps it on its top.
			posX += companion.attributes[10];
			// One pixel above the platform's top, the same resting row that fall() gives on a
			// cell.
			posY = companion.bounds[1] - 256;
		}
		boolean grounded = onPlatform || isStanding();
		int move = 0;
		if (state == STATE_HURT) {
			move = airVx;
			// Knock-back lasts the 4 frames that onHit sets, one step a frame away from the
			// source.
			if (--timer <= 0) {
				state = grounded ? STATE_GROUND : STATE_AIR;
			}
		} else if (state == STATE_ATTACK) {
			if (--timer <= 0) {
				state = STATE_GROUND;
			}
		} else if (isPressed(4112)) {
			move = -1;
			setMirrored(1);
		} else if (isPressed(8256)) {
			move = 1;
			setMirrored(0);
		} else if (!grounded) {
			// A jump off a rope keeps its sideways drift.
			move = airVx;
		}
		// Only when standing, unhurt and not attacking: a jump wins over a crouch, and a crouch
		// over an attack.
		if (grounded && state != STATE_HURT && state != STATE_ATTACK) {
			vy = 0;
			airVx = 0;
			if (isJustPressed(1028)) {
				// The platform must let go, or it would carry the hero back onto its top.
				leavePlatform();
				vy = -JUMP_SPEED;
				state = STATE_AIR;
				grounded = false;
			} else if (isPressed(2304)) {
				state = STATE_CROUCH;
				move = 0;
			} else if (isJustPressed(16416)) {
				state = STATE_ATTACK;
				// The attack holds for 6 frames; strike() hits only once, at its start.
				timer = 6;
				move = 0;
				strike();
			} else {
				state = STATE_GROUND;
			}
		} else if (!grounded && state != STATE_HURT) {
			state = STATE_AIR;
		}
		if (move != 0) {
			int oldX = posX;
			// WALK_SPEED is 3 pixels a frame; a blocked step is undone in full.
			posX += move * WALK_SPEED;
			if (!canStepAt((flags & 0x20000) == 0)) {
				posX = oldX;
			}
		}
		if (!grounded) {
			fall();
		}
		if (state == STATE_GROUND) {
			setFrame(move != 0 ? 1 : 0);
		} else if (state == STATE_CROUCH) {
			setFrame(2);
		} else if (state == STATE_ATTACK) {
			setFrame(3);
		} else if (state == STATE_HURT) {
			setFrame(45);
		} else {
			setFrame(vy < 0 ? 115 : 13);
		}
	}

	/** Gravity: rises or falls by vy, stops under a ceiling and lands on the first solid cell. */
	private void fall() {
		// Fixed point, 256 per pixel: a jump at 9 px/frame rises 8+7+...+1 = 36 pixels; a fall is
		// capped at 10 px/frame.
		vy += GRAVITY;
		if (vy > MAX_FALL) {
			vy = MAX_FALL;
		}
		int oldY = posY;
		posY += vy;
		if (vy < 0) {
			if (!canStepAt(true)) {
				posY = oldY;
				vy = 0;
			}
		} else if (isTouchingSurface()) {
			// Feet on the bottom pixel row of the cell above the ground.
			posY = (posY >> 12 << 12) - 256;
			vy = 0;
			if (state == STATE_AIR) {
				state = STATE_GROUND;
			}
		}
	}

	private boolean isStanding() {
		// Probes one pixel below the feet and puts the hero back.
		posY += 256;
		boolean standing = isTouchingSurface();
		posY -= 256;
		return standing;
	}

	private void leavePlatform() {
		if (attributes[24] == 1) {
			attributes[24] = 0;
			companion = null;
		}
	}

	/** Hits the monsters within reach in front of the hero. */
	private void strike() {
		int[] box = new int[4];
		// With bit 0 set the hero faces left: the 28 by 32 pixel box lies left of posX, otherwise
		// right, and rises from the feet.
		box[0] = (flags & 1) != 0 ? posX - ATTACK_REACH : posX;
		box[2] = box[0] + ATTACK_REACH;
		box[1] = posY - (32 << 8);
		box[3] = posY;
		for (int i = 0; i < GameCanvas.actorCount; i++) {
			Sprite other = GameCanvas.actorPool[i];
			// Only living sprites of kind 19211 or 19212 are hit.
			if (other != this && (other.kind == 19211 || other.kind == 19212) && other.health > 0
					&& overlaps(box, other.getBounds())) {
				other.onHit(ATTACK_DAMAGE, flags & 1, 4);
			}
		}
	}

	void onHit(int damage, int dir, int type) {
		if (kind == 100) {
			hitPlayer(type);
			return;
		}
		// For 20 frames after a hit (hurtTimer), further hits are ignored; a dead hero takes none.
		if (health <= 0 || hurtTimer > 0) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			health = 0;
			// On a rope the rope lets go of the dead hero (finishHold).
			if (state != STATE_ROPE) {
				die();
			}
			return;
		}
		hurtTimer = 20;
		// On a rope, in a door or held, a hit costs health but gives no knock-back.
		if (state == STATE_ROPE || state == STATE_DOOR || state == STATE_HELD) {
			return;
		}
		// Knocked back away from the source: dir is its facing bit.
		leavePlatform();
		airVx = (dir & 1) != 0 ? -1 : 1;
		timer = 4;
		state = STATE_HURT;
	}

	private void die() {
		leavePlatform();
		state = STATE_DEAD;
		timer = 15;
		setFrame(206);
	}

	/** Starts a key prompt: the hero must press a key of keyMask before the timer runs out. */
	void startAction(int mode, int keyMask, int icon, boolean forced, int time, int type, boolean vertical,
			boolean clear) {
		// The +1 keeps actionMode non-zero for icon 0 and mode 0, since 0 means no prompt.
		actionMode = icon + 1 + mode;
		actionKeys = keyMask;
		actionType = type;
		forcedFlag = forced;
		// actionTotal keeps the full time for the gauge's ratio.
		actionTimer = actionTotal = time;
		verticalGauge = vertical;
		clearPending = clear;
	}

	private void updateAction() {
		if (isJustPressed(actionKeys)) {
			clearAction();
		} else if (actionTimer > 0 && --actionTimer == 0 && forcedFlag) {
			clearAction();
		}
	}

	void drawGauge(Graphics g, int x, int y, int w, int h, boolean vertical) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		// With no time there is no fill, which also keeps the division below from dividing by
		// zero.
		if (actionTotal > 0) {
			g.setColor(0xFFC000);
			if (vertical) {
				// Height 20 at 15 of 30 frames fills 18 * 15 / 30 = 9 pixels, from the bottom up.
				int fill = (h - 2) * actionTimer / actionTotal;
				g.fillRect(x + 1, y + h - 1 - fill, w - 2, fill);
			} else {
				g.fillRect(x + 1, y + 1, (w - 2) * actionTimer / actionTotal, h - 2);
			}
		}
	}

	void grab(Sprite s) {
		leavePlatform();
		owner = s;
		s.owner = this;
		s.state = 1;
		attributes[42] = 1;
		attributes[34] = 1;
		state = STATE_HELD;
	}

	boolean isGrabbedBy(Sprite s) {
		return owner == s && attributes[42] != 0;
	}

	/** Jumps off the held rope towards the hero's facing side. */
	void jumpOffRope() {
		letGo();
		// Three quarters of a jump: vy -1728, 6.75 pixels a frame.
		vy = -JUMP_SPEED * 3 / 4;
		airVx = (flags & 1) != 0 ? -1 : 1;
		setFrame(115);
	}

	/** Drops straight down from the rope. */
	void dropFromRope() {
		letGo();
		vy = 0;
		airVx = 0;
		setFrame(13);
	}

	/** The dead hero lets go of the rope. */
	void finishHold(Sprite rope) {
		letGo();
		die();
	}

	private void letGo() {
		Sprite rope = owner;
		// Only a rope that still holds this hero is freed.
		if (rope != null && rope.owner == this) {
			rope.owner = null;
			rope.state = 1;
		}
		owner = null;
		attributes[38] = 0;
		state = STATE_AIR;
	}

	/** The hero may let go of the rope it holds. */
	boolean canLetGo(boolean release) {
		return state == STATE_ROPE && (release || health > 0);
	}

	/** The hanging pose on a rope, once a pump swing has played. */
	void hangOnRope() {
		// A pump swing (78, 79) plays to its last frame before the hang pose.
		if ((animIndex != 78 && animIndex != 79) || isLastFrame()) {
			setFrame(77);
		}
	}

	void resetToIdle() {
		owner = null;
		vy = 0;
		airVx = 0;
		state = STATE_GROUND;
		setFrame(0);
	}

	boolean isAirborne() {
		// States 5 to 8 also count as in the air.
		return state == STATE_AIR || (state >= 5 && state <= 8);
	}

	boolean isLinked() {
		return state == STATE_ROPE && owner != null;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (state == STATE_ATTACK && (flags & 0x800000) == 0) {
			// The swipe in front of the hero, in the level's trail colours.
			int x = (posX >> 8) - GameCanvas.cameraX;
			int y = (posY >> 8) + bgOffsetY - GameCanvas.cameraY - 12;
			int dir = (flags & 1) != 0 ? -1 : 1;
			for (int i = 0; i < trailColors.length; i++) {
				g.setColor(trailColors[i]);
				// Three strokes, each 6 pixels further out and 3 pixels shorter at each end.
				g.drawLine(x + dir * (8 + i * 6), y - 8 + i * 3, x + dir * (14 + i * 6), y + 4 - i * 3);
			}
		}
	}

	/** The car: the keys steer and set the speed, then the physics and the states of setState run. */
	private void updateCar() {
		if (startCountdown == -1) {
			// First update: the box of the frame, then the heading and state 0.
			sheet.computeFrameBounds(bounds, 0, 0, 0, 0, flags, 0, 0);
			carStats[3] = bounds[3] - bounds[1];
			// A frame 40 pixels wide gives carStats[4] = 160 / 5 = 32, four fifths of the width.
			carStats[4] = (bounds[2] - bounds[0] << 2) / 5;
			setDirection(carStats[11]);
			setState(0);
		}
		if (state == 3) {
			return;
		}
		if (state == 4 || state == 5) {
			if (timer == 0) {
				// State 4 lasts 40 frames; state 5 lasts countdown frames and brakes every frame.
				timer = state == 4 ? 40 : countdown;
			}
			if (state == 5) {
				adjustSpeed(-1);
			}
			if (--timer <= 0) {
				timer = 0;
				setState(0);
			}
		} else if (carStats[12] == 1) {
			// Turns toward carStats[11] the shorter way round the 16-step circle.
			int turn = carStats[11] - carStats[8];
			if (turn > 0) {
				steer(turn <= 8 ? -1 : 1);
			} else if (turn < 0) {
				steer(-turn <= 8 ? 1 : -1);
			} else {
				steer(0);
			}
		} else {
			steer(isPressed(4112) ? -1 : isPressed(8256) ? 1 : 0);
			if (isPressed(1028)) {
				adjustSpeed(1);
			} else if (isPressed(2304)) {
				adjustSpeed(-1);
			}
		}
		updatePhysics();
	}
}
