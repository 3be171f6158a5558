/*
 * Uses one shared Gson instance, which can be shared across threads. JSON is parsed into generic
 * objects rather than classes, so every caller checks types with instanceof or casts.
 */
package com.garlano.agcrossselling2.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.AbstractMap;

/**
 * Reads the server's JSON as plain maps and lists (a JSON object is an insertion-ordered
 * AbstractMap, a number a Double) and reads typed values out of such maps.
 */
public class GSONUtils {

	private static final Gson gson = new Gson();

	/**
	 * Null when the text is not a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public static AbstractMap<String, Object> getMapFromJSONString(String json) {
		try {
			// Parsing into Object gives maps for objects, lists for arrays and Double for numbers;
			// null input gives null, which the instanceof check turns into a null result.
			Object parsed = gson.fromJson(json, Object.class);
			return (parsed instanceof AbstractMap) ? (AbstractMap<String, Object>) parsed : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	public static String getJSONStringFromObject(Object object) {
		return gson.toJson(object);
	}

	/**
	 * A number or a numeric string as a Long; null when the key is missing or not a number.
	 */
	public static Object getLongFromMap(AbstractMap<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number) {
			// Fractions are cut off, so 7.9 gives 7, and values beyond the long range clamp to its
			// limits.
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				// Only whole-number text parses, so "12" gives 12 and "12.0" gives null.
				return Long.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The constant of enumClass named by the key's value; null when the key is missing or names no
	 * constant.
	 */
	public static <E extends Enum<E>> Object getEnumFromMap(AbstractMap<String, Object> map, String key, Class<E> enumClass) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		try {
			// The value's toString must equal a constant name exactly, and the match is
			// case-sensitive; a number such as 1.0 looks for a constant named 1.0 and gives null.
			return Enum.valueOf(enumClass, value.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
