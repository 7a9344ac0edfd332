/*
 * Base for tests that run the app's screens and service under Robolectric against DispatchServer,
 * started before each test on the port of R.string.url and stopped after it. A request-event
 * listener on AppController's Volley queue counts queued minus finished requests. settle drains
 * the main looper until that count reaches zero or ten seconds pass, because Volley works on its
 * own threads and posts replies back. runFor moves the looper clock one second at a time, so the
 * app's timers fire in order. The other helpers fill forms, click and settle.
 */
package com.dradato.asap_responder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.dradato.asap_responder.Util.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import dispatchserver.DispatchServer;

/**
 * Runs the app under Robolectric against the dispatch server's stand-in, started in-process on the
 * port of R.string.url, and waits for Volley's replies while the host's clock stands still.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DispatchServerTest {

    /**
     * JUnit makes a new test instance per method, so every test starts with an empty server.
     */
    final DispatchServer server = new DispatchServer();
    /**
     * Atomic because Volley raises these events from whichever thread finishes the request, not
     * only the main one.
     */
    final AtomicInteger pending = new AtomicInteger();
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the port is taken from the URL, so the app's posts land on this in-process server.
        server.start(Uri.parse(app.getString(R.string.url)).getPort());
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    @After
    public void stopServer() {
        // The queue's dispatcher threads are stopped before the server goes away, so no request is
        // left hitting a closed port.
        AppController.getInstance().getRequestQueue().stop();
        server.stop();
    }

    /** Runs the main looper until every request that is out has been answered. */
    void settle() throws InterruptedException {
        // A ten-second wall-clock cap lets a request that never finishes end the wait instead of
        // hanging; the test then fails on its assertions.
        long deadline = System.currentTimeMillis() + 10000;
        // Idling first delivers replies already posted and runs main-looper tasks that may queue
        // more requests before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        while (pending.get() > 0 && System.currentTimeMillis() < deadline) {
            // The sleep gives Volley's threads real time to do the network call while the looper
            // clock stays still.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the host's clock on a second at a time, settling after each. */
    void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // With one-second steps, a timer due at 10 s fires and its request is answered before
            // the clock moves on; runFor(10) makes ten steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    Activity_Registration register(String mobileNo, String username, String password) throws InterruptedException {
        Activity_Registration activity = Robolectric.buildActivity(Activity_Registration.class).setup().get();
        submit(activity, mobileNo, username, password);
        // Settling here means the reply has been handled before the caller checks toasts or
        // whether the screen is finishing.
        settle();
        return activity;
    }

    static void submit(Activity_Registration activity, String mobileNo, String username, String password) {
        type(activity, R.id.eTxt_mobile_no, mobileNo);
        type(activity, R.id.eTxt_username, username);
        type(activity, R.id.eTxt_password, password);
        // The three name fields are fixed; tests only vary the number, username and password.
        type(activity, R.id.eTxt_name, "Juan");
        type(activity, R.id.eTxt_lastName, "Cruz");
        type(activity, R.id.eTxt_middleName, "Santos");
        activity.findViewById(R.id.btn_registration).performClick();
    }

    Activity_Login logIn(String username, String password) throws InterruptedException {
        Activity_Login activity = Robolectric.buildActivity(Activity_Login.class).setup().get();
        submit(activity, username, password);
        settle();
        return activity;
    }

    static void submit(Activity_Login activity, String username, String password) {
        type(activity, R.id.eTxt_username, username);
        type(activity, R.id.eTxt_password, password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** Registers an account, has the Communications Center verify it, and logs in; returns MyService's start. */
    Intent logInVerified(String vehicleType) throws InterruptedException {
        register("09170000001", "juan", "secret");
        // Verifies the number registered just above, assigning it vehicle V7, the given type,
        // carry-on number 09180000002 and status "available".
        server.verify("09170000001", "V7", vehicleType, "ABC123", "0821234567", "09180000002", "available");
        logIn("juan", "secret");
        // This is null when the login did not start MyService.
        return shadowOf(app).getNextStartedService();
    }
}
