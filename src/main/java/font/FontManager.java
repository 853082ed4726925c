package font;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import com.pelephone.car_obd.R;

import java.util.HashMap;

/**
 * Stands in for the missing FontManager (called as font.FontManager, fonts.FontManager and
 * ui.FontManager): the font a style names in its fontPath attribute, a file under the assets
 * (fonts/...), loaded with Typeface.createFromAsset and kept once loaded. A style without a
 * fontPath gives the default typeface.
 */
public class FontManager {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private final String fontPath;
    private int typefaceStyle = Typeface.NORMAL;

    private FontManager(String fontPath) {
        this.fontPath = fontPath;
    }

    /**
     * The font of a style (or text appearance) resource.
     */
    public static FontManager fromStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{R.attr.fontPath});
        try {
            return new FontManager(a.getString(0));
        } finally {
            a.recycle();
        }
    }

    /**
     * The font of the context's theme.
     */
    public static FontManager getInstance(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.fontPath});
        try {
            return new FontManager(a.getString(0));
        } finally {
            a.recycle();
        }
    }

    /**
     * Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC, applied to the typefaces given from now on.
     */
    public void setTypefaceStyle(int typefaceStyle) {
        this.typefaceStyle = typefaceStyle;
    }

    public Typeface getTypeface(AssetManager assets) {
        Typeface typeface = Typeface.DEFAULT;
        if (fontPath != null) {
            synchronized (typefaces) {
                typeface = typefaces.get(fontPath);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(assets, fontPath);
                    typefaces.put(fontPath, typeface);
                }
            }
        }
        return typefaceStyle == Typeface.NORMAL ? typeface : Typeface.create(typeface, typefaceStyle);
    }
}
