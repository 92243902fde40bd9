// Stand-in for Flickr (api.flickr.com and farm<N>.static.flickr.com), reached as an HTTP proxy on
// 127.0.0.1: answers flickr.photos.search from a catalog file and draws each photo as a JPEG.
// Start: java stubs/FlickrStub.java <port> <catalog>; a catalog line is id;title;tags;score;width;height
// A width that is no number is served as the photo's bytes, standing for a broken file.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

public class FlickrStub {
	static List<String[]> catalog;

	public static void main(String[] args) throws IOException {
		catalog = Files.readAllLines(Path.of(args[1])).stream().filter(l -> !l.isBlank())
			.map(l -> l.split(";")).collect(Collectors.toList());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", FlickrStub::handle);
		server.start();
		System.out.println("FlickrStub listening on 127.0.0.1:" + args[0]);
	}

	static String secret(String[] p) {
		return Integer.toHexString((p[0] + p[1]).hashCode());
	}

	static void handle(HttpExchange ex) throws IOException {
		URI u = ex.getRequestURI();
		byte[] body;
		int code = 200;
		if ("api.flickr.com".equals(u.getHost())) {
			body = search(u.getRawQuery()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		} else {
			String name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
			String[] p = catalog.stream().filter(c -> name.equals(c[0] + "_" + secret(c) + ".jpg")).findFirst().orElse(null);
			if (p == null) {
				code = 404;
				body = "not found".getBytes();
			} else if (!p[4].matches("\\d+")) {
				body = p[4].getBytes();
			} else {
				BufferedImage img = new BufferedImage(Integer.parseInt(p[4]), Integer.parseInt(p[5]), BufferedImage.TYPE_INT_RGB);
				img.getGraphics().fillRect(0, 0, img.getWidth() / 2, img.getHeight());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "jpg", out);
				body = out.toByteArray();
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			}
		}
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * Any api_key or none is accepted here, unlike Flickr, which rejects an invalid key. A missing
	 * sort or any sort other than interestingness-desc keeps catalog order, whereas Flickr
	 * defaults to newest first.
	 */
	static String search(String query) {
		Map<String, String> q = new HashMap<>();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			String[] s = kv.split("=", 2);
			q.put(s[0], s.length > 1 ? URLDecoder.decode(s[1], StandardCharsets.UTF_8) : "");
		}
		if (!"flickr.photos.search".equals(q.get("method")))
			return "<rsp stat=\"fail\"><err code=\"112\" msg=\"Method not found\"/></rsp>";
		List<String> tags = Arrays.stream(q.getOrDefault("tags", "").toLowerCase().split(","))
			.map(String::trim).filter(t -> !t.isEmpty()).collect(Collectors.toList());
		if (tags.isEmpty())
			return "<rsp stat=\"fail\"><err code=\"3\" msg=\"Parameterless searches have been disabled.\"/></rsp>";
		Stream<String[]> found = catalog.stream()
			.filter(p -> Arrays.stream(p[2].toLowerCase().split(",")).anyMatch(tags::contains));
		if ("interestingness-desc".equals(q.get("sort")))
			found = found.sorted(Comparator.comparingDouble(p -> -Double.parseDouble(p[3])));
		// Server and farm are always 1 here, whatever the photo.
		return found.map(p -> "<photo id=\"" + p[0] + "\" secret=\"" + secret(p) + "\" server=\"1\" farm=\"1\" title=\""
			+ p[1].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>")
			.collect(Collectors.joining("", "<rsp stat=\"ok\"><photos>", "</photos></rsp>"));
	}
}
