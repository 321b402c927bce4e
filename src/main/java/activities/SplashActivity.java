/*
 * Decides where the app starts by checking the stored client id, registering a new one with the
 * server when none is stored, and otherwise asking the server whether this client already has a
 * login. Registration saves the id and opens LoginActivity; the login check either restores the
 * first returned user and opens MainActivity, or opens LoginActivity when there is none. Each
 * request callback offers a retry through a snackbar on the container layout, which calls the same
 * request again.
 */
package activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import base.BaseActivity;

import api.ApiRequest;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends BaseActivity {

    public static final int DEFAULT_STATE = 0;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        container = findViewById(R.id.container);

        // checkClient is posted to the main handler, so it runs after onCreate has returned rather
        // than inside it.
        App.mainHandler.post(this::checkClient);
    }

    private void checkClient() {
        // "0000" is the default for a missing key, so no stored id and an empty stored id both
        // lead to registration.
        String client = App.prefs.getString("client", "0000");

        if (client.equals("0000") || client.equals("")) {
            initClient();
        } else loadLogins();
    }

    /////////////////// Requests
    private void initClient() {
        new ApiRequest()
                .setController("Init")
                .addParam("action", "initalClient")
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.getInt("stat") > 0) {
                                // The new id is set on App and saved in preferences before
                                // LoginActivity opens.
                                App.clientId = json.getString("client");

                                App.prefsEditor.putString("client", App.clientId).apply();

                                App.startActivity(LoginActivity.class, true);
                                return;
                            }

                            // A refused registration shows only a toast with no retry; the retry
                            // snackbar appears only when the reply cannot be parsed.
                            App.showShortToast((json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again)));
                        } catch (JSONException e) {
                            App.showSnackbar(container, getString(R.string.error_and_try_again), "تلاش دوباره", this::retry);
                        }
                    }

                    private void retry() {
                        initClient();
                    }
                }).execute();
    }

    private void loadLogins() {
        new ApiRequest()
                .setController("Login")
                .addParam("action", "initLogins")
                .addHeader("Client", App.clientId)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("stat") > 0) {
                                JSONObject logins = json.getJSONObject("logs");
                                Class target;
                                // Only the first entry of "logins" is used when the count is
                                // positive; a count of 0 sends the user to LoginActivity.
                                if (logins.getInt("count") > 0) {
                                    JSONObject login = logins.getJSONArray("logins").getJSONObject(0);
                                    if (login.getInt("permission") > 0) {

                                        saveUser(login.getString("name"), login.getString("family"), login.getString("mobile"), login.getString("email"), login.getString("hash"));

                                        App.hashProvider.setName(login.getString("name"))
                                                .setFamily(login.getString("family"))
                                                .setEmail(login.getString("email"))
                                                .setMobile(login.getString("mobile"));

                                        // The extra fields are optional, and each one is set only
                                        // when its key is present.
                                        if (login.has("fields")) {
                                            JSONObject fields = login.getJSONObject("fields");
                                            if (fields.has("idcode")) App.hashProvider.setIdCode(fields.getString("idcode"));
                                            if (fields.has("gender")) App.hashProvider.setGender(fields.getString("gender"));
                                            if (fields.has("avatar")) App.hashProvider.setAvatar(fields.getString("avatar"));
                                        }

                                        String name = (App.hashProvider.getName() + " " + App.hashProvider.getFamily());

                                        // With an empty name and family the joined string is " ",
                                        // so the greeting leaves the name out.
                                        App.showShortToast((name.equals(" ") ? "" : (name + " عزیز ")) + "خوش آمدید .");

                                        target = MainActivity.class;
                                    } else {
                                        // Without permission the hash is stored, App.logout is
                                        // called and the method returns without opening any
                                        // screen.
                                        App.hashProvider.setHash(login.getString("hash"));
                                        App.logout();
                                        App.showShortToast(getString(R.string.PERMISSION_ERROR));
                                        return;
                                    }
                                } else {
                                    target = LoginActivity.class;
                                }

                                App.startActivity(target, true);
                                return;
                            }
                            // A refused check shows the server's reason and offers the same retry.
                            App.showSnackbar(container, (json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again)), "تلاش دوباره", this::retry);
                        } catch (JSONException e) {
                            Log.i(TAG, App.errorMessage(e));
                            App.showSnackbar(container, getString(R.string.error_and_try_again), "تلاش دوباره", this::retry);
                        }
                    }

                    private void retry() {
                        loadLogins();
                    }
                }).execute();
    }
}
