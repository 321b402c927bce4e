/*
 * Formats pie slice values through ValueFormatterHelper with the locale's decimal separator: a
 * slice's label when present, else its value with zero decimal digits.
 */
package formatter;

import lecho.lib.hellocharts.model.SliceValue;

public class DefaultValueFormatter implements ValueFormatter {
    private ValueFormatterHelper helper;

    public DefaultValueFormatter() {
        this.helper = new ValueFormatterHelper();
        this.helper.initDecimalSeparator();
    }

    @Override
    public int format(char[] formattedValue, SliceValue item) {
        return this.helper.format(formattedValue, item.getValue(), item.getLabelAsChars());
    }

    @Override
    public int formatChartValue(char[] formattedValue, SliceValue value) {
        return format(formattedValue, value);
    }
}
