/*
 * Copies the optional "pack_issues" array from the settings into a list of long ids. The pack
 * counts as available only when that array was present and had at least one entry.
 */
package com.garlano.magmanager.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pack {

	private List<Long> packContentsIds = null;

	public Pack(JSONObject settings) {
		
    	JSONArray packList = settings.optJSONArray("pack_issues");
    	if (packList != null) {
    		packContentsIds = new ArrayList<Long>();
    		for (int i=0; i<packList.length(); i++)
    			packContentsIds.add(packList.optLong(i));
    	}
	}


	public boolean isPackAvailable() {
		return packContentsIds != null && packContentsIds.isEmpty() == false;
	}

	public List<Long> getReferencedItemsIds() {
		// Returns null when the settings had no "pack_issues" array.
		return packContentsIds;
	}

}
