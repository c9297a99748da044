import app.state.Table20;
import app.state.Context;
import app.state.Slots;
import app.state.Tracker;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Palette;
import app.state.GameState;
import state.Sprite;
import app.state.Settings;
import app.state.Coords;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the tunnel stage. behavior holds 20 object slots: spawnSprites fills them,
 * updateSprites moves and depth-sorts them, and paintScene draws them over the tunnel rings.
 */
class GameCanvas extends Canvas implements Runnable
{
	Graphics gc;
	Graphics bufferGc;
	Coords viewpointA, viewpointB, viewpointC, viewpointD;
	Attributes objectParent;
	Slots eyePoint;
	GameState[] objects;

	int viewWidth, viewHeight, viewCenterX, viewCenterY;
	byte canvasPaintFlag;
	int phase2, frameCounter;
	String imageName;
	int mode, subMode, newScore;

	// player (index 0) and opponents
	Tracker[] trackers;
	int bonusCount;
	int modeScore;
	int level;
	int runSpeed;
	int bonusCount2;
	int genTimer;
	int genRate;
	int timerStart, timerRange;
	int[] sop;
	int shotCount;
	public final int[][] table;
	int speedScore;
	int[] paramValues;
	int originX, originY, viewDepth;
	Context[] ringContexts;
	int ringAngle;
	int dummy;
	int episode;
	Context tunnelShape;
	int roadWidth;
	int speed, cameraNear;
	Settings[] behavior;
	int spriteIndex;
	Palette[] spriteStates;
	Sprite[] bullet;
	int tempX;
	Coords[][] obsRefs;
	int tempY;
	int[][] mapGrid;
	int explosionIndex;
	int shotState;
	int skyColor;
	int walkK;
	int tempCount;
	Coords[] obstacles;
	Image theView;
	Image[] digitImages;
	Image bufferImage;
	Image[] explosionImages;
	Image[] groundImg;
	Image[] spriteImages;
	Image[] itemImages;
	Image[] labelImages;
	int frame;
	int model;
	Image[] tileImages;
	Image[] iconImages;
	int[] loadedFlags;
	Coords cue;
	int line;
	static int obstacleX[][] =
	{
		{ 56, 56, 56 },
		{ -19, -19, -19 },
		{ 28, 28, 28 },
		{ 55, 56, 55 },
		{ 14, 15, 13 },
	};
	static int obstacleY[][] =
	{
		{ 48, 47, 46 },
		{ 53, 54, 55 },
		{ 40, 39, 39 },
		{ 133, 131, 131 },
		{ 54, 53, 53 },
	};
	int phase;
	int[] animTime;
	int[] animOffset;
	String msg1, msg2;
	public final int maxX;
	public final int maxY;
	int[] bufValues;
	int size;
	int obstacleN;
	public final int minX;
	public final int minY;
	Vector3 tmpVector;

