import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
	private static int renderMode;
	private static int userPointer;
	private static int triggerPointer;
	private static int resultFrameDelay;
	private static int sndThreadRetry;
	private static short[] valueTable;
	private static int constIndex;
	private static int screenId;
	private static int stateSnapshot;
	static boolean flagA;
	static boolean needsRedraw;
	static Graphics screenGraphics;
	private static SpriteSheet font;
	private static Sprite activeSprite;
	private static SpriteSheet[] tileSprites;
	private static byte[] buffer;
	public static int[] counters;
	public static int[] bonusTimes;
	private static int pendingReset;
	public static int cameraX;
	public static int cameraY;
	private static int prevVelX;
	private static int autoTimer;
	public static int boundY;
	public static Monster[] characters;
	private static int gameMode;
	private static int bestLevelIndex;
	private static int lifeCount;
	static int bestScore2;
	static int languageId;
	private static boolean extraMode;
	private static short[] menuCodes;
	private static int levelIndex;
	private static int confirmIndex;
	public static long frameElapsedMs;
	private static boolean skipHintShown;
	private static boolean firstRun;
	public static int bonusPoints2;
	private static Graphics backGraphics;
	static int bgOffsetX;
	private static int cursorPhase;
	private static int[] scoreTable;
	private static int waveShift;
	private static int angle;
	private static int waveTime;
	private static int chargeLimit;
	private static boolean gameOver;
	private static int playerRow;
	private static int playerCol;
	private static int creditScroll;
	private static String[] creditLines;
	private static int creditFirst;
	private static int listTop;
	private static int[] levelScores;
	private static int nextMenuId;
	private static byte[] recordBuffer2;
	private static boolean musicOn;
	private static Player player;
	private static byte[][] musicTracks;
	private static int currentTrack;
	private static int pendingTrackId;
	private static int scrollMargin;

	/**
	 * Draws a rising wave band with foam rings, plus bubbles that float upward. The wave surface
	 * drops by 10 pixels each frame until chargeLimit goes below 0, and after that the screen is
	 * filled solid.
	 */
	private static void drawWaves() {
		// The amplitude comes from the fixed-point sine, which is scaled by 256, then multiplied
		// by 6 and shifted down by 8. This gives about ±6 pixels.
		int t3 = sinDegrees(90 - waveTime) * 6 >> 8;
		screenGraphics.setClip(0, 0, 176, 220);
		if (!gameOver) {
			waveTime += 5;
			waveShift = angle;
			int a;
			for (int x = 0; x < 176; x++) {
				// The surface is drawn in 5-pixel columns, and the phase moves forward by 2
				// degrees for each column.
				if (x % 5 == 0) {
					a = sinDegrees(waveShift) * t3 >> 8;
					fillScreenRect(x, chargeLimit + a, 5, 220 - (chargeLimit + a), 0x457FF5);
					int x1 = x, y1 = chargeLimit + a, x2 = x1 + 5;
					screenGraphics.setColor(0xFFFFFF);
					screenGraphics.drawLine(x1, y1, x2, chargeLimit + a);
					waveShift += 2;
					if (waveShift > 180) {
						t3 = (sinDegrees(90 - ++waveTime) * 5 + 1) >> 8;
						waveShift = waveShift % 180;
					}
					int rnd_r = randomInRange(1, 5);
					for (int i = 0; i < rnd_r; i++) {
						int r = randomInRange(4, 8);
						drawRing(randomInRange(x - r, x + 5 - r), chargeLimit + a + i * 3, r, r, 0, 360, 0xFFFFFF);
					}
				}
			}
			angle = (angle + 10) % 256;
			if ((chargeLimit -= 10) < 0)
				gameOver = true;
		} else {
			fillScreenRect(0, 0, 176, 220, 0x457FF5);
		}
		// The cast to int of the millisecond clock can wrap. The spawn timer compares the stored
		// time against the current time and spawns when the difference passes a random 1300-1900
		// ms threshold.
		if (playerCol - (int) System.currentTimeMillis() > playerRow) {
			playerRow = randomInRange(13, 20) * 100;
			playerCol = (int) System.currentTimeMillis();
			for (int i = 0; i < scoreTable.length; i++) {
				if (scoreTable[i] == 0) {
					// A bubble is packed into one int as column in bits 24-31, sway phase in bits
					// 16-23, height percent in bits 8-15 and size in bits 0-7. A zero value marks
					// a free slot, and at most one bubble is spawned per interval.
					scoreTable[i] = ((randomInRange(0, 11) & 0xFF) << 24) | ((randomInRange(0, 256) & 0xFF) << 16)
							| (randomInRange(0, 5) & 0xFF);
					break;
				}
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < scoreTable.length; i++) {
			if (scoreTable[i] != 0) {
				int x = ((scoreTable[i] >> 24) & 0xFF), y = ((scoreTable[i] >> 16) & 0xFF),
						w = ((scoreTable[i] >> 8) & 0xFF), h = ((scoreTable[i]) & 0xFF);
				drawRing((176 * x) / 10 + ((sinDegrees(90 - y) * (5 + h)) >> 8), 220 - (220 * w) / 100, 4 + (h << 1),
						4 + (h << 1), 0, 360, 0xFFFFFF);
				w += 4 + h;
				y = (y + 30) % 256;
				// A bubble is freed once it rises past 100 percent of the screen height. It rises
				// by 4 plus its size each frame.
				if (w > 100)
					scoreTable[i] = 0;
				else
					scoreTable[i] = ((x & 0xFF) << 24) | ((y & 0xFF) << 16) | ((w & 0xFF) << 8) | (h & 0xFF);
			}
		}
	}

	private static void drawScrollingText() {
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);
			drawMenuBackground();
			SpriteSheet sheet = font;
			int y = 0;
			y += font.wrapText("A", 176);
			for (int i = 0; i < 20 && creditFirst + i < creditLines.length; i++) {
				font.drawText(screenGraphics, creditLines[creditFirst + i], 88, i * y, 17);
			}
			needsRedraw = false;
		}
	}

	private static void drawMenuItems() {
		cursorPhase = stepCursor(cursorPhase, 55, 20);
		// This centres the menu vertically around y = 110 on the 220-pixel screen. The 11 here
		// differs from the 15-pixel row pitch used below.
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		if ((needsRedraw) || (screenId == 11|| screenId == 18)) {
			screenGraphics.setClip(0, 0, 176, 220);
			if (screenId == 11 || screenId == 18) {

				drawBackground();
			} else {
				drawMenuBackground();
			}
			for (int i = 0; i < menuCodes.length; i++) {
				SpriteSheet sheet = font;
				int f = 0;
				sheet.currentFrame = f;
				if (i == levelIndex) {
					drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, cursorPhase);

				} else {
					drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0, 20);
				}

				if (menuCodes[i] == 1055) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(musicOn ? getString(1057) : getString(1058)).toString(),
							88, y + (11 + 4) * i, 3);
				} else if (menuCodes[i] == 1056) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(flagA ? getString(1057) : getString(1058)).toString(),
							88, y + (11 + 4) * i, 3);
				} else if (menuCodes[i] == 1065) {
					font.drawText(screenGraphics,
							new StringBuffer().append(getString(menuCodes[i])).append(" ")
									.append(getString(languageId + 1062)).toString(),
							88, y + (11 + 4) * i, 3);
				} else {
					font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
				}
			}
			needsRedraw = false;
		} else {
			// When no full redraw is needed, only the highlighted row is clipped and repainted so
			// that its cursor can animate.
			screenGraphics.setClip(0, y + (11 + 4) * levelIndex - 5, 176, 11);
			drawMenuBackground();
			drawPanel(screenGraphics, 0, y + (11 + 4) * levelIndex - 5, 176, 11, 0xFA6D2B, cursorPhase);
			if (menuCodes[levelIndex] == 1055) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[levelIndex])).append(" ")
								.append(musicOn ? getString(1057) : getString(1058)).toString(),
						88, y + (11 + 4) * levelIndex, 3);
			} else if (menuCodes[levelIndex] == 1056) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[levelIndex])).append(" ")
								.append(flagA ? getString(1057) : getString(1058)).toString(),
						88, y + (11 + 4) * levelIndex, 3);
			} else if (menuCodes[levelIndex] == 1065) {
				font.drawText(screenGraphics,
						new StringBuffer().append(getString(menuCodes[levelIndex])).append(" ")
								.append(getString(languageId + 1062)).toString(),
						88, y + (11 + 4) * levelIndex, 3);
			} else {
				font.drawText(screenGraphics, getString(menuCodes[levelIndex]), 88, y + (11 + 4) * levelIndex, 3);
			}
		}
	}

	private static void drawOptionsMenu() {
		cursorPhase = stepCursor(cursorPhase, 55, 20);
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		if (needsRedraw) {
			screenGraphics.setClip(0, 0, 176, 220);
			drawMenuBackground();

			font.drawText(screenGraphics, getString(1066), 88, 27, 3);
			for (int i = 0; i < menuCodes.length; i++) {
				SpriteSheet sheet = font;
				int f = 0;
				sheet.currentFrame = f;
				if (i == levelIndex) {
					drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, cursorPhase);

				} else {
					drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0, 20);
				}

				font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
			}
			needsRedraw = false;
		} else {
			screenGraphics.setClip(0, y + (11 + 4) * levelIndex - 5, 176, 11);
			drawMenuBackground();
			drawPanel(screenGraphics, 0, y + (11 + 4) * levelIndex - 5, 176, 11, 0xFA6D2B, cursorPhase);
			font.drawText(screenGraphics, getString(menuCodes[levelIndex]), 88, y + (11 + 4) * levelIndex, 3);
		}
	}

	private static void drawTitleScreen() {
		fillBand(0xFFFFFF, 0, 0, 176, 220);
		SpriteSheet sheet = font;
		int f = 5;
		sheet.currentFrame = f;
		font.drawText(screenGraphics, getString(1033), 88, 88, 33);

		cursorPhase = stepCursor(cursorPhase, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawPanel(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFFFFFF, 20);

			if (i == confirmIndex) {
				drawPanel(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, cursorPhase);

			}
			font.drawText(screenGraphics, getString(1031 + i), 88, 99 + (11 + 4) * i, 3);
		}
	}

	private static void drawMenu() {
		drawMenuBackground();
		cursorPhase = stepCursor(cursorPhase, 55, 20);
		int y = 110 - ((menuCodes.length - 1) * 11) / 2;
		for (int i = 0; i < menuCodes.length; i++) {
			SpriteSheet sheet = font;
			int f = 0;
			sheet.currentFrame = f;
			drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0x000000, 20);

			if (i == levelIndex) {
				drawPanel(screenGraphics, 0, y + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, cursorPhase);

			}
			font.drawText(screenGraphics, getString(menuCodes[i]), 88, y + (11 + 4) * i, 3);
		}
	}

	private static void drawHelpScreen() {
		drawMenuBackground();
		fillBand(0, 0, 3, 176, 20);
		SpriteSheet sheet = font;
		int f = 2;
		sheet.currentFrame = f;
		font.drawText(screenGraphics, getString(1038), 88, 13, 3);

		screenGraphics.setClip(0, 32, 176, 200 - 40);
		for (int i = 0; i < 7; i++) {
			SpriteSheet sheet1 = font;
			int f1 = 0;

			sheet1.currentFrame = f1;
			font.drawText(screenGraphics,
					new StringBuffer().append(getString(1083)).append(" ").append(i + 1).toString(),
					11, listTop + i * (11 + 9), 20);
			SpriteSheet sheet2 = font;
			int f2 = 2;
			sheet2.currentFrame = f2;
			font.drawText(screenGraphics,
					formatThousands(levelScores[i]),
					162, listTop + i * (11 + 9), 24);
		}
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawSoundMenu() {
		if (needsRedraw) {
			if (screenId == 6 || screenId == 16)
				drawMenuBackground();
			else if (screenId == 11 || screenId == 18)
				drawBackground();
		}
		SpriteSheet sheet = font;
		int f = 0;
		sheet.currentFrame = f;
		font.drawWrappedText(screenGraphics, getString(nextMenuId), 88, 88, 165, 33);

		cursorPhase = stepCursor(cursorPhase, 55, 20);
		for (int i = 0; i < 2; i++) {
			drawPanel(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0x000000, 20);
			if (i == confirmIndex) {
				drawPanel(screenGraphics, 0, 99 + (11 + 4) * i - 5, 176, 11, 0xFA6D2B, cursorPhase);
			}
			font.drawText(screenGraphics, getString(1031 + i), 88, 99 + (11 + 4) * i, 3);
		}
	}

	/**
	 * The layout must match loadSettings byte for byte. Bytes 0-6 hold the flags and small
	 * settings, bytes 7-30 hold six little-endian level scores, byte 31 holds the life count, and
	 * bytes 32-35 hold bestScore2. gameMode, languageId, bestLevelIndex and lifeCount are cut to
	 * one byte each.
	 */
	public static void saveSettings() {
		try {
			RecordStore r = RecordStore.openRecordStore("/mum", true);
			// 36-byte record: settings, six level scores, lives and best score
			int idx = 0;
			recordBuffer2[idx++] = (byte) (skipHintShown ? 1 : 0);
			recordBuffer2[idx++] = (byte) (firstRun ? 1 : 0);
			recordBuffer2[idx++] = (byte) gameMode;
			recordBuffer2[idx++] = (byte) languageId;
			recordBuffer2[idx++] = (byte) (extraMode ? 1 : 0);
			recordBuffer2[idx++] = (byte) bestLevelIndex;
			recordBuffer2[idx++] = (byte) (flagA ? 1 : 0);
			for (int i = 0; i < 6; i++) {
				recordBuffer2[idx++] = (byte) levelScores[i];
				recordBuffer2[idx++] = (byte) (levelScores[i] >> 8);
				recordBuffer2[idx++] = (byte) (levelScores[i] >> 16);
				recordBuffer2[idx++] = (byte) (levelScores[i] >> 24);
			}

			recordBuffer2[idx++] = (byte) lifeCount;
			recordBuffer2[idx++] = (byte) bestScore2;
			recordBuffer2[idx++] = (byte) (bestScore2 >> 8);
			recordBuffer2[idx++] = (byte) (bestScore2 >> 16);
			recordBuffer2[idx] = (byte) (bestScore2 >> 24);
			// This overwrites record 1, so it only works after loadSettings has created the
			// record. Until then the exception is swallowed and nothing is saved.
			r.setRecord(1, recordBuffer2, 0, 36);
		} catch (Exception e) {
		}
	}

	/**
	 * On a first run no record exists yet, so the current in-memory defaults are written as record
	 * 1. When isOldVer is set, only the lives and best score are taken from an existing record and
	 * every other setting is kept as it is in memory.
	 */
	private static void loadSettings(boolean isOldVer) {
		try {
			RecordStore r;
			if ((r = RecordStore.openRecordStore("/mum", true)) != null && r.getNumRecords() > 0) {
				r.getRecord(1, recordBuffer2, 0);
				int idx = 0;
				if (isOldVer) {
					lifeCount = recordBuffer2[31] & 0xff;
					bestScore2 = (recordBuffer2[32] & 0xff) + ((recordBuffer2[33] & 0xff) << 8)
							+ ((recordBuffer2[34] & 0xff) << 16) + ((recordBuffer2[35] & 0xff) << 24);
				} else {
					skipHintShown = (recordBuffer2[idx++] & 0xff) != 0;
					firstRun = (recordBuffer2[idx++] & 0xff) != 0;
					// This is read without the 0xff mask, so a stored gameMode is sign-extended,
					// while languageId and bestLevelIndex are read as 0-255.
					gameMode = recordBuffer2[idx++];
					languageId = recordBuffer2[idx++] & 0xff;
					extraMode = (recordBuffer2[idx++] & 0xff) != 0;
					bestLevelIndex = recordBuffer2[idx++] & 0xff;
					flagA = (recordBuffer2[idx++] & 0xff) != 0;
					for (int i = 0; i < 6; i++) {
						levelScores[i] = (recordBuffer2[idx++] & 0xff) + ((recordBuffer2[idx++] & 0xff) << 8)
								+ ((recordBuffer2[idx++] & 0xff) << 16) + ((recordBuffer2[idx++] & 0xff) << 24);
					}
				}
			} else {
				r.addRecord(recordBuffer2, 0, 36);
			}
			r.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final boolean isFinalStage() {
		if (6 == gameMode) {
			return true;
		}
		// Wraps a line across the edges of a 192x208 back buffer that scrolls like a ring. Input
		// coordinates are fixed-point with 8 fraction bits, so they are shifted down by 8 first.
		// Example: x1 = 0x1200 becomes 18 before the camera tile offset is taken away.
		return false;
	}

	static void drawThickLine(int x1, int y1, int x2, int y2, int penSize, int color) {
		// The camera position is rounded down to a multiple of 16 so that the buffer origin moves
		// in whole tiles. Example: cameraX = 37 gives xs = 32.
		int xs = (cameraX / 16) << 4, ys = (cameraY / 16) << 4;
		int dx = (x2 - x1) >> 8, dy = (y2 - y1) >> 8;
		x1 = (x1 >> 8) - xs;
		y1 = (y1 >> 8) - ys;
		// Taken modulo the buffer size, xs and ys mark where the wrap seam sits inside the ring
		// buffer.
		xs %= 192;
		ys %= 208;
		x1 += xs;
		y1 += ys;
		x2 = x1 + dx;
		y2 = y1 + dy;
		backGraphics.setColor(color);
		// The first pass draws only the region between the seam and the buffer's right and bottom
		// edges. The passes after it redraw the same line shifted by -192 or -208 so that the part
		// past the seam shows on the wrapped side.
		backGraphics.setClip(xs, ys, 192 - xs, 208 - ys);
		for (int i = 0; i < penSize; i++)
			backGraphics.drawLine(x1 + i, y1 + (i >> 1), x2 + i, y2 + (i >> 1));

		if (x1 > 192 - xs || x2 > 192 - xs) {
			backGraphics.setClip(0, ys, xs, 208 - ys);
			for (int i = 0; i < penSize; i++)
				backGraphics.drawLine(x1 + i - 192, y1 + (i >> 1), x2 + i - 192, y2 + (i >> 1));

			// This handles a line that crosses both seams, so it is also drawn into the top-left
			// corner block.
			if (y1 > 208 - ys || y2 > 208 - ys) {
				backGraphics.setClip(0, 0, xs, ys);
				for (int i = 0; i < penSize; i++)
					backGraphics.drawLine(x1 + i - 192, y1 + (i >> 1) - 208, x2 + i - 192, y2 + (i >> 1) - 208);

			}
		}

		if (y1 > 208 - ys || y2 > 208 - ys) {
			backGraphics.setClip(xs, 0, 192 - xs, ys);
			for (int i = 0; i < penSize; i++)
				backGraphics.drawLine(x1 + i, y1 + (i >> 1) - 208, x2 + i, y2 + (i >> 1) - 208);

		}
		// The full-buffer clip is restored so that later drawing into backGraphics is not limited
		// to the last corner block.
		backGraphics.setClip(0, 0, 192, 208);
	}

	/**
	 * Groups digits in threes with commas, for example 1234567 becomes "1,234,567" and -1500
	 * becomes "-1,500". Zero gives "0" because the do-while always emits at least one digit.
	 */
	private static String formatThousands(int v) {
		String s, cm = ",", c = "";
		int m = v;
		// Integer.MIN_VALUE stays negative after this negation, so m % 10 would give a negative
		// digit for that input.
		if (v <= 0)
			m = -m;
		int i = 0;
		do {
			// A comma is put in front once three digits have been collected and before the next
			// higher digit is added. This keeps a comma from leading a number that has exactly 3
			// or 6 digits.
			if (i == 3) {
				c = new StringBuffer().append(cm).append(c).toString();
				i = 0;
			}
			s = new StringBuffer().append("").append(m % 10).toString();
			c = new StringBuffer().append(s).append(c).toString();
			i++;
		} while ((m /= 10) > 0);
		if (v < 0)
			c = new StringBuffer().append("-").append(c).toString();

		return c;
	}

	private static void loadSounds() {
		try {
			if (player != null)
				try {
					player.close();
				} catch (Exception e) {
				}
			// The previous player is closed and the tracks are dropped before the reload. A failed
			// read then leaves player null instead of pointing at stale data.
			musicTracks = null;
			player = null;
			// The resource begins with a one-byte track count. Each track follows as a big-endian
			// int length and then that many bytes of MIDI data.
			DataInputStream dis = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
			musicTracks = new byte[dis.readUnsignedByte()][];
			for (int i = 0; i < musicTracks.length; i++) {
				int len = dis.readInt();
				musicTracks[i] = new byte[len];
				dis.read(musicTracks[i], 0, len);
			}
			dis.close();
			// Setting -1 makes the next playTrack call build a new player even if the same index
			// is asked for.
			currentTrack = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while music is off or the index is negative. State 400 is Player.STARTED, so a
	 * track that is already playing is not interrupted by a request for the same or a higher
	 * index.
	 */
	public static void playTrack(int track) {
		if (!musicOn || track < 0)
			return;
		try {
			if (musicTracks[track] == null || (player != null && player.getState() == 400 && currentTrack <= track))
				return;
			try {
				if (currentTrack != track) {
					InputStream a;
					if (player != null)
						stopMusic();
					a = new ByteArrayInputStream(musicTracks[track]);
					player = Manager.createPlayer(a, "audio/midi");
					player.prefetch();
					player.realize();
					try {
						a.close();
					} catch (Exception e2) {
					}
				} else {
					// When the same track is asked for again, the player is stopped and started
					// again instead of being rebuilt.
					player.stop();
				}
				player.start();
				currentTrack = track;
			} catch (Exception e) {
				// On failure the player is released and the call is retried. The retry builds a
				// new player because stopMusic resets currentTrack. If creation keeps failing,
				// this recursion does not end.
				stopMusic();
				playTrack(track);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int stopMusic() {
		try {
			if (player == null)
				return -1;
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception e) {
			}
			player = null;
			currentTrack = -1;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * The pending request is consumed once, and -1 marks it as empty.
	 */
	private static void playPendingTrack() {
		if (pendingTrackId >= 0) {
			playTrack(pendingTrackId);
			pendingTrackId = -1;
		}
	}

	private static void advanceFrames(int miscType, SpriteSheet miscFrame) {
		if (miscType == 0) {
			for (int i = 0; i < miscFrame.palettes.length; i++) {
				miscFrame.palettes[i][0] = miscFrame.palettes[i][3];
				miscFrame.palettes[i][1] = miscFrame.palettes[i][4];
			}
		} else if (miscType == 8) {
			for (int i = 0; i < miscFrame.palettes.length; i++) {
				miscFrame.palettes[i][0] = miscFrame.palettes[i][3];
				miscFrame.palettes[i][1] = miscFrame.palettes[i][4];
			}
		} else if (miscType == 9) {
			for (int i = 0; i < miscFrame.palettes.length; i++) {
				miscFrame.palettes[i][0] = miscFrame.palettes[i][1];
			}
		}
	}

	private static void scrollCredits() {
		if (!needsRedraw)
			return;
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 176, 220);
		screenGraphics.setColor(0xFFFFFF);
		SpriteSheet sheet = font;
		int y = 0;
		y += font.wrapText("A", 176);

		for (int i = 0; i < creditLines.length; i++) {
			// Only lines inside the top and bottom margins are drawn, so text appears and
			// disappears away from the screen edges.
			if (y * i - creditScroll > scrollMargin && y * i - creditScroll < 220 - scrollMargin) {
				font.drawText(screenGraphics, creditLines[i], 88, y * i - creditScroll, 17);
			}
		}
		// When the last line has scrolled past, redrawing stops and the pointer moves to entry
		// 1037.
		if (y * creditLines.length + scrollMargin - 220 < creditScroll) {
			needsRedraw = false;
			setPointer(1037, -1);
		}
		creditScroll += 1;
	}
}
