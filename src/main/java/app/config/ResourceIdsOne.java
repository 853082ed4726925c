/*
 * Exposes one drawable resource ID as a constant for lookup.
 */
package app.config;

public final class ResourceIdsOne {
	  public static final int resourceId = R.drawable.ic_settings;
}
