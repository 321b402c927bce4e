/*
 * Shows a list of event JSON objects in a RecyclerView and sends taps to the scan, statistics or
 * details screens. setItems replaces the list and refreshes it. onBindViewHolder fills each row
 * from its object and sets two listeners. Tapping a row opens ScanActivity when the event's
 * permission object has a barcode key. Otherwise it opens the same popup as the menu button, which
 * keeps only the permitted entries. Every screen it launches gets the title, id and photo URL as
 * extras.
 */
package adapters;

import CustomControls.CustomTextView;

import activities.DetailsActivity;
import activities.ScanActivity;
import activities.StatisticsActivity;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.squareup.picasso.Picasso;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    /**
     * Each entry is one event object with photo, title, catName, salon, id and a nested permission
     * object.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        CustomTextView title;
        CustomTextView category;
        CustomTextView salon;
        RelativeLayout container;
        ImageButton menuButton;

        public EventViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.img);
            title = view.findViewById(R.id.title);
            category = view.findViewById(R.id.catTitle);
            salon = view.findViewById(R.id.salon);
            container = view.findViewById(R.id.container);
            menuButton = view.findViewById(R.id.imageButton);

        }

    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position){

        JSONObject object = items.get(position);

        try {

            // A missing key throws here or further down, and the catch only logs it. Any views not
            // yet set, and both listeners, keep what the reused holder had from its previous
            // binding.
            JSONObject permission = object.getJSONObject("permission");

            final String img = object.getString("photo");
            final String eventTitle = object.getString("title");

            // Picasso loads the photo URL scaled to 200x200 pixels and shows R.drawable.help if
            // loading fails.
            Picasso.get()
                    .load(img)
                    .resize(200, 200)
                    .error(R.drawable.help)
                    .into(holder.image);

            holder.title.setText(eventTitle);
            holder.category.setText(object.getString("catName"));
            holder.salon.setText(object.getString("salon"));

            final int eventId = object.getInt("id");

            // Both lambdas capture this position's values, so rebinding a recycled holder replaces
            // them with the new row's values.
            holder.menuButton.setOnClickListener(view -> onMenuButtonClick(holder, eventId, img, eventTitle, permission, view));

            holder.container.setOnClickListener(view -> onContainerClick(permission, eventTitle, eventId, img, holder, view));

        } catch (Exception e) {
            Log.i(BaseActivity.TAG, App.errorMessage(e));
        }

    }

    /**
     * The clicked view is not used. The popup is anchored to the holder's menu button in both
     * click paths.
     */
    private void onMenuButtonClick(EventViewHolder holder, int eventId, String img, String eventTitle, JSONObject permission, View view) {
        showPopupMenu(holder.menuButton, eventId, img, eventTitle, permission);
    }

    // Opens the scanner directly when barcode permission exists, otherwise shows the menu
    private void onContainerClick(JSONObject permission, String eventTitle, int eventId, String img, EventViewHolder holder, View view) {
        // Only the presence of the key counts; its value is never read.
        if (permission.has("barcode")) {
            Intent intent = new Intent(App.activity, ScanActivity.class);
            App.activity.startActivity(putExtras(intent, eventTitle, eventId, img));
        } else {
            showPopupMenu(holder.menuButton, eventId, img, eventTitle, permission);
        }
    }

    /**
     * Maps the chosen menu id to its screen and launches it with the row's extras. An id that
     * matches none of the three starts nothing. It returns true in every case, marking the click
     * as handled.
     */
    private boolean onPopupItemSelected(String img, int eventId, String eventTitle, MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();

        if (id == R.id.barcode) {
            intent = new Intent(App.activity, ScanActivity.class);
        } else if (id == R.id.statistic) {
            intent = new Intent(App.activity, StatisticsActivity.class);
        } else if (id == R.id.orders) {
            intent = new Intent(App.activity, DetailsActivity.class);
        }

        if (intent != null) {
            App.activity.startActivity(putExtras(intent, eventTitle, eventId, img));
        }
        return true;

    }

    private void showPopupMenu(View view, final int eventId, final String img, final String eventTitle, JSONObject permission) {
        // The popup and the launched intents use the activity held in App.activity, so that field
        // must be set before any tap.
        PopupMenu popupMenu = new PopupMenu(App.activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.single_event, popupMenu.getMenu());

        // Each of the three entries is removed when its key is missing, so an empty permission
        // object leaves none of them.
        if (!permission.has("barcode")) {
            popupMenu.getMenu().removeItem(R.id.barcode);
        }

        if (!permission.has("statistic")) {
            popupMenu.getMenu().removeItem(R.id.statistic);
        }

        if (!permission.has("orders")) {
            popupMenu.getMenu().removeItem(R.id.orders);
        }

        popupMenu.setOnMenuItemClickListener(item -> onPopupItemSelected(img, eventId, eventTitle, item));

        popupMenu.setGravity(Gravity.NO_GRAVITY);
        popupMenu.show();
    }

    /**
     * Puts the same three extras on every target screen's intent and returns it so it can be
     * passed straight to startActivity.
     */
    private Intent putExtras(Intent intent, String eventTitle, int eventId, String img) {
        intent.putExtra("title", eventTitle);
        intent.putExtra("id", eventId);
        intent.putExtra("image", img);
        return intent;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates through the shared App.inflater with attachToRoot set to false, because
        // RecyclerView attaches the row itself.
        View view = App.inflater.inflate(R.layout.single_event_layout, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends without notifying. setItems notifies once after its loop, but a caller using addItem
     * alone must refresh the adapter itself.
     */
    public EventAdapter addItem(JSONObject object) {
        items.add(object);

        return this;
    }

    public EventAdapter setItems(JSONArray array) {

        int length = array.length();

        // Old items are dropped first, so this fully replaces the list. An empty array leaves an
        // empty list.
        items.clear();

        for(int i = 0; i < length; i++) {
            try {
                // An element that is not a JSON object throws and is skipped, so the list can end
                // up shorter than the array.
                addItem(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        notifyDataSetChanged();

        return this;
    }

}
