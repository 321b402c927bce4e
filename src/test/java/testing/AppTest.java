/*
 * Base for the app's Robolectric tests, giving every test a freshly seeded booking server and
 * helpers that pump the main looper until asynchronous results appear. waitUntil is the core of
 * these helpers: printedAfter, nextStarted, waitForToast and call all poll through it, so each
 * fails after ten seconds instead of hanging. signIn chains two calls, first registering a client
 * and then logging in. It stores the client id and hash where App reads them, so later app
 * requests run as that signed-in install.
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import api.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.BookingServer;

/**
 * The host's part for the tests: the booking server's stand-in on 127.0.0.1 (reseeded before each
 * test), the app's baseUrl pointed at it, Picasso's provider and the media player's sources.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BookingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is created only on the first run and kept in the static field, so later test
        // classes reuse its port and the same baseUrl property.
        if (server == null) {
            server = new BookingServer();
            System.setProperty("baseUrl", server.baseUrl());
        }
    }

    @Before
    public void setUpHost() throws Exception {
        // Reloading the seed here means data one test changes, such as tickets checked in, doesn't
        // leak into the next test.
        server.reset();
        // PicassoProvider gives Picasso.get() its context when created, so app code that loads
        // images can run in the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "ir.calrano.ticketadminqazvinticket.com.squareup.picasso");
        // Every media source is reported as 300 ms long with no preparation delay, so the shadow
        // player can prepare whatever the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Runs the main looper, a frame at a time, until the condition holds as the server's answers arrive. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass advances the looper's clock by 16 ms and
        // sleeps 5 ms, giving threads off the main looper time to deliver.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            // The condition is tested before the deadline, so a condition met on the last pass
            // still succeeds; fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the action and waits until the stand-in server prints the text (it prints its calls and
     * the SMS codes it "sends"); returns all it printed.
     */
    protected static String printedAfter(Runnable action, String text) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Everything printed during the run is captured, not only the server's lines; autoflush
        // makes each println visible to the polling at once.
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            waitUntil(() -> printed.toString().contains(text));
        } finally {
            // Restored in finally, so a timeout does not leave System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        return printed.toString();
    }

    /** Waits for the activity to start another one, and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array slot keeps the one
        // seen on the pass that ends the wait.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the newest toast App showed, or null. */
    protected static String lastToast() {
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getLatestToast() == null) return null;
        // Reads the message from the toast's own view by R.id.txtMessage, so this works only for
        // toasts whose view holds that TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Waits until App shows a toast with this text. */
    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(lastToast()));
    }

    protected static void storeClient(String client) {
        App.clientId = client;
        // Sets both places the install's client id is kept: the static App.clientId and the
        // "client" pref.
        App.prefsEditor.putString("client", client).apply();
    }

    /** One call to the server through the app's own ApiRequest, as this install (App.clientId). */
    protected static JSONObject call(String controller, String action, String... params) throws JSONException {
        ApiRequest request = new ApiRequest().addHeader("Client", App.clientId).setController(controller).setAction(action);
        // Params come as name, value pairs; ("mobile", m, "pass", p) adds two params, and an odd
        // count throws on the last name.
        for (int i = 0; i < params.length; i += 2) request.addParam(params[i], params[i + 1]);
        String[] answer = new String[1];
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(String response) {
                // The answer goes into an array slot because the anonymous class can't assign a
                // local; waitUntil polls that slot.
                answer[0] = response;
            }
        }).execute();
        waitUntil(() -> answer[0] != null);
        // The whole answer is parsed as one JSON object, so an answer that is not JSON throws
        // JSONException here.
        return new JSONObject(answer[0]);
    }

    /** Registers a client, stores it as the app does, and signs the admin in for it. */
    protected static String signIn(String mobile, String pass) throws JSONException {
        // The client must be stored before logging in, because call sends App.clientId as the
        // Client header and the server ties the login to that client.
        storeClient(call("Init", "initalClient").getString("client"));
        String hash = call("Login", "checkPassWord", "mobile", mobile, "pass", pass).getString("hash");
        // The hash is handed to App.hashProvider so the app's later requests run as this admin.
        App.hashProvider.setHash(hash);
        return hash;
    }
}
