package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An importer entry parsed from the server response, shown by its name.
 */
public class Importer {
	/**
	 * Set by Gson through reflection; stays null when absent, and toString then returns null.
	 */
	@Expose
	@SerializedName("name")
	public final String name = null;

	@Override
	public String toString() {
		return name;
	}
}
