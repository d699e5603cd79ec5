/*
 * Describes a campaign as a mutable Serializable bean: its targeting rules, points settings,
 * claims list and which actions are enabled. The constructor takes every field at once, and each
 * field has a plain getter and setter. Java serialization does not use the default field layout.
 * Instead, writeObject emits each value explicitly as a primitive, as a String object or, for the
 * claims, as the array's JSON text, and readObject must read them back in exactly the same
 * sequence. Adding or changing a field therefore means editing both methods in step.
 */
package objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class Campaign implements Serializable {

	private Integer CampaignID;
	private Boolean ShowOnFirstScreen;
	private String CampaignName;
	private String date_start;
	private String date_end;
	private Boolean active;
	private String CampaignURL;
	private String CampaignImg;
	private String CampaignTerms;

	private Integer CampaignType;
	private Integer TargetGroupID;

	private Integer TargetSex;
	private Integer TargetAgeGroup;
	/**
	 * The target point is held as longitude and latitude, with a radius in meters in
	 * TargetLocationDistMeters; this class only stores these values and does no distance math.
	 */
	private Double TargetLocationLng;
	private Double TargetLocationLat;
	private Integer TargetLocationDistMeters;
	private Integer TargetUsserGroup;
	private Integer TargetUserRank;

	/**
	 * pointsToActivate and pointsCost are stored and serialized as ints with no range or sign
	 * check here.
	 */
	private Integer pointsToActivate;
	private Integer pointsCost;

	private Integer MultiClaimMaxCount;
	/**
	 * The claims list is kept as an org.json array; it is serialized as text and rebuilt on read,
	 * so only what its JSON form carries survives a round trip.
	 */
	private JSONArray claims;

	private Boolean ParticipateEnabled;
	private Boolean InfoEnabled;
	private Boolean TermsEnabled;
	private Boolean ShareEnabled;
	private Boolean InviteEnabled;

	private String ShareText;
	private String ShareLink;

	/**
	 * Assigns every argument straight to its field with no checks or copies; claims keeps the
	 * caller's array reference, so later changes to that array show up in this campaign.
	 */
	public Campaign(Integer cID, Boolean ShowOnFS, String cName,
					String d_start, String d_end, Boolean active, String URL,
					String img, String Terms, Integer ctypeid,
					Integer targetGroup, Integer TargetSex, Integer TargetAgeGroup,
					Double targetLocationLng, Double targetLocationLat, Integer targetLocationDistMeters,
					Integer targetUsserGroup, Integer TargetUserRank, Integer pointsToActivate, Integer pointsCost,
					Integer multiClaimMaxCount, JSONArray claims, Boolean part_en,
					Boolean info_en, Boolean term_en, Boolean share_en,
					Boolean invite_en, String share_txt, String share_link) {

		this.CampaignID = cID;
		this.ShowOnFirstScreen = ShowOnFS;
		this.CampaignName = cName;
		this.date_start = d_start;
		this.date_end = d_end;
		this.active = active;
		this.CampaignURL = URL;
		this.CampaignImg = img;
		this.CampaignTerms = Terms;

		this.CampaignType = ctypeid;
		this.TargetGroupID = targetGroup;
		this.TargetSex = TargetSex;
		this.TargetAgeGroup = TargetAgeGroup;

		this.TargetLocationLng = targetLocationLng;
		this.TargetLocationLat = targetLocationLat;
		this.TargetLocationDistMeters = targetLocationDistMeters;

		this.TargetUsserGroup = targetUsserGroup;
		this.TargetUserRank = TargetUserRank;
		this.pointsToActivate = pointsToActivate;
		this.pointsCost = pointsCost;

		this.MultiClaimMaxCount = multiClaimMaxCount;
		this.claims = claims;

		this.ParticipateEnabled = part_en;
		this.InfoEnabled = info_en;
		this.TermsEnabled = term_en;
		this.ShareEnabled = share_en;
		this.InviteEnabled = invite_en;

		this.ShareText = share_txt;
		this.ShareLink = share_link;

	}

	/**
	 * Writes only the values listed here, without defaultWriteObject, so the stream layout is
	 * exactly this sequence. Integer, Boolean and Double fields are unboxed for writeInt,
	 * writeBoolean and writeDouble, so each must be non-null at this point or a
	 * NullPointerException is thrown. String fields go through writeObject and may be null.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(CampaignID);
		stream.writeBoolean(ShowOnFirstScreen);
		stream.writeObject(CampaignName);
		stream.writeObject(date_start);
		stream.writeObject(date_end);
		stream.writeBoolean(active);
		stream.writeObject(CampaignURL);
		stream.writeObject(CampaignImg);
		stream.writeObject(CampaignTerms);
		stream.writeInt(CampaignType);
		stream.writeInt(TargetGroupID);

		stream.writeInt(TargetSex);
		stream.writeInt(TargetAgeGroup);
		// The radius is written before longitude and latitude, unlike the field declaration order;
		// readObject follows this same order, and the two must stay matched or values land in the
		// wrong fields.
		stream.writeInt(TargetLocationDistMeters);
		stream.writeDouble(TargetLocationLng);
		stream.writeDouble(TargetLocationLat);
		stream.writeInt(TargetUsserGroup);
		stream.writeInt(TargetUserRank);
		stream.writeInt(pointsToActivate);
		stream.writeInt(pointsCost);

		stream.writeInt(MultiClaimMaxCount);
		// The claims array goes out as its JSON text; for example, an array holding 1 and 2 is
		// written as the string [1,2]. A null claims field cannot be written, because toString is
		// called on it.
		stream.writeObject(claims.toString());

		stream.writeBoolean(ParticipateEnabled);
		stream.writeBoolean(InfoEnabled);
		stream.writeBoolean(TermsEnabled);
		stream.writeBoolean(ShareEnabled);
		stream.writeBoolean(InviteEnabled);

		stream.writeObject(ShareText);
		stream.writeObject(ShareLink);
	}

	/**
	 * Runs instead of a constructor when a campaign is deserialized, assigning each field from the
	 * stream in the order writeObject wrote them. Primitives read back are autoboxed into the
	 * wrapper fields, so after reading those fields are never null.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		this.CampaignID = stream.readInt();
		this.ShowOnFirstScreen = stream.readBoolean();
		this.CampaignName = (String) stream.readObject();
		this.date_start = (String) stream.readObject();
		this.date_end = (String) stream.readObject();
		this.active = stream.readBoolean();
		this.CampaignURL = (String) stream.readObject();
		this.CampaignImg = (String) stream.readObject();
		this.CampaignTerms = (String) stream.readObject();
		this.CampaignType = stream.readInt();
		this.TargetGroupID = stream.readInt();

		this.TargetSex = stream.readInt();
		this.TargetAgeGroup = stream.readInt();
		this.TargetLocationDistMeters = stream.readInt();
		this.TargetLocationLng = stream.readDouble();
		this.TargetLocationLat = stream.readDouble();
		this.TargetUsserGroup = stream.readInt();
		this.TargetUserRank = stream.readInt();
		this.pointsToActivate = stream.readInt();
		this.pointsCost = stream.readInt();

		this.MultiClaimMaxCount = stream.readInt();
		// Reads the JSON text written by writeObject; the cast to String relies on that layout.
		String claims_string = (String) stream.readObject();

		// Text that does not parse as a JSON array does not abort deserialization: the stack trace
		// is printed, claims is set to null, and the remaining fields are still read, so callers
		// of getClaims must handle null.
		try {
			this.claims = new JSONArray(claims_string);
		} catch (JSONException e) {
			e.printStackTrace();
			this.claims = null;
		}

		this.ParticipateEnabled = stream.readBoolean();
		this.InfoEnabled = stream.readBoolean();
		this.TermsEnabled = stream.readBoolean();
		this.ShareEnabled = stream.readBoolean();
		this.InviteEnabled = stream.readBoolean();

		this.ShareText = (String) stream.readObject();
		this.ShareLink = (String) stream.readObject();

	}

	public Integer getCampaignID() {
		return CampaignID;
	}

	public void setCampaignID(Integer campaignID) {
		CampaignID = campaignID;
	}

	public Boolean getShowOnFirstScreen() {
		return ShowOnFirstScreen;
	}

	public void setShowOnFirstScreen(Boolean showOnFirstScreen) {
		ShowOnFirstScreen = showOnFirstScreen;
	}

	public String getCampaignName() {
		return CampaignName;
	}

	public void setCampaignName(String campaignName) {
		CampaignName = campaignName;
	}

	public String getDate_start() {
		return date_start;
	}

	public void setDate_start(String date_start) {
		this.date_start = date_start;
	}

	public String getDate_end() {
		return date_end;
	}

	public void setDate_end(String date_end) {
		this.date_end = date_end;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getCampaignURL() {
		return CampaignURL;
	}

	public void setCampaignURL(String campaignURL) {
		CampaignURL = campaignURL;
	}

	public String getCampaignImg() {
		return CampaignImg;
	}

	public void setCampaignImg(String campaignImg) {
		CampaignImg = campaignImg;
	}

	public String getCampaignTerms() {
		return CampaignTerms;
	}

	public void setCampaignTerms(String campaignTerms) {
		CampaignTerms = campaignTerms;
	}

	public Integer getCampaignType() {
		return CampaignType;
	}

	public void setCampaignType(Integer campaignType) {
		CampaignType = campaignType;
	}

	public Integer getTargetGroupID() {
		return TargetGroupID;
	}

	public void setTargetGroupID(Integer targetGroupID) {
		TargetGroupID = targetGroupID;
	}

	public Integer getTargetSex() {
		return TargetSex;
	}

	public void setTargetSex(Integer targetSex) {
		TargetSex = targetSex;
	}

	public Integer getTargetAgeGroup() {
		return TargetAgeGroup;
	}

	public void setTargetAgeGroup(Integer targetAgeGroup) {
		TargetAgeGroup = targetAgeGroup;
	}

	public Double getTargetLocationLng() {
		return TargetLocationLng;
	}

	public void setTargetLocationLng(Double targetLocationLng) {
		TargetLocationLng = targetLocationLng;
	}

	public Double getTargetLocationLat() {
		return TargetLocationLat;
	}

	public void setTargetLocationLat(Double targetLocationLat) {
		TargetLocationLat = targetLocationLat;
	}

	public Integer getTargetLocationDistMeters() {
		return TargetLocationDistMeters;
	}

	public void setTargetLocationDistMeters(Integer targetLocationDistMeters) {
		TargetLocationDistMeters = targetLocationDistMeters;
	}

	public Integer getTargetUsserGroup() {
		return TargetUsserGroup;
	}

	public void setTargetUsserGroup(Integer targetUsserGroup) {
		TargetUsserGroup = targetUsserGroup;
	}

	public Integer getTargetUserRank() {
		return TargetUserRank;
	}

	public void setTargetUserRank(Integer targetUserRank) {
		TargetUserRank = targetUserRank;
	}

	public Integer getPointsToActivate() {
		return pointsToActivate;
	}

	public void setPointsToActivate(Integer pointsToActivate) {
		this.pointsToActivate = pointsToActivate;
	}

	public Integer getPointsCost() {
		return pointsCost;
	}

	public void setPointsCost(Integer pointsCost) {
		this.pointsCost = pointsCost;
	}

	public Integer getMultiClaimMaxCount() {
		return MultiClaimMaxCount;
	}

	public void setMultiClaimMaxCount(Integer multiClaimMaxCount) {
		MultiClaimMaxCount = multiClaimMaxCount;
	}

	/**
	 * Returns the stored array itself, not a copy, so edits by the caller change this campaign; it
	 * is null after a deserialization whose claims text failed to parse.
	 */
	public JSONArray getClaims() {
		return claims;
	}

	public void setClaims(JSONArray claims) {
		this.claims = claims;
	}

	public Boolean getParticipateEnabled() {
		return ParticipateEnabled;
	}

	public void setParticipateEnabled(Boolean participateEnabled) {
		ParticipateEnabled = participateEnabled;
	}

	public Boolean getInfoEnabled() {
		return InfoEnabled;
	}

	public void setInfoEnabled(Boolean infoEnabled) {
		InfoEnabled = infoEnabled;
	}

	public Boolean getTermsEnabled() {
		return TermsEnabled;
	}

	public void setTermsEnabled(Boolean termsEnabled) {
		TermsEnabled = termsEnabled;
	}

	public Boolean getShareEnabled() {
		return ShareEnabled;
	}

	public void setShareEnabled(Boolean shareEnabled) {
		ShareEnabled = shareEnabled;
	}

	public Boolean getInviteEnabled() {
		return InviteEnabled;
	}

	public void setInviteEnabled(Boolean inviteEnabled) {
		InviteEnabled = inviteEnabled;
	}

	public String getShareText() {
		return ShareText;
	}

	public void setShareText(String shareText) {
		ShareText = shareText;
	}

	public String getShareLink() {
		return ShareLink;
	}

	public void setShareLink(String shareLink) {
		ShareLink = shareLink;
	}

}
