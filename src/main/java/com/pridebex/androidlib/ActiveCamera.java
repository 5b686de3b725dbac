package com.pridebex.androidlib;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import com.pridebex.phoneandroid.FormsConst;
import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * One open webcam. Its preview frames go to the engine: FORMS_EVENT_WEBCAM_SAMPLE (10) once with
 * the preview size chosen, then FORMS_EVENT_WEBCAM_DATA (9) per frame, after the engine has
 * prepared the picture in place (prepareCameraImage). While blanked the frames are black. start
 * runs on the handler's thread, which opens the camera, so the frames arrive there.
 */
public class ActiveCamera {
	public int id;
	private Camera camera;
	private int width;
	private int height;
	private boolean front;
	private volatile boolean blanked;
	private volatile boolean fullIntra;

	public boolean start(Handler handler, int preferredWidth, int preferredHeight, boolean hdVideo) {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) return false;
		try {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), preferredWidth, preferredHeight);
			if (size != null) parameters.setPreviewSize(size.width, size.height);
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			Camera.Size preview = camera.getParameters().getPreviewSize();
			width = preview.width;
			height = preview.height;
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera c) {
					sendFrame(data);
				}
			});
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			stop();
			return false;
		}
		fullIntra = true;
		PhoneAndroidService.enqueueEvent(FormsConst.FORMS_EVENT_WEBCAM_SAMPLE, new Object[] { String.valueOf(id), width, height, hdVideo });
		return true;
	}

	/** The supported size whose pixel count is nearest to the one asked for. */
	private static Camera.Size nearestSize(List<Camera.Size> sizes, int w, int h) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (best == null || Math.abs(s.width * s.height - w * h) < Math.abs(best.width * best.height - w * h)) best = s;
			}
		}
		return best;
	}

	private void sendFrame(final byte[] data) {
		if (camera == null || data == null) return;
		int pixels = width * height;
		if (blanked && data.length >= pixels * 3 / 2) {
			Arrays.fill(data, 0, pixels, (byte)16);
			Arrays.fill(data, pixels, pixels * 3 / 2, (byte)128);
		}
		int len = PhoneAndroidService.prepareCameraImage(width, height, data, width, width, data, width, height, front);
		final boolean keyFrame = fullIntra;
		fullIntra = false;
		PhoneAndroidService.enqueueEvent(FormsConst.FORMS_EVENT_WEBCAM_DATA, new Object[] { String.valueOf(id), data, len, width, height, keyFrame });
	}

	public void stop() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void blankOutVideo(boolean blank) {
		blanked = blank;
	}

	public void requestFullIntra() {
		fullIntra = true;
	}
}
