/*
 * Holds a language's id and name as read from JSON; both are empty when absent.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language {
	@Expose
	@SerializedName("id")
	public String id = "";

	@Expose
	@SerializedName("name")
	public String name = "";
}
