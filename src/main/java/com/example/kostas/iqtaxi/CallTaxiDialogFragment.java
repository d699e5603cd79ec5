/*
 * Builds the taxi call form shown as a full-screen dialog. The pickup field drives
 * refresh_car_types, which filters the map's car types by the areas that contain the pickup. The
 * passenger, taxi and car-type sliders report back through onItemChanged. The later/now choice
 * works with DateTimePicker through the shared static date and a preference listener, which is
 * registered in onCreateView and removed in onDestroyView. callTaxi validates the form, stores the
 * call and hands it to the map fragment before dismissing.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import misc.GeocodingUtils;

import objects.AreaType;
import objects.CarType;
import objects.Favorite;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.CarTypeImagesHandler;

import views.LocationSearchView;
import views.Slider;

/**
 * The call form: pickup and destination, passengers and taxis, the car types offered around the
 * pickup, notes, and "now" or "later" (DateTimePicker with who_called = 1). Confirming checks the
 * form in AppointmentFragment's order, stores the call with CallDataHandler and hands it to
 * MapContainerFragment.place_call, which sends it and shows the waiting state.
 * <p>
 * The stored call_taxi_data JSON has the keys of a repeated call (CallsAdapter.repeat_call_function):
 * pick_up_address, pick_up_city, note, pick_up_long, pick_up_lat (µdeg as digit strings), taxis_num,
 * pass_num, destination, adjusted_address_num; plus car_type (vehicle type id, "-1" for any),
 * dest_lat, dest_lng (µdeg strings, only for a geocoded destination) and date ("yyyy/MM/dd
 * HH:mm:00" for a call booked for later, "" for now).
 */
public class CallTaxiDialogFragment extends DialogFragment implements Slider.OnItemChangedListener {

    /**
     * Date of a call booked for later, "yyyy/MM/dd HH:mm:00". DateTimePicker (who_called 1) writes
     * it; null means "now".
     */
    public static String call_taxi_date_variable;

    /**
     * Pickup and destination fields. Their chosen Address, or null, is what callTaxi validates.
     */
    private LocationSearchView callTaxiPickAddress, callTaxiDestination;
    /**
     * Passengers, taxis and car type. The car-type slider is hidden when no type is offered at the
     * pickup.
     */
    private Slider callTaxiPassengersNum, callTaxiCarsNum, callTaxiCarTypeSlider;
    private RadioButton callTaxiLater;
    private TextView callTaxiDate;

    /**
     * Taken from MapContainerFragment when the view is created and read on every car-type refresh.
     */
    private ArrayList<CarType> car_types;
    private ArrayList<AreaType> area_types;

