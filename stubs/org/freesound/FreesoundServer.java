/*
 * Stand-in for the freesound.org site of the app's time, which cannot be reached here. It serves
 * the pages that Freesound.java calls (login, text search, sample details and download) from a
 * data folder:
 *   samples.txt   one sample a line: file, duration in seconds, downloads, tags (space separated)
 *                 and description, separated by tabs; a sample's id is its line number
 *   accounts.txt  one account a line: username and password, separated by a tab
 * and the sound files themselves beside them.
 * Start it with: java -cp target/classes org.freesound.FreesoundServer PORT DATA_FOLDER
 */
package org.freesound;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FreesoundServer {
	private static final String COOKIE = "freesound_session";

	private final File mFolder;
	private final List<Sample> mSamples = new ArrayList<Sample>();
	private final Map<String, String> mAccounts = new HashMap<String, String>();
	private final Set<String> mSessions = new HashSet<String>();
	private final HttpServer mServer;

	private static class Sample {
		int id;
		File file;
		String duration;
		int downloads;
		String tags;
		String description;
	}

	public FreesoundServer(int port, File folder) throws IOException {
		mFolder = folder;
		for (String[] line : readTable("samples.txt")) {
			Sample sample = new Sample();
			sample.id = mSamples.size() + 1;
			sample.file = new File(folder, line[0]);
			sample.duration = line[1];
			sample.downloads = Integer.parseInt(line[2]);
			sample.tags = line.length > 3 ? line[3].trim() : "";
			sample.description = line.length > 4 ? line[4] : "";
			mSamples.add(sample);
		}
		for (String[] line : readTable("accounts.txt")) {
			mAccounts.put(line[0], line[1]);
		}
		// The server binds only to the loopback address, so unlike freesound.org it answers only
		// on this machine. A port of 0 lets the system pick a free one, which getPort then
		// reports.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/forum/login.php", this::login);
		mServer.createContext("/searchTextXML.php", this::search);
		mServer.createContext("/samplesViewSingleXML.php", this::view);
		mServer.createContext("/samplesDownload.php", this::download);
	}

	public static void main(String[] args) throws IOException {
		FreesoundServer server = new FreesoundServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Freesound stand-in on http://127.0.0.1:" + server.getPort());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	private List<String[]> readTable(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File file = new File(mFolder, name);
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\t"));
				}
			}
		}
		return rows;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static int number(Map<String, String> params, String name, int otherwise) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
		send(exchange, status, "text/xml; charset=UTF-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String user = params.getOrDefault("username", "");
		String page;
		if (mAccounts.containsKey(user) && mAccounts.get(user).equals(params.get("password"))) {
			String session = UUID.randomUUID().toString();
			synchronized (mSessions) {
				mSessions.add(session);
			}
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
			page = "<html><body>You are logged in as " + escape(user) + ".</body></html>";
		} else {
			page = "<html><body>Wrong username or password.</body></html>";
		}
		send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private boolean loggedIn(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					synchronized (mSessions) {
						if (pair.length == 2 && pair[0].equals(COOKIE) && mSessions.contains(pair[1])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void search(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String term = params.getOrDefault("search", "").toLowerCase(Locale.ROOT);
		int durationMin = number(params, "durationMin", 0);
		int durationMax = number(params, "durationMax", 0);
		List<Sample> found = new ArrayList<Sample>();
		synchronized (mSamples) {
			for (Sample sample : mSamples) {
				double duration = Double.parseDouble(sample.duration);
				boolean matches = "1".equals(params.get("searchFilenames")) && sample.file.getName().toLowerCase(Locale.ROOT).contains(term)
						|| "1".equals(params.get("searchTags")) && sample.tags.toLowerCase(Locale.ROOT).contains(term)
						|| "1".equals(params.get("searchDescriptions")) && sample.description.toLowerCase(Locale.ROOT).contains(term);
				if (matches && duration >= durationMin && (durationMax <= 0 || duration <= durationMax)) {
					found.add(sample);
				}
			}
			found.sort(Comparator.comparingInt((Sample sample) -> -sample.downloads));
		}
		int start = Math.max(0, number(params, "start", 0));
		int end = Math.min(found.size(), start + Math.max(0, number(params, "limit", 0)));
		StringBuilder xml = new StringBuilder("<freesound nResults=\"" + found.size() + "\">\n");
		for (int i = start; i < end; i++) {
			xml.append("<sample id=\"").append(found.get(i).id).append("\"/>\n");
		}
		sendXml(exchange, 200, xml.append("</freesound>\n").toString());
	}

	private Sample sample(HttpExchange exchange) throws IOException {
		int id = number(params(exchange), "id", 0);
		return id >= 1 && id <= mSamples.size() ? mSamples.get(id - 1) : null;
	}

	private void view(HttpExchange exchange) throws IOException {
		Sample sample = sample(exchange);
		if (sample == null) {
			sendXml(exchange, 404, "<freesound><error>No such sample</error></freesound>\n");
			return;
		}
		String name = sample.file.getName();
		StringBuilder xml = new StringBuilder("<freesound><sample id=\"" + sample.id + "\">\n");
		xml.append("<originalFilename>").append(escape(name)).append("</originalFilename>\n");
		xml.append("<extension>").append(escape(name.substring(name.lastIndexOf('.') + 1))).append("</extension>\n");
		xml.append("<filesize>").append(sample.file.length()).append("</filesize>\n");
		xml.append("<duration>").append(sample.duration).append("</duration>\n");
		synchronized (mSamples) {
			xml.append("<downloads>").append(sample.downloads).append("</downloads>\n");
		}
		// The preview link points at this stub's own download page, built from the request's Host
		// header. Fetching it therefore needs the login cookie and adds one to the sample's
		// download count. Freesound's previews are separate audio files that need no login.
		xml.append("<preview>http://").append(exchange.getRequestHeaders().getFirst("Host"))
				.append("/samplesDownload.php?id=").append(sample.id).append("</preview>\n");
		xml.append("<descriptions><description><text>").append(escape(sample.description))
				.append("</text></description></descriptions>\n<tags>");
		for (String tag : sample.tags.split(" +")) {
			if (!tag.isEmpty()) {
				xml.append("<tag>").append(escape(tag)).append("</tag>");
			}
		}
		sendXml(exchange, 200, xml.append("</tags>\n</sample></freesound>\n").toString());
	}

	private void download(HttpExchange exchange) throws IOException {
		Sample sample = sample(exchange);
		if (sample == null) {
			send(exchange, 404, "text/plain", "No such sample".getBytes(StandardCharsets.UTF_8));
		} else if (!loggedIn(exchange)) {
			send(exchange, 403, "text/plain", "Log in to download".getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] data = Files.readAllBytes(sample.file.toPath());
			synchronized (mSamples) {
				sample.downloads++;
			}
			send(exchange, 200, "application/octet-stream", data);
		}
	}
}
