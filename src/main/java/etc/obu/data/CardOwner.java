/*
 * Parses the card owner record from a card's hex reply. It first checks the length and the
 * trailing status word, then decodes the whole reply to bytes. The name and licence number are
 * read from that byte array, while the short codes are cut straight from the hex characters.
 * printData logs each field, and getString joins them into "\r\n"-separated text.
 */
package etc.obu.data;

import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.util.XDebug;

import java.io.Serializable;

public class CardOwner implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Each field starts as an empty string, so a failed parse leaves blanks rather than nulls.
	 */
	private String ownerId="";
	private String staffId="";
	private String ownerName="";
	private String ownerLicenseNumber="";
	private String ownerLicenseType="";
	
	/**
	 * Writes one info-level log line per field under the tag "CardOwner".
	 */
	public void printData(){
		logOut("ownerId = "+ownerId);
		logOut("staffId = "+staffId);
		logOut("ownerName = "+ownerName);
		logOut("ownerLicenseNumber = "+ownerLicenseNumber);
		logOut("ownerLicenseType = "+ownerLicenseType);
	}

	/**
	 * parseFromString logs the rejected reply here.
	 */
	private void logErr(String msg){
		XDebug.log_e("CardRecord", msg);
	}
	
	private void logOut(String msg){
		XDebug.log_i("CardOwner", msg);
	}
	
	public String getString(){
		String result = "";
		result += "ownerId = "+this.ownerId;
		result += "\r\nstaffId = "+this.staffId;
		result += "\r\nownerName = "+this.ownerName;
		result += "\r\nownerLicenseNumber = "+this.ownerLicenseNumber;
		result += "\r\nownerLicenseType = "+this.ownerLicenseType;
		return result;
	}
	
	public String getOwnerId() {
		return ownerId;
	}
	public String getStaffId() {
		return staffId;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public String getOwnerLicenseNumber() {
		return ownerLicenseNumber;
	}
	public String getOwnerLicenseType() {
		return ownerLicenseType;
	}
	
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public void setOwnerLicenseNumber(String ownerLicenseNumber) {
		this.ownerLicenseNumber = ownerLicenseNumber;
	}
	public void setOwnerLicenseType(String ownerLicenseType) {
		this.ownerLicenseType = ownerLicenseType;
	}
	
	/**
	 * Needs at least 114 characters (55 bytes and the status word) because ownerLicenseType is read
	 * at characters 108 to 110. Returns false with fields unchanged on null input, short input or a last-four status
	 * other than "9000".
	 */
	public boolean parseFromString(String response){
		if(response == null){
			return false;
		}
		int len = response.length();
		if(len<55*2+4){
			logErr("response="+response);
			return false;
		}
		String code = response.substring(len-4, len);
		if(!code.equals("9000")){
			logErr("response="+response);
			return false;
		}
		// The whole reply is converted, status word included. The name and licence number come
		// from this byte array; the other fields do not.
		byte[] repbytes = MyUtil.hexToBin(response);
		this.ownerName = MyUtil.byteToString(repbytes, 2, 20);
		this.ownerLicenseNumber = MyUtil.byteToString(repbytes, 22, 32);
		// These three fields are two-character hex codes kept as text, not decoded values.
		this.ownerId=response.substring(0,2);
		this.staffId=response.substring(2,4);
		this.ownerLicenseType=response.substring(108,110);
		return true;
	}
	
}
