/*
 * Fluent builder for a bottom sheet shown over App.activity. show inflates the layout, fills in
 * the title, message and button labels that were set, wires the show and dismiss callbacks, and
 * gives the listener onViewCreated before the sheet appears. Button clicks are not wired here;
 * DialogUtil.onShow does that.
 */
package ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ir.calrano.ticketadminqazvinticket.App;
import ir.calrano.ticketadminqazvinticket.R;

/**
 * A bottom sheet on App.activity. Its default layout shows the title, the message and the
 * R.id.accept / R.id.reject buttons; another layout can be given instead.
 */
public class BottomDialog {

    public interface ConfirmDialogListener {
        default void onViewCreated(BottomDialog dialog) {
        }

        default void onShow() {
        }

        default void onHide() {
        }

        default void onConfirm() {
        }

        default void onCancel() {
        }
    }

    private String confirmText, cancelText, title, message;
    private int layout = R.layout.bottom_dialog;
    /**
     * The default listener does nothing for every event, so show never needs a null check.
     */
    private ConfirmDialogListener listener = new ConfirmDialogListener() {
    };
    private BottomSheetDialog dialog;

    public BottomDialog confirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    public BottomDialog cancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public BottomDialog title(String title) {
        this.title = title;
        return this;
    }

    public BottomDialog message(String message) {
        this.message = message;
        return this;
    }

    public BottomDialog layout(int layout) {
        this.layout = layout;
        return this;
    }

    public BottomDialog listener(ConfirmDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public BottomDialog show() {
        dialog = new BottomSheetDialog(App.activity);
        // A fresh dialog is built on every show, so dismiss affects only the sheet from the most
        // recent call.
        dialog.setContentView(App.activity.getLayoutInflater().inflate(layout, null));
        setText(R.id.title, title);
        setText(R.id.message, message);
        setText(R.id.accept, confirmText);
        setText(R.id.reject, cancelText);
        dialog.setOnShowListener(d -> listener.onShow());
        dialog.setOnDismissListener(d -> listener.onHide());
        // Called after the texts are set but before the sheet is displayed, so the listener can
        // change views or attach click handlers first.
        listener.onViewCreated(this);
        dialog.show();
        return this;
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        // A missing view or an unset text leaves the layout's own text in place, so a custom
        // layout does not need all four ids.
        if (view != null && text != null) view.setText(text);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    @SuppressWarnings("TypeParameterUnusedInFormals")
    public <T extends View> T findViewById(int id) {
        // dialog exists only after show, so views can be looked up only from onViewCreated onward.
        return dialog.findViewById(id);
    }
}
