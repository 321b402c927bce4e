/*
 * A plain Activity that gets a toolbar-backed action bar by sending its content views, menu
 * inflater, options-menu refresh, title and lifecycle events through an AppCompatDelegate. The
 * delegate is created lazily on first use and then kept for the activity's whole life. Screens
 * call setSupportActionBar with a Toolbar, after which the options menu is built into that toolbar
 * and the window title goes onto it. Action modes are started through the action bar when there is
 * one.
 */
package actionbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

/**
 * An Activity whose content view, menu inflater, options menu and lifecycle go through an
 * AppCompatDelegate, which gives it a Toolbar as its action bar.
 */
public class AppActivity extends Activity implements ActionModeProvider {
    private AppCompatDelegate delegate;

    /**
     * Passes the activity twice, as the host and as the ActionModeProvider; every later call
     * reuses the same instance.
     */
    public AppCompatDelegate getDelegate() {
        if (delegate == null) delegate = AppCompatDelegate.create(this, this);
        return delegate;
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate hears onCreate before the framework does, so it is registered as active
        // before any subclass code in onCreate runs.
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Unlike onCreate, the delegate is told after super here, so the activity's own
        // post-create work is already done.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDelegate().onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getDelegate().onSaveInstanceState(outState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Once a toolbar has been set, the delegate shows the new title on that toolbar rather
        // than on the window.
        getDelegate().setTitle(title);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback actionModeCallback) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar no action mode is started, and callers get null.
        return actionBar != null ? actionBar.startActionMode(actionModeCallback) : null;
    }

    /**
     * Both action-mode notifications are intentionally empty and only satisfy ActionModeProvider.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
    }
}
