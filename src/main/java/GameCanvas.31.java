import game.Camera;
import game.Particle;
import game.Player;
import game.Point2;
import game.Polygon;
import game.Racer;
import game.Ring;
import game.Shape;
import game.Spawner;
import game.TrackCell;
import game.TrackState;
import game.Vec3;
import game.View;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	public final int[][] cellGrid;

	static int[] xOffsets = {
			38, -114, -65, -30, 40, -145, -89, -31, -56, -127, 24, -111,
			-28, 46, -139, -9, -106, 3, -56, -132 };

	static int[] yOffsets = {
			-51, -50, -49, -40, -40, -38, -34, -21, -17, -20, -9, 1, 10, 9,
			17, 37, 45, 65, 81, 76 };

	static int[] frameIndexMap = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
			2, 3, 3, 3, 3, 3, 3 };

	int level;

	String hintText;

	int ballsShot;

	int maxSlots;

	int ballsLeft;

	Spawner[] factions;

	int bonusTimer5;

	Image[] barImages;

	Vec3 bonus;

	Ring[] bones;

	int activeCount2;

	int bestTime;

	int[] loadedFlags;

	int frameIndex2;

	Image[] sceneryImages;

	int playerReady;

	Shape[] effectEmitters;

	Image backgroundImage2;

	int level2;

	Point2[] anchors;

	int offsetY;

	byte menuFlag;

	int enemyHead;

	int levelTimer;

	Particle[] particles;

	Image[] digitImages2;

	int cameraHeight;

	Image background;

	int spawnTimer2;

	int[] lanes;

	Point2 pointA;

	Vec3 jitterVec;

	Camera camera;

	int baseY;

	int phase3;

	int lives;

	int phase2;

	Graphics screenGraphics;

	Vec3 camera2;

	int gridY;

	Image[] hudImages;

	int gearTimer;

	int lastTick;

	int angle3;

	Image[] shellImages;

	int playerCount;

	int explosionFrame;

	Vec3 cameraOffset2;

	int centerY;

	View viewport2;

	int centerX;

	int newCount;

	int mode;

	int bonusLevel;

	Point2 pointB;

	String statusText;

	int lineHeight = 18;

	int speedMul;

	int spawnDelay;

	Vec3 cameraTarget;

	TrackCell[] enemies;

	int targetIndex;

	String imageName;

	Player[] players;

	int screenWidth;

	int spawnRate;

	int baseSpawnDelay;

	Graphics bufferGraphics;

	int[][] boardCells;

	Point2 pointC;

	Image[] explosionImages;

	int angle2;

	int screenHeight;

	int maxLevel2;

	int fireCount;

	int animFrame;

	int spawnTimer;

	int lapTimer;

	Racer[] opponents;

	int frameCounter;

	int spawnRange;

	int skyColor;

	int angle;

	TrackState[] trackStates;

	Image[] iconImages;

	Image[] titleImages;

	int stageIndex;

	public final int layoutWidth;

	public final int layoutHeight;

	public final int layoutMarginX;

	public final int layoutMarginY;

	Vec3 tempVec;

	void updateCamera() {

		Vec3 step = new Vec3();

		if (phase3 == 1) { // scene1
			// Cells form a ring buffer of 15 starting at enemyHead, so one subtraction of 15 wraps
			// the index; for example head 12 plus 7 gives 19, which becomes cell 4.
			int i = (enemyHead + 7);
			if (i >= 15)
				i -= 15;
			// In scene 1 the target moves a fifth of the way toward the cell 7 ahead each frame; a
			// gap of 1000 closes by 200.
			cameraOffset2.copyFrom(enemies[i].position);
			cameraOffset2.x = (cameraOffset2.x - viewport2.target.x) / 5;
			cameraOffset2.y = (cameraOffset2.y - viewport2.target.y) / 5;
			cameraOffset2.z = (cameraOffset2.z - viewport2.target.z) / 5;
		} else if (phase3 == 4) { // scene4
			// In scene 4 the last offset shrinks by a fifth per frame, so the target drifts to a
			// stop instead of jumping.
			cameraOffset2.x /= 5;
			cameraOffset2.y /= 5;
			cameraOffset2.z /= 5;
		}
		viewport2.target.x += cameraOffset2.x;
		viewport2.target.y += cameraOffset2.y;
		viewport2.target.z += cameraOffset2.z;

		cameraTarget.x = viewport2.target.x;
		cameraTarget.y = viewport2.target.y + 3000;
		if (trackStates[0].style == 0)
			cameraTarget.z = viewport2.target.z + 5000;
		else
			cameraTarget.z = viewport2.target.z + 7000;

		// The eye trails the target by (0, 3000, 5000 or 7000). Depth eases at a tenth per frame,
		// slower than x and y. Integer division leaves it up to 4 or 9 units short.
		step.x = (cameraTarget.x - viewport2.eye.x) / 5;
		step.y = (cameraTarget.y - viewport2.eye.y) / 5;
		step.z = (cameraTarget.z - viewport2.eye.z) / 10;

		viewport2.eye.x += step.x;
		viewport2.eye.y += step.y;
		viewport2.eye.z += step.z;

		camera2.x = 0;
		camera2.y = 1000;
		camera2.z = 0;

		lookAt(viewport2, camera2);

		// The background goes first and the HUD last, so the HUD stays on top of the world.
		drawScene();

		drawWorld(0);

		drawPlayerStatus();
		drawHud();
		drawCombo(screenWidth - 70, 40);

	}

	void drawWorld(int second) {
		int flag1 = 0;

		Shape shape = new Shape();
		Polygon poly = new Polygon();
		Vec3 direction = new Vec3();

		for (int i = 0; i < 10; i++) {
			int c = (enemyHead + i);
			if (c >= 15)
				c -= 15;
			if (enemies[c].kind <= 0)
				continue;
			// Only cells with depth below 2250 get a ground shadow. Setting z to 0 below projects
			// it onto the ground.
			if (((150 - enemies[c].position.z / 15 > 0)) == false)
				continue;

			switch (enemies[c].kind) {
			case 1:
			case 4:
				shape.copyFrom(effectEmitters[0]);
				break;
			case 2:
			case 3:
				shape.copyFrom(effectEmitters[2]);
				break;
			case 0:
			default:
				break;
			}

			shape.origin.copyFrom(enemies[c].position);
			shape.origin.z = 0;

			poly.copyFrom(buildShape(shape, camera, viewport2));
			setColorRgb(0xBB, 0xD1, 0xDB);
			hook(poly.xs, poly.ys, poly.count);
		}

		for (int k5 = 0; k5 < 5; k5++) {
			if (bones[k5].active != 1)
				continue;

			initRing(shape, bones[k5].center, 10, 150 + bones[k5].stage * 50,
					angle3, 2);

			// Halving every other vertex turns the ring outline into alternating inner and outer
			// points.
			for (int i = 0; i < shape.vertexCount; i += 2) {
				shape.vertices[i].x /= 2;
				shape.vertices[i].y /= 2;
			}

			poly.copyFrom(buildShape(shape, camera, viewport2));
			// Stage 0 gives ll 120 and a dark colour. Stage 5 gives ll 0 and (64, 128, 192).
			int ll = (5 - bones[k5].stage) * 24;
			setColorRgb(64, 128 - ll, 192 - ll);
			drawPolygon(poly.xs, poly.ys, poly.count);
		}

		// cell after which the player is drawn
		int playerCell;
		// The player is drawn inside the cell loop right after playerCell, so cells drawn later
		// overlap the player.
		if (players[0].position.y < enemies[players[0].cellIndex].position.y)
			playerCell = players[0].cellIndex;
		else
			playerCell = players[0].cellIndex + players[0].state;

		if (playerCell >= 15)
			playerCell -= 15;

		for (int k8 = 0; k8 < 15; k8++) {
			int cc = enemyHead + k8;

			if (cc >= 15)
				cc -= 15;

			if (enemies[cc].kind > 0) {
				// Cells within 2000 of the eye depth are not drawn.
				if (enemies[cc].position.z > viewport2.eye.z - 2000)
					continue;

				switch (enemies[cc].kind) {
				case 1:
				case 4:
					shape.copyFrom(effectEmitters[0]);
					break;
				case 2:
				case 3:
					int radius = 0;
					if (enemies[cc].kind == 2)
						radius = 150 + enemies[cc].size * 4;
					else
						radius = 170 - (enemies[cc].size - 10) * 2;

					// The ring is rebuilt into effectEmitters[2] itself for every such cell before
					// being copied. Kind 2 grows with size; kind 3 shrinks from 170 at size 10.
					initRing(effectEmitters[2], effectEmitters[2].origin, 10,
							radius, angle3, 2);

					for (int i = 0; i < effectEmitters[2].vertexCount; i += 2) {
						effectEmitters[2].vertices[i].x = effectEmitters[2].vertices[i].x >> 1;
						effectEmitters[2].vertices[i].y = effectEmitters[2].vertices[i].y >> 1;
					}

					shape.copyFrom(effectEmitters[2]);
					break;
				case 0:
				default:
					break;
				}

				shape.origin.copyFrom(enemies[cc].position);
				if (cc == players[0].cellIndex && players[0].state == 0)
					shape.origin.z -= 100;

				poly.copyFrom(buildShape(shape, camera, viewport2));

				// shade value, not used
				int t = 0;
				if (trackStates[0].style == 0)
					t = 128 + enemies[cc].position.z / 40;
				else
					t = 0xFF - (frameCounter % 10) * 25;

				if (cc == players[0].cellIndex && players[0].state == 0)
					setColorRgb(88, 133, 38);
				else if (enemies[cc].kind < 3)
					setColorRgb(0xFE, 0x9A, 0xC1);
				else if (enemies[cc].kind == 3)
					setColorRgb(0, 174, 239);
				else
					setColorRgb(128, 128, 128);

				hook(poly.xs, poly.ys, poly.count);

				if (cc == players[0].cellIndex && players[0].state == 0)
					setColorRgb(141, 198, 63);
				else if (enemies[cc].kind < 3)
					setColorRgb(240, 110, 170);
				else if (enemies[cc].kind == 3)
					setColorRgb(0, 118, 163);

				drawPolygon(poly.xs, poly.ys, poly.count);

				if (enemies[cc].item != -1) {
					if (enemies[cc].item >= 0) {
						shape.copyFrom(effectEmitters[1]);
						shape.origin.copyFrom(enemies[cc].position);

						if (enemies[cc].item >= 0)
							shape.origin.z += 300;
						else
							shape.origin.z += 600 + (4 + enemies[cc].item)
									* 50;

						drawContext(shape, shape.origin, packRgb(128, 64, 64));
					} else {
						pointA
								.copyFrom(transformPoint(enemies[cc].position, camera, viewport2));

						drawImageAligned(explosionImages[explosionFrame], pointA.x,
								pointA.y, 65552);

						// explosionFrame is shared by all cells. After 4 frames the explosion ends
						// and the cell's item returns to -1.
						explosionFrame++;
						if (explosionFrame == 4) {
							explosionFrame = 0;
							targetIndex = -1;

							enemies[cc].item = -1;
						}
					}
				}
			}

			if (phase3 != 4 && playerCell == cc) {
				opponents[0].position.copyFrom(players[0].position);

				int ang;
				if (players[0].state == 1)
					ang = players[0].airTime * 180 / 6;
				else if (players[0].state == 2)
					ang = players[0].airTime * 180 / 8;
				else
					ang = 0;

				opponents[0].position.z += (700 * sin(ang)) >> 10;

				int nextCell = players[0].cellIndex + 1;
				if (nextCell >= 15)
					nextCell -= 15;

				direction.x = enemies[nextCell].position.x
						- enemies[players[0].cellIndex].position.x;
				direction.y = enemies[nextCell].position.y
						- enemies[players[0].cellIndex].position.y;
				direction.z = (enemies[nextCell].position.z - enemies[players[0].cellIndex].position.z) >> 1;

				camera2.x = 0;
				camera2.y = 0;
				camera2.z = -1000;

				opponents[0].orientation.copyFrom(buildMatrix(120, direction, camera2));

				advanceAnimation(opponents[0]);

				renderCharacter(opponents[0], viewport2, camera);
			}
		}

	}

	void drawScene() {
		if (gearTimer == 3) {
			copyBuffer(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		} else {

			if (menuFlag == 0) {
				pointB.y = 0;
			} else {
				if (phase3 == 1)
					pointB.y = 30 - level2;
				else
					pointB.y = 0;
			}

			// gearTimer 0 paints the static scenery once and caches it in bufferGraphics. 1
			// restores that cache each frame. 3 replays a cached full frame. The random jitter
			// below is therefore fixed until gearTimer is set back to 0.
			if (gearTimer == 0) {
				gearTimer = 1;

				setColor(skyColor);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

				for (int i = 0; i < 10; i++) {
					pointA.x = centerX - 125 + i * 30;
					pointA.y = centerY - 84;
					drawImageAligned(sceneryImages[0], pointA.x, pointA.y, 256);

					pointA.x = centerX - 120 + i * 30;
					pointA.y = centerY - 78;
					drawImageAligned(sceneryImages[0], pointA.x, pointA.y, 256);
				}

				for (int i = 0; i < 5; i++) {
					pointA.x = centerX - 100 + i * 60 + random(0, 5);
					pointA.y = centerY - 70 - random(0, 5);
					drawImageAligned(sceneryImages[1], pointA.x, pointA.y, 256);

					pointA.x = centerX - 125 + i * 60 + random(0, 5);
					pointA.y = centerY - 60 - random(0, 5);
					drawImageAligned(sceneryImages[1], pointA.x, pointA.y, 256);
				}

				for (int i = 0; i < 15; i++) {
					pointA.x = centerX + xOffsets[i];
					pointA.y = centerY + yOffsets[i];

					drawImageAligned(sceneryImages[frameIndexMap[i]], pointA.x, pointA.y,
							256);
				}

				// Cache base image
				copyBuffer(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
			} else {
				copyBuffer(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			}

			angle += 5;
			if (angle > 360)
				angle -= 360;

			for (int i = 15; i < 20; i++) {
				pointA.x = centerX + xOffsets[i];
				if (i < 13)
					pointA.y = centerY + yOffsets[i]
							+ ((-1 * 10 * sin(angle + i * 5)) >> 10);
				else
					pointA.y = centerY + yOffsets[i]
							+ ((1 * 7 * sin(angle + i * 5)) >> 10);

				drawImageAligned(sceneryImages[frameIndexMap[i]], pointA.x, pointA.y,
						256);
			}

			// A sin result shifted right by 10 gives up to the multiplier in pixels. This sprite
			// sways up to 30 pixels sideways and 7 vertically. In scene 1 it also shifts by
			// pointB.y.
			pointA.x = centerX - 20 - ((30 * sin(angle)) >> 10) - pointB.y * 3;
			pointA.y = centerY - 130 + ((1 * 7 * sin(angle)) >> 10) - pointB.y
					* 2;
			drawImageAligned(sceneryImages[7], pointA.x, pointA.y, 256);

			if ((frameCounter % 6) < 3)
				drawImageAligned(sceneryImages[8], pointA.x + 24, pointA.y + 30,
						256);
			else
				drawImageAligned(sceneryImages[9], pointA.x + 22, pointA.y + 25,
						256);

			// With menuFlag 0 the animated layer is also cached, so later frames show it frozen.
			if (menuFlag == 0) {
				copyBuffer(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				gearTimer = 3;
			}
		}

		// scene4
		if (phase3 == 4) {
			if (level2 < 3) {
				pointA
						.copyFrom(transformPoint(players[0].position, camera, viewport2));
				drawImageAligned(sceneryImages[4 + level2], pointA.x, pointA.y,
						65552);
			}
		}

	}

	void spawnEnemy(int newIndex, int skin) {
		int prevIndex2 = 0;
		int prevIndex = newIndex - 1;
		if (prevIndex < 0) {
			prevIndex += 15;
		}

		// ballsLeft drifts by ballsShot on every spawn, and ballsShot takes a new size and sign of
		// 5..15 every 20..30 spawns. Each new cell is offset from the previous one by the result.
		ballsLeft += ballsShot;

		if (bestTime <= 0) {
			ballsShot = random(5, 15);
			if (random(0, 100) < 50)
				ballsShot *= -1;
			bestTime = random(20, 30);
		} else
			bestTime--;

		jitterVec.x = 0;
		jitterVec.y = 500;
		jitterVec.z = 200;
		jitterVec.copyFrom(scaleToLength(jitterVec, ballsLeft));
		enemies[newIndex].position.x = enemies[prevIndex].position.x + jitterVec.x;
		enemies[newIndex].position.y = enemies[prevIndex].position.y + jitterVec.y;
		enemies[newIndex].position.z = enemies[prevIndex].position.z + jitterVec.z;

		int t = random(0, 100);

		prevIndex2 = prevIndex - 1;
		if (prevIndex2 < 0)
			prevIndex2 += 15;

		// A gap (kind 0) is always followed by a filled cell, so gaps never run two long. A higher
		// level makes gaps likelier in both remaining branches.
		if (enemies[prevIndex].kind == 0)
			enemies[newIndex].kind = 1;
		else if (enemies[prevIndex2].kind >= 1) {
			if (t > 60 + level)
				enemies[newIndex].kind = 1;
			else
				enemies[newIndex].kind = 0;
		} else {
			if (t < 60 - level)
				enemies[newIndex].kind = 1;
			else
				enemies[newIndex].kind = 0;
		}

		enemies[newIndex].size = 0;
		enemies[newIndex].item = -1;
		if (enemies[newIndex].kind == 1) {
			int tt = random(0, 100);
			// The parity of tt picks kind 2 or 3.
			if (tt < 30 + level)
				enemies[newIndex].kind = 2 + tt % 2;

			if (skin == 0) {
				// spawnDelay is also counted down and reset by update, so items and bonuses share
				// one timer.
				if (spawnDelay == 0) {
					enemies[newIndex].item = random(0, 5);
					spawnDelay = baseSpawnDelay + random(0, spawnRange);
				}
			}
		}
	}

	void onKey(int keyCode) {
		switch (keyCode) {
		case -5:
		// 53 is the MIDP KEY_NUM5 code. Each press swaps both factions' sides. A jump starts only
		// while y is above -13000, so repeated presses can climb until that limit.
		case 53: {
			if (factions[0].side == 0)
				factions[0].side = 1;
			else
				factions[0].side = 0;

			if (factions[1].side == 0)
				factions[1].side = 1;
			else
				factions[1].side = 0;

			if (players[0].position.y > -13000) {
				players[0].velocity.y = -1000;
				players[0].state = 1;
			}
			break;
		}
		default:
			break;
		}
	}

	void initGame() {
		setBounds(camera, 0, 4, 100, 100);

		resetState();

		if (playerCount == 0)
			spawnRate = opponents[0].stats[0];
		else
			spawnRate = (opponents[0].stats[0] + opponents[0].stats[0]) / 2;

		baseSpawnDelay = 150;
		// This equals 100 - spawnRate; for example, rate 40 gives delays of 150 plus up to 60.
		spawnRange = 100 * (100 - spawnRate) / 100;

		spawnDelay = baseSpawnDelay + random(0, spawnRange);
		if (playerCount == 0 && mode == 1)
			level = 5;

		spawnTimer2 = 50;

		for (int i = 0; i < 2; i++) {
			if (i == 0)
				factions[i].position.x = -5000; // left
			else
				factions[i].position.x = 5000; // right

			factions[i].position.y = 0;
			factions[i].position.z = 0;

			factions[i].side = i;
			factions[i].range = 3000;

		}

		for (int k11 = 0; k11 < 8; k11++) {
			particles[k11].reset();
		}

		maxSlots = 3 + bonusLevel;
		activeCount2 = maxSlots;

		bonusTimer5 = 0;
		playerReady = 0;
		lapTimer = 0;
		for (int k14 = 0; k14 < 3; k14++) {
			players[k14].reset();
		}
		players[0].state = 0;

		players[0].position.x = 0;
		players[0].position.y = 0;

		players[0].position.z = 0;

		players[0].velocity.y = 0;

		for (int k20 = 0; k20 < 3; k20++)
			effectEmitters[k20].reset();

		angle3 = 0;
		initRing(effectEmitters[0], effectEmitters[0].origin,
				6, 150, 45, 2);

	}

	boolean showGame() {
		skyColor = packRgb(233, 223, 250);

		setColor(skyColor);
		fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);

		setColorRgb( 0xFF, 0xFF, 0xFF);
		fillRect(bufferGraphics, 0, centerY + 42, screenWidth, screenHeight
				- (centerY + 42));

		backgroundImage2 = loadImage("i_gameback_O");
		// One extra 10-pixel tile covers the remainder; width 176 draws 18 tiles, 180 pixels. The
		// image is dropped afterwards, since it lives on only in bufferGraphics.
		for (int i2 = 0; i2 < 1 + screenWidth / 10; i2++)
			drawImageRegion(bufferGraphics, i2 * 10, centerY + 42,
					10, 100, backgroundImage2, 0, 0);
		backgroundImage2 = null;

		angle = 0;
		anchors[0].x = centerX;
		anchors[0].y = centerY;

		// loadedFlags[14] keeps the HUD images from loading twice; unloadImages2 clears it.
		if (loadedFlags[14] == 0) {
			for (int i2 = 0; i2 < 11; i2++) {
				imageName = "i_O" + i2;
				hudImages[i2] = loadImage(imageName);
			}
			loadedFlags[14] = 1;
		}

		animFrame = 0;
		return true;
	}

	void unloadImages2() {
		if (loadedFlags[14] == 1) {
			for (int i2 = 0; i2 < 11; i2++)
				hudImages[i2] = null;
			loadedFlags[14] = 0;
		}
	}

	void update() {
		int i;

		int spawnInterval = 0;

		// The interval steps down by 3 extra at level 3. Level 2 gives 58 and level 3 gives 54.
		if (level < 3)
			spawnInterval = 60 - level;
		else
			spawnInterval = 57 - level;

		if (spawnTimer2 >= spawnInterval) {
			spawnTimer2 = 0;

			// The level rises after 6 + 2*level intervals and stops at maxLevel2.
			if (levelTimer < 5 + level * 2)
				levelTimer++;
			else {
				levelTimer = 0;
				if (level < maxLevel2)
					level += 1;
			}

			reseedRandom();

			// At most one free particle of the 8 is launched per interval, starting 15000 above a
			// random faction. When all are active, none is.
			for (i = 0; i < 8; i++) {
				if (particles[i].active == 0) {
					int color = random(0, 100) % 2;
					particles[i].position.x = factions[color].position.x;
					particles[i].position.y = factions[color].position.y - 15000;
					particles[i].position.z = factions[color].position.z;

					particles[i].side = random(0, 100) % 2;
					particles[i].velocity.x = 0;

					particles[i].velocity.y = 0;
					particles[i].velocity.z = 0;
					int tt = random(0, 100);

					if (level < 3) {
						particles[i].type = random(0, 4);
					} else {
						if (tt > 90 + level)
							particles[i].type = 0;
						else if (tt > 50 + level)
							particles[i].type = random(1, 5 + level / 4);
						else
							particles[i].type = random(2, 5 + level / 4);
					}

					particles[i].active = 1;
					break;
				}
			}
		} else
			spawnTimer2++;

		// lapTimer 1 stops this countdown until it is cleared again. playerReady is set only when
		// the shared delay has reached 0.
		if (lapTimer == 0) {
			if (bonusTimer5 > 0)
				bonusTimer5--;
			else {
				bonusTimer5 = random(50, 100);
				bonus.x = players[0].position.x;
				bonus.y = -6500 + random(0, 3) * 500;
				bonus.z = players[0].position.z;

				if (spawnDelay == 0) {
					playerReady = 1;
					spawnDelay = baseSpawnDelay + random(0, spawnRange);
				} else {
					playerReady = 0;
				}
				lapTimer = 1;
			}
		}

		if (spawnDelay > 0) {
			spawnDelay--;
		}

		updateRacers(0);

		updateTruckModels();

	}

}
