/*
 * Holds a versioned set of text entries deserialized by Gson. getMap turns the raw string-keyed
 * map into an integer-keyed map and rewrites each text value through prepareTextValue, so that
 * brace placeholders become format specifiers.
 */
package com.galravo.pelrano.Protocol.Settigns;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

class Bundle {

    @Expose
    @SerializedName("version")
    long version = 0;

    long getVersion() {
        return version;
    }

    @Expose
    @SerializedName("bundles")
    HashMap<String, String> map;

	/**
	 * Builds a new map on each call. A null map gives an empty result. Any entry whose key is not
	 * a decimal integer is logged and skipped, so "12" is kept while "abc" is dropped.
	 */
	HashMap<Integer, String> getMap() {
		HashMap<Integer, String> retValue = new HashMap<>();
		if (map==null) {
			return retValue;
		}
		
		for (Map.Entry<String, String> item: map.entrySet()) {
			try {
                final Integer key = Integer.valueOf(item.getKey());
                retValue.put(key, prepareTextValue(item.getValue()));
			} catch (NumberFormatException e) {
				VayoLog.log(Level.SEVERE, "Incorrect text bundle item format {key: " + item.getKey() + ", value: " + item.getValue() + "}");
			}
		}
		return retValue;
	}

	/**
	 * Matches a brace pair that encloses word characters, spaces or hyphens.
	 */
	private Pattern pattern = Pattern.compile("\\{[\\w\\d -]+\\}");
    String prepareTextValue(String origValue) {
        if (TextUtils.isEmpty(origValue)) {
            return origValue;
        }
        // Every placeholder becomes "%s", so "Hi {user name}, {1}" turns into "Hi %s, %s". An
        // empty or null value is returned as it is.
        return pattern.matcher(origValue).replaceAll("%s");

    }
}
