/*
 * A themed dialog whose content is a layout id, with a listener that learns when the views exist
 * and when the dialog closes.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Shows its layout; the listener hears onCreated once the views exist and onDismiss when closed.
 */
public class SansPickerDialog extends Dialog {

    public interface SansPickerListener {
        void onCreated(SansPickerDialog dialog);

        void onDismiss();
    }

    private int layout;
    private SansPickerListener listener;

    public SansPickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public SansPickerDialog layout(int layout) {
        this.layout = layout;
        return this;
    }

    public SansPickerDialog listener(SansPickerListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // layout and listener must both be set before the first show, because onCreate uses them
        // then. onCreated runs after setContentView, so the listener can find the dialog's views.
        setOnDismissListener(dialog -> listener.onDismiss());
        listener.onCreated(this);
    }
}
