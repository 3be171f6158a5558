package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cross-selling server. Its in-app actions service (GET agcs2/actions?app_id=&ost=)
 * answers {"iams": [...]} with the actions that agcs2/actions.json under the root holds for the
 * asking app id and store code (OST), an empty list for any other app. "{server}" in the file
 * becomes this server's address, so images and links point back here. Other files under agcs2/
 * (the actions' images and pages) are served with the content type their name gives.
 */
public class CrossSellingHandler implements HttpHandler {

	public static final String PATH = "/agcs2/";

	private final File root;

	public CrossSellingHandler(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.equals(PATH + "actions")) {
			StubServer.serveFile(root, exchange);
			return;
		}
		Map<String, String> params = queryParameters(exchange.getRequestURI().getRawQuery());
		String appId = params.get("app_id");
		String ost = params.get("ost");
		if (appId == null || ost == null) {
			StubServer.send(exchange, 400, "app_id and ost required".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String text = new String(Files.readAllBytes(new File(root, "agcs2/actions.json").toPath()), StandardCharsets.UTF_8)
				.replace("{server}", server);
		JsonArray actions = new JsonArray();
		for (JsonElement app : new Gson().fromJson(text, JsonObject.class).getAsJsonArray("apps")) {
			JsonObject entry = app.getAsJsonObject();
			if (entry.get("app_id").getAsString().equals(appId) && entry.get("ost").getAsString().equals(ost)) {
				actions = entry.getAsJsonArray("iams");
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("iams", actions);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		StubServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> queryParameters(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
