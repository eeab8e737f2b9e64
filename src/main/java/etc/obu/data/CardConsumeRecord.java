/*
 * Holds one fixed-layout record read back from a card as a hex string, split into fourteen string
 * fields. parseFromString checks the reply's length and trailing status word, then slices fixed
 * character ranges into the fields without converting any of them. getString turns the fields into
 * aligned "name=value" lines for logging or display. The getters and setters read and replace
 * single fields and do no checking.
 */
package etc.obu.data;

import etc.obu.util.XDebug;

import java.io.Serializable;

public class CardConsumeRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Every field starts as an empty string, so getString prints blanks rather than "null" before
	 * a parse, unless a setter stores null.
	 */
	private String applicationId = ""; 
	private String recordLength = ""; 
	private String applicationLockFlag = ""; 
	private String tollRoadNetworkId = ""; 
	private String tollStationId = ""; 
	private String tollLaneId = ""; 
	private String timeUnix = ""; 
	private String vehicleModel = ""; 
	private String passStatus = ""; 
	private String reserve1 = ""; 
	private String staffNo = ""; 
	private String mtcSequenceNo = ""; 
	private String vehicleNumber = ""; 
	private String reserve2 = ""; 


	/**
	 * The names are padded so each '=' lines up. Lines are joined with "\r\n", and there is no
	 * break after the last line.
	 */
	public String getString(){
		String result = "";
		result += "applicationId      ="+this.applicationId;
		result += "\r\nrecordLength       ="+this.recordLength;
		result += "\r\napplicationLockFlag="+this.applicationLockFlag;
		result += "\r\ntollRoadNetworkId  ="+this.tollRoadNetworkId;
		result += "\r\ntollStationId      ="+this.tollStationId;
		result += "\r\ntollLaneId         ="+this.tollLaneId;
		result += "\r\ntimeUnix           ="+this.timeUnix;
		result += "\r\nvehicleModel       ="+this.vehicleModel;
		result += "\r\npassStatus         ="+this.passStatus;
		result += "\r\nreserve1           ="+this.reserve1;
		result += "\r\nstaffNo            ="+this.staffNo;
		result += "\r\nmtcSequenceNo      ="+this.mtcSequenceNo;
		result += "\r\nvehicleNumber      ="+this.vehicleNumber;
		result += "\r\nreserve2           ="+this.reserve2;
		return result;
	}
	
	/**
	 * Returns false with every field unchanged on null input, input shorter than 90 characters, or
	 * a reply whose last four characters are not "9000". Offsets count hex characters, two per
	 * byte: tollRoadNetworkId at 6 to 10 is two bytes.
	 */
	public boolean parseFromString(String response){
		if(response == null){
			return false;
		}
		int len = response.length();
		// the fields below are read up to offset 86, the status word follows them
		if(len<86+4){
			logErr("response="+response);
			return false;
		}
		// The status word is taken from the end, not from offset 86. A longer reply still passes
		// if it ends in "9000", and any characters between 86 and the status word are ignored.
		String code = response.substring(len-4, len);
		if(!code.equals("9000")){
			logErr("response="+response);
			return false;
		}
		// The ranges run back to back from 0 to 86, each ending where the next begins. Widening
		// one field shifts every field after it.
		this.applicationId=response.substring(0, 2);
		this.recordLength=response.substring(2,4);
		this.applicationLockFlag=response.substring(4,6);
		this.tollRoadNetworkId=response.substring(6,10);
		this.tollStationId=response.substring(10,14);
		this.tollLaneId=response.substring(14,16);
		// Eight hex characters, four bytes, kept as hex text. Nothing here turns it into a number
		// or a date.
		this.timeUnix=response.substring(16,24);
		this.vehicleModel=response.substring(24,26);
		this.passStatus=response.substring(26,28);
		this.reserve1=response.substring(28,46);
		this.staffNo=response.substring(46,52);
		this.mtcSequenceNo=response.substring(52,54);
		// Twenty-four hex characters, twelve bytes, stored as raw hex. CardOwner decodes its name
		// bytes to text, but this field stays undecoded.
		this.vehicleNumber=response.substring(54,78);
		this.reserve2=response.substring(78,86);
		return true;
	}

	/**
	 * Errors from parseFromString are logged here with the rejected reply.
	 */
	private void logErr(String msg){
		XDebug.log_e("CardRecord", msg);
	}
	
	private void logOut(String msg){
		XDebug.log_i("CardRecord", msg);
	}
	
	
	public String getApplicationId() {
		return applicationId;
	}
	public String getRecordLength() {
		return recordLength;
	}
	public String getApplicationLockFlag() {
		return applicationLockFlag;
	}
	public String getTollRoadNetworkId() {
		return tollRoadNetworkId;
	}
	public String getTollStationId() {
		return tollStationId;
	}
	public String getTollLaneId() {
		return tollLaneId;
	}
	public String getTimeUnix() {
		return timeUnix;
	}
	public String getvehicleModel() {
		return vehicleModel;
	}
	public String getPassStatus() {
		return passStatus;
	}
	public String getReserve1() {
		return reserve1;
	}
	public String getStaffNo() {
		return staffNo;
	}
	public String getMtcSequenceNo() {
		return mtcSequenceNo;
	}
	public String getVehicleNumber() {
		return vehicleNumber;
	}
	public String getReserve2() {
		return reserve2;
	}
	
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public void setRecordLength(String recordLength) {
		this.recordLength = recordLength;
	}
	public void setApplicationLockFlag(String applicationLockFlag) {
		this.applicationLockFlag = applicationLockFlag;
	}
	public void setTollRoadNetworkId(String tollRoadNetworkId) {
		this.tollRoadNetworkId = tollRoadNetworkId;
	}
	public void setTollStationId(String tollStationId) {
		this.tollStationId = tollStationId;
	}
	public void setTollLaneId(String tollLaneId) {
		this.tollLaneId = tollLaneId;
	}
	public void setTimeUnix(String timeUnix) {
		this.timeUnix = timeUnix;
	}
	public void setvehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}
	public void setPassStatus(String passStatus) {
		this.passStatus = passStatus;
	}
	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}
	public void setStaffNo(String staffNo) {
		this.staffNo = staffNo;
	}
	public void setMtcSequenceNo(String mtcSequenceNo) {
		this.mtcSequenceNo = mtcSequenceNo;
	}
	public void setVehicleNumber(String vehicleNumber) {
		this.vehicleNumber = vehicleNumber;
	}
	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}
	

}
