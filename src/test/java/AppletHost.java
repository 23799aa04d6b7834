import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's side of WebWindow for the tests: parameters, code base and status line through an
 * AppletStub and AppletContext, a shown Frame, and init() on the event thread as IcedTea calls it.
 */
class AppletHost
{
	// Tiles as x, y, width, height for each CameraCount that setLayout knows.
	static final Map<Integer, int[][]> LAYOUTS = Map.of(
		1, grid(1, 320, 240),
		4, grid(2, 320, 240),
		9, grid(3, 320, 240),
		16, grid(4, 240, 180),
		6, new int[][] {{0, 0, 480, 360}, {480, 0, 240, 180}, {480, 180, 240, 180}, {0, 360, 240, 180},
			{240, 360, 240, 180}, {480, 360, 240, 180}},
		8, new int[][] {{0, 0, 640, 480}, {640, 0, 213, 160}, {640, 160, 213, 160}, {640, 320, 213, 160},
			{0, 480, 213, 160}, {213, 480, 213, 160}, {426, 480, 213, 160}, {640, 480, 213, 160}},
		10, new int[][] {{0, 0, 480, 360}, {480, 0, 480, 360}, {0, 360, 240, 180}, {240, 360, 240, 180},
			{480, 360, 240, 180}, {720, 360, 240, 180}, {0, 540, 240, 180}, {240, 540, 240, 180},
			{480, 540, 240, 180}, {720, 540, 240, 180}},
		13, new int[][] {{0, 0, 480, 360}, {480, 0, 240, 180}, {720, 0, 240, 180}, {480, 180, 240, 180},
			{720, 180, 240, 180}, {0, 360, 240, 180}, {240, 360, 240, 180}, {480, 360, 240, 180},
			{720, 360, 240, 180}, {0, 540, 240, 180}, {240, 540, 240, 180}, {480, 540, 240, 180},
			{720, 540, 240, 180}});

	/**
	 * Row-major nSide x nSide tiles of w x h each; grid(2, 320, 240) puts tile 3 at 320,240.
	 */
	static int[][] grid (int nSide, int w, int h)
	{
		int[][] tiles = new int[nSide * nSide][];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = new int[] {(i % nSide) * w, (i / nSide) * h, w, h};
		return tiles;
	}

	// A frame's colour for each camera, both in the test server's JPEGs and in drawn frames.
	static Color colour (int nCamera)
	{
		// Steps of 12 keep cameras apart; camera 15 is (220, 50, 120). From camera 18 red passes
		// 255 and the Color constructor throws.
		return new Color (40 + 12 * nCamera, 230 - 12 * nCamera, 120);
	}

	final Frame myFrame = new Frame ();
	final WebWindow myApplet = new WebWindow ();
	final int myCameraCount;
	volatile String strStatus = "";

