// Stand-in for the resource providers' image host, which cannot be reached here (not their code).
// Start: java stubs/ImageHost.java PORT (0 takes a free port; the port in use is printed), then point the tracker at it
// with the JVM's proxy setting: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar ...
// Every GET whose path ends in .jpg is answered with a JPEG drawn from the requested address, any other path with 404.
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

public class ImageHost {
	public static void main(String... args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			URI address = exchange.getRequestURI();
			if(!exchange.getRequestMethod().equals("GET") || !address.getPath().endsWith(".jpg")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(address.getPath().hashCode() & 0x7F7F7F));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
			g.drawString(exchange.getRequestHeaders().getFirst("Host"), 20, 160);
			g.drawString(address.getPath(), 20, 200);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", bytes);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, bytes.size());
			try(OutputStream body = exchange.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
		server.start();
		System.out.println("ImageHost on port " + server.getAddress().getPort());
	}
}
