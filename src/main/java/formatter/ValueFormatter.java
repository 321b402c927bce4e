/*
 * Pie chart formatter with one method writing a slice into a buffer.
 */
package formatter;

import lecho.lib.hellocharts.formatter.PieChartValueFormatter;
import lecho.lib.hellocharts.model.SliceValue;

public interface ValueFormatter extends PieChartValueFormatter {
    int format(char[] buffer, SliceValue pieItem);
}
