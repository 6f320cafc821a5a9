// Stand-in for the web services the app calls (tag servers, iTunes search, AcoustID, Last.fm and the cover
// images they point at), since there is no network here: stubs/hosts maps their host names to this machine and
// this server answers on ports 80 and 443 (certificate from stubs/web-cert.sh), working each answer out from the
// request and the catalogue in stubs/webdata.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the track catalogue and each track's fpcalc fingerprint once per JVM, then answers plain
 * and TLS requests on the loopback address from that catalogue alone. Requests are routed by path,
 * or by a p_xml parameter, to one builder per service. Query and body parameters are merged into
 * one map. Unknown paths get 404, and any exception gets 500 with its text as the body.
 */
public class WebServer implements HttpHandler {
	static final File DIR = new File("stubs/webdata");
	static final List<Map<String, String>> TRACKS = new ArrayList<>();
	static HttpServer http, https;

	public static void main(String[] args) throws Exception {
		start();
	}

	// Safe to call from every test: the first call in the JVM loads the catalogue and opens the ports (a system
	// property marks it, as each Robolectric sandbox loads its own copy of this class).
	public static synchronized void start() throws Exception {
		if (System.getProperty("stubs.web") != null) return;
		TRACKS.clear();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DIR, "catalogue.xml")).getElementsByTagName("track");
		for (int i = 0; i < list.getLength(); i++) {
			Map<String, String> t = new HashMap<>();
			NamedNodeMap a = list.item(i).getAttributes();
			for (int j = 0; j < a.getLength(); j++) t.put(a.item(j).getNodeName(), a.item(j).getNodeValue());
			for (Node n = list.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) t.put(n.getNodeName(), n.getTextContent());
			// the audio's raw fingerprint and duration, as fpcalc reads them
			Process p = new ProcessBuilder("fpcalc", "-raw", new File(DIR, t.get("id") + ".mp3").getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			for (String line : new String(p.getInputStream().readAllBytes()).split("\n"))
				if (line.contains("=")) t.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			TRACKS.add(t);
		}
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/web.p12")) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https = s;
		http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		for (HttpServer h : new HttpServer[] {http, https}) {
			h.createContext("/", new WebServer());
			h.start();
		}
		System.setProperty("stubs.web", "started");
	}

	@Override
	public void handle(HttpExchange e) throws IOException {
		String type = "text/xml; charset=UTF-8", path = e.getRequestURI().getPath();
		String base = (e instanceof HttpsExchange ? "https://" : "http://") + e.getRequestHeaders().getFirst("Host");
		byte[] out;
		int code = 200;
		try {
			Map<String, String> p = params(e.getRequestURI().getRawQuery());
			p.putAll(params(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.startsWith("/covers/")) {
				String id = path.split("/")[2];
				type = "image/jpeg";
				out = TRACKS.stream().anyMatch(t -> t.get("id").equals(id)) ? Files.readAllBytes(new File(DIR, id + ".jpg").toPath()) : null;
			} else if (p.containsKey("p_xml")) out = webTag(p.get("p_xml"), base);
			else if (path.endsWith("autotag.php")) out = autotag(p, base);
			else if (path.equals("/search")) {
				type = "text/javascript; charset=utf-8";
				out = itunes(p, base);
			} else if (path.equals("/v2/lookup")) out = acoustid(p);
			else if (path.startsWith("/2.0")) out = lastfm(p, base);
			else out = null;
			if (out == null) {
				code = 404;
				out = "not found".getBytes();
			}
		} catch (Exception x) {
			code = 500;
			out = x.toString().getBytes(StandardCharsets.UTF_8);
		}
		e.getResponseHeaders().set("Content-Type", code == 200 ? type : "text/plain");
		e.sendResponseHeaders(code, out.length);
		e.getResponseBody().write(out);
		e.close();
	}

	// request parameters, "" for a missing one
	static Map<String, String> params(String s) {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		if (s != null) for (String kv : s.split("&"))
			if (!kv.isEmpty()) p.put(URLDecoder.decode(kv.replaceAll("=.*", ""), StandardCharsets.UTF_8), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
		return p;
	}

	// tracks whose artist and title hold the asked ones (an empty one asks nothing), none when nothing is asked
	static List<Map<String, String>> find(String artist, String title) {
		return TRACKS.stream().filter(t -> !(artist + title).trim().isEmpty() && has(t.get("artist"), artist) && has(t.get("title"), title)).collect(Collectors.toList());
	}

	static boolean has(String s, String part) {
		return s.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
	}

	static String x(String tag, String v) {
		return "<" + tag + ">" + v.replace("&", "&amp;").replace("<", "&lt;") + "</" + tag.split(" ")[0] + ">";
	}

	// the tag servers send each value URL-encoded
	static String u(String tag, String v) {
		return x(tag, URLEncoder.encode(v, StandardCharsets.UTF_8));
	}

	static String cover(String base, Map<String, String> t, String size) {
		return base + "/covers/" + t.get("id") + "/" + size + ".jpg";
	}

	static byte[] bytes(String s) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
	}

	// POST p_xml: <AutotagSongs><Song> with URL-encoded Artist, Title and SearchType (1: cover and tags, 2: lyrics)
	static byte[] webTag(String xml, String base) throws Exception {
		Element song = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		String[] q = new String[3];
		int i = 0;
		for (String tag : new String[] {"Artist", "Title", "SearchType"})
			q[i++] = URLDecoder.decode(song.getElementsByTagName(tag).item(0).getTextContent(), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder("<AutotagSongs>");
		for (Map<String, String> t : find(q[0], q[1]).stream().limit(1).collect(Collectors.toList())) {
			sb.append("<ZortamWebTag>").append(u("Lyrics", t.get("lyrics"))).append(u("SyncedLyrics", t.get("lrc")));
			if (q[2].equals("1"))
				sb.append(u("PictureURL", cover(base, t, "600x600"))).append(u("Album", t.get("album"))).append(u("Genre", t.get("genre")))
						.append(u("Track", t.get("track"))).append(u("Year", t.get("released").substring(0, 4))).append(u("DiscId", t.get("disc")));
			sb.append("</ZortamWebTag>");
		}
		return bytes(sb.append("</AutotagSongs>").toString());
	}

	// GET ?artist=&album=&tracktitle=: the matching tracks as <Autotag><Tracks><Track>
	static byte[] autotag(Map<String, String> p, String base) {
		StringBuilder sb = new StringBuilder("<Autotag><Tracks>");
		for (Map<String, String> t : find(p.get("artist"), p.get("tracktitle")))
			sb.append("<Track>").append(u("Artist", t.get("artist"))).append(u("TrackName", t.get("title"))).append(u("Album", t.get("album")))
					.append(u("PictureURL", cover(base, t, "600x600"))).append(u("Genre", t.get("genre"))).append(u("TrackNumber", t.get("track")))
					.append(u("Year", t.get("released").substring(0, 4))).append(u("DiscCount", t.get("discs"))).append(u("TrackCount", t.get("tracks")))
					.append("</Track>");
		return bytes(sb.append("</Tracks></Autotag>").toString());
	}

	// iTunes search: songs whose name shares words with term, most shared words first
	static byte[] itunes(Map<String, String> p, String base) {
		String[] words = p.get("term").toLowerCase(Locale.ROOT).split("\\W+");
		List<String> results = TRACKS.stream().filter(t -> shared(t, words) > 0).sorted(Comparator.comparing(t -> -shared(t, words))).limit(Long.parseLong(p.getOrDefault("limit", "50")))
				.map(t -> "{\"trackId\":" + t.get("id") + ",\"artistName\":" + j(t.get("artist"))
						+ ",\"trackName\":" + j(t.get("title")) + ",\"collectionCensoredName\":" + j(t.get("album")) + ",\"artworkUrl100\":" + j(cover(base, t, "100x100bb"))
						+ ",\"releaseDate\":" + j(t.get("released") + "T07:00:00Z") + ",\"discCount\":" + t.get("discs") + ",\"discNumber\":" + t.get("disc")
						+ ",\"trackCount\":" + t.get("tracks") + ",\"trackNumber\":" + t.get("track")
						+ ",\"primaryGenreName\":" + j(t.get("genre")) + "}").collect(Collectors.toList());
		return ("{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}").getBytes(StandardCharsets.UTF_8);
	}

	static long shared(Map<String, String> t, String[] words) {
		return Arrays.stream(words).filter(w -> !w.isEmpty() && t.get("title").toLowerCase(Locale.ROOT).matches(".*\\b" + w + "\\b.*")).count();
	}

	static String j(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	// AcoustID lookup: catalogue tracks of about the given duration whose audio fingerprint is like the sent one
	static byte[] acoustid(Map<String, String> p) {
		String f = p.get("fingerprint").trim();
		int[] fp = f.contains(",") ? ints(f) : decompress(f);
		int duration = Integer.parseInt(p.get("duration"));
		StringBuilder sb = new StringBuilder("<response><status>ok</status><results>");
		TRACKS.stream().filter(t -> Math.abs(Integer.parseInt(t.get("DURATION")) - duration) <= 7).map(t -> new Object[] {t, score(fp, ints(t.get("FINGERPRINT")))})
				.filter(o -> (double) o[1] > 0.8).sorted(Comparator.comparing(o -> -(double) o[1])).forEach(o -> {
			Map<String, String> t = (Map<String, String>) o[0];
			sb.append("<result>").append(x("id", t.get("id"))).append(x("score", String.format(Locale.ROOT, "%.6f", o[1])));
			if (p.get("meta").contains("recordings"))
				sb.append("<recordings><recording>").append(x("title", t.get("title")))
						.append("<artists><artist>").append(x("name", t.get("artist"))).append("</artist></artists></recording></recordings>");
			sb.append("</result>");
		});
		return bytes(sb.append("</results></response>").toString());
	}

	static int[] ints(String s) {
		return Arrays.stream(s.split(",")).mapToInt(v -> (int) Long.parseLong(v.trim())).toArray();
	}

	// chromaprint's compressed form: algorithm byte, 24-bit count, then per sub-fingerprint the gaps between its set
	// bits (xor with the previous one) ending in 0, as 3-bit values, values of 7 continued by 5-bit values after them
	static int[] decompress(String s) {
		byte[] b = Base64.getUrlDecoder().decode(s);
		int n = (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255, pos = 32;
		List<Integer> gaps = new ArrayList<>();
		for (int zeros = 0; zeros < n; pos += 3) {
			gaps.add(bits(b, pos, 3));
			if (gaps.get(gaps.size() - 1) == 0) zeros++;
		}
		pos = 32 + (gaps.size() * 3 + 7) / 8 * 8;
		int[] fp = new int[n];
		int i = 0, bit = 0;
		for (int g : gaps) {
			if (g == 7) {
				g += bits(b, pos, 5);
				pos += 5;
			}
			if (g == 0) {
				if (i > 0) fp[i] ^= fp[i - 1];
				i++;
				bit = 0;
			} else fp[i] |= 1 << (bit += g) - 1;
		}
		return fp;
	}

	static int bits(byte[] b, int pos, int n) {
		int v = 0;
		for (int k = 0; k < n; k++, pos++) v |= (b[pos >> 3] >> (pos & 7) & 1) << k;
		return v;
	}

	// share of equal bits at the best alignment (overlapping at least half the shorter one)
	static double score(int[] a, int[] b) {
		double best = 0;
		for (int o = -a.length; o < b.length; o++) {
			int n = 0, err = 0;
			for (int i = Math.max(0, -o); i < a.length && i + o < b.length; i++, n++) err += Integer.bitCount(a[i] ^ b[i + o]);
			if (n * 2 >= Math.min(a.length, b.length)) best = Math.max(best, 1 - err / 32.0 / n);
		}
		return best;
	}

	// Last.fm track.getinfo (album title, cover sizes, top tag) and album.getinfo (tracks in order, wiki date)
	static byte[] lastfm(Map<String, String> p, String base) throws Exception {
		boolean album = "album.getinfo".equalsIgnoreCase(p.get("method"));
		List<Map<String, String>> ts = album ? TRACKS.stream().filter(t -> t.get("album").equalsIgnoreCase(p.get("album").trim())
				&& (has(t.get("artist"), p.get("artist")) || has(t.get("albumArtist"), p.get("artist"))))
				.sorted(Comparator.comparing(t -> Integer.parseInt(t.get("disc")) * 1000 + Integer.parseInt(t.get("track")))).collect(Collectors.toList())
				: find(p.get("artist"), p.get("track"));
		if (ts.isEmpty()) return bytes("<lfm status=\"failed\"><error code=\"6\">" + (album ? "Album" : "Track") + " not found</error></lfm>");
		Map<String, String> t = ts.get(0);
		StringBuilder img = new StringBuilder();
		for (String[] s : new String[][] {{"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}})
			img.append(x("image size=\"" + s[0] + "\"", cover(base, t, s[1])));
		String tags = "<tag>" + x("name", t.get("genre").toLowerCase(Locale.ROOT)) + "</tag>";
		if (!album)
			return bytes("<lfm status=\"ok\"><track>" + x("name", t.get("title")) + "<artist>" + x("name", t.get("artist"))
					+ "</artist><album position=\"" + t.get("track") + "\">" + x("artist", t.get("albumArtist")) + x("title", t.get("album")) + img
					+ "</album><toptags>" + tags + "</toptags></track></lfm>");
		StringBuilder sb = new StringBuilder("<lfm status=\"ok\"><album>" + x("name", t.get("album")) + x("artist", t.get("albumArtist")) + img + "<tracks>");
		for (Map<String, String> a : ts)
			sb.append("<track rank=\"").append(a.get("track")).append("\">").append(x("name", a.get("title"))).append("<artist>").append(x("name", a.get("artist"))).append("</artist></track>");
		String published = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd").parse(t.get("released")));
		return bytes(sb + "</tracks><tags>" + tags + "</tags><wiki>" + x("published", published) + "</wiki></album></lfm>");
	}
}
