package collections;

import java.util.ArrayList;

/**
 * The delegates currently registered with AppCompatDelegate.
 */
public class ActiveDelegateList<E> extends ArrayList<E> {
}
