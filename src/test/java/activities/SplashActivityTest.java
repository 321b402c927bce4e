package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class SplashActivityTest extends AppTest {

    @Test
    public void appStartsFromTheManifestAndShowsTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(App.class, splash.getApplication().getClass());
        assertNotNull(splash.findViewById(R.id.container));
    }

    @Test
    public void firstLaunchRegistersTheClientAndOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(App.clientId, App.prefs.getString("client", ""));
        assertEquals(16, App.clientId.length());
    }
}
