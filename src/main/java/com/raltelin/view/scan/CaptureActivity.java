/*
 * Opens the camera on every resume, draws its preview on the layout's SurfaceView, and runs single
 * preview frames through a ZXing reader until one decodes. Camera and surface can become ready in
 * either order, so onResume and surfaceCreated each attach the display only once the other side
 * exists, with hasSurface recording the surface. A one-shot callback is re-armed after each frame
 * without a code, so frames are decoded one at a time, and onPause always gives the camera back.
 */
package com.raltelin.view.scan;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.raltelin.R;
import com.raltelin.util.Utility;

/**
 * 扫描条码/二维码: 打开摄像头预览, 逐帧识别, 识别成功后把内容(SCAN_CONTENTS)交给ScanResultActivity.
 */
public class CaptureActivity extends Activity {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to know whether the
	 * display can be attached yet.
	 */
	private boolean hasSurface = false;
	private MultiFormatReader multiFormatReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 横屏, 预览画面与摄像头方向一致, 条码不需要旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_scan_capture);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		// Older Android versions need push buffers for a camera preview surface; newer ones ignore
		// the type.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(surfaceCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws when the camera is missing or held elsewhere, and the screen then
		// closes with a toast instead.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Utility.showToast(CaptureActivity.this, "无法打开摄像头", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		camera.setOneShotPreviewCallback(previewCallback);
		// 预览界面尚未创建时, 等surfaceCreated再设置显示
		if (hasSurface) {
			setPreviewDisplay();
		}
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered to a camera
			// that is gone.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void setPreviewDisplay() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			hasSurface = true;
			if (camera != null) {
				setPreviewDisplay();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
		}
	};

	/**识别一帧(NV21), 失败则等下一帧**/
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The whole frame is handed over as luminance from its leading Y plane, uncropped and
			// unmirrored, sized by the camera's current preview size.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false);
			try {
				Result result = multiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
				Intent intent = new Intent(CaptureActivity.this, ScanResultActivity.class);
				intent.putExtra("SCAN_CONTENTS", result.getText());
				startActivity(intent);
				// finish leads to onPause, which releases the camera.
				finish();
			} catch (NotFoundException e) {
				// This frame held no code, so exactly one more is requested; decoding goes on
				// until a code is found or the screen pauses.
				camera.setOneShotPreviewCallback(this);
			} finally {
				// Runs on both paths, so the next decode starts with no state left from this
				// frame.
				multiFormatReader.reset();
			}
		}
	};
}
