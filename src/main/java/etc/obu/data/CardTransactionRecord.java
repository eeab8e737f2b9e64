/*
 * Parses a card transaction record from a hex reply whose status word sits at fixed characters 46
 * to 50. The two amounts are converted from hex bytes to decimal strings, and the other fields are
 * kept as hex substrings. getString renders the fields as "\r\n"-separated "name=value" lines.
 */
package etc.obu.data;

import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.util.XDebug;

import java.io.Serializable;

public class CardTransactionRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private String onlineSn = "";
	private String overdrawLimit = "";
	private String transAmount = "";
	private String transType = "";
	private String terminalNo = "";
	private String transDate = "";
	private String transTime = "";

	/**
	 * Needs at least 50 characters. Anything past character 50 is ignored because the status is
	 * read at 46 to 50, not from the end. On null, short input or a status other than "9000" it
	 * returns false with the fields untouched.
	 */
	public boolean parseFromString(String response){
		if(response == null){
			return false;
		}
		int len = response.length();
		if(len<25*2){
			logErr("response="+response);
			return false;
		}
		String code = response.substring(46,50);
		if(!code.equals("9000")){
			logErr("response="+response);
			return false;
		}
		this.onlineSn=response.substring(0, 4);
		// overdrawLimit is only six hex characters, three bytes. The "00" prefix makes four bytes
		// to match the length of 4 passed to bigBytesToInt.
		byte[] bytes = MyUtil.hexToBin("00"+response.substring(4,10));
		this.overdrawLimit=MyUtil.bigBytesToInt(bytes,4)+"";
		// transAmount already spans eight characters, four bytes, so it needs no padding.
		bytes = MyUtil.hexToBin(response.substring(10,18));
		this.transAmount=MyUtil.bigBytesToInt(bytes,4)+"";
		// transType, terminalNo, transDate and transTime are one, six, four and three bytes, all
		// kept as raw hex.
		this.transType=response.substring(18,20);
		this.terminalNo=response.substring(20,32);
		this.transDate=response.substring(32,40);
		this.transTime=response.substring(40,46);
		// By this point every field has already been overwritten. A record whose onlineSn is
		// "FFFF" still returns false, but the object keeps its values.
		if(onlineSn.equals("FFFF")){
			return false;
		}
		return true;
	}
	
	public String getString(){
		String result = "";
		result += "onlineSn="+onlineSn;
		result += "\r\noverdrawLimit="+overdrawLimit;
		result += "\r\ntransAmount="+transAmount;
		result += "\r\ntransType="+transType;
		result += "\r\nterminalNo="+terminalNo;
		result += "\r\ntransDate="+transDate;
		result += "\r\ntransTime="+transTime;
		return result;
	}
	
	/**
	 * parseFromString logs the rejected reply through this method.
	 */
	private void logErr(String msg){
		XDebug.log_e("CardRecord", msg);
	}
	
	private void logOut(String msg){
		XDebug.log_i("CardRecord", msg);
	}
	
	public String getOnlineSn() {
		return onlineSn;
	}
	public String getOverdrawLimit() {
		return overdrawLimit;
	}
	public String getTransAmount() {
		return transAmount;
	}
	public String getTransType() {
		return transType;
	}
	public String getTerminalNo() {
		return terminalNo;
	}
	public String getTransDate() {
		return transDate;
	}
	public String getTransTime() {
		return transTime;
	}
	
	public void setOnlineSn(String onlineSn) {
		this.onlineSn = onlineSn;
	}
	public void setOverdrawLimit(String overdrawLimit) {
		this.overdrawLimit = overdrawLimit;
	}
	public void setTransAmount(String transAmount) {
		this.transAmount = transAmount;
	}
	public void setTransType(String transType) {
		this.transType = transType;
	}
	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

}
