package com.dradato.asap_responder.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dradato.asap_responder.Activity_Login;

import java.util.HashMap;

/**
 * Keeps the logged-in responder and vehicle details in the private "ASAP_Responder" preferences
 * file. Every instance that opens this file name sees the same stored values.
 */
public class SessionManager {
    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "ASAP_Responder";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // User id (make variable public to access from outside)
    public static final String KEY_ID = "user_id";

    // Name of the user
    public static final String KEY_NAME = "name";

    public static final String KEY_VEHICLE_ID = "vehicle_id";
    public static final String KEY_MOBILE_FIX = "mobile_fix";
    public static final String KEY_MOBILE_CARRYON = "mobile_carryOn";
    public static final String KEY_PLATE_NO = "plate_no";
    public static final String KEY_PERSONAL_PHONE = "personal_phone";
    public static final String KEY_VEHICLE_TYPE = "vehicle_type";

    // Constructor
    public SessionManager(Context context){
        this._context = context;
        // Private mode: only this app can read the file.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is reused for the object's whole life, and its puts stay pending until
        // commit.
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createLoginSession(String user_id, String name, String personal_phone, String vehicle_id,
                                   String vehicle_type, String plate_no, String mobile_fix, String mobile_carryOn){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        // Storing user details in pref
        editor.putString(KEY_ID, user_id);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_PERSONAL_PHONE, personal_phone);
        editor.putString(KEY_VEHICLE_ID, vehicle_id);
        editor.putString(KEY_VEHICLE_TYPE, vehicle_type);
        editor.putString(KEY_PLATE_NO, plate_no);
        editor.putString(KEY_MOBILE_FIX, mobile_fix);
        editor.putString(KEY_MOBILE_CARRYON, mobile_carryOn);

        // commit changes
        editor.commit();
    }

    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     * */
    public void checkLogin(){
        // Check login status
        if(!this.isLoggedIn()){
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, Activity_Login.class);
            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            // Staring Login Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a
            // service. CLEAR_TOP finishes any activities above an existing login screen.
            _context.startActivity(i);
        }

    }
    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        // A key missing from the file maps to null here, so callers must handle null values.
        HashMap<String, String> user = new HashMap<String, String>();

        // user id
        user.put(KEY_ID, pref.getString(KEY_ID, null));

        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        // user vehicleId
        user.put(KEY_VEHICLE_ID, pref.getString(KEY_VEHICLE_ID, null));

        // user landline
        user.put(KEY_MOBILE_FIX, pref.getString(KEY_MOBILE_FIX, null));

        // user mobile
        user.put(KEY_MOBILE_CARRYON, pref.getString(KEY_MOBILE_CARRYON, null));


        // user plate number
        user.put(KEY_PLATE_NO, pref.getString(KEY_PLATE_NO, null));


        // user personal phone
        user.put(KEY_PERSONAL_PHONE, pref.getString(KEY_PERSONAL_PHONE, null));


        // user vehicle type
        user.put(KEY_VEHICLE_TYPE, pref.getString(KEY_VEHICLE_TYPE, null));

        // return user
        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser(){
        // Clearing all data from Shared Preferences
        editor.clear();
        // This clears every key in the file, not only IS_LOGIN. Afterwards getUserDetails returns
        // nulls and isLoggedIn reads its false default. commit writes before returning.
        editor.commit();


    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn(){
        // Returns false when the flag was never written or after logoutUser removed it.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
