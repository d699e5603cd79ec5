package favorites;

/**
 * Reply of calltype=poi_set: {"success":true,"error":null,"id":123}; id is the favourite's server
 * id (the new one after a create).
 */
public class EditFavoriteResponse {
    private boolean success;
    private String error;
    private long id;

    public boolean isSuccessful() {
        return success;
    }

    public String getError() {
        return error;
    }

    public long getId() {
        return id;
    }
}
