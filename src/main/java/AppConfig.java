import javax.microedition.midlet.MIDlet;

/**
 * The global configuration. Each value keeps its default unless the suite's attributes set it.
 */
public final class AppConfig
{
	/**
	 * "none" means no icon art is loaded.
	 */
	public static String iconSet = "none";

	/**
	 * Put before every menu entry. handleCommand matches the trimmed entry text, so it may hold
	 * only blanks.
	 */
	public static String itemPrefix = "";

	/**
	 * Put after every formatted text.
	 */
	public static String textFooter = "";

	public static boolean showExitCommand = true, showSelectCommand = true,
				emailEnabled = true, formatText = true;

	public static void init(MIDlet midlet)
	{
		iconSet = readString(midlet,"Icon-Set",iconSet);
		itemPrefix = readString(midlet,"Item-Prefix",itemPrefix);
		textFooter = readString(midlet,"Text-Footer",textFooter);
		showExitCommand = readBoolean(midlet,"Show-Exit-Command",showExitCommand);
		showSelectCommand = readBoolean(midlet,"Show-Select-Command",showSelectCommand);
		emailEnabled = readBoolean(midlet,"Email-Enabled",emailEnabled);
		formatText = readBoolean(midlet,"Format-Text",formatText);
	}

	private static String readString(MIDlet midlet,String name,String value)
	{
		String property = midlet.getAppProperty(name);
		return property == null ? value : property;
	}

	private static boolean readBoolean(MIDlet midlet,String name,boolean value)
	{
		String property = midlet.getAppProperty(name);
		return property == null ? value : property.trim().toLowerCase().equals("true");
	}
}
