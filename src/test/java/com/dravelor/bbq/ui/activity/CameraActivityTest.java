/*
 * Drives the camera screen under Robolectric with a stubbed back camera, checking live probe
 * readings on its swipeable frames, taking, sharing and retaking a photo, and the no-camera,
 * held-camera and unmounted-storage paths. Readings reach the screen as broadcasts with ACTION_ID
 * 10, sent either by the running Bluetooth service fed by the stub thermometer or directly by
 * reading(). Most tests build a fresh activity through open() and inspect views by id with text(),
 * while swipe() flips frames with synthetic touches. The helpers rely on preferencesAndABackCamera
 * having initialized preferences and installed the camera stub first.
 */
package com.dravelor.bbq.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dravelor.bbq.ProgressHUD;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ble.api.BbqtBluetoothLeService;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.BackCamera;
import com.dravelor.bbq.stub.Thermometer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class CameraActivityTest {

	@Before
	public void preferencesAndABackCamera() {
		// Runs before every test, so each activity built later finds preferences and a camera
		// already in place.
		PreferenceHelper.initialize(RuntimeEnvironment.getApplication());
		BackCamera.install(RuntimeEnvironment.getApplication());
	}

	// PreferenceHelper keeps its first preferences for the whole run: leave them as found.
	@After
	public void forgetSettings() {
		// Fahrenheit and an empty address are put back because readingsBecomeFrameText switches to
		// Celsius and the full-flow test stores the thermometer's address.
		PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_FAHRENHEIT);
		PreferenceHelper.getInstance().setDeviceAddress("");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraShowsLiveFramesTakesAndSharesAPhoto() {
		// The address is stored before the thermometer stub, Home and the service come up, so the
		// device counts as paired from the start.
		PreferenceHelper.getInstance().setDeviceAddress(Thermometer.DEFAULT_ADDRESS);
		Thermometer thermometer = Thermometer.install(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServiceController<BbqtBluetoothLeService> service = Robolectric.buildService(BbqtBluetoothLeService.class).create();
		// Idling lets Home and the service finish starting before the stub is given a target, a
		// cook started on channel 1 and a probe value of 1004 tenths on channel 2.
		shadowOf(Looper.getMainLooper()).idle();
		thermometer.setTargetOnDevice(1, 200);
		thermometer.startOnDevice(1, 2);
		thermometer.setProbe(2, 1004);

		((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		// Drawer flat position 3 is the Camera entry while Home's group is collapsed, so Home
		// starts the camera activity whose intent is read here and built.
		Intent started = shadowOf(main).getNextStartedActivity();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		// Two seconds of main-looper time let the stubbed service broadcast fresh readings to the
		// camera screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The loop overwrites on each match, so it keeps the last channel-1 reading among all
		// broadcasts, the one the first frame should show; a value of 725 tenths, for instance,
		// would be expected as Math.round(72.5) = 73, shown "73°F".
		int tenths = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (sent.getIntExtra("ACTION_ID", 0) == 10 && sent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 0) == 1)
				tenths = sent.getIntExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", 0);
		// Requiring a value above ambient shows that a live reading arrived rather than the stub's
		// resting value.
		assertTrue(tenths > Thermometer.AMBIENT_TENTHS);
		assertEquals(Math.round(tenths / 10.0) + "°F", text(camera, R.id.frame_1_temperatureTextView));
		assertEquals(camera.getString(R.string.cooking), text(camera, R.id.frame_3_statusTextView));
		// A right-to-left swipe (x from 200 to 50) moves to the second frame and moves the
		// selected page dot with it.
		swipe(camera, 200, 50);
		assertEquals(1, ((ViewFlipper) camera.findViewById(R.id.view_flipper)).getDisplayedChild());
		assertTrue(camera.findViewById(R.id.frame2_dot).isSelected());
		assertFalse(camera.findViewById(R.id.frame1_dot).isSelected());
		// The channel toggle switches the frames to CH2, whose probe was set to 1004 tenths:
		// Math.round(100.4) gives 100, shown "100°F".
		camera.findViewById(R.id.channelImageView).performClick();
		assertEquals("CH2", text(camera, R.id.channelTextView));
		assertEquals("100°F", text(camera, R.id.frame_2_temperatureTextView));
		assertEquals(camera.getString(R.string.stopped), text(camera, R.id.frame_3_statusTextView));

		// Running AsyncTask work inline makes the photo save finish during the click and the idle
		// below, so no polling is needed here, unlike aPhotoWithoutStorageSaysSo.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		camera.findViewById(R.id.takePhotoImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The HUD covered the save and is gone; the picture is shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.capturedImageView).getVisibility());
		// the back camera's picture, turned upright (mounted at 90 degrees)
		Bitmap photo = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.capturedImageView)).getDrawable()).getBitmap();
		assertTrue(photo.getHeight() > photo.getWidth());
		int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
		// Shifts 0, 8 and 16 compare the blue, green and red bytes of the centre pixel with the
		// stub's colour, each within 3; alpha is never compared.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(BackCamera.COLOR >> shift & 0xff, pixel >> shift & 0xff, 3);
		// With a photo shown, retake and share take the place of the shutter button.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.retakeImageView).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.shareImageView).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.takePhotoImageView).getVisibility());

		camera.findViewById(R.id.shareImageView).performClick();
		Intent chooser = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent under EXTRA_INTENT; that intent's EXTRA_STREAM Uri
		// must name a non-empty file on disk.
		Uri saved = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(saved.getPath()).length() > 0);

		// Retake returns to the live view: the shutter is back and the captured image is hidden as
		// INVISIBLE, not GONE.
		camera.findViewById(R.id.retakeImageView).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.takePhotoImageView).getVisibility());
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.capturedImageView).getVisibility());
		camera.findViewById(R.id.exitImageView).performClick();
		assertTrue(camera.isFinishing());
		// The service controller is destroyed by hand because this test created it.
		service.destroy();
	}

	@Test
	public void aPhoneWithoutACameraIsToldSo() {
		// Clearing the camera info and switching off the camera feature together leave the phone
		// with no camera to find.
		ShadowCamera.clearCameraInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		toldNoCameraAndOkCloses();
	}

	/** The camera screen opens on the no-camera message, whose OK closes it. */
	private static void toldNoCameraAndOkCloses() {
		// The message dialog comes up during setup, so it is the latest alert right after open().
		CameraActivity camera = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.no_camera_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after OK lets the button's handler run before the activity is checked for
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
	}

	/** The back camera while another app holds it: opening it fails, as it does on a phone. */
	@Implements(Camera.class)
	public static class HeldCamera extends BackCamera {
		@Implementation
		protected static Camera open() {
			// Every open attempt throws, so the screen is expected to reach the same no-camera
			// message as on a phone without one.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void aCameraThatAnotherAppHoldsIsToldSo() {
		// HeldCamera applies to this test only, so the camera is installed but cannot be opened.
		toldNoCameraAndOkCloses();
	}

	@Test
	public void aPhotoWithoutStorageSaysSo() throws Exception {
		// With storage unmounted and no inline executor, the save runs on a real background
		// thread.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		CameraActivity camera = open();
		camera.findViewById(R.id.takePhotoImageView).performClick();
		// the photo is saved on a background thread
		for (int i = 0; i < 100 && camera.findViewById(R.id.capturedImageView).getVisibility() != View.VISIBLE; i++) {
			// Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper so
			// the save's result can post back and show the picture.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The picture is still shown even though saving failed; only the toast reports the
		// failure.
		assertEquals("card not mounted", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.capturedImageView).getVisibility());
	}

	@Test
	public void readingsBecomeFrameText() {
		CameraActivity camera = open();
		// 725 tenths is 72.5 °F, expected as 73°F; alarm 3 is expected to read as done on frame 4.
		reading(1, 725, 3);
		assertEquals("73°F", text(camera, R.id.frame_1_temperatureTextView));
		assertEquals(camera.getString(R.string.done), text(camera, R.id.frame_4_statusTextView));
		// A reading of 0 is expected to blank the temperature as "--°F", and alarm 9 to read as
		// stopped.
		reading(1, 0, 9);
		assertEquals("--°F", text(camera, R.id.frame_5_temperatureTextView));
		assertEquals(camera.getString(R.string.stopped), text(camera, R.id.frame_3_statusTextView));
		// 10000 tenths is also expected to blank the reading.
		reading(1, 10000, 4);
		assertEquals("--°F", text(camera, R.id.frame_1_temperatureTextView));
		// CH 2's reading waits until the toggle shows CH 2; other action ids change nothing.
		reading(2, 2120, 1);
		assertEquals("--°F", text(camera, R.id.frame_1_temperatureTextView));
		camera.sendBroadcast(new Intent("com.dravelor.bbqt.api.BbqtBluetoothLeService").putExtra("ACTION_ID", 11)
				.putExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", 500));
		shadowOf(Looper.getMainLooper()).idle();
		// The toggle reveals the waiting CH 2 reading: 2120 tenths is 212.0 °F.
		camera.findViewById(R.id.channelImageView).performClick();
		assertEquals("212°F", text(camera, R.id.frame_1_temperatureTextView));

		// A new screen is opened after switching to Celsius; 1000 tenths is 100 °F, about 37.8 °C,
		// expected as 38°C.
		PreferenceHelper.getInstance().setTemperatureUnit(PreferenceHelper.TEMPERATURE_UNIT_CELSIUS);
		camera = open();
		camera.findViewById(R.id.channelImageView).performClick();
		reading(2, 1000, 1);
		assertEquals("38°C", text(camera, R.id.frame_1_temperatureTextView));
	}

	@Test
	public void framesSwipeOneAtATimeAndStopAtBothEnds() {
		CameraActivity camera = open();
		ViewFlipper flipper = (ViewFlipper) camera.findViewById(R.id.view_flipper);
		// A backward swipe on the first frame is expected to stay put.
		swipe(camera, 50, 200);
		assertEquals(0, flipper.getDisplayedChild());
		// Six forward swipes over five frames end on the last one, index 4, so the extra swipe is
		// ignored.
		for (int i = 0; i < 6; i++)
			swipe(camera, 200, 50);
		assertEquals(4, flipper.getDisplayedChild());
		assertTrue(camera.findViewById(R.id.frame5_dot).isSelected());
		// One backward swipe moves exactly one frame and moves the selected dot with it.
		swipe(camera, 50, 200);
		assertEquals(3, flipper.getDisplayedChild());
		assertTrue(camera.findViewById(R.id.frame4_dot).isSelected());
		assertFalse(camera.findViewById(R.id.frame5_dot).isSelected());
	}

	@Test
	public void sampleSizeKeepsBothSidesAboveTheRequest() {
		// The expected values fit halving while both sides stay at or above 1920x1080: 4000x3000
		// halves to 2000x1500, a second halving to 1000x750 would fall below, so 2; 8000x6000
		// reaches 2000x1500 at 4; 2000x1000 is already under 1080 high, so 1.
		assertEquals(1, CameraActivity.calculateInSampleSize(bounds(1920, 1080), 1920, 1080));
		assertEquals(1, CameraActivity.calculateInSampleSize(bounds(2000, 1000), 1920, 1080));
		assertEquals(2, CameraActivity.calculateInSampleSize(bounds(4000, 3000), 1920, 1080));
		assertEquals(4, CameraActivity.calculateInSampleSize(bounds(8000, 6000), 1920, 1080));
	}

	private static BitmapFactory.Options bounds(int width, int height) {
		// Only outWidth and outHeight are filled, as a bounds-only decode would leave them;
		// nothing else is passed to calculateInSampleSize.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return options;
	}

	private static CameraActivity open() {
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	private static void reading(int channel, int tenths, int alarm) {
		// Sends a reading with the same action and extras the service's broadcasts carry
		// (ACTION_ID 10, channel, temperature in tenths, alarm), then idles so the screen's
		// receiver has handled it before the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dravelor.bbqt.api.BbqtBluetoothLeService")
				.putExtra("ACTION_ID", 10).putExtra("bbqt.EXTRA_DATA_CHANNEL", channel)
				.putExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", tenths).putExtra("bbqt.EXTRA_DATA_ALARM", alarm));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipe(CameraActivity camera, float fromX, float toX) {
		View overlay = camera.findViewById(R.id.frame_layout);
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp and y = 100, so only the x distance gives the direction:
		// 200 to 50 goes forward, 50 to 200 back.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static String text(CameraActivity camera, int id) {
		return ((TextView) camera.findViewById(id)).getText().toString();
	}
}
