/*
 * Base for the app's fragments: it gives access to the application singleton, reports whether the
 * fragment is attached, and creates views through the application's inflater factory.
 */
package activity;

import android.util.AttributeSet;
import android.view.View;

import com.galravo.pelrano.PelraNoApp;

import base.ViewFactoryFragment;

public abstract class BaseFragment extends ViewFactoryFragment {
	public PelraNoApp getApp() {
		return PelraNoApp.getInstance2();
	}

	protected boolean hasActivity() {
		return getActivity() != null;
	}

	@Override
	public View onCreateView2(View parent, AttributeSet attrs) {
		return getApp().getInflaterFactory().onViewCreated(parent, attrs);
	}
}
