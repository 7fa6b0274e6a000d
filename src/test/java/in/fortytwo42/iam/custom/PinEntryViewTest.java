/*
 * Checks that PinEntryView accepts six digits and calls its listener once, with "123456", when the
 * sixth arrives. The seventh appended digit is dropped and fires nothing.
 */
package in.fortytwo42.iam.custom;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinEntryViewTest {
    @Test
    public void firesOnceAtTheSixthDigit() {
        PinEntryView view = new PinEntryView(RuntimeEnvironment.getApplication());
        List<String> pins = new ArrayList<>();
        view.setOnPinEnteredListener(pins::add);
        for (char digit : "1234567".toCharArray()) view.getEditText().append(String.valueOf(digit));
        assertEquals(List.of("123456"), pins);
        assertEquals("123456", view.getText().toString());
        // getEditText returns a plain EditText, not a subclass of it.
        assertEquals(android.widget.EditText.class, view.getEditText().getClass());
    }
}
