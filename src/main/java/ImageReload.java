import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Polls one camera's JPEG on its own thread; each request set through GetImageYesNo fetches one
 * frame, and the flag clears itself as that fetch begins.
 */
public class ImageReload implements Runnable
{

	public ImageReload ()
	{
		myThread = null;
		myApplet = null;
		myCameraIndex = -1;
		myImage = null;
		myTracker = null;
		myGetImageYesNo = false;
		myShowIndex = -1;
		nowTime = System.currentTimeMillis ();
		lastTime = System.currentTimeMillis ();
	}

	public void myStartThread ()
	{
		if (myThread == null)
		{
			myThread = new Thread (this);
			myThread.start ();
		}
	}

	public void myStopThread ()
	{
		if (myThread != null)
		{
			// Cleared before stop, which ends at once when a thread stops itself.
			Thread myOldThread = myThread;
			myThread = null;
			myOldThread.stop ();
		}
	}

	public void myInit (WebWindow applet, int nCameraNumber, String myURL)
	{
		myApplet = applet;
		myCameraIndex = nCameraNumber;
		myCodeBase = myURL;
		myTracker = new MediaTracker (myApplet);
		mySomeError = true;
	}

	public void ChangeLayout(boolean bValue)
	{
		myBChangeLayout = bValue;
	}
	/**
	 * Sets which view slot and camera the next frame goes to and arms one fetch; returns the error
	 * flag that myInit sets to true.
	 */
	public synchronized boolean GetImageYesNo (int nShowIndex, int nCameraNumber, boolean bYesNo)
	{
		myShowIndex     = nShowIndex;
		myCameraIndex   = nCameraNumber;
		myGetImageYesNo = bYesNo;
		return mySomeError;
	}

	//Scheduling threads
	public void run ()
	{
		boolean    bSuccess = false;
		while (true)
		{
			if (myGetImageYesNo)
			{
				// The request is taken whole before the load, so one set meanwhile is kept for the
				// next pass and does not change the camera of this one.
				int nShowIndex, nCameraNumber;
				synchronized (this)
				{
					nShowIndex      = myShowIndex;
					nCameraNumber   = myCameraIndex;
					myGetImageYesNo = false;
				}
				try
				{
					String cJPGUrl;
					// Camera numbers below 10 get a leading zero, so camera 3 loads "03.jpg" and
					// camera 12 loads "12.jpg".
					if(nCameraNumber >= 10)
						cJPGUrl = myCodeBase + nCameraNumber + ".jpg";
					else
						cJPGUrl = myCodeBase + "0" + nCameraNumber + ".jpg";
					URL myURL      = new URL (cJPGUrl);
					myImage        = Toolkit.getDefaultToolkit ().getImage (myURL);
					myTracker.addImage (myImage, 0);
					bSuccess = false;
					try
					{
						// Blocks until the image under tracker ID 0 finishes loading or fails.
						myTracker.waitForID (0);
						bSuccess = !myTracker.isErrorAny ();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread ().interrupt ();
					}
					finally
					{
						// Removing the image keeps the shared tracker ID 0 from holding old frames
						// that would affect later error checks.
						myTracker.removeImage(myImage);
					}
					//If it works, display this graphic
					if (bSuccess)
					{
					    nowTime = System.currentTimeMillis();
            			float fDeltaTime = (nowTime - lastTime);
            			float fFrameRate = 0.0F;
            			// Frame rate is frames per second from the gap between successful loads; a
            			// gap of 250 ms gives 4.0, and gaps of 100 ms or less report 0.
            			if (fDeltaTime > 100)
            			    fFrameRate = (1.0F / fDeltaTime) * 1000;
            			else fFrameRate = 0.0F;
            			lastTime = nowTime;
						myApplet.ResetConnectionLost (nCameraNumber);
						// While the layout is changing, the frame is still counted and the
						// connection reset, but nothing is drawn.
						if(!myBChangeLayout)
						    myApplet.ShowCameraJPG (nShowIndex, myImage, fFrameRate, nCameraNumber);
                        myImage.flush ();
					}
					else
					{
						myApplet.MarkConnectionLost (nCameraNumber);
						myImage.flush ();
					}
				}
				catch (MalformedURLException e)
				{
					myImage  = null;
				}
			}

			//Sleep threads to release control of CPU (very important)
			try
			{
				// With six or more cameras each thread waits longer between checks, lowering total
				// CPU use.
				if(myApplet.myCameraTotal < 6)
					Thread.sleep (10);
				else
					Thread.sleep (25);
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep marks this camera as lost in its slot and ends the thread.
				myApplet.ShowCameraConnectLost (myShowIndex, myCameraIndex);
				myStopThread ();
			}
		}
	}

	private int myCameraIndex;
	private int myShowIndex;
	private String myCodeBase;
	private Thread		 myThread = null;
	private WebWindow	 myApplet = null;
	private Image		 myImage = null;
	private MediaTracker myTracker = null;
	private volatile boolean myGetImageYesNo;
	private long		 nowTime;
	private long		 lastTime;
	private volatile boolean myBChangeLayout;
	private boolean      mySomeError;
}
