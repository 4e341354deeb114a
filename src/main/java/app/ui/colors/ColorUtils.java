/*
 * Resolves theme attributes to colors and mixes colors. Lookups go through MaterialAttributes, and
 * resolveThemeColor then picks either a referenced color resource or the inline value. The
 * fallback variants return a given color when the attribute is missing, while the name and
 * single-argument view variants throw instead. blendColors scales the source alpha by a factor and
 * composites it over the target.
 */
package app.ui.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;

import com.google.android.material.resources.MaterialAttributes;

public class ColorUtils {

    /**
     * Scales the existing alpha instead of replacing it. Alpha 200 with 128 gives 200*128/255 =
     * 100 after integer division. The product is at most 255*255, so it cannot overflow.
     */
    public static int blendAlpha(int c, int alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(c, alpha * Color.alpha(c) / 255);
    }

    public static int resolveColor(Context context, @AttrRes int resId, int fallbackColor) {
        TypedValue value = MaterialAttributes.resolve(context, resId);
        return (value != null) ? resolveThemeColor(context, value) : fallbackColor;
    }

    public static int resolveColorByName(Context context, @AttrRes int resId,
                                         String name) {
        TypedValue value = MaterialAttributes.resolveTypedValueOrThrow(context, resId, name);
        return resolveThemeColor(context, value);
    }

    public static int resolveViewColor(View view, @AttrRes int id) {
        TypedValue value = MaterialAttributes.resolveTypedValueOrThrow(view, id);
        return resolveThemeColor(view.getContext(), value);
    }

    public static int resolveViewColor(View view, @AttrRes int res, int fallbackColor) {
        return resolveColor(view.getContext(), res, fallbackColor);
    }

    /**
     * A nonzero resourceId means the attribute points to a color resource, which is loaded for the
     * context. Otherwise data holds the inline ARGB value.
     */
    private static int resolveThemeColor(Context context, TypedValue value) {

        if (value.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * Returns null when the attribute is missing, and also when an inline value is 0. A fully
     * transparent inline color therefore yields null rather than a list.
     */
    public static ColorStateList getColorStateList(Context context, @AttrRes int resId ) {

        TypedValue value = MaterialAttributes.resolve(context, resId);
        if (value == null) {
            return null;
        }
        if (value.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, value.resourceId);
        }
        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        return null;
    }

    /**
     * Fully transparent (0) is never treated as light, whatever calculateLuminance returns.
     */
    public static boolean isLightColor(int color) {
        return (color != Color.TRANSPARENT) && (androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5d);
    }

    /**
     * compositeColors takes the foreground first and the background second.
     */
    public static int compositeColor(int background, int foreground) {
        return androidx.core.graphics.ColorUtils.compositeColors(foreground, background);
    }

    /**
     * With fromColor at alpha 255 and factor 0.5, the alpha becomes Math.round(127.5) = 128,
     * composited over toColor. A factor of 0 leaves toColor as is. The factor must keep the alpha
     * within 0 to 255, or setAlphaComponent throws.
     */
    public static int blendColors(int toColor, int fromColor, float factor) {
        int foreground = androidx.core.graphics.ColorUtils.setAlphaComponent(fromColor,
                Math.round(Color.alpha(fromColor) * factor));
        return compositeColor(toColor, foreground);
    }

    /**
     * Both attributes must resolve, or the throwing lookup fails before any blending.
     */
    public static int blendViewColors(View view, @AttrRes int toAttr, @AttrRes int fromAttr,
                                      float factor) {
        int toColor = resolveViewColor(view, toAttr);
        int fromColor = resolveViewColor(view, fromAttr);
        return blendColors(toColor, fromColor, factor);
    }
}
