/*
 * The start: runs the test app under Robolectric with the OBU stand-in in range. It does the
 * host's part, opens MainActivity, presses the buttons named in -Dbuttons (comma separated:
 * button labels, Back, Yes, No) and prints the screen's text after each.
 */
package com.example.obustub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ble.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() {
		Host.start();
		ObuStandIn obu = new ObuStandIn("JY000001", "00:1A:7D:DA:71:13", -50);
		obu.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		print("start", activity);
		for (String name : System.getProperty("buttons", "").split(",")) {
			name = name.trim();
			if (name.isEmpty()) {
				continue;
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (name.equals("Back")) {
				activity.onBackPressed();
			} else if ((name.equals("Yes") || name.equals("No")) && dialog != null && dialog.isShowing()) {
				dialog.getButton(name.equals("Yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (!click(activity.getWindow().getDecorView(), name)) {
				System.out.println("no button " + name);
			}
			shadowOf(Looper.getMainLooper()).idle();
			print(name, activity);
		}
		obu.stop();
	}

	private static boolean click(View view, String label) {
		if (view instanceof TextView && view.isClickable() && label.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void print(String step, MainActivity activity) {
		StringBuilder screen = new StringBuilder();
		collect(activity.getWindow().getDecorView(), screen);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append(" | dialog: ").append(shadowOf(dialog).getMessage());
		}
		System.out.println("[" + step + "] " + screen + (activity.isFinishing() ? " | screen closed" : ""));
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
