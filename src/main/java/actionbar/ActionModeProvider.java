package actionbar;

import actionmode.ActionModeCompat;

/**
 * Starts action modes and is told when they begin and end.
 */
public interface ActionModeProvider
{
    ActionModeCompat startActionMode(ActionModeCompat.ActionModeCallback actionModeCallback);

    void onActionModeStarted(ActionModeCompat mode);

    void onActionModeFinished(ActionModeCompat mode);
}
