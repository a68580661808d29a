/*
 * Keeps one SharedPreferences handle behind a lazily created singleton. Whichever getInstance
 * overload runs first picks the store: the app's default preferences or a named private file.
 * Later calls to either overload return that same manager whatever arguments they pass.
 */
package tech.cylavik.component.upgrade.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharePreference 管理类
 */
public class SharePreferenceManager {

    /**
     * Set once under the class lock and never cleared, so the store chosen by the first call stays
     * for as long as the class is loaded.
     */
    private static SharePreferenceManager mSharePreferenceManager;
    private SharedPreferences mSharedPreferences;

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Returns the same store as the no-argument getter; the context is not read.
     */
    public SharedPreferences getSharedPreferences(Context context) {
        return mSharedPreferences;
    }

    public static synchronized SharePreferenceManager getInstance(Context context) {
        if (mSharePreferenceManager == null) {
            synchronized (SharePreferenceManager.class) {
                if (mSharePreferenceManager == null) {
                    mSharePreferenceManager = new SharePreferenceManager(context);
                }
            }
        }
        return mSharePreferenceManager;
    }

    public static synchronized SharePreferenceManager getInstance(Context context, String preferencesName) {
        if (mSharePreferenceManager == null) {
            synchronized (SharePreferenceManager.class) {
                if (mSharePreferenceManager == null) {
                    mSharePreferenceManager = new SharePreferenceManager(context, preferencesName);
                }
            }
        }
        return mSharePreferenceManager;
    }

    private SharePreferenceManager(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharePreferenceManager(Context context, String preferencesName) {
        // MODE_PRIVATE keeps the named file readable only by this app.
        mSharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }
}
