package com.m41m41.natgeo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the pictures found for the keyword in its intent, one at a time, through
 * GoogleImageSearchParser.
 */
public class ImageBrowserActivity extends Activity {

	private final GoogleImageSearchParser parser = new GoogleImageSearchParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parser.startPreview(this);
	}

	@Override
	protected void onDestroy() {
		parser.cancel();
		super.onDestroy();
	}

	/**
	 * Saves the picture on screen, the bitmap that LoadimageTask leaves as the tag of img_View, as
	 * a JPEG in the pictures folder.
	 */
	void savePicture(String keyword, String start_number) {
		Bitmap bitmap = (Bitmap) findViewById(R.id.img_View).getTag();
		if (null == bitmap) {
			Toast.makeText(this, "no picture to save yet", Toast.LENGTH_LONG).show();
			return;
		}
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(folder, keyword + "_" + start_number + ".jpg");
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			Toast.makeText(this, "saved to " + file, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, "save error:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
