/*
 * Wraps a Retrofit service for a user's saved places. It fetches the list from the server,
 * creates, edits and deletes single entries, and can move favorites kept in the local user profile
 * onto the server. Every request first shows a progress dialog and is only built and enqueued from
 * that dialog's show listener. Each reply either dismisses the dialog and calls the caller's
 * listener, or produces an error message that goes to handleError. A single in-memory array,
 * filled by favorites() and updated by create and delete, is shared by all the calls and handed
 * back in their success callbacks; Init must run before sharedInstance returns anything but null.
 */
package misc;

import android.content.Context;
import android.content.DialogInterface;

import definitions.UserProfileHandler;

import favorites.DeleteFavoriteResponse;
import favorites.EditFavoriteResponse;
import favorites.FavoritesService;
import favorites.GetFavoritesResponse;

import gr.iqs.iqtaxi_azure.R;

import objects.Favorite;

import org.apache.commons.lang3.ArrayUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesHandler extends BaseServiceHandler<FavoritesService> {

    private static final String CALLTYPE_POI_GET    = "poi_get";
    private static final String CALLTYPE_POI_SET    = "poi_set";
    private static final String CALLTYPE_POI_DEL    = "poi_del";

    /**
     * Set only by Init; each Init call replaces it, and with it the cached list.
     */
    private static FavoritesHandler mInstance;
    /**
     * Cached server list; null until favorites() completes a fetch. createFavorite appends to it
     * and deleteFavorite removes from it, while editFavorite leaves it as it is.
     */
    private Favorite[] favorites;


    /**
     * Public, so instances besides the shared one can exist, each with its own cache.
     */
    public FavoritesHandler(Context context) {
        super(context);
    }


    // ------------------------------------------------------------------------------------------
    // BaseServiceHandler
    // ------------------------------------------------------------------------------------------

    protected Class serviceClass() {
        // Returns the service interface the base class is parameterised with; the two have to name
        // the same type.
        return FavoritesService.class;
    }


    // ------------------------------------------------------------------------------------------
    // Init
    // ------------------------------------------------------------------------------------------

    public static void Init(Context context) {
        mInstance = new FavoritesHandler(context);
    }


    // ------------------------------------------------------------------------------------------
    // Favorites
    // ------------------------------------------------------------------------------------------

    public void favorites(String token, final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        // Serves the cached array when there is one, with no request and no progress dialog;
        // otherwise it fetches through getFavorites and caches the result before passing it on. An
        // empty array from the server is cached too, so only null triggers a fetch. Two calls made
        // before the first fetch returns each send their own request.
        if (favorites != null)
            onFavoritesReadyListener.onResultsReady(favorites);
        else
            getFavorites(token, new OnResultsReadyListener<Favorite>() {
                @Override
                public void onResultsReady(Favorite[] favorites) {
                    FavoritesHandler.this.favorites = favorites;
                    onFavoritesReadyListener.onResultsReady(favorites);
                }
            });
    }


    // ------------------------------------------------------------------------------------------
    // Migrate old Favorites to Server-side fav. The legacy Favorites will be erased when migrated.
    // ------------------------------------------------------------------------------------------

    private void migrateOldFavoritesCore(final Favorite[] migrateFavorites,
                                         final int index,
                                         final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        // (1) no more favorites to migrate
        if (index >= migrateFavorites.length)
            onFavoritesReadyListener.onResultsReady(new Favorite[]{}); // return empty array
        else
            // (2) migrate favorite at position index
            createFavorite(UserProfileHandler.token(getContext()),
                           migrateFavorites[index],
                           false, // store in cache?
                    new OnResultsReadyListener<Favorite>() {
                        // Recursion step of the migration. Each favorite is created with
                        // storeChanges false, so the cache stays untouched and the array handed in
                        // here is ignored. After each success the profile is rewritten without the
                        // sent entry and the same index is tried again. For [A, B, C] from index
                        // 0: A is sent and the profile becomes [B, C]; then B is sent at index 0,
                        // then C. Once the array is empty, the listener receives an empty array
                        // rather than the server's list. The token is read from the user profile
                        // at each step.
                        @Override
                        public void onResultsReady(Favorite[] favorites) {
                            // if this favorite has been saved at server side then remove it from local user profile
                            Favorite[] newFavorites = ArrayUtils.clone(migrateFavorites);
                            // removeElement matches by equals() and drops only the first equal
                            // element. The rest are saved and migrated next, so the next favorite
                            // then sits at the same index.
                            Favorite[] remainingFavorites = ArrayUtils.removeElement(newFavorites, migrateFavorites[index]);
                            // Saving after every single success means that if the chain stops part
                            // way, the profile keeps just the favorites not yet sent.
                            UserProfileHandler.save_favorites(getContext(), remainingFavorites);

                            // migrate next favorite
                            migrateOldFavoritesCore(remainingFavorites, index, onFavoritesReadyListener);
                        }
                    });
    }


    // ------------------------------------------------------------------------------------------
    // Edit Favorite
    // ------------------------------------------------------------------------------------------

    public void editFavorite(final String token,
                             final Favorite favorite,
                             final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        // The request is built and enqueued only from the show listener given to showProgress, so
        // it goes out once the dialog is up.
        showProgress(R.string.updating_favorite, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Same service method and call type as creating; sending the favorite's id as a
                // string makes it an update. Coordinates go as ints scaled by a million and
                // truncated toward zero, e.g. latitude -23.4567891 becomes -23456789.
                Call<EditFavoriteResponse> call = getService().editFavorite(
                        url(),
                        CALLTYPE_POI_SET,
                        token,
                        favorite.getCategory(),
                        favorite.getDescription(),
                        favorite.getAddress(),
                        (int)(favorite.getLatitude()  * 1e6),
                        (int)(favorite.getLongitude() * 1e6),
                        String.valueOf(favorite.getId()));


                // asynchronous call
                call.enqueue(new Callback<EditFavoriteResponse>() {
                    @Override
                    public void onResponse(Call<EditFavoriteResponse> call, Response<EditFavoriteResponse> response) {
                        // Starts with the generic message. A 2xx reply with no body replaces it
                        // with the HTTP reason phrase, and a body reporting failure replaces it
                        // with its own error text; a non-2xx reply keeps the generic one.
                        String errorMessage = getContext().getString(R.string.generic_error_message);

                        if (response.isSuccessful()) {
                            EditFavoriteResponse resp = response.body();
                            if (resp != null)
                                if (resp.isSuccessful()) {
                                    dismissProgress();
                                    // Hands back the cached array unchanged, which is null if
                                    // favorites() has not loaded it yet.
                                    onFavoritesReadyListener.onResultsReady(favorites);
                                    return;
                                }
                                else
                                    errorMessage = resp.getError();
                            else
                                errorMessage = response.message();
                        }

                        // Every failure route, including a network error in onFailure, ends in
                        // handleError under the same title resource.
                        handleError(R.string.updating_favorite, errorMessage, onFavoritesReadyListener);
                    }

                    @Override
                    public void onFailure(Call<EditFavoriteResponse> call, Throwable t) {
                        handleError(R.string.updating_favorite, t.getLocalizedMessage(), onFavoritesReadyListener);
                    }
                });
            }
        });
    }


    // ------------------------------------------------------------------------------------------
    // Create Favorite
    // ------------------------------------------------------------------------------------------

    public void createFavorite(final String token,
                               final Favorite favorite,
                               final boolean storeChanges,
                               final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        showProgress(R.string.creating_favorite, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A null id makes the same endpoint create rather than update; the new id comes
                // back in the reply.
                Call<EditFavoriteResponse> call = getService().editFavorite(
                        url(),
                        CALLTYPE_POI_SET,
                        token,
                        favorite.getCategory(),
                        favorite.getDescription(),
                        favorite.getAddress(),
                        (int)(favorite.getLatitude()  * 1e6),
                        (int)(favorite.getLongitude() * 1e6),
                        null);

                // asynchronous call
                call.enqueue(new Callback<EditFavoriteResponse>() {
                    @Override
                    public void onResponse(Call<EditFavoriteResponse> call, Response<EditFavoriteResponse> response) {
                        String errorMessage = getContext().getString(R.string.generic_error_message);

                        if (response.isSuccessful()) {
                            EditFavoriteResponse resp = response.body();
                            if (resp != null)
                                if (resp.isSuccessful()) {
                                    dismissProgress();
                                    // With storeChanges, the id assigned by the server is written
                                    // into the caller's Favorite object and that object is
                                    // appended to the cache. ArrayUtils.add makes a one-element
                                    // array when the cache is still null. Calling this twice with
                                    // the same object appends it twice.
                                    if (storeChanges) {
                                        favorite.setId(resp.getId());
                                        FavoritesHandler.this.favorites = ArrayUtils.add(FavoritesHandler.this.favorites, favorite);
                                    }
                                    // Without storeChanges, the listener gets the cache as it was
                                    // (possibly null), not the new entry.
                                    onFavoritesReadyListener.onResultsReady(favorites);
                                    return;
                                }
                                else
                                    errorMessage = resp.getError();
                            else
                                errorMessage = response.message();
                        }

                        handleError(R.string.creating_favorite, errorMessage, onFavoritesReadyListener);
                    }

                    @Override
                    public void onFailure(Call<EditFavoriteResponse> call, Throwable t) {
                        handleError(R.string.creating_favorite, t.getLocalizedMessage(), onFavoritesReadyListener);
                    }
                });
            }
        });
    }


    // ------------------------------------------------------------------------------------------
    // Get Favorites
    // ------------------------------------------------------------------------------------------

    public void getFavorites(final String token,
                             final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        // Always asks the server; unlike favorites() it neither reads nor fills the cache.
        showProgress(R.string.fetching_favorites, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Call<GetFavoritesResponse> call = getService().getFavorites(url(), CALLTYPE_POI_GET, token);

                // asynchronous call
                call.enqueue(new Callback<GetFavoritesResponse>() {
                    @Override
                    public void onResponse(Call<GetFavoritesResponse> call, Response<GetFavoritesResponse> response) {
                        String errorMessage = getContext().getString(R.string.generic_error_message);

                        if (response.isSuccessful()) {
                            GetFavoritesResponse resp = response.body();
                            if (resp != null)
                                if (resp.isSuccessful()) {
                                    if (resp.isSuccessful()) {
                                        dismissProgress();
                                        // Passes the server's array straight through, exactly as
                                        // the response object returns it.
                                        onFavoritesReadyListener.onResultsReady(resp.getFavorites());
                                    }

                                    return;
                                }
                                else
                                    errorMessage = resp.getError();
                            else
                                errorMessage = response.message();
                        }

                        handleError(R.string.fetching_favorites, errorMessage, onFavoritesReadyListener);
                    }

                    @Override
                    public void onFailure(Call<GetFavoritesResponse> call, Throwable t) {
                        handleError(R.string.fetching_favorites, t.getLocalizedMessage(), onFavoritesReadyListener);
                    }
                });
            }
        });
    }


    // ------------------------------------------------------------------------------------------
    // Delete Favorite
    // ------------------------------------------------------------------------------------------

    public void deleteFavorite(final String token,
                               final Favorite favorite,
                               final OnResultsReadyListener<Favorite> onFavoritesReadyListener) {
        showProgress(R.string.deleting_favorite, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Only the id is sent, so the favorite must carry the id the server assigned, e.g.
                // one written by createFavorite with storeChanges.
                Call<DeleteFavoriteResponse> call = getService().deleteFavorite(
                        url(),
                        CALLTYPE_POI_DEL,
                        token,
                        favorite.getId());

                // asynchronous call
                call.enqueue(new Callback<DeleteFavoriteResponse>() {
                    @Override
                    public void onResponse(Call<DeleteFavoriteResponse> call, Response<DeleteFavoriteResponse> response) {
                        String errorMessage = getContext().getString(R.string.generic_error_message);

                        if (response.isSuccessful()) {
                            DeleteFavoriteResponse resp = response.body();
                            if (resp != null)
                                if (resp.isSuccessful()) {
                                    dismissProgress();
                                    // The cache changes only when the server reports exactly one
                                    // record affected. Any other count still takes the success
                                    // path but leaves the list unchanged. The entry is located by
                                    // equals(); a list without it (or not loaded) stays as it is.
                                    if (resp.getRecsUpdated() == 1) {
                                        int index = ArrayUtils.indexOf(FavoritesHandler.this.favorites, favorite);
                                        if (index != ArrayUtils.INDEX_NOT_FOUND)
                                            FavoritesHandler.this.favorites = ArrayUtils.remove(FavoritesHandler.this.favorites, index);
                                    }
                                    // The listener gets the cache after any removal, which is null
                                    // if favorites() never loaded it.
                                    onFavoritesReadyListener.onResultsReady(FavoritesHandler.this.favorites);
                                    return;
                                }
                                else
                                    errorMessage = resp.getError();
                            else
                                errorMessage = response.message();
                        }

                        handleError(R.string.deleting_favorite, errorMessage, onFavoritesReadyListener);
                    }

                    @Override
                    public void onFailure(Call<DeleteFavoriteResponse> call, Throwable t) {
                        handleError(R.string.deleting_favorite, t.getLocalizedMessage(), onFavoritesReadyListener);
                    }
                });
            }
        });
    }


    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private String url() {
        // Value of the postfix_url string resource, passed as the first argument to every service
        // call.
        return getContext().getString(R.string.postfix_url);
    }


    // ------------------------------------------------------------------------------------------
    // Singleton Pattern
    // ------------------------------------------------------------------------------------------

    public static FavoritesHandler sharedInstance() {
        // Null until Init has run.
        return mInstance;
    }

}
