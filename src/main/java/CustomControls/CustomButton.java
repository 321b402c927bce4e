/*
 * Button that replaces any typeface given by its layout attributes with the shared
 * App.fontNumeric, applied right after the parent constructor runs.
 */
package CustomControls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ir.calrano.ticketadminqazvinticket.App;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        setTypeface(App.fontNumeric);
    }

}
