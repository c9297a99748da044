/*
 * Holds a save record and serializes it to and from a byte array at a given start index, storing
 * ints little-endian through writeInt and readInt. write and read walk one layout in the same
 * order, so any change to a field's width or position must be made in both. Only the eight
 * SaveRecord2 blocks have sizes decided outside this class.
 */
package app.state;

/**
 * Record with a fixed byte layout; ints are stored little-endian.
 */
public class SaveRecord {

  public int checksum;
  public byte[] headerA = new byte[4];
  public byte[] headerB = new byte[4];
  public byte[] padding = new byte[8];
  public Vector3[] rows = new Vector3[8];
  public Vector3 summary;
  public int[] triple = new int[3];
  public String nameA;
  public String nameB;
  public SaveRecord2[] blocks = new SaveRecord2[8];
  public Group[] groups = new Group[5];
  public int trailer;

  /**
   * Only allocates nested objects; reset is not called, so names start null.
   */
  public SaveRecord() {
    summary = new Vector3();
    for (int i = 0; i < 8; i++) {
      rows[i] = new Vector3();
    }
    for (int i = 0; i < 8; i++) {
      blocks[i] = new SaveRecord2();
    }
    for (int i = 0; i < 5; i++) {
      groups[i] = new Group();
    }
  }

  public void reset() {
    checksum = 0;
    for (int i = 0; i < 4; i++) {
      headerA[i] = 0;
      headerB[i] = 0;
    }
    for (int i = 0; i < 8; i++) {
      padding[i] = 0;
    }
    for (int i = 0; i < 8; i++) {
      rows[i].reset();
    }
    summary.reset();
    for (int i = 0; i < 3; i++) {
      triple[i] = 0;
    }
    nameA = null;
    nameB = null;
    for (int i = 0; i < 8; i++) {
      blocks[i].reset();
    }
    for (int i = 0; i < 5; i++) {
      groups[i].reset();
    }
    trailer = 0;
  }

  public void copyFrom(SaveRecord other) {
    checksum = other.checksum;
    System.arraycopy(other.headerA, 0, headerA, 0, 4);
    System.arraycopy(other.headerB, 0, headerB, 0, 4);
    System.arraycopy(other.padding, 0, padding, 0, 8);
    for (int i = 0; i < 8; i++) {
      rows[i].copyFrom(other.rows[i]);
    }
    summary.copyFrom(other.summary);
    for (int i = 0; i < 3; i++) {
      triple[i] = other.triple[i];
    }
    nameA = other.nameA;
    nameB = other.nameB;
    for (int i = 0; i < 8; i++) {
      blocks[i].copyFrom(other.blocks[i]);
    }
    for (int i = 0; i < 5; i++) {
      groups[i].copyFrom(other.groups[i]);
    }
    trailer = other.trailer;
  }

