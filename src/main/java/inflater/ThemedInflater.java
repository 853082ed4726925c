package inflater;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.view.LayoutInflaterCompat;

/**
 * Stands in for the missing inflater.ThemedInflater (also called as ui.ThemedInflater and
 * theme.ThemedInflater): a LayoutInflater factory that makes each view through the factory the
 * inflater already had (AppCompat's widgets, fragments), or else as the platform inflater does,
 * and then hands it with its attributes to an InflaterFactory.
 */
public class ThemedInflater implements LayoutInflater.Factory2 {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    private final LayoutInflater inflater;
    private final LayoutInflater.Factory2 base;
    private final InflaterFactory factory;

    private ThemedInflater(LayoutInflater inflater, LayoutInflater.Factory2 base, InflaterFactory factory) {
        this.inflater = inflater;
        this.base = base;
        this.factory = factory;
    }

    public static LayoutInflater create(Context context, InflaterFactory factory) {
        return wrap(context, LayoutInflater.from(context), factory);
    }

    /**
     * A copy of the inflater for the context; the given inflater is left as it is.
     */
    public static LayoutInflater wrap(Context context, LayoutInflater inflater, InflaterFactory factory) {
        LayoutInflater result = inflater.cloneInContext(context);
        LayoutInflater.Factory2 base = result.getFactory2();
        // A wrapped inflater's own factory is taken, so a view passes one InflaterFactory only.
        install(result, base instanceof ThemedInflater ? ((ThemedInflater) base).base : base, factory);
        return result;
    }

    /**
     * Sets the factory on an inflater that has none yet; base makes the views it can first.
     */
    public static void install(LayoutInflater inflater, LayoutInflater.Factory2 base, InflaterFactory factory) {
        LayoutInflaterCompat.setFactory2(inflater, new ThemedInflater(inflater, base, factory));
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = base != null ? base.onCreateView(parent, name, context, attrs) : null;
        try {
            if (view == null && name.indexOf('.') != -1) {
                view = createView(context, name, null, attrs);
            }
            for (int i = 0; view == null && i < PREFIXES.length; i++) {
                try {
                    view = createView(context, name, PREFIXES[i], attrs);
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (ClassNotFoundException ex) {
            // Left to the inflater, which reports the unknown class.
            return null;
        }
        return view != null ? factory.onViewCreated(view, attrs) : null;
    }

    private View createView(Context context, String name, String prefix, AttributeSet attrs)
            throws ClassNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return inflater.createView(context, name, prefix, attrs);
        }
        return inflater.createView(name, prefix, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