	void paintScene()
	{
		int[] px = new int[4];
		int[] py = new int[4];
		Context tmpContext = new Context();
		Table20 mat1 = new Table20();
		Vector3 uVec = new Vector3();
		Vector3 vec2 = new Vector3();

		// tunnel rings, darker with depth
		tunnelShape.headKey.first = 0;
		tunnelShape.headKey.second = 0;
		// Ten rings sit 500 units apart, and their green drops by 16 a step, from 255 to 111 on
		// the last ring.
		for(int uk = 0; uk < 10; uk++) {
			tunnelShape.headKey.third = viewDepth - 500 * uk;
			mat1.copyFrom(buildShape(tunnelShape, objectParent, eyePoint));
			setColorRgb(0, 255 - uk * 16, 0);
			// px and py still hold the previous ring's corners, so each line joins matching
			// corners of two rings. The first ring has no previous ring to join.
			if (uk > 0) {
				for (int kk = 0; kk < 4; kk++) {
					drawLine(px[kk], py[kk], mat1.valuesA[kk], mat1.valuesB[kk]);
					drawLine(px[kk] + 1, py[kk], mat1.valuesA[kk] + 1, mat1.valuesB[kk]);
				}
			}
			for(int kk = 0; kk < 4; kk++) { px[kk] = mat1.valuesA[kk]; py[kk] = mat1.valuesB[kk]; }
			// Only the farthest ring is outlined in full.
			if (uk == 9) {
				drawPolygon(mat1.valuesA, mat1.valuesB, mat1.count);
			}
		}
		// objects in depth order
		for(int i1 = 0; i1 < 20; ++i1) {
			int tmpOBS = sop[i1];
			// Shape codes are 98 and 99 for the characters, 10 and up for items (20 is a ring), 0
			// to 9 for walls, and negative for a free slot that draws nothing.
			if (behavior[tmpOBS].shape != 98 && behavior[tmpOBS].shape != 99) {
				if (behavior[tmpOBS].shape >= 10) {
					if (behavior[tmpOBS].shape == 20) tmpContext.copyFrom(ringContexts[1]);
					else tmpContext.copyFrom(ringContexts[2]);
					tmpContext.headKey.first = behavior[tmpOBS].x0;
					tmpContext.headKey.second = behavior[tmpOBS].y0;
					tmpContext.headKey.third = behavior[tmpOBS].z0;
					if(behavior[tmpOBS].shape == 20 && behavior[tmpOBS].node == 0) {
						initSpinSlice(tmpContext, tmpContext.headKey, packRgb(0, 0, 0));
						if (bonusCount2 == 1) {
							viewpointA.copyFrom(transformPoint(tmpContext.headKey, objectParent, eyePoint));
							// Offsets of 0, 2 or 4 pixels make the bonus digits bob over three
							// frames.
							int bounce = (frameCounter % 3) * 2;
							drawImageAligned(digitImages[1], viewpointA.x - 11, viewpointA.y - 21 + bounce, 256);
							drawImageAligned(digitImages[0], viewpointA.x - 25, viewpointA.y - 33 + bounce, 256);
						}
					} else {
						mat1.copyFrom(buildShape(tmpContext, objectParent, eyePoint));
						int kind = behavior[tmpOBS].shape - 10;
						if (behavior[tmpOBS].node == 0) {
							buildSpinSlice(tmpContext, tmpContext.headKey, 0);
							if (bonusCount2 == 1) {
								viewpointA.copyFrom(transformPoint(tmpContext.headKey, objectParent, eyePoint));
								int bounce = (frameCounter % 3) * 2;
								drawImageAligned(digitImages[1], viewpointA.x - 11, viewpointA.y - 21 + bounce, 256);
								drawImageAligned(digitImages[0], viewpointA.x - 25, viewpointA.y - 33 + bounce, 256);
							}
						} else {
							setColorRgb(192, 192, 192);
							fillPolygon(mat1.valuesA, mat1.valuesB, mat1.count);
						}
						if (shotState >= 0) {
							viewpointA.copyFrom(transformPoint(tmpContext.headKey, objectParent, eyePoint));
							// explosionIndex advances once for each item drawn while shotState >=
							// 0. After four steps the effect ends and shotState goes back to -1.
							drawImageAligned(explosionImages[explosionIndex], viewpointA.x, viewpointA.y, 65552);
							++explosionIndex;
							if (explosionIndex == 4) {
								explosionIndex = 0;
								shotState = -1;
							}
						}
					}
				} else if (behavior[tmpOBS].shape >= 0) { // WALL
					if(behavior[tmpOBS].z0 <= trackers[0].trackA.third) {
						int depthStep;
						if (behavior[tmpOBS].z0 < (trackers[0].trackA.third + 300)) {
							// Walls at or beyond the player fade by 25 for every 500 units: 2000
							// units farther gives depthStep 4 and shade 150. Walls nearer than the
							// player are grey and fade by 25 for every 100 units.
							depthStep = (trackers[0].trackA.third - behavior[tmpOBS].z0) / 500;
						} else {
							depthStep = (trackers[0].trackA.third - behavior[tmpOBS].z0) / 500;
						}
						int shade = (10 - depthStep) * 25;
						setColorRgb(shade, 128 - shade / 2, 128 - shade / 2);
					} else {
						int shade = (10 - abs(behavior[tmpOBS].z0 - trackers[0].trackA.third) / 100) * 25;
						setColorRgb(shade, shade, shade);
					}
					uVec.first = behavior[tmpOBS].x0;
					uVec.second = behavior[tmpOBS].y0;
					uVec.third = behavior[tmpOBS].z0 - 50;
					viewpointA.copyFrom(transformPoint(uVec, objectParent, eyePoint));
					uVec.first = behavior[tmpOBS].x1;
					uVec.second = behavior[tmpOBS].y1;
					uVec.third = behavior[tmpOBS].z0 - 50;
					viewpointB.copyFrom(transformPoint(uVec, objectParent, eyePoint));
					uVec.first = behavior[tmpOBS].x0;
					uVec.second = behavior[tmpOBS].y0;
					uVec.third = behavior[tmpOBS].z0 + 50;
					viewpointC.copyFrom(transformPoint(uVec, objectParent, eyePoint));
					uVec.first = behavior[tmpOBS].x1;
					uVec.second = behavior[tmpOBS].y1;
					uVec.third = behavior[tmpOBS].z0 + 50;
					viewpointD.copyFrom(transformPoint(uVec, objectParent, eyePoint));
					// The corners go A, B, D, C so the quad follows its outline instead of
					// crossing itself. The wall is 100 units thick in z, centred on z0.
					px[0] = viewpointA.x; py[0] = viewpointA.y;
					px[1] = viewpointB.x; py[1] = viewpointB.y;
					px[2] = viewpointD.x; py[2] = viewpointD.y;
					px[3] = viewpointC.x; py[3] = viewpointC.y;
					fillPolygon(px, py, 4);
					drawLine(viewpointC.x, viewpointC.y, viewpointD.x, viewpointD.y);
				}
			} else {
				// 99 is the player, 98 the opponent
				int modelA = -(behavior[tmpOBS].shape - 99);
				// modelA is 0 for shape 99 and 1 for shape 98, and indexes both trackers and
				// objects.
				setColorRgb(85, 116, 185);
				tunnelShape.headKey.third = trackers[modelA].trackA.third;
				mat1.copyFrom(buildShape(tunnelShape, objectParent, eyePoint));
				drawPolygon(mat1.valuesA, mat1.valuesB, mat1.count);
				if(abs(trackers[modelA].trackA.first) > 100) {
					tmpContext.headKey.copyFrom(trackers[modelA].trackA);
					if(trackers[modelA].trackA.first > 0)
						tmpContext.headKey.first = tunnelShape.keys[0].first;
					else
						tmpContext.headKey.first = tunnelShape.keys[1].first;
					// The mark grows with the offset: an offset of 400 gives size 50.
					int ringSize = abs(trackers[modelA].trackA.first) >> 3;
					initRing(tmpContext, tmpContext.headKey, 6, ringSize, 45, 0);
					mat1.copyFrom(buildShape(tmpContext, objectParent, eyePoint));
					setColorRgb(64, 32, 64);
					fillPolygon(mat1.valuesA, mat1.valuesB, mat1.count);
				}
				if(abs(trackers[modelA].trackA.second) > 100) {
					tmpContext.headKey.copyFrom(trackers[modelA].trackA);
					// This test differs from the threshold above: a y between 101 and 200 selects
					// keys[2], not keys[0].
					if(trackers[modelA].trackA.second > 200)
						tmpContext.headKey.second = tunnelShape.keys[0].second;
					else
						tmpContext.headKey.second = tunnelShape.keys[2].second;
					int ringSize = abs(trackers[modelA].trackA.second) >> 3;
					initRing(tmpContext, tmpContext.headKey, 6, ringSize, 45, 1);
					mat1.copyFrom(buildShape(tmpContext, objectParent, eyePoint));
					setColorRgb(64, 32, 64);
					fillPolygon(mat1.valuesA, mat1.valuesB, mat1.count);
				}
				objects[modelA].board.copyFrom(trackers[modelA].trackA);
				uVec.first = 0; uVec.second = 0; uVec.third = -1000;
				vec2.first = trackers[modelA].trackA.first; vec2.second = trackers[modelA].trackA.second; vec2.third = 0;
				objects[modelA].map.copyFrom(buildMatrix(50, uVec, vec2));
				updateModel(objects[modelA]);
				renderCharacter(objects[modelA], eyePoint, objectParent);

				// label of objects
				viewpointA.copyFrom(transformPoint(trackers[modelA].trackA, objectParent, eyePoint));
				if (modelA == 0)
					drawImageAligned(labelImages[0], viewpointA.x, viewpointA.y, 65552);
				else
					drawImageAligned(labelImages[1], viewpointA.x, viewpointA.y, 65552);
			}
		}
	}

