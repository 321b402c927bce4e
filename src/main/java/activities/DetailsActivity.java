/*
 * Shows the orders of one event as a paged list fetched with the Manager/getOrders request,
 * filtered by the chosen sans when one is set. initViews reads the event id, title and image from
 * the launching intent, and onCreate then starts the first orders page and the sans list request.
 * Reaching the list bottom loads the next page; swipe-to-refresh, the event menu item and picker
 * confirmation restart at page 1. The shared fields page, loading and hasMorePages keep paging in
 * order, and a reply whose page no longer matches page is ignored.
 */
package activities;

import CustomControls.CustomTextView;
import CustomControls.CustomTextViewBold;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.OrderAdapter;

import base.BaseActivity;

import ui.BottomDialog;

import api.ApiRequest;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends BaseActivity {
    private NumberPicker sansPicker;
    /**
     * Page currently requested or shown; loadOrders sets it before each request, and replies are
     * matched against it.
     */
    private int page = 1;
    /**
     * Total page count from the last orders reply, or 1 when the reply has no "pages" key; scroll
     * paging runs only when it is above 1.
     */
    private int pages = 1;
    private int eventId = 0;
    private int sansId = 0;
    /**
     * Copies of sansId and pickerIndex taken when the picker opens, restored by reject.
     */
    private int savedSansId = 0;
    private int resellerId = 0;
    /**
     * Entry count from the "count" key of the sans reply; bounds the parse loop and sets the
     * picker maximum.
     */
    private int sansCount;
    /**
     * Index into sansIds and sansLabels of the picker selection; starts at 0.
     */
    private int pickerIndex;
    private int savedPickerIndex;
    /**
     * Set true when page 1 is requested and false when a later page comes back with a non-positive
     * stat, which ends scroll paging.
     */
    private boolean hasMorePages = false;
    /**
     * True from a request's onStart until its matching reply, so scrolling cannot start a second
     * page load meanwhile.
     */
    private boolean loading = false;
    private String fromDate;
    private String endDate;
    /**
     * Parallel to sansLabels: entry i of each list describes the same sans.
     */
    private final ArrayList<Integer> sansIds = new ArrayList<>();
    private final ArrayList<String> sansLabels = new ArrayList<>();
    private RecyclerView ordersRecycler;
    private CardView errCard;
    private CustomTextView errMessageView;
    private LinearLayout ordersContainer;
    private OrderAdapter ordersAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private LinearLayout mainLayout;
    private ImageView imageView;
    private CustomTextViewBold titleView;
    /**
     * Holds only the end-of-list snackbar, so back press can dismiss it first.
     */
    Snackbar snackbar;
    /**
     * True once any sans reply has arrived, successful or not.
     */
    private boolean sansLoaded=false;
    private BottomDialog sansDialog;
    /**
     * Set when the picker is asked for before the sans reply; that reply then opens it.
     */
    private boolean showPickerWhenReady =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // Must come first: it assigns eventId from the extras, and both requests send it.
        initViews();
        loadOrders(1);
        loadSans();
        swipeRefresh.setOnRefreshListener(this::reloadOrders);
        ordersAdapter=new OrderAdapter();

        // load the next page once the list is scrolled to its bottom
        ordersRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView r, int newState) {
                super.onScrollStateChanged(r, newState);
                // Not being able to scroll down means the list sits at its bottom.
                if (!r.canScrollVertically(1)) {
                    long t=new Date().getTime();
                    // Events within 400 ms of the previous bottom event are ignored. Because
                    // lastScrollTime is updated on every bottom event, events 300 ms apart keep
                    // suppressing each other.
                    if(t-lastScrollTime>400){
                        if(pages>1 && hasMorePages && !loading)
                            loadOrders(++page);
                    }
                    lastScrollTime=t;
                }
            }
        });
        ordersRecycler.setHasFixedSize(false);
        ordersRecycler.setLayoutManager(new GridLayoutManager(App.appContext, 1));
        ordersRecycler.setAdapter(ordersAdapter);

    }
    /**
     * Starts at construction time, so a bottom reached in the first 400 ms loads nothing.
     */
    long lastScrollTime=new Date().getTime();


    /**
     * Requests page p of orders; p == 1 re-enables paging. sans_id and reseller_id are passed as
     * null unless positive.
     */
    private void loadOrders(int p){
        if(p==1)
            hasMorePages=true;
        page=p;
        new ApiRequest()
                .addHeader("Client", App.clientId)
                .setController("Manager")
                .setAction("getOrders")
                .addParam("event_id" ,eventId+"")
                .addParam("sans_id", sansId>0 ? sansId+"": null)
                .addParam("reseller_id", resellerId>0 ? resellerId+"": null)
                .addParam("from", fromDate)
                .addParam("end", endDate)
                .addParam("page" ,page+"")
                .setCallback(new ApiRequest.ApiCallback() {

                    // Uses the field page, not p, so it repeats the most recent request.
                    private void retry(){loadOrders(page);}
                    @Override
                    public void onStart() {
                        loading=true;
                        // Only the first page hides the list and shows the swipe spinner; later
                        // pages keep the rows already shown and use the progress bar.
                        if(page<2){
                            ordersContainer.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(true);
                        }

                        progressBar.setVisibility(View.VISIBLE);
                        errCard.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(String response) {
                        // A reply for a page that a later load has replaced (a refresh or filter
                        // while a later page was in flight) is dropped; the newer load's reply
                        // clears the flags.
                        if(p!=page)return;
                        loading=false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        try {
                            parseOrders(response);
                        } catch (JSONException e) {
                            // Malformed JSON offers a retry instead of changing the list.
                            App.showSnackbar(mainLayout,"خطا در اتصال","تلاش دوباره",this::retry);
                        }
                    }
        }).execute();
    }

    private void reloadOrders(){
        loadOrders(1);
    }

    /**
     * Fetches the event's sans entries to fill the picker lists.
     */
    private void loadSans(){
        new ApiRequest()
                .addHeader("Client", App.clientId)
                .setController("Sans")
                .setAction("allSans")
                .addParam("event_id", eventId+"")
                .addParam("no_detail" , "1")
                .setCallback(new ApiRequest.ApiCallback() {

                    private void retry(){loadSans();}

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String response) {
                        // Set before parsing, so the picker counts as ready even when stat is not
                        // positive or the JSON fails. The lists are emptied so a retry after a
                        // partial parse does not add the same entries twice.
                        sansLoaded=true;
                        sansIds.clear();
                        sansLabels.clear();
                        try {
                            JSONObject obj = new JSONObject(response);
                            int status = obj.getInt("stat");

                            // Only a positive stat fills the lists; otherwise they stay empty, and
                            // the picker reports that nothing is available.
                            if(status > 0){
                                JSONArray sans = obj.getJSONArray("result");
                                sansCount = obj.getInt("count");

                                // The loop trusts "count" rather than the array length; a count
                                // larger than the array makes getJSONObject throw, which leads to
                                // the retry snackbar.
                                for (int i=0; i<sansCount; i++){
                                    JSONObject sans_obj = sans.getJSONObject(i);
                                    // Label is built as Y/m/d - H:i from the entry's separate date
                                    // and time fields.
                                    String main_date = sans_obj.getString("Y") + "/";
                                    main_date += sans_obj.getString("m") + "/";
                                    main_date += sans_obj.getString("d") + " - ";
                                    main_date += sans_obj.getString("H") + ":";
                                    main_date += sans_obj.getString("i");

                                    sansLabels.add(main_date);
                                    sansIds.add(sans_obj.getInt("id"));
                                }
                                // Opens the picker deferred by an earlier request while the list
                                // was loading.
                                if(showPickerWhenReady)showSansPicker();
                            }

                        }catch (JSONException e){
                            App.showSnackbar(mainLayout,"در ارتباط مشکلی ایجاد شد","تلاش دوباره",this::retry);
                        }
                    }
                }).execute();
    }

    /**
     * Action of the end-of-list snackbar: hides it and clears the field so back press works
     * normally again.
     */
    private void dismissSnackbar(){
        snackbar.dismiss();
        snackbar=null;
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the end-of-list snackbar; the next one leaves.
        if(snackbar!=null) {
            snackbar.dismiss();
            snackbar = null;
        }else super.onBackPressed();
    }

    /**
     * Reads pages and stat. On success, page 1 replaces the adapter content and later pages append
     * to it. On failure, page 1 shows the error card with "err" or a default message, while a
     * later page ends paging and shows the end-of-list snackbar.
     */
    private void parseOrders(String response)throws JSONException{
        JSONObject model = new JSONObject(response);

        if(model.has("pages"))
            pages=model.getInt("pages");
        else pages=1;
        int statint=model.getInt("stat");
        if(statint>0){
            ordersContainer.setVisibility(View.VISIBLE);
            if(page<2)
                ordersAdapter.clear();
            ordersAdapter.addItems(model.getJSONArray("result"));
        }else{
            String err = model.has("err") ? model.getString("err") : getString(R.string.error_and_try_again);
            if(page>1){
                hasMorePages=false;
                snackbar = App.showSnackbar(mainLayout, "به انتهای لیست رسیده ایم", "متوجه شدم", this::dismissSnackbar);
            }else{
                errCard.setVisibility(View.VISIBLE);
                errMessageView.setText(err);
            }
        }
    }

    /**
     * Opens the sans picker, or defers it until the sans reply when that has not arrived yet.
     */
    private void showSansPicker(){
        if(!sansLoaded) {
            App.showShortToast("لطفا کمی صبر کنید");
            showPickerWhenReady =true;
            return;
        }
        // An event without sans, or a failed sans request, leaves nothing to pick.
        if(sansIds.isEmpty()) {
            App.showShortToast("سانسی برای این رویداد پیدا نشد");
            return;
        }
        // Value changes write sansId and pickerIndex immediately, so the old ones are kept here for
        // reject to restore.
        savedSansId=sansId;
        savedPickerIndex=pickerIndex;
        sansDialog =new BottomDialog()
                .layout(R.layout.number_picket_layout)
                .listener(new BottomDialog.ConfirmDialogListener() {

                    // Writes the choice at once, so reject must restore the saved values.
                    private void onValueChanged(NumberPicker picker, int oldValue, int newValue){
                        pickerIndex =newValue;
                        sansId=sansIds.get(newValue);
                    }

                    @Override
                    public void onViewCreated(BottomDialog dialog) {
                        // Rebuilds sansId from pickerIndex, since the event menu item can zero
                        // sansId while pickerIndex keeps its value. Example: after that item,
                        // pickerIndex 2 remains, opening sets sansId to sansIds.get(2), and reject
                        // restores the saved 0.
                        sansId=sansIds.get(pickerIndex);
                        sansPicker = dialog.findViewById(R.id.picker);
                        sansPicker.setMinValue(0);
                        // sansCount equals the list size after a full parse, so the range
                        // 0..sansCount-1 matches the displayed labels.
                        sansPicker.setMaxValue(sansCount-1);
                        sansPicker.setValue(pickerIndex);
                        sansPicker.setDisplayedValues(sansLabels.toArray(new String[0]));

                        sansPicker.setOnValueChangedListener(this::onValueChanged);

                        dialog.findViewById(R.id.accept).setOnClickListener(this::onAccept);
                        dialog.findViewById(R.id.reject).setOnClickListener(this::onReject);
                    }

                    private void onAccept(View v){
                        // Restarts at page 1 so the new sans filter replaces the whole list.
                        loadOrders(1);
                        sansDialog.dismiss();
                    }

                    private void onReject(View v){
                        sansId=savedSansId;
                        pickerIndex=savedPickerIndex;
                        sansDialog.dismiss();
                    }

                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onHide() {
                    }

                });
        sansDialog.show();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the layout gives no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setWindowTitle("");
        ordersRecycler = findViewById(R.id.ordersRecycler);
        errCard = findViewById(R.id.err);
        errMessageView = findViewById(R.id.errMessage);
        ordersContainer = findViewById(R.id.containerOrders);
        mainLayout = findViewById(R.id.main);
        swipeRefresh = findViewById(R.id.swp);
        progressBar = findViewById(R.id.prg);
        imageView = findViewById(R.id.img);
        titleView = findViewById(R.id.title);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if(extras!=null){
                // Bundle.getInt gives 0 when "id" is missing.
                eventId=extras.getInt("id");
                titleView.setText(extras.getString("title"));
                // The help drawable is shown when the image cannot be loaded.
                Picasso.get().load(extras.getString("image")).error(R.drawable.help).into(imageView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.statistic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:onBackPressed();break;
            // Clears the sans filter and reloads page 1 for the whole event; pickerIndex is kept.
            case R.id.eventView:sansId=0;loadOrders(1);break;
            case R.id.sansView:showSansPicker();break;
        }
        return super.onOptionsItemSelected(item);
    }

}
