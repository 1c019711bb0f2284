/*
 * Reads and writes the private preferences file named by Constants.SHARED_FILE, choosing the typed
 * getter or setter from the runtime type of the value or default. Each save commits synchronously.
 */
package com.beltania.rednews.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按默认值的类型读写 shared_file
 */
public class SharedPreferencesUtil {

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(Constants.SHARED_FILE, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, Object data) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else {
            // Any other type, such as a Double, is stored as its toString text; null is passed to
            // putString, which removes the key.
            editor.putString(key, data == null ? null : data.toString());
        }
        editor.commit();
    }

    public static Object getData(Context context, String key, Object defValue) {
        SharedPreferences sp = sp(context);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // A String or null default falls through to getString; any other type not listed above
        // fails the String cast with ClassCastException.
        return sp.getString(key, (String) defValue);
    }
}
