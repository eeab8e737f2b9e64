/*
 * JUnit tests for the Bluetooth service life cycle: refusing to connect after release, scanning,
 * connecting by scan, by address or by name, the ObuInterface callback path, and the two ways of
 * disconnecting. The scan test adds further advertisers with chosen names and signal strengths to
 * check filtering and order.
 */
package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.example.obustub.ObuStandIn;
import com.lannovio.bluetooth.manage.BlueToothService;
import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.data.ConnectStatus;
import etc.obu.data.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The service, the scan, connecting and disconnecting.
 */
public class LinkTest extends ObuTestCase {

	@Test
	public void releasedServiceRefusesToConnect() {
		assertEquals(ConnectStatus.CONNECT_IDLE, api.getConnectStatus());
		api.releaseLocalContext();
		// After release, connecting gives -4 and status 65541, Bluetooth service invalid.
		assertEquals(-4, api.connectDevice(NAME, ADDRESS).getServiceCode());
		assertEquals(65541, api.getErrCode().getStatus());
	}

	@Test
	public void scanListsNamedDevicesStrongestFirst() {
		ObuStandIn weak = new ObuStandIn("JL-02", "00:1A:7D:DA:71:14", -80);
		ObuStandIn strong = new ObuStandIn("GV_Q1-01", "00:1A:7D:DA:71:15", -40);
		ObuStandIn other = new ObuStandIn("PHONE", "00:1A:7D:DA:71:16", -30);
		weak.start();
		strong.start();
		other.start();
		List<Device> devices = new ArrayList<Device>();
		assertEquals(0, api.getScanResult(devices, 2000).getServiceCode());
		weak.stop();
		strong.stop();
		other.stop();
		// The advertiser named PHONE is left out, and the rest come in descending signal strength,
		// with -40 first and -80 last.
		assertEquals(3, devices.size());
		assertEquals("GV_Q1-01", devices.get(0).getDeviceName());
		assertEquals(NAME, devices.get(1).getDeviceName());
		assertEquals("00:1A:7D:DA:71:14", devices.get(2).getAddress());
	}

	@Test
	public void connectByScanPicksTheObu() {
		assertEquals(0, api.connectDevice().getServiceCode());
		assertEquals(ConnectStatus.SERVICES_DISCOVERED, api.getConnectStatus());
		assertTrue(obu.isLinked());
	}

	@Test
	public void connectByAddressOrName() {
		// A truncated address and a lowercase one both fail with -2; MyUtil.judgeMac also rejects
		// both.
		assertEquals(-2, api.connectDevice(NAME, "00:1A:7D").getServiceCode());
		assertEquals(-2, api.connectDevice(NAME, "0c:61:cf:a0:b1:c3").getServiceCode());
		assertEquals(0, api.OpenReader(NAME));
		assertTrue(obu.isLinked());
		// An empty name gives 0x10004.
		assertEquals(0x10004, api.OpenReader(""));
	}

	@Test
	public void connectObuReportsSuccessThroughTheCallback() {
		final List<String> events = new ArrayList<String>();
		ObuInterface yunNan = ObuInterface.getInstance();
		Application app = RuntimeEnvironment.getApplication();
		yunNan.initializeObu(app, new Callback(events));
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		assertTrue(yunNan.connectObu(device, 5000));
		long end = System.currentTimeMillis() + 8000;
		// Polls for up to 8 seconds, running pending work on each round, until onConnectSuccess is
		// recorded.
		while (!events.contains("connected") && System.currentTimeMillis() < end) {
			idle();
			MyUtil.delayms(100);
		}
		assertTrue(events.toString(), events.contains("connected"));
		// the service was started, not bound: Android refuses to unbind it, and it must be stopped
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		yunNan.releaseLocalContext();
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false);
		assertEquals(BlueToothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(yunNan.connectObu(device, 5000));
	}

	@Test
	public void disconnectPowersTheObuDown() {
		connect();
		api.disconnectDevice();
		assertEquals(ConnectStatus.DISCONNECTED, api.getConnectStatus());
		connect();
		assertEquals(0, api.CloseReader());
		connect();
		api.EquipmentPowerDown();
		connect();
		assertEquals(0, api.doShakeHands((byte) 1).getServiceCode());
		// After handshake mode 1 the link must be down within 300 ms.
		MyUtil.delayms(300);
		assertEquals(ConnectStatus.DISCONNECTED, api.getConnectStatus());
		// The four calls disconnectDevice, CloseReader, EquipmentPowerDown and handshake mode 1
		// each power the obu down, hence the count of 4.
		assertEquals(4, obu.powerDowns);
		assertFalse(obu.isLinked());
	}

	@Test
	public void disconnectBluetoothDropsTheLinkOnly() {
		connect();
		assertTrue(api.disconnectBluetooth());
		assertFalse(obu.isLinked());
		assertFalse(obu.poweredDown);
		// A second call returns false, because no link remains.
		assertFalse(api.disconnectBluetooth());
	}

	/**
	 * Records each callback as a text event so tests can search the list: a command name and its
	 * data joined by a colon, and errors by their errorCode text.
	 */
	static class Callback implements BluetoothObuCallback {
		final List<String> events;

		Callback(List<String> events) {
			this.events = events;
		}

		public void onDisconnect() {
			events.add("disconnected");
		}

		public void onConnectSuccess() {
			events.add("connected");
		}

		public void onReceiveObuCmd(String cmd, String data) {
			events.add(cmd + ":" + data);
		}

		public void onTransferTimeout() {
			events.add("timeout");
		}

		public void onConnectTimeout() {
			events.add("connect timeout");
		}

		public void onError(String errorCode, String errorMsg) {
			events.add("error " + errorCode);
		}
	}
}
