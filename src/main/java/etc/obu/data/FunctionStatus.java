/*
 * Six outcomes an SDK function can report, from SUCCESS to TIMEOUT.
 */
package etc.obu.data;

public enum FunctionStatus {
	SUCCESS,
	FAIL,
	NO_FIND_DEVICE,
	BLE_INVALID,
	PARA_INVALID,
	TIMEOUT
}
