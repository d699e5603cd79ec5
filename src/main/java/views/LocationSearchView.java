/*
 * Provides an address-entry widget: an auto-complete text field that geocodes typed text after a
 * pause or when the keyboard's Go action is pressed. It also has a hidden favorites spinner and a
 * more-options spinner whose rows open favorites, add the last address as a favorite, switch to a
 * Foursquare venue search, or clear the text. Picking a dropdown row stores the address in
 * lastAddress and reports it through the LocationSearchViewListener. Typing runs through a
 * TextWatcher that counts edits and posts a delayed Runnable on a Handler; the same Runnable is
 * rerun after a venue search to rebind the dropdown's clicks. The search centre lives in serverLat
 * and serverLng, and the venue lists lats, lngs, venuesList and final_addresses are read together
 * by index.
 */
package views;

import Adapters.SpinnerAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.CallTaxiDialogFragment;
import com.example.kostas.iqtaxi.GeneralUtils;
import com.example.kostas.iqtaxi.MapContainerFragment;
import com.google.android.gms.maps.model.LatLng;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import map.MapWrapper;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.GeocodingUtils;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>LocationSearchView</code> contains an <code>AutoCompleteTextView</code> where the user can type an address,
 * a <code>Spinner</code> with the user's favorites and a <code>Spinner</code> with more options.
 */
public class LocationSearchView extends RelativeLayout {

    Boolean favoritesPressed = false;
    private ImageView locationSearchViewMoreOptionsButton;
    /**
     * Holds the option rows; its adapter is rebuilt each time the more-options button is clicked,
     * and position 0 is the title row rather than an option.
     */
    private Spinner locationSearchViewMoreOptionsSpinner;

    /**
     * Read from the allowAddFavorite XML attribute, which defaults to true when attributes are
     * given; with the one-argument constructor it stays false, so the add-to-favorites row is left
     * out.
     */
    private boolean allowAddFavorite;

    /**
     * The most recently chosen or set address: written by dropdown picks and setAddress, read by
     * the add-to-favorites row and getAddress, and read from another instance through its pick_up
     * link.
     */
    private Address lastAddress;



    /**
     * The <code>LocationSearchViewListener</code> that will handle various interactions with the
     * <code>LocationSearchView</code>.<br/>
     * This class gives inheriting objects the ability to handle various interactions with the
     * <code>LocationSearchView</code>
     */
    public static abstract class LocationSearchViewListener {

        /**
         * Forwarded from the text field's first TextWatcher before each change; unlike the
         * abstract callbacks it does nothing unless overridden.
         */
        public void beforeTextChanged(LocationSearchView locationSearchView, CharSequence s, int start, int count, int after){
        }

        /**
         * This method will be called every time the <code>LocationSearchViewEditText</code> is touched.
         * @param locationSearchView The <code>LocationSearchView</code> that was touched.
         * @param v The <code>View</code> that received "touch" gesture.
         * @param event The <code>MotionEvent</code> describing the event.
         */

        public abstract void onTouch(LocationSearchView locationSearchView, View v, MotionEvent event);

        /**
         * Called when a dropdown row is chosen, with the chosen address and the whole list it came
         * from: the geocoder results, or for a venue the reverse-geocoded addresses around it.
         */
        public abstract void onSearchResultSelected(LocationSearchView locationSearchView,Address address, List<Address> resultList);

        /**
         * Called from the favorites spinner for any row other than the title row and the empty
         * placeholder favorite.
         */
        public abstract void onFavoriteSelected(LocationSearchView locationSearchView, Favorite favorite);
        /**
         * Called after the no-favorites alert has run its callback, when the favorites lookup
         * produced nothing usable.
         */
        public abstract void onNoFavoritesFound(LocationSearchView locationSearchView);

    }

    /**
     * May stay null; each place that forwards an event checks it first.
     */
    private LocationSearchViewListener locationSearchViewListener;

    public void setLocationSearchViewListener(LocationSearchViewListener locationSearchViewListener){
        this.locationSearchViewListener = locationSearchViewListener;
    }

    /** The <code>LocationSearchView</code>'s <code>EditText</code>. */
    private AutoCompleteTextView locationSearchSearchEditText;

    /** The <code>LocationSearchView</code>'s <code>Spinner</code> for favorites. */
    private Spinner locationSearchViewFavoriteSpinner;

    // foursquare variables


    Geocoder geocoder;
    List<Address> addresses;


    ArrayAdapter myAdapter;

    /**
     * Centre of the venue search, shared by the Go handler, the text watcher, foursquare_search
     * and FoursquareTask; the pair 0.0, 0.0 is treated as not yet known.
     */
    double serverLat;
    double serverLng;

    /**
     * Category text of the venue being parsed; when a venue lists several categories, the last one
     * read wins.
     */
    String name_category;

    /**
     * Another LocationSearchView, set by sendPickup, whose address is copied into the search
     * centre on each edit.
     */
    LocationSearchView pick_up;

    //variables to get location
    Location location;

    // constant default latitude and longtitude
    final String latitude = "40.7463956";
    final String longtitude = "-73.9852992";







