import app.state.Coords;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// ======================== GameCanvas ========================
class GameCanvas extends Canvas implements Runnable {

  Font font;
  Image backBuffer = null;
  Graphics screenGraphics;
  Image frameImage2 = null;
  Graphics bufferGraphics;
  int lineHeight = 18;
  Coords pointC;
  int screenWidth;
  int screenHeight;
  int drawTarget;
  int lives;
  int renderY;
  int frameIndex3;
  int offsetY;
  int frameCounter;
  Image background;
  Image[] barImages2;
  Image[] carSprites;
  Image[] barImages;
  short[] sinTable;


  void redrawAt(int p_r, int p_g, int p_b) {
    setColorRgb(p_r, p_g, p_b);
    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
  }

  // ======================== SIN / COS / ABS / MIN / MAX ========================

  int sin(int p_deg) {
    // Java's % keeps the sign of the dividend, so -30 % 360 is -30; the next line lifts it to 330.
    int l_normalizedDeg = p_deg % 360;
    if (l_normalizedDeg < 0) l_normalizedDeg += 360;
    int l_idx = l_normalizedDeg % 90;
    // sinTable is read from index 0 through 90 inclusive, so it needs at least 91 entries. The
    // other quadrants mirror or negate that quarter: 120 degrees reads sinTable[60], and 210
    // degrees reads -sinTable[30].
    if (l_normalizedDeg < 90)  return sinTable[l_idx];
    else if (l_normalizedDeg < 180) return sinTable[90 - l_idx];
    else if (l_normalizedDeg < 270) return -sinTable[l_idx];
    else return -sinTable[90 - l_idx];
  }

  int cos(int p_deg) {
    // Shifting by 90 degrees turns sine into cosine, so both use the same table.
    return sin(p_deg + 90);
  }

  int abs(int p_v) {
    return p_v < 0 ? -p_v : p_v;
  }

  int min(int p_a, int p_b) {
    return p_a > p_b ? p_b : p_a;
  }

  int max(int p_a, int p_b) {
    return p_a > p_b ? p_a : p_b;
  }

  // ======================== 随机数 ========================

  public final int gameWidth;
  int tileSize;
  public final int gameHeight;

  void reseedRandom() {
    // The cast applies before the %, so this value lies in -9999..9999. Its square is at most
    // 99980001, which fits in an int, so fixedStep ends up in 0..9999.
    fixedStep = (int) System.currentTimeMillis() % 10000;
    fixedStep = (fixedStep * fixedStep) % 10000;
  }

  int randomRange(int p_low, int p_high) {
    int l_val = (int) nextRandom();
    if (l_val < 0) l_val *= -1;
    // The result lies in [p_low, p_high). If p_high equals p_low, the % divides by zero.
    return p_low + l_val % (p_high - p_low);
  }

  public int seedA;
  public int seedB;
  public int fixedStep;

  long nextRandom() {
    long l_seedA = seedA;
    long l_seedB = seedB;
    reseedRandom();
    return fixedStep;
  }

  int approxDistance(int p_x, int p_y) {
    int l_ax = abs(p_x);
    int l_ay = abs(p_y);
    int l_min = min(l_ax, l_ay);
    // This estimates the distance as max + 0.3125 * min without a square root. For (30, 40) it
    // gives 70 - 15 - 7 + 1 = 49, against a true 50.
    return l_ax + l_ay - (l_min >> 1) - (l_min >> 2) + (l_min >> 4);
  }

  // ======================== 存档 ========================

