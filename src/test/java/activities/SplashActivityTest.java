/*
 * Checks how the splash screen routes at launch. With no stored client it registers one and opens
 * login, and with a standing login it greets the admin and opens main. A login without permission
 * is ended and sent back to login. Server refusals or bad replies show a snackbar instead of
 * moving on. Each test launches a fresh SplashActivity through the full lifecycle and reads the
 * next Intent it starts.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class SplashActivityTest extends AppTest {

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstLaunchRegistersTheClientAndOpensLogin() {
        SplashActivity splash = launch();
        assertEquals(App.class, splash.getApplication().getClass());
        assertNotNull(splash.findViewById(R.id.container));
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The registered id must be both kept in App.clientId and saved under the "client"
        // preference, and it is 16 characters long.
        assertEquals(App.clientId, App.prefs.getString("client", ""));
        assertEquals(16, App.clientId.length());
    }

    @Test
    public void standingLoginGreetsTheAdminAndOpensMain() throws Exception {
        String hash = signIn("09121111111", "secret1");
        SplashActivity splash = launch();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("علی رضایی عزیز خوش آمدید .", lastToast());
        // The hash returned by signIn becomes the one the app's hash provider hands out.
        assertEquals(hash, App.hashProvider.getHash());
    }

    @Test
    public void storedClientWithoutLoginOpensLogin() throws Exception {
        // A client registered with the server but never logged in must still land on login.
        storeClient(call("Init", "initalClient").getString("client"));
        assertEquals(LoginActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
    }

    @Test
    public void loginWithoutPermissionIsLoggedOut() throws Exception {
        signIn("09123333333", "secret3");
        SplashActivity splash = launch();
        waitForToast(splash.getString(R.string.PERMISSION_ERROR));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // A logins count of 0 on the server shows the login was ended there, not only forgotten by
        // the app.
        assertEquals(0, call("Login", "initLogins").getJSONObject("logs").getInt("count"));
    }

    @Test
    public void refusedLoginCheckShowsTheReasonWithRetry() {
        // A client id the server does not know makes the login check refuse with a reason.
        storeClient("00000000000000ff");
        SplashActivity splash = launch();
        // One-element arrays let the waiting lambda hand the found view back to the test.
        TextView[] reason = new TextView[1];
        waitUntil(() -> (reason[0] = splash.getWindow().getDecorView().findViewById(R.id.snackbar_text)) != null);
        assertEquals("این دستگاه ثبت نشده است", reason[0].getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void badAnswerShowsRetrySnackbarWhoseActionRetries() {
        String restUrl = App.restUrl;
        // Points requests at a path the server does not answer properly, so the first load fails.
        App.restUrl = server.baseUrl() + "/missing/";
        SplashActivity splash = launch();
        TextView[] retry = new TextView[1];
        waitUntil(() -> (retry[0] = splash.getWindow().getDecorView().findViewById(R.id.snackbar_action)) != null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Restored before the retry so the retry reaches the real endpoints and moves on to login.
        App.restUrl = restUrl;
        retry[0].performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
