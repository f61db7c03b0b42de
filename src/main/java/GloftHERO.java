/*
 * MIDlet lifecycle entry point: the first startApp builds and starts the shared Game, later
 * startApp calls show and resume it, pauseApp pauses it, and destroyApp clears it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHERO extends MIDlet
{
  public static Game game = null;
  public static Display display = null;
  public static GloftHERO instance;




  public GloftHERO()
  {
    System.gc();
    instance = this;

  }

  public final void startApp()
  {
    if (display == null) {
      display = Display.getDisplay(this);
    }
    if (game == null) {
      game = new Game();
      Game.start();
    } else {
      // A repeat startApp call, as after pauseApp, reuses the existing game instead of building a
      // new one.
      display.setCurrent(game);
      Game.resume();
    }
  }

  public final void pauseApp() {
    if (game != null)
      Game.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (game != null) {
      game = null;
    }
    notifyDestroyed();
  }
}
