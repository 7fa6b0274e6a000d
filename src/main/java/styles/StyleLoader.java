/*
 * Forces a style onto a theme. With force set to true, the style's values replace those the theme
 * already sets; views inflated earlier keep what they had resolved.
 */
package styles;

import android.content.Context;

/**
 * Applies a style's attributes (such as the font family) on top of a context's theme.
 */
public final class StyleLoader {
    private StyleLoader() {
    }

    public static void apply(Context context, int style) {
        context.getTheme().applyStyle(style, true);
    }
}
