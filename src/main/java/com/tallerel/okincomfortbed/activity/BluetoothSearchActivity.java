/*
 * Scans for BLE devices and lists each one once, as name and address. Tapping a row stores that
 * device's address under "last_connected_address" in "innova_config" and closes the screen. The
 * scan starts in onCreate when location access is already granted, and otherwise in
 * onRequestPermissionsResult once the user grants it. It stops in onDestroy. mDevices and the
 * adapter's rows grow together on the UI thread, so row N is always mDevices entry N.
 */
package com.tallerel.okincomfortbed.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices a scan finds; the one tapped becomes "last_connected_address", which
 * MainActivity connects to when it resumes.
 */
public class BluetoothSearchActivity extends ListActivity {
	private static final int REQUEST_LOCATION = 1;

	private BluetoothAdapter mBluetoothAdapter;
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter();
		// From Android 6 on, a BLE scan finds nothing without the location permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					REQUEST_LOCATION);
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A denied or cancelled request, which gives an empty grantResults, leaves the list empty,
		// and nothing asks again.
		if (requestCode == REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Both lists are touched only on the UI thread, which keeps them in step whatever
			// thread reports the device.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A device reports itself many times during one scan; it is listed once.
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						// String concatenation turns a missing name into "null", followed by the
						// address.
						mAdapter.add(device.getName() + "\n"
								+ device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// commit() writes synchronously, so the address is stored before MainActivity resumes and
		// reads it.
		getSharedPreferences("innova_config", Activity.MODE_PRIVATE).edit()
				.putString("last_connected_address",
						mDevices.get(position).getAddress()).commit();
		// finish() ends the scan in onDestroy.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}
}
