/*
 * Stand-in for the picture search that GoogleImageSearchParser asks over HTTP, which can't be had
 * here: a small HTTP server on loopback. The standard proxy setting (http.proxyHost, http.proxyPort)
 * points the app's java.net connections at it, so the app's URLs stay as written. It searches the
 * catalogue in stubs/catalogue by the words of q, answers a result page in the form the parser
 * reads, and serves each picture's bytes at the URL that page gives for it.
 */
package picturesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PictureSearchServer {
	static final File CATALOGUE = new File("stubs/catalogue");

	/** Starts on a free loopback port and points the http proxy setting at it. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/images", PictureSearchServer::search);
		server.createContext("/pictures/", PictureSearchServer::picture);
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/**
	 * Pictures whose descriptions hold every word of q (any case, site: terms left out), listed from
	 * start modulo their number on. Each hit: imgurl and imgrefurl in its first field, the picture's
	 * URL in the fourth, the description with the words in bold markup in the seventh.
	 */
	static void search(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		List<String> words = new ArrayList<>();
		for (String word : query.getOrDefault("q", "").trim().split("\\s+")) {
			if (!word.isEmpty() && !word.startsWith("site:")) {
				words.add(word.toLowerCase());
			}
		}
		Pattern bold = Pattern.compile(words.stream().map(Pattern::quote).collect(Collectors.joining("|", "(", ")")),
				Pattern.CASE_INSENSITIVE);
		List<String[]> hits = new ArrayList<>();
		for (String line : Files.readAllLines(new File(CATALOGUE, "catalogue.txt").toPath())) {
			String[] picture = line.split("\\|", 3); // file, source page, description
			if (words.stream().allMatch(picture[2].toLowerCase()::contains)) {
				hits.add(picture);
			}
		}
		StringBuilder page = new StringBuilder("dyn.setResults([");
		int start = hits.isEmpty() ? 0 : Integer.parseInt(query.getOrDefault("start", "0")) % hits.size();
		for (String[] hit : hits.subList(start, hits.size())) {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/" + hit[0];
			String description = words.isEmpty() ? hit[2]
					: bold.matcher(hit[2]).replaceAll("\\\\x3cb\\\\x3e$1\\\\x3c/b\\\\x3e");
			page.append("[\"/imgres?imgurl\\x3d").append(url).append("\\x26imgrefurl\\x3d").append(hit[1])
					.append("\\x26h\\x3d48\\x26w\\x3d64\",\"\",\"\",\"").append(url).append("\",\"64\",\"48\",\"")
					.append(description).append("\",\"\"],");
		}
		send(exchange, page.append("[]]);").toString().getBytes("GB2312"));
	}

	static void picture(HttpExchange exchange) throws IOException {
		File file = new File(CATALOGUE, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, Files.readAllBytes(file.toPath()));
	}

	public static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
