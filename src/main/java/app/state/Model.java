package app.state;

/**
 * Model has no reset or copyFrom. The constructor only allocates the five frames, and every other
 * array starts zero-filled.
 */
public class Model {

  public byte modeA;
  public byte modeB;
  public byte modeC;
  public byte modeD;
  public byte modeE;
  public byte modeF;
  public int hCount;
  public int caseCount;
  public int depthCount;
  public int gotoCount;
  public int tryCount;
  public int newCount;
  public int doCount;
  public int jIndex;
  public int iIndex;
  public int[][] contextTable = new int[22][3];
  public int[][] longTable = new int[4][3];
  public int[][] nullTable = new int[22][3];
  public int[][] eTable = new int[4][3];
  public Frame[] frames = new Frame[5];
  public int[] pairValues = new int[2];
  public int[] bValues = new int[18];
  public byte[] byteValues = new byte[18];
  public byte[] charValues = new byte[18];

  public Model() {
    for (int i = 0; i < 5; i++) {
      frames[i] = new Frame();
    }
  }
}
