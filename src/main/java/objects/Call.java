/*
 * Holds the details of one call as a mutable bean: the constructor fills all fourteen fields at
 * once, and each field then has its own getter and setter, with no validation or derived values.
 * Every field uses a wrapper or String type, so any of them may be null.
 */
package objects;

public class Call {
	private String CallID;
	private String date;

	private String RoadName;
	private String Municipality;

	/**
	 * This is a boxed Boolean rather than a boolean, so it can be null, and a caller testing it
	 * directly in a condition needs a null check first to avoid an unboxing NullPointerException.
	 */
	private Boolean IsRantevou;
	private String Result;
	private String Destination;
	private String rating_driver;
	private String rating_taxi;
	private String payment;

	/**
	 * Coordinates are kept as text, not numbers; nothing here parses or checks them, so any string
	 * is accepted as given.
	 */
	private String GeoX;
	private String GeoY;
	private Integer RoadNo;

	private Double EstimatedCost;

	/**
	 * Arguments are stored exactly as passed, in the same order as the fields; the last one,
	 * estimated_cost, becomes EstimatedCost.
	 */
	public Call(String callID, String date, String roadName,
			String municipality, Boolean isRantevou, String result,
			String destination, String rating_driver, String rating_taxi,
			String payment, String geoX, String geoY, Integer roadNo,
			Double estimated_cost) {
		super();
		CallID = callID;
		this.date = date;
		RoadName = roadName;
		Municipality = municipality;
		IsRantevou = isRantevou;
		Result = result;
		Destination = destination;
		this.rating_driver = rating_driver;
		this.rating_taxi = rating_taxi;
		this.payment = payment;
		GeoX = geoX;
		GeoY = geoY;
		RoadNo = roadNo;
		EstimatedCost = estimated_cost;
	}

	public void setCallID(String callID) {
		CallID = callID;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setRoadName(String roadName) {
		RoadName = roadName;
	}

	public void setMunicipality(String municipality) {
		Municipality = municipality;
	}

	public void setIsRantevou(Boolean isRantevou) {
		IsRantevou = isRantevou;
	}

	public void setResult(String result) {
		Result = result;
	}

	public void setDestination(String destination) {
		Destination = destination;
	}

	public void setRating_driver(String rating_driver) {
		this.rating_driver = rating_driver;
	}

	public void setRating_taxi(String rating_taxi) {
		this.rating_taxi = rating_taxi;
	}

	public void setGeoX(String geoX) {
		GeoX = geoX;
	}

	public void setGeoY(String geoY) {
		GeoY = geoY;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getCallID() {
		return CallID;
	}

	public String getDate() {
		return date;
	}

	public String getRoadName() {
		return RoadName;
	}

	public String getMunicipality() {
		return Municipality;
	}

	public Boolean getIsRantevou() {
		return IsRantevou;
	}

	public String getResult() {
		return Result;
	}

	public String getDestination() {
		return Destination;
	}

	public String getRating_driver() {
		return rating_driver;
	}

	public String getRating_taxi() {
		return rating_taxi;
	}

	public String getPayment() {
		return payment;
	}

	public String getGeoX() {
		return GeoX;
	}

	public String getGeoY() {
		return GeoY;
	}

	public Integer getRoadNo() {
		return RoadNo;
	}

	public void setRoadNo(Integer roadNo) {
		RoadNo = roadNo;
	}

	public void setEstimatedCost(Double estimated) {
		EstimatedCost = estimated;
	}	
	
	public Double getEstimatedCost() {
		return EstimatedCost;
	}
	
	

}
