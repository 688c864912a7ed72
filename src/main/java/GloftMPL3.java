/*
 * MIDlet lifecycle entry point: the constructor stores the instance and builds the game state,
 * startApp calls its init on each start or resume, and destroyApp opens any pending URL before
 * releasing the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet
{
	private static GameState gameCanvas;
	
	public static GloftMPL3 instance;
	public static Display display;

	/**
	 * Volatile so lifecycle threads see updates; starts true.
	 */
	public static volatile boolean paused = true;
	public static volatile boolean exitRequested = false;

	public GloftMPL3()
	{
		instance = this;
		gameCanvas = new GameState();
	}

	public void startApp()
	{
		if (gameCanvas != null)
		{
			gameCanvas.init();
		}
	}

	public void pauseApp()
	{
		notifyPaused();
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		// Open the pending platform URL, if any, before shutting down
		if (gameCanvas != null && SceneOps.url != null && SceneOps.url.length() > 2)
		{
			// Any exception is swallowed so shutdown still proceeds.
			try
			{
				instance.platformRequest(SceneOps.url);
			}
			catch (Exception e)
			{
			}
		}
		if (Display.getDisplay(this) != null)
		{
			Display.getDisplay(this).setCurrent(null);
		}
		notifyDestroyed();
		// Once null, later startApp or destroyApp calls skip the game state.
		gameCanvas = null;
	}
}
