/*
 * Exposes one style resource ID as a constant for lookup.
 */
package app.config;

public final class ResourceIdsTwo {
	  public static final int resourceId = R.style.DialogTheme;
}
