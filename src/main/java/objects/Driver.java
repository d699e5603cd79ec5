/*
 * Holds one driver's id, name, taxi number and two ratings as plain strings, set through the
 * constructor or setters with no parsing, validation or null checks.
 */
package objects;

public class Driver {

    private String id;
    private String name;
    private String taxi_num;
    private String driver_rating;
    private String car_rating;

    /**
     * Ratings stay strings, so callers that compare or average them must parse them first; null is
     * accepted for every argument.
     */
    public Driver(String id, String name, String taxi_num, String driver_rating, String car_rating) {
        this.id = id;
        this.name = name;
        this.taxi_num = taxi_num;
        this.driver_rating = driver_rating;
        this.car_rating = car_rating;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaxi_num(String taxi_num) {
        this.taxi_num = taxi_num;
    }

    public void setDriver_rating(String driver_rating) {
        this.driver_rating = driver_rating;
    }

    public void setCar_rating(String car_rating) {
        this.car_rating = car_rating;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public String getDriver_rating() {
        return driver_rating;
    }

    public String getCar_rating() {
        return car_rating;
    }



}
