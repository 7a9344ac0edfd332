/*
 * Logs a responder in: once both fields hold text and a network is active, it posts the username
 * and password to resp_login.php under the server base URL, through the Volley queue that
 * AppController shares. A modal progress dialog stays up until the reply or the error arrives. A
 * reply of exactly "unverified" only shows a notice. A JSON account reply fills SessionManager and
 * SessionStatus, starts MyService and closes the screen. Any other reply counts as bad
 * credentials.
 */
package com.dradato.asap_responder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.ConnectivityReceiver;
import com.dradato.asap_responder.Util.SessionManager;
import com.dradato.asap_responder.Util.SessionStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher: logs a verified responder in, stores the session and the vehicle's status, and starts
 * MyService. Also opens the registration screen.
 */
public class Activity_Login extends AppCompatActivity implements View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {

    EditText etxt_username, etxt_password;
    Button btn_login, btn_register;
    /**
     * Base server address from R.string.url; endpoint file names are appended to it as they stand,
     * so it needs its trailing separator.
     */
    String url;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        url = getResources().getString(R.string.url);

        initialize();
    }

    private void initialize(){
        etxt_username = findViewById(R.id.eTxt_username);
        etxt_password = findViewById(R.id.eTxt_password);
        btn_login = findViewById(R.id.btn_login);
        btn_register = findViewById(R.id.btn_register);
        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                // Only emptiness is checked here, so text made only of spaces still counts as
                // filled and is sent.
                if (etxt_username.getText().toString().length() > 0 && etxt_password.getText().toString().length() > 0){
                    // This reads the active network on demand through the application context, so
                    // with no network nothing is queued and the form stays as typed.
                    if (ConnectivityReceiver.isConnected()){
                        login();
                    }else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this, "Please fill up all fields.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, Activity_Registration.class));
                break;
        }
    }

    private void login(){
        // Each attempt makes a new dialog and this field keeps only the latest one. Because it is
        // not cancelable, Back cannot hide it while the request is out.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Connecting to server...");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"resp_login.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The comparison is exact, so the same word with surrounding spaces or a newline
                // goes on to JSON parsing instead.
                if (response.equals("unverified")){
                    Toast.makeText(Activity_Login.this, "Please wait for Communications Center to verify your account", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject user = new JSONObject(response);
                    // All eight getString calls run before createLoginSession, so a reply that
                    // lacks any of those keys throws before anything is stored.
                    new SessionManager(getApplicationContext()).createLoginSession(user.getString(SessionManager.KEY_ID),
                            user.getString(SessionManager.KEY_NAME), user.getString(SessionManager.KEY_PERSONAL_PHONE),
                            user.getString(SessionManager.KEY_VEHICLE_ID), user.getString(SessionManager.KEY_VEHICLE_TYPE),
                            user.getString(SessionManager.KEY_PLATE_NO), user.getString(SessionManager.KEY_MOBILE_FIX),
                            user.getString(SessionManager.KEY_MOBILE_CARRYON));
                    new SessionStatus(getApplicationContext()).changeStatus(user.getString("status"));
                    // The service is started before finish, so the login screen leaves the back
                    // stack once the session exists.
                    startService(new Intent(Activity_Login.this, MyService.class));
                    finish();
                } catch (JSONException e) {
                    // Plain text that is not a JSON object, as well as a JSON object that lacks a
                    // key, lands here, and every such case is shown as bad credentials.
                    Toast.makeText(Activity_Login.this, "Invalid username or password.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, failed connections and HTTP status codes outside the 2xx range come
                // here, not to onResponse.
                progressDialog.dismiss();
                Toast.makeText(Activity_Login.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }){
            // Volley calls this when it builds the form-encoded POST body, so the fields are read
            // at send time rather than at click time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", etxt_username.getText().toString());
                params.put("password", etxt_password.getText().toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Left empty; connectivity is checked again on every login click instead.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {}

    @Override
    protected void onDestroy() {
        // The dialog goes with the screen, so a recreated screen leaks no window and the reply's
        // dismiss finds it already closed.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
