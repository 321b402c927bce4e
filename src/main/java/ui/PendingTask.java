/*
 * Shows a bare spinning ProgressBar in a dialog over App.activity until dismiss is called.
 */
package ui;

import android.app.Dialog;
import android.widget.ProgressBar;

import ir.calrano.ticketadminqazvinticket.App;

/**
 * A small progress dialog on App.activity while a request is under way.
 */
public class PendingTask {
    private Dialog dialog;

    /**
     * cancelable decides whether the back key or a tap outside can close the spinner. Each call
     * builds a new dialog, so dismiss closes only the latest one.
     */
    public PendingTask show(boolean cancelable) {
        dialog = new Dialog(App.activity);
        dialog.setContentView(new ProgressBar(App.activity));
        dialog.setCancelable(cancelable);
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
