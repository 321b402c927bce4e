/*
 * Shows sales statistics for one event, either for the whole event or for one selected sans.
 * onCreate reads the event id from the intent extras, initViews binds the views and copies the pie
 * colours, and refreshAll then starts two requests: loadStatistics fills the progress ring,
 * legend, seller rows, pie chart and totals, and loadSans fills the parallel id and label lists
 * behind the picker. The picker needs loadSans to have answered first; dataLoaded and
 * pendingSansPicker defer it until then. The sansId field is shared by the picker, the menu and
 * loadStatistics, which sends it as sans_id.
 */
package activities;

import CustomControls.CircleProgressBar;
import CustomControls.CustomTextView;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;

import ui.BottomDialog;

import api.ApiRequest;

import formatter.DefaultValueFormatter;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsActivity extends BaseActivity {

    /**
     * Rebuilt on each showSansPicker call; the accept and reject handlers dismiss the instance
     * held here.
     */
    private BottomDialog sansDialog;
    private NumberPicker sansPicker;
    private CircleProgressBar circleProgress;
    private CustomTextView checkedQtyText;
    private CustomTextView priceText;
    private CustomTextView checkoutText;
    private CustomTextView sellsText;
    private CustomTextView sellersPriceText;
    private CustomTextView gatewayPriceText;
    private CustomTextView remainPriceText;
    private CustomTextView incomePriceText;
    private SwipeRefreshLayout refreshLayout;
    private PieChartView pieChart;
    private LinearLayout chartLayout;
    private LinearLayout adderLayout;
    private LinearLayout allStatisticsLayout;
    private LinearLayout sellersLayout;
    private LinearLayout mainLayout;
    private CardView statisticCard;
    /**
     * Read from the "id" intent extra; it stays 0 when no extras are present.
     */
    private int eventId;
    /**
     * Sent as sans_id with every statistics request; it starts at 0, the same value the event-wide
     * menu item sets.
     */
    private int sansId;
    /**
     * Taken from the response's "count" field; it bounds both the parse loop and the picker's
     * maximum value.
     */
    private int sansCount;
    /**
     * Holds sansId from before the dialog opened, so reject can put it back.
     */
    private int savedSansId;
    /**
     * Index into sansIds and sansLabels for the picker's current position.
     */
    private int pickerIndex;
    private int savedPickerIndex;

    List<SliceValue> pieItems = new ArrayList<>();

    /**
     * Read when the field is initialised and recycled at the end of initViews, so it must not be
     * read after initViews has run.
     */
    private TypedArray pieColors = App.appContext.getResources().obtainTypedArray(R.array.pieColors);
    /**
     * Sized to the colour array; loadStatistics indexes it by data entry position, so the number
     * of entries shown must not exceed this length.
     */
    int[] pieColorValues = new int[pieColors.length()];

    /**
     * Parallel to sansLabels: the same index gives a sans id and its label.
     */
    private final ArrayList<Integer> sansIds = new ArrayList<>();
    private final ArrayList<String> sansLabels = new ArrayList<>();

    /**
     * Set as soon as any sans response arrives, even one with stat <= 0 or one that fails to
     * parse.
     */
    private boolean dataLoaded = false;
    /**
     * Makes loadSans open the picker after parsing when the user asked for it before the data
     * arrived.
     */
    private boolean pendingSansPicker = false;



    /**
     * Appends one seller row built from an entry: "x" is shown as the amount and "y" as the count,
     * both formatted as numbers. A JSONException only logs, so that row is skipped; rows appear in
     * call order.
     */
    @SuppressLint("InflateParams")
    private void addSellerRow(JSONObject jsonObject, int index) {
        try {

            View row = App.inflater.inflate(R.layout.add_sellers, null);
            TextView txtPrice = row.findViewById(R.id.txtPrice);
            TextView txtNumber = row.findViewById(R.id.txtNumber);
            TextView txtName = row.findViewById(R.id.txtSeller);
            txtPrice.setText(App.formatNumber(Long.parseLong(jsonObject.getString("x"))));
            txtNumber.setText(App.formatNumber(Long.parseLong(jsonObject.getString("y"))));

            txtName.setText(jsonObject.getString("name"));
            sellersLayout.addView(row);


        } catch (JSONException e) {
            Log.i(TAG, App.errorMessage(e));
        }
    }

    /**
     * Requests every sans of the event with no_detail set, and rebuilds the id and label lists
     * from the "result" array.
     */
    private void loadSans() {
        new ApiRequest()
                .addHeader("Client", App.clientId)
                .setController("Sans")
                .setAction("allSans")
                .addParam("event_id", eventId + "")
                .addParam("no_detail", "1")
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String response) {
                        dataLoaded = true;
                        // Emptied so a retry after a partial parse does not add the same entries
                        // twice.
                        sansIds.clear();
                        sansLabels.clear();

                        try {
                            JSONObject json = new JSONObject(response);
                            // Only a positive stat fills the lists; otherwise they stay empty and
                            // the picker reports that there is nothing to choose.
                            if (json.getInt("stat") > 0) {
                                JSONArray results = json.getJSONArray("result");
                                sansCount = json.getInt("count");
                                // The bound comes from "count" and not from the array length, so a
                                // count larger than the array throws a JSONException and ends in
                                // the retry snackbar.
                                for (int i = 0; i < sansCount; i++) {
                                    JSONObject res = results.getJSONObject(i);
                                    // Labels follow the pattern Y/m/d - H:i, built from the
                                    // separate date and time fields of the entry.
                                    String date = res.getString("Y") + "/";
                                    date += res.getString("m") + "/";
                                    date += res.getString("d") + " - ";
                                    date += res.getString("H") + ":";
                                    date += res.getString("i");
                                    sansLabels.add(date);
                                    sansIds.add(res.getInt("id"));
                                }

                                // pending picker رو اجرا کن
                                if (pendingSansPicker) {
                                    showSansPicker();
                                }
                            }

                        } catch (JSONException e) {
                            // The retry repeats the whole request, and the lists are cleared again
                            // at its start.
                            App.showSnackbar(mainLayout, "در ارتباط مشکلی ایجاد شد", "تلاش دوباره", () -> loadSans());
                        }

                    }

                })
                .execute();

    }

    /**
     * Loads totals and per-seller figures for eventId and the current sansId, then redraws every
     * statistics view from the response.
     */
    private void loadStatistics() {
        new ApiRequest()
                .addHeader("Client", App.clientId)
                .setController("Manager")
                .addParam("action", "getSellsStatistic")
                .addParam("id", String.valueOf(eventId))
                .addParam("sans_id", String.valueOf(sansId))
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                        // Paired with the setRefreshing(false) that runs first in onResponse.
                        refreshLayout.setRefreshing(true);
                    }

                    @SuppressLint("InflateParams")
                    @Override
                    public void onResponse(String response) {
                        refreshLayout.setRefreshing(false);
                        try {
                            // Old slices, seller rows and legend rows are removed so that a reload
                            // for another sans replaces the display instead of adding to it.
                            pieItems.clear();
                            sellersLayout.removeAllViews();
                            adderLayout.removeAllViews();
                            JSONObject json = new JSONObject(response);

                            if (json.getInt("stat") > 0) {
                                JSONArray data = json.getJSONArray("data");
                                JSONObject result = json.getJSONObject("result");
                                JSONObject all = json.getJSONObject("all");
                                long totalGateWayPrice = result.getLong("gatewayP");
                                long totalSellersPrice = result.getLong("resellerP");
                                // Income is the gateway sum plus the reseller sum, for example
                                // 300000 + 200000 = 500000; it is the base for the progress ratio
                                // and for every slice percentage.
                                long totalPrice = totalGateWayPrice + totalSellersPrice;
                                long canSell = all.getLong("canSell");
                                updateProgress(totalPrice, canSell);
                                View row = null;
                                // Legend rows hold two entries each. An even index inflates a row
                                // and fills slot 2, an odd index fills slot 1 of the same row, and
                                // a row is added after an odd index or at the last index. With 3
                                // entries, row one holds entries 0 and 1 and is added at i = 1;
                                // row two holds only entry 2 and is added at i = 2. With no
                                // entries j is -1 and the loop does not run.
                                for (int i = 0, j = data.length() - 1; i <= j; ++i) {
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    if (i % 2 == 0) {
                                        row = App.inflater.inflate(R.layout.layout_help_chart, null);
                                    }

                                    if (row != null) {
                                        if (i % 2 == 0) {
                                            LinearLayout color2 = row.findViewById(R.id.color2);
                                            // mutate() gives this row its own drawable state, so
                                            // setting the colour does not change other rows that
                                            // share the same background.
                                            GradientDrawable bgShape = (GradientDrawable) color2.getBackground().mutate();
                                            TextView text2 = row.findViewById(R.id.txt2);
                                            text2.setText(jsonObject.getString("name"));
                                            bgShape.setColor(pieColorValues[i]);
                                            text2.setVisibility(View.VISIBLE);
                                            color2.setVisibility(View.VISIBLE);
                                        } else {
                                            LinearLayout color1 = row.findViewById(R.id.color1);
                                            GradientDrawable bgShape = (GradientDrawable) color1.getBackground().mutate();
                                            TextView text1 = row.findViewById(R.id.txt1);
                                            text1.setText(jsonObject.getString("name"));
                                            bgShape.setColor(pieColorValues[i]);
                                            text1.setVisibility(View.VISIBLE);
                                            color1.setVisibility(View.VISIBLE);
                                        }

                                    }
                                    // An odd index completes a row; the last index adds a row that
                                    // may hold only one entry.
                                    if (i % 2 != 0 || i == j) {
                                        if (row != null) {
                                            adderLayout.addView(row);
                                        }

                                    }
                                    addSellerRow(jsonObject, i);
                                    // Each slice's share of income is rounded to two decimals and
                                    // then cut to a whole number for the label. For x = 1 and
                                    // total 3: 0.3333 gives 33.33 then 3333, back to 33.33, and
                                    // the label reads "33%".
                                    double value = (double) jsonObject.getLong("x") / (double) totalPrice;
                                    double percentage = value * 100;
                                    double roundOff = Math.round(percentage * 100);
                                    roundOff = roundOff / 100;
                                    // The slice size is the raw "x" amount; only its label carries
                                    // the percentage.
                                    pieItems.add(new SliceValue(jsonObject.getLong("x"), pieColorValues[i]).setLabel(App.formatNumber((long)roundOff) + "%"));

                                }

                                sellsText.setText(result.getString("sells"));
                                checkoutText.setText(result.getString("checked_sells"));
                                gatewayPriceText.setText(App.formatNumber(totalGateWayPrice));
                                sellersPriceText.setText(App.formatNumber(totalSellersPrice));
                                incomePriceText.setText(App.formatNumber(totalPrice));
                                // Remaining is capacity minus income, for example 2000000 - 500000
                                // = 1500000; it is negative when income exceeds capacity.
                                long remain = canSell - totalPrice;
                                remainPriceText.setText(App.formatNumber(remain));
                                PieChartData data2 = new PieChartData(pieItems);
                                data2.setHasLabels(true);
                                data2.setFormatter(new DefaultValueFormatter());
                                pieChart.setPieChartData(data2);

                                // The card is shown only when "sells" is at least 1.
                                if (result.getInt("sells") < 1) {
                                    statisticCard.setVisibility(View.GONE);
                                } else {
                                    statisticCard.setVisibility(View.VISIBLE);
                                }

                                // The statistics layout becomes visible only after a response with
                                // a positive stat.
                                allStatisticsLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // A parse error logs the exception and offers a retry that repeats the
                            // same request with the current sansId.
                            Log.i(TAG, App.errorMessage(e));
                            App.showSnackbar(mainLayout, getString(R.string.error_and_try_again), "تلاش دوباره", () -> loadStatistics());
                        }

                    }

                }).execute();
    }


    /**
     * Opens the sans picker dialog once the sans list is known; an earlier call sets
     * pendingSansPicker and returns.
     */
    private void showSansPicker() {
        if (!dataLoaded) {
            App.showShortToast("لطفا کمی صبر کنید");
            pendingSansPicker = true; // ⚡ بعد از لود داده‌ها اجرا شه
            return;
        }
        // An event without sans, or a failed sans request, leaves nothing to pick.
        if (sansIds.isEmpty()) {
            App.showShortToast("سانسی برای این رویداد پیدا نشد");
            return;
        }

        // The current sans and picker position are kept so that rejecting the dialog can restore
        // them.
        savedSansId = sansId; // ذخیره مقدار قبلی
        savedPickerIndex = pickerIndex;

        sansDialog = new BottomDialog()
                .layout(R.layout.number_picket_layout)
                .listener(new BottomDialog.ConfirmDialogListener() {
                    @Override
                    public void onViewCreated(BottomDialog dialog) {
                        // On creation the dialog selects the sans at pickerIndex, so accepting
                        // without scrolling loads that sans; at the first opening this is index 0.
                        sansId = sansIds.get(pickerIndex);

                        sansPicker = dialog.findViewById(R.id.picker);
                        sansPicker.setMinValue(0);
                        // The range 0 to sansCount - 1 must match the size of sansLabels, which
                        // supplies the displayed values.
                        sansPicker.setMaxValue(sansCount - 1);
                        sansPicker.setValue(pickerIndex);

                        sansPicker.setDisplayedValues(sansLabels.toArray(new String[0]));

                        // Scrolling changes pickerIndex and sansId at once, before accept; the
                        // reject handler undoes this.
                        sansPicker.setOnValueChangedListener(this::onPickerChanged);
                        dialog.findViewById(R.id.accept).setOnClickListener(this::onAcceptClicked);
                        dialog.findViewById(R.id.reject).setOnClickListener(this::onRejectClicked);
                    }

                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onHide() {
                    }

                    private void onPickerChanged(NumberPicker picker, int oldVal, int newVal) {
                        pickerIndex = newVal;
                        sansId = sansIds.get(newVal);
                    }

                    // Loads with the sansId chosen by the last scroll, or set when the dialog was
                    // created.
                    private void onAcceptClicked(View view) {
                        loadStatistics();
                        sansDialog.dismiss();
                    }

                    // Puts back the sans and position saved before the dialog opened, so a later
                    // reload is unchanged.
                    private void onRejectClicked(View view) {
                        sansId = savedSansId;
                        pickerIndex = savedPickerIndex;
                        sansDialog.dismiss();
                    }
                });
        sansDialog.show();
    }

    /**
     * Starts both requests without waiting for either. A swipe refresh reloads only the
     * statistics, not the sans list.
     */
    private void refreshAll() {
        loadStatistics();
        loadSans();
        refreshLayout.setOnRefreshListener(this::loadStatistics);
    }

    /**
     * Shows income as a percentage of sales capacity, rounded to two decimals. For 500000 of
     * 2000000: 0.25 gives 25.0, and the text reads "25.0 %". The ring's max is 100, so the value
     * maps directly onto it.
     */
    @SuppressLint("SetTextI18n")
    private void updateProgress(long totalPrice, long maxTicketCount) {
        circleProgress.setMax(100);
        double value = (double) totalPrice / (double) maxTicketCount;
        double percentage = value * 100;
        double roundOff = Math.round(percentage * 100);
        roundOff = roundOff / 100;
        circleProgress.setProgressWithAnimation((float) roundOff);
        checkedQtyText.setText(roundOff + " %");
        // Both amounts are formatted with App.formatNumber around a fixed text.
        priceText.setText(App.formatNumber(totalPrice) + "  " + "فروش از " + App.formatNumber(maxTicketCount) + " تومان توانایی فروش کل");
    }

    /**
     * Binds the views, copies the pie colours and makes the chart area square.
     */
    private void initViews() {
        pieChart = findViewById(R.id.chartSell);
        circleProgress = findViewById(R.id.circleProgressBar1);
        checkedQtyText = findViewById(R.id.qtyChecked1);
        refreshLayout = findViewById(R.id.swpStatistics);
        chartLayout = findViewById(R.id.lytChartSell);
        adderLayout = findViewById(R.id.lytAdder);
        allStatisticsLayout = findViewById(R.id.lytAllStatistics);
        sellersLayout = findViewById(R.id.lytAdderSellers);
        priceText = findViewById(R.id.txtPrice1);
        checkoutText = findViewById(R.id.txtTiketCheckout);
        sellsText = findViewById(R.id.tiketSells);
        sellersPriceText = findViewById(R.id.totalSellersPrice);
        gatewayPriceText = findViewById(R.id.totalGateWayPrice);
        remainPriceText = findViewById(R.id.totalRemainPrice);
        incomePriceText = findViewById(R.id.totalIncomePrice);
        statisticCard = findViewById(R.id.crdvStatistic);
        mainLayout = findViewById(R.id.main);
        // Each pie colour is copied, with 0 used where an entry has no colour.
        for (int i = 0; i < pieColorValues.length; i++) {
            pieColorValues[i] = pieColors.getColor(i,0);
        }
        pieColors.recycle();

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width is used as the height, so the chart area is as tall as it is wide.
        int height = metrics.widthPixels;
        chartLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }


    /**
     * The event id must be read before initViews and refreshAll, because every request sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        Toolbar toolbarLayout = findViewById(R.id.toolbarStatistics);
        setSupportActionBar(toolbarLayout);
        Objects.requireNonNull(getSupportActionBar()).setWindowTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent statisticIntent = getIntent();

        if (statisticIntent != null) {
            Bundle bundle = statisticIntent.getExtras();
            if (bundle != null) {
                eventId = bundle.getInt("id");
            }
        }


        initViews();
        // Posting to the main handler queues refreshAll, so the requests start only after onCreate
        // has returned.
        App.mainHandler.post(this::refreshAll);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.statistic, menu);
        return true;
    }

    /**
     * Home acts as back, eventView reloads statistics with sansId set to 0, and sansView opens the
     * picker. The result comes from the superclass instead of a fixed true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.eventView: {
                // آمار کل رویداد
                sansId = 0;
                loadStatistics();
                break;
            }

            // If the sans list has not loaded yet, the picker opens later from loadSans.
            case R.id.sansView: {
                // انتخاب سانس
                showSansPicker();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
