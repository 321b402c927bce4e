/*
 * Sets up process-wide state when the application starts and exposes it through static fields and
 * helpers. onCreate fills the URLs, context, inflater, typefaces, preferences and device ids that
 * the helpers read, so it has to run before any of them. startActivity and the logout error path
 * also read activity, which must point at the current screen. The helpers cover navigation, error
 * text, number formatting, right-to-left snackbars, one-at-a-time toasts and a logout request.
 */
package ir.calrano.ticketadminqazvinticket;

import CustomControls.CustomTextView;

import activities.LoginActivity;

import actionbar.AppActivity;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import helpers.HashProvider;

import ui.PendingTask;

import com.google.android.material.snackbar.Snackbar;

import api.ApiRequest;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    public static String baseUrl;
    public static String restUrl;
    public static String scheme;
    public static Context appContext;
    public static AppActivity activity;
    /**
     * Handler() binds to the looper of the thread that initialises this class. showToast relies on
     * that to create and show views on that thread.
     */
    public static Handler mainHandler = new Handler();
    public static Typeface fontNormal;
    public static Typeface fontNumeric;
    public static Typeface fontBold;
    public static LayoutInflater inflater;

    public static SharedPreferences.Editor prefsEditor;
    public static SharedPreferences prefs;

    public static String token;
    @SuppressLint("HardwareIds")
    public static String androidId;
    public static NotificationManager notificationManager;
    @SuppressLint("HardwareIds")
    public static String clientId;
    public static final String deviceModel = Build.MODEL;
    public static HashProvider hashProvider = new HashProvider();

    /**
     * Shared by the logout callback: it is set in onStart and dismissed in onResponse.
     */
    private static PendingTask progressDialog;

    /**
     * Only touched inside runnables posted to mainHandler, so the list is read and changed on one
     * thread.
     */
    public static final ArrayList<Toast> toasts = new ArrayList<>();

    public static void startActivity(Class destinationActivity, boolean finish) {
        // The intent is built from the current activity, so a screen must be showing. With finish
        // true, that screen closes after the launch.
        Intent intent = new Intent(activity, destinationActivity);
        activity.startActivity(intent);
        if (finish)
            activity.finish();
    }

    public static String errorMessage(Exception e) {
        return "ERROR: " +
                e.getMessage() +
                " at " +
                e.getStackTrace()[0].getLineNumber() +
                " in " +
                e.getStackTrace()[0].getClassName() +
                " (" +
                e.getStackTrace()[0].getMethodName() +
                ")";
    }

    public static String formatNumber(long value) {
        // Fixes the US locale so digits stay Latin with comma grouping on any device language,
        // e.g. 1234567 becomes 1,234,567.
        return NumberFormat.getNumberInstance(Locale.US).format(value);
    }

    public static Snackbar showSnackbar(View coordinatorView, String text, String actionText, Runnable action) {
        // LENGTH_INDEFINITE keeps the bar until it is dismissed or its action is tapped. The
        // returned snackbar lets the caller dismiss it.
        Snackbar snackbar = Snackbar.make(coordinatorView, text, Snackbar.LENGTH_INDEFINITE);

        if (actionText != null && action != null) {
            snackbar.setAction(actionText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            action.run();
                        }
                    }
            );
        }

        TextView txtContent = snackbar.getView().findViewById(R.id.snackbar_text);
        TextView txtAction = snackbar.getView().findViewById(R.id.snackbar_action);

        txtContent.setTypeface(fontNormal);
        txtContent.setTextColor(appContext.getResources().getColor(R.color.colorLightest));
        txtAction.setTypeface(fontNormal);

        // Forces right-to-left layout so the text and action keep RTL order whatever the device
        // setting.
        ViewCompat.setLayoutDirection(snackbar.getView(), ViewCompat.LAYOUT_DIRECTION_RTL);
        snackbar.show();

        return snackbar;
    }

    public static void showShortToast(final String message) {
        showToast(message, false);
    }

    @SuppressLint("InflateParams")
    public static void showToast(final String message, final boolean long_toast) {
        // Posting to mainHandler lets callers on any thread show a toast. Earlier toasts are
        // cancelled first, so only the newest stays on screen.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Toast toast : toasts) {
                    toast.cancel();
                }
                toasts.clear();

                View layout = inflater.inflate(R.layout.toast, null);
                CustomTextView txtMessage = layout.findViewById(R.id.txtMessage);
                txtMessage.setText(message);

                final Toast toast = new Toast(appContext);
                toast.setDuration(long_toast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                toasts.add(toast);
            }
        });
    }

    public static void logout() {
        logoutFromServer(true);
    }

    public static void logoutFromServer(final boolean close) {
        new ApiRequest()
                .addHeader("Client", clientId)
                .setController("Login")
                .setAction("removeLog")
                .addParam("hash", hashProvider.getHash())
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        progressDialog = new PendingTask().show(false);
                    }

                    @Override
                    public void onResponse(String response) {
                        if (progressDialog != null) progressDialog.dismiss();
                        try {
                            JSONObject result = new JSONObject(response);
                            // A positive stat means the server removed the login. With close set,
                            // the user is sent to LoginActivity and the current screen is
                            // finished.
                            if (result.getInt("stat") > 0) {
                                if (close) startActivity(LoginActivity.class, true);
                            } else {
                                // On failure, shows the server's err text when present, else a
                                // generic retry string.
                                showShortToast(result.has("err") ? result.getString("err") : activity.getString(R.string.error_and_try_again));
                            }
                        } catch (JSONException e) {
                            // A response that is not JSON or lacks stat shows this fixed message
                            // instead.
                            showShortToast("\u062f\u0631 \u0627\u0646\u062c\u0627\u0645 \u0639\u0645\u0644\u06cc\u0627\u062a \u0645\u0634\u06a9\u0644\u06cc \u0627\u06cc\u062c\u0627\u062f \u0634\u062f");
                        }
                    }
                }).execute();
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate() {
        super.onCreate();

        baseUrl = System.getProperty("baseUrl", "https://booking-portal.example");
        // restUrl is baseUrl with /REST/ appended, so it follows the baseUrl system property.
        restUrl = baseUrl + "/REST/";
        scheme = "https";
        appContext = getApplicationContext();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AssetManager mgr = getAssets();
        fontNormal = Typeface.createFromAsset(mgr, "font/IRANSans_Normal.ttf");
        fontNumeric = Typeface.createFromAsset(mgr, "font/IRANSans_Num.ttf");
        fontBold = Typeface.createFromAsset(mgr, "font/IRANSans_Bold.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // One shared editor is kept for later writes elsewhere. apply here has nothing pending to
        // save.
        prefsEditor = prefs.edit();
        prefsEditor.apply();

        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Empty when no client id was ever stored. Logout and token renewal send this value as the
        // Client header.
        clientId = prefs.getString("client", "");
    }
}
