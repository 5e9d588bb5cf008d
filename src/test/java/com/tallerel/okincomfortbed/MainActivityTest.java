/*
 * Opens MainActivity through RemoteTestBase for a chosen bed type and checks how it behaves with
 * the bed. It covers the pages and top image for each type, connecting to the stored last address,
 * losing and regaining the link, Bluetooth being off, leaving the app, renaming the bed, receiving
 * replies, and the menu. Each test calls idle() so broadcasts and posted work take effect before
 * its assertions.
 */
package com.tallerel.okincomfortbed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.tallerel.okincomfortbed.activity.AboutActivity;
import com.tallerel.okincomfortbed.activity.BluetoothSearchActivity;
import com.tallerel.okincomfortbed.activity.MainActivity;
import com.tallerel.okincomfortbed.activity.OptionsActivity;
import com.tallerel.okincomfortbed.activity.SelectViewActivity;
import com.tallerel.okincomfortbed.fragment.BedLightFragment;
import com.tallerel.okincomfortbed.util.App;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends RemoteTestBase {

	@Test
	public void launcherChoiceOpensItsPagesAndTopImageFollowsPage() {
		MainActivity main = open("bedding4").get();
		assertEquals("bedding4", ((App) app).getViewSelection());
		// bedding4 has five pages: the four-button page, the memory page, two empty pages and the
		// lamp page.
		assertEquals(5, main.mPager.getAdapter().getCount());
		ImageView top = main.findViewById(R.id.topImage);
		int[] images = { R.drawable.img_positions, R.drawable.img_positions, R.drawable.img_positions,
				R.drawable.img_massage, R.drawable.img_lamp };
		// Counting down from the last page makes every setCurrentItem a change. ViewPager skips
		// its page callback when the page is already current, which would leave page 0 unchecked.
		for (int page = 4; page >= 0; page--) {
			main.mPager.setCurrentItem(page);
			idle();
			assertEquals(images[page], shadowOf(top.getDrawable()).getCreatedFromResId());
		}
		// Position 4 equals count - 1, so the adapter returns the lamp fragment there.
		assertTrue(main.mPager.getAdapter().instantiateItem(main.mPager, 4) instanceof BedLightFragment);
	}

	@Test
	public void othersShowsMassageAndRepeatsItsCodeEvery500ms() {
		MainActivity main = open("others").get();
		assertEquals(1, main.mPager.getAdapter().getCount());
		ImageView top = main.findViewById(R.id.topImage);
		assertEquals(R.drawable.img_massage, shadowOf(top.getDrawable()).getCreatedFromResId());
		// Two identical frames within one second, with no touch, show the massage code repeating
		// every 500 ms.
		idleFor(1000);
		assertEquals(asList("e5fe161000000fe7", "e5fe161000000fe7"), frames());
	}

	@Test
	public void connectsToLastBedShowsItsNameAndTakesCharacteristics() {
		MainActivity main = open("bedding2").get();
		// isInit is true once the characteristics have been taken from the discovered services.
		assertTrue(main.ismConnected());
		// The title shows the name stored under the bed's address.
		assertEquals("Bedroom", ((EditText) main.findViewById(R.id.ConnectedDevice)).getText().toString());
		assertTrue(main.isInit());
		assertEquals(app.getString(R.string.connected_success), toast());

		bed.dropLink();
		idle();
		// While the link is down, a touch on the pager gets the noDevice toast; after idling, the
		// bed is connected again.
		touch(main.mPager, MotionEvent.ACTION_DOWN, 1, 1);
		touch(main.mPager, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(app.getString(R.string.noDevice), toast());
		idle();
		assertTrue(main.isInit());
		// Exactly one receiver handles the service's actions after reconnecting, so coming back
		// must not register it a second time.
		Intent lost = new Intent("com.tallerel.okincomfortbed.service.ACTION_GATT_DISCONNECTED");
		assertEquals(1, shadowOf(app).getReceiversForIntent(lost).size());
	}

	@Test
	public void bluetoothOffAsksForItAndConnectsOnceTurnedOn() {
		// Bluetooth is off when MainActivity opens: it toasts, asks the system to enable
		// Bluetooth, and does not connect.
		shadowOf(adapter()).setEnabled(false);
		ActivityController<MainActivity> controller = open("bedding2");
		MainActivity main = controller.get();
		assertEquals(app.getString(R.string.please_activate_bt), toast());
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(main.ismConnected());

		// A refusal repeats the toast. Only once Bluetooth is on does a pause and resume bring the
		// connection.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.please_activate_bt), toast());
		shadowOf(adapter()).setEnabled(true);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		controller.pause().resume();
		idle();
		assertTrue(main.isInit());
	}

	@Test
	public void droppedLinkClearsCharacteristicsAndFailedAttemptAsksForReboot() {
		MainActivity main = open("bedding2").get();
		// After a drop the title is emptied and the characteristics are cleared.
		bed.dropLink();
		idle();
		assertFalse(main.ismConnected());
		assertEquals(app.getString(R.string.disconnect), toast());
		assertEquals("", ((EditText) main.findViewById(R.id.ConnectedDevice)).getText().toString());
		assertFalse(main.isInit());

		// A connection attempt that fails, unlike a drop, asks the user to restart Bluetooth.
		bed.failConnection();
		idle();
		assertEquals(app.getString(R.string.please_reboot_bt), toast());
	}

	@Test
	public void leavingTheAppAndScreenOffDisconnectAndUnbind() {
		ActivityController<MainActivity> controller = open("bedding2");
		MainActivity main = controller.get();
		// Stopping the activity disconnects and unbinds the service, and MainActivity's reference
		// to it becomes null.
		controller.pause().stop();
		idle();
		assertFalse(main.ismConnected());
		assertNull(main.getmBluetoothLeService());

		controller.restart().resume();
		idle();
		assertTrue(main.isInit());
		// Turning the screen off disconnects and unbinds as leaving the app does, and toasts
		// disconnect.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(main.ismConnected());
		assertNull(main.getmBluetoothLeService());
		assertEquals(app.getString(R.string.disconnect), toast());
	}

	@Test
	public void renameKeepsANonBlankNameNoOtherBedHas() {
		// Another bed's name, stored under its own address, so a rename can collide with it.
		config.edit().putString("66:77:88:99:AA:BB", "Guest room").commit();
		MainActivity main = open("bedding2").get();
		EditText title = main.findViewById(R.id.ConnectedDevice);
		title.performClick();
		assertTrue(title.isCursorVisible());

		// A name that is blank after trimming is refused with less_input; another bed's name is
		// refused with repeat_input, and the stored name stays.
		title.setText("   ");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.less_input), toast());
		title.setText("Guest room");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app.getString(R.string.repeat_input), toast());
		assertEquals("Bedroom", config.getString(BED, null));

		// Spaces around a valid name are trimmed before it is stored and shown, and editing ends
		// with the cursor hidden.
		title.setText(" Kids room ");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Kids room", config.getString(BED, null));
		assertEquals("Kids room", title.getText().toString());
		assertFalse(title.isCursorVisible());
	}

	@Test
	public void nineByteReplyReachesMainActivityAndPassesTheCheck() {
		MainActivity main = open("bedding2").get();
		// Nine bytes as the bed would send them; they arrive unchanged in the last broadcast.
		byte[] reply = { (byte) 0xe5, (byte) 0xfe, 0x16, 0, 0, 0, 1, 0x05, 0x01 };
		bed.reply(reply);
		idle();
		Intent data = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.tallerel.okincomfortbed.service.ACTION_DATA_AVAILABLE", data.getAction());
		assertArrayEquals(reply, data.getByteArrayExtra("com.tallerel.okincomfortbed.service.EXTRA_DATA"));
		assertFalse(shadowOf(app).getReceiversForIntent(data).isEmpty());
		// checkReturnValue accepts this reply and rejects eight zero bytes.
		assertTrue(main.checkReturnValue(reply));
		assertFalse(main.checkReturnValue(new byte[8]));
	}

	@Test
	public void menuOpensEachScreenAndHomeReturnsToTheLauncher() {
		MainActivity main = open("bedding2").get();
		Class<?>[] screens = { AboutActivity.class, OptionsActivity.class, BluetoothSearchActivity.class };
		// Menu item ids 2, 3 and 4 start About, Options and the device search, in that order.
		for (int item = 2; item <= 4; item++) {
			assertTrue(shadowOf(main).clickMenuItem(item));
			assertEquals(screens[item - 2].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Home starts the launcher again and finishes MainActivity.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(SelectViewActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
