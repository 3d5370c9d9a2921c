package org.belrovan.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font of assets/font once and keeps it, e.g. get(context, "Gotham-Bold") reads
 * font/Gotham-Bold.ttf.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface get(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/" + name + ".ttf");
            cache.put(name, typeface);
        }
        return typeface;
    }
}
