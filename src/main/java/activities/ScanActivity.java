/*
 * Checks event tickets by code. On the first resume the views are wired and a picker loads this
 * event's sans list from the server. Closing the picker without a choice leaves the screen; after
 * a choice it asks for camera permission if needed and then starts scanning. Each scanned or typed
 * code goes to readCode with eventId and sansId, and the reply fills the ticket fields, plays a
 * status sound, refreshes the statistics and the ticket list, and resets the scanner. A 30-second
 * timer stops scanning behind an overlay that a tap or a shake dismisses. pendingTasks is filled
 * when readCode and checkout requests start and cleared when either responds.
 */
package activities;

import CustomControls.CircleProgressBar;
import CustomControls.CustomButton;
import CustomControls.CustomEditText;
import CustomControls.CustomSwitch;
import CustomControls.CustomTextView;
import CustomControls.CustomTextViewBold;

import adapters.SansAdapter;
import adapters.TicketAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;

import base.BaseActivity;

import ui.BottomDialog;
import ui.DialogUtil;
import ui.PendingTask;
import ui.SansPickerDialog;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import api.ApiRequest;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import scanner.ScannerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives decoded barcodes through ScannerResultListener and raw accelerometer readings through
 * the int-based SensorListener callbacks, which drive shake-to-resume.
 */
public class ScanActivity extends BaseActivity implements ScannerView.ScannerResultListener, SensorListener {
    private CustomEditText barcodeEdit;
    private ImageView checkImage;
    /**
     * Read from the intent extra "id" in initViews and sent with every request; stays 0 when the
     * intent carries no extras.
     */
    private int eventId;
    private CustomButton enterButton;
    private ImageView errorImage;
    /**
     * Mirrors the flash state last sent to scannerView; flipped only in onFlashToggle.
     */
    private boolean flashOn = false;
    private DrawerLayout drawer;
    private CircleProgressBar circleProgress;
    private CustomTextView ticketInfoText;
    /**
     * Set to this on every resume and handed to scannerView both in startScanner and in
     * releaseResultHandler.
     */
    private ScannerView.ScannerResultListener scannerResultListener;
    private ImageView lightOffImage;
    private ImageView lightOnImage;
    /**
     * The previous accelerometer sample (lastX, lastY, lastZ) and its time, compared against each
     * new sample in onSensorChanged.
     */
    private float lastZ;
    private float lastX;
    private float lastY;
    private long lastSensorTime;
    private RelativeLayout overlay;
    private LinearLayout scanContainer;
    private RelativeLayout statisticProgress; // RelativeLayout پروگرس‌بار اطلاعات آماری
    private RelativeLayout statisticMain; // RelativeLayout اطلاعات آماری
    private ScannerView scannerView;
    /**
     * Each readCode or checkout request adds one entry when it starts; the first response from
     * either kind dismisses and clears all of them.
     */
    private ArrayList<PendingTask> pendingTasks = new ArrayList<>();
    /**
     * Acquired in onResume and released in both onPause and onStop; every release is wrapped in a
     * catch.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The checkout confirmation currently on screen, kept so that a new prompt first dismisses the
     * old one.
     */
    BottomDialog bottomDialog;
    /**
     * When off, a scan that finds an already-checked ticket only shows a toast instead of the
     * confirmation dialog.
     */
    private CustomSwitch allowRecheckSwitch;
    private SansPickerDialog sansPickerDialog;

    /**
     * 0 until a sans is picked; onResume and the picker's onDismiss use a value of 1 or more to
     * mean the scanner may run.
     */
    private int sansId;
    private CustomTextViewBold qtyCheckedText;
    private RecyclerView ticketList;
    /**
     * Ticked ticket codes from the list, stored as code to code so ticking the same code twice
     * keeps one entry; a new object is made for each showTicketResult.
     */
    private JSONObject checkedJson;
    private TicketAdapter ticketAdapter;
    private LinearLayout toggleLightButton;
    private ImageView warningImage;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * The single active 30-second countdown; startTimeout cancels the old one before it replaces
     * it.
     */
    CountDownTimer timer;
    /**
     * Player for the last status sound; replaced on each showStatus and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private CustomTextView qtyAllText;
    private CustomTextView placementText;
    private CustomTextView nameText;

    /**
     * به نمایش پیام ها با استفاده از صداهای مناسب
     *
     * @param status one of success | warning | error
     */
    private void showStatus(String status) {
        // Stops a sound still playing from the previous result so results don't overlap, and
        // releases its player, since each result creates a new one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // All three images are hidden first, so only the one matching the current status ends up
        // visible.
        checkImage.setVisibility(View.GONE);
        warningImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);

