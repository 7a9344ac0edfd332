/*
 * Drives the registration and login screens through their buttons under Robolectric, against the
 * in-process DispatchServer of the base class. Outcomes are read from the latest toast, whether
 * the screen is finishing, the stored session and the next service or activity started. Each test
 * method gets its own server instance.
 */
package com.dradato.asap_responder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.volley.RequestQueue;
import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.SessionManager;
import com.dradato.asap_responder.Util.SessionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registering through Activity_Registration and logging in through Activity_Login. */
public class AccountTest extends DispatchServerTest {

    @Test
    public void registrationClosesOnceAndRefusesAKnownMobileNumber() throws Exception {
        // The first registration of a mobile number is accepted: the screen finishes and shows the
        // verification notice.
        assertTrue(register("09170000001", "juan", "secret").isFinishing());
        assertEquals("Please wait for Communications Center to verify your account", ShadowToast.getTextOfLatestToast());

        // Only the mobile number repeats here; username and password differ, and the number alone
        // is enough for the refusal.
        Activity_Registration again = register("09170000001", "pedro", "other");
        assertFalse(again.isFinishing());
        assertEquals("Mobile number is already registered.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationSendsNothingWithAnEmptyFieldOrNoConnection() throws Exception {
        Activity_Registration activity = Robolectric.buildActivity(Activity_Registration.class).setup().get();
        // Only one field is filled, so the empty-field check stops the click before any request is
        // made.
        type(activity, R.id.eTxt_mobile_no, "09170000001");
        activity.findViewById(R.id.btn_registration).performClick();
        assertEquals("Please fill up all fields.", ShadowToast.getTextOfLatestToast());

        // With no active network, a fully filled form still gets no further than the connectivity
        // check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        register("09170000001", "juan", "secret");
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // The server's listing shows no accounts, proving that neither attempt reached it.
        assertTrue(server.show().startsWith("accounts: []"));
    }

    @Test
    public void recreatingAScreenWhileItsRequestIsOutLeavesNoDialogBehind() throws Exception {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stopping the queue keeps each request unanswered, so every screen is recreated while its
        // dialog is still showing.
        queue.stop();
        ActivityController<Activity_Registration> registration = Robolectric.buildActivity(Activity_Registration.class).setup();
        submit(registration.get(), "09170000001", "juan", "secret");
        Dialog registering = ShadowDialog.getLatestDialog();
        // recreate runs the old screen's onDestroy, which must have closed the dialog for the next
        // assertion to hold.
        registration.recreate();
        assertFalse(registering.isShowing());

        ActivityController<Activity_Login> login = Robolectric.buildActivity(Activity_Login.class).setup();
        submit(login.get(), "juan", "secret");
        Dialog loggingIn = ShadowDialog.getLatestDialog();
        login.recreate();
        assertFalse(loggingIn.isShowing());

        // The replies still reach the old screens.
        queue.start();
        // Restarting the queue releases both held requests. The registered number then shows up on
        // the server, so the request from the destroyed screen still counted.
        settle();
        assertTrue(server.show().contains("09170000001"));
    }

    @Test
    public void verifiedAccountLogsInAndStartsMyService() throws Exception {
        // The account is verified with vehicle type "1" and status "available" before the login
        // runs.
        Intent started = logInVerified("1");

        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        // V7 and the carry-on number come from server.verify; the personal phone is the mobile
        // number used at registration.
        assertEquals("V7", session.getUserDetails().get(SessionManager.KEY_VEHICLE_ID));
        assertEquals("09170000001", session.getUserDetails().get(SessionManager.KEY_PERSONAL_PHONE));
        assertEquals("09180000002", session.getUserDetails().get(SessionManager.KEY_MOBILE_CARRYON));
        assertEquals("available", new SessionStatus(app).getStatus());
    }

    @Test
    public void refusedLoginsKeepTheForm() throws Exception {
        register("09170000001", "juan", "secret");

        // The account is registered but not yet verified, so the server answers "unverified".
        Activity_Login unverified = logIn("juan", "secret");
        assertEquals("Please wait for Communications Center to verify your account", ShadowToast.getTextOfLatestToast());
        assertFalse(unverified.isFinishing());

        // A wrong password gives a reply that does not parse as an account, so the screen stays
        // open with the credentials notice.
        assertFalse(logIn("juan", "wrong").isFinishing());
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionManager(app).isLoggedIn());
        // Neither refused attempt stored a session or started MyService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registerButtonOpensRegistration() {
        Activity_Login activity = Robolectric.buildActivity(Activity_Login.class).setup().get();
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(Activity_Registration.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