	AppletHost (String strCodeBase, int nCameraCount) throws Exception
	{
		myCameraCount = nCameraCount;
		URL codeBase = new URL (strCodeBase);
		Map<String, String> params = Map.of ("CameraCount", "" + nCameraCount, "ImageWidth", "320",
			"ImageHeight", "240", "FrameRate", "10", "TimeOut", "30");
		// One proxy serves as both stub and context, so getAppletContext returns the proxy itself.
		myApplet.setStub ((AppletStub) Proxy.newProxyInstance (getClass ().getClassLoader (),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) ->
			{
				switch (method.getName ())
				{
					case "getCodeBase": case "getDocumentBase": return codeBase;
					// A parameter not in the map gives null, as an absent applet parameter does.
					case "getParameter": return params.get (args[0]);
					case "getAppletContext": return proxy;
					// A null for this boolean return would make the proxy throw, so isActive
					// answers true.
					case "isActive": return true;
					case "showStatus": strStatus = (String) args[0]; return null;
					default: return null;
				}
			}));
		// With no layout manager the applet keeps 960x720, the area every tile in LAYOUTS lies
		// within.
		myFrame.setLayout (null);
		myFrame.add (myApplet);
		myApplet.setBounds (0, 0, 960, 720);
		myFrame.setSize (960, 720);
		// Shown before init, since getGraphics, which camera() paints with, gives null while the
		// applet is not displayable.
		myFrame.setVisible (true);
		edt (myApplet::init);
	}

	void close ()
	{
		myApplet.stop ();
		myFrame.dispose ();
	}

	/**
	 * A Runnable throws no checked exception, so the cause is an Error or a RuntimeException; it
	 * is rethrown unwrapped so a failed assertion fails the test as itself.
	 */
	static void edt (Runnable r) throws Exception
	{
		try
		{
			EventQueue.invokeAndWait (r);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause () instanceof Error)
				throw (Error) e.getCause ();
			throw (RuntimeException) e.getCause ();
		}
	}

	// The middle of tile i, away from its label.
	int[] centre (int i)
	{
		// Only counts in LAYOUTS work here; any other gives a NullPointerException.
		int[] tile = LAYOUTS.get (myCameraCount)[i];
		// Tile 0 of layout 6 gives 240,180.
		return new int[] {tile[0] + tile[2] / 2, tile[1] + tile[3] / 2};
	}

	// The back buffer's colour in the middle of tile i.
	Color pixel (int i)
	{
		return new Color (((BufferedImage) myApplet.myWindowImage).getRGB (centre (i)[0], centre (i)[1]) & 0xFFFFFF);
	}

	/**
	 * Frames through JPEG drift from colour(c), so channel differences are summed and must stay
	 * under 40.
	 */
	static boolean near (Color a, Color b)
	{
		return Math.abs (a.getRed () - b.getRed ()) + Math.abs (a.getGreen () - b.getGreen ())
			+ Math.abs (a.getBlue () - b.getBlue ()) < 40;
	}

	// On the event thread: repaints, then offers tile i a frame of every camera; ShowCameraJPG
	// draws only the one of the camera the tile shows.
	int camera (int i)
	{
		myApplet.paint (myApplet.getGraphics ());
		for (int c = 0; c < myApplet.myCameraTotal; c++)
		{
			// A flat 8x8 fill keeps the middle pixel exactly colour(c) however the frame is
			// scaled, which the exact match below relies on.
			BufferedImage frame = new BufferedImage (8, 8, BufferedImage.TYPE_INT_RGB);
			Graphics g = frame.getGraphics ();
			g.setColor (colour (c));
			g.fillRect (0, 0, 8, 8);
			myApplet.ShowCameraJPG (i, frame, 0, c);
		}
		// The match is exact; -1 when the tile shows no camera's colour, as with a placeholder.
		for (int c = 0; c < myApplet.myCameraTotal; c++)
			if (pixel (i).equals (colour (c)))
				return c;
		return -1;
	}

	// On the event thread: a popup trigger in the middle of tile i; returns the menu's labels.
	List<String> menu (int i)
	{
		// Given straight to processMouseEvent, so the menu is filled at once without the event
		// queue.
		myApplet.processMouseEvent (new MouseEvent (myApplet, MouseEvent.MOUSE_PRESSED, 0,
			InputEvent.BUTTON3_DOWN_MASK, centre (i)[0], centre (i)[1], 1, true, MouseEvent.BUTTON3));
		List<String> labels = new ArrayList<> ();
		for (int k = 0; k < popup ().getItemCount (); k++)
			labels.add (popup ().getItem (k).getLabel ());
		return labels;
	}

	// On the event thread: picks the item of the menu last shown.
	void pick (String strLabel)
	{
		for (int k = 0; k < popup ().getItemCount (); k++)
		{
			MenuItem item = popup ().getItem (k);
			// The first listener is called directly, as a click would; every item with the label
			// is picked.
			if (item.getLabel ().equals (strLabel))
				item.getActionListeners ()[0].actionPerformed (
					new ActionEvent (item, ActionEvent.ACTION_PERFORMED, item.getActionCommand ()));
		}
	}

	PopupMenu popup ()
	{
		try
		{
			// Read by reflection, so renaming myPopupMenu makes every menu test fail with
			// IllegalStateException.
			Field field = WebWindow.class.getDeclaredField ("myPopupMenu");
			field.setAccessible (true);
			return (PopupMenu) field.get (myApplet);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException (e);
		}
	}

	static void await (String strWhat, BooleanSupplier condition) throws Exception
	{
		// Polls every 50 ms for up to 15 s; the condition is checked again before each deadline
		// test.
		for (long end = System.currentTimeMillis () + 15000; !condition.getAsBoolean (); Thread.sleep (50))
			if (System.currentTimeMillis () > end)
				throw new AssertionError ("timed out waiting for " + strWhat);
	}
}
