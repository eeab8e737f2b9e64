/*
 * Formats the current local time with the given SimpleDateFormat pattern, building a new formatter
 * on each call.
 */
package etc.obu.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XTimer {

	public static String datetimeString(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}
}
