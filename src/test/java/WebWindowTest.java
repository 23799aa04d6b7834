/*
 * Drives WebWindow through AppletHost with a code base on port 1, where no camera server answers,
 * so only layout, menu, connection-lost and bean-info code is exercised. Each opened host is kept
 * in hosts and closed after the test. Tests that touch the display run through edt, so that an
 * assertion failing on the event thread fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The jobs that need no camera server: layouts, the tile menu, connection lost and bean info. */
public class WebWindowTest
{
	final List<AppletHost> hosts = new ArrayList<> ();

	AppletHost open (int nCameraCount) throws Exception
	{
		AppletHost host = new AppletHost ("http://localhost:1/", nCameraCount);
		hosts.add (host);
		return host;
	}

	@After
	public void close ()
	{
		hosts.forEach (AppletHost::close);
	}

	@Test
	public void layoutsPlaceTilesWhereWhichRectFindsThem () throws Exception
	{
		WebWindow ww = open (1).myApplet;
		for (Map.Entry<Integer, int[][]> layout : AppletHost.LAYOUTS.entrySet ())
		{
			int n = layout.getKey ();
			// For every layout in LAYOUTS, the first and last pixel inside each tile must map back
			// to that tile.
			ww.setLayout (n, 320, 240);
			for (int i = 0; i < n; i++)
			{
				int[] r = layout.getValue ()[i];
				assertEquals ("layout " + n + " tile " + i, i, ww.WhichRect (n, r[0], r[1]));
				assertEquals ("layout " + n + " tile " + i, i, ww.WhichRect (n, r[0] + r[2] - 1, r[1] + r[3] - 1));
				// The right and bottom edges belong to the next tile, or to none.
				assertNotEquals (i, ww.WhichRect (n, r[0] + r[2], r[1]));
				assertNotEquals (i, ww.WhichRect (n, r[0], r[1] + r[3]));
			}
			// 960,720 lies just past the applet's 960x720 bounds, so no tile holds it.
			assertEquals (-1, ww.WhichRect (n, 960, 720));
		}
		// A count without a case leaves every tile at 0,0 320x240.
		ww.setLayout (5, 320, 240);
		// With count 5, only points inside 0,0 to 319,239 hit a tile, and it is tile 0.
		assertEquals (0, ww.WhichRect (5, 319, 239));
		assertEquals (-1, ww.WhichRect (5, 320, 0));
		assertEquals (-1, ww.WhichRect (5, 0, 240));
	}

	@Test
	public void menuFocusSwapsWithTheLargeTileButIsNotOfferedOnIt () throws Exception
	{
		// These are the layouts with tiles of two sizes.
		for (int n : new int[] {6, 8, 10, 13})
		{
			AppletHost host = open (n);
			AppletHost.edt (() ->
			{
				// The large tile offers no Focus item, while the last small tile does.
				assertEquals (List.of ("Shift", "Reset", "Audio"), host.menu (0));
				assertEquals (List.of ("Focus", "Shift", "Reset", "Audio"), host.menu (n - 1));
				host.pick ("Focus");
				// In layout 10 the last tile sits under the large tile 1.
				int nLarge = n == 10 ? 1 : 0;
				// Focus swaps cameras: in layout 6, camera 5 moves into tile 0 and camera 0 into
				// tile 5.
				assertEquals ("layout " + n, n - 1, host.camera (nLarge));
				assertEquals ("layout " + n, nLarge, host.camera (n - 1));
				// Focusing the large tile itself changes nothing.
				host.myApplet.focusLayout (n, nLarge);
				assertEquals ("layout " + n, n - 1, host.camera (nLarge));
			});
		}
		AppletHost host = open (10);
		AppletHost.edt (() ->
		{
			// In layout 10, tile 1 is also large and gets no Focus item, yet focusing tile 7 swaps
			// it with tile 0.
			assertEquals (List.of ("Shift", "Reset", "Audio"), host.menu (1));
			host.menu (7);
			host.pick ("Focus");
			assertEquals (7, host.camera (0));
			assertEquals (0, host.camera (7));
		});
	}

	@Test
	public void menuShiftResetAndAudio () throws Exception
	{
		AppletHost host = open (6);
		WebWindow ww = host.myApplet;
		AppletHost.edt (() ->
		{
			// Opening a menu first gives pick items to act on.
			host.menu (2);
			host.pick ("Shift");
			host.pick ("Shift");
			// Each Shift adds 1 to offset, so after two tile 5 shows camera 7; Reset sets offset
			// back to 0.
			assertEquals (2, ww.offset);
			for (int i = 0; i < 6; i++)
				assertEquals (i + 2, host.camera (i));
			host.pick ("Reset");
			assertEquals (0, ww.offset);
			for (int i = 0; i < 6; i++)
				assertEquals (i, host.camera (i));
			host.pick ("Audio");
			assertTrue (ww.bAudioEnable);
		});
	}

	@Test
	public void connectionLostAfterMoreThan1000Misses () throws Exception
	{
		WebWindow ww = open (4).myApplet;
		// The 1001st mark is the first to set Result to 1.
		for (int k = 0; k < 1000; k++)
			ww.MarkConnectionLost (2);
		assertEquals (0, ww.Result ());
		ww.MarkConnectionLost (2);
		assertEquals (1, ww.Result ());
		ww.ResetConnectionLost (2);
		// ResetConnectionLost leaves Result at 1.
		assertEquals (1, ww.Result ());
		// The counter itself starts again from 0.
		ww.ConnectionLost = 0;
		ww.MarkConnectionLost (2);
		assertEquals (0, ww.Result ());
	}

	@Test
	public void introspectorFindsTheBeanInfo () throws Exception
	{
		// Without WebWindowBeanInfo, the Applet's own properties would be reported.
		BeanInfo info = Introspector.getBeanInfo (WebWindow.class);
		// Zero properties and no 32x32 icon show that the bean info replaced the Applet's own
		// properties.
		assertEquals (0, info.getPropertyDescriptors ().length);
		assertNull (info.getIcon (BeanInfo.ICON_COLOR_32x32));
	}
}
