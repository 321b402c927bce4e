/*
 * Shows ticket JSON objects, each with a check status, a selection box and check/uncheck buttons,
 * and passes user actions to a TicketActionListener. setItems replaces the list. onBindViewHolder
 * uses each item's checked value to set the status text, its color and which of the two buttons is
 * visible. It stores the box's state in the item's selected key. Every listener call carries the
 * row's barcode. Check and uncheck calls also pass the row's holder.
 */
package adapters;

import CustomControls.CustomButton;
import CustomControls.CustomTextView;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    public interface TicketActionListener {
        /**
         * Called with the new state when the user toggles a row's box, not when binding sets the
         * box.
         */
        void onCheckedChange(boolean isChecked, String barcode);
        /**
         * Called from the visible check button, with the holder bound at the moment of the click.
         */
        void onCheck(String barcode, TicketViewHolder holder);
        void onUncheck(String barcode, TicketViewHolder holder);
    }

    /**
     * Read at each event, so it can be set before or after binding. While it is null, every event
     * is dropped.
     */
    private TicketActionListener listener;

    public void setListener(TicketActionListener listener) {
        this.listener = listener;
    }

    /**
     * Each item is an object with name, checked, barcode, placement and ticket, plus a selected
     * flag that this adapter writes.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    public static class TicketViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public CustomTextView nameText,
                statusText,
                placementText,
                ticketText
        ;
        public CustomButton goCheckButton,
                goUncheckButton;

        public TicketViewHolder(View view) {
            super(view);

            checkBox = view.findViewById(R.id.select);
            ticketText = view.findViewById(R.id.ticket);
            placementText = view.findViewById(R.id.placement);
            statusText = view.findViewById(R.id.status);
            nameText = view.findViewById(R.id.name);
            goCheckButton = view.findViewById(R.id.btnGoCheck);
            goUncheckButton = view.findViewById(R.id.btnGoUncheck);
        }

    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position){

        final JSONObject object = items.get(position);

        try {
            holder.nameText.setText(object.getString("name"));

            // Any checked value above zero counts as checked: only the uncheck button shows and
            // the status is red. Zero or below shows the check button and green status.
            if(object.getInt("checked") > 0) {
                holder.goCheckButton.setVisibility(View.GONE);
                holder.goUncheckButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("چک شده");
                holder.statusText.setTextColor(App.appContext.getResources().getColor(R.color.colorRed));
            }else {
                holder.goCheckButton.setVisibility(View.VISIBLE);
                holder.goUncheckButton.setVisibility(View.GONE);
                holder.statusText.setText("چک نشده");
                holder.statusText.setTextColor(App.appContext.getResources().getColor(R.color.colorGreen));
            }

            // If barcode is missing, the exception skips the rest of the binding. Placement,
            // ticket, the box and the buttons then keep what they had from the previous binding.
            final String barcode = object.getString("barcode");

            holder.placementText.setText(object.getString("placement"));
            holder.ticketText.setText(object.getString("ticket"));
            // The box shows this row's own selection, kept in its item, since holders are reused.
            // The old listener is removed first so setting the box reports nothing.
            holder.checkBox.setOnCheckedChangeListener(null);
            // optBoolean returns false when selected is absent, so items start with the box
            // unchecked.
            holder.checkBox.setChecked(object.optBoolean("selected"));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                try {
                    // Writes the state into the item object itself, so it survives scrolling and
                    // rebinding.
                    object.put("selected", isChecked);
                } catch (JSONException ignored) {
                }
                if(listener != null) {
                    listener.onCheckedChange(isChecked, barcode);
                }
                }
            });

            holder.goCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // Passes the holder itself, giving the listener access to this row's
                        // views.
                        listener.onCheck(barcode, holder);
                    }
                }
            });

            holder.goUncheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onUncheck(barcode, holder);
                    }
                }
            });

        } catch (Exception e) {
            Log.i(BaseActivity.TAG, App.errorMessage(e));
        }

    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = App.inflater.inflate(R.layout.single_ticket_layout, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public TicketAdapter addItem(JSONObject object) {
        items.add(object);

        return this;
    }

    /**
     * Replaces every item, so selected flags stored on the old objects go with them. Elements that
     * aren't objects are skipped before a single refresh.
     */
    public TicketAdapter setItems(JSONArray array) {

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
