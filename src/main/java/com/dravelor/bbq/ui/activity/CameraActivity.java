/*
 * Shows a live camera preview under a swipeable set of five overlay frames that display probe
 * temperature and cooking status received by broadcast. Tapping the shutter hands the JPEG to a
 * background task, which downsamples it, mirrors it for the fallback camera, rotates it to match
 * the preview, saves it as PNG and then shows the still in place of the preview. Sharing grabs the
 * still and the frame overlay, crops the still to the square frame area, draws the overlay on top,
 * overwrites the saved file and offers it to a chooser. Camera, preview, context, saved path and
 * rotation are static fields shared between these steps. The camera is released in onPause and
 * reopened in onResume, and the receiver registered in onCreate is unregistered in onDestroy.
 */
package com.dravelor.bbq.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.ProgressHUD;
import com.dravelor.bbq.R;
import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.ui.view.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * This class control the camera for capture the image and draw the layout on top
 */
public class CameraActivity extends Activity implements DialogInterface.OnCancelListener {

	private String TAG = CameraActivity.class.getSimpleName();
	/**
	 * The only type getOutputMediaFile builds a file for; any other value gives null.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Intent extra read by the receiver, which acts only when its value is 10.
	 */
	private static final String ACTION_ID = "ACTION_ID";

	private FrameLayout previewFrameLayout;

	private RelativeLayout mExitRelativeLayout;
	private RelativeLayout mOverlayRelativeLayout;
	private RelativeLayout mFrameRelativeLayout;
	private RelativeLayout mControlRelativeLayout;

	/**
	 * Null means no open camera; onResume reopens the camera only in that case.
	 */
	private static Camera mCamera;

	private RelativeLayout mCapturedImageRelativeLayout;

	private ImageView mTakePhotoImageView;
	private ImageView mShareImageView;
	private ImageView mCapturedImageView;
	private ProgressHUD mProgressHUD;

	/**
	 * Set by getOutputMediaFile when a photo is saved; cropAndMergeImage overwrites this same path
	 * with the framed image, and share sends it.
	 */
	private static String mImgFilePath = "";
	/**
	 * Degrees worked out by setCameraDisplayOrientation, reused to turn the saved photo so it
	 * matches the preview.
	 */
	private static int mCameraRotation = 0;

