/*
 * Displays the activity_info layout and adds no logic of its own beyond setting it.
 */
package activities;

import android.os.Bundle;

import base.BaseActivity;

import ir.calrano.ticketadminqazvinticket.R;

public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }

}
