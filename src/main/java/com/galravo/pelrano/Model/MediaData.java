/*
 * Wraps the app items of a response body and sorts them by their position text. Items at "Main"
 * are returned as a list. Items at "TopSection" that have an image are split into matching lists
 * of image URLs and links. A hash of the object's Gson JSON is compared with the hash stored in
 * default preferences to tell whether the content changed. saveMetaDataHash stores the current
 * hash, so a later check returns false until the content differs. The nested classes mirror the
 * JSON shape: item, then details, then icon and image data.
 */
package com.galravo.pelrano.Model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.ResponseBody;
import com.galravo.pelrano.PelraNoApp;

import java.util.ArrayList;

public class MediaData implements ResponseBody {
    /**
     * May be null; every method that reads it checks first.
     */
    private ArrayList<AppItem> apps;


    /**
     * Preferences key under which the last saved content hash is kept.
     */
    private static String MEDIA_META_DATA_HASH = "media_meta_data_hash";

    /**
     * builds object from a response body
     * @param apps from the response body
     */
    public MediaData(ArrayList<AppItem> apps) {
        this.apps = apps;
    }

    /**
     *
     * @return items from the response body that were assigned to be placed on the main section
     */
    public ArrayList<AppItem> getMainItems() {
        ArrayList<AppItem> mainItems = new ArrayList<>();
        // A null list gives an empty result, never null.
        if (this.apps == null)
            return mainItems;
        for (AppItem appItem : this.apps)
            if (TextUtils.equals(appItem.position, "Main"))
                mainItems.add(appItem);
        return mainItems;
    }

    public boolean isMetaDataChanged(){
        // Nothing saved reads as 0, so a first check reports a change unless the current hash
        // happens to be 0.
        return PelraNoApp.getInstance2().getDefaultPreferences().getInt(MEDIA_META_DATA_HASH, 0) != this.hashCode();
    }

    public void collectTopSection(ArrayList<String> topSectionImageUrls, ArrayList<String> topSectionLinks) {
        // Both lists are emptied first, so they hold only this call's results, and index i of one
        // matches index i of the other because they are filled together.
        topSectionImageUrls.clear();
        topSectionLinks.clear();
        if (this.apps == null)
            return;
        for (AppItem appItem : this.apps) {
            // Items without an image URL are skipped even if they have a link; the added link
            // itself may be null.
            if (TextUtils.equals(appItem.position, "TopSection")
                    && !TextUtils.isEmpty(appItem.getImageUrl())) {
                // assign the image url to be displayed on the top section
                topSectionImageUrls.add(appItem.getImageUrl());
                // assign the link to be opened in case of an action on the banner view
                topSectionLinks.add(appItem.getLink());
            }
        }
    }

    public void saveMetaDataHash(){
        PelraNoApp.getInstance2().getDefaultPreferences().edit().putInt(MEDIA_META_DATA_HASH, this.hashCode()).apply();
    }

    @Override
    public int hashCode() {
        // The hash is taken from the JSON text, so two objects with the same content give the same
        // value, and any change in an item's fields changes it.
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json.hashCode();
    }

    /**
     * Each getter reaches through data, and through icon or imageData for the URLs. A null
     * anywhere on that path throws NullPointerException, which is caught and turned into a null
     * result.
     */
    public class AppItem {
        @Expose @SerializedName("id") private int id;
        @Expose @SerializedName("position") private String position;
        @Expose @SerializedName("data") private AppItemDetails data;

        public String getDescription() {
            try {
                return data.description;
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getDescriptionShort() {
            try {
                return data.descriptionShort;
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getTitle() {
            try {
                return data.title;
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getIconUrl() {
            try {
                return data.icon.getUrl();
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getImageUrl() {
            try {
                return data.imageData.getUrl();
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getLink() {
            try {
                return data.link;
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getPackageName() {
            try {
                return data.packageName;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }



    public class AppItemDetails {
        @Expose @SerializedName("name") private String title;
        @Expose @SerializedName("description") private String description;
        @Expose @SerializedName("descriptionShort") private String descriptionShort;
        @Expose @SerializedName("packageName") private String packageName;
        @Expose @SerializedName("link") private String link;
        @Expose @SerializedName("icon") private AppItemIconData icon;
        @Expose @SerializedName("appId") private String appId;
        @Expose @SerializedName("socId") private String socId;
        @Expose @SerializedName("image") private AppItemImageData imageData;
    }

    public class AppItemIconData {
        @Expose @SerializedName("imageUrl") private String url;

        /**
         * Spaces are replaced with %20 and other characters are left unchanged; for example "a
         * b.png" becomes "a%20b.png".
         */
        public String getUrl() {
            if (url != null)
                return url.replace(" ", "%20");
            return null;
        }
    }

    public class AppItemImageData {
        @Expose @SerializedName("imageUrl") private String url;

        /**
         * Same encoding as the icon URL: only spaces become %20, and a null URL stays null.
         */
        public String getUrl() {
            if (url != null)
                return url.replace(" ", "%20");
            return null;
        }
    }

}
