// Stand-in for the gauge library's licence check (called by AbstractGauge.onAttachedToWindow).
// There is no licence for the gauge here: the check always refuses and says so, each time.
package app.verify;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class VerifyLauncher {
	private static final String TAG = "VerifyLauncher";
	private static final String UNLICENSED = "The gauge component is unlicensed.";

	private VerifyLauncher() {
	}

	/**
	 * Checks the gauge licence, which always fails: logs it and tells the user with a toast.
	 */
	public static void launch(Context context) {
		Log.w(TAG, UNLICENSED);
		Toast.makeText(context, UNLICENSED, Toast.LENGTH_LONG).show();
	}
}
