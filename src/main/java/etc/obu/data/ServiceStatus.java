package etc.obu.data;

/**
 * serviceCode 0 means success; serviceInfo carries the message or the result text.
 */
public class ServiceStatus {
	private int serviceCode = -1;
	private String serviceInfo;

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}
}
