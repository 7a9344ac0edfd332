/*
 * Keeps the one incident a responder is currently handling in its own private preferences file, so
 * it survives the app being closed. createIncidentInfo writes every field and raises the
 * responding flag in one commit. getIncidentDetails reads the fields back into a map, isResponding
 * reports the flag, and deleteIncidentInfo wipes the whole file.
 */
package com.dradato.asap_responder.Util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPreference_CurrentResponding {

    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Sharedpref file name
    private static final String PREF_NAME = "CurrentResponding_PREF";

    // All Shared Preferences Keys
    private static final String IS_RESPONDING = "is_responding";

    // Incident id (make variable public to access from outside)
    public static final String INCIDENT_ID = "user_id";

    public static final String DISPATCH_ID = "dispatch_id";


    public static final String INFORMANT_NAME = "informant_name";
    public static final String INFORMANT_LAT = "informant_lat";
    public static final String INFORMANT_LNG = "informant_LNG";
    public static final String INFORMANT_NUMBER = "informant_no";
    public static final String DISPATCH_TYPE = "dispatch_type";
    public static final String LOCATION_DETAIL = "location_detail";
    public static final String DISPATCH_STATUS = "dispatch_status";
    public static final String VIA_WHAT = "via_what";

    // Constructor
    public SharedPreference_CurrentResponding(Context context){
        this._context = context;
        // This file is separate from the login session's file, so INCIDENT_ID sharing the string
        // "user_id" with the login session's key does not mix their values.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor serves every write in this instance; commit saves to disk before returning.
        editor = pref.edit();
    }

    //Create incident session
    public void createIncidentInfo(String incident_id, String dispatch_id, String informant_name,
               String informant_lat, String informant_LNG, String informant_no, String dispatch_type,
                                   String location_detail, String dispatch_status, String via_what){
        // Storing responding value as TRUE
        editor.putBoolean(IS_RESPONDING, true);
        // Storing incident details in pref
        editor.putString(INCIDENT_ID, incident_id);
        // Passing null for any field removes that key, so a later read yields its default instead.
        editor.putString(DISPATCH_ID, dispatch_id);
        editor.putString(INFORMANT_NAME, informant_name);
        editor.putString(INFORMANT_LAT, informant_lat);
        editor.putString(INFORMANT_LNG, informant_LNG);
        editor.putString(INFORMANT_NUMBER, informant_no);
        editor.putString(DISPATCH_TYPE, dispatch_type);
        editor.putString(LOCATION_DETAIL, location_detail);
        editor.putString(DISPATCH_STATUS, dispatch_status);
        editor.putString(VIA_WHAT, via_what);

        // commit changes
        editor.commit();
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getIncidentDetails(){
        // Each call builds a new map holding all ten keys, with null for any field not stored.
        HashMap<String, String> incident = new HashMap<String, String>();

        // incident id
        incident.put(INCIDENT_ID, pref.getString(INCIDENT_ID, null));

        // user dispatch_id
        incident.put(DISPATCH_ID, pref.getString(DISPATCH_ID, null));

        // user informant_name
        incident.put(INFORMANT_NAME, pref.getString(INFORMANT_NAME, null));

        // user informant_lat
        incident.put(INFORMANT_LAT, pref.getString(INFORMANT_LAT, null));

        // user informant_lng
        incident.put(INFORMANT_LNG, pref.getString(INFORMANT_LNG, null));


        // user informant_no
        incident.put(INFORMANT_NUMBER, pref.getString(INFORMANT_NUMBER, null));

        incident.put(DISPATCH_TYPE, pref.getString(DISPATCH_TYPE, null));

        incident.put(LOCATION_DETAIL, pref.getString(LOCATION_DETAIL, null));

        incident.put(DISPATCH_STATUS, pref.getString(DISPATCH_STATUS, null));

        // Unlike the other fields, this one falls back to "app", so after deleteIncidentInfo or
        // before any incident the map still reports "app".
        incident.put(VIA_WHAT, pref.getString(VIA_WHAT, "app"));

        // return incident
        return incident;
    }

    public void deleteIncidentInfo(){
        // Clearing all data from Shared Preferences
        editor.clear();
        // clear also drops IS_RESPONDING, so isResponding returns false afterwards.
        editor.commit();
    }

    public boolean isResponding(){
        // Returns false before the first createIncidentInfo.
        return pref.getBoolean(IS_RESPONDING, false);
    }
}
