/*
 * Exercises MyService after a real login: start logs in a verified account with a chosen vehicle
 * type, builds the service from the Intent that Activity_Login started, and settles. Each test
 * then moves the clock with runFor and checks what DispatchServer recorded: the latest report per
 * vehicle and the texts sent. It also checks the siren players Robolectric created and the
 * location listeners left registered. The tests cover the idle report, the alert countdown with
 * its texts, incident reports while responding, and shutdown after logout.
 */
package com.dradato.asap_responder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dradato.asap_responder.Util.AppController;
import com.dradato.asap_responder.Util.SessionManager;
import com.dradato.asap_responder.Util.SharedPreference_CurrentResponding;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MyService's jobs, as Activity_Login starts it, against the dispatch server's stand-in. */
public class MyServiceTest extends DispatchServerTest {

    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * below.
     */
    final List<MediaPlayer> sirens = new ArrayList<>();

    @Before
    public void hostSettings() {
        // Robolectric knows no media info of its own. Its player spins when a looping sound ends
        // within the test, so the siren is given ten minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sirens.add(player));
    }

    ServiceController<MyService> start(String vehicleType) throws InterruptedException {
        // The service is created and then sent one start command with flags 0 and start id 1, the
        // same order the system uses.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, logInVerified(vehicleType)).create().startCommand(0, 1);
        settle();
        return service;
    }

    void giveFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The location is delivered through the GPS provider, the only one the location API in
        // this build listens to.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void idleReportsTheLatestFixEveryTenSeconds() throws Exception {
        start("1");
        // A report goes out right at start, before any location is known.
        assertEquals("first", server.reports.get("V7").get("type"));

        giveFix(14.5995, 120.9842);
        // Ten seconds let the next periodic report carry the new position.
        runFor(10);
        Map<String, String> report = server.reports.get("V7");
        assertEquals("first", report.get("type"));
        assertEquals("14.5995", report.get("vlatitude"));
        assertEquals("120.9842", report.get("vlongitude"));
        // Vehicle type "1" is reported as "AMBULANCE"; the responding test shows that type "3"
        // gives "POLICE RESPONDERS".
        assertEquals("AMBULANCE", report.get("vehicle"));
        assertEquals("available", report.get("status"));
    }

    @Test
    public void alertSoundsTheSirenAndSendsAtMostFourFollowUpTexts() throws Exception {
        start("2");
        server.alert("V7");
        // Within ten seconds the alert is picked up and one looping siren starts.
        runFor(10);
        assertEquals(1, sirens.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sirens.get(0)).getState());
        assertTrue(sirens.get(0).isLooping());

        runFor(15);
        // Texts are recorded as "number:message". After 25 s there is one text to each number:
        // personal phone first, then the carry-on number.
        assertEquals(List.of("09170000001", "09180000002"), server.texts.stream().map(t -> t.split(":")[0]).toList());

        runFor(45);
        // The countdown is over: the siren is stopped and released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirens.get(0)).getState());
        // Each text goes to both numbers, so six entries are three texts.
        assertEquals(6, server.texts.size());

        // The alert goes on: a second countdown sounds, but the streak has only one text left.
        runFor(59);
        // The second countdown makes a new player, since the first was released; it adds one more
        // text (eight entries), bringing the total to the four that the test's name allows.
        assertEquals(2, sirens.size());
        assertEquals(8, server.texts.size());
    }

    @Test
    public void respondingReportsTheIncidentAndPollsNoAlert() throws Exception {
        // An incident stored before the service starts puts it into responding mode from the first
        // report.
        new SharedPreference_CurrentResponding(app).createIncidentInfo("I5", "D9", "Maria", "14.6", "121.0",
                "09190000003", "fire", "Main St.", "ongoing", "call");
        // An alert is waiting on the server, yet no siren ever sounds, so the responding service
        // does not take it.
        server.alert("V7");
        start("3");
        Map<String, String> report = server.reports.get("V7");
        // Reports sent while responding are typed "second" and carry the stored incident's fields.
        assertEquals("second", report.get("type"));
        assertEquals("I5", report.get("incidentid"));
        assertEquals("D9", report.get("dispatchid"));
        assertEquals("14.6", report.get("ilatitude"));
        assertEquals("121.0", report.get("ilongitude"));
        assertEquals("09190000003", report.get("mobilenumber"));
        assertEquals("call", report.get("viaWhat"));
        assertEquals("POLICE RESPONDERS", report.get("vehicle"));

        // Ticks come every 30 s; the 15th sends "third", the next starts over with "second".
        runFor(30 * 13 + 29);
        // The 419 s (30·13+29) just run cover the report at start plus the ticks at 30 to 390 s,
        // fourteen in all. The tick at 420 s is the 15th and sends "third"; the one at 450 s
        // starts the count over.
        assertEquals("second", server.reports.get("V7").get("type"));
        runFor(1);
        assertEquals("third", server.reports.get("V7").get("type"));
        runFor(30);
        assertEquals("second", server.reports.get("V7").get("type"));
        assertTrue(sirens.isEmpty());

        // A slow 14th report is still out at the 15th tick, which sends nothing; the 16th sends
        // "third" and the count still starts over.
        runFor(30 * 13 - 1);
        // The 389 s just run put the clock at 839 s. The new count began at 450 s, so its 14th
        // tick is due at 840 s.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop();
        // With the queue stopped, the 14th tick's request stays out. The 31 s cover the 15th tick
        // at 870 s, which finds that request pending and sends nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        queue.start();
        // The held 14th report, typed "second", arrives now.
        settle();
        runFor(30);
        assertEquals("third", server.reports.get("V7").get("type"));
        runFor(30);
        assertEquals("second", server.reports.get("V7").get("type"));
    }

    @Test
    public void loggingOutStopsTheServiceAndCheckLoginOpensLogin() throws Exception {
        ServiceController<MyService> controller = start("4");
        MyService service = controller.get();
        SessionManager session = new SessionManager(app);
        // Logging out clears the session, but the service does not react at once.
        session.logoutUser();
        assertFalse(shadowOf(service).isStoppedBySelf());
        runFor(10);
        // It stops itself within ten seconds, on its next periodic run.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service removes its GPS listener as well.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // With no session stored, checkLogin opens the login screen.
        session.checkLogin();
        assertEquals(Activity_Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
