/*
 * Collects the string-valued entries of a JSON object into two parallel lists, one of keys and one
 * of values, and returns them as arrays. A "finished_message" pair can be placed first. Values
 * that are not strings are skipped. A separate static end message is shared by every instance and
 * is set independently of the constructor.
 */
package com.garlano.magmanager.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Sample {
	
	private static String endMessage = null;
	
	private List<String> samplePropertiesKeys = new ArrayList<String>();
	private List<String> samplePropertiesValues = new ArrayList<String>();
	
	public Sample(JSONObject sampleProperties, String finishedMessage) {
		// Added before the JSON entries, so it sits at index 0 in both arrays.
		if (finishedMessage != null) {
			samplePropertiesKeys.add("finished_message");
			samplePropertiesValues.add(finishedMessage);
		}
		processKeysAndValuesFromJSONObject(sampleProperties);
	}
	
	private void processKeysAndValuesFromJSONObject(JSONObject sampleProperties) {
		Iterator<?> sampleKeys = sampleProperties.keys();
		while (sampleKeys.hasNext()) {
			
			String key = (String)sampleKeys.next();
			try {
				Object valueForKey = sampleProperties.get(key);
				if (valueForKey instanceof String) {
					samplePropertiesKeys.add(key);
					samplePropertiesValues.add(((String)valueForKey));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getEndMessage() {
		return endMessage;
	}
	
	public static void setEndMessage(String s) {
		endMessage = s;
	}
	
	public String[] getSamplePropertiesKeys() {
		return samplePropertiesKeys.toArray(new String[samplePropertiesKeys.size()]);
	}
	
	public String[] getSamplePropertiesValues() {
		// The array is sized from the key list; both lists always grow together, so the two
		// lengths match.
		return samplePropertiesValues.toArray(new String[samplePropertiesKeys.size()]);
	}
	
}
