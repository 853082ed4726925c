package base;

import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import inflater.InflaterFactory;
import inflater.ThemedInflater;

/**
 * Stands in for the missing base.ViewFactoryFragment (the older code's layout-wrapping fragment):
 * every view inflated for this fragment passes through onCreateView2 with its attributes.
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

    /**
     * Called for each inflated view; the view returned is used in its place.
     */
    public View onCreateView2(View view, AttributeSet attrs) {
        return view;
    }
}
