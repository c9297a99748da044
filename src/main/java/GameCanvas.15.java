import app.state.Attributes;
import app.state.CombatStats;
import app.state.Coords;
import app.state.GameState;
import app.state.Model;
import app.state.Profile;
import app.state.Slots;
import app.state.Tracker;
import app.state.Vector3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tunnel run and generates its segments; segmentOrder lists segment indices from
 * farthest (position 0, where advanceSegment builds) to nearest.
 */
class GameCanvas extends Canvas implements Runnable
{
	Graphics frameGraphics;
	Graphics backgroundGraphics;
	Coords analogue;
	Coords analogue2;
	Coords analogue3;
	public final int[] presetTable;
	Attributes superfield;
	Slots superfield2;
	GameState[] common2;
	int screenWidth;
	int screenHeight;
	int centerX;
	int centerY;
	int phase;
	byte sceneMode;
	int backgroundState;
	int introCounter;
	int frameCounter;
	Model model;
	int multiplayer;
	int colorScheme;
	int gameType;
	int nextState;
	Tracker[] playerStats;
	int patternCount;
	int auxValue;
	int level;
	int itemsReady;
	int itemCooldown;
	int itemInterval;
	int itemSpread;
	int[] segmentOrder;
	int[] segmentDepth;
	int preferredObstacle;
	int speed;
	int switchValue;
	int[] rowBuffer;
	int[] workArray;
	int distance;
	int elapsed;
	int recordValue;
	int bonusCount;
	int comboCount;
	Profile[] segments;
	int radius;
	int segmentSpacing;
	int colorStep;
	int colorIndex;
	boolean rotating;
	int specialType;
	int curveDirX;
	int curveX;
	int curveDirY;
	int curveY;
	int curveLimitX;
	int curveSpeedX;
	int curveLimitY;
	int curveSpeedY;
	int spinDirection;
	int spinSpeed;
	int spinTarget;
	int driftX;
	int driftY;
	int obstacleType;
	int obstacleCount;
	int patternLength;
	int obstacleLane;
	int[] itemIcons;
	int itemSlots;
	int itemsCollected;
	int highlightedItem;
	int[] playerMarkers;
	CombatStats[] combat;
	public final int[][] segmentColors;
	public final int[][] specialColors;
	public final int[][] altSegmentColors;
	int mode;
	int selection;
	int subSelection;
	int countdown;
	int hitX;
	int hitY;
	int hitFrame;
	int hitPlayer;
	int backgroundColor;
	int angle;
	Coords[] backgroundOffsets;
	Image[] digitImages;
	Image mainImage;
	Image[] arrowImages;
	Image hudImage;
	Image barImage;
	Image[] itemImages;
	Image emptySlotImage;
	Image[] hitImages;
	Image[] markerImages;
	Image overlayImage;
	Image[] backgroundImages;
	Image[] effectImages;
	Image[] frameImages;
	Image[] extraImages;
	int activeIndex;
	int pageIndex;
	Image[] iconImages;
	Image[] shieldImages;
	Image[] fontImages;
	Image[] characterImages;
	int[] powerTimers;
	static int[] starOffsetX = {-99, -7, 96, 101};
	static int[] starOffsetY = {-41, -147, -70, 33};
	int pulseFrame;
	int[] twinkleTimers;
	int moveCount;
	String message;
	public final int presetValue;
	public final int presetLimit;
	Vector3 tempVector;