        switch (status) {
            case "success":
                mediaPlayer = MediaPlayer.create(ScanActivity.this, R.raw.success);
                checkImage.setVisibility(View.VISIBLE);
                break;
            case "warning":
                mediaPlayer = MediaPlayer.create(ScanActivity.this, R.raw.waschecked);
                warningImage.setVisibility(View.VISIBLE);
                break;
            case "error":
                mediaPlayer = MediaPlayer.create(ScanActivity.this, R.raw.error);
                errorImage.setVisibility(View.VISIBLE);
                break;
        }
        // Plays whichever sound the switch above loaded.
        mediaPlayer.start();
    }

    /**
     * به نمایش پروگرس و یا اطلاعات آماری
     *
     * @param visible visibility of progress bar
     */
    private void setStatisticVisible(boolean visible) {
        // Cross-fades over 300 ms by changing alpha only: true fades the progress view in and the
        // numbers out, false does the reverse. Visibility itself is never changed.
        statisticProgress.animate().setDuration(300).alpha(visible ? 1f : 0f).start();
        statisticMain.animate().setDuration(300).alpha(visible ? 0f : 1f).start();
    }

    /**
     * to load all sans of a event
     *
     * @param sanses sansPickerDialog sanses recyclerView
     * @param prg    sansPickerDialog progressbar
     * @param err    sansPickerDialog error message
     */
    private void loadSans(RecyclerView sanses, LinearLayout prg, LinearLayout err) {

        // Requests the sans list for eventId. onStart shows the progress view, and onResponse
        // fills the picker's list or shows its error view.
        new ApiRequest().addHeader("Client", App.clientId).setController("Sans").setAction("barcodeSans").addParam("event_id", eventId + "").setCallback(new ApiRequest.ApiCallback() {
            // Stores the chosen id and then dismisses the picker. The picker's onDismiss handler
            // in showSansPicker reads sansId to decide between leaving the screen and starting the
            // scanner, so the id must be set first.
            private void onSansSelected(int id) {
                sansId = id;
                sansPickerDialog.dismiss();
            }

            @Override
            public void onStart() {
                prg.setVisibility(View.VISIBLE);
                sanses.setVisibility(View.GONE);

            }

            @Override
            public void onResponse(String resultString) {
                prg.setVisibility(View.GONE);
                sanses.setVisibility(View.VISIBLE);
                try {
                    JSONObject res = new JSONObject(resultString);
                    // Only a positive stat shows the list. A stat of 0 or below, or a reply that
                    // cannot be parsed, shows the error view instead.
                    if (res.getInt("stat") > 0) {
                        sanses.setVisibility(View.VISIBLE);
                        err.setVisibility(View.GONE);
                        SansAdapter sansAdapter = new SansAdapter();
                        sansAdapter.setListener(this::onSansSelected);
                        sansAdapter.setItems(res.getJSONArray("result"));
                        sanses.setHasFixedSize(true);
                        // A one-column grid, so the sanses appear as a plain vertical list.
                        sanses.setLayoutManager(new GridLayoutManager(App.appContext, 1));
                        sanses.setAdapter(sansAdapter);
                    } else {
                        sanses.setVisibility(View.GONE);
                        err.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    sanses.setVisibility(View.GONE);
                    err.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    /**
     * بعد از توقف در فرآیند اسکن برای ادامه دادن فراخوانی می شود
     */
    private void resumeScanner() {
        // Posting to the main handler runs startScanner on the main thread after the current
        // callback returns. This applies whether the call comes from a sensor event, the panel
        // listener or the picker.
        App.mainHandler.post(this::startScanner);

    }

    /**
     * دریافت اطلاعات آماری
     */
    private void refreshStatistic() {
        this.refreshStatistic(true);
    }

    /**
     * دریافت اطلاعات آماری
     *
     * @param showProgress whether the progress view is shown while loading
     */
    private void refreshStatistic(boolean showProgress) {
        // Fetches the sold and checked totals for eventId and sansId. Calls made after a scan or
        // checkout pass false, so the numbers update without the progress fade.
        new ApiRequest().addHeader("Client", App.clientId).setController("Manager").setAction("initStatistic").addParam("id", eventId + "").addParam("sans_id", sansId + "").setCallback(new ApiRequest.ApiCallback() {
            @Override
            public void onStart() {
                if (showProgress) {
                    setStatisticVisible(true);
                }
            }

            @Override
            public void onResponse(String resultString) {
                if (showProgress) {
                    setStatisticVisible(false);
                }
                try {
                    // A parse failure shows a snackbar whose retry calls the no-argument overload,
                    // which does show the progress view.
                    showStatistic(new JSONObject(resultString));
                } catch (JSONException e) {
                    // نمایش خطا با امکان از سرگیری
                    App.showSnackbar(slidingLayout, getText(R.string.error_and_try_again).toString(), "تلاش دوباره", () -> refreshStatistic());
                }
            }
        }).execute();
    }

    /**
     * شنونده کلیک روی لایه پوششی
     *
     * @param view view
     */
    private void onOverlayClick(View view) {
        // The overlay appears only after the timeout stops scanning, so a tap on it restarts
        // scanning.
        resumeScanner();
    }

    /**
     * شروع اسکن
     */
    private void startScanner() {
        scannerView.setResultHandler(scannerResultListener); // اطلاع رسانی نتیجه اسکن به صفحه مورد نظر
        scannerView.startScan(); // شروع دوباره اسکن
        // Restarting the timeout also hides the overlay, so every scanner start gives a fresh 30
        // seconds.
        startTimeout();
    }

    /**
     * خاموش و روشن کردن فلش
     *
     * @param view view
     */
    private void onFlashToggle(View view) {
        // Flips the flag, sends it to the camera flash and swaps the two icons so only the current
        // state shows.
        flashOn = !flashOn;
        scannerView.setFlash(flashOn); // تنظیم فلاش دستگاه
        lightOnImage.setVisibility(flashOn ? View.VISIBLE : View.GONE);
        lightOffImage.setVisibility(flashOn ? View.GONE : View.VISIBLE);
    }

    /**
     * invoked when user pressed the enter button
     *
     * @param view view
     */
    private void onEnterClick(View view) {
        // Codes shorter than 3 characters are ignored without any message.
        if (barcodeEdit.getText().length() >= 3) {
            submitCode(barcodeEdit.getText().toString());
        }
    }

    /**
     * invoked when user pressed a key in barcodeEdit
     *
     * @param view    view
     * @param keyCode keyboard key code
     * @param event   events
     * @return boolean true if handled
     */
    private boolean onBarcodeKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is handled. It returns true even when the code is too short,
        // so the Enter key never reaches the edit text; any other key returns false and gets
        // default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (barcodeEdit.getText().length() >= 3) {
                submitCode(barcodeEdit.getText().toString());
            }
            return true;
        }
        return false;
    }

    /**
     * نمایش اطلاعات بلیت
     *
     * @param res ticket information
     * @throws JSONException ticket information json is not valid
     */
    private void showTicketResult(JSONObject res) throws JSONException {
        // A stat below 1 ends with a toast and the error status, and leaves the ticket list as it
        // was.
        if (res.getInt("stat") < 1) {
            App.showToast("هیچ بلیتی پیدا نشد", true);
            showStatus("error");
            return;
        }
        checkedJson = new JSONObject();
        // The adapter and its listener are built once and reused for later results. The listener
        // reads the field checkedJson, so it always updates the newest object.
        if (ticketAdapter == null) {
            ticketAdapter = new TicketAdapter();
            ticketAdapter.setListener(new TicketAdapter.TicketActionListener() {
                @Override
                public void onCheckedChange(boolean isChecked, String code) {
                    try {
                        if (isChecked) {
                            checkedJson.put(code, code);
                        } else {
                            checkedJson.remove(code);
                        }
                        App.showShortToast(checkedJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCheck(final String code, final TicketAdapter.TicketViewHolder holder) {
                    // Re-sends the code through readCode with a callback, which makes HEX "1". On
                    // a positive stat, only this row is switched to checked instead of the list
                    // being rebuilt.
                    readCode(code, () -> showChecked(holder));
                }

                private void showChecked(final TicketAdapter.TicketViewHolder holder) {
                    holder.goCheckButton.setVisibility(View.GONE);
                    holder.goUncheckButton.setVisibility(View.VISIBLE);
                    holder.statusText.setText("چک شده");
                    holder.statusText.setTextColor(App.appContext.getResources().getColor(R.color.colorRed));
                }

                @Override
                public void onUncheck(final String code, final TicketAdapter.TicketViewHolder holder) {
                    // Having a callback makes promptCheckOut show the dialog even when
                    // allowRecheckSwitch is off. The row is switched back only if the checkout
                    // reply has a positive stat.
                    promptCheckOut(code, () -> showUnchecked(holder));
                }

                private void showUnchecked(final TicketAdapter.TicketViewHolder holder) {
                    holder.goCheckButton.setVisibility(View.VISIBLE);
                    holder.goUncheckButton.setVisibility(View.GONE);
                    holder.statusText.setText("چک نشده");
                    holder.statusText.setTextColor(App.appContext.getResources().getColor(R.color.colorGreen));
                }
            });
        }
        // When count is below 2, the first entry is given checked = 1 before the items reach the
        // adapter. Larger results keep the values sent by the server.
        if (res.getInt("count") < 2) {

            res.getJSONArray("result").getJSONObject(0).put("checked", 1);
        }
        // Items, layout manager and adapter are set again on every result, so the list always
        // shows only the latest reply.
        ticketAdapter.setItems(res.getJSONArray("result"));
        ticketList.setHasFixedSize(true);
        ticketList.setNestedScrollingEnabled(false);
        ticketList.setLayoutManager(new GridLayoutManager(App.appContext, 1));
        ticketList.setAdapter(ticketAdapter);
    }

    /**
     * تنظیم اسکنر برای شروع دوباره اسکن
     */
    private void resetScanner() {
        // Runs after every readCode and checkout response. It posts a scan resume with the current
        // listener, restarts the 30-second timeout, clears the typed code and hides the keyboard.
        if (scannerView != null) {
            App.mainHandler.post(this::releaseResultHandler);
        }
        startTimeout();
        barcodeEdit.setText("");
        hideKeyboard();
    }

    /**
     * شروع شمارنده برای توقف خودکار در پردازش اسکن
     */
    private void startTimeout() {
        // Hides the overlay immediately and cancels any earlier countdown, so only one timer can
        // fire onFinish.
        overlay.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
        }
        // 30000 ms in total with 1000 ms ticks. Only onFinish acts: it stops scanning and shows
        // the overlay, which a tap or a shake then dismisses through resumeScanner.
        timer = new CountDownTimer(30000, 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                scannerView.stopScan();
                overlay.setVisibility(View.VISIBLE);
            }
        };
        timer.start();
    }

    /**
     * send code to server to check it.
     * readCode will send the request with HEX param equal to "0",
     * because no callback is given
     *
     * @param code data readed from any barcode reader
     */
    private void submitCode(String code) {
        // With a null callback, a positive reply is shown through showTicketResult, replacing the
        // ticket list.
        readCode(code, null);
    }

    /**
     * send code to server to check it
     *
     * @param code       data readed by barcode reader or entered manually by user
     * @param onComplete callback run on success; when given, HEX param is sent as "1"
     */
    private void readCode(String code, Runnable onComplete) {

        // Sends eventId, sansId, the code and HEX, where HEX is "1" only when onComplete is given.
        new ApiRequest().addHeader("Client", App.clientId).setController("Manager").setAction("readCode").addParam("event_id", eventId + "").addParam("sans_id", sansId + "").addParam("HEX", onComplete != null ? "1" : "0").addParam("code", code).setCallback(new ApiRequest.ApiCallback() {

            @Override
            public void onStart() {
                // Fields are reset to a dash and all status images hidden while the request runs,
                // so a previous ticket is not mistaken for this one.
                placementText.setText(getText(R.string.dash));
                ticketInfoText.setText(getText(R.string.dash));
                nameText.setText(getText(R.string.dash));
                errorImage.setVisibility(View.GONE);
                warningImage.setVisibility(View.GONE);
                checkImage.setVisibility(View.GONE);

                pendingTasks.add(new PendingTask());
            }

            @Override
            public void onResponse(String resultString) {

                // Dismisses every pending entry, including those added by other requests that have
                // not answered yet.
                if (pendingTasks.size() > 0) {
                    for (PendingTask op : pendingTasks) {
                        op.dismiss();
                    }
                    pendingTasks.clear();
                }
                drawer.closeDrawers();

                try {
                    JSONObject res = new JSONObject(resultString);
                    if (res.getInt("stat") > 0) {
                        // More than one ticket only anchors the sliding panel to show the list. In
                        // that case the fields stay as dashes, no sound plays and the statistics
                        // are not refreshed.
                        if (res.getInt("count") > 1) {
                            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                            drawer.closeDrawers();
                        } else {
                            JSONArray resultJSON = res.getJSONArray("result");
                            JSONObject resultObject = resultJSON.getJSONObject(0);
                            placementText.setText(resultObject.getString("placement"));
                            ticketInfoText.setText(resultObject.getString("ticket"));
                            nameText.setText(resultObject.getString("name"));

                            // A ticket already checked plays the warning sound and calls
                            // promptCheckOut without a callback, so allowRecheckSwitch decides
                            // whether a dialog or only a toast follows.
                            if (resultObject.getInt("checked") > 0) {
                                // این بلیت قبلا چک شده
                                showStatus("warning");
                                promptCheckOut(code);
                            } else {
                                showStatus("success");
                            }
                            refreshStatistic(false);
                        }
                        // The list buttons pass onComplete and get just their row updated. A scan
                        // or typed code passes none, and the whole list is replaced with this
                        // reply.
                        if (onComplete != null) {
                            onComplete.run();
                        } else {
                            showTicketResult(res);
                        }
                    } else {
                        // A stat of 0 or below goes through showTicketResult, which shows the
                        // not-found toast with the error status.
                        showTicketResult(res);
                        showStatus("error");
                    }
                } catch (JSONException e) {
                    // An unreadable reply is shown as a failed scan.
                    App.showShortToast(getString(R.string.error_and_try_again));
                    showStatus("error");
                }
                // Runs after every reply, including unreadable ones, so scanning always resumes
                // and the timeout restarts.
                resetScanner();
            }
        }).execute();
    }

    /**
     * نمایش اطلاعات آماری
     *
     * @param result result
     * @throws JSONException JSONException
     */
    @SuppressLint("SetTextI18n")
    private void showStatistic(JSONObject result) throws JSONException {
        // sells sets the ring's maximum and checked_sells its progress. For example, 200 sold and
        // 50 checked fills the ring a quarter and shows "200" and "50".
        int qtyAll = result.getInt("sells");
        circleProgress.setMax(qtyAll);
        qtyAllText.setText(qtyAll + "");

        int qtyChecked = result.getInt("checked_sells");
        circleProgress.setProgressWithAnimation(qtyChecked);
        qtyCheckedText.setText(qtyChecked + "");
    }

    private void setupScanner() {
        // The scanner view is created in initViews but is added full-size to its container only
        // here, after a sans is picked and the camera is permitted.
        scannerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scanContainer.addView(scannerView);

        // statisticMain is found here and not in initViews, so it is set just before
        // refreshStatistic uses it for the progress fade.
        circleProgress = findViewById(R.id.circleProgressBar);
        statisticMain = findViewById(R.id.statisticMain);
        refreshStatistic();
        overlay.setOnClickListener(this::onOverlayClick);
    }


    @Override
    public void onScanResult(Result rawResult) {
        // zxing's Result.toString returns the decoded text, which is then submitted like a typed
        // code.
        submitCode(rawResult.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Only the layout is set here, and the soft keyboard is kept hidden on entry. Fields and
        // listeners are wired on the first onResume.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        // drawer opens from the end side
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawers();
        } else if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (scannerView != null) {
                scannerView.stopScan();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing a lock that is null or no longer held throws; the empty catch covers that,
        // since onStop releases the same lock after onPause.
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
        try {
            // scannerView is null until the first initViews, and the NullPointerException is
            // ignored.
            scannerView.stopScan();
        } catch (NullPointerException ignored) {
        }
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last result's player is released with the screen.
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the camera permission again whatever requestCode was. If it is still denied, the
        // screen goes back; if granted, the scanner view is added and scanning starts through
        // resetScanner.
        if (androidx.core.content.ContextCompat.checkSelfPermission(App.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            onBackPressed();
            return;
        }
        setupScanner();
        resetScanner();
    }

    @Override
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    public void onResume() {
        super.onResume();
        scannerResultListener = this;
        try {
            // A full wake lock keeps the screen and keyboard lit while scanning. It is acquired
            // with no timeout, and failures are ignored.
            wakeLock = ((PowerManager) App.appContext.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
            wakeLock.acquire();
        } catch (Exception ignored) {
        }
        // sansId stays 0 until a sans is picked. Views, listeners and the picker are set up once,
        // on the first resume; a resume while the picker is still open does nothing more, and
        // resumes after a pick just restart scanning.
        if (sansId > 0) {
            resumeScanner();
        } else if (scannerView == null) {
            initViews();
            // Listeners are attached only after initViews has found the views, because every one
            // of these fields is null before that.
            toggleLightButton.setOnClickListener(this::onFlashToggle);
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    // Opening the drawer forces the soft keyboard up, and closing it hides the
                    // keyboard again.
                    showKeyboard();
                }

                @Override
                public void onDrawerClosed(View view) {
                    hideKeyboard();
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
            // The picker is shown before the rest of the listeners are attached, but all of this
            // runs in the same resume call.
            showSansPicker();
            enterButton.setOnClickListener(this::onEnterClick);
            barcodeEdit.setOnKeyListener(this::onBarcodeKey);
            slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    // Expanding the panel stops the camera, and collapsing it resumes scanning.
                    // The anchored state, used for multi-ticket replies, leaves scanning as it is.
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        scannerView.stopScan();
                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        resumeScanner();
                    }
                }
            });
        }
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The accelerometer is used only for shake-to-resume while the overlay is visible. It is
        // registered on each resume and unregistered in onPause.
        sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }


    /**
     * show dialog to pick a sans of the event
     */
    private void showSansPicker() {
        // When the picker is created, it loads the sans list into its own views. On dismiss, a
        // sansId below 1 means nothing was picked and the screen backs out. Otherwise the camera
        // permission is requested with code 1, or, if already granted, the scanner view is added
        // and scanning starts.
        sansPickerDialog = new SansPickerDialog(App.activity, R.style.Normal).layout(R.layout.dialog_sans).listener(new SansPickerDialog.SansPickerListener() {
            @Override
            public void onCreated(final SansPickerDialog dialog) {

                loadSans(dialog.findViewById(R.id.sanses), dialog.findViewById(R.id.prg), dialog.findViewById(R.id.err));
            }

            @Override
            public void onDismiss() {
                if (sansId < 1) {
                    App.activity.onBackPressed();
                } else {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(App.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(App.activity, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        setupScanner();
                        resumeScanner();
                    }
                }
            }
        });
        sansPickerDialog.show();
    }

    /**
     * hide virtual keyboard
     */
    public void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) App.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, a new View stands in so the call still has a view to take a window
        // token from.
        View view = App.activity.getCurrentFocus();
        if (view == null) {
            view = new View(App.activity);
        }
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * show virtual keyboard
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) App.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggling opens the keyboard if it is hidden and closes it if it is already
        // shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * initialize views of layout
     */
    private void initViews() {

        scanContainer = findViewById(R.id.zxscan);
        // Only constructed here; setupScanner adds it to scanContainer later.
        scannerView = new ScannerView(this);
        slidingLayout = findViewById(R.id.sliding_layout);
        statisticProgress = findViewById(R.id.statisticProgress);
        qtyAllText = findViewById(R.id.qtyAll);
        qtyCheckedText = findViewById(R.id.qtyChecked);
        checkImage = findViewById(R.id.imageCheck);
        errorImage = findViewById(R.id.imageErr);
        warningImage = findViewById(R.id.imageWar);
        ticketList = findViewById(R.id.listTicket);
        barcodeEdit = findViewById(R.id.edtBarcode);
        ticketInfoText = findViewById(R.id.ticket_info);
        placementText = findViewById(R.id.ticket_placement);
        nameText = findViewById(R.id.ticket_name);
        enterButton = findViewById(R.id.enter);
        drawer = findViewById(R.id.drawer);
        allowRecheckSwitch = findViewById(R.id.mSwitch);
        overlay = findViewById(R.id.overally);
        toggleLightButton = findViewById(R.id.toggleLight);
        lightOffImage = findViewById(R.id.turn_off_light);
        lightOnImage = findViewById(R.id.turn_on_light);
        TextView title = findViewById(R.id.title);
        ImageView headerImage = findViewById(R.id.img);
        Intent intent = getIntent();
        // Extras supply eventId from "id", the header title and an image loaded by Picasso, with a
        // fallback drawable on error. Without extras, eventId stays 0.
        if (intent != null && intent.getExtras() != null) {
            Bundle bnd = intent.getExtras();
            eventId = bnd.getInt("id");
            title.setText(bnd.getString("title"));
            Picasso.get().load(bnd.getString("image")).error(R.drawable.help).into(headerImage);
        }
    }

    /**
     * resume the scanner with the result listener
     */
    private void releaseResultHandler() {
        // Resumes the camera with the current listener after a result, posted from resetScanner.
        scannerView.resumeScan(scannerResultListener);
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // Readings count only while the overlay is visible, that is after a timeout, and are
        // sampled at most once per 100 ms.
        if (overlay.getVisibility() == View.VISIBLE) {
            if (SensorManager.SENSOR_ACCELEROMETER == sensor) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastSensorTime) > 100) {
                    long diffTime = (currentTime - lastSensorTime);
                    lastSensorTime = currentTime;
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];
                    // The change in the sum of the axes is divided by the elapsed milliseconds and
                    // multiplied by 10000. For example, a sum moving from 9.8 to 13.8 in 120 ms
                    // gives 4 / 120 × 10000 ≈ 333, below the limit of 3000. Over 110 ms, the sum
                    // must change by more than 33 to resume scanning.
                    float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
                    if (speed > 3000) {
                        resumeScanner();
                    }
                    // The stored sample is updated only for readings past the 100 ms gap, so
                    // skipped readings do not reset the comparison.
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Mirrors onPause; the lock may already be released there, and the catch absorbs that.
            wakeLock.release();
        } catch (Exception e) {
        }
        try {
            scannerView.stopScan();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * تایید منقضی شدن بلیت
     * code: ای دی بلیت
     *
     * @param code manage code
     */
    private void promptCheckOut(String code) {
        // Used on the scan path, where no callback is given, so allowRecheckSwitch decides whether
        // a dialog appears.
        promptCheckOut(code, null);
    }

    /**
     * تایید خروج بلیت
     *
     * @param code       manage code
     * @param onComplete handler
     */
    private void promptCheckOut(String code, @Nullable Runnable onComplete) {
        // Only one confirmation is kept on screen; an earlier one is dismissed first.
        if (bottomDialog != null) {
            bottomDialog.dismiss();
        }
        // چک میکنه که ایا اپشن اجازه منقضی شدن دوباره تیکت ها رو داره یا خیر
        if (!allowRecheckSwitch.isChecked() && onComplete == null) {
            App.showToast("این بلیت قبلا باطل شده است.", true);
            resetScanner();
            return;
        }
        bottomDialog = new BottomDialog().confirmText("معتبر کردن بلیت").cancelText("بی‌خیال").title("هشدار").message("این بلیت قبلا باطل شده است.\nآیا مایل به معتبر کردن دوباره آن هستید؟").listener(new BottomDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // Confirming sends the code with eventId and sansId. A positive stat runs
                // onComplete. The statistics refresh and the scanner reset whatever the reply,
                // including unreadable ones.
                new ApiRequest().addHeader("Client", App.clientId).setController("Manager").setAction("checkOutTicket").addParam("event_id", eventId + "").addParam("sans_id", sansId + "").addParam("code", code).setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        pendingTasks.add(new PendingTask());
                    }

                    @Override
                    public void onResponse(String resultString) {
                        // The warning image from the scan is hidden as soon as any checkout reply
                        // arrives.
                        warningImage.setVisibility(View.GONE);
                        if (pendingTasks.size() > 0) {
                            for (PendingTask op : pendingTasks) {
                                op.dismiss();
                            }
                            pendingTasks.clear();
                        }
                        try {
                            JSONObject json = new JSONObject(resultString);
                            if (json.getInt("stat") > 0) {
                                App.showShortToast("با موفقیت انجام شد");
                                if (onComplete != null) {
                                    onComplete.run();
                                }
                            } else {
                                App.showShortToast("انجام نشد!");
                            }
                            refreshStatistic(false);

                        } catch (JSONException e) {
                            App.showShortToast("انجام نشد!");
                            refreshStatistic(false);
                        }
                        resetScanner();
                    }
                }).execute();
            }

            @Override
            public void onViewCreated(BottomDialog dialog) {
                DialogUtil.onShow(this, dialog);
            }

            // Cancelling sends nothing. On the scan path, the readCode response that opened this
            // dialog has already reset the scanner.
            @Override
            public void onCancel() {
            }
        });
        bottomDialog.show();
    }

}
