package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Replacement for the support library's ContextCompat (served only as an .aar): hands on to the
 * Context, which has these methods on every API level the app runs on.
 */
public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        // Context.getColor exists only from API 23; ContextCompat falls back to the Resources
        // below that, but this stub does not.
        return context.getColor(id);
    }
}
