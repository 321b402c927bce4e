/*
 * Base for every screen. It adds the toolbar-capable AppActivity and keeps App.activity pointing
 * at the screen that was last created or resumed, which is where BottomDialog and PendingTask
 * attach their windows.
 */
package base;

import android.os.Bundle;

import actionbar.AppActivity;

import ir.calrano.ticketadminqazvinticket.App;

/**
 * Every screen's base: App.activity points at the screen that was last created or resumed.
 */
public class BaseActivity extends AppActivity {
    public static final String TAG = "TicketAdmin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting it again on resume puts App.activity back on this screen when the user returns
        // to it.
        App.activity = this;
    }

    public void saveUser(String name, String family, String mobile, String email, String hash) {
        // Only these five fields are written; id code, gender and avatar keep whatever value they
        // had before.
        App.hashProvider.setName(name).setFamily(family).setMobile(mobile).setEmail(email).setHash(hash);
    }
}
