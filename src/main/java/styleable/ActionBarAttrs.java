package styleable;

/**
 * The attributes ActionBar.LayoutParams reads from XML, and their indexes.
 */
public final class ActionBarAttrs {
    public static final int[] ATTRS = {android.R.attr.layout_gravity};
    public static final int GRAVITY = 0;
}
