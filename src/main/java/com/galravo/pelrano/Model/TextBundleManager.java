/*
 * Keeps server-supplied UI texts keyed by package text id, and resolves Android resource ids or
 * internal ids to them, falling back to the app's own resources when no stored text exists.
 * getInstance lazily builds one shared instance per resolved language. It loads the version and
 * text map from a per-language JSON file in private storage, then attaches the static id maps from
 * TextMap. updateBundle, updateIfChanged and loadLocalBundleFile replace the map and write it back
 * to that file, so the next load for that language sees the change. The static setters and
 * setClickableText push resolved texts into widgets and can route HTML links to a listener.
 */
package com.galravo.pelrano.Model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.galravo.pelrano.PelraNoApp;

import logging.HtmlCompat;
import logging.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;

public class TextBundleManager {
    private static final String LOG_TAG = "TextBundleManager";
    private static final String BUNDLE_FILE_NAME = "textBundle";
    private static String instanceLocale;
    private static TextBundleManager instance;

    /**
     * Starts at -1 when nothing was stored; loadLocalBundleFile also stores -1, so updateIfChanged
     * treats any other server version as new.
     */
    @Expose@SerializedName("version") private long version = -1;
    @Expose@SerializedName("sResMap") private HashMap<Integer, String> mOriginalMap = new HashMap<>();


    /**
     * Resource id to package id, and below, internal id to package id; neither is persisted, so
     * getInstance reassigns both after each load.
     */
    private SparseArray<Integer> mMapTextResourceID;
    private SparseArray<Integer> mMapInternalID;



