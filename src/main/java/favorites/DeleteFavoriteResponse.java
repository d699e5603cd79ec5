package favorites;

/**
 * Reply of calltype=poi_del: {"success":true,"error":null,"recsUpdated":1}; recsUpdated is the
 * number of favourites removed.
 */
public class DeleteFavoriteResponse {
    private boolean success;
    private String error;
    private int recsUpdated;

    public boolean isSuccessful() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getRecsUpdated() {
        return recsUpdated;
    }
}
