/*
 * Spinner adapter of Country items, each shown as its toString(); the constructor sets the
 * closed-row layout and the drop-down row layout from the platform's stock spinner layouts.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import in.fortytwo42.iam.models.Country;

/**
 * The country spinner's items, shown as Country.toString(); filled from countries.dat by
 * CreateAccountFragment.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
