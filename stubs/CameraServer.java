// Stand-in for the camera server (a DVR) that the applet is loaded from; the real one is a device.
// Run from the project root after the build: java stubs/CameraServer.java [hostinfo]
// On 127.0.0.1:8080 it serves the host-info line, a JPEG per camera rendered on each request
// (404 beyond the host's total), target/WebWindow.jar and src/main/jnlp/WebWindow.jnlp.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CameraServer
{
	public static void main (String[] args) throws IOException
	{
		String strHostInfo = args.length > 0 ? args[0] : "CameraServer;1.0;4;B;7";
		int nCameraTotal = Integer.parseInt (strHostInfo.split (";")[2].trim ());
		AtomicInteger nFrame = new AtomicInteger ();
		HttpServer myServer = HttpServer.create (new InetSocketAddress ("127.0.0.1", 8080), 0);
		myServer.createContext ("/", exchange ->
		{
			String strPath = exchange.getRequestURI ().getPath ();
			if (strPath.equals ("/lHostinfo.qry"))
				reply (exchange, "text/plain", (strHostInfo + "\r\n").getBytes (StandardCharsets.US_ASCII));
			else if (strPath.equals ("/WebWindow.jar"))
				reply (exchange, "application/java-archive", Files.readAllBytes (Path.of ("target/WebWindow.jar")));
			else if (strPath.equals ("/WebWindow.jnlp"))
				reply (exchange, "application/x-java-jnlp-file", Files.readAllBytes (Path.of ("src/main/jnlp/WebWindow.jnlp")));
			else if (strPath.matches ("/Cam\\d\\d\\.jpg") && Integer.parseInt (strPath.substring (4, 6)) < nCameraTotal)
				reply (exchange, "image/jpeg", render (Integer.parseInt (strPath.substring (4, 6)), nFrame.incrementAndGet ()));
			else
				reply (exchange, "text/plain", null);
		});
		myServer.start ();
		System.out.println ("Camera server on http://localhost:8080/ with host info " + strHostInfo);
	}

	// One 320x240 frame: a colour per camera, its number and a frame count, so frames differ.
	static byte[] render (int nCamera, int nFrame) throws IOException
	{
		BufferedImage img = new BufferedImage (320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics ();
		g.setColor (Color.getHSBColor (nCamera / 16.0F, 0.5F, 0.8F));
		g.fillRect (0, 0, 320, 240);
		g.setColor (Color.black);
		g.setFont (new Font (Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString ("Cam" + String.format ("%02d", nCamera), 100, 110);
		g.drawString ("frame " + nFrame, 100, 150);
		g.fillRect ((nFrame * 8) % 320, 200, 16, 16);
		g.dispose ();
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		ImageIO.write (img, "jpg", out);
		return out.toByteArray ();
	}

	// null is a 404; HEAD gets the headers alone.
	static void reply (HttpExchange exchange, String strType, byte[] body) throws IOException
	{
		boolean bHead = exchange.getRequestMethod ().equals ("HEAD");
		exchange.getResponseHeaders ().set ("Content-Type", strType);
		if (body == null)
			exchange.sendResponseHeaders (404, -1);
		else
			exchange.sendResponseHeaders (200, bHead ? -1 : body.length);
		if (body != null && !bHead)
			exchange.getResponseBody ().write (body);
		exchange.close ();
	}
}
