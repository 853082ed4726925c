/*
 * Holds a text bundle as parsed from JSON: a version and a map from numeric string keys to texts.
 * getBundles turns it into an integer-keyed map with brace placeholders replaced by %s format
 * specifiers.
 */
package com.galravo.pelrano.Protocol.Settigns;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import logging.LogWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

class TextBundleData {
    @Expose
    @SerializedName("bundles")
    HashMap<String, String> bundles;

    @Expose
    @SerializedName("version")
    long version = 0L;

    /**
     * Matches braces around letters, digits, underscores, spaces or hyphens, such as {user name}
     * or {count-1}.
     */
    private Pattern placeholderPattern = Pattern.compile("\\{[\\w\\d -]+\\}");

    HashMap<Integer, String> getBundles() {
        HashMap<Integer, String> result = new HashMap<>();
        if (bundles == null)
            return result;

        for (Map.Entry<String, String> entry : bundles.entrySet()) {
            try {
                // Example: key "12" with text "Hi {name}" becomes 12 mapped to "Hi %s". A key such
                // as "abc" fails Integer.valueOf and is logged and skipped.
                result.put(Integer.valueOf(entry.getKey()), replacePlaceholders(entry.getValue()));
            } catch (NumberFormatException nfe) {
                LogWriter.logDefault(Level.SEVERE, "Incorrect text bundle item format {key: "
                        +entry.getKey()+", value: "+entry.getValue()+"}");
            }
        }

        return result;
    }

    long getVersion() {
        return version;
    }

    String replacePlaceholders(String bundleText) {
        if (TextUtils.isEmpty(bundleText)) {
            return bundleText;
        }
        return placeholderPattern.matcher(bundleText).replaceAll("%s");
    }
}
