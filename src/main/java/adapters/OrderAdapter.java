/*
 * Shows order JSON objects as rows with price, ticket count, reseller and buyer. onBindViewHolder
 * reads these in three separate try blocks, so a missing or bad field affects only its own views.
 * addItems appends and refreshes. clear empties the list without refreshing, and a later addItems
 * call does the refresh.
 */
package adapters;

import CustomControls.CustomTextView;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private ArrayList<JSONObject> items = new ArrayList<>();

    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        CustomTextView name;
        CustomTextView reseller;
        CustomTextView ticketPrice;
        CustomTextView ticketCount;

        public OrderViewHolder(View view) {
            super(view);

            ticketPrice = view.findViewById(R.id.ticketPrice);
            ticketCount = view.findViewById(R.id.ticketNum);
            reseller = view.findViewById(R.id.reseller);
            name = view.findViewById(R.id.name);

        }

    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(OrderViewHolder holder, int position){

        JSONObject object = items.get(position);

        // Label used when the reseller or buyer name can't be read.
        final String noneExist = "ناشناس";

        try {

            // Price and count are read as longs and formatted by App.formatNumber before a unit is
            // added. If price is missing, neither text is updated and both keep the holder's
            // previous values.
            holder.ticketPrice.setText(App.formatNumber(object.getLong("price")) + " تومان");
            holder.ticketCount.setText(App.formatNumber(object.getLong("tickets")) + " عدد");

        } catch (Exception e) {

            Log.i(BaseActivity.TAG, App.errorMessage(e));

        }

        // Without a reseller key the fixed default label is shown. With one, the name comes from
        // the reseller object, and any exception shows noneExist.
        try {
            String reseller = "درگاه آنلاین";
            if(object.has("reseller")) {
                JSONObject seller = object.getJSONObject("reseller");
                reseller = seller.getString("name") + " " + seller.getString("family");

                // Joining name and family with a space gives " " when both are empty. Trimming
                // makes the empty check true, so the label falls back to mobile.
                if(reseller.trim().equals(""))
                    reseller = seller.getString("mobile");
            }
            holder.reseller.setText(reseller);
        } catch (Exception e) {
            holder.reseller.setText(noneExist);
        }

        try {
            // The buyer uses the same name, family, then mobile fallback. Unlike the reseller,
            // user is required here, and without it the label is noneExist.
            JSONObject user = object.getJSONObject("user");
            String name = user.getString("name") + " " + user.getString("family");

            if(name.trim().equals(""))
                name = user.getString("mobile");

            holder.name.setText(name);

        } catch (Exception e) {
            holder.name.setText(noneExist);
        }

    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = App.inflater.inflate(R.layout.single_order_layout, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public OrderAdapter addItem(JSONObject object) {
        items.add(object);

        return this;
    }

    /**
     * Appends to the current items without clearing them. Elements that aren't objects are
     * skipped, then the whole list is refreshed.
     */
    public OrderAdapter addItems(JSONArray array) {

        int length = array.length();

        for(int i = 0; i < length; i++) {
            try {
                addItem(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        notifyDataSetChanged();

        return this;
    }

    /**
     * Returns this so calls can be chained, e.g. clear().addItems(array), which refreshes once.
     */
    public OrderAdapter clear() {
        items.clear();
        return this;
    }

}