	void paintBackdrop()
	{
		// At phase2 3 the backdrop is finished and is only copied. At 0 the sky is filled once and
		// phase2 moves to 1, where the layers are redrawn and advanced on each call. A
		// canvasPaintFlag of 0 moves it to 3, and from then on nothing here animates.
		if (phase2 == 3) {
			drawRegionFrom(gc, 0, 0, viewWidth, viewHeight, bufferGc, 0, 0);
		} else {
			if (phase2 == 0) {
				setColor(skyColor);
				fillRect(gc, 0, 0, viewWidth, viewHeight);
				drawRegionFrom(bufferGc, 0, 0, viewWidth, viewHeight, gc, 0, 0);
				phase2 = 1;
			} else {
				drawRegionFrom(gc, 0, 0, viewWidth, viewHeight, bufferGc, 0, 0);
			}
			for(int kk = 0; kk < 6; kk++) {
				drawImageAligned(groundImg[0], kk * 49 - 59 + animOffset[0], viewCenterY + 10, 256);
			}
			// walkK runs from 0 to 5, so phase runs 0,0,1,1,2,2 and each column of obstacleX and
			// obstacleY shows for two calls.
			if (walkK < 5) {
				walkK++;
			} else {
				walkK = 0;
			}
			phase = walkK / 2;
			for(int jj = 0; jj < 5; jj++) {
				// For example, jj = 3 at phase 0 puts the image at (viewCenterX - 55, viewCenterY
				// - 113).
				viewpointA.x = viewCenterX - obstacleX[jj][phase];
				viewpointA.y = viewCenterY + 20 - obstacleY[jj][phase];
				drawImageAligned(groundImg[jj + 4], viewpointA.x, viewpointA.y, 256);
			}
			if (runSpeed > 1500)
				drawImageAligned(groundImg[9], viewCenterX, viewCenterY + 5, 65552);
			for(int kk = 0; kk < 2; kk++) {
				if (animTime[kk] < 80) {
					animTime[kk]++;
				} else {
					animTime[kk] = 0;
				}
				viewpointA.x = viewCenterX - 113 - animTime[kk];
				viewpointA.y = viewCenterY + 10 - animTime[kk];
				drawImageAligned(groundImg[3], viewpointA.x, viewpointA.y, 256);
				viewpointA.x = viewCenterX + 20 + animTime[kk];
				viewpointA.y = viewCenterY + 10 - animTime[kk];
				drawImageAligned(groundImg[2], viewpointA.x, viewpointA.y, 256);
			}
			animOffset[1]++;
			// Wrapping at 49, the tile pitch, keeps the six tiles scrolling without a gap.
			if (animOffset[1] > 49) {
				animOffset[1] -= 49;
			}
			for(int kk = 0; kk < 6; kk++) {
				drawImageAligned(groundImg[1], kk * 49 - 49 + animOffset[1], viewCenterY + 30, 256);
			}
			if(canvasPaintFlag == 0) {
				drawRegionFrom(bufferGc, 0, 0, viewWidth, viewHeight, gc, 0, 0);
				phase2 = 3;
			}
		}
	}

