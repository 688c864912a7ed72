import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMPL3 extends MIDlet
{
	private static GameState loader;
	
	public static GloftMPL3 instance;
	public static Display display;

	public static volatile boolean paused = true;
	public static volatile boolean exitRequested = false;

	public GloftMPL3()
	{
		instance = this;
		loader = new GameState();
	}

	public void startApp()
	{
		if (loader != null)
		{
			loader.init();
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
		if (loader != null && SceneOps.url != null && SceneOps.url.length() > 2)
		{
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
		loader = null;
	}
}
