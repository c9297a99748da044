import app.state.Frame;
import app.state.Slots;
import app.state.Attributes;
import app.state.Vector3;
import app.state.Placement;
import app.state.Transform;
import app.state.GameState;
import app.state.GameState2;
import app.state.Coords;
import app.state.UnitState;
import app.state.SaveRecord;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	Graphics graphics;
	Graphics screenGraphics;
	Graphics bufferGraphics;
	int frameIndex;
	Coords pointC;
	public final int[] comboLimit;
	public final int[] bonusGainA;
	SaveRecord[] frames;
	int screenW;
	int screenH;
	// Draw target: 0 = screenGraphics, otherwise bufferGraphics
	int drawTarget;
	int battleTimer;
	int effectIndex;
	Placement[] bones;
	int posX;
	int posY;
	int pendingEffect;
	int pendingCount;
	int effectTimer;
	int effectStep;
	Image background;
	Image flagImage;
	Image[] images;
	Image[] carSprites;
	int frameIndex2;
	int cameraHeight;
	int hudStep;
	int hudOffset;
	public final int maxLevels;
	public final int screenH2;
	public final int gameW;
	int phase;
	public final int phaseCount;
	public final int stageCount;
	public final int roundCount;
	Vector3 rankTable;
	Vector3 cameraPos;
	Vector3 countB;
	Vector3 countC;
	int[][] ringCounts;
	/**
	 * Approximates the length of (x, y, z) without a square root. After the three swaps z holds
	 * the largest magnitude and x the smallest, and the result is z + 11/32 y + 1/4 x. The <<10
	 * keeps ten fractional bits until the final >>10, which applies to the whole sum because +
	 * binds tighter than >>. Example (3, 4, 0): 4096 + 11*96 + 0 = 5152, and 5152 >> 10 = 5.
	 * Magnitudes must stay below 2^21 or the <<10 overflows.
	 */
	int computeDepth(int x, int y, int z) {
        x = abs(x) << 10;
        y = abs(y) << 10;
        z = abs(z) << 10;
        int a;
        if (y < x) {
            a = x;
            x = y;
            y = a;
        }
        if (z < y) {
            a = y;
            y = z;
            z = a;
        }
        if (y < x) {
            a = x;
            x = y;
            y = a;
        }
        return z + 11 * (y >> 5) + (x >> 2) >> 10;
    }
	int interpolateAngle(int angle) {
        // angle / 100 picks the table entry and the remainder blends linearly toward the next one.
        // Example: 4550 lies halfway between sin(45) and sin(46).
        int i = angle / 100;
        return sin(i) + (sin(i + 1) - sin(i)) * (angle % 100) / 100;
    }
	int cosine(int angle) {
		// cos(a) = sin(a + 90 degrees). 9000 moves the table index by 90 steps in the hundredths
		// used by interpolateAngle.
		return interpolateAngle(angle + 9000);
	}
	void setVector(Vector3 vector, int x, int y, int z) {
		vector.first = x;
		vector.second = y;
		vector.third = z;
	}
	Transform buildMatrix(int length, Vector3 directionZ, Vector3 directionX)// builds orthonormal rotation matrix from approach vector
	{
		Transform matrix = new Transform();
		matrix.scale.copyFrom(directionZ);
		matrix.scale.copyFrom(scaleToLength(length, matrix.scale));     // Z axis: the direction vector scaled to length
		matrix.position.copyFrom(crossVectors(directionX, matrix.scale));// X axis
		// A zero cross product means directionX is parallel to Z. In that case X falls back to
		// (length, 0, 0).
		if ((matrix.position.first == 0) && (matrix.position.second == 0) && (matrix.position.third == 0)) {
			matrix.position.first = length;   // Fallback when the X axis is degenerate
		} else {
			matrix.position.copyFrom(scaleToLength(length, matrix.position));
		}
		// Y = Z x X. Swapping the operands negates Y and mirrors every transformed model.
		matrix.rotation.copyFrom(crossVectors(matrix.scale, matrix.position));// Y axis
		matrix.rotation.copyFrom(scaleToLength(length, matrix.rotation));
		return matrix;
	}
	void transformModel(UnitState unit, Transform matrix) {
		cameraPos.first = unit.target.pivot[0];
		cameraPos.second = unit.target.pivot[1];
		cameraPos.third = unit.target.pivot[2];
		for (int i = 0; i < unit.target.vertexCount; i++) {
			// rankTable, cameraPos and countB are shared scratch vectors. These transforms are not
			// reentrant, and each result is copied out at once.
			rankTable.copyFrom(addVectors(unit.target.vertices[i], unit.target.center));
			unit.skills[i].copyFrom(combineTransform(cameraPos, rankTable, unit.speed, unit.range, unit.cooldown));
			unit.skills[i].copyFrom(addVectors(unit.skills[i], unit.effects));
			rankTable.copyFrom(addVectors(unit.skills[i], unit.weapon));
			// Columns are position = X, rotation = Y, scale = Z, as set by buildMatrix. The >>7
			// divides by 128, so axes of length 128 keep model scale.
			unit.skills[i].first = (((rankTable.first * matrix.position.first) + (rankTable.second * matrix.rotation.first) + (rankTable.third * matrix.scale.first)) >> 7);
			unit.skills[i].second = (((rankTable.first * matrix.position.second) + (rankTable.second * matrix.rotation.second) + (rankTable.third * matrix.scale.second)) >> 7);
			unit.skills[i].third = (((rankTable.first * matrix.position.third) + (rankTable.second * matrix.rotation.third) + (rankTable.third * matrix.scale.third)) >> 7);
			// An arithmetic >>7 rounds toward negative infinity. The increment moves negative
			// results up by one, e.g. -100 >> 7 = -1, then 0.
			if (unit.skills[i].first < 0) {
				Vector3 temp1 = unit.skills[i];
				temp1.first++;
			}
			if (unit.skills[i].second < 0) {
				Vector3 temp2 = unit.skills[i];
				temp2.second++;
			}
			if (unit.skills[i].third < 0) {
				Vector3 temp3 = unit.skills[i];
				temp3.third++;
			}
		}
		// armor is the unit's center run through the same pose. Its z is the part's depth key in
		// renderCharacter, and backfaceCull uses it as the reference point.
		unit.armor.copyFrom(combineTransform(cameraPos, unit.target.center, unit.speed, unit.range, unit.cooldown));
		unit.armor.copyFrom(addVectors(unit.armor, unit.effects));
		rankTable.copyFrom(addVectors(unit.armor, unit.weapon));
		unit.armor.first = (((rankTable.first * matrix.position.first) + (rankTable.second * matrix.rotation.first) + (rankTable.third * matrix.scale.first)) >> 7);
		unit.armor.second = (((rankTable.first * matrix.position.second) + (rankTable.second * matrix.rotation.second) + (rankTable.third * matrix.scale.second)) >> 7);
		unit.armor.third = (((rankTable.first * matrix.position.third) + (rankTable.second * matrix.rotation.third) + (rankTable.third * matrix.scale.third)) >> 7);
		if (unit.armor.first < 0) {
			Vector3 temp4 = unit.armor;
			temp4.first++;
		}
		if (unit.armor.second < 0) {
			Vector3 temp5 = unit.armor;
			temp5.second++;
		}
		if (unit.armor.third < 0) {
			Vector3 temp6 = unit.armor;
			temp6.third++;
		}
	}
	// Rotates a point around the pivot by the given angles
	Vector3 combineTransform(Vector3 pivot, Vector3 point, int angleX, int angleY,int angleZ) {
		countB.copyFrom(subtractVectors(point, pivot));
		if (angleX != 0) {
			countB.copyFrom(rotateX(countB, angleX));
		}
		if (angleY != 0) {
			countB.copyFrom(rotateY(countB, angleY));
		}
		if (angleZ != 0) {
			countB.copyFrom(rotateZ(countB, angleZ));
		}
		countB.copyFrom(addVectors(countB, pivot));
		return countB;
	}
	void projectPolygons(UnitState unitstate, Vector3 offset, Slots slots, Attributes attributes) {
		for (int i = 0; i < unitstate.target.vertexCount; i++) {
			unitstate.skills[i].copyFrom(addVectors(unitstate.skills[i], offset));
			// Order matters: add the offset, then apply the camera transform, then project.
			// Afterwards skills hold camera space and waypoints hold screen positions, which
			// backfaceCull reads together.
			unitstate.skills[i].copyFrom(transformPoint(slots, unitstate.skills[i]));
			unitstate.waypoints[i].copyFrom(toScreenPos(attributes, unitstate.skills[i]));
		}
		unitstate.armor.copyFrom(addVectors(unitstate.armor, offset));
		unitstate.armor.copyFrom(transformPoint(slots, unitstate.armor));
		unitstate.origin.copyFrom(toScreenPos(attributes, unitstate.armor));
	}
	void transformBones(GameState2 model, UnitState unitstate, Vector3 offset,Transform transform) {
		if (unitstate == null) {
			return;
		}
		// The cards take pivot, angles, swing and weapon offset from the given unit, so they
		// follow its animation.
		cameraPos.first = unitstate.target.pivot[0];
		cameraPos.second = unitstate.target.pivot[1];
		cameraPos.third = unitstate.target.pivot[2];
		for (int i = 0; i < model.modifier.pointCount; i++) {
			rankTable.first = model.modifier.points[i].first + offset.first;
			rankTable.second = model.modifier.points[i].second + offset.second;
			rankTable.third = model.modifier.points[i].third + offset.third;
			model.slots[i].copyFrom(combineTransform(cameraPos, rankTable, unitstate.speed, unitstate.range,unitstate.cooldown));
			model.slots[i].copyFrom(addVectors(model.slots[i], unitstate.effects));
			rankTable.copyFrom(addVectors(model.slots[i], unitstate.weapon));
			model.slots[i].first = (((rankTable.first * transform.position.first) + (rankTable.second * transform.rotation.first) + (rankTable.third * transform.scale.first)) >> 7);
			model.slots[i].second = (((rankTable.first * transform.position.second)+ (rankTable.second * transform.rotation.second)+ (rankTable.third * transform.scale.second)) >> 7);
			model.slots[i].third = (((rankTable.first * transform.position.third) + (rankTable.second * transform.rotation.third)+ (rankTable.third * transform.scale.third)) >> 7);
			if (model.slots[i].first < 0) {
				Vector3 temp7 = model.slots[i];
				temp7.first++;
			}
			if (model.slots[i].second < 0) {
				Vector3 temp8 = model.slots[i];
				temp8.second++;
			}
			if (model.slots[i].third < 0) {
				Vector3 temp9 = model.slots[i];
				temp9.third++;
			}
		}
	}
	void projectModel(GameState2 model, Vector3 offset, Slots slots,Attributes attributes) {
		for (int i = 0; i < model.modifier.pointCount; i++) {
			model.slots[i].first += offset.first;
			model.slots[i].second += offset.second;
			model.slots[i].third += offset.third;
			model.slots[i].copyFrom(transformPoint(slots, model.slots[i]));
			model.cells[i].copyFrom(toScreenPos(attributes, model.slots[i]));
		}
	}
	// Draws the faces of the unit whose normal points towards the viewer
	void backfaceCull(UnitState unitstate) {
		int[] rgb = {0, 0, 0};
		// faceSize must not exceed 10, the size of these arrays.
		int[] xs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] ys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		Vector3 v0 = new Vector3();
		Vector3 v1 = new Vector3();
		Vector3 v2 = new Vector3();
		Vector3 normal = new Vector3();
		for (int i = 0; i < unitstate.target.faceCount; i++) {
			byte vertex = unitstate.target.faceVertices[i][0];
			v0.first = unitstate.waypoints[vertex].x;
			v0.second = unitstate.waypoints[vertex].y;
			v0.third = unitstate.skills[vertex].third;
			vertex = unitstate.target.faceVertices[i][1];
			v1.first = unitstate.waypoints[vertex].x;
			v1.second = unitstate.waypoints[vertex].y;
			v1.third = unitstate.skills[vertex].third;
			vertex = unitstate.target.faceVertices[i][2];
			v2.first = unitstate.waypoints[vertex].x;
			v2.second = unitstate.waypoints[vertex].y;
			v2.third = unitstate.skills[vertex].third;
			normal.first = (((v0.second * (v1.third - v2.third))+ (v1.second * (v2.third - v0.third))+ (v2.second * (v0.third - v1.third))));
			normal.second = (((v0.third * (v1.first - v2.first))+ (v1.third * (v2.first - v0.first))+ (v2.third * (v0.first - v1.first))));
			normal.third = (((v0.first * (v1.second - v2.second))+ (v1.first * (v2.second - v0.second))+ (v2.first * (v0.second - v1.second))));
			// The triple product v0 . (v1 x v2) equals normal . v for every point v on the face's
			// plane. Comparing the reference point against it shows which side that point is on.
			// After the flip the normal always points to the reference point's side, so the
			// winding order in the face data does not matter. These are products of three
			// coordinates; with all magnitudes below about 600 the sum stays within int range.
			int det = (((v0.first * ((v1.second * v2.third)- (v2.second * v1.third)))+ (v1.first* ((v2.second * v0.third)- (v0.second * v2.third)))+ (v2.first* ((v0.second * v1.third)- (v1.second * v0.third)))));
			// This mixes screen x,y from origin with camera z from armor, matching how v0..v2 were
			// built above.
			int dot = (((unitstate.origin.x * normal.first)+ (unitstate.origin.y * normal.second)+ (unitstate.armor.third * normal.third)));
			if (dot < det) {
				normal.first *= -1;
				normal.second *= -1;
				normal.third *= -1;
			}
			if (normal.third < 0) {
				int faceSize = unitstate.target.faceSizes[i];
				for (int j = 0; j < faceSize; j++) {
					vertex = unitstate.target.faceVertices[i][j];
					xs[j] = unitstate.waypoints[vertex].x;
					ys[j] = unitstate.waypoints[vertex].y;
				}
				unpackRgb565(unitstate.target.faceColors[i], rgb);
				setColorRgb(rgb[0], rgb[1], rgb[2]);
				fillPolygon(xs, ys, faceSize);
				// The outline is drawn at half the fill colour, giving a darker edge.
				rgb[0] /= 2;
				rgb[1] /= 2;
				rgb[2] /= 2;
				setColorRgb(rgb[0], rgb[1], rgb[2]);
				drawPolygon(xs, ys, faceSize);
			}
		}
	}
	void sortPolygons(GameState2 model) {
		// pointCount must not exceed 10.
		int[] xs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] ys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int[] rgb = {0, 0, 0};
		for (int i = 0; i < model.modifier.pointCount; i++) {
			xs[i] = model.cells[i].x;
			ys[i] = model.cells[i].y;
		}
		unpackRgb565(model.modifier.color, rgb);
		setColorRgb(rgb[0], rgb[1], rgb[2]);
		fillPolygon(xs, ys, model.modifier.pointCount);
		rgb[0] /= 2;
		rgb[1] /= 2;
		rgb[2] /= 2;
		setColorRgb(rgb[0], rgb[1], rgb[2]);
		drawPolygon(xs, ys, model.modifier.pointCount);
	}
	void initCharacter(GameState pet, SaveRecord record, Frame frame) {
		pet.reset();
		pet.owner = record;
		pet.selected = frame;
		for (int i = 0; i < 8; i++) {
			pet.players[i].target = record.blocks[i];
		}
		for (int i = 0; i < 5; i++) {
			pet.cards[i].modifier = pet.owner.groups[i];
		}
		for (int i = 0; i < 4; i++) {
			// Example: payload 10 gives 0 and payload 0 gives -30. Steps are 3 apart.
			pet.costs[i] = -30 + frame.payload[i] * 3;
		}
		for (int i = 0; i < 3; i++) {
			// Each triple packs three two-digit decimal fields, e.g. 123456 gives 12, 34, 56.
			pet.grid[i][0] = pet.owner.triple[i] / 10000;
			pet.grid[i][1] = (pet.owner.triple[i] / 100) % 100;
			pet.grid[i][2] = pet.owner.triple[i] % 100;
			pet.grid[i][3] = 0;
		}
	}
	void resetCharacter(GameState pet, int turn) {
		pet.turn = turn;
		for (int slot = 0; slot < 8; slot++) {
			// Only slots with padding > 0 take part; the others are left untouched. rank = 1
			// starts each swing in the positive direction.
			if (pet.owner.padding[slot] > 0) {
				pet.players[slot].ammo = 0;
				pet.players[slot].effects.first = 0;
				pet.players[slot].effects.second = 0;
				pet.players[slot].effects.third = 0;
				pet.players[slot].speed = 0;
				pet.players[slot].range = 0;
				pet.players[slot].cooldown = 0;
				pet.players[slot].rank = 1;
			}
		}
	}
	void advanceAnimation(GameState pet) {
		for (int i = 0; i < 8; i++) {
			if ((pet.owner.padding[i] > 0) && (pet.owner.blocks != null)) {
				UnitState unitstate = pet.players[i];
				// ammo is a swing phase stepping by rank (+1 or -1). Once its magnitude exceeds
				// swingLimit the direction reverses. Example: limit 3 gives 1, 2, 3, 4, flip, 3,
				// 2, ... -4, flip. The three angles accumulate with the same sign, so they swing
				// back and forth too.
				unitstate.ammo += unitstate.rank;
				if (abs(pet.players[i].ammo) > pet.players[i].target.swingLimit) {
					UnitState bounced = pet.players[i];
					bounced.rank *= -1;
				}
				UnitState turnedX = pet.players[i];
				turnedX.speed += pet.players[i].target.speedStep * pet.players[i].rank;
				UnitState turnedY = pet.players[i];
				turnedY.range += pet.players[i].target.rangeStep * pet.players[i].rank;
				UnitState turnedZ = pet.players[i];
				turnedZ.cooldown += pet.players[i].target.cooldownStep * pet.players[i].rank;
				Vector3 effects = pet.players[i].effects;
				effects.first = pet.players[i].target.swingOffsets[0] * pet.players[i].ammo;
				effects.second = pet.players[i].target.swingOffsets[1] * pet.players[i].ammo;
				effects.third = pet.players[i].target.swingOffsets[2] * pet.players[i].ammo;
			}
		}
	}
	void renderCharacter(GameState pet, Slots slots, Attributes attributes) {
		// Entries 0..7 are the eight parts and entry 8 is the group of five cards. ringCounts[i]
		// holds {entry, depth}.
		for (int i = 0; i < 9; i++) {
			if (i < 8) {
				if (pet.owner.padding[i] > 0) {
					pet.players[i].target = pet.owner.blocks[i];
					pet.players[i].weapon.copyFrom(pet.owner.rows[i]);
					transformModel(pet.players[i], pet.map);
					projectPolygons(pet.players[i], pet.board, slots,attributes);
				}
				ringCounts[i][1] = pet.players[i].armor.third;
			} else {
				countC.copyFrom(pet.owner.summary);
				for (int card = 0; card < 5; card++) {
					pet.cards[card].modifier = pet.owner.groups[card];
					pet.cards[card].attributes.copyFrom(addVectors(pet.cards[card].modifier.offset, countC));
					transformBones(pet.cards[card], pet.players[0],pet.cards[card].attributes, pet.map);
					projectModel(pet.cards[card], pet.board, slots,attributes);
				}
				// The card group's depth comes from summary scaled by 10 and sent through the same
				// matrix, rounding, board offset and camera transform as the parts.
				countC.first = pet.owner.summary.first * 10;
				countC.second = pet.owner.summary.second * 10;
				countC.third = pet.owner.summary.third * 10;
				pet.clock.first = (((countC.first * pet.map.position.first)
						+ (countC.second * pet.map.rotation.first)
						+ (countC.third * pet.map.scale.first)) >> 7);
				pet.clock.second = (((countC.first * pet.map.position.second)
						+ (countC.second * pet.map.rotation.second)
						+ (countC.third * pet.map.scale.second)) >> 7);
				pet.clock.third = (((countC.first * pet.map.position.third)
						+ (countC.second * pet.map.rotation.third)
						+ (countC.third * pet.map.scale.third)) >> 7);
				if (pet.clock.first < 0) {
					Vector3 vector3 = pet.clock;
					vector3.first++;
				}
				if (pet.clock.second < 0) {
					Vector3 vector3 = pet.clock;
					vector3.second++;
				}
				if (pet.clock.third < 0) {
					Vector3 vector3 = pet.clock;
					vector3.third++;
				}
				pet.clock.first += pet.board.first;
				pet.clock.second += pet.board.second;
				pet.clock.third += pet.board.third;
				pet.clock.copyFrom(transformPoint(slots, pet.clock));
				ringCounts[i][1] = pet.clock.third;
			}
			ringCounts[i][0] = i;
		}
		for (int i = 0; i < 9; i++) { // order the parts by depth
			for (int j = i + 1; j < 9; j++) {
				if (ringCounts[i][1] > ringCounts[j][1]) {
					int swap = ringCounts[i][0];
					ringCounts[i][0] = ringCounts[j][0];
					ringCounts[j][0] = swap;
				} else if (ringCounts[i][1] == ringCounts[j][1]) {
					int distA;
					if (ringCounts[i][0] < 8) {
						distA = abs(pet.players[ringCounts[i][0]].armor.first+ pet.players[ringCounts[i][0]].armor.second);
					} else {
						distA = abs(pet.clock.first + pet.clock.second);
					}
					int distB;
					if (ringCounts[j][0] < 8) {
						distB = abs(pet.players[ringCounts[j][0]].armor.first+ pet.players[ringCounts[j][0]].armor.second);
					} else {
						distB = abs(pet.clock.first + pet.clock.second);
					}
					if (distA < distB) {
						int swap = ringCounts[i][0];
						ringCounts[i][0] = ringCounts[j][0];
						ringCounts[j][0] = swap;
					}
				}
			}
		}
		int i = 0;
		// Entries are drawn in ringCounts order. Entry 8 draws all five cards at once.
		while (i < 9) {
			if (ringCounts[i][0] < 8) {
				if (pet.owner.padding[ringCounts[i][0]] != 0) {
					backfaceCull(pet.players[ringCounts[i][0]]);
				}
			} else {
				for (int card = 0; card < 5; card++) {
					sortPolygons(pet.cards[card]);
				}
			}
			i++;
		}
	}
	byte[] loadResource(String filePath) {
		byte[] buf = null;
		try {
			// The whole resource is read with one read sized by available(). On an exception the
			// stack trace is printed and buf is returned as it stands, null if not yet allocated.
			InputStream is = getClass().getResourceAsStream("/res/" + filePath);
			int size = is.available();
			buf = new byte[size];
			is.read(buf, 0, size);
			is = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buf;
	}
	boolean loadCharacter(SaveRecord record, int modelIndex,boolean loadFromRes) {
		byte[] data = null;
		if (loadFromRes) {
			data = loadResource("data/sdchar" + modelIndex + ".dat");
		}
		// Only loadFromRes fetches data; otherwise record.read is handed null.
		record.read(data, 0);
		record.nameA = characterNames[modelIndex][0];
		record.nameB = characterNames[modelIndex][1];
		for (int i = 0; i < 8; i++) {
			// Stored values carry a bias of 100, e.g. stored 130 becomes 30.
			record.rows[i].second -= 100;
		}
		data = null;
		return true;
	}
	void initPart(Frame frame, int partId, int charIndex,boolean isEnemy) {
		// -1 marks an empty part. Only sizeA is set, and tag and payload keep their old values.
		if (partId == -1) {
			frame.sizeA = -1;
			return;
		}
		frame.sizeA = partId;
		if (isEnemy) {
			frame.tag = 1;
		} else {
			frame.tag = 0;
		}
		frame.tagExtra = 0;
		// These four header values feed costs in initCharacter (-30 + payload * 3).
		frame.payload[0] = frames[charIndex].headerA[0];
		frame.payload[1] = frames[charIndex].headerA[1];
		frame.payload[2] = frames[charIndex].headerA[2];
		frame.payload[3] = frames[charIndex].headerA[3];
	}
	boolean saveCharData() {
		// The buffer must hold all five written records, 2492 bytes each on average. The full
		// 12460 bytes are saved whatever the records used.
		byte[] bytes = new byte[12460];
		int offset = 0;
		for (int i = 0; i < 5; i++) {
			offset += frames[i].write(bytes, offset);
		}
		if (!saveRecord("totChar.dat", bytes, bytes.length)) {
			bytes = null;
			return false;
		}
		bytes = null;
		return true;
	}
	boolean loadCharData() {
		byte[] bytes = null;
		bytes = loadRecord("totChar.dat");
		if (bytes == null) {
			return false;
		}
		int offset = 0;
		for (int i = 0; i < 5; i++) {
			// Records must be read in the same order and with the same lengths that saveCharData
			// writes.
			offset += frames[i].read(bytes, offset);
			if (i < 15) {
				frames[i].nameA = characterNames[i][0];
				frames[i].nameB = characterNames[i][1];
			}
		}
		bytes = null;
		return true;
	}

	// Sets the given RGB colour on both the screen and the buffer graphics.
	void setColor(int argb) {
		// The colour is set on both contexts so it holds whichever one drawTarget selects later.
		screenGraphics.setColor(argb);
		bufferGraphics.setColor(argb);
	}

	// Sets the colour from individual RGB components (0-255) on both the screen
	// and the buffer graphics.
	void setColorRgb(int r, int g, int b) {
		screenGraphics.setColor(r, g, b);
		bufferGraphics.setColor(r, g, b);
	}

	// Packs three 8-bit colour components into a single 0xRRGGBB integer.
	int packRgb(int r, int g, int b) {
		return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}

	// Expands a 16-bit RGB565 pixel value into three 8-bit colour components.
	// Each component is scaled to the 0-255 range:
	//   Red:   top 5 bits shifted right 11, multiplied by 8
	//   Green: middle 6 bits shifted right 5, multiplied by 4
	//   Blue:  bottom 5 bits multiplied by 8
	void unpackRgb565(int rgb565, int[] out) {
		// Example: 65535 gives 248, 252, 248, so full white never reaches 255.
		out[0] = ((rgb565 & 63488) >> 11) * 8; // r
		out[1] = ((rgb565 & 2016) >> 5) * 4;   // g
		out[2] = (rgb565 & 31) * 8;            // b
	}

	// Draws a line between (x1,y1) and (x2,y2) on the current draw target:
	//   screenGraphics when drawTarget == 0, otherwise bufferGraphics.
	void drawLine(int x1, int y1, int x2, int y2) {
		if (drawTarget == 0) {
			screenGraphics.drawLine(x1, y1, x2, y2);
		} else {
			bufferGraphics.drawLine(x1, y1, x2, y2);
		}
	}

	// Same target-aware drawing as drawLine — renders a line segment on the current
	// draw target (screen or buffer).
	void drawSegment(int x1, int y1, int x2, int y2) {
		if (drawTarget == 0) {
			screenGraphics.drawLine(x1, y1, x2, y2);
		} else {
			bufferGraphics.drawLine(x1, y1, x2, y2);
		}
	}

	// Fills a rectangle on the given graphics context.
	void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	// Draws an outlined (not filled) rectangle on the current target.
	// Delegates to the underlying Graphics.drawRect.
	void drawRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			screenGraphics.drawRect(x, y, w, h);
		} else {
			bufferGraphics.drawRect(x, y, w, h);
		}
	}

	// Fills a rectangle on the current draw target.
	void fillTargetRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			fillRect(screenGraphics, x, y, w, h);
		} else {
			fillRect(bufferGraphics, x, y, w, h);
		}
	}

	// Draws a filled arc (pie slice) on the current draw target.
	void fillArc(int x, int y, int w, int h, int startAngle, int sweepAngle) {
		if (drawTarget == 0) {
			screenGraphics.fillArc(x, y, w, h, startAngle, sweepAngle);
		} else {
			bufferGraphics.fillArc(x, y, w, h, startAngle, sweepAngle);
		}
	}

	void drawPolygon(int xs[], int ys[], int n) {
		if (n == 0) {
			return;
		}
		int i = 0;
		// n - 1 edges join consecutive vertices, and the last call closes the outline from the
		// final vertex back to vertex 0.
		while (i <= n - 2) {
			if (drawTarget == 0) {
				screenGraphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
			} else {
				bufferGraphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
			}
			i++;
		}
		if (drawTarget == 0) {
			screenGraphics.drawLine(xs[0], ys[0], xs[n - 1], ys[n - 1]);
		} else {
			bufferGraphics.drawLine(xs[0], ys[0], xs[n - 1], ys[n - 1]);
		}
	}

	// Fills the polygon as a triangle fan; stops at the first vertex far off screen
	void fillPolygon(int xs[], int ys[], int n) {
		// This needs n >= 3 to draw anything. Only fan vertices 1 to n-2 are tested against x in
		// -70..300 and y in -20..399. The first one outside ends the fill, so later triangles stay
		// undrawn.
		for (int i = 1; n - 1 > i; i++) {
			if (xs[i] < -70 || xs[i] > 300 || ys[i] < -20 || ys[i] >= 400) {
				return;
			}
			if (drawTarget == 0) {
				screenGraphics.fillTriangle(xs[0], ys[0], xs[i], ys[i],xs[i + 1], ys[i + 1]);
			} else {
				bufferGraphics.fillTriangle(xs[0], ys[0], xs[i], ys[i],xs[i + 1], ys[i + 1]);
			}
		}
	}
	void blitFrame() {
		drawRegionFrom(graphics, 0, frameIndex, screenW, screenH,screenGraphics, 0, 0);
	}
	void setClipRect(int x, int y, int w, int h) {
		if (drawTarget == 0) {
			screenGraphics.setClip(x, y, w, h);
		} else {
			bufferGraphics.setClip(x, y, w, h);
		}
	}
}