	void spawnSprites(int param0)
	{
		int numGeneration = 0, maxGeneration; // 一世代で湧く数
		reseedRandom();
		// Only at level 2 and above can one call spawn more than one wall. The loop returns once
		// numGeneration exceeds maxGeneration.
		int param1 = randomRange(0, 100);
		if (level < 2) maxGeneration = 0;
		else if (param1 > 110 - level) maxGeneration = 2;
		else if(param1 > 80 - level) maxGeneration = 1;
		else maxGeneration = 0;
		for(int i1 = 0; i1 < 20; ++i1) {
			if (behavior[i1].shape >= 0) continue;

			// A nonzero param0 spawns a single item in the first free slot and returns. When
			// genTimer is 0 the item becomes a ring and the timer is rearmed.
			if(param0 != 0) {
				if (genTimer == 0) {
					behavior[i1].shape = 20;
					genTimer = timerStart + randomRange(0, timerRange);
				} else {
					behavior[i1].shape = randomRange(0, 5) + 10;
				}
				behavior[i1].node = 0;
				// The item starts at a multiple of 10 degrees on a circle of radius roadWidth +
				// 500, with the sin and cos results shifted down 10 bits. A velocity of -1/50 of
				// its position carries it through the centre, and updateSprites frees it past
				// roadWidth + 600.
				int gridNumber = randomRange(0, 36) * 10;
				behavior[i1].x0 = (roadWidth + 500) * sin(gridNumber) >> 10;
				behavior[i1].y0 = -((roadWidth + 500) * cos(gridNumber)) >> 10;
				behavior[i1].z0 = trackers[0].trackA.third - 10;
				behavior[i1].vx0 = -(behavior[i1].x0 / 50);
				behavior[i1].vy0 = -(behavior[i1].y0 / 50);
				behavior[i1].vz = 0;
				return;
			}
			// Shape 0 is a bar spanning y from -roadWidth to roadWidth with random x ends. Shape 1
			// is the same bar turned across x.
			behavior[i1].shape = randomRange(0, 2);
			switch(behavior[i1].shape) {
			case 0:
				behavior[i1].x0 = randomRange(0, roadWidth) - roadWidth/2;
				behavior[i1].y0 = -roadWidth;
				behavior[i1].x1 = randomRange(0, roadWidth) - roadWidth/2;
				behavior[i1].y1 = roadWidth;
				break;
			case 1:
				behavior[i1].x0 = -roadWidth;
				behavior[i1].y0 = randomRange(0, roadWidth) - roadWidth/2;
				behavior[i1].x1 = roadWidth;
				behavior[i1].y1 = randomRange(0, roadWidth) - roadWidth/2;
				break;
			default:
				break;
			}
			// Walls start 5000 units out and gain 100 per update, so they are freed after about 50
			// updates, once z0 passes viewDepth.
			behavior[i1].z0 = viewDepth - 5000;
			behavior[i1].vz = 100;
			// node selects the motion used in updateSprites, and higher levels allow more of them.
			if (level == 0) {
				behavior[i1].node = 0;
			} else if (level == 1) {
				behavior[i1].node = randomRange(0, 2);
			} else {
				behavior[i1].node = randomRange(0, 3);
			}
			int direction = randomRange(0, 2) * 2 - 1;
			switch(behavior[i1].node) {
			case 0:
			case 1:
				behavior[i1].vx0 = randomRange(10, 30 + level) * direction;
				behavior[i1].vy0 = randomRange(10, 30 + level) * direction;
				behavior[i1].vx1 = behavior[i1].vx0;
				behavior[i1].vy1 = behavior[i1].vy0;
				break;
			case 2:
				if (behavior[i1].shape == 0) {
					behavior[i1].vx0 = randomRange(10, 30 + level) * direction;
					behavior[i1].vy0 = 0;
				} else if (behavior[i1].shape == 1) {
					behavior[i1].vx0 = 0;
					behavior[i1].vy0 = randomRange(10, 30 + level) * direction;
				}
				// In motion 2 the two ends start out in opposite directions.
				behavior[i1].vx1 = -behavior[i1].vx0;
				behavior[i1].vy1 = -behavior[i1].vy0;
				break;
			default:
				break;
			}
			if((++numGeneration) > maxGeneration) return;
		}
	}

