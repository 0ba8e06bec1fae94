/*
 * A stand-in for the ad market server (http://ads.market.example/crossmarketfe/, Util.REQUESTURL),
 * which can't be had. It serves the catalogue in catalog.txt (re-read on each request) and the icons
 * in icons/ on 127.0.0.1:80, the port NetWorker.httpPost uses for Android's proxy. Start it from the
 * project's root with: java stubs/market/MarketServer.java
 */
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class MarketServer {
	public static final Path DIR = Paths.get("stubs", "market");

	/** Each request as "METHOD URI", followed by its body when it has one. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public MarketServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/crossmarketfe/", this::market);
		server.createContext("/icons/", this::icon);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void market(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		log(ex, body);
		StringBuilder answer = new StringBuilder("<c><srsh>");
		if (!"market".equals(field(body, "k"))) {
			answer.append("<sc>FAIL unknown key</sc></srsh></c>");
		} else {
			List<String> lines = Files.readAllLines(DIR.resolve("catalog.txt"), StandardCharsets.UTF_8);
			String version = lines.get(0).trim();
			answer.append("<sc>OK</sc></srsh><mver>").append(esc(version)).append("</mver>");
			if (!version.equals(field(body, "mver"))) {
				Map<String, StringBuilder> tabs = new LinkedHashMap<>();
				String iconBase = "http://" + ex.getRequestHeaders().getFirst("Host") + "/icons/";
				for (String line : lines.subList(1, lines.size())) {
					String[] f = line.split("\t");
					if (f.length < 5) {
						continue;
					}
					tabs.computeIfAbsent(f[0], t -> new StringBuilder("<tab><title>" + esc(t) + "</title>"))
							.append("<item><title>").append(esc(f[1])).append("</title><caption>").append(esc(f[2]))
							.append("</caption><icon>").append(esc(iconBase + f[3])).append("</icon><url>")
							.append(esc(f[4])).append("</url></item>");
				}
				for (StringBuilder tab : tabs.values()) {
					answer.append(tab).append("</tab>");
				}
			}
			answer.append("</c>");
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if ("gzip".equals(field(body, "zt"))) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(out);
			}
			out = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(ex, 200, out);
	}

	private void icon(HttpExchange ex) throws IOException {
		log(ex, "");
		Path file = DIR.resolve("icons").resolve(ex.getRequestURI().getPath().substring("/icons/".length()));
		if (Files.isRegularFile(file)) {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			send(ex, 200, Files.readAllBytes(file));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private void log(HttpExchange ex, String body) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		System.out.println(line);
		requests.add(body.isEmpty() ? line : line + " " + body);
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The text of the first element named name in the posted document, or null. */
	private static String field(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		new MarketServer(80);
		System.out.println("market server stand-in on port 80, catalogue " + DIR.resolve("catalog.txt"));
	}
}
