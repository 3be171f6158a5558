/*
 * Keeps a map of rows, one per key, as a single JSON string in private preferences. The rows are
 * loaded the first time they are accessed and then cached in memory. Every write updates the cache
 * and writes the whole matrix back with apply, which stores it to disk asynchronously. Both public
 * methods are synchronized so the cache and the writes stay in step. A context must be set in the
 * context manager before first use.
 */
package com.garlano.agcrossselling2.attributesmatrix;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.LinkedHashMap;

/**
 * Rows of attributes, one row per key (an action's identifier), kept in the app's preferences as
 * JSON so that they outlive the process.
 */
public class AGCrossSelling2AttributesMatrixImp {

	private static final String PREFERENCES_NAME = "agcrossselling2";
	private static final String PREFERENCE_MATRIX = "attributes_matrix";

	private AbstractMap<String, Object> rows;

	@SuppressWarnings("unchecked")
	public synchronized AbstractMap<String, Object> getAttributesForKey(String key) {
		// Rows read back from JSON are Gson maps with numbers as Double; a stored row that is not
		// a map throws ClassCastException here.
		return (AbstractMap<String, Object>) getRows().get(key);
	}

	public synchronized void setAttributesForKey(String key, AbstractMap<String, Object> attributes) {
		getRows().put(key, attributes);
		// The whole matrix is serialized on every write, so the cost grows with the number of
		// rows.
		getPreferences().edit().putString(PREFERENCE_MATRIX, GSONUtils.getJSONStringFromObject(rows)).apply();
	}

	private AbstractMap<String, Object> getRows() {
		if (rows == null) {
			// With nothing stored, the default "{}" parses to an empty map. Stored text that is
			// not a JSON object parses to null and is replaced by a new map, which the next write
			// saves.
			rows = GSONUtils.getMapFromJSONString(getPreferences().getString(PREFERENCE_MATRIX, "{}"));
			if (rows == null) {
				rows = new LinkedHashMap<String, Object>();
			}
		}
		return rows;
	}

	private SharedPreferences getPreferences() {
		Context context = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
