/*
 * Stores the area number into BleApi.mAreaFlag, and reads a whole file's bytes, giving null when
 * reading fails.
 */
package com.lannovio.bluetooth.manage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigFile {

	public static void setBondDeviceArea(int area) {
		BleApi.mAreaFlag = area;
	}

	public static byte[] readBinFile(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}
}
