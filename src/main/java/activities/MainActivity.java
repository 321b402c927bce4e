/*
 * The home screen after login. It sets up the toolbar, shows the events in a one-column list, and
 * loads them with a "Manager"/"getEvents" API request that sends the stored client id as a header.
 * The toolbar menu, filled from R.menu.main, opens InfoActivity or logs out.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.EventAdapter;

import api.ApiRequest;

import base.BaseActivity;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in admin's events; its menu opens the info screen and logs out.
 */
public class MainActivity extends BaseActivity {
    private EventAdapter eventAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because a toolbar was set on the line above.
        getSupportActionBar().setWindowTitle(getString(R.string.app_name));

        RecyclerView eventsRecycler = findViewById(R.id.eventsRecycler);
        eventAdapter = new EventAdapter();
        // A GridLayoutManager with a span count of 1 lays the events out as a single column.
        eventsRecycler.setLayoutManager(new GridLayoutManager(App.appContext, 1));
        eventsRecycler.setAdapter(eventAdapter);
        loadEvents();
    }

    private void loadEvents() {
        // The adapter is created before this runs, so the response callback always has a list to
        // fill.
        new ApiRequest()
                .addHeader("Client", App.clientId)
                .setController("Manager")
                .setAction("getEvents")
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A stat above zero means success, and the events come from "result".
                            // Otherwise the server's "err" text is shown, or a generic error if
                            // there is none.
                            if (json.getInt("stat") > 0) {
                                eventAdapter.setItems(json.getJSONArray("result"));
                                return;
                            }
                            App.showShortToast(json.has("err") ? json.getString("err") : getString(R.string.error_and_try_again));
                        } catch (JSONException e) {
                            // A failed request reaches here too: ApiRequest answers an empty body,
                            // new JSONObject("") throws, and the snackbar's action calls
                            // loadEvents again to retry.
                            App.showSnackbar(findViewById(R.id.main), getString(R.string.error_and_try_again), "تلاش دوباره", () -> loadEvents());
                        }
                    }
                }).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.info) {
            startActivity(new Intent(this, InfoActivity.class));
        } else if (id == R.id.logout) {
            App.logout();
        }
        // Handled items still go on to super, so the default handling runs as well.
        return super.onOptionsItemSelected(item);
    }
}
