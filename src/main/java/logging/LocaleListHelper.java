/*
 * Wraps the given locales in a new LocaleList, keeping their order.
 */
package logging;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListHelper {
    public static LocaleList create(Locale[] locales) {
        return new LocaleList(locales);
    }
}
