/*
 * Opens the screens of MainActivity's Setting menu and checks their effect on MainActivity:
 * options saved and applied, a scanned device chosen and connected, and the about text. fromMenu
 * builds the started activity from the intent MainActivity recorded, because Robolectric only
 * records started activities.
 */
package com.tallerel.okincomfortbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerel.okincomfortbed.activity.AboutActivity;
import com.tallerel.okincomfortbed.activity.BluetoothSearchActivity;
import com.tallerel.okincomfortbed.activity.MainActivity;
import com.tallerel.okincomfortbed.activity.OptionsActivity;
import com.tallerel.okincomfortbed.stubs.StandInBed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MenuScreensTest extends RemoteTestBase {
	/**
	 * The same four boxes, in the same order, as OptionsActivity.
	 */
	static final int[] OPTIONS = { R.id.isFeedBack, R.id.isActuator1On, R.id.isActuator2On,
			R.id.isInstallationOn };

	/** Picks this item of MainActivity's Setting menu and opens the screen it starts. */
	static <T extends android.app.Activity> T fromMenu(MainActivity main, int item, Class<T> screen) {
		shadowOf(main).clickMenuItem(item);
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void feedbackOptionMakesTheNextPressVibrateAndAllFourValuesStay() {
		MainActivity main = open("bedding2").get();
		OptionsActivity options = fromMenu(main, 3, OptionsActivity.class);
		// All boxes start unchecked, so one click each turns all four on.
		for (int id : OPTIONS) {
			((CheckBox) options.findViewById(id)).performClick();
		}
		// With feedback on, pressing a motor button vibrates for 500 ms.
		touch(main.findViewById(R.id.bedBackUp), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// A fresh OptionsActivity reads all four values back from "innova_config".
		OptionsActivity again = Robolectric.setupActivity(OptionsActivity.class);
		for (int id : OPTIONS) {
			assertTrue(((CheckBox) again.findViewById(id)).isChecked());
		}
	}

	@Test
	public void tappedDeviceIsStoredAndMainActivityConnectsToIt() {
		String guestRoom = "66:77:88:99:AA:BB";
		// A second bed, with a name stored under its address, for the search to offer.
		new StandInBed(app, guestRoom);
		config.edit().putString(guestRoom, "Guest room").commit();
		ActivityController<MainActivity> controller = open("bedding2");
		// Granted before the search opens, so it scans from onCreate without asking.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothSearchActivity search = fromMenu(controller.get(), 4, BluetoothSearchActivity.class);
		// MainActivity goes to the background, as it would under the search screen.
		controller.pause().stop();

		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter()).getSingleLeScanCallback();
		// The first bed reports twice but is listed once, giving two rows. Row 1 is the second bed
		// because rows follow the order devices were first seen.
		for (String address : new String[] { BED, guestRoom, BED }) {
			scan.onLeScan(adapter().getRemoteDevice(address), -60, new byte[0]);
		}
		idle();
		ListView list = search.getListView();
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(guestRoom, config.getString("last_connected_address", null));
		assertTrue(search.isFinishing());

		// Coming back, MainActivity connects to the newly stored address and shows that bed's
		// name.
		controller.restart().resume();
		idle();
		assertEquals("Guest room",
				((EditText) controller.get().findViewById(R.id.ConnectedDevice)).getText().toString());
		assertTrue(controller.get().isInit());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		AboutActivity about = fromMenu(open("bedding2").get(), 2, AboutActivity.class);
		// The text is about_text filled with the app name and the manifest's versionName.
		assertEquals("Bed Remote, version 1.0", ((TextView) about.findViewById(R.id.about)).getText().toString());
	}
}
