package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import definitions.UserProfileHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.GeocodingUtils;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Receives the favourite-place actions the app sends with LocalBroadcastManager.sendBroadcastSync
 * (the favourites list, an address field's "add to favourites", a past call's "favourite call"):
 * SettingsFragment.CREATE_FAVORITE_ACTION and EDIT_FAVORITE_ACTION, with the objects.Favorite under
 * FAVORITE_KEY and, from the call history, MOVE_TO_LOC (the map moves to the place). It shows the
 * editor: the place's address, its name and its kind (home, work, other), and saves through
 * FavoritesHandler.createFavorite / editFavorite, then sends SETTINGS_UPDATED_ACTION so that the
 * favourites list shows the change. MapActivity registers it for its whole life, so it hears the
 * drawer and the screens above the map. A place without a position (the Home, Work and "add" rows
 * of the list) takes the map centre.
 */
public class FavoriteEditor extends BroadcastReceiver {

    private final Activity activity;

    private FavoriteEditor(Activity activity) {
        this.activity = activity;
    }

    public static FavoriteEditor register(Activity activity) {
        FavoriteEditor editor = new FavoriteEditor(activity);
        IntentFilter filter = new IntentFilter(SettingsFragment.CREATE_FAVORITE_ACTION);
        filter.addAction(SettingsFragment.EDIT_FAVORITE_ACTION);
        LocalBroadcastManager.getInstance(activity).registerReceiver(editor, filter);
        return editor;
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Favorite favorite = intent.getParcelableExtra(SettingsFragment.FAVORITE_KEY);
        if (favorite == null || activity.isFinishing())
            return;
        MapContainerFragment map = MapContainerFragment.getInstance();
        LatLng position = favorite.isSet() ? new LatLng(favorite.getLatitude(), favorite.getLongitude())
                : map != null ? map.getMapPosition() : null;
        if (position == null) {
            Toast.makeText(activity, R.string.favorite_no_position, Toast.LENGTH_LONG).show();
            return;
        }
        if (intent.getBooleanExtra(SettingsFragment.MOVE_TO_LOC, false) && map != null)
            map.moveCameraTo(position);
        edit(favorite, SettingsFragment.CREATE_FAVORITE_ACTION.equals(intent.getAction()), position);
    }

    private void edit(final Favorite favorite, final boolean create, final LatLng position) {
        final String address = address_of(favorite, position);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_favorite_edit, null);
        ((TextView) view.findViewById(R.id.favoriteEditAddress)).setText(address != null ? address
                : String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude));

        final EditText name = (EditText) view.findViewById(R.id.favoriteEditName);
        // The Home and Work rows of the list bring their name; the "add" row's text is no name.
        if (favorite.isSet() || favorite.getType() != Favorite.FavoriteType.GENERAL)
            name.setText(favorite.getDescription());

        final RadioGroup kind = (RadioGroup) view.findViewById(R.id.favoriteEditKind);
        kind.check(favorite.getType() == Favorite.FavoriteType.HOME ? R.id.favoriteEditHome
                : favorite.getType() == Favorite.FavoriteType.WORK ? R.id.favoriteEditWork : R.id.favoriteEditOther);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(create ? R.string.favorite_new_title : R.string.favorite_edit_title)
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.Cancel, null)
                .create();
        dialog.show();
        // Set after show, so that a missing name keeps the editor open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                if (text.isEmpty()) {
                    name.setError(activity.getString(R.string.favorite_name_required));
                    return;
                }
                dialog.dismiss();
                int checked = kind.getCheckedRadioButtonId();
                Favorite.FavoriteType type = checked == R.id.favoriteEditHome ? Favorite.FavoriteType.HOME
                        : checked == R.id.favoriteEditWork ? Favorite.FavoriteType.WORK : Favorite.FavoriteType.GENERAL;
                // A Favorite gets its kind when it is made, so the saved place is a new object.
                Favorite saved = new Favorite(position, type);
                saved.setDescription(text);
                saved.setAddress(address);
                save(saved, create ? null : favorite);
            }
        });
    }

    private void save(final Favorite saved, final Favorite old) {
        final FavoritesHandler handler = FavoritesHandler.sharedInstance();
        final String token = UserProfileHandler.token(activity);
        if (old == null) {
            // The list is loaded first: a create on a list never loaded would leave the handler's
            // list holding only this place.
            handler.favorites(token, new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                @Override
                public void onResultsReady(Favorite[] favorites) {
                    handler.createFavorite(token, saved, true, new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                        @Override
                        public void onResultsReady(Favorite[] favorites) {
                            updated();
                        }
                    });
                }
            });
        } else {
            saved.setId(old.getId());
            handler.editFavorite(token, saved, new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                @Override
                public void onResultsReady(Favorite[] favorites) {
                    // editFavorite hands on the handler's list: the edited place takes the old
                    // one's entry there.
                    int index = ArrayUtils.indexOf(favorites, old);
                    if (index >= 0)
                        favorites[index] = saved;
                    updated();
                }
            });
        }
    }

    private void updated() {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(SettingsFragment.SETTINGS_UPDATED_ACTION));
    }

    /** The favourite's own address, else the one the geocoder finds at the position. */
    private String address_of(Favorite favorite, LatLng position) {
        if (favorite.getAddress() != null && !favorite.getAddress().isEmpty())
            return favorite.getAddress();
        GeocodingUtils geocoding = GeocodingUtils.getInstance();
        if (geocoding == null)
            return null;
        try {
            List<Address> found = geocoding.getFromLocation(position.latitude, position.longitude, 1);
            if (found != null && !found.isEmpty())
                return GeocodingUtils.formatAddress(found.get(0));
        } catch (IOException | IllegalArgumentException e) {
            Log.i("IQTaxi", "No address for the favourite place: " + e);
        }
        return null;
    }
}