	/**
	 * Draw order matters: background, then tunnel and players, then HUD, each painting over the
	 * last.
	 */
	void drawGame()
	{
		beginFrame();
		drawBackground();
		drawSegments();
		if (playerMarkers[0] >= 0)
		{
			drawConnector(common2[0].bodyParts[0].projected.x, common2[0].bodyParts[0].projected.y, 50, screenHeight - 20, 5, playerMarkers[0]);
		}
		if (multiplayer == 1)
		{
			int markerX;
			if (gameType == 0)
			{
				markerX = screenWidth - 50;
			}
			else
			{
				markerX = 50;
			}
			if (playerMarkers[1] >= 0)
			{
				drawConnector(common2[1].bodyParts[0].projected.x, common2[1].bodyParts[0].projected.y, markerX, screenHeight - 20, 5, playerMarkers[1]);
			}
		}
		if (multiplayer == 1 && gameType == 0)
		{
			// versus HUD: countdown and both health bars
			drawRegion(hudImage, centerX - 12, 5, 24, 24, 0, 15);
			if (countdown == 0)
			{
				drawRegion(hudImage, centerX - 44, 30, 49, 15, 0, 0);
				drawRegion(hudImage, centerX + 5, 30, 42, 15, 47, 0);
			}
			else
			{
				drawNumber(countdown / 100, centerX + 10, 30, 2, digitImages[4]);
			}
			drawRegion(hudImage, 10, screenHeight - 37 - 10, 21, 15, 44, 16);
			drawRegion(hudImage, screenWidth - 33, screenHeight - 37 - 10, 23, 15, 65, 16);
			drawRegion(barImage, centerX - 103, screenHeight - 20 - 10, 3, 9, 91, 10);
			// Each full 10 health is one 10 px cell: health 73 gives 7 cells and a 73 px strip.
			int firstCells = playerStats[0].health / 10;
			for (int i = 0; i < firstCells; i++)
			{
				drawRegion(barImage, centerX - 100 + i * 10, screenHeight - 20 - 10, 10, 9, 93, 10);
			}
			drawRegion(barImage, centerX + 100, screenHeight - 20 - 10, 3, 9, 116, 10);
			// Player 2's cells and strip grow leftwards from centerX + 100, mirroring player 1.
			int secondCells = playerStats[1].health / 10;
			for (int i = 0; i < secondCells; i++)
			{
				drawRegion(barImage, centerX + 90 - i * 10, screenHeight - 20 - 10, 10, 9, 107, 10);
			}
			if (combat[0].powerState == 1)
			{
				setColor(255, 192, 128);
			}
			else if (playerStats[0].hitTimer > 0)
			{
				setColor(128, 128, 128);
			}
			else
			{
				setColor(255, 0, 0);
			}
			fillRect(centerX - 100, screenHeight - 17 - 10, playerStats[0].health, 3);
			if (combat[1].powerState == 1)
			{
				setColor(128, 192, 255);
			}
			else if (playerStats[1].hitTimer > 0)
			{
				setColor(128, 128, 128);
			}
			else
			{
				setColor(0, 0, 255);
			}
			fillRect(centerX + 100 - playerStats[1].health, screenHeight - 17 - 10, playerStats[1].health, 3);
			drawRegion(hudImage, centerX - 103 + playerStats[0].health, screenHeight - 23 - 10, 7, 15, 37, 16);
			drawRegion(markerImages[1], centerX - 106 + playerStats[0].health, screenHeight - 40 - 10, 13, 15, 0, 0);
			if (phase == 3)
			{
				drawImage(overlayImage, 0, screenHeight, 4096);
			}
		}
		else
		{
			for (int i = 0; i < itemSlots; i++)
			{
				if (itemsCollected > i)
				{
					// The highlighted slot, or every slot when highlightedItem is 9, is raised by
					// 4 px.
					if (highlightedItem != i && highlightedItem != 9)
					{
						drawRegion(itemImages[itemIcons[i]], 5 + i * 20, screenHeight - 21 - 20, 19, 19, 0, 0);
					}
					else
					{
						drawRegion(itemImages[itemIcons[i]], 5 + i * 20, screenHeight - 25 - 20, 19, 19, 0, 0);
					}
				}
				else
				{
					drawRegion(emptySlotImage, 5 + i * 20, screenHeight - 20 - 20, 19, 18, 0, 0);
				}
			}
			// The highlight lasts one frame and must be set again before each draw.
			highlightedItem = -1;
			if (itemsReady == 1 && itemSlots == itemsCollected)
			{
				// Bobs the arrows by 0, 2 or 4 px in a three-frame cycle.
				int bob = frameCounter % 3 * 2;
				if (multiplayer == 0 && gameType == 1)
				{
					drawImage(arrowImages[1], 95, screenHeight - 40 + bob, 256);
					drawImage(arrowImages[0], 80, screenHeight - 50 + bob, 256);
				}
				else
				{
					drawImage(arrowImages[1], 55, screenHeight - 40 + bob, 256);
					drawImage(arrowImages[0], 40, screenHeight - 50 + bob, 256);
				}
			}
			drawStatus();
		}
		drawMessages();
		drawScore(screenWidth - 70, 40);
		finishFrame();
	}

