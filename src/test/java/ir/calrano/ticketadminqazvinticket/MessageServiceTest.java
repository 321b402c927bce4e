/*
 * Feeds data messages to MessageService.onMessageReceived and reads back what the notification
 * manager posted: title, text, big text, colour and the intent a tap fires. tapOf builds each
 * message from the action and target and clears earlier posts, so the first notification is always
 * the one just sent. Further tests check that a message without notify posts nothing. They also
 * check that onNewToken reaches the test server as an Init/reNew call, after which the token shows
 * up in App.prefs.
 */
package ir.calrano.ticketadminqazvinticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class MessageServiceTest extends AppTest {
    private MessageService service;

    @Before
    public void startService() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called on it directly.
        service = Robolectric.setupService(MessageService.class);
    }

    private List<Notification> notifications() {
        return shadowOf(App.notificationManager).getAllNotifications();
    }

    /** Delivers a data message whose tap opens intentAction/intent, and returns the tap's intent. */
    private Intent tapOf(String action, String target) {
        Map<String, String> data = new HashMap<>();
        data.put("notify", "1");
        data.put("title", "سانس جدید");
        data.put("body", "بلیت‌ها آماده است");
        data.put("bigBody", "بلیت‌های سانس جدید آماده فروش است");
        // With no action, neither intentAction nor intent is put in the data, which is the case
        // the null checks below rely on.
        if (action != null) {
            data.put("intentAction", action);
            data.put("intent", target);
        }
        // tapOf runs several times in one test, so earlier notifications are cancelled and get(0)
        // below is the one from this message.
        App.notificationManager.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("admin").setData(data).build());
        Notification shown = notifications().get(0);
        assertEquals("سانس جدید", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بلیت‌ها آماده است", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("بلیت‌های سانس جدید آماده فروش است", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFFFFFF00, shown.color);
        // A notification without a content intent gives null; otherwise the shadow returns the
        // Intent the PendingIntent was built from.
        return shown.contentIntent == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void tapOpensTheAppOrTheNamedActivity() {
        assertEquals("activities.SplashActivity", tapOf("app", "").getComponent().getClassName());
        assertEquals("activities.StatisticsActivity", tapOf("activity", "StatisticsActivity").getComponent().getClassName());
        // An unknown activity name falls back to SplashActivity, the same target as the "app"
        // action; only the class name is compared.
        assertEquals("activities.SplashActivity", tapOf("activity", "NoSuchActivity").getComponent().getClassName());
    }

    @Test
    public void tapOpensAPageOrTheDialler() {
        Intent web = tapOf("web", "https://booking-portal.example/events/1");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://booking-portal.example/events/1", web.getDataString());
        Intent phone = tapOf("phone", "02512345678");
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:02512345678", phone.getDataString());
    }

    @Test
    public void otherActionsOrNoneGetNoTapIntent() {
        // An action other than app, activity, web or phone, and a message with no intentAction at
        // all, both post a notification without a tap intent.
        assertNull(tapOf("sms", "02512345678"));
        assertNull(tapOf(null, null));
    }

    @Test
    public void alertWithoutNotifyPostsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "alert");
        service.onMessageReceived(new RemoteMessage.Builder("admin").setData(data).build());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenIsSentToTheServerAndKeptOnceAccepted() {
        // The call is only known to have gone out once the server prints the Init/reNew line. The
        // token is written to the prefs only when the answer comes back, so the prefs are polled
        // afterwards.
        String printed = printedAfter(() -> service.onNewToken("push-token-1"), "Init/reNew");
        assertTrue(printed.contains("token=push-token-1"));
        waitUntil(() -> "push-token-1".equals(App.prefs.getString("token", null)));
    }
}
