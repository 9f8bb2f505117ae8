/*
 * Stand-in for the camera-and-FFmpeg video recorder (com.qd.recorder), a device this host lacks.
 * A plain screen: its button writes a preview picture and a video file (with no recorded
 * content) under the storage folder and returns them as "path" and "imagePath", as the recorder does.
 */
package com.qd.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

public class FFmpegRecorderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button record = new Button(this);
		record.setText("录制");
		setContentView(record);
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishRecording();
			}
		});
	}

	private void finishRecording() {
		try {
			File dir = new File(Util.getStorage(this) + "/videos");
			dir.mkdirs();
			String base = dir + "/" + System.currentTimeMillis();
			Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.DKGRAY);
			FileOutputStream img = new FileOutputStream(base + ".jpg");
			frame.compress(Bitmap.CompressFormat.JPEG, 80, img);
			img.close();
			new FileOutputStream(base + ".mp4").close();
			Intent data = new Intent();
			data.putExtra("path", base + ".mp4");
			data.putExtra("imagePath", base + ".jpg");
			setResult(RESULT_OK, data);
		} catch (Exception ex) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
