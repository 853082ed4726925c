package base;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import inflater.InflaterFactory;
import inflater.ThemedInflater;

/**
 * Stands in for the missing base.BaseActivity (the older code's layout-wrapping activity): every
 * view inflated for this activity passes through onCreateView2 with its attributes.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before AppCompat installs its own factory, which then stays out; AppCompat's widgets
        // and the fragments are still made by the delegate and the activity.
        ThemedInflater.install(getLayoutInflater(), new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                View view = getDelegate().createView(parent, name, context, attrs);
                return view != null ? view : BaseActivity.this.onCreateView(parent, name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        }, new InflaterFactory() {
            @Override
            public View onViewCreated(View view, AttributeSet attrs) {
                return onCreateView2(view, attrs);
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * Called for each inflated view; the view returned is used in its place.
     */
    public View onCreateView2(View view, AttributeSet attrs) {
        return view;
    }
}
