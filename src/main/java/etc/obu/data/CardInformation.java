/*
 * Carries a card's identity, validity, vehicle and balance details between Android components
 * through the Parcelable interface. writeToParcel and the Parcel constructor must agree exactly on
 * order: eleven strings, then balanceInt, then cardStatus. That order differs from the field
 * declarations, with cardVersion third. CREATOR is how Android rebuilds an instance, by calling
 * the Parcel constructor. The balance is held twice, as balanceInt and balanceString, and the
 * class never keeps the two in step.
 */
package etc.obu.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInformation implements Parcelable{
	private String cardId;
	private String cardType;
	private int cardStatus;
	private String provider;
	private String signedDate;
	private String expiredDate;
	private String vehicleNumber;
	private String userType;
	private String plateColor;
	private String vehicleModel;
	private String cardVersion;
	private String balanceString;
	private int balanceInt;
	
	/**
	 * Leaves every string null and both ints 0. Callers fill the fields through the setters.
	 */
	public CardInformation() {

	}
	
	/**
	 * Reads in the same order writeToParcel writes. A new field has to go into both methods at the
	 * same position, or every later value lands in the wrong field.
	 */
	public CardInformation(Parcel source) {
		cardId = source.readString();
		cardType = source.readString();
		cardVersion = source.readString();
		provider =  source.readString();
		signedDate =  source.readString();
		expiredDate =  source.readString();
		vehicleNumber =  source.readString();
		userType = source.readString();
		plateColor =  source.readString();
		vehicleModel =  source.readString();
		balanceString =  source.readString();
		balanceInt = source.readInt();
		cardStatus = source.readInt();
	}
	
	/**
	 * Starts with a header line and joins the lines with "\r\n". A field that was never set prints
	 * as "null".
	 */
	public String CardInfoString(){
		String s = "---cardinfo---";
		s += "\r\ncardId = "+this.cardId;
		s += "\r\ncardType = "+this.cardType;
		s += "\r\ncardVersion = "+this.cardVersion;
		s += "\r\nprovider = "+this.provider;
		s += "\r\nsignedDate = "+this.signedDate;
		s += "\r\nexpiredDate = "+this.expiredDate;
		s += "\r\nvehicleNumber = "+this.vehicleNumber;
		s += "\r\nuserType = "+this.userType;
		s += "\r\nplateColor = "+this.plateColor;
		s += "\r\nvehicleModel = "+this.vehicleModel;
		s += "\r\nbalance = "+this.balanceString;
		s += "\r\nbalanceInt = "+this.balanceInt;
		s += "\r\ncardStatus = "+this.cardStatus;
		return s;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(int status) {
		this.cardStatus = status;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public void setSignedDate(String date) {
		this.signedDate = date;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String date) {
		this.expiredDate = date;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getVehicleNumber() {
		return vehicleNumber;
	}

	public void setVehicleNumber(String number) {
		this.vehicleNumber = number;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getCardVersion(){
		return cardVersion;
	}
	
	/**
	 * Returns only balanceInt. setBalance does not update balanceString, and setBalanceString does
	 * not update balanceInt.
	 */
	public int getBalance(){
		return this.balanceInt;
	}
	
	public void setBalance(int balance){
		this.balanceInt=balance;
	}
	
	public String getBalanceString(){
		return this.balanceString;
	}
	
	public void setBalanceString(String str){
		this.balanceString=str;
	}
	
	/**
	 * Returning 0 tells Android the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The flags argument is ignored. The two ints are written last, after all eleven strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardId);
		dest.writeString(cardType);
		dest.writeString(cardVersion);
		dest.writeString(provider);
		dest.writeString(signedDate);
		dest.writeString(expiredDate);
		dest.writeString(vehicleNumber);
		dest.writeString(userType);
		dest.writeString(plateColor);
		dest.writeString(vehicleModel);
		dest.writeString(balanceString);
		dest.writeInt(balanceInt);
		dest.writeInt(cardStatus);
	}
	
	/**
	 * Android needs this public static field to unparcel the class. newArray returns an array of
	 * nulls for the framework to fill.
	 */
	public static final Parcelable.Creator <CardInformation>CREATOR=new Parcelable.Creator<CardInformation>(){

		@Override
		public CardInformation createFromParcel(Parcel source) {
			return new CardInformation(source);
		}

		@Override
		public CardInformation[] newArray(int size) {
			return new CardInformation[size];
		}
		
	};
}
