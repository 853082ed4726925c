/*
 * Fragment base that sends each view made by its wrapping inflater through the application's popup
 * factory and reports whether the fragment is attached to an activity.
 */
package com.galravo.pelrano.UI;

import android.util.AttributeSet;
import android.view.View;

import com.calligraphy.AbstractLayoutWrappingFragment;
import com.galravo.pelrano.PelraNoApp;

public abstract class AbstractBaseFragment extends AbstractLayoutWrappingFragment {

    @Override
    public View onWrapperCreatedView(View view, AttributeSet attrs) {
        return getApp().getPopupFactory().onCreateView(view, attrs);
    }

    public PelraNoApp getApp() {
        return PelraNoApp.getInstance();
    }

    protected boolean isActive() {
        return getActivity() != null;
    }
}
