import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextFormatter
{
	/**
	 * Returns the text with the footer after it.
	 */
	public static String format(String text,String footer)
	{
		return text + footer;
	}

	/**
	 * Breaks the text into lines no wider than width pixels in the default font. Lines break at
	 * blanks where they can, and inside a word only when the word alone is too wide.
	 */
	public static String wrap(String text,int width)
	{
		Font font = Font.getDefaultFont();
		StringBuffer result = new StringBuffer();
		StringBuffer line = new StringBuffer();
		Vector words = new Vector();
		int start = 0, end;

		while((end = text.indexOf(' ',start)) != -1)
		{
			words.addElement(text.substring(start,end));
			start = end + 1;
		}
		words.addElement(text.substring(start));

		for(int i = 0; i < words.size(); i++)
		{
			String word = (String) words.elementAt(i);
			String joined = line.length() == 0 ? word : line.toString() + " " + word;

			if(font.stringWidth(joined) <= width)
			{
				line = new StringBuffer(joined);
				continue;
			}

			if(line.length() > 0)
			{
				result.append(line).append('\n');
			}
			line = new StringBuffer();

			// A word wider than the line is split between characters.
			for(int c = 0; c < word.length(); c++)
			{
				if(line.length() > 0 && font.stringWidth(line.toString() + word.charAt(c)) > width)
				{
					result.append(line).append('\n');
					line = new StringBuffer();
				}
				line.append(word.charAt(c));
			}
		}

		return result.append(line).toString();
	}
}
