/*
 * Stand-in for android-gif-drawable's native GIF decoder, which exists for Android devices only:
 * under Robolectric this shadow of pl.droidsonroids.gif.GifInfoHandle reads the GIF's header for
 * its size and renders no frames, so GifDrawable can be created, shown and recycled.
 */
package com.tallerel.okincomfortbed.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
	/** Width and height of each open GIF, under the handle the decoder gave it. */
	private static final Map<Long, int[]> SIZES = new ConcurrentHashMap<Long, int[]>();
	private static final AtomicLong NEXT_HANDLE = new AtomicLong();

	@Implementation
	protected static void __staticInitializer__() {
		// the native library is not loaded
	}

	@Implementation
	protected static long openFileDescriptor(FileDescriptor fd, long offset,
			boolean closeOriginalDescriptor) throws IOException {
		// The descriptor stays open: its owner closes it.
		ByteBuffer header = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		new FileInputStream(fd).getChannel().read(header, offset);
		if (header.position() < 10 || header.get(0) != 'G' || header.get(1) != 'I'
				|| header.get(2) != 'F') {
			throw new IOException("not a GIF");
		}
		// Handles are counters starting at 1, unlike the library's, which are native pointers.
		long handle = NEXT_HANDLE.incrementAndGet();
		SIZES.put(handle, new int[] { header.getShort(6) & 0xffff,
				header.getShort(8) & 0xffff });
		return handle;
	}

	@Implementation
	protected static int getWidth(long handle) {
		return SIZES.get(handle)[0];
	}

	@Implementation
	protected static int getHeight(long handle) {
		return SIZES.get(handle)[1];
	}

	/** No next frame: -1 keeps GifDrawable from scheduling another render. */
	@Implementation
	protected static long renderFrame(long handle, android.graphics.Bitmap frameBuffer) {
		return -1;
	}

	@Implementation
	protected static void free(long handle) {
		SIZES.remove(handle);
	}
}
