/*
 * A country entry with id, dial prefix, image id and providers read from JSON; imageBase64 and the
 * icon resource are set only through the constructors.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Country {
    private final String name;
    @Expose
    @SerializedName("id")
    public final Integer id = null;
    @Expose
    @SerializedName("code")
    public final String phonePrefix;
    @Expose
    @SerializedName("image")
    public final String imageID;
    public final String imageBase64;
    private int iconResource;
    @Expose
    @SerializedName("providers")
    final Importer[] providers;

    /**
     * Fills fixed defaults and an empty providers array for instances Gson builds.
     */
    public Country() {
        this("il", "972", 0);
    }

    public Country(String name, String prefix, int resourceID) {
        this.name = name;
        phonePrefix = prefix;
        iconResource = resourceID;
        imageID = null;
        imageBase64 = null;
        providers =  new Importer[0];
    }
}
