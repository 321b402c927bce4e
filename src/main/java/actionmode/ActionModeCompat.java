package actionmode;

/**
 * An action mode started through an ActionModeProvider.
 */
public abstract class ActionModeCompat {

    public interface ActionModeCallback {
    }
}
