package x2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for Material Components' theme attribute lookups.
 */
public final class b_2 {

    private b_2() {
    }

    public static TypedValue a(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static TypedValue e(Context context, int attr, String name) {
        TypedValue value = a(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(name + " needs the theme attribute "
                    + context.getResources().getResourceName(attr) + ", which the theme does not set.");
        }
        return value;
    }

    public static TypedValue f(View view, int attr) {
        return e(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
