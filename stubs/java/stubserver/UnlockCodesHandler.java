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

/**
 * Stand-in for the unlock-code service (GET magmanager/unlock_codes/api/unlock/<issue id>/<code>,
 * with device_id and device_model parameters): answers {"result": true} when
 * magmanager/unlock_codes/codes.json under the root lists the code for that issue id, and
 * {"result": false} for any other code, an empty one or an unknown issue.
 */
public class UnlockCodesHandler implements HttpHandler {

	static final String PATH = "/magmanager/unlock_codes/api/unlock/";

	private final File root;

	public UnlockCodesHandler(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] issueAndCode = exchange.getRequestURI().getRawPath().substring(PATH.length()).split("/", -1);
		boolean result = false;
		if (issueAndCode.length == 2 && !issueAndCode[1].isEmpty()) {
			String text = new String(Files.readAllBytes(new File(root, "magmanager/unlock_codes/codes.json").toPath()), StandardCharsets.UTF_8);
			JsonArray codes = new Gson().fromJson(text, JsonObject.class).getAsJsonArray(issueAndCode[0]);
			String code = URLDecoder.decode(issueAndCode[1], StandardCharsets.UTF_8);
			if (codes != null) {
				for (JsonElement listed : codes) {
					result |= listed.getAsString().equals(code);
				}
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("result", result);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		StubServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}
}
