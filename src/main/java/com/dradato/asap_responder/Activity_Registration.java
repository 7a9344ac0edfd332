/*
 * Registers a new responder account with the server. initialize binds six text fields and the
 * button. onClick requires every field to be non-empty and the device to be connected before
 * register runs. register posts the fields as form parameters to the registration endpoint and
 * shows a blocking progress dialog. The reply text then picks one of three outcomes, and only
 * success closes the screen.
 */
package com.dradato.asap_responder;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.ConnectivityReceiver;

import java.util.HashMap;
import java.util.Map;

public class Activity_Registration extends AppCompatActivity implements View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {

    EditText etxt_mobileno, etxt_username, etxt_password, etxt_name, etxt_lastname, etxt_middlename;
    Button btn_registration;
    /**
     * Base address from a string resource; register appends the endpoint file name to it, so it
     * has to be set in onCreate before any click.
     */
    String url;
    /**
     * Null until the first register call; kept as a field so onDestroy can close whichever dialog
     * is showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        url = getResources().getString(R.string.url);

        initialize();


    }

    private void initialize(){
        etxt_mobileno = findViewById(R.id.eTxt_mobile_no);
        etxt_username = findViewById(R.id.eTxt_username);
        etxt_password = findViewById(R.id.eTxt_password);
        etxt_name = findViewById(R.id.eTxt_name);
        etxt_lastname = findViewById(R.id.eTxt_lastName);
        etxt_middlename = findViewById(R.id.eTxt_middleName);
        btn_registration = findViewById(R.id.btn_registration);
        btn_registration.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_registration:
                // Checks lengths only, so a field holding just a space passes; any empty field
                // shows the fill-up toast and sends nothing.
                if (etxt_mobileno.getText().toString().length() > 0 && etxt_username.getText().toString().length() > 0 && etxt_password.getText().toString().length() > 0 &&
                        etxt_name.getText().toString().length() > 0 && etxt_lastname.getText().toString().length() > 0 && etxt_middlename.getText().toString().length() > 0){
                    // Connectivity is read once at click time from ConnectivityReceiver, not
                    // tracked, since onNetworkConnectionChanged does nothing.
                    if (checkConnection()){
                        register();
                    }else {
                        Toast.makeText(this, "No internet connection.", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this, "Please fill up all fields.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void register(){
        // A fresh dialog replaces the field each time; making it non-cancelable keeps the user on
        // it until a reply or error dismisses it, which stops a second tap from sending a
        // duplicate request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Connecting to server...");
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url+"resp_registration.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Switching on a String compares with equals, so only the exact reply "1" counts
                // as success; "existing" means the mobile number is taken; any other text,
                // including surrounding whitespace, falls to the generic error.
                switch (response){
                    case "existing":
                        Toast.makeText(Activity_Registration.this, "Mobile number is already registered.", Toast.LENGTH_LONG).show();
                        break;
                    case "1":
                        Toast.makeText(Activity_Registration.this, "Please wait for Communications Center to verify your account", Toast.LENGTH_LONG).show();
                        // Closes the screen only on success, so after a failure the user can
                        // correct the fields and tap again.
                        finish();
                        break;
                    default:
                        Toast.makeText(Activity_Registration.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(Activity_Registration.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body, so the values are read from the
                // fields at send time rather than at click time; the keys are the form names the
                // server reads.
                Map<String, String> params = new HashMap<>();
                params.put("mobileno", etxt_mobileno.getText().toString());
                params.put("username", etxt_username.getText().toString());
                params.put("password", etxt_password.getText().toString());
                params.put("firstname", etxt_name.getText().toString());
                params.put("lastname", etxt_lastname.getText().toString());
                params.put("middlename", etxt_middlename.getText().toString());
                return params;
            }
        };
        // With a 60 s timeout, one retry and a multiplier of 1.0, the retry's timeout grows by
        // itself to 120 s, so the dialog can stay up for about three minutes before the error
        // toast.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                60000, //time
                1, // number of retries
                1.0f);
        stringRequest.setRetryPolicy(policy);
        // Queued on the shared application-wide Volley queue; the listeners then run on the main
        // thread, where they can touch the dialog and show toasts.
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with the screen, so a recreated screen leaks no window and the reply's
        // dismiss finds it already closed.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    // Method to manually check connection status
    private boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {}
}
