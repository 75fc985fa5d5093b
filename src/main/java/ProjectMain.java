/*
 * Runs the game as a MIDlet. The constructor creates the single GameCanvas, startApp shows and
 * starts it and resumes play, pauseApp pauses it, and exit stops the canvas, closes all sound
 * players and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {
  private static GameCanvas canvas;
  private static Display display;
  
  public ProjectMain() {
    System.gc();
    canvas = new GameCanvas(this);
  }
  
  public void startApp() {
    display = Display.getDisplay(this);
    if (canvas != null) {
      display.setCurrent(canvas);
      canvas.start();
      GameCanvas.resume(1);
    }
  }
  
  public void pauseApp() {
    GameCanvas.pause(1);
  }
  
  public final void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
  
  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stop();
    }
    SoundManager.closeAllPlayers();
    canvas = null;
  }
}
