/*
 * Bound service that owns one BluetoothGatt at a time. A client binds, calls initialize() to fetch
 * the adapter, then calls connect(address). The GATT callback turns connection changes, service
 * discovery and characteristic notifications into broadcasts that the client's receiver handles.
 * Discovery starts as soon as a connection succeeds, and isDiscovering stays true until discovery
 * ends or the link drops. Writes and service lookups act on the current GATT and do nothing, or
 * return null, when there is none; unbinding closes it.
 */
package com.tallerel.okincomfortbed.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Keeps the GATT connection to the bed and reports its events to MainActivity as broadcasts.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Actions of the broadcasts sent from mGattCallback; EXTRA_DATA carries a notified
	 * characteristic's value as a byte array.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.tallerel.okincomfortbed.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.tallerel.okincomfortbed.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_UNCONNECTED = "com.tallerel.okincomfortbed.service.ACTION_GATT_UNCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.tallerel.okincomfortbed.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.tallerel.okincomfortbed.service.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.tallerel.okincomfortbed.service.EXTRA_DATA";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the device mBluetoothGatt was opened for; it is cleared together with the GATT in
	 * close().
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * True from the connection until service discovery ends; touches are ignored meanwhile.
	 */
	public boolean isDiscovering = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Any non-success status is reported as UNCONNECTED whatever newState says, so a
			// failed attempt never arrives as DISCONNECTED.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "Connection failed, status " + status);
				isDiscovering = false;
				broadcastUpdate(ACTION_GATT_UNCONNECTED);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				isDiscovering = true;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery follows every successful connection, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				isDiscovering = false;
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Cleared whatever the status, so a failed discovery doesn't leave touches blocked.
			// Only success is broadcast; a failure leaves the link up with no SERVICES_DISCOVERED.
			isDiscovering = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// The value is read at notification time, so receivers get exactly the bytes that were
			// notified; a nine-byte reply arrives as nine bytes.
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The last client is gone: release the connection.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Takes the adapter of the phone's BluetoothManager; false when there is none.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the device at this address, reusing the open GATT when it is the same device.
	 * True when the request went out.
	 */
	public boolean connect(final String address) {
		// Fails when initialize() found no adapter or when the address is null.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// close() nulls the stored address, so this branch never reuses a closed GATT; it returns
		// whatever BluetoothGatt.connect() reports.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}
		// getRemoteDevice throws IllegalArgumentException for a string that is not a valid
		// Bluetooth address.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Any previous GATT is closed first, so at most one is open and the old one sends no more
		// callbacks.
		close();
		// With autoConnect false this is a direct attempt. The outcome comes later through
		// mGattCallback, so returning true only means the request was made.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Keeps the GATT object, so a later connect() to the same address goes through the reuse
	 * branch; the DISCONNECTED broadcast comes from the callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Frees the GATT and forgets its address, so the next connect() must build a new one.
	 */
	private void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
	}

	/**
	 * Sends the characteristic's current value. Without a GATT the call does nothing, and the
	 * boolean BluetoothGatt returns is dropped.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Null before the first connect() and after close().
	 */
	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	/**
	 * The services the connected device offers, or null without a connection.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}
}
