/*
 * String helpers for logging. They dump Bundle and Intent contents as text and format byte counts
 * with 1024-based units. They also test for right-to-left languages and empty strings, and
 * reinterpret a timestamp's wall-clock time as UTC.
 */
package logging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class LogFormatUtils {
    /**
     * A single shared instance. convertToUtc rewrites its time zone on every call.
     */
    private static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());

	public static String bundleToString(Bundle bundle) {
		return appendBundle(bundle, null).toString();
	}
	
	/**
	 * Appends "key=value " for each key, e.g. "a=1 ". A null builder is replaced by a new one, and
	 * a null bundle leaves the builder unchanged.
	 */
	public static StringBuilder appendBundle(Bundle bundle, StringBuilder sb) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		
		if( bundle != null ) {
		    Set<String> keys = bundle.keySet();
		    Iterator<String> it = keys.iterator();
		    while (it.hasNext()){
		    	String key = it.next();
		    	sb.append(key);
		    	sb.append("=");
		    	sb.append(bundle.get(key));
		    	sb.append(" ");
		    }
		    return sb;
		}
		return sb;
	}

	public static String formatBytes(long sizeInBytes, String format) {
		return formatBytesWithPrecision(sizeInBytes, format, true);
	}

	public static String formatBytesWithPrecision(long sizeInBytes, String format, boolean removeZeroSuffix) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		String result = "";
		String sign = "";

		// Negative sizes are formatted by magnitude, with "-" put in front.
		if (sizeInBytes < 0) {
			sign = "-";
			sizeInBytes *= -1;
		}

		// divider starts at 1024^5 for PB and shrinks by 1024 until the size reaches it, or until
		// it hits 1 for plain bytes. Example: 1536 with "%.2f" stops at 1024 and formats 1.50.
		long divider = (long) Math.pow(1024, units.length-1);

		int i = units.length;
		while (--i >= 0) {
			if (sizeInBytes >= divider || divider == 1) {
				double sizeInUnits = (double)sizeInBytes/divider;
				result = String.format(format, sizeInUnits);
				
				break;
			}
			divider /= 1024;
		}

		// The first pattern drops an all-zero fraction ("2.00" becomes "2"). The second trims
		// trailing zeros ("1.50" becomes "1.5"), so 1536 ends up as "1.5KB".
		if (removeZeroSuffix) {
			result = result.replaceFirst("\\.0+(?!\\d)", "");
			result = result.replaceFirst("(\\d+\\.\\d+)0+$", "$1");
		}

		return sign + result + units[i];
	}

	public static String intentToString(Intent intent) {
		if(intent == null) {
			return "";
		} 
		StringBuilder sb = new StringBuilder();
		sb.append("action: ");
		sb.append(intent.getAction());
		sb.append(" data: ");
		sb.append(intent.getDataString());
		sb.append(" categories: ");
		Set<String> categories = intent.getCategories();
		if(categories!= null) {
			for (Iterator<String> iterator = categories.iterator(); iterator.hasNext();) {
				sb.append(iterator.next()+"\n");
			}
		}
		sb.append("\n extras: ");
		appendBundle(intent.getExtras(), sb);
		return sb.toString();
	}

	public static boolean isRtlLocale(Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();

		// "iw" is included because it is the older Hebrew code that Locale may report.
		return language.equals("iw") || language.equals("he") || language.equals("ar");
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	/**
	 * Formats the instant as wall-clock text in fromTimeZone, then parses that text as UTC, adding
	 * the zone's offset. Example: 12:00 UTC in a UTC+2 zone reads 14:00 and comes back as 14:00
	 * UTC.
	 */
	public static long convertToUtc(long timeInMillis, TimeZone fromTimeZone) {
        try {
        	DATE_FORMAT.setTimeZone(fromTimeZone);
            String localTime = DATE_FORMAT.format(timeInMillis); 
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = DATE_FORMAT.parse(localTime);
            return date.getTime();
        } catch (ParseException e) {
            throw new RuntimeException("This must not be thrown ever!!!", e);
        }		
	}
	
}
