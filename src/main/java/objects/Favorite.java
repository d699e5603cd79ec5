/*
 * Models a saved place that can be passed between Android components as a Parcelable. It holds a
 * description, coordinates stored as integer microdegrees, a category string holding a
 * FavoriteType id, an id, a user id and a creation date. FavoriteType ties each kind of favorite
 * to a drawable and a numeric id, and getType maps the stored category back to the enum. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import gr.iqs.iqtaxi_azure.R;

public class Favorite implements Parcelable{
    private long appuser_id;
    
    public enum FavoriteType {
        WORK(R.drawable.favorite_office, 0),
        HOME(R.drawable.favorite_home, 1),
        GENERAL(R.drawable.favorite_icon, 2);

        private final int drawable;
        private int id;

        FavoriteType(int res, int id) {
            this.drawable = res;
            this.id = id;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the constants: 1 yields HOME, and any id without a match, such as 7,
         * yields GENERAL.
         */
        public static FavoriteType valueForID(long id) {

            FavoriteType rval = FavoriteType.GENERAL;

            for (FavoriteType fav : FavoriteType.values()) {
                if (fav.id == id) {
                    rval = fav;
                    break;
                }
            }

            return rval;
        }
        
    }

    /**
     * Defaults to the construction time in milliseconds, so two favorites created in the same
     * millisecond share an id unless setId is called.
     */
    private long id = System.currentTimeMillis();

    private String descr;
    private Integer lat;
    private Integer lng;
    private String category;
    private String address;
    private ISODate dateCreated;

    /**
     * category is read twice because writeToParcel writes it twice, and both reads must stay to
     * keep the later fields aligned. A null date is written as 0, so it comes back as an ISODate
     * at the epoch rather than null.
     */
    protected Favorite(Parcel in) {
        descr = in.readString();
        lat = in.readInt();
        lng = in.readInt();
        category = in.readString();
        id = in.readLong();
        appuser_id = in.readLong();
        this.category = in.readString();
        this.dateCreated = new ISODate(in.readLong());
    }

    public Favorite(LatLng latLng, FavoriteType type) {
        // Stored as microdegrees truncated toward zero, so latitude 12.5 becomes 12500000 and
        // digits beyond the sixth decimal are cut.
        this.lat = (int) (latLng.latitude * 1E6);
        this.lng = (int) (latLng.longitude * 1E6);
        this.category = String.valueOf(type.getId());
    }

    /**
     * Leaves lat and lng null, so isSet stays false until both setters are called.
     */
    public Favorite(String loc_name, FavoriteType type){
        this.descr = loc_name;
        this.category = String.valueOf(type.getId());
    }


    public boolean isSet(){
        return (lat != null && lng != null);
    }


    /**
     * The public constructors always store an enum id here: HOME gives "1", which maps back to
     * HOME. A non-numeric category would throw NumberFormatException.
     */
    public FavoriteType getType(){
        return FavoriteType.valueForID(Integer.valueOf(this.category));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * lat and lng are unboxed here, so only a favorite for which isSet is true can be written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(descr);
        parcel.writeInt(lat);
        parcel.writeInt(lng);
        parcel.writeString(String.valueOf(category));
        parcel.writeLong(id);
        parcel.writeLong(appuser_id);
        Log.i("tak", String .valueOf(appuser_id));
        parcel.writeString(category);
        parcel.writeLong(dateCreated != null ? dateCreated.getTime() : 0);
    }


    /**
     * The division is done in float before widening, so the result has only float precision; a
     * null lng throws NullPointerException.
     */
    public double getLongitude() {
        return lng.floatValue() / 1e6f;
    }

    public double getLatitude() {
        return lat.floatValue() / 1e6f;
    }


    public void setLatitude(double latitude) {
        this.lat = (int) (1E6 * latitude);
    }
    public void setLongitude(double longitude) {
        this.lng = (int) (1E6 * longitude);
    }



    public long getId() {
        return id;
    }

    public String getDescription() { return descr; }

    public void setDescription(String description) {
        this.descr = description;
    }

    public String getCategory() {
        return category;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    public void setId(long id) {
        this.id = id;
    }

    public void setDateCreated(ISODate dateCreated) {
        this.dateCreated = dateCreated;
    }
}
