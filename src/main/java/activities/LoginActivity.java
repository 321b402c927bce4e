/*
 * Drives a staged admin login screen in which the user enters a mobile number, then a password,
 * then an SMS code only if the server asks for one. Each step sends one request to the "Login"
 * controller, and its callback switches the visible layout with showSteps or, once a user with
 * permission is confirmed, saves the user and opens MainActivity. The mobile field is checked on
 * every edit by validateMobile, which sets the stored number and mobileValid that the send actions
 * need. A 60-second CountDownTimer started by the two-step branch decides when the SMS may be
 * requested again.
 */
package activities;

import CustomControls.CustomButton;
import CustomControls.CustomEditText;
import CustomControls.CustomTextView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import base.BaseActivity;

import ui.PendingTask;

import api.ApiRequest;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login runs in steps: mobile number, then password, then an SMS code only when the server answers
 * that two-step login is on. mobile and password keep the values last sent; resending the SMS
 * reuses mobile, and the password is always read from its field.
 */
public class LoginActivity extends BaseActivity {
    private CustomEditText mobileInput, smsInput, passInput;
    private CustomButton sendMobileButton, changeMobileButton, resendSmsButton, sendPassButton, sendMobileEmptyButton;
    private CustomTextView timerText;
    private LinearLayout verificationLayout, mobileLayout, passLayout;
    /**
     * Holds the loading task for the request in flight; every onStart replaces it and every
     * onResponse dismisses it before reading the reply.
     */
    public PendingTask loadingDialog = null;
    /**
     * mobile is set only by validateMobile and by the permission-denied branches, which null it;
     * password is overwritten on each password send.
     */
    private String mobile, password;
    /**
     * Seconds left before an SMS may be resent; 0 means allowed, and it starts at 60, so a resend
     * before any timer has run is refused.
     */
    int countdown = 60;
    /**
     * Kept so that onDestroy and a later startCountdown can cancel the running timer.
     */
    private CountDownTimer countDownTimer;
    /**
     * True only while the current field text passes validateMobile's pattern; the mobile send
     * actions do nothing while it is false.
     */
    public boolean mobileValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        App.prefsEditor.remove("needInfo").apply();

        mobileInput = findViewById(R.id.edtInputMobile);
        smsInput = findViewById(R.id.edtInputSms);
        passInput = findViewById(R.id.edtInputPass);
        changeMobileButton = findViewById(R.id.btnChangeMobileNumber);
        resendSmsButton = findViewById(R.id.btnResendSms);
        verificationLayout = findViewById(R.id.lytVerificaton);
        mobileLayout = findViewById(R.id.lytMobileNumber);
        passLayout = findViewById(R.id.lytPassNumber);
        sendMobileButton = findViewById(R.id.btnSendMobile);
        sendMobileEmptyButton = findViewById(R.id.btnSendMobileEmpty);
        sendPassButton = findViewById(R.id.btnSendPass);
        timerText = findViewById(R.id.timer);

        // Opens on the mobile step with the active send button hidden, until validateMobile
        // accepts a number and swaps the two buttons.
        showSteps(true, false, false);
        sendMobileButton.setVisibility(View.GONE);
        sendMobileEmptyButton.setVisibility(View.VISIBLE);

