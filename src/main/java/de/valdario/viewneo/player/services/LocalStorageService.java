package de.valdario.viewneo.player.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.valdario.viewneo.player.utilities.Logger;

public class LocalStorageService {

//-----------------------------------------< Constants >------------------------------------------//
// TAG's and KEY's
    private static final String TAG = LocalStorageService.class.getSimpleName();
    private static final String KEY_PREFERENCES = "de.valdario.viewneo.player.PREFERENCES";

    private static LocalStorageService sInstance; // static reference to the singleton object
    private SharedPreferences mPreferences;
    private SharedPreferences mCustomPreferences;

//----------------------------------------< Constructors >----------------------------------------//

    /**
     * provided by the singleton pattern
     */
    private LocalStorageService() {
    }

    /**
     * @return LocalStorageService singleton implementation
     */
    public static LocalStorageService getInstance() {
        if (sInstance == null) {
            sInstance = new LocalStorageService();
        }
        return sInstance;
    }

    /**
     * set LocalStorageService object for mocked object for tests
     */
    public static void setInstance(LocalStorageService localStorageService) {
        LocalStorageService.sInstance = localStorageService;
    }

//------------------------------------------< Life Cycle >------------------------------------------//

    /**
     * initialise the default and the custom preferences of the LocalStorageService object
     *
     * @param context application context
     */
    public void setup(Context context) {
        // create SharedPreferences if mPreferences is set to null
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // create SharedPreferences if mCustomPreferences is set to null
        if (mCustomPreferences == null) {
            mCustomPreferences = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        }
    }

//----------------------------------------< public methodes >------------------------------------//

    void putCustom(String key, String value) {
        Logger.v(TAG, key + ": " + value);
        if (mCustomPreferences != null) {
            SharedPreferences.Editor editor = mCustomPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * stores a string into the app private storage if setup() was called before
     *
     * @param key   save key
     * @param value value for the save key
     */
    public void put(String key, String value) {
        Logger.v(TAG, key + ": " + value);
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * gets a stored string value from the app private storage if setup() was called before
     *
     * @param key          save key
     * @param defaultValue default value
     * @return the value for the key or defaultValue
     */
    public String get(String key, String defaultValue) {
        String ret = defaultValue;
        if (mCustomPreferences != null && mCustomPreferences.contains(key)) {
            ret = mCustomPreferences.getString(key, defaultValue);
        } else if (mPreferences != null) {
            ret = mPreferences.getString(key, defaultValue);
        }
        return ret;
    }

    /**
     * stores a long into the app private storage if setup() was called before
     *
     * @param key   save key
     * @param value value for the save key
     */
    public void put(String key, long value) {
        Logger.v(TAG, key + ": " + value);
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * stores a boolean into the app private storage if setup() was called before
     *
     * @param key   save key
     * @param value value for the save key
     */
    public void put(String key, boolean value) {
        Logger.v(TAG, key + ": " + value);
        SharedPreferences.Editor editor = null;
        if (mCustomPreferences != null && mCustomPreferences.contains(key)) {
            editor = mCustomPreferences.edit();
        } else if (mPreferences != null) {
            editor = mPreferences.edit();
        }

        if (editor != null) {
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * gets a stored int value from the app private storage if setup() was called before
     *
     * @param key          save key
     * @param defaultValue default value
     * @return the value for the key or defaultValue
     */
    public int get(String key, int defaultValue) {
        int ret = defaultValue;
        if (mPreferences != null) {
            ret = mPreferences.getInt(key, defaultValue);

        }
        return ret;
    }

    /**
     * stores a int into the app private storage if setup() was called before
     *
     * @param key   save key
     * @param value value for the save key
     */
    public void put(String key, int value) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * gets a stored long value from the app private storage if setup() was called before
     *
     * @param key          save key
     * @param defaultValue default value
     * @return the value for the key or defaultValue
     */
    public long get(String key, long defaultValue) {
        long ret = defaultValue;
        if (mPreferences != null) {
            ret = mPreferences.getLong(key, defaultValue);
        }
        return ret;
    }

    /**
     * gets a stored boolean value from the app private storage if setup() was called before
     *
     * @param key          save key
     * @param defaultValue default value
     * @return the value for the key or defaultValue
     */
    public boolean get(String key, boolean defaultValue) {
        boolean ret = defaultValue;
        if (mCustomPreferences != null && mCustomPreferences.contains(key)) {
            ret = mCustomPreferences.getBoolean(key, defaultValue);
        } else if (mPreferences != null) {
            ret = mPreferences.getBoolean(key, defaultValue);
        }
        return ret;
    }

    /**
     * removes the value for the key from the custom and the default preferences
     */
    public void deleteValue(String key) {
        if (key != null) {
            if (mCustomPreferences != null && mCustomPreferences.contains(key)) {
                mCustomPreferences.edit().remove(key).apply();
            }
            if (mPreferences != null && mPreferences.contains(key)) {
                mPreferences.edit().remove(key).apply();
            }
        }
    }

    /**
     * clears the default and the custom preferences
     */
    void deleteAllData() {
        deleteSettings();
        if (mCustomPreferences != null) {
            mCustomPreferences.edit().clear().apply();
        }
    }

    public void deleteSettings() {
        if (mPreferences != null) {
            mPreferences.edit().clear().apply();
        }
    }
}
