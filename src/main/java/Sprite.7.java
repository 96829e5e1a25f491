public class Sprite {
  int posX;

  int posY;

  int delay;

  int kind;

  int flags;

  int state;

  int facing;

  int dir;

  SpriteSheet collider;

  int actionArg1;

  int actionArg2;

  int[] bounds;

  int[] frameInfo;

  int[] attributes;

  private int[][] tileGrid;

  static Hero player;

  static Monster gameScene;

  static int cellSize = 8;

  static int tickCount;

  private static int cachedIdx = -1;

  private static int cachedIndex = -1;

  static int activeCount;

  private static short[][] arcTable = {
              { 2500, 2800, 3100, 3500, 3900, 4400, 4400 },
              { -2200, 0, 1000, 1500, 2200, 3300, 3800 } };

  // Unit vectors (8.8 fixed point) for the 16 directions, stored as x, y pairs
  public static final int[] directionVectors;

  private static final int[] cornerYs;

  private static int cornerCount;

  private static final int[] otherXs;

  static boolean blinking;

  private void steerToTrack() {
    int lo = attributes[16];
    int hi = attributes[17];
    // Bounds are shifted by a full turn of 16 so the tests below still hold across the wrap from
    // 15 to 0.
    if (lo < hi) {
      if (attributes[8] > lo
          && attributes[8] >= hi) {
        lo += 16;
      }
      if (attributes[8] <= lo
          && attributes[8] < hi) {
        hi -= 16;
      }
    }
    if (attributes[8] > lo
        && attributes[8] < lo + 8)
      setDirection(attributes[16]);
    else if (attributes[8] < hi
        && attributes[8] > hi - 8) {
      setDirection(attributes[17]);
    } else if ((attributes[8] + 1) % 16 > (attributes[16] + 1) % 16
        && (attributes[8] + 15) % 16 < (attributes[17] + 15) % 16) {
      if ((attributes[8] + 1) % 16 > (attributes[16] + 1) % 16
          && (attributes[8] + 8) % 16 < (attributes[17] + 8) % 16) {
        setDirection(attributes[16]);
      } else {
        setDirection(attributes[17]);
      }
    }
    // Floors speed at the row 0 minimum whatever row attributes[0] selects.
    if (attributes[13] < arcTable[0][0]) {
      attributes[13] = arcTable[0][0];
    }
  }

  final void updatePosition() {
    int vx = attributes[14];
    int vy = attributes[15];
    if (attributes[12] == 0) {
      if (attributes[8] == 1
          || attributes[8] == 15
          || (attributes[8] == 7 && attributes[8] == 9))
        vy <<= 1;
      if (attributes[8] == 3
          || attributes[8] == 5
          || (attributes[8] == 11 && attributes[8] == 13))
        vx <<= 1;
    } else {
      if (attributes[8] == 1
          || attributes[8] == 0
          || attributes[8] == 15
          || (attributes[8] >= 7 && attributes[8] <= 9)) {
        vy = vy << 1;
        vy = vy / 3;
      }
      if ((attributes[8] >= 3 && attributes[8] <= 5)
          || (attributes[8] >= 11 && attributes[8] <= 13)) {
        vx = vx << 1;
        vx = vx / 3;
      }
    }
    // Step per call is velocity * 100 / 256 in 8.8 position units; a velocity of 4608 moves 1800,
    // about 7 pixels.
    attributes[20] = vx * 100 >> 8;
    attributes[21] = vy * 100 >> 8;
    posX += attributes[20];
    posY += attributes[21];
  }

  final void setDirection(int dir) {
    attributes[8] = (byte) dir;
    // Heading as an angle on a 256-step circle, reversed and in 8.8 fixed point; direction 4 gives
    // (256 - 64) << 8 = 49152.
    attributes[7] = (256 - (attributes[8] << 4)) << 8;
    attributes[18] = 0;
    // Velocity and frame both read attributes[8], so they must follow the assignment above.
    computeVelocity();
    updateFrame();
  }

  final void setSpeed(int speed) {
    int index;

    attributes[13] = speed;
    computeVelocity();
    if (kind == 100 || kind == 101 || kind == 123 || kind == 133) {
      // Sets attributes[9] to the speed band from row attributes[0], which must be 0 or 1; on row
      // 0 a speed of 3200 falls in band 2.
      if (attributes[13] >= arcTable[attributes[0]][6]) {
        attributes[9] = 6;
        return;
      }
      if (attributes[13] < arcTable[attributes[0]][0]) {
        attributes[9] = 0;
        return;
      }
      for (index = 0; index < 5; index++)
        if (attributes[13] >= arcTable[attributes[0]][index]
            && attributes[13] < arcTable[attributes[0]][index + 1]) {
          attributes[9] = index;
          break;
        }
    }
  }

  private void computeVelocity() {
    // Speed is divided by 133 before scaling, so speeds under 133 give zero velocity; speed 2500
    // in direction 0 gives 256 * 18 = 4608.
    attributes[14] = directionVectors[attributes[8] << 1]
        * (attributes[13] / 133);
    attributes[15] = directionVectors[(attributes[8] << 1) + 1]
        * (attributes[13] / 133);
  }

  final void updateFrame() {
    int dir = attributes[8];
    if (kind == 101 && state == 2) {
      // One frame per quarter turn: directions 0 to 3 use frame 17.
      int i = dir / 4;
      setFrame(i + 17);
    } else if (kind == 100 && activeCount > 0) {
      setFrame(dir + 16);
    } else {
      setFrame(dir);
    }
    updateBounds2();
  }

  final void updateBounds2() {
    int[] bb;
    if (bounds == null) {
      bb = getBounds();
    } else {
      bb = bounds;
    }
    attributes[1] = posX - bb[0];
    attributes[2] = posY - bb[1];
    attributes[5] = bb[2] - bb[0];
    attributes[6] = bb[3] - bb[1];
  }

  final void setState(int state) {
    this.state = state;
    facing = 0;
    if (kind == 100 || kind == 123) {
      if (this.state == 0) {
        delay = 30;
        // Clears bit 29; bit 23 is cleared below for every state of these kinds.
        flags &= 0xdfffffff;
        collider = findAnimation(41);
        computeVelocity();
        updateFrame();
      } else if (this.state == 2) {
        collider = findAnimation(15);
        // Position comes from the static cached pair, which is -1 until set elsewhere.
        posX = cachedIdx;
        posY = cachedIndex;
        dir = 10;
        setDirection(attributes[11]);
      } else if (this.state == 4) {
        delay = 40;
        setDirection(attributes[11]);
        // Two thirds of the row's top speed; row 0 gives 4400 * 2 / 3 = 2933.
        setSpeed((arcTable[attributes[0]][6] << 1) / 3);
        // Set after setDirection and setSpeed so frame 32 replaces the one updateFrame chose.
        setFrame(32);
      } else if (this.state == 3) {
        GameCanvas.returnToMenu();
      }
      flags &= 0xff7fffff;
    }
  }

  private void updateBehavior() {
    if (dir == -1) {
      collider.computeFrameBounds(bounds, 0, 0, 0, 0, this.flags, 0, 0);
      attributes[3] = bounds[3] - bounds[1];
      // Four fifths of the frame width; a width of 50 gives 40.
      attributes[4] = (bounds[2] - bounds[0] << 2) / 5;
      if (kind != 101) {
        setDirection(attributes[11]);
      }
      setState(0);
    }
    if (attributes[12] == 1) {
      // Turns toward attributes[11] the shorter way round the 16-step circle.
      if (attributes[11] > attributes[8]) {
        if (attributes[11] - attributes[8] <= 8) {
          updateMomentum(-1);
        } else {
          updateMomentum(1);
        }
      } else if (attributes[11] < attributes[8]) {
        if (attributes[8] - attributes[11] <= 8) {
          updateMomentum(1);
        } else {
          updateMomentum(-1);
        }
      } else {
        updateMomentum(0);
      }
    } else if (kind == 101 || state == 6) {
      if (facing == 1) {
        // Tolerance is half of attributes[3] in whole pixels; inside it the sprite snaps to 0 and
        // takes its target heading.
        if ((posX >> 8) < (0 - (attributes[3] >> 9))) {
          updateMomentum(attributes[11] == 4 ? 1 : -1);
        } else if ((posX >> 8) > (0 + (attributes[3] >> 9))) {
          updateMomentum(attributes[11] == 4 ? -1 : 1);
        } else {
          setDirection(attributes[11]);
          posX = 0;
          facing = 0;
        }
      } else if (facing == 2) {
        if ((posY >> 8) < (0 - (attributes[3] >> 9))) {
          if (attributes[8] != attributes[16]
              && attributes[8] != attributes[17])
            updateMomentum(attributes[11] == 0 ? 1 : -1);
        } else if ((posY >> 8) > (0 + (attributes[3] >> 9))) {
          if (attributes[8] != attributes[16]
              && attributes[8] != attributes[17])
            updateMomentum(attributes[11] == 0 ? -1 : 1);
        } else {
          setDirection(attributes[11]);
          posY = 0;
          facing = 0;
        }
      }
      // Pace follows the player's heading: 4/5 of its speed when ahead of the view, 5/4 when
      // behind; player speed 3000 gives 2400 or 3750.
      int vel = 0;
      if (player.attributes[11] == 0) {
        if (posX > GameCanvas.viewBounds[2]) {
          vel = (player.attributes[13] << 2) / 5;
        } else if (posX < GameCanvas.viewBounds[0]) {
          vel = (player.attributes[13] * 5) / 4;
        }
      } else if (player.attributes[11] == 8) {
        if (posX < GameCanvas.viewBounds[0]) {
          vel = (player.attributes[13] << 2) / 5;
        } else if (posX > GameCanvas.viewBounds[2]) {
          vel = (player.attributes[13] * 5) / 4;
        }
      } else if (player.attributes[11] == 4) {
        if (posY > GameCanvas.viewBounds[3]) {
          vel = (player.attributes[13] * 5) / 4;
        } else if (posY < GameCanvas.viewBounds[1]) {
          vel = (player.attributes[13] << 2) / 5;
        }
      } else if (player.attributes[11] == 12) {
        if (posY < GameCanvas.viewBounds[1]) {
          vel = (player.attributes[13] * 5) / 4;
        } else if (posY > GameCanvas.viewBounds[3]) {
          vel = (player.attributes[13] << 2) / 5;
        }
      }
      if (vel != 0) {
        attributes[13] = vel;
      } else {
        // Inside the view no pace speed applies, so adjustSpeed takes over.
        adjustSpeed(1);
      }
    }
    updatePhysics();
    // A slower sprite overlapping the player on the same heading is moved along the travel axis to
    // leave a 10-pixel gap.
    if (overlaps(getBounds(), player.getBounds())
        && attributes[8] == player.attributes[8]
        && attributes[13] < arcTable[attributes[0]][0]) {
      int w1 = (bounds[2] - bounds[0]) / 2;
      int w2 = player.bounds[2] - player.bounds[0];
      int h1 = (bounds[3] - bounds[1]) / 2;
      int h2 = (player.bounds[3] - player.bounds[1]) / 2;
      if (attributes[8] == 0 || attributes[8] == 8) {
        if (posY > player.posY) {
          posY = player.posY + h1 + h2 + (10 << 8);
        } else {
          posY = player.posY - h1 - h2 - (10 << 8);
        }
      } else if (attributes[8] == 4 || attributes[8] == 12) {
        if (posX > player.posX) {
          posX = player.posX + w1 + w2 + (10 << 8);
        } else {
          posX = player.posX - w1 - w2 - (10 << 8);
        }
      }
    }
  }

  private static void createCar(int animationId, int x, int y) {
    int[] attr = { animationId, 0, 40, -1 };
    // Coordinates arrive in 8.8 fixed point and are passed in whole pixels.
    Sprite car = new Sprite(36, 26, x >> 8, y >> 8, attr);
    car.setFrame(animationId);
    GameCanvas.playTrack(-1);
    GameCanvas.startMove(12);
  }

  private boolean isDone() {
    // A -1 in frameInfo[2] marks the animation as finished.
    if (frameInfo[2] == -1) {
      return true;
    }
    return false;
  }

  static {
    directionVectors = new int[] { 256, 0, 236, -98, 181, -181, 98, -236, 0,
        -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181,
        -98, 236, 0, 256, 98, 236, 181, 181, 236, 98 };
    cornerYs = new int[3];
    cornerCount = 0;
    otherXs = new int[4];
  }
}
