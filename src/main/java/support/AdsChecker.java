package support;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stands in for the missing support.AdsChecker, which its caller (PelraNoApp.isAdsAllowed, whose
 * true answer shows the rooted-device dialog and closes the app) uses as a root check of the
 * device: root is available when the build is signed with test keys or an su binary lies on one
 * of the usual paths, and allowed when such an su binary can be run by this app.
 */
public class AdsChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    /**
     * The checks read the device only; the context is not needed.
     */
    public AdsChecker(Context context) {
    }

    public boolean isAvailable() {
        return (Build.TAGS != null && Build.TAGS.contains("test-keys")) || findSu() != null;
    }

    public boolean isAllowed() {
        File su = findSu();
        return su != null && su.canExecute();
    }

    private File findSu() {
        for (String path : SU_PATHS) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }
}