  boolean saveRecord(String p_name, byte[] p_data, int p_len) {
    try {
      RecordStore l_rs = RecordStore.openRecordStore(p_name, true);
      if (l_rs.getNumRecords() > 0) {
        // Only record id 1 is ever written. A new store's first addRecord gets id 1, so later
        // saves overwrite that same record.
        l_rs.setRecord(1, p_data, 0, p_len);
      } else {
        l_rs.addRecord(p_data, 0, p_len);
      }
      l_rs.closeRecordStore();
      l_rs = null;
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * This returns null when the store has no records or any call throws.
   */
  byte[] loadRecord(String p_name) {
    ByteArrayInputStream l_bis = null;
    DataInputStream l_dis = null;
    byte[] l_result = null;
    try {
      RecordStore l_rs = RecordStore.openRecordStore(p_name, true);
      if (l_rs.getNumRecords() > 0) {
        l_bis = new ByteArrayInputStream(l_rs.getRecord(1));
        l_dis = new DataInputStream(l_bis);
        l_result = new byte[l_dis.available()];
        l_dis.read(l_result, 0, l_dis.available());
        l_bis.close();
        l_rs.closeRecordStore();
        l_rs = null;
        return l_result;
      } else {
        l_rs.closeRecordStore();
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return l_result;
  }

  // ======================== 图片 ========================

  Image loadImageWithAlpha(String p_name, int p_alpha) {
    Image l_img = loadImage(p_name);
    int[] l_pixels = new int[l_img.getWidth() * l_img.getHeight()];
    l_img.getRGB(l_pixels, 0, l_img.getWidth(), 0, 0, l_img.getWidth(), l_img.getHeight());
    int l_alphaVal = 0;
    // Alpha is bucketed into steps of 25 and each step maps to its midpoint, for example 60 to 62.
    // A value of 0 or less gives null.
    if (p_alpha <= 0) return null;
    else if (p_alpha >= 255) l_alphaVal = 255;
    else if (p_alpha <= 25)  l_alphaVal = 12;
    else if (p_alpha <= 50)  l_alphaVal = 37;
    else if (p_alpha <= 75)  l_alphaVal = 62;
    else if (p_alpha <= 100) l_alphaVal = 87;
    else if (p_alpha <  125) l_alphaVal = 112;
    else if (p_alpha <= 150) l_alphaVal = 137;
    else if (p_alpha <= 175) l_alphaVal = 162;
    else if (p_alpha <= 200) l_alphaVal = 187;
    else if (p_alpha <= 225) l_alphaVal = 212;
    else if (p_alpha <  255) l_alphaVal = 237;
    for (int i = 0; i < l_pixels.length; i++) {
      // Any pixel that is not fully transparent gets the same new alpha and keeps its RGB. Fully
      // transparent pixels become 0.
      if ((l_pixels[i] & 0xFF000000) != 0) {
        l_pixels[i] = (l_alphaVal << 24) | (l_pixels[i] & 0x00FFFFFF);
      } else {
        l_pixels[i] = 0;
      }
    }
    Image l_result = Image.createRGBImage(l_pixels, l_img.getWidth(), l_img.getHeight(), true);
    l_img = null;
    l_pixels = null;
    return l_result;
  }

  Image loadImage(String p_name) {
    Image l_img = null;
    try {
      l_img = Image.createImage(new StringBuffer().append("/res/").append(p_name).append(".png").toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return l_img;
  }

  void drawImageRegion(Graphics p_g, int p_dx, int p_dy, int p_w, int p_h, Image p_src, int p_sx, int p_sy) {
    p_g.drawRegion(p_src, p_sx, p_sy, p_w, p_h, Sprite.TRANS_NONE, p_dx, p_dy, Graphics.TOP | Graphics.LEFT);
  }

  void drawRegion(Image p_src, int p_dx, int p_dy, int p_w, int p_h, int p_sx, int p_sy) {
    // drawTarget 0 draws to screenGraphics, and any other value draws to bufferGraphics.
    if (drawTarget == 0) {
      drawImageRegion(screenGraphics, p_dx, p_dy, p_w, p_h, p_src, p_sx, p_sy);
    } else {
      drawImageRegion(bufferGraphics, p_dx, p_dy, p_w, p_h, p_src, p_sx, p_sy);
    }
  }

  // 对齐标志: 0x1 右, 0x10 水平居中, 0x100 顶, 0x1000 底, 0x10000 垂直居中
  void drawImageAligned(Image p_img, int p_x, int p_y, int p_flags) {
    int l_w = p_img.getWidth();
    int l_h = p_img.getHeight();
    int l_dx = p_x;
    int l_dy = p_y;
    if ((p_flags & 0) != 0)   l_dx = p_x;
    else if ((p_flags & 0x1) != 0) l_dx = p_x - l_w;
    else if ((p_flags & 0x10) != 0) l_dx = p_x - (l_w >> 1);
    if ((p_flags & 0x100) != 0)    l_dy = p_y;
    else if ((p_flags & 0x1000) != 0) l_dy = p_y - l_h;
    else if ((p_flags & 0x10000) != 0) l_dy = p_y - (l_h >> 1);
    if (drawTarget == 0) {
      drawImageRegion(screenGraphics, l_dx, l_dy, l_w, l_h, p_img, 0, 0);
    } else {
      drawImageRegion(bufferGraphics, l_dx, l_dy, l_w, l_h, p_img, 0, 0);
    }
  }


  void drawRegionFrom(Graphics p_g, int p_dx, int p_dy, int p_w, int p_h, Graphics p_src, int p_sx, int p_sy) {
    Image l_img = null;
    // Only the two known Graphics objects are mapped back to the image they draw into.
    if (p_src == screenGraphics) l_img = backBuffer;
    else if (p_src == bufferGraphics) l_img = frameImage2;
    p_g.drawRegion(l_img, p_sx, p_sy, p_w, p_h, Sprite.TRANS_NONE, p_dx, p_dy, Graphics.TOP | Graphics.LEFT);
  }

  void hook(int p_x, int p_y, int p_z) {
  }

  // ======================== 绘制文字 ========================

  void drawText(String p_txt, int p_x, int p_y, int p_flags) {
    int l_w = font.stringWidth(p_txt);
    int l_h = lineHeight;
    int l_dx = p_x;
    // Text is anchored at its bottom edge, 2 px above p_y. Flag 0x100 adds lineHeight so that p_y
    // acts as the top of the line.
    int l_dy = p_y - 2;
    if ((p_flags & 0x1) == 0x1) {
      l_dx = p_x - l_w;
    } else if ((p_flags & 0x10) == 0x10) {
      l_dx = p_x - (l_w >> 1);
    }
    if ((p_flags & 0x100) == 0x100) {
      l_dy += l_h;
    } else if ((p_flags & 0x10000) == 0x10000) {
      l_dy += (l_h >> 1);
    }
    screenGraphics.drawString(p_txt, l_dx, l_dy, Graphics.BOTTOM | Graphics.LEFT);
  }

  // 自动换行绘制
  void drawWrappedText(String p_txt, int p_x, int p_y, int p_maxW, int p_lineH) {
    String l_str = p_txt;
    int l_row = p_y + lineHeight;
    int l_col = p_x;
    l_row -= 2;
    try {
      int l_lines = 0;
      while (true) {
        int l_pw = font.stringWidth(l_str);
        if (l_pw <= p_maxW) {
          // Each further line sits p_lineH lower than the one before.
          screenGraphics.drawString(l_str, l_col, l_row + l_lines * p_lineH, Graphics.BOTTOM | Graphics.LEFT);
          l_lines++;
          break;
        }
        int l_len = l_str.length();
        for (int i = 1; i <= l_len; i++) {
          int l_w = font.substringWidth(l_str, 0, i);
          // A break comes at the shortest prefix whose width reaches p_maxW, so that line may end
          // up slightly wider than p_maxW.
          if (l_w >= p_maxW) {
            String l_half = l_str.substring(0, i);
            screenGraphics.drawString(l_half, l_col, l_row + l_lines * p_lineH, Graphics.BOTTOM | Graphics.LEFT);
            l_lines++;
            l_str = l_str.substring(i, l_len);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 过宽时偏移绘制
  void drawTextRight(String p_txt, int p_x, int p_y, int p_maxW, int p_margin) {
    int l_h = lineHeight;
    int l_row = p_y - 2;
    // Text at least p_maxW wide starts at p_x + p_maxW - p_margin instead of p_x.
    if (font.stringWidth(p_txt) >= p_maxW) {
      screenGraphics.drawString(p_txt, p_x + p_maxW - p_margin, l_row, Graphics.LEFT | Graphics.TOP);
    } else {
      screenGraphics.drawString(p_txt, p_x, l_row, Graphics.LEFT | Graphics.TOP);
    }
  }

  void fillInts(int[] p_arr, int p_val, int p_len) {
    for (int i = 0; i < p_len; i++) {
      p_arr[i] = p_val;
    }
  }

  void fillBytes(byte[] p_arr, int p_val, int p_len) {
    for (int i = 0; i < p_len; i++) {
      p_arr[i] = (byte) p_val;
    }
  }

  int readInt(byte[] p_arr, int p_offset) {
    // The value is read little-endian: bytes 01 00 00 00 give 1.
    return ((p_arr[p_offset + 3] & 0xFF) << 24) |
           ((p_arr[p_offset + 2] & 0xFF) << 16) |
           ((p_arr[p_offset + 1] & 0xFF) << 8 ) |
            (p_arr[p_offset + 0] & 0xFF);
  }

  short readShort(byte[] p_arr, int p_offset) {
    return (short) (
           ((p_arr[p_offset + 1] & 0xFF) << 8) |
           ((p_arr[p_offset + 0] & 0xFF) << 0) );
  }

  void writeShort(byte[] p_arr, int p_offset, int p_vs) {
    // Only the low 16 bits are kept, so 70000 is stored as 4464.
    short l_val = (short) p_vs;
    p_arr[p_offset + 1] = (byte) ((l_val & 0xFF00) >> 8);
    p_arr[p_offset + 0] = (byte) ((l_val & 0x00FF) >> 0);
  }

  void writeInt(byte[] p_arr, int p_offset, int p_val) {
    p_arr[p_offset + 3] = (byte) ((p_val & 0xFF000000) >> 24);
    p_arr[p_offset + 2] = (byte) ((p_val & 0x00FF0000) >> 16);
    p_arr[p_offset + 1] = (byte) ((p_val & 0x0000FF00) >> 8);
    p_arr[p_offset + 0] = (byte) ((p_val & 0x000000FF) >> 0);
  }

}
