/*
 * Runs a loopback HttpServer on a free port that answers the host-info query with strHostInfo and
 * each /CamNN.jpg below nServed with a solid JPEG in AppletHost.colour(NN); every other path gets
 * a 404. Every request path is logged. Each test sets strHostInfo, opens an AppletHost with a tile
 * count and calls start(). It then polls the back buffer, the status line or the request log until
 * the expected state appears. @After closes the host before stopping the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** start() against a camera server on loopback: host info, live frames, tile states and stop(). */
public class WebWindowStartTest
{
	volatile String strHostInfo;
	volatile int nServed = 16;
	final List<String> requests = new CopyOnWriteArrayList<> ();
	HttpServer server;
	AppletHost host;

	@Before
	public void startServer () throws Exception
	{
		// Port 0 lets the system choose a free port, which open() reads back through getAddress to
		// build the code base.
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		server.createContext ("/", exchange ->
		{
			String strPath = exchange.getRequestURI ().getPath ();
			// Server threads append while the test thread reads and counts, hence the
			// CopyOnWriteArrayList.
			requests.add (strPath);
			byte[] body = null;
			if (strPath.equals ("/lHostinfo.qry"))
				body = strHostInfo.getBytes ();
			else if (strPath.matches ("/Cam\\d\\d\\.jpg") && Integer.parseInt (strPath.substring (4, 6)) < nServed)
			{
				// A pause between frames, so that ImageReload reports their rate.
				try { Thread.sleep (120); } catch (InterruptedException e) { }
				BufferedImage img = new BufferedImage (32, 24, BufferedImage.TYPE_INT_RGB);
				Graphics g = img.getGraphics ();
				// substring(4, 6) is the two digits of the path, so /Cam03.jpg is drawn in
				// colour(3).
				g.setColor (AppletHost.colour (Integer.parseInt (strPath.substring (4, 6))));
				g.fillRect (0, 0, 32, 24);
				ByteArrayOutputStream out = new ByteArrayOutputStream ();
				ImageIO.write (img, "jpg", out);
				body = out.toByteArray ();
			}
			// A length of -1 sends no body; cameras at or beyond nServed fall through to the 404.
			exchange.sendResponseHeaders (body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody ().write (body);
			exchange.close ();
		});
		server.start ();
	}

	AppletHost open (int nCameraCount) throws Exception
	{
		host = new AppletHost ("http://localhost:" + server.getAddress ().getPort () + "/", nCameraCount);
		return host;
	}

	@After
	public void stopServer ()
	{
		// host stays null if a test fails before open().
		if (host != null)
			host.close ();
		server.stop (0);
	}

	@Test
	public void hostInfoDecidesTilesAndLiveOnesShowFrames () throws Exception
	{
		// With this line and six tiles, tiles 0 and 1 must show frames, tile 3 the blue
		// placeholder and tiles 2, 4 and 5 black, and only cameras 0 and 1 may be fetched.
		strHostInfo = "Test;1.0;4;B;7";
		open (6).myApplet.start ();
		// Frames pass through JPEG, so their colour is only near the drawn one, while placeholders
		// are compared exactly.
		AppletHost.await ("frames in tiles 0 and 1 and the placeholders", () ->
			AppletHost.near (host.pixel (0), AppletHost.colour (0)) && AppletHost.near (host.pixel (1), AppletHost.colour (1))
			&& host.pixel (2).equals (Color.black) && host.pixel (3).equals (Color.blue)
			&& host.pixel (4).equals (Color.black) && host.pixel (5).equals (Color.black));
		AppletHost.await ("the frame rate", () -> host.strStatus.matches ("Camera[12]: fps:.*"));
		// The TreeSet drops repeated frame requests, so only the distinct paths are compared.
		assertEquals (Set.of ("/lHostinfo.qry", "/Cam00.jpg", "/Cam01.jpg"), new TreeSet<> (requests));
		host.myApplet.stop ();
		// A frame already on its way may still arrive; none is asked for after it.
		Thread.sleep (300);
		// The count taken after the first pause must not grow during the second.
		int nRequests = requests.size ();
		Thread.sleep (500);
		assertEquals (nRequests, requests.size ());
	}

	@Test
	public void focusShiftAndLostCameraWithFewerCamerasThanTiles () throws Exception
	{
		strHostInfo = "Test;1.0;4;F;F";
		WebWindow ww = open (6).myApplet;
		ww.start ();
		// Waiting for camera 3 ensures every camera the host reports has been polled before
		// stop().
		AppletHost.await ("frames of camera 3", () -> AppletHost.near (host.pixel (3), AppletHost.colour (3)));
		ww.stop ();
		AppletHost.edt (() ->
		{
			// Tile 5 shows camera 5, which the host does not have: in tile 0 it gets the placeholder.
			ww.focusLayout (6, 5);
			ww.paint (ww.getGraphics ());
			assertEquals (Color.black, host.pixel (0));
			ww.shiftLayout (6);
			// camera(3) offers the tile a frame of every camera and reports which one it drew.
			assertEquals (0, host.camera (3));
			ww.ShowCameraConnectLost (3, 0);
			ww.paint (ww.getGraphics ());
			// A tile whose camera lost its connection is painted white.
			assertEquals (Color.white, host.pixel (3));
			ww.resetLayout (6);
		});
		// Once the layout is reset, tile 0 is expected to receive camera 0's frames again.
		AppletHost.await ("frames of camera 0 in tile 0", () -> AppletHost.near (host.pixel (0), AppletHost.colour (0)));
	}

	@Test
	public void noCameraIsPolledWithoutAHostStatus () throws Exception
	{
		WebWindow ww = open (4).myApplet;
		// Neither a line with four fields nor one with a camera count of 0 may lead to any request
		// beyond the host-info query.
		for (String strLine : new String[] {"Test;1.0;4;F", "Test;1.0;0;F;F"})
		{
			strHostInfo = strLine;
			requests.clear ();
			ww.start ();
			Thread.sleep (500);
			assertEquals (strLine, List.of ("/lHostinfo.qry"), requests);
		}
		server.stop (0);
		ww.start ();
		// With the server gone, the host-info query fails and the status line reports it.
		assertTrue (host.strStatus, host.strStatus.startsWith ("Wait for Server Status in error"));
	}

	@Test
	public void aFailedFrameCountsTowardsConnectionLost () throws Exception
	{
		strHostInfo = "Test;1.0;2;3;3";
		// With nServed at 1, every Cam01 request gets a 404.
		nServed = 1;
		WebWindow ww = open (4).myApplet;
		ww.start ();
		AppletHost.await ("two requests for camera 1", () -> requests.stream ().filter ("/Cam01.jpg"::equals).count () >= 2);
		ww.stop ();
		// The failed fetches have been counted but not yet past the limit.
		assertEquals (0, ww.Result ());
		for (int k = 0; k < 1000; k++)
			ww.MarkConnectionLost (1);
		// The earlier failures plus 1000 marks exceed the limit, whereas 1000 marks alone leave
		// Result at 0 in WebWindowTest.
		assertEquals (1, ww.Result ());
	}
}
