/*
 * Loads a list of dial codes from a bundled JSON asset once, in a lazily created singleton, and
 * matches phone numbers against it by prefix. Any loading failure is logged and leaves the list
 * empty, so lookups then return null.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.logging.Level;

/**
 * Country code manager
 */
public class CountryCodeManager {

    private final static String FILE_NAME = "CountryCodes.json";
    private static CountryCodeManager instance = null;

    public static class CountryItem {
        @Expose
        @SerializedName("dial_code")
        String dial_code = "";
    }

    private CountryItem[] mCountryItems = new CountryItem[0];

    private CountryCodeManager() {
        // Read countries from the file
        InputStreamReader jsReader = null;
        try {
            jsReader = new InputStreamReader(PelraNoApp.getInstance2().getAssets().open(FILE_NAME));
            // Only @Expose fields are read, so dial_code is the only value taken from each entry.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Type type = new TypeToken<CountryItem[]>() {
            }.getType();
            mCountryItems = gson.fromJson(jsReader, type);
        } catch (Exception e) {
            LogWriter.logException(Level.INFO, "Unable to load country code list\nIt might be that file "+FILE_NAME+" is missing ",e);
        } finally {
            if (jsReader != null) {
                try {
                    jsReader.close();
                } catch (Exception e) {};
            }
        }
    }

    /**
     * Created on the first call; the asset is read only then.
     */
    public static CountryCodeManager getInstance() {
        if (instance == null) {
            instance = new CountryCodeManager();
        }
        return instance;
    }

    /**
     * Check number and find its dial code. Numbers without a leading '+' get one before matching
     * @param phone - phone num
     * @return country code if exists or null
     */
    public String getDialCode(String phone) {
        try {
            // A null phone, or a null list from an empty asset, throws NullPointerException, which
            // the catch turns into a null result.
            phone = phone.trim();
            if (!phone.startsWith("+")) {
                phone = "+" + phone;
            }
            // Returns the first entry that prefixes the number, so file order decides overlaps.
            // For example, "972501234567" becomes "+972501234567" and matches "+972" if no earlier
            // code also prefixes it. Codes without a leading '+' never match.
            for (CountryItem item : mCountryItems) {
                if (!TextUtils.isEmpty(item.dial_code) && phone.startsWith(item.dial_code)) {
                    return item.dial_code;
                }
            }
        } catch (NullPointerException e) {
            // Nothing to be done here
        }
        return null;
    }

}
