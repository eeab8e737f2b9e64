package com.example.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.TextView;

import com.android.recharge.ObuTestCase;
import com.example.obustub.Host;
import com.example.obustub.ObuStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ObuStandIn obu;

	@Before
	public void host() {
		Host.start();
		obu = new ObuStandIn(ObuTestCase.NAME, ObuTestCase.ADDRESS, -50);
		obu.start();
	}

	@After
	public void stop() {
		obu.stop();
	}

	private static MainActivity open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ObuTestCase.idle();
		return activity;
	}

	/**
	 * Clicks a view and returns the text to check: the connect button's own label when id is
	 * btn_connect, otherwise textView1, where the other buttons put their result.
	 */
	private static String press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ObuTestCase.idle();
		return ((TextView) activity.findViewById(id == R.id.btn_connect ? id : R.id.textView1)).getText().toString();
	}

	@Test
	public void screenOpensWithConnect() {
		MainActivity activity = open();
		assertEquals("Connect", ((TextView) activity.findViewById(R.id.btn_connect)).getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void connectFindsTheObuThenDisconnects() {
		MainActivity activity = open();
		// The label flips to Disconnect once linked and back to Connect on the second click, after
		// which the OBU is expected to be powered down.
		assertEquals("Disconnect", press(activity, R.id.btn_connect));
		assertTrue(obu.isLinked());
		assertEquals("Connect", press(activity, R.id.btn_connect));
		assertTrue(obu.poweredDown);
	}

	@Test
	public void readCardShowsBalanceOrCode() {
		MainActivity activity = open();
		assertEquals("读卡返回状态码为：0xffffffff", press(activity, R.id.btn_readCard));
		press(activity, R.id.btn_connect);
		assertEquals("读卡成功，卡片余额为：12.34", press(activity, R.id.btn_readCard));
	}

	@Test
	public void versionShowsTheObuVersionOrCode() {
		MainActivity activity = open();
		assertTrue(press(activity, R.id.btn_getVer).startsWith("读版本返回状态码为：0x1000"));
		press(activity, R.id.btn_connect);
		assertEquals(obu.version, press(activity, R.id.btn_getVer));
	}

	@Test
	public void batteryShowsTheStateOrCode() {
		MainActivity activity = open();
		assertEquals("读电量返回状态码为：0x10006", press(activity, R.id.btn_readEle));
		press(activity, R.id.btn_connect);
		assertEquals("电量正常", press(activity, R.id.btn_readEle));
		obu.battery = 15;
		assertEquals("低电", press(activity, R.id.btn_readEle));
	}

	@Test
	public void backAsksFirst() {
		MainActivity activity = open();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps the screen open; only the positive one, on a second back
		// press, finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ObuTestCase.idle();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ObuTestCase.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAdapterClosesTheScreen() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create() runs, because with no adapter the activity is expected to finish there and
		// show a toast.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = open();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		// Cancelling the enable request, delivered as request code 2, must finish the activity.
		activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}
}