	private ImageView mExitImageView;
	private static Context mContext;
	private static CameraPreview mPreview;
	/**
	 * Set when getCameraInstance falls back to the index loop; the save task then mirrors the
	 * photo.
	 */
	private static boolean mIsFrontCamera = false;
	private static int mCameraId = 0;
	private BroadcastReceiver mBroadcastReceiver;
	private ViewFlipper mViewFlipper;
	/**
	 * X position at touch down, compared at touch up to tell the swipe direction.
	 */
	private float mLastX;
	private TextView mFrame1TemperatureTextView;
	private TextView mFrame2TemperatureTextView;
	private TextView mFrame3TemperatureTextView;
	private TextView mFrame3StatusTextView;
	private TextView mFrame4TemperatureTextView;
	private TextView mFrame4StatusTextView;
	private TextView mFrame5TemperatureTextView;
	private ImageView mFrameDot1ImageView;
	private ImageView mFrameDot2ImageView;
	private ImageView mFrameDot3ImageView;
	private ImageView mFrameDot4ImageView;
	private ImageView mFrameDot5ImageView;
	private ImageView mRetakeImageView;
	private ImageView mChannelImageView;
	/**
	 * Decoded and rotated photo shown after capture; recycled on retake and in onDestroy.
	 */
	private Bitmap mSharingBitmap;
	private String mAlarm2Text;
	private String mAlarm1Text;
	private String mTemperatureUnitText;
	/**
	 * "--" is shown until an in-range reading arrives for the channel.
	 */
	private String mTemperature1Text = "--";
	private String mTemperature2Text = "--";
	/**
	 * PNG bytes of photo plus frame; left null after a failed write, which makes share return
	 * without sending.
	 */
	private byte[] mCombinedByteArray;
	private PreferenceHelper mPreferenceHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_camera);
		// Set before initCamera, since checkCameraHardware, showErrorDialog and the preview all
		// use it.
		mContext = this;

		initCamera();
		initUiComponent();
		mPreferenceHelper = PreferenceHelper.getInstance();
		// Read once here, so a unit change made while this screen is open is not shown until it is
		// recreated.
		mTemperatureUnitText = mPreferenceHelper.getDisplayTemperatureUnit();
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int actionId = intent.getIntExtra(ACTION_ID, -1);

				switch (actionId) {
				case 10:
					// The channel extra is one-based and is turned zero-based before comparing
					// with Common.CHANNEL_ONE; any other channel updates the second set of texts.
					int channel = intent.getIntExtra("bbqt.EXTRA_DATA_CHANNEL", 1) - 1;
					int alarm = intent.getIntExtra("bbqt.EXTRA_DATA_ALARM", 0);
					int oneDecimalTemperature = intent.getIntExtra("bbqt.EXTRA_DATA_PROBE_TEMPERATURE", 0);
					int temperature;
					// The probe reports tenths of a degree
					if (oneDecimalTemperature > 0) {
						// For example 2254 tenths gives 225.4, rounded to 225; zero and negative
						// values skip the division and later show as "--".
						temperature = (int) Math.round(oneDecimalTemperature / 10.0);
					} else {
						temperature = oneDecimalTemperature;
					}

					if (!mPreferenceHelper.isFahrenheitUnit()) {
						// The rounded reading goes through Common.f2c and is rounded again when
						// the preference is not Fahrenheit.
						temperature = Math.round(Common.f2c(temperature));
					}

					String alarmTextString;
					// Alarm codes 0 to 4 pick a status string; any other code shows the stopped
					// text.
					switch (alarm) {

					case 0:
						alarmTextString = mContext.getString(R.string.stopped);
						break;
					case 1:
						alarmTextString = mContext.getString(R.string.cooking);
						break;
					case 2:
						alarmTextString = mContext.getString(R.string.almost);
						break;
					case 3:
						alarmTextString = mContext.getString(R.string.done);
						break;
					case 4:
						alarmTextString = mContext.getString(R.string.overcook);
						break;
					default:
						alarmTextString = mContext.getString(R.string.stopped);
						break;
					}
					if (channel == Common.CHANNEL_ONE) {
						// Only 1 to 999 is displayed; for example 0, -5 or 1000 all become "--".
						if (temperature > 0 && temperature < 1000) {
							mTemperature1Text = temperature + "";
						} else
							mTemperature1Text = "--";

						mAlarm1Text = alarmTextString;
					} else {
						if (temperature > 0 && temperature < 1000) {
							mTemperature2Text = temperature + "";
						} else
							mTemperature2Text = "--";

						mAlarm2Text = alarmTextString;
					}
					// Redraws from the stored texts, so the channel chosen on screen stays shown
					// whichever channel this broadcast updated.
					displayChannelData();
					break;

				default:
					break;
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		// Only broadcasts sent with this exact action string reach the receiver.
		filter.addAction("com.dravelor.bbqt.api.BbqtBluetoothLeService");
		mContext.registerReceiver(mBroadcastReceiver, filter);

	}

