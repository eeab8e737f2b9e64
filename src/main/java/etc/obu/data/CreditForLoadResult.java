package etc.obu.data;

/**
 * Results of initialise for load (old balance as 8 hex, card random, MAC1, online serial) and of
 * credit for load (TAC).
 */
public class CreditForLoadResult {
	private String oldMoney;
	private String rand;
	private String mac1;
	private String paySerial;
	private String tac;

	public String creditGetOldMoney() {
		return oldMoney;
	}

	public void setOldMoney(String oldMoney) {
		this.oldMoney = oldMoney;
	}

	public String creditGetRand() {
		return rand;
	}

	public void setRand(String rand) {
		this.rand = rand;
	}

	public String creditGetMac1() {
		return mac1;
	}

	public void setMac1(String mac1) {
		this.mac1 = mac1;
	}

	public String creditGetPaySerial() {
		return paySerial;
	}

	public void setPaySerial(String paySerial) {
		this.paySerial = paySerial;
	}

	public String creditGetTac() {
		return tac;
	}

	public void setTac(String tac) {
		this.tac = tac;
	}
}
