import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows an animation whose frames are cut from one image while the app is busy.
 */
public final class LoadingScreen extends Canvas implements Runnable
{
	private Sprite sprite;

	public LoadingScreen(String image,int frameWidth,int frameHeight)
	{
		try
		{
			this.sprite = new Sprite(Image.createImage(image),frameWidth,frameHeight);
		}
		catch(Exception e)
		{
			// Without its image the screen stays blank.
			System.out.println(e.toString());
		}
	}

	public void start()
	{
		new Thread(this).start();
	}

	public void run()
	{
		while(this.sprite != null)
		{
			if(isShown())
			{
				this.sprite.nextFrame();
				repaint();
			}

			try
			{
				Thread.sleep(150);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());

		if(this.sprite != null)
		{
			this.sprite.setPosition((getWidth() - this.sprite.getWidth()) / 2,(getHeight() - this.sprite.getHeight()) / 2);
			this.sprite.paint(g);
		}
	}
}
