/*
 * Keeps one shared settings object: the first getInstance call builds it from the context's
 * default shared preferences, and later calls return it and ignore their argument. Beyond that, it
 * only carries an integer map that callers set and read.
 */
package com.mivavik.memovoice.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.HashSet;

public class MVSettings {

    private SharedPreferences sharedPrefs = null;
    private Context context;
    /**
     * Starts empty; setP swaps in the caller's map itself rather than copying entries.
     */
    private SparseIntArray values = new SparseIntArray();

    private static MVSettings instance;

    // Constructor
    public MVSettings(Context ctx) {

        context = ctx;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        sharedPrefs.getStringSet("recording", new HashSet<String>());
    }


    // Instance
    public static MVSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new MVSettings(ctx);
        }
        return instance;
    }

    public void setP(SparseIntArray values) {
        this.values = values;
    }

    public SparseIntArray getP() {
        return values;
    }
}
