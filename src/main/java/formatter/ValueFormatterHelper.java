/*
 * Writes a number or label right-aligned into the end of a caller's char buffer, as hellocharts
 * formatters expect, and returns how many trailing chars were used. A number is laid out as
 * prefix, number, suffix at the buffer end. Here prefix and suffix are empty and fixedValue is
 * unset, so only the caller's digit count applies.
 */
package formatter;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ValueFormatterHelper {
    private char[] prefix = new char[0];
    private char[] suffix = new char[0];
    private int fixedValue = Integer.MIN_VALUE;
    private char decimalSeparator = '.';

    /**
     * Suffix fills the last suffix.length chars of the buffer.
     */
    public void writeSuffix(char[] formattedValue) {
        if (suffix.length > 0) {
            System.arraycopy(suffix, 0, formattedValue, formattedValue.length - suffix.length, suffix.length);
        }
    }

    public void initDecimalSeparator() {
        // Keeps '.' when the default format is not a DecimalFormat.
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            this.decimalSeparator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
        }
    }

    public int formatNumber(char[] formattedValue, float val, int length) {
        // Writes the number so it ends just before the suffix, with length digits after the
        // separator.
        return lecho.lib.hellocharts.util.FloatUtils.formatFloat(formattedValue, val, formattedValue.length - this.suffix.length, length, this.decimalSeparator);
    }

    /**
     * A non-null label replaces the number. A label longer than the buffer is cut to its first
     * buffer-length chars: 70 chars into a 64-char buffer copies chars 0..63 and returns 64.
     */
    public int format(char[] formattedValue, float val, int length, char[] label) {
        if (label != null) {
            int labelLength = label.length;
            if (labelLength > formattedValue.length) {
                Log.w("ValueFormatterHelper", "Label length is larger than buffer size(64chars), some chars will be skipped!");
                labelLength = formattedValue.length;
            }
            System.arraycopy(label, 0, formattedValue, formattedValue.length - labelLength, labelLength);
            return labelLength;
        }
        int numberLength = formatNumber(formattedValue, val, resolveLength(length));
        writeSuffix(formattedValue);
        writePrefix(formattedValue, numberLength);
        return numberLength + getPrefix().length + getSuffix().length;
    }

    public int format(char[] formattedValue, float val, char[] label) {
        // Digit count 0, unless fixedValue is set.
        return format(formattedValue, val, 0, label);
    }

    public char[] getSuffix() {
        return this.suffix;
    }

    public int resolveLength(int length) {
        // A non-negative fixedValue overrides every caller's digit count.
        return fixedValue >= 0 ? fixedValue : length;
    }

    public char[] getPrefix() {
        return this.prefix;
    }

    /**
     * Places the prefix right before the number. With a 64-char buffer, a 4-char number, a 1-char
     * suffix and a 2-char prefix, the prefix starts at 64-4-1-2=57.
     */
    public void writePrefix(char[] formattedValue, int valueLength) {
        if (prefix.length > 0) {
            System.arraycopy(prefix, 0, formattedValue, (formattedValue.length - valueLength) - this.suffix.length - prefix.length, prefix.length);
        }
    }
}
