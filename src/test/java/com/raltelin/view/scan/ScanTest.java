/*
 * Feeds synthetic camera frames to the capture screen and launches the scan result screen with a
 * given barcode, then checks the intents each one starts. frame builds an NV21 buffer for the
 * preview callback, with an EAN-13 drawn in when a code is given. scanned opens the result screen
 * with the barcode extra, and started polls for whatever that screen opens next.
 */
package com.raltelin.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.raltelin.R;
import com.raltelin.host.App;
import com.raltelin.view.catalog.GoodsDetailTabActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a barcode with the camera, and what the store says about it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	private static final int WIDTH = 640, HEIGHT = 480; // the camera's default preview size

	@Before
	public void setUp() {
		App.freshProcess();
	}

	@Test
	public void previewFramesAreReadUntilABarcodeWhichGoesToTheResultScreen() throws Exception {
		CaptureActivity capture = App.launch(CaptureActivity.class);
		// The capture screen's camera field is read by reflection so that its Robolectric shadow
		// can hand frames to the preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "camera");

		// A blank frame decodes to nothing, so no screen starts and capture keeps running.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertNull(App.nextStarted());
		assertFalse(capture.isFinishing());

		// A frame that holds the barcode passes its digits on as SCAN_CONTENTS and finishes
		// capture.
		shadowOf(camera).invokePreviewCallback(frame("6921001000018"));
		Intent result = App.nextStarted();
		assertEquals(ScanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("6921001000018", result.getStringExtra("SCAN_CONTENTS"));
		assertTrue(capture.isFinishing());
	}

	@Test
	public void knownBarcodeOpensItsProduct() throws Exception {
		ScanResultActivity screen = scanned("6921001000018");
		// The lookup finishes after launch, so the next start is polled for instead of read at
		// once.
		Intent detail = started();

		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100001", detail.getStringExtra("code"));
		assertEquals("多功能电饭煲 5L", detail.getStringExtra("name"));
		assertEquals("399.00", detail.getStringExtra("product_price"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unknownBarcodeShowsNotFoundWithRecommendationsThatOpenTheirProduct() throws Exception {
		final ScanResultActivity screen = scanned("1234567890128");
		final ListView list = (ListView) screen.findViewById(R.id.scan_result_recommend_list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.not_find_bar).getVisibility() == View.VISIBLE && list.getCount() > 0;
			}
		});
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scan_result_recommend).getVisibility());
		// An unknown code lists eight recommendations, and the screen stays open.
		assertEquals(8, list.getCount());
		assertFalse(screen.isFinishing());

		// getView builds a row for position 0, and the click on that position selects the first
		// recommended product.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = App.nextStarted();
		assertEquals(GoodsDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("100019", detail.getStringExtra("code"));
		assertEquals("羊绒大衣", detail.getStringExtra("name"));
		assertEquals("1899.00", detail.getStringExtra("product_price"));
	}

	private static ScanResultActivity scanned(String barcode) {
		Intent intent = new Intent(App.context(), ScanResultActivity.class);
		intent.putExtra("SCAN_CONTENTS", barcode);
		return App.launch(ScanResultActivity.class, intent);
	}

	private static Intent started() throws Exception {
		final Intent[] started = new Intent[1];
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if (started[0] == null) {
					started[0] = App.nextStarted();
				}
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** An NV21 preview frame: a white picture, with the EAN-13 drawn in black across its middle if given. */
	private static byte[] frame(String ean13) throws Exception {
		// NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
		// 640 x 480 needs 640*480*3/2 = 460800 bytes.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		// Luma 0xFF makes every pixel white.
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 0xFF);
		// Chroma 0x80 is neutral, so the frame carries no colour.
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 0x80);
		if (ean13 != null) {
			BitMatrix code = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, 480, 200);
			// Centres the matrix using its returned size; at 480 x 200 that puts the left edge at
			// 80 and the top at 140.
			int left = (WIDTH - code.getWidth()) / 2, top = (HEIGHT - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						// Only the luma plane is written, so each set module becomes a black
						// pixel.
						nv21[(top + y) * WIDTH + left + x] = 0;
					}
				}
			}
		}
		return nv21;
	}
}