    /**
     * DateTimePicker has no callback for who_called 1: it stores appointment_epoch and then sets
     * call_taxi_date_variable. The change of the pref tells that a date was picked; the date is read
     * once the picker's click handler has finished. Kept in a field because SharedPreferences holds
     * its listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener datePickedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the appointment_epoch key matters. The null check skips changes that arrive
            // before the date view exists.
            if ("appointment_epoch".equals(key) && callTaxiDate != null) {
                // Posting defers showDate until the current message, the picker's click, has
                // finished and has set call_taxi_date_variable.
                callTaxiDate.post(new Runnable() {
                    @Override
                    public void run() {
                        showDate();
                    }
                });
            }
        }
    };

    @Override
    public void onStart() {
        // super.onStart shows the dialog first, so the full-screen size is set on a window that is
        // already laid out.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The up/down animation style is put on the window attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because the DialogFragment puts the view into its own dialog
        // window.
        View view = inflater.inflate(R.layout.dialog_fragment_call_taxi, null);
        getDialog().setTitle(R.string.call_taxi_title);

        // A new form starts as "now".
        call_taxi_date_variable = null;

        // The car and area lists are read once here. A later change on the map fragment reaches
        // this form only if it changes these same lists.
        MapContainerFragment map = MapContainerFragment.getInstance();
        car_types = map.getCarTypes();
        area_types = map.getAreaTypes();

        LocationSearchView.LocationSearchViewListener locationSearchViewListener = new LocationSearchView.LocationSearchViewListener() {
            @Override
            public void onFavoriteSelected(LocationSearchView locationSearchView, Favorite favorite) {
                try {
                    // A favourite holds only coordinates, so it is reverse-geocoded to one address
                    // to fill the field. If geocoding fails or finds nothing, the field keeps what
                    // it had.
                    List<Address> addresses = GeocodingUtils.getInstance().getFromLocation(favorite.getLatitude(), favorite.getLongitude(), 1);
                    if (addresses.size() > 0) locationSearchView.setAddress(addresses.get(0), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The car types depend only on the pickup position, so a new destination does not
                // refresh them. The refresh runs even when geocoding failed.
                if (locationSearchView == callTaxiPickAddress)
                    refresh_car_types();
            }

            @Override
            public void onSearchResultSelected(LocationSearchView locationSearchView, Address address, List<Address> resultList) {
                if (locationSearchView == callTaxiPickAddress)
                    refresh_car_types();
            }

            @Override
            public void onNoFavoritesFound(LocationSearchView locationSearchView) {
            }

            @Override
            public void onTouch(LocationSearchView locationSearchView, View v, MotionEvent event) {
            }
        };

        callTaxiPickAddress = (LocationSearchView) view.findViewById(R.id.callTaxiPickAddress);
        // Both fields share one listener, which tells them apart by comparing the view it is
        // given.
        callTaxiPickAddress.setLocationSearchViewListener(locationSearchViewListener);
        // The pickup starts at the address under the map centre.
        if (map.current_address_results != null && map.current_address_results.size() > 0)
            callTaxiPickAddress.setAddress(map.current_address_results.get(0), 1);

        callTaxiDestination = (LocationSearchView) view.findViewById(R.id.callTaxiDestination);
        callTaxiDestination.setLocationSearchViewListener(locationSearchViewListener);
        // Foursquare searches for the destination are centred on the pickup.
        callTaxiDestination.sendPickup(callTaxiPickAddress);

        callTaxiPassengersNum = (Slider) view.findViewById(R.id.callTaxiPassengersNum);
        callTaxiPassengersNum.setExternalItemChangedListener(this);
        callTaxiCarsNum = (Slider) view.findViewById(R.id.callTaxiCarsNum);
        callTaxiCarsNum.setExternalItemChangedListener(this);
        callTaxiCarTypeSlider = (Slider) view.findViewById(R.id.callTaxiCarTypeSlider);
        callTaxiCarTypeSlider.setExternalItemChangedListener(this);

        // Sets the passenger and taxi sliders to their starting choices before their titles are
        // filled in.
        GeneralUtils.resetPassengersCarsSliders(callTaxiPassengersNum, callTaxiCarsNum);
        // Selecting index 0 of a fresh slider reports no change, so the titles are set here.
        onItemChanged(callTaxiPassengersNum, callTaxiPassengersNum.getSelectedItem());
        onItemChanged(callTaxiCarsNum, callTaxiCarsNum.getSelectedItem());
        // Runs after the pickup has been prefilled, so the first filter uses that address rather
        // than the map position.
        refresh_car_types();

        callTaxiLater = (RadioButton) view.findViewById(R.id.callTaxiLater);
        callTaxiDate = (TextView) view.findViewById(R.id.callTaxiDate);
        // Choosing "now" drops any picked date, so callTaxi sends "" and the date line is hidden.
        view.findViewById(R.id.callTaxiNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_taxi_date_variable = null;
                showDate();
            }
        });
        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks "later" before the picker opens, so the showDate that the preference
                // listener triggers afterwards makes the date line visible.
                callTaxiLater.setChecked(true);
                showDateTimePicker();
            }
        };
        callTaxiLater.setOnClickListener(pickDate);
        callTaxiDate.setOnClickListener(pickDate);
        // Starts in the "now" state, with the prompt text and the date line hidden unless "later"
        // is already checked.
        showDate();

        view.findViewById(R.id.callTaxiCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        view.findViewById(R.id.callTaxiConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView() is the view inflated above, which holds the notes field that callTaxi
                // reads.
                callTaxi(getView());
            }
        });

        // Registered only after every view exists, so showDate never runs against missing fields.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(datePickedListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed before the views go, so a later preference change cannot update a destroyed
        // form.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(datePickedListener);
        super.onDestroyView();
    }

    private void showDateTimePicker() {
        DateTimePicker picker = new DateTimePicker();
        Bundle args = new Bundle();
        // who_called 1 tells the picker to write call_taxi_date_variable rather than report to
        // another caller.
        args.putInt("who_called", 1);
        picker.setArguments(args);
        picker.show(getFragmentManager(), "datetimePicker");
    }

    /** Shows the chosen time under "later", or hides it for "now". */
    private void showDate() {
        if (call_taxi_date_variable != null) {
            // "yyyy/MM/dd HH:mm:00" is shown without the seconds.
            callTaxiDate.setText(call_taxi_date_variable.substring(0, Math.min(16, call_taxi_date_variable.length())));
            // Clears the "no date" error left by an earlier failed confirm once a date is chosen.
            callTaxiDate.setError(null);
        } else {
            callTaxiDate.setText(R.string.call_taxi_pick_date);
        }
        // For "now", the date line is hidden whatever text it holds.
        callTaxiDate.setVisibility(callTaxiLater.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemChanged(Slider slider, Object item) {
        if (slider.equals(callTaxiPassengersNum) || slider.equals(callTaxiCarsNum)) {
            // Passenger and taxi changes both go to the shared helper, which gets both sliders.
            GeneralUtils.handlePassengersCarsSlider(getActivity(), slider, callTaxiPassengersNum, callTaxiCarsNum, item);
        } else if (slider.equals(callTaxiCarTypeSlider)) {
            CarType carType = (CarType) item;
            // The title is set before the image handler check, so it updates even when no
            // thumbnails can be loaded.
            callTaxiCarTypeSlider.setTitle(getString(R.string.car_type, item.toString()));
            CarTypeImagesHandler images = CarTypeImagesHandler.getInstance();
            if (images == null)
                return;
            // Images are cached under the car id as a string, the same key passed to the download.
            String id = carType.getCar_id().toString();
            if (images.hasImageForCarType(id)) {
                callTaxiCarTypeSlider.setThumb(images.imageForCarType(id));
            } else {
                // Clears the previous type's picture so it does not stay on screen while this
                // type's image loads or when it has none.
                callTaxiCarTypeSlider.setThumb((Bitmap) null);
                // An empty image_url means the type has no picture, so the thumb stays blank.
                if (carType.getImage_url().length() > 0) {
                    images.downloadCarTypeImage(getActivity(), carType.getImage_url(), id, new CarTypeImagesHandler.OnImageReadyListener() {
                        @Override
                        public void onImageReady(Bitmap bitmap) {
                            // Only if this type is still the selected one.
                            if (callTaxiCarTypeSlider.getSelectedItem() == carType)
                                callTaxiCarTypeSlider.setThumb(bitmap);
                        }
                    });
                }
            }
        }
    }

    /**
     * Offers the car types allowed in an area that contains the pickup (the map centre while no
     * pickup is set), unless an area containing it rejects them; reject wins over allow. The
     * selected type is kept when it is still offered. No type hides the slider.
     */
    private void refresh_car_types() {
        // With no pickup yet, the map fragment's current position stands in, so the slider is
        // filled even on an empty form.
        Address pickup = callTaxiPickAddress.getAddress();
        LatLng position = pickup != null ? new LatLng(pickup.getLatitude(), pickup.getLongitude())
                : MapContainerFragment.getInstance().getMapPosition();

        // Collects the id of every area whose shape contains the position. Overlapping areas all
        // count.
        ArrayList<Integer> areas_in = new ArrayList<>();
        for (AreaType areaType : area_types) {
            if (areaType.contains(position))
                areas_in.add(areaType.getArea_id());
        }

        ArrayList<CarType> offered = new ArrayList<>();
        // Example: the pickup lies in areas 3 and 7. A type that allows [3] and rejects [7]
        // becomes true, then false, and is left out. A type with an empty allow list is never
        // offered.
        for (CarType carType : car_types) {
            boolean allowed = false;
            for (Integer area : carType.getAreas_allow())
                allowed |= areas_in.contains(area);
            for (Integer area : carType.getAreas_reject())
                allowed &= !areas_in.contains(area);
            if (allowed)
                offered.add(carType);
        }

        // Read before setSelections replaces the items, so the old choice can be looked up in the
        // new list.
        CarType selected = (CarType) callTaxiCarTypeSlider.getSelectedItem();
        if (offered.size() > 0) {
            callTaxiCarTypeSlider.setSelections(true, offered.toArray(new CarType[offered.size()]));
            int index = selected != null ? offered.indexOf(selected) : -1;
            // A type no longer offered gives index -1, and Math.max falls back to the first
            // offered type.
            callTaxiCarTypeSlider.selectItemByIndex(Math.max(0, index));
            callTaxiCarTypeSlider.setVisibility(View.VISIBLE);
            // Called by hand because a reselection may not report a change, and the title and
            // thumb must match the type now shown.
            onItemChanged(callTaxiCarTypeSlider, callTaxiCarTypeSlider.getSelectedItem());
        } else {
            // A hidden slider makes callTaxi send car_type -1.
            callTaxiCarTypeSlider.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in AppointmentFragment's order and only the first failure is shown: no pickup,
     * pickup and destination under 100 m apart, a required destination left empty, "later" without
     * a date. Then the call is stored and handed to the map.
     */
    private void callTaxi(View view) {
        // Errors from an earlier attempt are cleared, so only this attempt's first failure shows.
        callTaxiPickAddress.setError(null);
        callTaxiDestination.setError(null);
        callTaxiDate.setError(null);

        Address pickupAddress = callTaxiPickAddress.getAddress();
        Address destination = callTaxiDestination.getAddress();
        String destText = callTaxiDestination.getText().toString();
        int passengerDestMode = ServerSettingHandler.getPassengerDestMode(getActivity());
        boolean later = callTaxiLater.isChecked();

        // distanceBetween writes the distance in metres to dist[0]. It runs only when both
        // addresses exist, and the 100 m check below also needs a destination.
        float[] dist = new float[3];
        if (pickupAddress != null && destination != null)
            Location.distanceBetween(pickupAddress.getLatitude(), pickupAddress.getLongitude(),
                    destination.getLatitude(), destination.getLongitude(), dist);

        if (pickupAddress == null) {
            callTaxiPickAddress.setError(getString(R.string.invalid_pickup_address));
        } else if (destination != null && dist[0] < 100.0f) {
            callTaxiDestination.setError(getString(R.string.invalid_destination_address));
        } else if (passengerDestMode == 1 && destText.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.destination_mode_message))
                    .setTitle(getString(R.string.destination_mode_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.destination_mode_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else if (later && call_taxi_date_variable == null) {
            callTaxiDate.setError(getString(R.string.invalid_date));
        } else {
            String note = ((EditText) view.findViewById(R.id.callTaxiNotesEditText)).getText().toString();
            Integer taxis = (Integer) callTaxiCarsNum.getSelectedItem();
            Integer passengers = (Integer) callTaxiPassengersNum.getSelectedItem();
            // A hidden slider means no type applies, which becomes car_type -1 in the JSON.
            CarType carType = callTaxiCarTypeSlider.getVisibility() == View.VISIBLE ? (CarType) callTaxiCarTypeSlider.getSelectedItem() : null;

            // Multiplied by 1E6 and truncated toward zero. For example, 37.9838096 gives 37983809.
            int pickupLng = (int) (pickupAddress.getLongitude() * 1E6);
            int pickupLat = (int) (pickupAddress.getLatitude() * 1E6);
            // Falls back to the formatted address when the geocoder gave no first line. The city
            // falls back to "".
            String street = pickupAddress.getAddressLine(0) != null ? pickupAddress.getAddressLine(0) : GeocodingUtils.formatAddress(pickupAddress);
            String city = pickupAddress.getAdminArea() != null ? pickupAddress.getAdminArea() : "";

            JSONObject call = new JSONObject();
            try {
                call.put("pick_up_address", street);
                call.put("pick_up_city", city);
                call.put("note", note);
                call.put("pick_up_long", String.valueOf(pickupLng));
                call.put("pick_up_lat", String.valueOf(pickupLat));
                call.put("taxis_num", String.valueOf(taxis));
                call.put("pass_num", String.valueOf(passengers));
                // A destination that was never geocoded is sent as typed.
                call.put("destination", destination != null ? GeocodingUtils.formatAddress(destination) : destText);
                // adjusted_address_num is always "0" for a call made from this form.
                call.put("adjusted_address_num", "0");
                call.put("car_type", String.valueOf(carType != null ? carType.getCar_id() : -1));
                if (destination != null) {
                    call.put("dest_lat", String.valueOf((int) (destination.getLatitude() * 1E6)));
                    call.put("dest_lng", String.valueOf((int) (destination.getLongitude() * 1E6)));
                }
                call.put("date", later ? call_taxi_date_variable : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The whole call is saved as JSON, and its pickup parts are also saved one by one
            // under CallDataHandler's own keys.
            CallDataHandler.save_call_taxi_data(getActivity(), call);
            CallDataHandler.save_pick_up_address(getActivity(), street);
            CallDataHandler.save_pick_up_city(getActivity(), city);
            CallDataHandler.save_pick_up_long_int(getActivity(), pickupLng);
            CallDataHandler.save_pick_up_lat_int(getActivity(), pickupLat);

            SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
            // is_appointment records whether this call was booked for later, for use after the
            // form is dismissed.
            shared_preferences.edit().putBoolean("is_appointment", later).apply();

            Log.i("IQTaxi", "call taxi: " + call);
            // The map sends the call and shows the waiting state. The form is dismissed right
            // after handing it over.
            MapContainerFragment.getInstance().place_call(call);
            dismiss();
        }
    }

    /**
     * The favourites spinner of every LocationSearchView. Row 0 is the title; then Home and Work
     * (an EmptyFavorite row when not set yet, skipped on selection) and the other saved places.
     */
    public static class FavoritesAdapter extends Adapters.SpinnerAdapter<Favorite> {

        /** Placeholder for a Home or Work favourite that is not set yet. */
        public static class EmptyFavorite extends Favorite {
            public EmptyFavorite(String loc_name, FavoriteType type) {
                super(loc_name, type);
            }
        }

        /**
         * Worked out from the given favourites, not from the rows, so the Home and Work
         * placeholders never make it true.
         */
        private final boolean hasFavorites;

        public FavoritesAdapter(Context context, Favorite[] favorites) {
            // rows is static because it must build the items before the super call, which has to
            // come first.
            super(context, rows(context, favorites));
            boolean any = false;
            if (favorites != null) {
                for (Favorite favorite : favorites)
                    any |= favorite != null && favorite.isSet();
            }
            hasFavorites = any;
        }

        /** Home, Work, then the other set favourites in the given order. */
        private static Favorite[] rows(Context context, Favorite[] favorites) {
            // Only the first set HOME and the first set WORK take the fixed slots. For example,
            // [Work A, Home B, Home C] gives rows Home B, Work A, Home C.
            Favorite home = null, work = null;
            ArrayList<Favorite> others = new ArrayList<>();
            if (favorites != null) {
                for (Favorite favorite : favorites) {
                    // Null and unset favourites are dropped, so they appear neither in the rows
                    // nor in hasFavorites.
                    if (favorite == null || !favorite.isSet())
                        continue;
                    if (home == null && favorite.getType() == Favorite.FavoriteType.HOME)
                        home = favorite;
                    else if (work == null && favorite.getType() == Favorite.FavoriteType.WORK)
                        work = favorite;
                    else
                        others.add(favorite);
                }
            }
            ArrayList<Favorite> rows = new ArrayList<>();
            // A missing Home or Work still gets its row, as a placeholder named by a string
            // resource and shown in grey.
            rows.add(home != null ? home : new EmptyFavorite(context.getString(R.string.favorite_home_not_set), Favorite.FavoriteType.HOME));
            rows.add(work != null ? work : new EmptyFavorite(context.getString(R.string.favorite_work_not_set), Favorite.FavoriteType.WORK));
            rows.addAll(others);
            return rows.toArray(new Favorite[rows.size()]);
        }

        /** True when at least one favourite is set (the Home/Work placeholders don't count). */
        public boolean hasFavorites() {
            return hasFavorites;
        }

        /** Tells the user there are no favourites yet; onDone runs when the alert is closed. */
        public void showNoFavoritesAlert(final Runnable onDone) {
            // The alert cannot be cancelled, so OK is the only way out and onDone runs exactly
            // once when it is given.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.favorites)
                    .setMessage(R.string.no_favorites_found)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onDone != null)
                                onDone.run();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        @Override
        protected View constructView(Context context, Favorite favorite, int position) {
            // A fresh cell is inflated for each row without a parent. modifyViewForItem then fills
            // it.
            return LayoutInflater.from(context).inflate(R.layout.options_cell, null);
        }

        @Override
        protected void modifyViewForItem(View view, Favorite favorite, int position) {
            TextView text = (TextView) view.findViewById(R.id.optionsCellTextView);
            String name = favorite.getDescription();
            // The label falls back from description to address, then to coordinates with five
            // decimals. Locale.US keeps a dot as the decimal sign.
            if (name == null || name.length() == 0)
                name = favorite.getAddress();
            if (name == null || name.length() == 0)
                name = String.format(Locale.US, "%.5f, %.5f", favorite.getLatitude(), favorite.getLongitude());
            text.setText(name);
            text.setTextColor(favorite instanceof EmptyFavorite ? Color.GRAY : Color.BLACK);
            ((ImageView) view.findViewById(R.id.optionsCellImageView)).setImageResource(favorite.getType().getDrawable());
        }

        @Override
        protected Spanned title(Context context) {
            return Html.fromHtml(context.getString(R.string.select_favorite));
        }
    }
}
