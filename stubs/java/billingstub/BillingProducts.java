package billingstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in support for the three app-store billing services (Google Play billing, Amazon in-app
 * purchasing, Samsung in-app purchase): the products a store offers, read from
 * stubs/server/billing/products.json (or the file named by the system property
 * billing_products_file). Each entry: sku, type ("inapp" or "subs"), title, price, description.
 */
public class BillingProducts {

	public static class Product {
		public final String sku;
		public final String type;
		public final String title;
		public final String price;
		public final String description;

		Product(JSONObject json) {
			sku = json.optString("sku");
			type = json.optString("type", "inapp");
			title = json.optString("title");
			price = json.optString("price");
			description = json.optString("description");
		}

		public boolean isSubscription() {
			return "subs".equals(type);
		}
	}

	/**
	 * The listed products by SKU, in file order; empty when the file is missing or unreadable.
	 */
	public static Map<String, Product> read() {
		Map<String, Product> products = new LinkedHashMap<String, Product>();
		String file = System.getProperty("billing_products_file", "stubs/server/billing/products.json");
		try {
			JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			for (int i = 0; i < list.length(); i++) {
				Product product = new Product(list.getJSONObject(i));
				products.put(product.sku, product);
			}
		} catch (IOException | JSONException e) {
			System.err.println("billing stand-in: cannot read " + file + ": " + e);
		}
		return products;
	}

	public static Product find(String sku) {
		return read().get(sku);
	}
}
