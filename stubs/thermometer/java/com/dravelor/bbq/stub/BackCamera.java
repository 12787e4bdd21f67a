package com.dravelor.bbq.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the phone's back camera (a device that the host lends the app, not code to be had), as a
 * Robolectric shadow of android.hardware.Camera for the tests and the start. Register it where it is used,
 * with @Config(shadows = BackCamera.class), and call BackCamera.install(context) before the app opens the
 * camera: the phone then has the camera feature and one back-facing camera mounted at 90 degrees, as phones
 * mount it. takePicture hands the app a real JPEG of a plain picture made on the spot: the preview's size,
 * all in COLOR.
 */
@Implements(Camera.class)
public class BackCamera extends ShadowCamera {
	/** The colour of every picture: a plain green. */
	public static final int COLOR = 0xff3c8d2f;

	@RealObject
	private Camera camera;

	public static void install(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg != null) {
			jpeg.onPictureTaken(picture(), camera);
		}
	}

	private byte[] picture() {
		Camera.Size size = camera.getParameters().getPreviewSize();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[size.width * size.height];
		Arrays.fill(pixels, COLOR);
		image.setRGB(0, 0, size.width, size.height, pixels, 0, size.width);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", jpeg);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return jpeg.toByteArray();
	}
}
