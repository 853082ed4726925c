/*
 * Makes a FileProvider that forces its provider info to be non-exported before the base class
 * attaches it. FileProvider rejects an exported configuration.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {
    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        info.exported = false;
        super.attachInfo(context, info);
    }
}
