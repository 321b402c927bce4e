package formatter;

import model.PieItem;

public interface ValueFormatter {
    /**
     * Fills the buffer for one item and returns how many chars were written.
     */
    int format(char[] buffer, PieItem pieItem);
}
