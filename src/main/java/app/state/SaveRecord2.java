/*
 * Fixed-size binary save record: readFrom() decodes 196 bytes at an offset into the fields and
 * writeTo() encodes them back in the same order, each returning 196 so callers can step to the
 * next record. Multi-byte ints go through readInt() and writeInt(). reset() and copyFrom() clear
 * or duplicate every field in place, keeping this record's own arrays and vectors.
 */
package app.state;

public class SaveRecord2 {

    public byte major;
    public byte minor;
    public byte[][] gridTiles = new byte[8][4];
    public byte[] flags = new byte[8];
    public Vector3[] tiles = new Vector3[8];
    public Vector3 header = new Vector3();
    public int[] values = new int[8];
    public byte mode;
    public byte level;
    public byte lives;
    public byte status;
    public byte[] names = new byte[3];
    public byte[] codes = new byte[3];

    /**
     * tiles must hold eight Vector3 objects before reset(), which calls reset() on each of them.
     */
    public SaveRecord2() {
        for (int i = 0; i < 8; i++) tiles[i] = new Vector3();
        reset();
    }

    public void reset() {
        major = 0;
        minor = 0;
        for (int i = 0; i < 8; i++) {
            flags[i] = 0;
            values[i] = 0;
            for (int j = 0; j < 4; j++) gridTiles[i][j] = 0;
        }
        for (int i = 0; i < 8; i++) {
            tiles[i].reset();
        }
        header.reset();
        mode = 0;
        level = 0;
        lives = 0;
        status = 0;
        for (int i = 0; i < 3; i++) {
            names[i] = 0;
            codes[i] = 0;
        }
    }

    public void copyFrom(SaveRecord2 o) {
        major = o.major;
        minor = o.minor;
        for (int i = 0; i < 8; i++) {
            System.arraycopy(o.gridTiles[i], 0, gridTiles[i], 0, 4);
        }
        System.arraycopy(o.flags, 0, flags, 0, 8);
        for (int i = 0; i < 8; i++) {
            tiles[i].copyFrom(o.tiles[i]);
        }
        header.copyFrom(o.header);
        for (int i = 0; i < 8; i++) {
            values[i] = o.values[i];
        }
        mode = o.mode;
        level = o.level;
        lives = o.lives;
        status = o.status;
        System.arraycopy(o.names, 0, names, 0, 3);
        System.arraycopy(o.codes, 0, codes, 0, 3);
    }

    /**
     * Layout from offset p: 2 version bytes, 32 grid bytes, 8 flags, 2 skipped bytes, 8 tiles of
     * 12 bytes, a 12-byte header, 8 ints, 4 status bytes, then 8 bytes for names and codes;
     * 2+32+8+2+96+12+32+4+8 = 196. src must hold at least p+196 bytes, or an
     * ArrayIndexOutOfBoundsException is thrown partway with the fields partly updated.
     */
    public int readFrom(byte[] src, int p) {
        int s = 0;
        major = src[p + s + 0];
        minor = src[p + s + 1];
        s += 2;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                // Row i, column j sits at i*4+j; for example row 2, column 3 is byte 11 of the
                // grid block.
                gridTiles[i][j] = src[p + s + i * 4 + j];
            }
        }
        s += 32;
        for (int i = 0; i < 8; i++) {
            flags[i] = src[p + s + i];
        }
        s += 8;
        // two unused padding bytes
        s += 2;
        for (int i = 0; i < 8; i++) {
            tiles[i].first  = readInt(src, p + s + i * 12 + 0);
            tiles[i].second = readInt(src, p + s + i * 12 + 4);
            tiles[i].third  = readInt(src, p + s + i * 12 + 8);
        }
        s += 96;
        header.first  = readInt(src, p + s + 0);
        header.second = readInt(src, p + s + 4);
        header.third  = readInt(src, p + s + 8);
        s += 12;
        for (int i = 0; i < 8; i++) {
            values[i] = readInt(src, p + s + i * 4);
        }
        s += 32;
        mode   = src[p + s + 0];
        level  = src[p + s + 1];
        lives  = src[p + s + 2];
        status = src[p + s + 3];
        s += 4;
        for (int i = 0; i < 3; i++) {
            names[i] = src[p + s + i];
            // names fill bytes 0 to 2 and codes bytes 4 to 6 of the last 8-byte block; bytes 3 and
            // 7 are skipped.
            codes[i] = src[p + s + 4 + i];
        }
        s += 8;
        return s;
    }

    /**
     * Uses the same 196-byte layout as readFrom(); the two padding bytes and bytes 3 and 7 of the
     * final block are not written, so dst keeps whatever it held there.
     */
    public int writeTo(byte[] dst, int p) {
        int s = 0;
        dst[p + s + 0] = major;
        dst[p + s + 1] = minor;
        s += 2;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 4; j++) {
                dst[p + s + i * 4 + j] = gridTiles[i][j];
            }
        }
        s += 32;
        for (int i = 0; i < 8; i++) {
            dst[p + s + i] = flags[i];
        }
        s += 8;
        // two unused padding bytes
        s += 2;
        for (int i = 0; i < 8; i++) {
            writeInt(dst, p + s + i * 12 + 0, tiles[i].first);
            writeInt(dst, p + s + i * 12 + 4, tiles[i].second);
            writeInt(dst, p + s + i * 12 + 8, tiles[i].third);
        }
        s += 96;
        writeInt(dst, p + s + 0, header.first);
        writeInt(dst, p + s + 4, header.second);
        writeInt(dst, p + s + 8, header.third);
        s += 12;
        for (int i = 0; i < 8; i++) {
            writeInt(dst, p + s + i * 4, values[i]);
        }
        s += 32;
        dst[p + s + 0] = mode;
        dst[p + s + 1] = level;
        dst[p + s + 2] = lives;
        dst[p + s + 3] = status;
        s += 4;
        for (int i = 0; i < 3; i++) {
            dst[p + s + i] = names[i];
            dst[p + s + 4 + i] = codes[i];
        }
        s += 8;
        return s;
    }

    // little-endian 32-bit int
    int readInt(byte[] b, int pos) {
        // Example: bytes 0x34 0x12 0x00 0x00 at pos give 0x00001234; masking with 0xFF first stops
        // a negative byte from sign-extending into the higher bits.
        int v0 = (b[pos + 3] & 0xFF) << 24;
        int v1 = (b[pos + 2] & 0xFF) << 16;
        int v2 = (b[pos + 1] & 0xFF) << 8;
        int v3 =  b[pos + 0] & 0xFF;
        return v0 | v1 | v2 | v3;
    }

    // little-endian 32-bit int
    void writeInt(byte[] b, int pos, int val) {
        // The cast to byte keeps only the low 8 bits, so the sign bits that >> shifts in for a
        // negative val are dropped.
        b[pos + 3] = (byte)((val & 0xFF000000) >> 24);
        b[pos + 2] = (byte)((val & 0x00FF0000) >> 16);
        b[pos + 1] = (byte)((val & 0x0000FF00) >> 8);
        b[pos + 0] = (byte)( val & 0x000000FF);
    }
}
