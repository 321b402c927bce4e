/*
 * Lists session objects as buttons labeled with their tsTxt field and reports the tapped one's id
 * to a registered listener. setItems replaces the list and refreshes it. The click handler reads
 * the listener field at click time, so setListener works whether it is called before or after
 * binding.
 */
package adapters;

import CustomControls.CustomButton;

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

public class SansAdapter extends RecyclerView.Adapter<SansAdapter.SansViewHolder> {

    public static class SansViewHolder extends RecyclerView.ViewHolder {

        public SansViewHolder(View view) {
            super(view);
            sansButton = view.findViewById(R.id.btnSans);
        }

        CustomButton sansButton;

    }

    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Optional. While it is null, button clicks do nothing.
     */
    private SansSelectListener listener;

    public interface SansSelectListener {
        void onSansSelected(int sansId);
    }

    public void setListener(SansSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SansViewHolder holder, int position){

        final JSONObject object = items.get(position);

        // If tsTxt is missing, the catch only logs it. The button keeps the label and click
        // handler from its previous binding.
        try {

            holder.sansButton.setText(object.getString("tsTxt"));
            // The handler captures this row's object and reads its id only when clicked. A missing
            // id is silently ignored.
            holder.sansButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(listener != null) {
                            listener.onSansSelected(object.getInt("id"));
                        }

                    } catch (JSONException e) {
                    }
                }
            });

        } catch (Exception e) {
            Log.i(BaseActivity.TAG, App.errorMessage(e));
        }

    }

    @Override
    public SansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = App.inflater.inflate(R.layout.single_sans_layout, parent, false);
        return new SansViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SansAdapter addItem(JSONObject object) {
        items.add(object);

        return this;
    }

    /**
     * Replaces the list. Elements that aren't objects are skipped, then the RecyclerView is
     * refreshed once.
     */
    public SansAdapter setItems(JSONArray array) {

        int length = array.length();

        items.clear();

        for(int i = 0; i < length; i++) {
            try {
                addItem(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        notifyDataSetChanged();

        return this;
    }

}
