/*
 * Public mutable string fields with no logic; all start null.
 */
package etc.obu.data;

public class DeviceInformation {
	public String DevName;
	public String DevAddress;
	public String Battery;
	public String Sn;
	public String Version;
	public String VerId;
}
