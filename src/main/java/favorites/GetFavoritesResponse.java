/*
 * Built by the Retrofit converter from the poi_get reply; having no setters, its fields come only
 * from that reply.
 */
package favorites;

import objects.Favorite;

/**
 * Reply of calltype=poi_get: {"success":true,"error":null,"favorites":[...]}.
 */
public class GetFavoritesResponse {
    private boolean success;
    private String error;
    private Favorite[] favorites;

    public boolean isSuccessful() {
        return success;
    }

    public String getError() {
        return error;
    }

    public Favorite[] getFavorites() {
        return favorites;
    }
}