    // coordinates of the Foursquare venues
    ArrayList lats = new ArrayList();
    /**
     * Latitudes and longitudes of the parsed venues, replaced on each parse and read by index
     * alongside venuesList during reverse geocoding.
     */
    ArrayList lngs = new ArrayList();
    /**
     * Switches the delayed-search Runnable and the Go key to venue mode; set by the Foursquare row
     * and cleared once a venue is picked or Go is pressed.
     */
    public boolean foursquare_enabled;

    /**
     * One reverse-geocoded address list per venue, in dropdown order; a venue click takes the
     * first address of the list at the clicked position.
     */
    ArrayList<List<Address>> final_addresses;

    /**
     * True only while the keyboard action handler runs; while it is set, text changes schedule no
     * delayed search.
     */
    public boolean actionTriggered = false;

    /** The check run after typing; in Foursquare mode it makes the dropdown's clicks choose venues. */
    private Runnable input_finish_check;

    /** When the text was last edited: the check waits 1.5 s after it. */
    private final long[] last_text_edit = {0};

    /** The Foursquare searches' queue, made on the first one and kept. */
    private static RequestQueue queue;

    /**
     * Counts text changes, and a delayed search is scheduled only once it exceeds 2. setAddress
     * and favorite selection lower it so the programmatic text that follows does not search: with
     * status 1, the next setText raises it to 2 and nothing is scheduled.
     */
    public int actionTriggeredTimes;


    /**
     * Field initializers, including the empty options array and the lats and lngs lists, have run
     * by the time init is called.
     */
    public LocationSearchView(Context context) {
        super(context);
        init(context, null);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("1a", "1");
        init(context, attrs);
    }

