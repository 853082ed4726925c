package inflater;

import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for the missing inflater.InflaterFactory: called by ThemedInflater for every view it
 * inflates, with the view's attributes; the view it returns takes the inflated one's place.
 */
public interface InflaterFactory {
    View onViewCreated(View view, AttributeSet attrs);
}
