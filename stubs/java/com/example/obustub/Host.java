/*
 * Test-scope stand-in for the host's part: on a phone Android supplies these. It turns Bluetooth
 * on, creates BlueToothService and makes it bindable as Android would, and makes the folder
 * /mnt/sdcard/ that GdCert and XLogger write to.
 */
package com.example.obustub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.lannovio.bluetooth.manage.BlueToothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class Host {

	public static BlueToothService start() {
		new File("/mnt/sdcard/").mkdirs();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Application app = RuntimeEnvironment.getApplication();
		BlueToothService service = Robolectric.buildService(BlueToothService.class).create().get();
		ComponentName name = new ComponentName(app, BlueToothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, BlueToothService.class)));
		return service;
	}
}
