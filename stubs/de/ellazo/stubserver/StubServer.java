// Stands in for the app's content, routing, tile, image, event and weather servers: answers on 127.0.0.1:80 from stubs/data,
// and over https on port 443 with the key in stubs/stubserver.p12, which the tests' JVM trusts (surefire's argLine).
package de.ellazo.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;

public class StubServer {
	private static HttpServer server;
	private static HttpsServer https;
	private static JsonObject trees;
	private static JsonArray objects, events, weather, apps;
	private static final Map<String, String> parents = new HashMap<>(); // category id -> root id ("" for roots)
	private static final Set<String> icons = new HashSet<>(), images = new HashSet<>();

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		trees = read("tree").getAsJsonObject();
		objects = read("objects").getAsJsonArray();
		events = read("events").getAsJsonArray();
		weather = read("weather").getAsJsonArray();
		apps = read("apps").getAsJsonArray();
		for (String t : new String[] { "tour", "poi" })
			categories(trees.getAsJsonObject(t).getAsJsonArray("category"), "");
		collectImages(objects, "");
		Matcher m = Pattern.compile("/img/\\d+/\\d+/\\w*/(\\w+)/t").matcher(events.toString());
		while (m.find())
			images.add(m.group(1));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return; // another JVM's stub server already answers
		}
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		try (InputStream in = new FileInputStream("stubs/stubserver.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "stubserver".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "stubserver".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		for (HttpServer s : new HttpServer[] { server, https }) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
	}

	private static JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data", name + ".json")), StandardCharsets.UTF_8));
	}

	private static void categories(JsonArray cats, String parent) {
		for (JsonElement c : cats) {
			String url = str(c, "iconMapUrl");
			parents.put(str(c, "id"), parent);
			icons.add(url.substring(url.lastIndexOf('/') + 1).replaceAll("\\..*", ""));
			if (c.getAsJsonObject().has("category"))
				categories(c.getAsJsonObject().getAsJsonArray("category"), str(c, "id"));
		}
	}

	/** Image ids are the ids of the objects under the keys primaryImage, image, elevationProfile and favicon. */
	private static void collectImages(JsonElement e, String key) {
		if (e.isJsonArray())
			for (JsonElement a : e.getAsJsonArray())
				collectImages(a, key);
		else if (e.isJsonObject()) {
			if (key.matches("primaryImage|image|elevationProfile|favicon"))
				images.add(str(e, "id"));
			for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet())
				collectImages(c.getValue(), c.getKey());
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		byte[] b;
		try {
			b = answer(x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""), x.getRequestURI());
		} catch (RuntimeException e) {
			b = null;
		}
		int code = b == null ? 404 : 200;
		if (b == null)
			b = "Not found".getBytes();
		// PNGs go as octet-stream too: for image/png the JVM's URL.getContent() gives an ImageProducer, not the stream the app casts to
		x.getResponseHeaders().set("Content-Type", code == 404 ? "text/plain" : b[0] == '<' ? (b[1] == 'h' ? "text/html" : "text/xml") + "; charset=utf-8"
				: b[0] == '{' || b[0] == '[' ? "application/json; charset=utf-8" : "application/octet-stream");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static byte[] answer(String host, URI uri) throws IOException {
		String path = uri.getRawPath(), raw = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		Map<String, String> q = new HashMap<>();
		for (String kv : raw.split("&"))
			q.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), "UTF-8"));
		String[] p = path.replaceAll("/+", "/").split("/");
		if (host.equals("www.outdooractive.com") && path.startsWith("/api/"))
			return api(path.replaceFirst("^/api/(project/[^/]+/)?", ""), q);
		if (host.matches("www\\.(outdooractive\\.com|tourimages\\.example)") && p[1].equals("img") && p[p.length - 1].equals("t"))
			return images.contains(p[p.length - 2]) ? png(Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[p.length - 2]) : null;
		if (host.equals("res.oastatic.com") && p[1].equals("icons") && icons.contains(p[3]) && path.endsWith(".png"))
			return png(32, 32, p[3]);
		if (host.matches("s[0-4]\\.outdooractive\\.com") && path.endsWith(".png")) {
			int z = Integer.parseInt(p[p.length - 3]), tx = Integer.parseInt(p[p.length - 2]), ty = Integer.parseInt(p[p.length - 1].replace(".png", ""));
			// Every in-range tile is one flat colour keyed by the first path segment, with no map
			// imagery.
			return tx >= 0 && ty >= 0 && tx < 1 << z && ty < 1 << z ? png(256, 256, p[1]) : null;
		}
		if (host.equals("routing.outdooractive.com") && path.matches("/routingengine/(getroute|mixed)"))
			return route(raw.substring(raw.indexOf("q=from:") + 7).split("&")[0].split("\\+to:"), q);
		if (host.equals("files.example") && path.equals("/skiresort/outdoor_events.json.gz"))
			return gzip(events.toString());
		if (host.equals("weather.example") && path.equals("/skiresort/exported_weather.json.gz"))
			return gzip(weather.toString());
		if (host.equals("m.outdoorshop.example") && path.equals("/service/shop-apps")) {
			StringBuilder page = new StringBuilder("<html><body><h1>Weitere Apps</h1>");
			for (JsonElement a : apps)
				page.append("<p><a href=\"http://play.google.com/store/apps/details?id=" + str(a, "package") + "\">" + str(a, "title") + "</a> " + str(a, "text") + "</p>");
			return bytes(page.append("</body></html>"));
		}
		return host.equals("portal.example") ? portal(path) : null;
	}

	private static byte[] api(String rest, Map<String, String> q) {
		String[] p = rest.split("/");
		if (rest.matches("category/tree/(tour|poi)/pruned"))
			return bytes(trees.get(p[2]));
		if (rest.equals("toptipps"))
			return bytes("{\"tag\":[" + wrap("data", select(o -> o.has("labels") && o.getAsJsonObject("labels").get("top").getAsBoolean(), true)) + "]}");
		if (rest.matches("oois/[\\d,]+")) {
			List<String> ids = Arrays.asList(p[1].split(","));
			JsonArray a = select(o -> ids.contains(str(o, "id")), false);
			return a.size() == 0 ? null : bytes(wrap("result", a));
		}
		if (p.length < 2 || !parents.containsKey(p[1]))
			return null;
		Predicate<JsonObject> in = o -> str(o.get("category"), "id").equals(p[1]) || parents.get(str(o.get("category"), "id")).equals(p[1]);
		if (rest.matches("category/\\d+/oois")) {
			long after = (long) Double.parseDouble(q.getOrDefault("lastModifiedAfter", "-1"));
			return bytes(wrap("result", select(o -> in.test(o)
					&& Instant.parse(str(o.getAsJsonObject("meta").get("date"), "lastModified")).toEpochMilli() > after, false)));
		}
		if (rest.matches("category/\\d+/(tours|pois)"))
			return bytes(wrap("data", select(o -> in.test(o) && str(o, "frontendtype").equals("tour") == p[2].equals("tours"), true)));
		if (rest.matches("search/\\d+")) {
			String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
			return bytes(wrap("results", select(o -> in.test(o)
					&& (str(o, "title") + "\n" + str(o, "shortText") + "\n" + str(o, "longText")).toLowerCase(Locale.ROOT).contains(s), true)));
		}
		return null;
	}

	private static JsonArray select(Predicate<JsonObject> test, boolean idOnly) {
		JsonArray a = new JsonArray();
		for (JsonElement e : objects)
			if (test.test(e.getAsJsonObject()))
				a.add(idOnly ? wrap("id", e.getAsJsonObject().get("id")) : e);
		return a;
	}

	/** Straight steps between the points "lat,lon"; metres by haversine, seconds from the speed (km/h) that ends costff. */
	private static byte[] route(String[] points, Map<String, String> q) {
		String cost = q.get("costff"), mode = cost.contains("hiking") ? "HIKING" : "CYCLING", time = q.get("itdTime");
		double speed = Double.parseDouble(cost.replaceAll(".* ([\\d.]+)\\)$", "$1")) / 3.6;
		double t = time == null ? -1 : Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(2));
		JsonArray steps = new JsonArray();
		for (int i = 1; i < points.length; i++) {
			String[] a = points[i - 1].split(","), b = points[i].split(",");
			double la1 = Math.toRadians(Double.parseDouble(a[0])), la2 = Math.toRadians(Double.parseDouble(b[0])), dl = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
			double d = 2 * 6371000 * Math.asin(Math.sqrt(Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2)));
			JsonObject st = JsonParser.parseString(String.format(Locale.US, "{distance:{text:'%dm',value:%f},duration:{text:'%d min',value:%f},"
					+ "geom:'%s,%s %s,%s',travel_mode:%s,start_location:{lat:%s,lng:%s}}", Math.round(d), d, Math.round(d / speed / 60), d / speed,
					a[1], a[0], b[1], b[0], mode, a[0], a[1])).getAsJsonObject();
			if (t >= 0) {
				st.add("travel_start", JsonParser.parseString(String.format("{hour:'%d',minute:'%d'}", (int) t / 60 % 24, (int) t % 60)));
				t += d / speed / 60;
				st.add("travel_end", JsonParser.parseString(String.format("{hour:'%d',minute:'%d'}", (int) t / 60 % 24, (int) t % 60)));
			}
			steps.add(st);
		}
		return steps.size() == 0 ? null : bytes("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":" + steps + "}]}]}");
	}

	/** The winter event list, an event's XML files and an RSS feed of the events, all from the events data. */
	private static byte[] portal(String path) {
		Matcher m = Pattern.compile("/sport/wintersport/events(-2\\.xml|\\.rss|/(\\w+)(\\.xml|/galerie\\.xml|/info/(infos_and_dates|terms_and_conditions|signup|partner)\\.xml))").matcher(path);
		if (!m.matches())
			return null;
		String part = m.group(4) != null ? m.group(4) : m.group(3) != null ? m.group(3) : m.group(1);
		StringBuilder x = new StringBuilder(part.equals(".rss") ? "<rss version=\"2.0\"><channel><title>Events</title>" : "<events>");
		boolean found = m.group(2) == null;
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		for (JsonElement e : events) {
			if (!found && !(found = str(e, "id").equals(m.group(2))))
				continue;
			JsonArray days = e.getAsJsonObject().getAsJsonObject("eventsList").getAsJsonArray("startdays");
			String start = str(days.get(0), "startday_startday_iso");
			if (part.equals(".rss"))
				x.append("<item>" + tag("title", str(e, "title")) + tag("link", str(e, "URL")) + tag("description", str(e, "shortDescription"))
						+ tag("pubDate", rfc822.format(Date.from(LocalDateTime.parse(start).atZone(ZoneId.of("Europe/Berlin")).toInstant())))
						+ "<enclosure url=\"" + str(e, "thumbnailURL") + "\" type=\"image/png\"/></item>");
			else if (part.equals("-2.xml"))
				x.append("<event>" + tag("title", str(e, "title")) + tag("id", str(e, "id")) + tag("thumbnail", str(e, "thumbnailURL"))
						+ tag("date", start.replace('T', ' ')) + tag("category", str(e, "category")) + "</event>");
			else if (part.equals(".xml"))
				x.append("<event>" + tag("image", str(e, "image")) + tag("description", str(e, "description")) + tag("link", str(e, "URL")) + "</event>");
			else if (part.equals("/galerie.xml"))
				x.append(tag("picture", str(e, "image")) + tag("picture", str(e, "thumbnailURL")));
			else if (part.equals("signup"))
				x.append(tag("text", "<p>Anmeldung zu " + str(e, "title") + ": <a href=\"" + str(e, "URL") + "\">" + str(e, "URL") + "</a></p><p>Telefon: "
						+ str(e, "organizerPhone") + "<br>E-Mail: <a href=\"mailto:" + str(e, "organizerEmail") + "\">" + str(e, "organizerEmail") + "</a></p>"));
			Set<String> partners = new HashSet<>();
			for (JsonElement d : days)
				if (part.equals("infos_and_dates"))
					x.append(tag("text", "<p>" + str(d, "startday_eventname") + ": " + str(d, "startday_startday_iso").replace('T', ' ') + " bis "
							+ str(d, "startday_endday_iso").replace('T', ' ') + ", " + str(d, "startday_description") + "</p>"));
				else if (part.equals("terms_and_conditions"))
					x.append(tag("text", "<p>" + str(d, "startday_startday_iso").substring(0, 10) + ": " + str(d, "startday_price_gross") + " Euro inkl. "
							+ str(d, "startday_vat_percent") + " % MwSt., " + str(d, "startday_available") + " freie Plätze</p>"));
				else if (part.equals("partner") && partners.add(str(d, "startday_instructor")))
					x.append("<partner>" + tag("name", str(d, "startday_instructor")) + tag("picture", str(e, "thumbnailURL")) + "</partner>");
			if (m.group(2) != null)
				break;
		}
		return found ? bytes(x.append(part.equals(".rss") ? "</channel></rss>" : "</events>")) : null;
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static String str(JsonElement o, String key) {
		JsonElement v = o.getAsJsonObject().get(key);
		return v == null ? "" : v.getAsString();
	}

	private static JsonObject wrap(String name, JsonElement a) {
		JsonObject o = new JsonObject();
		o.add(name, a);
		return o;
	}

	private static byte[] bytes(Object o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(b)) {
			z.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	/** A w x h truecolour PNG in one plain colour derived from seed. */
	private static byte[] png(int w, int h, String seed) throws IOException {
		byte[] row = new byte[1 + 3 * w];
		for (int i = 1; i < row.length; i++)
			row[i] = (byte) ((seed.hashCode() | 0x404040) >> 8 * (2 - (i - 1) % 3));
		ByteArrayOutputStream idat = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			for (int y = 0; y < h; y++)
				z.write(row);
		}
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] { 8, 2, 0, 0, 0 });
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
