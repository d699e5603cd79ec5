/*
 * Holds a city's contact details and whether SMS and internet support are offered, as a
 * Serializable bean whose constructor fills all seven fields. Its writeObject and readObject
 * handle serialization by hand, writing and reading the fields in one fixed order that the two
 * methods must keep identical.
 */
package objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class City implements Serializable {
	private String CityID;
	private String Name;
	private String Phone;
	private String Email;
	private Boolean support_sms;
	private Boolean support_internet;
	private String contact_url;

	public City(String cityID, String name, String phone, String email,
			Boolean support_sms, Boolean support_internet, String contact_url) {
		super();
		CityID = cityID;
		Name = name;
		Phone = phone;
		Email = email;
		this.support_sms = support_sms;
		this.support_internet = support_internet;
		this.contact_url = contact_url;
	}

	/**
	 * Writes only these seven values, without defaultWriteObject. The String fields may be null,
	 * but support_sms and support_internet are unboxed by writeBoolean, so both must be non-null
	 * or a NullPointerException is thrown.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(CityID);
		stream.writeObject(Name);
		stream.writeObject(Phone);
		stream.writeObject(Email);
		stream.writeBoolean(support_sms);
		stream.writeBoolean(support_internet);
		stream.writeObject(contact_url);
	}

	/**
	 * Reads the values in the same order they were written, so after deserialization the two
	 * support flags are always non-null while the Strings may be null.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		this.CityID = (String) stream.readObject();
		this.Name = (String) stream.readObject();
		this.Phone = (String) stream.readObject();
		this.Email = (String) stream.readObject();
		this.support_sms = stream.readBoolean();
		this.support_internet = stream.readBoolean();
		this.contact_url = (String) stream.readObject();
	}

	public String getCityID() {
		return CityID;
	}

	public void setCityID(String cityID) {
		CityID = cityID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public Boolean getSupport_sms() {
		return support_sms;
	}

	public void setSupport_sms(Boolean support_sms) {
		this.support_sms = support_sms;
	}

	public Boolean getSupport_internet() {
		return support_internet;
	}

	public void setSupport_internet(Boolean support_internet) {
		this.support_internet = support_internet;
	}

	public String getContact_url() {
		return contact_url;
	}

	public void setContact_url(String contact_url) {
		this.contact_url = contact_url;
	}

}