	void updateSprites()
	{
		for(int i1 = 0; i1 < 20; ++i1) {
			if(behavior[i1].shape > 90) continue;
			if(behavior[i1].shape >= 10) {
				// Once node is nonzero it counts up to 3, and the slot is freed on the following
				// update.
				if(behavior[i1].node == 0) {
					behavior[i1].x0 += behavior[i1].vx0;
					behavior[i1].y0 += behavior[i1].vy0;
					if((abs(behavior[i1].x0) > roadWidth + 600) || (abs(behavior[i1].y0) > roadWidth + 600)) {
						behavior[i1].shape = -1;
						// An item that leaves the area resets bonusCount.
						bonusCount = 0;
					}
				} else if(behavior[i1].node < 3) {
					behavior[i1].node++;
				} else {
					behavior[i1].shape = -1;
				}
			} else if(behavior[i1].shape >= 0) { // WALL
				switch(behavior[i1].node) {
				case 0:
					// slide both ends together, bounce back at the edge
					if (behavior[i1].shape == 0) {
						behavior[i1].x0 += behavior[i1].vx0;
						behavior[i1].x1 += behavior[i1].vx1;
						// The outer end's overshoot is applied to both ends, so the bar keeps its
						// slant. With roadWidth 565, x0 = 580 moving right gives ofsX = -15 and
						// brings x0 back to 565.
						int edge = max(abs(behavior[i1].x0), abs(behavior[i1].x1));
						if (edge >= roadWidth) {
							int ofsX;
							if (behavior[i1].vx0 < 0) {
								ofsX = edge - roadWidth;
							} else {
								ofsX = -1 * (edge - roadWidth);
							}
							behavior[i1].x0 += ofsX;
							behavior[i1].x1 += ofsX;
							behavior[i1].vx0 *= -1;
							behavior[i1].vx1 *= -1;
						}
					} else if (behavior[i1].shape == 1) {
						behavior[i1].y0 += behavior[i1].vy0;
						behavior[i1].y1 += behavior[i1].vy1;
						int edge = max(abs(behavior[i1].y0), abs(behavior[i1].y1));
						if (edge >= roadWidth) {
							int ofsY;
							if (behavior[i1].vy0 < 0) {
								ofsY = edge - roadWidth;
							} else {
								ofsY = -1 * (edge - roadWidth);
							}
							behavior[i1].y0 += ofsY;
							behavior[i1].y1 += ofsY;
							behavior[i1].vy0 *= -1;
							behavior[i1].vy1 *= -1;
						}
					}
					break;
				case 1:
					// move each end on its own, bounce back at the edge
					if (behavior[i1].shape == 0) {
						// Both ends start with the same speed, so they move together until one is
						// clamped and reverses.
						behavior[i1].x0 += behavior[i1].vx0;
						behavior[i1].x1 += behavior[i1].vx1;
						if (behavior[i1].x0 >= roadWidth) {
							behavior[i1].x0 = roadWidth;
							behavior[i1].vx0 *= -1;
						} else if (behavior[i1].x0 <= -roadWidth) {
							behavior[i1].x0 = -roadWidth;
							behavior[i1].vx0 *= -1;
						}
						if (behavior[i1].x1 >= roadWidth) {
							behavior[i1].x1 = roadWidth;
							behavior[i1].vx1 *= -1;
						} else if (behavior[i1].x1 <= -roadWidth) {
							behavior[i1].x1 = -roadWidth;
							behavior[i1].vx1 *= -1;
						}
					} else if (behavior[i1].shape == 1) {
						behavior[i1].y0 += behavior[i1].vy0;
						behavior[i1].y1 += behavior[i1].vy1;
						if (behavior[i1].y0 >= roadWidth) {
							behavior[i1].y0 = roadWidth;
							behavior[i1].vy0 *= -1;
						} else if (behavior[i1].y0 <= -roadWidth) {
							behavior[i1].y0 = -roadWidth;
							behavior[i1].vy0 *= -1;
						}
						if (behavior[i1].y1 >= roadWidth) {
							behavior[i1].y1 = roadWidth;
							behavior[i1].vy1 *= -1;
						} else if (behavior[i1].y1 <= -roadWidth) {
							behavior[i1].y1 = -roadWidth;
							behavior[i1].vy1 *= -1;
						}
					}
					break;
				case 2:
					// ends run along the tunnel edges, turning at the corners
					behavior[i1].x0 += behavior[i1].vx0;
					behavior[i1].y0 += behavior[i1].vy0;
					behavior[i1].x1 += behavior[i1].vx1;
					behavior[i1].y1 += behavior[i1].vy1;
					if (behavior[i1].x0 > roadWidth) {
						behavior[i1].x0 = roadWidth;
						// Hitting a side turns the end around a corner. The x speed becomes a y
						// speed of opposite sign, so vx0 = 20 past roadWidth gives vy0 = -20, and
						// the ends keep circling the square outline.
						behavior[i1].vy0 = -behavior[i1].vx0;
						behavior[i1].vx0 = 0;
					} else if(behavior[i1].x0 < -roadWidth) {
						behavior[i1].x0 = -roadWidth;
						behavior[i1].vy0 = -behavior[i1].vx0;
						behavior[i1].vx0 = 0;
					}
					if(behavior[i1].y0 > roadWidth) {
						behavior[i1].y0 = roadWidth;
						behavior[i1].vx0 = behavior[i1].vy0;
						behavior[i1].vy0 = 0;
					} else if(behavior[i1].y0 < -roadWidth) {
						behavior[i1].y0 = -roadWidth;
						behavior[i1].vx0 = behavior[i1].vy0;
						behavior[i1].vy0 = 0;
					}
					if (behavior[i1].x1 > roadWidth) {
						behavior[i1].x1 = roadWidth;
						behavior[i1].vy1 = -behavior[i1].vx1;
						behavior[i1].vx1 = 0;
					} else if (behavior[i1].x1 < -roadWidth) {
						behavior[i1].x1 = -roadWidth;
						behavior[i1].vy1 = -behavior[i1].vx1;
						behavior[i1].vx1 = 0;
					}
					if (behavior[i1].y1 > roadWidth) {
						behavior[i1].y1 = roadWidth;
						behavior[i1].vx1 = behavior[i1].vy1;
						behavior[i1].vy1 = 0;
					} else if (behavior[i1].y1 < -roadWidth) {
						behavior[i1].y1 = -roadWidth;
						behavior[i1].vx1 = behavior[i1].vy1;
						behavior[i1].vy1 = 0;
					}
					break;
				default:
					break;
				}
				behavior[i1].z0 += behavior[i1].vz;
				if(behavior[i1].z0 > viewDepth) {
					behavior[i1].shape = -1;
				}
			}
		}
		// Z軸ソート
		for(int i1 = 0; i1 < 20; ++i1) {
			// Swapping over every ordered pair leaves sop in ascending z0. paintScene walks sop in
			// that order, so smaller, farther z is drawn first and nearer shapes cover it. Free
			// slots are sorted too but are not drawn.
			for(int j1 = 0; j1 < 20; ++j1) {
				if (behavior[sop[i1]].z0 < behavior[sop[j1]].z0) {
					int tmp = sop[i1];
					sop[i1] = sop[j1]; sop[j1] = tmp;
				}
			}
		}
	}

