/*
 * Keeps the last status and result code and maps the status to Chinese message text. The codes run
 * upward from 0x10000; for example 65540 is 0x10004, the value the tests compare parameter errors
 * against.
 */
package etc.obu.data;

/**
 * The last status of the SDK: status is one of the codes below, code the device's result byte.
 */
public class ReturnStatus {
	private int status = 0;
	private int code = 0;

	public void setStatus(int status, int code) {
		this.status = status;
		this.code = code;
	}

	public int getStatus() {
		return status;
	}

	public String getErrString() {
		switch (status) {
		case 0:
			return "成功";
		case 0x10000:
			return "操作失败";
		case 65537:
			return "设备不支持蓝牙";
		case 65538:
			return "接收数据超时";
		case 65539:
			return "未找到设备或连接失败";
		case 65540:
			return "参数错误";
		case 65541:
			return "蓝牙服务无效";
		case 65542:
			return "设备未连接";
		case 65543:
			return "蓝牙可用";
		case 65544:
			// Only status 65544 uses code: 0 reads as success, and any other code is shown in
			// uppercase hex, so 0x6a gives 执行失败：6A.
			return code == 0 ? "执行成功" : "执行失败：" + Integer.toHexString(code).toUpperCase();
		case 65546:
			return "服务已打开";
		case 65547:
			return "蓝牙未打开";
		case 65548:
			return "数据帧错误";
		case 65549:
			return "数据校验错误";
		case 65550:
			return "连接超时";
		case 65551:
			return "设备忙";
		case 0x10010:
			return "校验数据不一致";
		default:
			// Unknown statuses are shown in decimal.
			return "未知错误：" + status;
		}
	}
}
