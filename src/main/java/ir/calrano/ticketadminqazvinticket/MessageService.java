/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A data message carrying
 * notify becomes a notification built from its data map: a title, an optional body and big text,
 * and an optional tap intent. buildIntent maps intentAction to an activity, web or dial intent. A
 * new token is sent to the server on a separate thread through RenewTask.
 */
package ir.calrano.ticketadminqazvinticket;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import helpers.NotificationBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import base.BaseActivity;

public class MessageService extends FirebaseMessagingService {
    /**
     * Set in onCreate and used as the context for activity intents.
     */
    private MessageService instance;

    Class<?> activityClass;

    /**
     * The tap intent is attached only when both intent and intentAction are present and
     * buildIntent recognises the action.
     */
    private void showNotification(Map<String, String> data){
        NotificationBuilder builder = new NotificationBuilder()
                .setTitle(data.get("title"))
                .setColor(Color.YELLOW);
        if(data.containsKey("body"))
            builder.setText(data.get("body"));
        if(data.containsKey("bigBody"))
            builder.setBigText(data.get("bigBody"));
        if(data.containsKey("intent") && data.containsKey("intentAction")){
            Intent intent = buildIntent(data.get("intentAction"), data.get("intent"));
            if(intent != null)
                builder.setIntent(intent);
        }
        builder.show();
    }

    /**
     * Unknown actions return null, so the notification gets no tap intent. For activity, the name
     * is resolved under the activities package, e.g. LoginActivity becomes
     * activities.LoginActivity. A name that does not load falls back to SplashActivity.
     */
    private Intent buildIntent(String action, String data){
        Intent intent = null;

        switch (action){
            case "app":
                data = "SplashActivity";
                // falls through to open the splash activity
            case "activity":
                try {
                    activityClass = Class.forName("activities." + data);
                }
                catch (ClassNotFoundException e) {
                    try {
                        activityClass = Class.forName("activities.SplashActivity");
                    } catch (ClassNotFoundException ignored) {
                        activityClass = null;
                    }
                }
                intent = new Intent(instance, activityClass);
                break;
            case "web":
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data));
                break;
            case "phone":
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                intent = new Intent(Intent.ACTION_DIAL, null);
                intent.setData(Uri.fromParts("tel", data, null));
                break;
        }

        return intent;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();

        Log.i(BaseActivity.TAG, data.toString());
        // Messages without notify are routed by their action value instead.
        if(data.containsKey("notify"))
            showNotification(data);
        else{
            switch (data.get("action")){
                case "alert":
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Runs RenewTask on its own thread so the network request does not block this callback.
        new Thread(new RenewTask(this, token)).start();
    }
}
