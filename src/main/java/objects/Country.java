/*
 * Loads country records from a semicolon-separated raw resource and keeps only those whose ISO2
 * code appears in a string-array resource; it then answers lookups by name or by code over that
 * list. fetchCountries is the single source of data. continentByCountry and countryFromISO2 each
 * call it with type 0, so they re-read and re-parse the whole resource on every call. loadImage
 * shows a per-country GIF from the cache folder; on a miss it hands the work to
 * CountryImageGrabber, and the nested LoadImageDelegate supplies the activity whose UI thread
 * receives the finished image.
 */
package objects;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import gr.iqs.iqtaxi_azure.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import misc.CacheStorage;

import views.CountryImageGrabber;

public class Country {

    private String id;
    private String continent;
    private String name;

    private String capital;
    private String iso2;
    private String iso3;
    private String ioc;
    private String tld;
    private String currency;
    private String phone;
    private String utc;
    private String name_de;
    private String capital_de;

    /**
     * Package-private; fetchCountries passes the resource's first thirteen columns in exactly this
     * order, so any change to the column order in the file must be matched here.
     */
    Country(String id, String continent, String name, String capital, String iso2, String iso3, String ioc, String tld,
            String currency, String phone, String utc, String name_de, String capital_de){

        this.id = id;
        this.continent = continent;
        this.name = name;
        this.capital = capital;
        this.iso2 = iso2;
        this.iso3 = iso3;
        this.ioc = ioc;
        this.tld = tld;
        this.currency = currency;
        this.phone = phone;
        this.utc = utc;
        this.name_de = name_de;
        this.capital_de = capital_de;
    }


    /**
     * Builds the list in file order. type picks the allowed-code array: 3 and 4 use langListNew,
     * while 1, 2 and every other value, including the 0 passed by the lookups below, use
     * availableLanguages; a null type fails on unboxing before the switch.
     */
    public static ArrayList<Country> fetchCountries(Context ctx, Integer type){

        String[] iso2Array = new String[0];
        switch (type){
            case 1:
                iso2Array = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
            case 2:
                iso2Array = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
            case 3:
                iso2Array = ctx.getResources().getStringArray(R.array.langListNew);
                break;
            case 4:
                iso2Array = ctx.getResources().getStringArray(R.array.langListNew);
                break;
            default:
                iso2Array = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
        }
        // Copied into a list only to use contains, which is exact and case-sensitive: if the array
        // holds "GR", a row whose iso2 column is "gr" is dropped.
        ArrayList<String> iso2Codes = new ArrayList<>(iso2Array.length);
        for (String c : iso2Array){
            iso2Codes.add(c);
        }

        ArrayList<Country> countries = new ArrayList<>();

        BufferedReader br = null;

        try {

            InputStream is = ctx.getResources().openRawResource(R.raw.countrylist);

            // Decoded explicitly as UTF-8 rather than the platform default charset.
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String sCurrentLine;

            int line = 0;
            while ((sCurrentLine = br.readLine()) != null) {

                // split drops trailing empty strings, so each data row needs thirteen entries with
                // a non-empty last column; fewer throws ArrayIndexOutOfBoundsException, which the
                // IOException handler below does not catch.
                String []comps = sCurrentLine.split(";");
                // the first line is the header
                if (line>0){
                    Country c = new Country(comps[0], comps[1], comps[2], comps[3], comps[4], comps[5], comps[6], comps[7], comps[8],comps[9],comps[10],comps[11],comps[12]);
                    if (iso2Codes.contains(c.getIso2())){
                        countries.add(c);
                    }
                }
                line++;
            }

        } catch (IOException e) {
            // On a read error the rows parsed so far are still returned, so callers get a partial
            // or empty list rather than an exception.
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped resource stream.
            try {
                if (br != null)br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return countries;
    }

    /**
     * Case-insensitive substring match on the name column, and the first hit in file order wins:
     * "gree" would match a row named "Greece". With no hit, or an empty filtered list, the result
     * stays "EUROPE". An empty country_name matches the first row, and null throws.
     */
    public static String continentByCountry(String country_name, Context con){
        String continent = "EUROPE";

        ArrayList<Country> countries = Country.fetchCountries(con, 0);
        for (Country c : countries){
            if (c.getName().toLowerCase().contains(country_name.toLowerCase())){
                continent = c.getContinent();
                break;
            }
        }

        return continent;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCapital() {
        return capital;
    }

    public void setCapital(String capital) {
        this.capital = capital;
    }

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getIso3() {
        return iso3;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }

    public String getIoc() {
        return ioc;
    }

    public void setIoc(String ioc) {
        this.ioc = ioc;
    }

    public String getTld() {
        return tld;
    }

    public void setTld(String tld) {
        this.tld = tld;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUtc() {
        return utc;
    }

    public void setUtc(String utc) {
        this.utc = utc;
    }

    public String getName_de() {
        return name_de;
    }

    public void setName_de(String name_de) {
        this.name_de = name_de;
    }

    public String getCapital_de() {
        return capital_de;
    }

    public void setCapital_de(String capital_de) {
        this.capital_de = capital_de;
    }


    public interface LoadImageDelegate {
        Activity activity();
    }

    /**
     * The cache file name is the lowercased ISO2 code plus .gif, so iso2 "GR" maps to gr.gif under
     * the cache root; Locale.US keeps the lowercasing independent of the device language.
     */
    public void loadImage(ImageView iv, LoadImageDelegate delegate) {

        File file = new File(CacheStorage._StorageSDCacheRootFolder + "/" + this.getIso2().toLowerCase(Locale.US) + ".gif");

        // A cached file is shown at once, on the caller's thread.
        if (file.exists()) {
            iv.setImageURI(Uri.fromFile(file));
        } else {

            // On a miss the grabber gets the view, the target file and this country; the callback
            // posts the view update through the delegate's activity, because Android views may
            // only be changed on the UI thread.
            CountryImageGrabber cig = new CountryImageGrabber(iv, file, this, new CountryImageGrabber.CountryImageGrabberDelegate() {
                @Override
                public void grabbingFinished(final File file, final ImageView iv) {

                    delegate.activity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv.setImageURI(Uri.fromFile(file));
                        }
                    });

                }
            });
            cig.start();

        }
    }

    /**
     * Tries an exact case-insensitive ISO2 match first, then an exact case-insensitive name match,
     * so "gr" and "GREECE" could both find the same row; returns null when neither matches. Only
     * countries that pass the availableLanguages filter of fetchCountries with type 0 can be
     * found.
     */
    public static Country countryFromISO2(Context context, String iso2) {

        ArrayList<Country> countries = fetchCountries(context, 0);
        Country rval = null;
        for (Country c : countries){
            if (c.getIso2().equalsIgnoreCase(iso2)){
                return c;
            }
        }

        // fall back to matching by country name
        for (Country c : countries){
            if (c.getName().equalsIgnoreCase(iso2)){
                return c;
            }
        }

        return rval;
    }

}