//	=================== Life Cycle Methods ===================
	@Override
	public void onResume() {

		super.onResume();

		// onCreate already opened the camera on first start; after onPause released it, this
		// reopens it and re-adds a preview view.
		if (mCamera == null) {
			initCamera();
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Releasing here frees the camera for other apps while this screen is in the background.
		releaseCamera();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		recycleSharingBitmap();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	// ====================Private methods===============
	private void releaseCamera() {

		if (mCamera != null) {
			// The surface callback is removed and the view detached before release, so the preview
			// no longer drives the released camera.
			mPreview.getHolder().removeCallback(mPreview);
			previewFrameLayout.removeView(mPreview);

			mCamera.release();
			// Cleared so onResume knows to open the camera again.
			mCamera = null;
		}
	}

	// =================In Initiation==============
	private void initCamera() {
		// A phone without a camera gets the error message, whose OK closes the screen.
		if (!checkCameraHardware(mContext))
			return;
		mCamera = getCameraInstance();
		// A camera that another app holds can't be opened: the same message, whose OK closes.
		if (mCamera == null) {
			showErrorDialog();
			return;
		}
		// Orientation is set before the preview is built on this camera.
		setCameraDisplayOrientation();

		mPreview = new CameraPreview(mContext, mCamera);
		
		previewFrameLayout = (FrameLayout) findViewById(R.id.camera_preview);
		// Each call adds a new preview view to the frame; releaseCamera takes it out again.
		previewFrameLayout.addView(mPreview);
		
	}

	private void initUiComponent() {
		mCapturedImageRelativeLayout = (RelativeLayout) findViewById(R.id.capturedImageRelativeLayout);
		mCapturedImageView = (ImageView) findViewById(R.id.capturedImageView);

		// Each bringToFront lifts a layer above the earlier ones, so the final order from bottom
		// up is captured image, exit button, frame, touch overlay, controls.
		mCapturedImageRelativeLayout.bringToFront();

		mExitRelativeLayout = (RelativeLayout) findViewById(R.id.exitRelativeLayout);
		mExitRelativeLayout.bringToFront();
		mExitImageView = (ImageView) findViewById(R.id.exitImageView);
		mExitImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		DisplayMetrics displaymetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int frameWidth = displaymetrics.widthPixels;
		mFrameRelativeLayout = (RelativeLayout) findViewById(R.id.frameRelativeLayout);

		ViewGroup.LayoutParams frameLayoutParams = mFrameRelativeLayout.getLayoutParams();

		// Frame height is set to the screen width, making the frame square; cropAndMergeImage
		// relies on this when it crops the photo.
		frameLayoutParams.height = frameWidth;
		
		mFrameRelativeLayout.bringToFront();
		mFrameDot1ImageView = (ImageView) findViewById(R.id.frame1_dot);
		mFrameDot2ImageView = (ImageView) findViewById(R.id.frame2_dot);
		mFrameDot3ImageView = (ImageView) findViewById(R.id.frame3_dot);
		mFrameDot4ImageView = (ImageView) findViewById(R.id.frame4_dot);
		mFrameDot5ImageView = (ImageView) findViewById(R.id.frame5_dot);

		// The first dot starts selected to match the flipper's first child.
		mFrameDot1ImageView.setSelected(true);
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		mOverlayRelativeLayout = (RelativeLayout) findViewById(R.id.frame_layout);
		mOverlayRelativeLayout.bringToFront();
		mOverlayRelativeLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent touchevent) {
				switch (touchevent.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mLastX = touchevent.getX();

					if (mCamera != null)
						mCamera.autoFocus(mAutoFocusCallback);
					// Consuming the down event is what lets this listener receive the later up
					// event.
					return true;
				}
				case MotionEvent.ACTION_UP: {
					float currentX = touchevent.getX();

					// A swipe to the right shows the previous frame, stopping at child 0; a swipe
					// to the left shows the next, stopping at child 4, the last of five frames.
					// The break leaves the switch, so the dots stay as they were.
					if (mLastX < currentX) {
						if (mViewFlipper.getDisplayedChild() == 0)
							break;

						mViewFlipper.setInAnimation(mContext, R.anim.in_from_left);
						mViewFlipper.setOutAnimation(mContext, R.anim.out_to_right);
						mViewFlipper.showPrevious();
					}

					if (mLastX > currentX) {
						if (mViewFlipper.getDisplayedChild() == 4)
							break;

						mViewFlipper.setInAnimation(mContext, R.anim.in_from_right);
						mViewFlipper.setOutAnimation(mContext, R.anim.out_to_left);
						mViewFlipper.showNext();
					}

					// Equal x positions change nothing and just reselect the current dot.
					setFrameDot(mViewFlipper.getDisplayedChild());
				}

					break;
				}
				return false;
			}
		});

		mControlRelativeLayout = (RelativeLayout) findViewById(R.id.controlRelativeLayout);
		mControlRelativeLayout.bringToFront();

		mShareImageView = (ImageView) findViewById(R.id.shareImageView);
		mShareImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
		});

		mRetakeImageView = (ImageView) findViewById(R.id.retakeImageView);
		mRetakeImageView.setVisibility(View.INVISIBLE);
		mRetakeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPreview.setVisibility(View.VISIBLE);
				// takePicture stops the preview, so it is restarted here before the capture
				// controls come back.
				mCamera.startPreview();
				displayTakePhotoLayout();
				recycleSharingBitmap();

			}
		});

		mTakePhotoImageView = (ImageView) findViewById(R.id.takePhotoImageView);
		mTakePhotoImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the third callback is given, so the task receives the JPEG bytes.
				mCamera.takePicture(null, null, mPicture);
			}
		});

		mFrame1TemperatureTextView = (TextView) findViewById(R.id.frame_1_temperatureTextView);
		mFrame2TemperatureTextView = (TextView) findViewById(R.id.frame_2_temperatureTextView);
		mFrame3TemperatureTextView = (TextView) findViewById(R.id.frame_3_temperatureTextView);
		mFrame3StatusTextView = (TextView) findViewById(R.id.frame_3_statusTextView);
		mFrame4TemperatureTextView = (TextView) findViewById(R.id.frame_4_temperatureTextView);
		mFrame4StatusTextView = (TextView) findViewById(R.id.frame_4_statusTextView);
		mFrame5TemperatureTextView = (TextView) findViewById(R.id.frame_5_temperatureTextView);
		TextView frame_4_cookingStateTextView = (TextView) findViewById(R.id.frame_4_cookingStateTextView);
		TextView frame_4_temperatureTextTextView = (TextView) findViewById(R.id.frame_4_temperatureTextTextView);
		TextView frame_4_statusTextTextView = (TextView) findViewById(R.id.frame_4_statusTextTextView);

		// Fonts are loaded from the app's assets by file name; a missing asset makes
		// createFromAsset throw.
		Typeface font = Typeface.createFromAsset(getAssets(), "dincond-bold.otf");
		mFrame1TemperatureTextView.setTypeface(font);
		mFrame2TemperatureTextView.setTypeface(font);
		mFrame3TemperatureTextView.setTypeface(font);
		mFrame3StatusTextView.setTypeface(font);
		mFrame4TemperatureTextView.setTypeface(font);
		mFrame4StatusTextView.setTypeface(font);
		frame_4_cookingStateTextView.setTypeface(font);
		frame_4_temperatureTextTextView.setTypeface(font);
		frame_4_statusTextTextView.setTypeface(font);
		frame_4_cookingStateTextView.setText("- " + mContext.getString(R.string.cooking_state) + " -");

		TextView frame_5_cookingTextView = (TextView) findViewById(R.id.frame_5_cookingTextView);
		font = Typeface.createFromAsset(getAssets(), "bradhitc.ttf");
		frame_5_cookingTextView.setTypeface(font);
		mFrame5TemperatureTextView.setTypeface(font);

		mAlarm1Text = mContext.getString(R.string.stopped);
		mAlarm2Text = mContext.getString(R.string.stopped);

		final TextView channelTextView = (TextView) findViewById(R.id.channelTextView);
		// Spaces are stripped from the channel label text.
		channelTextView.setText(mContext.getString(R.string.ch1).replace(" ", ""));

		mChannelImageView = (ImageView) findViewById(R.id.channelImageView);
		mChannelImageView.setSelected(true);
		mChannelImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The channel image's selected state is the channel choice: selected means channel
				// one, unselected channel two.
				if (mChannelImageView.isSelected()) {
					mChannelImageView.setSelected(false);
					channelTextView.setText(mContext.getString(R.string.ch2).replace(" ", ""));

				} else {
					mChannelImageView.setSelected(true);
					channelTextView.setText(mContext.getString(R.string.ch1).replace(" ", ""));
				}
				displayChannelData();
			}
		});

	}
	// ===================private===============
	private void displayChannelData() {
		// All five frames show the same temperature for the chosen channel; frames 3 and 4 also
		// show its status.
		if (mChannelImageView.isSelected()) {
			mFrame1TemperatureTextView.setText(mTemperature1Text + mTemperatureUnitText);
			mFrame2TemperatureTextView.setText(mTemperature1Text + mTemperatureUnitText);
			mFrame3TemperatureTextView.setText(mTemperature1Text + mTemperatureUnitText);
			mFrame3StatusTextView.setText(mAlarm1Text);
			mFrame4TemperatureTextView.setText(mTemperature1Text + mTemperatureUnitText);
			mFrame4StatusTextView.setText(mAlarm1Text);
			mFrame5TemperatureTextView.setText(mTemperature1Text + mTemperatureUnitText);
		} else {
			mFrame1TemperatureTextView.setText(mTemperature2Text + mTemperatureUnitText);
			mFrame2TemperatureTextView.setText(mTemperature2Text + mTemperatureUnitText);
			mFrame3TemperatureTextView.setText(mTemperature2Text + mTemperatureUnitText);
			mFrame3StatusTextView.setText(mAlarm2Text);
			mFrame4TemperatureTextView.setText(mTemperature2Text + mTemperatureUnitText);
			mFrame4StatusTextView.setText(mAlarm2Text);
			mFrame5TemperatureTextView.setText(mTemperature2Text + mTemperatureUnitText);
		}
	}
	
	private boolean checkCameraHardware(Context context) {
		boolean result = false;
		// On false the error dialog is already shown, so callers just return.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			result = true;
		} else {
			showErrorDialog();
		}
		return result;
	}

	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Not cancelable, so the only way out is OK, which closes this screen.
		builder.setTitle(R.string.error).setMessage(R.string.no_camera_message).setCancelable(false)
				.setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Tries the default camera first and falls back to the first camera that opens by index,
	 * whose index mCameraId keeps. Any failure to open is swallowed, so callers must handle a
	 * null result.
	 */
	public static Camera getCameraInstance(){
	    Camera c = null;
	    // Reset so a successful default open reports index 0.
	    mCameraId = 0;
	    try {
	    	
	        c = Camera.open(); // attempt to get a Camera instance
	        
	        if (c == null) {
	            // Camera.open() gives null when there is no default camera, so each index is tried
	            // until one opens; an exception at any index ends the whole search through the
	            // catch below.
	            for (int i = 0; c == null && i < Camera.getNumberOfCameras(); i++) {
	                c = Camera.open(i);
	                mCameraId = i;
	                mIsFrontCamera = true;
	            }
	             
	        } 
	    }
	    catch (Exception e){
	        // Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}
	

	/**
	 * Worked examples: a back camera with sensor orientation 90 and display rotation 0 gives (90 -
	 * 0 + 360) % 360 = 90; a front camera with orientation 270 and rotation 0 gives 270, then (360
	 * - 270) % 360 = 90 to undo the mirror.
	 */
	private void setCameraDisplayOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		android.hardware.Camera.getCameraInfo(mCameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		mCameraRotation = result;
		mCamera.setDisplayOrientation(result);
	}
	
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// Decoding, rotating and file writing run off the UI thread in the task.
			new RotateAndSavePhotoTask().execute(data);

		}
	};

	class RotateAndSavePhotoTask extends AsyncTask<byte[], Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground starts.
			showProgressHUD();

		}

		@Override
		protected Void doInBackground(byte[]... dataList) {
			byte[] data = dataList[0];
			File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			// With no file nothing is decoded or shown; onPostExecute still dismisses the progress
			// view.
			if (pictureFile == null) {
				Log.d(TAG, "Error creating media file, check storage permissions");

			} else {

				DisplayMetrics displaymetrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
				// Screen height goes in as the width bound and screen width as the height bound,
				// because the decoded image has not been turned by mCameraRotation yet.
				mSharingBitmap = CameraActivity.decodeSampledBitmapFromByteArray(data, height, width);
				Matrix matrix = new Matrix();

				if (mIsFrontCamera) {
					// Mirroring is applied before the rotation, flipping the image across its
					// vertical axis.
					matrix.preScale(-1, 1);
				}
				matrix.postRotate(mCameraRotation);

				mSharingBitmap = Bitmap.createBitmap(mSharingBitmap, 0, 0, mSharingBitmap.getWidth(), mSharingBitmap.getHeight(), matrix, true);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value has no effect.
				mSharingBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				data = stream.toByteArray();
				// Write errors are only logged; the photo is still shown.
				try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
					fos.write(data);
				} catch (FileNotFoundException e) {
					Log.d(TAG, "File not found: " + e.getMessage());
				} catch (IOException e) {
					Log.d(TAG, "Error accessing file: " + e.getMessage());
				}

				// Posted to the UI thread, because views can't be changed from this background
				// thread.
				updateLayout(mSharingBitmap);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgressHUD();
		}

	}
	
	public void updateLayout(final Bitmap image) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, so it may touch views directly.
				displaySharePhotoLayout(image);
			}
		});
	}
	
	
	//To crop and merge the capture photo and frame
	private void cropAndMergeImage() {
		// frame

		mFrameRelativeLayout.setDrawingCacheEnabled(true);
		// The drawing cache is copied so it can be turned off right after without losing the
		// snapshot.
		Bitmap previewFrameBitmap = Bitmap.createBitmap(mFrameRelativeLayout.getDrawingCache());
		mFrameRelativeLayout.setDrawingCacheEnabled(false);

		// photo
		mCapturedImageView.setDrawingCacheEnabled(true);
		// Snapshot of the captured photo as it is laid out on screen.
		Bitmap bmp = Bitmap.createBitmap(mCapturedImageView.getDrawingCache());
		mCapturedImageView.setDrawingCacheEnabled(false);
		// Takes the top-left square whose side is the frame width, matching the square frame set
		// in initUiComponent; the view snapshot must be at least that wide and tall.
		Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 0, 0, previewFrameBitmap.getWidth(), previewFrameBitmap.getWidth());
		bmp.recycle();

		Bitmap combineBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), croppedBitmap.getConfig());
		Canvas canvas = new Canvas(combineBitmap);

		// Photo first, frame second, so the frame overlay ends up on top.
		canvas.drawBitmap(croppedBitmap, new Matrix(), null);
		canvas.drawBitmap(previewFrameBitmap, 0, 0, null);

		ByteArrayOutputStream combineStream = new ByteArrayOutputStream();
		combineBitmap.compress(Bitmap.CompressFormat.PNG, 100, combineStream);
		mCombinedByteArray = combineStream.toByteArray();
		// Replaces the photo saved by the task with the merged image at the same path.
		File file = new File(mImgFilePath);
		if (file.exists())
			file.delete();

		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(mCombinedByteArray);

			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// nothing was written: share and showOptionDialog send no file
			mCombinedByteArray = null;
		}

		// Intermediates are recycled; mSharingBitmap is kept since the view still shows it.
		croppedBitmap.recycle();
		previewFrameBitmap.recycle();
		combineBitmap.recycle();

	}
	
	
	//Display the UI for photo capturing
	private void displayTakePhotoLayout() {
		// Brings back the capture controls and hides the still.
		mRetakeImageView.setVisibility(View.INVISIBLE);
		mShareImageView.setVisibility(View.GONE);
		mTakePhotoImageView.setVisibility(View.VISIBLE);
		mCapturedImageView.setVisibility(View.INVISIBLE);
	}
	
	//Display the UI to share captured photo
		private void displaySharePhotoLayout(Bitmap bitmap) {
			// Hides the live preview so the still shows in its place.
			mPreview.setVisibility(View.INVISIBLE);
			mCapturedImageView.setVisibility(View.VISIBLE);
			mCapturedImageView.setImageBitmap(bitmap);

			mRetakeImageView.setVisibility(View.VISIBLE);
			mShareImageView.setVisibility(View.VISIBLE);
			mTakePhotoImageView.setVisibility(View.GONE);
		}

		private void showProgressHUD() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Run on the UI thread so it can be called from any thread; this activity is
					// passed as the cancel listener.
					mProgressHUD = ProgressHUD.show(CameraActivity.this, getString(R.string.loading), false, false, CameraActivity.this);
				}
			});
		}

		private void dismissProgressHUD() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Guarded so a progress view that never showed or was already closed is left
					// alone.
					if (mProgressHUD != null && mProgressHUD.isShowing()) {
						mProgressHUD.dismiss();
					}
				}
			});
		}
		
		/*
		 * =================Camera
		 * Tool==========================================================
		 */
		
		Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
			// After a successful focus it calls cancelAutoFocus; a failed focus is left as it is.
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					mCamera.cancelAutoFocus();
				} else {
				}
			}
		};

		/**
		 * Worked example: a 4000x3000 image with bounds 1000x750 halves to 2000x1500; 1500/1 > 750
		 * and 2000/1 > 1000 give 2, then 1500/2 = 750 is not above 750, so the result is 2. An
		 * image within both bounds gives 1.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Calculate the largest inSampleSize value that is a power of 2
				// and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}

		public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This pass reads only the image size into options, not its pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			// The second pass decodes the pixels at the chosen power-of-two reduction.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}

		/** Create a File for saving an image or video */
		private static File getOutputMediaFile(int type) {
			File mediaFile = null;
			// Instantiate a file object of the type of media you wanted to
			// store.
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			// The toast is posted to the UI thread, but the code goes on to build the path anyway.
			if (!isSDPresent) {
				// alert user, on the UI thread: this runs in the background task
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "card not mounted", Toast.LENGTH_LONG).show();
					}
				});
				Log.d("ERROR", "Card not mounted");
			}

			// Photos go to a fixed folder under the external storage root.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "GrillRight" + "/");

			// This location works best if you want the created images to be
			// shared
			// between applications and persist after your app has been
			// uninstalled.

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
			} else {

				// Create a media file name
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

				if (type == MEDIA_TYPE_IMAGE) {
					mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".png");

					// Side effect: records the path in the static field that cropAndMergeImage and
					// share read later.
					mImgFilePath = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".png";
				}
			}

			return mediaFile;
		}
		
		// ================================================================================================

		private void share() {
			// The merged file is rebuilt on every share tap, from what is on screen at that
			// moment.
			cropAndMergeImage();
			if (mCombinedByteArray == null)
				return;
			File imageFileToShare = new File(mImgFilePath);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			// The file is sent as a file Uri in the stream extra.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
			startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.share_to)));

		}

		private void showOptionDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setTitle(mContext.getString(R.string.share_to));
			builder.setItems(mContext.getResources().getStringArray(R.array.share_dialog_text_array), new DialogInterface.OnClickListener() {
				// OnClickListener
				// interface
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;

					// Index 0 or 1 is passed on as the "type" extra; any other index starts
					// ShareActivity without it.
					cropAndMergeImage();
					if (mCombinedByteArray != null) {
						intent = new Intent(mContext, ShareActivity.class);

						intent.putExtra("ImagePath", mImgFilePath);

						switch (which) {
						case 0:
							intent.putExtra("type", 0);

							break;
						case 1:
							intent.putExtra("type", 1);
							break;
						}

						startActivity(intent);

					}
				}
			});

			builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// OnClickListener
				// interface
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			Dialog d = builder.show();
			// The platform's dialog title divider and title text are looked up by resource name so
			// they can be coloured orange.
			int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = d.findViewById(dividerId);
			divider.setBackgroundColor(getResources().getColor(R.color.orange));

			int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView tv = (TextView) d.findViewById(textViewId);
			tv.setTextColor(getResources().getColor(R.color.orange));

		}

		
		private void setFrameDot(int i) {
			// i is the flipper child index, from 0 to 4, one per dot.
			ImageView[] array = { mFrameDot1ImageView, mFrameDot2ImageView, mFrameDot3ImageView, mFrameDot4ImageView, mFrameDot5ImageView };

			for (int x = 0; x < array.length; x++) {
				array[x].setSelected(false);
			}

			array[i].setSelected(true);

		}
		
		private void recycleSharingBitmap() {
			if (mSharingBitmap != null) {
				mSharingBitmap.recycle();
				// Cleared after recycling, so a second call does nothing.
				mSharingBitmap = null;
			}
		}
		
		/**
		 * Cancel listener given to ProgressHUD.show; cancelling changes no state here.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {

		}

}
