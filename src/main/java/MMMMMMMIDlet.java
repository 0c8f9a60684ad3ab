/*
 * MIDlet lifecycle entry point that creates one MainCanvas on its first start, in mode 0. Pause
 * and resume follow the active flag: when it is set, a pause only raises the canvas's
 * pauseRequested flag; otherwise both are forwarded to DeviceManager. restartCanvas builds a new
 * canvas in mode 1, but only after clearCanvas has dropped the old one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MMMMMMMIDlet extends MIDlet
{
    private static MMMMMMMIDlet instance;
    private static MainCanvas canvas;
    private static Display display;
    public static boolean active = true;

    protected void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
        display = null;
        notifyDestroyed();
        canvas = null;
    }

    protected void pauseApp()
    {
        notifyPaused();

		if(active)
		{
			canvas.pauseRequested = true;
		}
		else
		{
			DeviceManager.suspend();
		}
    }

    protected void startApp()
    {
		if(active)
		{
			// When a canvas already exists, a repeated start in the active state does nothing.
			if(canvas == null)
			{
	            instance = this;
				if(display == null) display = Display.getDisplay(this);
	            canvas = new MainCanvas(instance, 0);
	            display.setCurrent(canvas);
	            canvas.start();
				return;
			}
		}
		else
		{
			DeviceManager.resume();
		}
    }

    public final void restartCanvas()
    {
        if(canvas == null)
        {
            instance = this;
            if(display == null) display = Display.getDisplay(this);
            canvas = new MainCanvas(instance, 1);
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    public static void clearCanvas()
    {
        canvas = null;
    }
}
