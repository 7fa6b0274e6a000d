/*
 * Sets the country code to +91 and feeds PhoneNumberWatcher three texts: a bare number and a +91
 * number are not reported. A number with another calling code is reported once, without the
 * leading space it was typed with.
 */
package in.fortytwo42.iam.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberWatcherTest {
    @Test
    public void onlyANumberWithAnotherCallingCodeIsReported() {
        List<String> reported = new ArrayList<>();
        PhoneNumberWatcher watcher = new PhoneNumberWatcher(reported::add);
        watcher.setCountryCode("+91");
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(watcher);
        field.setText("9876543210");
        field.setText("+919876543210");
        field.setText(" +447911123456");
        assertEquals(Arrays.asList("+447911123456"), reported);
    }
}
