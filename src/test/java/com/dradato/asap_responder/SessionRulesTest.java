/*
 * Checks the session stores directly, without a server. After logout, SessionManager's user keys
 * read back as null. A null viaWhat in SharedPreference_CurrentResponding is stored as "app".
 * SessionStatus is active only between changeStatus and deleteStatus. It also checks that a
 * connectivity broadcast reaches the listener set through AppController.
 */
package com.dradato.asap_responder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.SessionManager;
import com.dradato.asap_responder.Util.SessionStatus;
import com.dradato.asap_responder.Util.SharedPreference_CurrentResponding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The session stores' rules and the connectivity listener that MyService's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionStoresClearAndDefault() {
        SessionManager session = new SessionManager(app);
        session.createLoginSession("1", "Juan Cruz", "0917", "V7", "1", "ABC123", "082", "0918");
        session.logoutUser();
        assertFalse(session.isLoggedIn());
        // After logout the stored values come back as null, not as empty strings.
        assertNull(session.getUserDetails().get(SessionManager.KEY_VEHICLE_ID));
        assertNull(session.getUserDetails().get(SessionManager.KEY_PERSONAL_PHONE));

        SharedPreference_CurrentResponding incident = new SharedPreference_CurrentResponding(app);
        incident.createIncidentInfo("I5", "D9", "Maria", "14.6", "121.0", "0919", "fire", "Main St.", "ongoing", null);
        // A null viaWhat is stored and read back as "app".
        assertEquals("app", incident.getIncidentDetails().get(SharedPreference_CurrentResponding.VIA_WHAT));

        SessionStatus status = new SessionStatus(app);
        status.changeStatus("available");
        assertTrue(status.isActive());
        status.deleteStatus();
        assertFalse(status.isActive());
        // After deleteStatus the status reads back as null as well as inactive.
        assertNull(status.getStatus());
    }

    @Test
    public void connectivityReceiverTellsTheListenerThatAppControllerGaveIt() {
        List<Boolean> told = new ArrayList<>();
        // The method reference becomes the one static listener, replacing any earlier one.
        AppController.getInstance().setConnectivityListener(told::add);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast goes to the receiver named in the manifest and is delivered on the main
        // looper, hence the idle below.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call arrives, with false, because no network is active.
        assertEquals(List.of(false), told);
    }
}
