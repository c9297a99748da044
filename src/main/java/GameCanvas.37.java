import app.state.Table20;
import app.state.Frame;
import app.state.Context;
import app.state.Band;
import app.state.Slots;
import app.state.Profile;
import app.state.Tracker;
import app.state.CombatStats;
import app.state.Attributes;
import app.state.Vector3;
import app.state.GameState;
import app.state.Coords;
import app.state.SaveRecord;
import app.state.Mark;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	Graphics screenGraphics;
	Graphics bufferGraphics;
	Coords pointA;
	Coords pointB;
	Coords pointC;
	Coords pointD;
	Attributes camera;
	Slots viewport2;
	Frame palette;
	SaveRecord[] frames;
	GameState[] opponents;
	int screenWidth;
	int screenHeight;
	int statusTextX;
	int statusTextY;
	int drawTarget;
	int phase3;
	byte menuFlag;
	int phase2;
	int level2;
	int frameCounter;
	int gameOver;
	int playerCount;
	int gameMode;
	int[] order;
	int trackX;
	Tracker[] players;
	int trackY;
	int level;
	int lastTick;
	int multiplier;
	int bonusCount2;
	int spawnDelay;
	int baseSpawnDelay;
	int spawnRange;
	int[] rowOrder;
	int bannerY;
	int scrollSpeed;
	Vector3 cameraPos;
	int animFrame;
	int fireCount;
	int[] barOffsets;
	int[] laneIndex;
	int lapCount;
	int animStep;
	Profile[] bricks;
	int cycleLength;
	Context[] effectEmitters;
	int offset;
	CombatStats[] effects;
	Band[] bubbles2;
	int[] lanes;
	int lives;
	int bgLevel;
	int wave;
	int bonusTimer5;
	Vector3 bonus;
	int[][] boardCells;
	Mark[] enemies4;
	Mark[] enemies8;
	int activeCount3;
	int enemyAlive;
	Vector3[] barrierPoints;
	int[] beamTimers;
	int explosionFrame;
	int targetIndex;
	int angle;
	Image[] iconImages3;
	Image background;
	Image panelImage;
	Image flagImage;
	Image[] digitImages;
	Image[] barImages;
	Image[] explosionImages;
	Image[] cloudImages;
	Image bannerImage;
	Image[] dropImages;
	Image[] carImages;
	Image[] digitImages2;
	int rows;
	int lapTime;
	Image[] iconImages4;
	Image[] shellImages;
	Image[] arrowImages;
	Image[] badgeImages4;
	int baseY;
	int[][] cloudPositions;
	int bobIndex;
	int bobStep;
	int flapIndex;
	int flapStep;
	Coords[] bullets;
	int[] bulletTimers;
	int animStep2;
	int[][] actionTable;
	int idleTimer;
	String hintText;
	String statusText;
	int rowCount;
	public final int boundsRight;
	public final int boundsBottom;
	public final int tileSize;
	public final int boundsTop;
	public final int boundsLeft;
	Vector3 workVector;

	void drawFrame(int drgObj) {
		Vector3 retPoint7 = new Vector3();
		Context context8 = new Context();
		Table20 lookToCoord = new Table20();
		retPoint7.x = -10000;
		retPoint7.y = -10000;
		retPoint7.z = 0;
		pointA.copyFrom(transformPoint(retPoint7, camera, viewport2));
		retPoint7.x = 10000;
		pointB.copyFrom(transformPoint(retPoint7, camera, viewport2));
		retPoint7.x = -10000;
		retPoint7.y = 10000;
		retPoint7.z = 0;
		pointC.copyFrom(transformPoint(retPoint7, camera, viewport2));
		retPoint7.x = 10000;
		pointD.copyFrom(transformPoint(retPoint7, camera, viewport2));
		setColorRgb(72, 170, 113);
		for (int iCnt28 = 0; iCnt28 < 2; iCnt28++) {
			int iCnt28_2 = iCnt28;
			// Each pass offsets the four edges outward by 0 then 1 pixel, giving a two-pixel
			// ground border around the projected corners at plus or minus 10000.
			drawLine(pointA.x, pointA.y - iCnt28_2, pointB.x, pointB.y - iCnt28_2);
			drawLine(pointB.x + iCnt28_2, pointB.y, pointD.x + iCnt28_2, pointD.y);
			drawLine(pointA.x - iCnt28_2, pointA.y, pointC.x - iCnt28_2, pointC.y);
			drawLine(pointC.x, pointC.y + iCnt28_2, pointD.x, pointD.y + iCnt28_2);
		}
		for (int i = 0; i < 4; i++) {
			initRing(context8, barrierPoints[i], 8, 800, 0, 2);
			lookToCoord.copyFrom(buildShape(context8, camera, viewport2));
			if (beamTimers[i] == 1) {
				setColorRgb(192, 192, 192);
				// Claims the first idle bullet slot of the 10; if all are in flight no bullet is
				// fired for this barrier.
				for (int j = 0; j < 10; j++) {
					if (bulletTimers[j] == 0) {
						bullets[j].copyFrom(transformPoint(barrierPoints[i], camera, viewport2));
						bulletTimers[j] = 1;
						break;
					}
				}
			}
			if (playerCount == 1 && gameMode == 0) {
				if (i % 2 == 1) setColorRgb(255, 33, 70);
				else setColorRgb(0, 125, 241);
			} else {
				setColorRgb(0, 125, 241);
			}
			fillPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
			if (playerCount == 1 && gameMode == 0) {
				if (i % 2 == 1) setColorRgb(255, 146, 179);
				else setColorRgb(58, 211, 255);
			} else {
				setColorRgb(58, 211, 255);
			}
			drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
		}
		for (int i = 0; i < 10; i++) {
			if (bulletTimers[i] > 0) {
				if (playerCount == 0) {
					if (drgObj == 0) {
						drawRegion(carImages[8], bullets[i].x - 14, bullets[i].y - 13, 28, 27, 0, 0);
						drawRegion(iconImages3[1], bullets[i].x - 7, bullets[i].y - 3, 7, 7, 60, 0);
						// The 6-pixel-wide source cell is chosen by multiplier: multiplier 3 reads
						// from x 18.
						drawRegion(iconImages3[1], bullets[i].x + 1, bullets[i].y - 4, 6, 9, 6 * multiplier, 0);
						drawRegion(iconImages3[1], bullets[i].x + 8, bullets[i].y - 4, 6, 9, 0, 0);
					}
				} else {
					if (drgObj == 0) {
						if (bullets[i].x > statusTextX) {
							drawRegion(carImages[8], bullets[i].x - 14, bullets[i].y - 13, 28, 27, 0, 0);
						} else {
							drawRegion(carImages[8], bullets[i].x - 14, bullets[i].y - 13, 28, 27, 28, 0);
						}
					}
				}
				bullets[i].y -= 7;
				bulletTimers[i]++;
				// A bullet is drawn at timers 1 to 6, six frames, rising 7 pixels each, 42 pixels
				// in all, then its slot is freed.
				if (bulletTimers[i] > 6) {
					bulletTimers[i] = 0;
				}
			}
		}
		for (int i = 0; i < 40; i++) {
			if (enemies4[i].newCount > 0) {
				enemies4[i].counter.copyFrom(transformPoint(enemies4[i].leftSlot, camera, viewport2));
				if (i < 20)
					drawRegion(panelImage, enemies4[i].counter.x - 3, enemies4[i].counter.y - 3, 7, 7, 79, 80);
				else
					drawRegion(panelImage, enemies4[i].counter.x - 3, enemies4[i].counter.y - 3, 7, 7, 79, 87);
			}
		}
		for (int i = 0; i < 30; i++) {
			if (enemies8[i].newCount > 0) {
				// Only one explosion runs at a time, since all targets share explosionFrame; after
				// 4 frames the enemy slot and targetIndex are cleared.
				if (targetIndex == i) {
					pointA.copyFrom(transformPoint(enemies8[i].leftSlot, camera, viewport2));
					drawImageAligned(explosionImages[explosionFrame], pointA.x, pointA.y, 65552);
					explosionFrame++;
					if (explosionFrame == 4) {
						explosionFrame = 0;
						targetIndex = -1;
						enemies8[i].newCount = 0;
					}
				} else {
					if (enemies8[i].startB == 0) {
						initRing(context8, enemies8[i].leftSlot, 8, enemies8[i].endA, 0, 2);
						setColorRgb(9, 77, 202);
					} else if (enemies8[i].startB == 1) {
						initRing(context8, enemies8[i].leftSlot, 6, enemies8[i].endA, 0, 2);
						setColorRgb(0, 166, 80);
					} else if (enemies8[i].startB == 2 || enemies8[i].startB == 3 || enemies8[i].startB == 4) {
						context8.copyFrom(effectEmitters[0]);
						context8.headKey.copyFrom(enemies8[i].leftSlot);
						// Types 2 to 4 are drawn in grey levels 0, 32 and 64.
						int cccl = (enemies8[i].startB - 2) * 32;
						setColorRgb(cccl, cccl, cccl);
					} else {
						// Types above 4 are drawn as a ring and skip the polygon code below.
						drawRing(effectEmitters[1], enemies8[i].leftSlot, packRgb(194, 100, 100));
						continue;
					}
					lookToCoord.copyFrom(buildShape(context8, camera, viewport2));
					// newCount 2 overrides the type colour with white.
					if (enemies8[i].newCount == 2) {
						setColorRgb(255, 255, 255);
					}
					if (enemies8[i].startB <= 4) {
						drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
						for (int j = 0; j < lookToCoord.count; j++) {
							// Redraws the outline one pixel higher to thicken it; this edits the
							// projected points in place.
							lookToCoord.valuesB[j]--;
						}
						drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
					} else {
						fillPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
						setColorRgb(194, 100, 100);
						drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
					}
				}
			}
		}
		if (bonusTimer5 != 0) {
			context8.copyFrom(effectEmitters[2]);
			context8.headKey.copyFrom(bonus);
			lookToCoord.copyFrom(buildShape(context8, camera, viewport2));
			// A negative timer still shows the outline, just without the fill.
			if (bonusTimer5 > 0) {
				// blinks while the bonus is about to run out
				if (bonusTimer5 < 50 && (bonusTimer5 % 4) < 2) {
					setColorRgb(242, 101, 33);
				} else {
					setColorRgb(0, 174, 239);
				}
				fillPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
			}
			setColorRgb(32, 128, 32);
			drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
			if (bonusCount2 > 0) {
				pointA.copyFrom(transformPoint(bonus, camera, viewport2));
				// kata2 cycles through -20, -19, -18, a three-frame bob of the bonus label.
				int kata2 = (frameCounter % 3) - 20;
				drawImageAligned(digitImages[1], pointA.x - 11, pointA.y - 21 + kata2, 256);
				drawImageAligned(digitImages[0], pointA.x - 25, pointA.y - 33 + kata2, 256);
			}
		}
		// playerCount 0 still draws one racer; each extra player adds one.
		for (int i = 0; i < 1 + playerCount; i++) {
			drawRacer(i);
		}
	}

	void drawIntro2() {
		if (phase2 == 3) {
			drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		} else {
			// angle stays within 1 to 360.
			angle += 2;
			if (angle > 360)
				angle -= 360;
			if (menuFlag == 0) {
				pointB.y = 0;
			} else {
				// pointB.y is the slide-in offset: 30 - level2 while phase3 is 1, reaching 0 when
				// the intro has arrived.
				if (phase3 == 1)
					pointB.y = 30 - level2;
				else
					pointB.y = 0;
			}
			if (phase2 == 0) {
				drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
				phase2 = 1;
				bobIndex = 0;
				bobStep = 1;
				flapIndex = 3;
				flapStep = -1;
			} else {
				drawRegionFrom(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			}
			if (phase2 == 1) {
				pointA.y = statusTextY - 10 + pointB.y * 12;
				drawImageAligned(carImages[0], 0, pointA.y, 256);
				pointA.x = 0;
				pointA.y = screenHeight + pointB.y * 2;
				drawImageAligned(carImages[1], pointA.x, pointA.y, 4096);
				// When the slide ends, the finished scene is saved back to the buffer and later
				// frames start from it.
				if (pointB.y == 0) {
					drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
					phase2 = 2;
				}
			}
			for (int i = 0; i < 3; i++) {
				if (cloudPositions[i][2] > 0) {
					cloudPositions[i][1] -= cloudPositions[i][2];
					drawImageAligned(cloudImages[2], cloudPositions[i][0], cloudPositions[i][1], 256);
					drawImageAligned(cloudImages[3], cloudPositions[i][0] - 2, cloudPositions[i][1] + 22, 256);
					drawImageAligned(cloudImages[3], cloudPositions[i][0] + 5, cloudPositions[i][1] + 32, 256);
					if (cloudPositions[i][1] < -30)
						cloudPositions[i][2] = 0;
				} else {
					// Respawns a cloud in steps of 10 around statusTextX, 30 to 80 pixels below
					// statusTextY, rising 1 to 3 pixels per frame.
					cloudPositions[i][0] = statusTextX + ((randomRange(0, 20) - 10) * 10);
					cloudPositions[i][1] = statusTextY + 30 + randomRange(0, 10) * 5;
					cloudPositions[i][2] = 1 + randomRange(0, 100) % 3;
				}
			}
			// The shift by 10 divides by 1024, scaling the sin and cos results into an orbit of 30
			// by 20 pixels.
			pointA.x = statusTextX + 30 + (30 * sin(angle) >> 10);
			pointA.y = statusTextY + 80 + (20 * cos(angle) >> 10) + pointB.y * 6;
			// bobIndex and flapIndex bounce between 0 and 4, so only carImages[3] to carImages[7]
			// are used.
			bobIndex += bobStep;
			if (bobIndex < 0) {
				bobIndex = 0;
				bobStep *= -1;
			} else if (bobIndex > 4) {
				bobIndex = 4;
				bobStep *= -1;
			}
			drawImageAligned(carImages[2], pointA.x, pointA.y, 65552);
			drawImageAligned(carImages[3 + bobIndex], pointA.x, pointA.y, 4112);
			pointA.x = statusTextX - 30;
			pointA.y = statusTextY + 20 + pointB.y * 12;
			flapIndex += flapStep;
			if (flapIndex < 0) {
				flapIndex = 0;
				flapStep *= -1;
			} else if (flapIndex > 4) {
				flapIndex = 4;
				flapStep *= -1;
			}
			// Sways the image sideways by -6 to +6 pixels with the flap frame.
			drawImageAligned(carImages[3 + flapIndex], pointA.x + (flapIndex - 2) * 3, pointA.y, 4112);
			// With menuFlag 0 the intro finishes in this single pass.
			if (menuFlag == 0) {
				drawRegionFrom(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				phase2 = 3;
			}
		}
	}

	void spawnEnemy3() {
		int i, iCnt28;
		reseedRandom();
		// Takes the first free slot of the 30 and spawns at most one enemy per call; if every slot
		// is busy nothing spawns.
		for (int jcnt = 0; jcnt < 30; jcnt++) {
			iCnt28 = jcnt;
			if (enemies8[iCnt28].newCount != 0) {
				continue;
			}
			i = randomRange(0, 100) % 4;
			enemies8[iCnt28].leftSlot.x = barrierPoints[i].x;
			enemies8[iCnt28].leftSlot.y = barrierPoints[i].y;
			enemies8[iCnt28].leftSlot.z = 0;
			// Steps to reach the chosen racer: randomRange(9 - level / 5, 15 - level / 4) times
			// 10, so level 0 gives 90 to 150 steps and level 20 gives randomRange(5, 10), 50 to
			// 100 steps; higher levels make faster enemies.
			int kkk = (randomRange(9 - level / 5, 15 - level / 4)) * 10;
			int iii;
			if (playerCount == 0) {
				iii = 0;
			} else {
				iii = randomRange(0, 100) % 2;
			}
			// Per-step velocity is the gap to the racer divided by the step count, so the enemy
			// reaches where the racer stood at spawn time after kkk steps.
			enemies8[iCnt28].rightSlot.x = (players[iii].trackA.x - enemies8[iCnt28].leftSlot.x) / kkk;
			enemies8[iCnt28].rightSlot.y = (players[iii].trackA.y - enemies8[iCnt28].leftSlot.y) / kkk;
			enemies8[iCnt28].rightSlot.z = 0;
			// When the spawn delay has run out, the enemy is type 10 with size 750 and the delay
			// is re-armed with baseSpawnDelay plus a random part up to spawnRange.
			if (spawnDelay == 0) {
				enemies8[iCnt28].startB = 10;
				enemies8[iCnt28].endA = 750;
				spawnDelay = baseSpawnDelay + randomRange(0, spawnRange);
			} else {
				i = randomRange(0, 100);
				// Size odds: rolls below 60 give 500, below 80 give 750, the rest 1000.
				if (i < 60) {
					enemies8[iCnt28].endA = 500;
				} else if (i < 80) {
					enemies8[iCnt28].endA = 750;
				} else {
					enemies8[iCnt28].endA = 1000;
				}
				enemies8[iCnt28].startB = 0;
				if (enemies8[iCnt28].endA >= 750) 
				{
					i = randomRange(0, 100);
					// Type 1 is capped by enemyAlive below level / 2, so levels 0 and 1 never get
					// it; type 2 below is capped by level / 3, so none appear before level 3.
					if (i < (30 + level) && enemyAlive < level / 2) {
						enemyAlive++;
						enemies8[iCnt28].startB = 1;
					}
				} else {
					if (activeCount3 < level / 3 && randomRange(0, 100) > (90 - level)) {
						activeCount3++;
						enemies8[iCnt28].startB = 2;
					}
				}
			}
			enemies8[iCnt28].newCount = 1;
			break;
		}
	}

	void drawRacer(int driver) {
		Vector3 retPoint7 = new Vector3();
		Vector3 retPoint = new Vector3();
		Context context8 = new Context();
		Table20 lookToCoord = new Table20();
		// Hexagon sized countE, rotated by countC / 100.
		initRing(context8, players[driver].trackA, 6, players[driver].countE, -players[driver].countC / 100, 2);
		lookToCoord.copyFrom(buildShape(context8, camera, viewport2));
		if (driver == 0) setColorRgb(255, 0, 0);
		else setColorRgb(0, 0, 255);
		drawPolygon(lookToCoord.valuesA, lookToCoord.valuesB, lookToCoord.count);
		pointA.copyFrom(transformPoint(players[driver].trackA, camera, viewport2));
		retPoint7.copyFrom(addVectors(players[driver].trackA, players[driver].trackC));
		pointB.copyFrom(transformPoint(retPoint7, camera, viewport2));
		if (driver == 0) setColorRgb(255, 0, 0);
		else setColorRgb(0, 0, 255);
		drawLine(pointA.x, pointA.y, pointB.x, pointB.y);
		opponents[driver].headKey.copyFrom(players[driver].trackA);
		retPoint7.copyFrom(players[driver].trackC);
		retPoint.x = 0;
		retPoint.y = 0;
		retPoint.z = -1000;
		// The orientation follows the heading trackC, with (0, 0, -1000) as the up reference.
		opponents[driver].stateA.copyFrom(buildMatrix(700, retPoint7, retPoint));
		advanceAnimation(opponents[driver]);
		renderCharacter(opponents[driver], viewport2, camera);
	}

	void drawStageOne(int cobj_screenX, int cobj_screenY, int cobj_width, int cobj_height) {
		if (animStep2 == 0) {
			order[0] = 0;
			order[1] = 1;
			resetRound();
			scrollSpeed = 300;
			initCharacter(opponents[0], frames[0], palette);
			resetCharacter(opponents[0], 1);
			initCharacter(opponents[1], frames[1], palette);
			resetCharacter(opponents[1], 1);
			players[0].flagB = 1;
			players[1].flagB = -1;
			camera.headKey = cobj_screenX + (cobj_width / 2);
			camera.centerY = cobj_screenY + (cobj_height / 2);
			camera.zoom = 3;
			if (playerCount == 0)
			{
				actionTable[0][0] = 5;
			}
			else
			{
				actionTable[0][0] = 4;
				actionTable[1][0] = 6;
			}
			phase3 = 3;
		} 
		for (int i = 0; i < 30; i++) {
			bricks[i].countC.z += scrollSpeed;
		}
		lastTick += scrollSpeed;
		// A while rather than an if lets a scroll larger than cycleLength recycle several rows in
		// one frame.
		while (lastTick > cycleLength) {
			lastTick -= cycleLength;
			// recycle the last row as the new first row
			int countE = rowOrder[(30) - 1];
			bricks[countE].status = 0;
			for (int k = 0; k < 3; k++) {
				bricks[countE].trio[k] = -1;
			}
			// rowOrder stays a rotation of the same 30 indices; shifting down and putting the old
			// last row first keeps every brick used exactly once.
			for (int j = (30) - 1; j > 0; j--) {
				rowOrder[j] = rowOrder[j - 1];
			}
			rowOrder[0] = countE;
			advanceRow(1);
			for (int i28 = 0; i28 < 3; i28++) {
				bricks[rowOrder[0]].trio[i28] = -1;
				if (animStep2 % 2 != 0) {
					if (animStep2 < 10) {
						bricks[rowOrder[0]].trio[0] = 0;
					} else if (animStep2 < 20) {
						bricks[rowOrder[0]].trio[2] = 2;
					} else if (animStep2 < 30) {
						bricks[rowOrder[0]].trio[0] = 5;
					} else if (animStep2 < 40) {
						bricks[rowOrder[0]].trio[1] = 1;
					}
				}
			}
			// Farther rows shift more: row j moves by lapCount * j, so lapCount 2 moves row 10 by
			// 20.
			for (int j = 0; j < 30; j++) {
				bricks[rowOrder[j]].countC.x += lapCount * j;
				bricks[rowOrder[j]].countC.y += animStep * j;
			}
		}
		actionTable[0][1] = 0;
		actionTable[1][1] = 0;
		switch (animStep2) {
			case 10:
			case 15:
			case 20:
				players[0].flagB *= -1;
				players[1].flagB *= -1;
				actionTable[0][1] = 1;
				actionTable[1][1] = 1;
				break;
			case 35:
				// Only flips when player 0 is positive, so from the second loop on every 39-step
				// loop ends with player 0 at -1 and replays the same pattern.
				if (players[0].flagB > 0) {
					players[0].flagB *= -1;
					players[1].flagB *= -1;
					actionTable[0][1] = 1;
					actionTable[1][1] = 1;
				}
				break;
		}
		updatePlayers();
		updateRotors2();
		updateTrack();
		drawTarget = 1;
		setColorRgb(111, 107, 255);
		fillScreenRect(0, 0, screenWidth, screenHeight);
		drawGround();
		// Single player draws only the right-hand rider.
		if (playerCount == 0)
		{
			drawRider(cobj_screenX + 132, cobj_screenY + 96, actionTable[0][0], actionTable[0][1]);
		}
		else
		{
			drawRider(cobj_screenX + 2, cobj_screenY + 96, actionTable[0][0], actionTable[0][1]);
			drawRider(cobj_screenX + 132, cobj_screenY + 96, actionTable[1][0], actionTable[1][1]);
		}
		drawTarget = 0;
		// Only the demo rectangle is copied, leaving the rest of the screen as it is.
		drawRegionFrom(screenGraphics, cobj_screenX, cobj_screenY, cobj_width, cobj_height, bufferGraphics, cobj_screenX, cobj_screenY);
		animStep2++;
		// Wraps to 1, not 0, so the setup block above runs only on the very first frame.
		if (animStep2 >= 40) {
			animStep2 = 1;
		}
	}

	void drawStageTwo(int cobj_screenX, int cobj_screenY, int cobj_width, int cobj_height) {
		if (animStep2 == 0) {
			order[0] = 0;
			order[1] = 1;
			resetLanes();
			initCharacter(opponents[0], frames[0], palette);
			resetCharacter(opponents[0], 1);
			scrollSpeed = 300;
			players[0].flagB = 1;
			players[1].flagB = -1;
			camera.headKey = cobj_screenX + (cobj_width / 2);
			camera.centerY = cobj_screenY + (cobj_height / 2) - 20;
			camera.zoom = 3;
			actionTable[0][0] = 4;
			actionTable[1][0] = 6;
			phase3 = 3;
		}
		for (int i = 0; i < 30; i++) {
			bricks[i].countC.z += scrollSpeed;
		}
		lastTick += scrollSpeed;
		while (lastTick > cycleLength) {
			lastTick -= cycleLength;
			// recycle the last row as the new first row
			int countE = rowOrder[(30) - 1];
			bricks[countE].status = 0;
			for (int k = 0; k < 3; k++) {
				bricks[countE].trio[k] = -1;
			}
			for (int j = (30) - 1; j > 0; j--) {
				rowOrder[j] = rowOrder[j - 1];
			}
			rowOrder[0] = countE;
			updateOpponents(1);
			for (int i28 = 0; i28 < 3; i28++) {
				bricks[rowOrder[0]].trio[i28] = -1;
				if (animStep2 % 4 >= 2) {
					if (animStep2 < 10) {
						bricks[rowOrder[0]].trio[0] = 5;
					} else if (animStep2 < 25) {
						bricks[rowOrder[0]].trio[2] = 5;
					} else if (animStep2 < 30) {
						bricks[rowOrder[0]].trio[1] = 5;
					}
				}
			}
			for (int j = 0; j < 30; j++) {
				bricks[rowOrder[j]].countC.x += lapCount * j;
				bricks[rowOrder[j]].countC.y += animStep * j;
			}
		}
		actionTable[0][1] = 0;
		actionTable[1][1] = 0;
		switch (animStep2) {
			case 5:
			case 30:
				// Player 0's flagB stays within -1 to 1: steps 5 and 30 lower it and steps 15 and
				// 20 raise it, each only when there is room.
				if (players[0].flagB > -1) {
					players[0].flagB--;
					actionTable[0][1] = 1;
				}
				break;
			case 15:
			case 20:
				if (players[0].flagB < 1) {
					players[0].flagB++;
					actionTable[1][1] = 1;
				}
				break;
		}
		updatePlayer2(0);
		updateGauges();
		updateTrack();
		drawTarget = 1;
		setColorRgb(239, 221, 255);
		fillScreenRect(0, 0, screenWidth, screenHeight);
		drawLanes();
		drawRider(cobj_screenX + 2, cobj_screenY + 96, actionTable[0][0], actionTable[0][1]);
		drawRider(cobj_screenX + 132, cobj_screenY + 96, actionTable[1][0], actionTable[1][1]);
		drawTarget = 0;
		drawRegionFrom(screenGraphics, cobj_screenX, cobj_screenY, cobj_width, cobj_height, bufferGraphics, cobj_screenX, cobj_screenY);
		animStep2++;
		if (animStep2 >= 40) {
			animStep2 = 1;
		}
	}

	void drawStageThree(int cobj_screenX, int cobj_screenY, int cobj_width, int cobj_height) {
		if (animStep2 == 0) {
			order[0] = 0;
			resetGame();
			for (int i = 0; i < 3; i++) {
				initCharacter(opponents[i], frames[0], palette);
				resetCharacter(opponents[i], 1);
			}
			scrollSpeed = 100;
			for (int i = 0; i < 8; i++) {
				bubbles2[i].levels[0] = 0;
				bubbles2[i].levels[1] = 1;
				bubbles2[i].levels[2] = 1;
				bubbles2[i].levels[3] = randomRange(0, 2);
				bubbles2[i].levels[4] = 0;
			}
			camera.headKey = cobj_screenX + (cobj_width / 2);
			camera.centerY = cobj_screenY + (cobj_height / 2);
			camera.zoom = 2;
			actionTable[0][0] = 4;
			actionTable[1][0] = 6;
			phase3 = 3;
		}
		for (int i = 0; i < 8; i++) {
			bubbles2[i].bandCount += scrollSpeed;
			// A band passing 9000 is moved 1200 behind the band before it, band 0 going behind
			// band 7, so the eight bands keep cycling.
			if (bubbles2[i].bandCount > 9000) {
				if (i == 0) {
					bubbles2[i].bandCount = bubbles2[7].bandCount - 1200;
				} else {
					bubbles2[i].bandCount = bubbles2[i - 1].bandCount - 1200;
				}
			}
		}
		actionTable[0][1] = 0;
		actionTable[1][1] = 0;
		// Once player 0 reaches depth 6500 with flagA clear, flagC is set from the current side, 2
		// for flagB 1 and 1 otherwise.
		if (players[0].trackA.z >= 6500 && players[0].flagA == 0) {
			if (players[0].flagB == 1) {
				players[0].flagC = 2;
				actionTable[1][1] = 1;
			} else {
				players[0].flagC = 1;
				actionTable[0][1] = 1;
			}
		}
		updatePlayer(1);
		updateProjectiles();
		cameraPos.x = 0;
		cameraPos.y = 0;
		cameraPos.z = 1000;
		setViewTarget(viewport2, 500, 0, 5000);
		setViewEye(viewport2, -500, -4000, 9000);
		updateTransform(viewport2, cameraPos);
		drawTarget = 1;
		setColorRgb(107, 207, 255);
		fillScreenRect(0, 0, screenWidth, screenHeight);
		drawWaves();
		aimCannon();
		drawRider(cobj_screenX + 2, cobj_screenY + 96, actionTable[0][0], actionTable[0][1]);
		drawRider(cobj_screenX + 132, cobj_screenY + 96, actionTable[1][0], actionTable[1][1]);
		drawTarget = 0;
		drawRegionFrom(screenGraphics, cobj_screenX, cobj_screenY, cobj_width, cobj_height, bufferGraphics, cobj_screenX, cobj_screenY);
		animStep2++;
		if (animStep2 >= 40) {
			animStep2 = 1;
		}
	}
}