	/**
	 * backgroundState: 0 fills and caches the plain colour, 1 slides the fixed decorations in and
	 * bakes them into the cache once the slide ends, 2 draws the animated layer over the cache, 3
	 * only restores the cache.
	 */
	void drawBackground()
	{
		if (backgroundState == 3)
		{
			// copyGraphics takes the destination first, so this restores the cached background.
			copyGraphics(frameGraphics, 0, 0, screenWidth, screenHeight, backgroundGraphics, 0, 0);
		}
		else
		{
			if (backgroundState == 0)
			{
				setPackedColor(backgroundColor);
				fillGraphics(frameGraphics, 0, 0, screenWidth, screenHeight);
				copyGraphics(backgroundGraphics, 0, 0, screenWidth, screenHeight, frameGraphics, 0, 0);
				backgroundState = 1;
				backgroundOffsets[0].x = centerX;
				backgroundOffsets[0].y = centerY;
				for (int i = 0; i < 4; i++)
				{
					twinkleTimers[i] = random(20, 30);
				}
			}
			else
			{
				copyGraphics(frameGraphics, 0, 0, screenWidth, screenHeight, backgroundGraphics, 0, 0);
			}
			angle++;
			// Only one 360 is removed, and the rays below add more, so angle can briefly exceed
			// 360.
			if (angle > 360)
			{
				angle -= 360;
			}
			int shift;
			if (sceneMode == 0)
			{
				shift = 0;
			}
			else if (phase == 1)
			{
				// During the intro the layers start offset by 30 - introCounter steps and slide
				// into place, each at its own rate per step.
				shift = 30 - introCounter;
			}
			else
			{
				shift = 0;
			}
			if (backgroundState == 1)
			{
				analogue.x = backgroundOffsets[0].x + shift * 10;
				analogue.y = backgroundOffsets[0].y + shift * 3;
				drawImage(backgroundImages[7], analogue.x + 17, analogue.y - 150, 256);
				drawImage(backgroundImages[7], analogue.x - 78, analogue.y + 77, 256);
				drawImage(backgroundImages[7], analogue.x - 120, analogue.y + 97, 256);
				drawImage(backgroundImages[7], analogue.x + 79, analogue.y - 35, 256);
				// Once in place the decorations are copied into the cache so they are not drawn
				// again.
				if (shift == 0)
				{
					copyGraphics(backgroundGraphics, 0, 0, screenWidth, screenHeight, frameGraphics, 0, 0);
					backgroundState = 2;
				}
			}
			// twinkling stars, wrapped around the screen edges
			for (int i = 0; i < 4; i++)
			{
				analogue.x = backgroundOffsets[0].x + shift * 7 + starOffsetX[i];
				analogue.y = backgroundOffsets[0].y + shift * 5 + starOffsetY[i];
				// A single add or subtract per axis assumes the point is less than one screen size
				// outside.
				if (analogue.x < 0)
				{
					analogue.x += screenWidth;
				}
				if (analogue.x > screenWidth)
				{
					analogue.x -= screenWidth;
				}
				if (analogue.y < 0)
				{
					analogue.y += screenHeight;
				}
				if (analogue.y > screenHeight)
				{
					analogue.y -= screenHeight;
				}
				// A star shows image 8 while counting down, 9 one frame before zero, 10 at zero,
				// then restarts its timer.
				if (twinkleTimers[i] == 0)
				{
					drawImage(backgroundImages[10], analogue.x, analogue.y, 65552);
					twinkleTimers[i] = random(20, 30);
				}
				else if (twinkleTimers[i] == 1)
				{
					drawImage(backgroundImages[9], analogue.x, analogue.y, 65552);
				}
				else
				{
					drawImage(backgroundImages[8], analogue.x, analogue.y, 65552);
				}
				twinkleTimers[i]--;
			}
			analogue.x = backgroundOffsets[0].x + shift * 8 - 103 + (10 * cos(angle) >> 10);
			analogue.y = backgroundOffsets[0].y + shift * 3 - 11 + (5 * sin(angle) >> 10);
			if (analogue.x < 0)
			{
				analogue.x += screenWidth;
			}
			if (analogue.x > screenWidth)
			{
				analogue.x -= screenWidth;
			}
			if (analogue.y < 0)
			{
				analogue.y += screenHeight;
			}
			if (analogue.y > screenHeight)
			{
				analogue.y -= screenHeight;
			}
			drawImage(backgroundImages[5], analogue.x, analogue.y, 256);
			analogue.x = backgroundOffsets[0].x + shift * 7 + 89 - (7 * sin(angle + 30) >> 10);
			analogue.y = backgroundOffsets[0].y + shift * 5 - 96 + (4 * cos(angle) >> 10);
			if (analogue.x < 0)
			{
				analogue.x += screenWidth;
			}
			if (analogue.x > screenWidth)
			{
				analogue.x -= screenWidth;
			}
			if (analogue.y < 0)
			{
				analogue.y += screenHeight;
			}
			if (analogue.y > screenHeight)
			{
				analogue.y -= screenHeight;
			}
			drawImage(backgroundImages[6], analogue.x, analogue.y, 256);
			// With sceneMode 0 everything drawn so far is cached, and state 3 freezes the
			// background from the next frame on.
			if (sceneMode == 0)
			{
				copyGraphics(backgroundGraphics, 0, 0, screenWidth, screenHeight, frameGraphics, 0, 0);
				backgroundState = 3;
			}
			else
			{
				// Rays and pulse are centred on position 5, the farthest segment drawSegments
				// paints.
				analogue.set(segments[segmentOrder[5]].projectedCenter);
				setColor(3, 158, 200);
				// With the increment above, speed 128 turns the rays 4 degrees per frame.
				angle += 1 + (speed >> 6);
				// rays around the tunnel's far end
				for (int i = 0; i < 12; i++)
				{
					analogue2.x = cos(i * 30 + angle) >> 1;
					analogue2.y = sin(i * 30 + angle) >> 1;
					analogue3.x = analogue.x + analogue2.x;
					analogue3.y = analogue.y + analogue2.y;
					drawLine(analogue.x, analogue.y, analogue3.x, analogue3.y);
				}
				drawImage(backgroundImages[pulseFrame], analogue.x, analogue.y, 65552);
				if (pulseFrame < 4)
				{
					pulseFrame++;
				}
				else
				{
					pulseFrame = 0;
				}
				if (backgroundState == 2)
				{
					// The starfield drifts by a fiftieth of the gap between the screen centre and
					// the tunnel end; integer division means gaps under 50 px move nothing.
					backgroundOffsets[0].x += (centerX - analogue.x) / 50;
					backgroundOffsets[0].y += (centerY - analogue.y) / 50;
					if (backgroundOffsets[0].x < 0)
					{
						backgroundOffsets[0].x += screenWidth;
					}
					if (backgroundOffsets[0].x > screenWidth)
					{
						backgroundOffsets[0].x -= screenWidth;
					}
					if (backgroundOffsets[0].y < 0)
					{
						backgroundOffsets[0].y += screenHeight;
					}
					if (backgroundOffsets[0].y > screenHeight)
					{
						backgroundOffsets[0].y -= screenHeight;
					}
				}
			}
		}
	}

