/*
 * Loads typefaces for font requests and caches them under a key built from the request identifier
 * and style; concurrent asynchronous requests for one key share a single load. loadFont does the
 * work: cache lookup, provider query through FontQuery, status mapping in resultToStatus, then
 * building and caching the typeface. fetchFontAsync records each caller's listener in
 * pendingRequests under lock, and only the first caller for a key submits a load; when that load
 * completes, every waiter on the list is notified. fetchFontBlocking runs loadFont either inline
 * or on the shared executor with a timeout. Outcomes reach callers as FontResult values through
 * FontCallbackAdapter.
 */
package app.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import util.ResultListener;

class FontLoader {

    static final androidx.collection.e_2<String, Typeface> typefaceCache = new androidx.collection.e_2<>(16);

    /**
     * A shared one-thread pool with priority 10 whose worker exits after 10000 ms idle.
     * fetchFontBlocking always uses it; fetchFontAsync uses it when no executor is passed.
     */
    private static final ExecutorService executor = FontExecutors.createExecutor("fonts-androidx", 10, 10000);

    /**
     * Guards pendingRequests; every read and change of that map happens inside synchronized(lock).
     */
    static final Object lock = new Object();
    /**
     * Holds the listeners waiting on the in-flight load for a key. An entry exists from the first
     * async request until its load delivers.
     */
    static final androidx.collection.g_2<String, ArrayList<ResultListener<FontResult>>>
            pendingRequests = new androidx.collection.g_2<>();

    /**
     * For example, identifier "abc" with style 1 gives "abc-1". The cache and pendingRequests use
     * the same key.
     */
    private static String createKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Holds either a typeface with code 0, or no typeface with a nonzero code; isSuccess looks
     * only at the code.
     */
    static final class FontResult {
        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        FontResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return resultCode == 0;
        }

        final int resultCode;
        final Typeface typeface;
    }

    // Maps the provider status and the per-font codes to a single result code (0 on success).
    @SuppressLint("WrongConstant")
    private static int resultToStatus(FontProvider.FontFamilyResult result) {
        // Traces: provider code 0 with font codes [0, 2] gives 2; [0, -5] gives -3; null or empty
        // fonts give 1; provider code 1 gives -2; any other provider code stays -3. The first
        // nonzero font code decides the result.
        int statusCode = -3;
        if (result.getResultCode() == 0) {
            final FontProvider.FontInfo[] fonts = result.getFonts();
            if (fonts == null || fonts.length == 0) {
                statusCode = 1;
            } else {
                statusCode = 0;
                for (FontProvider.FontInfo font : fonts) {
                    if (font.getResultCode() != 0) {
                        statusCode = font.getResultCode() < 0
                                ? -3
                                : font.getResultCode();
                        break;
                    }
                }
            }
        } else {
            if (result.getResultCode() == 1) {
                statusCode = -2;
            }
        }
        return statusCode;
    }

    static FontResult loadFont(
            String key,
            Context context,
            FontRequest request,
            int style) {
        // The key comes from the caller and must match createKey for this request and style, or
        // the entry written below is never found again.
        Typeface typeface = (Typeface) typefaceCache.get(key);
        if (typeface != null) {
            return new FontResult(typeface);
        }

        FontProvider.FontFamilyResult result;
        try {
            result = FontQuery.query(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package maps to -1, a code resultToStatus never produces.
            return new FontResult(-1);
        }

        int resultCode = resultToStatus(result);
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }

        FontProvider.FontInfo[] fonts = result.getFonts();

        // Reached only with status 0, so fonts is non-empty and every font code is 0.
        typeface = androidx.core.graphics.h_2.b(context, null, fonts, style);
        if (typeface == null) {
            return new FontResult(-3);
        }

        // Only successes are cached, so a failed load is retried on the next call.
        typefaceCache.put(key, typeface);
        return new FontResult(typeface);
    }

    static Typeface fetchFontAsync(
            final Context context,
            final FontRequest request,
            final int style,
            Executor executor,
            final FontCallbackAdapter adapter) {
        final String key = createKey(request, style);
        Typeface typeface = typefaceCache.get(key);

        // On a cache hit, the result is reported synchronously on the calling thread. Otherwise
        // this method returns null and the result arrives later through the adapter.
        if (typeface != null) {
            adapter.reportResult(new FontResult(typeface));
            return typeface;
        }

        final ResultListener<FontResult> consumer = new ResultListener<FontResult>() {
            @Override
            public void onResult(final FontResult result) {
                // A null result, as CallbackRunnable yields after an exception, becomes -3, so the
                // adapter never receives null.
                final FontResult narrowedResult = result == null
                        ? new FontResult(-3)
                        : result;
                adapter.reportResult(narrowedResult);
            }
        };

        // The check and the insert share one lock, so exactly one caller per key submits a load;
        // later callers join the list and return null.
        synchronized (lock) {
            final ArrayList<ResultListener<FontResult>> pending = pendingRequests.get(key);
            if (pending != null) {
                pending.add(consumer);
                return null;
            }
            final ArrayList<ResultListener<FontResult>> newConsumers = new ArrayList<>();
            newConsumers.add(consumer);
            pendingRequests.put(key, newConsumers);
        }

        final Callable<FontResult> fontLoaderCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                // Catching Throwable here, rather than leaving Errors to CallbackRunnable, ensures
                // the completion listener runs and removes the pendingRequests entry. Without it,
                // the key would stay pending and later callers would wait forever.
                try {
                    return loadFont(key, context, request, style);
                } catch (Throwable t) {
                    return new FontResult(-3);
                }
            }
        };
        FontExecutors.execute(
                executor == null ? FontLoader.executor : executor,
                fontLoaderCallable,
                new ResultListener<FontResult>() {
                    @Override
                    public void onResult(final FontResult result) {
                        final ArrayList<ResultListener<FontResult>>
                                reply;
                        synchronized (lock) {
                            // The list is removed under the lock and notified outside it. A
                            // request arriving after removal starts a new load instead of joining
                            // a list that was already delivered.
                            reply = pendingRequests.get(key);
                            if (reply == null) {
                                return;
                            }
                            pendingRequests.remove(key);
                        }
                        for (int i = 0; i < reply.size(); i++) {
                            reply.get(i).onResult(result);
                        }
                    }
                });
        return null;
    }

    static Typeface fetchFontBlocking(
            final Context context,
            final FontRequest request,
            final FontCallbackAdapter adapter,
            final int style,
            final int timeoutInMillis) {

        final String key = createKey(request, style);
        Typeface typeface = typefaceCache.get(key);

        if (typeface != null) {
            adapter.reportResult(new FontResult(typeface));
            return typeface;
        }

        // -1 means no timeout: load on the calling thread
        if (timeoutInMillis == -1) {
            FontResult result = loadFont(key, context, request, style);
            adapter.reportResult(result);
            return result.typeface;
        }

        // Exceptions are not caught here. awaitResult rethrows them as RuntimeException, which the
        // catch below does not handle.
        final Callable<FontResult> fontLoaderCallable = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return loadFont(key, context, request, style);
            }
        };

        try {
            // Always the shared executor, and not merged with pending async loads for the same
            // key.
            FontResult resultHolder = FontExecutors.awaitResult(
                    executor,
                    fontLoaderCallable, timeoutInMillis);
            adapter.reportResult(resultHolder);
            return resultHolder.typeface;
        } catch (InterruptedException e) {
            // A timeout or an interrupt is reported as -3, and null is returned.
            adapter.reportResult(new FontResult(-3));
            return null;
        }
    }
}
