package in.fortytwo42.iam.models;

import android.content.Context;

/**
 * One line of the countries.dat asset: "calling code;ISO code;priority;name". Priority 0 marks the main
 * country of a calling code that several countries share. num is the line's index in the file.
 */
public final class Country {

    private final String name;
    private final int countryCode;
    private final int priority;
    private final int num;

    public Country(Context context, String line, int num) {
        String[] fields = line.split(";", 4);
        this.countryCode = Integer.parseInt(fields[0].trim());
        this.priority = Integer.parseInt(fields[2].trim());
        this.name = fields[3];
        this.num = num;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    public int getPriority() {
        return priority;
    }

    public int getNum() {
        return num;
    }

    /** What the country spinner shows. */
    @Override
    public String toString() {
        return name + " (" + getCountryCodeStr() + ")";
    }
}
