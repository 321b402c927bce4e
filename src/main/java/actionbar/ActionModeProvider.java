/*
 * Lets a host start action modes and hear when one starts or finishes.
 */
package actionbar;

import androidx.appcompat.view.ActionMode;

public interface ActionModeProvider
{
    ActionMode startActionMode(ActionMode.Callback actionModeCallback);

    void onActionModeStarted(ActionMode mode);

    void onActionModeFinished(ActionMode mode);
}
