package formatter;

import lecho.lib.hellocharts.model.SliceValue;

public class DefaultValueFormatter implements ValueFormatter {
    private ValueFormatterHelper helper;

    public DefaultValueFormatter() {
        ValueFormatterHelper valueFormatterHelper = new ValueFormatterHelper();
        this.helper = valueFormatterHelper;
        // The locale's decimal separator is read once, here, so a later locale change is not
        // picked up.
        valueFormatterHelper.initDecimalSeparator();
    }

    @Override // formatter.ValueFormatter
    public int format(char[] formattedValue, SliceValue item) {
        return this.helper.format(formattedValue, item.getValue(), item.getLabelAsChars());
    }

    @Override // lecho.lib.hellocharts.formatter.PieChartValueFormatter
    public int formatChartValue(char[] formattedValue, SliceValue value) {
        return format(formattedValue, value);
    }
}
