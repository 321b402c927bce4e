/*
 * Static helper that gives a BottomDialog its accept and reject behaviour.
 */
package ui;

import ir.calrano.ticketadminqazvinticket.R;

public final class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Wires a dialog's accept and reject buttons to the listener; either one closes the dialog.
     */
    public static void onShow(BottomDialog.ConfirmDialogListener listener, BottomDialog dialog) {
        // The layout must contain both R.id.accept and R.id.reject. Each click tells the listener
        // first and then closes the sheet, which also triggers onHide.
        dialog.findViewById(R.id.accept).setOnClickListener(view -> {
            listener.onConfirm();
            dialog.dismiss();
        });
        dialog.findViewById(R.id.reject).setOnClickListener(view -> {
            listener.onCancel();
            dialog.dismiss();
        });
    }
}
