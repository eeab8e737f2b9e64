/*
 * Converts between strings, ints and money amounts, pulls values out of query strings, flat JSON
 * text and org.json objects, pads strings, and checks the format of phone numbers and codes. Most
 * methods catch their own exceptions, log through XDebug.log_e under the tag "DataFormatter", and
 * return a fallback such as 0, "", "0.00" or the input itself. The methods share no state and can
 * be called in any order.
 */
package etc.obu.util;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class XData {


	private static final String TAG = "DataFormatter";
	private static void logErr(String msg) {
		XDebug.log_e(TAG, msg);
	}


	/**
	 * Both null and the zero-length string count as invalid; a string of spaces is valid.
	 */
	public static boolean strValid(String str) {

		if (null==str) {
			return false;
		}
		if (str.length() == 0) {
			return false;
		}
		return true;
	}
	public static int str_to_int(String str) {

		int number = 0;

		if (null==str) {
			return number;
		}
		if (str.length() == 0) {
			return number;
		}

		try {
			// Non-numeric text, decimals such as "1.5", and values beyond int range all fall back
			// to 0, which looks the same as a real "0".
			number = Integer.parseInt(str);
		} catch (Exception e) {
			logErr("str_to_int s=" + str);
			number = 0;
		}

		return number;
	}

	public static String int_to_str(int num) {

		String str = "";
		try {
			str = String.valueOf(num);
		} catch (Exception e) {
			logErr("int_to_str i=" + num);
		}

		return str;
	}

	public static String stringMoneyFormatYuan(String data) {

		// 元为单位的金额字符串格式化为两位小数
		String str = "0.00";

		if (null==data || data.length()==0) {
			logErr("stringMoneyFormatYuan s=" + data);
			return str;
		}
		try {
			// The "0.00" pattern has no grouping, so "1234.5" gives "1234.50" and "12" gives
			// "12.00", while unparsable text gives "0.00".
			double value = Double.parseDouble(data);
			DecimalFormat df = new DecimalFormat("0.00");
			str = df.format(value);

		} catch (Exception e) {

			logErr("stringMoneyFormatYuan s=" + data);

			str = "0.00";
		}
		return str;
	}
	public static String stringMoneyFormatYuan(double data) {

		// 元为单位的金额格式化为两位小数的字符串
		String str = "0.00";

		try {
			DecimalFormat df = new DecimalFormat("0.00");
			str = df.format(data);

		} catch (Exception e) {

			logErr("stringMoneyFormatYuan yuan=" + data);

			str = "0.00";
		}
		return str;
	}

	public static String stringMoneyCentToYuan(int cents) {
		// 以分为单位的金额转换为 元 为单位的金额字符串
		String str = "0.00";

		try {
			// Dividing by 100.0 forces floating-point division; with an int divisor, 150 cents
			// would become 1 instead of producing "1.50".
			double data = cents/100.0;
			DecimalFormat df = new DecimalFormat("0.00");
			str = df.format(data);

		} catch (Exception e) {
			logErr("stringMoneyCentToYuan cent=" + cents);
			str = "0.00";
		}
		return str;
	}
	public static String stringMoneyCentToYuan(String strCents) {
		// 以分为单位的金额字符串转换为 元 为单位的金额字符串
		String str = "0.00";

		if (null==strCents || strCents.length()==0) {
			return str;
		}
		try {
			// Only whole-cent integer strings are accepted: "150" gives "1.50", while "1.5" fails
			// to parse and gives "0.00".
			int cents = Integer.parseInt(strCents);
			double data = cents/100.0;
			DecimalFormat df = new DecimalFormat("0.00");
			str = df.format(data);

		} catch (Exception e) {
			logErr("stringMoneyCentToYuan sCent=" + strCents);
			str = "0.00";
		}
		return str;
	}
	public static String stringMoneyCentString(int cents) {
		String str = "";
		try {
			str = String.valueOf(cents);
		} catch (Exception e) {
			logErr("stringMoneyCentString cent=" + cents);
		}
		return str;
	}
	public static int stringMoneyYuanToCent(String yuan) {

		int cents = 0;
		try {
			double f = Double.parseDouble(yuan);
			// Rounding before the cast avoids binary-fraction loss, e.g. "0.29" times 100 is
			// 28.999999999999996 and becomes 29 rather than 28; null or unparsable input leaves 0.
			cents = (int) Math.round(f * 100);
		} catch (Exception e) {
			logErr("stringMoneyYuanToCent s=" + yuan);
		}
		return cents;
	}


	// 在url的"?"之后的 key=value&... 中查找指定key的值, 找不到返回空串
	public static String urlFindValueByKey(String url, String findKeyName) {

		String strResult = "";
		try {
			// Without a "?", indexOf returns -1 and the whole url is parsed as the query. The
			// first matching key wins, values are not URL-decoded, and the split limit of 2 keeps
			// later '=' in the value, e.g. key "y" in "a?x=1&y=2=3" returns "2=3".
			int idx = url.indexOf("?");

			String strSubUrl = url.substring(
					idx+1, url.length());

			String[] args = strSubUrl.split("&");
			for (int i = 0; i < args.length; i++) {
				String[] p = args[i].split("=", 2);
				if (p.length < 2)
					continue;
				String k = p[0];
				String v = p[1];
				if (k.equals(findKeyName)) {
					return v;
				}
			}
			return strResult;
		} catch (Exception e) {
			logErr("urlFindValueByKey url=" + url);
			strResult = "";
		}

		return strResult;
	}

	public static String jsonFindValueByKey(String json, String findKeyName) {
		// json:
		// {"body_id":"2","realkey":ewfefwwef,"mobile":wweffef}

		String strResult = "";
		try {
			// All quotes and braces are stripped before splitting on commas and the first colon,
			// so values come back unquoted (e.g. "2" for body_id). A value containing a comma is
			// cut at that comma, and spaces around a key stop it from matching.
			json = json.replace("\"", "");
			json = json.replace("{", "");
			json = json.replace("}", "");

			String[] args = json.split(",");
			for (int i = 0; i < args.length; i++) {
				String[] p = args[i].split(":", 2);
				if (p.length < 2)
					continue;
				String k = p[0];
				String v = p[1];
				if (k.equals(findKeyName)) {
					return v;
				}
			}
			return strResult;
		} catch (Exception e) {
			logErr("jsonFindValueByKey json=" + json);
			strResult = "";
		}
		return strResult;
	}

	public static String jsonGetString(JSONObject dataJson, String key) {
		String strResult = "";
		try {
			// A missing key gives the empty result and is logged, except when the key is null,
			// empty or "valid_from".
			if (dataJson.has(key)) {
				strResult = dataJson.getString(key);
			} else {
				if (XData.strValid(key) && !key.equals("valid_from")) {
					logErr("jsonGetString key("+key+") not found");
				}
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (null==strResult) {
			strResult = "";
		}
		return strResult;
	}

	public static String historyDateFormat(String date) {
		String newDate = date;
		try {
			// Turns text of the form yyyy-MM-ddTHH:mm:ss+0800 into yyyy-MM-dd HH:mm:ss; only the
			// exact "+0800" offset is removed.
			newDate = date.replace("T", " ");
			newDate = newDate.replace("+0800", "");
		} catch (Exception e) {
			logErr("historyDateFormat str=" + date);
		}

		return newDate;
	}

	public static String stringFillRight(String str, int len) {
		// 用"0"填充字符串str，直到str的长度等于len

		try {
			// Appends "0" one character at a time until the length reaches len, e.g. ("12", 5)
			// gives "12000". Strings already at or beyond len come back unchanged, and a null str
			// becomes "null" plus zeros because StringBuffer appends null as "null".
			int strLen = (null==str) ? 0 : str.length();

			StringBuffer sb = null;
			while (strLen < len) {

				sb = new StringBuffer();
				sb.append(str).append("0");// 右(后)补0

				str = sb.toString();
				strLen = str.length();
			}
		} catch (Exception e) {
			logErr("stringFillRight str=" + str);
		}
		return str;
	}

	// 返回全部为'0'的字节串
	public static byte[] getRadomBytes(int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			String radomString = "0";
			bytes[i] = radomString.getBytes()[0];
		}
		return bytes;
	}

	public static String getRadomString(int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			String radomString = "0";
			bytes[i] = radomString.getBytes()[0];
		}
		String retString = "0";
		try {
			// The result is count '0' characters, e.g. 4 gives "0000".
			retString = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retString;
	}

    public static boolean isMobileNo(String mobile_no) {

        if (null == mobile_no) {
            return false;
        }
        // Equal byte and char counts in the default charset reject any character that encodes to
        // more than one byte. The 8 to 12 byte range is the only other check, so letters pass.
        if (mobile_no.getBytes().length != mobile_no.length()) {
            return false;
        }
        if (mobile_no.getBytes().length < 8 || mobile_no.getBytes().length > 12) {
            return false;
        }
        return true;
    }
	public static boolean isSmsCode(String jym) {

        if (null == jym) {
            return false;
        }
        // Requires exactly six bytes in the default charset; the characters themselves are not
        // checked.
        if (jym.getBytes().length != 6) {
            return false;
        }
        return true;
    }



	// 十六进制表示的gbk编码字节串转换为字符串
	public static String gbk2Unicode(String isn) {
		try {
			// Each pair of hex characters becomes one byte, e.g. "4142" gives 0x41 0x42, which GBK
			// reads as "AB". An odd length or a non-hex pair throws, and the input is returned
			// unchanged.
			byte[] bytes = new byte[isn.length() / 2];
			for (int i = 0, j = 0; i < isn.length(); i = i + 2, j++) {
				bytes[j] = Integer.decode(
						"0X" + isn.substring(i, i + 2)).byteValue();
			}

			return new String(bytes, "gbk");
		} catch (Exception e) {
			e.printStackTrace();

		}

		return isn;

	}
	
}
