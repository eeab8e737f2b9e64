/*
 * Lists the Bluetooth connection states, and toName maps each one to a Chinese message for
 * display.
 */
package etc.obu.data;

public enum ConnectStatus{
	
	CONNECT_IDLE        		,
	ADAPTER_NULL   				,
	BT_DISABLE       			,
	SERVICE_INVALID    	  		,
	CONNECT_ALREADY    	  		,
	SCANNING            		,
	SCAN_TIMEOUT            	,
	FOUND_DEVICE                ,
	NO_FIND_DEVICE            	,
	SERVICES_DISCOVERED			,
	DISCONNECTED 				;

	/**
	 * Every constant has its own case, so the starting message and the default are never returned
	 * for a real constant. A null argument throws NullPointerException at the switch.
	 */
	public static String toName(ConnectStatus type){
		String msg = "设备连接失败";
		switch(type){
		case CONNECT_IDLE:
			msg = "未连接";
			break;
		case ADAPTER_NULL:
			msg = "不支持蓝牙";
			break;
		case BT_DISABLE:
			msg = "蓝牙未打开";
			break;
		case SERVICE_INVALID:
			msg = "蓝牙4.0服务无效";
			break;
		case CONNECT_ALREADY:
			msg = "连接已建立";
			break;
		case SCANNING:
			msg = "正在搜索蓝牙";
			break;
		case SCAN_TIMEOUT:
			msg = "蓝牙搜索超时";
			break;
		case FOUND_DEVICE:
			msg = "找到蓝牙设备";
			break;
		case NO_FIND_DEVICE:
			msg = "未找到蓝牙设备";
			break;
		case SERVICES_DISCOVERED:
			msg = "搜索到服务";
			break;
		case DISCONNECTED:
			msg = "连接断开";
			break;
		default:
			msg = "未连接";
		}
		return msg;
	}
}
