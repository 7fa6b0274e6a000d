/*
 * Reads countries.dat from the app's assets, one Country per line, each given its 0-based list
 * position. It checks that position 94 is India (+91). It also checks that every calling code has
 * exactly one country with priority 0.
 */
package in.fortytwo42.iam.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountriesAssetTest {
    @Test
    public void defaultPositionIsIndiaAndEachCodeHasOneMainCountry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("countries.dat"), "UTF-8"));
        List<Country> countries = new ArrayList<>();
        for (String line; (line = reader.readLine()) != null; ) {
            // countries.size() before the add is the new entry's index, so the first line gets
            // position 0.
            countries.add(new Country(context, line, countries.size()));
        }
        // CreateAccountFragment selects position 94 and starts with the "+91" prefix.
        assertEquals("India (+91)", countries.get(94).toString());
        Map<Integer, Integer> mains = new HashMap<>();
        for (Country c : countries) {
            // Adds 1 per priority-0 country and 0 otherwise, so a code whose countries all have
            // other priorities still appears with a count of 0.
            mains.merge(c.getCountryCode(), c.getPriority() == 0 ? 1 : 0, Integer::sum);
        }
        // A count of 0 (no main country) or 2 and more (several) both fail here.
        for (int count : mains.values()) {
            assertEquals(1, count);
        }
    }
}
