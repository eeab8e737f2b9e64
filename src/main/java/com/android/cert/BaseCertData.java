package com.android.cert;

import etc.obu.util.XTimer;

/**
 * The 24-byte issue file (ESAM 3F00, SFI 15): issuer 8, type 1, version 1, serial 8, issue date 4,
 * reserved 2.
 */
public class BaseCertData {
	private String issuer = "4744455443000000";
	private String type = "01";
	private String version = "01";
	private String serial = "0000000000000001";

	public String build15File() {
		return issuer + type + version + serial + XTimer.datetimeString("yyyyMMdd") + "0000";
	}
}
