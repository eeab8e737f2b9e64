/*
 * Classifies 20-character card numbers by their leading four-character network code, rewrites and
 * masks card numbers for display, and holds a table of two-digit status codes mapped to messages.
 * The checks first pass through isValidCardId, which logs through XDebug.log_e and rejects null or
 * any length other than 20. For such values the predicates return false and the transforming
 * methods return their input unchanged. The status table is filled once in a static initializer,
 * is private, and has no accessor in this class.
 */
package etc.obu.util;

import java.util.Map;
import java.util.TreeMap;

public class CardDictionary {

	private static final String TAG = "CardDictionary";

	// 测试卡网络号
	private static final String CARD_NETCODE_TEST   = "0000";
	// 安徽卡
	private static final String CARD_NETCODE_ANHUI  = "2201";
	// GTK卡
	private static final String CARD_NETCODE_GTK    = "2401";
	// GTK卡网络号替换后的字符串
	public static final String CARD_NETCODE_GTK_STRING = "3601";
	// STK卡网络号
	public static final String CARD_NETCODE_STK_STRING = "3201";


	// 根据卡号获取卡网络号, 默认返回空串
	public static String cardIdNetCode(String strCardId) {
		// Only an id of exactly 20 characters yields a code, e.g. "22010000000000000001" gives
		// "2201", while a 19-character id falls through.
		if (null!=strCardId && strCardId.length() == 20) {
			return strCardId.substring(0, 4);
		}
		return "";
	}

	/**
	 * msg names the caller, so the log line shows which check rejected the id; a null id is logged
	 * as "null" by the concatenation.
	 */
	public static boolean isValidCardId(String strCardId, String msg) {
		if (null==strCardId || strCardId.length()!=20) {
			logErr(msg + " invalid cardId=" + strCardId);
			return false;
		}
		return true;
	}

	// GTK卡号的网络号替换成 CARD_NETCODE_GTK_STRING
	public static String transCardGtkNetCode(String strCardId) {
		// Ids that are invalid or carry another network code come back as they are. A second call
		// is harmless, since after the first pass the prefix is 3601 and no longer matches.
		if (!isCardGtk(strCardId)) {
			return strCardId;
		}
		String strNewCardId = CARD_NETCODE_GTK_STRING;
		// cardIdApply drops the first four characters, so "2401" followed by sixteen digits
		// becomes "3601" followed by the same sixteen digits, and the length stays 20.
		strNewCardId+=cardIdApply(strCardId);
		return strNewCardId;
	}