        sendMobileButton.setOnClickListener(this::onSendMobileClick);
        mobileInput.setOnKeyListener(this::onMobileKey);
        passInput.setOnKeyListener(this::onPassKey);
        changeMobileButton.setOnClickListener(this::onChangeMobileClick);
        resendSmsButton.setOnClickListener(this::onResendClick);
        sendMobileButton.setOnClickListener(this::onSendMobileEmptyClick);
        sendPassButton.setOnClickListener(this::onSendPassClick);

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
                // Validation runs on every character change, so mobileValid and the button swap
                // follow the text as it is typed or deleted.
                validateMobile(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        smsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) {
                String code = s.toString();
                // Any edit that leaves four or more characters sends a check, so typing a fifth
                // character sends the code a second time.
                if (code.length() >= 4) {
                    requestCodeCheck(code);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer write to timerText after the activity is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /////////////// events ///////////////
    private void onSendMobileClick(View view) {
        // Sends the stored normalised number rather than the raw field text.
        if (mobileValid) requestLogin(mobile);
    }

    private boolean onMobileKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter acts, so one press sends one request; returning true
        // consumes it.
        if (mobileValid && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            requestLogin(mobile);
            return true;
        }
        return false;
    }

    private boolean onPassKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            // No length or content check is made here; the server's reply decides.
            requestPassLogin(passInput.getText().toString());
            return true;
        }
        return false;
    }

    private void onChangeMobileClick(View view) {
        // Only the layouts change; the stored mobile, mobileValid and any running countdown stay
        // as they are.
        showSteps(true, false, false);
    }

    private void onResendClick(View view) {
        // countdown reaches 0 only in the timer's onFinish, so a resend is refused while the 60
        // seconds run, with a fixed toast.
        if (countdown == 0) requestLogin(mobile);
        else App.showShortToast("زمان به پایان نرسیده است");
    }

    private void onSendMobileEmptyClick(View view) {
        if (mobileValid) requestLogin(mobile);
    }

    private void onSendPassClick(View view) {
        // Sends the field as it is now, so a corrected password replaces a rejected one.
        requestPassLogin(passInput.getText().toString());
    }

    ////////////// request ////////////
    private void requestLogin(String mobile) {
        // The query carries this.mobile, the value validateMobile stored, together with the client
        // id from App as a header.
        new ApiRequest()
                .setController("Login")
                .addParam("action", "checkUser")
                .addParam("mobile", this.mobile)
                .addHeader("Client", App.clientId)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        loadingDialog = new PendingTask();
                    }

                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            // A positive "stat" means the server handled the request; otherwise
                            // its "err" text, or a generic message, is shown below.
                            if (json.getInt("stat") > 0) {
                                JSONObject res = json.getJSONObject("result");
                                // Only a positive "permission" moves on to the password step;
                                // otherwise the number is cleared so mobileValid must be earned
                                // again by new input.
                                if (res.getInt("permission") > 0) {
                                    showSteps(false, true, false);
                                } else {
                                    App.showShortToast(getString(R.string.PERMISSION_ERROR));
                                    LoginActivity.this.mobile = null;
                                    mobileInput.setText("");
                                }
                                return;
                            }
                            App.showShortToast((json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again)));
                        } catch (JSONException e) {
                            Log.i(TAG, App.errorMessage(e));
                            App.showShortToast("مشکلی ایجاد شد .");
                        }
                    }
                }).execute();
    }

    private void requestPassLogin(String pass) {
        // The sent value is kept in the password field before the request is built.
        password = pass;

        new ApiRequest()
                .setController("Login")
                .addHeader("Client", App.clientId)
                .addParam("action", "checkPassWord")
                .addParam("mobile", mobile)
                .addParam("pass", password)
                .addParam("model", App.deviceModel)
                .addParam("did", App.androidId)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        loadingDialog = new PendingTask();
                    }

                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("stat") > 0) {
                                // With two-step login on, no user is read from this reply; the SMS
                                // layout is shown and the resend countdown restarts.
                                if (json.getBoolean("isTwoStep")) {
                                    showSteps(false, false, true);
                                    startCountdown();
                                    return;
                                }

                                JSONObject user = json.getJSONObject("user");
                                // A user with permission is saved with the returned hash and
                                // MainActivity opens; otherwise the hash is still stored so the
                                // logout call can run for that session.
                                if (user.getInt("permission") > 0) {

                                    saveUser(user.getString("name"), user.getString("family"), user.getString("mobile"), user.getString("email"), json.getString("hash"));
                                    App.startActivity(MainActivity.class, true);
                                } else {
                                    App.hashProvider.setHash(json.getString("hash"));
                                    App.logoutFromServer(false);
                                    App.showShortToast(getString(R.string.PERMISSION_ERROR));
                                    // All entered values are cleared and the screen goes back to
                                    // the mobile step, so the whole flow restarts.
                                    mobile = password = null;
                                    mobileInput.setText("");
                                    passInput.setText("");
                                    showSteps(true, false, false);
                                }
                                return;
                            }
                            App.showShortToast((json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again)));
                        } catch (Exception e) {
                            Log.i(TAG, App.errorMessage(e));
                            App.showShortToast("مشکلی ایجاد شد .");
                        }
                    }
                }).execute();
    }

    private void requestCodeCheck(String code) {
        // The user is identified by App.hashProvider.getUser() rather than the mobile, together
        // with the typed code and the device model and id.
        new ApiRequest()
                .setController("Login")
                .addHeader("Client", App.clientId)
                .addParam("action", "checkCode")
                .addParam("user", App.hashProvider.getUser())
                .addParam("au", code)
                .addParam("model", App.deviceModel)
                .addParam("did", App.androidId)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        loadingDialog = new PendingTask();
                    }

                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            // Success here always saves the user and opens MainActivity, with no
                            // permission check.
                            if (json.getInt("stat") > 0) {
                                JSONObject user = json.getJSONObject("user");

                                saveUser(user.getString("name"), user.getString("family"), user.getString("mobile"), user.getString("email"), json.getString("hash"));
                                App.startActivity(MainActivity.class, true);
                                return;
                            }
                            App.showShortToast((json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again)));
                        } catch (Exception e) {
                            Log.i(TAG, App.errorMessage(e));
                            App.showShortToast("مشکلی ایجاد شد .");
                        }
                    }
                }).execute();
    }

    ///////////////// misc ////////////
    private void startCountdown() {
        // Reset before building the timer so its length is always 60 seconds and a resend is
        // blocked until it ends.
        countdown = 60;
        timerText.setVisibility(View.VISIBLE);
        // A countdown still running from an earlier SMS step is cancelled so it cannot end this
        // one early.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer((countdown * 1000), 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                // For example 9500 ms left gives countdown 9, shown as "00:09"; 42000 ms gives
                // "00:42".
                countdown = (int) (millisUntilFinished / 1000);
                timerText.setText("00:" + (countdown < 10 ? ("0" + countdown) : countdown));
            }

            public void onFinish() {
                // Set explicitly because the last tick may leave countdown at 1 rather than 0.
                countdown = 0;
                timerText.setVisibility(View.GONE);
            }
        };
        countDownTimer.start();
    }

    /**
     * Every call passes exactly one true flag, so one layout is visible and takes focus.
     */
    private void showSteps(boolean mobile, boolean pass, boolean sms) {
        if (mobile) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobileLayout.requestFocus();
        } else mobileLayout.setVisibility(View.GONE);
        if (pass) {
            passLayout.setVisibility(View.VISIBLE);
            passLayout.requestFocus();
        } else passLayout.setVisibility(View.GONE);
        if (sms) {
            verificationLayout.setVisibility(View.VISIBLE);
            verificationLayout.requestFocus();
        } else verificationLayout.setVisibility(View.GONE);
    }

    private void validateMobile(String input) {
        int length = input.length();
        String mobile;
        // Only the last ten characters are kept and a leading 0 is added, so "+989121234567" and
        // "09121234567" both become "09121234567"; fewer than ten characters is treated as
        // invalid.
        if (length >= 10) {
            mobile = input.substring((length - 10), length);
            try {
                mobile = "0" + mobile;

                // After the prefix step the value has 11 characters, so only the "0" branch of the
                // optional prefix can match: 0, then 9, then nine more digits.
                if (mobile.matches("^(((\\+|00)98)|0)?9[0-9]\\d{8}$")) {
                    this.mobile = mobile;
                    mobileValid = true;
                    sendMobileButton.setVisibility(View.VISIBLE);
                    sendMobileEmptyButton.setVisibility(View.GONE);
                } else {
                    sendMobileButton.setVisibility(View.GONE);
                    sendMobileEmptyButton.setVisibility(View.VISIBLE);
                    mobileValid = false;
                }
            } catch (Exception e) {
                Log.i(TAG, App.errorMessage(e));
                App.showShortToast("شماره موبایل نادرست است .");
            }
        } else {
            sendMobileButton.setVisibility(View.GONE);
            sendMobileEmptyButton.setVisibility(View.VISIBLE);
            mobileValid = false;
        }
    }
}
