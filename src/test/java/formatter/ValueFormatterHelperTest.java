/*
 * Checks that the value formatters write their text into the tail of a char buffer and return its
 * length. The text is therefore read back from the buffer's end. A second test checks that a label
 * longer than the buffer is cut to fit.
 */
package formatter;

import static org.junit.Assert.assertEquals;

import lecho.lib.hellocharts.model.SliceValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatterHelperTest {

    private static String formatted(char[] buffer, int length) {
        // The text fills the buffer's last length chars; with the 64-char buffer and "12.5"
        // (length 4) it starts at index 60.
        return new String(buffer, buffer.length - length, length);
    }

    @Test
    public void withoutLabelTheNumberEndsAtTheLastSlot() {
        ValueFormatterHelper helper = new ValueFormatterHelper();
        char[] buffer = new char[64];
        int length = helper.format(buffer, 12.5f, 1, null);
        assertEquals("12.5", formatted(buffer, length));
        length = new DefaultValueFormatter().format(buffer, new SliceValue(7f));
        assertEquals("7", formatted(buffer, length));
    }

    @Test
    public void overlongLabelKeepsItsFirstChars() {
        char[] buffer = new char[4];
        // A 6-char label in a 4-char buffer gives length 4, and the buffer then holds the label's
        // first four characters.
        int length = new ValueFormatterHelper().format(buffer, 0f, "123456".toCharArray());
        assertEquals(4, length);
        assertEquals("1234", new String(buffer));
    }
}
