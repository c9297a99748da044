package app.state;

/**
 * Five {@link Vector3} slots of a camera: the eye, the target it looks at, and the view, side and
 * up axes that the canvas's updateTransform builds from them.
 */
public class Slots {

  /**
   * There is no constructor calling reset. The five slots start as new Vector3 creates them and
   * change only through an explicit reset or copyFrom.
   */
  public Vector3 eye = new Vector3();
  public Vector3 target = new Vector3();
  public Vector3 viewAxis = new Vector3();
  public Vector3 sideAxis = new Vector3();
  public Vector3 upAxis = new Vector3();

  public void reset() {
    eye.reset();
    target.reset();
    viewAxis.reset();
    sideAxis.reset();
    upAxis.reset();
  }

  public void copyFrom(Slots other) {
    eye.copyFrom(other.eye);
    target.copyFrom(other.target);
    viewAxis.copyFrom(other.viewAxis);
    sideAxis.copyFrom(other.sideAxis);
    upAxis.copyFrom(other.upAxis);
  }
}
