/*
 * Builds and posts one notification on the "messages" channel. Set the title, text, colour,
 * optional long text and optional tap intent, then call show.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

/**
 * Builds one notification and posts it through App.notificationManager.
 */
public class NotificationBuilder {
    private static final String CHANNEL = "messages";
    /**
     * Shared by all builders and increased after each show, so every notification gets its own id
     * and does not replace an earlier one.
     */
    private static int nextId = 1;

    private String title, text, bigText;
    private int color;
    private Intent intent;

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public NotificationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setBigText(String bigText) {
        this.bigText = bigText;
        return this;
    }

    public NotificationBuilder setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (API 26). Creating a channel that
            // already exists has no effect, so running this on every show is harmless.
            App.notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    App.appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.appContext, CHANNEL)
                .setSmallIcon(R.drawable.help)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(color)
                .setAutoCancel(true);
        if (bigText != null)
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        // nextId is also the PendingIntent request code, so each notification's tap intent stays
        // separate. FLAG_UPDATE_CURRENT would otherwise replace the extras of an earlier
        // notification's intent.
        if (intent != null)
            builder.setContentIntent(PendingIntent.getActivity(App.appContext, nextId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The post-increment posts with the current id and moves the counter on for the next show.
        App.notificationManager.notify(nextId++, builder.build());
    }
}
