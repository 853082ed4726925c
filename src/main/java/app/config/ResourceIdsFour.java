/*
 * Exposes two string resource IDs as constants for other code.
 */
package app.config;

public final class ResourceIdsFour {
  public static final int resourceId = R.string.toast_ims_outbox_errornotification;
  public static final int resourceIdAlt = R.string.menu_imapsettings_delete_old_items;
}
