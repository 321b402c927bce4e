/*
 * Defines the action bar contract for this package as a base class. Its optional features do
 * nothing by default and return false or null. Only the height, home-as-up and window title
 * methods are left abstract for subclasses. The nested LayoutParams adds a gravity to margin
 * layout params, taken from XML or copied from another instance.
 */
package actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.R;
import androidx.appcompat.view.ActionMode;

public abstract class ActionBar
{
    /**
     * Gravity starts at NO_GRAVITY, and each constructor decides whether to replace it.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(@NonNull Context c, AttributeSet attrs) {
            super(c, attrs);

            // Reads android:layout_gravity from the ActionBarLayout styleable and falls back to
            // NO_GRAVITY when it is absent. The TypedArray is recycled right after because it is a
            // pooled resource.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
            this.gravity = a.getInt(R.styleable.ActionBarLayout_android_layout_gravity, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            // Views sized in code get a vertically centred, start-aligned default instead of
            // NO_GRAVITY.
            this.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }

        /**
         * Copying from another action bar LayoutParams keeps its gravity as well as its size and
         * margins.
         */
        public LayoutParams(LayoutParams source) {
            super(source);
            this.gravity = source.gravity;
        }

        /**
         * Plain layout params carry no gravity, so the field keeps its NO_GRAVITY initial value.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public interface OnMenuVisibilityListener {
        void onMenuVisibilityChanged(boolean isVisible);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public abstract static class Tab {
        public abstract CharSequence getText();
        public abstract View getCustomView();
        public abstract Drawable getIcon();
        public abstract CharSequence getContentDescription();
        public abstract void select();
    }

    public Context getThemedContext() {
        return null;
    }

    public boolean isShowing() {
        return false;
    }

    public boolean isHideOnContentScrollEnabled() {
        return false;
    }

    @SuppressWarnings("unused")
    public void setHideOnContentScrollEnabled(boolean hideOnContentScroll) {}

    @SuppressWarnings("unused")
    public abstract int getHeight();

    public boolean collapseActionView() {
        return false;
    }

    public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

    @SuppressWarnings("unused")
    public void setDisplayUseLogoEnabled(boolean useLogo) {

    }

    public void setSubtitle(CharSequence subtitle) {}

    public abstract void setWindowTitle(CharSequence title);

    /**
     * Returning null by default signals that no action mode was started.
     */
    public ActionMode startActionMode(@NonNull ActionMode.Callback callback) {
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {}

    void onDestroy() {}

    @SuppressWarnings("unused")
    public void setBackgroundVisible(boolean visible) {}

    public boolean hasExpandedActionView() {
        return false;
    }

    public boolean onKeyShortcut(int keyCode, KeyEvent ev) {
        return false;
    }

    /**
     * Overrides must call this base version, which consumes no key event on its own.
     */
    @CallSuper
    public boolean onMenuKeyEvent(KeyEvent event) {
        return false;
    }
}
