package com.dradato.asap_responder.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a single pause flag in the "OnPause_REF" file.
 */
public class SharedPreference_OnPause {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "OnPause_REF";

    // All Shared Preferences Keys
    private static final String IS_PAUSE = "is_pause";

    // Constructor
    public SharedPreference_OnPause(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void changeStatus(){
        editor.putBoolean(IS_PAUSE, true);
        editor.commit();
    }

    /**
     * Returns false when the flag is unset or after changeStatusFalse.
     */
    public boolean onPause(){
        return pref.getBoolean(IS_PAUSE, false);
    }

    /**
     * Clears the file instead of writing false, because an absent key already reads as false.
     */
    public void changeStatusFalse(){
        editor.clear();
        editor.commit();
    }
}
