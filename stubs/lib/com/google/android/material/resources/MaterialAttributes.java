package com.google.android.material.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for Material Components' theme attribute lookups. The library's own (1.9 and later, the
 * first with these lookups) has resources that Debian's aapt can't read.
 */
public final class MaterialAttributes {

    private MaterialAttributes() {
    }

    public static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    public static TypedValue resolveTypedValueOrThrow(Context context, int attr, String name) {
        TypedValue value = resolve(context, attr);
        if (value == null) {
            // The message is this stub's own; the library throws the same exception type with its
            // own wording.
            throw new IllegalArgumentException(name + " needs the theme attribute "
                    + context.getResources().getResourceName(attr) + ", which the theme does not set.");
        }
        return value;
    }

    public static TypedValue resolveTypedValueOrThrow(View view, int attr) {
        return resolveTypedValueOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
    }
}
