/*
 * Stand-in for the bed, a Bluetooth LE device that is not rebuilt here. On Robolectric's
 * Bluetooth shadows it accepts the app's connection to its address, offers one service with the
 * notify (ffe4) and write (ffe9) characteristics, keeps every frame the app writes in order, sends
 * notifications and can drop the link or fail a connection. setUpPhone does the phone's part that
 * Robolectric leaves to the host: Bluetooth LE present and on, and the app's bound service.
 */
package com.tallerel.okincomfortbed.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tallerel.okincomfortbed.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInBed {
	private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

	public final String address;
	/** Every frame the app wrote, oldest first. */
	public final List<byte[]> frames = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

	public StandInBed(Context context, String address) {
		this.address = address;
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
	}

	/** The phone's part: Bluetooth LE present and on, and the app's service bound on request. */
	public static void setUpPhone(Application app) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	private void accept(final BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				frames.add(c.getValue().clone());
				app.onCharacteristicWrite(g, c, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}
		});
		// The link comes up a moment after the request, as a radio's would.
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
	}

	/** The bed sends these bytes on its notify characteristic. */
	public void reply(byte[] value) {
		notify.setValue(value);
		// The app's callback is called at once, without checking that the app enabled
		// notifications, unlike a real device, which notifies only clients that enabled them on
		// the characteristic.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
	}

	/** The bed goes out of reach. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	/** A connection attempt that fails (status 133, the stack's usual error). */
	public void failConnection() {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133,
				BluetoothProfile.STATE_DISCONNECTED);
	}
}
