/*
 * Text view that sets the shared App.fontBold typeface after the parent constructor runs,
 * replacing any typeface from its layout attributes.
 */
package CustomControls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ir.calrano.ticketadminqazvinticket.App;

public class CustomTextViewBold extends AppCompatTextView {

    public CustomTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        setTypeface(App.fontBold);
    }

}
