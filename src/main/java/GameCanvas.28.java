import game.Camera;
import app.state.Channel;
import game.Effect;
import app.state.Header;
import game.Pet;
import game.Point2;
import game.PointArray;
import app.state.Progress;
import game.Ring;
import game.Sprite;
import game.Vehicle;
import game.Viewport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	Graphics screenGraphics;
	Graphics bufferGraphics;
	Point2 pointA;
	Point2 pointB;
	Point2 pointC;
	Point2 pointD;
	public final int[] bonusMultipliers;
	public final int[] comboLimit;
	public final int[] bonusGainA;
	public final int[] baseScore;
	Camera camera;
	Viewport viewport;
	Pet[] opponents;
	int screenWidth;
	int screenHeight;
	int statusTextX;
	int statusTextY;
	int phase3;
	byte effectId;
	byte menuFlag;
	int phase2;
	int level2;
	int frameCounter;
	String imageName;
	int playerCount;
	int difficulty;
	int mode2;
	int mode;
	Vehicle[] players;
	int score2;
	int streak;
	int bestStreak;
	int hitCount;
	int speedUpTime;
	int level;
	int maxLevel;
	int levelTimer;
	int spawnTimer2;
	int multiplier;
	int bonusCount;
	int spawnDelay;
	int spawnRate;
	int baseSpawnDelay;
	int spawnRange;
	int[] order;
	int cameraHeight2;
	int portNum;
	int scrollSpeed;
	int attempt;
	public final int[][] boardTable;
	int coolDown;
	int changed;
	int boostTime;
	int[][] flags;
	int[] tileCounts;
	int flashTimer;
	int hitScore;
	public final int[][] colorTable;
	Ring[] effectEmitters;
	int radarAngle;
	int boostCount;
	int numTiles;
	Effect[] effects;
	int hitPlayer;
	int[] hitCounts;
	int hitEnemy;
	int goHomeTime;
	int[][] mapGrid;
	int steerRate;
	int[] rowScores;
	int[] rowTimers;
	Sprite[][] rowCounters;
	Point2[][] frameObjects;
	Header[] opponents2;
	int aimBonus;
	int blockCount;
	Channel[] obstacles;
	int maxEnemies;
	int activeEnemies2;
	Progress[] enemies6;
	Progress[] enemies3;
	int[] fadeLevels;
	int bestTime;
	int[][] boardCells;
	int bonus2;
	int explosionFrame;
	int targetIndex;
	int backgroundColor;
	int random;
	Point2[] anchors;
	Image background;
	Image cannonImage;
	Image backgroundImage2;
	Image[] fishImages;
	Image[] ballImages;
	Image[] badgeImages4;
	int imgLoadInterval;
	int imgLoadCount;
	int idleCounter;
	Image[] numberImages4;
	Image[] iconImages4;
	int[] loadedFlags;
	int waveNum;
	/**
	 * Each row is one body animation frame, and each column is one of the part images
	 * fishImages[1..7].
	 */
	static int[][] bodyOffsetsA = { { 5, 90, 49, 24, -98, -95, -98 }, { 2, 93, 52, 22, -109, -92, -103 }, { 2, 87, 50, 14, -95, -103, -95 },
			{ 1, 89, 50, 14, -95, -91, -95 } };
	static int[][] bodyOffsetsB = { { -83, -34, -119, 10, -118, -5, -20 }, { -81, -34, -125, -3, -130, 10, -31 }, { -80, -33, -115, -14, -137, 2, -15 },
			{ -81, -34, -123, 11, -123, 19, 1 } };
	int frameIdx;
	int pulsePhase;
	int animationTick;
	String statusText;
	String hintText;
	public final int gameWidth;
	public final int boardSize;
	public final int tileSize;
	public final int gameHeight;
	Sprite workSprite;

	void drawFrame() {
		if (phase2 == 3) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			return;
		}
		random += 2;
		if (random > 360) {
			random -= 360;
		}
		if (menuFlag == 0) {
			pointB.y = 0;
		} else if (phase3 == 1) {
			// The figure is drawn raised by (30 - level2) * 15 pixels, e.g. 300 at level2 10.
			pointB.y = (30 - level2) * 15;
		} else {
			pointB.y = 0;
		}
		if (phase2 == 0) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			phase2 = 1;
		} else {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		}
		for (int i = 0; i < 7; i++) {
			pointA.x = statusTextX + 7 + bodyOffsetsA[frameIdx][i];
			pointA.y = statusTextY - pointB.y + bodyOffsetsB[frameIdx][i];
			drawImageAligned(fishImages[i + 1], pointA.x, pointA.y, 256);
		}
		pointA.x = statusTextX + 7;
		pointA.y = statusTextY - pointB.y;
		drawImageAligned(fishImages[8], pointA.x + 33, pointA.y - 38, 256);
		drawImageAligned(fishImages[8], pointA.x + 72, pointA.y - 49, 256);
		if (frameIdx == 2) {
			drawImageAligned(fishImages[9], pointA.x + 40, pointA.y - 35, 256);
			drawImageAligned(fishImages[9], pointA.x + 78, pointA.y - 46, 256);
		} else {
			drawImageAligned(fishImages[9], pointA.x + 39, pointA.y - 32, 256);
			drawImageAligned(fishImages[9], pointA.x + 78, pointA.y - 43, 256);
		}
		drawImageAligned(fishImages[10], pointA.x + 34, pointA.y - 56, 256);
		drawImageAligned(fishImages[10], pointA.x + 66, pointA.y - 65, 256);
		// advance the body animation in the steering direction every other frame
		if (frameCounter % 2 == 0) {
			if (steerRate > 0) {
				if (frameIdx < 3) {
					frameIdx++;
				} else {
					frameIdx = 0;
				}
			} else if (steerRate < 0) {
				if (frameIdx > 0) {
					frameIdx--;
				} else {
					frameIdx = 3;
				}
			}
		}
		// After this, phase2 is 3, so later calls only repeat the copy at the top.
		if (menuFlag == 0) {
			drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
			phase2 = 3;
		}
	}

	void updateSegments(int baseAngle) {
		final int segCount = 18;
		final int baseRadius = 500;
		final int baseHeight = 3000;

		for (int i = 0; i < segCount; i++) {
			// Segments are 20 degrees apart. The single wrap assumes baseAngle lies within one
			// turn of 0.
			int angleStep = baseAngle + i * 360 / segCount;
			if (angleStep > 360) {
				angleStep -= 360;
			} else if (angleStep < 0) {
				angleStep += 360;
			}
			// The >>10 divides by 1024, so sin and cos results are read as fixed point with 1024
			// as one.
			rowCounters[i][1].x = baseRadius * sin(angleStep) >> 10;
			rowCounters[i][1].y = baseRadius * cos(angleStep) >> 10;
			rowCounters[i][1].z = baseHeight;
			// segments on the far side of the ring
			if (angleStep > 90 && angleStep < 270) {
				mapGrid[0][i] = 1;
			} else {
				mapGrid[0][i] = 0;
			}
			// rowScores and rowTimers hold the outline that drawStatusBar fills, so this must run
			// before it in a frame.
			frameObjects[i][1].set(transformPoint(rowCounters[i][1], camera, viewport));

			rowScores[i] = frameObjects[i][1].x;
			rowTimers[i] = frameObjects[i][1].y;
		}
	}

	void drawStatusBar(int variant) {
		final int segCount = 18;
		final int barHeight = 150;
		final int barWidth = 94;
		final int blockSize = 20;

		Sprite tmp = new Sprite();
		tmp.x = 0;
		tmp.y = 0;
		tmp.z = 3000;
		pointC.set(transformPoint(tmp, camera, viewport));
		// pick the gauge band from the remaining energy
		int tier;
		// tier is both the source row in fishImages[0] (0, 20 or 40) and the bar colour. Without
		// boost it stays at 40. Under 30000 countB it cycles through all three bands every 3000,
		// under 50000 through two, and above that every 10000.
		if (players[0].boostMode == 0) {
			tier = 40;
		} else if (players[0].countB < 30000) {
			if (players[0].countB % 3000 < 1000) {
				tier = 0;
			} else if (players[0].countB % 3000 < 2000) {
				tier = 20;
			} else {
				tier = 40;
			}
		} else if (players[0].countB < 50000) {
			if (players[0].countB % 3000 < 1500) {
				tier = 0;
			} else {
				tier = 20;
			}
		} else if (players[0].countB % 10000 < 5000) {
			tier = 0;
		} else {
			tier = 20;
		}
		if (variant == 1) {
			int halfWidth = 40;
			if (tier == 0) {
				setColorRgb(205, 117, 11);
			} else if (tier == 20) {
				setColorRgb(203, 173, 11);
			} else {
				setColorRgb(11, 206, 36);
			}
			fillScreenRect(pointC.x - halfWidth, pointC.y - barHeight, halfWidth * 2, barHeight);
		} else {
			// This is enough 20-pixel blocks to reach the top: at y 95 it is 5 blocks, the last
			// one reaching -5.
			int rowCount = 1 + pointC.y / blockSize;
			for (int next = 0; next < rowCount; next++) {
				drawImageRegion(screenGraphics, pointC.x - (barWidth >> 1), pointC.y - blockSize - blockSize * next, barWidth, blockSize,
						fishImages[0], 0, tier);
			}
		}
		for (int slot = 0; slot < segCount; slot += 2) {
			int neighbour = (slot + 1) % segCount;
			if (mapGrid[0][slot] == 1 || mapGrid[0][neighbour] == 1) {
				pointB.set(frameObjects[slot][1]);
				setColorRgb(128, 255, 128);
				drawLine(pointB.x, 0, pointB.x, pointB.y);
			}
		}
		setColorRgb(0, 64, 64);
		fillPolygon(rowScores, rowTimers, segCount);
		setColorRgb(0, 128, 128);
		drawLine(frameObjects[0][1].x, frameObjects[0][1].y, pointC.x, pointC.y);
	}

	void spawnShot(int spawnType, int extra) {
		final int slotCount = 10;
		final int baseHeight = 600;

		int idx = 0;
		while (idx < slotCount) {
			// A width below zero marks a free slot; when all ten are in use, nothing spawns.
			if (opponents2[idx].width >= 0) {
				idx++;
				continue;
			}
			opponents2[idx].height = randomRange(0, 36) * 1000;
			opponents2[idx].depth = baseHeight;
			opponents2[idx].primary.z = 0;
			opponents2[idx].primary.x = opponents2[idx].depth * sin(opponents2[idx].height / 100) >> 10;
			opponents2[idx].primary.y = opponents2[idx].depth * cos(opponents2[idx].height / 100) >> 10;
			opponents2[idx].flag = 0;
			opponents2[idx].parity = 0;
			opponents2[idx].lengthA = scrollSpeed;
			if (spawnType == 1) {
				opponents2[idx].width = 5;
			} else if (spawnDelay == 0) {
				opponents2[idx].width = randomRange(0, 5);
				spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
			} else {
				opponents2[idx].width = 5;
			}
			if (level > 10) {
				opponents2[idx].lengthA += randomRange(0, 10 + level);
			}
			if (mode2 == 1) {
				opponents2[idx].lengthB = randomRange(0, level) * 10;
			}
			break;
		}
	}

	void moveShots(int owner) {
		final int maxShots = 10;
		final int floorHeight = 2950;
		final int proximityRange = 200;
		final int hitRadius = 1800;

		for (int idx = 0; idx < maxShots; idx++) {
			if (opponents2[idx].width >= 0) {
				if (opponents2[idx].flag == 1) {
					opponents2[idx].primary.x += opponents2[idx].secondary.x;
					opponents2[idx].primary.y += opponents2[idx].secondary.y;
					opponents2[idx].primary.z += opponents2[idx].secondary.z;
					if (approxDistance(opponents2[idx].primary.x, opponents2[idx].primary.y) > 3000) {
						opponents2[idx].width = -1;
					}
				} else {
					// height is an angle in hundredths of a degree, kept in 0..36000. Steering
					// turns every shot together with the player, and lengthB adds a drift of its
					// own.
					opponents2[idx].height += steerRate + opponents2[idx].lengthB;
					if (opponents2[idx].height > 36000) {
						opponents2[idx].height -= 36000;
					} else if (opponents2[idx].height < 0) {
						opponents2[idx].height += 36000;
					}
					int angleIdx = opponents2[idx].height / 100;
					opponents2[idx].primary.x = opponents2[idx].depth * sin(angleIdx) >> 10;
					opponents2[idx].primary.y = opponents2[idx].depth * cos(angleIdx) >> 10;
					if (players[0].boostMode == 1) {
						opponents2[idx].primary.z += opponents2[idx].lengthA + aimBonus;
					} else {
						opponents2[idx].primary.z += opponents2[idx].lengthA;
					}
					// Shots are split into draw passes by angle. Over 90 and under 270 degrees is
					// mode 1, just over 60 up to 90 is mode 0, and the rest is -1, which drawShots
					// never draws.
					if (opponents2[idx].height > 9000 && opponents2[idx].height < 27000) {
						opponents2[idx].mode = 1;
					} else if (opponents2[idx].height > 6000 && opponents2[idx].height < 24000) {
						opponents2[idx].mode = 0;
					} else {
						opponents2[idx].mode = -1;
					}
					// Reaching the floor depth means the shot got past the player, which pays
					// baseScore.
					if (opponents2[idx].primary.z > floorHeight) {
						opponents2[idx].width = -1;
						opponents2[idx].parity = 0;
						score2 += baseScore[difficulty] * multiplier;
					} else if (abs(opponents2[idx].primary.z - players[0].trackA.z) < proximityRange
							&& abs(players[0].countC - opponents2[idx].height) < hitRadius) {
						// Widths 0 to 4 are collected on contact. Width 5 ends the round unless
						// boost is on, in which case it scores and is knocked away.
						if (opponents2[idx].width < 5) {
							opponents2[idx].width = -1;
							hitCount++;
							if (owner == 0) {
								hook(50, 50, effectId);
							}
							targetIndex = 0;
							explosionFrame = 0;
						} else if (players[0].boostMode == 0) {
							phase3 = 4;
						} else {
							streak++;
							flashTimer = 5;
							if (streak > bestStreak) {
								bestStreak = streak;
							}
							if (streak < comboLimit[difficulty]) {
								// Combo pay grows with the streak up to comboLimit, then stays
								// flat. With bonus 10, limit 5 and multiplier 2, streak 3 pays 60
								// and any streak from 5 up pays 100.
								hitScore = streak * bonusMultipliers[difficulty] * multiplier;
							} else {
								hitScore = bonusMultipliers[difficulty] * comboLimit[difficulty] * multiplier;
							}
							score2 += hitScore;
							// A knocked-away shot flies outward along its own radius while z drops
							// by 100 a tick. It is freed once it is more than 3000 from the axis.
							opponents2[idx].secondary.x = opponents2[idx].primary.x;
							opponents2[idx].secondary.y = opponents2[idx].primary.y;
							opponents2[idx].secondary.z = -100;
							opponents2[idx].flag = 1;
						}
						opponents2[idx].parity = 0;
					}
				}
			}
		}
	}

	void drawShots(int pass) {
		final int maxShots = 10;
		final int maxSize = 100;
		final int streakLevelBase = 4500;
		final int depthSlot = 2;

		Sprite tmp = new Sprite();
		Ring ring = new Ring();
		PointArray shape = new PointArray();
		for (int idx = 0; idx < maxShots; idx++) {
			if (opponents2[idx].width >= 0 && opponents2[idx].mode == pass) {
				// scale falls as the angle grows: 45 at height 0, and 0 at height 4500.
				int scale = (-opponents2[idx].height + streakLevelBase) / 100;
				if (opponents2[idx].width == 5) {
					initRing(ring, opponents2[idx].primary, 8, maxSize, scale, depthSlot);
					// Halving every second point of the 8-point ring turns width 5 into a star.
					for (int k = 0; k < ring.count; k += 2) {
						ring.points[k].x = ring.points[k].x >> 1;
						ring.points[k].y = ring.points[k].y >> 1;
					}
					shape.set(buildShape(ring, camera, viewport));
					// The short mark is drawn only in pass 1, and only while the shot has not been
					// knocked away.
					if (pass == 1 && opponents2[idx].flag == 0) {
						setColorRgb(64, 64, 128);
						fillScreenRect(shape.xs[5] - 1, shape.ys[5], 3, 10);
					}
					setColorRgb(colorTable[opponents2[idx].width][0], colorTable[opponents2[idx].width][1], colorTable[opponents2[idx].width][2]);
					fillPolygon(shape.xs, shape.ys, shape.count);
					setColorRgb(64, 64, 64);
					drawPolygon(shape.xs, shape.ys, shape.count);
				} else {
					initRing(ring, opponents2[idx].primary, 5, maxSize, scale, depthSlot);
					if (pass == 1 && opponents2[idx].flag == 0) {
						tmp.x = ring.center.x + ring.points[3].x;
						tmp.y = ring.center.y + ring.points[3].y;
						tmp.z = ring.center.z + ring.points[3].z;
						pointA.set(transformPoint(tmp, camera, viewport));
						setColorRgb(64, 64, 128);
						fillScreenRect(pointA.x - 1, pointA.y, 3, 10);
					}
					drawRing(ring, opponents2[idx].primary, packRgb(0, 0, 0));
				}
			}
		}
	}

	void handleKey5(int key) {
		switch (key) {
		// Key codes 52, 53 and 54 are the digits 4, 5 and 6. Single play uses only 5; with two
		// players, 4 serves the first and 6 the second.
		case -5:
		case 53:
			if (playerCount == 0) {
				// Flipping flagB reverses which way this player circles the ball.
				players[0].flagB *= -1;
			}
			break;
		case -4:
		case 54:
			if (playerCount == 1) {
				players[1].flagB *= -1;
			}
			break;
		case -3:
		case 52:
			if (playerCount == 1) {
				players[0].flagB *= -1;
			}
			break;
		default:
			break;
		}
	}

	void startGame() {
		if (playerCount == 0) {
			setBounds(camera, 1, 1, 10, 10);
		} else {
			setBounds(camera, 0, 2, 100, 100);
		}
		resetState();
		if (playerCount == 0) {
			spawnRate = opponents[0].stats[0];
		} else {
			spawnRate = (opponents[0].stats[0] + opponents[1].stats[0]) / 2;
		}
		baseSpawnDelay = 200;
		// A higher spawnRate narrows the random part: spawnRate 70 gives spawnRange 30, so the
		// delay is 200 to 230 ticks.
		spawnRange = 100 * (100 - spawnRate) / 100;
		spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
		if (playerCount == 0 && mode2 == 1) {
			level = 5;
		} else if (playerCount == 0 && mode2 == 1) {
			level = 5;
		}
		levelTimer = 100;
		bonus2 = 10000;
		for (int i = 0; i < 8; i++) {
			enemies6[i].reset();
		}
		activeEnemies2 = 0;
		maxEnemies = 2 + mode2;
		for (int i = 0; i < maxEnemies; i++) {
			spawnEnemy();
		}
		for (int i = 0; i < 5; i++) {
			enemies3[i].reset();
		}
		fillInts(fadeLevels, 0, fadeLevels.length);
		for (int i = 0; i < 17; i++) {
			order[i] = i;
		}
		for (int i = 0; i < 2; i++) {
			obstacles[i].reset();
		}
		for (int i = 0; i < 3; i++) {
			players[i].reset();
		}
		for (int i = 0; i < 1 + playerCount; i++) {
			if (playerCount == 0) {
				obstacles[i].alpha.x = 0;
			} else {
				obstacles[i].alpha.x = 3000 - i * 6000;
			}
			obstacles[i].alpha.y = 1000;
			obstacles[i].alpha.z = 0;
			obstacles[i].lengthX = 800;
			obstacles[i].lengthV = 0;
			obstacles[i].epsilon.x = 0;
			obstacles[i].epsilon.y = 100;
			obstacles[i].zeta.x = 0;
			obstacles[i].zeta.y = 0;
			obstacles[i].lengthZ = 85;
			obstacles[i].lengthW = 50;
			players[i].trackA.x = obstacles[i].alpha.x;
			players[i].trackA.y = 0;
			players[i].trackA.z = 0;
			players[i].boostMode = 0;
			players[i].flagB = 1;
			players[i].countC = 0;
			// In versus play countB starts at 0; otherwise it is a 10000 energy bar that drains.
			if (playerCount == 1 && mode2 == 0) {
				players[i].countB = 0;
			} else {
				players[i].countB = 10000;
			}
			players[i].countA = 0;
			players[i].boostMode = 0;
		}
		for (int i = 0; i < 3; i++) {
			effectEmitters[i].reset();
		}
		radarAngle = 0;
		if (level < 5) {
			bonusCount = 3;
		}
	}

	boolean loadGameImages() {
		System.out.println("load image M -------------------------------------------");
		backgroundColor = packRgb(213, 249, 149);
		setClearColor(backgroundColor);
		clearRegion(bufferGraphics, 0, 0, screenWidth, screenHeight);
		backgroundImage2 = loadImage("i_gameback_M");
		// The extra strip covers a width not divisible by 10.
		for (int i = 0; i < 1 + screenWidth / 10; i++) {
			drawImageRegion(bufferGraphics, i * 10, screenHeight - 100, 10, 100, backgroundImage2, 0, 0);
		}
		backgroundImage2 = null;
		random = 0;
		anchors[0].x = statusTextX;
		anchors[0].y = statusTextY;
		// Ball images load once. releaseGameImages clears the flag so the next load reads them
		// again.
		if (loadedFlags[12] == 0) {
			for (int i = 0; i < 14; i++) {
				imageName = new StringBuffer().append("i_M").append(i).toString();
				ballImages[i] = loadImage(imageName);
			}
			loadedFlags[12] = 1;
		}
		pulsePhase = 0;
		animationTick = 0;
		return true;
	}

	void releaseGameImages() {
		if (loadedFlags[12] == 1) {
			for (int i = 0; i < 14; i++) {
				ballImages[i] = null;
			}
			loadedFlags[12] = 0;
		}
	}

	void tick2() {
		// Waves come every 41 + 3 * level ticks. Levels last 201 + 50 * level ticks, but startGame
		// sets levelTimer to 100, so the first one is shorter.
		if (spawnTimer2 < 40 + level * 3) {
			spawnTimer2++;
		} else {
			spawnTimer2 = 0;
			spawnWave();
		}
		if (spawnDelay > 0) {
			spawnDelay--;
		}
		if (levelTimer < 200 + level * 50) {
			levelTimer++;
		} else {
			levelTimer = 0;
			if (level < maxLevel) {
				level++;
			}
			// maxEnemies grows at each level divisible by 3, capped at 8, the size of enemies6.
			if (level % 3 == 0 && maxEnemies < 8) {
				maxEnemies++;
			}
		}
		if (activeEnemies2 < maxEnemies) {
			spawnEnemy();
		}
		moveTurrets(0);
		for (int i = 0; i < 5; i++) {
			moveProjectile(i, 0);
		}
		for (int i = 0; i < 8; i++) {
			moveEnemy(i, 0);
		}
		// In versus play the match ends when bonus2, dropping 5 a tick from 10000, reaches 0 after
		// 2000 ticks. The larger countB wins.
		if (playerCount == 1 && mode2 == 0) {
			if (bonus2 > 0) {
				bonus2 -= 5;
			} else if (players[0].countB > players[1].countB) {
				phase3 = 5;
			} else if (players[0].countB < players[1].countB) {
				phase3 = 6;
			} else {
				phase3 = 7;
			}
		} else {
			// Drain per tick: at level 10 with stats[3] of 60 it is 17 + 2 + 4 = 23.
			players[0].countB -= 17 + level / 5 + 10 * (100 - opponents[0].stats[3]) / 100;
			if (players[0].countB < 0) {
				players[0].countB = 0;
				phase3 = 4;
			} else if (players[0].countB > 10000) {
				players[0].countB = 10000;
			}
			if (players[0].boostMode == 1) {
				players[0].countA -= 50 * (100 + boostTime) / 100;
				if (players[0].countA < 0) {
					players[0].countA = 0;
					players[0].boostMode = 0;
					players[1].boostMode = 0;
					// When boost ends, a nonzero cameraHeight2 is used up instead of the streak.
					if (cameraHeight2 == 0) {
						streak = 0;
					} else {
						cameraHeight2 = 0;
					}
				}
			}
		}
		if (flags[1][0] == 0 && score2 >= 500 && bestStreak == 0) {
			flags[1][0] = 1;
		}
		updateRadar();
		if (pulsePhase < 2) {
			pulsePhase++;
		} else {
			pulsePhase = 0;
		}
	}

	void updateRadar() {
		for (int i = 0; i < 3; i++) {
			effectEmitters[i].reset();
		}
		// At 10 degrees a tick, one full turn takes 36 ticks.
		radarAngle += 10;
		if (radarAngle >= 360) {
			radarAngle -= 360;
		}
		initRing(effectEmitters[1], effectEmitters[1].center, 5, 1000, 45, 0);
		for (int i = 0; i < effectEmitters[1].count; i++) {
			effectEmitters[1].points[i].set(rotateZ(effectEmitters[1].points[i], radarAngle));
		}
	}

	void moveTurrets(int turret) {
		for (int i = 0; i < 1 + playerCount; i++) {
			// Horizontal speed decays to 85% each tick and z falls by 150, so a kicked ball slows
			// down and drops back to z 0, where it bounces.
			obstacles[i].beta.x = obstacles[i].beta.x * 85 / 100;
			obstacles[i].beta.y = obstacles[i].beta.y * 85 / 100;
			obstacles[i].beta.z -= 150;
			obstacles[i].alpha.x += obstacles[i].beta.x;
			obstacles[i].alpha.y += obstacles[i].beta.y;
			obstacles[i].alpha.z += obstacles[i].beta.z;
			if (obstacles[i].alpha.z <= 0) {
				obstacles[i].alpha.z = 0;
				obstacles[i].beta.z *= -1;
			}
			// The walls sit at plus and minus 30000, pulled in by lengthX, so the ball's edge
			// rather than its centre meets them.
			if (obstacles[i].alpha.x < -30000 + obstacles[i].lengthX) {
				obstacles[i].alpha.x = -30000 + obstacles[i].lengthX;
				obstacles[i].beta.x *= -1;
			} else if (obstacles[i].alpha.x > 30000 - obstacles[i].lengthX) {
				obstacles[i].alpha.x = 30000 - obstacles[i].lengthX;
				obstacles[i].beta.x *= -1;
			}
			if (obstacles[i].alpha.y < -30000 + obstacles[i].lengthX) {
				obstacles[i].alpha.y = -30000 + obstacles[i].lengthX;
				obstacles[i].beta.y *= -1;
			} else if (obstacles[i].alpha.y > 30000 - obstacles[i].lengthX) {
				obstacles[i].alpha.y = 30000 - obstacles[i].lengthX;
				obstacles[i].beta.y *= -1;
				// Bouncing off the +y wall also loses half the speed; the other walls only reflect
				// it.
				obstacles[i].beta.y /= 2;
			}
			players[i].trackA.x += obstacles[i].epsilon.x + players[i].flagB * obstacles[i].zeta.x;
			players[i].trackA.y += obstacles[i].epsilon.y + players[i].flagB * obstacles[i].zeta.y;
			int dx = obstacles[i].alpha.x - players[i].trackA.x;
			int dy = obstacles[i].alpha.y - players[i].trackA.y;
			int dist = approxDistance(dx, dy);
			// close enough: knock the ball away from the player
			if (dist < 1200) {
				score2 += bonusGainA[difficulty] * multiplier;
				int scale = dist / 10;
				if (scale == 0) {
					scale = 1;
				}
				// Kick strength grows with stats[1]: with 40 it is 150 + 50 * 140 / 100 = 220. The
				// ball's new speed is about ten times that, pointing from the player to the ball.
				players[i].trackC.x = 150 + 50 * (100 + opponents[0].stats[1]) / 100;
				obstacles[i].beta.x = dx * players[i].trackC.x / scale;
				obstacles[i].beta.y = dy * players[i].trackC.x / scale;
				obstacles[i].beta.z = 300;
			}
			int scale = dist / 10;
			// Below a distance of 10 the divisor would be zero, so it is kept at least 1.
			if (scale == 0) {
				scale = 1;
			}
			obstacles[i].epsilon.x = dx * obstacles[i].lengthZ / scale;
			obstacles[i].epsilon.y = dy * obstacles[i].lengthZ / scale;
			obstacles[i].zeta.x = -dy * obstacles[i].lengthW / scale;
			// Epsilon pulls the player toward the ball, and zeta, turned a quarter from it,
			// circles the ball; flagB picks the way round. Dividing by dist/10 keeps their size
			// near ten times lengthZ or lengthW, so about 850 and 500 with the start values.
			obstacles[i].zeta.y = dx * obstacles[i].lengthW / scale;
			obstacles[i].lengthV = 0;
		}
	}
}
