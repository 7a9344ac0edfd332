/*
 * Runs in the background while a user is logged in. It repeatedly posts the vehicle's latest fused
 * location to the server, and while no incident is being responded to it also asks whether the
 * vehicle has been alerted. The fields lat and lng are written by the location callbacks and read
 * when each request body is built. isRequesting keeps one round of requests in flight at a time.
 * An "alert" reply starts a 60 s looping siren that also sends follow-up texts, and the flags
 * isAlerted, isCounting and isSounding gate how often that can happen. onStartCommand sets
 * everything up and starts a self-reposting Handler loop, which stops the service once the user is
 * logged out.
 */
package com.dradato.asap_responder;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.ConnectivityReceiver;
import com.dradato.asap_responder.Util.SessionManager;
import com.dradato.asap_responder.Util.SessionServiceRunning;
import com.dradato.asap_responder.Util.SessionStatus;
import com.dradato.asap_responder.Util.SharedPreference_CurrentResponding;

import java.util.HashMap;
import java.util.Map;

public class MyService extends Service implements ConnectivityReceiver.ConnectivityReceiverListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    LocationManager mLocationManager;
    android.location.LocationListener mLocationListener;
    Handler handler;
    Runnable runnable;
    Location mLastLocation;
    /**
     * Incident fields are reset to "" on start and refilled from the responding preference on
     * every responding tick, so the location post always carries the current incident.
     */
    String url, vehicleid, mdispatchid, mLat, mLng, mIncidentId, mViaWhat, mPhoneNo, mVehicleType, mPersonalPhone, mCarryOn, mStatus;
    SessionManager sessionManager;
    SharedPreference_CurrentResponding sharedPreference_currentResponding;
    SessionStatus sessionStatus;
    SessionServiceRunning sessionServiceRunning;
    /**
     * Delay before the next tick. Each logged-in tick sets it: 30000 while responding and 10000
     * otherwise.
     */
    int timer;
    /**
     * Stay 0.0 until onConnected finds a last known location or onLocationChanged reports a fix,
     * so early posts can carry 0.0, 0.0.
     */
    Double lat = 0.0, lng = 0.0;
    /**
     * Counts responding ticks, including skipped ones, to choose between "second" and "third"
     * posts.
     */
    int counter = 0;
    /**
     * Follow-up texts sent since the last non-alert reply; countDown sends only while it is at
     * most 3.
     */
    int sms_counter = 0;
    boolean isSecond = false;
    boolean isAlerted = false;
    /**
     * Starts true, so an "alert" reply before any non-alert reply does not start the siren; the
     * first non-alert reply copies isSounding (false) into it and opens the gate.
     */
    boolean isCounting = true;
    /**
     * Set while a countdown runs, so a non-"alert" reply within it does not let a second one start.
     */
    boolean isSounding = false;
    /**
     * Set by updateLocation and cleared by either request's listener, so the flag drops on
     * whichever of the two replies comes first.
     */
    boolean isRequesting = false;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        url = getResources().getString(R.string.url);
        AppController.getInstance().setConnectivityListener(this);
        sessionManager = new SessionManager(getApplicationContext());
        sessionStatus = new SessionStatus(getApplicationContext());
        sessionServiceRunning = new SessionServiceRunning(getApplicationContext());
        sharedPreference_currentResponding = new SharedPreference_CurrentResponding(getApplicationContext());
        timer = 5000;

        // Starts the polling loop at once on the main thread; each run reposts itself with the
        // current timer.
        sessionServiceRunning.changeStatus();

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        buildGoogleApiClient();
        mdispatchid = "";
        mLat = "";
        mLng = "";
        mIncidentId  = "";
        mVehicleType = "";
        mViaWhat = "";
        mPhoneNo = "";

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                if (sessionManager.isLoggedIn()){
                    if (sharedPreference_currentResponding.isResponding()){
                        HashMap<String,String> data = sharedPreference_currentResponding.getIncidentDetails();
                        mIncidentId = data.get("user_id");
                        mdispatchid = data.get("dispatch_id");
                        mLat = data.get("informant_lat");
                        mLng = data.get("informant_LNG");
                        mPhoneNo = data.get("informant_no");
                        mViaWhat = data.get("via_what");
                        if (mPhoneNo.length() == 0){
                            mPhoneNo = "";
                        }
                        // Example: counter 1 to 14 posts "second"; at 15 it posts "third" and
                        // updateLocation resets it to 0. At 30 s per tick that makes one "third"
                        // post about every 7.5 minutes.
                        timer = 30000;
                        counter++;
                        // A tick that finds a request still out sends nothing but still counts and
                        // reschedules, so slow replies stretch the gap between posts.
                        if (isRequesting == false){
                            if (counter < 15){
                                updateLocation("second");
                            }else {
                                updateLocation("third");
                            }
                        }
                    }else {
                        if (isRequesting == false){
                            updateLocation("first");
                        }
                        timer = 10000;
                        mViaWhat = "";
                        mPhoneNo = "";
                    }
                }else {
                    // Logging out ends the service; onDestroy then removes the pending tick.
                    stopSelf();
                }

                handler.postDelayed(this, timer);
            }
        };
        handler.postDelayed(runnable, 0);
        // Asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    private void updateLocation(final String type){
        // The vehicle and phone details are read from the session on every call, so changes to the
        // logged-in vehicle apply from the next tick.
        HashMap<String, String> data = sessionManager.getUserDetails();
        vehicleid = data.get("vehicle_id");
        mVehicleType = data.get("vehicle_type");
        mStatus = sessionStatus.getStatus();
        mPersonalPhone = data.get("personal_phone");
        mCarryOn = data.get("mobile_carryOn");

        isRequesting = true;
        Log.e("status", mStatus);

        // Reset from 15 on, right after "third" was chosen, so the next cycle starts again with
        // "second" even when a tick at 15 was skipped for a request still out.
        if (counter >= 15){
            counter = 0;
        }

        String vehicle = "";
        // Maps the stored type code to the label sent as "vehicle": for example "2" gives FIRE
        // RESPONDERS, and any code other than 1, 2 or 4 gives POLICE RESPONDERS.
        switch (mVehicleType){
            case "1":
                vehicle = "AMBULANCE";
                break;
            case "4":
                vehicle = "PSO RESPONDERS";
                break;
            case "2":
                vehicle = "FIRE RESPONDERS";
                break;
            default:
                vehicle = "POLICE RESPONDERS";
                break;
        }

        final String vehicleName = vehicle;

        StringRequest alertRequest = new StringRequest(Request.Method.POST, url + "resp_getAlertedDispatch.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                // The siren starts only when no countdown is running. Repeated "alert" replies
                // during a countdown just keep isAlerted set, so the texts keep going.
                if (response.equals("alert")){
                    isAlerted = true;
                    if (!isCounting){
                        countDown();
                    }
                }else {
                    // A non-alert reply clears the alert and the text count, but it reopens the
                    // countdown gate only if no siren is sounding.
                    isCounting = isSounding;
                    isAlerted = false;
                    sms_counter  = 0;
                }
                isRequesting = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isRequesting = false;
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("vehicle_id", vehicleid);
                return params;
            }
        };


        StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"resp_updateLocation.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                isRequesting = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.toString());
                isRequesting = false;
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("vlatitude", String.valueOf(lat));
                params.put("vlongitude", String.valueOf(lng));
                params.put("vehicleid", vehicleid);
                params.put("dispatchid", mdispatchid);
                params.put("ilatitude", mLat);
                params.put("ilongitude", mLng);
                params.put("type", type);
                params.put("mobilenumber", mPhoneNo);
                params.put("viaWhat", mViaWhat);
                params.put("status", mStatus);
                params.put("incidentid", mIncidentId);
                params.put("vehicle", vehicleName);
                return params;
            }
        };
        // 30 s timeout with one retry; since the multiplier is 1.0, the retry waits 60 s.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                30000, //time
                1, // number of retries
                1.0f);
        stringRequest.setRetryPolicy(policy);
        alertRequest.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(stringRequest);
        // The alert check is sent only while not responding; the location post always goes out.
        if (!sharedPreference_currentResponding.isResponding()){
            AppController.getInstance().addToRequestQueue(alertRequest);
        }
    }

    private void countDown(){
        isCounting = true;
        isSounding = true;
        // The siren loops until onFinish stops and releases the player after 60 s.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.siren);
        mp.setLooping(true);
        mp.start();
        new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Whole seconds left of 45, 30 and 15 give at most three texts per countdown.
                // Example: sms_counter 0, 1 and 2 send texts in the first countdown; a second
                // countdown sends at 3, then skips at 4 and 5.
                if (millisUntilFinished / 1000 == 15 || millisUntilFinished / 1000 == 30 || millisUntilFinished / 1000 == 45){
                    if (isAlerted){
                        if (sms_counter <= 3){
                            sendText();
                        }
                        sms_counter ++;
                    }
                }
            }

            public void onFinish() {
                // Clearing both flags lets the next "alert" reply start a new countdown.
                isCounting = false;
                isSounding = false;
                mp.stop();
                mp.release();
            }

        }.start();
    }

    private void sendText(){
        // Sent with Volley's default retry policy; errors are ignored, and the reply is only
        // logged.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"resp_sendFollowUpTxt.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("resp", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sends the personal and carry-on numbers read from the session at the last
                // updateLocation call.
                params.put("personal_no", mPersonalPhone);
                params.put("carryOn_no", mCarryOn);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {}

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for high-accuracy fixes every 5 s; the last known location seeds lat and lng so the
        // first posts need not wait for a fix.
        mLocationRequest.setInterval(5000);
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null){
            lat = mLastLocation.getLatitude();
            lng = mLastLocation.getLongitude();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Retries the connection immediately on every failure.
        mGoogleApiClient.connect();

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the coordinates; they go out with the next updateLocation post.
        lat = location.getLatitude();
        lng = location.getLongitude();
    }


    @Override
    public void onDestroy() {
        Log.e("destrot", "destroy");

        // Stops the polling loop so no further ticks run, and the location updates with it.
        handler.removeCallbacks(runnable);
        // Location updates can be removed only on a connected client; disconnect is called either
        // way.
        if (mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }
}
