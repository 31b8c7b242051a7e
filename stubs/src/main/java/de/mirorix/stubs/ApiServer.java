/*
 * Stand-in for the tourism web API that OAApi reads (there is no network here): a small HTTP
 * server that answers OAApi's requests from a data folder, computing each answer from the files
 * there (stubs/data is the sample):
 *   poitree.json, tourtree.json   the category trees (iconMapUrl is added for icons/ID.png)
 *   poi/ID.json, tour/ID.json     one object each; its file time is its last modification
 *   toptipps.json                 the ids of the top tips
 *   img/ID.png, icons/ID.png      images and category icons
 * Tests and the README's start (StartApp) run it in-process on a free port and point the app at
 * it through the system property oaapi.baseUrl.
 */
package de.mirorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

	// What display=minimal and display=list keep of an object; verbose keeps everything.
	private static final List<String> SHORT_FIELDS = Arrays.asList("id", "title", "category", "geometry", "startingPoint",
			"primaryImage", "rating", "length", "time", "linkSuggested");

	private final File data;
	private final HttpServer server;

	/** Serves data on localhost, on a free port. */
	public ApiServer(File data) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(segment);
				}
			}
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.size() >= 5 && path.get(0).equals("img")) {
				image(exchange, path);
			} else if (path.size() == 2 && path.get(0).equals("icons")) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file("icons", path.get(1)).toPath()));
			} else if (path.size() >= 4 && path.get(0).equals("api") && path.get(1).equals("project")) {
				JSONObject answer = api(path.subList(3, path.size()), query, "http://" + exchange.getRequestHeaders().getFirst("Host"));
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				throw new NotFound();
			}
		} catch (NotFound e) {
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", ("Server Error: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(List<String> path, Map<String, String> query, String base) throws IOException, JSONException {
		String first = path.get(0);
		if (first.equals("category") && path.size() == 4 && path.get(1).equals("tree") && path.get(3).equals("pruned")) {
			return tree(path.get(2), base);
		}
		if (first.equals("toptipps") && path.size() == 1) {
			JSONArray ids = new JSONArray(read(file("", "toptipps.json")));
			JSONArray entries = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				entries.put(new JSONObject().put("id", ids.getString(i)));
			}
			return new JSONObject().put("tag", new JSONArray().put(new JSONObject().put("data", entries)));
		}
		if (first.equals("oois") && path.size() == 2) {
			JSONObject answer = new JSONObject();
			for (String id : path.get(1).split(",")) {
				for (String type : new String[] { "poi", "tour" }) {
					File object = new File(new File(data, type), id + ".json");
					if (id.matches("\\w+") && object.isFile()) {
						answer.append(type, display(new JSONObject(read(object)), query.get("display")));
					}
				}
			}
			if (answer.length() == 0) {
				throw new NotFound();
			}
			return answer;
		}
		if (first.equals("category") && path.size() == 3) {
			String type = categoryType(path.get(1));
			JSONObject answer = new JSONObject();
			if (path.get(2).equals(type + "s")) {
				JSONArray ids = new JSONArray();
				for (JSONObject object : objects(type, path.get(1), 0)) {
					ids.put(new JSONObject().put("id", object.getString("id")));
				}
				return answer.put("data", ids);
			}
			if (path.get(2).equals("oois")) {
				String after = query.get("lastModifiedAfter");
				long stamp = after == null || !after.matches("\\d+") ? 0 : Long.parseLong(after);
				JSONArray changed = new JSONArray();
				for (JSONObject object : objects(type, path.get(1), stamp)) {
					changed.put(display(object, "minimal"));
				}
				return answer.put(type, changed);
			}
		}
		if (first.equals("search") && path.size() == 2) {
			String q = query.containsKey("q") ? query.get("q").toLowerCase(Locale.GERMAN) : "";
			JSONArray found = new JSONArray();
			for (JSONObject object : objects(categoryType(path.get(1)), path.get(1), 0)) {
				String text = (object.optString("title") + " " + object.optString("shortText") + " " + object.optString("longText")).toLowerCase(Locale.GERMAN);
				if (!q.isEmpty() && text.contains(q)) {
					found.put(new JSONObject().put("id", object.getString("id")));
				}
			}
			return new JSONObject().put("data", found);
		}
		throw new NotFound();
	}

	/** The tree of "poi" or "tour", each category with an icon pointing at this server. */
	private JSONObject tree(String type, String base) throws IOException, JSONException {
		if (!type.equals("poi") && !type.equals("tour")) {
			throw new NotFound();
		}
		JSONObject tree = new JSONObject(read(file("", type + "tree.json")));
		addIcons(tree.getJSONArray("category"), base);
		return tree;
	}

	private void addIcons(JSONArray categories, String base) throws JSONException {
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			if (new File(new File(data, "icons"), category.getString("id") + ".png").isFile()) {
				category.put("iconMapUrl", base + "/icons/" + category.getString("id") + ".png");
			}
			addIcons(category.optJSONArray("category") == null ? new JSONArray() : category.getJSONArray("category"), base);
		}
	}

	/** "poi" or "tour", whichever tree holds the category. */
	private String categoryType(String categoryId) throws IOException, JSONException {
		for (String type : new String[] { "poi", "tour" }) {
			if (contains(new JSONObject(read(file("", type + "tree.json"))).getJSONArray("category"), categoryId)) {
				return type;
			}
		}
		throw new NotFound();
	}

	private static boolean contains(JSONArray categories, String id) {
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.optJSONObject(i);
			JSONArray sub = category.optJSONArray("category");
			if (id.equals(category.optString("id")) || (sub != null && contains(sub, id))) {
				return true;
			}
		}
		return false;
	}

	/** The objects of one category whose files changed after the stamp (milliseconds). */
	private List<JSONObject> objects(String type, String categoryId, long changedAfter) throws IOException, JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		File[] files = new File(data, type).listFiles();
		Arrays.sort(files);
		for (File f : files) {
			JSONObject object = new JSONObject(read(f));
			JSONObject category = object.optJSONObject("category");
			if (category != null && categoryId.equals(category.optString("id")) && f.lastModified() > changedAfter) {
				found.add(object);
			}
		}
		return found;
	}

	private static JSONObject display(JSONObject object, String display) throws JSONException {
		if ("verbose".equals(display)) {
			return object;
		}
		JSONObject shorter = new JSONObject();
		for (String key : SHORT_FIELDS) {
			if (object.has(key)) {
				shorter.put(key, object.get(key));
			}
		}
		return shorter;
	}

	/** /img/WIDTH/HEIGHT/[fit]/ID/t: the image scaled to the box, keeping its shape with "fit". */
	private void image(HttpExchange exchange, List<String> path) throws IOException {
		BufferedImage source = ImageIO.read(file("img", path.get(path.size() - 2) + ".png"));
		int width = Integer.parseInt(path.get(1));
		int height = Integer.parseInt(path.get(2));
		if (path.contains("fit")) {
			double scale = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
			width = Math.max(1, (int) Math.round(source.getWidth() * scale));
			height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		}
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		// Not image/png: a JVM's URL.getContent turns image types into an ImageProducer, while
		// OAApi, like Android, expects the stream.
		send(exchange, 200, "application/octet-stream", png.toByteArray());
	}

	private File file(String folder, String name) {
		File f = new File(folder.isEmpty() ? data : new File(data, folder), name);
		if (!name.matches("[\\w.-]+") || !f.isFile()) {
			throw new NotFound();
		}
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static class NotFound extends RuntimeException {
	}
}
