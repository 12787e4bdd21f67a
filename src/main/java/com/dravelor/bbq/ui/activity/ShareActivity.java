package com.dravelor.bbq.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.dravelor.bbq.R;

/**
 * Shows the picture to be shared: PNG bytes in "captureImage" (History) or a file in "ImagePath"
 * (Camera). "type" is the chosen entry of share_dialog_text_array and titles the screen.
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		int type = getIntent().getIntExtra("type", -1);
		if (type >= 0) {
			setTitle(getResources().getStringArray(R.array.share_dialog_text_array)[type]);
		}

		Bitmap bitmap;
		byte[] captureImage = getIntent().getByteArrayExtra("captureImage");
		if (captureImage != null) {
			bitmap = BitmapFactory.decodeByteArray(captureImage, 0, captureImage.length);
		} else {
			bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("ImagePath"));
		}
		((ImageView) findViewById(R.id.selectedImageView)).setImageBitmap(bitmap);
	}
}