	void handleKey7(int keyCode)
	{
		switch(keyCode) {
			case -5:
			case KEY_NUM5:
				// Each press toggles flagB between 1 and -1. The 0 set by initGame4 becomes 1 on
				// the first press.
				if(trackers[0].flagB > 0)
					trackers[0].flagB = -1;
				else
					trackers[0].flagB = 1;
			break;
			default:
			break;
		}
	}

	void initGame4()
	{
		setBounds(objectParent, 0, 2, 100, 100);
		resetState();
		if (mode == 0) {
			genRate = objects[0].costs[0];
		} else {
			genRate = (objects[0].costs[0] + objects[0].costs[0]) / 2;
		}
		timerStart = 70;
		// This works out to 100 - genRate. For example, genRate 40 gives timerRange 60 and a first
		// delay of 70 plus up to 60.
		timerRange = 100 * (100 - genRate) / 100;
		genTimer = timerStart + randomRange(0, timerRange);
		if(mode == 0 && subMode == 1) { level = 5; }
		tunnelShape.reset();
		originX = 0;
		originY = 0;
		viewDepth = 10000;
		tunnelShape.headKey.first = originX;
		tunnelShape.headKey.second = originY;
		tunnelShape.headKey.third = viewDepth;

		// This is half the side of the square tunnel ring (radius 800, rotated 45), so walls,
		// items and edge clamps line up with the tunnel faces.
		roadWidth = 800 * sin(45) >> 10;
		speed = 0;
		cameraNear = 0;
		initRing(tunnelShape, tunnelShape.headKey, 4, 800, 45, 2);

		for(int jj = 0; jj < 3; jj++) {
			trackers[jj].reset();
		}
		trackers[0].flagB = 0;
		trackers[0].countC = 27000;
		trackers[0].countD = 800;
		trackers[0].countE = 100;
		// An angle of 27000 / 100 = 270 at radius 800 places the player near (0, -800).
		trackers[0].trackA.first = trackers[0].countD * cos(trackers[0].countC/100) >> 10;
		trackers[0].trackA.second = trackers[0].countD * sin(trackers[0].countC/100) >> 10;
		trackers[0].trackA.third = viewDepth - 1000;
		trackers[0].flagA = 0;
		for(int jj = 0; jj < 6; jj++) {
			bullet[jj].velocity.copyFrom(trackers[0].trackA);
			bullet[jj].layer = 1;
		}

		shotCount = 0;

		for(int jj = 0; jj < 10; jj++) {
			spriteStates[jj].reset();
		}

		spriteIndex = 8;
		for(int jj = 0; jj < 10; jj++) {
			initSprite(jj);
			if (jj == 0) spriteStates[0].blend = viewDepth - 3000;
		}
		for(int i1 = 0; i1 < 20; ++i1)
			behavior[i1].shape = -1;
		// ring
		for(int jj = 0; jj < 3; jj++) {
			ringContexts[jj].reset();
		}
		ringAngle = 0;
		initRing(ringContexts[0], ringContexts[0].headKey, 8, 80, ringAngle, 2);
		// Halving every other point turns the 8-point ring into a star whose points alternate
		// between radius 80 and 40.
		for(int jj = 0; jj < ringContexts[0].stateA; jj += 2) {
			// every other point at half radius
			ringContexts[0].keys[jj].first /= 2;
			ringContexts[0].keys[jj].second /= 2;
		}
		initRing(ringContexts[1], ringContexts[0].headKey, 5, 80, 0, 2);
		initRing(ringContexts[2], ringContexts[0].headKey, 4, 80, ringAngle, 2);
	}

	boolean loadResources8()
	{
		skyColor = packRgb(255, 185, 193);
		setColor(skyColor);
		fillRect(bufferGc, 0, 0, viewWidth, viewHeight);

		walkK = 0;
		obstacles[0].x = viewCenterX;
		obstacles[0].y = viewCenterY;

		// loadedFlags[6] makes i_G0 to i_G9 load only on the first call.
		if (loadedFlags[6] == 0) {
			for(int jj = 0; jj < 10; jj++) {
				imageName = "i_G" + jj;
				spriteImages[jj] = loadImage(imageName);
			}
			loadedFlags[6] = 1;
		}

		cue.x = 300;
		cue.y = 300;
		return true;
	}

}
