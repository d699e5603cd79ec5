package favorites;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service for the user's favourite places (POIs) on the main API page. The page
 * (R.string.postfix_url, e.g. client.aspx) is passed as the relative url, resolved against
 * ServerSettingHandler.web_server_url(). Every call is a GET with a query string, like the rest of
 * the API; a null value leaves its parameter out.
 *
 *   {WS}{PF}?calltype=poi_get&token=T
 *       -> {"success":true,"error":null,"favorites":[{"id":..,"appuser_id":..,"descr":..,"lat":..,"lng":..,
 *                                                   "category":"0|1|2","address":..,"dateCreated":"yyyy-MM-dd'T'HH:mmZ"}]}
 *   {WS}{PF}?calltype=poi_set&token=T&category=C&descr=D&address=A&lat=LAT_E6&lng=LNG_E6[&id=ID]
 *       (no id: create) -> {"success":true,"error":null,"id":ID}
 *   {WS}{PF}?calltype=poi_del&token=T&id=ID
 *       -> {"success":true,"error":null,"recsUpdated":1}
 *
 * On failure: {"success":false,"error":"<text shown to the user>"}.
 */
public interface FavoritesService {

    @GET
    Call<GetFavoritesResponse> getFavorites(@Url String url,
                                            @Query("calltype") String callType,
                                            @Query("token") String token);

    @GET
    Call<EditFavoriteResponse> editFavorite(@Url String url,
                                            @Query("calltype") String callType,
                                            @Query("token") String token,
                                            @Query("category") String category,
                                            @Query("descr") String descr,
                                            @Query("address") String address,
                                            @Query("lat") int lat,
                                            @Query("lng") int lng,
                                            @Query("id") String id);

    @GET
    Call<DeleteFavoriteResponse> deleteFavorite(@Url String url,
                                                @Query("calltype") String callType,
                                                @Query("token") String token,
                                                @Query("id") long id);
}
