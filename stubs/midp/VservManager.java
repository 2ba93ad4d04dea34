import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's SDK class of the same name, which is not rebuilt here. It shows
 * no ads: it only hands the MIDlet on at start and ends it at exit, as MileageTracker expects.
 */
public final class VservManager
{
	/**
	 * Set once showAtStart has handed on to the MIDlet, after which startApp and pauseApp
	 * forward to the MIDlet's own hooks.
	 */
	public static boolean startMainApp;

	private MIDlet midlet;

	public VservManager(MIDlet midlet,Hashtable config)
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		((MileageTracker) this.midlet).constructorMainApp();
	}

	public void showAtEnd()
	{
		this.midlet.notifyDestroyed();
	}
}
