import app.state.Attributes;
import app.state.Context;
import app.state.Coords;
import app.state.GameState;
import app.state.Model;
import app.state.Region;
import app.state.SaveRecord;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

	// UI
	Graphics screenGraphics;
	Graphics bufferGraphics;
	public final String[] text;

	Coords drawPos;
	Coords labelPos;

	// Scoring tables, indexed by difficulty
	public final int[] scC;
	public final int[] comboTiming;
	public final int[] PICKSCORE;

	Attributes projection;
	Slots cam;
	SaveRecord[] records;
	GameState[] cars;
	public final byte[][] grid;
	int screenWidth;
	int screenHeight;
	int centerX;
	int centerY;
	int raceState;
	byte modeFlag;
	byte effectLevel;
	byte bgAnimated;
	int bgState;
	int pass;
	String imageName;
	Model modelSet;
	int playerCount;
	int rankedFull;
	int cameraMode;
	int[] laneIndex;
	int counter;
	Tracker[] racers;
	int score;
	int combo;
	int bestCombo;
	int boostsCollected;
	int auxValue;
	int lev;
	int maxLevel;
	int levelTimer;
	int multiplier;
	int spawn;
	int spawn2;
	int spawnThresh;
	int spawnRate;
	int[] order;
	int scrollSpeed;
	Vector3 camSet;
	public final int[][] dataTable;
	int option;
	int[] values;
	int bonusLives;
	int[] achievements;
	int[][] achievementState;
	int[] hitCounts;
	int comboDisplay;
	int comboBonus;
	Context[] effectEmitters;
	int auxCounter;
	int obstacleDelay;
	int spawnTimer;
	int lastLane;
	public final int maxValue;
	public final int minValue;
	Context roadRing;
	int offsetZ;
	int dOph;
	int offsetX;
	int bounceX;
	int bounceY;
	int bounceZ;
	int bounceVelX;
	int bounceVelY;
	int bounceVelZ;
	int sHor;
	Region[] entities;
	int great;
	int lives;
	int maxLives;
	int menuIndex;
	int menuCount;
	int blinkState;
	int frameCounter;
	int hudTimer;
	int scoreTimer;
	int bgColor;
	int bgAngle;
	Coords[] anchors;
	Image splashImage;
	Image titleImage;
	Image[] decorImages;
	Image[] lifeIcons;
	Image[] iconImages;
	Image tempImage;
	Image[] backdropImages;
	Image[] spriteSet;
	Image[] frameSet;
	Image[] tileSet;
	int loadStep;
	Image[] fontImages;
	Image[] digitImages;
	Image[] buttonImages;
	int[] loaded;
	Coords[] decorPositions;
	Coords cursorPos;
	int frameTick;
	int racerRadius;
	String message;
	String title;
	public final int stepValue;
	public final int capValue;
	Vector3 tempVector;

	void spawnPickup() {
		prepareSpawn();

		for (int va = 0; va < 14; va++) {
			if (entities[va].countB >= 0) {
				continue;
			}
			entities[va].reset();
			entities[va].offsetF = 300 + randomRange(0, 3) * 300;
			entities[va].offsetE = racers[0].countC + 18000;
			entities[va].offsetC = 0;
			entities[va].offsetD = 0;
			entities[va].offsetA = 50;

			// Assign type
			if (spawn == 0) {
				entities[va].countB += 10;
				spawn = spawnThresh + randomRange(0, spawnRate);
			} else {
				if (randomRange(0, 100) < 50) {
					entities[va].countB = great;
				} else {
					entities[va].countB = randomRange(0, 5);
				}
				spawn--;
			}
			break;
		}
	}

	void updateRace(int screen) {
		dOph += scrollSpeed;
		// Kept within 0..36000 so that dividing by 100 gives an angle of 0..360 for sin and cos.
		if (dOph > 36000) {
			dOph -= 36000;
		}
		initRing(roadRing, roadRing.headKey, 16, sHor, dOph / 100, 1);

		offsetX = racers[0].trackA.first / 4;
		offsetZ = racers[0].trackA.third / 4;

		// Multiplying before dividing keeps the percentage exact in integers. For example,
		// scrollSpeed 500 and costs[3] of 20 give 500 + 5000 * 120 / 100 = 6500.
		racers[0].countA = scrollSpeed + 5000 * (100 + cars[0].costs[3]) / 100;
		if (racers[0].flagB == 1) {
			racers[0].countD += racers[0].countA;
		} else {
			racers[0].countD -= racers[0].countA;
		}
		// countD is held between 30000 and sHor * 100 - 10000, which is 30000..110000 when sHor is
		// 1200. Touching the outer limit flags achievementState[1][0] unless achievements[1] is
		// set.
		if (racers[0].countD > (sHor) * 100 - 10000) {
			racers[0].countD = (sHor) * 100 - 10000;
			if (achievements[1] == 0) {
				achievementState[1][0] = 1;
			}
		} else {
			if (racers[0].countD < 30000) {
				racers[0].countD = 30000;
			}
		}
		if (raceState == 3 && achievementState[0][0] == 0) {
			achievementState[0][2]++;
			if (achievementState[0][2] >= 360) {
				achievementState[0][1] = 1;
			}
		}
		racers[0].countC += scrollSpeed + 100;
		if (racers[0].countC > 36000) {
			racers[0].countC -= 36000;
		}
		// countC gains scrollSpeed + 100 per call while dOph gains scrollSpeed, so this angle
		// moves 1 per call relative to the road. Both wrap separately at 36000, so the difference
		// can jump by 360 after dividing.
		int angle = ((racers[0].countC - dOph) - 3000) / 100;
		racerRadius = racers[0].countD / 100;
		// The shift by 10 divides the product by 1024. With sHor 1200 the clamp above holds
		// racerRadius to 300..1100.
		racers[0].trackA.first = (racerRadius * cos(angle)) >> 10;
		racers[0].trackA.third = (racerRadius * sin(angle)) >> 10;
		racers[0].trackA.second = 0;

		entities[0].startSlot.copyFrom(racers[0].trackA);
		entities[0].offsetE = racers[0].countC;

		// 1 to 14 goes around the road
		for (int xa = 1; xa < 14; xa++) {
			if (entities[xa].countB >= 0) { // if it is active

				if (entities[xa].offsetC == 4) {
					// midSlot is the velocity, and endSlot.second adds 10 to its y part each tick.
					// Starting at y 0 with speed -100, y is back to 0 after 19 ticks and reaches
					// 100 after 20, which frees the slot.
					entities[xa].midSlot.second += entities[xa].endSlot.second;
					entities[xa].startSlot.first += entities[xa].midSlot.first;
					entities[xa].startSlot.second += entities[xa].midSlot.second;
					entities[xa].startSlot.third += entities[xa].midSlot.third;
					if (entities[xa].startSlot.second >= 100) {
						entities[xa].countB = -1;
					}
				} else {
					if (entities[xa].offsetC == 0) {
						entities[xa].offsetD += scrollSpeed;
						if (entities[xa].offsetD > 60000) {
							entities[xa].offsetD = 0;
							if (entities[xa].countB < 10) {
								entities[xa].offsetC = 1;
							} else {
								entities[xa].countB = -1;
							}
						}
					} else if (entities[xa].offsetC == 1) {
						entities[xa].offsetA += 10;
						if (entities[xa].offsetD < 5) {
							entities[xa].offsetD++;
						} else {
							entities[xa].offsetD = 0;
							entities[xa].countB = -1;
						}
					} else if (entities[xa].offsetC == 2) {
						entities[xa].offsetA = 60;
						entities[xa].offsetD += scrollSpeed;
						if (entities[xa].offsetD > 90000) {
							entities[xa].countB = -1;
						}
					}

					// Obstacle Scrolling Movement
					int pos = ((entities[xa].offsetE - (dOph)) / 100); //offsetE as direction/angle
					entities[xa].startSlot.first = (entities[xa].offsetF * cos(pos)) >> 10;
					entities[xa].startSlot.third = (entities[xa].offsetF * sin(pos)) >> 10;
					entities[xa].startSlot.second = 0;

					// Car Collision
					int distance = approxDistance(racers[0].trackA.first - entities[xa].startSlot.first,
							racers[0].trackA.third - entities[xa].startSlot.third);
					int hotspot;
					if (entities[xa].offsetC > 0) {
						hotspot = 100;
					} else {
						hotspot = 150;
					}
					// Entities in state 0 collide within 150; in any other state the range is 100.
					if (distance < hotspot) {
						if (entities[xa].countB == 10) { // Boost
							boostsCollected++;

							if (screen == 0) {
								hook(50, 50, effectLevel);
							}
							// Scoring
							score += PICKSCORE[rankedFull] * multiplier;
							scoreTimer = 0;
							hudTimer = 0;
							combo++;
							comboDisplay = 5;
							if (bestCombo < combo) {
								bestCombo = combo;
							}
							// The bonus grows with combo until comboTiming, then stays fixed. With
							// scC 10, comboTiming 5 and multiplier 2, combo 3 gives 60 and any
							// combo of 5 or more gives 100.
							if (combo < comboTiming[rankedFull]) {
								comboBonus = combo * scC[rankedFull] * multiplier;
							} else {
								comboBonus = scC[rankedFull] *
										comboTiming[rankedFull] * multiplier;
							}
							score += comboBonus;

							// refill
							racers[0].countB += 800 - lev * 10;
							if (racers[0].countB > 5000) {
								racers[0].countB = 5000; //Max
							}
							entities[xa].countB = -1; // deactivate
						} else {
							// Determine exit path / method
							if (entities[xa].offsetC == 0) {
								// Only entities in state 0 are knocked away. They get a sideways
								// push of one eighth of their position and a y speed of -100, then
								// move in state 4.
								entities[xa].midSlot.first = entities[xa].startSlot.first >> 3; // to the side
								entities[xa].midSlot.second = -100; // sink
								entities[xa].midSlot.third = entities[xa].startSlot.third >> 3;

								entities[xa].endSlot.second = 10;

								entities[xa].offsetC = 4; // sink

								if (great == entities[xa].countB) {
									// Refill
									racers[0].countB += 800 - lev * 10;
									if (racers[0].countB > 5000) {
										racers[0].countB = 5000;
									}

									// Counter/Score Update
									combo++;
									comboDisplay = 5;
									if (bestCombo < combo) {
										bestCombo = combo;
									}
									if (combo < comboTiming[rankedFull]) {
										comboBonus = combo * scC[rankedFull] * multiplier;
									} else {
										comboBonus = scC[rankedFull] *
												comboTiming[rankedFull] * multiplier;
									}
									score += comboBonus;
								} else {
									combo = 0;
									racers[0].countB -= 700;
									if (racers[0].countB < 0) {
										racers[0].countB = 0;
									}
								}
								// countB here is either great or a type from 0..4, never 10, which
								// the boost branch handled.
								hitCounts[entities[xa].countB]++;

								score += PICKSCORE[rankedFull] * multiplier;
							} else {
								// Touching an entity in any other state ends the run: the player
								// snaps to it and raceState becomes 4.
								racers[0].trackA.copyFrom(entities[xa].startSlot);
								raceState = 4;
							}
						}
					}
				}
			}
		}
	}

	void updateView() {

		// Camera Positioning / Slots
		Vector3 work = new Vector3();
		Vector3 up = new Vector3();

		if (raceState == 1) {
			// For pass 0..20 the camera moves from y -1000 to -5000. Over the same span its
			// rotation drops from 80 to 0 and both projection values fall from 180 to 100.
			if (pass <= 20) {
				// Intro / Ready
				work.first = 0;
				work.second = -5000 + (20 - pass) * 200;
				work.third = -10000;
				work.copyFrom(rotateY(work, 80 - pass * 4));

				cam.slotA.copyFrom(work);
				cam.slotB.second = 0;
				cam.slotB.first = 0;
				cam.slotB.third = 0;

				projection.magicAttack = 100 + (20 - pass) * 4;
				projection.magicDefense = 100 + (20 - pass) * 4;
			} else {
				int angle = ((racers[0].countC - dOph)) / 100;
				cam.slotA.second = -5000;
				int spreadX = 60 * (pass - 20);
				cam.slotA.first = (spreadX * cos(angle)) >> 10;
				int spreadZ = 50 * (pass - 20);
				cam.slotA.third = -10000 + ((spreadZ * sin(angle)) >> 10);
				cam.slotB.second = 0;
				cam.slotB.first = cam.slotA.first;
				cam.slotB.third = cam.slotA.third + 10000;
			}
		} else {
			int angle = ((racers[0].countC - dOph)) / 100;
			cam.slotA.second = -5000;
			cam.slotA.first = (600 * cos(angle)) >> 10;
			int spreadZ = 500 + (lev) * 10;
			cam.slotA.third = -10000 + ((spreadZ * sin(angle)) >> 10);
			cam.slotB.second = 0;
			cam.slotB.first = cam.slotA.first;
			cam.slotB.third = cam.slotA.third + 10000;
		}

		//Camera Movement
		camSet.first = 0;
		camSet.second = 1000;
		camSet.third = 0;

		if (cameraMode == 1) {
			camSet.first = offsetZ;
			camSet.second = 1000;
			camSet.third = offsetX;
		}

		updateTransform(cam, camSet);

		// Sort by depth and project entities
		for (int va = 0; va < 14; va++) {
			for (int xa = 0; xa < 14; xa++) {
				if (entities[order[va]].startSlot.third > entities[order[xa]].startSlot.third) {
					int swap = order[va];
					order[va] = order[xa];
					order[xa] = swap;
				}
			}
			if (entities[va].countB >= 0) {
				if (entities[va].offsetC == 4) {
					// Height is zeroed so the projected point stays on the road plane while the
					// entity moves in y.
					work.copyFrom(entities[va].startSlot);
					work.second = 0;
					entities[va].counter.copyFrom(transformPoint(work, projection, cam));
				} else {
					entities[va].counter.copyFrom(transformPoint(entities[va].startSlot, projection, cam));
				}
			}
		}

		// Car movement
		cars[0].board.copyFrom(entities[0].startSlot);
		cars[0].board.second -= 30;

		// Forward direction
		work.first = 0;
		work.second = 0;
		work.third = 1000;
		// A flagB of 1 rotates the car a further 30 beyond its track angle.
		work.copyFrom(rotateY(work, -(((racers[0].countC - dOph) / 100 - 30) - racers[0].flagB * 30)));

		// Up direction
		up.first = 0;
		up.second = 1000;
		up.third = 0;

		// Player Car matrix
		cars[0].map.copyFrom(buildMatrix(50, work, up));

		updateModel(cars[0]);
	}

	void handleKey(int va) {
		switch (va) {
			case -5:
			case 50:
			case 53:
				// A key only acts on an entity in state 0 or 2. It restarts offsetD so that state
				// 1 runs its 5-tick countdown. The press counts toward achievementState[2][0] only
				// while bestCombo is under 10.
				if (entities[1].offsetC == 0 || entities[1].offsetC == 2) {
					entities[1].offsetC = 1;
					entities[1].offsetD = 0;
					if (bestCombo < 10) {
						achievementState[2][0]++;
					}
				}
				break;
			case -4:
			case 51:
			case 54:
				if (entities[2].offsetC == 0 || entities[2].offsetC == 2) {
					entities[2].offsetC = 1;
					entities[2].offsetD = 0;
					if (bestCombo < 10) {
						achievementState[2][0]++;
					}
				}
				break;
			case -3:
			case 49:
			case 52:
				if (entities[0].offsetC == 0 || entities[0].offsetC == 2) {
					entities[0].offsetC = 1;
					entities[0].offsetD = 0;
					if (bestCombo < 10) {
						achievementState[2][0]++;
					}
				}
				break;
		}
	}

	/**
	 * SETUP Game Elements
	 */
	void setupRace() {
		initProjection(projection, 1, 2, 100, 100);

		resetState();

		// Determine Spawn Rates
		if (playerCount == 0) {
			spawn2 = cars[0].costs[0];
		} else {
			spawn2 = (cars[0].costs[0] + cars[0].costs[0]) / 2; // Average out
		}
		spawnThresh = 150;
		// A higher costs[0] narrows the random spread. A spawn2 of 40 gives spawnRate 30, so the
		// first boost comes after 150 calls plus a random part of about 30.
		spawnRate = 50 * (100 - spawn2) / 100; // Randomness factor
		spawn = spawnThresh + randomRange(0, spawnRate);

		if (cameraMode == 1) {
			lev = 5;
		}

		offsetZ = 0;
		dOph = 0;
		offsetX = 0;
		bounceX = 0;
		bounceY = 0;
		bounceZ = 0;
		bounceVelX = 0;
		bounceVelY = 0;
		bounceVelZ = 0;
		roadRing.headKey.first = 0;
		roadRing.headKey.second = 0;
		roadRing.headKey.third = 0;
		sHor = 1200;
		initRing(roadRing, roadRing.headKey, 16, sHor, 0, 1);

		scrollSpeed = 500;

		maxLives = 3 + bonusLives;
		lives = maxLives;

		// Reset all car elements
		for (int va = 0; va < 3; va++) {
			racers[va].reset();
		}

		int va;
		for (va = 0; va < 3; va++) {
			initCharacter(cars[va], records[laneIndex[0]], modelSet.frames[laneIndex[0]]);
			resetCharacter(cars[va], 0);
		}
		// va is 3 here
		entities[va].reset();

		// Reset all enemy elements
		for (int xa = 0; xa < 14; xa++) { // Up to 14 active enemies/obstacles at a time
			// Every entity starts inactive and order starts as the identity, which the depth sort
			// in updateView relies on. respawnCars then refills slots 0..2.
			entities[xa].countB = -1;
			order[xa] = xa;
		}
		respawnCars();

		effectEmitters[0].headKey.first = 0;
		effectEmitters[0].headKey.second = 0;
		effectEmitters[0].headKey.third = 0;
		initRing(effectEmitters[0], effectEmitters[0].headKey, 8, 60, 45, 2);

		// Truncate Shapes to get expanding sector
		for (int xa = 0; xa < effectEmitters[0].stateA; xa += 2) {
			effectEmitters[0].keys[xa].first /= 2;
			effectEmitters[0].keys[xa].second /= 2;
		}

		initRing(effectEmitters[1], effectEmitters[0].headKey, 5, 50, 45, 2);
		initRing(effectEmitters[2], effectEmitters[0].headKey, 6, 60, 0, 1);
	}

	boolean loadRaceBackground() {
		bgColor = rgb(219, 240, 250);
		setColor(bgColor);
		fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight);
		tempImage = loadImage("i_gameback_E");
		// 1 + screenWidth / 10 strips of 10 px also cover any remainder; a width of 176 takes 18
		// strips.
		for (int va = 0; va < 1 + screenWidth / 10; va++) {
			drawImageRegion(bufferGraphics, va * 10, 0, 10, 100, tempImage, 0, 0);
		}
		tempImage = null;
		bgAngle = 0;
		anchors[0].x = centerX;
		anchors[0].y = centerY;
		// loaded[4] makes the backdrop load happen once. unloadRaceBackground clears it so the
		// next call loads again.
		if (loaded[4] == 0) {
			for (int va = 0; va < 3; va++) {
				imageName = new StringBuffer().append("i_E").append(va).toString();
				backdropImages[va] = loadImage(imageName);
			}
			loaded[4] = 1;
		}
		return true;
	}

	void unloadRaceBackground() {
		if (loaded[4] == 1) {
			for (int va = 0; va < 3; va++) {
				backdropImages[va] = null;
			}
			loaded[4] = 0;
		}
	}

	void tickRace() {
		if (lev < maxLevel) {
			// Each level lasts 100 + lev * 10 calls, so 100 at level 0 and 150 at level 5.
			// scrollSpeed then becomes 500 + lev * 15.
			if (levelTimer < 100 + lev * 10) {
				levelTimer++;
			} else {
				lev++;
				scrollSpeed = 500 + lev * 15;
				levelTimer = 0;
			}
		}
		respawnCars();
		spawnObstacle();
		updateEntities();
	}

	void drawRace() {
		clearFrame(0);
		renderWorld();
		if (achievementState[1][0] == 0 && score > 500 && boostsCollected == 0) {
			achievementState[1][0] = 1;
		}
		drawBackground();
		drawPanel(4);
		// Lives
		for (int va = 0; va < maxLives; va++) {
			if (va < lives) {
				drawImage(lifeIcons[1], 15 + va * 25, screenHeight - 10, 4112);
			} else {
				drawImage(lifeIcons[0], 15 + va * 25, screenHeight - 10, 4112);
			}
		}
		drawScore();
		drawEffects();
		drawClock(screenWidth - 70, 40);
	}

	void drawBackground() {
		if (bgState == 3) {
			copyGraphics(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
		} else {
			// The first drawn frame moves bgState from 0 to 1; both states then animate the same
			// way.
			if (bgState == 0) {
				copyGraphics(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
				bgState = 1;
			} else {
				copyGraphics(screenGraphics, 0, 0, screenWidth, screenHeight, bufferGraphics, 0, 0);
			}
			bgAngle += 2;
			if (bgAngle > 360) {
				bgAngle -= 360;
			}
			drawPos.x = centerX - 130;
			// The multiply happens before the shift, so each piece bobs by at most its multiplier
			// in pixels, 10 here.
			drawPos.y = centerY - 126 + (10 * sin(bgAngle) >> 10);
			drawImage(backdropImages[1], drawPos.x, drawPos.y, 256);
			drawPos.x = centerX + 25;
			drawPos.y = centerY - 133 + (14 * sin(bgAngle) >> 10);
			drawImage(backdropImages[0], drawPos.x, drawPos.y, 256);
			drawPos.x = centerX + 70;
			drawPos.y = centerY - 88 + (20 * sin(bgAngle + 30) >> 10);
			drawImage(backdropImages[2], drawPos.x, drawPos.y, 256);
			drawPos.x = centerX + 20;
			drawPos.y = centerY + 88 + (25 * sin(bgAngle * 2) >> 10);
			drawImage(backdropImages[2], drawPos.x, drawPos.y, 256);
			decorPositions[0].x = centerX - 90 + (20 * sin(bgAngle) >> 10);
			decorPositions[0].y = centerY - 110 + (10 * cos(bgAngle) >> 10);
			drawImage(decorImages[0], decorPositions[0].x + 14, decorPositions[0].y, 256);
			drawImage(decorImages[1], decorPositions[0].x + 48, decorPositions[0].y + 2, 256);
			drawImage(decorImages[1], decorPositions[0].x, decorPositions[0].y + 19, 256);
			drawImage(decorImages[2], decorPositions[0].x + 78, decorPositions[0].y + 12, 256);
			decorPositions[1].x = centerX - 60 + (15 * cos(bgAngle) >> 10);
			decorPositions[1].y = centerY + 72 + (20 * sin(bgAngle) >> 10);
			drawImage(decorImages[0], decorPositions[1].x, decorPositions[1].y, 256);
			drawImage(decorImages[1], decorPositions[1].x - 11, decorPositions[1].y + 21, 256);
			drawImage(decorImages[1], decorPositions[1].x + 30, decorPositions[1].y + 3, 256);
			// Static background: keep the current frame and stop animating
			if (bgAnimated == 0) {
				copyGraphics(bufferGraphics, 0, 0, screenWidth, screenHeight, screenGraphics, 0, 0);
				bgState = 3;
			}
		}
	}

	void respawnCars() {
		for (int va = 0; va < 3; va++) {
			if (entities[va].countB >= 0) {
				continue;
			}
			entities[va].reset();

			entities[va].offsetE = 13000; // straight

			// With sHor 1200 the three slots sit at radius 600, 840 and 1080, 240 apart.
			entities[va].offsetF = sHor - 120 - (2 - va) * 240;
			entities[va].startSlot.first = (entities[va].offsetF * sin(entities[va].offsetE / 100)) >> 10;
			entities[va].startSlot.third = (entities[va].offsetF * cos(entities[va].offsetE / 100)) >> 10;
			entities[va].startSlot.second = -500;
			entities[va].midSlot.second = 100;//y-axis speed
			entities[va].endSlot.second = 10;

			entities[va].offsetC = 3;
			entities[va].countB = 9;
			entities[va].offsetD = 0;

			racers[va].countA = 0;
			resetCharacter(cars[va], 1);
		}
	}

	void spawnObstacle() {
		prepareSpawn();
		if (spawnTimer <= 0) {
			for (int va = 3; va < 14; va++) {
				if (entities[va].countB < 0) {
					entities[va].reset();
					// Pick a lane, avoiding the previous one
					int lane = randomRange(0, 3);
					if (lastLane == lane) {
						// A repeated lane is shifted by randomRange(1, 3) modulo 3.
						lastLane = (lane + randomRange(1, 3)) % 3;
					} else {
						lastLane = lane;
					}
					// The lane radius is 1080, 840 or 600 for lanes 0, 1 and 2 when sHor is 1200.
					entities[va].offsetF = sHor - 120 - lastLane * 240;
					entities[va].offsetE = 28000;
					entities[va].offsetC = 0;
					entities[va].offsetD = 0;
					entities[va].offsetA = 50;
					if (spawn == 0) {
						entities[va].countB = 10;
						spawn = spawnThresh + randomRange(0, spawnRate);
					} else {
						entities[va].countB = randomRange(0, 5);
					}
					obstacleDelay = 10 - lev / 4;
					// spawnTimer is drained by scrollSpeed each call. At lev 0 with speed 500 and
					// a random 3 it is 4500, or 9 calls until the next obstacle.
					spawnTimer = 3000 - lev * 50 + randomRange(3, 7) * scrollSpeed;
					break;
				}
			}
		} else {
			spawnTimer -= scrollSpeed;
		}
		// spawn counts down every call. When it is 0 at spawn time the slot becomes a boost (type
		// 10) and the countdown restarts.
		if (spawn > 0) {
			spawn--;
		}
	}
}
