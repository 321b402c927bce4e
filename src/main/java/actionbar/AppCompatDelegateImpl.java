/*
 * Carries out AppCompatDelegate calls against one window, taken from an activity or from a dialog.
 * Content-view calls, feature requests and view lookups go straight to that window. The action bar
 * exists only after setSupportActionBar gets a Toolbar; from then on, title changes, configuration
 * changes and menu refreshes go to it. The options menu is filled only when an activity is
 * present, because the menu callbacks belong to the activity.
 */
package actionbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

/**
 * Does the delegate's work on the window of its activity or dialog. Only an activity carries an
 * options menu, which lives in the toolbar set as its action bar.
 */
class AppCompatDelegateImpl extends AppCompatDelegate {
    private final Context context;
    private final Window window;
    @Nullable
    private final Activity activity;
    private ToolbarActionBar actionBar;
    private MenuInflater menuInflater;

    AppCompatDelegateImpl(@NonNull Activity activity, ActionModeProvider callback) {
        this.context = activity;
        this.window = activity.getWindow();
        this.activity = activity;
    }

    /**
     * A dialog has no activity, so the later toolbar gets no menu or navigation wiring and
     * invalidateOptionsMenu does nothing.
     */
    AppCompatDelegateImpl(@NonNull Dialog dialog, ActionModeProvider callback) {
        this.context = dialog.getContext();
        this.window = dialog.getWindow();
        this.activity = null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // The inflater is built lazily and cached, so every caller gets the same instance.
        if (menuInflater == null) menuInflater = new MenuInflater(context);
        return menuInflater;
    }

    @Override
    public ActionBar getSupportActionBar() {
        return actionBar;
    }

    @Override
    public void setContentView(View v) {
        window.setContentView(v);
    }

    @Override
    public void setContentView(int resId) {
        window.setContentView(resId);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        window.setContentView(v, lp);
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        window.addContentView(v, lp);
    }

    @Override
    @SuppressWarnings("TypeParameterUnusedInFormals")
    public <T extends View> T findViewById(int id) {
        return window.findViewById(id);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (actionBar != null) actionBar.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPostResume() {
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        // The window's current title becomes the toolbar title. Passing null drops the action bar,
        // and title calls then return to the window. The menu is filled right away so the new
        // toolbar shows the options menu without waiting for a refresh.
        actionBar = toolbar == null ? null : new ToolbarActionBar(toolbar, activity, window.getAttributes().getTitle());
        invalidateOptionsMenu();
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        return window.requestFeature(featureId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to exactly one place: the toolbar if there is one, otherwise the window.
        if (actionBar != null) actionBar.setWindowTitle(title);
        else window.setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in onCreate is paired with removal in onDestroy, so only live delegates
        // stay in the active set.
        addActiveDelegate(this);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        removeActiveDelegate(this);
        if (actionBar != null) actionBar.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void invalidateOptionsMenu() {
        // Both checks matter: ToolbarActionBar.fillMenu calls into the activity and needs one to
        // be present.
        if (actionBar != null && activity != null) actionBar.fillMenu();
    }
}
