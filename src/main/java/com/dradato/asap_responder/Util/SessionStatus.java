package com.dradato.asap_responder.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the vehicle's active flag and its last status string in the "vehicle_status" file.
 */
public class SessionStatus {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "vehicle_status";

    // All Shared Preferences Keys
    private static final String IS_ACTIVE = "isActive";
    private static final String STATUS = "status";

    // Constructor
    public SessionStatus(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    //Change status session
    public void changeStatus(String status){
        // The active flag and the status are saved together in one commit.
        editor.putBoolean(IS_ACTIVE, true);
        editor.putString(STATUS, status);
        editor.commit();
    }

    public String getStatus(){
        // Returns null when no status was saved or after deleteStatus. A null status passed to
        // changeStatus removes the key.
        return pref.getString(STATUS, null);
    }


    //Clear status session
    public void deleteStatus(){
        // Removes both keys, so isActive reads false again.
        editor.clear();
        editor.commit();
    }

    // Get Active State
    public boolean isActive(){
        return pref.getBoolean(IS_ACTIVE, false);
    }
}
