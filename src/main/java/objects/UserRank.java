/*
 * Holds one rank record: an id, three name fields, an image URL and five Integer point fields, all
 * as nullable wrapper types. It is Serializable with its own writeObject and readObject, which
 * skip default field serialization. Those methods write and read the ten fields as objects in one
 * fixed order, so the stream holds exactly those ten values.
 */
package objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserRank implements Serializable{
    /**
     * Wrapper types let every field be null and be written as an object by writeObject.
     */
    private Integer rank_id;
    private String RankName;
    private String RankName_EN;
    private String RankName_EL;
    private String RankImageUrl;
    private Integer pointsMin;
    private Integer pointsMax;
    private Integer points_total;
    private Integer points_for_cash;
    private Integer points_used;


    /**
     * Assigns every argument as given; nothing checks that pointsMin is at most pointsMax or that
     * any value is non-null.
     */
    public UserRank(Integer rank_id, String rankName, String rankName_EN, String rankName_EL, String rankImageUrl, Integer pointsMin, Integer pointsMax, Integer points_total, Integer points_for_cash, Integer points_used) {
        this.rank_id = rank_id;
        RankName = rankName;
        RankName_EN = rankName_EN;
        RankName_EL = rankName_EL;
        RankImageUrl = rankImageUrl;
        this.pointsMin = pointsMin;
        this.pointsMax = pointsMax;
        this.points_total = points_total;
        this.points_for_cash = points_for_cash;
        this.points_used = points_used;
    }

    /**
     * Every field goes through writeObject and may be null, as the placeholder rank's Integers
     * are.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(rank_id);
        stream.writeObject(RankName);
        stream.writeObject(RankName_EN);
        stream.writeObject(RankName_EL);
        stream.writeObject(RankImageUrl);
        stream.writeObject(pointsMin);
        stream.writeObject(pointsMax);
        stream.writeObject(points_total);
        stream.writeObject(points_for_cash);
        stream.writeObject(points_used);
    }

    /**
     * Must read in the same order that writeObject writes. Each cast checks the type, so a
     * mismatched order throws ClassCastException. A field added to the class must be added at the
     * same position in both methods.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        rank_id = (Integer) stream.readObject();
        RankName = (String) stream.readObject();
        RankName_EN = (String) stream.readObject();
        RankName_EL = (String) stream.readObject();
        RankImageUrl = (String) stream.readObject();
        pointsMin = (Integer) stream.readObject();
        pointsMax = (Integer) stream.readObject();
        points_total = (Integer) stream.readObject();
        points_for_cash = (Integer) stream.readObject();
        points_used = (Integer) stream.readObject();
    }

    /**
     * The accessors return and store values unchanged, so callers must handle null for any field,
     * including after deserialization, since null values are written and read back as null.
     */
    public Integer getRank_id() {
        return rank_id;
    }

    public void setRank_id(Integer rank_id) {
        this.rank_id = rank_id;
    }

    public String getRankName() {
        return RankName;
    }

    public void setRankName(String rankName) {
        RankName = rankName;
    }

    public String getRankName_EN() {
        return RankName_EN;
    }

    public void setRankName_EN(String rankName_EN) {
        RankName_EN = rankName_EN;
    }

    public String getRankName_EL() {
        return RankName_EL;
    }

    public void setRankName_EL(String rankName_EL) {
        RankName_EL = rankName_EL;
    }

    public String getRankImageUrl() {
        return RankImageUrl;
    }

    public void setRankImageUrl(String rankImageUrl) {
        RankImageUrl = rankImageUrl;
    }

    public Integer getPointsMin() {
        return pointsMin;
    }

    public void setPointsMin(Integer pointsMin) {
        this.pointsMin = pointsMin;
    }

    public Integer getPointsMax() {
        return pointsMax;
    }

    public void setPointsMax(Integer pointsMax) {
        this.pointsMax = pointsMax;
    }

    public Integer getPoints_total() {
        return points_total;
    }

    public void setPoints_total(Integer points_total) {
        this.points_total = points_total;
    }

    public Integer getPoints_for_cash() {
        return points_for_cash;
    }

    public void setPoints_for_cash(Integer points_for_cash) {
        this.points_for_cash = points_for_cash;
    }

    public Integer getPoints_used() {
        return points_used;
    }

    public void setPoints_used(Integer points_used) {
        this.points_used = points_used;
    }
}
