/*
 * Provides the abstract delegate through which an activity or dialog forwards its lifecycle,
 * content view, menu and toolbar calls. The create methods return an AppCompatDelegateImpl for
 * either kind of host. A static registry keeps live delegates as weak references in an ArraySet.
 * Every change to the registry goes through cleanUpDelegates under one lock, which also drops
 * entries whose delegate has been garbage collected.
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

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppCompatDelegate {
    // -100 means no night mode has been set
    private static int localNightMode = -100;

    /**
     * Weak references let a destroyed host's delegate be collected even if it was never removed
     * from this set.
     */
    private static final ArraySet<WeakReference<AppCompatDelegate>> activeDelegates
            = new ArraySet<>();

    private static final Object lock = new Object();

    /**
     * Package-private, so subclasses can only come from this package.
     */
    AppCompatDelegate() {
        // no-op
    }

    @SuppressWarnings("WeakerAccess")
    static void addActiveDelegate(@NonNull AppCompatDelegate delegate) {
        synchronized (lock) {
            // Drop stale entries and any earlier entry for this delegate before registering it
            cleanUpDelegates(delegate);

            // Each call wraps the delegate in a fresh WeakReference, and WeakReference compares by
            // identity, so ArraySet cannot spot duplicates itself. That is why the cleanup above
            // must run first.
            activeDelegates.add(new WeakReference<>(delegate));
        }
    }

    public static AppCompatDelegate create(@NonNull Activity activity,
                                           ActionModeProvider callback) {
        return new AppCompatDelegateImpl(activity, callback);
    }

    public static AppCompatDelegate create(@NonNull Dialog dialog,
                                           ActionModeProvider callback) {
        return new AppCompatDelegateImpl(dialog, callback);
    }

    public static int getDefaultNightMode() {
        return localNightMode;
    }

    static void removeActiveDelegate(@NonNull AppCompatDelegate delegate) {
        synchronized (lock) {
            cleanUpDelegates(delegate);
        }
    }

    // Removes the given delegate and any references that have been cleared
    private static void cleanUpDelegates(@NonNull AppCompatDelegate delegate) {
        // Both callers already hold this lock, and Java monitors are reentrant, so entering it
        // again does not block.
        synchronized (lock) {
            final Iterator<WeakReference<AppCompatDelegate>> it = activeDelegates.iterator();
            while (it.hasNext()) {
                // get returns null once the delegate has been collected, and such entries are
                // removed too.
                final AppCompatDelegate activeDelegate = it.next().get();
                if (activeDelegate == delegate || activeDelegate == null) {
                    it.remove();
                }
            }
        }
    }

    public abstract MenuInflater getMenuInflater();

    public abstract ActionBar getSupportActionBar();

    public abstract void setContentView(View v);

    public abstract void setContentView(int resId);

    public abstract void setContentView(View v, ViewGroup.LayoutParams lp);

    public abstract void addContentView(View v, ViewGroup.LayoutParams lp);

    @SuppressWarnings("TypeParameterUnusedInFormals")
    @Nullable
    public abstract <T extends View> T findViewById(@IdRes int id);

    public abstract void onPostCreate(Bundle savedInstanceState);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onPostResume();

    public abstract void setSupportActionBar(@Nullable Toolbar toolbar);

    public abstract boolean requestWindowFeature(int featureId);

    public abstract void setTitle(CharSequence title);

    /**
     *  @deprecated use {@link #wrapBaseContext(Context)} instead
     */
    @Deprecated
    public void attachBaseContext(Context context) {

    }

    /**
     * Calls the deprecated attachBaseContext hook for subclasses that still override it, then
     * returns the same context unchanged.
     */
    @NonNull
    public Context wrapBaseContext(@NonNull Context context) {
        attachBaseContext(context);
        return context;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void invalidateOptionsMenu();

    public void setTheme(@StyleRes int themeResId) {
    }

    /**
     * Reports the same unset value as the static default.
     */
    public int getLocalNightMode() {
        return -100;
    }
}