  /** Writes this into bytes; returns bytes written. */
  public int write(byte[] bytes, int start) {
    // offset counts from start and ends as the total written; bytes must have room for the whole
    // record or an ArrayIndexOutOfBoundsException stops the write part way.
    int offset = 0;
    writeInt(bytes, start, checksum);
    offset += 4;
    for (int j = 0; j < 4; j++) {
      bytes[start + offset + j] = headerA[j];
      bytes[start + offset + 4 + j] = headerB[j];
    }
    offset += 8;
    for (int j = 0; j < 8; j++) {
      bytes[start + offset + j] = padding[j];
    }
    offset += 8;
    // Each of the 8 rows takes 12 bytes, so row j starts at relative byte 20 + 12*j; row 2 starts
    // at 44 and the block spans 96 bytes.
    for (int j = 0; j < 8; j++) {
      writeInt(bytes, start + offset + j * 12 + 0, rows[j].first);
      writeInt(bytes, start + offset + j * 12 + 4, rows[j].second);
      writeInt(bytes, start + offset + j * 12 + 8, rows[j].third);
    }
    offset += 96;
    // summary fills relative bytes 116-127 and triple 128-139.
    writeInt(bytes, start + offset + 0, summary.first);
    writeInt(bytes, start + offset + 4, summary.second);
    writeInt(bytes, start + offset + 8, summary.third);
    offset += 12;
    for (int j = 0; j < 3; j++) {
      writeInt(bytes, start + offset + j * 4, triple[j]);
    }
    offset += 12;
    // getBytes with a charset name declares the checked UnsupportedEncodingException, hence the
    // try block.
    try {
      int j = 0;
      if (nameA != null) {
        // nameA has a fixed 20-byte field at relative byte 140; longer encodings are cut to 20
        // bytes and shorter ones leave the rest of the field untouched.
        int length = nameA.getBytes("UTF-8").length;
        if (length > 20) {
          length = 20;
        }
        System.arraycopy(nameA.getBytes("UTF-8"), 0, bytes, start + offset, length);
        offset += 20;
      } else {
        offset += 20;
      }
      if (nameB != null) {
        int length = nameB.getBytes("UTF-8").length;
        if (length > 20) {
          length = 20;
        }
        System.arraycopy(nameB.getBytes("UTF-8"), 0, bytes, start + offset, length);
        // nameB starts at relative byte 160 in a 60-byte field, so names span 80 bytes and blocks
        // begin at 220; a null name still advances by the full width.
        offset += 60;
      } else {
        offset += 60;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Offset grows by whatever size each SaveRecord2.writeTo reports.
    for (int j = 0; j < 8; j++) {
      offset += blocks[j].writeTo(bytes, start + offset);
    }
    // A group row is 140 bytes: two counts (8), headSlot (12) and ten 12-byte slots; group 1's
    // slot 3 starts 140 + 20 + 36 = 196 bytes past the blocks.
    int stride = 140;
    for (int row = 0; row < 5; row++) {
      writeInt(bytes, start + offset + row * stride + 0, groups[row].countA);
      writeInt(bytes, start + offset + row * stride + 4, groups[row].countB);
      writeInt(bytes, start + offset + row * stride + 8, groups[row].headSlot.first);
      writeInt(bytes, start + offset + row * stride + 12, groups[row].headSlot.second);
      writeInt(bytes, start + offset + row * stride + 16, groups[row].headSlot.third);
      for (int col = 0; col < 10; col++) {
        writeInt(bytes, start + offset + row * stride + 20 + col * 12 + 0, groups[row].slots[col].first);
        writeInt(bytes, start + offset + row * stride + 20 + col * 12 + 4, groups[row].slots[col].second);
        writeInt(bytes, start + offset + row * stride + 20 + col * 12 + 8, groups[row].slots[col].third);
      }
    }
    // The loop addresses rows by stride, so offset moves by 5 * 140 = 700 only afterwards.
    offset += 700;
    writeInt(bytes, start + offset, trailer);
    offset += 4;
    // The total is 924 bytes plus the eight block sizes.
    return offset;
  }

  /** Reads from bytes into this; returns bytes consumed. */
  public int read(byte[] bytes, int start) {
    int offset = 0;
    checksum = readInt(bytes, start);
    offset += 4;
    for (int j = 0; j < 4; j++) {
      headerA[j] = bytes[start + offset + j];
      headerB[j] = bytes[start + offset + 4 + j];
    }
    offset += 8;
    for (int j = 0; j < 8; j++) {
      padding[j] = bytes[start + offset + j];
    }
    offset += 8;
    for (int j = 0; j < 8; j++) {
      rows[j].first = readInt(bytes, start + offset + j * 12 + 0);
      rows[j].second = readInt(bytes, start + offset + j * 12 + 4);
      rows[j].third = readInt(bytes, start + offset + j * 12 + 8);
    }
    offset += 96;
    summary.first = readInt(bytes, start + offset + 0);
    summary.second = readInt(bytes, start + offset + 4);
    summary.third = readInt(bytes, start + offset + 8);
    offset += 12;
    for (int j = 0; j < 3; j++) {
      triple[j] = readInt(bytes, start + offset + j * 4);
    }
    offset += 12;
    // the two name fields are skipped, not read back
    offset += 80;
    // Each readFrom size must match what writeTo produced, or the group and trailer offsets shift.
    for (int j = 0; j < 8; j++) {
      offset += blocks[j].readFrom(bytes, start + offset);
    }
    int stride = 140;
    for (int row = 0; row < 5; row++) {
      groups[row].countA = readInt(bytes, start + offset + row * stride + 0);
      groups[row].countB = readInt(bytes, start + offset + row * stride + 4);
      groups[row].headSlot.first = readInt(bytes, start + offset + row * stride + 8);
      groups[row].headSlot.second = readInt(bytes, start + offset + row * stride + 12);
      groups[row].headSlot.third = readInt(bytes, start + offset + row * stride + 16);
      for (int col = 0; col < 10; col++) {
        groups[row].slots[col].first = readInt(bytes, start + offset + row * stride + 20 + col * 12 + 0);
        groups[row].slots[col].second = readInt(bytes, start + offset + row * stride + 20 + col * 12 + 4);
        groups[row].slots[col].third = readInt(bytes, start + offset + row * stride + 20 + col * 12 + 8);
      }
    }
    offset += 700;
    trailer = readInt(bytes, start + offset);
    offset += 4;
    return offset;
  }

  /** Reads a little-endian int at start. */
  int readInt(byte[] bytes, int start) {
    // Masking with 0xff stops a negative byte sign-extending; bytes 0x78, 0x56, 0x34, 0x12 read
    // back as 0x12345678.
    return (bytes[start + 3] & 0xff) << 24 | (bytes[start + 2] & 0xff) << 16 | (bytes[start + 1] & 0xff) << 8 | bytes[start] & 0xff;
  }

  /** Writes value as a little-endian int at start. */
  void writeInt(byte[] bytes, int start, int value) {
    // The byte cast keeps only the low 8 bits, so the sign-extending >> does not change the stored
    // byte; 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12.
    bytes[start + 3] = (byte) ((value & ~0xffffff) >> 24);
    bytes[start + 2] = (byte) ((value & 0xff0000) >> 16);
    bytes[start + 1] = (byte) ((value & 0xff00) >> 8);
    bytes[start] = (byte) (value & 0xff);
  }
}
