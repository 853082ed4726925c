/*
 * Loads one shared set of handshake data from a JSON file in the app's files directory, on first
 * request, and caches it. Gson reads only the fields marked @Expose. A missing file or an empty
 * parse result gives an instance with default values: version -1, no countries and no bundles.
 * getResolvedLanguage combines the stored language with the app's current language setting.
 */
package com.galravo.pelrano.Model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.pelrano.PelraNoApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.HashMap;

import app.locale.Language2;

/** Handshake data read from a local file, with access to the countries, the text bundles
 * and the resolved language.
 */
public class HandShakeManager implements Serializable {

	private static final String FILE_NAME = "handshakeData.json";
	private static final String LOG_TAG = "HandShakeManager";

	/**
	 * Filled by the first getInstance call and returned as-is by every later call.
	 */
	private static HandShakeManager _instance;

	@Expose @SerializedName("version") public int version = -1;
	@Expose @SerializedName("countries")
    Country[] countries = new Country[0];
	@Expose @SerializedName("bundles")
    HashMap<Integer, String> textResources = new HashMap<>();
	@Expose @SerializedName("language")
	private String language = null;

	private HandShakeManager() {}

	public static HandShakeManager getInstance() {
        if( _instance != null ) {
            return _instance;
        }

        // The file is read only on this first call, so later changes to the file are not seen
        // while the cached instance lives.
        _instance = loadFromFile();
        return _instance;
    }

	private static HandShakeManager loadFromFile() {
		Reader reader = null;
		try {
            reader = new FileReader(new File(PelraNoApp.getInstance2().getFilesDir(), FILE_NAME));
            HandShakeManager manager = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation()
					.create().fromJson(reader, HandShakeManager.class);
            // Gson returns null when the file has no JSON content, so the defaults are used
            // instead.
            return manager != null ? manager : new HandShakeManager();
        }
        catch (FileNotFoundException ex) {
            // Only a missing file is caught here; Gson's unchecked parse or read errors reach the
            // caller.
            return new HandShakeManager();
        }
        finally {
            // The reader stays null when the FileReader constructor threw, so there is nothing to
            // close.
            if( reader != null ) {
            	try {
					reader.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
        }
    }

	//region Getters/Setters

	/**
	 * @return the language from the handshake data when the language setting is System,
	 * otherwise the code resolved from the current language setting.
	 */
	public String getResolvedLanguage() {
		// The handshake language is used only when it is non-null and the setting is System; for
		// example, System with a null language falls back to resolveCode(true).
		return language != null && PelraNoApp.getInstance2().getProperties().getLanguage() == Language2.System ?
				language : PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true);
	}

	//endregion
}
