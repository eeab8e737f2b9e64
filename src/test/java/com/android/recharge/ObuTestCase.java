package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.obustub.Host;
import com.example.obustub.ObuStandIn;
import com.lannovio.bluetooth.manage.BlueToothService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, one stand-in OBU in range and an app's ObuInterface, as an app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ObuTestCase {
	public static final String NAME = "JY000001";
	public static final String ADDRESS = "00:1A:7D:DA:71:13";
	protected BlueToothService service;
	protected ObuStandIn obu;
	protected ObuInterface api;

	@Before
	public void openService() {
		service = Host.start();
		obu = new ObuStandIn(NAME, ADDRESS, -50);
		obu.start();
		api = new ObuInterface(RuntimeEnvironment.getApplication());
		api.initialize();
		// Runs the main-looper tasks queued so far, so the setup's work is done before the test
		// starts.
		idle();
	}

	@After
	public void release() {
		api.releaseLocalContext();
		obu.stop();
	}

	protected void connect() {
		assertEquals(0, api.connectDevice(NAME, ADDRESS).getServiceCode());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
