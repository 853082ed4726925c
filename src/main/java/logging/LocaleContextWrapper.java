/*
 * Produces a context whose resources use one given locale.
 */
package logging;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {
	public LocaleContextWrapper(Context context) {
    	super(context);
    }

	/**
     * Applies the given locale to the context's configuration and wraps the resulting context.
     *
     * @param context the current context
     * @return the context
     */
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        final Resources res = context.getResources();

        final Configuration configuration = res.getConfiguration();
        // From API 24 the locale also becomes the process-wide default LocaleList. Older versions
        // only set the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList localeList = LocaleListHelper.create(new Locale[] {newLocale});
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.locale = newLocale;        	
        }

        // From API 25 a new configuration context is derived. Earlier versions update the existing
        // Resources in place, so the original context is wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
        	res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return new LocaleContextWrapper(context);
    }
}
