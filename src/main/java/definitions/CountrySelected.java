/*
 * Holds one selection in static fields, so every caller in the process shares it until it is
 * overwritten. Each setter replaces only its own field, so a partial update mixes values from two
 * picks.
 */
package definitions;

/**
 * Keeps the country last picked in the register country list.
 */
public class CountrySelected {

    /**
     * Starts false, with index 0 and the strings null, until a setter runs.
     */
    private static boolean country_selected;
    private static int country_index;
    private static String country_phone;
    private static String country_name;
    private static String country_iso2;

    public static void setCountry_selected(boolean selected) {
        country_selected = selected;
    }

    public static void setCountry_index(int index) {
        country_index = index;
    }

    public static void setCountry_phone(String phone) {
        country_phone = phone;
    }

    public static void setCountry_name(String name) {
        country_name = name;
    }

    public static void setCountry_iso2(String iso2) {
        country_iso2 = iso2;
    }
}
