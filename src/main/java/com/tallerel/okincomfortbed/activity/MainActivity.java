/*
 * Runs the bed remote screen: a ViewPager of control pages, chosen by the app's view selection,
 * that drives a BLE device through a bound BluetoothLeService. Callers start a repeating command
 * with setContinueKeyCode, which posts a Handler timer that frames keyCode into an 8-byte packet
 * and writes it to the write characteristic on each tick; buttonUp stops the timer and sends code
 * 0 once. Connection events arrive as broadcasts. A connect event loads the stored device name,
 * service discovery picks the read and write characteristics, and a disconnect event clears them
 * so writes stop. The SharedPreferences file "innova_config" holds feature flags, the last
 * connected address, and a map from device address to the name the user gave it.
 */
package com.tallerel.okincomfortbed.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tallerel.okincomfortbed.R;
import com.tallerel.okincomfortbed.adapter.BaseFragmentAdapter;
import com.tallerel.okincomfortbed.service.BluetoothLeService;
import com.tallerel.okincomfortbed.util.App;
import com.tallerel.okincomfortbed.util.Constants;
import com.tallerel.okincomfortbed.util.CustomToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends FragmentActivity {
	public static final String TAG = MainActivity.class.getSimpleName();

	// top bar
	private ImageView topImage;
	/**
	 * Its broadcast flag records whether mGattUpdateReceiver is registered, so onCreate and
	 * autoConnectedBluetooth register the receiver at most once until onDestroy clears the flag.
	 */
	protected App app = null;
	private BaseFragmentAdapter mAdapter;
	public ViewPager mPager;

	// BLE
	private boolean mConnected = false;

	/**
	 * mDeviceAddress is also the key under which the user-chosen mDeviceName is stored in
	 * "innova_config".
	 */
	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code for the enable-Bluetooth dialog, matched again in onActivityResult.
	 */
	private int REQUEST_ENABLE_BT = 1;

	/**
	 * Set true only in displayGattServices once both characteristics are found, and reset on a
	 * disconnect broadcast.
	 */
	private boolean isInitSuccess = false;
	private BluetoothGattCharacteristic sendCharacteristic = null;
	private BluetoothGattCharacteristic readCharacteristic = null;

	/**
	 * Only the low 32 bits are sent: buildBluetoothPackage puts them in packet bytes 3 to 6, high
	 * byte first.
	 */
	private long keyCode;
	/**
	 * Created on the main thread, so the timer runnable and its writes run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Runnable runnable;

	private Vibrator mVibrator;
	private EditText mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_bar));
		getActionBar().setCustomView(R.layout.custom_view);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setIcon(R.drawable.btn_return);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

		topImage = findViewById(R.id.topImage);
		app = (App) getApplication();
		mAdapter = new BaseFragmentAdapter(getSupportFragmentManager());
		final String viewSelection = app.getViewSelection();
		// "bedding2" and "bedding3" get four pages and "bedding4" gets five; other selections keep
		// the adapter's own count.
		if (viewSelection.equals("bedding2")) {
			mAdapter.setCount(4);
		} else if (viewSelection.equals("bedding3")) {
			mAdapter.setCount(4);
		} else if (viewSelection.equals("bedding4")) {
			mAdapter.setCount(5);
		}
		mAdapter.setViewSelection(viewSelection);
		mPager = findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the service is discovering, the touch is consumed, so the pager can't be
				// swiped.
				if (mBluetoothLeService != null
						&& mBluetoothLeService.isDiscovering) {
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Each finger-down retries the connection; returning false still lets the
					// pager handle the swipe.
					autoConnectedBluetooth();
				}
				return false;
			}
		});

		// Timer body: it sends the current keyCode, then reposts itself until stopTimer removes
		// it.
		this.runnable = new Runnable() {
			@Override
			public void run() {
				// handler自带方法实现定时器
				sendContinueMessage();

				// "others" view repeats slower, except for the codes 1, 2, 4 and 8
				int delay = 100;
				// For example, keyCode 0x1000000F on the "others" view repeats every 500 ms, while
				// 0x4 repeats every 100 ms like every code on the other views.
				if (viewSelection.equals("others")
						&& (Long.parseLong("00000001", 16) != keyCode
								&& Long.parseLong("00000002", 16) != keyCode
								&& Long.parseLong("00000004", 16) != keyCode && Long
								.parseLong("00000008", 16) != keyCode)) {
					delay = 500;
				}
				handler.postDelayed(this, delay);
			}
		};

		// The "others" view starts repeating code 0x1000000F at once; writeMessage drops these
		// packets until both characteristics are known.
		if (viewSelection.equals("others")) {
			topImage.setImageDrawable(getResources().getDrawable(
					R.drawable.img_massage));
			setContinueKeyCode(Long.parseLong("1000000F", 16));
		}

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The header picture follows the page: the last page shows the lamp image and the
				// one before it the massage image (pages 2 and 3 for bedding2 and bedding3, pages
				// 3 and 4 for bedding4); every other page shows positions.
				if (viewSelection.equals("bedding2") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
				} else if (viewSelection.equals("bedding2") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
				} else if (viewSelection.equals("bedding3") && 2 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
				} else if (viewSelection.equals("bedding3") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
				} else if (viewSelection.equals("bedding4") && 3 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_massage));
				} else if (viewSelection.equals("bedding4") && 4 == position) {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_lamp));
				} else {
					topImage.setImageDrawable(getResources().getDrawable(
							R.drawable.img_positions));
				}

			}
		});

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			CustomToast.showToast(getBaseContext(), R.string.ble_not_supported,
					1000);
			finish();
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			CustomToast.showToast(getBaseContext(),
					R.string.error_bluetooth_not_supported, 1000);
			finish();
			return;
		} else {
			// The outcome of this dialog comes back in onActivityResult, which connects on
			// RESULT_OK.
			if (!mBluetoothAdapter.isEnabled()) {
				// 弹出对话框提示用户是后打开
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}

		// Four feature flags are copied from "innova_config" into App, each false when never
		// saved.
		app.setFeedBack(getSharedPreferences("innova_config",
				Activity.MODE_PRIVATE).getBoolean(
				"isFeedBack", false));

		app.setActuator1On(getSharedPreferences(
				"innova_config", Activity.MODE_PRIVATE)
				.getBoolean("isActuator1On", false));
		app.setActuator2On(getSharedPreferences(
				"innova_config", Activity.MODE_PRIVATE)
				.getBoolean("isActuator2On", false));

		app.setInstallationOn(getSharedPreferences(
				"innova_config", Activity.MODE_PRIVATE)
				.getBoolean("isInstallationOn", false));

		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		mTitle = findViewById(R.id.ConnectedDevice);
		// 点击后可编辑
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the name makes it editable by showing the cursor at the end of the text.
				mTitle.setCursorVisible(true);
				mTitle.setSelection(mTitle.getText().length());
			}
		});
		// 编辑框的完成动作监听
		mTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// On Done, the trimmed name is checked, saved under mDeviceAddress, and shown; any
				// other action only hides the cursor.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String deviceName = mTitle.getText().toString().trim();
					String oldName = mDeviceName;
					// An empty name is rejected; returning true keeps the cursor visible so
					// editing can go on.
					if (StringUtils.isEmpty(deviceName)) {
						CustomToast.showToast(getBaseContext(),
								R.string.less_input, 1000);
						return true;
					}
					SharedPreferences preferences = getSharedPreferences(
							"innova_config",
							Activity.MODE_PRIVATE);
					Map<String, ?> keys = preferences.getAll();

					// The name is rejected if it equals any stored value, unless it is the current
					// name unchanged. For example, renaming a device to a name already saved for
					// another address shows repeat_input.
					for (Map.Entry<String, ?> entry : keys.entrySet()) {
						if (deviceName.equals(entry.getValue())
								&& !deviceName.equals(oldName)) {
							CustomToast.showToast(getBaseContext(),
									R.string.repeat_input, 1000);
							return true;
						}
					}
					// commit writes synchronously, so the preferences read back just below already
					// contain the new name.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(mDeviceAddress, deviceName);
					editor.commit();
					mTitle.setText(deviceName);
					mDeviceName = deviceName;

					Map<String, ?> keys2 = preferences.getAll();
					String savedEntries = "";
					for (Map.Entry<String, ?> entry : keys2.entrySet()) {
						savedEntries = savedEntries + entry.getKey() + entry.getValue();
					}
					Log.d(TAG, savedEntries);
				}
				// 隐藏光标
				mTitle.setCursorVisible(false);
				// Reached after a successful save or any non-Done action.
				return false;
			}
		});

		// Guarded by the App flag, so a receiver registered by an earlier instance is not
		// registered again.
		if (app.isBroadcast() != true) {
			// 注册广播
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			app.setBroadcast(true);
			Log.d(TAG, "注册广播");
		}

	}

	/**
	 * One timer tick: frames the current keyCode and writes it.
	 */
	private void sendContinueMessage() {
		writeMessage(buildBluetoothPackage(keyCode));
	}

	/**
	 * Blocks the calling thread for 100 ms before writing one packet for cmd.
	 */
	public void sendSingleMessage(long cmd) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		writeMessage(buildBluetoothPackage(cmd));
	}

	/**
	 * A notification is accepted only when it is exactly 9 bytes long; the receiver reads index 7
	 * from it.
	 */
	public boolean checkReturnValue(byte[] values) {
		if (values.length == 9) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when both characteristics are set and discovery finished; otherwise it
	 * asks the service to disconnect and returns false.
	 */
	public boolean isInit() {
		if (sendCharacteristic == null || readCharacteristic == null
				|| !isInitSuccess) {
			mBluetoothLeService.disconnect();

			return false;
		}
		return true;
	}

	// Picks the read (notify) and write characteristics out of the discovered
	// GATT services.
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// Every service and characteristic is scanned; a later match overwrites an earlier one.
		if (gattServices == null)
			return;
		String uuid = null;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattService
					.getCharacteristics()) {
				uuid = gattCharacteristic.getUuid().toString();
				// Notifications are enabled on the characteristic whose UUID matches this string;
				// the one matching the second string becomes the write target.
				if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					readCharacteristic = gattCharacteristic;
					mBluetoothLeService.getmBluetoothGatt().setCharacteristicNotification(
							readCharacteristic, true);
				} else if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(uuid)) {
					sendCharacteristic = gattCharacteristic;
				}
			}
		}

		// A success toast appears only when both characteristics were found in this pass or kept
		// from an earlier one.
		if (readCharacteristic != null && sendCharacteristic != null) {
			isInitSuccess = true;
			CustomToast.showToast(getBaseContext(), R.string.connected_success,
					1000);
		}
	}

	private void updateConnectionState(final boolean connected) {

		// Posted to the UI thread because it updates mTitle.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					SharedPreferences preferences = MainActivity.this
							.getSharedPreferences(
									"innova_config",
									Activity.MODE_PRIVATE);
					Map<String, ?> keys = preferences.getAll();
					String savedEntries = "";
					for (Map.Entry<String, ?> entry : keys.entrySet()) {
						savedEntries = savedEntries + entry.getKey() + entry.getValue();
					}
					Log.d(TAG, savedEntries);

					// Reloads the name saved for the connected address; it shows an empty title if
					// none was saved.
					mDeviceName = preferences.getString(mDeviceAddress, "");
					mTitle.setText(mDeviceName);
				} else {
					mTitle.setText("");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// 如果手机蓝牙没有打开，则打开
		if (!mBluetoothAdapter.isEnabled()) {
			CustomToast.showToast(getBaseContext(),
					R.string.please_activate_bt, 1000);
			return;
		}

		// When not yet connected, the last address and its saved name are reloaded before binding.
		if (!mConnected) {
			SharedPreferences preferences = this.getSharedPreferences(
					"innova_config", Activity.MODE_PRIVATE);
			mDeviceAddress = preferences.getString(
					"last_connected_address", "");
			mDeviceName = preferences.getString(mDeviceAddress, "");
			Log.d(TAG, "mDeviceAddress" + mDeviceAddress);

			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			// Binding completes asynchronously, so on first resume mBluetoothLeService is still
			// null and the connect happens in onServiceConnected.
			if (bindService(gattServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE)) {
				Log.d(TAG, "---------------");
			} else {
				Log.d(TAG, "===============");
			}
			// Connects directly only when the service was already bound by an earlier call.
			if (mBluetoothLeService != null
					&& StringUtils.isNotEmpty(mDeviceAddress)) {
				final boolean result = mBluetoothLeService
						.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// The connection is kept while this activity, OptionsActivity, or AboutActivity is on top;
		// otherwise it is dropped and the service unbound.
		if (!Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.okincomfortbed.activity.MainActivity")
				&& !Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.okincomfortbed.activity.OptionsActivity")
				&& !Constants.isTopActivity(getApplicationContext(),
						"com.tallerel.okincomfortbed.activity.AboutActivity")) {
			disconnectBluetooth();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Stops any pending timer tick so no write runs after the activity is gone.
		handler.removeCallbacks(this.runnable);
		// 取消BroadcastReceiver注册
		try {
			// unregisterReceiver throws if the receiver is not registered; the catch keeps
			// onDestroy from failing in that case.
			unregisterReceiver(mGattUpdateReceiver);
			app.setBroadcast(false);
		} catch (Exception e) {
			Log.e(TAG, "注销广播");
		}
	}

	/**
	 * 定义service连接的生命周期的回调
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to BluetoothLeService.LocalBinder to get the service object
			// itself.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			Log.d(TAG, "service 绑定成功");
			// Connects to the address loaded in onResume or autoConnectedBluetooth, if one was
			// saved.
			if (StringUtils.isNotEmpty(mDeviceAddress)) {
				mBluetoothLeService.connect(mDeviceAddress);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG, "onServiceDisconnected");
			// Dropping the reference makes writeMessage and the connect paths skip the service
			// until it binds again.
			if (mBluetoothLeService != null) {
				mBluetoothLeService = null;
			}
		}
	};

	/**
	 * 广播Intent
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Matches every action that mGattUpdateReceiver handles, plus screen-off and the
		// disconnect action.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tallerel.okincomfortbed.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tallerel.okincomfortbed.service.ACTION_GATT_UNCONNECTED");
		intentFilter.addAction("com.tallerel.okincomfortbed.service.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.tallerel.okincomfortbed.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tallerel.okincomfortbed.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.tallerel.comfortfurniture.ACTION_DISCONNECT");
		return intentFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the enable-Bluetooth request is handled; a cancel just repeats the prompt toast.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				CustomToast.showToast(getBaseContext(),
						R.string.please_activate_bt, 1000);
				return;
			} else if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "打开蓝牙");
				if (mBluetoothLeService != null
						&& StringUtils.isNotEmpty(mDeviceAddress)) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			}
		}
	}

	/**
	 * 组合数据
	 * 
	 * @param keyValue
	 * @return
	 */
	public byte[] buildBluetoothPackage(long keyValue) {
		// Packet layout: three fixed header bytes, the 32-bit key code high byte first, then one
		// checksum byte.
		byte[] values = new byte[8];
		values[0] = (byte) 0xe5;
		values[1] = (byte) 0xfe;
		values[2] = (byte) 0x16;
		// The unsigned shift and byte cast keep only bits 24 to 31; bits above 31 of keyValue are
		// dropped.
		values[3] = (byte) (keyValue >>> 24);
		values[4] = (byte) (keyValue >>> 16);
		values[5] = (byte) (keyValue >>> 8);
		values[6] = (byte) keyValue;
		// Because values[7] is still 0 here and calcChecksum skips the last index anyway, the
		// checksum covers bytes 0 to 6. For key 0 the signed sum is -27 - 2 + 22 = -7, and ~(-7) =
		// 6, so byte 7 is 0x06.
		values[7] = (byte) calcChecksum(values);

		return values;
	}

	/**
	 * 校验码: bitwise complement of the sum of all bytes except the last
	 * 
	 * @param values
	 * @return
	 */
	public int calcChecksum(byte[] values) {
		// The bytes are summed as signed Java bytes, so 0xe5 adds -27; only the low 8 bits survive
		// the cast in buildBluetoothPackage.
		int checkSum = 0;
		for (int i = 0; i < values.length - 1; i++) {
			checkSum += values[i];
		}
		return ~checkSum;
	}

	/**
	 * 发送消息
	 */
	private void writeMessage(byte[] values) {
		// Packets are silently dropped until discovery has found both characteristics and the
		// service is bound.
		if (sendCharacteristic != null && readCharacteristic != null
				&& mBluetoothLeService != null) {
			StringBuilder buffer = new StringBuilder();
			for (byte value : values) {
				// The bytes are logged as signed decimals, so 0xe5 appears as -27.
				buffer.append(value);
				buffer.append("|");
			}
			Log.w(TAG, buffer.toString());
			sendCharacteristic.setValue(values);
			mBluetoothLeService.writeCharacteristic(sendCharacteristic);
		}
	}

	public void setContinueKeyCode(long keyCode) {
		// postDelayed with 0 runs the first tick as soon as the main looper is free; each later
		// tick uses the delay chosen in runnable.
		this.keyCode = keyCode;
		// 创建计时器
		this.handler.postDelayed(this.runnable, 0);
	}

	/**
	 * Ends a held command: no more repeats, then one code-0 packet if connected.
	 */
	public void buttonUp() {
		// 取消计时器
		stopTimer();
		if (ismConnected()) {
			sendSingleMessage(0);
		}
	}

	public void stopTimer() {
		// Removes every pending post of the runnable, which ends the repeat chain.
		handler.removeCallbacks(this.runnable);
	}

	public void vibrate(){
		// Vibrates for 500 milliseconds.
		mVibrator.vibrate(500);
	}

	public void autoConnectedBluetooth() {

		// With Bluetooth off, only a toast is shown.
		if (!mBluetoothAdapter.isEnabled()) {

			CustomToast.showToast(getBaseContext(),
					R.string.please_activate_bt, 1000);
			return;
		}
		// The noDevice toast is shown on every attempt while unconnected, before the service is
		// bound and a connect is tried.
		if (!mConnected) {
			CustomToast.showToast(getBaseContext(), R.string.noDevice, 1000);
			SharedPreferences preferences = getSharedPreferences(
					"innova_config", Activity.MODE_PRIVATE);
			mDeviceAddress = preferences.getString(
					"last_connected_address", "");

			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			if (bindService(gattServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE)) {
				Log.d(TAG, "---------------");
			} else {
				Log.d(TAG, "===============");
			}
			// The receiver is registered again here if onDestroy of an earlier instance had
			// cleared the App flag.
			if (app.isBroadcast() != true) {
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				app.setBroadcast(true);
			}
			if (mBluetoothLeService != null
					&& StringUtils.isNotEmpty(mDeviceAddress)) {
				final boolean result = mBluetoothLeService
						.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
		}
	}

	/**
	 * 断开蓝牙连接
	 */
	public void disconnectBluetooth() {

		try {
			// updateConnectionState clears the title only when a live connection is ended.
			if (mConnected && mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mConnected = false;
				updateConnectionState(mConnected);
			}
			// After unbinding, the reference is cleared so later calls bind afresh.
			if (mBluetoothLeService != null) {
				// 取消绑定
				Log.d(TAG, "解除" + mBluetoothLeService.toString());
				// unbindService throws if nothing is bound; the surrounding catch logs the message
				// instead.
				unbindService(mServiceConnection);
				if (mBluetoothLeService != null) {
					mBluetoothLeService = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		Intent intent = null;
		switch (menuItemId) {
		// Home returns to SelectViewActivity and finishes this activity, with a slide animation.
		case android.R.id.home:
			// home selected
			intent = new Intent(MainActivity.this, SelectViewActivity.class);
			this.startActivity(intent);
			this.finish();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		// Ids 2, 3 and 4 are the sub-menu items created in onCreateOptionsMenu.
		case 2:
			// aboutInfo
			intent = new Intent(MainActivity.this, AboutActivity.class);
			this.startActivity(intent);
			break;

		case 3:
			// option
			intent = new Intent(MainActivity.this, OptionsActivity.class);
			this.startActivity(intent);
			break;
		case 4:
			// bluetooth setting
			intent = new Intent(MainActivity.this,
					BluetoothSearchActivity.class);
			this.startActivity(intent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// group, id, order, title
		SubMenu subMenu1 = menu.addSubMenu("Setting");
		subMenu1.setIcon(R.drawable.btn_setting);

		// The second argument of add is the item id that onOptionsItemSelected switches on.
		subMenu1.add(0, 2, 0, "About");
		subMenu1.add(0, 3, 0, "Options");
		subMenu1.add(0, 4, 0, "Select device");

		MenuItem subMenu1Item = subMenu1.getItem();
		// The Setting sub-menu is always shown in the action bar, with its text.
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
				| MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action = " + action);
			// Only the flag and title are updated here; the characteristics come later with
			// ACTION_GATT_SERVICES_DISCOVERED.
			if ("com.tallerel.okincomfortbed.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				updateConnectionState(mConnected);
			} else if ("com.tallerel.okincomfortbed.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// A disconnect clears the flag and both characteristics, so writeMessage stops
				// sending until discovery runs again.
				mConnected = false;
				updateConnectionState(mConnected);
				isInitSuccess = false;

				sendCharacteristic = null;
				readCharacteristic = null;
				CustomToast.showToast(getBaseContext(),
						R.string.disconnect, 1000);
			} else if ("com.tallerel.okincomfortbed.service.ACTION_GATT_UNCONNECTED".equals(action)) {
				// This broadcast only prompts the user, with a toast, to restart Bluetooth.
				CustomToast.showToast(getBaseContext(),
						R.string.please_reboot_bt, 1000);
			} else if ("com.tallerel.okincomfortbed.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Pick up the supported services and characteristics.
				try {
					// A null service is only logged here; the call below then throws, and the
					// catch logs that exception.
					if (null == mBluetoothLeService) {
						Log.e(TAG, "null == mBluetoothLeService");
					}
					displayGattServices(mBluetoothLeService
							.getSupportedGattServices());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			} else if ("com.tallerel.okincomfortbed.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// Payloads that are not exactly 9 bytes are ignored; otherwise byte 7 is passed to
				// Constants.getBooleanArray.
				byte[] returnValue = intent
						.getByteArrayExtra("com.tallerel.okincomfortbed.service.EXTRA_DATA");
				if (!checkReturnValue(returnValue)) {
					return;
				}
				Constants.getBooleanArray(returnValue[7]);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)
					|| "com.tallerel.comfortfurniture.ACTION_DISCONNECT".equals(action)) {
				Log.d(TAG, "屏幕熄灭或者跳转到主页，关闭蓝牙连接");
				// Turning the screen off or receiving the disconnect action drops the connection
				// and unbinds the service.
				disconnectBluetooth();

			}

		}
	};

	public boolean ismConnected() {
		return mConnected;
	}

	/**
	 * Sets the flag without calling updateConnectionState, so the title is left as it is.
	 */
	public void setmConnected(boolean mConnected) {
		this.mConnected = mConnected;
	}

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}

	public void setmBluetoothLeService(BluetoothLeService mBluetoothLeService) {
		this.mBluetoothLeService = mBluetoothLeService;
	}

	public long getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(long keyCode) {
		this.keyCode = keyCode;
	}
}
