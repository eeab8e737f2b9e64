/*
 * JUnit tests for device information, settings, the card, tamper and LED listeners, OBU control
 * commands and the BLE key. Each test checks what the obu object records or reports after an API
 * call. Listener callbacks arrive on other threads, so the listener test polls with waitFor before
 * asserting.
 */
package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannovio.bluetooth.manage.ConfigFile;
import com.lannovio.bluetooth.manage.MyUtil;
import com.lannovio.bluetooth.manage.OnCardCheckListener;
import com.lannovio.bluetooth.manage.OnObuActionListener;
import com.lannovio.bluetooth.manage.OnObuFlashLedListener;

import etc.obu.data.ConnectStatus;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ObuInfoBasic;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device information and settings, listeners, OBU control, BLE key.
 */
public class DeviceTest extends ObuTestCase {

	@Test
	public void deviceInformationComesFromTheObu() {
		// Before connect there is no information, and the status is 65542, device not connected.
		assertNull(api.getDeviceInformation());
		assertEquals(65542, api.getErrCode().getStatus());
		connect();
		DeviceInformation info = api.getDeviceInformation();
		assertEquals(NAME, info.DevName);
		assertEquals(ADDRESS, info.DevAddress);
		assertEquals(obu.sn, info.Sn);
		assertEquals(obu.version, info.Version);
		assertEquals(obu.seId, info.VerId);
		assertEquals("电量正常", info.Battery);
		// A battery level of 15 must read as low.
		obu.battery = 15;
		assertEquals("低电", api.getDeviceInformation().Battery);
		assertEquals(obu.version, api.readVersion());
		assertEquals(obu.seId, api.readVerId());
		ObuInfoBasic sys = new ObuInfoBasic();
		assertEquals(0, api.QryReaderInfo(sys));
		assertEquals(0, sys.state);
		obu.tamper = 1;
		assertEquals(1, api.QryReaderState());
		// A null output object gives 0x10004, the parameter-error code.
		assertEquals(0x10004, api.QryReaderInfo(null));
		assertEquals(ConnectStatus.SERVICES_DISCOVERED, api.getConnectStatus());
		assertEquals("Ble-SDK-V1.3.26", api.SdkVersion());
	}

	@Test
	public void settingsReachTheObu() throws Exception {
		// With a 2-second timeout, connecting by scan must finish within 6 seconds.
		api.setTimeOutSecond(2);
		long start = System.currentTimeMillis();
		assertEquals(0, api.connectDevice().getServiceCode());
		assertTrue(System.currentTimeMillis() - start < 6000);
		assertEquals(0, api.writeSn("4401190000000099").getServiceCode());
		assertEquals("4401190000000099", obu.sn);
		assertEquals("4401190000000099", api.getDeviceInformation().Sn);
		assertEquals(0, api.selectEsamNo((byte) 1).getServiceCode());
		assertEquals(1, obu.selectedEsam);
		// ESAM number 1 is selected, while 5 is refused with -1.
		assertEquals(-1, api.selectEsamNo((byte) 5).getServiceCode());
		ConfigFile.setBondDeviceArea(0);
		assertEquals(0, api.doShakeHands((byte) 0).getServiceCode());
		// The log file may hold received-data lines only while openLog is true, so the file is
		// deleted first and checked both before and after switching logging on.
		File log = new File("/mnt/sdcard/goetc.txt");
		log.delete();
		api.readVersion();
		assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("recv data"));
		api.openLog(true);
		api.readVersion();
		api.openLog(false);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("recv data"));
	}

	private static void waitFor(List<Integer> events, int count) {
		// Waits up to 6 seconds for count events, checking every 50 ms, and returns without
		// failing; the assertion that follows reports any shortfall.
		long end = System.currentTimeMillis() + 6000;
		while (events.size() < count && System.currentTimeMillis() < end) {
			MyUtil.delayms(50);
		}
	}

	@Test
	public void listenersHearTheObu() {
		connect();
		final List<Integer> cards = new CopyOnWriteArrayList<Integer>();
		// Card presence is reported as 1 at first, and as 0 after removal.
		assertEquals(0, api.startCardCheckListener(true, 1000, new OnCardCheckListener() {
			public void onCardCheck(int state) {
				cards.add(state);
			}
		}));
		waitFor(cards, 1);
		obu.card.present = false;
		waitFor(cards, 2);
		// The listener is stopped before the assertion, so no later event can change the list.
		api.startCardCheckListener(false, 0, null);
		assertEquals("[1, 0]", cards.toString());
		final List<Integer> tamper = new CopyOnWriteArrayList<Integer>();
		api.startObuActionListener(true, new OnObuActionListener() {
			public void onObuAction(int state) {
				tamper.add(state);
			}
		});
		waitFor(tamper, 1);
		obu.tamper = 1;
		waitFor(tamper, 2);
		api.startObuActionListener(false, null);
		assertEquals("[0, 1]", tamper.toString());
		final List<Integer> flash = new CopyOnWriteArrayList<Integer>();
		api.startObuFlashLedListener(new OnObuFlashLedListener() {
			public void onObuFlashLed(int state) {
				flash.add(state);
			}
		});
		// In area 0 a broadcast of 5 must reach the listener as 6.
		ConfigFile.setBondDeviceArea(0);
		obu.broadcast(5);
		waitFor(flash, 1);
		assertEquals("[6]", flash.toString());
	}

	@Test
	public void obuControl() {
		connect();
		// The first argument becomes the obu's LED count and the second its LED number; the call
		// (0, 7) must leave LED 0 with count 10.
		assertEquals(0, api.sendLightNums(3, 1));
		assertEquals(1, obu.ledNo);
		assertEquals(3, obu.ledCount);
		assertEquals(0, api.sendLightNums(0, 7));
		assertEquals(0, obu.ledNo);
		assertEquals(10, obu.ledCount);
		assertEquals(0, api.ModuleReset((byte) 2));
		// iccReset follows card presence; ModuleReset with 2 succeeds and with 0 fails.
		assertTrue(api.iccReset());
		obu.card.present = false;
		assertFalse(api.iccReset());
		assertTrue(api.ModuleReset((byte) 0) != 0);
	}

	@Test
	public void bleKeyAuthenticates() {
		connect();
		String key = "00112233445566778899AABBCCDDEEFF";
		String other = "FFEEDDCCBBAA99887766554433221100";
		String rand = "0102030405060708";
		assertEquals(0, api.writeKey(key, 16));
		// The expected value is the random encrypted with 3DES under the written key; the same
		// computation under another key must be refused.
		String mac = DES.TripleDes((byte) 0, (byte) 0, rand, key);
		assertEquals(0, api.extAuthDev(rand, 8, mac, 8));
		assertTrue(api.extAuthDev(rand, 8, DES.TripleDes((byte) 0, (byte) 0, rand, other), 8) != 0);
		assertEquals(0, api.intAuthDev(8, rand, mac));
		// An empty or wrong value gives 0x10010, the mismatch code.
		assertEquals(0x10010, api.intAuthDev(8, rand, ""));
		assertEquals(0x10010, api.intAuthDev(8, rand, DES.TripleDes((byte) 0, (byte) 0, rand, other)));
	}
}
