/*
 * Holds one scan result: the advertised name, the Bluetooth address and the signal strength, which
 * getScanResult uses to order devices strongest first.
 */
package etc.obu.data;

public class Device {
	private String deviceName;
	private String address;
	private int rssi;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
