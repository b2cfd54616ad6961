/*
 * Wraps one private SharedPreferences file chosen by name. Each getInstance call creates a new
 * wrapper. put saves with apply, so a read right after it already sees the new value.
 */
package com.ralritor.smartschool.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    private final SharedPreferences preferences;

    private SpUtils(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SpUtils getInstance(Context context, String name) {
        return new SpUtils(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
