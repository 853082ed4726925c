/*
 * Public entry point for font lookups. It defines the provider result data types and a callback
 * type, plus static methods that query a provider, build a typeface from font entries, or request
 * a typeface. requestFont wraps the caller's callback and handler in a FontCallbackAdapter and
 * routes to FontLoader's blocking or asynchronous path, which reports the outcome through that
 * adapter.
 */
package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import util.Checks;

public class FontProvider {

    /**
     * One font entry from a provider. resultToStatus reads its result code, and a nonzero code
     * fails the whole family.
     */
    public static class FontInfo {
        @Deprecated
        public FontInfo(Uri uri, int ttcIndex,
                        int weight, boolean isItalic,
                        int resultCode) {
            // The uri passes through Checks.checkNotNull; the other values are stored as given.
            this.uri = Checks.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = isItalic;
            this.resultCode = resultCode;
        }

        /**
         * Package-level factory that calls the deprecated public constructor.
         */
        static FontInfo create(Uri uri, int ttcIndex,
                               int weight, boolean isItalic,
                               int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, isItalic, resultCode);
        }

        private final Uri uri;
        private final int ttcIndex;
        private final int weight;
        private final boolean italic;
        private final int resultCode;

        public int getResultCode() {
            return resultCode;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public Uri getUri() {
            return uri;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }

    /**
     * Pairs the provider-level status with its font entries. The array is stored and returned as
     * given and may be null, which resultToStatus treats like an empty array.
     */
    public static class FontFamilyResult {
        private final int resultCode;
        private final FontInfo[] fonts;

        @Deprecated
        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.resultCode = statusCode;
            this.fonts = fonts;
        }

        static FontFamilyResult create(int statusCode,
                                       FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFonts() {
            return fonts;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    public static class FontResultCallback {
        public void onFontRequestFailed(int reason) {
            throw null;
        }

        public void onTypefaceRetrieved(Typeface typeface) {
            throw null;
        }
    }

    public static FontFamilyResult queryFonts(
            Context context,
            CancellationSignal signal,
            FontRequest request)
            throws PackageManager.NameNotFoundException {
        // FontLoader.loadFont calls FontQuery.query directly with a null signal rather than going
        // through this method.
        return FontQuery.query(context, request, signal);
    }

    public static Typeface requestFont(final Context context,
                         final FontRequest request,
                         final int style,
                         final boolean isBlocking,
                         final int timeout,
                         final Handler handler,
                         final FontResultCallback callback) {

        FontCallbackAdapter adapter = new FontCallbackAdapter(callback, handler);

        // Blocking mode passes timeout to fetchFontBlocking, where -1 loads on the calling thread.
        // Async mode ignores timeout, uses the shared executor, and returns a typeface only on a
        // cache hit, otherwise null.
        if (isBlocking) {
            return FontLoader.fetchFontBlocking(context, request, adapter, style, timeout);
        } else {
            return FontLoader.fetchFontAsync(context, request, style,
                    null, adapter);
        }
    }

    public static Typeface buildTypeface(
            Context context,
            CancellationSignal signal,
            FontInfo[] fonts) {
        // Style is fixed at 0 here, unlike requestFont.
        return androidx.core.graphics.h_2.b(context, signal, fonts, 0);
    }
}