    /**
     * Each constructor ends in init, which inflates the layout and wires every listener.
     */
    public LocationSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i("2a", "2");
        init(context, attrs);
    }

    /**
     * Inflates location_search_view into this layout, applies the XML attributes, builds the
     * options array in display order, and attaches the touch, text, item and editor listeners. The
     * listeners capture local state set up here, such as the Handler and selectedAddress.
     */
    private void init(final Context context, AttributeSet attrs) {
        /* Create view, configure it and add it to the hierarchy. */
        View view = LayoutInflater.from(context).inflate(R.layout.location_search_view, null);
        // The inflated root is added as the only child, so the findViewById calls below find its
        // views.
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        /* Get views. */
        final ImageView locationSearchViewImageView = (ImageView) findViewById(R.id.locationSearchViewImageView);
        final AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.locationSearchSearchEditText);

        /* Configure view from attributes. */
        if(attrs != null){
            // Attribute reads are wrapped so that a bad value is logged through GeneralUtils.debug
            // and the rest of init still runs; recycle in finally releases the TypedArray in
            // either case.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LocationSearchView);
            try {
                // A resource id of 0 means the attribute is absent, so the left image is hidden
                // instead.
                int leftImageID = a.getResourceId(R.styleable.LocationSearchView_locationSearchViewImage, 0);
                if(leftImageID != 0){
                    locationSearchViewImageView.setImageResource(leftImageID);
                }else{
                    locationSearchViewImageView.setVisibility(GONE);
                }
                int locationSearchViewHint = a.getResourceId(R.styleable.LocationSearchView_locationSearchViewHint,0);
                if(locationSearchViewHint != 0){
                    text.setHint(locationSearchViewHint);
                }
                // gets correct boolean xml value for adding to favorites
                allowAddFavorite = a.getBoolean(R.styleable.LocationSearchView_allowAddFavorite, true);
                // Optional view id that the dropdown is anchored to instead of the text field
                // itself.
                int dropdownAnchor = a.getResourceId(R.styleable.LocationSearchView_locationSearchViewDropDownAnchor,0);
                if(dropdownAnchor != 0){
                    text.setDropDownAnchor(dropdownAnchor);
                }
            } catch (Exception e) {
                GeneralUtils.debug(e);
            }finally{
                a.recycle();
            }
        }

        /* Get and configure the views. */
        locationSearchSearchEditText = (AutoCompleteTextView) findViewById(R.id.locationSearchSearchEditText);
        // Returns false so the field still handles the touch itself, such as focus and cursor
        // placement, after the listener has been told.
        locationSearchSearchEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(locationSearchViewListener != null) locationSearchViewListener.onTouch(LocationSearchView.this, v, event);
                return false;
            }
        });

        locationSearchSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(locationSearchViewListener != null) locationSearchViewListener.beforeTextChanged(LocationSearchView.this, s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });

        // First click handler for venue rows; the delayed search and the Go handler replace it
        // with their own before showing results.
        locationSearchSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                Log.i("FINAsims", "fin");
                // Takes the first reverse-geocoded address of the clicked venue from the list at
                // the same position.
                lastAddress = final_addresses.get(position).get(0);
                locationSearchSearchEditText.setText(GeocodingUtils.formatAddress(lastAddress));
                if(locationSearchViewListener != null){

                    locationSearchViewListener.onSearchResultSelected(LocationSearchView.this,LocationSearchView.this.lastAddress,final_addresses.get(position));
                }
                // Removing the adapter closes the suggestions, so setting the chosen text does not
                // reopen them.
                locationSearchSearchEditText.setAdapter(null);
                locationSearchSearchEditText.setError(null);

            }

        }

        );


        locationSearchViewFavoriteSpinner= (Spinner) findViewById(R.id.locationSearchViewFavoriteSpinner);
        // Consumes every touch so the user cannot open the favorites spinner directly; it opens
        // only through performClick in the favorites row.
        locationSearchViewFavoriteSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        locationSearchViewFavoriteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position with index 0 is the title of the spinner, so we ignore it
                if(position != 0){
                    // The adapter set on this spinner is a FavoritesAdapter, so its items are
                    // Favorite objects.
                    Favorite favorite  =  (Favorite) parent.getAdapter().getItem(position);
                    // skip the empty favorite placeholder
                    if(!CallTaxiDialogFragment.FavoritesAdapter.EmptyFavorite.class.isAssignableFrom(favorite.getClass())){
                        if(locationSearchViewListener != null){
                            // clear error message if shown
                            locationSearchSearchEditText.setError(null);
                            // reset the text change counter
                            actionTriggeredTimes = 1;
                            // With the counter at 1, one programmatic text change made by the
                            // listener leaves it at 2, below the threshold, so no search is
                            // queued.
                            locationSearchViewListener.onFavoriteSelected(LocationSearchView.this,favorite);
                        }
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ArrayUtils.add returns a new array that is one element longer, so options is reassigned
        // each time; the order of these additions is the order of the menu rows after the title.
        options = (Option[]) ArrayUtils.add(options, new Option(R.string.favorites, R.drawable.favorite_icon, new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Favorites are fetched for the stored user token; the callback then chooses
                // between the no-favorites alert and opening the spinner.
                FavoritesHandler.sharedInstance().favorites(UserProfileHandler.token(getContext()), new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                    @Override
                    public void onResultsReady(Favorite[] favorites) {

                        final CallTaxiDialogFragment.FavoritesAdapter favoritesAdapter = new CallTaxiDialogFragment.FavoritesAdapter(getContext(), favorites);
                        if(!favoritesAdapter.hasFavorites()){
                            favoritesAdapter.showNoFavoritesAlert(new Runnable() {
                                @Override
                                public void run() {
                                    if (locationSearchViewListener != null) {
                                        locationSearchViewListener.onNoFavoritesFound(LocationSearchView.this);

                                    }
                                }
                            });
                        }else{
                            locationSearchViewFavoriteSpinner.setAdapter(favoritesAdapter);

                            // setDropDownWidth is available from API 16, so older devices keep the
                            // default width; otherwise the dropdown matches the text field's
                            // width.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                locationSearchViewFavoriteSpinner.setDropDownWidth(LocationSearchView.this.locationSearchSearchEditText.getWidth());
                            }


                            // Opens the spinner programmatically, which the touch listener above
                            // blocks for the user.
                            locationSearchViewFavoriteSpinner.performClick();
                        }


                    }
                });
            }
        }));

        if(allowAddFavorite){
            // Added only when allowed, which shifts the later rows: with it present, position 3 is
            // Foursquare; without it, position 3 is clear text.
            options = (Option[]) ArrayUtils.add(options, new Option(R.string.add_to_favorites, R.drawable.fav_location_add, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // launch create favorite action with address passed as extra
                    if(lastAddress != null){
                        // Does nothing when no address has been chosen or set yet.
                        LatLng latLng = new LatLng(lastAddress.getLatitude(),lastAddress.getLongitude());

                        Favorite favorite = new Favorite(latLng, Favorite.FavoriteType.GENERAL);

                        Intent addToFavoritesIntent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                        addToFavoritesIntent.putExtra("favoriteKey",favorite);
                        // sendBroadcastSync delivers to the matching local receivers before it
                        // returns.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(addToFavoritesIntent);
                    }
                }
            }));
        }

        // add option for enabling foursquare
        options = (Option[]) ArrayUtils.add(options, new Option(R.string.foursquare, R.drawable.fsquare_enabled, new OnClickListener() {
            @Override
            public void onClick(View v) {

                // enable foursquare
                foursquare_enabled = true;
                // call Foursquare API
                try {
                    Log.i("SERVER LAT",String.valueOf(serverLat));
                    Log.i("SERVER LNG",String.valueOf(serverLng));
                    // Searches around the typed text from the current centre; foursquare_search
                    // may replace that centre with the map position or the geocoded text.
                    foursquare_search(locationSearchSearchEditText.getText().toString(),serverLat,serverLng);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }));

        locationSearchViewMoreOptionsButton = (ImageView) findViewById(R.id.locationSearchViewMoreOptionsButton);
        // add option for clearing text
        options = (Option[]) ArrayUtils.add(options, new Option(R.string.clear_text, R.drawable.clear_text, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // setAddress with null clears lastAddress and changeOrder and writes the
                // no-address text, which the next line replaces with an empty field.
                setAddress(null,1);
                locationSearchSearchEditText.setText(null);
                locationSearchSearchEditText.setError(null);
            }
        }));


        locationSearchViewMoreOptionsSpinner = (Spinner) findViewById(R.id.locationSearchViewMoreOptionsSpinner);
        // Runs the chosen option's action; the title row at position 0 maps to nothing, so
        // options[position - 1] lines up with the array.
        locationSearchViewMoreOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // if the position is greater than 0, we want to execute the option selected
                // as the first option is the title of the spinner

                if(position > 0){
                    // For example, position 1 picks options[0], the favorites row.
                    Option option = options[position-1];
                    option.getAction().onClick(view);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A fresh adapter is built from the current options array on every click, and then the
        // spinner is opened programmatically.
        locationSearchViewMoreOptionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // set adapter
                locationSearchViewMoreOptionsSpinner.setAdapter(new SpinnerAdapter<Option>(getContext(), options) {

                    @Override
                    protected Spanned title(Context context) {
                        // Title row shown at position 0, parsed as HTML from the select string.
                        return Html.fromHtml(context.getString(R.string.select));
                    }

                    @Override
                    protected void modifyViewForItem(View convertView, Option item, int position) {

                        // The row's title and icon come from the Option's resource ids.
                        Option option = getItem(position);

                        TextView optionsCellTextView = (TextView) convertView.findViewById(R.id.optionsCellTextView);
                        optionsCellTextView.setText(option.titleID);

                        ImageView optionsCellImageView = (ImageView) convertView.findViewById(R.id.optionsCellImageView);
                        optionsCellImageView.setImageResource(option.imageID);
                    }

                    @Override
                    protected View constructView(Context context, Option item, int position) {
                        return LayoutInflater.from(context).inflate(R.layout.options_cell, null);
                    }

                });

                locationSearchViewMoreOptionsSpinner.performClick();

            }


        });



        // Bound to the thread that runs init, which is where the delayed search will run.
        final Handler handler = new Handler();

        //Final String to remember previous entry
        final String[] selectedAddress = {""};


        // Out of Foursquare mode it geocodes the text unless the text equals the last picked
        // address. In Foursquare mode it only installs the venue click handler.
        final Runnable input_finish_checker = new Runnable() {
            public void run() {
                // Acts only if more than 1.5 s have passed since the recorded edit: posted 2 s
                // after an edit at t = 10000 ms, it runs at 12000, and 12000 > 11500 passes.
                if (System.currentTimeMillis() > (last_text_edit[0] + 2000 - 500)) {

                    // geocoding when Foursquare is not enabled
                    if (!foursquare_enabled) {

                        // Skips text that is exactly the address last picked, because setting that
                        // text is itself an edit that would otherwise search again.
                        if (!locationSearchSearchEditText.getText().toString().equals(selectedAddress[0])) {
                            GeocodingUtils.getInstance().searchByAddress(locationSearchSearchEditText.getText().toString(), new GeocodingUtils.OnGeocodingCompletedListener() {

                                @Override
                                public void onGeocodingCompleted(final List<Address> results) {
                                    if (results.size() > 0) {
                                        // MapContainerFragment turns the results into a filterable
                                        // adapter; the click handler is swapped in before the
                                        // adapter so that rows map to this results list.
                                        final MapContainerFragment.FilterableListAdapter filterableListAdapter = MapContainerFragment.addressToList(LocationSearchView.this.getContext(), results);
                                        locationSearchSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // if results have only one location
                                                if (results.size() == 1) {
                                                    // With a single result, any click picks it.
                                                    lastAddress = results.get(0);
                                                } else {

                                                    // set in foot view the selected address
                                                    lastAddress = results.get(position);
                                                }

                                                locationSearchSearchEditText.setText(GeocodingUtils.formatAddress(lastAddress));
                                                // Stored so the delayed check triggered by this
                                                // setText finds the same text and does not geocode
                                                // it again.
                                                selectedAddress[0] = GeocodingUtils.formatAddress(lastAddress);
                                                if(locationSearchViewListener != null){
                                                    locationSearchViewListener.onSearchResultSelected(LocationSearchView.this,LocationSearchView.this.lastAddress,results);
                                                }
                                                locationSearchSearchEditText.setAdapter(null);
                                                //clear caught error
                                                locationSearchSearchEditText.setError(null);
                                            }
                                        });
                                        locationSearchSearchEditText.setAdapter(filterableListAdapter);
                                        locationSearchSearchEditText.showDropDown();
                                    } else {
                                        // With no results, the suggestions close and the
                                        // invalid-address error is shown on the field.
                                        locationSearchSearchEditText.setAdapter(null);
                                        String invalid_address = context.getString(R.string.invalid_address);
                                        locationSearchSearchEditText.setError(invalid_address);


                                    }

                                }
                            });
                        }
                    }else{
                        /* if foursquare is enabled, clicking on a result selects the geocoded address of that venue
                        * and disables foursquare
                        */
                        locationSearchSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // A venue pick takes the first reverse-geocoded address for that
                                // row; leaving Foursquare mode returns later typing to plain
                                // geocoding.
                                lastAddress = final_addresses.get(position).get(0);
                                Log.i("FINADD", "fin");
                                locationSearchSearchEditText.setText(GeocodingUtils.formatAddress(lastAddress));
                                selectedAddress[0] = GeocodingUtils.formatAddress(lastAddress);
                                if(locationSearchViewListener != null){
                                    locationSearchViewListener.onSearchResultSelected(LocationSearchView.this,LocationSearchView.this.lastAddress,final_addresses.get(position));
                                }
                                foursquare_enabled = false;
                                locationSearchSearchEditText.setAdapter(null);
                                locationSearchSearchEditText.setError(null);
                            }

                        }

                        );
                    }
                }
            }
        };
        // Kept in a field so the Volley response in foursquare_search can run the same check
        // directly.
        input_finish_check = input_finish_checker;


        final TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit refreshes the search centre from the linked pick-up view when it has
                // an address, so venue searches from here centre on the pick-up point.
                if (pick_up != null && pick_up.getAddress() != null) {
                    System.out.println("PICK");
                    System.out.println(pick_up.getAddress());
                    serverLat = pick_up.getAddress().getLatitude();
                    serverLng = pick_up.getAddress().getLongitude();

                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // count the text changes; a search is scheduled only after more than two of them
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                actionTriggeredTimes++;
                // Schedules nothing while the Go handler runs, or during the first two changes
                // counted since the last reset.
                if (actionTriggered == false && actionTriggeredTimes > 2) {
                    if(filterNotEmpty()){
                        // The text must exceed 3 characters after trimming: "abcd" schedules a
                        // search, but " abc " does not.
                        if(filterLongEnough()) {  //to avoid asking for a lot of garbage terms...
                            // Removing the pending run and posting again restarts the 2 s wait, so
                            // only a pause after the last edit searches.
                            handler.removeCallbacks(input_finish_checker);
                            last_text_edit[0] = System.currentTimeMillis();

                            handler.postDelayed(input_finish_checker, 2000);
                        }

                    }

                }
                Log.i("test1", "test1");



            }

            private boolean filterLongEnough() {
                return locationSearchSearchEditText.getText().toString().trim().length() > 3;
            }

            private boolean filterNotEmpty() {

                return locationSearchSearchEditText.getText().toString().trim() != null ;
            }
        };

        // Second watcher on the same field; the first one only forwards beforeTextChanged to the
        // listener.
        locationSearchSearchEditText.addTextChangedListener(fieldValidatorTextWatcher);

        // add onEditorListener when users press go on the keyboard

        // Google Maps installed
        if(MapWrapper.isGoogleMapsInstalled(getContext())){
            // The Go-key handler is installed only when MapWrapper reports the maps app as
            // installed.
            locationSearchSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    // if foursquare enabled and api call
                    if (foursquare_enabled) {

                            // In Foursquare mode, Go leaves that mode and fixes the search centre.
                            // It takes the pick-up address first; if the centre is still 0,0, it
                            // uses the GPS last fix or the server defaults; otherwise the current
                            // centre is kept.
                            foursquare_enabled = false;
                            // Stops the text watcher from queuing a delayed search while this
                            // handler runs; it is reset at the end.
                            actionTriggered = true;
                            textView.getText().toString();
                            // api call foursquare

                            LocationManager locationManager = (LocationManager) getContext()
                                    .getSystemService(Context.LOCATION_SERVICE);
                            double currentLat = serverLat;
                            double currentLng = serverLng;

                            if (pick_up != null){
                                if (pick_up.getAddress() != null) {
                                    serverLat = pick_up.getAddress().getLatitude();
                                    serverLng = pick_up.getAddress().getLongitude();
                                } else if (currentLat == 0.0 && currentLng == 0.0) {

                                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                        location = locationManager
                                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                                        if (location != null) {
                                            serverLat = location.getLatitude();
                                            serverLng = location.getLongitude();
                                        }
                                    } else {
                                        // if GPS is disabled, use server settings geocoordinates as the default ones to use foursquare nearby search API
                                        serverLat = ServerSettingHandler.DefaultGeoY(getContext()).intValue() / 1E6f;
                                        // The server defaults are integers divided by one million
                                        // in float arithmetic, so 37975000 becomes about 37.975.
                                        serverLng = ServerSettingHandler.DefaultGeoX(getContext()).intValue() / 1E6f;
                                    }

                                } else {
                                    serverLat = currentLat;
                                    serverLng = currentLng;
                                }
                            }
                        }

                    // The block above has cleared foursquare_enabled, so a Go press in Foursquare
                    // mode also falls through to plain geocoding; other editor actions do nothing
                    // here.
                    if (!foursquare_enabled && actionId == EditorInfo.IME_ACTION_GO) {
                        actionTriggered = true;
                        GeocodingUtils.getInstance().searchByAddress(textView.getText().toString(), new GeocodingUtils.OnGeocodingCompletedListener() {
                            @Override
                            public void onGeocodingCompleted(final List<Address> results) {
                                if (results.size() > 0) {
                                    debug("results: " + results);
                                    final MapContainerFragment.FilterableListAdapter filterableListAdapter = MapContainerFragment.addressToList(LocationSearchView.this.getContext(), results);
                                    locationSearchSearchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            // set in foot view the selected address
                                            lastAddress = results.get(position);
                                            locationSearchSearchEditText.setText(GeocodingUtils.formatAddress(lastAddress));
                                            // remembered, so the debounce check doesn't search it again
                                            selectedAddress[0] = GeocodingUtils.formatAddress(lastAddress);
                                            if(locationSearchViewListener != null){
                                                locationSearchViewListener.onSearchResultSelected(LocationSearchView.this,LocationSearchView.this.lastAddress,results);
                                            }
                                            locationSearchSearchEditText.setAdapter(null);
                                        }
                                    });
                                    locationSearchSearchEditText.setAdapter(filterableListAdapter);
                                    locationSearchSearchEditText.showDropDown();
                                } else {
                                    // With no results, the suggestions close; this path sets no
                                    // error on the field.
                                    locationSearchSearchEditText.setAdapter(null);
                                }

                            }
                        });


                    }

                        // Returning false lets the field's default editor-action handling run as
                        // well.
                        actionTriggered = false;
                    return false;
                }
            });
        }
    }

    private void debug(String format, Object... args) {
    }

    /** Returns the <code>Editable</code> text of the <code>LocationSearchView</code>. */
    public Editable getText(){
        return locationSearchSearchEditText.getText();
    }

    /**
     * Shows the error on the inner text field; getError reads it back.
     */
    public void setError(CharSequence error) { locationSearchSearchEditText.setError(error); }

    /**
     * Sets the field from an address and records in changeOrder whether one is present. status
     * becomes the text-change counter before setText: status 1 lets the resulting change bring it
     * to 2 without a search, while status 2 or more lets that change schedule one.
     */
    public void setAddress(Address address, int status) {

        this.lastAddress = address;
        if(address != null){
            actionTriggeredTimes = status;
            locationSearchSearchEditText.setText(GeocodingUtils.formatAddress(address));
            locationSearchSearchEditText.setError(null);
            changeOrder = true;
        }else{
            // A null address shows the no-address string and leaves the counter as it was.
            locationSearchSearchEditText.setText(R.string.no_address);
            locationSearchSearchEditText.setError(null);
            changeOrder = false;
        }

    }



    /**
     * Clears the text and the error only for a null address; a non-null address changes nothing.
     */
    public void emptyAddressText(Address address, int status) {


        if(address == null){
            locationSearchSearchEditText.setText(null);
            locationSearchSearchEditText.setError(null);
        }

    }

    /**
     * Starts empty and grows in init; it matches the more-options spinner rows, offset by one for
     * the title row.
     */
    private Option[] options = new Option[0];
    /**
     * True after setAddress with an address and false after setAddress with null; read through
     * ToChangeOrder.
     */
    Boolean changeOrder = false;


    public boolean ToChangeOrder()
    {
    return changeOrder;
    }

    /**
     * A simple class that represents an options and all its necessary elements.
     */
    private class Option {

        private final int titleID;
        private final int imageID;
        private final OnClickListener action;

        public Option(int titleID, int imageID, OnClickListener action) {

            this.titleID = titleID;
            this.imageID = imageID;

            this.action = action;
        }

        public OnClickListener getAction() {
            return action;
        }

    }


    // stores the pick-up view whose address is used as the search position
    public void sendPickup(LocationSearchView pick_up){

        this.pick_up = pick_up;


    }

    /**
     * Returns lastAddress, which is null before any pick or set and after clearing.
     */
    public Address getAddress(){

        return lastAddress;
    }

    String title ="";
    String pickupAd = "";

    /**
     * Normalizes an empty error to null, so an error of "" reads back as null.
     */
    public CharSequence getError() {
        CharSequence val = null;

        if(!TextUtils.isEmpty(locationSearchSearchEditText.getError()))
        {
            val = locationSearchSearchEditText.getError();
        }
        return val;
    }



    /**
     * Chooses a search centre, geocodes the typed text to move the centre onto it, then requests
     * nearby venues with Volley and shows them in the dropdown. The map position, when present,
     * overrides the lat and lng arguments. If the pair is then 0,0, the last network fix (when GPS
     * is enabled) or the server defaults are used. No request is made when the text geocodes to
     * nothing or the geocoder fails.
     */
    public void foursquare_search(String editText, double lat, double lng) throws UnsupportedEncodingException {
        //iqtaxi location search and get the lat and lng

        MapContainerFragment mapContainerFragment = MapContainerFragment.getInstance();

        // getMapPosition may return null, in which case the passed coordinates are kept.
        LatLng my_position = mapContainerFragment.getMapPosition();

        LocationManager locationManager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);

        if(my_position != null){


                lat = my_position.latitude;
                lng = my_position.longitude;


        }



        if (lat == 0.0 && lng == 0.0){


            // When GPS is enabled, the network provider's last fix becomes the centre if there is
            // one; if there is none, the previous centre stays.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if(location != null){

                    serverLat = location.getLatitude();
                    serverLng = location.getLongitude();

                }

            } else {

                // if GPS is disabled, use server settings geocoordinates as the default ones to use foursquare nearby search API
                serverLat = ServerSettingHandler.DefaultGeoY(getContext()).intValue() / 1E6f;
                serverLng = ServerSettingHandler.DefaultGeoX(getContext()).intValue() / 1E6f;

            }
        } else {
            // A non-zero pair is used as given.
            serverLat = lat;
            serverLng = lng;

        }

        boolean showPois = true;

        Geocoder selected_place_geocoder;
        selected_place_geocoder = new Geocoder(getContext());
        List<Address> address;



        // Geocoder.getFromLocationName runs synchronously on the calling thread and asks for at
        // most one match.
        try {
            // May throw an IOException
            address = selected_place_geocoder.getFromLocationName(locationSearchSearchEditText.getText().toString(), 1);
            // No match means no venue request; a match replaces the centre, so venues come from
            // around the typed place.
            if (address == null || address.size() == 0) {
                showPois = false;
            } else{
                Address location = address.get(0);
                serverLat = location.getLatitude();
                serverLng = location.getLongitude();

            }

        } catch (IOException ex) {
            showPois = false;
            ex.printStackTrace();
        }


        if(showPois) {


            // The queue is static and built from the application context, so it outlives this view
            // and is shared by all instances.
            if (queue == null) queue = Volley.newRequestQueue(getContext().getApplicationContext());

            // The query parameter is left empty, so venues are found by position only; the
            // credentials come from string resources.
            String url = "https://api.foursquare.com/v2/venues/search?client_id=" +
                    getResources().getString(R.string.client_id) +
                    "&client_secret=" + getResources().getString(R.string.client_secret) + "&v=20130815%20&ll=" + String.valueOf(serverLat) + "," + String.valueOf(serverLng) + "&query=";



            // Shown after the request is queued, and dismissed by both the success and error
            // listeners.
            final ProgressDialog progressDialog = new ProgressDialog(getContext());

            // Request a string response from the provided URL.


            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The body is also kept in the field that FoursquareTask reads.
                            foursquare_response = response;
                            if (foursquare_response != null) {
                                // parseFoursquare refills lats and lngs, which the loop below
                                // reads by the same index.
                                venuesList = parseFoursquare(foursquare_response);
                                ArrayAdapter<String> items = new ArrayAdapter<>(getContext(),
                                        R.layout.search_address_list_item, venuesList);
                                locationSearchSearchEditText.setAdapter(items);
                                progressDialog.dismiss();
                                locationSearchSearchEditText.showDropDown();

                                //geocoder to get addresses from lats and lngs of every Foursquare location
                                final_addresses = new ArrayList<>();

                                // Reverse-geocodes each venue, up to 10 addresses per venue, on
                                // the thread running the Volley callback; a lookup that throws
                                // adds no list for that venue.
                                for (int i = 0; i < venuesList.size(); i++) {
                                    Geocoder geocoder = new Geocoder(getContext());
                                    try {
                                        final List<Address> addresses = geocoder.getFromLocation((double) lats.get(i),
                                                (double) lngs.get(i), 10);
                                        final_addresses.add(addresses);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                System.out.println("F ADDRESSES");
                                System.out.println(final_addresses);
                                // The venue list's clicks choose venues now, however recent the last edit
                                // (the last search had set its own).
                                last_text_edit[0] = 0;
                                input_finish_check.run();

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the dialog is dismissed; the dropdown and the click handler
                    // stay as they were.
                    progressDialog.dismiss();
                }
            });
            // Add the request to the RequestQueue.
            queue.add(stringRequest);

            progressDialog.setMessage(getResources().getString(R.string.fetching_pois));
            progressDialog.show();
        }
    }

    /**
     * Blocking HTTP GET with Apache HttpClient that returns the trimmed body; any failure is
     * printed and yields an empty string. FoursquareTask calls it from its background thread.
     */
    public static String makeCall(String url) throws UnsupportedEncodingException {

        StringBuffer buffer_string = new StringBuffer(url);
        String replyString = "";

        // instanciate an HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        // instanciate an HttpGet
        HttpGet httpget = new HttpGet(buffer_string.toString());

        try {
            // get the responce of the httpclient execution of the url
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            // The buffer starts at 20 bytes and grows as bytes are appended one at a time; the
            // result is decoded with the platform default charset.
            ByteArrayBuffer baf = new ByteArrayBuffer(20);

            int current;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            // responce
            replyString = new String(baf.toByteArray());
            Log.i("simeon reply", replyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // trim the whitespaces
        return replyString.trim();
    }

    /**
     * Display strings of the venues, which is the same list object as finalResults after a
     * successful parse.
     */
    ArrayList venuesList;
    String foursquare_response;

    ArrayList finalResults;

    /**
     * Reads response.venues and keeps at most 10, building one display string per named venue and
     * appending its coordinates to lats and lngs. More than 10 venues give rows like "Cafe\n120 m,
     * Coffee Shop\n"; 10 or fewer give "Cafe, 120 m, Coffee Shop". A missing response or venues
     * key yields an empty list; a parse error returns a new empty list.
     */
    public ArrayList parseFoursquare(final String response)
    {
        ArrayList venueNames = new ArrayList();
        ArrayList distances = new ArrayList();
        finalResults = new ArrayList<>();
        // New lists on each call, so coordinates from an earlier parse are dropped.
        lats = new ArrayList();
        lngs = new ArrayList();

        try
        {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.has("response")){
                if(jsonObject.getJSONObject("response").has("venues")){

                    JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONArray("venues");

                    //Display 10 FourSquare objects

                    if (jsonArray.length() > 10){
                        for (int i=0; i< 10; i++)
                        {
                            //We pick the name
                            if (jsonArray.getJSONObject(i).has("name")){
                                venueNames.add(jsonArray.getJSONObject(i).get("name"));
                                //We pick the distance
                                JSONObject location = jsonArray.getJSONObject(i).getJSONObject("location");
                                // The distance is read as an integer and shown followed by " m".
                                String distance = String.valueOf(location.getInt("distance"));
                                distances.add(distance);
                                JSONArray categoriesParse = jsonArray.getJSONObject(i).getJSONArray("categories");
                                JSONObject category_object;
                                // Each category overwrites name_category, so the last one listed
                                // is the one shown.
                                for (int z=0; z< categoriesParse.length(); z++ ){
                                    category_object = categoriesParse.getJSONObject(z);
                                    name_category = category_object.getString("name");
                                }
                                //Picking the lats and the longs
                                Double lat = location.getDouble("lat");
                                Double lng = location.getDouble("lng");
                                lats.add(lat);
                                lngs.add(lng);
                                finalResults.add(venueNames.get(i) +"\n" +  distances.get(i)  + " m, " + name_category + "\n" );


                            }

                        }
                    } else {

                        for (int i=0; i< jsonArray.length(); i++) {
                            //We pick the name
                            if (jsonArray.getJSONObject(i).has("name")) {
                                venueNames.add(jsonArray.getJSONObject(i).get("name"));
                                //We pick the distance
                                JSONObject location = jsonArray.getJSONObject(i).getJSONObject("location");
                                String distance = String.valueOf(location.getInt("distance"));
                                distances.add(distance);
                                JSONArray categoriesParse = jsonArray.getJSONObject(i).getJSONArray("categories");
                                JSONObject category_object;
                                for (int z=0; z< categoriesParse.length(); z++ ){
                                    category_object = categoriesParse.getJSONObject(z);
                                    name_category = category_object.getString("name");
                                }

                                //Picking the lats and the longs
                                Double lat = location.getDouble("lat");
                                Double lng = location.getDouble("lng");
                                lats.add(lat);
                                lngs.add(lng);

                                finalResults.add(venueNames.get(i) + ", "+ distances.get(i) + " m, " + name_category );
                            }
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new ArrayList();
        }
        return finalResults;
    }



    /**
     * Another path to the same venue list: it finds a centre and calls makeCall with the encoded
     * query on a background thread, then fills the dropdown in onPostExecute.
     */
    public class FoursquareTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {


                LocationManager locationManager = (LocationManager) getContext()
                        .getSystemService(Context.LOCATION_SERVICE);

                // When GPS is enabled, the network provider's last fix becomes the centre if there
                // is one; otherwise the server defaults, divided by one million, are used.
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if(location != null){

                        serverLat = location.getLatitude();
                        serverLng = location.getLongitude();


                    }
                } else {

                    // if GPS is disabled, use server settings geocoordinates as the default ones to use foursquare nearby search API
                    serverLat = ServerSettingHandler.DefaultGeoY(getContext()).intValue() / 1E6f;
                    serverLng = ServerSettingHandler.DefaultGeoX(getContext()).intValue() / 1E6f;

                }



                // The response body goes into the field foursquare_response rather than the return value.
                foursquare_response = makeCall("https://api.foursquare.com/v2/venues/search?client_id=" +
                        "YOUR_FOURSQUARE_CLIENT_ID" +
                        "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&v=20130815%20&ll="+String.valueOf(serverLat)+","
                        + String.valueOf(serverLng) +"&query=" +
                        URLEncoder.encode(params[0],"UTF-8"));


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Always returns "", so onPostExecute reads foursquare_response and not its result argument.
            return "";
        }
        @Override
        protected void onPostExecute(String result){

            // Builds the venue list and final_addresses from the body stored in foursquare_response.
            if(foursquare_response !=null){
                venuesList = parseFoursquare(foursquare_response);


                final_addresses = new ArrayList<>();

                // Reverse-geocodes the venues on the UI thread in onPostExecute, one list per
                // venue, as foursquare_search does.
                for (int i = 0; i< venuesList.size(); i++){

                    Log.i("NN",venuesList.get(i).toString());
                    Geocoder geocoder = new Geocoder(getContext());
                    List<Address> addresses;

                    try {
                        addresses = geocoder.getFromLocation((double) lats.get(i),
                                (double) lngs.get(i), 10);
                        final_addresses.add(addresses);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


                // Rows use the platform's simple_list_item_1 layout rather than
                // search_address_list_item.
                ArrayAdapter<String> items = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_list_item_1,venuesList);

                locationSearchSearchEditText.setAdapter(items);

                locationSearchSearchEditText.showDropDown();


            }
        }
    }
}