	/**
	 * Paints positions 5 to 28 far to near so nearer rims cover farther ones; the five farthest
	 * and the nearest are never drawn, and a depth of 500 or more is skipped.
	 */
	void drawSegments()
	{
		Vector3 point = new Vector3();
		for (int i = 5; i < 29; i++)
		{
			int index = segmentOrder[i];
			if (segmentDepth[index] < 500)
			{
				if (segments[segmentOrder[i]].kind >= 2)
				{
					setPackedColor(segments[index].fillColor);
					fillPolygon(segments[index].shape.xPoints, segments[index].shape.yPoints, segments[index].shape.pointCount);
				}
				setPackedColor(segments[index].color);
				drawRim(segments[index].topLeft.x, segments[index].topLeft.y, segments[index].bottomRight.x, segments[index].bottomRight.y);
				drawSegment(segmentOrder[i]);
				// players are drawn between the segments at this depth
				if (i == 27)
				{
					// Skips every third frame while hitTimer runs, so the player blinks; a timer
					// of 0 always draws.
					if (playerStats[0].hitTimer % 3 != 1)
					{
						drawPlayer(common2[0], superfield2, superfield);
					}
					if (multiplayer == 1)
					{
						if (playerStats[1].hitTimer % 3 != 1)
						{
							drawPlayer(common2[1], superfield2, superfield);
						}
						// The dot marks a point two direction steps behind the player, projected
						// to the screen.
						point.x = common2[0].position.x - common2[0].motion.direction.x * 2;
						point.y = common2[0].position.y - common2[0].motion.direction.y * 2;
						point.z = common2[0].position.z - common2[0].motion.direction.z * 2;
						analogue.set(project(point, superfield, superfield2));
						setColor(255, 0, 0);
						fillArc(analogue.x - 4, analogue.y - 4, 9, 9, 0, 360);
						if (playerStats[0].state == 2 && powerTimers[0] > 0)
						{
							// Three shield icons 120 degrees apart circle on a 20 by 10 px
							// ellipse, moving 30 degrees per hitTimer tick, a full turn every 12
							// ticks.
							int orbit = playerStats[0].hitTimer % 12 * 30;
							analogue2.x = analogue.x + (20 * cos(orbit) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
							analogue2.x = analogue.x + (20 * cos(orbit + 120) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit + 120) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
							analogue2.x = analogue.x + (20 * cos(orbit + 240) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit + 240) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
						}
						point.x = common2[1].position.x - common2[1].motion.direction.x * 2;
						point.y = common2[1].position.y - common2[1].motion.direction.y * 2;
						point.z = common2[1].position.z - common2[1].motion.direction.z * 2;
						analogue.set(project(point, superfield, superfield2));
						setColor(0, 0, 255);
						fillArc(analogue.x - 3, analogue.y - 3, 7, 7, 0, 360);
						if (playerStats[1].state == 2 && powerTimers[0] > 0)
						{
							int orbit = playerStats[1].hitTimer % 12 * 30;
							analogue2.x = analogue.x + (20 * cos(orbit) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
							analogue2.x = analogue.x + (20 * cos(orbit + 120) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit + 120) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
							analogue2.x = analogue.x + (20 * cos(orbit + 240) >> 10);
							analogue2.y = analogue.y + (10 * sin(orbit + 240) >> 10);
							drawRegion(shieldImages[1], analogue2.x - 7, analogue2.y - 7, 15, 15, 44, 41);
						}
					}
					if (hitPlayer >= 0)
					{
						hitX = common2[hitPlayer].bodyParts[0].projected.x;
						hitY = common2[hitPlayer].bodyParts[0].projected.y;
						drawImage(hitImages[hitFrame], hitX, hitY, 65552);
						hitFrame++;
						// The hit effect runs five frames, then hitPlayer -1 turns it off.
						if (hitFrame == 5)
						{
							hitFrame = 0;
							hitPlayer = -1;
						}
					}
				}
			}
		}
	}

	void initTunnel(int radius, int segmentSpacing, boolean rotating, int specialType)
	{
		Vector3 point = new Vector3();
		this.segmentSpacing = segmentSpacing;
		this.radius = radius;
		this.rotating = rotating;
		this.specialType = specialType;
		distance = 0;
		elapsed = 0;
		recordValue = 10000;
		bonusCount = 0;
		comboCount = 0;
		curveX = 0;
		curveDirX = 0;
		curveY = 0;
		curveDirY = 0;
		curveSpeedX = 0;
		curveLimitX = 0;
		curveSpeedY = 0;
		curveLimitY = 0;
		if (!this.rotating)
		{
			spinSpeed = 0;
			spinDirection = 0;
		}
		else
		{
			spinSpeed = 1;
			spinDirection = 1;
		}
		spinTarget = 0;
		driftY = 0;
		driftX = 0;
		for (int i = 0; i < 30; i++)
		{
			segments[i].reset();
		}
		segments[0].center.x = 0;
		segments[0].center.y = 0;
		segments[0].center.z = 0;
		for (int i = 1; i < 30; i++)
		{
			segments[i].kind = 0;
			segments[i].center.x = segments[i - 1].center.x;
			segments[i].center.y = segments[i - 1].center.y;
			segments[i].center.z = segments[i - 1].center.z - this.segmentSpacing;
		}
		colorIndex = 0;
		colorStep = 1;
		point.x = this.radius;
		point.y = 0;
		point.z = 0;
		for (int i = 0; i < 30; i++)
		{
			// Position 0 holds segment 29, the farthest at -29 spacings; position 29 holds segment
			// 0 at the origin.
			segmentOrder[i] = 29 - i;
			segments[segmentOrder[i]].angle = 0;
			segments[segmentOrder[i]].offset.set(point);
			for (int j = 0; j < 3; j++)
			{
				segments[i].obstacles[j] = -1;
			}
			if (i == 0)
			{
				// Segment 0 gets colour 0; the rest take colour rows 0,1,2,3,2,1,0,... so each
				// colour table needs four rows.
				segments[i].color = 0;
			}
			else
			{
				if (colorScheme == 1)
				{
					segments[i].color = rgb(altSegmentColors[colorIndex][0], altSegmentColors[colorIndex][1], altSegmentColors[colorIndex][2]);
				}
				else
				{
					segments[i].color = rgb(segmentColors[colorIndex][0], segmentColors[colorIndex][1], segmentColors[colorIndex][2]);
				}
				// the colour index bounces between 0 and 3
				colorIndex += colorStep;
				if (colorIndex == 0 || colorIndex == 3)
				{
					colorStep *= -1;
				}
			}
			// Segments 3-5 and 18-20 become special, using specialColors rows 0 to 2, so that
			// table needs three rows.
			int slot = segmentOrder[i] % 15;
			if (slot >= 3 && slot <= 5)
			{
				segments[segmentOrder[i]].kind = this.specialType;
				segments[segmentOrder[i]].phase = 0;
				segments[segmentOrder[i]].extent = this.radius + 1000;
				segments[segmentOrder[i]].fillColor = rgb(specialColors[slot - 3][0], specialColors[slot - 3][1], specialColors[slot - 3][2]);
			}
		}
	}

	void advanceSegment(int variant)
	{
		Vector3 point = new Vector3();
		int curveRange;
		// Curve amplitude shrinks with level: level 0 gives 500, level 9 gives 455, level 10 drops
		// to 430.
		if (level < 10)
		{
			curveRange = 500 - level * 5;
		}
		else
		{
			curveRange = 450 - level * 2;
		}
		curveSpeedX = 2 + level / 6;
		updateSpeed();
		switch (curveDirX)
		{
			case -1:
				if (curveX < -curveLimitX)
				{
					curveSpeedX = random(curveSpeedX, 9) * 2;
					curveLimitX = random(0, curveRange);
					curveDirX *= -1;
				}
				break;
			case 0:
				// Direction 0 means no curve has started; the first call picks a direction, speed
				// and limit.
				curveDirX = random(0, 2) * 2 - 1;
				curveSpeedX = random(curveSpeedX, 9) * 2;
				curveLimitX = random(0, curveRange);
				break;
			case 1:
				if (curveX > curveLimitX)
				{
					curveSpeedX = random(curveSpeedX, 9) * 2;
					curveLimitX = random(0, curveRange);
					curveDirX *= -1;
				}
				break;
			default:
				break;
		}
		switch (curveDirY)
		{
			case -1:
				if (curveY < -curveLimitY)
				{
					curveSpeedY = random(2, 5) * 2;
					curveLimitY = random(0, curveRange);
					curveDirY *= -1;
				}
				break;
			case 0:
				curveDirY = random(0, 2) * 2 - 1;
				curveSpeedY = random(2, 5) * 2;
				curveLimitY = random(0, curveRange);
				break;
			case 1:
				if (curveY > curveLimitY)
				{
					curveSpeedY = random(2, 5) * 2;
					curveLimitY = random(0, curveRange);
					curveDirY *= -1;
				}
				break;
			default:
				break;
		}
		curveX += curveSpeedX * curveDirX;
		curveY += curveSpeedY * curveDirY;
		// curveX and curveY accumulate, so each new centre is offset from the previous one and the
		// tunnel bends.
		segments[segmentOrder[0]].center.x = segments[segmentOrder[1]].center.x + curveX;
		segments[segmentOrder[0]].center.y = segments[segmentOrder[1]].center.y + curveY;
		segments[segmentOrder[0]].center.z = segments[segmentOrder[1]].center.z - segmentSpacing;
		if (rotating)
		{
			if (level == 0)
			{
				spinTarget = 0;
			}
			else if (spinTarget == segments[segmentOrder[0]].angle)
			{
				spinSpeed = (level >> 3) + 1;
				spinDirection *= -1;
				int turn = random(30, 50);
				spinTarget = (segments[segmentOrder[1]].angle + spinDirection * spinSpeed * turn) % 360;
			}
			point.x = radius;
			point.y = 0;
			point.z = 0;
			segments[segmentOrder[0]].angle = (segments[segmentOrder[1]].angle + spinDirection * spinSpeed) % 360;
			segments[segmentOrder[0]].offset.set(rotate(point, segments[segmentOrder[0]].angle));
		}
		segments[segmentOrder[0]].color = rgb(segmentColors[colorIndex][0], segmentColors[colorIndex][1], segmentColors[colorIndex][2]);
		colorIndex += colorStep;
		if (colorIndex == 0 || colorIndex == 3)
		{
			colorStep *= -1;
		}
		// Index % 15 == 5 means index 5 or 20, so subtracting j up to 2 stays within 3..20 and
		// marks this segment and the two below it as kind 8.
		if (segmentOrder[0] % 15 == 5)
		{
			for (int j = 0; j < 3; j++)
			{
				segments[segmentOrder[0] - j].kind = 8;
				segments[segmentOrder[0] - j].phase = 0;
				segments[segmentOrder[0] - j].extent = radius * 3;
				segments[segmentOrder[0] - j].fillColor = rgb(specialColors[j][0], specialColors[j][1], specialColors[j][2]);
			}
		}
		// Variant 1 only shapes the segment: no obstacles are placed, and itemCooldown and
		// patternLength keep their values.
		if (variant == 1)
		{
			return;
		}
		// start a new obstacle pattern or keep placing the current one
		if (patternLength == 0)
		{
			int lane = random(0, 3);
			if (obstacleLane == lane)
			{
				// With random(1, 3) giving 1 or 2, this picks a lane different from the previous
				// pattern's.
				obstacleLane = (lane + random(1, 3)) % 3;
			}
			else
			{
				obstacleLane = lane;
			}
			// The chance of an obstacle pattern falls with level; otherwise, or when patternCount
			// is used up, a type-5 run starts and patternCount is refilled from a base of 8 -
			// level / 4, which is 6 at level 8.
			if (random(0, 100) <= 70 - level && patternCount > 0)
			{
				if (random(0, 100) < 40 - level && preferredObstacle != -1)
				{
					obstacleType = preferredObstacle;
				}
				else if (multiplayer == 0 && gameType == 1)
				{
					// Java division truncates, so levels 0 to 8 all give an upper bound of 2 here.
					obstacleType = random(0, 2 + (level - 4) / 5);
				}
				else
				{
					obstacleType = random(0, 2 + level / 7);
				}
				obstacleCount = 1 + random(0, 2);
				// patternLength counts the obstacle segments plus the empty ones after them; this
				// setup call itself uses up one step.
				patternLength = obstacleCount + random(0, 3);
			}
			else
			{
				patternCount = 8 - level / 4 + random(0, 5);
				obstacleType = 5;
				obstacleCount = 1 + random(0, 2);
				patternLength = obstacleCount + random(0, 2);
			}
			if (patternCount > 0)
			{
				patternCount--;
			}
		}
		else
		{
			for (int j = 0; j < 3; j++)
			{
				if (j == obstacleLane && obstacleCount > 0)
				{
					// An item (10) replaces the obstacle whenever the cooldown has run out; the
					// cooldown then restarts.
					if (itemCooldown == 0)
					{
						segments[segmentOrder[0]].obstacles[j] = 10;
						itemCooldown = itemInterval + random(0, itemSpread);
					}
					else
					{
						segments[segmentOrder[0]].obstacles[j] = obstacleType;
					}
					obstacleCount--;
				}
				else
				{
					segments[segmentOrder[0]].obstacles[j] = -1;
				}
			}
		}
		if (itemCooldown > 0)
		{
			itemCooldown--;
		}
		// patternLength is set to at least 1, so after this decrement it never goes below 0, and
		// reaching 0 triggers the next pattern setup.
		patternLength--;
	}
}
