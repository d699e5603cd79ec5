package objects;

/**
 * Holds one appointment (a taxi booked for later) as listed by the server's tp=la_json request.
 * Every argument is stored as given. lng/lat are the server's geoX/geoY, echoed back unchanged when
 * the appointment is edited; app_status is compared as a string with AppointmentAdapter's status
 * codes; RoadNo is 0 when the server sent none.
 */
public class Appointment {
	private String id;
	private String date;
	private String lng;
	private String lat;
	private String destination;
	private String note;
	private String name;
	private String phone;
	private String pick_address;
	private String taxi_num;
	private String address_num;
	private String app_status;
	private Integer RoadNo;

	public Appointment(String id, String date, String lng, String lat,
			String destination, String note, String name, String phone,
			String pick_address, String taxi_num, String address_num,
			String app_status, Integer roadNo) {
		super();
		this.id = id;
		this.date = date;
		this.lng = lng;
		this.lat = lat;
		this.destination = destination;
		this.note = note;
		this.name = name;
		this.phone = phone;
		this.pick_address = pick_address;
		this.taxi_num = taxi_num;
		this.address_num = address_num;
		this.app_status = app_status;
		RoadNo = roadNo;
	}

	public String getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getLng() {
		return lng;
	}

	public String getLat() {
		return lat;
	}

	public String getDestination() {
		return destination;
	}

	public String getNote() {
		return note;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPick_address() {
		return pick_address;
	}

	public String getTaxi_num() {
		return taxi_num;
	}

	public String getAddress_num() {
		return address_num;
	}

	public String getApp_status() {
		return app_status;
	}

	public Integer getRoadNo() {
		return RoadNo;
	}
}
