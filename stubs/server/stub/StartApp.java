/*
 * The host's part of the start command (README): Robolectric stands for the phone. It starts the
 * booking server's stand-in on 127.0.0.1, points the app's baseUrl setting at it, creates the app
 * from its manifest, launches the launcher activity, follows each activity the app starts, and
 * prints the front activity and the texts it shows.
 */
package stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static BookingServer server;

    /** Runs before Robolectric creates the app, so App.onCreate reads this baseUrl. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new BookingServer();
        System.setProperty("baseUrl", server.baseUrl());
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "ir.calrano.ticketadminqazvinticket.com.squareup.picasso");
        Activity front = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(front);
        Intent next;
        while ((next = nextStarted(front)) != null) {
            front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(front);
        }
        server.stop();
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        return null;
    }

    private static void show(Activity activity) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
