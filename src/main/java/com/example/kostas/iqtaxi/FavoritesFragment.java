/*
 * Shows the user's favorite addresses in a list fetched through FavoritesHandler, pads it with
 * placeholder home, work and "add" rows, and lets the user edit, create or delete entries.
 * onCreateView inflates the layout, fills the list once and registers a receiver on
 * NavigationDrawerFragment's instance so each settings-updated broadcast refills it; onDestroy
 * unregisters that receiver. updateFavorites requests the favorites with the user's token, then on
 * the UI thread rebuilds the array, sizes the ListView to fit every row, and binds click listeners
 * and an adapter to that array. Taps send a synchronous local broadcast to edit or create a
 * favorite, and a confirmed deletion calls the service and then refetches the list.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import definitions.UserProfileHandler;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;

public class FavoritesFragment extends Fragment {

    /**
     * Kept so onDestroy can unregister the same instance; it stays null if onCreateView never ran.
     */
    private BroadcastReceiver updateFavoritesReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        // Passes rootView explicitly because getView() returns null until onCreateView has
        // returned.
        updateFavorites(rootView);


        updateFavoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Moves to the UI thread and refetches using the fragment's current view;
                // updateFavorites does nothing if that view is already gone.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateFavorites(getView());
                    }
                    });
            }
        };
        // Registered on NavigationDrawerFragment's instance rather than this fragment's activity,
        // so onDestroy must unregister through that same instance.
        NavigationDrawerFragment.getInstance().registerReceiver(updateFavoritesReceiver, new IntentFilter("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));

        return rootView;
    }

    private void updateFavorites(View view) {
        final View rootView = view;

        // A missing view means there is nothing to fill, so no request is made.
        if(view == null){
            return;
        }

        // Results arrive through a listener, and all view work is posted to rootView so it runs on
        // the UI thread whichever thread delivers them.
        FavoritesHandler.sharedInstance().favorites(UserProfileHandler.token(getActivity()), new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
            @Override
            public void onResultsReady(Favorite[] favoritesList) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView settingsFavoritesList = (ListView) rootView.findViewById(R.id.settingsFavoritesList);
                        // Works on a copy so the placeholders appended below never change the
                        // array handed back by the handler.
                        Favorite[] favorites = ArrayUtils.clone(favoritesList);

                        // With no saved favorites, the list shows three placeholders: home, work,
                        // then the add row.
                        if(favorites.length == 0){
                            favorites = new Favorite[]{
                                    new Favorite(getString(R.string.home_address), Favorite.FavoriteType.HOME),
                                    new Favorite(getString(R.string.work_address), Favorite.FavoriteType.WORK),
                                    new Favorite(getString(R.string.add_favorite), Favorite.FavoriteType.GENERAL)
                            };
                        } else {
                            // Only favorites whose isSet() is true count, so an unset home or work
                            // entry in the results still gets a placeholder.
                            boolean hasHome = false;
                            boolean hasWork = false;

                            for (Favorite favorite : favorites) {
                                if(favorite.isSet()) {
                                    if (favorite.getType().equals(Favorite.FavoriteType.HOME))
                                        hasHome = true;
                                    else if (favorite.getType().equals(Favorite.FavoriteType.WORK))
                                        hasWork = true;
                                }
                            }

                            // Work is prepended before home, so home ends up first. For example,
                            // [A, B] with neither set becomes [W, A, B], then [H, W, A, B], then
                            // [H, W, A, B, Add] once the add row is appended.
                            if(!hasWork) {
                                favorites = AddToFavs(favorites, new Favorite(getString(R.string.work_address), Favorite.FavoriteType.WORK));
                            }

                            if(!hasHome)
                                favorites = AddToFavs(favorites, new Favorite(getString(R.string.home_address), Favorite.FavoriteType.HOME));

                            favorites = ArrayUtils.add(favorites, new Favorite(getString(R.string.add_favorite), Favorite.FavoriteType.GENERAL));
                        }

                        // Final copy so the listeners and adapter below can capture the finished
                        // array.
                        final Favorite[] adapterFavorites = favorites;

                        // The list height is rows × cell_height, so every row shows without the
                        // list scrolling inside its parent. If cell_height resolves to 48 px, five
                        // rows give 240 px.
                        settingsFavoritesList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, favorites.length * (int) getActivity().getResources().getDimension(R.dimen.cell_height)));

                        settingsFavoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Takes the row's favorite from the adapter, which indexes
                                // adapterFavorites by the same position.
                                Favorite selected = (Favorite) parent.getAdapter().getItem(position);

                                goToEditFavorite(selected);
                            }
                        });

                        // A long press offers deletion. Returning true consumes the event, so no
                        // regular click follows.
                        settingsFavoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                Favorite selected = (Favorite) parent.getAdapter().getItem(position);

                                askToDelete(adapterFavorites, selected);

                                return true;
                            }
                        });

                        settingsFavoritesList.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return adapterFavorites.length;
                            }

                            @Override
                            public Favorite getItem(int position) {
                                return adapterFavorites[position];
                            }

                            @Override
                            public long getItemId(int position) {
                                return 0;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                final Favorite favorite = getItem(position);

                                View currentView = convertView;
                                // A recycled convertView is reused, and inflation only happens
                                // when none is given. Because the cell is inflated with a null
                                // parent, explicit AbsListView params give it the same cell_height
                                // used for the list height above.
                                if (currentView == null) {
                                    currentView = LayoutInflater.from(getActivity()).inflate(R.layout.favorites_cell, null);
                                    currentView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(R.dimen.cell_height)));
                                }

                                TextView favoritesCellTextView = (TextView) currentView.findViewById(R.id.favoritesCellTextView);
                                favoritesCellTextView.setText(favorite.getDescription());
                                // Placeholder rows are not set, so they are drawn in gray.
                                favoritesCellTextView.setTextColor(favorite.isSet() ? Color.BLACK : Color.GRAY);

                                ImageView favoritesCellImageView = (ImageView) currentView.findViewById(R.id.favoritesCellImageView);
                                favoritesCellImageView.setImageResource(favorite.getType().getDrawable());

                                // The listeners are replaced on every bind because a recycled view
                                // would otherwise keep the previous row's favorite.
                                currentView.findViewById(R.id.favoritesCellEditIcon).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        goToEditFavorite(favorite);
                                    }
                                });

                                currentView.findViewById(R.id.favoritesCellDeleteIcon).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        askToDelete(adapterFavorites, favorite);
                                    }
                                });

                                // The edit and delete icons appear only for set favorites and are
                                // hidden for placeholders.
                                currentView.findViewById(R.id.favoritesCellEditDeleteContainer).setVisibility(favorite.isSet() ? View.VISIBLE : View.GONE);

                                return currentView;
                            }
                        });
                    }
                    });
            }
            });

    }

    /**
     * Returns a new array with newFav at index 0 followed by the old entries. A null input is
     * treated as empty and gives a one-element array.
     */
    private Favorite[] AddToFavs(Favorite[] favorites, Favorite newFav) {
        // New array with one extra slot at the front for the added favorite
        int favs_length = 0;
        if(favorites != null)
            favs_length = favorites.length;
        Favorite[] newArray = new Favorite[favs_length + 1];

        newArray[0] = newFav;

        // Copy the existing favorites after it
        for (int i = 0; i < favs_length; i++)
        {
            newArray[ i + 1 ] = favorites[i];
        }
        return newArray;
    }

    /**
     * A set favorite is sent with the edit action and an unset one with the create action, each
     * carried under "favoriteKey". sendBroadcastSync runs the matching local receivers before
     * returning, and only then is the side bar toggled.
     */
    private void goToEditFavorite(Favorite selected){
        Intent editFavoriteIntent;
        if(selected.isSet()) {
            editFavoriteIntent = new Intent("gr.iqtaxi.client.EDIT_FAVORITE_ACTION");
            editFavoriteIntent.putExtra("favoriteKey", selected);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(editFavoriteIntent);
        } else {
            editFavoriteIntent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
            editFavoriteIntent.putExtra("favoriteKey", selected);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(editFavoriteIntent);
        }

        NavigationDrawerFragment.change_visibility_side_bar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView assigned the receiver.
        if(updateFavoritesReceiver != null){
            NavigationDrawerFragment.getInstance().unregisterReceiver(updateFavoritesReceiver);
        }
    }

    /**
     * Only set favorites can be deleted, so a placeholder produces no dialog. The custom alert
     * layout's title is hidden, and its two buttons are relabeled as delete and cancel.
     */
    private void askToDelete(final Favorite[] favorites, final Favorite favorite) {
        if(favorite.isSet()){
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_standard, null);
            mBuilder.setView(mView);

            final android.app.AlertDialog alert;

            mView.findViewById(R.id.title).setVisibility(View.GONE);

            TextView msg = (TextView) mView.findViewById(R.id.msg);
            msg.setText(getActivity().getString(R.string.favorites_confirm_delete, favorite.getDescription()));
            msg.setGravity(Gravity.CENTER);

            final Button cancel = (Button) mView.findViewById(R.id.cancelTaxiNegativeButton);
            Button pos = (Button) mView.findViewById(R.id.cancelTaxiPositiveButton);

            pos.setText(R.string.favorites_delete);
            cancel.setText(R.string.favorites_cancel);

            // The dialog is created before the button listeners are attached because both
            // listeners capture it to dismiss it.
            alert = mBuilder.create();

            pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFavoriteDeleted(favorite, new BaseServiceHandler.OnResultsReadyListener<Favorite>(){
                        @Override
                        public void onResultsReady(Favorite[] favoritesList){
                            // The list is refetched from the service rather than rebuilt from the
                            // favoritesList passed in, and the dialog closes only after the delete
                            // callback fires.
                            onFavoritesUpdated();
                            alert.dismiss();
                        }

                    });
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            alert.show();
        }
    }

    /**
     * Public entry point that refills the list using the fragment's current view; it does nothing
     * if that view is null.
     */
    public void onFavoritesUpdated() {
        View rootView = getView();
        updateFavorites(rootView);
    }

    public void onFavoriteAdded(Favorite favoriteAdded) {
    }

    /**
     * Deletes the favorite through FavoritesHandler with the user's token; the given listener
     * receives the handler's result.
     */
    public void onFavoriteDeleted(Favorite favoriteDeleted, BaseServiceHandler.OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        FavoritesHandler.sharedInstance().deleteFavorite(UserProfileHandler.token(getActivity()), favoriteDeleted, onFavoritesReadyListener);
    }

}