	public static boolean isCardGtk(String strCardId) {

		if (isValidCardId(strCardId, "isCardGtk")) {
			String netCode = strCardId.substring(0, 4);
			if (netCode.equals(CARD_NETCODE_GTK)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean isCardAnhui(String strCardId) {
		if (isValidCardId(strCardId, "isCardAnhui")) {
			String netCode = strCardId.substring(0, 4);
			if (netCode.equals(CARD_NETCODE_ANHUI)) {
				return true;
			}
			return false;
		}
		return false;
	}


	public static boolean isCardGtkString(String strCardId) {
		// The log tag passed here is "isCardGtk", so rejections from this method and from
		// isCardGtk produce identical log lines.
		if (isValidCardId(strCardId, "isCardGtk")) {
			String netCode = strCardId.substring(0, 4);
			if (netCode.equals(CARD_NETCODE_GTK_STRING)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean isCardStkString(String strCardId) {
		// Both names compare against CARD_NETCODE_STK_STRING; there is no separate original STK
		// code to map from.
		return isCardStk(strCardId);
	}
	public static boolean isCardStk(String strCardId) {

		if (isValidCardId(strCardId, "isCardStk")) {
			String netCode = strCardId.substring(0, 4);
			if (netCode.equals(CARD_NETCODE_STK_STRING)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean isCardTest(String strCardId) {
		if (isValidCardId(strCardId, "isCardTest")) {
			String netCode = strCardId.substring(0, 4);
			if (netCode.equals(CARD_NETCODE_TEST)) {
				return true;
			}
			return false;
		}
		return false;
	}
	public static boolean isCardTest140030(String strCardId) {

		if (isValidCardId(strCardId, "isCardTest140030")) {
			// Compares the whole 20-character id, not just the network code.
			if (strCardId.equals("00001400000000000030")) return true;
			return false;
		}
		return false;
	}

	// 去掉前导的4位网络号
	public static String cardIdApply(String strCardId) {

		if (isValidCardId(strCardId, "cardIdApply")) {
			return strCardId.substring(4, strCardId.length());
		}
		// Invalid ids are returned whole rather than shortened.
		return strCardId;
	}

	public static String cardIdEncrypt(String strCardId) {
        // An id that already contains three asterisks is returned untouched, which also covers
        // output from cardIdTail, since that output starts with "***".
        if (strCardId.contains("***")) {
            return strCardId;
        }

        if (isValidCardId(strCardId, "cardIdEncrypt")) {

            // For a valid 20-character id valid_start is 4. The result is characters 4 to 7, five
            // asterisks, then the last four, e.g. "22011234567890123456" becomes "1234*****3456".
            int valid_start = strCardId.length() - 16;
            if (valid_start < 0) valid_start = 0;


            String encryptCardId = strCardId.substring(valid_start, 4+valid_start);
            encryptCardId += "*****";
            encryptCardId += strCardId.substring(
                    strCardId.length()-4, strCardId.length());

            return encryptCardId;
        } else {
            return strCardId;
        }
    }

    public static String cardIdTail(String strCardId) {

        if (isValidCardId(strCardId, "cardIdTail")) {
            // Keeps only the last four characters behind "***", e.g. "22011234567890123456" gives
            // "***3456".
            String encryptCardId = "***";
            encryptCardId += strCardId.substring(
                    strCardId.length()-4, strCardId.length());

            return encryptCardId;
        } else {
            return strCardId;
        }
    }


	private static void logErr(String msg) {
		// XDebug.log_e writes to the Android log and also appends to the XLogger file.
		XDebug.log_e(TAG, msg);
	}


	/**
	 * TreeMap keeps the codes in sorted string order. They are grouped by first digit (1x, 2x, 3x,
	 * 4x, 9x), with "00" mapped to the success message.
	 */
	private static Map<String, String> mCardStatusMap = new TreeMap<String, String>();
	static {
		mCardStatusMap.put("00", "成功");
		mCardStatusMap.put("10", "赣通卡查询错误");
		mCardStatusMap.put("11", "赣通卡已列入黑名单");
		mCardStatusMap.put("12", "赣通卡已挂失");
		mCardStatusMap.put("13", "赣通卡已注销");
		mCardStatusMap.put("14", "密码不符");
		mCardStatusMap.put("15", "该卡不需要延期");
		mCardStatusMap.put("16", "赣通卡不可用");
		mCardStatusMap.put("17", "余额不足");

		mCardStatusMap.put("20", "银行账户不存在");
		mCardStatusMap.put("21", "签约关系已存在");
		mCardStatusMap.put("22", "签约关系不存在");
		mCardStatusMap.put("23", "停止代理");
		mCardStatusMap.put("24", "银行账户状态有误");
		mCardStatusMap.put("25", "流水号重复");
		mCardStatusMap.put("26", "金额不符");
		mCardStatusMap.put("27", "记录数不符");

		mCardStatusMap.put("30", "密钥申请失败");
		mCardStatusMap.put("31", "银行发行失败");
		mCardStatusMap.put("32", "流水号不存在");
		mCardStatusMap.put("33", "发票打印失败");
		mCardStatusMap.put("34", "发票重打印失败");
		mCardStatusMap.put("35", "发票号重复");
		mCardStatusMap.put("36", "充值发票重打印旧票号重复");
		mCardStatusMap.put("37", "终端不存在");
		mCardStatusMap.put("38", "终端不可用");
		mCardStatusMap.put("39", "终端未签到");

		mCardStatusMap.put("40", "不满足一车一卡");
		mCardStatusMap.put("41", "赣通卡已发行");
		mCardStatusMap.put("42", "赣通卡加入黑名单失败");
		mCardStatusMap.put("43", "用户证件不符");
		mCardStatusMap.put("44", "被补卡的原卡号不存在");
		mCardStatusMap.put("45", "联名卡补发失败");
		mCardStatusMap.put("46", "MD5校验不通过");
		mCardStatusMap.put("47", "解密错误");
		mCardStatusMap.put("48", "未找到指定文件");

		mCardStatusMap.put("90", "签到失败");
		mCardStatusMap.put("91", "充值失败");
		mCardStatusMap.put("92", "对账文件解析失败");
		mCardStatusMap.put("93", "伪消费失败");
		mCardStatusMap.put("94", "用户不存在");
		mCardStatusMap.put("95", "存在未结算流水");
		mCardStatusMap.put("96", "赣通卡未列入黑名单");
		mCardStatusMap.put("97", "删除黑名单失败");
		mCardStatusMap.put("98", "");
		mCardStatusMap.put("99", "其它错误");
	}

}
