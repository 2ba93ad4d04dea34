import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the app's name while the tracker starts. Once hide() has been called and the time given
 * to showFor() has passed, its thread hands on to the tracker's beginStartup().
 */
public final class SplashScreen extends Canvas implements Runnable
{
	private MileageTracker tracker;
	private int showTime;
	private long hideAt;
	private boolean running, hiding;

	public SplashScreen(MileageTracker tracker)
	{
		this.tracker = tracker;
	}

	public void start()
	{
		this.running = true;
		new Thread(this).start();
	}

	public void showFor(int millis)
	{
		this.showTime = millis;
	}

	public void hide()
	{
		this.hideAt = System.currentTimeMillis() + this.showTime;
		this.hiding = true;
	}

	public void stop()
	{
		this.running = false;
	}

	public void run()
	{
		while(this.running)
		{
			if(this.hiding && System.currentTimeMillis() >= this.hideAt)
			{
				this.running = false;
				this.tracker.beginStartup();
				return;
			}

			try
			{
				Thread.sleep(100);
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
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
		g.drawString("Mileage Tracker",getWidth() / 2,getHeight() / 2,Graphics.HCENTER | Graphics.BASELINE);
	}
}
