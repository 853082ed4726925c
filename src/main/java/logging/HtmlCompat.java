/*
 * Converts HTML to Spanned through an implementation that getImpl picks once by SDK level and
 * keeps in a static field. Below API 24 the flags are ignored and the one-argument Html.fromHtml
 * is used. From API 24 on, the flags are passed through.
 */
package logging;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat {
	private static HtmlImpl impl = null;
	
	public static HtmlImpl getImpl() {
		if (impl == null) {
			if (Build.VERSION.SDK_INT < 24) {
				impl = new CompatHtmlImpl();					
			} else {
				impl = new Api24HtmlImpl();				
			}			
		}
		return impl;
	}
	 
    @TargetApi(Build.VERSION_CODES.BASE)
	public static class LegacyHtmlImpl extends HtmlImpl {
    	@SuppressWarnings("deprecation")
		@Override
    	public Spanned toSpanned(String html, int flags) {
    		return Html.fromHtml(html);
    	}
    }

    /**
     * Adds nothing of its own and inherits the flag-ignoring legacy conversion.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static class CompatHtmlImpl extends LegacyHtmlImpl {
    }

    @TargetApi(Build.VERSION_CODES.N)
	public static class Api24HtmlImpl extends HtmlCompat.CompatHtmlImpl {
    	@Override
    	public Spanned toSpanned(String html, int flags) {
			return Html.fromHtml(html, flags);
    	}
    }

    public abstract static class HtmlImpl {
    	public abstract Spanned toSpanned(String html, int flags);    	
    }	
}
