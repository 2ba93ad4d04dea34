import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a report: a title and rows of two cells. A cell that starts with "*" is drawn bold
 * without the "*". The up and down keys scroll when the rows do not fit the screen.
 */
public final class ReportScreen extends Canvas
{
	public String title;
	private Vector rows;
	private int firstRow;

	public ReportScreen()
	{
		reset();
	}

	public void reset()
	{
		this.title = "";
		this.rows = new Vector();
		this.firstRow = 0;
	}

	/**
	 * Each row is a Vector of two Strings.
	 */
	public void setRows(Vector rows)
	{
		this.rows = rows;
		this.firstRow = 0;
		repaint();
	}

	private int visibleRows()
	{
		Font font = Font.getDefaultFont();
		return (getHeight() - font.getHeight() - 4) / font.getHeight();
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		int lastFirstRow = Math.max(0,this.rows.size() - visibleRows());

		if(action == UP && this.firstRow > 0)
		{
			this.firstRow--;
		}
		else if(action == DOWN && this.firstRow < lastFirstRow)
		{
			this.firstRow++;
		}
		repaint();
	}

	protected void paint(Graphics g)
	{
		Font plain = Font.getDefaultFont();
		Font bold = Font.getFont(plain.getFace(),Font.STYLE_BOLD,plain.getSize());
		int lineHeight = plain.getHeight(), y = lineHeight + 4;

		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0x000000);
		g.setFont(bold);
		g.drawString(this.title,2,2,Graphics.TOP | Graphics.LEFT);
		g.drawLine(0,y - 2,getWidth(),y - 2);

		for(int i = this.firstRow; i < this.rows.size() && y < getHeight(); i++)
		{
			Vector row = (Vector) this.rows.elementAt(i);
			for(int cell = 0; cell < row.size(); cell++)
			{
				String text = (String) row.elementAt(cell);
				g.setFont(text.startsWith("*") ? bold : plain);
				g.drawString(text.startsWith("*") ? text.substring(1) : text,2 + cell * getWidth() / 2,y,Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight;
		}
	}
}
