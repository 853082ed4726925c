/*
 * Exposes one drawable resource ID as a constant for lookup.
 */
package app.config;

public final class ResourceIdsThree {
	  public static final int resourceId = R.drawable.startscreen_background;
}
