/*
 * Adapts a Toolbar to the ActionBar interface. When an activity is given, the constructor routes
 * the toolbar's menu-item clicks and its navigation click into the activity's
 * onOptionsItemSelected. fillMenu rebuilds the toolbar menu from the activity's options-menu
 * callbacks, and the up arrow is shown or hidden with setDisplayHomeAsUpEnabled.
 */
package actionbar;

import android.app.Activity;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.Toolbar;

/**
 * An action bar over a Toolbar: the toolbar's menu holds the activity's options menu, and its item
 * clicks and its navigation (up) click, as android.R.id.home, reach onOptionsItemSelected.
 */
class ToolbarActionBar extends ActionBar {
    private final Toolbar toolbar;
    @Nullable
    private final Activity activity;

    ToolbarActionBar(Toolbar toolbar, @Nullable Activity activity, CharSequence title) {
        this.toolbar = toolbar;
        this.activity = activity;
        toolbar.setTitle(title);
        if (activity != null) {
            ActionMenuItem home = new ActionMenuItem(toolbar.getContext(), 0, android.R.id.home, 0, 0, title);
            toolbar.setOnMenuItemClickListener(activity::onOptionsItemSelected);
            toolbar.setNavigationOnClickListener(view -> activity.onOptionsItemSelected(home));
        }
    }

    /**
     * Rebuilds the toolbar's menu from the activity's onCreateOptionsMenu.
     */
    void fillMenu() {
        Menu menu = toolbar.getMenu();
        menu.clear();
        // The menu is cleared first so repeated refreshes do not stack duplicate items.
        // onPrepareOptionsMenu runs only when onCreateOptionsMenu returns true, as the platform's
        // own menu flow does.
        if (activity.onCreateOptionsMenu(menu)) activity.onPrepareOptionsMenu(menu);
    }

    @Override
    public int getHeight() {
        return toolbar.getHeight();
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (showHomeAsUp) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
        } else {
            // A null icon removes the navigation button, so no up click can arrive.
            toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void setWindowTitle(CharSequence title) {
        toolbar.setTitle(title);
    }
}