    /**
     * A resolved code of en names textBundle_en.json in the app's private files directory; loading
     * and saving both use this name, so they read and write the same language's file.
     */
    private static String getBundleFileName(){
       return BUNDLE_FILE_NAME + "_" + PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true) + ".json";
    }

    private static Gson createGson(){
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    private TextBundleManager() {
        mMapTextResourceID = new SparseArray<>();
        mMapInternalID = new SparseArray<>();
    }

    /**
     * Rebuilds the instance when none exists or the resolved language code differs from the one it
     * was built for, so after a language switch the next call returns that language's stored
     * texts.
     */
    public static TextBundleManager getInstance() {
        if (instance == null || (!TextUtils.equals(instanceLocale, PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true))) ) {
            instance = loadFromFile();
            instance.mMapTextResourceID = TextMap.sResMap;
            instance.mMapInternalID = TextMap.idMap;
            instanceLocale = PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true);
        }
        return instance;
    }

    /**
     * Any failure while reading or parsing is logged and, like a missing file, yields an empty
     * instance with version -1, so callers never receive null.
     */
    private static TextBundleManager loadFromFile() {
        TextBundleManager manager = null;
        try {
            final File bundle = PelraNoApp.getInstance2().getFileStreamPath(getBundleFileName());
            if(bundle.exists()) {
                final JsonReader reader = new JsonReader(new FileReader(bundle));
                try {
                    manager = createGson().fromJson(reader, TextBundleManager.class);
                } finally {
                    reader.close();
                }
            }
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to load TextBundleManager data initializing new instance", e, LOG_TAG);
        }
        if(manager==null)
            manager = new TextBundleManager();
        return manager;
    }

    /**
     * A write failure is only logged; the in-memory texts stay updated, but a later reload from
     * file returns the previous contents.
     */
    private static void saveToFile(final TextBundleManager instance){
        try {
            final FileOutputStream outputStream = PelraNoApp.getInstance2().openFileOutput(getBundleFileName(), Context.MODE_PRIVATE);
            try {
                outputStream.write(createGson().toJson(instance).getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            LogWriter.logCaller(Level.WARNING,"Unable to save TextBundleManager data", LOG_TAG);
        }
    }

    public static void setHintText(final EditText editText,final int id){
         editText.setHint(TextBundleManager.getInstance().getText2(id));
    }
    public static void setButtonText(final Button button,final int id){
        button.setText(TextBundleManager.getInstance().getText2(id));
    }
    public static void setTextViewText(final TextView textView,final int id){
        textView.setText(TextBundleManager.getInstance().getText2(id));
    }
    public static void setTextWithClickListener(TextView textView,int txtId, final OnURLSpanClickListener clickListener){
        String text = TextBundleManager.getInstance().getText2(txtId).toString();
        setClickableText(textView,text,clickListener);
    }
    /**
     * Parses text as HTML and ignores a null view. With a listener, each URLSpan is replaced by a
     * ClickableSpan over the same range and flags that passes the span's URL to the listener, so
     * the listener handles the click instead of the URLSpan.
     */
    public static void setClickableText(TextView textView, String text, final OnURLSpanClickListener clickListener){
        if(textView == null)
            return;
        HtmlCompat.HtmlImpl htmlCompat = HtmlCompat.getImpl();
        CharSequence sequence = htmlCompat.toSpanned(text,0);
        if(clickListener != null) {
            // Replace URL spans so that link clicks are delivered to the listener
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
            for (final URLSpan span : urls) {
                final int start = strBuilder.getSpanStart(span);
                final int end = strBuilder.getSpanEnd(span);
                int flags = strBuilder.getSpanFlags(span);
                ClickableSpan clickable = new ClickableSpan() {
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onUrlClick(view, span.getURL());
                        }
                    }
                };
                strBuilder.setSpan(clickable, start, end, flags);
                strBuilder.removeSpan(span);
            }
            textView.setText(strBuilder);
        }else
            textView.setText(sequence);
        // Without a link movement method the clickable spans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A null map becomes an empty one, so later lookups fall back to defaults; the new state is
     * saved at once under the current language's file name.
     */
    public void updateBundle(long version, HashMap<Integer, String> sResMap){
        this.version = version;
        this.mOriginalMap = sResMap == null ? new HashMap<Integer, String>(0) : sResMap;
        saveToFile(this);
    }
    /**
     * An internal id with no mapping gives a null key, and the map lookup then returns null unless
     * a null key was stored, so def is returned.
     */
    public CharSequence getInternalText(int internalResId, CharSequence def) {
        return getTextOrFallback(mMapInternalID.get(internalResId), def);
    }
    public CharSequence getOriginalText(Integer txtRes){
        return mOriginalMap.get(txtRes);
    }
    public CharSequence formatResourceText(Integer packId, int resId, Object... formatArgs) {
        return formatText(packId,PelraNoApp.getInstance2().getResources().getString(resId), formatArgs);
    }

    public CharSequence getTextOrFallback(Integer packId, CharSequence fallbackText) {
        String text = mOriginalMap.get(packId);
        return text != null ? text : fallbackText;
    }

    /**
     * A stored text, when present, replaces fallBackValue as the format string, and formatting
     * uses the app configuration's locale; a stored "%d km" with argument 5 gives "5 km".
     */
    public CharSequence formatText(Integer packId, String fallBackValue, Object... formatArgs){
        String text = packId == null ? null : mOriginalMap.get(packId);
        text = text != null ? text : fallBackValue;
        return String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),text, formatArgs);
    }

    /**
     * Two-step lookup: resource id to package id, then package id to stored text; if either step
     * misses, the app's own resource text for resId is returned.
     */
    public CharSequence getText2(int resId){
        Integer packageID = mMapTextResourceID.get(resId);
        String packetText = null;
        if(packageID != null)
            packetText = mOriginalMap.get(packageID);
        return packetText != null ? packetText : PelraNoApp.getInstance2().getText(resId);
    }

    /**
     * An unmapped resId passes a null package id, so formatText formats the app's resource string
     * instead.
     */
    public CharSequence getFormattedText(int resId, Object... formatArgs){
        return formatResourceText(mMapTextResourceID.get(resId),resId,formatArgs);
    }

    public long getVersion() {
        return version;
    }

    public CharSequence getTextFromArray(TypedArray array, int index) {
        return getTextFromArrayOrDefault(array, index, null);
    }

    /**
     * getResourceId returns -1 for an entry that is not a resource reference. Unless -1 is mapped,
     * getText2(-1) ends in a resource lookup that throws NotFoundException, so the entry's raw
     * string is used. A null result becomes defaultValue.
     */
    public CharSequence getTextFromArrayOrDefault(TypedArray array, int index, String defaultValue) {
        CharSequence charSequence = null;
        try {
            int textId = array.getResourceId(index, -1);
            charSequence = getText2(textId);
        }catch (Resources.NotFoundException e) {
            charSequence = array.getNonResourceString(index);
        }
        return charSequence == null ? defaultValue : charSequence;
    }

    public interface OnURLSpanClickListener {
        void onUrlClick(View view, String url);
    }


    public boolean loadLocalBundle(){
        return loadLocalBundleFile(PelraNoApp.getInstance2().getProperties().getLanguage().resolveCode(true));
    }
    /**
     * Reads the asset popup_<popUpLang>.json line by line, joining the lines without separators.
     * It installs the popups as the text map with version -1, which also saves them to the bundle
     * file. On any failure it logs, returns false and leaves the current texts unchanged.
     */
    public boolean loadLocalBundleFile(final String popUpLang){
        final String fileName = "popup_" + popUpLang + ".json";
        final StringBuilder buf=new StringBuilder();
        InputStream json=null;
        BufferedReader in = null;
        try {
            json = PelraNoApp.getInstance2().getAssets().open(fileName);
            in = new BufferedReader(new InputStreamReader(json));
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
            Gson gson = createGson();
            TextBundleManager.LocalBundle localBundle = gson.fromJson(buf.toString(), TextBundleManager.LocalBundle.class);
            updateBundle(-1, localBundle.toMap());
            return true;
        } catch (FileNotFoundException e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to resolve local language bundle for fileName: " + fileName, e, LOG_TAG);
            return false;
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to resolve local language bundle for fileName: " + fileName, e, LOG_TAG);
            return false;
        }finally {
            if(in != null)
                try {
                    in.close();
                } catch (Exception ignored) {
                }
        }
    }
    class LocalBundle{
        @Expose@SerializedName("RetCode")
        String retCode;
        @Expose@SerializedName("RetDesc")
        String retDesc;
        @Expose@SerializedName("PopUps")
        LocalBundleItem[] popups;

        /**
         * Turns each PopupID string into an integer key; an entry with a non-numeric id, or a null
         * entry, is logged and skipped, and a missing PopUps array gives an empty map.
         */
        HashMap<Integer,String> toMap(){
            final HashMap<Integer,String> map = new HashMap<>();
            if(popups == null)
                return map;
            for(final LocalBundleItem item : popups)
                try {
                    map.put(Integer.parseInt(item.popupId),item.popupText);
                }catch (Exception e){
                    LogWriter.logExceptionTag(Level.SEVERE,"Unable to add value of " + item + " to sResMap", e, LOG_TAG);
                }
            return map;
        }
    }
    class LocalBundleItem{
        @Expose@SerializedName("PopupID")
        String popupId;
        @Expose@SerializedName("PopupText")
        String popupText;

        @Override
        public String toString() {
            return "LocalBundleItem{" +
                    "popupId='" + popupId + '\'' +
                    ", popupText='" + popupText + '\'' +
                    '}';
        }
    }
    /**
     * Only the version is compared, so a changed map arriving with the same version is ignored; a
     * different version replaces and saves the map and returns true.
     */
    public boolean updateIfChanged(long newVersion, HashMap<Integer, String> sResMap){
        if(this.version == newVersion)
            return false;
        else{
            updateBundle(newVersion,sResMap);
            return true;
        }
    }
}
