package font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Stands in for the missing CustomFontSpan (called as font.CustomFontSpan and
 * fonts.CustomFontSpan): draws the spanned text in the FontManager's typeface as it is when the
 * span is made.
 */
public class CustomFontSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomFontSpan(AssetManager assets, FontManager fontManager) {
        this.typeface = fontManager.getTypeface(assets);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
