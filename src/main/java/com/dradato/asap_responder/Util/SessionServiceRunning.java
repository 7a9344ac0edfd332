package com.dradato.asap_responder.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists a single flag in the "service_running" file that marks the service as running.
 */
public class SessionServiceRunning {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "service_running";

    // All Shared Preferences Keys
    private static final String IS_SERVICERUNNING = "isServiceRunning";

    // Constructor
    public SessionServiceRunning(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Only ever writes true; clearing the file is the only way back to false.
     */
    public void changeStatus(){
        editor.putBoolean(IS_SERVICERUNNING, true);
        editor.commit();
    }

    /**
     * Clears the whole file, so isRunning falls back to false.
     */
    public void deleteStatus(){
        editor.clear();
        editor.commit();
    }

    // Get Service Running State
    public boolean isRunning(){
        return pref.getBoolean(IS_SERVICERUNNING, false);
    }

}
