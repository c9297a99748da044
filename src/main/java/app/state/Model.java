/*
 * Plain holder of settings and progress values with no reset or copyFrom; callers read and write
 * its public fields and arrays directly.
 */
package app.state;

public class Model {

  public byte volumeStep;
  public byte speedLevel;
  public byte effectId;
  public byte menuFlag;
  public byte bgmTrack;
  public byte modeF;
  public int backgroundIndex;
  public int caseCount;
  public int depthCount;
  public int reputation;
  public int coins;
  public int unlockCount;
  public int unlockedGames;
  public int hardUnlocked;
  public int versusUnlocked;
  public int[][] bestScores = new int[22][3];
  public int[][] eventCounts = new int[4][3];
  public int[][] bestModes = new int[22][3];
  public int[][] eTable = new int[4][3];
  public Frame[] frames = new Frame[5];
  public int[] pairValues = new int[2];
  public int[] challengesDone = new int[18];
  public byte[] goalsDone = new byte[18];
  public byte[] charValues = new byte[18];

  /**
   * Only frames needs filling, since object array elements start null while the int and byte
   * arrays start zero-filled.
   */
  public Model() {
    for (int i = 0; i < 5; i++) {
      frames[i] = new Frame();
    }
  }
}
