package base;

import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import inflater.InflaterFactory;
import inflater.ThemedInflater;

/**
 * Stands in for the missing base.ViewFactoryFragment (the older code's layout-wrapping fragment):
 * every view inflated for this fragment passes through onCreateView2 with its attributes, and the
 * fragment's view is made by createContentView with that inflater.
 */
public abstract class ViewFactoryFragment extends Fragment {

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return ThemedInflater.wrap(inflater.getContext(), inflater, new InflaterFactory() {
            @Override
            public View onViewCreated(View view, AttributeSet attrs) {
                return onCreateView2(view, attrs);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    /**
     * The fragment's view; by default the layout given to the Fragment constructor, if any.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called for each inflated view; the view returned is used in its place.
     */
    public View onCreateView2(View view, AttributeSet attrs) {
        return view;
    }
}
