/*
 * Stand-in for the app's own web server, which cannot be had here: it answers the HTTP GETs the
 * app makes for POI updates, SOS data, news, POI pictures and the MySki page. JDK only
 * (com.sun.net.httpserver). It reads its data from the files of the data dir on every request:
 *   pois.xml          the Points and Types; each Point carries <Changed>yyyyMMddHHmm</Changed>, the
 *                     version of its last change (left out of the answer)
 *   messages.xml      the Messages; each carries <Published>yyyyMMddHHmm</Published>, the version
 *                     it was published in (left out of the answer)
 *   sos_limits.xml    sosnumber, and data_inizio / data_fine (dd-MM-yyyy) when they are fixed;
 *                     a missing date is today - 30 days / today + 30 days
 *   sos_requests.xml  the richiesta list, sent as it is
 *   img/              the pictures named by the Points' ImgDetail
 * Endpoints: /poi?version=V, /notifications?version=V, /sos/limits, /sos/requests, /img/<file>,
 * /myski (a page showing the query values it received).
 * Run: java stubs/server/AppServer.java [port] [data dir]   (defaults 8765, stubs/server/data)
 * From tests: AppServer.start(port, dataDir) ... server.stop(0).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

	private static final Pattern POINT = Pattern.compile("<Point>.*?</Point>", Pattern.DOTALL);
	private static final Pattern TYPE = Pattern.compile("<Type>.*?</Type>", Pattern.DOTALL);
	private static final Pattern MESSAGE = Pattern.compile("<Message>.*?</Message>", Pattern.DOTALL);
	private static final DateTimeFormatter SOS_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	private final File m_dataDir;

	private AppServer(File _dataDir) {
		m_dataDir = _dataDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, dataDir);
		System.out.println("AppServer on http://localhost:" + port + "/ serving " + dataDir.getAbsolutePath());
	}

	/** Starts the server on the loopback address; the caller stops it with stop(0). */
	public static HttpServer start(int port, File dataDir) throws IOException {
		AppServer app = new AppServer(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", app::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestMethod().equals("GET")) {
				send(ex, 405, "text/plain", "GET only");
				return;
			}
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.equals("/poi") || path.equals("/notifications")) {
				String v = param(query, "version");
				long asked;
				try {
					asked = v == null ? 0 : Long.parseLong(v.trim());
				} catch (NumberFormatException e) {
					send(ex, 400, "text/plain", "bad version: " + v);
					return;
				}
				if (path.equals("/poi"))
					poi(ex, asked);
				else
					notifications(ex, asked);
			} else if (path.equals("/sos/limits")) {
				sosLimits(ex);
			} else if (path.equals("/sos/requests")) {
				sendFile(ex, new File(m_dataDir, "sos_requests.xml"), "text/xml; charset=utf-8");
			} else if (path.startsWith("/img/") && !path.substring(5).contains("/") && !path.contains("..")) {
				sendFile(ex, new File(new File(m_dataDir, "img"), path.substring(5)), path.endsWith(".png") ? "image/png" : "application/octet-stream");
			} else if (path.equals("/myski")) {
				mySki(ex, query);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (NoSuchFileException e) {
			send(ex, 404, "text/plain", "no data file " + e.getMessage());
		} catch (RuntimeException e) {
			// a store file that does not hold what is described at the top
			send(ex, 500, "text/plain", "bad data: " + e);
		} finally {
			ex.close();
		}
	}

	/** Points changed after the asked version, all Types, Version = newest change in the store. */
	private void poi(HttpExchange ex, long asked) throws IOException {
		String store = read("pois.xml");
		StringBuilder out = new StringBuilder();
		long newest = newerThan(store, POINT, "Changed", asked, out);
		Matcher m = TYPE.matcher(store);
		while (m.find())
			out.append(m.group()).append('\n');
		sendXml(ex, "<POIs>\n<Version>" + newest + "</Version>\n" + out + "</POIs>\n");
	}

	/** Messages published after the asked version, Version = newest publication in the store. */
	private void notifications(HttpExchange ex, long asked) throws IOException {
		StringBuilder out = new StringBuilder();
		long newest = newerThan(read("messages.xml"), MESSAGE, "Published", asked, out);
		sendXml(ex, "<Messages>\n<Version>" + newest + "</Version>\n" + out + "</Messages>\n");
	}

	/**
	 * Appends to out, without their stamp leaf, the items of store whose stamp is after asked;
	 * returns the newest stamp of all the items.
	 */
	private long newerThan(String store, Pattern item, String stamp, long asked, StringBuilder out) {
		long newest = 0;
		Matcher m = item.matcher(store);
		while (m.find()) {
			long at = Long.parseLong(leaf(m.group(), stamp));
			newest = Math.max(newest, at);
			if (at > asked)
				out.append(strip(m.group(), stamp)).append('\n');
		}
		return newest;
	}

	private void sosLimits(HttpExchange ex) throws IOException {
		String store = read("sos_limits.xml");
		LocalDate today = LocalDate.now();
		String start = leaf(store, "data_inizio");
		String end = leaf(store, "data_fine");
		String number = leaf(store, "sosnumber");
		sendXml(ex, "<sos>\n"
				+ "<data_inizio>" + (start != null ? start : today.minusDays(30).format(SOS_DATE)) + "</data_inizio>\n"
				+ "<data_fine>" + (end != null ? end : today.plusDays(30).format(SOS_DATE)) + "</data_fine>\n"
				+ "<sosnumber>" + number + "</sosnumber>\n"
				+ "</sos>\n");
	}

	/** A page listing the ski-pass values received in the query string. */
	private void mySki(HttpExchange ex, String query) throws IOException {
		StringBuilder rows = new StringBuilder();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				rows.append("<tr><td>").append(html(name)).append("</td><td>").append(html(value)).append("</td></tr>\n");
			}
		}
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>MySki</title></head><body>\n"
				+ "<h1>MySki</h1>\n"
				+ (rows.length() == 0 ? "<p>No ski-pass data received.</p>\n" : "<table>\n" + rows + "</table>\n")
				+ "</body></html>\n");
	}

	/** Text of the first <name> element, or null. */
	private static String leaf(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	/** The element with the line space before it removed. */
	private static String strip(String xml, String name) {
		return xml.replaceAll("\\s*<" + name + ">.*?</" + name + ">", "");
	}

	private static String param(String query, String name) {
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "="))
				return decode(pair.substring(name.length() + 1));
		}
		return null;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String read(String name) throws IOException {
		return Files.readString(new File(m_dataDir, name).toPath(), StandardCharsets.UTF_8);
	}

	private static void sendXml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	private static void sendFile(HttpExchange ex, File f, String contentType) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		sendBytes(ex, 200, contentType, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		sendBytes(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
