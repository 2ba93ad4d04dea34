import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ConnectionAlert
{
	public static String CONNECTION_ERROR_MESSAGE  = 
		"Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";

	public static Alert alert = null;

	/**
	 * This only builds the alert, and the caller must display it. If construction fails, alert
	 * stays null.
	 */
	public static void showAlert(MIDlet midlet) {
		try {
			// The icon image is loaded but not kept
			if(!(AppConfig.iconSet.equals("none")))
				Image.createImage("/icons_" + AppConfig.iconSet + "gmg.png");
		} catch (Exception e){}

		try {
			// The Sprite GMG properties are read but their values are not used
			midlet.getAppProperty("Sprite-GMG-URL");
			midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
			midlet.getAppProperty("Sprite-GMG-Label");
			alert = new Alert("Error",CONNECTION_ERROR_MESSAGE,null,AlertType.INFO);
			// With FOREVER the alert stays up until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			
		} catch (Exception ex) {ex.printStackTrace();}
	}
}
