package com.ralvero.ajinkyachem.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences file "ajinkya_chem", which also holds the user_id that FragmentAddLeave reads. */
public class SharedPreferencesGlobal {

    private final SharedPreferences preferences;

    private SharedPreferencesGlobal(Context context) {
        preferences = context.getSharedPreferences("ajinkya_chem", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesGlobal getInstance(Context context) {
        return new SharedPreferencesGlobal(context);
    }

    /** The About Us HTML stored under about_us, or "" when none is stored. */
    public String getAboutUsData() {
        return preferences.getString("about_us", "");
    }
}
